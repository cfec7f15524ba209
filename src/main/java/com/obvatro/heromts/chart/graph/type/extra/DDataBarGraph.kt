package com.obvatro.heromts.chart.graph.type.extra

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock

/**
 * A chart data series drawn as bars (volume, amount): with no draw type set it draws bars
 * (draw type 1); its range keeps zero in view where config.zeroVisibles says so.
 */
class DDataBarGraph(_chartView: DMTSChartView, _block: DBlock) : DDataLineGraph(_chartView, _block) {

    override fun build() {
        if (config.drawTypes.isEmpty()) config.drawTypes = arrayOf(1)
        super.build()
    }
}
