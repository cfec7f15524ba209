/*
 * Draws each visible bar as a box from its high price to its low price. The box is as wide as the
 * bar space when candle volume is shown, and as wide as the bar width otherwise.
 * updateCornerRadius parses the configured corner radius string, scales it by display density and
 * chooses which path builder fnUpdateBoxPath points at. It runs from build and applyDensity, so a
 * radius change takes effect only after one of those calls. draw walks the visible index range and
 * works out the box edges from the vertical max and unit. It hands them to the chosen builder,
 * which rebuilds the shared path, then fills or strokes that path in the candle's color.
 */
package com.obvatro.heromts.chart.graph.type.chart

import android.graphics.Canvas
import android.graphics.Paint
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.util.DChartUtil
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.reflect.KFunction2

open class DEquiVolumeGraph(_chartView: DMTSChartView, _block: DBlock) : DCandleGraph(_chartView, _block) {
    /**
     * Starts as the plain rectangle builder, so draw works even before updateCornerRadius has run;
     * only updateCornerRadius reassigns it.
     */
    private var fnUpdateBoxPath: KFunction2<Array<Float>, Array<Float>, Unit> = this::updateBoxPath

    override fun build() {
        // No draw objects are prepared here because draw computes every box on the fly; only the
        // corner state is refreshed.
        draws.clear()
        updateCornerRadius()
    }

    override fun applyDensity() {
        super.applyDensity()
        // Radii are multiplied by displayDensity, so they must be recomputed after the density
        // changes in super.
        updateCornerRadius()
    }

    private fun updateCornerRadius() {
        if (config.candleCornerRadius.isNotEmpty()) {
            // Entries are separated by semicolons, and an entry that does not parse becomes 0; for
            // example "4;4;0;0" at density 2 gives [8, 8, 0, 0].
            var fCornerRadius: MutableList<Float> = config.candleCornerRadius.split(";").map {
                it.toFloatOrNull() ?: 0f
            }.map {
                it * DChartUtil.displayDensity
            }.toMutableList()
            if (fCornerRadius.isNotEmpty()) {
                var isCornerRadiusEnable = false
                // Rounding is enabled only if at least one radius is nonzero, so "0;0;0;0" keeps
                // plain rectangles.
                for (r in fCornerRadius) {
                    if (r == 0f) continue
                    isCornerRadiusEnable = true
                    break
                }
                if (isCornerRadiusEnable) {
                    // Only 1 or 4 entries assign radii. Any other count still selects the corner
                    // builder but leaves the radius fields as they were, and they stay NaN if
                    // never set, in which case updateBoxPathWithCorner falls back to a plain
                    // rectangle.
                    if (fCornerRadius.size == 1) {
                        cornerRadiusTopLeft = fCornerRadius[0]
                        cornerRadiusTopRight = fCornerRadius[0]
                        cornerRadiusBottomRight = fCornerRadius[0]
                        cornerRadiusBottomLeft = fCornerRadius[0]
                    } else if (fCornerRadius.size == 4) {
                        cornerRadiusTopLeft = fCornerRadius[0]
                        cornerRadiusTopRight = fCornerRadius[1]
                        cornerRadiusBottomRight = fCornerRadius[2]
                        cornerRadiusBottomLeft = fCornerRadius[3]
                    }
                    fnUpdateBoxPath = this::updateBoxPathWithCorner
                } else {
                    fnUpdateBoxPath = this::updateBoxPath// default
                }
            } else {
                fnUpdateBoxPath = this::updateBoxPath// default
            }
        } else {
            fnUpdateBoxPath = this::updateBoxPath// default
        }
    }

    override fun draw(_canvas: Canvas) {
        block?.let { block ->
            chartData?.let { chartData ->
                var rect = block.rect
                var xpOrg = chartView.xpOrg
                // 지표그래프 영역 세로축 기준 max, min, unit값 구함
                var maxMinVertUnit = DChartUtil.getMaxMinVertUnit(this, block)
                var dMax: Double = maxMinVertUnit.first
                var dUnit: Double = maxMinVertUnit.third

                // Slots before the data start advance by the fixed chartView.barSpace, while real
                // bars use getBarSpace(index), which may differ per bar.
                for (iIndex in 0 until chartView.drawDataCount) {
                    val index = chartView.drawDataIndex + iIndex
                    if (index < 0) {
                        xpOrg += chartView.barSpace
                    } else if (index >= chartData.size) {
                        break
                    } else {
                        var barSpace = chartView.getBarSpace(index)
                        var highValue = chartData[index].highPrice
                        var lowValue = chartData[index].lowPrice
                        // A bar with a non-finite high or low is not drawn, but x still advances
                        // so later bars keep their positions.
                        if (highValue.isNaN() || lowValue.isNaN() || highValue.isInfinite() || lowValue.isInfinite()) {
                            xpOrg += barSpace
                            continue
                        }
                        if (config.isLog) {
                            highValue = DChartUtil.getLog(highValue)
                            lowValue = DChartUtil.getLog(lowValue)
                        }
                        val candleSign = DChartUtil.getCandleSign(chartData, index)
                        val candleColor = getCandleColor(candleSign)
                        val isCandleFilling = getCandleFilling(candleSign)

                        var strokeWidth = chartView.barWidth
                        // 꼬리 굵기 (최소 선 굵기 이상)
                        val lineWidth = max(chartView.tailWidth, DChartUtil.minimumLineWidth)
                        // With volume shown, the box fills the bar space minus one line width on
                        // each side; for example barSpace 20 and lineWidth 2 give 16.
                        if (chartView.isShownCandleVolume) {
                            strokeWidth = barSpace - (lineWidth * 2)
                        }
                        // Clamping keeps a narrow or negative width from vanishing.
                        strokeWidth = max(strokeWidth, DChartUtil.minimumLineWidth)

                        // Centers the box in its slot: xpOrg 100, barSpace 20 and strokeWidth 16
                        // give left 102 and right 118.
                        var left = xpOrg + (barSpace - strokeWidth) / 2
                        var right = left + strokeWidth
                        // 최고, 최저가 Top, Bottom 위치 계산
                        var high = (dMax - highValue) * dUnit
                        var low = (dMax - lowValue) * dUnit

                        // 계산 위치값에 따른 그릴 위치로 변환
                        if (high == low || abs(high - low) < lineWidth) {
                            low = high + lineWidth
                        }
                        var top: Double
                        var bottom: Double
                        // When reversed, offsets are measured up from the bottom, so top ends up
                        // below bottom on screen; updateBoxPathWithCorner handles this with ySign.
                        if (config.isReverse) {
                            top = rect.bottom - block.paddingBottom - high
                            bottom = rect.bottom - block.paddingBottom - low
                        } else {
                            top = rect.top + block.paddingTop + high
                            bottom = rect.top + block.paddingTop + low
                        }

                        // The stroke is centered on the path, so insetting left, right and bottom
                        // by half the line width keeps the outline inside the filled box's extent;
                        // the top edge is not moved.
                        if (!isCandleFilling) {
                            left += (lineWidth / 2)
                            right -= (lineWidth / 2)
                            bottom -= (lineWidth / 2)
                        }
                        // The builder rewrites the shared path, so it must run before each
                        // drawPath.
                        fnUpdateBoxPath(arrayOf(left.toFloat(),right.toFloat()), arrayOf(top.toFloat(),bottom.toFloat()))
                        paint.color = candleColor
                        if (isCandleFilling) {// 채우기
                            paint.style = Paint.Style.FILL
                            _canvas.drawPath(path, paint)
                        } else {// 외곽선
                            paint.strokeWidth = lineWidth.toFloat()
                            paint.style = Paint.Style.STROKE
                            _canvas.drawPath(path, paint)
                        }
                        xpOrg += barSpace
                    }
                }
            }
        }
    }

    /**
     * NaN marks a radius that was never set; updateBoxPathWithCorner checks only the top-left one.
     */
    private var cornerRadiusTopLeft = Float.NaN
    private var cornerRadiusTopRight = Float.NaN
    private var cornerRadiusBottomRight = Float.NaN
    private var cornerRadiusBottomLeft = Float.NaN

    /**
     * Resetting first stops the previous bar's shape from accumulating; the rectangle runs
     * clockwise from the top-left corner.
     */
    private fun updateBoxPath(fX: Array<Float>, fY: Array<Float>) {
        path.reset()
        val xLeft = fX[0]
        val xRight = fX[1]
        val yTop = fY[0]
        val yBottom = fY[1]
        path.moveTo(xLeft, yTop)
        path.lineTo(xRight, yTop)
        path.lineTo(xRight, yBottom)
        path.lineTo(xLeft, yBottom)
        path.close()
    }

    private fun updateBoxPathWithCorner(fX: Array<Float>, fY: Array<Float>) {
        if (cornerRadiusTopLeft.isNaN()) {
            updateBoxPath(fX, fY)
            return
        }

        // Height is negative when reverse mode puts top below bottom; ySign flips the vertical
        // offsets so corners still curve inward.
        val width = fX[1] - fX[0]
        val height = fY[1] - fY[0]
        val ySign = if (height < 0) -1f else 1f
        // Caps every radius at half the shorter side so corners cannot overlap; for example width
        // 16, height 6 and radius 8 give 3.
        val maxRadius = min(abs(width), abs(height)) / 2
        val topLeft = min(cornerRadiusTopLeft, maxRadius)
        val topRight = min(cornerRadiusTopRight, maxRadius)
        val bottomRight = min(cornerRadiusBottomRight, maxRadius)
        val bottomLeft = min(cornerRadiusBottomLeft, maxRadius)

        path.reset()
        // Each corner is a quadratic curve whose control point is the square corner, starting and
        // ending one radius away along the adjacent edges.
        path.moveTo(fX[0] + topLeft, fY[0])
        path.lineTo(fX[1] - topRight, fY[0])
        path.quadTo(fX[1], fY[0], fX[1], fY[0] + topRight * ySign)
        path.lineTo(fX[1], fY[1] - bottomRight * ySign)
        path.quadTo(fX[1], fY[1], fX[1] - bottomRight, fY[1])
        path.lineTo(fX[0] + bottomLeft, fY[1])
        path.quadTo(fX[0], fY[1], fX[0], fY[1] - bottomLeft * ySign)
        path.lineTo(fX[0], fY[0] + topLeft * ySign)
        path.quadTo(fX[0], fY[0], fX[0] + topLeft, fY[0])
        path.close()

    }
}
