package com.obvatro.heromts.chart.graph.type.market

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph

/**
 * A graph of market data (investor flows and the like) that the app sends for config.extIndex.
 * Each value is put on the bar of the same date (and time), so the series lines up with the chart
 * data; bars without a value stay NaN.
 */
open class DMarketGraph(_chartView: DMTSChartView, _block: DBlock) : DGraph(_chartView, _block) {

    init {
        calcGraph = false
    }

    override fun makeData() {
        val chartData = chartView.getChartData(dataCode) ?: return
        val marketData = chartView.getMarketData(dataCode, config.extIndex) ?: return
        val byDateTime = HashMap<Long, Double>()
        for (data in marketData) {
            byDateTime[data.date.toLong() * 1000000 + (if (data.time == Int.MIN_VALUE) 0 else data.time)] = data.value
        }
        val values = ArrayList<Double>(chartData.size)
        for (data in chartData) {
            values.add(byDateTime[data.date.toLong() * 1000000 + data.time]
                ?: byDateTime[data.date.toLong() * 1000000] ?: Double.NaN)
        }
        setIndicatorData(0, values)
    }

    override fun makeDataForReal() {
        makeData()
    }
}
