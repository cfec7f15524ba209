/*
 * Base for special charts that place values on a padded plotting area instead of a bar-by-bar time
 * axis. The inherited vertical range is filled either from indicator series 2 and 3 or by
 * subclasses from prices, while maxValueX and minValueX hold the horizontal range. getPointX and
 * getPointY turn a value into pixels from these ranges, so the ranges must be set before any point
 * is mapped. Subclasses record drawn positions in points, which getNearestPoint searches.
 */
package com.obvatro.heromts.chart.graph.type.specialChart

import android.graphics.Color
import android.graphics.PointF

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph
import com.obvatro.heromts.chart.util.DChartUtil

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

open class DSpecialChartGraph(_chartView: DMTSChartView, _block: DBlock) : DGraph(_chartView, _block) {
    /**
     * Held in screen pixels; applyDensity recomputes it so it follows density changes.
     */
    var padding = DChartUtil.applyDensity(15f)
    var points = ArrayList<SpecialChartPoint>()
    /**
     * These start at the empty-range sentinels. While maxValueX stays infinite, getHorzUnit
     * returns 0 and every point sits at the left padding.
     */
    var maxValueX = Double.NEGATIVE_INFINITY
    var minValueX = Double.POSITIVE_INFINITY

    class SpecialChartPoint {
        var xp = 0.0
        var yp = 0.0
        var color = Color.BLACK
        var dataIndex = 0
        var needsDrawRect = false
    }

    override fun applyDensity() {
        super.applyDensity()
        padding = DChartUtil.applyDensity(15f)
    }

    override fun makeScreenMinMax() {
        val dataB1 = getIndicatorData(2) ?: return
        val dataB2 = getIndicatorData(3) ?: return

        super.maxValue = Double.NEGATIVE_INFINITY
        super.minValue = Double.POSITIVE_INFINITY

        (0 until chartView.drawDataCount).forEach {
            val index = chartView.drawDataIndex + it

            when {
                index < 0 -> {}
                // Because forEach is inline, this return leaves the whole method, so no slot past
                // the data end is examined.
                index >= dataB1.size -> return
                else -> {
                    if (!dataB1[index].isNaN() && !dataB1[index].isInfinite()) {
                        maxValue = max(dataB1[index], maxValue)
                        minValue = min(dataB1[index], minValue)

                        if (!dataB2[index].isNaN() && !dataB2[index].isInfinite()) {
                            maxValue = max(dataB2[index], maxValue)
                            minValue = min(dataB2[index], minValue)
                        }
                    }
                }
            }
        }
    }

    override fun makeDataMinMax() {
        val dataB1 = getIndicatorData(2) ?: return
        val dataB2 = getIndicatorData(3) ?: return

        super.maxValue = Double.NEGATIVE_INFINITY
        super.minValue = Double.POSITIVE_INFINITY

        (0 until dataB1.size).forEach {
            if (!dataB1[it].isNaN() && !dataB1[it].isInfinite()) {
                maxValue = max(dataB1[it], maxValue)
                minValue = min(dataB1[it], minValue)

                if (!dataB2[it].isNaN() && !dataB2[it].isInfinite()) {
                    maxValue = max(dataB2[it], maxValue)
                    minValue = min(dataB2[it], minValue)
                }
            }
        }
    }

    fun getPointX(value : Double): Double {
        // Example: an inner width of 300 with padding 15 and an X range of 0..1000 gives a unit of
        // 0.27, so the value 500 maps to 500 × 0.27 + 15 = 150.
        val unit = getHorzUnit(maxValueX,minValueX)
        return ((value - minValueX) * unit) + padding
    }

    fun getPointY(value : Double) : Double {
        val block = block ?: return Double.NaN
        var v = value
        var max = maxValue
        var min = minValue
        var unit = getVertUnit(max, min, block)

        // In log mode the value and both bounds go through getLog, and the unit is recomputed from
        // the log bounds.
        if(config.isLog) {
            v = DChartUtil.getLog(v)
            max = DChartUtil.getLog(max)
            min = DChartUtil.getLog(min)
            unit = getVertUnit(max, min, block)
        }

        // The maximum maps to 0 before offsets are added. Reversed mode measures the same distance
        // upward from the bottom edge, less the bottom padding.
        var y = ((max - v) * unit)

        if (config.isReverse) {
            y = block.rect.bottom - block.paddingBottom - padding - y
        } else {
            y += (block.rect.top + padding)
        }

        return y
    }

    fun getVertUnit(maxV: Double, minV: Double, _block: DBlock) : Double {
        block ?: return Double.NaN
        // A zero or unset range yields a unit of 0, which collapses all points onto the offset
        // instead of dividing by zero.
        return if (maxV.isInfinite() || (maxV - minV) == 0.0) 0.0
        else (_block.rect.height() - block!!.paddingBottom - (padding * 2)) / (maxV - minV)
    }

    fun getHorzUnit(maxV: Double, minV: Double) : Double {
        return if (maxV.isInfinite() || (maxV - minV) == 0.0) 0.0
        else (chartView.innerAreaRect.width() - (padding * 2)) / (maxV - minV)
    }

    fun getNearestPoint(_from: PointF): SpecialChartPoint {
        var candidate = -1
        var minDistance = Double.POSITIVE_INFINITY

        (0 until points.size).forEach {
            val point = points[it]
            val distance = getDistance(_from.x.toDouble(), _from.y.toDouble(), point.xp, point.yp)

            // The strict comparison keeps the earliest point when two are equally close. An empty
            // list returns a fresh default point at 0,0.
            if (minDistance > distance) {
                minDistance = distance
                candidate = it
            }
        }

        return if (candidate >= 0) points[candidate] else SpecialChartPoint()
    }

    fun getDistance(x1: Double, y1: Double, x2: Double, y2: Double): Double {
        val distanceX = x1 - x2
        val distanceY = y1 - y2
        return sqrt(distanceX * distanceX + distanceY * distanceY)
    }

    fun getAutoCalcBaseValue(): Double {
        // Null chartData returns 0.1. If no row has a finite high, max stays at minus infinity,
        // the difference falls below 0.01, and the result is floored to 0.01.
        val (max, min) = chartData?.let {
            var maxValue = Double.NEGATIVE_INFINITY
            var minValue = Double.POSITIVE_INFINITY

            (0 until it.size).forEach { i ->
                if (!it[i].highPrice.isNaN() && !it[i].highPrice.isInfinite()) {
                    maxValue = max(it[i].highPrice, maxValue)

                    if (!it[i].lowPrice.isNaN() && !it[i].lowPrice.isInfinite()) {
                        minValue = min(it[i].lowPrice, minValue)
                    }
                }
            }

            Pair(maxValue, minValue)
        } ?: return 0.1

        val value = max - min
        return if (value < 0.01) 0.01
        else value
    }

    fun getAutoCalcValue(value: Double): Double {
        // Rounds to a step of 1, 2.5 or 5 times a power of ten. For 37, basisValue ends at 100 and
        // drops to 10; 3.7 lies in 2.5..5, giving 25. For 0.037, basisValue grows to 100; 3.7 is
        // under 5, giving 0.01. Zero or negative values give 1.0, and exactly 1 is returned
        // unchanged.
        if (value <= 0) return 1.0

        if (value > 1.0) {
            var basisValue = 1.0
            while (value / basisValue >= 1) {
                basisValue *= 10
            }
            basisValue /= 10

            return when {
                value / basisValue < 2.5 -> {
                    basisValue
                }
                value / basisValue < 5 -> {
                    (basisValue * 2.5)
                }
                else -> {
                    (basisValue * 5)
                }
            }
        } else if (value < 1.0) {
            var basisValue = 1.0
            while (value * basisValue < 1.0) {
                basisValue *= 10.0
            }
            val unitValue = if ((value * basisValue) < 5) 1.0 else 5.0

            return (unitValue / basisValue)
        } else {
            return value
        }
    }
}
