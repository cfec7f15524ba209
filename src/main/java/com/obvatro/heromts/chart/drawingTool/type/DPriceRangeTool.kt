package com.obvatro.heromts.chart.drawingTool.type

import android.graphics.Canvas
import android.graphics.Path
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.drawingTool.DDrawingTool
import com.obvatro.heromts.chart.util.DChartUtil
import java.math.RoundingMode
import kotlin.math.max
import kotlin.math.min

/**
 * Price range between two points: a box from the first price to the second, with the difference
 * and its percent of the first price written beside the second point.
 */
class DPriceRangeTool(_chartView: DMTSChartView, type: Int) : DDrawingTool(_chartView, type) {

    override fun makePaths() {
        paths.clear()
        val path = Path()
        path.addRect(getRectInPoints(points[0], points[1]), Path.Direction.CW)
        paths.add(path)
    }

    override fun drawTexts(_canvas: Canvas) {
        val startValue = getValueByPointY(points[0].y)
        val endValue = getValueByPointY(points[1].y)
        if (startValue.isNaN() || endValue.isNaN()) return

        val diff = endValue - startValue
        val text = DChartUtil.getFormattedPrice(diff, getDecimalPoint(), RoundingMode.HALF_UP) +
                " (" + DChartUtil.getFormattedPercent(DChartUtil.getPercent(endValue, startValue)) + "%)"
        val x = (min(points[0].x, points[1].x) + max(points[0].x, points[1].x)) / 2
        val y = if (points[1].y < points[0].y) points[1].y - DChartUtil.getTextSize(text, fontSize).height() else points[1].y
        DChartUtil.drawTextAt(_canvas, x, y, text, fontSize, getFontColor(), DChartUtil.ChartTextAlignment.CENTER)
    }
}
