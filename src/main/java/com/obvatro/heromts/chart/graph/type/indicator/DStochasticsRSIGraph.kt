/*
 * Computes RSI and a stochastic of that RSI straight from closing prices, bypassing formula
 * expressions. The code treats bar j+1 as the bar before bar j. So the RSI loop walks from the
 * highest start index down to 0 and prepends each value, which leaves rsi[k] aligned with bar k.
 * The stochastic pass then ranges each RSI value within a window of parameterMA RSI values
 * starting at it. Both series are stored only when chart data exists and neither term exceeds the
 * bar count.
 */
package com.obvatro.heromts.chart.graph.type.indicator

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph

open class DStochasticsRSIGraph(_chartView: DMTSChartView, _block: DBlock) :
    DGraph(_chartView, _block) {

    /**
     * 수식계산 후 내부 수식을 계산하지 않는 지표인 경우, 별도의 계산 식을 구현하여 계산한다
     */
    override fun formulate() {
        val chartData = chartData ?: return
        val parameterTerm = getVariableValue(VAR_TERM).toInt()
        val parameterMA = getVariableValue(VAR_MA).toInt()
        if (parameterTerm <= chartData.size && parameterMA <= chartData.size) {
            val maTerm = parameterTerm - 1
            val stochastics = ArrayList<Double>()
            val rsi = ArrayList<Double>()
            val emaUp = ArrayList<Double>()
            val emaDown = ArrayList<Double>()
            // With 20 bars and a term of 14 this is 5, giving six RSI values for i = 5 down to 0.
            // The first window's j+1 then reaches index 19, the last bar.
            val originLoopCount = chartData.size - parameterTerm - 1
            var isFirstLoop = true

            for (i in originLoopCount downTo 0) {
                var up = 0.0
                var down = 0.0

                // RSI up, down 산출
                if (isFirstLoop) {   // 첫번째 loop일 경우
                    // The first RSI sums gains and losses over the full window; a close equal to
                    // the previous one adds 0 to down.
                    for (j in i until i + parameterTerm) {
                        val idxClose = chartData[j].closePrice
                        val preIdxClose = chartData[j + 1].closePrice
                        if (idxClose > preIdxClose) {
                            up += idxClose - preIdxClose
                        } else {
                            down += preIdxClose - idxClose
                        }
                    }
                    isFirstLoop = false
                } else {     // 첫번째 loop가 아닌 경우
                    val idxClose = chartData[i].closePrice
                    val preIdxClose = chartData[i + 1].closePrice
                    // Later values keep a running smoothed sum: the previous average times
                    // (term-1), plus the current move. With a term of 14, a previous up average of
                    // 2 and a gain of 3, up becomes 29 and is stored as 29/14.
                    up = emaUp[0] * maTerm
                    down = emaDown[0] * maTerm
                    if (idxClose > preIdxClose) {
                        up += idxClose - preIdxClose
                    } else {
                        down += preIdxClose - idxClose
                    }
                }
                // Up and down share one divisor, so their ratio equals that of the averages; no
                // movement at all gives an RSI of 0.
                val upAndDown = up + down
                val rsiProperty = if (upAndDown == 0.0) {
                    0.0
                } else {
                    up / upAndDown * 100
                }

                // RSI
                rsi.add(0, rsiProperty)

                // EMA up, down
                emaUp.add(0, up / parameterTerm)
                // Both averages are prepended, so index 0 always holds the values from the
                // iteration just finished, which the next iteration reads.
                emaDown.add(0, down / parameterTerm)
            }

            // One stochastic value per window of parameterMA RSI values starting at index i.
            val stochRSILoop = rsi.size - parameterMA
            for (i in 0 until stochRSILoop) {
                val hld = getHighestLowest(rsi, i, i + parameterMA)
                val highest = hld[0]
                val lowest = hld[1]
                // An infinite sentinel from the helper is treated as no range, and the window adds
                // no entry.
                if (highest == Double.NEGATIVE_INFINITY || lowest == Double.POSITIVE_INFINITY) {
                    continue
                }

                // StochRSI
                val stochProperty = rsi[i] - lowest
                val stochDown = highest - lowest
                // A flat RSI window records 0 instead of dividing by zero.
                if (stochDown == 0.0) {
                    stochastics.add(0.0)
                    continue
                }
                stochastics.add(-(stochProperty / stochDown))
            }

            setIndicatorData(IDX_RSI, rsi)
            setIndicatorData(IDX_STOCHASTICS, stochastics)
        }
    }

    companion object {

        // VARIABLE VAR
        private const val VAR_TERM = 0
        private const val VAR_MA = 1

        // IDX
        private const val IDX_RSI = 0
        private const val IDX_STOCHASTICS = 1

    }
}
