/*
 * Builds and draws a financial-statement series, either annual or quarterly, lined up with the
 * bars of a price chart. formulate matches each chart bar's date to a finance record by searching
 * forward through the finance list. It stores five parallel indicator series: value, finance date,
 * consensus flag, bar date and finance index. It then appends entries for records dated after the
 * last bar, and that count becomes every draw's leadingSpanCount. The min/max overrides scan
 * series 0, and the range is widened to include zero when a bar draw exists. draw reads series 0
 * to 2 and renders each draw as a line or as bars, one per chart bar when the chart and finance
 * periods match, otherwise one per run of bars sharing a finance date; it returns early if those
 * series have not been built by formulate.
 */
package com.obvatro.heromts.chart.graph.type.market

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph
import com.obvatro.heromts.chart.graph.draw.DBarDraw
import com.obvatro.heromts.chart.graph.draw.DLineDraw
import com.obvatro.heromts.chart.util.DChartUtil
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * financeDataPeriod and financeDateDividedBy are reset on every formulate call and then read by
 * draw and getPrintDate, so both reflect the data set formulated last; path and paint are shared
 * by every draw this graph renders.
 */
open class DFinanceGraph(_chartView: DMTSChartView, _block: DBlock) :
    DGraph(_chartView, _block) {
    /**
     * 재무 데이터 주기
     *
     * 연/분기
     */
    var financeDataPeriod: DMTSChartView.PeriodType = DMTSChartView.PeriodType.PERIOD_YEAR
        set(value) {
            // The setter only stores a changed value; nothing else reacts to the change.
            if (field != value) {
                field = value
            }
        }

    /**
     * 재무 데이터 날짜 구분 값
     *
     * 1 / 100
     */
    var financeDateDividedBy: Int = 1
        set(value) {
            if (field != value) {
                field = value
            }
        }

    /**
     * Fallback colors are parsed once at construction from the chart config; draw uses them for
     * any draw whose position has no entry in the matching per-draw color list.
     */
    private val defaultDrawColor: Int = DChartUtil.hexStringToColorInt(chartView.config.financeDefaultDrawColor)
    private val defaultDrawUpColor: Int = DChartUtil.hexStringToColorInt(chartView.config.financeDefaultDrawUpColor)
    private val defaultDrawDnColor: Int = DChartUtil.hexStringToColorInt(chartView.config.financeDefaultDrawDnColor)
    private val defaultConsensusColor: Int = DChartUtil.hexStringToColorInt(chartView.config.financeDefaultConsensusColor)
    private val consensusBackgroundColor: Int = DChartUtil.hexStringToColorInt(chartView.config.financeConsensusBackgroundColor)

    /**
     * The graph's own configured code wins, and the chart's code is used only when the config
     * leaves it empty.
     */
    override val dataCode: String
        get() {
            val dataCode = config.dataCode
            return if (dataCode.isEmpty()) chartView.getDataCode() else dataCode
        }

    override fun formulate() {
        val dataCode = dataCode
        val financeIndex = config.financeIndex
        // Scale strings that do not parse as numbers fall back to 1.0, which leaves values
        // unscaled.
        val dataScale = config.dataScale.toDoubleOrNull() ?: 1.0
        val unitScale = config.unitScale.toDoubleOrNull() ?: 1.0

        // With no finance records or no chart bars there is nothing to align, so formulate returns
        // and the indicator series keep whatever they held before.
        val finances = chartView.dataManager.getFinanceData(dataCode, financeIndex)?.takeIf { it.isNotEmpty() } ?: return
        val dataSources = chartView.getChartData(dataCode)
        if (dataSources.isNullOrEmpty()) return
        // Annual is the default; a six-digit first date such as 202403, rather than a four-digit
        // 2024, switches to quarterly, and dividing such a date by 100 yields its year.
        financeDataPeriod = DMTSChartView.PeriodType.PERIOD_YEAR
        financeDateDividedBy = 1
        if (finances.size > 0 && finances[0].date.toString().length == 6) {
            financeDataPeriod = DMTSChartView.PeriodType.PERIOD_QUARTER
            financeDateDividedBy = 100
        }

        // Five parallel lists, one entry per chart bar plus any appended future entries; they
        // become indicator slots 0 to 4 in this order.
        val values = ArrayList<Double>()
        val futuresDate = ArrayList<Double>()
        val futuresConsensus = ArrayList<Double>()
        val dataDate = ArrayList<Double>()
        val dataIndex = ArrayList<Double>()
        // Chart dates split as year*10000 + month*100 + day, so 20240515 gives curYear 2024,
        // curMonth 5 and curQuarter 2.
        val curYear = dataSources.last().date / 10000
        val curMonth = dataSources.last().date / 100 % 100
        val curQuarter = monthToQuarter(curMonth)
        // 마지막으로 매칭된 재무 데이터 위치 (검색은 이 위치부터 시작)
        var lastFinanceIndex = 0
        // Number of extra slots the chart needs after its last bar to show finance records dated
        // later than that bar.
        var dateDiff = 0

        if (financeDataPeriod == DMTSChartView.PeriodType.PERIOD_YEAR) { // 연
            for (i in dataSources.indices) {
                if (i >= dataSources.size) break
                // For annual records the record's date holds the year itself, so it is compared
                // directly with the bar's year.
                val year = dataSources[i].date / 100 / 100

                // The search only moves forward from the last match, which relies on both lists
                // being in ascending date order; when nothing matches, matchIndex stays at the
                // previous position, the test below fails and the bar gets NaN.
                var matchIndex = lastFinanceIndex
                for (j in lastFinanceIndex until finances.size) {
                    val finance = finances[j]
                    if (year == finance.date) {
                        matchIndex = j
                        break
                    }
                }

                val finance = finances[matchIndex]
                // A record with a non-zero auditCode is handled exactly like a missing match.
                if (year == finance.date && finance.auditCode == 0) {
                    values.add(getFinanceValue(finance.value, dataScale, unitScale))
                    futuresDate.add(finance.date.toDouble())
                    futuresConsensus.add(getConsensusData(finance.quarter))
                    dataDate.add(dataSources[i].date.toDouble())
                    dataIndex.add(matchIndex.toDouble())
                } else {
                    values.add(Double.NaN)
                    // Unmatched bars store their year as the finance date, so consecutive bars of
                    // one year still form a single run in draw.
                    futuresDate.add(year.toDouble())
                    futuresConsensus.add(Double.NaN)
                    dataDate.add(dataSources[i].date.toDouble())
                    dataIndex.add(matchIndex.toDouble())
                }
                lastFinanceIndex = matchIndex
            }
        } else if (financeDataPeriod == DMTSChartView.PeriodType.PERIOD_QUARTER) { // 분기
            for (i in dataSources.indices) {
                if (i >= dataSources.size) break
                // 20240515 gives yearmonth 202405, year 2024 and quarter 2, which are compared
                // with the record's date divided by 100 and the quarter parsed from its quarter
                // code.
                val yearmonth = dataSources[i].date / 100
                val year = yearmonth / 100
                val quarter = monthToQuarter(yearmonth % 100)

                var matchIndex = lastFinanceIndex
                for (j in lastFinanceIndex until finances.size) {
                    val finance = finances[j]
                    val date = finance.date / financeDateDividedBy
                    val fiQuarter = getQuarter(finance.quarter)
                    if (year == date && quarter == fiQuarter) {
                        matchIndex = j
                        break
                    }
                }

                val finance = finances[matchIndex]
                val date = finance.date / financeDateDividedBy
                val fiQuarter = getQuarter(finance.quarter)
                if (year == date && quarter == fiQuarter && finance.auditCode == 0) {
                    values.add(getFinanceValue(finance.value, dataScale, unitScale))
                    futuresDate.add(finance.date.toDouble())
                    futuresConsensus.add(getConsensusData(finance.quarter))
                    dataDate.add(dataSources[i].date.toDouble())
                    dataIndex.add(matchIndex.toDouble())
                } else {
                    values.add(Double.NaN)
                    // Unmatched bars here store yearmonth, which changes every month, unlike the
                    // year stored by the annual branch.
                    futuresDate.add(yearmonth.toDouble())
                    futuresConsensus.add(Double.NaN)
                    dataDate.add(dataSources[i].date.toDouble())
                    dataIndex.add(matchIndex.toDouble())
                }
                lastFinanceIndex = matchIndex
            }
        }
        // 마지막 차트 데이터 이후 구간(선행 스팬) 개수 계산
        for (finance in finances) {
            // Counts slots in the chart's own period for records after the last bar: a later year
            // is one slot on a yearly chart, four on a quarterly chart and twelve on a monthly
            // chart, and the current year or quarter adds only its remaining part; any other chart
            // period adds nothing, so no future entries are appended.
            val year = finance.date / financeDateDividedBy
            when (chartView.periodType) {
                DMTSChartView.PeriodType.PERIOD_YEAR -> if (year > curYear) {
                    dateDiff++
                }
                DMTSChartView.PeriodType.PERIOD_QUARTER -> when (financeDataPeriod) {
                    DMTSChartView.PeriodType.PERIOD_YEAR -> when {
                        year == curYear -> {
                            // E.g. curQuarter 2 leaves 4 - 2 = 2 quarters of the current year.
                            dateDiff += 4 - curQuarter
                        }
                        year > curYear -> {
                            dateDiff += 4
                        }
                    }
                    DMTSChartView.PeriodType.PERIOD_QUARTER -> {
                        val quarter = getQuarter(finance.quarter)
                        // && binds tighter than ||, so this counts a later quarter of the current
                        // year or any quarter of a later year.
                        if (year == curYear && quarter > curQuarter || year > curYear) {
                            dateDiff++
                        }
                    }
                    else -> {}
                }
                DMTSChartView.PeriodType.PERIOD_MONTH -> when (financeDataPeriod) {
                    DMTSChartView.PeriodType.PERIOD_YEAR -> when {
                        year == curYear -> {
                            // E.g. curMonth 5 leaves 12 - 5 = 7 months of the current year.
                            dateDiff += 12 - curMonth
                        }
                        year > curYear -> {
                            dateDiff += 12
                        }
                    }
                    DMTSChartView.PeriodType.PERIOD_QUARTER -> {
                        val quarter = getQuarter(finance.quarter)
                        when {
                            year == curYear && quarter == curQuarter -> {
                                // Only the months left in the current quarter count: curMonth 5 in
                                // quarter 2 adds 6 - 5 = 1, and each later quarter adds 3.
                                dateDiff += quarterToLastMonth(curQuarter) - curMonth
                            }
                            (year == curYear && quarter > curQuarter) || (year > curYear) -> {
                                dateDiff += 3
                            }
                        }
                    }
                    else -> {}
                }
                else -> {}
            }
        }
        // Every draw gets the same count even when it is zero, so a count left from an earlier run
        // is overwritten.
        for (draw in draws) {
            draw.leadingSpanCount = dateDiff
        }
        if (dateDiff > 0) {
            when {
                // Same period: the records right after the last matched one are appended one per
                // slot, at most dateDiff of them and never past the end of the list.
                chartView.periodType == financeDataPeriod -> {
                    val first = lastFinanceIndex + 1
                    val count = first + dateDiff
                    for (i in first until count) {
                        if (i >= finances.size) break
                        val finance = finances[i]

                        values.add(getFinanceValue(finance.value, dataScale, unitScale))
                        futuresDate.add(finance.date.toDouble())
                        futuresConsensus.add(getConsensusData(finance.quarter))
                        // With 0 as the second argument, getPrintDate returns the date as is on a
                        // yearly chart; on a quarterly chart a date such as 202406 becomes
                        // 20240401.
                        dataDate.add(getPrintDate(finance.date, 0))
                        dataIndex.add(i.toDouble())
                    }
                }
                chartView.periodType == DMTSChartView.PeriodType.PERIOD_QUARTER -> {
                    when (financeDataPeriod) {
                        DMTSChartView.PeriodType.PERIOD_YEAR -> {
                            // Starts at the last matched record rather than the one after it,
                            // because the current year's record still fills the remaining
                            // quarters; records older than curYear are skipped by the check below.
                            val first = lastFinanceIndex
                            val count = first + dateDiff
                            for (i in first until count) {
                                if (i >= finances.size) break
                                val finance = finances[i]
                                if (curYear <= finance.date) {
                                    // With curMonth 5 the start index is 2, so j = 2 and 3 produce
                                    // print dates for months 9 and 12, the same 2 slots counted
                                    // above.
                                    val start = if (curYear == finance.date) monthToQuarter(curMonth) else 0
                                    for (j in start until 4) {
                                        values.add(getFinanceValue(finance.value, dataScale, unitScale))
                                        futuresDate.add(finance.date.toDouble())
                                        futuresConsensus.add(getConsensusData(finance.quarter))
                                        dataDate.add(getPrintDate(finance.date, j+1))
                                        dataIndex.add(i.toDouble())
                                    }
                                }
                            }
                        }
                        else -> {}
                    }
                }
                chartView.periodType == DMTSChartView.PeriodType.PERIOD_MONTH -> {
                    when (financeDataPeriod) {
                        DMTSChartView.PeriodType.PERIOD_YEAR -> {
                            val first = lastFinanceIndex
                            val count = first + dateDiff
                            for (i in first until count) {
                                if (i >= finances.size) break
                                val finance = finances[i]
                                if (curYear <= finance.date) {
                                    // With curMonth 5, j runs from 5 to 11 and the print months
                                    // are 6 to 12, seven entries matching 12 - 5.
                                    val start = if (curYear == finance.date) curMonth else 0
                                    for (j in start until 12) {
                                        values.add(getFinanceValue(finance.value, dataScale, unitScale))
                                        futuresDate.add(finance.date.toDouble())
                                        futuresConsensus.add(getConsensusData(finance.quarter))
                                        dataDate.add(getPrintDate(finance.date, j+1))
                                        dataIndex.add(i.toDouble())
                                    }
                                }
                            }
                        }
                        DMTSChartView.PeriodType.PERIOD_QUARTER -> {
                            val first = lastFinanceIndex
                            val count = first + dateDiff
                            for (i in first until count) {
                                if (i >= finances.size) break
                                val finance = finances[i]
                                val date = finance.date / financeDateDividedBy
                                val quarter = getQuarter(finance.quarter)
                                // A record for a later quarter adds three monthly entries; for a
                                // record dated 202409, j = 0, 1 and 2 give print months 7, 8 and
                                // 9. A record for the current quarter adds only as many entries as
                                // months remain in it.
                                if (curYear < date || (curYear == date && curQuarter <= quarter)) {
                                    val end = if (curYear == date && curQuarter == quarter) quarterToLastMonth(curQuarter) - curMonth else 3
                                    for (j in 0 until end) {
                                        values.add(getFinanceValue(finance.value, dataScale, unitScale))
                                        futuresDate.add(finance.date.toDouble())
                                        futuresConsensus.add(getConsensusData(finance.quarter))
                                        dataDate.add(getPrintDate(finance.date, j))
                                        dataIndex.add(i.toDouble())
                                    }
                                }
                            }
                        }
                        else -> {}
                    }
                }
            }
        }

        // Slot order is what the other methods rely on: draw reads 0 (values), 1 (finance dates,
        // which define the runs) and 2 (consensus flags), and the min/max methods read slot 0;
        // slots 3 and 4 are not read in this class.
        setIndicatorData(0, values)
        setIndicatorData(1, futuresDate)
        setIndicatorData(2, futuresConsensus)
        setIndicatorData(3, dataDate)
        setIndicatorData(4, dataIndex)

        super.formulate()
    }

    /**
     * Only the visible window is scanned, drawDataCount entries from drawDataIndex, skipping
     * negative indices, indices past the data and NaN or infinite values; if nothing qualifies,
     * max stays negative infinity and min positive infinity.
     */
    override fun makeScreenMinMax() {
        val values = getIndicatorData(0) ?: return
        super.maxValue = Double.NEGATIVE_INFINITY
        super.minValue = Double.POSITIVE_INFINITY

        for (i in 0 until chartView.drawDataCount) {
            val idx = chartView.drawDataIndex + i
            if (idx < 0) continue
            if (idx < values.size) {
                if (values[idx].isNaN()) continue
                if (values[idx].isInfinite()) continue
                maxValue = max(values[idx], maxValue)
                minValue = min(values[idx], minValue)
            }
        }
    }

    /**
     * Same scan over the whole series, including the appended future entries.
     */
    override fun makeDataMinMax() {
        val values = getIndicatorData(0) ?: return

        super.maxValue = Double.NEGATIVE_INFINITY
        super.minValue = Double.POSITIVE_INFINITY

        for (i in values.indices) {
            if (values[i].isNaN()) continue
            if (values[i].isInfinite()) continue
            maxValue = max(values[i], maxValue)
            minValue = min(values[i], minValue)
        }
    }

    /**
     * When a bar draw exists the range is stretched to include zero, so min 3 and max 9 become 0
     * and 9, and makeVertUnit is then called with the widened range; the break keeps this to one
     * pass however many bar draws there are.
     */
    override fun makeMinMax() {
        super.makeMinMax()

        for (draw in draws) {
            if (draw !is DBarDraw) continue
            if (minValue > 0) minValue = 0.0
            if (maxValue < 0) maxValue = 0.0
            makeVertUnit()
            break
        }
    }

    /**
     * Each draw is rendered in turn with its own colors; DLineDraw and DBarDraw each take one of
     * two layouts chosen by whether the chart period equals the finance period, and other draw
     * types produce nothing.
     */
    override fun draw(_canvas: Canvas) {
        val parents = block ?: return
        val dataList = getIndicatorData(0) ?: return
        val dataDate = getIndicatorData(1) ?: return
        val consensusList = getIndicatorData(2) ?: return

        for (item in draws.indices) {
            val draw = draws[item]

            // Colors come from config lists by draw position; a list shorter than the number of
            // draws leaves the remaining draws on the defaults.
            val color = if (config.drawColors.size > item) {
                DChartUtil.hexStringToColorInt(config.drawColors[item])
            } else {
                defaultDrawColor
            }

            val upColor = if (config.drawUpColors.size > item) {
                DChartUtil.hexStringToColorInt(config.drawUpColors[item])
            } else {
                defaultDrawUpColor
            }

            val dnColor = if (config.drawDnColors.size > item) {
                DChartUtil.hexStringToColorInt(config.drawDnColors[item])
            } else {
                defaultDrawDnColor
            }

            val consensusColor = if (config.consensusColors.size > item) {
                DChartUtil.hexStringToColorInt(config.consensusColors[item])
            } else {
                defaultConsensusColor
            }

            val rt = parents.rect
            // xp walks left to right from the chart's x origin, and every path through a loop body
            // advances it by that slot's width.
            var xp = chartView.xpOrg
            // A value maps to a y offset of (OP - dv) * vUC below the top padding edge, or above
            // the bottom padding edge when config.isReverse is set.
            val (OP, _, vUC) = DChartUtil.getMaxMinVertUnit(this, parents)

            if (draw is DLineDraw) {

                // path is shared across draws, so it is cleared before each line is built.
                path.reset()
                var pathStart = true
                if (chartView.periodType == financeDataPeriod) {
                    /**
                     *
                     * 차트 주기 == 재무 데이터 주기
                     */
                    for (i in 0 until chartView.drawDataCount) {
                        // One point per chart bar, placed at the horizontal center of the bar's
                        // slot.
                        val idx = chartView.drawDataIndex + i

                        // Slots before the first data entry still take up space, so x advances
                        // without drawing anything.
                        if (idx < 0) {
                            xp += chartView.barSpace.toDouble()
                            continue
                        }

                        if (idx >= dataDate.size) break

                        val w = chartView.getBarSpace(idx)
                        var dv = dataList[idx]

                        // A NaN or infinite value breaks the line so the next valid point starts a
                        // new subpath, unless isConnectedClosestPoints lets the line bridge the
                        // gap.
                        if (dv.isNaN() || dv.isInfinite()) {
                            if (!config.isConnectedClosestPoints) pathStart = true
                            xp += w
                            continue
                        }
                        if (config.isLog) dv = DChartUtil.getLog(dv)
                        val diffH = (OP - dv) * vUC
                        var rv = when {
                            !config.isReverse -> rt.top + parents.paddingTop + diffH
                            else -> rt.bottom - parents.paddingBottom - diffH
                        }

                        // Consensus entries get a full-height background band across the bar's
                        // slot; the band is painted before the path is stroked at the end, so the
                        // line stays on top of it.
                        if (consensusList[idx] == 1.0) {
                            DChartUtil.drawFillRect(
                                _canvas,
                                RectF(xp.toFloat(), rt.top, (xp + w).toFloat(), rt.bottom),
                                consensusBackgroundColor
                            )
                        }

                        if (pathStart) {
                            path.moveTo((xp + (w / 2)).toFloat(), rv.toFloat())
                            pathStart = false
                        } else {
                            path.lineTo((xp + (w / 2)).toFloat(), rv.toFloat())
                        }

                        if (config.isVisiblePoint) {
                            DChartUtil.drawFillCircle(
                                _canvas,
                                (xp + (w / 2)).toDouble(),
                                rv,
                                pointSize,
                                color
                            )
                        }

                        xp += w
                    }
                } else {
                    /**
                     *
                     * 차트 주기 != 재무 데이터 주기
                     */
                    val maxLoopCount = chartView.drawDataCount + 1
                    var startXPoint = xp
                    // NaN means no run has started yet, so the first real bar only opens a run and
                    // draws nothing.
                    var oldDataDate: Double = Double.NaN

                    for (i in 0 until maxLoopCount) {
                        val idx = chartView.drawDataIndex + i

                        if (idx < 0) {
                            startXPoint = xp
                            xp += chartView.barSpace.toDouble()
                            continue
                        }

                        val w = chartView.getBarSpace(idx)

                        val isFirst = i == 0 || oldDataDate.isNaN()
                        val isLast = i == chartView.drawDataCount

                        var isDataUpdate = true

                        var endXPoint = xp + w
                        var dv = Double.NaN
                        if (idx < dataDate.size) {
                            val finaceDate = dataDate[idx]
                            // Bars without a finance date are skipped and move the run start past
                            // themselves, except on the closing step.
                            if (isLast == false && (finaceDate.isNaN() || finaceDate.isInfinite())) {
                                if (!config.isConnectedClosestPoints) pathStart = true
                                startXPoint = xp
                                xp += w
                                continue
                            }

                            // A change of finance date closes the previous run.
                            isDataUpdate = finaceDate != oldDataDate
                            oldDataDate = finaceDate
                        }

                        // E.g. bars 10 to 13 carry 2023 and bar 14 carries 2024: at bar 14 the run
                        // from bar 10's left edge to bar 14's left edge is drawn with the value at
                        // index 13, centered between those two edges.
                        if (isFirst == false && (isDataUpdate || isLast)) {
                            endXPoint = if (isLast) {
                                chartView.innerAreaRect.right.toDouble()
                            } else {
                                xp
                            }

                            // The value at idx - 1 is the last bar of the closing run; if it is
                            // missing or invalid, only the run start moves, and an invalid value
                            // also breaks the line unless isConnectedClosestPoints is set.
                            if (idx - 1 >= 0 && (idx -1) < dataList.size) {
                                val oldValue = dataList[idx -1]
                                if (oldValue.isNaN() || oldValue.isInfinite()) {
                                    startXPoint = xp
                                    xp += w
                                    pathStart = if (config.isConnectedClosestPoints) pathStart else true
                                    continue
                                }
                                dv = oldValue
                            } else {
                                startXPoint = xp
                                xp += w
                                continue
                            }

                            if (config.isLog) dv = DChartUtil.getLog(dv)
                            val diffH = (OP - dv) * vUC
                            var rv = when {
                                !config.isReverse -> rt.top + parents.paddingTop + diffH
                                else -> rt.bottom - parents.paddingBottom - diffH
                            }

                            // When DChartUtil.isDebug is set, vertical lines in two fixed colors
                            // mark each run's start and end.
                            if (DChartUtil.isDebug) {
                                drawVerticalLine(_canvas, startXPoint, -0xff0100)
                                drawVerticalLine(_canvas, endXPoint, -0xffff01)
                            }

                            if (consensusList[idx - 1] == 1.0) {
                                DChartUtil.drawFillRect(
                                    _canvas,
                                    RectF(
                                        startXPoint.toFloat(),
                                        rt.top,
                                        endXPoint.toFloat(),
                                        rt.bottom
                                    ),
                                    consensusBackgroundColor
                                )
                            }

                            // 구간의 가운데 지점
                            val finalXPoint: Double = startXPoint + (endXPoint - startXPoint) / 2

                            if (pathStart) {
                                path.moveTo(finalXPoint.toFloat(), rv.toFloat())
                                pathStart = false
                            } else {
                                path.lineTo(finalXPoint.toFloat(), rv.toFloat())
                            }

                            if (config.isVisiblePoint) {
                                DChartUtil.drawFillCircle(
                                    _canvas,
                                    finalXPoint,
                                    rv,
                                    pointSize,
                                    color
                                )
                            }

                            // The next run starts where this one ended.
                            startXPoint = xp
                        }
                        xp += w
                    }
                }

                // A dash pattern is applied only when getDashPattern returns one, and it is
                // cleared after stroking so later fills do not inherit it.
                val pe = DChartUtil.getDashPattern(draw.lineStyle)
                pe?.let {
                    paint.pathEffect = DashPathEffect(it, 0f)
                }
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = draw.lineWidth
                paint.color = color
                _canvas.drawPath(path, paint)
                paint.pathEffect = null
            }

            if (draw is DBarDraw) {
                if (chartView.periodType == financeDataPeriod) {
                    /**
                     * 차트 주기 == 재무 데이터 주기
                     */
                    for (i in 0 until chartView.drawDataCount) {
                        val idx = chartView.drawDataIndex + i

                        if (idx < 0) {
                            xp += chartView.barSpace.toDouble()
                            continue
                        }

                        if (idx >= dataList.size) break

                        var w = chartView.barSpace
                        var bw = chartView.barWidth

                        // With candle volume shown, each slot's width comes from barSpaceArray,
                        // and the bar is that width minus a tail width on each side.
                        if (chartView.isShownCandleVolume && idx < chartView.barSpaceArray.size) {
                            w = chartView.barSpaceArray[idx]
                            bw = w - (chartView.tailWidth * 2)
                        }

                        var dv = dataList[idx]
                        if (dv.isNaN() || dv.isInfinite()) {
                            xp += w
                            continue
                        }

                        if (config.isLog) dv = DChartUtil.getLog(dv)
                        val diffF: Double = OP - dv
                        // dv * vUC is the bar's pixel height, and viewH is the value's y offset
                        // below the top padding edge.
                        val diffH: Double = (vUC * dv)
                        val viewH: Double = (0.0 + (diffF * vUC))

                        // 막대 높이
                        val o: Double = when {
                            // Positive values keep their height only when it exceeds the minimum
                            // line width; otherwise the height becomes minus that width, a thin
                            // mark extending upward from the value. Negative values keep a
                            // negative height of at least that width, so dv = -2 with vUC 10 gives
                            // -20, a rect reaching from the value up to zero.
                            dv > 0 -> max(diffH, DChartUtil.getMinimumLineWidth())
                                .let { d ->
                                    when {
                                        d > DChartUtil.getMinimumLineWidth() -> d
                                        d < DChartUtil.getMinimumLineWidth() -> -DChartUtil.getMinimumLineWidth()
                                        else -> -DChartUtil.getMinimumLineWidth()
                                    }
                                }
                            else -> min(diffH, (-DChartUtil.getMinimumLineWidth()))
                        }

                        // The offset centers the bar in its slot: a slot of 10 with a bar width of
                        // 6 leaves 2 on each side.
                        val offset = (w - bw) / 2.0

                        val rf: RectF = RectF()

                        rf.left = (offset + xp).toFloat()
                        rf.right = (rf.left + bw).toFloat()

                        rf.top = when {
                            !config.isReverse -> (rt.top + parents.paddingTop + viewH)
                            else -> (rt.top + parents.paddingTop)
                        }
                            .toFloat()
                        rf.bottom = (rf.top + o).toFloat()

                        // A consensus entry takes precedence over the up and down colors, and the
                        // sign test uses the value after any log conversion.
                        val fillColor = when {
                            consensusList[idx] == 1.0 -> {
                                consensusColor
                            }
                            dv > 0 -> {
                                upColor
                            }
                            else -> {
                                dnColor
                            }
                        }

                        paint.color = fillColor
                        paint.style = Paint.Style.FILL
                        _canvas.drawRect(rf, paint)

                        xp += w.toDouble()
                    }
                } else {
                    /**
                     *
                     * 차트 주기 != 재무 데이터 주기
                     */
                    val maxLoopCount = chartView.drawDataCount + 1
                    var startXPoint = xp
                    var oldDataDate: Double = Double.NaN
                    for (i in 0 until maxLoopCount) {
                        val idx = chartView.drawDataIndex + i

                        if (idx < 0) {
                            startXPoint = xp
                            xp += chartView.barSpace.toDouble()
                            continue
                        }

                        var w = chartView.barSpace
                        var bw = chartView.barWidth

                        if (chartView.isShownCandleVolume && idx < chartView.barSpaceArray.size) {
                            w = chartView.barSpaceArray[idx]
                            bw = w - (chartView.tailWidth * 2)
                        }

                        val isFirst = i == 0 || oldDataDate.isNaN()
                        val isLast = i == chartView.drawDataCount

                        var isDataUpdate = true

                        var endXPoint = xp + w

                        if (idx < dataDate.size) {
                            val finaceDate = dataDate[idx]
                            if (isLast == false && (finaceDate.isNaN() || finaceDate.isInfinite())) {
                                startXPoint = xp
                                xp += w
                                continue
                            }

                            isDataUpdate = finaceDate != oldDataDate
                            oldDataDate = finaceDate
                        }

                        if (isFirst == false && (isDataUpdate || isLast)) {
                            endXPoint = if (isLast) {
                                chartView.innerAreaRect.right.toDouble()
                            } else {
                                xp
                            }

                            if (idx - 1 >= 0 && (idx - 1) < dataList.size) {
                                val oldValue = dataList[idx -1]
                                if (oldValue.isNaN() || oldValue.isInfinite()) {
                                    startXPoint = xp
                                    xp += w
                                    continue
                                }
                                var dv = oldValue
                                if (config.isLog) dv = DChartUtil.getLog(dv)
                                val diffF: Double = OP - dv
                                val diffH: Double = (vUC * dv)
                                val viewH: Double = (0.0 + (diffF * vUC))

                                // 막대 높이
                                val o: Double = when {
                                    dv > 0 -> max(
                                        diffH,
                                        DChartUtil.getMinimumLineWidth()
                                    ).let { d ->
                                        when {
                                            d > DChartUtil.getMinimumLineWidth() -> d
                                            d < DChartUtil.getMinimumLineWidth() -> -DChartUtil.getMinimumLineWidth()
                                            else -> -DChartUtil.getMinimumLineWidth()
                                        }
                                    }
                                    else -> min(diffH, (-DChartUtil.getMinimumLineWidth()))
                                }

                                val offset = (w - bw) / 2.0

                                val rf: RectF = RectF()

                                rf.left = (startXPoint + offset).toFloat()
                                rf.right = (endXPoint - offset).toFloat()

                                rf.top = when {
                                    !config.isReverse -> (rt.top + parents.paddingTop + viewH)
                                    else -> (rt.top + parents.paddingTop)
                                }
                                    .toFloat()
                                rf.bottom = (rf.top + o).toFloat()

                                val fillColor = when {
                                    consensusList[idx - 1] == 1.0 -> {
                                        consensusColor
                                    }
                                    dv > 0 -> {
                                        upColor
                                    }
                                    else -> {
                                        dnColor
                                    }
                                }

                                paint.color = fillColor
                                paint.style = Paint.Style.FILL
                                _canvas.drawRect(rf, paint)

                                startXPoint = xp
                            } else {
                                startXPoint = xp
                                xp += w
                                continue
                            }

                        }

                        xp += w
                    }
                }
            }
        }
    }

    /**
     * Parses the quarter code and folds numbers above 8, then above 4, back into 1 to 4, so "6"
     * gives 2, "10" gives 2 and "3" stays 3; a code that is not a number, such as "c", gives 0,
     * which never equals a quarter from monthToQuarter.
     */
    private fun getQuarter(quarter: String): Int {
        return quarter.toIntOrNull()?.let {
            when {
                it > 8 -> it - 8
                else -> it
            }
        }?.let {
            when {
                it > 4 -> it - 4
                else -> it
            }
        } ?: 0
    }

    /**
     * The codes "c", "s" and "5" to "8" mark consensus entries, compared case-insensitively.
     */
    private fun isConsensus(quarter: String): Boolean {
        val consensus = arrayOf("c", "s", "5", "6", "7", "8")
        return consensus.contains(quarter.lowercase(Locale.ROOT))
    }

    /**
     * Encoded as 1.0 or 0.0 so the flag fits the Double series in slot 2, where draw compares it
     * against 1.0.
     */
    private fun getConsensusData(quarter: String): Double {
        return if (isConsensus(quarter)) {
            1.0
        } else {
            0.0
        }
    }

    /**
     * Builds year*10000 + month*100 + 1 for an appended entry. On a quarterly chart with yearly
     * data, quarter 3 of 2025 becomes month 9, giving 20250901; with quarterly data, two months
     * are taken off the date's last two digits, so 202406 gives 20240401. On a monthly chart the
     * second argument is the month for yearly data and an offset into the quarter for quarterly
     * data. Any other combination returns the date unchanged.
     */
    private fun getPrintDate(date: Int, quarter: Int): Double {
        val year = date / financeDateDividedBy

        if (chartView.periodType == DMTSChartView.PeriodType.PERIOD_QUARTER) {
            when (financeDataPeriod) {
                DMTSChartView.PeriodType.PERIOD_YEAR -> {
                    return (year * 10000) + (quarterToLastMonth(quarter) * 100) + 1.0
                }
                DMTSChartView.PeriodType.PERIOD_QUARTER -> {
                    return (year * 10000) + (((date % 100) - 2) * 100) + 1.0
                }
                else -> {}
            }
        } else if (chartView.periodType == DMTSChartView.PeriodType.PERIOD_MONTH) {
            when (financeDataPeriod) {
                DMTSChartView.PeriodType.PERIOD_YEAR -> {
                    return (year * 10000) + (quarter * 100) + 1.0
                }
                DMTSChartView.PeriodType.PERIOD_QUARTER -> {
                    return (year * 10000) + (((date % 100) - (2 - quarter)) * 100) + 1.0
                }
                else -> {}
            }
        }

        return date.toDouble()
    }

    /**
     * Draws a vertical line at x from y 0 to y 10000 in canvas coordinates, with a width argument
     * of 1f.
     */
    fun drawVerticalLine(_canvas: Canvas, x: Double, color: Int) {
        val p1 = PointF(x.toFloat(), 0.0f)
        val p2 = PointF(x.toFloat(), 10000f)
        DChartUtil.drawLine(_canvas, p1, p2, color, 1f)
    }

    /**
     * E.g. a value of 1500 with dataScale 1000 and unitScale 1000000 gives 1.5; a unitScale of 0
     * yields infinite or NaN values, which the min/max scans and the drawing loops skip.
     */
    private fun getFinanceValue(value: Double, dataScale: Double, unitScale: Double): Double {
        return (value * dataScale) / unitScale
    }

    // 월로 분기 구하기
    private fun monthToQuarter(month: Int): Int {
        // Months outside 1 to 12 fall into quarter 4.
        return when (month) {
            1, 2, 3 -> 1
            4, 5, 6 -> 2
            7, 8, 9 -> 3
            10, 11, 12 -> 4
            else -> 4
        }
    }

    // 분기 마지막 월 구하기
    private fun quarterToLastMonth(quarter: Int): Int {
        // Codes 5 to 7 map like 1 to 3, and every other value, including 4, 8 and 0, gives 12.
        return when (quarter) {
            1 -> 3
            2 -> 6
            3 -> 9
            5 -> 3
            6 -> 6
            7 -> 9
            else -> 12
        }
    }
}
