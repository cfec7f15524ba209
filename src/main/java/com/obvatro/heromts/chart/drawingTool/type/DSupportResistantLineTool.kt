/*
 * Draws a fan of lines from the left point through the one-third divisions of the box spanned by
 * the two points. The box and its four dividers are guide paths. The five fan lines in paths are
 * made with getLineExtEndPath.
 */
package com.obvatro.heromts.chart.drawingTool.type

import android.graphics.Path
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.drawingTool.DDrawingTool

class DSupportResistantLineTool(_chartView: DMTSChartView, type: Int) : DDrawingTool(_chartView, type)
{
    /**
     * Division ratios, measured from the right-hand point toward the left-hand one.
     */
    val percent: Array<Double> = arrayOf(1 / 3.0, 2 / 3.0)

    override fun makePaths()
    {
        guidePaths.clear()
        paths.clear()

        //- 사각형
        var rectPath = Path()
        rectPath.addRect(getRectInPoints(points[0], points[1]), Path.Direction.CW)
        guidePaths.add(rectPath)

        //- 4점
        var x0: Float = points[0].x
        var y0: Float = points[0].y
        var x1: Float = points[1].x
        var y1: Float = points[1].y
        // Points are ordered so that (x0, y0) is the left point, where every fan line starts.
        if (points[0].x > points[1].x) {
            x0 = points[1].x
            y0 = points[1].y
            x1 = points[0].x
            y1 = points[0].y
        }
        val dx: Float = x0 - x1
        val dy: Float = y0 - y1

        //- 분할 가로선
        for (i in percent.indices) {
            // Example: (x0, y0) = (0, 0) and (x1, y1) = (90, 60) give dx = -90 and dy = -60. That
            // places horizontal dividers at y 40 and 20 and vertical dividers at x 60 and 30.
            val y: Float = percent[i].toFloat() * dy + y1
            guidePaths.add(getLinePath(x0, y, x1, y))
        }

        //- 분할 세로선
        for (i in percent.indices) {
            val x: Float = percent[i].toFloat() * dx + x1
            guidePaths.add(getLinePath(x, y0, x, y1))
        }

        //- 연장선
        for (i in percent.indices) {
            val y: Float = percent[i].toFloat() * dy + y1
            val linePath0: Path = getLineExtEndPath(x0, y0, x1, y)
            paths.add(linePath0)
        }

        //- 연장선
        for (i in percent.indices) {
            val x: Float = percent[i].toFloat() * dx + x1
            val linePath1: Path = getLineExtEndPath(x0, y0, x, y1)
            paths.add(linePath1)
        }

        // The last fan line is the diagonal to the right point.
        val linePath2: Path = getLineExtEndPath(x0, y0, x1, y1)
        paths.add(linePath2)
    }
}
