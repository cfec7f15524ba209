/*
 * Draws a chart's background grid: evenly spaced vertical lines across the outer area, calendar
 * divider lines where neighbouring data dates fall in a different month, year or day, and
 * horizontal lines for each block. Every style value is read from config on each draw and
 * converted through DChartUtil, and a null dash pattern means a solid line. The vertical pass
 * reads the visible window (drawDataIndex, drawDataCount), bar spacing and data from
 * DMTSChartView. The horizontal pass places lines through the block's first graph, either at
 * computed values or at equal heights.
 */
package com.obvatro.heromts.chart.axis

import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.data.DChartDataManager
import com.obvatro.heromts.chart.graph.DGraph
import com.obvatro.heromts.chart.graph.type.market.DFinanceGraph
import com.obvatro.heromts.chart.graph.type.specialChart.DCounterClockGraph
import com.obvatro.heromts.chart.graph.type.specialChart.DScatterGraph
import com.obvatro.heromts.chart.util.DChartUtil

class DGridLine(_chartView: DMTSChartView) {
    //그리드 라인을 그릴 때 꼭 필요한 객체들이다.
    var chartView: DMTSChartView = _chartView
    var rect: RectF = RectF()
    /**
     * Styles are read from this object on every draw, so changes to it or a replacement object
     * take effect on the next draw.
     */
    var config: DGridLineConfig = DGridLineConfig()

    //X축 방향 그리드 라인을 그린다.
    fun drawVerticalGrid(_canvas: Canvas, _rect: RectF) {
        // The clip keeps every vertical line inside _rect, and restore must pair with this save so
        // that later drawing on the same canvas is not clipped.
        _canvas.save()
        _canvas.clipRect(_rect)
        drawVerticalGrid(_canvas)
        _canvas.restore()
    }

    //X축 방향 그리드 라인을 그릴 때 사용한다.
    private fun drawVerticalGrid(canvas: Canvas) {
        //좌표 세팅을 한다.
        val startX: Float = chartView.outerAreaRect.left
        val width: Float = chartView.outerAreaRect.width()
        // Lines run from y 0 to the chart view's full height, and the clip set by the public
        // overload trims them to the given rect.
        val bottom: Float = chartView.rect.height()
        // The width is split into count + 1 gaps so that neither edge gets a line. For example,
        // width 300 with count 3 gives space 75 and lines at startX + 75, 150 and 225. A count of
        // 0 leaves the loop empty.
        val space: Float = width / (config.xGridLineCount + 1).toFloat()

        //그리드 라인 개수만큼 가격대를 로컬변수에 담아서 해당 위치를 그래프상대 좌표로 변환 후 그을 때 사용한다.
        for(i in 1 until config.xGridLineCount + 1) {
            val position: Float = startX + (space * i)

            val startPoint: PointF = PointF(position, 0f)
            val endPoint: PointF = PointF(position, bottom)

            val color: Int = DChartUtil.hexStringToColorInt(config.xGridLineColor)
            val thickness: Float = DChartUtil.applyDensity(config.xGridLineWidth)
            val pattern: FloatArray? = DChartUtil.getDashPattern(config.xGridLineStyle)

            if (pattern != null) {
                DChartUtil.drawDashLine(canvas, startPoint, endPoint, color, thickness, 0f, pattern)
            }
            else {
                DChartUtil.drawLine(canvas, startPoint, endPoint, color, thickness)
            }
        }

        // Calendar dividers are skipped in special chart mode, for scatter and counter-clock
        // graphs, and when there is no graph or no data for its dataCode.
        if (chartView.isShownSpecialChart == true) {
            return
        }

        val graph: DGraph = chartView.getFirstGraph() ?: return
        if (graph is DScatterGraph || graph is DCounterClockGraph) {
            return
        }

        val chartData: ArrayList<DChartDataManager.ChartData> = chartView.getChartData(graph.dataCode) ?: return

        // These starting values are replaced in every branch that sets ableToDraw. If no branch
        // matches, the method returns before they are used.
        var color: Int = DChartUtil.hexStringToColorInt(config.monthDividerColor)
        var thickness: Float = DChartUtil.applyDensity(config.monthDividerWidth)
        var pattern: FloatArray? = DChartUtil.getDashPattern(config.monthDividerStyle)
        // divide is how many positions back each point is compared. It is 1 in every branch.
        var divide: Int = 1
        // Integer division drops the low digits of each date, and a line is drawn where the
        // remaining prefix changes. For example, with dividedBy 100, the values 315 and 401 give 3
        // and 4, so a divider falls between them.
        var dividedBy: Int = 100
        var ableToDraw: Boolean = false

        // The branches are tested in order and the first match wins. For example, a week period
        // with both the month and year flags on draws only month dividers.
        if ((chartView.config.showMonthDividerOnDayPeriod && chartView.periodType == DMTSChartView.PeriodType.PERIOD_DAY)
            || (chartView.config.showMonthDividerOnWeekPeriod && chartView.periodType == DMTSChartView.PeriodType.PERIOD_WEEK)) {
            //주봉, 일봉에 그리는 월구분선이다.

            color = DChartUtil.hexStringToColorInt(config.monthDividerColor)
            thickness = DChartUtil.applyDensity(config.monthDividerWidth)
            pattern = DChartUtil.getDashPattern(config.monthDividerStyle)
            divide = 1
            dividedBy = 100 //100이면 월을 구합니다. 10000이면 연도를 구합니다.
            ableToDraw = true
        }
        else if ((chartView.config.showYearDividerOnWeekPeriod && chartView.periodType == DMTSChartView.PeriodType.PERIOD_WEEK)
            || (chartView.config.showYearDividerOnMonthPeriod && chartView.periodType == DMTSChartView.PeriodType.PERIOD_MONTH)) {
            //주봉, 월봉에 그리는 년구분선이다.

            color = DChartUtil.hexStringToColorInt(config.yearDividerColor)
            thickness = DChartUtil.applyDensity(config.yearDividerWidth)
            pattern = DChartUtil.getDashPattern(config.yearDividerStyle)
            divide = 1
            dividedBy = 10000 //100이면 월을 구합니다. 10000이면 연도를 구합니다.
            ableToDraw = true
        }
        else if (chartView.config.showYearDividerOnQuarterPeriod && chartView.periodType == DMTSChartView.PeriodType.PERIOD_QUARTER) {
            color = DChartUtil.hexStringToColorInt(config.yearDividerColor)
            thickness = DChartUtil.applyDensity(config.yearDividerWidth)
            pattern = DChartUtil.getDashPattern(config.yearDividerStyle)
            divide = 1
            dividedBy = 10000 //100이면 월을 구합니다. 10000이면 연도를 구합니다.
            ableToDraw = true
        }
        else if (chartView.config.showDayDividerOnMinutePeriod && chartView.periodType == DMTSChartView.PeriodType.PERIOD_MINUTE
            || chartView.config.showDayDividerOnMinutePeriod && chartView.periodType == DMTSChartView.PeriodType.PERIOD_TICK) {
            color = DChartUtil.hexStringToColorInt(config.dayDividerColor)
            thickness = DChartUtil.applyDensity(config.dayDividerWidth)
            pattern = DChartUtil.getDashPattern(config.dayDividerStyle)
            divide = 1
            dividedBy = 1 //100이면 월을 구합니다. 10000이면 연도를 구합니다.
            ableToDraw = true
        }

        if (ableToDraw == false) {
            return
        }

        // Only the visible window is scanned. The first data point has no predecessor and is
        // skipped, and the loop breaks at the end of chartData because later indices are also out
        // of range.
        for (i: Int in 0 until chartView.drawDataCount) {
            val index: Int = chartView.drawDataIndex + i
            if (index - divide < 0) {
                continue
            }
            if (index >= chartData.size) {
                break
            }

            val data: DChartDataManager.ChartData = chartData[index]
            val dataBefore: DChartDataManager.ChartData = chartData[index - divide]

            if (data.date/dividedBy == dataBefore.date/dividedBy) {
                continue
            }

            // The divider sits half a bar spacing left of the bar's x, between it and its
            // predecessor. For example, x 200 with barSpace 10 gives 195. With candle volume
            // shown, the per-index width from barSpaceArray is used instead, and an index beyond
            // that array uses 0, which puts the line at the bar's x.
            val positionX: Float = chartView.getPointXByIndex(index).toFloat() - (if (chartView.isShownCandleVolume) (if (index < chartView.barSpaceArray.size) chartView.barSpaceArray[index].toDouble() else 0.0) else chartView.barSpace.toDouble()).div(2).toFloat()
            // Lines at or left of the outer area's left edge are dropped, so no divider is drawn
            // on the border.
            if (positionX <= chartView.outerAreaRect.left) {
                continue
            }
            val startPoint: PointF = PointF(positionX, 0f)
            val endPoint: PointF = PointF(positionX, bottom)

            if (pattern != null) {
                DChartUtil.drawDashLine(canvas, startPoint, endPoint, color, thickness, 0f, pattern)
            }
            else {
                DChartUtil.drawLine(canvas, startPoint, endPoint, color, thickness)
            }
        }

        //차트 데이터 범위를 넘어선 재무 데이터 구간에도 구분선을 그린다.
        val financeGraph: DFinanceGraph = chartView.getFirstFinanceGraph() ?: return
        // The finance graph can extend past chartData. For those extra indices, dates come from
        // indicatorData1 and are grouped with financeDateDividedBy, while keeping the colour and
        // pattern chosen above.
        val indicatorData0: ArrayList<Double> = financeGraph.getIndicatorData(0) ?: return
        val indicatorData1: ArrayList<Double> = financeGraph.getIndicatorData(1) ?: return
        val divideBy: Int = financeGraph.financeDateDividedBy

        for (i: Int in 0 until chartView.drawDataCount) {
            val index: Int = chartView.drawDataIndex + i
            // Only indices past the end of chartData are handled here, because earlier indices
            // were covered by the loop above.
            if (index >= chartData.size) {
                if (index - 1 < 0) {
                    continue;
                }
                // indicatorData0's size sets where this scan stops.
                if (index >= indicatorData0.size) {
                    break
                }
                val type1: Int = indicatorData1[index].toInt()
                val type2: Int = indicatorData1[index - 1].toInt()
                // Both values are truncated to Int before division, so only their integer part
                // decides whether a divider is drawn.
                if (type1 / divideBy == type2 / divideBy) {
                    continue
                }

                val positionX: Float = chartView.getPointXByIndex(index).toFloat() - (if (chartView.isShownCandleVolume) (if (index < chartView.barSpaceArray.size) chartView.barSpaceArray[index].toDouble() else 0.0) else chartView.barSpace.toDouble()).div(2).toFloat()
                if (positionX <= chartView.outerAreaRect.left) {
                    continue
                }
                val startPoint: PointF = PointF(positionX, 0f)
                val endPoint: PointF = PointF(positionX, bottom)

                if (pattern != null) {
                    DChartUtil.drawDashLine(canvas, startPoint, endPoint, color, thickness, 0f, pattern)
                } else {
                    DChartUtil.drawLine(canvas, startPoint, endPoint, color, thickness)
                }
            }
        }
    }

    //Y축 방향 그리드 라인을 그린다.
    fun drawHorizontalGrid(_canvas: Canvas, _block: DBlock) {
        // A yGridLineCalcType of 1 selects value-based lines, and any other value selects equal
        // division.
        if (_block.config.yGridLineCalcType == 1) {
            drawHorizontalGridForCalculatedIncrement(_canvas, _block)
        }
        else {
            drawHorizontalGridForEqualDivision(_canvas, _block)
        }
    }

    //증감율 계산에 의한 그리드라인 그리기 방식이다.
    private fun drawHorizontalGridForCalculatedIncrement(canvas: Canvas, block: DBlock) {
        val graph: DGraph = block.getFirstGraph() ?: return
        // DChartUtil supplies the values for this block and graph, and each one is mapped to a y
        // position by the graph.
        val gridLineValues: ArrayList<Double> = DChartUtil.getGridLineValues(block, graph)
        val startX: Float = chartView.outerAreaRect.left
        val endX: Float = chartView.outerAreaRect.right

        // The first line is always drawn because NaN never equals a float. After that, only a y
        // equal to the previous line's is skipped, so duplicates that are not adjacent are still
        // drawn.
        var previousPositionY: Float = Float.NaN
        for(i in gridLineValues.indices) {
            val positionY = graph.getPointYByValue(gridLineValues[i].toDouble())
            if (positionY.isNaN()) {
                continue
            }

            if (previousPositionY == positionY) {
                continue
            }
            else {
                previousPositionY = positionY
            }

            val startPoint: PointF = PointF(startX, positionY)
            val endPoint: PointF = PointF(endX, positionY)

            val color: Int = DChartUtil.hexStringToColorInt(config.yGridLineColor)
            val thickness: Float = DChartUtil.applyDensity(config.yGridLineWidth)
            val pattern: FloatArray? = DChartUtil.getDashPattern(config.yGridLineStyle)

            if (pattern != null) {
                DChartUtil.drawDashLine(canvas, startPoint, endPoint, color, thickness, 0f, pattern)
            }
            else {
                DChartUtil.drawLine(canvas, startPoint, endPoint, color, thickness)
            }
        }
    }

    //균등 비율에 의한 그리드라인 그리기 방식이다.
    private fun drawHorizontalGridForEqualDivision(canvas: Canvas, block: DBlock) {
        val graph: DGraph = block.getFirstGraph() ?: return

        //블록의 y축 그리드라인 개수를 구한다.
        val gridLineCount = block.config.yGridLineCount
        // The usable height, excluding padding, is split into count - 1 gaps, so the first line is
        // at offset 0 and the last at the full usable height. For example, height 220 with 10
        // padding on each side gives 200, and count 5 gives offsets 0, 50, 100, 150 and 200. A
        // count of 1 draws only offset 0, and 0 draws nothing.
        var space = block.rect.height() - block.paddingTop - block.paddingBottom
        if (gridLineCount > 1) {
            space /= (gridLineCount - 1).toFloat()
        }

        val startX: Float = chartView.outerAreaRect.left
        val endX: Float = chartView.outerAreaRect.right

        //그리드 라인 개수만큼 가격대를 로컬변수에 담아서 해당 위치를 그래프상대 좌표로 변환 후 그을 때 사용한다.
        var previousPositionY: Float = Float.NaN
        for(i in 0 until gridLineCount) {
            //현재 가격을 기반으로 해당하는 그래프 좌표를 구한다.
            val positionY: Float = graph.getPointYByValue(graph.getValueByPointY(i * space))
            if (positionY.isNaN()) {
                continue
            }

            // Skipping a y equal to the previous line's avoids drawing the same line twice when
            // two offsets map to the same position.
            if (previousPositionY == positionY) {
                continue
            }
            else {
                previousPositionY = positionY
            }

            val startPoint: PointF = PointF(startX, positionY)
            val endPoint: PointF = PointF(endX, positionY)

            val color: Int = DChartUtil.hexStringToColorInt(config.yGridLineColor)
            val thickness: Float = DChartUtil.applyDensity(config.yGridLineWidth)
            val pattern: FloatArray? = DChartUtil.getDashPattern(config.yGridLineStyle)

            if (pattern != null) {
                DChartUtil.drawDashLine(canvas, startPoint, endPoint, color, thickness, 0f, pattern)
            }
            else {
                DChartUtil.drawLine(canvas, startPoint, endPoint, color, thickness)
            }
        }
    }
}
