package com.obvatro.heromts.chart.drawingTool.type

import android.graphics.PointF
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.drawingTool.DDrawingTool
import kotlin.math.max
import kotlin.math.min

/**
 * Automatic levels between two points: the points go to the highest high and the lowest low of
 * the bars between them (autoLineMode 1: from the high down to the low, 2: from the low up to the
 * high), and horizontal lines mark the levels at each quarter of that range.
 */
class DNLevelsAutoTool(_chartView: DMTSChartView, type: Int) : DDrawingTool(_chartView, type) {

    private val levels: Array<Float> = arrayOf(0f, 0.25f, 0.5f, 0.75f, 1f)

    override fun makePaths() {
        val p1 = points[0]
        val p2 = points[1]
        val left = min(p1.x, p2.x)
        val right = max(p1.x, p2.x)

        if (config.isAutoLine) {
            getChartData()?.let {
                val startIndex = getDataIndexByPointX(left)
                val endIndex = getDataIndexByPointX(right)
                val highY = getPointYByValue(getHighestPrice(it, startIndex, endIndex))
                val lowY = getPointYByValue(getLowestPrice(it, startIndex, endIndex))
                val fromHigh = config.autoLineMode != 2
                points[0] = PointF(left, if (fromHigh) highY else lowY)
                points[1] = PointF(right, if (fromHigh) lowY else highY)
            }
        }

        paths.clear()
        guidePaths.clear()
        val y0 = points[0].y
        val y1 = points[1].y
        for (level in levels) {
            val y = y0 + (y1 - y0) * level
            paths.add(getLinePath(left, y, right, y))
        }
        guidePaths.add(getLinePath(points[0], points[1]))
    }
}
