/*
 * Builds Renko bricks from the chart's close series and draws each one as a rectangle. formulate
 * walks the closes once, emitting a brick each time the price moves one box beyond the last brick
 * or two boxes against it. It then stores four parallel indicator series: brick date, source
 * index, start price and end price. draw reads series 2 and 3 back, so it shows nothing until
 * formulate has stored them. Box size is variableValues[0], rewritten to 1 when it parses to zero.
 */
package com.obvatro.heromts.chart.graph.type.specialChart

import android.graphics.Canvas
import android.graphics.RectF

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.util.DChartUtil
import com.obvatro.heromts.chart.util.DChartUtil.Companion.drawFillRect
import com.obvatro.heromts.chart.util.DChartUtil.Companion.drawRect
import com.obvatro.heromts.chart.util.DChartUtil.Companion.getLog
import com.obvatro.heromts.chart.util.DChartUtil.Companion.getMaxMinVertUnit
import com.obvatro.heromts.chart.util.DChartUtil.Companion.hexStringToColorInt

import kotlin.math.abs
import kotlin.math.max

/**
 * Renko 그래프 클래스
 */
class DRenkoGraph(_chartView: DMTSChartView, _block: DBlock) : DSpecialChartGraph(_chartView, _block) {

    override fun formulate() {
        val dataList = getDataArrayList(DMTSChartView.ChartDataType.DATE, false)
        val futPriceList = getDataArrayList(DMTSChartView.ChartDataType.CLOSE, false)
        var cur = when (futPriceList.isNullOrEmpty()) {
            true -> 0.0
            else -> futPriceList.first() ?: 0.0
        }

        // On an auto-calc request the box size becomes 4% of the auto-calc base via
        // getAutoCalcValue, stored as an integer string for instruments without decimals. The flag
        // is cleared afterward.
        if (chartView.needsAutoCalc) {
            if (chartView.codeDataMap[dataCode] == null) {
                return
            }

            val result = getAutoCalcValue(getAutoCalcBaseValue() * 0.04)
            if (chartView.getDecimalPoint(config.dataCode) <= 0) {
                config.variableValues[0] = result.toInt().toString()
            } else {
                config.variableValues[0] = result.toString()
            }
            chartView.needsAutoCalc = false
        }
        // An unparsable box size falls back to 1, a negative one is made positive, and zero is
        // replaced by 1.
        var v0 = abs(config.variableValues[0].toDoubleOrNull() ?: 1.0)
        if (v0 == 0.0) {
            config.variableValues[0] = "1"
            v0 = 1.0
        }
        // Example: first close 100 and box 1 give offset 99 and forecast 101.
        var offset = cur - v0
        var forecast = cur + v0
        var needReverse = false

        val renkoList = ArrayList<Any>()
        val renkoTime = ArrayList<Any>()
        val renkoPrice = ArrayList<Any>()

        // A zero or missing first close exits before any indicator series is written.
        if (cur == 0.0) {
            return
        }

        // The first close to reach forecast or offset sets the starting direction; unlike the
        // point-and-figure version, the thresholds themselves are not moved.
        for (idx in futPriceList.indices) {
            val newVal = futPriceList[idx]

            if (newVal >= forecast) {
                needReverse = true
                break
            } else if (newVal <= offset) {
                needReverse = false
                break
            }
        }

        // The first close at index 0 seeds the series so the first brick has a start price.
        renkoList.add(dataList.first())
        renkoTime.add(0.0)
        renkoPrice.add(futPriceList.first())

        for (idx in futPriceList.indices) {
            val newVal = futPriceList[idx]

            // needReverse true means the last brick rose. A rising brick at price F leaves
            // forecast at F plus one box and offset at F minus two boxes, so continuing takes one
            // box and reversing takes two.
            if (needReverse) { // up
                if (newVal <= offset) {
                    // Each loop pass emits one brick at offset, so a close several boxes below
                    // produces several bricks sharing the same date and index.
                    while (newVal <= offset) {
                        renkoList.add(dataList[idx])
                        renkoTime.add(idx.toDouble())
                        renkoPrice.add(offset)

                        forecast = offset + (v0 * 2)
                        offset -= v0

                        needReverse = false
                    }

                } else if (newVal > forecast) {
                    // Example with box 1: close 102.5 against forecast 101 emits bricks at 101 and
                    // 102, ending with offset 100 and forecast 103.
                    while (newVal > forecast) {
                        renkoList.add(dataList[idx])
                        renkoTime.add(idx.toDouble())
                        renkoPrice.add(forecast)

                        offset = forecast - (v0 * 2)
                        forecast += v0
                        needReverse = true
                    }
                }
            } else { // down
                // While falling the thresholds are symmetric: after a falling brick at F, a
                // reversal needs a close above F plus two boxes, and continuing needs F minus one
                // box or lower.
                if (newVal > forecast) {
                    while (newVal > forecast) {
                        renkoList.add(dataList[idx])
                        renkoTime.add(idx.toDouble())
                        renkoPrice.add(forecast)

                        offset = forecast - (v0 * 2)
                        forecast += v0

                        needReverse = true
                    }
                } else if (newVal <= offset) {
                    while (newVal <= offset) {
                        renkoList.add(dataList[idx])
                        renkoTime.add(idx.toDouble())
                        renkoPrice.add(offset)

                        forecast = offset + (v0 * 2)
                        offset -= v0
                        needReverse = false
                    }
                }
            }
        }

        // Each brick spans from a start price to its recorded price b; prevForecast carries the
        // start of the previous brick and prevPrice its end.
        val lines = ArrayList<Any>()
        val times = ArrayList<Any>()
        val prices = ArrayList<Double>()
        val horizontal = ArrayList<Double>()
        var prevPrice = 0.0
        var prevForecast = 0.0

        // A rising brick after a falling one starts at the falling brick's start price, while a
        // falling brick after a rising one keeps the rising brick's start. Example bricks 100,
        // 101, 102, 100 give spans 100 to 101, 101 to 102 and 101 to 100, so the reversal brick
        // hangs from the base of the last rising brick.
        for (i in 1 until renkoPrice.size) {
            var a = renkoPrice[i - 1] as Double
            val b = renkoPrice[i] as Double
            if (i > 1) {
                if (b > a && prevPrice <= prevForecast) {
                    a = prevForecast
                }

                if (!(b <= a && prevPrice > prevForecast)) {
                    prevForecast = a
                }
            } else {
                prevForecast = a
            }

            lines.add(renkoList[i])
            times.add(renkoTime[i])
            prices.add(prevForecast)
            horizontal.add(b)

            prevPrice = b
        }

        // Series 0 holds dates, 1 source indices, 2 start prices and 3 end prices;
        // specialChartDataCount is the brick count.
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

        val localRect = block!!.rect
        var x = chartView.xpOrg

        // Only the top price and the pixels per price unit from the returned triple are used.
        val vertInter = getMaxMinVertUnit(this, block!!)
        val priceMax = vertInter.first
        val vertUnitPixel = vertInter.third

        // The visible window starts at drawDataIndex, and negative indices and non-finite prices
        // advance x without drawing.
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
            // or mirrored from the padded bottom when reversed.
            var y1: Double = (priceMax - open) * vertUnitPixel
            var y2: Double = (priceMax - close) * vertUnitPixel

            if (config.isReverse) {
                y1 = (localRect.bottom - block!!.paddingBottom) - y1
                y2 = (localRect.bottom - block!!.paddingBottom) - y2
            } else {
                y1 += localRect.top + block!!.paddingTop
                y2 += localRect.top + block!!.paddingTop
            }

            val width: Double = chartView.barSpace.toDouble()
            val yy1: Double
            val hh1: Double
            val color: Int
            val fill: Boolean

            // Rising bricks use the first up color and fill flag with the close edge as top.
            // Falling bricks use the down color and the second fill flag with the open edge as
            // top.
            if (open < close) { // 상승
                color = DChartUtil.hexStringToColorInt(config.drawUpColors[0])
                fill = config.filledCandleValues[0]
                yy1 = y2
                hh1 = y1 - y2
            } else {
                color = DChartUtil.hexStringToColorInt(config.drawDnColors[0])
                fill = config.filledCandleValues[1]
                yy1 = y1
                hh1 = y2 - y1
            }

            val left = x.toFloat()
            val top = yy1.toFloat()
            // Unlike point-and-figure boxes, each brick fills the whole barSpace slot with no
            // centering.
            val dstCodeRect = RectF(left, top, (left + width).toFloat(), (top + hh1).toFloat())

            if (fill) {
                drawFillRect(_canvas, dstCodeRect, color)
            } else {
                // Outlined bricks use the tail width, but never thinner than minimumLineWidth.
                drawRect(_canvas, dstCodeRect, color, max(chartView.tailWidth.toDouble(), DChartUtil.minimumLineWidth).toFloat())
            }

            x += chartView.barSpace.toDouble()
        }
    }
}
