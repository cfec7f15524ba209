/*
 * Draws a horizontal line at the midpoint of a candle's open and close and labels it with that
 * price, its percentage against a latest price, or both. makePaths snaps the first point's y and
 * config.values[0] to the midpoint of the candle under that point. drawTexts reads the price back
 * from the point's y, so the label matches the midpoint only after makePaths has run.
 */
package com.obvatro.heromts.chart.drawingTool.type

import android.graphics.Canvas
import android.graphics.PointF
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.drawingTool.DDrawingTool
import com.obvatro.heromts.chart.graph.DGraph
import com.obvatro.heromts.chart.util.DChartUtil
import java.math.RoundingMode

class DCenterLineOfCandleTool(_chartView: DMTSChartView, dataCode: Int) : DDrawingTool(_chartView, dataCode) {

    override fun makePaths() {
        val graph = this.getGraph() ?: return
        // Acts only on candle-chart graphs; for any other graph, points and paths stay as they
        // were.
        if (graph.config?.graphType != DGraph.GraphType.CHART) {
            return
        }

        val chartData = this.getChartData() ?: return
        val idx = this.getDataIndex(0)

        // Example: open 100 and close 110 give 105. An index outside the data changes nothing.
        if (idx in 0..<chartData.size) {
            val value = (chartData[idx].openPrice + chartData[idx].closePrice) / 2
            val y = this.getPointYByValue(value)

            this.points[0] = PointF(this.points[0].x, y)
            this.config.values[0] = value

            val point1 = this.points[0]
            // The second point, one pixel to the right, serves only to give a horizontal
            // direction.
            val point2 = PointF(this.points[0].x + 1f, this.points[0].y)

            this.paths.clear()
            this.paths.add(this.getLineExtEndPath(point1, point2))
        }
    }

    override fun drawTexts(_canvas: Canvas) {
        val code = this.getDataCode()

        val chartData = this.getChartData() ?: return
        val textSize = DChartUtil.getTextSize(" ", fontSize)
        var d = chartData.size
        val pt = this.points[0]
        val decimalPoint = this.getDecimalPoint()
        val value = getValueByPointY(pt.y)

        val fmtPrice = if (this.config.isShowNumber) {
            DChartUtil.getFormattedPrice(value, decimalPoint, RoundingMode.HALF_UP)
        } else {
            ""
        }

        val fmtRate = if (this.config.isRate) {
            // The percent is taken against the latest price returned for d - 3. A null price
            // yields 0.0.
            val latestPrice = this.chartView.getLatestPrice(code, d - 3)
            DChartUtil.getFormattedPercent(latestPrice?.let { DChartUtil.getPercent(value, it.toDouble()) } ?: 0.0) + "%"
        } else {
            ""
        }

        var x = pt.x
        // Nothing is drawn when the point is at or past the outer right edge.
        if (x >= chartView.outerAreaRect.right) {
            return
        }

        var alignment = DChartUtil.ChartTextAlignment.LEFT

        // A value of 1 right-aligns at the outer right edge, and 2 centers halfway between the
        // point and that edge. Any other value left-aligns at the point.
        when(this.config.textAlign) {
            1 -> {
                x = chartView.outerAreaRect.right
                alignment = DChartUtil.ChartTextAlignment.RIGHT
            }
            2 -> {
                x = (x + chartView.outerAreaRect.right) / 2
                alignment = DChartUtil.ChartTextAlignment.CENTER
            }
            else -> {}
        }

        // By default the text sits one text height above the line. A textVerticalAlign of 1 places
        // y on the line itself.
        var y = pt.y - textSize.height()
        if (this.config.textVerticalAlign == 1) {
            y = pt.y
        }

        var text = ""
        // With both parts set, the text reads "price (rate)". If neither flag is on, the text
        // stays empty and nothing is drawn.
        if (fmtPrice.isNotEmpty() && fmtRate.isNotEmpty()) {
            text = "$fmtPrice ($fmtRate)"
        } else if (fmtPrice.isNotEmpty()) {
            text = fmtPrice
        } else if (fmtRate.isNotEmpty()) {
            text = fmtRate
        }

        if (text.isNotEmpty()) {
            DChartUtil.drawTextAt(_canvas, x.toFloat(), y, text, fontSize, getFontColor(), alignment)
        }
    }
}
