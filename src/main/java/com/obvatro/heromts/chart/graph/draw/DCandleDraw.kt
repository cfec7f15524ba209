/*
 * Draws one candle for each bar in the chart view's visible window, from left to right, starting
 * at the graph's x origin. A local pointY maps a price to y. It uses this draw's maxValue and
 * vertUnit against the block's padded rect, logs the price when config.isLog is set, and counts up
 * from the bottom when config.isReverse is set. Slot widths come from the chart view: one barSpace
 * for every bar, or each bar's own space from barSpaceArray when candle volume is shown. The
 * candle's sign, from DChartUtil.getCandleSign, picks its colour and whether its body is filled,
 * both taken from the graph.
 */
package com.obvatro.heromts.chart.graph.draw

import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph
import com.obvatro.heromts.chart.util.DChartUtil
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Draws the graph's chart data as candles: a tail from high to low and a body from open to close,
 * in the graph's up or down colour; a body is hollow where config.filledCandleValues says so.
 */
class DCandleDraw(_chartView: DMTSChartView, _block: DBlock, _graph: DGraph, _dataName: String) : DDraw(_chartView, _block, _graph, _dataName) {

    override fun draw(_canvas: Canvas) {
        val blk = block ?: return
        val graph = graph ?: return
        if (!isVisible) return
        val chartData = chartView.getChartData(graph.dataCode) ?: return
        val isLog = graph.config.isLog

        // Only the price is logged here, so maxValue must already be in logged units when isLog is
        // set. Example, not reversed: top 0, paddingTop 10, maxValue 110, vertUnit 2, price 100
        // gives y = 10 + (110 - 100) * 2 = 30.
        fun pointY(_value: Double): Float {
            val value = if (isLog) DChartUtil.getLog(_value) else _value
            // A vertUnit of 0 means the range is empty, so every price sits on the block's middle
            // line.
            if (vertUnit == 0.0) return blk.rect.top + blk.rect.height() / 2
            return if (graph.config.isReverse) (blk.rect.bottom - blk.paddingBottom - (maxValue - value) * vertUnit).toFloat()
            else (blk.rect.top + blk.paddingTop + (maxValue - value) * vertUnit).toFloat()
        }

        // x grows by one slot for every bar, even skipped ones, so a gap in the data never shifts
        // later candles out of their slots.
        var x = graph.getXpOrg()
        val tailWidth = max(chartView.tailWidth, DChartUtil.getMinimumLineWidth()).toFloat()
        for (ix in 0 until chartView.drawDataCount) {
            val index = chartView.drawDataIndex + ix
            var barSpace = chartView.barSpace
            var barWidth = chartView.barWidth
            // With candle volume, each bar has its own slot width and its body is that width less
            // one tail width on each side. Indexes outside barSpaceArray keep the common sizes.
            if (chartView.isShownCandleVolume && index >= 0 && index < chartView.barSpaceArray.size) {
                barSpace = chartView.getBarSpace(index)
                barWidth = barSpace - chartView.tailWidth * 2
            }
            // Slots before the first bar stay empty but still take their space.
            if (index < 0) {
                x += barSpace
                continue
            }
            if (index >= chartData.size) break
            val data = chartData[index]
            // A bar with any NaN price leaves its slot blank.
            if (data.closePrice.isNaN() || data.openPrice.isNaN() || data.highPrice.isNaN() || data.lowPrice.isNaN()) {
                x += barSpace
                continue
            }

            val sign = DChartUtil.getCandleSign(chartData, index)
            val color = graph.getCandleColor(sign)
            val centerX = (x + barSpace / 2).toFloat()
            DChartUtil.drawLine(_canvas, PointF(centerX, pointY(data.highPrice)), PointF(centerX, pointY(data.lowPrice)), color, tailWidth)

            // The body is centred in its slot, so (barSpace - barWidth) / 2 is left free on each
            // side.
            val left = (x + (barSpace - barWidth) / 2).toFloat()
            val openY = pointY(data.openPrice)
            val closeY = pointY(data.closePrice)
            var top = min(openY, closeY)
            var bottom = max(openY, closeY)
            // A flat candle (open equals close) would have a zero-height body, so it is given one
            // tail width of height to stay visible.
            if (abs(bottom - top) < tailWidth) bottom = top + tailWidth
            val body = RectF(left, top, left + barWidth.toFloat(), bottom)
            if (graph.getCandleFilling(sign)) {
                DChartUtil.drawFillRect(_canvas, body, color)
            } else {
                DChartUtil.drawFillRect(_canvas, body, graph.chartView.blockBackgroundColor)
                DChartUtil.drawRect(_canvas, body, color, tailWidth)
            }
            x += barSpace
        }
    }
}
