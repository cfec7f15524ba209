/*
 * Adds a simple moving average and crossing signals on top of the negative volume index line that
 * the base makeData puts in slot 0. That line uses expressions copied from the calculator's
 * "negative volume index" setting. Slot 1 holds the average over the period in variable 0, and
 * slots 2 and 3 hold the upward and downward crossings of the line against it. makeData rebuilds
 * every slot, while makeDataForReal extends the stored lists.
 */
package com.obvatro.heromts.chart.graph.type.indicator

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph

/**
 * 음의 거래량지표 (negative volume Index)
 *
 */
open class DNegativeVolumeIndexGraph(_chartView: DMTSChartView, _block: DBlock) : DGraph(_chartView, _block) {

    /**
     * A temporary DGraph set up from the calculator setting lends its expressions and description.
     * If the setting is missing, the base build runs with this graph's own configuration.
     */
    override fun build() {
        val block = block ?: return
        val calcIndicator = chartView.calculator.getIndicator("negative volume index")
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
        val nviData = getIndicatorData(0)
        if (nviData != null) {
            val nviMa = getMovingAverage(ChartCalcType.SIMPLE, nviData, getVariableValue(0).toInt())
            setIndicatorData(1, nviMa)
            setIndicatorData(2, getCrossUp(nviData, nviMa))
            setIndicatorData(3, getCrossDown(nviData, nviMa))
        }
    }

    /**
     * Each stored list is topped up by the gap between the chart's data count and its current
     * size. Example: 200 points and a 198-long average ask for 2 new values. A missing index line
     * in slot 0 ends the pass.
     */
    override fun makeDataForReal() {
        super.makeDataForReal()
        val dataList = getIndicatorData(0) ?: return
        val requiredSize = chartView.dataCount
        val period = getVariableValue(0).toInt()
        val nviMaList = getIndicatorData(1) ?: ArrayList(MutableList(requiredSize) { Double.NaN })
        updateMovingAverageData(nviMaList, ChartCalcType.SIMPLE, dataList, period, requiredSize - nviMaList.size)
        setIndicatorData(1, nviMaList)
        val crossUpList = getIndicatorData(2) ?: ArrayList(MutableList(requiredSize) { Double.NaN })
        updateCrossUpData(crossUpList, dataList, nviMaList, requiredSize - crossUpList.size)
        setIndicatorData(2, crossUpList)
        val crossDownList = getIndicatorData(3) ?: ArrayList(MutableList(requiredSize) { Double.NaN })
        updateCrossDownData(crossDownList, dataList, nviMaList, requiredSize - crossDownList.size)
        setIndicatorData(3, crossDownList)
    }
}
