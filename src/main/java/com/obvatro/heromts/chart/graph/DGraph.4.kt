package com.obvatro.heromts.chart.graph

import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.util.DChartGlobalText
import com.obvatro.heromts.chart.util.DChartUtil
import java.math.RoundingMode

/**
 * Draws overlays for one data code: user-defined extra lines, and markers for the highest and
 * lowest prices in the visible range.
 */
internal open class DGraph(chartView: DMTSChartView, key: String, config: DGraphConfig, dBlock: DBlock) {

    protected lateinit var chartView: DMTSChartView
    protected var block: DBlock? = null
    protected var config: DGraphConfig = config
    protected var fontSize: Float = DChartUtil.mainTextSize.toFloat()

    /**
     * 사용자 정의 라인 그리기
     */
    fun drawExtraLine(_canvas: Canvas) {
        // Nothing is drawn until a block is attached, because the block's bottom edge decides
        // whether each extra line is drawn.
        val dBlock = block ?: return
        // Extra lines are drawn only for graph type 0, and only when there is at least one data
        // point.
        if (chartView.dataCount == 0 || config.graphType != 0) return

        val dataCode = getDataCode()
        // Items come from the "ExtraLine" extra data of this graph's data code. If there is none,
        // the method draws nothing.
        val items = chartView.dataManager.getExtraData(dataCode, "ExtraLine") ?: return

        for (item in items) {
            // d001: 가격 (필수)
            val d001 = item.value1.toDoubleOrNull() ?: Double.NaN
            // An item whose price does not parse is skipped entirely, both line and text, because
            // its y position comes from the price.
            if (d001.isNaN()) continue

            // s002: 색상
            val s002 = item.value2
            val color = DChartUtil.hexStringToColorInt(s002)

            // s003: 선굵기
            var lineWidth = DChartUtil.minimumLineWidth.toFloat()
            // A missing or non-numeric width keeps the minimum line width. Otherwise the width is
            // mapped through getGraphLineWidth.
            val s003 = item.value4.toFloatOrNull() ?: Float.NaN
            if (!s003.isNaN()) {
                lineWidth = DChartUtil.getGraphLineWidth(s003)
            }

            // i004: 선종류
            val i004 = item.value5.toIntOrNull() ?: 0

            // The line starts at the density-scaled left y-axis width and spans the full outer
            // area width.
            val lineStartX = DChartUtil.applyDensity(chartView.leftYAxisWidth)
            val lineEndX = lineStartX + chartView.outerAreaRect.width()
            val lineY = getPointYByValue(d001)

            val pFirst = PointF(lineStartX, lineY)
            val pSecond = PointF(lineEndX, lineY)

            // y축위치를 벗어나지 않을 때만 선을 그림 (텍스트는 항상 그림)
            if (lineY < dBlock.rect.bottom) {
                // 선종류에 따라 선 그리기 (DChartUtil.getDashPattern이 null이면 실선)
                val dashPattern = DChartUtil.getDashPattern(i004)
                if (dashPattern != null) {
                    // 점선 또는 파선
                    DChartUtil.drawDashLine(_canvas, pFirst, pSecond, color, lineWidth, 0f, dashPattern)
                } else {
                    // 실선
                    DChartUtil.drawLine(_canvas, pFirst, pSecond, color, lineWidth)
                }
            }

            // 텍스트 정보 조회
            val s005 = item.text1      // 메시지 (일반 텍스트용, 문자열)
            // Non-numeric alignment, vertical position and price-mode values all fall back to 0.
            // That means left, bottom, and message followed by price.
            val s006 = item.text3.toIntOrNull() ?: 0  // 정렬방식 (0:좌, 1:우, 2:중앙)
            val s007 = item.text4.toIntOrNull() ?: 0  // 수직위치 (0:하, 1:상, 2:중앙)
            val i008 = item.text2.toIntOrNull() ?: 0  // 가격 표시 방식 (0:메시지 뒤, 1:메시지만, 2:가격만)
            val s008 = item.text5      // 텍스트 색상
            val formattedPrice = DChartUtil.getFormattedPrice(d001,
                chartView.getNumStepType(config.dataCode),
                chartView.getDecimalPoint(config.dataCode),
                RoundingMode.HALF_UP)

            // i008 가격 표시 방식
            val formattedS005 = when (i008) {
                // For example, message "Target" gives "Target " followed by the formatted price.
                // Any i008 outside 0..2 draws an empty string.
                0 -> "${s005} $formattedPrice"  // 메시지 뒤 (기본)
                1 -> s005                       // 메시지만
                2 -> formattedPrice         // 메시지 없음 (가격만)
                else -> ""
            }

            // 텍스트 크기 계산
            val textRect = DChartUtil.getTextSize(formattedS005, this.fontSize)

            // 수평위치 계산 (s006: 0:좌 1:우 2:중앙)
            val textAlignment: DChartUtil.ChartTextAlignment
            val textX: Float
            when (s006) {
                0 -> {
                    // 좌측
                    textX = chartView.innerAreaRect.left
                    textAlignment = DChartUtil.ChartTextAlignment.LEFT
                }
                1 -> {
                    // 우측
                    textX = chartView.innerAreaRect.right
                    textAlignment = DChartUtil.ChartTextAlignment.RIGHT
                }
                2 -> {
                    // 중앙
                    textX = (chartView.innerAreaRect.left + chartView.innerAreaRect.right) / 2
                    textAlignment = DChartUtil.ChartTextAlignment.CENTER
                }
                else -> {
                    // An unknown alignment code anchors the text at the line start, not at the
                    // inner area's left edge.
                    textX = lineStartX
                    textAlignment = DChartUtil.ChartTextAlignment.LEFT
                }
            }

            // 수직위치 계산 (s007: 0:하 1:상 2:중앙)
            val textY: Float = when (s007) {
                0 -> {
                    // 하: 선 아래
                    lineY - textRect.height()
                }
                1 -> {
                    // 상: 선 위 (기본)
                    lineY
                }
                2 -> {
                    // 중앙: 선 중앙
                    lineY - (textRect.height() / 2)
                }
                else -> lineY
            }

            // 텍스트 그리기
            DChartUtil.drawTextAt(_canvas, textX, textY, formattedS005, fontSize, s008, textAlignment)
        }
    }

    /**
     * 고가격, 저가격 라인/표시
     */
    fun drawHighLowPriceLine(_canvas: Canvas) {
        // A non-positive data count draws nothing. A highLowPriceType outside 0..3 also draws
        // nothing.
        if (chartView.dataCount <= 0) return

        when (chartView.config.highLowPriceType) {
            0 -> drawHighLowPriceStraightLine(_canvas)      // 직선 (기존 라운드 수평선)
            1 -> drawHighLowPriceRoundedArrow(_canvas)      // 둥근 화살표
            2 -> drawHighLowPricePoint(_canvas)             // 포인트
            3 -> drawHighLowPriceStepLine(_canvas)          // 계단식
        }
    }

    /**
     * 고가격, 저가격 라인 (기존 라운드 수평선)
     */
    private fun drawHighLowPriceStraightLine(canvas: Canvas) {
        // All sizes are density-scaled, so they keep the same physical size across screens.
        val arrowSize = DChartUtil.applyDensity(18f)
        val arrowThick = DChartUtil.applyDensity(3f)
        val textMargin = DChartUtil.applyDensity(20f)
        val circleThick = DChartUtil.applyDensity(2f)  // 화살표와 텍스트 사이 간격
        
        val key = getDataCode()
        val chartData = chartView.getChartData(key) ?: return

        // 최고가, 최저가, 위치 구하기
        var highPrice: Double = Double.NEGATIVE_INFINITY
        // The infinite seeds let the first in-range bar win both comparisons. If no bar is in
        // range, maxIndex and minIndex stay -1 and both markers are skipped.
        var lowPrice: Double = Double.POSITIVE_INFINITY
        var maxIndex = -1
        var minIndex = -1
        val drawStartIdx = chartView.drawDataIndex
        val drawEndIdx = chartView.drawDataCount
        // Scans drawDataCount slots starting at drawDataIndex. Negative indices are skipped, and
        // the scan stops at the end of chartData. For example, a start of -2, a count of 5 and 2
        // items checks only indices 0 and 1.
        for (idx in 0 until drawEndIdx) {
            val i = drawStartIdx + idx
            
            if (i >= 0) {
                if (i >= chartData.size) break
                // Strict comparisons keep the earliest bar when several bars share the same high
                // or low.
                if (chartData[i].highPrice > highPrice) {
                    highPrice = chartData[i].highPrice
                    maxIndex = i
                }
                if (chartData[i].lowPrice < lowPrice) {
                    lowPrice = chartData[i].lowPrice
                    minIndex = i
                }
            }
        }

        // Only the first up and down colors are used, for the text, the arrow and the line alike.
        val upRound = config.drawUpColors[0]
        val dnRound = config.drawDnColors[0]

        // stepType, decimalPoint 값을 미리 구해서 저장
        val stepType = chartView.getNumStepType(config.dataCode)
        val decimalPoint = chartView.getDecimalPoint(config.dataCode)

        // 고가
        if (maxIndex >= 0) {
            // The percent is measured against the close of the last visible bar, clamped to
            // 0..dataCount-1. For example, start 10, count 20 and dataCount 25 gives index 29,
            // clamped to 24. If that index falls outside chartData, the high itself is used as the
            // close.
            val lastCloseIdx = (maxOf(0, drawStartIdx + drawEndIdx - 1)).coerceAtMost(chartView.dataCount - 1)
            val closePrice = if (lastCloseIdx in 0 until chartData.size) chartData[lastCloseIdx].closePrice else highPrice
            val percent = DChartUtil.getPercent(closePrice, highPrice)
            val percentFormat = DChartUtil.getFormattedPercent(percent)
            // The price is truncated with RoundingMode.DOWN, unlike extra-line labels, which round
            // half up.
            val strHighPriceTag = DChartUtil.getFormattedPrice(
                highPrice,
                stepType,
                decimalPoint,
                RoundingMode.DOWN
            )
            val strDate = chartData[maxIndex].date.toString()
            val sTime = chartData[maxIndex].time.toString()
            // A time of Int.MIN_VALUE means the bar has no time, so only the date is formatted.
            val strTime = getFormattedDatetime(strDate, if (chartData[maxIndex].time == Int.MIN_VALUE) "" else sTime)
            // The text reads "<label> <price>(<percent>%,<datetime>)".
            val strHighPrice = "${DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.HIGHEST_PRICE)} $strHighPriceTag(${percentFormat}%,$strTime)"
            val rectHighPrice = DChartUtil.getTextSize(strHighPrice, fontSize)

            // 고가격 표시
            if (chartView.config.showHighLowPrice) {
                // showHighLowLine도 true이면 기존 로직 (라인 위에 표시)
                if (chartView.config.showHighLowLine) {
                    val hpIdx = maxIndex
                    val hpX1 = chartView.getPointXByIndex(hpIdx).toFloat()
                    val hpY = getPointYByValue(highPrice)
                    when  {
                        // The text goes to the left of the bar when the gap from xpOrg exceeds the
                        // text width plus textMargin. Otherwise it goes to the right, so it is not
                        // clipped at the left edge.
                        hpX1 - chartView.xpOrg > rectHighPrice.width() + textMargin -> {
                            // The text is offset by a third of the bar space from the bar's x
                            // position.
                            DChartUtil.drawTextAt(
                                canvas,
                                hpX1 - (chartView.getBarSpace(hpIdx).toDouble() / 3).toFloat(),
                                if (config.isReverse) hpY - rectHighPrice.height() else hpY,
                                strHighPrice,
                                fontSize,
                                upRound,
                                DChartUtil.ChartTextAlignment.RIGHT
                            )
                        }
                        else -> {
                            DChartUtil.drawTextAt(
                                canvas,
                                hpX1 + (chartView.getBarSpace(hpIdx).toDouble() / 3).toFloat(),
                                if (config.isReverse) hpY - rectHighPrice.height() else hpY,
                                strHighPrice,
                                fontSize,
                                upRound,
                                DChartUtil.ChartTextAlignment.LEFT
                            )
                        }
                    }
                    // 라인 표시 (showHighLowLine도 true일 때)
                    val lineY = getPointYByValue(highPrice)
                    val pStart = PointF(chartView.innerAreaRect.left, lineY)
                    val pEnd = PointF(chartView.innerAreaRect.right, lineY)
                    DChartUtil.drawLine(
                        canvas,
                        pStart,
                        pEnd,
                        DChartUtil.hexStringToColorInt(upRound),
                        DChartUtil.minimumLineWidth.toFloat()
                    )
                } else {
                    // 화살표 + 텍스트
                    val hpX1 = chartView.getPointXByIndex(maxIndex).toFloat()
                    val hpY = getPointYByValue(highPrice)
                    // Without the line, arrowY sits half a font size above the price, so the label
                    // box straddles the price level.
                    val arrowHalfH = fontSize / 2
                    // showHighLowLine이 false일 때 라인 중앙에 표시
                    val arrowY: Float = hpY - arrowHalfH
                    when {
                        hpX1 - chartView.xpOrg > rectHighPrice.width() + textMargin -> {
                            // 봉 왼쪽에 텍스트를 그릴 공간이 있는 경우
                            val anchor = hpX1 - arrowSize - (chartView.getBarSpace(maxIndex).toDouble() / 2).toFloat()
                            // The arrow is a third of the text height and is vertically centered
                            // within the text box.
                            val arrowH = rectHighPrice.height() / 3
                            val top = arrowY + (rectHighPrice.height() - arrowH) / 2
                            val bottom = top + arrowH
                            DChartUtil.drawRightwardArrowIn(
                                canvas,
                                RectF(anchor, top, anchor + arrowSize, bottom),
                                arrowThick,
                                upRound
                            )
                            DChartUtil.drawTextAt(
                                canvas,
                                anchor - circleThick,
                                arrowY,
                                strHighPrice,
                                fontSize,
                                upRound,
                                DChartUtil.ChartTextAlignment.RIGHT
                            )
                        }
                        else -> {
                            // This mirrors the left case: the arrow starts half a bar space right
                            // of the bar and points left, and the text starts circleThick past its
                            // far end.
                            val anchor = hpX1 + (chartView.getBarSpace(maxIndex).toDouble() / 2).toFloat()
                            val left = anchor + arrowSize
                            val arrowH = rectHighPrice.height() / 3
                            val top = arrowY + (rectHighPrice.height() - arrowH) / 2
                            val bottom = top + arrowH
                            DChartUtil.drawLeftwardArrowIn(
                                canvas,
                                RectF(anchor, top, left, bottom),
                                arrowThick,
                                upRound
                            )
                            DChartUtil.drawTextAt(
                                canvas,
                                left + circleThick,
                                arrowY,
                                strHighPrice,
                                fontSize,
                                upRound,
                                DChartUtil.ChartTextAlignment.LEFT
                            )
                        }
                    }
                }
            } else if (chartView.config.showHighLowLine) {
                // 라인만 표시 (가격 없이)
                val lineY = getPointYByValue(highPrice)
                val pStart = PointF(chartView.innerAreaRect.left, lineY)
                val pEnd = PointF(chartView.innerAreaRect.right, lineY)
                DChartUtil.drawLine(
                    canvas,
                    pStart,
                    pEnd,
                    DChartUtil.hexStringToColorInt(upRound),
                    DChartUtil.minimumLineWidth.toFloat()
                )
            }
        }

        // 저가
        if (minIndex >= 0) {
            // Uses the same close reference as the high marker, so both percents compare against
            // the same bar.
            val lastCloseIdx = (maxOf(0, drawStartIdx + drawEndIdx - 1)).coerceAtMost(chartView.dataCount - 1)
            val closePrice = if (lastCloseIdx in 0 until chartData.size) chartData[lastCloseIdx].closePrice else lowPrice
            val percent = DChartUtil.getPercent(closePrice, lowPrice)
            val percentFormat = DChartUtil.getFormattedPercent(percent)
            val strLowPriceTag = DChartUtil.getFormattedPrice(
                lowPrice,
                stepType,
                decimalPoint,
                RoundingMode.DOWN
            )
            val strDate = chartData[minIndex].date.toString()
            val sTime = chartData[minIndex].time.toString()
            val strTime = getFormattedDatetime(strDate, if (chartData[minIndex].time == Int.MIN_VALUE) "" else sTime)
            val strLowPrice = "${DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.LOWEST_PRICE)} $strLowPriceTag(${percentFormat}%,$strTime)"
            val rectLowPrice = DChartUtil.getTextSize(strLowPrice, fontSize)

            // 저가격 표시
            if (chartView.config.showHighLowPrice) {
                // showHighLowLine도 true이면 기존 로직 (라인 위 또는 아래에 표시)
                if (chartView.config.showHighLowLine) {
                    val lpIdx = minIndex
                    val lpX1 = chartView.getPointXByIndex(lpIdx).toFloat()
                    val lpY = getPointYByValue(lowPrice)
                    when  {
                        lpX1 - chartView.xpOrg > rectLowPrice.width() + textMargin -> {
                            // Without isReverse, the low text is raised by its own height. This is
                            // the opposite of the high label, which is raised only when isReverse
                            // is set.
                            DChartUtil.drawTextAt(
                                canvas,
                                lpX1 - (chartView.getBarSpace(maxIndex).toDouble() / 3).toFloat(),
                                if (!config.isReverse) lpY - rectLowPrice.height() else lpY,
                                strLowPrice,
                                fontSize,
                                dnRound,
                                DChartUtil.ChartTextAlignment.RIGHT
                            )
                        }
                        else -> {
                            DChartUtil.drawTextAt(
                                canvas,
                                lpX1 + (chartView.getBarSpace(lpIdx).toDouble() / 3).toFloat(),
                                if (!config.isReverse) lpY - rectLowPrice.height() else lpY,
                                strLowPrice,
                                fontSize,
                                dnRound,
                                DChartUtil.ChartTextAlignment.LEFT
                            )
                        }
                    }
                    // 라인 표시 (showHighLowLine도 true일 때)
                    val lineY = getPointYByValue(lowPrice)
                    val pStart = PointF(chartView.innerAreaRect.left, lineY)
                    val pEnd = PointF(chartView.innerAreaRect.right, lineY)
                    DChartUtil.drawLine(
                        canvas,
                        pStart,
                        pEnd,
                        DChartUtil.hexStringToColorInt(dnRound),
                        DChartUtil.minimumLineWidth.toFloat()
                    )
                } else {
                    // 화살표 + 텍스트
                    val lpX1 = chartView.getPointXByIndex(minIndex).toFloat()
                    val lpY = getPointYByValue(lowPrice)
                    val arrowHalfH = fontSize / 2
                    // showHighLowLine이 false일 때 라인 중앙에 표시
                    val arrowY: Float = lpY + arrowHalfH
                    when {
                        lpX1 - chartView.xpOrg > rectLowPrice.width() + textMargin -> {
                            // 봉 왼쪽에 텍스트를 그릴 공간이 있는 경우
                            val anchor = lpX1 - arrowSize - (chartView.getBarSpace(maxIndex).toDouble() / 2).toFloat()
                            val arrowH = rectLowPrice.height() / 3
                            // The arrow is centered within a box whose bottom is arrowY, matching
                            // where the low text is drawn.
                            val top = arrowY - rectLowPrice.height() + (rectLowPrice.height() - arrowH) / 2
                            val bottom = top + arrowH
                            DChartUtil.drawRightwardArrowIn(
                                canvas,
                                RectF(anchor, top, anchor + arrowSize, bottom),
                                arrowThick,
                                dnRound
                            )
                            DChartUtil.drawTextAt(
                                canvas,
                                anchor - circleThick,
                                arrowY - rectLowPrice.height(),
                                strLowPrice,
                                fontSize,
                                dnRound,
                                DChartUtil.ChartTextAlignment.RIGHT
                            )
                        }
                        else -> {
                            val anchor = lpX1 + (chartView.getBarSpace(minIndex).toDouble() / 2).toFloat()
                            val left = anchor + arrowSize
                            val arrowH = rectLowPrice.height() / 3
                            val top = arrowY - rectLowPrice.height() + (rectLowPrice.height() - arrowH) / 2
                            val bottom = top + arrowH
                            DChartUtil.drawLeftwardArrowIn(
                                canvas,
                                RectF(anchor, top, left, bottom),
                                arrowThick,
                                dnRound
                            )
                            DChartUtil.drawTextAt(
                                canvas,
                                left + circleThick,
                                arrowY - rectLowPrice.height(),
                                strLowPrice,
                                fontSize,
                                dnRound,
                                DChartUtil.ChartTextAlignment.LEFT
                            )
                        }
                    }
                }
            } else if (chartView.config.showHighLowLine) {
                // 라인만 표시 (가격 없이)
                val lineY = getPointYByValue(lowPrice)
                val pStart = PointF(chartView.innerAreaRect.left, lineY)
                val pEnd = PointF(chartView.innerAreaRect.right, lineY)
                DChartUtil.drawLine(
                    canvas,
                    pStart,
                    pEnd,
                    DChartUtil.hexStringToColorInt(dnRound),
                    DChartUtil.minimumLineWidth.toFloat()
                )
            }
        }
    }

}
