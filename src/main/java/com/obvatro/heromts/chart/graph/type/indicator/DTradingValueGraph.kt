/*
 * Plots the value of each chart data entry unchanged in slot 0, with the vertical scale pinned to
 * start at zero.
 */
package com.obvatro.heromts.chart.graph.type.indicator

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph

class DTradingValueGraph(_chartView: DMTSChartView, _block: DBlock) : DGraph(_chartView, _block) {

    override fun makeMinMax() {
        super.makeMinMax()

        minValue = 0.0    //min값은 무조건 0부터
        // The unit is rebuilt after the minimum is forced to 0, so it no longer reflects the
        // minimum that super computed.
        makeVertUnit()
    }

    override fun formulate() {
        val chartData = chartData ?: return
        val buffers = ArrayList<Double>(10)

        chartData.map {
            buffers.add(it.value)
        }

        setIndicatorData(0, ArrayList(buffers))
    }
}
