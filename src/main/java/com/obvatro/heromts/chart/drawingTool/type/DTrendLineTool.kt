/*
 * Draws a straight trend line between two points and labels it with its angle, its percent change
 * and the end price. When auto-line is on, makePaths first moves each point's y onto a data value
 * at that point's data index where the index is in range. It then rebuilds the single line path,
 * and drawTexts reads the resulting points. isValid requires two points before running the base
 * checks.
 */
package com.obvatro.heromts.chart.drawingTool.type

import android.graphics.Canvas
import android.graphics.PointF

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.drawingTool.DDrawingTool
import com.obvatro.heromts.chart.graph.DGraph
import com.obvatro.heromts.chart.util.DChartUtil

import java.math.RoundingMode

import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.sqrt

class DTrendLineTool(_chartView: DMTSChartView, type: Int) : DDrawingTool(_chartView, type) {
    override fun makePaths() {
        if (config.isAutoLine && getGraph() != null) {
            val graph : DGraph? = getGraph()

            // Modes 0 to 3 pick close, open, high or low, and any other mode falls back to close.
            var valuePrice = when (config.autoLineMode) {
                0 -> graph?.getDataArrayList(DMTSChartView.ChartDataType.CLOSE, false)
                1 -> graph?.getDataArrayList(DMTSChartView.ChartDataType.OPEN, false)
                2 -> graph?.getDataArrayList(DMTSChartView.ChartDataType.HIGH, false)
                3 -> graph?.getDataArrayList(DMTSChartView.ChartDataType.LOW, false)
                else -> graph?.getDataArrayList(DMTSChartView.ChartDataType.CLOSE, false)
            }

            if (valuePrice != null) {
                // Non-null indicator data replaces the price series: index 3 for SPECIAL_CHART
                // graphs and index 0 otherwise.
                if (graph?.config?.graphType == DGraph.GraphType.SPECIAL_CHART) {
                    graph.getIndicatorData(3)?.let {
                        valuePrice = it
                    }
                } else {
                    graph?.getIndicatorData(0)?.let {
                        valuePrice = it
                    }
                }

                // An index outside the series leaves that point's y as it was, and x is never
                // changed here.
                getDataIndex(SelectedState.POINT1).let { dx1 ->
                    if (dx1 in 0 until valuePrice!!.size) {
                        val y = valuePrice!![dx1]
                        val py = getPointYByValue(y)
                        points[0] = PointF(points[0].x, py)
                    }
                }

                getDataIndex(SelectedState.POINT2).let { dx2 ->
                    if (dx2 in 0 until valuePrice!!.size) {
                        val y = valuePrice!![dx2]
                        val py = getPointYByValue(y)
                        points[1] = PointF(points[1].x, py)
                    }
                }
            }
        }

        paths.clear()
        paths.add(getLinePath(points[0], points[1]))
    }

    override fun drawTexts(_canvas: Canvas) {
        val textColor = getFontColor()

        val textRect = DChartUtil.getTextSize(" ", fontSize)

        if (config.isShowNumber || toolState == ToolState.LINE_MOVING || toolState == ToolState.POINT_MOVING) {
            val p1 = points[0]
            val p2 = points[1]
            // Returning here also skips the end-price label below.
            if (p1 == PointF() || p2 == PointF()) return
            val r = sqrt((p2.x - p1.x) * (p2.x - p1.x) + (p1.y - p2.y) * (p1.y - p2.y))

            // Takes the angle from the vertical with acos, adds 90 and wraps it into 0..360. For
            // example, p1=(0,100) and p2=(100,0) give r≈141.42, n≈0.7071 and a=45, so
            // d=90+315=405, which wraps to 45.
            var the = if (r == 0F) 0.0 else {
                val n = (p1.y - p2.y) / r
                val a = acos(n.toDouble()) * 180 / PI
                var d = 90 + (if (p2.x - p1.x > 0) 360 - a else a)
                if (d > 360) d -= 360
                d
            }

            // Folds the angle toward -90..90. For example, p2=(100,200) from p1=(0,100) gives
            // d=315, which is shown as -45.
            the = if ((the > 90 && the < 180) || (the >= 180 && the < 270)) {
                the - 180
            } else if (the >= 270 && the < 360) {
                the - 360
            } else {
                the
            }

            val degree = DChartUtil.getFormattedPercent(the) + "°"
            val percent = DChartUtil.getFormattedPercent(DChartUtil.getPercent(getValueByPointY(p2.y), getValueByPointY(p1.y))) + "%"
            val str = "$degree($percent)"

            // Right-aligned just left of p1's handle circle and shifted up by half a text height.
            val px = p1.x - circleSize / 2
            val py = p1.y - textRect.height() / 2f
            DChartUtil.drawTextAt(_canvas, px, py, str, fontSize, textColor, DChartUtil.ChartTextAlignment.RIGHT)
        }

        if (config.isShowNumber) {
            val p2 = points[1]
            if (p2 == PointF()) return
            val str = DChartUtil.getFormattedPrice(getValueByPointY(p2.y), getDecimalPoint(), RoundingMode.HALF_UP)

            // The price at p2, drawn just right of its handle circle.
            val px = p2.x + circleSize / 2
            val py = p2.y - textRect.height() / 2f
            DChartUtil.drawTextAt(_canvas, px, py, str, fontSize, textColor)
        }
    }

    override fun isValid(): Boolean {
        return if (points.size < 2) false else super.isValid()
    }
}
