/*
 * Draws a regression channel: the centre line between the two points plus two parallel lines. The
 * lines are offset by the bandHeight computed in DRegressionLineTool, scaled to pixels by the
 * graph's getVertUnit().
 */
package com.obvatro.heromts.chart.drawingTool.type

import android.graphics.Path
import android.graphics.PointF
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.drawingTool.DDrawingTool

class DRegressionChannelTool(_chartView: DMTSChartView, type: Int) : DRegressionLineTool(_chartView, type)
{
    override fun makePaths()
    {
        getGraph()?.let { graph ->
            if(bandHeight == 0.0) resetValues()

            // Example: bandHeight 2.5 with a vertical unit of 4 gives a 10-pixel offset, so the
            // outer lines run at y - 10 and y + 10 of the centre line.
            val height: Float = (bandHeight * graph.getVertUnit()).toFloat()
            val p1 = points[0]
            val p2 = points[1]
            // Paths are rebuilt only once the second point has left (0, 0), and are added in the
            // order upper, centre, lower.
            if (p2 != PointF()) {
                guidePaths.clear()
                paths.clear()

                val upLinePath: Path = getLinePath(PointF(p1.x, p1.y - height), PointF(p2.x, p2.y - height))
                paths.add(upLinePath)
                val centerLinePath: Path = getLinePath(p1, p2)
                paths.add(centerLinePath)
                val downLinePath: Path = getLinePath(PointF(p1.x, p1.y + height), PointF(p2.x, p2.y + height))
                paths.add(downLinePath)

                if (selectedState != DDrawingTool.SelectedState.NONE) {
                    guidePaths.add(getVerticalLinePath(p1.x))
                    guidePaths.add(getVerticalLinePath(p2.x))
                }
            }
        }
    }

}
