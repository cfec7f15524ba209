/*
 * Computes a stochastics oscillator directly from the price bars instead of from formula
 * expressions. formulate builds a raw stochastic line and smooths it with an EMA over the long
 * term. It builds a second line from long-term sums of the same close-to-low and high-to-low
 * distances and smooths that with an EMA over the signal term. The difference of the two smoothed
 * lines is stored as series 0.
 */
package com.obvatro.heromts.chart.graph.type.indicator

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph

open class DStochasticsOscillatorGraph(_chartView: DMTSChartView, _block: DBlock) :
    DGraph(_chartView, _block) {

    /**
     * 수식계산 후 내부 수식을 계산하지 않는 지표인 경우, 별도의 계산 식을 구현하여 계산한다
     */
    override fun formulate() {
        val chartData = chartData ?: return
        val shortTerm = getVariableValue(VAR_SHORT).toInt()
        val longTerm = getVariableValue(VAR_LONG).toInt()
        val signalTerm = getVariableValue(VAR_SIGNAL).toInt()
        // Each term must fit within the bar count; otherwise series 0 is not touched.
        if (shortTerm <= chartData.size && longTerm <= chartData.size && signalTerm <= chartData.size) {
            // fastK
            val fastK = ArrayList<Double>()
            // One value per window of shortTerm bars starting at i. For example, close 105 with
            // low 100 and high 110 gives (105-100)/(110-100)*100 = 50.
            val longLoopCount = chartData.size - shortTerm
            for (i in 0 until longLoopCount) {
                val hld = getChartHighestLowest(chartData, i, i + shortTerm)
                val highest = hld[0]
                val lowest = hld[1]
                // An infinite sentinel from the helper is treated as no range; the window adds no
                // entry, so fastK gets shorter.
                if (highest == Double.NEGATIVE_INFINITY || lowest == Double.POSITIVE_INFINITY) {
                    continue
                }

                val idxClose = chartData[i].closePrice
                val up = idxClose - lowest
                val down = highest - lowest
                // A flat window has no range and is recorded as 0 instead of dividing by zero.
                if (down == 0.0) {
                    fastK.add(0.0)
                    continue
                }

                fastK.add(up / down * 100)
            }

            // fastD
            val fastD = getMovingAverage(ChartCalcType.EXPONENTIAL, fastK, longTerm)

            // summed stochastics over the long term
            val stochasticsFast = ArrayList<Double>()
            // Each value sums, over the longTerm windows starting at i through i+longTerm-1, the
            // close-minus-low distances and the high-minus-low ranges, then takes their ratio.
            // Sums of 12 and 40 give 12/40*100 = 30.
            val stochasticsSlowLoopCount = chartData.size - shortTerm - longTerm
            for (i in 0 until stochasticsSlowLoopCount) {
                var sumUp = 0.0
                var sumDown = 0.0

                for (j in i until i + longTerm) {
                    val hld = getChartHighestLowest(chartData, j, j + shortTerm)
                    val highest = hld[0]
                    val lowest = hld[1]
                    // Windows with a sentinel high or low contribute nothing to either sum.
                    if (highest == Double.NEGATIVE_INFINITY || lowest == Double.POSITIVE_INFINITY) {
                        continue
                    }

                    val idxClose = chartData[j].closePrice

                    val up = idxClose - lowest
                    val down = highest - lowest

                    sumDown += down
                    sumUp += up
                }

                // A zero total range across all windows yields 0.
                if (sumDown == 0.0) {
                    stochasticsFast.add(0.0)
                    continue
                }

                stochasticsFast.add(sumUp / sumDown * 100)
            }

            // signal
            val signal = getMovingAverage(ChartCalcType.EXPONENTIAL, stochasticsFast, signalTerm)

            // oscillator = fastD - signal
            val stochasticsSlow = ArrayList<Double>()

            // Both smoothed lines start at index 0, so the difference runs only over the shorter
            // of the two lists.
            val checkSize = if (signal.size > fastD.size) {
                fastD.size
            } else {
                signal.size
            }

            for (i in 0 until checkSize) {
                val first = fastD[i]
                val second = signal[i]
                stochasticsSlow.add(first - second)
            }

            setIndicatorData(IDX_STOCHASTICS_SLOW, stochasticsSlow)
        }
    }

    companion object {

        // VARIABLE VAR
        private const val VAR_SHORT = 0
        private const val VAR_LONG = 1
        private const val VAR_SIGNAL = 2

        // IDX
        private const val IDX_STOCHASTICS_SLOW = 0

    }
}
