/*
 * Builds a candle chart with a net of moving average lines behind it. The build method creates one
 * candle draw followed by netCount line draws, and formulate fills each line with a moving average
 * of increasing period. The draw method paints the lines first and the candle last, so candles
 * stay on top. Variables 0, 1 and 2 give the starting period, the period step and the line count.
 */
package com.obvatro.heromts.chart.graph.type.chart

import android.graphics.Canvas
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.draw.DCandleDraw
import com.obvatro.heromts.chart.graph.draw.DDraw
import com.obvatro.heromts.chart.graph.draw.DLineDraw
import com.obvatro.heromts.chart.util.DChartUtil
import kotlin.math.max

class DCandleNetGraph(_chartView: DMTSChartView, _block: DBlock) : DCandleGraph(_chartView, _block) {
    private val netColors = arrayOf(
        arrayListOf("#4c4c4c"),
        arrayListOf("#949494"),
        arrayListOf("#b4b4b4"),
        arrayListOf("#d2d2d2")
    )

    override fun build() {
        val block = block ?: return

        draws.clear()
        drawTitles.clear()

        //candle
        val colors = arrayListOf(config.drawColors[0], config.drawUpColors[0], config.drawDnColors[0])
        drawTitles.add("candle")
        val candleDraw: DDraw = DCandleDraw(chartView, block, this, "")
        candleDraw.colors = colors
        addDraw(candleDraw)
        //net
        val startPeriod = getVariableValue(0).toInt()
        val periodGap = getVariableValue(1).toInt()
        val netCount = getVariableValue(2).toInt()
        val lineWidth = config.lineWidths[0]
        // Lines are shaded in groups: with 8 lines and 4 colors, each color covers 2 lines; with
        // 10 lines, the groups of 2 wrap back to the first color at index 8.
        val netColorChangeCount = max(1, netCount / netColors.size)
        for(idx in 0 until netCount) {
            val colors2: ArrayList<String>
            val title: String = title + "_" + (startPeriod + idx * periodGap) + ")"
            drawTitles.add(title)
            if(config.isCustomNetColor) {
                colors2 = arrayListOf(config.drawColors[0])
            }
            else {
                colors2 = netColors[(idx / netColorChangeCount) % netColors.size]
            }
            val lineDraw: DDraw = DLineDraw(chartView, block, this, title)
            lineDraw.lineWidth = lineWidth
            lineDraw.colors = colors2
            addDraw(lineDraw)
        }
    }

    override fun formulate() {
        var lineCount = getVariableValue(0).toInt()
        val interval = getVariableValue(1).toInt()
        // Draw 0 is the candle, so lines start at index 1; periods run start, start plus step and
        // so on, for example 5, 10, 15 for start 5 and step 5.
        for(i in 1 until draws.size) {
            setIndicatorData(i, getChartMovingAverage(0, 0, lineCount))
            lineCount += interval
        }
    }

    override fun draw(_canvas: Canvas) {
        val block = block ?: return

        val maxMinVertUnit = DChartUtil.getMaxMinVertUnit(this, block)
        // Every draw gets the same max, min and vertical unit, so lines and candles share one
        // scale.
        for(i in 1 until draws.size) {
            draws[i].maxValue = maxMinVertUnit.first
            draws[i].minValue = maxMinVertUnit.second
            draws[i].vertUnit = maxMinVertUnit.third
            draws[i].draw(_canvas)
        }
        draws[0].maxValue = maxMinVertUnit.first
        draws[0].minValue = maxMinVertUnit.second
        draws[0].vertUnit = maxMinVertUnit.third
        draws[0].draw(_canvas)
    }
}
