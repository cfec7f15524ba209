/*
 * Draws each visible slot as a step line running from indicator series 2 to series 3. A horizontal
 * run at the first value spans half a bar, a vertical join sits at the bar centre, and a second
 * horizontal run at the other value spans the rest. drawXp advances by barSpace for every slot,
 * including blank and skipped ones, so the steps stay aligned with the chart's bar positions. The
 * vertical maximum and unit come from DChartUtil.getMaxMinVertUnit for this block.
 */
package com.obvatro.heromts.chart.graph.type.specialChart

import android.graphics.Canvas
import android.graphics.PointF

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.util.DChartUtil

open class DSwingGraph(_chartView: DMTSChartView, _block: DBlock) : DKagiGraph(_chartView, _block) {
    override fun draw(_canvas: Canvas) {
        val block = block ?: return
        val dataB1 = getIndicatorData(2) ?: return
        val dataB2 = getIndicatorData(3) ?: return

        val xpOrg = chartView.xpOrg
        val (maxV, _, vertUnit) = DChartUtil.getMaxMinVertUnit(this, block)
        var drawXp = xpOrg

        (0 until chartView.drawDataCount).forEach {
            val index = chartView.drawDataIndex + it

            when {
                // Slots before the data start draw nothing but still use up their bar width.
                index < 0 -> {
                    val incoming = chartView.barSpace // 더미 데이터
                    drawXp += incoming
                }
                // Because forEach is inline, this return leaves draw entirely, which ends the
                // drawing after the last data row.
                index >= dataB1.size -> return
                else -> {
                    val value1 = dataB1[index]

                    if (value1.isNaN() || value1.isInfinite() || dataB2[index].let { v -> v.isNaN() || v.isInfinite() }) {
                        drawXp += chartView.barSpace //스킵
                    } else {
                        val value2 = dataB2[index]
                        // Map keys 2 and 3 mirror the indicator series numbers. In log mode both
                        // values pass through getLog before they are mapped.
                        val (v1, v2) = mutableMapOf<Int, Double>().let {
                            if (config.isLog) {
                                it[2] = DChartUtil.getLog(value1)
                                it[3] = DChartUtil.getLog(value2)
                            } else {
                                it[2] = value1
                                it[3] = value2
                            }

                            Pair(it[2]!!, it[3]!!)
                        }

                        val (ypValue1, ypValue2) = mutableMapOf<Int, Double>().let {
                            if (config.isReverse) {
                                // Reversed mode measures the distance from the maximum upward from
                                // the block's bottom edge, which flips the chart vertically.
                                it[2] = block.rect.bottom - block.paddingBottom - ((maxV - v1) * vertUnit)
                                it[3] = block.rect.bottom - block.paddingBottom - ((maxV - v2) * vertUnit)
                            } else {
                                it[2] = ((maxV - v1) * vertUnit) + (block.rect.top + block.paddingTop)
                                it[3] = ((maxV - v2) * vertUnit) + (block.rect.top + block.paddingTop)
                            }

                            Pair(it[2]!!, it[3]!!)
                        }
                        // When value1 is below value2, the first up colour is used; otherwise,
                        // including equal values, the first down colour is used.
                        val color = (
                            if (value1 < value2) DChartUtil.hexStringToColorInt(config.drawUpColors[0])
                            else DChartUtil.hexStringToColorInt(config.drawDnColors[0])
                        )
                        val p1 = PointF(drawXp.toFloat(), ypValue1.toFloat())
                        val p2 = PointF((drawXp + (chartView.barSpace / 2)).toFloat(), ypValue1.toFloat())
                        val p3 = PointF((drawXp + (chartView.barSpace / 2)).toFloat(), ypValue2.toFloat())
                        val p4 = PointF((drawXp + chartView.barSpace).toFloat(), ypValue2.toFloat())

                        DChartUtil.drawLine(_canvas, p1, p2, color, chartView.tailWidth.toFloat())
                        DChartUtil.drawLine(_canvas, p2, p3, color, chartView.tailWidth.toFloat())
                        DChartUtil.drawLine(_canvas, p3, p4, color, chartView.tailWidth.toFloat())

                        drawXp += chartView.barSpace
                    }
                }
            }
        }
    }
}
