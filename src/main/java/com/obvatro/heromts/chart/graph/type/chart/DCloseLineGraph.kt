/*
 * Draws close prices as one stroked path instead of using draw objects, with an optional marker on
 * the latest point and an optional animation. The build method copies colors, width, style and
 * animation settings from config into fields, and makeData restarts the animation. The draw method
 * clips to the animated share of the block, builds the path slot by slot and strokes it.
 */
package com.obvatro.heromts.chart.graph.type.chart

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.util.DChartUtil

class DCloseLineGraph(_chartView: DMTSChartView, _block: DBlock): DCandleGraph(_chartView, _block) {
    /**
     * These defaults stay in effect when the matching config list is empty.
     */
    var pointColor = "#ff0000"
    var lineColor = "#ff0000"
    var lineStyle: Int = 0
    var lineWidth = 1f

    override fun build() {
        draws.clear()
        drawTitles.clear()
        drawTitles.add(config.dataCode)
        if(config.drawColors.size != 0) {
            lineColor = config.drawColors[0]
            if(config.drawColors.size > 1) {
                pointColor = config.drawColors[1]
            }
        }
        if(config.lineWidths.size != 0) {
            lineWidth = config.lineWidths[0]
        }
        if(config.lineStyles.size != 0) {
            lineStyle = config.lineStyles[0]
        }

        //animation
        animationType = config.animationType
        animationTiming = config.animationTiming
        animationDuration = config.animationDuration.toLong()
        animationRepeatCount = config.animationRepeatCount
        // needsSkipMakeDataForReal is cleared only while the point blink animation is visible,
        // which is the same case in which makeDataForReal restarts the animation.
        if(isPointBlinkAnimationVisible()) {
            needsSkipMakeDataForReal = false
        }
    }

    override fun makeData() {
        super.makeData()

        stopAnimation()
        // Without animation, animatedPercent is set to 1, so draw paints the full line and skips
        // the clip.
        if(config.animation && animationDuration > 0.0) {
            startAnimation()
        }
        else {
            animatedPercent = 1f
        }
    }

    override fun makeDataForReal() {
        if(isPointBlinkAnimationVisible()) {
            startAnimation()
        }
    }

    override fun draw(_canvas: Canvas) {
        val block = block ?: return

        val chartView = chartView
        val dataCode = dataCode
        val dataArray = chartView.getDataArrayList(dataCode, DMTSChartView.ChartDataType.CLOSE, false)
        if(dataArray.isEmpty()) {
            return
        }

        // animation type 0 reveals the line from left to right
        if(animationType == AnimationType.DEFAULT && animatedPercent < 1.0) {
            // For example, a 400 pixel wide block at animatedPercent 0.25 is clipped to its left
            // 100 pixels; the same condition below restores the canvas.
            val rt = RectF(block.rect)
            rt.right = block.rect.left + block.rect.width() * animatedPercent
            _canvas.save()
            _canvas.clipRect(rt)
        }

        val lineColor = DChartUtil.hexStringToColorInt(lineColor)
        val blockRect = block.rect
        var xpos = chartView.xpOrg
        val maxMinVertUnit = DChartUtil.getMaxMinVertUnit(this, block)
        val maxValue = maxMinVertUnit.first
        val vertUnit = maxMinVertUnit.third

        // penUp makes the first valid point a moveTo, and after a gap it restarts the path at the
        // next point instead of joining across the gap.
        var penUp: Boolean = true
        path.reset()
        for(idx in 0 until chartView.drawDataCount) {
            val dataIndex = chartView.drawDataIndex + idx
            if(dataIndex < 0) {
                xpos += chartView.barSpace
            }
            else if(dataIndex >= dataArray.size) {
                break
            }
            else {
                val barSpace = chartView.getBarSpace(dataIndex)
                var data = dataArray[dataIndex]
                // A missing value still takes a full slot; the line breaks there unless
                // isConnectedClosestPoints joins the neighbouring points.
                if(data.isNaN() || data.isInfinite()) {
                    if(config.isConnectedClosestPoints == false) {
                        penUp = true
                    }
                    xpos += barSpace / 2.0
                    xpos += barSpace / 2.0
                    continue
                }
                if(config.isLog) {
                    data = DChartUtil.getLog(data)
                }
                var ypos = (maxValue - data) * vertUnit
                if(config.isReverse) {
                    ypos = blockRect.bottom - block.paddingBottom - ypos
                }
                else {
                    ypos = blockRect.top + block.paddingTop + ypos
                }
                // A zero vertical unit means the range is flat, so the point is placed at the
                // block's vertical middle.
                if(vertUnit == 0.0) {
                    ypos = blockRect.top + blockRect.height() / 2.0
                }
                // The point sits at the centre of its slot: half the bar space is added before it
                // and half after it.
                xpos += barSpace / 2.0
                if(penUp) {
                    penUp = false
                    path.moveTo(xpos.toFloat(), ypos.toFloat())
                }
                else {
                    path.lineTo(xpos.toFloat(), ypos.toFloat())
                }
                xpos += barSpace / 2.0
            }
        }
        val lineEffect = DChartUtil.getDashPattern(lineStyle)
        if(lineEffect != null) {
            paint.pathEffect = DashPathEffect(lineEffect, 0f)
        }
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = DChartUtil.getGraphLineWidth(lineWidth)
        paint.color = lineColor
        _canvas.drawPath(path, paint)
        // The dash effect is cleared after drawing so that later uses of the shared paint are not
        // dashed.
        paint.pathEffect = null

        if(config.isVisiblePoint) {
            drawLatestPoint(_canvas, dataArray, pointSize, ::getPointColor)
        }
        if(animationType == AnimationType.DEFAULT && animatedPercent < 1.0) {
            _canvas.restore()
        }
    }

    /**
     * Returns the configured point color for any value.
     */
    private fun getPointColor(value: Double): Int {
        return DChartUtil.hexStringToColorInt(pointColor)
    }
}
