/*
 * Builds a MACD chart graph from closing prices: the long exponential average is subtracted from
 * the short one, that difference is smoothed by a signal-period exponential average, and the gap
 * between the two gives an oscillator. build reserves seven data slots. makeData fills slots 0 to
 * 4 from index 0. makeDataForReal recomputes only the newest points and merges them into the
 * stored lists. Slots 5 and 6 keep the two exponential averages, so later partial passes of
 * formulateMACD can extend them.
 */
package com.obvatro.heromts.chart.graph.type.indicator

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph

/**
 * MACD
 */
open class DMACDGraph(_chartView: DMTSChartView, _block: DBlock) : DGraph(_chartView, _block) {

    /**
     * When the calculator has a "macd" setting, a temporary DGraph is configured from it only to
     * borrow its description. This graph then calls setExpressionForCross(1), turns calcGraph off
     * and asks for seven indicator lists before the base build runs.
     */
    override fun build() {
        val block = block ?: return
        val calcIndicator = chartView.calculator.getIndicator("macd")
        if (calcIndicator != null) {
            val graph = DGraph(chartView, block).apply {
                setCalcIndicatorSetting(calcIndicator)
            }
            setExpressionForCross(1)
            desc = graph.desc
            calcGraph = false

            setIndicatorDataCount(7)
        }
        super.build()
    }

    /**
     * This is a full pass from index 0. The three formulateMACD results go to slots 0 to 2 in the
     * order they are returned. Slots 3 and 4 get the crossings between the second and third
     * results.
     */
    override fun makeData() {
        val (macd, signal, macdOscillator) = formulateMACD(0)
        setIndicatorData(0, macd)
        setIndicatorData(1, signal)
        setIndicatorData(2, macdOscillator)
        setIndicatorData(3, getCrossUp(signal, macdOscillator))
        setIndicatorData(4, getCrossDown(signal, macdOscillator))
    }

    /**
     * Settings are checked as in formulateMACD: a period of zero or less, or one longer than the
     * close list, leaves every slot untouched. Example: periods 12, 26 and 9 with 20 closes give a
     * maximum of 26, which is over 20, so nothing changes.
     */
    override fun makeDataForReal() {
        val dataList = chartView.getDataArrayList(dataCode, DMTSChartView.ChartDataType.CLOSE, false)
        val shortPeriod = getVariableValue(0).toInt()
        val longPeriod = getVariableValue(1).toInt()
        val signalPeriod = getVariableValue(2).toInt()
        val maxPeriod = listOf(shortPeriod, longPeriod, signalPeriod).maxOrNull() ?: 0
        val minPeriod = listOf(shortPeriod, longPeriod, signalPeriod).minOrNull() ?: 0
        if (maxPeriod > dataList.size || minPeriod <= 0) {
            return
        }
        val requiredSize = dataList.size
        val macd = getIndicatorData(0) ?: ArrayList(MutableList(requiredSize) { Double.NaN })
        val signal = getIndicatorData(1) ?: ArrayList(MutableList(requiredSize) { Double.NaN })
        // The start index and copy count come from the longest period and the number of closes
        // slot 1 is short of. A negative result for either skips the update.
        val (startIndex, realCount) = getRealCalcIndexCount(signal, maxPeriod, requiredSize - signal.size)
        if (startIndex >= 0 && realCount >= 0) {
            val (newMacd, newSignal, newOscillator) = formulateMACD(startIndex)
            copyData(macd, newMacd, realCount)
            copyData(signal, newSignal, realCount)
            setIndicatorData(0, macd)
            setIndicatorData(1, signal)
            // Slot 2 is replaced outright, while slots 0 and 1 keep their older values and take
            // only realCount values from the fresh lists.
            setIndicatorData(2, newOscillator)
            val crossUpList = getIndicatorData(3) ?: ArrayList(MutableList(requiredSize) { Double.NaN })
            updateCrossUpData(crossUpList, signal, newOscillator, requiredSize - crossUpList.size)
            setIndicatorData(3, crossUpList)
            val crossDownList = getIndicatorData(4) ?: ArrayList(MutableList(requiredSize) { Double.NaN })
            updateCrossDownData(crossDownList, signal, newOscillator, requiredSize - crossDownList.size)
            setIndicatorData(4, crossDownList)
        }
    }

    /**
     * Returns three lists, in this order: the difference minus its signal average, the
     * short-minus-long difference, and the signal average. The first two are as long as the close
     * list and hold NaN before startIndex. A start past the end, or invalid periods, gives three
     * empty lists.
     */
    fun formulateMACD(startIndex: Int): Triple<ArrayList<Double>, ArrayList<Double>, ArrayList<Double>> {
        val dataList = chartView.getDataArrayList(dataCode, DMTSChartView.ChartDataType.CLOSE, false)
        val requiredSize = dataList.size
        if (startIndex > requiredSize) return Triple(ArrayList(), ArrayList(), ArrayList())

        val shortPeriod = getVariableValue(0).toInt()
        val longPeriod = getVariableValue(1).toInt()
        val signalPeriod = getVariableValue(2).toInt()
        val maxPeriod = listOf(shortPeriod, longPeriod, signalPeriod).maxOrNull() ?: 0
        val minPeriod = listOf(shortPeriod, longPeriod, signalPeriod).minOrNull() ?: 0
        if (maxPeriod > dataList.size || minPeriod <= 0) {
            return Triple(ArrayList(), ArrayList(), ArrayList())
        }
        // Partial recalculation reuses the stored averages, a full one recomputes them
        val shortEMA: ArrayList<Double>
        val longEMA: ArrayList<Double>
        // Each stored average is extended by the number of closes it is short of. Example: 100
        // closes and a stored list of 98 ask for 2 new values. A missing list starts as all NaN.
        if (startIndex > 0) {
            shortEMA = getIndicatorData(5) ?: ArrayList(MutableList(requiredSize) { Double.NaN })
            updateMovingAverageData(shortEMA, ChartCalcType.EXPONENTIAL, dataList, shortPeriod, requiredSize - shortEMA.size)
            longEMA = getIndicatorData(6) ?: ArrayList(MutableList(requiredSize) { Double.NaN })
            updateMovingAverageData(longEMA, ChartCalcType.EXPONENTIAL, dataList, longPeriod, requiredSize - longEMA.size)
        } else {
            shortEMA = getMovingAverage(ChartCalcType.EXPONENTIAL, dataList, shortPeriod, startIndex)
            longEMA = getMovingAverage(ChartCalcType.EXPONENTIAL, dataList, longPeriod, startIndex)
        }
        // The averages are stored in both cases, so the next partial pass has them to extend.
        setIndicatorData(5, shortEMA)
        setIndicatorData(6, longEMA)

        val macd = ArrayList(MutableList(requiredSize) { Double.NaN })
        for (index in startIndex until requiredSize) {
            macd[index] = shortEMA[index] - longEMA[index]
        }
        val signal: ArrayList<Double>
        if (startIndex > 0) {
            // A partial pass extends the list already stored in slot 2 rather than recomputing the
            // signal average.
            signal = getIndicatorData(2) ?: ArrayList(MutableList(requiredSize) { Double.NaN })
            updateMovingAverageData(signal, ChartCalcType.EXPONENTIAL, macd, signalPeriod, requiredSize - signal.size)
        } else {
            signal = getMovingAverage(ChartCalcType.EXPONENTIAL, macd, signalPeriod, startIndex)
        }
        val macdOscillator = ArrayList(MutableList(requiredSize) { Double.NaN })
        for (index in startIndex until requiredSize) {
            macdOscillator[index] = macd[index] - (signal[index])
        }
        return Triple(macdOscillator, macd, signal)
    }
}
