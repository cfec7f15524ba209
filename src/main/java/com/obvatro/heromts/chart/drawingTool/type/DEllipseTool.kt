/*
 * Draws an ellipse inscribed in the rectangle spanned by the two points.
 */
package com.obvatro.heromts.chart.drawingTool.type

import android.graphics.Path
import com.obvatro.heromts.chart.DMTSChartView

class DEllipseTool(_chartView: DMTSChartView, dataCode: Int) : DRectangleTool(_chartView, dataCode) {

    override fun makePaths() {
        super.makePaths()

        // The rectangle's own paths are discarded. Radii of half the width and half the height
        // round the corners into a full ellipse.
        this.paths.clear()

        val rect = getRectInPoints(this.points[0], this.points[1])
        val path = Path()

        path.addRoundRect(rect, rect.width() / 2, rect.height() / 2, Path.Direction.CW)
        this.paths.add(path)
    }
}
