/*
 * Draws the horizontal date/time axis strip along the bottom of a chart block, with its
 * background, borders and labels. applyDensity turns the config sizes into pixels, and updateRect
 * derives the strip's rects from the owning block and the chart view. init runs them in that
 * order, and both must run again after config, density or layout changes. draw reads those cached
 * rects and sizes, then picks one labelling routine from the type of the graph that getGraph
 * returns. Generic graphs get labels at evenly spaced grid positions. The per-item, intraday and
 * historical routines walk the visible data from right to left and skip any label that would
 * collide with the one drawn before it.
 */
package com.obvatro.heromts.chart.axis

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.data.DChartDataManager
import com.obvatro.heromts.chart.graph.DGraph
import com.obvatro.heromts.chart.graph.type.extra.DDomesticIndexAreaGraph
import com.obvatro.heromts.chart.graph.type.extra.DGlobalIndexAreaGraph
import com.obvatro.heromts.chart.graph.type.extra.DHistoricalPriceGraph
import com.obvatro.heromts.chart.graph.type.extra.DIntradayGraph
import com.obvatro.heromts.chart.graph.type.extra.DStockProfitRateComparisonGraph
import com.obvatro.heromts.chart.graph.type.market.DFinanceBandGraph
import com.obvatro.heromts.chart.graph.type.market.DFinanceGraph
import com.obvatro.heromts.chart.graph.type.specialChart.DCounterClockGraph
import com.obvatro.heromts.chart.graph.type.specialChart.DScatterGraph
import com.obvatro.heromts.chart.graph.type.specialChart.DSpecialChartGraph
import com.obvatro.heromts.chart.util.DChartGlobalImage
import com.obvatro.heromts.chart.util.DChartUtil

/**
 * Renders one x axis. Until block is assigned, updateRect leaves the rects empty and getGraph
 * returns null, so draw paints nothing.
 */
class DXAxis(_chartView: DMTSChartView) {

    /**
     * Owning chart view. Supplies the axis height, layout rects, visible data window, grid line
     * count and index-to-pixel mapping that every draw routine reads.
     */
    var chartView: DMTSChartView = _chartView    // super 에 대한 참조
    /**
     * Block whose bottom edge the strip is laid along. It stays null until set from outside, and
     * every layout and draw path is skipped while it is null.
     */
    var block: DBlock? = null            // 해당 axis 가 속한 DBlock

    /**
     * Raw settings in unscaled units. Changes to the size fields take effect only after
     * applyDensity copies them into the pixel fields below.
     */
    var config = DXAxisConfig()

    /**
     * Reused only for the gradient fill; drawBackground replaces its shader on each gradient draw.
     */
    private val backgroundPaint = Paint()

    /**
     * Bounding box of a fixed sample date string at the current font size. Only its height is
     * used, to centre labels vertically: with a 40 px strip and 14 px text, labels sit at top +
     * 13.
     */
    var textSize: RectF = RectF()
    /**
     * Square, one axis height wide, at the right end of outerRect, where the block resizing icon
     * is drawn.
     */
    var resizingHandleRect: RectF = RectF()
    /**
     * Strip spanning chartView.outerAreaRect horizontally. Grid-aligned labels and first/last
     * labels are positioned against it.
     */
    private var innerRect: RectF = RectF()
    /**
     * Strip spanning the full chartView.rect horizontally. Background, borders and the resizing
     * handle fill it.
     */
    private var outerRect: RectF = RectF()

    /**
     * Pixel values, each the matching config field times display density, e.g. 11 × density 3 =
     * 33.
     */
    private var fontSize: Float = 0f
    /**
     * Minimum horizontal gap kept between a label and the label already drawn to its right.
     */
    private var textMinimumSpace: Float = 0f
    private var outerBorderLeftWidth: Float = 0f
    private var outerBorderTopWidth: Float = 0f
    private var outerBorderRightWidth: Float = 0f
    private var outerBorderBottomWidth: Float = 0f

    /**
     * applyDensity must come first because updateRect measures textSize with the scaled fontSize.
     */
    init {
        applyDensity()
        updateRect()
    }

    /**
     * Multiplies each size setting by the display density once and caches the result, so draw does
     * no scaling itself.
     */
    fun applyDensity() {
        DChartUtil.getDisplayDensity().let {
            fontSize = config.fontSize * it
            textMinimumSpace = config.textMinimumSpace * it
            outerBorderLeftWidth = config.outerBorderLeftWidth * it
            outerBorderTopWidth = config.outerBorderTopWidth * it
            outerBorderRightWidth = config.outerBorderRightWidth * it
            outerBorderBottomWidth = config.outerBorderBottomWidth * it
        }
    }

    /**
     * Recomputes textSize and the three rects from the block's bottom edge and
     * chartView.xAxisHeight. Call it after layout or font changes, and before draw, since draw
     * uses only the cached rects.
     */
    fun updateRect() {
        // Also writes the axis height into the block as its bottom padding, which reserves room
        // for the strip inside the block.
        block?.let { block ->

            block.xAxisPadding = chartView.xAxisHeight    // xAxis 의 height 를 xAxisPadding 으로 적용

            // 폰트 사이즈 재계산
            textSize = DChartUtil.getTextSize("2020/01/01", fontSize)

            // The top is block bottom minus axis height, and the bottom adds the height back,
            // giving the block bottom. For example, a block bottom of 500 and a height of 40 give
            // top 460 and bottom 500.
            chartView.outerAreaRect.apply {
                innerRect = RectF(
                        left,
                        block.rect.bottom - chartView.xAxisHeight,
                        left + chartView.outerAreaRect.width(),
                        block.rect.bottom - chartView.xAxisHeight + chartView.xAxisHeight
                )
            }

            // Same vertical span as innerRect, but the horizontal extent comes from the whole
            // chart rect, not the outer area.
            chartView.rect.apply {
                outerRect = RectF(
                        left,
                        block.rect.bottom - chartView.xAxisHeight,
                        left + chartView.rect.width(),
                        block.rect.bottom - chartView.xAxisHeight + chartView.xAxisHeight
                )
            }

            // For example, outerRect.right 1080 and height 40 give a handle from 1040 to 1080 in
            // x, filling the strip's full height.
            outerRect.apply {
                resizingHandleRect = RectF(
                        right - chartView.xAxisHeight,
                        top,
                        right,
                        top + chartView.xAxisHeight
                )
            }
        }
    }

    /**
     * An axis block takes the first graph of the whole chart, and any other block takes its own
     * first graph. Returns null when no block is set.
     */
    fun getGraph(): DGraph? {
        block?.let { block ->
            return if (block.isXAxisBlock()) chartView.getFirstGraph()
            else block.getFirstGraph()
        }
        return null
    }

    /**
     * Entry point. Does nothing without a graph or when xAxisHeight is 0. Otherwise it paints
     * background and borders, then dispatches on graph type. Five specific graph types have their
     * own label routines. Every other graph uses extra data if present, else per-item labels when
     * textType is 1, else grid-aligned labels. Only the grid-aligned path also draws the resizing
     * handle and the separate first and last date labels.
     */
    fun draw(_canvas: Canvas) {
        getGraph()?.let { graph ->
            if (chartView.xAxisHeight == 0f) return

            // Number of equal intervals between grid lines. With 4 grid lines there are 5
            // intervals, and a 1000 px inner strip gives 200 px each, so labels go at 200, 400,
            // 600 and 800 but never on the edges.
            val graphCount = chartView.gridLine.config.xGridLineCount + 1
            val xAxisLineWidth = innerRect.width() / graphCount

            // Background goes first so that the borders and labels drawn after it stay on top.
            drawBackground(_canvas)
            drawOuterBorder(_canvas)

            // Only the first matching type in this order is used. A graph that is none of these
            // falls to the generic branch.
            when (graph) {
                is DDomesticIndexAreaGraph -> drawForDomesticIndexAreaGraph(_canvas, graph)
                is DGlobalIndexAreaGraph -> drawForGlobalIndexAreaGraph(_canvas, graph)
                is DIntradayGraph -> drawForIntradayGraph(_canvas, graph)
                is DHistoricalPriceGraph -> drawForHistoricalPriceGraph(_canvas, graph)
                is DStockProfitRateComparisonGraph -> drawForStockProfitRateComparisonGraph(_canvas, graph, xAxisLineWidth)
                else -> {

                    // When the chart holds extra data of this kind for the graph's dataCode, that
                    // data supplies every label. drawForExtraData then draws its own first and
                    // last labels, and no handle is drawn.
                    chartView.dataManager.getExtraData(graph.dataCode, "ExtraData")?.let {
                        drawForExtraData(_canvas, it, xAxisLineWidth)
                    } ?: kotlin.run {

                        // textType 1: 각 항목별로 표시
                        if (config.textType == 1) {
                            // The return means the resizing handle and the first/last date labels
                            // below are not drawn in this mode.
                            drawEachItems(_canvas)
                            return
                        } else {

                            // Generic labels need the chart's own series, and with no series
                            // nothing beyond background and border is drawn.
                            val chartData = chartView.getChartData(graph.dataCode)

                            if (chartData == null || chartData.isEmpty())
                                return

                            // Scatter and counter-clock graphs are labelled with volume values in
                            // the else branch, because their x position does not map to a date
                            // index.
                            if (graph !is DScatterGraph && graph !is DCounterClockGraph) {
                                // Looked up once before the loop, and used only for positions that
                                // lie beyond the end of chartData.
                                val firstFinanceGraph = chartView.getFirstFinanceGraph()

                                for (index: Int in 1 until graphCount) {

                                    val x = xAxisLineWidth * index

                                    // Converts the label's screen x, offset by the inner area's
                                    // left edge, into a data index. Positions that map before the
                                    // data (negative) get no label.
                                    var dataIndex = chartView.getDataIndexByPointX(chartView.innerAreaRect.left + x).toInt()
                                    if (dataIndex < 0) continue


                                    // graphType 1 이면 시세 시작 인덱스로 데이터 인덱스를 보정
                                    if (graph.config.graphType == DGraph.GraphType.SPECIAL_CHART) {
                                        // If indicator 1 is missing, this return leaves draw
                                        // entirely, so later labels, the handle and the first/last
                                        // labels are all skipped. A finite entry replaces the
                                        // screen-derived index, while NaN or infinite entries keep
                                        // the original index.
                                        val siseStartIndexes = graph.getIndicatorData(1) ?: return
                                        if (siseStartIndexes.size > dataIndex) {
                                            val index = siseStartIndexes[dataIndex]
                                            if (!index.isNaN() && !index.isInfinite()) {
                                                dataIndex = index.toInt()
                                            }
                                        }
                                    }
                                    // An index within the series is labelled with that item's date
                                    // and time, using the chart's simple-format setting.
                                    if (chartData.size > dataIndex) {

                                        val data = chartData[dataIndex]

                                        DChartUtil.getFormattedDateForAxis(
                                                chartView.periodType,
                                                data.date,
                                                data.time,
                                                chartView.config.xAxisSimpleFormat
                                        ).let { date ->

                                            DChartUtil.drawTextAt(
                                                    _canvas,
                                                    innerRect.left + x,
                                                    innerRect.top + ((innerRect.height() - textSize.height()) / 2) ,
                                                    date,
                                                    fontSize,
                                                    config.fontColor,
                                                    DChartUtil.ChartTextAlignment.CENTER
                                            )
                                        }
                                    } else {
                                        // Indexes past the end of chartData take their label from
                                        // indicator 3 of the first finance graph. The value there
                                        // is read as a date, with time 0, and the label is drawn
                                        // only if that array reaches this index.
                                        firstFinanceGraph?.getIndicatorData(3)?.let { maxLeadingSpanIndexes ->
                                            if (maxLeadingSpanIndexes.size > dataIndex) {
                                                val dateValue = maxLeadingSpanIndexes[dataIndex].toInt()
                                                DChartUtil.getFormattedDateForAxis(
                                                        chartView.periodType,
                                                        dateValue,
                                                        0,
                                                        chartView.config.xAxisSimpleFormat
                                                ).let { date ->
                                                    DChartUtil.drawTextAt(
                                                            _canvas,
                                                            innerRect.left + x,
                                                            innerRect.top + ((innerRect.height() - textSize.height()) / 2) ,
                                                            date,
                                                            fontSize,
                                                            config.fontColor,
                                                            DChartUtil.ChartTextAlignment.CENTER
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Same value as the outer graphCount; the interval width is the
                                // one computed at the top of draw.
                                val graphCount = chartView.gridLine.config.xGridLineCount + 1

                                for (index: Int in 1 until graphCount) {
                                    val x = xAxisLineWidth * index
                                    val point = PointF(chartView.innerAreaRect.left + x, 0f)
                                    // Uses the data item nearest to a point at the label's x (y is
                                    // 0). The label shows that item's volume.
                                    val data = chartData[(graph as DSpecialChartGraph).getNearestPoint(point).dataIndex]

                                    // Formats the volume with 0 decimal places and no further
                                    // option, so the scatter-style axis reads as volume rather
                                    // than date.
                                    val dateString = DChartUtil.getFormattedIndicatorValue(data.volume, 0, false)

                                    DChartUtil.drawTextAt(
                                            _canvas,
                                            innerRect.left + x,
                                            innerRect.top + ((innerRect.height() - textSize.height()) / 2) ,
                                            dateString,
                                            fontSize,
                                            config.fontColor,
                                            DChartUtil.ChartTextAlignment.CENTER
                                    )
                                }
                            }

                            // These three run only after grid-aligned or volume labels, so the
                            // first/last labels are drawn over anything already at the strip's
                            // ends.
                            drawResizingHandle(_canvas)
                            drawFirstDateTime(_canvas)
                            drawLastDateTime(_canvas)
                        }
                    }

                }
            }


        }
    }

    /**
     * xAxis 영역 배경 (gradient 까지 적용)
     * @param canvas 해당 canvas 에 그려진다.
     */
    private fun drawBackground(canvas: Canvas) {
        // An empty gradient list means a solid fill with backgroundColor, and a single gradient
        // colour is also drawn as a solid fill.
        if (config.gradientColors.isEmpty())  DChartUtil.drawFillRect(canvas, outerRect, DChartUtil.hexStringToColorInt(config.backgroundColor))
        else {
            // Each hex string is converted once here. The gradient branch needs them as an
            // IntArray.
            val colors: Array<Int> = config.gradientColors.map{ DChartUtil.hexStringToColorInt(it) }.toTypedArray()
            when {
                colors.count() == 1 -> DChartUtil.drawFillRect(canvas, outerRect, colors[0])
                // Vertical gradient from the strip's top to its bottom, with evenly spaced stops;
                // 3 colours give stops at 0, 0.5 and 1. CLAMP holds the end colours beyond the
                // rect.
                colors.count() >= 2 -> {

                    // Gradient 객체를 이용해 rect 을 채운다
                    backgroundPaint.shader = LinearGradient(
                        outerRect.left, outerRect.top,
                        outerRect.left, outerRect.bottom,
                        colors.toIntArray(),
                        Array(colors.count()) { it.toFloat() / (colors.count() - 1) }.toFloatArray(),
                        Shader.TileMode.CLAMP
                    )
                    // Draws with the shared paint, whose shader was just replaced, so the previous
                    // gradient is discarded.
                    canvas.drawRect(outerRect, backgroundPaint)
                }
            }
        }
    }

    /**
     * Each side is drawn only when its scaled width is above 0. All four sides share
     * outerBorderColor and follow outerRect's edges.
     */
    private fun drawOuterBorder(canvas: Canvas) {
        DChartUtil.hexStringToColorInt(config.outerBorderColor).let { color ->
            if (outerBorderLeftWidth > 0)
                DChartUtil.drawLine(canvas, PointF(outerRect.left, outerRect.top), PointF(outerRect.left, outerRect.bottom), color, outerBorderLeftWidth)

            if (outerBorderTopWidth > 0)
                DChartUtil.drawLine(canvas, PointF(outerRect.left, outerRect.top), PointF(outerRect.right, outerRect.top), color, outerBorderTopWidth)

            if (outerBorderRightWidth > 0)
                DChartUtil.drawLine(canvas, PointF(outerRect.right, outerRect.top), PointF(outerRect.right, outerRect.bottom), color, outerBorderRightWidth)

            if (outerBorderBottomWidth > 0)
                DChartUtil.drawLine(canvas, PointF(outerRect.left, outerRect.bottom), PointF(outerRect.right, outerRect.bottom), color, outerBorderBottomWidth)
        }
    }

    /**
     * Labels a domestic index area chart with three fixed texts: a left-aligned text at the left
     * edge, a right-aligned close time at the right edge, and a centred date one third of the way
     * across. Nothing is drawn when todayStartIndex is negative, indicator 1 is missing, or
     * drawDataIndex lies outside it.
     */
    private fun drawForDomesticIndexAreaGraph(canvas: Canvas, graph: DDomesticIndexAreaGraph) {

        val todayStartIndex: Int = graph.todayStartIndex
        if (todayStartIndex >= 0) {

            graph.getIndicatorData(1)?.let { xDateIndexes->

                if (chartView.drawDataIndex < 0 || xDateIndexes.size <= chartView.drawDataIndex)
                    return

                // Same vertical centring formula used by every label routine: strip top plus half
                // the leftover height.
                val textY = innerRect.top + ((innerRect.height() - textSize.height()) / 2)

                // 전일
                var yesterdayDateText = config.indexChartYesterdayText
                // A configured text overrides the date. Otherwise the indicator value at the first
                // visible index is read as a yyyyMMdd integer and reformatted.
                if (yesterdayDateText.isEmpty()) {
                    val date = xDateIndexes[chartView.drawDataIndex].toInt().toString()
                    yesterdayDateText = DChartUtil.getFormattedDate(date, "yyyyMMdd", graph.getConfig().indexAreaChartDateFormat)
                }

                DChartUtil.drawTextAt(
                        canvas,
                        innerRect.left,
                        textY,
                        yesterdayDateText,
                        fontSize,
                        config.fontColor,
                        DChartUtil.ChartTextAlignment.LEFT
                )

                // 장마감
                var marketCloseTime = config.indexChartMarketCloseText
                // Same override rule. Otherwise the graph's close time is parsed as HHmmss into
                // the configured time format.
                if (marketCloseTime.isEmpty())
                    marketCloseTime = DChartUtil.getFormattedTime(graph.marketCloseTime.toString(), "HHmmss", graph.getConfig().indexAreaChartTimeFormat)

                DChartUtil.drawTextAt(
                        canvas,
                        innerRect.right,
                        textY,
                        marketCloseTime,
                        fontSize,
                        config.fontColor,
                        DChartUtil.ChartTextAlignment.RIGHT
                )

                // Fixed thirds, independent of the grid line count. For example, a 900 px strip
                // gives 300 px steps.
                val graphCount = 3
                val xAxisLineWidth = innerRect.width() / graphCount.toFloat()

                for (index: Int in 1 until graphCount) {

                    // 구간 글씨 표시
                    val centerAlignTextX = innerRect.left + (xAxisLineWidth * index)

                    // Index under the step position, clamped to 0. It is used only for the bounds
                    // check below, not for the label text.
                    val dataIndex = chartView.getDataIndexByPointX(chartView.innerAreaRect.left + (xAxisLineWidth * index)).toInt().let { if (it < 0) 0 else it }
                    // Only index 1 gets a label, at one third of the width, and index 2 never
                    // draws. The check also skips drawing when the indicator is shorter than the
                    // index under that position.
                    if (index != 1 || xDateIndexes.size <= dataIndex) continue

                    // The text is always the date at todayStartIndex, whatever date lies under the
                    // label position.
                    var dateText = xDateIndexes[todayStartIndex].toInt().toString()
                    dateText = DChartUtil.getFormattedDate(dateText, "yyyyMMdd", graph.getConfig().indexAreaChartDateFormat)

                    DChartUtil.drawTextAt(
                        canvas,
                        centerAlignTextX,
                        textY,
                        dateText,
                        fontSize,
                        config.fontColor,
                        DChartUtil.ChartTextAlignment.CENTER
                    )

                }
            }
        }
    }

    /**
     * Same layout and rules as the domestic routine, but the date and time formats are read from
     * graph.config instead of getConfig().
     */
    private fun drawForGlobalIndexAreaGraph(canvas: Canvas, graph: DGlobalIndexAreaGraph) {

        val todayStartIndex: Int = graph.todayStartIndex
        if (todayStartIndex >= 0) {

            // Indicator 1 holds yyyyMMdd values as numbers. The first visible one supplies the
            // left label, and the one at todayStartIndex supplies the one-third label.
            graph.getIndicatorData(1)?.let { xDateIndexes->

                if (chartView.drawDataIndex < 0 || xDateIndexes.size <= chartView.drawDataIndex)
                    return

                val textY = innerRect.top + ((innerRect.height() - textSize.height()) / 2)

                // 전일
                var yesterdayDateText = config.indexChartYesterdayText
                if (yesterdayDateText.isEmpty()) {
                    val date = xDateIndexes[chartView.drawDataIndex].toInt().toString()
                    yesterdayDateText = DChartUtil.getFormattedDate(date, "yyyyMMdd", graph.config.indexAreaChartDateFormat)
                }

                DChartUtil.drawTextAt(
                    canvas,
                    innerRect.left,
                    textY,
                    yesterdayDateText,
                    fontSize,
                    config.fontColor,
                    DChartUtil.ChartTextAlignment.LEFT
                )

                // 장마감
                var marketCloseTime = config.indexChartMarketCloseText
                if (marketCloseTime.isEmpty())
                    marketCloseTime = DChartUtil.getFormattedTime(graph.marketCloseTime.toString(), "HHmmss", graph.config.indexAreaChartTimeFormat)

                DChartUtil.drawTextAt(
                    canvas,
                    innerRect.right,
                    textY,
                    marketCloseTime,
                    fontSize,
                    config.fontColor,
                    DChartUtil.ChartTextAlignment.RIGHT
                )

                // Fixed at thirds, as in the domestic routine; only the first step is labelled.
                val graphCount = 3
                val xAxisLineWidth = innerRect.width() / graphCount.toFloat()

                for (index: Int in 1 until graphCount) {

                    // 구간 글씨 표시
                    val centerAlignTextX = innerRect.left + (xAxisLineWidth * index)

                    // Clamped index, used only to check that the indicator reaches this position.
                    val dataIndex = chartView.getDataIndexByPointX(chartView.innerAreaRect.left + (xAxisLineWidth * index)).toInt().let { if (it < 0) 0 else it }
                    if (index != 1 || xDateIndexes.size <= dataIndex) continue

                    // Direct access at todayStartIndex, which the outer check guarantees is not
                    // negative.
                    var dateText = xDateIndexes[todayStartIndex].toInt().toString()
                    dateText = DChartUtil.getFormattedDate(dateText, "yyyyMMdd", graph.config.indexAreaChartDateFormat)

                    DChartUtil.drawTextAt(
                        canvas,
                        centerAlignTextX,
                        textY,
                        dateText,
                        fontSize,
                        config.fontColor,
                        DChartUtil.ChartTextAlignment.CENTER
                    )

                }
            }
        }
    }

    /**
     * Labels an intraday chart at hour boundaries. It walks the visible items from right to left,
     * and indicator 2 holds each item's time as an HHmmss number. The rightmost hour is passed
     * over, and each later boundary is labelled at the x of the first item of the later hour.
     * rightRect keeps the bounds of the last drawn label so that overlapping labels are skipped.
     */
    private fun drawForIntradayGraph(canvas: Canvas, graph: DIntradayGraph) {
        graph.getIndicatorData(2)?.let { xTimeIndexes ->

            if (chartView.drawDataIndex < 0 || xTimeIndexes.size <= chartView.drawDataIndex)
                return

            // 99 matches no real hour, so the first visible item always registers as a change and
            // is absorbed by isSkip.
            var currentHour = 99
            var (xAxisTextSize, xAxisGapSize) = Pair(0f, 0f)

            // Cleared at the first hour change, so the rightmost hour block gets no label of its
            // own.
            var isSkip = true

            val timeFormat: String = graph.config.intradayXAxisTimeFormat
            val excludedHours: Array<Int> = graph.config.intradayXAxisExcludedHours

            // Zero-width rect at the chart's right edge, so the first label must end
            // textMinimumSpace before that edge.
            var rightRect =
                RectF(
                    chartView.rect.right,
                    chartView.rect.top,
                    chartView.rect.right,
                    chartView.rect.bottom
                )

            // Starting text comes from the last value of the whole series, not the last visible
            // one; an empty series falls back to 99. At each boundary dateText is drawn, and then
            // it takes the text captured at that boundary.
            var dateText = DChartUtil.getFormattedTime(
                (xTimeIndexes.lastOrNull()?.toInt() ?: 99).toString(),
                "HHmmss",
                timeFormat
            )
            // Computed once, since all labels share one baseline.
            val textY = innerRect.top + ((innerRect.height() - textSize.height()) / 2)

            // draw time text backward
            for (index in (chartView.drawDataCount - 1) downTo 0) {

                // Walks from the last visible index down to drawDataIndex. Leaving the indicator's
                // range ends the walk.
                val dataIndex = chartView.drawDataIndex + index
                if (dataIndex < 0 || xTimeIndexes.size <= dataIndex) {
                    break
                }

                val time = xTimeIndexes[dataIndex].toInt()
                // Integer division drops minutes and seconds, e.g. 93000 → 9 and 143015 → 14.
                val hour = time / 10000

                // 시간(hour)이 바뀌는 경우
                if (currentHour != hour) {

                    // 첫번째 그린 영역은 skip
                    if (isSkip) {
                        // Records the rightmost hour without drawing, so the next change marks the
                        // first labelled boundary.
                        currentHour = hour
                        isSkip = false
                        continue
                    }

                    // PointF 가져오기
                    var x = chartView.getPointXByIndex(dataIndex + 1).toFloat()


                    // Text for the current item, which is the last item of the earlier hour. It
                    // becomes dateText for the next boundary.
                    val tempDateText = DChartUtil.getFormattedTime(
                        time.toString(),
                        "HHmmss",
                        timeFormat
                    )
                    // Width of the new text. Both the left-edge test and the overlap test use it.
                    xAxisTextSize = DChartUtil.getTextSize(tempDateText, fontSize).width()
                    // A label that would cross the chart's left edge ends the whole routine;
                    // nothing further left is tried.
                    if (x - xAxisTextSize / 2.0 <= chartView.rect.left) return
                    // 오른쪽 글씨와 겹치거나 제외 시간이면 그리지 않고 다음 텍스트로 넘긴다
                    if (x + xAxisTextSize / 2.0 >= rightRect.left - textMinimumSpace || excludedHours.contains(
                            currentHour
                        )
                    ) {
                        // Skipped boundaries still advance dateText and currentHour, so the next
                        // drawn label carries the text captured here. The excluded-hours test
                        // checks the later hour, before currentHour is updated.
                        dateText = tempDateText
                        currentHour = hour
                        continue
                    }
                    // Width of the text actually drawn, used only to detect overflow past the
                    // inner strip's left edge.
                    xAxisGapSize = DChartUtil.getTextSize(dateText, fontSize).width()

                    // When the label would stick out left of innerRect, x is moved right of
                    // innerRect.left by the new text's width.
                    if (x - xAxisGapSize / 2.0 < innerRect.left)
                        x = innerRect.left + xAxisTextSize

                    // drawTextAt returns the drawn text's bounds. Its left edge becomes the limit
                    // for the next label to the left.
                    rightRect = DChartUtil.drawTextAt(
                        canvas,
                        x,
                        textY,
                        dateText,
                        fontSize,
                        config.fontColor,
                        DChartUtil.ChartTextAlignment.CENTER
                    )

                    // Updated only after drawing, so the same hour does not trigger a second
                    // label.
                    currentHour = hour
                    dateText = tempDateText
                }
            }
        }
    }

    /**
     * Labels a historical price chart with one date per visible item, walking right to left. Items
     * whose indicator 0 value is NaN are skipped, and any label overlapping the previously drawn
     * one is dropped. Needs indicators 0 and 1 and a drawDataIndex within indicator 1.
     */
    private fun drawForHistoricalPriceGraph(canvas: Canvas, graph: DHistoricalPriceGraph) {
        graph.getIndicatorData(0)?.let { xValueIndexes ->
            graph.getIndicatorData(1)?.let { xDateIndexes->

                if (chartView.drawDataIndex < 0 || xDateIndexes.size <= chartView.drawDataIndex)
                    return

                // Target format for the yyyyMMdd values in indicator 1.
                val dateFormat: String = graph.config.historicalPriceDateFormat

                // Zero-width rect at the chart's right edge, the initial right boundary for
                // overlap checks.
                var rightRect =
                    RectF(
                        chartView.rect.right,
                        chartView.rect.top,
                        chartView.rect.right,
                        chartView.rect.bottom
                    )

                val textY = innerRect.top + ((innerRect.height() - textSize.height()) / 2)

                // draw text backward
                for (index in (chartView.drawDataCount -1) downTo 0) {

                    // The walk ends at the first index that either indicator is too short to hold.
                    val dataIndex = chartView.drawDataIndex + index
                    if (dataIndex < 0 || xDateIndexes.size <= dataIndex || xValueIndexes.size <= dataIndex) {
                        break
                    }

                    // No label where the value is NaN; date slots without a value stay unlabelled.
                    if (xValueIndexes[dataIndex].isNaN())
                        continue

                    // PointF 가져오기
                    val x = chartView.getPointXByIndex(dataIndex).toFloat()

                    // Uses getFormattedTime with a date pattern, reading the indicator value as a
                    // yyyyMMdd integer.
                    val dateText = DChartUtil.getFormattedTime(xDateIndexes[dataIndex].toInt().toString(), "yyyyMMdd", dateFormat)
                    val xAxisTextSize = DChartUtil.getTextSize(dateText, fontSize).width()

                    // A label crossing the chart's left edge stops the walk, since every item
                    // further left lies further out.
                    if (x - xAxisTextSize / 2.0 <= chartView.rect.left) break

                    // Overlap test. For example, a previous label left of 500, a gap of 10, and a
                    // 60 px label at x = 480 give 480 + 30 ≥ 490, so it is skipped.
                    if (x + xAxisTextSize / 2.0 >= rightRect.left - textMinimumSpace) continue

                    // Only drawn labels move the boundary, so skipped ones do not push later
                    // labels further left.
                    rightRect = DChartUtil.drawTextAt(canvas, x, textY, dateText, fontSize, config.fontColor, DChartUtil.ChartTextAlignment.CENTER)
                }
            }
        }
    }

    /**
     * Labels the stock profit rate comparison chart at grid positions from the extra data named by
     * the graph's dataCode and dataType. Each label shows "0%" when value1 is exactly that,
     * otherwise value2 with every "~" removed.
     */
    private fun drawForStockProfitRateComparisonGraph(canvas: Canvas, graph: DStockProfitRateComparisonGraph, xAxisLineWidth: Float) {
        val dataCode = graph.getConfig().dataCode
        val dataType = graph.getConfig().dataType

        chartView.dataManager.getExtraData(dataCode, dataType)?.let { extraDatas ->

            val graphCount = chartView.gridLine.config.xGridLineCount + 1

            for (index: Int in 1 until graphCount) {
                val x = xAxisLineWidth * index

                // Positions left of the data clamp to the first entry rather than being skipped.
                var dataIndex = chartView.getDataIndexByPointX(chartView.innerAreaRect.left + x).toInt()
                if (dataIndex < 0) dataIndex = 0

                // The first position beyond the extra data ends the routine, so no labels are
                // drawn further right.
                if (extraDatas.size <= dataIndex) return

                // Only the exact string "0%" is kept as is. Any other value1 is replaced by the
                // cleaned value2.
                var date = extraDatas[dataIndex].value1
                date = if (date == "0%") {
                    "0%"
                } else {
                    extraDatas[dataIndex].value2.replace("~", "")
                }

                DChartUtil.drawTextAt(
                    canvas,
                    innerRect.left + x,
                    innerRect.top + ((innerRect.height() - textSize.height()) / 2) ,
                    date,
                    fontSize,
                    config.fontColor,
                    DChartUtil.ChartTextAlignment.CENTER
                )
            }
        }
    }

    /**
     * Labels grid positions from extra data rather than the chart series. It then draws optional
     * first and last labels at the strip's edges from the first and last visible entries. Dates
     * use config.dateFormat when set, otherwise the chart's axis date format.
     */
    private fun drawForExtraData(canvas: Canvas, extraDatas: ArrayList<DChartDataManager.ExtraData>, xAxisLineWidth: Float) {
        val graphCount = chartView.gridLine.config.xGridLineCount + 1

        for (index: Int in 1 until graphCount) {
            val x = xAxisLineWidth * index

            // Positions that map before the start or past the end of the extra data are skipped
            // individually, unlike the profit-rate routine, which stops.
            val dataIndex = chartView.getDataIndexByPointX(chartView.innerAreaRect.left + x).toInt()
            if (dataIndex < 0 || extraDatas.size <= dataIndex) continue

            extraDatas[dataIndex].let {

                // A non-empty dateFormat reads the entry's date as yyyyMMdd and reformats it.
                // Otherwise period type, date, time and the chart's simple-format flag decide the
                // text.
                val date =
                    if (config.dateFormat.isNotEmpty()) DChartUtil.getFormattedDate(it.date.toString(), "yyyyMMdd", config.dateFormat)
                    else DChartUtil.getFormattedDateForAxis(
                        chartView.periodType,
                        it.date,
                        it.time,
                        chartView.config.xAxisSimpleFormat
                    )

                DChartUtil.drawTextAt(
                    canvas,
                    innerRect.left + x,
                    innerRect.top + ((innerRect.height() - textSize.height()) / 2) ,
                    date,
                    fontSize,
                    config.fontColor,
                    DChartUtil.ChartTextAlignment.CENTER
                )

            }
        }

        // 첫 날짜 시간
        if (config.isVisibleFirstDateTime) {
            // The first visible entry, drawn only when it exists in the extra data.
            val dataIndex = chartView.drawDataIndex
            if (dataIndex in 0 until extraDatas.size) {
                val date = extraDatas[dataIndex].let {
                    if (config.dateFormat.isNotEmpty()) DChartUtil.getFormattedDate(it.date.toString(), "yyyyMMdd", config.dateFormat)
                    else DChartUtil.getFormattedDateForAxis(
                        chartView.periodType,
                        it.date,
                        it.time,
                        chartView.config.xAxisSimpleFormat
                    )
                }

                // With a left y-axis present, the label is centred on the strip's left edge;
                // without one, it is left-aligned there.
                val x = innerRect.left
                val y = innerRect.top + ((innerRect.height() - textSize.height()) / 2)
                // leftYAxisWidth decides the alignment only; the x position is always
                // innerRect.left.
                if (chartView.leftYAxisWidth > 0)
                    DChartUtil.drawTextAt(canvas, x, y , date, fontSize, config.fontColor, DChartUtil.ChartTextAlignment.CENTER)
                else
                    DChartUtil.drawTextAt(canvas, x, y, date , fontSize, config.fontColor, DChartUtil.ChartTextAlignment.LEFT)
            }
        }

        // 끝 날짜 시간
        if (config.isVisibleLastDateTime) {
            // Last visible index, e.g. drawDataIndex 100 and drawDataCount 50 give 149. It must
            // exist in the extra data.
            val dataIndex = chartView.drawDataIndex + (chartView.drawDataCount - 1)
            if (dataIndex in 0 until extraDatas.size) {
                val date = extraDatas[dataIndex].let {
                    if (config.dateFormat.isNotEmpty()) DChartUtil.getFormattedDate(it.date.toString(), "yyyyMMdd", config.dateFormat)
                    else DChartUtil.getFormattedDateForAxis(
                        chartView.periodType,
                        it.date,
                        it.time,
                        chartView.config.xAxisSimpleFormat
                    )
                }

                val x = innerRect.right
                val y = innerRect.top + ((innerRect.height() - textSize.height()) / 2) 
                if (chartView.rightYAxisWidth > 0)
                    DChartUtil.drawTextAt(canvas, x, y, date, fontSize, config.fontColor, DChartUtil.ChartTextAlignment.CENTER)
                else
                    DChartUtil.drawTextAt(canvas, x, y, date, fontSize, config.fontColor, DChartUtil.ChartTextAlignment.RIGHT)
            }
        }
    }

    /**
     * Draws one label per visible item from right to left. An item's own text is used when
     * non-empty, otherwise its formatted date. It stops at the chart's left edge and skips any
     * label that would come within textMinimumSpace of the one drawn to its right.
     */
    private fun drawEachItems(canvas: Canvas) {
        getGraph()?.let { graph ->
            val chartData = chartView.getChartData(graph.dataCode)

            if (chartData == null || chartData.isEmpty())
                return

            // Zero-width start boundary at the chart's right edge. It is replaced by each drawn
            // label's bounds.
            var rightRect =
                RectF(
                    chartView.rect.right,
                    chartView.rect.top,
                    chartView.rect.right,
                    chartView.rect.bottom
                )

            // Visible window from drawDataIndex for drawDataCount items, visited from the right
            // end. The walk ends at the first index outside chartData.
            for (index in (chartView.drawDataCount - 1) downTo 0) {
                val dataIndex = chartView.drawDataIndex + index
                if (dataIndex < 0 || chartData.size <= dataIndex) {
                    break
                }

                val data = chartData[dataIndex]
                // Non-empty item text wins over the date, so items can carry arbitrary axis
                // captions.
                val date = if (data.text.isNotEmpty()) data.text
                else DChartUtil.getFormattedDateForAxis(
                    chartView.periodType,
                    data.date,
                    data.time,
                    chartView.config.xAxisSimpleFormat
                )

                // Label centred on the item's own x position, not on a grid line.
                val x = chartView.getPointXByIndex(dataIndex).toFloat()
                val y = innerRect.top + ((innerRect.height() - textSize.height()) / 2)

                val size = DChartUtil.getTextSize(date, fontSize)
                // Crossing the chart's left edge ends the walk.
                if (x - size.width() / 2.0 <= chartView.rect.left)
                    break

                // A skipped label does not change rightRect, so the next candidate is tested
                // against the same boundary.
                if (x + size.width() / 2.0 >= rightRect.left - textMinimumSpace)
                    continue

                // Bounds of the drawn text become the new right boundary.
                rightRect = DChartUtil.drawTextAt(
                    canvas,
                    x,
                    y,
                    date,
                    fontSize,
                    config.fontColor,
                    DChartUtil.ChartTextAlignment.CENTER
                )
            }
        }
    }

    /**
     * Draws the block resizing handle: a separator line on the handle's left edge, then the global
     * icon inside resizingHandleRect. Only when the strip has width, resizing is enabled, at least
     * two blocks are shown, and the icon is loaded.
     */
    private fun drawResizingHandle(canvas: Canvas) {
        // A zero width means updateRect has not laid the strip out yet.
        if (outerRect.width() == 0f) return
        // With fewer than two shown blocks there is no neighbour to resize against.
        if (!chartView.config.useChartBlockResizing || chartView.getShownBlocks().size < 2) return

        // No icon means no handle at all, not even the separator line.
        DChartGlobalImage.blockResizingIconDrawable?.let { drawable ->
            DChartUtil.apply {
                // Line width comes from the shared minimum width; the line spans the strip's full
                // height.
                minimumLineWidth.toFloat().let { lineWidth ->
                    hexStringToColorInt("#dddddd").let { lineColor ->
                        drawLine(canvas, PointF(resizingHandleRect.left, outerRect.top), PointF(resizingHandleRect.left, outerRect.bottom), lineColor, lineWidth)
                        // The icon is drawn after the line, so it covers it where they overlap.
                        drawImageInRect(canvas, resizingHandleRect, drawable)
                    }
                }
            }
        }
    }

    /**
     * Draws the date of the first visible chart item at the strip's left edge. It is skipped when
     * the strip has no size, when disabled in config, for scatter and counter-clock graphs, and
     * when the chart has no data for the graph.
     */
    private fun drawFirstDateTime(canvas: Canvas) {
        // Repeats draw's height check because this routine reads strip geometry directly.
        if (chartView.xAxisHeight == 0f) return
        if (outerRect.width() == 0f) return

        if (!config.isVisibleFirstDateTime) return
        getGraph()?.let { graph ->
            if (graph is DScatterGraph || graph is DCounterClockGraph) return

            chartView.getChartData(graph.dataCode)?.let { chartData ->
                if (chartData.size <= 0) return
                // Drawn only when drawDataIndex lies inside chartData; there is no clamping here.
                val dataIndex = chartView.drawDataIndex
                if (dataIndex >= 0 && dataIndex < chartData.size) {
                    val data = chartData[dataIndex]

                    // The simple-format flag comes from firstDateSimpleFormatType via
                    // getSimpleFormatState, not from the chart-wide setting used by grid labels.
                    DChartUtil.getFormattedDateForAxis(
                        chartView.periodType,
                        data.date,
                        data.time,
                        getSimpleFormatState(config.firstDateSimpleFormatType)
                    ).let { formattedDate ->

                        val x = innerRect.left
                        // Centred inside the strip by axis height. This gives the same y as the
                        // innerRect formula, because both rects share top and height.
                        val y = outerRect.top + ((chartView.xAxisHeight - textSize.height()) / 2) 
                        // With a left y-axis, the label is centred on the edge; without one, it is
                        // left-aligned.
                        if (chartView.leftYAxisWidth > 0)
                            DChartUtil.drawTextAt(canvas, x, y, formattedDate, fontSize, config.fontColor, DChartUtil.ChartTextAlignment.CENTER)
                        else
                            DChartUtil.drawTextAt(canvas, x, y, formattedDate, fontSize, config.fontColor, DChartUtil.ChartTextAlignment.LEFT)
                    }
                }

            }
        }
    }

    /**
     * Draws the date of the last visible item at the strip's right edge, under the same visibility
     * and graph-type rules as the first date. A finance or finance band graph set as
     * maxLeadingSpanGraph can supply the date from its indicator 3 instead. Otherwise the index is
     * remapped for special charts and clamped to the data.
     */
    private fun drawLastDateTime(canvas: Canvas) {
        if (chartView.xAxisHeight == 0f) return
        if (outerRect.width() == 0f) return

        if (!config.isVisibleLastDateTime) return
        getGraph()?.let { graph ->
            if (graph is DScatterGraph || graph is DCounterClockGraph) return

            chartView.getChartData(graph.dataCode)?.let { chartData ->
                if (chartData.size <= 0) return

                // The flag records whether a leading-span date was found. The value holds that
                // date as an integer.
                var (isDateCheckFinanceGraph, xAxisDateValue) = Pair(false, 0)
                // Last visible index, clamped to 0, e.g. 100 + (50 - 1) = 149.
                var dataIndex = (chartView.drawDataIndex + (chartView.drawDataCount - 1)).let { if (it < 0) 0 else it }

                // Only DFinanceGraph and DFinanceBandGraph are checked; any other graph type falls
                // through to the normal chart data.
                chartView.maxLeadingSpanGraph?.let { maxLeadingSpanGraph ->
                    if (maxLeadingSpanGraph is DFinanceGraph) {

                        // Index clamped to the last entry, so a window past the end reads the
                        // final date.
                        maxLeadingSpanGraph.getIndicatorData(3)?.let { maxLeadingSpanIndexes ->
                            isDateCheckFinanceGraph = true
                            // Clamping here also changes dataIndex for the fallback path below, if
                            // the formatted date turns out empty.
                            if (dataIndex >= maxLeadingSpanIndexes.size) dataIndex = maxLeadingSpanIndexes.size - 1
                            xAxisDateValue = maxLeadingSpanIndexes[dataIndex].toInt()
                        }

                    } else if (maxLeadingSpanGraph is DFinanceBandGraph) {

                        maxLeadingSpanGraph.getIndicatorData(3)?.let { maxLeadingSpanIndexes ->
                            isDateCheckFinanceGraph = true
                            if (dataIndex >= maxLeadingSpanIndexes.size) dataIndex = maxLeadingSpanIndexes.size - 1
                            xAxisDateValue = maxLeadingSpanIndexes[dataIndex].toInt()
                        }

                    }

                    // 선행스팬 그래프의 날짜가 있으면 그 날짜를 표시한다.
                    if (isDateCheckFinanceGraph) {
                        // Always formatted in simple form with time 0, ignoring
                        // lastDateSimpleFormatType.
                        val date = DChartUtil.getFormattedDateForAxis(chartView.periodType, xAxisDateValue, 0, true)
                        // An empty formatted date falls through and draws from chart data instead.
                        if (date.isNotEmpty()) {
                            val x = innerRect.right
                            val y = outerRect.top + ((chartView.xAxisHeight- textSize.height()) / 2) 
                            DChartUtil.drawTextAt(canvas, x, y, date, fontSize, config.fontColor, DChartUtil.ChartTextAlignment.CENTER)

                            // Ends the routine so the chart-data date is not drawn over the
                            // leading-span date.
                            return
                        }
                    }
                }

                // graphType 1 이면 시세 시작 인덱스로 데이터 인덱스를 보정
                if (graph.config.graphType == DGraph.GraphType.SPECIAL_CHART) {
                    // A missing indicator 1 ends the routine without any last label.
                    val siseStartIndexes = graph.getIndicatorData(1) ?: return
                    if (siseStartIndexes.size > dataIndex) {
                        val index = siseStartIndexes[dataIndex]
                        if (!index.isNaN() && !index.isInfinite()) {
                            dataIndex = index.toInt()
                        }
                    }
                }

                // Clamped to the last item. For example, index 149 with 120 items reads item 119,
                // so the last label shows the final available item.
                val data = chartData[if(dataIndex < chartData.size) dataIndex else (chartData.size - 1)]
                // lastDateSimpleFormatType decides the format through getSimpleFormatState.
                DChartUtil.getFormattedDateForAxis(
                    chartView.periodType,
                    data.date,
                    data.time,
                    getSimpleFormatState(config.lastDateSimpleFormatType)
                ).let { formattedDate ->
                    val x = innerRect.right
                    // Same vertical centring as the first-date label.
                    val y = outerRect.top + ((chartView.xAxisHeight - textSize.height()) / 2) 
                    // With a right y-axis, the label is centred on the edge; without one, it is
                    // right-aligned.
                    if (chartView.rightYAxisWidth > 0)
                        DChartUtil.drawTextAt(canvas, x, y, formattedDate, fontSize, config.fontColor, DChartUtil.ChartTextAlignment.CENTER)
                    else
                        DChartUtil.drawTextAt(canvas, x, y, formattedDate, fontSize, config.fontColor, DChartUtil.ChartTextAlignment.RIGHT)
                }

            }
        }
    }

    // simpleFormatType: -1 이면 기간 유형에 따르고, 1 이면 간단 형식
    fun getSimpleFormatState(simpleFormatType: Int): Boolean {
        // -1 gives true for every period type except tick, 1 gives true, and any other value, such
        // as 0, gives false.
        return if (simpleFormatType == -1)
            chartView.periodType != DMTSChartView.PeriodType.PERIOD_TICK
        else simpleFormatType == 1
    }
}
