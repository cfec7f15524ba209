package com.obvatro.heromts.chart.graph

import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.data.DChartDataManager
import com.obvatro.heromts.chart.util.DChartGlobalText
import com.obvatro.heromts.chart.util.DChartUtil
import java.math.RoundingMode
import java.util.ArrayList

/**
 * Draws price annotations over a chart view: high and low markers in arrow, step-line or point
 * style, and ex-dividend or rights labels.
 */
class DGraph(
    private val config: DGraphConfig, private val chartView: DMTSChartView
) {

    /**
     * The font size is read from config once, when the object is built.
     */
    private var fontSize: Float = config.fontSize

    /**
     * 최고가/최저가 화살표 표시
     */
    private fun drawHighLowPriceRoundedArrow(_canvas: Canvas) {

        // 최고/최저가 표시 화살표 길이
        val aWidth = DChartUtil.applyDensity(10f)
        val aHeight = DChartUtil.applyDensity(5f)
        // 최고/최저가 표시 화살표 끝부분 반지름
        val aRadius = DChartUtil.applyDensity(4f)
        // 최고/최저가 표시 간격
        val priceDistance = DChartUtil.applyDensity(20f)
        // 최고/최저가 텍스트 표시 화살표와의 간격
        val textGap = DChartUtil.applyDensity(2f)

        // Nothing is drawn when there is no data for this data code.
        val chartData: ArrayList<DChartDataManager.ChartData> = chartView.getChartData(getDataCode()) ?: return

        val drawPointCount = chartView.drawDataCount

        // -1 and the infinities mean "not found". Any real price beats the infinities on the first
        // valid bar. If the window holds no valid bar, or every price is NaN (NaN never compares
        // greater or less), the index stays -1 and that marker is not drawn.
        var highPriceIDX = -1
        var lowPriceIDX = -1
        var highPrice = Double.NEGATIVE_INFINITY
        var lowPrice = Double.POSITIVE_INFINITY


        if (drawPointCount > 0) {

            // Only the bars currently on screen are scanned, so the markers show the visible high
            // and low, not the overall ones.
            for (i in 0 until drawPointCount) {
                val dataIDX: Int = chartView.drawDataIndex + i

                // drawDataIndex can be negative when the visible window starts before the first
                // data point. Those leading slots are skipped, and the scan stops at the end of
                // the data rather than reading past it.
                if (dataIDX < 0) {
                    continue
                } else if (dataIDX >= chartData.size) {
                    break
                }

                // The strict comparison keeps the leftmost bar when several bars share the same
                // high, and the same holds for the low below.
                if (chartData[dataIDX].highPrice > highPrice) {
                    highPrice = chartData[dataIDX].highPrice
                    highPriceIDX = dataIDX
                }

                if (chartData[dataIDX].lowPrice < lowPrice) {
                    lowPrice = chartData[dataIDX].lowPrice
                    lowPriceIDX = dataIDX
                }
            }
        }

        val numStrType = chartView.getNumStepType(config.dataCode)
        val decimalPoint: Int = chartView.getDecimalPoint(config.dataCode)

        // 최고가
        if (highPriceIDX >= 0) {
            // Only the first entry of drawUpColors is used, so the list must not be empty. The
            // same applies to drawDnColors for the low marker.
            val color = config.drawUpColors[0]
            // RoundingMode.DOWN rounds toward zero, so the shown price is truncated rather than
            // rounded up to decimalPoint places.
            val priceStr: String = DChartUtil.getFormattedPrice(
                highPrice, numStrType, decimalPoint, RoundingMode.DOWN
            )
            // The label is made of the highest-price text, a space, the price prefix, the
            // formatted price and the price suffix.
            val totalStr: String = (DChartGlobalText.getCommonText(
                DChartGlobalText.Companion.CommonTextType.HIGHEST_PRICE
            )
                    + " " + DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.PRICE_PREFIX)
                    + priceStr + DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.PRICE_SUFFIX))
            val textRect = DChartUtil.getTextSize(totalStr, fontSize)

            val sx = chartView.getPointXByIndex(highPriceIDX).toFloat()
            // The high label row is raised half a font size so that it sits above the high point.
            val sy = getPointYByValue(highPrice).minus(fontSize / 2)


            // The label goes to the left of the bar only when the space between the bar and xpOrg
            // is wider than the text plus the gap. Otherwise the arrow and text are flipped to the
            // right so they are not cut off at the left edge.
            if (sx - chartView.xpOrg > textRect.width() + priceDistance) {
                // The arrow ends half a bar width left of the bar's x and points right toward it.
                // The text is right-aligned so that it ends textGap before the arrow.
                val aRectLeft = sx - aWidth - (chartView.getBarSpace(highPriceIDX) / 2).toFloat()
                // This centres the arrow on the text row. For example, with a text height of 14
                // and aHeight of 5, the arrow top is 4.5 below sy.
                val aRectTop = sy + (textRect.height() - aHeight).div(2)
                val aRect = RectF(aRectLeft, aRectTop, aRectLeft + aWidth, aRectTop + aHeight)
                DChartUtil.drawRightwardRoundedArrowIn(
                    _canvas, aRect, aRadius, color
                )

                DChartUtil.drawTextAt(
                    _canvas,
                    aRectLeft.minus(textGap),
                    sy,
                    totalStr,
                    fontSize,
                    color,
                    DChartUtil.ChartTextAlignment.RIGHT
                )

            } else {
                val aRectLeft = sx + (chartView.getBarSpace(highPriceIDX) / 2).toFloat()
                val aRectTop = sy + (textRect.height() - aHeight).div(2)
                val aRect = RectF(aRectLeft, aRectTop, aRectLeft + aWidth, aRectTop + aHeight)
                DChartUtil.drawLeftwardRoundedArrowIn(
                    _canvas, aRect, aRadius, color
                )

                DChartUtil.drawTextAt(
                    _canvas,
                    aRectLeft + aWidth + textGap,
                    sy,
                    totalStr,
                    fontSize,
                    color,
                    DChartUtil.ChartTextAlignment.LEFT
                )

            }
        }

        // 최저가
        if (lowPriceIDX >= 0) {
            val color = config.drawDnColors[0]
            val priceStr: String = DChartUtil.getFormattedPrice(
                lowPrice, numStrType, decimalPoint, RoundingMode.DOWN
            )
            val totalStr: String = (DChartGlobalText.getCommonText(
                DChartGlobalText.Companion.CommonTextType.LOWEST_PRICE
            )
                    + " " + DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.PRICE_PREFIX)
                    + priceStr + DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.PRICE_SUFFIX))
            val textRect = DChartUtil.getTextSize(totalStr, fontSize)

            val sx = chartView.getPointXByIndex(lowPriceIDX).toFloat()
            // The low label baseline is lowered half a font size. The text and arrow are then
            // drawn at sy - textRect.height(), so the row's bottom lies just below the low point.
            val sy = getPointYByValue(lowPrice).plus(fontSize / 2)

            if (sx - chartView.xpOrg > textRect.width() + priceDistance) {
                val aRectLeft = sx - aWidth - (chartView.getBarSpace(lowPriceIDX) / 2).toFloat()
                // This is the same centring as for the high arrow, measured from the top of the
                // text row at sy - textRect.height().
                val aRectTop = sy - textRect.height() + (textRect.height() - aHeight).div(2)
                val aRect = RectF(aRectLeft, aRectTop, aRectLeft + aWidth, aRectTop + aHeight)

                DChartUtil.drawRightwardRoundedArrowIn(
                    _canvas, aRect, aRadius, color
                )

                DChartUtil.drawTextAt(
                    _canvas,
                    aRectLeft.minus(textGap),
                    sy - textRect.height(),
                    totalStr,
                    fontSize,
                    color,
                    DChartUtil.ChartTextAlignment.RIGHT
                )
            } else {
                val aRectLeft = sx + (chartView.getBarSpace(lowPriceIDX) / 2).toFloat()
                val aRectTop = sy - textRect.height() + (textRect.height() - aHeight).div(2)
                val aRect = RectF(aRectLeft, aRectTop, aRectLeft + aWidth, aRectTop + aHeight)

                DChartUtil.drawLeftwardRoundedArrowIn(
                    _canvas, aRect, aRadius, color
                )

                DChartUtil.drawTextAt(
                    _canvas,
                    aRectLeft + aWidth + textGap,
                    sy - textRect.height(),
                    totalStr,
                    fontSize,
                    color,
                    DChartUtil.ChartTextAlignment.LEFT
                )

            }

        }

    }

    /**
     * 최고가/최저가를 직선 2개로 표시
     */
    private fun drawHighLowPriceStepLine(_canvas: Canvas) {

        // 점 크기
        val pointSize = DChartUtil.applyDensity(3f)
        // 라인 높이
        val linePadding = DChartUtil.applyDensity(3f)
        // 직선 높이
        val straightLineHeight = DChartUtil.applyDensity(10f)
        // 모서리 길이
        val cornerSideLength = DChartUtil.applyDensity(5f)
        // 모서리가 있는 직선 - 점 간격
        val distance = DChartUtil.applyDensity(20f)
        // 점 - 텍스트 간격
        val textMargin = DChartUtil.applyDensity(5f)

        var highPrice = Double.NEGATIVE_INFINITY
        var lowPrice = Double.POSITIVE_INFINITY
        var highIDX = -1
        var lowIDX = -1

        val chartData: ArrayList<DChartDataManager.ChartData> = chartView.getChartData(getDataCode()) ?: return

        val drawPointCount = chartView.drawDataCount
        if (drawPointCount > 0) {
            for (i in 0 until drawPointCount) {
                val dataIDX: Int = chartView.drawDataIndex + i

                if (dataIDX < 0) {
                    continue
                } else if (dataIDX >= chartData.size) {
                    break
                }

                if (chartData[dataIDX].highPrice > highPrice) {
                    highPrice = chartData[dataIDX].highPrice
                    highIDX = dataIDX
                }

                if (chartData[dataIDX].lowPrice < lowPrice) {
                    lowPrice = chartData[dataIDX].lowPrice
                    lowIDX = dataIDX
                }
            }
        }

        val numStrType = chartView.getNumStepType(config.dataCode)
        val decimalPoint: Int = chartView.getDecimalPoint(config.dataCode)

        // 최고가
        if (highIDX >= 0) {
            val color = config.drawUpColors[0]
            val priceStr: String = DChartUtil.getFormattedPrice(
                highPrice, numStrType, decimalPoint, RoundingMode.DOWN
            )
            val totalStr: String = (DChartGlobalText.getCommonText(
                DChartGlobalText.Companion.CommonTextType.HIGHEST_PRICE
            )
                    + " " + DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.PRICE_PREFIX)
                    + priceStr + DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.PRICE_SUFFIX))
            val textRect = DChartUtil.getTextSize(totalStr, fontSize)

            val sx = chartView.getPointXByIndex(highIDX).toFloat()
            val sy = getPointYByValue(highPrice).minus(linePadding)

            val startPt = PointF(sx, sy)
            // The marker is a vertical line up straightLineHeight from just above the high, then a
            // horizontal line of cornerSideLength, ending in a dot that the text is vertically
            // centred on.
            val centerPt = PointF(startPt.x, startPt.y - straightLineHeight)
            // The horizontal stub and the text go left when there is room between the bar and
            // xpOrg, and right otherwise, using the same rule as the arrow markers.
            if (sx - chartView.xpOrg > textRect.width() + distance) {
                val endPt = PointF(centerPt.x - cornerSideLength, centerPt.y)
                val lineColor = DChartUtil.hexStringToColorInt(color)
                DChartUtil.drawLine(
                    _canvas, startPt, centerPt, lineColor, DChartUtil.minimumLineWidth.toFloat()
                )
                DChartUtil.drawLine(
                    _canvas, centerPt, endPt, lineColor, DChartUtil.minimumLineWidth.toFloat()
                )
                DChartUtil.drawFillCircle(
                    _canvas, endPt.x, endPt.y, pointSize, DChartUtil.hexStringToColorInt(color)
                )

                DChartUtil.drawTextAt(
                    _canvas,
                    endPt.x - textMargin,
                    endPt.y - textRect.height().div(2),
                    totalStr,
                    fontSize,
                    color,
                    DChartUtil.ChartTextAlignment.RIGHT
                )
            } else {
                val endPt = PointF(centerPt.x + cornerSideLength, centerPt.y)
                val lineColor = DChartUtil.hexStringToColorInt(color)
                DChartUtil.drawLine(
                    _canvas, startPt, centerPt, lineColor, DChartUtil.minimumLineWidth.toFloat()
                )
                DChartUtil.drawLine(
                    _canvas, centerPt, endPt, lineColor, DChartUtil.minimumLineWidth.toFloat()
                )
                DChartUtil.drawFillCircle(
                    _canvas, endPt.x, endPt.y, pointSize, DChartUtil.hexStringToColorInt(color)
                )

                DChartUtil.drawTextAt(
                    _canvas,
                    endPt.x + textMargin,
                    endPt.y - textRect.height().div(2),
                    totalStr,
                    fontSize,
                    color,
                    DChartUtil.ChartTextAlignment.LEFT
                )
            }
        }

        // 최저가
        if (lowIDX >= 0) {
            val color = config.drawDnColors[0]
            val priceStr: String = DChartUtil.getFormattedPrice(
                lowPrice, numStrType, decimalPoint, RoundingMode.DOWN
            )
            val totalStr: String = (DChartGlobalText.getCommonText(
                DChartGlobalText.Companion.CommonTextType.LOWEST_PRICE
            )
                    + " " + DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.PRICE_PREFIX)
                    + priceStr + DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.PRICE_SUFFIX))
            val textRect = DChartUtil.getTextSize(totalStr, fontSize)

            val sx = chartView.getPointXByIndex(lowIDX).toFloat()
            val sy = getPointYByValue(lowPrice).plus(linePadding)

            val startPt = PointF(sx, sy)
            // For the low, the vertical line runs downward from just below the low point.
            val centerPt = PointF(startPt.x, startPt.y + straightLineHeight)

            if (sx - chartView.xpOrg > textRect.width() + distance) {
                val endPt = PointF(centerPt.x - cornerSideLength, centerPt.y)
                val lineColor = DChartUtil.hexStringToColorInt(color)
                DChartUtil.drawLine(
                    _canvas, startPt, centerPt, lineColor, DChartUtil.minimumLineWidth.toFloat()
                )
                DChartUtil.drawLine(
                    _canvas, centerPt, endPt, lineColor, DChartUtil.minimumLineWidth.toFloat()
                )
                DChartUtil.drawFillCircle(
                    _canvas, endPt.x, endPt.y, pointSize, DChartUtil.hexStringToColorInt(color)
                )
                DChartUtil.drawTextAt(
                    _canvas,
                    endPt.x - textMargin,
                    endPt.y - textRect.height().div(2),
                    totalStr,
                    fontSize,
                    color,
                    DChartUtil.ChartTextAlignment.RIGHT
                )
            } else {
                val endPt = PointF(centerPt.x + cornerSideLength, centerPt.y)
                val lineColor = DChartUtil.hexStringToColorInt(color)
                DChartUtil.drawLine(
                    _canvas, startPt, centerPt, lineColor, DChartUtil.minimumLineWidth.toFloat()
                )
                DChartUtil.drawLine(
                    _canvas, centerPt, endPt, lineColor, DChartUtil.minimumLineWidth.toFloat()
                )
                DChartUtil.drawFillCircle(
                    _canvas, endPt.x, endPt.y, pointSize, DChartUtil.hexStringToColorInt(color)
                )

                DChartUtil.drawTextAt(
                    _canvas,
                    endPt.x + textMargin,
                    endPt.y - textRect.height().div(2),
                    totalStr,
                    fontSize,
                    color,
                    DChartUtil.ChartTextAlignment.LEFT
                )
            }

        }
    }

    /**
     * 최고가/최저가 포인트 + 텍스트로 표시
     */
    private fun drawHighLowPricePoint(_canvas: Canvas) {

        // 점 크기
        val pointSize = DChartUtil.applyDensity(3f)
        // 점 - 텍스트 간격
        val margin = DChartUtil.applyDensity(3f)

        val chartData: ArrayList<DChartDataManager.ChartData> = chartView.getChartData(getDataCode()) ?: return

        val drawPointCount = chartView.drawDataCount
        var highPrice = Double.NEGATIVE_INFINITY
        var lowPrice = Double.POSITIVE_INFINITY
        var highIDX = -1
        var lowIDX = -1

        if (drawPointCount > 0) {
            for (i in 0 until drawPointCount) {
                val dataIDX: Int = chartView.drawDataIndex + i

                if (dataIDX < 0) {
                    continue
                } else if (dataIDX >= chartData.size) {
                    break
                }

                if (chartData[dataIDX].highPrice > highPrice) {
                    highPrice = chartData[dataIDX].highPrice
                    highIDX = dataIDX
                }

                if (chartData[dataIDX].lowPrice < lowPrice) {
                    lowPrice = chartData[dataIDX].lowPrice
                    lowIDX = dataIDX
                }

            }
        }

        val numStrType = chartView.getNumStepType(config.dataCode)
        val decimalPoint: Int = chartView.getDecimalPoint(config.dataCode)


        // 최고가
        if (highIDX >= 0) {
            val color = config.drawUpColors[0]
            val priceStr: String = DChartUtil.getFormattedPrice(
                highPrice, numStrType, decimalPoint, RoundingMode.DOWN
            )
            val totalStr: String = (DChartGlobalText.getCommonText(
                DChartGlobalText.Companion.CommonTextType.HIGHEST_PRICE
            )
                    + " " + DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.PRICE_PREFIX)
                    + priceStr + DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.PRICE_SUFFIX))
            val textRect = DChartUtil.getTextSize(totalStr, fontSize)

            val sx = chartView.getPointXByIndex(highIDX).toFloat()
            val sy = getPointYByValue(highPrice)

            DChartUtil.drawFillCircle(
                _canvas, sx, sy, pointSize, DChartUtil.hexStringToColorInt(color)
            )

            val tx = sx
            // The high text sits fully above the dot, separated by margin.
            val ty = sy - margin - textRect.height()

            // The centred label is clamped to innerAreaRect. If its left half would cross the left
            // edge, it is left-aligned on that edge; if its right half would cross the right edge,
            // it is right-aligned there. For example, with tx 20, width 60 and left 10, 20 - 30 =
            // -10 < 10, so it is left-aligned at 10.
            if (tx - textRect.width().div(2.0) < chartView.innerAreaRect.left) {
                DChartUtil.drawTextAt(
                    _canvas,
                    chartView.innerAreaRect.left,
                    ty,
                    totalStr,
                    fontSize,
                    color,
                    DChartUtil.ChartTextAlignment.LEFT
                )
            } else if (tx + textRect.width().div(2.0) > chartView.innerAreaRect.right) {
                DChartUtil.drawTextAt(
                    _canvas,
                    chartView.innerAreaRect.right,
                    ty,
                    totalStr,
                    fontSize,
                    color,
                    DChartUtil.ChartTextAlignment.RIGHT
                )
            } else {
                DChartUtil.drawTextAt(
                    _canvas, tx, ty, totalStr, fontSize, color, DChartUtil.ChartTextAlignment.CENTER
                )
            }

        }

        // 최저가
        if (lowIDX >= 0) {
            val color = config.drawDnColors[0]
            val priceStr: String = DChartUtil.getFormattedPrice(
                lowPrice, numStrType, decimalPoint, RoundingMode.DOWN
            )
            val totalStr: String = (DChartGlobalText.getCommonText(
                DChartGlobalText.Companion.CommonTextType.LOWEST_PRICE
            )
                    + " " + DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.PRICE_PREFIX)
                    + priceStr + DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.PRICE_SUFFIX))
            val textRect = DChartUtil.getTextSize(totalStr, fontSize)

            val sx = chartView.getPointXByIndex(lowIDX).toFloat()
            val sy = getPointYByValue(lowPrice)

            DChartUtil.drawFillCircle(
                _canvas, sx, sy, pointSize, DChartUtil.hexStringToColorInt(color)
            )
            val tx = sx
            // The low text starts margin below the dot, mirroring the high label.
            val ty = sy + margin

            if (tx - textRect.width().div(2.0) < chartView.innerAreaRect.left) {
                DChartUtil.drawTextAt(
                    _canvas,
                    chartView.innerAreaRect.left,
                    ty,
                    totalStr,
                    fontSize,
                    color,
                    DChartUtil.ChartTextAlignment.LEFT
                )
            } else if (tx + textRect.width().div(2.0) > chartView.innerAreaRect.right) {
                DChartUtil.drawTextAt(
                    _canvas,
                    chartView.innerAreaRect.right,
                    ty,
                    totalStr,
                    fontSize,
                    color,
                    DChartUtil.ChartTextAlignment.RIGHT
                )
            } else {
                DChartUtil.drawTextAt(
                    _canvas, tx, ty, totalStr, fontSize, color, DChartUtil.ChartTextAlignment.CENTER
                )
            }
        }


    }


    fun drawExDividendRights(_canvas: Canvas) {

        val chartData: ArrayList<DChartDataManager.ChartData> = chartView.getChartData(getDataCode()) ?: return

        val color = chartView.config.etcFontColor

        // The arrow glyph's height sets both the arrow's offset above the high and the label's
        // offset above the arrow.
        val arrowRect = DChartUtil.getTextSize("↓", fontSize)

        // startX tracks the left edge of the current bar, starting at the chart origin and moving
        // right by one bar width on every step, including skipped ones, so later labels stay lined
        // up with their bars.
        var startX = chartView.xpOrg

        val drawPointCount = chartView.drawDataCount

        var dataIDX: Int

        for (i in 0 until drawPointCount) {
            dataIDX = chartView.drawDataIndex + i

            if (dataIDX < 0) {
                // A negative index has no data, so getBarSpace cannot be asked for it; the uniform
                // barSpace is used to step over that slot instead.
                startX += chartView.barSpace.toDouble()
                continue
            } else if (dataIDX >= chartData.size) {
                break
            }

            val barSpace2 = chartView.getBarSpace(dataIDX)


            val data = chartData[dataIDX]

            // 권리락 정보가 없거나 고가가 유효하지 않으면 표시하지 않음
            if (data.correctedPriceRatio.isEmpty() || data.highPrice.isNaN() || data.highPrice.isInfinite()) {
                // The bar is skipped but its width is still added, otherwise every later label
                // would shift one bar to the left.
                startX += barSpace2
                continue
            }

            // max_y is one arrow height above the bar's high. The arrow is drawn there and the
            // name and ratio text one more arrow height above it, so the arrow sits between the
            // label and the high.
            val max_y = getPointYByValue(data.highPrice) - arrowRect.height()

            val convString =
                data.correctedPriceName + "(" + data.correctedPriceRatio + "%)"

            // startX + barSpace2 / 2 is the bar's centre, so both lines are centre-aligned on it.
            // For example, with startX 100 and barSpace2 8 the x is 104.
            DChartUtil.drawTextAt(
                _canvas, (startX + barSpace2 / 2).toFloat(),
                max_y - arrowRect.height(), convString,
                fontSize, color, DChartUtil.ChartTextAlignment.CENTER
            )

            DChartUtil.drawTextAt(
                _canvas, (startX + barSpace2 / 2).toFloat(),
                max_y, "↓",
                fontSize, color, DChartUtil.ChartTextAlignment.CENTER
            )

            startX += barSpace2
        }
    }


}
