/*
 * Draws a full-height vertical line at the first point's x and hands its labels to
 * drawVerticalLineText. makePaths leaves paths untouched while that point is still at (0,0).
 */
package com.obvatro.heromts.chart.drawingTool.type

import android.graphics.Canvas
import android.graphics.PointF

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.drawingTool.DDrawingTool

class DVerticalLineTool(_chartView: DMTSChartView, type: Int) : DDrawingTool(_chartView, type) {
    override fun makePaths() {
        if(points[0] == PointF()) return

        paths.clear()
        paths.add(getVerticalLinePath(points[0].x))
    }

    override fun drawTexts(_canvas: Canvas) {
        drawVerticalLineText(_canvas)
    }
}
