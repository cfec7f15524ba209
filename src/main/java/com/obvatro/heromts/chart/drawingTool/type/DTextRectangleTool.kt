/*
 * Draws a multi-line text label anchored at the first point and gives each text row its own
 * hit-test rectangle. makePaths only splits the configured text into rowStringArray. Both
 * makeHitTestPaths and drawTexts read that list, so makePaths must run first or they work from the
 * previous split.
 */
package com.obvatro.heromts.chart.drawingTool.type

import android.graphics.Canvas
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.drawingTool.DDrawingTool
import com.obvatro.heromts.chart.util.DChartUtil

class DTextRectangleTool(_chartView: DMTSChartView, type: Int) : DDrawingTool(_chartView, type) {
    var rowStringArray : List<String> = ArrayList()

    override fun makePaths() {
        if(points[0] == PointF()) return

        // Splits on the two-character sequence backslash then n, not on a newline character, so a
        // text without that sequence gives one row.
        rowStringArray = config.text.split("\\n")
    }

    override fun makeHitTestPaths() {
        super.makeHitTestPaths()

        val point = points[0]
        val x = point.x
        val y = point.y

        for (i in rowStringArray.indices) {
            val str = rowStringArray[i]
            val textRect = DChartUtil.getTextSize(str, fontSize)
            // Each row's box is stacked by that row's own measured height, while drawTexts spaces
            // rows by the height of a single space.
            val dy = y + textRect.height() * i
            val destRect = RectF(x, dy, x + textRect.width(), dy + textRect.height())

            val path = Path()
            path.addRect(destRect, Path.Direction.CW)
            hitTestPaths.add(path)
        }
    }

    override fun drawTexts(_canvas: Canvas) {
        val rowTextRect= DChartUtil.getTextSize(" ", fontSize)
        val textColor = getFontColor()

        val point = points[0]
        val x = point.x
        val y = point.y
        for (i in rowStringArray.indices) {
            val dy = y + rowTextRect.height() * i
            val str=rowStringArray[i]
            DChartUtil.drawTextAt(_canvas, x, dy, str, fontSize, textColor, DChartUtil.ChartTextAlignment.LEFT)
        }
    }
}
