/*
 * Plots each data row as a filled dot, with volume on the horizontal axis and close price on the
 * vertical one, coloured by that row's candle sign. makeMinMax sets both axis ranges, and draw
 * then converts values through the inherited getPointX and getPointY. draw also refills the shared
 * points list on every pass, so getNearestPoint only sees the dots that were last painted.
 */
package com.obvatro.heromts.chart.graph.type.specialChart

import android.graphics.Canvas

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.util.DChartUtil

import kotlin.math.max
import kotlin.math.min

open class DScatterGraph(_chartView: DMTSChartView, _block: DBlock) : DSpecialChartGraph(_chartView, _block) {

    override fun build() {
        draws.clear()
    }

    override fun makeMinMax() {
        if (chartData == null) return
        maxValue = Double.NEGATIVE_INFINITY
        minValue = Double.POSITIVE_INFINITY
        maxValueX = Double.NEGATIVE_INFINITY
        minValueX = Double.POSITIVE_INFINITY

        // The checks are nested: a row's low counts only if its high is finite, and its volume
        // counts only if both prices are finite. A row with a NaN high therefore adds nothing to
        // any range.
        chartData?.let {
            (0 until it.size).forEach { i ->
                if (!it[i].highPrice.isNaN() && !it[i].highPrice.isInfinite()) {
                    maxValue = max(it[i].highPrice, maxValue)
                    if (!it[i].lowPrice.isNaN() && !it[i].lowPrice.isInfinite()) {
                        minValue = min(it[i].lowPrice, minValue)
                        if (!it[i].volume.isNaN() && !it[i].volume.isInfinite()) {
                            maxValueX = max(it[i].volume, maxValueX)
                            minValueX = min(it[i].volume, minValueX)
                        }
                    }
                }
            }
        }
    }

    override fun formulate() {
        super.formulate()
        chartView.specialChartDataCount = chartView.dataCount
    }

    override fun draw(_canvas: Canvas) {
        chartData?.let {
            // Cleared first so that points holds exactly one entry per row of the latest draw,
            // with dataIndex linking each entry back to chartData.
            points.clear()
            val (xpOrg, ypOrg) = chartView.innerAreaRect.let {
                Pair(it.left, it.top)
            }
            (0 until it.size).forEach { i ->
                val color = getCandleColor(DChartUtil.getCandleSign(it, i))
                val centerPoint = SpecialChartPoint().apply {
                    xp = xpOrg + getPointX(it[i].volume)
                    yp = ypOrg + getPointY(it[i].closePrice)
                    this.color = color
                    dataIndex = i
                    points.add(this)
                }
                DChartUtil.drawFillCircle(_canvas, centerPoint.xp, centerPoint.yp, pointSize, centerPoint.color)
            }
        }
    }
}
