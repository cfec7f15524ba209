/*
 * Fills the band between each visible bar's high and low as one polygon, then calls super.draw to
 * paint the candles over it. draw turns each bar's high and low into screen points at a shared x
 * and collects the highs and the lows in separate lists. It then traces the shared path along the
 * highs left to right and back along the lows right to left, closing it into one outline. The fill
 * uses the first configured draw color.
 */
package com.obvatro.heromts.chart.graph.type.chart

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.util.DChartUtil

open class DFlowGraph(_chartView: DMTSChartView, _block: DBlock) : DCandleGraph(_chartView, _block) {


    /**
     * Only draws is cleared; the band is recomputed on every draw.
     */
    override fun build() {
        draws.clear()
    }

    override fun draw(_canvas: Canvas) {
        block?.let { block ->
            chartData?.let { chartData ->
                var rect = block.rect
                // Points sit half a bar width right of each slot's start, and x advances by
                // barSpace per slot.
                var xpOrg = chartView.xpOrg + chartView.barWidth / 2
                // 지표그래프 영역 세로축 기준 max, min, unit값 구함
                var maxMinVertUnit = DChartUtil.getMaxMinVertUnit(this, block)
                var dMax: Double = maxMinVertUnit.first
                var dUnit: Double = maxMinVertUnit.third

                val pointFHighs = mutableListOf<PointF>()
                val pointFLows = mutableListOf<PointF>()

                for (iIndex in 0 until chartView.drawDataCount) {
                    val index = chartView.drawDataIndex + iIndex
                    if (index < 0) {
                        xpOrg += chartView.barSpace
                    } else if (index >= chartData.size) {
                        break
                    } else {
                        var highValue = chartData[index].highPrice
                        var lowValue = chartData[index].lowPrice
                        // A bar with a non-finite high or low adds no point, so the band joins its
                        // neighbors with a straight edge.
                        if (highValue.isNaN() || highValue.isInfinite()) {
                            xpOrg += chartView.barSpace
                            continue
                        }
                        if (lowValue.isNaN() || lowValue.isInfinite()) {
                            xpOrg += chartView.barSpace
                            continue
                        }
                        if (config.isLog) {
                            highValue = DChartUtil.getLog(highValue)
                            lowValue = DChartUtil.getLog(lowValue)
                        }
                        // 최고, 최저가 Top, Bottom 위치 계산
                        var high = (dMax - highValue) * dUnit
                        var low = (dMax - lowValue) * dUnit

                        // 계산 위치값에 따른 그릴 위치로 변환
                        var top: Double
                        var bottom: Double
                        // Reverse mode measures the offsets upward from the bottom padding
                        // instead.
                        if (config.isReverse) {
                            top = rect.bottom - block.paddingBottom - high
                            bottom = rect.bottom - block.paddingBottom - low
                        } else {
                            top = rect.top + block.paddingTop + high
                            bottom = rect.top + block.paddingTop + low
                        }


                        pointFHighs.add(PointF(xpOrg.toFloat(), top.toFloat()))
                        pointFLows.add(PointF(xpOrg.toFloat(), bottom.toFloat()))

                        xpOrg += chartView.barSpace
                    }
                }

                // With no valid bars, both lists are empty and the path stays empty.
                path.reset()
                var isFirst = true
                // The first high starts the outline with moveTo; each later high extends it with
                // lineTo.
                for (i in pointFHighs.indices) {
                    if (isFirst) {
                        path.moveTo(pointFHighs[i].x, pointFHighs[i].y)
                        isFirst = false
                    } else {
                        path.lineTo(pointFHighs[i].x, pointFHighs[i].y)
                    }
                }
                // Lows are added in reverse: highs h0, h1, h2 are followed by l2, l1, l0, and
                // close joins l0 back to h0.
                for (i in (pointFLows.size - 1) downTo 0) {
                    path.lineTo(pointFLows[i].x, pointFLows[i].y)
                }
                path.close()

                paint.style = Paint.Style.FILL
                // Requires drawColors to hold at least one entry.
                paint.color = DChartUtil.hexStringToColorInt(config.drawColors[0])
                _canvas.drawPath(path, paint)
                // The band is drawn first so the candles from super.draw appear on top of it.
                super.draw(_canvas)
            }
        }
    }
}
