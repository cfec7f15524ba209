/*
 * Builds point-and-figure columns from the chart's close series and draws them as stacks of
 * crosses or circles. formulate walks the closes once to find alternating rising and falling
 * columns. It then stores four parallel indicator series: the date of each column's point, its
 * source index, the column's start price and its end price. draw reads series 2 and 3 back and
 * turns each start/end pair into a stack of boxes, so nothing shows until formulate has stored
 * them. Box size lives in variableValues[1] and the reversal box count in variableValues[0], and
 * both methods rewrite these to defaults when they parse to zero.
 */
package com.obvatro.heromts.chart.graph.type.specialChart

import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.util.DChartUtil.Companion.drawFillCircle
import com.obvatro.heromts.chart.util.DChartUtil.Companion.drawLine
import com.obvatro.heromts.chart.util.DChartUtil.Companion.getLog
import com.obvatro.heromts.chart.util.DChartUtil
import com.obvatro.heromts.chart.util.DChartUtil.Companion.getMaxMinVertUnit
import com.obvatro.heromts.chart.util.DChartUtil.Companion.hexStringToColorInt

import kotlin.math.abs

/**
 * P&amp;F 그래프 클래스
 */
class DPnFGraph(_chartView: DMTSChartView, _block: DBlock) : DSpecialChartGraph(_chartView, _block) {

    /**
     * One pass over the closes switches between a falling state (needReverse false) and a rising
     * state (true). offset is the price that extends or reverses downward and forecast the price
     * that does so upward, each a multiple of the box size v1 away from the last filled box.
     */
    override fun formulate() {
        val dataList = getDataArrayList(DMTSChartView.ChartDataType.DATE, false)
        val futPriceList = getDataArrayList(DMTSChartView.ChartDataType.CLOSE, false)
        var cur = when (futPriceList.isNullOrEmpty()) {
            true -> 0.0
            else -> futPriceList.first() ?: 0.0
        }

        // On an auto-calc request the box size becomes 2% of the auto-calc base, passed through
        // getAutoCalcValue and written as an integer string for instruments with no decimals. The
        // flag is then cleared so this runs once.
        if (chartView.needsAutoCalc) {
            if (chartView.codeDataMap[dataCode] == null) {
                return
            }

            val result = getAutoCalcValue(getAutoCalcBaseValue() * 0.02)
            if (chartView.getDecimalPoint(config.dataCode) <= 0) {
                config.variableValues[1] = result.toInt().toString()
            } else {
                config.variableValues[1] = result.toString()
            }
            chartView.needsAutoCalc = false
        }
        // Zero inputs fall back to 3 reversal boxes and a box size of 1; a negative box size is
        // made positive by abs.
        var v0 = config.variableValues[0].toIntOrNull() ?: 0
        var v1 = abs(config.variableValues[1].toDoubleOrNull() ?: 0.0)
        if (v0 == 0) {
            v0 = maxOf(v0, 3)
            config.variableValues[0] = "3"
        }
        if (v1 == 0.0) {
            config.variableValues[1] = "1"
            v1 = 1.0
        }
        // Example: first close 100, box 1 and reversal 3 give offset 99, forecast 101 and reversal
        // bounds 103 and 97.
        var offset = cur - v1
        var forecast = cur + v1
        val reverseLineValue = v1 * v0
        var reverseUpper = cur + reverseLineValue
        var reverseLower = cur - reverseLineValue
        var needReverse = false
        var blockFillCount = 0
        var lastPnfIndex = 0

        val pnfList = ArrayList<Any>()
        val pnfTime = ArrayList<Any>()
        val pnfPrice = ArrayList<Any>()

        // Without a nonzero first close there is nothing to anchor the boxes, so the method exits
        // before any indicator series is written.
        if (cur == 0.0) {
            return
        }

        // The first close to reach either reversal bound fixes the starting direction. In the
        // example, hitting 103 moves forecast to 100 and starts rising, and hitting 97 moves
        // offset to 100 and starts falling. If neither bound is reached, the column starts falling
        // with the untouched thresholds.
        for (idx in futPriceList.indices) {
            val newVal = futPriceList[idx]

            if (newVal >= reverseUpper) {
                forecast = offset + v1
                needReverse = true
                break
            } else if (newVal <= reverseLower) {
                offset = forecast - v1
                needReverse = false
                break
            }
        }

        // The first point is the first date, index 0 and the first close, so later columns have a
        // previous price to start from.
        pnfList.add(dataList.first())
        pnfTime.add(0.0)
        pnfPrice.add(futPriceList.first())

        for (idx in futPriceList.indices) {
            val newVal = futPriceList[idx]

            // A close at or above forecast while falling reverses: the column's low (offset) is
            // recorded, then boxes are counted upward from one box above that low.
            if (!needReverse) { // down
                if (newVal >= forecast) {
                    pnfList.add(dataList[idx])
                    pnfTime.add(idx.toDouble())
                    pnfPrice.add(offset)

                    forecast = offset + v1

                    blockFillCount = 0
                    while (newVal >= forecast) {
                        blockFillCount++
                        forecast += v1
                    }

                    needReverse = true
                    // The new downward reversal threshold sits v0 boxes below the last filled box,
                    // since forecast now points at the next unfilled box above it.
                    offset = forecast - (v1 * (v0 + 1))
                    lastPnfIndex = idx
                } else {
                    // Continuing down moves offset one box per crossed level and keeps forecast v0
                    // boxes above the new low. blockFillCount is not reset here, so it totals
                    // boxes since the last reversal.
                    while (newVal <= offset) {
                        blockFillCount++
                        offset -= v1
                        forecast = offset + (v1 * (v0 + 1))
                    }

                    // lastPnfIndex remembers where the current column became long enough to be
                    // shown, even if it never reverses.
                    if (blockFillCount >= 3) {
                        lastPnfIndex = idx
                    }
                }
            } else { // up
                // Mirror of the falling branch: a close at or below offset records the column's
                // high (forecast) and starts a falling column.
                if (newVal <= offset) {
                    pnfList.add(dataList[idx])
                    pnfTime.add(idx.toDouble())
                    pnfPrice.add(forecast)

                    offset = forecast - v1

                    blockFillCount = 0
                    while (newVal <= offset) {
                        blockFillCount++
                        offset -= v1
                    }

                    needReverse = false
                    // The new upward reversal threshold is v0 boxes above the last filled box,
                    // which lies just above offset.
                    forecast = offset + (v1 * (v0 + 1))
                    lastPnfIndex = idx
                } else {
                    // Each box the close crosses upward moves forecast one box and drags offset
                    // along, v0 boxes below the new high.
                    while (newVal >= forecast) {
                        blockFillCount++
                        forecast += v1
                        offset = forecast - (v1 * (v0 + 1))
                    }

                    if (blockFillCount >= 3) {
                        lastPnfIndex = idx
                    }
                }
            }
        }

        // The unfinished last column is appended only when it reached at least three boxes,
        // closing at forecast if rising or at offset if falling.
        if (blockFillCount >= 3) {
            if (needReverse) {
                pnfList.add(dataList[lastPnfIndex])
                pnfTime.add(lastPnfIndex.toDouble())
                pnfPrice.add(forecast)
            } else {
                pnfList.add(dataList[lastPnfIndex])
                pnfTime.add(lastPnfIndex.toDouble())
                pnfPrice.add(offset)
            }
        }

        val lines = ArrayList<Any>()
        val times = ArrayList<Any>()
        val prices = ArrayList<Double>()
        val horizontal = ArrayList<Double>()

        // Each consecutive pair of points becomes one column from horizontalY to b. From the
        // second column on, the start is shifted one box past the previous end, toward the new
        // direction: previous end 100 and new end 104 give start 101, while previous end 104 and
        // new end 100 give start 103.
        for (i in 1 until pnfPrice.size) {
            val a = pnfPrice[i - 1] as Double
            val b = pnfPrice[i] as Double
            var horizontalY = a

            if (i > 1) {
                if (b > a) {
                    horizontalY += v1
                }
                if (b <= horizontalY) {
                    horizontalY -= v1
                }
            }

            lines.add(pnfList[i])
            times.add(pnfTime[i])
            prices.add(horizontalY)
            horizontal.add(b)
        }

        // Series 0 holds dates, 1 source indices, 2 start prices and 3 end prices;
        // specialChartDataCount is the number of columns.
        setIndicatorData(0, ArrayList(lines.map { (it as Number).toDouble() }))
        setIndicatorData(1, ArrayList(times.map { (it as Number).toDouble() }))
        setIndicatorData(2, prices)
        setIndicatorData(3, horizontal)
        chartView.specialChartDataCount = prices.size
    }

    override fun draw(_canvas: Canvas) {
        block ?: return

        val openPrices: ArrayList<Double> = getIndicatorData(2) ?: return
        val closePrices: ArrayList<Double> = getIndicatorData(3) ?: return

        // The box size is read again here, so draw follows the current setting rather than the
        // value formulate used.
        var vertUnit = config.variableValues[1].toDoubleOrNull() ?: 0.0 // 1단위
        if (vertUnit == 0.0) {
            config.variableValues[1] = "1"
            vertUnit = 1.0
        }
        val localRect = block!!.rect
        var x = chartView.xpOrg

        // From the returned triple only the top price and the pixels per price unit are used.
        val vertInter = getMaxMinVertUnit(this, block!!)
        val priceMax = vertInter.first
        val vertUnitPixel = vertInter.third

        // In log scale the box height is rescaled by the block's vertUnit over pixels per unit,
        // since the prices below are converted with getLog.
        if (config.isLog) {
            vertUnit = (vertUnit * block!!.vertUnit) / vertUnitPixel
        }

        // The visible window starts at drawDataIndex. Negative indices and non-finite prices still
        // advance x, so columns stay aligned with their slots.
        for (i in 0 until chartView.drawDataCount) {
            val index = i + chartView.drawDataIndex

            if (index < 0) {
                x += chartView.barSpace
                continue
            }
            if (index >= openPrices.size) {
                break
            }

            var open = openPrices[index]
            if (open.isNaN() || open.isInfinite()) {
                x += chartView.barSpace
                continue
            }
            var close = closePrices[index]
            if (close.isNaN() || close.isInfinite()) {
                x += chartView.barSpace
                continue
            }

            if (config.isLog) {
                open = DChartUtil.getLog(open)
                close = DChartUtil.getLog(close)
            }

            // Prices map to pixels downward from the top price, then are offset by the top padding
            // or, when reversed, mirrored from the padded bottom.
            var y1: Double = (priceMax - open) * vertUnitPixel
            var y2: Double = (priceMax - close) * vertUnitPixel

            if (config.isReverse) {
                y1 = (localRect.bottom - block!!.paddingBottom) - y1
                y2 = (localRect.bottom - block!!.paddingBottom) - y2
            } else {
                y1 += localRect.top + block!!.paddingTop
                y2 += localRect.top + block!!.paddingTop
            }

            var startY: Double
            val width: Double = chartView.barSpace.toDouble()
            val heightBlock = vertUnit * vertUnitPixel
            var blockCount: Int
            var xxx: Double
            var isUp = false

            // The box count is the truncated price span over the box size, e.g. 101 to 104 with
            // size 1 gives 3 boxes. Boxes stack downward from the upper screen edge of the span.
            if (open < close) { // 상승
                startY = minOf(y1, y2)
                blockCount = ((abs(open - close)) / vertUnit).toInt()
                isUp = true
            } else {
                startY = minOf(y1, y2)
                blockCount = ((abs(open - close)) / vertUnit).toInt()
            }

            for (j in 0 until blockCount) {
                val yPos = startY + (j * heightBlock)
                // Each box is barWidth wide and centered inside the barSpace slot.
                xxx = x + (width - chartView.barWidth) / 2

                val dstCodeRect = RectF(xxx.toFloat(), yPos.toFloat(), (xxx + chartView.barWidth).toFloat(), (yPos + heightBlock).toFloat())

                // Rising columns are drawn as crosses in the up color, falling ones as filled
                // circles in the down color.
                if (isUp) {
                    drawCrossInRect(_canvas, dstCodeRect, DChartUtil.hexStringToColorInt(config.drawUpColors[0]))
                } else {
                    drawFillCircle(_canvas, dstCodeRect, DChartUtil.hexStringToColorInt(config.drawDnColors[0]))
                }

            }

            x += chartView.barSpace.toDouble()
        }
    }

    /**
     * Draws an X from the rectangle's two diagonals using the chart's tail line width.
     */
    private fun drawCrossInRect(canvas: Canvas, rect: RectF, color: Int) {
        drawLine(canvas, PointF(rect.left, rect.top), PointF(rect.right, rect.bottom), color, chartView.tailWidth.toFloat())
        drawLine(canvas, PointF(rect.left, rect.bottom), PointF(rect.right, rect.top), color, chartView.tailWidth.toFloat())
    }
}
