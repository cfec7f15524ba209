/*
 * Builds and paints a chart tooltip as a vertical stack of rows. One of the update*RowData methods
 * clears rowDataArray and refills it from the chart view's data at dataIndex (or
 * tradingDataIndex), guided by targetGraph, targetBlock and the chart configuration.
 * updateMarginRowData then wraps the list in top and bottom padding rows. resetLayout sizes the
 * view from the row heights and splits the width into columns. draw walks the rows, choosing a
 * painter by row type and configuration and moving down by each row's stored height. The padding
 * values set by applyDensity, together with fontSize and fontColor, are shared by every builder
 * and painter.
 */
package com.obvatro.heromts.chart.tooltip

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.PointF
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.data.DChartDataManager
import com.obvatro.heromts.chart.graph.DGraph
import com.obvatro.heromts.chart.graph.draw.DCrossDraw
import com.obvatro.heromts.chart.graph.type.chart.DHeikinAshiGraph
import com.obvatro.heromts.chart.graph.type.extra.DDataStackedBarGraph
import com.obvatro.heromts.chart.graph.type.extra.DHistoricalPriceGraph
import com.obvatro.heromts.chart.graph.type.extra.DIntradayGraph
import com.obvatro.heromts.chart.graph.type.extra.DStockProfitRateComparisonGraph
import com.obvatro.heromts.chart.graph.type.market.DFinanceBandGraph
import com.obvatro.heromts.chart.graph.type.market.DFinanceGraph
import com.obvatro.heromts.chart.util.DChartGlobalText.Companion.CommonTextType
import com.obvatro.heromts.chart.util.DChartGlobalText.Companion.GraphTextType
import com.obvatro.heromts.chart.util.DChartGlobalText.Companion.getCommonText
import com.obvatro.heromts.chart.util.DChartGlobalText.Companion.getGraphText
import com.obvatro.heromts.chart.util.DChartUtil
import com.obvatro.heromts.chart.util.DChartUtil.Companion.drawLine
import com.obvatro.heromts.chart.util.DChartUtil.Companion.drawTextAt
import com.obvatro.heromts.chart.util.DChartUtil.Companion.drawTruncatedTextAt
import com.obvatro.heromts.chart.util.DChartUtil.Companion.getDisplayDensity
import com.obvatro.heromts.chart.util.DChartUtil.Companion.getEnglishFormattedDate
import com.obvatro.heromts.chart.util.DChartUtil.Companion.getFormattedIndicatorValue
import com.obvatro.heromts.chart.util.DChartUtil.Companion.getFormattedPercent
import com.obvatro.heromts.chart.util.DChartUtil.Companion.getFormattedPrice
import com.obvatro.heromts.chart.util.DChartUtil.Companion.getGraphDecimalPoint
import com.obvatro.heromts.chart.util.DChartUtil.Companion.getMinimumLineWidth
import com.obvatro.heromts.chart.util.DChartUtil.Companion.getPercent
import com.obvatro.heromts.chart.util.DChartUtil.Companion.getTextSize
import com.obvatro.heromts.chart.util.DChartUtil.Companion.getTradingVolumePercent
import com.obvatro.heromts.chart.util.DChartUtil.Companion.hexStringToColorInt
import com.obvatro.heromts.chart.util.DChartUtil.Companion.putVariablesIntoExpression

import java.math.RoundingMode
import kotlin.math.max

@SuppressLint("ViewConstructor")
class DTooltipInnerView(context: Context?, _chartView: DMTSChartView) : View(context) {
    /**
     * The chart that supplies configuration flags, data lookups, number formats and
     * tooltipViewWidth. Every builder and painter reads through this reference.
     */
    var chartView: DMTSChartView = _chartView
    /**
     * Index of the candle the tooltip describes. Builders check it against each series size before
     * indexing, and the tick clamp and addGraphRowData bring it into range.
     */
    var dataIndex = 0
    /**
     * Index into the "TradingHistory" extra data, used only by updateTradingHistoryRowData. It is
     * kept apart from dataIndex because trading records are not aligned with candles.
     */
    var tradingDataIndex = -1

    /**
     * Text size already scaled by display density. It is used both to measure row heights and to
     * draw, so the two always agree.
     */
    var fontSize = DChartUtil.applyDensity(12F)
    /**
     * Default colour as a hex string. It is also the fallback that getEasyModePercentColorString
     * returns when there is no direction to show.
     */
    var fontColor = "#000000"

    /**
     * The graph the user is pointing at. Its type chooses the special branches in updateRowData,
     * and its data code feeds dataCode and chartData.
     */
    var targetGraph: DGraph? = null
    /**
     * The block whose graphs are listed in the tooltip. When it is null, most builders return
     * without rebuilding.
     */
    var targetBlock: DBlock? = null

    /**
     * One tooltip line: a title, an optional value and percent with their colours, a font, and a
     * row type that picks the painter in draw. A row with only a height set acts as a vertical
     * spacer.
     */
    class RowOptions {
        var rowType = RowType.NORMAL
        var title = ""
        var value = ""
        var percent = ""
        var color = "#000000"
        var percentColor = "#000000"
        /**
         * Vertical space in pixels that the row takes up. resetLayout adds these up to get the
         * view height, and draw moves startY down by this amount, whatever was actually drawn.
         */
        var height = 10F
        var fontType = DChartUtil.FontType.NORMAL
    }

    /**
     * Picks the painter branch in draw. NORMAL rows go to the mode-dependent title/value painters;
     * DIVIDER draws a horizontal line; TEXT draws only the title; the two TRADING_HISTORY types
     * use fixed trading-history layouts.
     */
    enum class RowType(val value: Int) {
        NORMAL(0),
        DIVIDER(1),
        TEXT(2),
        TRADING_HISTORY_NORMAL(3),
        TRADING_HISTORY_MEMO_EMPTY(4)
    }

    /**
     * Pixel spacing for the frame and the rows. These are recomputed by applyDensity from the
     * current density and tooltip mode.
     */
    private var frameTopPadding = 0F
    private var frameBottomPadding = 0F
    private var horizontalPadding = 0F
    private var groupTopMargin = 0F
    private var textBottomMargin = 0F

    /**
     * Converts the base dp spacings to pixels. At density 2 the defaults become top 0, bottom 20,
     * horizontal 10 and group/text margins 2. Easy-mode and single-line tooltips share one roomier
     * layout: bottom 14, horizontal 30, and a text bottom margin equal to the frame bottom padding
     * (14).
     */
    fun applyDensity(){
        val density = getDisplayDensity()
        frameTopPadding = 0F * density
        frameBottomPadding = 10F * density
        horizontalPadding = 5F * density
        groupTopMargin = 1F * density
        textBottomMargin = groupTopMargin
        // Both branches assign the same numbers, so a configuration with both flags set ends up
        // with the same spacing as one with either flag alone.
        if (chartView.config.showEasyModeTooltip) {
            frameBottomPadding = 7F * density
            horizontalPadding = 15F * density
            textBottomMargin = frameBottomPadding
        } else if (chartView.config.showSingleLineTooltip) {
            frameBottomPadding = 7F * density
            horizontalPadding = 15F * density
            textBottomMargin = frameBottomPadding
        }
    }

    /**
     * Runs once at construction, after the property initialisers, so chartView.config is already
     * reachable. If the mode flags change later, applyDensity has to be called again.
     */
    init {
        applyDensity()
    }

    /**
     * Code used to look up candle data for the target graph. A Heikin-Ashi graph swaps in its own
     * heikinAshiDataCode, so the tooltip shows the transformed candles rather than the raw ones.
     * Returns an empty code when no graph is targeted.
     */
    val dataCode: String
        get() {
            val graph = targetGraph ?: return ""
            var dataCode = graph.dataCode
            if (graph is DHeikinAshiGraph) {
                dataCode = graph.heikinAshiDataCode
            }
            return dataCode
        }

    /**
     * Candle series for the current dataCode, fetched again on every read. It can change between
     * reads if targetGraph changes.
     */
    val chartData: ArrayList<DChartDataManager.ChartData>?
        get() = getChartData(dataCode)

    fun getChartData(_dataCode: String): ArrayList<DChartDataManager.ChartData>? {
        return chartView.getChartData(_dataCode)
    }

    /**
     * The row model shared by all builders and by resetLayout and draw. Each builder clears it
     * first, so only the last builder called decides what is shown.
     */
    private var rowDataArray = ArrayList<RowOptions>()

    /**
     * Puts a top padding row at the front and a bottom padding row at the end. The call adds rows
     * each time, so it belongs once after each rebuild and before resetLayout, whose height sum
     * must include these rows.
     */
    fun updateMarginRowData() {
        var rowOptions = RowOptions().apply {
            height = frameTopPadding
        }
        rowDataArray.add(0, rowOptions)
        rowOptions = RowOptions().apply {
            height = frameBottomPadding
        }
        rowDataArray.add(rowOptions)
    }

    /**
     * Default tooltip builder. It adds graph-specific rows for profit-rate, historical-price and
     * intraday graphs; otherwise it adds price rows for each chart-type graph in the block,
     * followed by one labelled group per indicator graph. Rows are appended in display order.
     */
    @SuppressLint("Range")
    fun updateRowData() {
        var _targetBlock = targetBlock ?: return
        // With the always-show-overlay option set, rows are taken from the main chart block even
        // when another block was targeted, so price data stays visible.
        if (chartView.config.showTooltipAlwaysShowOverlay) {
            val chartBlock = chartView.getChartBlock()
            if (chartBlock != null) {
                _targetBlock = chartBlock
            }
        }

        // Clearing happens after the null check, so a null targetBlock leaves the previous rows in
        // place.
        rowDataArray.clear()
        // Profit-rate comparison: reads extra data keyed by the graph's own configured code and
        // type. It adds a return row and an account-count row, then carries on into the general
        // sections below, since this branch does not return.
        if (targetGraph is DStockProfitRateComparisonGraph) {
            val graph = targetGraph as DStockProfitRateComparisonGraph
            val tempCode = graph.getConfig().dataCode
            val tempType = graph.getConfig().dataType
            val extraDatas = chartView.dataManager.getExtraData(tempCode, tempType) ?: return
            if (extraDatas.size <= dataIndex) {
                return
            }
            // value1 and value2 are joined as strings, not added as numbers. The same text height
            // is reused for both rows.
            val value = extraDatas[dataIndex].value1 + extraDatas[dataIndex].value2
            val textSize = getTextSize(value, fontSize)
            var rowOptions = RowOptions().apply {
                title = "수익률"
                this.value = value
                color = fontColor
                height = textSize.height() + textBottomMargin
            }
            rowDataArray.add(rowOptions)
            // Account count is value3 with no decimals. Text that does not parse is shown as 0
            // rather than skipped.
            val svalue =
                getFormattedIndicatorValue(extraDatas[dataIndex].value3.toDoubleOrNull() ?: 0.0, 0, false)
            rowOptions = RowOptions().apply {
                title = "계좌수"
                this.value = svalue
                color = fontColor
                height = textSize.height() + textBottomMargin
            }
            rowDataArray.add(rowOptions)
        }

        // Historical-price graph: shows the daily close and the volume, then returns so that no
        // general price or indicator rows follow.
        if (targetGraph is DHistoricalPriceGraph) {
            val tempGraph = targetGraph as DHistoricalPriceGraph
            val tempData = chartData
            val indicatorData = tempGraph.getIndicatorData(0)
            if (tempData != null && indicatorData != null && dataIndex < tempData.size) {
                // 현재 위치부터 첫 유효 종가를 찾음
                var closedPrice = Double.NaN
                // Searches forward from the pointed candle for the first finite close in indicator
                // series 0. For series [NaN, NaN, 1200] and dataIndex 0, the close shown is 1200,
                // from index 2.
                for (index in dataIndex until indicatorData.size) {
                    val price = indicatorData[index]
                    if (!price.isNaN() && !price.isInfinite()) {
                        closedPrice = price
                        break
                    }
                }
                val priceTitle =
                    getGraphText(GraphTextType.HISTORICAL_PRICE_GRAPH_DAILY_CLOSE_TITLE)
                val volumeTitle =
                    getGraphText(GraphTextType.HISTORICAL_PRICE_GRAPH_VOLUME_TITLE)
                val volumeValue = getFormattedIndicatorValue(tempData[dataIndex].volume, 0, false)
                val textSize = getTextSize(priceTitle, fontSize)
                // When no finite close exists at or after dataIndex, only the volume row is added.
                if (!closedPrice.isNaN()) {
                    val closedPriceValue = getFormattedPrice(
                        closedPrice,
                        chartView.getNumStepType(tempGraph.dataCode),
                        chartView.getDecimalPoint(tempGraph.dataCode),
                        RoundingMode.DOWN
                    )
                    var rowOptions = RowOptions().apply {
                        title = priceTitle
                        value = closedPriceValue
                        color = fontColor
                        height = textSize.height() + textBottomMargin
                    }
                    rowDataArray.add(rowOptions)
                }
                var rowOptions = RowOptions().apply {
                    title = volumeTitle
                    value = volumeValue
                    color = fontColor
                    height = textSize.height() + textBottomMargin
                }
                rowDataArray.add(rowOptions)
            }
            return
        }

        // Intraday graph: four price rows built from the graph's own chartData instead of the
        // dataCode lookup, then returns.
        if (targetGraph is DIntradayGraph) {
            val intradayGraph = targetGraph as DIntradayGraph
            val chartData = intradayGraph.chartData
            if (chartData != null && dataIndex < chartData.size) {
                val data = chartData[dataIndex]
                // Precision comes from the graph-level decimal point, and formatting goes through
                // the indicator formatter with its third argument true, unlike the general price
                // rows.
                val decimalPoint = getGraphDecimalPoint(chartView, intradayGraph)
                var openPriceValue = getFormattedIndicatorValue(
                    data.openPrice,
                    decimalPoint, true
                )
                var highPriceValue = getFormattedIndicatorValue(
                    data.highPrice,
                    decimalPoint, true
                )
                var lowPriceValue = getFormattedIndicatorValue(
                    data.lowPrice,
                    decimalPoint, true
                )
                var closePriceValue = getFormattedIndicatorValue(
                    data.closePrice,
                    decimalPoint, true
                )
                var rowOptions = RowOptions().apply {
                    title = getCommonText(CommonTextType.OPEN_PRICE)
                    value = openPriceValue
                    color = fontColor
                    height =
                        getTextSize(title, fontSize).height() + textBottomMargin
                }
                rowDataArray.add(rowOptions)
                rowOptions = RowOptions().apply {
                    title = getCommonText(CommonTextType.HIGH_PRICE)
                    value = highPriceValue
                    color = fontColor
                    height =
                        getTextSize(title, fontSize).height() + textBottomMargin
                }
                rowDataArray.add(rowOptions)
                rowOptions = RowOptions().apply {
                    title = getCommonText(CommonTextType.LOW_PRICE)
                    value = lowPriceValue
                    color = fontColor
                    height =
                        getTextSize(title, fontSize).height() + textBottomMargin
                }
                rowDataArray.add(rowOptions)
                rowOptions = RowOptions().apply {
                    title = getCommonText(CommonTextType.CLOSE_PRICE)
                    value = closePriceValue
                    color = fontColor
                    height =
                        getTextSize(title, fontSize).height() + textBottomMargin
                }
                rowDataArray.add(rowOptions)
            }
            return
        }

        // Stays true only while no chart-type graph has been found. The indicator section uses it
        // to skip the spacer before its first group.
        var mainBlock = true
        for (graph in _targetBlock.graphs)
        {
            // 그래프 타입 0, 1 에 대해서만 가격 정보를 표시
            if ((graph.config.graphType == DGraph.GraphType.CHART) or
                (graph.config.graphType == DGraph.GraphType.SPECIAL_CHART)) {
                // code (the target graph's data code) is used to look up the previous price,
                // volume and value. targetCode (this graph's code) drives the code data flags and
                // number formatting.
                val code = dataCode
                val targetCode = graph.dataCode

                val codeData = chartView.codeDataMap[targetCode]
                mainBlock = false

                val numStepType = chartView.getNumStepType(targetCode)
                val decimalPoint = chartView.getDecimalPoint(targetCode)
                // Prices come from the targetGraph-derived series even when this loop's graph has
                // a different code. A missing or too-short series skips this graph.
                val chartData = chartData
                if ((chartData == null) || (chartData.size <= dataIndex)) {
                    continue
                }

                val data = chartData[dataIndex]

                // Katch signals: for every configured signal type, the price and amount indicators
                // at dataIndex are collected first, and rows are then added only for signals that
                // have both values.
                if (chartView.config.showKatchSignal) {
                    val dataCode = dataCode

                    // Katch 신호별 가격, 수량 정보
                    val priceValues = ArrayList<Double>()
                    val volumeValues = ArrayList<Double>()
                    // Indicator names are built as "KatchPrice<type>" and "KatchAmount<type>". A
                    // missing series or an index past its end counts as NaN, and that signal is
                    // then skipped.
                    for (type in chartView.config.katchSignalTypes) {
                        val _priceName = "KatchPrice$type"
                        val tempPriceData =
                            chartView.getIndicatorData(dataCode, _priceName)
                        val _priceData = tempPriceData?.getOrNull(dataIndex) ?: Double.NaN
                        priceValues.add(_priceData)

                        val _volumeName = "KatchAmount$type"
                        val tempVolumeData =
                            chartView.getIndicatorData(dataCode, _volumeName)
                        val _volumeData = tempVolumeData?.getOrNull(dataIndex) ?: Double.NaN
                        volumeValues.add(_volumeData)
                    }

                    // Records whether at least one signal produced rows, so that the heading below
                    // is added only in that case.
                    var isTitleVisible = false
                    for (index in priceValues.indices) {
                        val katchSignalPriceData = priceValues[index]
                        val katchSignalVolumeData = volumeValues[index]
                        if ((katchSignalPriceData.isNaN()) or
                            (katchSignalVolumeData.isNaN())
                        ) {
                            continue
                        }
                        // katchSignalTexts is read by the same index as katchSignalTypes, so the
                        // two configured lists must line up in order and length.
                        val title = chartView.config.katchSignalTexts[index]

                        var rowOptions = RowOptions().apply {
                            this.title = title.trim()
                            val textSize = getTextSize(title, fontSize)
                            height = textSize.height() + textBottomMargin
                            fontType = DChartUtil.FontType.MEDIUM
                        }
                        rowDataArray.add(rowOptions)

                        val stringPrice = getFormattedPrice(
                            katchSignalPriceData,
                            numStepType,
                            decimalPoint,
                            RoundingMode.DOWN
                        )
                        rowOptions = RowOptions().apply {
                            this.title = "가격"
                            this.value = stringPrice
                            color = fontColor
                            val textSize = getTextSize(this.title, fontSize)
                            height = textSize.height() + textBottomMargin
                        }
                        rowDataArray.add(rowOptions)

                        val volumeValue = getFormattedIndicatorValue(
                            katchSignalVolumeData,
                            0,
                            false
                        )
                        rowOptions = RowOptions().apply {
                            this.title = "수량"
                            this.value = volumeValue
                            color = fontColor
                            val textSize = getTextSize(this.title, fontSize)
                            height = textSize.height() + textBottomMargin
                        }
                        rowDataArray.add(rowOptions)

                        // A thin spacer ends each signal group so that consecutive signals are set
                        // apart.
                        val groupMarginRow = RowOptions().apply {
                            height = groupTopMargin
                        }
                        rowDataArray.add(groupMarginRow)

                        if (!isTitleVisible) {
                            isTitleVisible = true
                        }
                    }

                    // The heading is appended after the signal groups and just before the
                    // open/high/low/close rows, so it labels the price rows that follow.
                    if (isTitleVisible) {
                        val rowOptions = RowOptions().apply {
                            title = "가격정보"
                            val textSize = getTextSize(title, fontSize)
                            height = textSize.height() + textBottomMargin
                            fontType = DChartUtil.FontType.MEDIUM
                        }
                        rowDataArray.add(rowOptions)
                    }
                }

                // Candle prices are rounded DOWN, while indicator values further on use HALF_UP.
                var openPriceValue = getFormattedPrice(
                    data.openPrice,
                    numStepType,
                    decimalPoint,
                    RoundingMode.DOWN
                )
                var highPriceValue = getFormattedPrice(
                    data.highPrice,
                    numStepType,
                    decimalPoint,
                    RoundingMode.DOWN
                )
                var lowPriceValue = getFormattedPrice(
                    data.lowPrice,
                    numStepType,
                    decimalPoint,
                    RoundingMode.DOWN
                )
                var closePriceValue = getFormattedPrice(
                    data.closePrice,
                    numStepType,
                    decimalPoint,
                    RoundingMode.DOWN
                )
                var openPricePercent = ""
                var highPricePercent = ""
                var lowPricePercent = ""
                var closePricePercent = ""

                // The reference for the change percentages is the latest price at the previous
                // index. If it is null, every price row is shown without a percent.
                val _closePrice =
                    chartView.getLatestPrice(code, dataIndex - 1)
                if (_closePrice != null) {
                    val closePrice = _closePrice.toDouble()
                    val openPricePercentValue =
                        getPercent(data.openPrice, closePrice)
                    val highPricePercentValue =
                        getPercent(data.highPrice, closePrice)
                    val lowPricePercentValue =
                        getPercent(data.lowPrice, closePrice)
                    val closePricePercentValue =
                        getPercent(data.closePrice, closePrice)
                    openPricePercent = getFormattedPercent(openPricePercentValue)
                    highPricePercent = getFormattedPercent(highPricePercentValue)
                    lowPricePercent = getFormattedPercent(lowPricePercentValue)
                    closePricePercent = getFormattedPercent(closePricePercentValue)
                }
                // A non-finite price blanks both its value and its percent, but the row is still
                // added, so the row count and height stay the same.
                if ((data.openPrice.isInfinite()) or (data.openPrice.isNaN())) {
                    openPricePercent = ""
                    openPriceValue = ""
                }
                if ((data.highPrice.isInfinite()) or (data.highPrice.isNaN())) {
                    highPricePercent = ""
                    highPriceValue = ""
                }
                if ((data.lowPrice.isInfinite()) or (data.lowPrice.isNaN())) {
                    lowPricePercent = ""
                    lowPriceValue = ""
                }
                if ((data.closePrice.isInfinite()) or (data.closePrice.isNaN())) {
                    closePricePercent = ""
                    closePriceValue = ""
                }

                var rowOptions = RowOptions().apply {
                    title = getCommonText(CommonTextType.OPEN_PRICE)
                    value = openPriceValue
                    percent = openPricePercent
                    color = fontColor
                    height = getTextSize(title, fontSize).height() + textBottomMargin
                }
                rowDataArray.add(rowOptions)
                rowOptions = RowOptions().apply {
                    title = getCommonText(CommonTextType.HIGH_PRICE)
                    value = highPriceValue
                    percent = highPricePercent
                    color = fontColor
                    height = getTextSize(title, fontSize).height() + textBottomMargin
                }
                rowDataArray.add(rowOptions)
                rowOptions = RowOptions().apply {
                    title = getCommonText(CommonTextType.LOW_PRICE)
                    value = lowPriceValue
                    percent = lowPricePercent
                    color = fontColor
                    height = getTextSize(title, fontSize).height() + textBottomMargin
                }
                rowDataArray.add(rowOptions)
                rowOptions = RowOptions().apply {
                    title = getCommonText(CommonTextType.CLOSE_PRICE)
                    value = closePriceValue
                    percent = closePricePercent
                    color = fontColor
                    height = getTextSize(title, fontSize).height() + textBottomMargin
                }
                rowDataArray.add(rowOptions)

                // Volume and trading-value rows appear only when the code data for this graph says
                // the series exists. A missing code data entry hides both rows.
                if ((codeData?.isContainTradingVolume == true)) {
                    var volumeValue = getFormattedIndicatorValue(
                        data.volume,
                        0, false
                    )
                    var volumePercent = ""

                    val _volume =
                        chartView.getLatestVolume(code, dataIndex - 1)
                    if (_volume != null) {
                        volumePercent =
                            getFormattedPercent(getTradingVolumePercent(data.volume, _volume.toDouble()))
                    }

                    if ((data.volume.isInfinite()) or (data.volume.isNaN())) {
                        volumeValue = ""
                        volumePercent = ""
                    }

                    rowOptions = RowOptions().apply {
                        title = getCommonText(CommonTextType.TRADING_VOLUME)
                        value = volumeValue
                        percent = volumePercent
                        color = fontColor
                        // The height is measured from the percent text rather than the title. With
                        // one font size the heights match, so the row spacing stays consistent.
                        height =
                            getTextSize(volumePercent, fontSize).height() + textBottomMargin
                    }
                    rowDataArray.add(rowOptions)
                }

                // Trading value follows the volume pattern: the percent is relative to the
                // previous value, and it is blanked when the value is not finite.
                if ((codeData?.isContainTradingValue == true)) {
                    var valueValue = getFormattedIndicatorValue(
                        data.value,
                        0, false
                    )
                    var valuePercent = ""

                    val _value =
                        chartView.getLatestValue(code, dataIndex - 1)
                    if (_value != null) {
                        valuePercent =
                            getFormattedPercent(getTradingVolumePercent(data.value, _value.toDouble()))
                    }

                    if ((data.value.isInfinite()) or (data.value.isNaN())) {
                        valuePercent = ""
                        valueValue = ""
                    }

                    rowOptions = RowOptions().apply {
                        title = getCommonText(CommonTextType.TRADING_VALUE)
                        value = valueValue
                        percent = valuePercent
                        color = fontColor
                        height =
                            getTextSize(valueValue, fontSize).height() + textBottomMargin
                    }
                    rowDataArray.add(rowOptions)
                }

                // The LC/HC line shows how far the close lies from the graph's minimum and
                // maximum. For close 110, min 100 and max 125: LC = (110/100−1)·100 = 10 and HC =
                // (110/125−1)·100 = −12. Zero bounds are excluded so the division cannot happen by
                // zero.
                if ((graph.config.graphType != DGraph.GraphType.SPECIAL_CHART)
                    and (graph.minValue != 0.0)
                    and (graph.maxValue != 0.0)
                ) {
                    val lowClose = (data.closePrice / graph.minValue - 1.0) * 100.0
                    val highClose = (data.closePrice / graph.maxValue - 1.0) * 100.0
                    if (!highClose.isNaN() && !lowClose.isInfinite()) {
                        val closeInfo =
                            "LC(${getFormattedPercent(lowClose)}%), " +
                                    "HC(${getFormattedPercent(highClose)}%)"
                        rowOptions = RowOptions().apply {
                            rowType = RowType.TEXT
                            title = closeInfo
                            val textSize = getTextSize(closeInfo, fontSize)
                            height = textSize.height() + textBottomMargin
                        }
                        rowDataArray.add(rowOptions)
                    }
                }
            }
        }

        // A special chart as the target shows only price information, with no indicator groups.
        if ((targetGraph?.config?.graphType == DGraph.GraphType.SPECIAL_CHART)) {
            return
        }

        // 눌린 위치가 블록 영역 밖이면 지표 행을 추가하지 않음
        if (chartView.chartInnerView?.pressedLocation != null) {
            // When a press location is known and lies outside the resolved block's rect, the
            // indicator rows are left out.
            val location = chartView.chartInnerView?.pressedLocation
            if (!_targetBlock.rect.contains(location!!.x, location!!.y)) {
                return
            }
        }

        // Indicator section: each graph that asks for tooltip data (chart graphs excluded) becomes
        // a titled group. Percentages are taken against the candle's close price.
        val targetCode = targetGraph?.dataCode
        if (targetCode != null) {
            val numStepType = chartView.getNumStepType(targetCode)
            val chartData = chartData
            if (chartData == null || chartData.size <= dataIndex) {
                return
            }
            val data = chartData[dataIndex]

            // Graphs that are not of CHART type pass this filter, including SPECIAL_CHART graphs
            // in the block when the target itself is not special.
            for (graph in _targetBlock.graphs) {
                if (!(graph.config.showTooltipData) ||
                    (graph.config.graphType == DGraph.GraphType.CHART)) {
                    continue
                }

                val name = graph.title

                // A spacer goes before every group except the very first row set in the tooltip,
                // so groups are separated without a leading gap.
                if (mainBlock) {
                    mainBlock = false
                } else {
                    val rowOptions = RowOptions().apply {
                        height = groupTopMargin
                    }
                    rowDataArray.add(rowOptions)
                }

                // The group heading is a TEXT row in the medium font, so draw paints only its
                // title.
                val titleRow = RowOptions().apply {
                    rowType = RowType.TEXT
                    title = name.trim()
                    val textSize = getTextSize(name, fontSize)
                    height = textSize.height() + textBottomMargin
                    fontType = DChartUtil.FontType.MEDIUM
                }
                rowDataArray.add(titleRow)

                // Search and bull/bear graphs show a signal instead of the raw indicator value.
                // Entries with no series, too few points, no draws, or a non-finite value are
                // skipped.
                if ((graph.config.graphType == DGraph.GraphType.SEARCH) or
                    (graph.config.graphType == DGraph.GraphType.BULLBEAR)) {
                    for (index in graph.drawTitles.indices) {
                        val dataName = graph.getDataNameByIndex(index)
                        val indicatorData =
                            chartView.getIndicatorData(targetCode, dataName)

                        if (indicatorData == null) {
                            continue
                        }
                        if (indicatorData.size <= dataIndex) {
                            continue
                        }

                        if (graph.draws.size == 0) {
                            continue
                        }

                        val indicatorValue = if ((dataIndex >= 0) && (indicatorData.size > dataIndex)) {
                            indicatorData[dataIndex]
                        } else {
                            Double.NaN
                        }
                        if ((indicatorValue.isInfinite()) or (indicatorValue.isNaN())) {
                            continue
                        }

                        // Search: a positive indicator means the condition holds at this candle,
                        // and the candle's close is shown; otherwise the title row shows 0
                        // formatted. The text goes in the title slot.
                        if (graph.config.graphType == DGraph.GraphType.SEARCH) {
                            var value = 0.0
                            if (indicatorValue > 0.0) {
                                value = data.closePrice
                            }
                            val title = getFormattedPrice(
                                value,
                                numStepType,
                                getGraphDecimalPoint(chartView, graph),
                                RoundingMode.HALF_UP
                            )
                            val rowOptions = RowOptions().apply {
                                this.title = title.trim()
                                this.color = fontColor
                                val textSize = getTextSize(title, fontSize)
                                this.height = textSize.height() + textBottomMargin
                            }
                            rowDataArray.add(rowOptions)
                        }

                        // Bull/bear: the first draw is labelled as the bull pattern and every
                        // later draw as the bear pattern, each with its indicator value.
                        if (graph.config.graphType == DGraph.GraphType.BULLBEAR) {
                            var value =
                                getFormattedPrice(
                                    indicatorValue,
                                    numStepType,
                                    getGraphDecimalPoint(chartView, graph),
                                    RoundingMode.HALF_UP
                                )

                            val rowOptions = RowOptions().apply {
                                this.value = value.trim()
                                color = fontColor
                                val textSize = getTextSize(value, fontSize)
                                height = textSize.height() + textBottomMargin
                                this.title = getCommonText(
                                    if (index > 0) {
                                        CommonTextType.BEAR_PATTERN
                                    } else {
                                        CommonTextType.BULL_PATTERN
                                    }
                                )
                            }
                            rowDataArray.add(rowOptions)
                        }
                    }
                } else {
                    // Other indicators: cross draws and draws switched off in drawVisibles are
                    // skipped. Missing flags count as visible.
                    for (index in graph.drawTitles.indices) {
                        if ((graph.draws.size > index) &&
                            (graph.draws[index] is DCrossDraw)) {
                            continue
                        }

                        if ((graph.config.drawVisibles.size > index) &&
                            (!graph.config.drawVisibles[index])) {
                            continue
                        }

                        var title = ""
                        // These two graph names build their titles by substituting variables into
                        // the expression, after removing the price and average-type placeholders.
                        if ((graph.config.graphName == "가격 이동평균") or
                            (graph.config.graphName == "거래량")) {
                            if (graph.expressionNames.size > index) {
                                val expression = graph.expressionNames[index]
                                    .replace("%가격%", "")
                                    .replace("%이평종류%", "")
                                title = putVariablesIntoExpression(
                                    expression,
                                    graph.variableNames,
                                    graph.config.variableValues,
                                    true
                                ).trim().toString()
                            }
                        } else {

                            // Removal order matters: literal "%,%" fillers go first, then every
                            // %…% placeholder, then a trailing comma. For example, "Line %p%, "
                            // becomes "Line , " and then "Line".
                            val regex =
                                graph.expressionNames.getOrNull(index)
                                    ?.takeIf { it.isNotEmpty() }
                                    ?.let { tempTitle ->
                                        val paddingRegex = Regex("""%(,)%""")
                                        val infoRegex = Regex("""%(.*?)%""")
                                        val cbRegex = Regex(",\\s*\$")
                                        tempTitle.replace(paddingRegex, "")
                                            .replace(infoRegex, "")
                                            .replace(cbRegex, "").trim()
                                    }

                            // An empty stripped title falls back to the draw title and then to the
                            // variable value at the same index. A draw still left without a title
                            // gets no row.
                            title = regex ?: ""
                            if (title == "") {
                                if (graph.drawTitles.size > index) {
                                    title = graph.drawTitles[index]
                                }
                            }
                            if (title == "") {
                                if (graph.config.variableValues.size > index) {
                                    title = graph.config.variableValues[index]
                                }
                            }
                        }
                        if (title == "") {
                            continue
                        }

                        // Band graphs map the draw index to their band data index before looking
                        // up the series name.
                        var dataName = graph.getDataNameByIndex(index)
                        if (graph is DFinanceBandGraph) {
                            dataName =
                                graph.getDataNameByIndex(
                                    graph.getBandDataIndex(
                                        index
                                    )
                                )
                        }
                        val indicatorData =
                            chartView.getIndicatorData(targetCode, dataName)

                        if (indicatorData == null) {
                            continue
                        }
                        if (graph.draws.size == 0) {
                            continue
                        }

                        // With a one-tick period, the index is clamped to the series end, so a
                        // shorter tick series still shows its last value. For example, dataIndex
                        // 50 with 40 points reads index 39.
                        val columnIndex = if (chartView.periodType == DMTSChartView.PeriodType.PERIOD_TICK &&
                            chartView.periodVal == 1) {
                            kotlin.math.min(dataIndex, indicatorData.size - 1)
                        } else {
                            dataIndex
                        }
                        val value = if (
                            (columnIndex >= 0) and (indicatorData.size > columnIndex)) {
                                indicatorData[columnIndex]
                        } else {
                                Double.NaN
                        }

                        // A non-finite value still yields a title-only row, so the indicator stays
                        // listed.
                        if ((value.isInfinite()) or (value.isNaN())) {
                            val rowOptions = RowOptions().apply {
                                this.title = title.trim()
                                val textSize = getTextSize(title, fontSize)
                                height = textSize.height() + textBottomMargin
                            }
                            rowDataArray.add(rowOptions)
                            continue
                        }

                        val stringValue = getFormattedPrice(
                            value,
                            numStepType,
                            getGraphDecimalPoint(chartView, graph),
                            RoundingMode.HALF_UP
                        )

                        // The percent is the indicator value relative to the candle's close,
                        // computed by getPercent.
                        val stringPercent = getFormattedPercent(getPercent(value, data.closePrice))

                        val rowOptions = RowOptions().apply {
                            this.title = title.trim()
                            this.value = stringValue.trim()
                            this.percent = stringPercent.trim()
                            color = fontColor
                            val textSize = getTextSize(stringValue, fontSize)
                            height = textSize.height() + textBottomMargin
                        }
                        rowDataArray.add(rowOptions)
                    }
                }
            }
        }
    }

    /**
     * Builder for blocks with finance graphs. For each finance graph and each visible draw, it
     * adds period rows and then a value row. draw paints every row of such a block with the plain
     * title/value painter.
     */
    fun updateFinanceRowData() {
        val targetBlock = targetBlock ?: return
        val graph = targetGraph ?: return
        val config = graph.config ?: return
        val code = config.dataCode ?: return

        rowDataArray.clear()

        val numStepType = chartView.getNumStepType(code)

        var mainBlock = true
        for (_graph in targetBlock.graphs) {
            if (!_graph.config.showTooltipData) {
                continue
            }

            // Data name index 4 holds, for each candle, an index into the finance records. This
            // value drives the lookup of the record further on.
            val financeData =
                chartView.getIndicatorData(code, _graph.getDataNameByIndex(4))
            if (financeData == null) {
                continue
            }

            // Graphs that are not finance graphs are skipped, but only after the series lookup
            // above.
            val financeGraph = _graph as? DFinanceGraph ?: continue

            val blockGraph = mainBlock
            mainBlock = false

            // As in updateRowData, a spacer separates graph groups but is not added before the
            // first one.
            if (!blockGraph) {
                val rowOptions = RowOptions().apply {
                    height = groupTopMargin
                }
                rowDataArray.add(rowOptions)
            }

            for (index in _graph.drawTitles.indices) {

                if ((_graph.config.drawVisibles.size > index) &&
                    (!_graph.config.drawVisibles[index])) {
                    continue
                }

                val regex =
                    _graph.expressionNames.getOrNull(index)
                        ?.takeIf { it.isNotEmpty() }
                        ?.let { tempTitle ->
                            val paddingRegex = Regex("""%(,)%""")
                            val infoRegex = Regex("""%(.*?)%""")
                            val cbRegex = Regex(",\\s*\$")
                            tempTitle.replace(paddingRegex, "")
                                .replace(infoRegex, "")
                                .replace(cbRegex, "").trim()
                        }

                var title = regex ?: ""
                if (title == "") {
                    if (_graph.drawTitles.size > index) {
                        title = _graph.drawTitles[index]
                    }
                }
                if (title == "") {
                    if (_graph.config.variableValues.size > index) {
                        title = _graph.config.variableValues[index]
                    }
                }
                if (title == "") {
                    continue
                }

                // Candles past the end of the record-index series get no rows.
                if (financeData.size <= dataIndex) {
                    continue
                }

                val financeIndex = _graph.config.financeIndex
                // Converts the stored double to the position of the finance record for this candle
                // within the code's finance data at financeIndex.
                val sortedIndex = financeData[dataIndex].toInt()
                val datasArray = chartView.dataManager.getFinanceData(code, financeIndex)
                if (datasArray == null) {
                    continue
                }

                val financeDatas = datasArray[sortedIndex]

                val dataName = _graph.getDataNameByIndex(index)
                val indicatorData =
                    chartView.getIndicatorData(code, dataName)
                if (indicatorData == null) {
                    continue
                }
                if (_graph.draws.size == 0) {
                    continue
                }

                val columnIndex = dataIndex
                val value = if (
                    (columnIndex >= 0) and (indicatorData.size > columnIndex)) {
                    indicatorData[columnIndex]
                } else {
                    Double.NaN
                }

                // A missing value shows the record's audit text when there is one, otherwise the
                // generic not-applicable text.
                if ((value.isNaN()) or (value.isInfinite())) {
                    var notAvailableText = getGraphText(GraphTextType.FINANCE_GRAPH_NOT_APPLICABLE)
                    if (financeDatas.auditText.isNotEmpty()) {
                        notAvailableText = financeDatas.auditText.trim()
                    }

                    val rowOptions = RowOptions().apply {
                        this.title = title.trim()
                        this.value = notAvailableText
                        val textSize = getTextSize(this.value, fontSize)
                        height = textSize.height() + textBottomMargin
                    }
                    rowDataArray.add(rowOptions)
                    continue
                }

                // The graph's configured suffix is appended after formatting, so it never affects
                // rounding.
                val stringValue = getFormattedPrice(
                    value,
                    numStepType,
                    getGraphDecimalPoint(chartView, _graph),
                    RoundingMode.HALF_UP
                ) + _graph.config.suffix

                // Yearly data: tooltip type 1 puts the year unit before the date, and any other
                // type puts it after.
                if (financeGraph.financeDataPeriod == DMTSChartView.PeriodType.PERIOD_YEAR) {
                    val year = getGraphText(GraphTextType.FINANCE_GRAPH_YEAR)

                    var graphValue = ""
                    if (chartView.config.financeGraphTooltipType == 1) {
                        graphValue = "$year${financeDatas.date}"
                    } else {
                        graphValue = "${financeDatas.date}$year"
                    }

                    var rowOptions = RowOptions().apply {
                        title = getGraphText(GraphTextType.FINANCE_GRAPH_PERIOD)
                        this.value = graphValue.trim()
                        color = fontColor
                        height = getTextSize(stringValue, fontSize).height() + textBottomMargin
                    }
                    rowDataArray.add(rowOptions)
                }

                // Quarterly data stores year and month together: 202403 splits into year 2024 and
                // month 3.
                if (financeGraph.financeDataPeriod == DMTSChartView.PeriodType.PERIOD_QUARTER) {
                    var modYear = financeDatas.date / 100
                    var modQuarter = financeDatas.date % 100
                    var quarter = 0
                    // Only a quarter string starting with a digit is read. Values above 4 wrap
                    // back by four, so "6" becomes quarter 2.
                    if (financeDatas.quarter[0].isDigit()) {
                        quarter = financeDatas.quarter.toInt()
                        if (quarter > 4) {
                            quarter -= 4
                        }
                    }

                    val year = getGraphText(GraphTextType.FINANCE_GRAPH_YEAR)
                    val quarterUnit = getGraphText(GraphTextType.FINANCE_GRAPH_QUARTER)
                    val monthUnit = getGraphText(GraphTextType.FINANCE_GRAPH_MONTH)

                    var graphQuarterText = ""
                    var graphMonthText = ""
                    // Type 1 puts the quarter before the year and spells the month as an
                    // abbreviated English name converted from the numeric pattern. Other types put
                    // the year first and append the month unit.
                    if (chartView.config.financeGraphTooltipType == 1) {
                        graphQuarterText = "${quarter}$quarterUnit ${modYear}$year"
                        val monthString = modQuarter.toString()
                        val monthFormat = "M".repeat(monthString.length)
                        graphMonthText = getEnglishFormattedDate(monthString, monthFormat, "MMM")
                    } else {
                        graphQuarterText = "${modYear}${year} ${quarter}${quarterUnit}"
                        graphMonthText = "${modQuarter}${monthUnit}"
                    }

                    var rowOptions = RowOptions().apply {
                        title = getGraphText(GraphTextType.FINANCE_GRAPH_PERIOD)
                        this.value = graphQuarterText.trim()
                        color = fontColor
                        height = getTextSize(stringValue, fontSize).height() + textBottomMargin
                    }
                    rowDataArray.add(rowOptions)

                    rowOptions = RowOptions().apply {
                        title = getGraphText(GraphTextType.FINANCE_GRAPH_RELEASE_MONTH)
                        this.value = graphMonthText.trim()
                        color = fontColor
                        height = getTextSize(stringValue, fontSize).height() + textBottomMargin
                    }
                    rowDataArray.add(rowOptions)
                }

                // The value row comes after any period rows. Because period rows are added inside
                // the draw loop, a graph with several draws repeats them for each draw.
                var rowOptions = RowOptions().apply {
                    this.title = title.trim()
                    this.value = stringValue.trim()
                    color = fontColor
                    val textSize = getTextSize(stringValue, fontSize)
                    height = textSize.height() + textBottomMargin
                }
                rowDataArray.add(rowOptions)
            }
        }
    }

    /**
     * News tooltip: finds the market-data entry for the candle's date and shows each line of its
     * title as a separate text row, truncated to the tooltip width.
     */
    fun updateNewsRowData() {
        rowDataArray.clear()
        val targetGraph = targetGraph ?: return
        val cData = chartData ?: return
        if (cData.size <= dataIndex) {
            return
        }

        val data = cData[dataIndex]
        val tempCode = targetGraph.dataCode
        // The market data key is the graph's extIndex followed by "_0".
        val type = targetGraph.config.extIndex.toString() + "_0"
        val marketData = chartView.getMarketData(tempCode, type)
        if (marketData == null) {
            return
        }

        val titleTempData = ArrayList<String>()
        // Only the first entry whose date matches is used. When none matches, no rows are added.
        for (tempData in marketData) {
            if (tempData.date != data.date) {
                continue
            }

            titleTempData.addAll(tempData.title.split("\n").map { it.trim() })
            break
        }

        val availableWidth = chartView.tooltipViewWidth - (horizontalPadding * 2)
        // Lines are added in reverse order. addTextRow cuts each line to a single row without a
        // marker, because adding is empty.
        for (title in titleTempData.asReversed()) {
            addTextRow(
                title,
                "",
                DChartUtil.FontType.NORMAL,
                fontColor,
                availableWidth,
                textBottomMargin
            )
        }
    }

    /**
     * Column geometry computed by resetLayout and read by the painters. The three easy-mode widths
     * stay 0 unless at least three proportions are configured.
     */
    var availableTitleWidth = 0F
    var availableValueWidth = 0F
    var availablePercentWidth = 0F
    var availableTextWidth = 0F
    var valueOffset = 0F
    var percentOffset = 0F

    /**
     * Easy-mode builder: open/high/low/close and volume rows for chart graphs only, each percent
     * coloured by direction. No signal, trading-value or indicator rows.
     */
    fun updateEasyModeRowData() {
        val targetBlock = targetBlock ?: return
        var mainBlock = true
        rowDataArray.clear()
        for (graph in targetBlock.graphs) {
            if ((graph.config.graphType != DGraph.GraphType.CHART) and
                (graph.config.graphType != DGraph.GraphType.SPECIAL_CHART)) {
                continue
            }

            val code = dataCode
            val targetCode = graph.dataCode
            val codeData = chartView.codeDataMap.get(targetCode)

            mainBlock = false

            val numStepType = chartView.getNumStepType(targetCode)
            val decimalPoint = chartView.getDecimalPoint(targetCode)
            val chartData = chartData

            if (chartData == null || chartData.size <= dataIndex) {
                continue
            }
            val data = chartData[dataIndex]

            var openPriceValue = getFormattedPrice(
                data.openPrice,
                numStepType,
                decimalPoint, RoundingMode.DOWN
            )
            var highPriceValue = getFormattedPrice(
                data.highPrice,
                numStepType,
                decimalPoint, RoundingMode.DOWN
            )
            var lowPriceValue = getFormattedPrice(
                data.lowPrice,
                numStepType,
                decimalPoint, RoundingMode.DOWN
            )
            var closePriceValue = getFormattedPrice(
                data.closePrice,
                numStepType,
                decimalPoint, RoundingMode.DOWN
            )

            var openPricePercent = ""
            var highPricePercent = ""
            var lowPricePercent = ""
            var closePricePercent = ""

            // Percent colours default to the plain font colour. They change only when a previous
            // price exists and the percent is not zero.
            var openPricePercentColor = fontColor
            var highPricePercentColor = fontColor
            var lowPricePercentColor = fontColor
            var closePricePercentColor = fontColor

            val _closePrice =
                chartView.getLatestPrice(code, dataIndex - 1)

            if (_closePrice != null) {
                val closePrice = _closePrice.toDouble()
                val openPricePercentValue =
                    getPercent(data.openPrice, closePrice)
                val highPricePercentValue =
                    getPercent(data.highPrice, closePrice)
                val lowPricePercentValue =
                    getPercent(data.lowPrice, closePrice)
                val closePricePercentValue =
                    getPercent(data.closePrice, closePrice)

                openPricePercent = getFormattedPercent(openPricePercentValue)
                highPricePercent = getFormattedPercent(highPricePercentValue)
                lowPricePercent = getFormattedPercent(lowPricePercentValue)
                closePricePercent = getFormattedPercent(closePricePercentValue)

                openPricePercentColor =
                    getEasyModePercentColorString(openPricePercentValue)
                highPricePercentColor =
                    getEasyModePercentColorString(highPricePercentValue)
                lowPricePercentColor =
                    getEasyModePercentColorString(lowPricePercentValue)
                closePricePercentColor =
                    getEasyModePercentColorString(closePricePercentValue)
            }

            if ((data.openPrice.isInfinite()) or (data.openPrice.isNaN())) {
                openPricePercent = ""
                openPriceValue = ""
            }
            if ((data.highPrice.isInfinite()) or (data.highPrice.isNaN())) {
                highPricePercent = ""
                highPriceValue = ""
            }
            if ((data.lowPrice.isInfinite()) or (data.lowPrice.isNaN())) {
                lowPricePercent = ""
                lowPriceValue = ""
            }
            if ((data.closePrice.isInfinite()) or (data.closePrice.isNaN())) {
                closePricePercent = ""
                closePriceValue = ""
            }

            var rowOptions = RowOptions().apply {
                title = getCommonText(CommonTextType.OPEN_PRICE)
                value = openPriceValue
                percent = openPricePercent
                color = fontColor
                percentColor = openPricePercentColor
                height = getTextSize(title, fontSize).height() + textBottomMargin
            }
            rowDataArray.add(rowOptions)
            rowOptions = RowOptions().apply {
                title = getCommonText(CommonTextType.HIGH_PRICE)
                value = highPriceValue
                percent = highPricePercent
                color = fontColor
                percentColor = highPricePercentColor
                height = getTextSize(title, fontSize).height() + textBottomMargin
            }
            rowDataArray.add(rowOptions)
            rowOptions = RowOptions().apply {
                title = getCommonText(CommonTextType.LOW_PRICE)
                value = lowPriceValue
                percent = lowPricePercent
                color = fontColor
                percentColor = lowPricePercentColor
                height = getTextSize(title, fontSize).height() + textBottomMargin
            }
            rowDataArray.add(rowOptions)
            rowOptions = RowOptions().apply {
                title = getCommonText(CommonTextType.CLOSE_PRICE)
                value = closePriceValue
                percent = closePricePercent
                color = fontColor
                percentColor = closePricePercentColor
                height = getTextSize(title, fontSize).height() + textBottomMargin
            }
            rowDataArray.add(rowOptions)

            if (codeData?.isContainTradingVolume == true) {
                var volumeValue = getFormattedIndicatorValue(
                    data.volume,
                    0, false
                )
                var volumePercent = ""
                var volumeColor = fontColor

                val _volume =
                    chartView.getLatestVolume(code, dataIndex - 1)

                if (_volume != null) {
                    val volumePercentValue =
                        getTradingVolumePercent(data.volume, _volume.toDouble())
                    volumePercent = getFormattedPercent(volumePercentValue)
                    // Volume is compared with 100 rather than 0, so a ratio above 100 gets the up
                    // colour and one below gets the down colour.
                    volumeColor = getEasyModePercentColorString(volumePercentValue, 100.0)
                }

                if ((data.volume.isInfinite()) or (data.volume.isNaN())) {
                    volumeValue = ""
                    volumePercent = ""
                    volumeColor = fontColor
                }

                rowOptions = RowOptions().apply {
                    title = getCommonText(CommonTextType.TRADING_VOLUME)
                    value = volumeValue
                    percent = volumePercent
                    color = fontColor
                    percentColor = volumeColor
                    height =
                        getTextSize(volumePercent, fontSize).height() + textBottomMargin
                }
                rowDataArray.add(rowOptions)
            }
        }
    }

    /**
     * Picks the easy-mode percent colour: exactly 0 always keeps fontColor; above compareValue
     * gives the up colour, below gives the down colour. A value equal to a nonzero compareValue
     * also keeps fontColor.
     */
    private fun getEasyModePercentColorString(
        value: Double,
        compareValue: Double = 0.0
    ): String {
        var color = fontColor
        if (value == 0.0) {
            return color
        }
        if (value > compareValue) {
            color = chartView.config.easyModeTooltipUpPercentColor
        } else if (value < compareValue) {
            color = chartView.config.easyModeTooltipDnPercentColor
        }
        return color
    }

    /**
     * Single-line mode shows no data rows, so after updateMarginRowData only the padding rows
     * remain.
     */
    fun updateSingleLineRowData() {
        rowDataArray.clear()
    }

    /**
     * The memo is limited to this many text rows. The last row takes whatever text is left, with
     * an ellipsis when it has to be cut.
     */
    private val tradingHistoryMemoMaxRowCount = 4
    private val tradingHistoryTitleColor = "#ebebfa"
    private val tradingHistoryValueColor = "#ffffff"
    private val divideColor = "#dddddd"

    /**
     * Trading-history builder: a buy or sell summary, a divider, a memo label, and then the memo
     * (or an empty-memo placeholder). Record fields are strings, and a row is added only when its
     * field parses as a number.
     */
    fun updateTradingHistoryRowData() {
        rowDataArray.clear()

        val code: String = chartView.getDataCode()
        val extraData = chartView.dataManager.getExtraData(code, "TradingHistory")

        // When there is no record to show, the tooltip itself is hidden, with the rows already
        // cleared.
        if (extraData == null) {
            chartView.chartInnerView?.hideTooltipView()
            return
        }
        if (extraData.size <= tradingDataIndex) {
            chartView.chartInnerView?.hideTooltipView()
            return
        }
        val dataItem = extraData[tradingDataIndex]
        // value1 equal to "1" selects the buy layout (average price and amount). Anything else
        // selects the sell layout, which adds profit amount and profit rate from value4 and
        // value5.
        if (dataItem.value1 == "1") {
            val digitBuyAvgPrice = dataItem.value2.toDoubleOrNull()
            if (digitBuyAvgPrice != null) {
                val buyAvgPrice = getFormattedIndicatorValue(digitBuyAvgPrice, 0, false) + "원"
                var rowOptions = RowOptions().apply {
                    rowType = RowType.TRADING_HISTORY_NORMAL
                    title = "매수평균가"
                    value = buyAvgPrice
                    color = fontColor
                    height = getTextSize(title, fontSize).height() + textBottomMargin
                }
                rowDataArray.add(rowOptions)
            }

            val digitBuyAmount = dataItem.value3.toDoubleOrNull()
            if (digitBuyAmount != null) {
                val buyAmount = getFormattedIndicatorValue(digitBuyAmount, 0, false) + "주"
                var rowOptions = RowOptions().apply {
                    rowType = RowType.TRADING_HISTORY_NORMAL
                    title = "매수수량"
                    value = buyAmount
                    color = fontColor
                    height = getTextSize(title, fontSize).height() + textBottomMargin
                }
                rowDataArray.add(rowOptions)
            }
        } else {
            val digitSellAvgPrice = dataItem.value2.toDoubleOrNull()
            if (digitSellAvgPrice != null) {
                val sellAvgPrice = getFormattedIndicatorValue(digitSellAvgPrice, 0, false) + "원"
                var rowOptions = RowOptions().apply {
                    rowType = RowType.TRADING_HISTORY_NORMAL
                    title = "매도평균가"
                    value = sellAvgPrice
                    percent = ""
                    color = fontColor
                    height = getTextSize(title, fontSize).height() + textBottomMargin
                }
                rowDataArray.add(rowOptions)
            }

            val digitSellAmount = dataItem.value3.toDoubleOrNull()
            if (digitSellAmount != null) {
                val sellAmount = getFormattedIndicatorValue(digitSellAmount, 0, false) + "주"
                var rowOptions = RowOptions().apply {
                    rowType = RowType.TRADING_HISTORY_NORMAL
                    title = "매도수량"
                    value = sellAmount
                    percent = ""
                    color = fontColor
                    height = getTextSize(title, fontSize).height() + textBottomMargin
                }
                rowDataArray.add(rowOptions)
            }

            val digitProfitAmount = dataItem.value4.toDoubleOrNull()
            if (digitProfitAmount != null) {
                val profitAmount = getFormattedIndicatorValue(digitProfitAmount, 0, false) + "원"
                var rowOptions = RowOptions().apply {
                    rowType = RowType.TRADING_HISTORY_NORMAL
                    title = "매도수익금"
                    value = profitAmount
                    percent = ""
                    color = fontColor
                    height = getTextSize(title, fontSize).height() + textBottomMargin
                }
                rowDataArray.add(rowOptions)
            }

            val digitProfitPercent = dataItem.value5.toDoubleOrNull()
            if (digitProfitPercent != null) {
                val profitPercent = getFormattedPercent(digitProfitPercent) + "%"
                var rowOptions = RowOptions().apply {
                    rowType = RowType.TRADING_HISTORY_NORMAL
                    title = "매도수익률"
                    value = profitPercent
                    percent = ""
                    color = fontColor
                    height = getTextSize(title, fontSize).height() + textBottomMargin
                }
                rowDataArray.add(rowOptions)
            }
        }
        // 구분선
        run {
            // The divider row spans tooltipViewWidth from the left padding and is drawn in the
            // middle of its row height.
            val rowOptions = RowOptions().apply {
                rowType = RowType.DIVIDER
                color = divideColor
                height = getTextSize(title, fontSize).height() + textBottomMargin
            }
            rowDataArray.add(rowOptions)
        }
        // 메모내용
        run {
            // The memo label is a NORMAL row, so it is painted by the mode-dependent title/value
            // painter.
            val rowOptions = RowOptions().apply {
                title = "메모내용"
                color = tradingHistoryValueColor
                height = getTextSize(title, fontSize).height() + textBottomMargin
            }
            rowDataArray.add(rowOptions)
        }
        // An empty memo gets a one-line spacer with no bottom margin, then a centred placeholder
        // row.
        if (dataItem.text1.isEmpty()) {
            run {
                val rowOptions = RowOptions().apply {
                    height =
                        getTextSize(" ", fontSize).height()
                }
                rowDataArray.add(rowOptions)
            }
            run {
                val rowOptions = RowOptions().apply {
                    rowType = RowType.TRADING_HISTORY_MEMO_EMPTY
                    title = "작성메모 없음"
                    color = fontColor
                    fontType = DChartUtil.FontType.MEDIUM
                    height = getTextSize(title, fontSize).height() + textBottomMargin
                }
                rowDataArray.add(rowOptions)
            }
        } else {
            // Wraps the memo greedily, one character at a time. A row is cut as soon as its
            // measured width reaches the available width, and it keeps the character that reached
            // it.
            val memo = dataItem.text1
            val memoFont = DChartUtil.FontType.MEDIUM
            val availableWidth = chartView.tooltipViewWidth - (horizontalPadding * 2)
            var index = 0
            val adding = "..."

            var tempText = ""
            for (charIndex in memo.indices) {
                val char = memo[charIndex]
                // 행 앞의 공백은 제거
                if (tempText.trim() == "") {
                    // A row that so far holds only whitespace is emptied, so wrapped rows never
                    // start with blanks.
                    tempText = tempText.trim()
                }
                tempText += char
                val textSize =
                    getTextSize(
                        tempText,
                        memoFont,
                        fontSize
                    )

                // Rows are added only when the width limit is reached. Shorter text keeps building
                // until the loop ends.
                if (!(textSize.width() >= availableWidth)) continue
                var rowOptions = RowOptions().apply {
                    rowType = RowType.TEXT
                    title = tempText
                    color = tradingHistoryValueColor
                    fontType = memoFont
                    height = textSize.height()
                }
                rowDataArray.add(rowOptions)
                index++
                tempText = ""
                // After three full rows, the rest of the memo becomes the final row's text and
                // scanning stops. With a limit of 4, at most four memo rows appear.
                if (index == tradingHistoryMemoMaxRowCount - 1) {
                    tempText = memo.substring(charIndex + 1)
                    break
                }
            }
            // The leftover text goes through addTextRow with "...", so an over-long final row is
            // cut with an ellipsis and leftover text that fits is shown unchanged.
            if (tempText.isNotEmpty()) {
                addTextRow(
                    tempText,
                    adding,
                    memoFont,
                    tradingHistoryValueColor,
                    availableWidth,
                    0F
                )
            }
        }
    }

    /**
     * Adds one row per series in the block. Stacked-bar graphs give one row per draw from their
     * own indicator series; other graphs give the closing prices of their code, titled with the
     * code's title.
     */
    private fun updateRowDataInBlock(block: DBlock) {
        for (_graph in block.graphs) {
            if (_graph is DDataStackedBarGraph) {
                val graph = _graph as? DDataStackedBarGraph
                for (index in 0 until graph!!.drawTitles.size) {
                    val code = graph.getDataNameByIndex(index)
                    val title = graph.drawTitles[index]
                    val values = graph.getIndicatorData(index)?.toTypedArray()

                    if (values == null) {
                        continue
                    }

                    addGraphRowData(code, title, values)
                }
                continue
            }

            // Graphs whose code has no code data entry are left out.
            val code = _graph.dataCode
            val codeData = chartView.codeDataMap[code]
            if (codeData == null) {
                continue
            }

            val tiltle = chartView.getTitle(code)

            val data = chartView.getChartData(code)
            if (data != null) {
                addGraphRowData(code, tiltle, data.map { it.closePrice }.toTypedArray())
            }
        }
    }

    /**
     * Block-price tooltip for the targeted block only. It returns before clearing when no block is
     * targeted.
     */
    fun updateBlockPriceRowData() {
        val targetBlock = targetBlock ?: return

        rowDataArray.clear()
        updateRowDataInBlock(targetBlock)
    }

    /**
     * Block-price tooltip covering every block currently shown, in the order getShownBlocks
     * returns them.
     */
    fun updateShownBlockPriceRowData() {
        rowDataArray.clear()

        val shownBlocks = chartView.getShownBlocks()
        for (targetBlock in shownBlocks) {
            updateRowDataInBlock(targetBlock)
        }
    }

    /**
     * Adds one value row for a series at dataIndex. The index is clamped into range, a non-finite
     * value can optionally fall back to the nearest earlier valid one, and the percent is relative
     * to the value just before it.
     */
    private fun addGraphRowData(code: String, title: String, values: Array<Double>) {
        val chartView = chartView

        if (values.size == 0) {
            return
        }

        // Clamps the index into range: dataIndex 10 on a 4-value series reads index 3. The empty
        // case has already returned.
        var index = this.dataIndex
        if (values.size <= index) {
            index = values.size - 1
        }
        if (index < 0) {
            index = 0
        }

        var value = values[index]
        // With the closest-data option, the search walks backwards to the nearest finite value.
        // For [100, 105, NaN] at index 2 it shows 105 from index 1, and the percent is then taken
        // against index 0. If nothing earlier is finite, the index stays put.
        if (((value.isNaN()) or (value.isInfinite())) && chartView.config.showTooltipClosestData) {
            // 유효 값이 아닐 경우 가장 가까운 값을 찾음
            var dataPos = index
            for (pos in dataPos - 1 downTo 0) {
                val tempValue = values[pos]
                if (!((tempValue.isNaN()) or (tempValue.isInfinite()))) {
                    value = values[pos]
                    dataPos = pos
                    break
                }
            }
            index = dataPos
        }

        if ((value.isNaN()) or (value.isInfinite())) {
            val rowOptions = RowOptions().apply {
                this.title = title.trim()
                height = getTextSize(title, fontSize).height() + textBottomMargin
            }
            rowDataArray.add(rowOptions)
            return
        }

        var stringPercent = ""
        // The first point has no predecessor, so it gets no percent. A non-finite result from
        // getPercent also leaves it empty.
        if (index > 0) {
            var targetValue = Double.NaN
            if (index - 1 >= 0 && index - 1 < values.size) {
                targetValue = values[index - 1]
            }
            val percent = getPercent(value, targetValue)
            if (!(percent.isNaN()) and (!percent.isInfinite())) {
                stringPercent = getFormattedPercent(percent)
            }
        }

        val numStepType = chartView.getNumStepType(code)
        val decimalPoint =
            chartView.getDecimalPoint(code)
        var stringValue = getFormattedPrice(
            value,
            numStepType,
            decimalPoint, RoundingMode.HALF_UP
        )

        val prefix =
            chartView.getPrefix(code)
        val suffix =
            chartView.getSuffix(code)
        // The code's prefix and suffix surround the formatted number. The row height is measured
        // on the combined text.
        stringValue = prefix + stringValue + suffix

        val rowOptions = RowOptions().apply {
            this.title = title.trim()
            this.value = stringValue.trim()
            this.percent = stringPercent.trim()
            color = fontColor
            height = getTextSize(stringValue, fontSize).height() + textBottomMargin
        }
        rowDataArray.add(rowOptions)
    }

    /**
     * Adds at most one TEXT row. Characters are added while rowText plus adding still fits the
     * width; at the first overflow the last character is dropped, adding is appended, and
     * everything after it is thrown away.
     */
    private fun addTextRow(
        text: String,
        adding: String,
        font: DChartUtil.FontType,
        fontColor: String,
        availableWidth: Float,
        bottomMargin: Float
    ) {
        var rowText = ""
        var isOverflow = false
        for (char in text) {
            rowText += char
            val textSize =
                getTextSize(
                    rowText + adding,
                    font,
                    fontSize
                )

            // The width is measured with the suffix included, so the cut leaves room for the
            // ellipsis when adding is "...".
            if (!(textSize.width() > availableWidth)) continue
            // 폭을 넘긴 마지막 글자를 빼고 말줄임 처리
            rowText = rowText.dropLast(1)
            var rowOptions = RowOptions().apply {
                rowType = RowType.TEXT
                title = rowText + adding
                color = fontColor
                fontType = font
                height = textSize.height() + bottomMargin
            }
            rowDataArray.add(rowOptions)
            isOverflow = true
            break
        }
        // Text that fits completely is added without the suffix. Empty text adds no row at all.
        if (!isOverflow && rowText.isNotEmpty()) {
            val rowOptions = RowOptions().apply {
                rowType = RowType.TEXT
                title = rowText
                color = fontColor
                fontType = font
                val textSize =
                    getTextSize(rowText, font, fontSize)
                height = textSize.height() + bottomMargin
            }
            rowDataArray.add(rowOptions)
        }
    }

    /**
     * Paints the rows from top to bottom. Nothing is drawn, not even the background, while
     * tooltipViewWidth is 0.
     */
    override fun draw(_canvas: Canvas) {
        if (chartView.tooltipViewWidth == 0F) {
            return
        }

        super.draw(_canvas)
        val startX = horizontalPadding
        var startY = 0F
        for (row in rowDataArray) {
            // In a block with a finance graph, every row goes through the plain title/value
            // painter, whatever its row type.
            val financeData = targetBlock?.isContainFinanceGraph()
            if (financeData == true) {
                drawTitleValueAt(
                    _canvas, startX, startY, row.title, row.value, row.fontType,
                    row.color
                )
            } else {
                // The line starts at the left padding and runs for tooltipViewWidth, using the
                // minimum line width.
                if (row.rowType == RowType.DIVIDER) {
                    val lineY = startY + row.height / 2
                    val width = chartView.tooltipViewWidth
                    val color = hexStringToColorInt(row.color)
                    drawLine(
                        _canvas,
                        PointF(startX, lineY),
                        PointF(startX + width, lineY),
                        color, getMinimumLineWidth().toFloat(),
                    )
                } else if (row.rowType == RowType.TEXT) {
                    // TEXT rows are drawn in the view's fontColor, not the row's own colour, so
                    // memo rows set to the value colour still come out in the default colour here.
                    drawTextAt(
                        _canvas,
                        startX,
                        startY,
                        row.title,
                        row.fontType,
                        fontSize,
                        fontColor
                    )
                } else if (row.rowType == RowType.TRADING_HISTORY_NORMAL) {
                    // Trading rows put the title on the left in the title colour and the value
                    // right-aligned at the layout's right edge minus padding. This needs
                    // layoutParams from resetLayout.
                    drawTextAt(
                        _canvas, startX, startY, row.title, DChartUtil.FontType.NORMAL,
                        fontSize, tradingHistoryTitleColor, DChartUtil.ChartTextAlignment.LEFT
                    )
                    val valueX = layoutParams.width - horizontalPadding
                    drawTextAt(
                        _canvas, valueX, startY, row.value, DChartUtil.FontType.MEDIUM,
                        fontSize, tradingHistoryValueColor, DChartUtil.ChartTextAlignment.RIGHT,
                        availableTextWidth
                    )

                } else if (row.rowType == RowType.TRADING_HISTORY_MEMO_EMPTY) {
                    // Centres the placeholder at half the text width plus the left padding.
                    val width =
                        (chartView.tooltipViewWidth / 2) + horizontalPadding
                    drawTextAt(
                        _canvas, width, startY, row.title, row.fontType,
                        fontSize, fontColor, DChartUtil.ChartTextAlignment.CENTER,
                        availableTextWidth
                    )

                } else if (chartView.config.showEasyModeTooltip) {
                    drawEasyModeTitleValuePercentAt(
                        _canvas, startX, startY, row.title, row.value,
                        row.percent, row.fontType, row.color, row.percentColor
                    )
                } else if (chartView.config.showTooltipPercent) {
                    drawTitleValuePercentAt(
                        _canvas, startX, startY, row.title, row.value,
                        row.percent, row.fontType, row.color
                    )
                } else {
                    drawTitleValueAt(
                        _canvas, startX, startY, row.title, row.value, row.fontType,
                        row.color
                    )
                }
            }
            // The stored row height moves the pen down. The heights the painters return do not
            // affect the layout.
            startY += row.height
        }
    }

    /**
     * Three-column row: title on the left, value right-aligned at two thirds of the width, and the
     * percent as "(x%)" right-aligned at the full width. Returns the tallest of the drawn sizes.
     */
    private fun drawTitleValuePercentAt(
        _canvas: Canvas,
        startX: Float,
        startY: Float,
        title: String,
        value: String,
        percent: String,
        font: DChartUtil.FontType,
        fontColor: String
    ): Float {
        var titleHeight = 0F

        // Line-break mode 1 truncates the title at the start, mode 2 at the end; any other value
        // draws it left-aligned within availableTextWidth. The title uses the view's fontColor,
        // while the parameter of the same name colours the value and percent.
        when (chartView.config.tooltipTitleLineBreakMode) {
            1 -> {
                val size = drawTruncatedTextAt(
                    _canvas, startX, startY, title,
                    font, fontSize, this.fontColor, TextUtils.TruncateAt.START,
                    availableTextWidth
                )
                titleHeight = max(size.height(), 0F)
            }
            2 -> {
                val size = drawTruncatedTextAt(
                    _canvas, startX, startY, title,
                    font, fontSize, this.fontColor, TextUtils.TruncateAt.END,
                    availableTextWidth
                )
                titleHeight = max(size.height(), 0F)
            }
            else -> {
                val titleSize = drawTextAt(
                    _canvas, startX, startY, title,
                    font, fontSize, this.fontColor, DChartUtil.ChartTextAlignment.LEFT,
                    availableTextWidth
                )
                titleHeight = max(titleSize.height(), 0F)
            }
        }

        // With tooltip width 300 and padding 10, the value's right edge falls at 10 + 200 = 210
        // and the percent's at 10 + 300 = 310.
        var valueX = startX + valueOffset
        val valueSize = drawTextAt(
            _canvas, valueX, startY, value, font, fontSize,
            fontColor, DChartUtil.ChartTextAlignment.RIGHT,
            availableTextWidth
        )

        var rowHeight = max(valueSize.height(), titleHeight)

        var percentHeight = 0F
        // The percent is drawn only when present, in the row colour and wrapped in brackets.
        if (percent.isNotEmpty()) {
            var percentX = startX + percentOffset
            val percentSize = drawTextAt(
                _canvas, percentX, startY, "($percent%)", font,
                fontSize, fontColor, DChartUtil.ChartTextAlignment.RIGHT,
                availableTextWidth
            )
            percentHeight = percentSize.height()
            rowHeight = max(percentHeight, rowHeight)
        }
        return rowHeight
    }

    /**
     * Two-column row: the title uses the same break modes as drawTitleValuePercentAt, and the
     * value is right-aligned at the layout's inner right edge.
     */
    private fun drawTitleValueAt(
        _canvas: Canvas,
        startX: Float,
        startY: Float,
        title: String,
        value: String,
        font: DChartUtil.FontType,
        fontColor: String
    ): Float {

        var titleHeight = 0F
        when (chartView.config.tooltipTitleLineBreakMode) {
            1 -> {
                val size = drawTruncatedTextAt(
                    _canvas, startX, startY, title,
                    font, fontSize, this.fontColor, TextUtils.TruncateAt.START,
                    availableTextWidth
                )
                titleHeight = max(size.height(), 0F)
            }
            2 -> {
                val size = drawTruncatedTextAt(
                    _canvas, startX, startY, title,
                    font, fontSize, this.fontColor, TextUtils.TruncateAt.END,
                    availableTextWidth
                )
                titleHeight = max(size.height(), 0F)
            }
            else -> {
                val titleSize = drawTextAt(
                    _canvas, startX, startY, title,
                    font, fontSize, this.fontColor, DChartUtil.ChartTextAlignment.LEFT,
                    availableTextWidth
                )
                titleHeight = max(titleSize.height(), 0F)
            }
        }

        // layoutParams.width is the tooltip width plus both paddings, so this lands exactly at the
        // end of the text area. It needs resetLayout to have run first.
        var valueX = layoutParams.width - horizontalPadding
        val valueSize = drawTextAt(
            _canvas, valueX, startY, value, font, fontSize,
            fontColor, DChartUtil.ChartTextAlignment.RIGHT,
            availableTextWidth
        )
        return max(valueSize.height(), titleHeight)
    }

    /**
     * Easy-mode row with configured column widths: title column, then value column, then percent
     * column, each right-aligned at its end. The title colour always comes from config, not from
     * the row.
     */
    private fun drawEasyModeTitleValuePercentAt(
        _canvas: Canvas,
        startX: Float,
        startY: Float,
        title: String,
        value: String,
        percent: String,
        font: DChartUtil.FontType,
        fontColor: String,
        percentColor: String
    ): Float {

        val titleSize = drawTextAt(
            _canvas, startX, startY, title, font, fontSize,
            chartView.config.easyModeTooltipPriceTitleColor, DChartUtil.ChartTextAlignment.LEFT,
            availableTitleWidth
        )
        var titleHeight = max(titleSize.height(), 0F)

        // For column widths 120/90/90 at startX 30, the value ends at 240 and the percent ends at
        // 330.
        val moveX = startX + availableTitleWidth
        if (percent.isNotEmpty()) {
            var valueX = moveX + availableValueWidth
            val valueSize = drawTextAt(
                _canvas, valueX, startY, value, font,
                fontSize, fontColor, DChartUtil.ChartTextAlignment.RIGHT,
                availableValueWidth
            )
            titleHeight = max(valueSize.height(), titleHeight)
            valueX += availablePercentWidth
            val percentSize = drawTextAt(
                _canvas, valueX, startY, "$percent%", font,
                fontSize, percentColor, DChartUtil.ChartTextAlignment.RIGHT,
                availablePercentWidth
            )
            titleHeight = max(percentSize.height(), titleHeight)
        } else {
            // Without a percent, the value is right-aligned at the far end across the combined
            // value and percent width.
            val valueX = moveX + (availableValueWidth + availablePercentWidth)
            val valueSize = drawTextAt(
                _canvas, valueX, startY, value, font,
                fontSize, fontColor, DChartUtil.ChartTextAlignment.RIGHT,
                availableValueWidth + availablePercentWidth
            )
            titleHeight = max(valueSize.height(), titleHeight)
        }

        return titleHeight
    }

    /**
     * Recomputes column geometry on every call, then resizes the view only when graph count, width
     * or height has changed. It has to run after the rows are built, because the height is the sum
     * of row heights.
     */
    fun resetLayout() {
        val chartView = chartView

        val width = chartView.tooltipViewWidth

        // Thirds of the tooltip width: width 300 gives a text width of 100, a value offset of 200
        // and a percent offset of 300.
        availableTextWidth = (width / 3)
        valueOffset = ((width / 3) * 2)
        percentOffset = (width / 3 * 3)

        // Easy-mode columns are fractions of the width: proportions 0.4/0.3/0.3 on 300 give
        // 120/90/90. With fewer than three entries, the earlier values are kept.
        if (chartView.config.easyModeTooltipTextPotion.size >= 3) {
            availableTitleWidth =
                chartView.config.easyModeTooltipTextPotion[0].toFloat() * width
            availableValueWidth =
                chartView.config.easyModeTooltipTextPotion[1].toFloat() * width
            availablePercentWidth =
                chartView.config.easyModeTooltipTextPotion[2].toFloat() * width
        }

        // The graph count of the targeted block is part of the cache key alongside width and
        // height.
        var graphCount = 0
        targetBlock?.graphs?.let { graphCount = it.size }
        val viewWidth = width + horizontalPadding * 2
        var viewHeight = 0.0
        for (row in rowDataArray) {
            viewHeight += row.height
        }

        // The cache starts at −1, so the first call always assigns layoutParams. Unchanged sizes
        // skip the reassignment and the relayout it would cause.
        if ((lastGraphCount >= 0) and
            (lastGraphCount == graphCount) and
            (lastLayoutWidth == viewWidth.toInt()) and
            (lastLayoutHeight == viewHeight.toInt())) {
            return
        }

        // Width adds the horizontal padding on both sides. Both sizes are truncated to whole
        // pixels, for example a height of 151.6 becomes 151.
        layoutParams = RelativeLayout.LayoutParams(viewWidth.toInt(), viewHeight.toInt())

        lastGraphCount = graphCount
        lastLayoutWidth = viewWidth.toInt()
        lastLayoutHeight = viewHeight.toInt()
    }

    /**
     * Cache of the last applied layout. −1 means no layout has been applied yet.
     */
    private var lastGraphCount = -1
    private var lastLayoutWidth = -1
    private var lastLayoutHeight = -1
}
