/*
 * Shows a full-height band over a run of bars that the user drags as a whole. draw runs a fixed
 * pipeline: it refreshes the available area and moves and adjusts the points. Then, if the tool is
 * valid, it builds the band path, copies it into the hit-test paths and paints it clipped to the
 * area. When a drag ends, setTouchedPoint snaps the band inside the visible bars. It then
 * publishes the band's start index through subConfig.selectRangeIndex and a "changed" event.
 */
package com.obvatro.heromts.chart.drawingTool.type

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.PointF
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.drawingTool.DDrawingTool
import com.obvatro.heromts.chart.util.DChartUtil
import kotlin.math.max
import kotlin.math.min

class DSelectRangeTool(_chartView: DMTSChartView, type: Int) : DDrawingTool(_chartView, type)
{
    override fun draw(_canvas: Canvas)
    {
        if(needsUpdateRect) {
            updateAvailableRect()
        }
        // Points are moved and adjusted before isValid and makePaths, so the band is built from
        // their final positions.
        movePoints()
        adjustPoints()
        if(!isValid()) return
        _canvas.save()
        _canvas.clipRect(availableRect)
        makePaths()
        // Hit-test paths copy paths, so they must be made after makePaths.
        makeHitTestPaths()
        drawGuidePaths(_canvas)
        drawPaths(_canvas)
        if(DChartUtil.isDebug)
        {
            for (path in hitTestPaths) {
                DChartUtil.drawPath(_canvas, path, Color.RED, DChartUtil.minimumLineWidth.toFloat(), 0F, null)
            }
        }
        _canvas.restore()
    }

    override fun makePaths()
    {
        paths.clear()
        // The band extends half a bar beyond each point so it covers whole bars. Example: barSpace
        // 10 with points at x 100 and 140 gives edges 95 and 145.
        val left = (points[0].x - (chartView.barSpace / 2.0)).toFloat()
        val right = (points[1].x + (chartView.barSpace / 2.0)).toFloat()
        val top = 0F
        val bottom = availableRect.bottom
        val p1 = PointF(left, top)
        val p2 = PointF(right, bottom)
        val path = Path()
        val rect = getRectInPoints(p1, p2)
        path.addRect(rect, Path.Direction.CW)
        paths.add(path)
    }

    override fun makeHitTestPaths()
    {
        super.makeHitTestPaths()
        // The whole band is added, so a touch anywhere inside it hits the tool.
        for (path in paths) {
            hitTestPaths.add(path)
        }
    }

    override fun drawPaths(_canvas: Canvas)
    {
        val fillColor: Int = DChartUtil.hexStringToColorInt(chartView.subConfig.selectRangeFillColor)
        val lineColor: Int = DChartUtil.hexStringToColorInt(chartView.subConfig.selectRangeLineColor)
        val lineWidth: Float = DChartUtil.getToolLineWidth(chartView.subConfig.selectRangeLineWidth)
        val dashPattern: FloatArray? = DChartUtil.getDashPattern(chartView.subConfig.selectRangeLineStyle)

        // makePaths adds exactly one path just before this call in draw, so first() has an element
        // there.
        val path = paths.first()
        DChartUtil.drawFillPath(_canvas, path, fillColor)
        DChartUtil.drawPath(_canvas, path, lineColor, lineWidth, 0F, dashPattern)
    }

    override fun setTouchedPoint(_state: DDrawingTool.TouchState, _point: PointF)
    {
        getChartData()?.let { chartData ->

            if(selectedState == DDrawingTool.SelectedState.POINT1 || selectedState == DDrawingTool.SelectedState.POINT2) selectedState = DDrawingTool.SelectedState.LINE

            if (_state == DDrawingTool.TouchState.BEGAN) {
                toolState = DDrawingTool.ToolState.SELECTED
            } else if (_state == DDrawingTool.TouchState.ENDED) {
                toolState = DDrawingTool.ToolState.SELECTED
                selectedState = DDrawingTool.SelectedState.NONE
            } else if (selectedState == DDrawingTool.SelectedState.LINE) {
                toolState = DDrawingTool.ToolState.LINE_MOVING
                movingPoint = _point
            }

            setValue(_point.x, _point.y)

            if(_state == DDrawingTool.TouchState.ENDED)
            {
                val l = points[0]
                val r = points[1]
                var lx = l.x
                var rx = r.x

                if (!(lx < rx)) {
                    val temp = rx
                    rx = lx
                    lx = temp
                }

                // Visible data range: drawDataEnd is capped at the last data index, and both
                // bounds are kept at or above 0.
                val drawDataStart = max(0, chartView.drawDataIndex)
                val drawDataEnd = max(0, min(chartView.drawDataIndex + chartView.drawDataCount - 1, chartData.size - 1))

                // If the band reaches the visible start, it is pinned there and rebuilt at
                // selectRangeLength bars wide. Example: length 5 and barSpace 10 with the start
                // bar at x 20 give rx = 60. The end check runs after this one and uses the updated
                // rx, so it wins when both apply.
                if(drawDataStart >= getDataIndexByPointX(lx)) {
                    lx = chartView.getPointXByIndex(drawDataStart).toFloat()
                    rx = (lx + (chartView.barSpace * (chartView.subConfig.selectRangeLength - 1))).toFloat()
                }

                if(drawDataEnd <= getDataIndexByPointX(rx)) {
                    rx = chartView.getPointXByIndex(drawDataEnd).toFloat()
                    lx = (rx - (chartView.barSpace * (chartView.subConfig.selectRangeLength - 1))).toFloat()
                }

                // Each point keeps its y; only the x positions change.
                setValue(DDrawingTool.SelectedState.POINT1, lx, l.y)
                setValue(DDrawingTool.SelectedState.POINT2, rx, r.y)

                //- 시작 인덱스 전달
                chartView.subConfig.selectRangeIndex = dataIndexes[0]

                // The host is notified with the touch point only after both points and the start
                // index are stored.
                chartView.sendDrawingToolViewPoint(_point, "changed")
            }
        }
    }

}
