/*
 * Shows intraday data as candles. build swaps the base graph's draws for a single candle draw, and
 * drawContent gives each draw the current max, min and vertical unit before painting it. Both
 * methods return early when there is no block.
 */
package com.obvatro.heromts.chart.graph.type.extra

import android.graphics.Canvas
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.draw.DCandleDraw
import com.obvatro.heromts.chart.util.DChartUtil

class DIntradayCandleGraph(_chartView: DMTSChartView, _block: DBlock) : DIntradayGraph(_chartView, _block) {

    override fun build() {
        super.build()

        val blk = block ?: return
        draws.clear()
        addDraw(DCandleDraw(chartView, blk, this, ""))
    }

    override fun drawContent(_canvas: Canvas, basePrice: Double) {
        val blk = block ?: return
        val valueList = DChartUtil.getMaxMinVertUnit(this, blk)
        for (draw in draws) {
            draw.maxValue = valueList.first
            draw.minValue = valueList.second
            draw.vertUnit = valueList.third

            draw.draw(_canvas)
        }
    }
}
