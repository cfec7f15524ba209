/*
 * Draws one filled bar for each visible data point of a graph's series inside its block, colouring
 * each bar by a comparison chosen through lineCompMethod. Corner radii come from
 * semicolon-separated config strings scaled by display density. They are parsed in init and again
 * after each applyDensity. draw walks the visible window from left to right, advancing x by one
 * bar slot per index. It records each bar's rectangle in shapeBounds for the annotations drawn
 * after the loop.
 */
package com.obvatro.heromts.chart.graph.draw

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph
import com.obvatro.heromts.chart.util.DChartUtil

import kotlin.math.max
import kotlin.math.min

class DBarDraw(_chartView: DMTSChartView, _block: DBlock, _graph: DGraph, _dataName: String) : DDraw(_chartView, _block, _graph, _dataName) {
    /**
     * Per-corner radii in pixels for up bars; when the array is empty, up bars are plain
     * rectangles. dnCornerRadius does the same for down bars.
     */
    private var upCornerRadius: Array<Float> = emptyArray()
    private var dnCornerRadius: Array<Float> = emptyArray()

    init {
        updateCornerRadius()
    }

    override fun applyDensity() {
        super.applyDensity()
        updateCornerRadius()
    }

    /**
     * Each semicolon-separated entry is parsed as a float, unparseable entries count as 0, and
     * every entry is scaled by density, so "4;4;0;0" at density 2 gives [8, 8, 0, 0]. An empty
     * config string keeps the current array instead of clearing it.
     */
    fun updateCornerRadius() {
        val g = graph ?: return

        if (g.config.barUpCornerRadius.isNotEmpty()) {
            upCornerRadius = g.config.barUpCornerRadius.split(";").map {
                val value = it.toFloatOrNull() ?: 0f
                value * DChartUtil.getDisplayDensity()
            }.toTypedArray()
        }

        if (g.config.barDnCornerRadius.isNotEmpty()) {
            dnCornerRadius = g.config.barDnCornerRadius.split(";").map {
                val value = it.toFloatOrNull() ?: 0f
                value * DChartUtil.getDisplayDensity()
            }.toTypedArray()
        }
    }

    override fun draw(_canvas: Canvas) {
        val blk = block ?: return
        val graph = graph ?: return

        if (isVisible.not()) return

        val data = graph.getIndicatorData(graph.getDataName(dataName)) ?: return
        val blkRect = blk.rect
        var x = graph.getXpOrg()

        // One slot per visible bar; slots for skipped indices stay empty RectFs.
        shapeBounds = Array(chartView.drawDataCount) { RectF() }

        val canvas = _canvas

        for (ix in 0 until chartView.drawDataCount) {
            val index = chartView.drawDataIndex + ix
            // Indices before the data start still advance x, so later bars stay in their own
            // slots.
            if (index < 0) {
                x += chartView.barSpace
                continue
            }
            if (index >= data.size) {
                break
            }

            var barSpace = chartView.barSpace
            var barWidth = chartView.barWidth
            // With candle volume shown, each bar may have its own slot width, and the bar fills
            // that slot minus two tail widths.
            if (chartView.isShownCandleVolume && index < chartView.barSpaceArray.size) {
                barSpace = chartView.getBarSpace(index)
                barWidth = barSpace - chartView.tailWidth * 2
            }

            var v = data[index]
            // Non-finite values leave a gap but keep x moving.
            if (v.isNaN() || v.isInfinite()) {
                x += barSpace
                continue
            }

            if (graph.config.isLog) v = DChartUtil.getLog(v)

            var chartSign = DChartUtil.ChartSign.EQUAL
            // The sign is only computed when there is more than one colour and a nonzero method;
            // otherwise it stays EQUAL. Ties count as UP in every comparison method.
            if (colors.size > 1 && lineCompMethod != 0) {
                if (lineCompMethod == 7) {
                    val eles = chartView.getChartData(graph.dataCode)
                    if (eles != null) {
                        chartSign = DChartUtil.getCandleSign(eles, index)
                    }
                } else if (lineCompMethod == 2) {
                    chartSign = DChartUtil.ChartSign.DOWN
                    if (index in 1 until data.size) {
                        var prev = data[index - 1]
                        if (graph.config.isLog) prev = DChartUtil.getLog(prev)
                        if (v >= prev) {
                            chartSign = DChartUtil.ChartSign.UP
                        }
                    }
                } else if (lineCompMethod == 3) {
                    // Methods 3, 4 and 6 compare close, high, or value per volume against the
                    // previous element; without a previous element the bar is DOWN.
                    chartSign = DChartUtil.ChartSign.DOWN
                    val eles = chartView.getChartData(graph.dataCode)
                    if (eles != null) {
                        if (index in 1 until eles.size) {
                            if (eles[index].closePrice >= eles[index - 1].closePrice) {
                                chartSign = DChartUtil.ChartSign.UP
                            }
                        }
                    }
                } else if (lineCompMethod == 4) {
                    chartSign = DChartUtil.ChartSign.DOWN
                    val eles = chartView.getChartData(graph.dataCode)
                    if (eles != null) {
                        if (index in 1 until eles.size) {
                            if (eles[index].highPrice >= eles[index - 1].highPrice) {
                                chartSign = DChartUtil.ChartSign.UP
                            }
                        }
                    }
                } else if (lineCompMethod == 5) {
                    // Compares the element's own close with its open.
                    val eles = chartView.getChartData(graph.dataCode)
                    if (eles != null) {
                        val cp = eles[index].openPrice
                        chartSign = if (eles[index].closePrice >= cp) {
                            DChartUtil.ChartSign.UP
                        } else {
                            DChartUtil.ChartSign.DOWN
                        }
                    }
                } else if (lineCompMethod == 6) {
                    val eles = chartView.getChartData(graph.dataCode)
                    if (eles != null) {
                        chartSign = DChartUtil.ChartSign.DOWN
                        if (index in 1 until eles.size) {
                            if (eles[index].value / eles[index].volume >= eles[index - 1].value / eles[index - 1].volume) {
                                chartSign = DChartUtil.ChartSign.UP
                            }
                        }
                    }
                } else if (lineCompMethod == 1) {
                    if (v >= 0.0) {
                        chartSign = DChartUtil.ChartSign.UP
                    } else {
                        chartSign = DChartUtil.ChartSign.DOWN
                    }
                }
            }

            // UP uses colors[1], DOWN uses colors[2] when present, and anything else uses colors[0].
            val color = if (lineCompMethod == 7) graph.getCandleColor(chartSign)
                        else if (chartSign == DChartUtil.ChartSign.UP) DChartUtil.hexStringToColorInt(colors[1])
                        else if (chartSign == DChartUtil.ChartSign.DOWN && colors.size > 2) DChartUtil.hexStringToColorInt(colors[2])
                        else DChartUtil.hexStringToColorInt(colors[0])
            // h is the value distance from the top of the scale, so py lands where v sits.
            val h = maxValue - v
            var barHeight = (v * vertUnit)
            // Keeps every bar at least the minimum line width tall. With a minimum of 1, a scaled
            // height of 5 stays 5, 0.2 becomes -1, -0.2 also becomes -1, and -3 stays -3.
            barHeight = if (v > 0.0) {
                val clamped = max(barHeight, DChartUtil.getMinimumLineWidth())
                if (clamped <= DChartUtil.getMinimumLineWidth()) -DChartUtil.getMinimumLineWidth()
                else clamped
            } else {
                min(barHeight, -DChartUtil.getMinimumLineWidth())
            }
            var py = blkRect.top + (h * vertUnit) + blk.paddingTop

            // Reversed graphs start every bar at the top padding edge of the block.
            if (graph.config.isReverse) {
                py = blkRect.top + blk.paddingTop.toDouble()
            }

            // A zero scale pins bars to the block's vertical middle, ignoring padding.
            if (vertUnit == 0.0) {
                py = blk.rect.top + blk.rect.height() / 2.0
            }

            // Centres the bar in its slot: a slot of 10 with a width of 6 puts left at x+2.
            val left = ((barSpace - barWidth) / 2 + x).toFloat()
            val top = py.toFloat()
            val elementRect = RectF(
                left, top, (left + barWidth).toFloat(), (top + barHeight).toFloat()
            )
            if (graph.config.annotation && ix < shapeBounds.size) {
                shapeBounds[ix] = elementRect
            }

            paint.color = color
            paint.style = Paint.Style.FILL
            // Rounded paths are used only when the sign matches a non-empty radius array, so EQUAL
            // bars are always plain rectangles.
            if (chartSign == DChartUtil.ChartSign.UP && upCornerRadius.isNotEmpty()) {
                val path = DChartUtil.getRoundedBarPath(elementRect, upCornerRadius)
                canvas.drawPath(path, paint)
            }  else if (chartSign == DChartUtil.ChartSign.DOWN &&  dnCornerRadius.isNotEmpty()) {
                val path = DChartUtil.getRoundedBarPath(elementRect, dnCornerRadius)
                canvas.drawPath(path, paint)
            } else {
                canvas.drawRect(elementRect, paint)
            }
            x += barSpace
        }
        // Annotations receive the whole series together with the recorded bar bounds.
        if (graph.config.annotation) {
            graph.drawAnnotation(canvas, data, shapeBounds, graph.config.annotationClipToShape)
        }
    }
}
