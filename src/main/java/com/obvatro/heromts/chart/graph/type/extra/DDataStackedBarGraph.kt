/*
 * Draws several data series as bars stacked per time column on an Android canvas, either as flat
 * rectangles or as shaded 3D cylinders, with optional annotations clipped to each bar. build
 * splits the configured code string into the series list and copies the colour arrays. formulate
 * then loads each series' close prices and titles, and makeScreenMinMax sums positive and
 * non-positive values per visible column to set the vertical range. draw turns those values into
 * stacked rectangles and rebuilds the bound arrays that drawCylinder and drawAnnotation read later
 * in the same call. The series index dataNo must stay aligned across dataCodes, the colour arrays
 * and the indicator data.
 */
package com.obvatro.heromts.chart.graph.type.extra

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph
import com.obvatro.heromts.chart.util.DChartUtil
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class DDataStackedBarGraph(_chartView: DMTSChartView, _block: DBlock) : DGraph(_chartView, _block) {
    /**
     * Series codes in configured order; position dataNo selects the indicator data, the colours at
     * the same index and the stacking order within a column, with earlier series nearer the zero
     * line.
     */
    private var dataCodes: Array<String> = emptyArray()
    private var drawColors: Array<String> = emptyArray()
    /**
     * Hex strings for the cylinder gradient's start and end; a missing entry becomes
     * DEFAULT_BAR_COLOR, which drawCylinder reads as not set.
     */
    private var drawUpColors: Array<String> = emptyArray()
    private var drawDnColors: Array<String> = emptyArray()

    // annotation
    private var shapeBoundsArray: Array<Array<RectF>> = emptyArray()
    // cylinder
    private var cylinderBoundsArray: Array<Array<RectF>> = emptyArray()
    /**
     * Unlike shapeBoundsArray, which is indexed [dataNo][column], these are indexed
     * [column][dataNo], so drawCylinder can walk one column's stack at a time; slots never written
     * keep an empty RectF and DEFAULT_BAR_COLOR.
     */
    private var cylinderColorsArray: Array<Array<Int>> = emptyArray()
    private var cylinderGradientStartColorsArray: Array<Array<Int>> = emptyArray()
    private var cylinderGradientEndColorsArray: Array<Array<Int>> = emptyArray()

    /**
     * Reports the first series code as the graph's own code, falling back to the parent's value
     * until build has filled dataCodes.
     */
    override val dataCode: String
        get() = if (dataCodes.isNotEmpty()) dataCodes[0] else super.dataCode

    override fun build() {
        // A string without the separator gives a one-element array, so a single series is drawn.
        dataCodes = config.dataCode.split(config.dataCodeSeparator).toTypedArray()
        drawColors = config.drawColors
        drawUpColors = config.drawUpColors
        drawDnColors = config.drawDnColors
    }

    override fun formulate() {
        // Titles are rebuilt in dataCodes order, one per code, even for codes whose data is
        // missing below.
        drawTitles.clear()
        for (dataCode in dataCodes) {
            val title = chartView.getTitle(dataCode)
            drawTitles.add(title)
        }

        for ((dataNo, dataCode) in dataCodes.withIndex()) {
            // A code with no chart data is skipped, so setIndicatorData is not called for that
            // dataNo and whatever that slot held before stays.
            val data = ArrayList(chartView.getChartData(dataCode)?.map { it.closePrice } ?: continue)
            setIndicatorData(dataNo, data)
        }
    }

    override fun makeScreenMinMax() {
        // Calc type 2 takes the user's fixed bounds and skips all data scanning.
        if (config.vertUnitCalcType == 2) {
            maxValue = config.userMax
            minValue = config.userMin
            return
        }

        // Opposite infinities let the first column set both bounds; with drawDataCount of 0 they
        // stay infinite.
        maxValue = Double.NEGATIVE_INFINITY
        minValue = Double.POSITIVE_INFINITY
        for (index in 0 until chartView.drawDataCount) {
            val startIndex = chartView.drawDataIndex + index
            val dataNum = dataCodes.size

            // Positives and non-positives are summed apart because they stack in opposite
            // directions from zero; values 3, -2 and 5 give positiveSum 8 and negativeSum -2, so
            // the column needs -2..8. Both sums start at 0, so once a column is scanned the range
            // contains zero.
            var positiveSum = 0.0
            var negativeSum = 0.0
            for (dataNo in 0 until dataNum) {
                val data = getIndicatorData(dataNo) ?: continue
                if (startIndex < 0 || data.size <= startIndex) continue
                val value = data[startIndex]
                if (!value.isNaN() && !value.isInfinite()) {
                    when {
                        // Zero falls to the negative side, matching draw, where zero values stack
                        // with the negatives.
                        value > 0.0 -> positiveSum += value
                        else -> negativeSum += value
                    }
                    // The flag lookup is bounds-checked, so series beyond the end of zeroVisibles
                    // are unaffected.
                    if (config.zeroVisibles.size > dataNo && config.zeroVisibles[dataNo]) {
                        if (positiveSum == negativeSum || negativeSum >= 0.0) {
                            negativeSum = 0.0
                        }
                    }
                }
            }
            maxValue = max(positiveSum, maxValue)
            minValue = min(negativeSum, minValue)
        }
    }

    override fun draw(_canvas: Canvas) {
        super.draw(_canvas)

        val block = block ?: return

        val rect = block.rect
        
        // x is the left edge of the current column slot and advances by that column's barSpace,
        // also for columns before the data start.
        var x = getXpOrg()
        
        val dataNum = dataCodes.size
        // Annotation bounds are indexed [dataNo][column] because drawAnnotation takes one series'
        // row; slots for skipped bars stay empty RectF.
        shapeBoundsArray =  (0 until dataNum).map { (0 until chartView.drawDataCount).map { RectF() }.toTypedArray() }.toTypedArray()
        cylinderBoundsArray = (0 until chartView.drawDataCount).map { (0 until dataCodes.size).map { RectF() }.toTypedArray() } .toTypedArray()
        cylinderColorsArray = (0 until chartView.drawDataCount).map { (0 until dataCodes.size).map { DEFAULT_BAR_COLOR }.toTypedArray() } .toTypedArray()
        cylinderGradientStartColorsArray = (0 until chartView.drawDataCount).map { (0 until dataCodes.size).map { DEFAULT_BAR_COLOR }.toTypedArray() } .toTypedArray()
        cylinderGradientEndColorsArray = (0 until chartView.drawDataCount).map { (0 until dataCodes.size).map { DEFAULT_BAR_COLOR }.toTypedArray() } .toTypedArray()
        
        for (index in 0 until chartView.drawDataCount) {
            val startIndex = chartView.drawDataIndex + index
            // A negative index means the window starts before the data; the slot is left empty but
            // x still advances so later columns land in place.
            if (startIndex < 0) {
                x += chartView.barSpace
                continue
            }

            var barSpace = chartView.barSpace
            var barWidth = chartView.barWidth
            val dataNum = dataCodes.size

            var positiveOffset = 0.0F
            var negativeOffset = 0.0F

            for (dataNo in 0 until dataNum) {
                val data = getIndicatorData(dataNo) ?: continue
                if (startIndex >= data.size) continue

                // With candle volume shown, the column width comes from barSpaceArray and the bar
                // is narrowed by tailWidth on both sides; this width is also what x advances by
                // after the column.
                if (chartView.isShownCandleVolume && startIndex < chartView.barSpaceArray.size) {
                    barSpace = chartView.getBarSpace(startIndex)
                    barWidth = barSpace - chartView.tailWidth * 2
                }

                var value = data[startIndex]
                if (value.isNaN() || value.isInfinite()) continue

                if (config.isLog) {
                    value = DChartUtil.getLog(value)
                }

                // curY is the value's screen y measured down from maxValue, so a bar of height
                // value*vertUnit ends at the zero line: maxValue 10, value 4, vertUnit 5, inner
                // top 20 give curY 50 and bottom 70, which is where 0 maps (20 + 10*5).
                val distance = maxValue - value
                val barSize = value * vertUnit

                // Negative values get a negative height, so their RectF has bottom above top and
                // spans from the zero line down to curY. Positive values scaled to no more than
                // minimumLineWidth get height -minimumLineWidth; negative ones are kept at least
                // minimumLineWidth in size.
                val height = if (value > 0.0) {
                    max(barSize, DChartUtil.minimumLineWidth).let { if (it <=  DChartUtil.minimumLineWidth) -DChartUtil.minimumLineWidth else it }
                } else {
                    min(barSize, -DChartUtil.minimumLineWidth)
                }
                var curY = distance * vertUnit + (rect.top + block.paddingTop)
                // Reverse mode pins every bar's top to the block's inner top; vertUnit 0 instead
                // centres bars vertically in the block, overriding both.
                if (config.isReverse) curY = (rect.top + block.paddingTop).toDouble()
                if (vertUnit == 0.0) {
                    curY = block.rect.top + block.rect.height() / 2.0
                }

                val left = (x + (barSpace - barWidth) / 2).toFloat()
                // Each bar is shifted by the total height of earlier same-sign bars in this
                // column, so positive bars rise from the zero line and negative ones hang below
                // it.
                val top = (curY + if (value > 0.0) positiveOffset else negativeOffset).toFloat()
                val bar = RectF(left, top, (left + barWidth).toFloat(), (top + height).toFloat())

                if (config.annotation) {
                    shapeBoundsArray[dataNo][index] = bar
                }

                // Missing colour entries fall back to white for both the flat fill and the
                // cylinder base colour.
                val colorInt = if (dataNo < drawColors.size) DChartUtil.hexStringToColorInt(drawColors[dataNo]) else Color.WHITE
                // Cylinders are only recorded here and painted after the loop, so a whole column's
                // stack can be ordered before drawing.
                if (config.showCylinder) {
                    cylinderBoundsArray[index][dataNo] = bar
                    cylinderColorsArray[index][dataNo] = colorInt
                    cylinderGradientStartColorsArray[index][dataNo] = if (dataNo < drawUpColors.size) DChartUtil.hexStringToColorInt(drawUpColors[dataNo]) else DEFAULT_BAR_COLOR
                    cylinderGradientEndColorsArray[index][dataNo] = if (dataNo < drawDnColors.size) DChartUtil.hexStringToColorInt(drawDnColors[dataNo]) else DEFAULT_BAR_COLOR
                } else {
                    paint.apply {
                        color = colorInt
                        style = Paint.Style.FILL

                        _canvas.drawRect(bar, this)
                    }
                }

                // bar.height() is bottom minus top, positive for upward bars and negative for
                // downward ones, so positive bars of heights 30 then 20 put the second at offset
                // -30, while negative bars push negativeOffset down.
                if (value > 0.0) {
                    positiveOffset -= bar.height()
                } else {
                    negativeOffset -= bar.height()
                }
            }
            // barSpace is the last width set while scanning this column's series, or the chart
            // default if none applied.
            x += barSpace
        }

        if (config.showCylinder) {
            drawCylinder(_canvas)
        }

        if (config.annotation) {
            val shouldClip = config.annotationClipToShape
            val dataNum = dataCodes.size
            for (dataNo in 0 until dataNum) {
                val data = getIndicatorData(dataNo) ?: continue
                // Annotations come after all bars and cylinders, so they paint on top.
                drawAnnotation(_canvas, data, shapeBoundsArray[dataNo], shouldClip)
            }
        }
    }

    /**
     * Per column, takes the gradient path if any series there has a set start or end colour, else
     * the flat path; the choice applies to every series in that column, so a series without
     * gradient colours enters with DEFAULT_BAR_COLOR as start.
     */
    private fun drawCylinder(canvas: Canvas) {
        for (i in cylinderBoundsArray.indices) {
            val boundsList = cylinderBoundsArray[i]
            val gradientStartColors = cylinderGradientStartColorsArray[i]
            val gradientEndColors = cylinderGradientEndColorsArray[i]
            // Finds the first set start colour and checks end colours only if none is found; true
            // when either list holds a set colour.
            val hasAnyColor = gradientStartColors.size.let { startSize ->
                var index = 0
                while (index < startSize) {
                    val startColor = gradientStartColors[index]
                    if (startColor != DEFAULT_BAR_COLOR) {
                        break
                    }
                    index++
                }
                if (index >= startSize) {
                    gradientEndColors.any { it != DEFAULT_BAR_COLOR }
                } else {
                    true
                }
            }

            if (hasAnyColor) {
                // Bars are painted from the lowest top edge on screen upward; each cylinder's
                // bottom ellipse extends below its rect, so a later, higher bar covers the top
                // face beneath it. Bars no taller than minimumLineWidth plus 0.01 are skipped,
                // which drops the minimum-height bars set in draw.
                boundsList.zip(gradientStartColors)
                    .zip(gradientEndColors)
                    .map { Triple(it.first.first, it.first.second, it.second) }
                    .sortedByDescending { it.first.top }
                    .forEach { (bounds, startColor, endColor) ->
                        if (abs(bounds.height()) - DChartUtil.minimumLineWidth > 0.01f) {
                            drawCylinder(canvas, bounds, startColor, endColor)
                        }
                    }
            } else {
                // The base colour goes in as startColor with the default end, so drawCylinder
                // derives a lighter-to-darker shading from it.
                boundsList.zip(cylinderColorsArray[i])
                    .sortedByDescending { it.first.top }
                    .forEach { (bounds, color) ->
                        if (abs(bounds.height()) - DChartUtil.minimumLineWidth > 0.01f) {
                            drawCylinder(canvas, bounds, color)
                        }
                    }
            }
        }
    }

    /**
     * Builds one cylinder from a bar: a side made of the rectangle plus a bottom ellipse, filled
     * with a horizontal gradient, then a lightened top ellipse drawn over it. Bounds are
     * normalised first because downward bars arrive with bottom above top.
     */
    private fun drawCylinder(canvas: Canvas, bounds: RectF, startColor: Int, endColor: Int = DEFAULT_BAR_COLOR) {
        // 실린더 경사각 설정
        val angleDegrees = config.cylinderAngle % 90f
        // The angle is reduced modulo 90, so 90 gives a flat top. The factor is applied twice, to
        // the half-height and again by the scale matrix: width 20 and angle 45 give factor 0.5,
        // half-height 5, an ellipse 10 tall, scaled to 5.
        val ellipseHeightFactor = angleDegrees / 90f
        val ellipseHalfHeight = (bounds.width() / 2.0f) * ellipseHeightFactor

        // 실린더의 외곽선을 위한 사각형 영역 설정
        val cylinderRect = RectF(
            minOf(bounds.left, bounds.right), minOf(bounds.top, bounds.bottom),
            maxOf(bounds.left, bounds.right), maxOf(bounds.top, bounds.bottom)
        )

        // 실린더의 윗면과 아랫면의 타원 영역 설정
        val topEllipseRect = RectF(
            cylinderRect.left, cylinderRect.top - ellipseHalfHeight,
            cylinderRect.right, cylinderRect.top + ellipseHalfHeight
        )

        val bottomEllipseRect = RectF(
            cylinderRect.left, cylinderRect.bottom - ellipseHalfHeight,
            cylinderRect.right, cylinderRect.bottom + ellipseHalfHeight
        )

        // 윗면: 타원 그리기
        val topEllipsePath = Path().apply {
            addOval(topEllipseRect, Path.Direction.CW)
        }

        // 타원 경로를 세로 방향으로 축소 (윗면)
        val topTransformMatrix = Matrix().apply {
            setScale(1f, ellipseHeightFactor, topEllipseRect.centerX(), topEllipseRect.centerY())
        }
        topEllipsePath.transform(topTransformMatrix)

        // 아랫면: 타원 그리기 (윗면과 동일한 비율 적용)
        val bottomEllipsePath = Path().apply {
            addOval(bottomEllipseRect, Path.Direction.CW)
        }

        // 타원 경로를 세로 방향으로 축소 (아랫면)
        val bottomTransformMatrix = Matrix().apply {
            setScale(1f, ellipseHeightFactor, bottomEllipseRect.centerX(), bottomEllipseRect.centerY())
        }
        bottomEllipsePath.transform(bottomTransformMatrix)

        // 실린더 옆면: 직사각형 + 아랫면의 타원 결합
        val sidePath = Path().apply {
            addRect(cylinderRect, Path.Direction.CW)
            addPath(bottomEllipsePath)  // 아랫면 타원과 결합
        }

        // Without an end colour the side shades from 20% toward white to 20% toward black of
        // startColor and the top uses startColor; with one, the side runs start to end and the top
        // uses endColor. The top is then lightened 50% toward white.
        val (gradientStart, gradientEnd, topColor) = if (endColor == DEFAULT_BAR_COLOR) {
            val lighterColor = blendColors(startColor, Color.WHITE, 0.2f)
            val darkerColor = blendColors(startColor, Color.BLACK, 0.2f)
            Triple(lighterColor, darkerColor, startColor)
        } else {
            Triple(startColor, endColor, endColor)
        }

        // 옆면에 그리기
        val sidePaint = Paint().apply {
            // The gradient runs across the bar's width only, left to right; CLAMP holds the edge
            // colours beyond that span.
            shader = LinearGradient(
                cylinderRect.left, cylinderRect.top, cylinderRect.right, cylinderRect.top,
                gradientStart, gradientEnd, Shader.TileMode.CLAMP
            )
        }
        canvas.drawPath(sidePath, sidePaint)

        // 윗면의 타원 그리기
        val shadePaint = Paint().apply {
            color = blendColors(topColor, Color.WHITE, 0.5f)  // 약간 밝은 색상
            style = Paint.Style.FILL
        }
        // Drawn after the side so the top face covers the rectangle's upper edge.
        canvas.drawPath(topEllipsePath, shadePaint)
    }

    /**
     * Linear per-channel mix, alpha included, truncated to int: red 200 toward white at 0.2 gives
     * 200*0.8 + 255*0.2 = 211. TRANSPARENT mixed with white at 0.2 gets alpha 51.
     */
    private fun blendColors(color1: Int, color2: Int, ratio: Float): Int {
        val inverseRatio = 1f - ratio
        val alpha = (Color.alpha(color1) * inverseRatio + Color.alpha(color2) * ratio).toInt()
        val red = (Color.red(color1) * inverseRatio + Color.red(color2) * ratio).toInt()
        val green = (Color.green(color1) * inverseRatio + Color.green(color2) * ratio).toInt()
        val blue = (Color.blue(color1) * inverseRatio + Color.blue(color2) * ratio).toInt()
        return Color.argb(alpha, red, green, blue)
    }

    companion object {
        /**
         * TRANSPARENT (0) doubles as the not-set marker, so a configured colour that parses to
         * fully transparent black counts as unset.
         */
        private const val DEFAULT_BAR_COLOR = Color.TRANSPARENT
    }
}
