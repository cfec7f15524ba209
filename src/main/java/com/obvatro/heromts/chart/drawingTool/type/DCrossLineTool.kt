/*
 * Builds a horizontal and a vertical line through the first point and draws the text labels for
 * both lines.
 */
package com.obvatro.heromts.chart.drawingTool.type

import android.graphics.Canvas
import android.graphics.PointF
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.drawingTool.DDrawingTool

class DCrossLineTool(_chartView: DMTSChartView, dataCode: Int) : DDrawingTool(_chartView, dataCode) {

    override fun makePaths() {
        // A point at (0, 0) counts as unset, and the previous paths are kept.
        if (this.points[0] == PointF()) {
            return
        }

        this.paths.clear()
        this.paths.add(this.getHorizontalLinePath(this.points[0].y)) // 수평선 path 생성
        this.paths.add(this.getVerticalLinePath(this.points[0].x)) // 수직선 path 생성
    }

    override fun drawTexts(_canvas: Canvas) {
        drawHorizontalLineText(_canvas)
        drawVerticalLineText(_canvas)
    }
}
