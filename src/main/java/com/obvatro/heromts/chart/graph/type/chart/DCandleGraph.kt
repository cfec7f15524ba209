/*
 * Provides the candle graph base. Its build registers a single DCandleDraw, and two range methods
 * compute maxValue and minValue, one over the visible window and one over all data. Subclasses
 * reuse these ranges while replacing build or draw.
 */
package com.obvatro.heromts.chart.graph.type.chart

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph
import com.obvatro.heromts.chart.graph.draw.DCandleDraw
import kotlin.math.max
import kotlin.math.min

open class DCandleGraph(_chartView: DMTSChartView, _block: DBlock): DGraph(_chartView, _block) {
    override fun build() {
        val block = block ?: return

        draws.clear()
        addDraw(DCandleDraw(chartView, block, this, ""))
    }

    override fun makeScreenMinMax() {
        val chartData = chartData ?: return

        // Starts from opposite infinities so the first valid price sets both bounds; if no entry
        // is valid, both bounds stay infinite.
        maxValue = Double.NEGATIVE_INFINITY
        minValue = Double.POSITIVE_INFINITY
        for(i in 0 until chartView.drawDataCount) {
            val dataIndex = chartView.drawDataIndex + i
            // Indices before the data start are skipped, and the loop ends at the first index past
            // the data.
            if(dataIndex < 0) {
                continue
            }
            if(dataIndex >= chartData.size) {
                break
            }
            // A low is only taken when its high is valid too: an entry with a NaN high and a low
            // of 5 leaves minValue untouched.
            if(chartData[dataIndex].highPrice.isNaN() == false && chartData[dataIndex].highPrice.isInfinite() == false) {
                maxValue = max(chartData[dataIndex].highPrice, maxValue)
                if(chartData[dataIndex].lowPrice.isNaN() == false && chartData[dataIndex].lowPrice.isInfinite() == false) {
                    minValue = min(chartData[dataIndex].lowPrice, minValue)
                }
            }
        }
        // The second pass folds close prices into both bounds, so a valid close widens the range
        // even where a high or low was rejected.
        for(i in 0 until chartView.drawDataCount) {
            val dataIndex = chartView.drawDataIndex + i
            if(dataIndex < 0) {
                continue
            }
            if(dataIndex >= chartData.size) {
                break
            }
            if(chartData[dataIndex].closePrice.isNaN() == false && chartData[dataIndex].closePrice.isInfinite() == false) {
                maxValue = max(chartData[dataIndex].closePrice, maxValue)
                minValue = min(chartData[dataIndex].closePrice, minValue)
            }
        }
    }

    /**
     * Runs the same two passes as makeScreenMinMax, but over every entry regardless of the visible
     * window.
     */
    override fun makeDataMinMax() {
        val chartData = chartData ?: return

        maxValue = Double.NEGATIVE_INFINITY
        minValue = Double.POSITIVE_INFINITY
        for(i in 0 until chartData.size) {
            if(chartData[i].highPrice.isNaN() == false && chartData[i].highPrice.isInfinite() == false) {
                maxValue = max(chartData[i].highPrice, maxValue)
                if(chartData[i].lowPrice.isNaN() == false && chartData[i].lowPrice.isInfinite() == false) {
                    minValue = min(chartData[i].lowPrice, minValue)
                }
            }
        }
        for(i in 0 until chartData.size) {
            if(chartData[i].closePrice.isNaN() == false && chartData[i].closePrice.isInfinite() == false) {
                maxValue = max(chartData[i].closePrice, maxValue)
                minValue = min(chartData[i].closePrice, minValue)
            }
        }
    }
}
