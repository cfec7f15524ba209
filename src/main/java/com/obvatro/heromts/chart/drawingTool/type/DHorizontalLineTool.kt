/*
 * Draws a single horizontal line at the first point's y, along with its text. In auto mode
 * makePaths first snaps that y to a chart value at the point's bar.
 */
package com.obvatro.heromts.chart.drawingTool.type

import android.graphics.Canvas
import android.graphics.PointF

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.drawingTool.DDrawingTool

/**
 * 가로선
 */
class DHorizontalLineTool constructor(_chartView: DMTSChartView, _type: Int) : DDrawingTool(_chartView, _type) {

    override fun makePaths() {
        if (config.isAutoLine) {

            val graph = getGraph()

            if (graph != null) {
                // Mode 1 reads open, mode 2 reads high and mode 3 reads low; mode 0 and any other
                // value read close.
                val dataList = when (config.autoLineMode) {
                    0 -> {
                        graph.getDataArrayList(DMTSChartView.ChartDataType.CLOSE, false)
                    }

                    1 -> {
                        graph.getDataArrayList(DMTSChartView.ChartDataType.OPEN, false)
                    }

                    2 -> {
                        graph.getDataArrayList(DMTSChartView.ChartDataType.HIGH, false)
                    }

                    3 -> {
                        graph.getDataArrayList(DMTSChartView.ChartDataType.LOW, false)
                    }

                    else -> {
                        graph.getDataArrayList(DMTSChartView.ChartDataType.CLOSE, false)
                    }
                }
                // With no data the method returns before clearing, so the previous line stays in
                // place.
                if (dataList.isEmpty()) {
                    return
                }

                // The value comes from the first point's bar index. The point keeps its x and
                // takes that value's y.
                val value = dataList[getDataIndex(SelectedState.POINT1)]
                val y = getPointYByValue(value)
                points[0] = PointF(points[0].x, y)
            }
        }

        paths.clear()
        paths.add(getHorizontalLinePath(points[0].y))
    }

    override fun drawTexts(_canvas: Canvas) {
        drawHorizontalLineText(_canvas)
    }
}
