/*
 * Draws Fibonacci retracement levels between two points: a horizontal line at each enabled ratio
 * between the points' y positions, plus the diagonal and the two end levels, each labelled with
 * its price and ratio. In auto mode makePaths first moves both points vertically onto values read
 * from the chart data over the points' x range. drawTexts reads those same points, so it relies on
 * makePaths having run first. Both methods place levels with the same formula, which keeps each
 * label on its line.
 */
package com.obvatro.heromts.chart.drawingTool.type

import android.graphics.Canvas
import android.graphics.PointF

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.drawingTool.DDrawingTool
import com.obvatro.heromts.chart.graph.DGraph
import com.obvatro.heromts.chart.graph.type.specialChart.DCounterClockGraph
import com.obvatro.heromts.chart.graph.type.specialChart.DScatterGraph
import com.obvatro.heromts.chart.util.DChartUtil

import java.math.RoundingMode

import kotlin.math.max
import kotlin.math.min

/**
 * 피보나치 되돌림
 * 추세선을 기준으로 주가의 되돌림 구간을 황금분할율로 구분하여 각 구간에서의 지지선/저항선을 구분하여 추세전환에 사용하려는 선
 */
class DFibRetracementsTool constructor(_chartView: DMTSChartView, _type: Int) : DDrawingTool(_chartView, _type) {
    override fun makePaths() {

        // Without a graph nothing is rebuilt, and the previous paths stay as they are.
        val graph = getGraph() ?: return

        // Auto mode keeps each point's x and replaces its y with a data value. startIndex is
        // always the leftmost point's index, whichever point was placed first.
        if (config.isAutoLine3) { /** 자동 추적 */
            var startX = min(points[0].x, points[1].x)
            var endX = max(points[0].x, points[1].x)
            var startIndex = getDataIndexByPointX(startX)
            var endIndex = getDataIndexByPointX(endX)

            var highPrice: Double
            var lowPrice: Double

            /** 기준 */
            if (graph.config.graphType == DGraph.GraphType.CHART) { /** 캔들 */

                val candleData = getChartData()
                if (candleData == null || candleData.size == 0) return

                // Mode 0 takes the range high and low. The other modes read single values at the
                // two ends, so those indexes are first clamped into the data list.
                if (config.autoLineModeFib == 0) { // 고,저

                    highPrice = getHighestPrice(candleData, startIndex, endIndex)
                    lowPrice = getLowestPrice(candleData, startIndex, endIndex)

                } else {

                    startIndex = min(max(0, startIndex), candleData.size - 1)
                    endIndex = min(max(0, endIndex), candleData.size - 1)

                    if (config.autoLineModeFib == 1) {
                        highPrice = candleData.get(startIndex).closePrice
                        lowPrice = candleData.get(endIndex).closePrice
                    } else if (config.autoLineModeFib == 2) {
                        highPrice = candleData.get(startIndex).lowPrice
                        lowPrice = candleData.get(endIndex).lowPrice
                    } else if (config.autoLineModeFib == 3) {
                        highPrice = candleData.get(startIndex).openPrice
                        lowPrice = candleData.get(endIndex).openPrice
                    } else {
                        // Any mode above 3 uses the start bar's open and the end bar's close.
                        highPrice = candleData.get(startIndex).openPrice
                        lowPrice = candleData.get(endIndex).closePrice
                    }
                }
            } else if (graph.config.graphType == DGraph.GraphType.SPECIAL_CHART) { /** 추세 */

                // Scatter and counter-clock graphs get no auto levels and no paths in this call.
                if (graph is DScatterGraph || graph is DCounterClockGraph) {
                    return
                }

                // Trend graphs are read from indicator series 3 and other graphs from series 0.
                // For both, any mode other than 0 reads the values at the two clamped ends.
                val trendData = graph.getIndicatorData(3)
                if (trendData == null || trendData.size == 0) return

                if (config.autoLineModeFib == 0) {
                    highPrice = getHighestValue(trendData, startIndex, endIndex)
                    lowPrice = getLowestValue(trendData, startIndex, endIndex)
                } else {
                    startIndex = min(max(0, startIndex), trendData.size - 1)
                    endIndex = min(max(0, endIndex), trendData.size - 1)

                    highPrice = trendData.get(startIndex)
                    lowPrice = trendData.get(endIndex)
                }
            } else {
                val signalData = graph.getIndicatorData(0)
                if (signalData == null || signalData.size == 0) return

                if (config.autoLineModeFib == 0) {
                    highPrice = getHighestValue(signalData, startIndex, endIndex)
                    lowPrice = getLowestValue(signalData, startIndex, endIndex)
                } else {
                    startIndex = min(max(0, startIndex), signalData.size - 1)
                    endIndex = min(max(0, endIndex), signalData.size - 1)

                    highPrice = signalData.get(startIndex)
                    lowPrice = signalData.get(endIndex)
                }
            }

            if (config.autoLineModeFib == 0) {
                if (highPrice < lowPrice) {
                    highPrice = 0.0
                    lowPrice = highPrice
                }
            }

            val highY = getPointYByValue(highPrice)
            val lowY = getPointYByValue(lowPrice)

            // The first point always takes highPrice's y and the second always takes lowPrice's y.
            points[0] = PointF(points[0].x, highY)
            points[1] = PointF(points[1].x, lowY)
        }

        paths.clear()

        val x1 = points[0].x
        val y1 = points[0].y
        val x2 = points[1].x
        val y2 = points[1].y
        val deltaY = y1 - y2

        // When isAutoLine2 is set without isAutoLine3 and the first point's data index is larger,
        // levels are measured from y1 instead of y2. With y1=100, y2=300 and ratio 0.382, the
        // level sits at 223.6 normally and at 176.4 when reversed.
        val isReverse: Boolean = config.isAutoLine2 && !config.isAutoLine3 && this.dataIndexes[0] > this.dataIndexes[1]

        val minSize = min(config.isUseRatioFibAdj.size, config.rateValueFibAdj.size)

        /** 베팅선 - 세로축 */
        for (i in 0 until minSize) {
            if (config.isUseRatioFibAdj[i] == 1) {
                val y = if (isReverse)
                    y1 - deltaY * config.rateValueFibAdj[i].toFloat()
                else
                    y2 + deltaY * config.rateValueFibAdj[i].toFloat()

                paths.add(getLinePath(x1, y, x2, y))
            }
        }

        // Besides the ratio lines, the diagonal and the levels at y1 and y2 are always drawn, all
        // spanning x1 to x2.
        paths.add(getLinePath(x1, y1, x2, y2)) // 대각선
        paths.add(getLinePath(x1, y1, x2, y1))
        paths.add(getLinePath(x1, y2, x2, y2))
    }

    override fun drawTexts(_canvas: Canvas) {

        val x1 = points[0].x
        val y1 = points[0].y
        val x2 = points[1].x
        val y2 = points[1].y
        val deltaY = y1 - y2

        // Ratios 0 and 1 are always labelled, followed by each enabled ratio, so the two end lines
        // drawn unconditionally in makePaths get labels too.
        val fiboRValue = arrayListOf(0.0, 1.0)
        val minSize = min(config.isUseRatioFibAdj.size, config.rateValueFibAdj.size)
        for (i in 0 until minSize) {
            if (config.isUseRatioFibAdj[i] == 1) {
                fiboRValue.add(config.rateValueFibAdj[i])
            }
        }

        // This must match the reverse test in makePaths, or the labels would drift off their
        // lines.
        val isReverse: Boolean = config.isAutoLine2 && !config.isAutoLine3 && this.dataIndexes[0] > this.dataIndexes[1]

        for (i in 0 until fiboRValue.size) {
            val value = fiboRValue[i]

            val y: Float = if (isReverse) {
                y1 - deltaY * value.toFloat()
            } else {
                y2 + deltaY * value.toFloat()
            }

            // The price is read back from the level's y and rounded half-up to the chart's decimal
            // places, then the ratio is appended in parentheses with three decimals, such as
            // (0.382).
            val price = getValueByPointY(y)
            var text = DChartUtil.getFormattedPrice(price, getDecimalPoint(), RoundingMode.HALF_UP)
            text = "$text (${DChartUtil.getFormattedPrice(fiboRValue[i], 3, mode = RoundingMode.HALF_UP)})"
            val textRect = DChartUtil.getTextSize(text, fontSize)

            // Text is placed at the left of the two points and raised by its own height so that it
            // sits above the line.
            DChartUtil.drawTextAt(_canvas, min(x1, x2), y - textRect.height(), text, fontSize, getFontColor())
        }
    }
}
