/*
 * Builds a Fibonacci fan from two points: a guide box, horizontal and vertical guide lines at each
 * enabled ratio, and fan lines from the left point through those ratio positions, extended past
 * their ends, plus the full diagonal. Ratios come from config and are paired by index with on/off
 * flags.
 */
package com.obvatro.heromts.chart.drawingTool.type

import android.graphics.Path

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.drawingTool.DDrawingTool

import kotlin.math.min

/**
 * 베팅선의 형태가 부채모양으로 펼쳐지는 선
 */
class DFibFanTool constructor(_chartView: DMTSChartView, _type: Int) : DDrawingTool(_chartView, _type) {
    override fun makePaths() {
        var x1 = points[0].x
        var y1 = points[0].y
        var x2 = points[1].x
        var y2 = points[1].y

        // Orders the points so that (x1,y1) is always the left one, which makes every fan line
        // start from the left point.
        if (x1 > x2) {
            val tmp0 = x1
            x1 = x2
            x2 = tmp0

            val tmp1 = y1
            y1 = y2
            y2 = tmp1
        }

        guidePaths.clear()
        paths.clear()

        val deltaX = x1 - x2
        val deltaY = y1 - y2
        // Only indexes present in both the flag list and the ratio list are used, and a flag of 1
        // enables that ratio.
        val minSize = min(config.isUseRatioFibFan.size, config.rateValueFibFan.size)

        /** 가이드선 - 박스 */
        guidePaths.add(
            Path().apply {
                addRect(getRectInPoints(points[0], points[1]), Path.Direction.CW)
            }
        )

        /** 가이드선 - 가로 */
        for (i in 0 until minSize) {
            if (config.isUseRatioFibFan[i] == 1) {
                // Ratio 0 lands on y2 and ratio 1 on y1. With y1=100, y2=0 and ratio 0.382 the
                // line sits at y=38.2. The fan lines below use the same formula, so they meet
                // these guides.
                val y = deltaY * config.rateValueFibFan[i].toFloat() + y2
                guidePaths.add(getLinePath(x1, y, x2, y))
            }
        }

        /** 가이드선 - 세로 */
        for (i in 0 until minSize) {
            if (config.isUseRatioFibFan[i] == 1) {
                // deltaX is zero or negative, so ratio 0 gives x2 and ratio 1 gives x1. With x1=0,
                // x2=200 and ratio 0.382 this is x=123.6.
                val x: Float = deltaX * config.rateValueFibFan[i].toFloat() + x2
                guidePaths.add(getLinePath(x, y1, x, y2))
            }
        }

        /** 베팅선 - 세로축 */
        for (i in 0 until minSize) {
            if (config.isUseRatioFibFan[i] == 1) {
                val y: Float = deltaY * config.rateValueFibFan[i].toFloat() + y2
                paths.add(getLineExtEndPath(x1, y1, x2, y))
            }
        }

        /** 베팅선 - 가로축 */
        for (i in 0 until minSize) {
            if (config.isUseRatioFibFan[i] == 1) {
                val x: Float = deltaX * config.rateValueFibFan[i].toFloat() + x2
                paths.add(getLineExtEndPath(x1, y1, x, y2))
            }
        }

        /** 베팅선 -대각선 */
        paths.add(getLineExtEndPath(x1, y1, x2, y2))
    }
}
