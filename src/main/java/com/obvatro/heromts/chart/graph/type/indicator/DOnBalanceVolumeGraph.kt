/*
 * Adds an exponential moving average and crossing signals on top of an on-balance volume line that
 * the base makeData puts in slot 0. That line uses expressions copied from the calculator's "obv"
 * setting. Slot 1 holds the average over the period in variable 0, slot 2 the upward crossings and
 * slot 3 the downward ones. makeData rebuilds all of them, while makeDataForReal keeps the stored
 * lists and adds values only for newly appended points.
 */
package com.obvatro.heromts.chart.graph.type.indicator

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph

open class DOnBalanceVolumeGraph(
    _chartView: DMTSChartView,
    _block: DBlock
) : DGraph(_chartView, _block) {

    override fun build() {
        val block = block ?: return
        val calcIndicator = chartView.calculator.getIndicator("obv")
        if (calcIndicator != null) {
            val graph = DGraph(chartView, block).apply {
                setCalcIndicatorSetting(calcIndicator)
            }
            setExpressions(graph.expressions)
            desc = graph.desc
            calcGraph = false
        }
        super.build()
    }

    override fun makeData() {
        super.makeData()
        val obvData = getIndicatorData(0)
        if (obvData != null) {
            // The average is taken only when the base pass produced a line in slot 0. Otherwise
            // slots 1 to 3 are left as they were.
            val obvMa = getMovingAverage(ChartCalcType.EXPONENTIAL, obvData, getVariableValue(0).toInt())
            setIndicatorData(1, obvMa)
            setIndicatorData(2, getCrossUp(obvData, obvMa))
            setIndicatorData(3, getCrossDown(obvData, obvMa))
        }
    }

    /**
     * A missing list starts as a NaN list of the chart's data count, so the count passed to its
     * update is zero.
     */
    override fun makeDataForReal() {
        super.makeDataForReal()
        val dataList = getIndicatorData(0) ?: return
        val requiredSize = chartView.dataCount
        val period = getVariableValue(0).toInt()
        val obvMaList = getIndicatorData(1) ?: ArrayList(MutableList(requiredSize) { Double.NaN })
        updateMovingAverageData(obvMaList, ChartCalcType.EXPONENTIAL, dataList, period, requiredSize - obvMaList.size)
        setIndicatorData(1, obvMaList)
        val crossUpList = getIndicatorData(2) ?: ArrayList(MutableList(requiredSize) { Double.NaN })
        updateCrossUpData(crossUpList, dataList, obvMaList, requiredSize - crossUpList.size)
        setIndicatorData(2, crossUpList)
        val crossDownList = getIndicatorData(3) ?: ArrayList(MutableList(requiredSize) { Double.NaN })
        updateCrossDownData(crossDownList, dataList, obvMaList, requiredSize - crossDownList.size)
        setIndicatorData(3, crossDownList)
    }
}
