/*
 * A predicate that is true only for the very targetDrawingTool instance, compared by reference, so
 * a distinct equal tool never matches.
 */
package com.obvatro.heromts.chart

import com.obvatro.heromts.chart.drawingTool.DDrawingTool

// { it === targetDrawingTool }
internal class DMTSChartViewRemoveDrawingToolPredicate(private val targetDrawingTool: DDrawingTool) :
    ((DDrawingTool) -> Boolean) {
    override fun invoke(it: DDrawingTool): Boolean {
        return it === targetDrawingTool
    }
}
