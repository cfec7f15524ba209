/*
 * Draws a smoothed area chart split at a base price. Values above it are filled and stroked with
 * the upper colors, and values below it with the lower colors. formulate stores one series under
 * data index 0, and build reads colors, widths, styles, the curve factor and the baseline options
 * from config. The min/max methods set the vertical range, then draw picks which halves to paint
 * from basePriceType and adds the baseline and the latest point. getBasePrice is shared by the
 * range, area, baseline and point-color steps, so all of them agree on the same split level.
 */
package com.obvatro.heromts.chart.graph.type.extra

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph
import com.obvatro.heromts.chart.util.DChartUtil

import kotlin.math.max
import kotlin.math.min

/**
 * 곡선 면적 그래프 ( 영역+라인 )
 */
open class DCurvedAreaGraph(_chartView: DMTSChartView, _block: DBlock) : DGraph(_chartView, _block) {
    /**
     * draw switches on these codes. SCREEN draws both areas around getBasePrice. SCREEN_MIN_VALUE
     * draws only the upper area and SCREEN_MAX_VALUE only the lower one, each from a screen-edge
     * level. Any other value falls to the else branch and behaves like SCREEN.
     */
    class BasePriceType {
        companion object {
            const val SCREEN = 0 // 화면 기준가로 처리
            const val SCREEN_MIN_VALUE = 1 // 최하단 데이터 기준가로 처리
            const val SCREEN_MAX_VALUE = 2 // 최상단 데이터 기준가로 처리
        }
    }

    /**
     * Only takes effect when the baseline is also visible and the base price is a number; then
     * both min/max passes are seeded with the base price, so the range always contains it.
     */
    var useBasePriceMinMax = false
    var basePriceType = BasePriceType.SCREEN

    // 상단 그래프(데이터값이 > 기준가격)의 면적 시작색상
    private var upperAreaStartColor = DChartUtil.hexStringToColorInt("#fff5f57f")

    // 상단 그래프(데이터값이 > 기준가격)의 면적 종료색상
    private var upperAreaEndColor = DChartUtil.hexStringToColorInt("#ffffff")

    // 상단 그래프(데이터값이 > 기준가격)의 라인 색상
    private var upperLineColor = DChartUtil.hexStringToColorInt("#f096b8")
    private var upperLineWidth = DChartUtil.getGraphLineWidth(2f)
    /**
     * Style code passed to DChartUtil.getDashPattern; a null pattern leaves the line solid.
     */
    private var upperLineStyle = 0
    /**
     * Stays 0 until build sees at least three up colors; it then takes the fourth entry or falls
     * back to the line color.
     */
    private var upperPointColor = 0

    // 하단 그래프(데이터값이 < 기준가격)의 면적 시작색상
    private var downerAreaStartColor = DChartUtil.hexStringToColorInt("#ffffff")

    // 하단 그래프(데이터값이 < 기준가격)의 면적 종료색상
    private var downerAreaEndColor = DChartUtil.hexStringToColorInt("#ebf0ff7f")

    // 하단 그래프(데이터값이 < 기준가격)의 라인 색상
    private var downerLineColor = DChartUtil.hexStringToColorInt("#8da7ee")
    private var downerLineWidth = DChartUtil.getGraphLineWidth(2f)
    private var downerLineStyle = 0
    private var downerPointColor = 0

    // 기준선
    var isVisibleBaseline = false
    var baselineColor = DChartUtil.hexStringToColorInt(defaultLineColorString)
    private var baselineWidth = DChartUtil.getGraphLineWidth(1f)
    private var baselineStyle = 2
    /**
     * NaN means unset, and getBasePrice then falls through to yesterdayClose and then to the data.
     */
    var baselineValue = Double.NaN
    var yesterdayClose = Double.NaN

    /**
     * Passed to getControlPoint to shape each curve segment; build only accepts config values from
     * -5 to 5, otherwise the current value is kept.
     */
    private var curveMulti = 1.0f

    /**
     * 그래프 제작에 필요한 데이터를 생성하는 함수
     */
    override fun formulate() {
        // Extra data, when present, supplies value1 of each entry; otherwise close prices are
        // used. Either way the series is stored under the first data name, which every draw method
        // reads back through getIndicatorData(0).
        val extraDatas = chartView.dataManager.getExtraData(dataCode, config.dataType)
        if (extraDatas != null) {
            val data1Name = getDataNameByIndex(0) // 목록의 1번째 데이터로 사용

            // Converted to Double here and then copied into an ArrayList for setIndicatorData.
            val data1 = extraDatas.map { it.value1.toDouble() }

            setIndicatorData(data1Name, ArrayList(data1))
        }
        else {
            val data1Name = getDataNameByIndex(0) // 목록의 1번째 데이터로 사용

            val data1 = getDataArrayList(DMTSChartView.ChartDataType.CLOSE, false)
            setIndicatorData(data1Name, data1)
        }
    }

    /**
     * 옵션값을 읽어와 값을 변경하는 함수
     */
    override fun build() {
        // Parent options are applied first; each block below overrides only when its config array
        // is long enough, so shorter arrays keep the defaults above.
        super.build()
        if(config.drawUpColors.size >= 3) {
            upperAreaStartColor = DChartUtil.hexStringToColorInt(config.drawUpColors[0])    // 상단 그래프(데이터값이 > 기준가격)의 면적 시작색상
            upperAreaEndColor   = DChartUtil.hexStringToColorInt(config.drawUpColors[1])    // 상단 그래프(데이터값이 > 기준가격)의 면적 종료색상
            upperLineColor      = DChartUtil.hexStringToColorInt(config.drawUpColors[2])    // 상단 그래프(데이터값이 > 기준가격)의 라인 색상
            // A fourth entry sets the point color; without it the points reuse the line color.
            if(config.drawUpColors.size >= 4) {
                upperPointColor = DChartUtil.hexStringToColorInt(config.drawUpColors[3])    // 상단 점 색상
            } else {
                upperPointColor = upperLineColor
            }
        }
        if (config.drawDnColors.size >= 3) {
            downerAreaStartColor = DChartUtil.hexStringToColorInt(config.drawDnColors[0])   // 하단 그래프(데이터값이 < 기준가격)의 면적 시작색상
            downerAreaEndColor   = DChartUtil.hexStringToColorInt(config.drawDnColors[1])   // 하단 그래프(데이터값이 < 기준가격)의 면적 종료색상
            downerLineColor      = DChartUtil.hexStringToColorInt(config.drawDnColors[2])   // 하단 그래프(데이터값이 < 기준가격)의 라인 색상
            if(config.drawDnColors.size >= 4) {
                downerPointColor = DChartUtil.hexStringToColorInt(config.drawDnColors[3])   // 하단 점 색상
            } else {
                downerPointColor = downerLineColor
            }
        }
        // Widths and styles need both entries (index 0 for up, index 1 for down); a single entry
        // is ignored.
        if (config.lineWidths.size >= 2) {
            upperLineWidth = DChartUtil.getGraphLineWidth(config.lineWidths[0]) // 상승 라인 굵기
            downerLineWidth = DChartUtil.getGraphLineWidth(config.lineWidths[1]) // 하락 라인 굵기
        }
        if (config.lineStyles.size >= 2) {
            upperLineStyle = config.lineStyles[0]
            downerLineStyle = config.lineStyles[1]
        }
        // Example: a config value of 7.0 fails the range test and curveMulti stays 1.0, while -2.5
        // is taken as -2.5f.
        if (5.0 >= config.curveMulti && config.curveMulti >= -5.0) {
            curveMulti = config.curveMulti.toFloat()
        }
        if(config.baselineVisibles.size >= 1) {
            isVisibleBaseline = config.baselineVisibles[0]
        }
        if(config.baselineValues.size >= 1) {
            baselineValue = config.baselineValues[0]
        }
        if(config.baselineColors.size >= 1) {
            baselineColor = DChartUtil.hexStringToColorInt(config.baselineColors[0])
        }
        if (config.baselineWidths.size >= 1) {
            baselineWidth = DChartUtil.getGraphLineWidth(config.baselineWidths[0])
        }
        if(config.baselineStyles.size >= 1) {
            baselineStyle = config.baselineStyles[0]
        }
        // Unlike the options above, these two are copied unconditionally on every build.
        useBasePriceMinMax = config.useBasePriceMinMax
        basePriceType = config.basePriceType
    }

    /**
     * 애니메이션을 추가한 그래프
     */
    override fun makeData() {
        super.makeData()
        // Stopping first makes each rebuild restart the intro animation from zero; with animation
        // off, animatedPercent 1 makes draw skip its clipping.
        stopAnimation()
        if (config.animation && animationDuration > 0) {
            startAnimation()
        }
        else {
            animatedPercent = 1.0f
        }
    }

    /**
     * 실시간 데이터 추가에 따라 그래프를 다시 그린다.
     */
    override fun makeDataForReal() {
        super.makeDataForReal()
        // Live updates restart the animation only when the point blink is visible.
        if (isPointBlinkAnimationVisible()) {
            this.startAnimation()
        }
    }

    /**
     * 그래프가 그려질 블록에게 전달되는 그래프 화면 최대값 최소값을 갱신한다.
     */
    override fun makeScreenMinMax() {
        // Scans only the visible window from drawDataIndex. Starting at ±infinity means the range
        // stays inverted when no finite value is visible. Example: base 100, visible values 102
        // and 105, with both flags set, gives min 100 and max 105; without the seed, min is 102.
        val curData = getIndicatorData(0) ?: return
        super.maxValue = Double.NEGATIVE_INFINITY
        super.minValue = Double.POSITIVE_INFINITY

        // 그래프 여백 추가
        val basePrice = getBasePrice()
        if (useBasePriceMinMax && isVisibleBaseline && !basePrice.isNaN()) {
            super.maxValue = basePrice
            super.minValue = basePrice
        }

        // 최대값 최소값 계산
        for (i in 0 until chartView.drawDataCount) {
            val dataIndex = chartView.drawDataIndex + i
            // The window can start before the data, so negative indices are skipped; the scan
            // stops at the series end.
            if (dataIndex < 0) {
                continue
            }
            if (dataIndex >= curData.size) {
                break
            }
            if (curData[dataIndex].isNaN()) continue
            if (curData[dataIndex].isInfinite()) continue
            maxValue = max(curData[dataIndex], maxValue)
            minValue = min(curData[dataIndex], minValue)
        }
    }

    /**
     * 그래프가 그려질 블록에게 전달되는 그래프 최대값 최소값을 갱신한다. 전체 데이터를 기준으로 최대값 최소값을 갱신한다.
     */
    override fun makeDataMinMax() {
        // Same as makeScreenMinMax, but over the whole series instead of the visible window.
        val curData = getIndicatorData(0) ?: return
        super.maxValue = Double.NEGATIVE_INFINITY
        super.minValue = Double.POSITIVE_INFINITY

        // 그래프 여백 추가
        val basePrice = getBasePrice()
        if (useBasePriceMinMax && isVisibleBaseline && !basePrice.isNaN()) {
            super.maxValue = basePrice
            super.minValue = basePrice
        }

        // 최대값 최소값 계산
        val dataCount = curData.size
        for (i in 0 until dataCount) {
            if (curData[i].isNaN()) continue
            if (curData[i].isInfinite()) continue
            maxValue = max(curData[i], maxValue)
            minValue = min(curData[i], minValue)
        }
    }

    /**
     * 그래프를 화면에 그린다.
     * @param _canvas 그리기 캔버스
     */
    override fun draw(_canvas: Canvas) {
        val block = block ?: return
        val curData = getIndicatorData(0) ?: return
        // In daily mode this runs on every draw, before the data checks: it forces smooth zooming,
        // jumps to the first bar and sets the zoom scale from periodVal.
        if (config.isDailyGraph) {
            chartView.config.zoomingSmooth = true
            chartView.drawDataIndex = 0
            val scale = 1440 / chartView.periodVal
            chartView.chartInnerView?.setChartZoomScale(scale)
        }
        // Nothing is drawn for an empty series or when the window starts past its end.
        if (curData.size == 0) return
        if (curData.size <= chartView.drawDataIndex) return

        // 시작 애니매이션 처리
        val clipRect = RectF(block.rect)
        // The clip grows left to right with the animation. Example: width 400 and animatedPercent
        // 0.25 give right = left + 100. The save here pairs with the restore below under the same
        // condition, so that condition must not change in between.
        if (animationType == AnimationType.DEFAULT && animatedPercent < 1f) {
            clipRect.right = clipRect.left + (block.rect.width() * animatedPercent)
            _canvas.save()
            _canvas.clipRect(clipRect)
        }

        // 여기부터 그리기 시작
        val basePrice = getBasePrice()
        when (basePriceType) {
            BasePriceType.SCREEN -> {
                drawUpperArea(_canvas, basePrice)
                drawDownerArea(_canvas, basePrice)
            }

            BasePriceType.SCREEN_MIN_VALUE -> {
                // The base becomes the lower of the value at the block bottom and minValue, so the
                // whole curve lies above it and is painted as the upper area.
                drawUpperArea(_canvas, min(block.getValueByPointY(block.rect.bottom), minValue))
            }
            BasePriceType.SCREEN_MAX_VALUE -> {
                // Mirror case: the base is at or above the top edge and maxValue, so everything is
                // painted as the lower area.
                drawDownerArea(_canvas, max(block.getValueByPointY(block.rect.top), maxValue))
            }
            else -> {
                drawUpperArea(_canvas, basePrice)
                drawDownerArea(_canvas, basePrice)
            }
        }

        // Drawn after both areas so the line sits on top of the fills.
        if (isVisibleBaseline) {
            drawBaseline(_canvas, basePrice)
        }

        if (config.isVisiblePoint) {
            // Each latest point is colored through getPointColor, which compares its value with
            // the base price.
            drawLatestPoint(_canvas, curData, pointSize) {
                getPointColor(it)
            }
        }

        // 애니매이션 중 설정한 clip rect를 해제
        if (animationType == AnimationType.DEFAULT && animatedPercent < 1f) {
            _canvas.restore()
        }

        // 디버그 정보 표시
        if (DChartUtil.isDebug) {
            // Debug builds print the current animation percent at the chart's top left.
            DChartUtil.drawTextAt(_canvas, chartView.xpOrg.toFloat(), chartView.rect.top, "${animatedPercent.toString()}", DChartUtil.FontType.BOLD, chartView.defaultFontSize, chartView.config.etcFontColor, DChartUtil.ChartTextAlignment.LEFT)
        }
    }

    /**
     * 상단 영역을 그린다.
     * @param _canvas 그리기 캔버스
     * @param basePrice 기준 가격
     */
    fun drawUpperArea(_canvas: Canvas, basePrice: Double) {
        val block = block ?: return
        val curData = getIndicatorData(0) ?: return
        // The third value is multiplied by value differences to get pixel offsets, so it acts as
        // pixels per unit of value.
        val (maxValue, _, valuesPerPixel) = DChartUtil.getMaxMinVertUnit(this, block)
        // When the top of the range is not above the base price, there is nothing to fill above
        // the base line.
        if (maxValue <= basePrice) return  // 기준값이 화면 상단보다 아래에 있을 때만 원이 그려짐
        var prevPoint: PointF
        val rect = block.rect
        val baseX = chartView.xpOrg.toDouble()
        // Pixel distance from the padded top edge down to the base price. Example: max 110, base
        // 100 and 2 px per unit give baseY 20; in reverse mode the same offset is measured up from
        // the padded bottom.
        val baseY = (maxValue - basePrice) * valuesPerPixel
        val startY = if (config.isReverse) rect.bottom - block.paddingBottom - baseY else rect.top + block.paddingTop + baseY

        // The path field is shared with drawDownerArea, so it must be reset or the previous area's
        // shape would be drawn again.
        val path = this.path // 여기에 다시 그려야함. 그래서 매번 reset을 해주어야함.
        path.reset()
        var startBarSpace = 0.0
        // When the window reaches past dataCount, the start is baseX. Otherwise xpos adds
        // chartView.barSpace for each negative index and the bar width of every NaN or infinite
        // value in the window. startBarSpace ends as the width of the last bar scanned and centers
        // the start point.
        val startX = when {
            chartView.dataCount < chartView.drawDataIndex + chartView.drawDataCount -> baseX
            else -> run {
                var xpos = baseX

                for(idx in 0 until chartView.drawDataCount) {
                    val dataIndex = chartView.drawDataIndex + idx
                    if (dataIndex < 0) {
                        xpos += chartView.barSpace.toDouble()
                        continue
                    } else if (dataIndex >= curData.size) {
                        break
                    }

                    startBarSpace = chartView.getBarSpace(dataIndex).toDouble()

                    val value = curData[dataIndex]
                    if ( value.isNaN() || value.isInfinite() ) {
                        // 값이 없는 구간만큼 시작 위치를 이동한다.
                        xpos += startBarSpace
                    }
                }
                xpos
            }
        }
        // The fill path starts on the base line, so its first curve rises from the base to the
        // first value. The stroke path starts at the first value instead, so the line has no
        // rising segment.
        val startingPoint = PointF((startX + startBarSpace / 2).toFloat(), startY.toFloat())
        path.moveTo(startingPoint.x, startingPoint.y)
        prevPoint = PointF(startingPoint.x, startingPoint.y)
        val pathStroke = Path()
        var startLine = true
        var xpos = baseX

        // xpos tracks the left edge of the current bar, and each point sits at its bar's center.
        for (idx in 0 until chartView.drawDataCount) {
            val dataIndex = chartView.drawDataIndex + idx
            if (dataIndex < 0) {
                xpos += chartView.barSpace
                continue
            } else if (dataIndex >= curData.size) {
                break
            }
            val barSpace = chartView.getBarSpace(dataIndex).toDouble()
            var value = curData[dataIndex]
            // Missing values advance xpos without adding a point, so the curve joins the
            // neighboring points across the gap.
            if ( value.isNaN() || value.isInfinite() ) {
                xpos += barSpace
                continue
            }
            if (config.isLog) {
                value = DChartUtil.getLog(value)
            }
            // Example: max 110, value 105 and 2 px per unit place the point 10 px below the padded
            // top.
            val pointY = (maxValue - value) * valuesPerPixel
            val pointY2 = if(config.isReverse) rect.bottom - block.paddingBottom - pointY else rect.top + block.paddingTop + pointY
            val pointX = xpos + (barSpace / 2f)
            val point2 = PointF(pointX.toFloat(), pointY2.toFloat())
            // Each step is two quadratic curves, previous point to midpoint and midpoint to new
            // point. Their control points come from getControlPoint scaled by curveMulti, and the
            // fill and stroke paths share them so both follow the same shape.
            val middle = DChartUtil.getMiddlePoint(prevPoint, point2)
            val control1 = DChartUtil.getControlPoint(middle, prevPoint, curveMulti)
            val control2 = DChartUtil.getControlPoint(middle, point2, curveMulti)

            // Stroke를 위한 곡선 경로 생성
            if (startLine) {
                // The first valid point only positions the stroke path; curves start from the
                // second point.
                pathStroke.moveTo(point2.x, point2.y)
                startLine = false
            } else {
                pathStroke.quadTo(control1.x, control1.y, middle.x, middle.y)
                pathStroke.quadTo(control2.x, control2.y, point2.x, point2.y)
            }

            // 면적 그래프용 경로 생성
            path.quadTo(control1.x, control1.y, middle.x, middle.y)
            path.quadTo(control2.x, control2.y, point2.x, point2.y)
            prevPoint = PointF(point2.x, point2.y)
            // Moves to this bar's right edge, the next bar's left edge.
            xpos = pointX + (barSpace / 2f)
        }
        // Drops from the last point back to the base line and closes the path, so the fill is
        // bounded by the curve and the base line.
        path.lineTo(prevPoint.x, startingPoint.y)
        path.close()
        // 그래프를 그릴 영역의 사각형 정의 - 그리는 기준점은 가장 높은 값 (화면상위(maxValue) 부터 기준가격까지) 중 비어있거나 보이지 않는 영역은 자유롭게 그리지 않기 위해서만 사용한다
        val marginLeft = chartView.innerAreaRect.left // block.rect.left 와 left 비율은 같다.
        val marginWidth = chartView.innerAreaRect.width() // block.rect.width 와 width 비율은 같다.

        val left = marginLeft
        val top: Float
        val bottom: Float
        val right = left + marginWidth
        // The clip keeps only the side above the base price and adds half the line width so the
        // stroke is not cut. Example: padded top 50, baseY 20 and line width 2 give top 49 and
        // bottom 71.
        if (config.isReverse) {
            top = rect.bottom - block.paddingBottom - baseY.toFloat()
            bottom = top + (baseY.toFloat() + upperLineWidth / 2f)
        } else {
            top = (rect.top + block.paddingTop) - upperLineWidth / 2f
            bottom = top + (baseY.toFloat() + upperLineWidth)
        }
        val rectClip = RectF(left, top, right, bottom)

        // 만약 그래프의 영역이 비정상적인 값이면 그리기를 취소함
        if(top.isNaN() || top.isInfinite() || bottom.isNaN() || bottom.isInfinite() || (bottom - top) <= 0f) return

        // The clip is saved here and restored at the end, so it does not leak into the lower area
        // or the baseline.
        _canvas.save()
        _canvas.clipRect(rectClip)

        // 그래프 그리기
        val shader = LinearGradient(left, top, left, bottom, intArrayOf(upperAreaStartColor, upperAreaEndColor), null, android.graphics.Shader.TileMode.CLAMP)
        paint.shader = shader
        paint.strokeCap = Paint.Cap.ROUND
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
        paint.isDither = true
        _canvas.drawPath(path, paint)
        // 라인이 그려질 경로는 가장 윗값부터 시작
        if (upperLineWidth > 0) {
            paint.shader = null
            paint.color = upperLineColor
            paint.strokeWidth = upperLineWidth
            paint.style = Paint.Style.STROKE
            paint.pathEffect = null
            DChartUtil.getDashPattern(upperLineStyle)?.let {
                paint.pathEffect = DashPathEffect(it, 0f)
            }
            _canvas.drawPath(pathStroke, paint)
            // The paint is shared, so the dash effect is cleared so later drawing is not dashed.
            paint.pathEffect = null
        }
        _canvas.restore()
    }

    /**
     * 하단 영역을 그린다.
     * @param _canvas 그리기 캔버스
     * @param basePrice 기준 가격
     */
    fun drawDownerArea(_canvas: Canvas, basePrice: Double) {
        val block = block ?: return
        val curData = getIndicatorData(0) ?: return
        val (maxValue, _, valuesPerPixel) = DChartUtil.getMaxMinVertUnit(this, block)
        // Unlike maxValue, this is the graph's own field set by the min/max passes.
        val minValue = minValue
        // When the range never dips below the base price, there is nothing to fill beneath the
        // base line.
        if (minValue >= basePrice) return  // 기준값이 화면상 위쪽보다 크면 안됨.--> 기준값이 화면 하단보다 위에 있을 때만 원이 그려짐
        var prevPoint: PointF
        val rect = block.rect
        val baseX = chartView.xpOrg.toDouble()
        val baseY = (maxValue - basePrice) * valuesPerPixel
        val startY = if(config.isReverse) rect.bottom - block.paddingBottom - baseY else rect.top + block.paddingTop + baseY
        val path = this.path // 여기에 다시 그려야함. 그래서 매번 reset을 해주어야함.
        path.reset()
        var startBarSpace = 0.0
        val startX = when {
            chartView.dataCount < chartView.drawDataIndex + chartView.drawDataCount -> baseX
            else -> run {
                var xpos = baseX
                for(idx in 0 until chartView.drawDataCount) {
                    val dataIndex = chartView.drawDataIndex + idx
                    if (dataIndex < 0) {
                        xpos += chartView.barSpace.toDouble()
                        continue
                    } else if (dataIndex >= curData.size) {
                        break
                    }

                    startBarSpace = chartView.getBarSpace(dataIndex).toDouble()

                    val value = curData[dataIndex]
                    if ( value.isNaN() || value.isInfinite() ) {
                        // 값이 없는 구간만큼 시작 위치를 이동한다.
                        xpos += startBarSpace
                    }
                }
                xpos
            }
        }
        val startingPoint = PointF((startX + startBarSpace / 2).toFloat(), startY.toFloat())
        path.moveTo(startingPoint.x, startingPoint.y)
        prevPoint = PointF(startingPoint.x, startingPoint.y)
        val pathStroke = Path()
        var startLine = true
        var xpos = baseX
        for (idx in 0 until chartView.drawDataCount) {
            val dataIndex = chartView.drawDataIndex + idx
            if (dataIndex < 0) {
                xpos += chartView.barSpace
                continue
            } else if (dataIndex >= curData.size) {
                break
            }

            val barSpace = chartView.getBarSpace(dataIndex).toDouble()
            var value = curData[dataIndex]
            if ( value.isNaN() || value.isInfinite() ) {
                xpos += barSpace
                continue
            }
            if (config.isLog) {
                value = DChartUtil.getLog(value)
            }
            val pointY = (maxValue - value) * valuesPerPixel
            val pointY2 = if(config.isReverse) rect.bottom - block.paddingBottom - pointY else rect.top + block.paddingTop + pointY
            val pointX = xpos + (barSpace / 2f)
            val point2 = PointF(pointX.toFloat(), pointY2.toFloat())
            val middle = DChartUtil.getMiddlePoint(prevPoint, point2)
            val control1 = DChartUtil.getControlPoint(middle, prevPoint, curveMulti)
            val control2 = DChartUtil.getControlPoint(middle, point2, curveMulti)

            // Stroke를 위한 곡선 경로 생성
            if (startLine) {
                pathStroke.moveTo(point2.x, point2.y)
                startLine = false
            } else {
                pathStroke.quadTo(control1.x, control1.y, middle.x, middle.y)
                pathStroke.quadTo(control2.x, control2.y, point2.x, point2.y)
            }

            // 면적 그래프용 경로 생성
            path.quadTo(control1.x, control1.y, middle.x, middle.y)
            path.quadTo(control2.x, control2.y, point2.x, point2.y)
            prevPoint = PointF(point2.x, point2.y)
            xpos = pointX + (barSpace / 2f)
        }
        path.lineTo(prevPoint.x, startingPoint.y)
        path.close()
        // 그래프를 그릴 영역의 사각형 정의
        // 기준값 이하의 영역만 선택
        val marginLeft = chartView.innerAreaRect.left // block.rect.left 와 left 비율은 같다.
        val marginWidth = chartView.innerAreaRect.width() // block.rect.width 와 width 비율은 같다.

        val left = marginLeft
        val top: Float
        val bottom: Float
        val right = left + marginWidth

        // 영역의 High, Width 설정
        val areaHeight = rect.height() - baseY.toFloat()
        if (config.isReverse) {
            // In reverse mode the lower area is above the base line on screen, so the clip top is
            // lifted by areaHeight plus half the line width.
            top = rect.bottom - block.paddingBottom - baseY.toFloat() - areaHeight - downerLineWidth / 2f
        } else {
            top = (rect.top + block.paddingTop) + baseY.toFloat()
        }
        bottom = top + (areaHeight + downerLineWidth / 2f)
        val rectClip = RectF(left, top, right, bottom)

        // 만약 그래프의 영역이 비정상적인 값이면 그리기를 취소함
        if(top.isNaN() || top.isInfinite() || bottom.isNaN() || bottom.isInfinite() || (bottom - top) <= 0f) return

        _canvas.save()
        _canvas.clipRect(rectClip)

        // 그래프 그리기
        val shader = LinearGradient(left, top, left, bottom, intArrayOf(downerAreaStartColor, downerAreaEndColor), null, android.graphics.Shader.TileMode.CLAMP)
        paint.shader = shader
        paint.strokeCap = Paint.Cap.ROUND
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
        paint.isDither = true
        _canvas.drawPath(path, paint)
        // 라인이 그려질 경로는 가장 윗값부터 시작
        if (downerLineWidth > 0) {
            // Same shared-paint handling as the upper area: the shader is cleared for the stroke
            // and the dash effect is removed afterwards.
            paint.shader = null
            paint.color = downerLineColor
            paint.strokeWidth = downerLineWidth
            paint.style = Paint.Style.STROKE
            paint.pathEffect = null
            DChartUtil.getDashPattern(downerLineStyle)?.let {
                paint.pathEffect = DashPathEffect(it, 0f)
            }
            _canvas.drawPath(pathStroke, paint)
            paint.pathEffect = null
        }
        _canvas.restore()
    }

    /**
     * 기준가격선을 그린다.
     * @param _canvas 그리기 캔버스
     * @param basePrice 기준 가격
     */
    fun drawBaseline(_canvas: Canvas, basePrice: Double) {
        val block = block ?: return
        val (maxValue, _, valuesPerPixel) = DChartUtil.getMaxMinVertUnit(this, block)
        // The line is skipped only when the whole range lies above the base price; it uses the
        // graph's minValue field.
        if (minValue > basePrice) return
        val left = chartView.innerAreaRect.left // block.rect.left 와 left 비율은 같다.
        val right = left + chartView.innerAreaRect.width() // block.rect.width 와 width 비율은 같다.
        val rect = block.rect
        val nPriceY = ((maxValue - basePrice) * valuesPerPixel).toFloat()
        val pointY = if (config.isReverse) rect.bottom - block.paddingBottom - nPriceY else rect.top + block.paddingTop + nPriceY
        // A zero vertical unit means a flat range where every value maps to the same offset, so
        // the line is placed at the block's vertical center instead.
        val pointY2 = when (valuesPerPixel) {
            0.0 -> block.rect.top + block.rect.height() / 2f // 블록 중앙에 그려지도록 처리
            else -> pointY
        }
        val point1 = PointF(left, pointY2)
        val point2 = PointF(right, pointY2)
        val baselineColorInt = baselineColor
        val baselineWidth = baselineWidth
        // A style with no dash pattern falls back to a solid line.
        val dashPattern = DChartUtil.getDashPattern(baselineStyle)
        if (dashPattern != null) {
            DChartUtil.drawDashLine(_canvas, point1, point2, baselineColorInt, baselineWidth, 0f, dashPattern)
        } else {
            DChartUtil.drawLine(_canvas, point1, point2, baselineColorInt, baselineWidth)
        }
    }

    /**
     * 점의 색상을 반환한다.
     * @param value 기준 데이터 값
     */
    fun getPointColor(value: Double): Int {
        // The two screen-edge modes always use one color. Otherwise a value equal to the base
        // counts as upper, and a NaN base fails the comparison and gives the lower color.
        return when (basePriceType) {
            BasePriceType.SCREEN_MIN_VALUE -> upperPointColor
            BasePriceType.SCREEN_MAX_VALUE -> downerPointColor
            else -> when {
                value >= getBasePrice() -> upperPointColor
                else -> downerPointColor
            }
        }
    }

    /**
     * 기준 가격을 반환한다.
     */
    fun getBasePrice(): Double {
        // The order is explicit baseline value, then yesterdayClose, then the series value at
        // drawDataIndex. A negative index uses the first value, and an index past the end, an
        // empty series or missing data gives NaN. Example: baselineValue NaN and yesterdayClose
        // 250 return 250.
        if (!baselineValue.isNaN()) return baselineValue
        if (!yesterdayClose.isNaN()) return yesterdayClose
        return getIndicatorData(0)?.let {
            when {
                it.isNotEmpty() -> when {
                    chartView.drawDataIndex < 0 -> it[0]
                    chartView.drawDataIndex < it.size -> it[chartView.drawDataIndex]
                    else -> Double.NaN
                }
                else -> Double.NaN
            }
        } ?: Double.NaN
    }

    companion object {
        /**
         * Default for baselineColor until build reads a config baseline color.
         */
        const val defaultLineColorString = "#aeb2b9"
    }
}
