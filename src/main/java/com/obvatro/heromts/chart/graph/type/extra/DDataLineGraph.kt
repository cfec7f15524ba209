package com.obvatro.heromts.chart.graph.type.extra

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph

/**
 * A graph of one series of the chart data itself (no formula): config.dataType names the series
 * by its DMTSChartView.ChartDataType number; volume when it is empty.
 */
open class DDataLineGraph(_chartView: DMTSChartView, _block: DBlock) : DGraph(_chartView, _block) {

    init {
        calcGraph = false
    }

    override fun makeData() {
        val type = config.dataType.toIntOrNull() ?: DMTSChartView.ChartDataType.VOLUME
        setIndicatorData(0, chartView.getDataArrayList(dataCode, type, false))
    }

    override fun makeDataForReal() {
        makeData()
    }
}
