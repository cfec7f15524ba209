/*
 * Plots one filled bar per data point, coloured by a sign that comes with each item. formulate
 * reads extra data into two indicator series: values in slot 0 and colour signs in slot 1. The
 * min/max methods scan slot 0 to set the scale. draw then lays out one rectangle per visible index
 * and picks a colour from the bar draw that build added.
 */
package com.obvatro.heromts.chart.graph.type.extra

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.data.DChartDataManager
import com.obvatro.heromts.chart.graph.draw.DBarDraw
import com.obvatro.heromts.chart.graph.draw.DDraw
import com.obvatro.heromts.chart.util.DChartUtil

class DStockProfitRateComparisonGraph(_chartView: DMTSChartView, _block: DBlock) : DDataLineGraph(_chartView, _block) {

    override fun build() {
        val blk = getBlock() ?: return
        getDraws().clear()
        val draw: DDraw = DBarDraw(getChartView(), blk, this, getConfig().dataCode)
        if (getConfig().drawColors.size > 0) {
            // Colours are ordered neutral, up, down, and draw uses them in that order by sign.
            // When drawColors is not empty, index 0 of drawUpColors and drawDnColors is read as
            // well.
            val colors = arrayListOf(getConfig().drawColors[0], getConfig().drawUpColors[0], getConfig().drawDnColors[0])
            draw.colors = colors
        }
        if (getConfig().lineCompMethods.size > 0) draw.lineCompMethod = getConfig().lineCompMethods[0]
        if (getConfig().lineWidths.size > 0) draw.lineWidth = getConfig().lineWidths[0]
        if (getConfig().lineStyles.size > 0) draw.lineStyle = getConfig().lineStyles[0]
        addDraw(draw)
    }

    override fun formulate() {
        val dataCode = dataCode
        val dataType = getConfig().dataType

        val extraData: ArrayList<DChartDataManager.ExtraData>? = getChartView().dataManager.getExtraData(dataCode, dataType)

        // With no extra data, the indicator series keep whatever they held before.
        if (extraData == null) return

        val array = ArrayList<Double>()
        // color sign per item: 1.0 for "red", -1.0 for "blue", 0.0 otherwise
        val colorInfoArray = ArrayList<Double>()
        for (i in extraData.indices) {
            // Text that does not parse becomes 0.0 rather than NaN, so the item still gets a bar.
            array.add(extraData[i].value3.toDoubleOrNull() ?: 0.0)

            val colorType = extraData[i].value4
            if (colorType.equals("red", true))
                colorInfoArray.add(1.0)
            else if (colorType.equals("blue", true))
                colorInfoArray.add(-1.0)
            else
                colorInfoArray.add(0.0)

        }
        setIndicatorData(0, array)
        setIndicatorData(1, colorInfoArray)
    }

    override fun makeScreenMinMax() {
        val data = getIndicatorData(0) ?: return

        // Starting at the infinities lets the first finite value become both max and min. If every
        // visible value is skipped, both stay infinite.
        super.setMaxValue(Double.NEGATIVE_INFINITY)
        super.setMinValue(Double.POSITIVE_INFINITY)
        for (i in 0 until getChartView().drawDataCount) {
            val dataIndex = getChartView().drawDataIndex + i
            if (dataIndex < 0) continue
            if (dataIndex >= data.size) break
            if (data[dataIndex].isNaN()) continue
            if (data[dataIndex].isInfinite()) continue

            setMaxValue(Math.max(data[dataIndex], getMaxValue()))
            setMinValue(Math.min(data[dataIndex], getMinValue()))
        }
        // An all-zero range would leave no height to scale, so it becomes 0 to 1.
        if (getMaxValue() == 0.0 && getMinValue() == 0.0) {
            setMaxValue(1.0)
        }
    }

    /**
     * Same scan as makeScreenMinMax, but over the whole series and without the all-zero
     * adjustment.
     */
    override fun makeDataMinMax() {
        val data = getIndicatorData(0) ?: return

        super.setMaxValue(Double.NEGATIVE_INFINITY)
        super.setMinValue(Double.POSITIVE_INFINITY)
        for (i in 0 until data.size) {
            if (data[i].isNaN()) continue
            if (data[i].isInfinite()) continue

            setMaxValue(Math.max(data[i], getMaxValue()))
            setMinValue(Math.min(data[i], getMinValue()))
        }
    }

    override fun makeMinMax() {
        super.makeMinMax()

        // Bars grow from zero, so an all-positive range is extended down to it; for example, 3 to
        // 8 becomes 0 to 8. The vertical unit is recomputed afterwards so it matches the widened
        // range.
        if (getMinValue() > 0) {
            setMinValue(0.0)
        }

        makeVertUnit()
    }

    override fun draw(_canvas: Canvas) {
        val blk = getBlock() ?: return
        val data = getIndicatorData(0) ?: return
        val colorArray = getIndicatorData(1) ?: return

        for (draw in getDraws()) {
            // The first hidden draw ends drawing for all later draws as well.
            if (!draw.isVisible) break

            val blkRect = blk.rect
            var cx = getChartView().xpOrg
            val valueList = DChartUtil.getMaxMinVertUnit(this, blk)
            // y is the top of the scale; a value sits (y - value) * scale pixels below the padded
            // top.
            val y = valueList.first

            val scale = valueList.third
            for (k in 0 until getChartView().drawDataCount) {
                var dataIndex = getChartView().drawDataIndex + k
                // Indices before the data still take up a slot, so later bars stay aligned.
                if (dataIndex < 0) {
                    cx += getChartView().barSpace
                    continue
                }
                if (dataIndex >= data.size) break
                var space = getChartView().barSpace
                var width = getChartView().barWidth
                // When candle volume is shown, each index has its own spacing, and the bar is that
                // spacing minus two tail widths.
                if (getChartView().isShownCandleVolume && dataIndex < getChartView().barSpaceArray.size) {
                    space = getChartView().getBarSpace(dataIndex)
                    width = space - getChartView().tailWidth * 2
                }

                val point = data[dataIndex]
                if (point.isNaN()) { cx += space; continue }
                if (point.isInfinite()) { cx += space; continue }

                    var dp = point
                    if (getConfig().isLog) dp = DChartUtil.getLog(dp)


                    val ypOff = (y - dp) * scale
                    // bars never get thinner than the minimum line width
                    var ypHgt: Double
                    // Bars run from the value to zero. With max 10, value 4 and scale 2, the top
                    // is at 12 and the height is 8, ending at 20 where zero sits; a negative value
                    // gets a negative height reaching up to that line. Heights too small either
                    // way become -minimumLineWidth, drawn upward from the value.
                    if (dp > 0) {
                        ypHgt = dp * scale

                        if (ypHgt > DChartUtil.minimumLineWidth) {
                        } else {
                            ypHgt = -DChartUtil.minimumLineWidth
                        }
                    } else {
                        ypHgt = dp * scale
                        if (ypHgt < -DChartUtil.minimumLineWidth) {
                        } else {
                            ypHgt = -DChartUtil.minimumLineWidth
                        }
                    }


                    // With isReverse, every bar starts at the padded top instead of at its value's
                    // position.
                    val ypStart = if (getConfig().isReverse) blkRect.top + blk.paddingTop
                    else blkRect.top + blk.paddingTop + ypOff

                    // The bar is centred in its slot, leaving (space - width)/2 on each side.
                    val left = (cx + (space - width)/2).toFloat()
                    val top = ypStart.toFloat()
                    val rect = RectF(left, top, (left + width).toFloat(), (top + ypHgt).toFloat())
                    val color = colorArray[dataIndex]
                    // A NaN or infinite sign paints black; otherwise positive signs use colour 1,
                    // negative signs colour 2 and zero colour 0.
                    val paintColor = if(color.isNaN() || color.isInfinite()) Color.BLACK
                    else {
                        if (color > 0) {
                            DChartUtil.hexStringToColorInt(draw.colors[1])
                        } else if (color < 0) {
                            DChartUtil.hexStringToColorInt(draw.colors[2])
                        } else
                            DChartUtil.hexStringToColorInt(draw.colors[0])

                    }
                    getPaint().color = paintColor
                    getPaint().style = Paint.Style.FILL
                    _canvas.drawRect(rect, getPaint())
                cx += space
            }
        }
    }
}
