package com.obvatro.heromts.chart.graph.type.overlay

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.type.chart.DVolumeByPriceGraph

/**
 * Volume by price laid over the block's own price chart: only the volume bars and their texts
 * (the block draws them through drawBars and drawText), no candles of its own.
 */
class DVolumeByPriceOverlayGraph(_chartView: DMTSChartView, _block: DBlock) : DVolumeByPriceGraph(_chartView, _block) {

    override fun build() {
        draws.clear()
        drawTitles.clear()
    }
}
