/*
 * Turns a series of closing prices into Kagi segments and paints them as stepped lines, one
 * segment per chart column. formulate walks the closes with a reversal step from
 * config.variableValues[0], collects turning values, pairs consecutive ones into segments in
 * indicator slots 0 to 3 and publishes the segment count. draw reads slots 2 and 3 back, so
 * formulate must run first. It then replays the segments before the visible window to recover the
 * rising or falling state, and draws each visible segment, switching colour and width where the
 * line breaks its previous high or low.
 */
package com.obvatro.heromts.chart.graph.type.specialChart

import android.graphics.Canvas
import android.graphics.PointF
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.util.DChartUtil

open class DKagiGraph : DSpecialChartGraph {
    constructor(_chartView: DMTSChartView, _block: DBlock) : super(_chartView, _block)
    /**
     * Collects turning points in three parallel lists: xCross holds dates, ycross holds close
     * indices and yValue holds prices. Returns without touching indicator data when there are no
     * closes, when auto calculation is pending but the code has no data, or when the first close
     * is exactly 0.0.
     */
    override fun formulate() {
        var dateList = getDataArrayList(DMTSChartView.ChartDataType.DATE, false)
        var closeList = getDataArrayList(DMTSChartView.ChartDataType.CLOSE, false)

        val firstClose = closeList.firstOrNull() ?: return

        // Clearing needsAutoCalc stops this block from recomputing on later calls until the flag
        // is set again.
        if (chartView.needsAutoCalc) {
            if (chartView.codeDataMap[dataCode] == null) return

            // The argument is 5% of the auto-calc base; a base of 200 passes 10.0.
            val baseValue = getAutoCalcValue(getAutoCalcBaseValue() * 0.05)

            val dotNum = chartView.getDecimalPoint(config.dataCode)
            // With no decimal places the step is stored as an integer string, so 10.7 becomes
            // "10".
            if (dotNum <= 0) {
                config.variableValues[0] = baseValue.toInt().toString()
            } else {
                config.variableValues[0] = baseValue.toString()
            }

            chartView.needsAutoCalc = false
        }

        // A missing, unparsable or zero step falls back to 1.0, so the band is never zero-width.
        var calcBaseValue = config.variableValues[0].toDoubleOrNull() ?: 0.0
        if (calcBaseValue == 0.0) calcBaseValue = 1.0

        // With a first close of 100 and step 2 the initial band spans 98 to 102.
        var top = firstClose + calcBaseValue
        var lowBottom = firstClose - calcBaseValue

        val xCross = arrayListOf<Any>()
        val ycross = arrayListOf<Any>()
        val yValue = arrayListOf<Any>()

        if (firstClose == 0.0) {
            return
        }

        // The first close that leaves the initial band decides the starting direction
        var isDown = false
        for (value in closeList) {
            val close = value as Number
            // Edges are inclusive here. Touching the upper edge sets isDown, and the main loop
            // then follows running highs. Otherwise isDown stays false, and the loop follows
            // running lows.
            if (close.toDouble() >= top) {
                isDown = true
                break
            }
            if (close.toDouble() <= lowBottom) break
        }

        xCross.add(dateList[0])
        ycross.add(0.0)
        yValue.add(closeList[0])

        var dataIndex = 0
        // While isDown is true, top tracks the running high and lowBottom stays one step below it.
        // A close strictly below lowBottom records that high at the close's date and index, resets
        // the band around the close and flips to tracking lows. The other branch mirrors this.
        // Example with step 1, closes 10, 11.5, 12, 10.5 and isDown true: top climbs to 12,
        // lowBottom to 11, and 10.5 records 12 at index 3.
        closeList.forEachIndexed { index, it ->
            val close = it as Number
            if (isDown) {
                if (close.toDouble() < lowBottom) {
                    xCross.add(dateList[index])
                    ycross.add(index.toDouble())
                    yValue.add(top)

                    dataIndex = index
                    top = close.toDouble() + calcBaseValue
                    lowBottom = close.toDouble()
                    isDown = false
                } else {
                    if (close.toDouble() > top) {
                        top = close.toDouble()
                    }
                    lowBottom = top - calcBaseValue
                }
            } else if (close.toDouble() > top) {
                xCross.add(dateList[index])
                ycross.add(index.toDouble())
                yValue.add(lowBottom)

                lowBottom = close.toDouble() - calcBaseValue
                dataIndex = index
                isDown = true
                top = close.toDouble()
            } else {
                if (close.toDouble() < lowBottom) {
                    lowBottom = close.toDouble()
                }
                top = lowBottom + calcBaseValue
            }
        }
        // If the last turn is not on the final bar, the current top (rising) or lowBottom
        // (falling) is appended with the last turn's date and index. With no turn at all that
        // position is index 0.
        if (dataIndex < closeList.size - 1) {
            if (isDown) {
                xCross.add(dateList[dataIndex])
                ycross.add(dataIndex.toDouble())
                yValue.add(top)
            } else {
                xCross.add(dateList[dataIndex])
                ycross.add(dataIndex.toDouble())
                yValue.add(lowBottom)
            }
        }

        var newCrossDateList = arrayListOf<Any>()
        var newCrossIndexList = arrayListOf<Any>()
        var newCrossBeginList = arrayListOf<Double>()
        var newCrossEndList = arrayListOf<Double>()

        // Each pair of consecutive turning values becomes one segment dated at its end point, so N
        // values give N - 1 segments. In the example above, 10 and 12 give one segment at index 3.
        yValue.forEachIndexed { index, it ->
            if (index > 0) {
                val beginValue = yValue[index - 1] as Double
                val endValue = yValue[index] as Double

                newCrossDateList.add(xCross[index])
                newCrossIndexList.add(ycross[index])
                newCrossBeginList.add(beginValue)
                newCrossEndList.add(endValue)
            }
        }

        // The casts in the date and index mappings require dates to be numeric.
        setIndicatorData(0, ArrayList(newCrossDateList.map { (it as Number).toDouble() }))
        setIndicatorData(1, ArrayList(newCrossIndexList.map { (it as Number).toDouble() }))
        setIndicatorData(2, newCrossBeginList)
        setIndicatorData(3, newCrossEndList)

        // The view's column count is the number of segments, not closes.
        chartView.specialChartDataCount = newCrossBeginList.size
    }

    /**
     * Segment drawDataIndex starts at xpOrg, and each segment gets one column barSpace wide. A
     * segment ending above its begin sets the last high (upMax), otherwise the last low (downMin).
     * The line turns rising when a segment ends above upMax and falling when it ends below
     * downMin.
     */
    override fun draw(_canvas: Canvas) {
        val block = block ?: return
        // Here xCross holds segment begin values from slot 2 and yValue end values from slot 3.
        val xCross = getIndicatorData(2) ?: return
        val yValue = getIndicatorData(3) ?: return

        val blockRect = block.rect

        var x = chartView.xpOrg
        // The first element is the top of the value range, and the third serves as pixels per
        // value unit in every y formula below.
        val td = DChartUtil.getMaxMinVertUnit(this, block)

        val maxV = td.first
        val minV = td.third

        var lineWidth = chartView.tailWidth.toFloat()
        val cnt = chartView.drawDataCount

        var isUp = true
        var upMax = 0.0
        var downMin = 0.0

        var drawDataIndex = chartView.drawDataIndex
        if (drawDataIndex < 0) drawDataIndex = 0

        // Replays segments 0 up to, but not including, drawDataIndex to rebuild the rising/falling state
        // and the last high and low before the first visible column. Indices past the lists are
        // skipped but still counted.
        if (drawDataIndex > 0) {
            var i = 0
            while (true) {
                if (xCross.size > i && yValue.size > i) {
                    val beginDay = xCross[i]
                    if (!beginDay.isNaN() && !beginDay.isInfinite()) {
                        val endDay = yValue[i]
                        if (!endDay.isNaN() && !endDay.isInfinite()) {
                            if (isUp && endDay < downMin) {
                                isUp = false
                            } else if (!isUp && endDay > upMax) {
                                isUp = true
                            }
                            if (endDay > beginDay) {
                                upMax = endDay
                            } else {
                                downMin = endDay
                            }
                        }
                    }
                }
                if (i == drawDataIndex - 1) break
                i++
            }
        }

        // The first visible colour follows the replayed state. lineWidth starts thin whatever that
        // state is.
        var color = if (isUp) {
            var lineColorHex = config.drawUpColors[0]
            DChartUtil.hexStringToColorInt(lineColorHex)
        } else {
            var lineColorHex = config.drawDnColors[0]
            DChartUtil.hexStringToColorInt(lineColorHex)
        }

        for (i in 0 until cnt) {
            // This uses the unclamped drawDataIndex, so a negative start leaves empty leading
            // columns while x advances.
            var lowCrossIndex = chartView.drawDataIndex + i
            if (lowCrossIndex < 0) {
                x += chartView.barSpace
                continue
            } else if (lowCrossIndex >= xCross.size) {
                break
            }

            val beginV = xCross[lowCrossIndex]
            if (beginV.isNaN() || beginV.isInfinite()) {
                x += chartView.barSpace
                continue
            }

            val endV = yValue[lowCrossIndex]
            if (endV.isNaN() || endV.isInfinite()) {
                x += chartView.barSpace
                continue
            }

            var maxValue = maxV
            var minValue = minV
            var beginValue = beginV
            var endValue = endV
            // upMax and downMin are overwritten with log values below. These copies restore the
            // linear values afterwards, so the log is never applied twice.
            val prevUpMax = upMax
            val prevDownMin = downMin

            if (config.isLog) {
                beginValue = DChartUtil.getLog(beginValue)
                endValue = DChartUtil.getLog(endValue)

                upMax = DChartUtil.getLog(upMax)
                downMin = DChartUtil.getLog(downMin)
            }

            val beginY: Double
            val endY: Double
            val upMaxY: Double
            val downMinY: Double

            // Example: with max 100, scale 2 and top plus padding 10, the value 90 maps to y 30.
            // Reversed mode measures the same offset up from the bottom edge instead.
            if (config.isReverse) {
                val bottom = blockRect.bottom - block.paddingBottom
                endY = blockRect.bottom - block.paddingBottom - (maxValue - endValue) * minValue
                upMaxY = blockRect.bottom - block.paddingBottom - (maxValue - upMax) * minValue
                downMinY = blockRect.bottom - block.paddingBottom - (maxValue - downMin) * minValue
                beginY = bottom - (maxValue - beginValue) * minValue
            } else {
                beginY = blockRect.top + block.paddingTop + (maxValue - beginValue) * minValue
                endY = blockRect.top + block.paddingTop + (maxValue - endValue) * minValue
                upMaxY = (maxValue - upMax) * minValue + (blockRect.top + block.paddingTop)
                downMinY = (maxValue - downMin) * minValue + (blockRect.top + block.paddingTop)
            }

            // A reversal happens when the line breaks the previous low while rising or the previous high while falling
            var isReverse = false
            if (isUp && endValue < downMin) {
                isUp = false
                isReverse = true
            } else if (!isUp && endValue > upMax) {
                isReverse = true
                isUp = true
            }

            var viewCenterX = x.toFloat() + (chartView.barSpace / 2).toFloat()
            var viewBeginY = beginY.toFloat()
            var viewEndY = endY.toFloat()
            // A reversing column is split at the previous extreme. The part up to it keeps the old
            // colour and width, and the part past it uses the new ones.
            if (isReverse) {
                DChartUtil.drawLine(
                    _canvas,
                    PointF(x.toFloat(), viewBeginY),
                    PointF(viewCenterX, viewBeginY),
                    color,
                    lineWidth
                )

                val midValue = (beginValue + endValue) / 2
                val viewDivY: Float
                val viewUpDown: Boolean
                // viewUpDown tells whether the segment's midpoint already lies past the broken
                // extreme, which decides the style of the middle tick.
                if (endValue > beginValue) {
                    viewDivY = upMaxY.toFloat()
                    viewUpDown = midValue > upMax
                } else {
                    viewDivY = downMinY.toFloat()
                    viewUpDown = midValue <= downMin
                }

                // Vertical part up to the previous extreme, still in the old style
                DChartUtil.drawLine(
                    _canvas,
                    PointF(viewCenterX, viewBeginY),
                    PointF(viewCenterX, viewDivY),
                    color,
                    lineWidth
                )

                val viewMin = (viewBeginY + viewEndY) / 2
                if (!viewUpDown) {
                    DChartUtil.drawLine(
                        _canvas,
                        PointF(viewCenterX, viewMin),
                        PointF((x.toFloat() + chartView.barSpace).toFloat(), viewMin),
                        color,
                        lineWidth
                    )
                }

                if (isUp) {
                    // Rising lines are twice tailWidth wide in the up colour. Falling lines use
                    // tailWidth in the down colour.
                    lineWidth = (chartView.tailWidth * 2.0).toFloat()
                    color = DChartUtil.hexStringToColorInt(config.drawUpColors[0])
                } else {
                    lineWidth = chartView.tailWidth.toFloat()
                    color = DChartUtil.hexStringToColorInt(config.drawDnColors[0])
                }

                // Remaining vertical part beyond the previous extreme, in the new style
                DChartUtil.drawLine(
                    _canvas,
                    PointF(viewCenterX, viewEndY),
                    PointF(viewCenterX, viewDivY),
                    color,
                    lineWidth
                )
                if (viewUpDown) {
                    DChartUtil.drawLine(
                        _canvas,
                        PointF(viewCenterX, viewMin),
                        PointF((x.toFloat() + chartView.barSpace).toFloat(), viewMin),
                        color,
                        lineWidth
                    )
                }
                DChartUtil.drawLine(
                    _canvas,
                    PointF(viewCenterX, viewEndY),
                    PointF((x.toFloat() + chartView.barSpace).toFloat(), viewEndY),
                    color,
                    lineWidth
                )
            } else {
                // Without a reversal, the whole column takes the current style.
                if (isUp) {
                    lineWidth = (chartView.tailWidth * 2.0).toFloat()
                    color = DChartUtil.hexStringToColorInt(config.drawUpColors[0])
                } else {
                    lineWidth = chartView.tailWidth.toFloat()
                    color = DChartUtil.hexStringToColorInt(config.drawDnColors[0])
                }
                DChartUtil.drawLine(
                    _canvas,
                    PointF(x.toFloat(), viewBeginY),
                    PointF(viewCenterX, viewBeginY),
                    color,
                    lineWidth
                )
                DChartUtil.drawLine(
                    _canvas,
                    PointF(viewCenterX, viewBeginY),
                    PointF(viewCenterX, viewEndY),
                    color,
                    lineWidth
                )
                val viewMin = (viewBeginY + viewEndY) / 2
                DChartUtil.drawLine(
                    _canvas,
                    PointF(viewCenterX, viewMin),
                    PointF((chartView.barSpace + x.toFloat()).toFloat(), viewMin),
                    color,
                    lineWidth
                )
                DChartUtil.drawLine(
                    _canvas,
                    PointF(viewCenterX, viewEndY),
                    PointF((x.toFloat() + chartView.barSpace).toFloat(), viewEndY),
                    color,
                    lineWidth
                )
            }

            // Restores the linear extremes, then records this segment's raw end as the next high
            // or low; an equal begin and end counts as a low.
            upMax = prevUpMax
            downMin = prevDownMin
            if (endValue > beginValue) {
                upMax = endV
            } else {
                downMin = endV
            }
            x += chartView.barSpace
        }
    }

}
