/*
 * Draws a guide segment between the two touched points and four half-circle arcs centred on the
 * second point. The arc radii are 0.236, 0.382, 0.5 and 0.618 of the distance between the points,
 * and makePaths clears and rebuilds both path lists on every call.
 */
package com.obvatro.heromts.chart.drawingTool.type

import android.graphics.Path
import android.graphics.RectF

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.drawingTool.DDrawingTool

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * 피보나치 원
 * 황금분할선을 이용하여 되돌림 과정에서의 지지/저항 분석을 용하고, 추세선과 지지/저항선을 이용하지만 이때 추세선 대신 반원을 이용해 되돌림 과정을 분석하는 방법
 */
class DFibArcTool constructor(_chartView: DMTSChartView, _type: Int) : DDrawingTool(_chartView, _type) {
    /** 피보나치 원 */
    val percent: Array<Double> = arrayOf(0.236, 0.382, 0.5, 0.618)

    override fun makePaths() {
        guidePaths.clear()
        paths.clear()

        val x1 = points[0].x
        val y1 = points[0].y
        val x2 = points[1].x
        val y2 = points[1].y
        val width = abs(x2 - x1)
        val height = abs(y2 - y1)
        // This is the straight-line distance between the points. For points (0,0) and (30,40) it
        // is 50, which gives arc radii 11.8, 19.1, 25 and 30.9.
        val radius = sqrt(width * width + height * height)

        /** 시작점과 끝점 닿는 라인 */
        guidePaths.add(
            Path().apply {
                moveTo(points[0].x, points[0].y)
                lineTo(points[1].x, points[1].y)
            })

        /** 반원 */
        for (i in percent.indices) {
            val arcRect = RectF(
                x2 - (radius * percent[i]).toFloat(),
                points[1].y - (radius * percent[i]).toFloat(),
                x2 + (radius * percent[i]).toFloat(),
                points[1].y + (radius * percent[i]).toFloat()
            )

            // Screen y grows downward, so starting at 180 degrees and sweeping 180 clockwise draws
            // the upper half. The arcs therefore open toward the first point when it sits above or
            // level with the second; otherwise the lower half is drawn.
            val startAngle = if (y2 >= y1) 180f else 0f

            paths.add(Path().apply {
                addArc(arcRect, startAngle, 180f)
            })
        }
    }
}
