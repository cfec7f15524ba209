/*
 * Draws a price bar chart straight onto the canvas instead of through draw objects. For each
 * visible slot it takes the open, high, low and close of one data entry and maps them to pixels
 * with the max value and vertical unit from DChartUtil.getMaxMinVertUnit. It then strokes a
 * high-low line, a close tick to the right and, for OHLC, an open tick to the left. Range
 * calculation comes from DCandleGraph unchanged.
 */
package com.obvatro.heromts.chart.graph.type.chart

import android.graphics.Canvas
import android.graphics.PointF
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.util.DChartUtil
import kotlin.math.max

open class DBarChartGraph(_chartView: DMTSChartView, _block: DBlock): DCandleGraph(_chartView, _block) {
    /**
     * Leaves the draw list empty, so nothing from the inherited candle build is painted; all
     * rendering happens in draw below.
     */
    override fun build() {
        draws.clear()
    }

    override fun draw(_canvas: Canvas) {
        val block = block ?: return
        val chartData = chartData ?: return

        val blockRect = block.rect
        // xpos is the left edge of the current slot and moves by barSpace for every slot,
        // including skipped ones, so each bar stays aligned with its index.
        var xpos = chartView.xpOrg
        val maxMinVertUnit = DChartUtil.getMaxMinVertUnit(this, block)
        val maxValue = maxMinVertUnit.first
        val vertUnit = maxMinVertUnit.third
        for(idx in 0 until chartView.drawDataCount) {
            val dataIndex = chartView.drawDataIndex + idx
            // A negative index means the window starts before the first entry; the slot stays
            // blank but still takes its width.
            if(dataIndex < 0) {
                xpos += chartView.barSpace
            }
            else if(dataIndex >= chartData.size) {
                break
            }
            else {
                //색깔
                val sign = DChartUtil.getCandleSign(chartData, dataIndex)
                val candleColor = getCandleColor(sign)
                //데이터
                var openPrice = chartData[dataIndex].openPrice
                var highPrice = chartData[dataIndex].highPrice
                var lowPrice = chartData[dataIndex].lowPrice
                var closePrice = chartData[dataIndex].closePrice
                // An entry with any NaN or infinite price is skipped whole, leaving an empty slot
                // rather than a partial bar.
                if(openPrice.isNaN() || highPrice.isNaN() || lowPrice.isNaN() || closePrice.isNaN()) {
                    xpos += chartView.barSpace
                    continue
                }
                if(openPrice.isInfinite() || highPrice.isInfinite() || lowPrice.isInfinite() || closePrice.isInfinite()) {
                    xpos += chartView.barSpace
                    continue
                }
                if (config.isLog) {
                    openPrice = DChartUtil.getLog(openPrice)
                    highPrice = DChartUtil.getLog(highPrice)
                    lowPrice = DChartUtil.getLog(lowPrice)
                    closePrice = DChartUtil.getLog(closePrice)
                }

                val leftXpos = xpos.toFloat()
                val centerXpos = (leftXpos + chartView.barWidth / 2f).toFloat()
                val rightXpos = (centerXpos + chartView.barWidth / 2f).toFloat()
                // Offsets are measured down from the top of the value range: with maxValue 100 and
                // vertUnit 2, a high of 90 lies 20 pixels from the origin.
                val highYpos = ((maxValue - highPrice) * vertUnit).toFloat()
                val openYpos = ((maxValue - openPrice) * vertUnit).toFloat()
                val closeYpos = ((maxValue - closePrice) * vertUnit).toFloat()
                val lowYpos = ((maxValue - lowPrice) * vertUnit).toFloat()
                var topYpos: Float = 0f
                var bottomYpos: Float = 0f
                var leftTailYpos: Float = 0f
                var rightTailYpos: Float = 0f
                // In reverse mode the origin is the padded bottom and offsets are subtracted,
                // which flips the bar vertically.
                if(config.isReverse) {
                    val yorg = blockRect.bottom.toFloat() - block.paddingBottom
                    topYpos = yorg - highYpos
                    leftTailYpos = yorg - openYpos
                    rightTailYpos = yorg - closeYpos
                    bottomYpos = yorg - lowYpos
                }
                else {
                    val yorg = blockRect.top.toFloat() + block.paddingTop
                    topYpos = yorg + highYpos
                    leftTailYpos = yorg + openYpos
                    rightTailYpos = yorg + closeYpos
                    bottomYpos = yorg + lowYpos
                }
                //high, low
                val width = max(chartView.tailWidth, DChartUtil.minimumLineWidth).toFloat()
                DChartUtil.drawLine(_canvas, PointF(centerXpos, topYpos), PointF(centerXpos, bottomYpos), candleColor, width)
                //close
                DChartUtil.drawLine(_canvas, PointF(centerXpos, rightTailYpos), PointF(rightXpos, rightTailYpos), candleColor, width)
                //open
                if(barChartType == BarChartType.OHLC) {
                    DChartUtil.drawLine(_canvas, PointF(leftXpos, leftTailYpos), PointF(centerXpos, leftTailYpos), candleColor, width)
                }
                xpos += chartView.barSpace
            }
        }
    }
}
