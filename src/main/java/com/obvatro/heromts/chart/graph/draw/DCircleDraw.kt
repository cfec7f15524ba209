/*
 * Draws a filled dot for each visible bar at the value of one indicator series, and colours it by
 * comparing that value with the midpoint of the bar's high and low prices. draw walks the visible
 * window, starting at chartView.drawDataIndex for drawDataCount bars, and moves an x cursor right
 * from the graph origin by each bar's width. Vertical placement uses maxValue and vertUnit
 * inherited from DDraw, which are NaN until assigned, so they must be set before drawing.
 */
package com.obvatro.heromts.chart.graph.draw

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.data.DChartDataManager
import com.obvatro.heromts.chart.graph.DGraph
import com.obvatro.heromts.chart.util.DChartUtil

class DCircleDraw(_chartView: DMTSChartView, _block: DBlock, _graph: DGraph, _dataName: String) : DDraw(_chartView, _block, _graph, _dataName) {
    override fun draw(_canvas: Canvas) {
        // Without a block there is no rect to draw into, so nothing is drawn.
        val block = block ?: return
        val graph = graph
        if (isVisible && graph != null) {
            val chartData = graph.chartData
            if (chartData != null) {
                val indiData = graph.getIndicatorData(graph.getDataName(dataName))
                if (indiData != null) {
                    val rect = block.rect
                    // This is the running left edge of the current bar, and the dot is centred
                    // halfway across that bar.
                    var tempLeft = graph.getXpOrg()

                    // The dot grows with lineWidth: the rect below extends radius/2 on each side,
                    // so with lineWidth 1 the dot spans applyDensity(2) pixels.
                    val radius = DChartUtil.applyDensity(lineWidth + 1)

                    for (i in 0 until chartView.drawDataCount) {
                        val indexOfData = i + chartView.drawDataIndex
                        // Indices before the data start still take up horizontal space, which
                        // keeps later dots aligned with their bars.
                        if (indexOfData < 0) {
                            tempLeft += chartView.barSpace
                            continue
                        } else if (indexOfData >= indiData.size || indexOfData >= chartData.size) {
                            break
                        }

                        val curBarSpace: Double = chartView.getBarSpace(indexOfData).toDouble()
                        val iData: DChartDataManager.ChartData = chartData[indexOfData]

                        var value = indiData[indexOfData]

                        // A NaN or infinite value leaves a gap, but x still advances.
                        if (value.isNaN() || value.isInfinite()) {
                            tempLeft += curBarSpace
                            continue
                        }

                        if (graph.config.isLog) value = DChartUtil.getLog(value)

                        var centerY: Double
                        val centerX: Double = tempLeft + curBarSpace / 2
                        if (graph.config.isReverse) {
                            // y is measured from the bottom padding edge when the axis is reversed
                            // and from the top otherwise. For example, with maxValue 100, value 80
                            // and vertUnit 2, the dot sits 40 px from that edge.
                            centerY = rect.bottom - block.paddingBottom - (maxValue - value) * vertUnit
                        } else {
                            centerY = rect.top + block.paddingTop + (maxValue - value) * vertUnit
                        }

                        val circleRect = RectF(
                            (centerX - radius / 2).toFloat(),
                            (centerY - radius / 2).toFloat(),
                            (centerX + radius / 2).toFloat(),
                            (centerY + radius / 2).toFloat()
                        )

                        // This is the midpoint of the bar, e.g. high 110 and low 90 give 100. In
                        // log mode it is logged like the value, so both sides of the comparison
                        // share one scale.
                        var tempCompValue: Double = (iData.highPrice + iData.lowPrice) / 2
                        if (graph.config.isLog) tempCompValue = DChartUtil.getLog(tempCompValue)

                        // With three or more colours, black in both slots 1 and 2 selects
                        // single-colour mode with colors[0]. Otherwise a value below the midpoint
                        // uses colors[1] and one at or above uses colors[2]. With fewer colours,
                        // the dot is red at or above the midpoint and blue below it.
                        val circleColor = if (colors.size >= 3) {
                            if ((colors[1] == "#000000" && colors[2] == "#000000")) {
                                DChartUtil.hexStringToColorInt(colors[0])
                            } else if (value < tempCompValue) {
                                DChartUtil.hexStringToColorInt(colors[1])
                            } else {
                                DChartUtil.hexStringToColorInt(colors[2])
                            }
                        } else {
                            if (value >= tempCompValue) Color.RED else Color.BLUE
                        }
                        DChartUtil.drawFillCircle(_canvas, circleRect, circleColor)

                        tempLeft += curBarSpace
                    }
                }
            }
        }
    }
}
