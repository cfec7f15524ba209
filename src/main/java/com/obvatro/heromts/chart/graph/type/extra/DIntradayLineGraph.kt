/*
 * Shows intraday data as a line with shaded areas, and basePriceType picks which side of a
 * reference price is filled.
 */
package com.obvatro.heromts.chart.graph.type.extra

import android.graphics.Canvas
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock

class DIntradayLineGraph(_chartView: DMTSChartView, _block: DBlock) : DIntradayGraph(_chartView, _block) {

    override fun drawContent(_canvas: Canvas, basePrice: Double) {
        val blk = block ?: return

        // basePriceType 1 fills only the upper area and 2 only the lower one; any other value
        // fills both sides of basePrice.
        when (basePriceType) {
            1 -> {
                // The reference is the lower of the block's bottom-edge value and minValue, so the
                // upper fill reaches down across the whole visible range.
                val upDownLeft = blk.getValueByPointY(blk.rect.bottom)
                drawUpperArea(_canvas, Math.min(upDownLeft, minValue))
            }
            2 -> {
                // Likewise, the higher of the top-edge value and maxValue lets the lower fill
                // start at the top.
                val upDownRight = blk.getValueByPointY(blk.rect.top)
                drawDownerArea(_canvas, Math.max(upDownRight, maxValue))
            }
            else -> {
                drawUpperArea(_canvas, basePrice)
                drawDownerArea(_canvas, basePrice)
            }
        }
    }
}
