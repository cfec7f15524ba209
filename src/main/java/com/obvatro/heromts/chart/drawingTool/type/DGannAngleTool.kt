/*
 * Draws a Gann angle grid from three points: the first is the origin, the second sets the
 * horizontal step and the third sets the vertical step. setValue keeps the second point level with
 * the first and the third directly above or below it. setTouchedPoint switches between placing,
 * moving one point and moving the whole tool. makePaths repeats lines from the origin by those
 * steps across the chart area in both directions.
 */
package com.obvatro.heromts.chart.drawingTool.type

import android.graphics.PointF

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.drawingTool.DDrawingTool
import com.obvatro.heromts.chart.util.DChartUtil

import kotlin.math.abs
import kotlin.math.max

/**
 * 간 각 - 일정 각도 추세선
 */
class DGannAngleTool constructor(_chartView: DMTSChartView, _type: Int) : DDrawingTool(_chartView, _type) {
    override fun setTouchedPoint(_state: TouchState, _point: PointF) {
        val x = _point.x
        val y = _point.y

        when {
            // Begin and end both store the touch position and report it to the chart view; end
            // also marks the tool selected with nothing picked.
            _state == TouchState.BEGAN -> {
                setValue(x, y)
                chartView.sendDrawingToolViewPoint(_point, "began")
            }
            _state == TouchState.ENDED -> {
                toolState = ToolState.SELECTED
                selectedState = SelectedState.NONE

                setValue(x, y)
                chartView.sendDrawingToolViewPoint(_point, "ended")
            }
            else -> {
                // During a drag, a picked line moves the whole tool relative to movingPoint, while
                // a picked point moves only that point.
                if (selectedState == SelectedState.LINE) {
                    toolState = ToolState.LINE_MOVING
                    movingPoint = _point
                }

                if (selectedState.isPoint) {
                    toolState = ToolState.POINT_MOVING
                }
                setValue(x, y)
                chartView.sendDrawingToolViewPoint(null)
            }
        }
    }

    override fun setValue(_lineSelected: SelectedState, x: Float, y: Float) {
        // On first placement the second and third points go one step right and one step up. The
        // step is a tenth of the visible bar count (at least 1) times the bar spacing, so 120 bars
        // at 8 px give 96 px.
        if (toolState == ToolState.NONE) {
            val deltaX = (Math.max(chartView.drawDataCount / 10, 1) * chartView.barSpace).toFloat()

            super.setValue(SelectedState.POINT1, x, y)
            super.setValue(SelectedState.POINT2, x + deltaX, y) // 가로
            super.setValue(SelectedState.POINT3, x, y - deltaX) // 세로
        } else {
            if (_lineSelected == SelectedState.POINT1) {
                // Moving the origin carries the second point's y and the third point's x along
                // with it, so both step points stay aligned with the origin.
                super.setValue(SelectedState.POINT1, x, y)
                super.setValue(SelectedState.POINT2, points[1].x, y) // 가로
                super.setValue(SelectedState.POINT3, x, points[2].y) // 세로
            } else if (_lineSelected == SelectedState.POINT2) {
                // The second point only moves sideways and the third point only moves vertically.
                super.setValue(SelectedState.POINT2, x, points[1].y) // 가로
            } else if (_lineSelected == SelectedState.POINT3) {
                super.setValue(SelectedState.POINT3, points[2].x, y) // 세로
            }
        }
    }

    override fun movePoints() {
        if (toolState == ToolState.LINE_MOVING) {
            for (i in 0 until pointCount) { // move
                // Each point keeps its stored gap from movingPoint, so all the points shift by the
                // same amount.
                val x = movingPoint.x + selectedPointGaps[i].x
                val y = movingPoint.y + selectedPointGaps[i].y
                super.setValue(SelectedState.from(i + 1), x, y)
            }
        }
    }

    override fun makePaths() {
        // A second point still at (0,0) means the tool has not been placed yet.
        if (points[1] == PointF())
            return

        paths.clear()

        // Each step is at least 10 density-scaled pixels, so the grid never collapses when the
        // points are close together.
        val padding = DChartUtil.getDisplayDensity() * 10
        val deltaX = max(abs(points[1].x - points[0].x), padding)
        val deltaY = max(abs(points[2].y - points[0].y), padding)
        // This bound lies far enough right that a line of slope deltaY/deltaX starting there still
        // crosses the whole area height. An area 600 wide and 400 high with steps 50 and 100 gives
        // 400*0.5+600 = 800.
        val rightValue =
            chartView.outerAreaRect.height() * deltaX / deltaY + chartView.outerAreaRect.width()

        var lastLine = 0f
        var i = points[0].x
        while (i <= rightValue) { /** 추세선 */
            // With isExtendLeft, each step adds a vertical line at i and a horizontal line one
            // more deltaY higher. Otherwise each step adds two fully extended lines through (i,
            // origin y) with slopes of plus and minus deltaY per deltaX.
            if (this.config.isExtendLeft) {
                paths.add(getLineExtBothPath(i, points[0].y, i, points[0].y + deltaY)) // 세로
                paths.add(
                    getLineExtBothPath(
                        points[0].x,
                        points[0].y + lastLine,
                        points[0].x + deltaX,
                        points[0].y + lastLine
                    )
                )     // 가로
            } else {
                paths.add(getLineExtBothPath(i, points[0].y, i + deltaX, points[0].y + deltaY))
                paths.add(getLineExtBothPath(i, points[0].y, i + deltaX, points[0].y - deltaY))
            }
            i += deltaX
            lastLine -= deltaY
        }

        // The left pass starts one step left of the origin and moves its horizontal lines
        // downward, mirroring the right pass until it reaches leftValue.
        i = points[0].x - deltaX
        val leftValue =
            chartView.outerAreaRect.left - chartView.outerAreaRect.height() * deltaX / deltaY
        lastLine = 0f
        while (i > leftValue) {
            if (this.config.isExtendLeft) {
                paths.add(getLineExtBothPath(i, points[0].y, i, points[0].y + deltaY)) // 세로
                paths.add(getLineExtBothPath(i, points[0].y + lastLine, i + deltaX, points[0].y + lastLine)) // 가로
            } else {
                paths.add(getLineExtBothPath(i, points[0].y, i + deltaX, points[0].y + deltaY))
                paths.add(getLineExtBothPath(i, points[0].y, i + deltaX, points[0].y - deltaY))
            }

            i -= deltaX
            lastLine += deltaY
        }
    }

}
