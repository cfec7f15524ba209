/*
 * Turns the chart's data at one bar into a list of tooltip rows and paints them top to bottom.
 * Each update method clears or extends rowDataArray with RowOptions built from the owning
 * DMTSChartView. updateMarginRowData wraps the list in top and bottom spacers. resetLayout then
 * derives the column geometry and the view's LayoutParams from the tooltip width and the summed
 * row heights. draw walks the same list, picks a painter by RowType and moves down by each row's
 * height, reading layoutParams.width and the column offsets, so rows and layout must be rebuilt
 * before a redraw can show new data.
 */
package com.obvatro.heromts.chart.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.PointF
import android.view.View
import android.widget.RelativeLayout

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.DMTSChartView.PeriodType
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.data.DChartDataManager
import com.obvatro.heromts.chart.graph.DGraph
import com.obvatro.heromts.chart.graph.draw.DCrossDraw
import com.obvatro.heromts.chart.graph.type.chart.DHeikinAshiGraph
import com.obvatro.heromts.chart.graph.type.extra.DStockProfitRateComparisonGraph
import com.obvatro.heromts.chart.graph.type.market.DFinanceBandGraph
import com.obvatro.heromts.chart.graph.type.market.DFinanceGraph
import com.obvatro.heromts.chart.util.DChartGlobalText
import com.obvatro.heromts.chart.util.DChartUtil
import com.obvatro.heromts.chart.util.DChartUtil.ChartTextAlignment
import com.obvatro.heromts.chart.util.DChartUtil.FontType

import java.math.RoundingMode

import kotlin.math.max
import kotlin.math.min

/**
 * Only a programmatic constructor taking the chart view exists, so the standard View constructors
 * used by XML inflation are absent and the lint warning about them is suppressed. Every data
 * lookup, config flag and the tooltip width come from that chart view.
 */
@SuppressLint("ViewConstructor")
class DTooltipInnerView(context: Context?, _chartView: DMTSChartView) : View(context) {

    /**
     * Chooses the painter in draw. NORMAL draws a title and value, plus a percent when that is
     * enabled. DIVIDER draws a thin line across the middle of the row, and TEXT draws one
     * left-aligned string. TRADING_HISTORY_NORMAL draws a title/value pair in the fixed trading
     * colours, and TRADING_HISTORY_MEMO_EMPTY draws a centred string. When the target block
     * contains a finance graph, draw ignores the type and uses the title/value painter for every
     * row.
     */
    enum class RowType(val value: Int) {
        NORMAL(0),
        DIVIDER(1),
        TEXT(2),
        TRADING_HISTORY_NORMAL(3),
        TRADING_HISTORY_MEMO_EMPTY(4),
    }

    /**
     * One tooltip line. Spacer rows are NORMAL rows with empty strings whose only meaningful field
     * is height; they still pass through the title/value painter with empty text.
     */
    class RowOptions {
        var rowType: RowType = RowType.NORMAL
        /**
         * Left-hand label; for TEXT and centred rows it is the whole text of the row.
         */
        var title: String = ""
        var value: String = ""
        /**
         * Holds only the formatted number; drawTitleValuePercentAt adds the surrounding "(" and
         * "%)" and skips the column when this is empty.
         */
        var percent: String = ""
        /**
         * Used for the value and percent text and for divider lines; titles are painted in
         * fontColor instead.
         */
        var color: String = "#000000"
        /**
         * Vertical advance in pixels: draw adds it to the running y after painting, and
         * resetLayout sums it into the view height, so builders fold textBottomMargin into it.
         */
        var height: Float = 10f
        var fontType: FontType = FontType.NORMAL
    }

    var chartView: DMTSChartView = _chartView
    /**
     * Block whose graphs feed the rows. updateRowData, updateBlockPriceRowData and
     * updateFinanceRowData return without touching rowDataArray when it is null, leaving the
     * previous rows in place. It also makes draw switch to plain title/value rows when it holds a
     * finance graph.
     */
    var targetBlock: DBlock? = null
    /**
     * Selects the data code for getChartData() and getDataCode(); a profit-rate comparison graph
     * here adds the two extra rows at the top of updateRowData.
     */
    var targetGraph: DGraph? = null
    /**
     * Bar index shared by every update method to read chart, indicator and extra data.
     * updateRowDataInBlock clamps it per series; the other paths skip a graph or return when it is
     * past the end of a series.
     */
    var dataIndex: Int = 0
    /**
     * Index into the "TradingHistory" extra-data list, kept apart from dataIndex because it
     * selects a trade record rather than a bar; -1 until a caller sets it.
     */
    var tradingDataIndex: Int = -1
    /**
     * Density-scaled once at construction; all row heights are measured with it, so after changing
     * it the rows must be rebuilt before resetLayout.
     */
    var fontSize: Float = DChartUtil.applyDensity(12.0f)
    var fontColor: String = "#000000"

    /**
     * Ordered rows shared by the update methods, resetLayout and draw. Most update methods clear
     * it first; updateRowDataInBlock and updateMarginRowData only append or insert, so their
     * callers decide when it is cleared.
     */
    private var rowDataArray: ArrayList<RowOptions> = arrayListOf()
    /**
     * Paddings and margins below are in pixels, set by applyDensity from dp constants.
     */
    private var frameTopPadding: Float = 0f
    private var frameBottomPadding: Float = 0f
    /**
     * Left inset for every row and right inset for right-aligned values; resetLayout adds it on
     * both sides of the tooltip width.
     */
    private var horizontalPadding: Float = 0f
    /**
     * Height of the empty spacer row placed between groups of rows.
     */
    private var groupTopMargin: Float = 0f
    private var textBottomMargin: Float = 0f

    /**
     * Line colour given to the divider row in the trading-history layout.
     */
    private val dividerColor = "#dddddd"

    /**
     * One third of the tooltip width, set by resetLayout and passed to drawTextAt as the width
     * limit of each column.
     */
    var availableTextWidth: Float = 0f
    /**
     * Right edge of the value column relative to xp: two thirds of the tooltip width.
     */
    var valueOffset: Float = 0f
    /**
     * Right edge of the percent column relative to xp: the full tooltip width, which lands on the
     * same x as layoutParams.width - horizontalPadding.
     */
    var percentOffset: Float = 0f

    // 거래내역메모 최대 텍스트 열 개수
    private val tradingHistoryMemoMaxRowCount = 4
    /**
     * Title and value colours for trading-history rows; the value colour is also assigned to memo
     * rows.
     */
    private val tradingHistoryTitleColor = "#ebebfa"
    private val tradingHistoryValueColor = "#ffffff"

    /**
     * Cache of the last applied graph count and integer layout size. -1 means no LayoutParams have
     * been applied yet, so the first resetLayout always assigns them.
     */
    private var lastGraphCount = -1
    private var lastLayoutWidth = -1
    private var lastLayoutHeight = -1

    init {
        // Paddings must be in pixels before any row is built, because row heights add
        // textBottomMargin.
        applyDensity()
    }

    /**
     * Appends at most one TEXT row for _text. Characters are added one at a time, and text plus
     * suffix is measured after each. At the first character that makes the measurement wider than
     * _availableTextWidth, that character is dropped, the suffix is appended and the loop stops,
     * so the rest of _text is discarded. If nothing overflows, the whole text is added without the
     * suffix. Example: suffix "..." and a string that overflows at its 21st character give a row
     * of the first 20 characters plus "...". An empty _text adds nothing.
     */
    private fun addTextRow(
        _text: String,
        _suffix: String,
        _fontType: FontType,
        _colorString: String,
        _availableTextWidth: Float,
        _textBottomMargin: Float
    ) {
        var text = ""

        for (ch in _text) {
            text += ch
            // The suffix is part of every measurement, so the cut point leaves room for it.
            val textSize = DChartUtil.getTextSize(text + _suffix, _fontType, this.fontSize)

            if (textSize.width() > _availableTextWidth) {
                text = text.dropLast(1)

                val row = RowOptions()
                row.rowType = RowType.TEXT
                row.title = text + _suffix
                row.color = _colorString
                row.fontType = _fontType
                // Height comes from the measured string that overflowed, one character longer than
                // the stored title, with the bottom margin added on top.
                row.height = textSize.height() + _textBottomMargin
                this.rowDataArray.add(row)

                // Cleared so the block below does not append a second row for the same text.
                text = ""
                break
            }
        }

        // Reached only when the loop ended without overflow; the suffix is not appended here, so a
        // string that fits never shows it.
        if (text.isNotEmpty()) {
            val row = RowOptions()
            row.rowType = RowType.TEXT
            row.title = text
            row.color = _colorString
            row.fontType = _fontType
            row.height = DChartUtil.getTextSize(text, _fontType, fontSize).height() + _textBottomMargin
            this.rowDataArray.add(row)
        }
    }

    /**
     * Paints the title left-aligned at xp in fontColor and the value right-aligned against the
     * view's right inset in _colorString, both limited to availableTextWidth. The right edge comes
     * from layoutParams.width, so resetLayout must have assigned LayoutParams first. Returns the
     * taller of the two measured heights; draw ignores it and advances by the row's stored height.
     */
    private fun drawTitleValueAt(
        _canvas: Canvas,
        _xp: Float,
        _yp: Float,
        _title: String,
        _value: String,
        _fontType: FontType,
        _colorString: String
    ): Float {
        val size1 = DChartUtil.drawTextAt(
            _canvas, _xp, _yp, _title,
            _fontType, this.fontSize, this.fontColor,
            ChartTextAlignment.LEFT,
            availableTextWidth = this.availableTextWidth
        )

        var maxHeight = 0f
        maxHeight = max(size1.height(), maxHeight)

        // Right edge is the layout width minus horizontalPadding: with a 300 px tooltip and 15 px
        // padding the layout is 330 px wide and values end at x = 315.
        val size2 = DChartUtil.drawTextAt(
            _canvas, this.layoutParams.width - horizontalPadding, _yp, _value,
            _fontType, this.fontSize, _colorString,
            ChartTextAlignment.RIGHT, availableTextWidth = this.availableTextWidth
        )

        return max(size2.height(), maxHeight)
    }

    /**
     * Three-column variant: title left at xp, value right-aligned at xp + valueOffset, and
     * percent, wrapped as "(p%)", right-aligned at xp + percentOffset. With a 300 px tooltip and
     * xp = 15, the value ends at x = 215 and the percent at x = 315. An empty percent string
     * leaves the third column blank. Returns the tallest measured height.
     */
    private fun drawTitleValuePercentAt(
        _canvas: Canvas,
        _xp: Float,
        _yp: Float,
        _title: String,
        _value: String,
        _percent: String,
        _fontType: FontType,
        _colorString: String
    ): Float {
        val size1 = DChartUtil.drawTextAt(
            _canvas, _xp, _yp, _title,
            _fontType, this.fontSize, this.fontColor,
            ChartTextAlignment.LEFT, availableTextWidth = this.availableTextWidth
        )

        var maxHeight = 0f
        maxHeight = max(size1.height(), maxHeight)

        // Value
        val size2 = DChartUtil.drawTextAt(
            _canvas, _xp + this.valueOffset, _yp, _value,
            _fontType, this.fontSize, _colorString,
            ChartTextAlignment.RIGHT, availableTextWidth = this.availableTextWidth
        )

        maxHeight = max(size2.height(), maxHeight)

        // Percent
        if (_percent.isNotEmpty()) {
            val size3 = DChartUtil.drawTextAt(
                _canvas, _xp + this.percentOffset, _yp, "($_percent%)",
                _fontType, this.fontSize, _colorString,
                ChartTextAlignment.RIGHT, availableTextWidth = this.availableTextWidth
            )

            maxHeight = max(size3.height(), maxHeight)
        }

        return maxHeight
    }

    /**
     * Appends one price row per graph in _block that has a codeDataMap entry and non-empty chart
     * data. Each row holds the title, the close price with the code's prefix and suffix, and the
     * percent change from the previous bar's close. It does not clear rowDataArray, which lets
     * updateShownBlockPriceRowData stack rows from several blocks.
     */
    private fun updateRowDataInBlock(_block: DBlock) {
        val chartView = this.chartView

        _block.graphs.forEach { graph ->
            val dataCode = graph.getDataCode()
            if (chartView.codeDataMap.get(dataCode) == null) return@forEach
            val title = chartView.getTitle(dataCode)
            val numStepType = chartView.getNumStepType(dataCode)
            val decimalPoint = chartView.getDecimalPoint(dataCode)
            val prefix = chartView.getPrefix(dataCode)
            val suffix = chartView.getSuffix(dataCode)

            // Graphs whose chart data is missing or empty add no row.
            val chartData = getChartData(dataCode) ?: return@forEach
            if (chartData.size == 0) return@forEach

            // Clamps the index into the series: with 5 bars and dataIndex 7 the last bar (4) is
            // used, and a negative dataIndex uses bar 0.
            var targetIndex = this.dataIndex
            if (chartData.size <= targetIndex) {
                targetIndex = chartData.size - 1
            }
            if (targetIndex < 0) {
                targetIndex = 0
            }

            var price = chartData[targetIndex].closePrice

            // With showTooltipClosestData, a missing close is replaced by the nearest earlier
            // finite close. targetIndex moves with it, so the percent below compares that bar with
            // its own predecessor. Example: closes [100, 102, NaN] at index 2 show 102 and compare
            // it with 100.
            if (price.isNaN() || price.isInfinite()) {
                if (this.chartView.config.showTooltipClosestData) {
                    for (i in targetIndex - 1 downTo 0) {
                        if (!chartData[i].closePrice.isNaN() && !chartData[i].closePrice.isInfinite()) {
                            price = chartData[i].closePrice
                            targetIndex = i
                            break
                        }
                    }
                }
            }

            // Still no finite close, because the flag is off or no earlier value exists: a
            // title-only row keeps the graph listed.
            if (price.isNaN() || price.isInfinite()) {
                val row = RowOptions()
                row.title = title.trim()
                row.height = DChartUtil.getTextSize(title, fontSize).height() + textBottomMargin
                this.rowDataArray.add(row)
                return@forEach
            }

            // The first bar has no predecessor, so its percent is blank; a non-finite percent is
            // blank too.
            val formattedPercent = if (targetIndex >= 1 && (targetIndex - 1) < chartData.size) {
                val percent = DChartUtil.getPercent(price, chartData[targetIndex - 1].closePrice)
                if (percent.isNaN() || percent.isInfinite()) {
                    ""
                } else {
                    DChartUtil.getFormattedPercent(percent)
                }
            } else {
                ""
            }

            // Rounded half-up, unlike updateRowData, which rounds OHLC prices down.
            val formattedPrice = prefix + DChartUtil.getFormattedPrice(
                price,
                numStepType,
                decimalPoint,
                roundingMode = RoundingMode.HALF_UP
            ) + suffix

            var row = RowOptions()
            row.title = title.trim()
            row.value = formattedPrice.trim()
            row.percent = formattedPercent.trim()
            row.color = this.fontColor
            // Height is measured on the untrimmed price string with the default font type.
            row.height = DChartUtil.getTextSize(formattedPrice, fontSize).height() + textBottomMargin
            this.rowDataArray.add(row)
        }
    }

    /**
     * Converts the dp paddings to pixels with the display density. At density 3 the bottom padding
     * is 30 px, the side padding 15 px, and the text and group margins 3 px; the top padding is 0
     * at any density. Rows built earlier keep the old margins until they are rebuilt.
     */
    fun applyDensity() {
        val density = DChartUtil.getDisplayDensity()
        this.frameTopPadding = 0f * density
        this.frameBottomPadding = 10f * density
        this.horizontalPadding = 5f * density

        this.textBottomMargin = 1f * density
        this.groupTopMargin = this.textBottomMargin
    }

    /**
     * Paints rowDataArray from y = 0 downward; each row starts at the running y and moves it down
     * by row.height. Nothing, not even the background, is drawn while the tooltip width is 0. The
     * title/value painters read layoutParams, so draw relies on resetLayout having run.
     */
    override fun draw(_canvas: Canvas?) {
        val chartView = this.chartView

        if (chartView.tooltipViewWidth == 0f)
            return

        super.draw(_canvas)
        _canvas ?: return

        val xp = this.horizontalPadding
        var yp = 0f

        this.rowDataArray.forEach { row ->
            if (this.targetBlock?.isContainFinanceGraph() == true) {
                drawTitleValueAt(
                    _canvas,
                    xp,
                    yp,
                    row.title,
                    row.value,
                    row.fontType,
                    row.color
                )

                yp += row.height
                return@forEach
            }

            when (row.rowType) {
                RowType.DIVIDER -> {
                    // The line sits at the vertical middle of the row: with yp = 40 and height 20
                    // it is drawn at y = 50.
                    val height = (row.height / 2) + yp
                    // It runs from xp to xp plus the tooltip width, that is from the left inset to
                    // the right inset of the laid-out view.
                    val toolTipMaxWidth = chartView.tooltipViewWidth
                    val lineColor = DChartUtil.hexStringToColorInt(row.color)
                    DChartUtil.drawLine(
                        _canvas,
                        PointF(xp, height),
                        PointF(toolTipMaxWidth + xp, height),
                        lineColor,
                        DChartUtil.getMinimumLineWidth().toFloat()
                    )
                }
                RowType.TEXT -> {
                    // Text rows are painted in fontColor with drawTextAt's default alignment and
                    // width.
                    DChartUtil.drawTextAt(
                        _canvas, xp, yp,
                        row.title, row.fontType, this.fontSize, this.fontColor
                    )
                }
                RowType.TRADING_HISTORY_NORMAL -> {
                    // left
                    DChartUtil.drawTextAt(
                        _canvas, xp, yp, row.title,
                        FontType.NORMAL, this.fontSize, tradingHistoryTitleColor,
                        ChartTextAlignment.LEFT
                    )

                    // right
                    DChartUtil.drawTextAt(
                        _canvas, this.layoutParams.width - horizontalPadding, yp, row.value,
                        FontType.MEDIUM, this.fontSize, tradingHistoryValueColor,
                        ChartTextAlignment.RIGHT, this.availableTextWidth
                    )
                }
                RowType.TRADING_HISTORY_MEMO_EMPTY -> {
                    // Centred on the tooltip's midline: xp plus half the tooltip width.
                    DChartUtil.drawTextAt(
                        _canvas, xp + chartView.tooltipViewWidth / 2f, yp, row.title,
                        row.fontType, this.fontSize, fontColor,
                        ChartTextAlignment.CENTER, this.availableTextWidth
                    )
                }
                else -> {
                    // For default rows the config flag picks the three-column layout with percent;
                    // otherwise only title and value are drawn.
                    if (chartView.config.showTooltipPercent) {
                        drawTitleValuePercentAt(
                            _canvas,
                            xp,
                            yp,
                            row.title,
                            row.value,
                            row.percent,
                            row.fontType,
                            row.color
                        )
                    } else {
                        drawTitleValueAt(
                            _canvas,
                            xp,
                            yp,
                            row.title,
                            row.value,
                            row.fontType,
                            row.color
                        )
                    }
                }
            }

            // Every branch, including DIVIDER, advances by the stored height, so the height
            // computed in resetLayout matches what is drawn.
            yp += row.height
        }
    }

    /**
     * Series of the target graph, using the Heikin-Ashi code when the target is a Heikin-Ashi
     * graph; the chart view decides what an empty or unknown code returns.
     */
    fun getChartData(): ArrayList<DChartDataManager.ChartData>? {
        return this.chartView.getChartData(this.getDataCode())
    }

    fun getChartData(_dataCode: String): ArrayList<DChartDataManager.ChartData>? {
        return this.chartView.getChartData(_dataCode)
    }

    /**
     * Returns "" when there is no target graph. For a DHeikinAshiGraph the data code is replaced
     * by its Heikin-Ashi code, so price rows and indicator lookups using this code read that
     * series rather than the graph's plain code.
     */
    fun getDataCode(): String {
        val graph = this.targetGraph ?: return ""
        var dataCode = graph.getDataCode()

        if (graph is DHeikinAshiGraph) {
            dataCode = graph.getHeikinAshiDataCode()
        }

        return dataCode
    }

    /**
     * Derives the column geometry from the tooltip width and sizes the view. Width is the tooltip
     * width plus horizontalPadding on each side; height is the sum of all row heights, so rows and
     * margin rows must be built before this call. Example: tooltip width 300 and padding 15 give
     * columns of 100, valueOffset 200, percentOffset 300 and a 330 px wide view.
     */
    fun resetLayout() {
        val toolTipMaxWidth = this.chartView.tooltipViewWidth
        this.availableTextWidth = toolTipMaxWidth / 3f
        this.valueOffset = this.availableTextWidth * 2f
        this.percentOffset = this.availableTextWidth * 3f

        val graphCount = this.targetBlock?.graphs?.size ?: 0

        val layoutWidth = toolTipMaxWidth + (this.horizontalPadding * 2f)
        var layoutHeight = 0.0
        this.rowDataArray.forEach { row ->
            layoutHeight += row.height
        }

        // LayoutParams are replaced only on the first call or when the graph count, integer width
        // or integer height changes, so repeated calls with the same size do not assign new params
        // and trigger another layout pass.
        if (lastGraphCount < 0 ||
            this.lastGraphCount != graphCount ||
            this.lastLayoutWidth != layoutWidth.toInt() ||
            this.lastLayoutHeight != layoutHeight.toInt()
        ) {
            // Sizes are truncated to whole pixels: a height of 211.7 becomes 211.
            val layoutParam = RelativeLayout.LayoutParams(layoutWidth.toInt(), layoutHeight.toInt())
            this.layoutParams = layoutParam

            this.lastGraphCount = graphCount
            lastLayoutWidth = layoutWidth.toInt()
            lastLayoutHeight = layoutHeight.toInt()
        }
    }

    /**
     * Rebuilds the list as price rows for the target block only; with no target block the old rows
     * stay.
     */
    fun updateBlockPriceRowData() {
        val block = this.targetBlock ?: return

        this.rowDataArray.clear()
        this.updateRowDataInBlock(block)
    }

    /**
     * Builds rows for the finance graphs in the target block, using the target graph's data code
     * for every lookup. For each graph with tooltip data enabled it resolves a title and a value
     * per draw line. For finite values it first adds period rows taken from the finance record
     * that the bar points to. Groups after the first are separated by a groupTopMargin spacer.
     */
    fun updateFinanceRowData() {
        val block = this.targetBlock ?: return
        val targetDataCode = this.targetGraph?.config?.dataCode ?: return
        this.rowDataArray.clear()

        val numStepType = this.chartView.getNumStepType(targetDataCode)
        var isFirstRow = true

        block.graphs.forEach { graph ->
            if (graph.config.showTooltipData == false) {
                return@forEach
            }

            // The series named by data-name index 4 holds, per bar, the position of the finance
            // record to use; below it is read at dataIndex and truncated to an Int.
            val indicatorData = this.chartView.getIndicatorData(targetDataCode, graph.getDataNameByIndex(4))
            if (indicatorData == null) {
                return@forEach
            }

            // Non-finance graphs are skipped after the tooltip and data checks, before any spacer
            // is added.
            val financeGraph = graph as? DFinanceGraph ?: return@forEach

            // spacing between groups
            if (isFirstRow) {
                isFirstRow = false
            } else {
                // The spacer goes only between groups, never before the first one.
                val row = RowOptions()
                row.height = groupTopMargin

                this.rowDataArray.add(row)
            }

            for (i in graph.drawTitles.indices) {

                // Draws switched off in drawVisibles are not listed; an index beyond that list
                // counts as visible.
                if (graph.config.drawVisibles.size > i &&
                    graph.config.drawVisibles[i] == false) {
                    continue
                }

                // title
                val expressionName = if (graph.expressionNames.size > i) {
                    val expression = graph.expressionNames[i]
                    // Strips placeholder markers from the expression. The first regex removes
                    // "%,%", since its parentheses form a group rather than literal characters;
                    // the second removes every remaining %…% span, shortest match first. Example:
                    // "Sales %,% %unit%" becomes "Sales".
                    val removedCommaExpression = expression.replace("%(,)%".toRegex(), "")
                    val removedTitleExpression = removedCommaExpression.replace("""%(.*?)%""".toRegex(), "")

                    removedTitleExpression.trim()
                } else {
                    ""
                }

                // The title falls back from the stripped expression to the draw title, then to the
                // variable value at the same index; a line with no title at all is skipped.
                var title = expressionName
                if (title.isEmpty() && graph.drawTitles.size > i) {
                    title = graph.drawTitles[i]
                }
                if (title.isEmpty() && graph.config.variableValues.size > i) {
                    title = graph.config.variableValues[i]
                }
                if (title.isEmpty()) {
                    continue
                }

                // value
                if (indicatorData.size <= this.dataIndex) {
                    continue
                }

                val financeIndex = graph.config.financeIndex
                // Truncates the stored value, so 3.0 selects record 3.
                val value = indicatorData[this.dataIndex].toInt()

                val dataManager = this.chartView.getDataManager()
                // Finance records for the target code and this graph's financeIndex; without them
                // the line is skipped.
                val financeData = dataManager.getFinanceData(
                    targetDataCode,
                    financeIndex
                ) ?: continue

                val finance = financeData[value]

                // value
                val indicatorDataName = graph.getDataNameByIndex(i)
                val drawIndicatorData = this.chartView.getIndicatorData(targetDataCode, indicatorDataName)
                if (drawIndicatorData == null || graph.getDraws().isEmpty()) {
                    continue
                }

                // An out-of-range bar becomes -1 and so NaN below, which routes the line to the
                // audit text or "N/A".
                val dataIndex = if (this.dataIndex >= 0 && drawIndicatorData.size > this.dataIndex) {
                    this.dataIndex
                } else {
                    -1
                }

                val number = if (dataIndex < 0) {
                    Double.NaN
                } else {
                    drawIndicatorData[dataIndex]
                }
                // Precedence: a finite value with the graph's suffix, else the record's audit
                // text, else "N/A".
                val valueString = if (!number.isNaN() && !number.isInfinite()) {
                    DChartUtil.getFormattedPrice(
                        number = number,
                        numStepType = numStepType,
                        decimalPoint = DChartUtil.getGraphDecimalPoint(this.chartView, graph),
                        roundingMode = RoundingMode.HALF_UP
                    ) + graph.config.suffix
                } else if (finance.auditText.isNotEmpty()) {
                    finance.auditText.trim()
                } else {
                    "N/A"
                }

                val row = RowOptions()

                // Rows without a numeric value get no period rows and keep the default colour.
                if (number.isNaN() || number.isInfinite()) {
                    row.title = title.trim()
                    row.value = valueString
                    val size = DChartUtil.getTextSize(valueString, this.fontSize)
                    row.height = size.height() + textBottomMargin

                } else {
                    // For a finite value, the period rows are added before the value row once per
                    // listed line, so a graph with two listed lines repeats them.
                    if (financeGraph.getFinanceDataPeriod() == PeriodType.PERIOD_YEAR) {
                        val dateYear = "${finance.date}년"
                        val row = RowOptions()
                        row.title = "기간"
                        row.value = dateYear.trim()
                        row.color = this.fontColor
                        val size = DChartUtil.getTextSize(valueString, this.fontSize)
                        row.height = size.height() + textBottomMargin
                        this.rowDataArray.add(row)
                    } else if (financeGraph.getFinanceDataPeriod() == PeriodType.PERIOD_QUARTER) {
                        // Only a string starting with a digit is parsed; values above 4 are
                        // reduced by 4, so "6" shows as 2 and "3" stays 3. A non-digit start
                        // leaves 0.
                        var quarter = 0
                        if (Character.isDigit(finance.quarter[0])) {
                            quarter = finance.quarter.toInt()
                            if (quarter > 4) {
                                quarter -= 4
                            }
                        }
                        // The record date is split by division and remainder by 100: 202403 gives
                        // year 2024 and month 3.
                        val dateYear = "${(finance.date / 100)}년 ${quarter}분기"
                        val dateMonth = "${(finance.date % 100)}월"

                        val row = RowOptions()
                        row.title = "기간"
                        row.value = dateYear.trim()
                        row.color = this.fontColor
                        val size = DChartUtil.getTextSize(valueString, this.fontSize)
                        row.height = size.height() + textBottomMargin
                        this.rowDataArray.add(row)

                        val row2 = RowOptions()
                        row2.title = "발표월"
                        row2.value = dateMonth.trim()
                        row2.color = this.fontColor
                        val size2 = DChartUtil.getTextSize(valueString, this.fontSize)
                        row2.height = size2.height() + textBottomMargin
                        this.rowDataArray.add(row2)
                    }

                    // The outer row, created before the period rows, is appended after them, so
                    // the period rows appear above the value.
                    row.title = title.trim()
                    row.value = valueString.trim()
                    row.color = this.fontColor
                    val size = DChartUtil.getTextSize(valueString, this.fontSize)

                    row.height = size.height() + textBottomMargin
                }

                this.rowDataArray.add(row)
            }
        }
    }

    /**
     * Inserts a spacer of frameTopPadding at the front and one of frameBottomPadding at the end.
     * It neither clears nor checks for earlier spacers, so it belongs after a single rebuild;
     * calling it twice adds two more. Call it before resetLayout so the spacers count toward the
     * height.
     */
    fun updateMarginRowData() {
        val top = RowOptions()
        top.height = frameTopPadding
        this.rowDataArray.add(0, top)

        val bottom = RowOptions()
        bottom.height = frameBottomPadding
        this.rowDataArray.add(bottom)
    }

    /**
     * Rebuilds the list as the news text for the bar at dataIndex. The list is cleared first, so a
     * missing graph, series, bar or market data leaves the tooltip empty.
     */
    fun updateNewsRowData() {
        this.rowDataArray.clear()
        val graph = this.targetGraph ?: return
        val chartData = this.getChartData() ?: return
        if (chartData.size <= this.dataIndex) return

        val data = chartData[this.dataIndex]
        val targetDataCode = graph.getDataCode()
        // The market data name is the graph's extIndex followed by "_0".
        val dataName = graph.config.extIndex + "_0"
        val indicatorData = this.chartView.getMarketData(targetDataCode, dataName) ?: return

        // get news content
        val newsArray = ArrayList<String>()

        // Only the first news entry whose date equals the bar's date is used; its title is split
        // into lines.
        for (newsInfo in indicatorData) {
            if (newsInfo.date != data.date) {
                continue
            }

            newsInfo.title.split("\n").forEach {
                newsArray.add(it.trim())
            }

            break
        }

        // news content to row data
        val availableTextWidth = chartView.tooltipViewWidth - horizontalPadding * 2
        // Lines are added in reverse order, so the last line of the news title ends up at the top.
        // Each line becomes one row via addTextRow and is cut without a suffix when too wide.
        newsArray.reversed().forEach { text ->
            addTextRow(text, "", FontType.NORMAL, this.fontColor, availableTextWidth, this.textBottomMargin)
        }
    }

    /**
     * Builds the main price tooltip. It can start with a profit-rate and account-count pair. Then
     * each graph of type 0 or 1 adds optional signal blocks and open, high, low, close, volume and
     * value rows with changes from the previous bar. Finally each graph with tooltip data whose
     * type is not 0 adds a titled group of indicator values. Price figures are rounded down;
     * indicator values are rounded half-up.
     */
    fun updateRowData() {
        val block = this.targetBlock ?: return
        val chartView = this.chartView

        // With showTooltipAlwaysShowOverlay the rows come from the chart view's chartBlock, or
        // from the target block when that is null; otherwise from the target block.
        val showAlwaysOverlayBlock = when (chartView.config.showTooltipAlwaysShowOverlay) {
            true -> chartView.chartBlock ?: block
            else -> block
        }

        this.rowDataArray.clear()

        // 수익률 / 계좌수
        if (this.targetGraph is DStockProfitRateComparisonGraph) {
            val graph = targetGraph as DStockProfitRateComparisonGraph

            // Profit-rate rows come from the extra data named by the graph's dataType. Missing
            // data or a bar past its end returns from the whole method, leaving the list cleared.
            val targetDataCode = graph.config.dataCode
            val extraDataList = graph.config.dataType
            val extraData = chartView.getDataManager().getExtraData(targetDataCode, extraDataList) ?: return
            if (extraData.size <= this.dataIndex) {
                return
            }

            // The first two extra-data fields are joined as text to form the rate string.
            val rcuRate = extraData[this.dataIndex].value1 + extraData[this.dataIndex].value2
            val size = DChartUtil.getTextSize(rcuRate, this.fontSize)

            val row = RowOptions()
            row.title = "수익률"
            row.value = rcuRate
            row.color = this.fontColor
            row.height = size.height() + textBottomMargin
            this.rowDataArray.add(row)

            val rcuCountString = extraData[this.dataIndex].value3

            // An unparseable account count is shown as 0, formatted with no decimals.
            val rcuCount = rcuCountString.toDoubleOrNull() ?: 0.0
            var rcuValueString = DChartUtil.getFormattedIndicatorValue(rcuCount, 0, false)

            val row2 = RowOptions()
            row2.title = "계좌수"
            row2.value = rcuValueString
            row2.color = this.fontColor
            // The second row reuses the height measured for the rate string.
            row2.height = size.height() + textBottomMargin
            this.rowDataArray.add(row2)
        }

        var isFirstRow = true

        showAlwaysOverlayBlock.graphs.forEach { graph ->
            if (graph.config.graphType != 0 &&
                graph.config.graphType != 1) {
                return@forEach
            }

            // The chart series and the signal lookups use the target graph's code, while number
            // steps and decimals come from this graph's own code.
            val targetDataCode = this.getDataCode()
            val graphDataCode = graph.getDataCode()
            val codeData = chartView.codeDataMap.get(graphDataCode)

            // Any graph of type 0 or 1 that reaches this point marks the first group as taken, so
            // every indicator group added below gets a leading spacer.
            if (isFirstRow) {
                isFirstRow = false
            }

            val numStepType = chartView.getNumStepType(graphDataCode)
            val decimalPoint = chartView.getDecimalPoint(graphDataCode)
            val chartData = this.getChartData() ?: return@forEach
            if (chartData.size <= this.dataIndex) {
                return@forEach
            }

            val data = chartData[this.dataIndex]

            // For each configured signal kind, a price and an amount are read from the indicator
            // series named after that kind; getOrNull turns a missing series or an out-of-range
            // bar into NaN.
            if (chartView.config.showKatchSignal) {
                val kindList = chartView.config.katchSignalTypes
                var hasKatchSignalData = false
                var katchPriceList: ArrayList<Double> = ArrayList<Double>()
                var katchAmountList: ArrayList<Double> = ArrayList<Double>()

                kindList.forEach { kind ->
                    val dataName = "KatchPrice" + kind
                    val dataValue = chartView.getIndicatorData(targetDataCode, dataName)?.getOrNull(this.dataIndex)
                        ?: Double.NaN
                    katchPriceList.add(dataValue)

                    val secondDataName = "KatchAmount" + kind
                    val secondDataValue = chartView.getIndicatorData(targetDataCode, secondDataName)?.getOrNull(this.dataIndex)
                        ?: Double.NaN
                    katchAmountList.add(secondDataValue)
                }

                // Kinds lacking either number are skipped. Each remaining kind adds four rows: a
                // header taken from katchSignalTexts at the same position as in katchSignalTypes,
                // a price row rounded down, an amount row with no decimals, and a groupTopMargin
                // spacer.
                for (i in katchPriceList.indices) {
                    val kindPrice = katchPriceList[i]
                    val kindAmount = katchAmountList[i]
                    if (kindPrice.isNaN() || kindAmount.isNaN()) {
                        continue
                    }

                    val headerText = chartView.config.katchSignalTexts[i]

                    // "캐치 신호" 표시
                    var row = RowOptions()
                    row.title = headerText.trim()
                    row.height = DChartUtil.getTextSize(headerText, fontSize).height() + textBottomMargin
                    row.fontType = FontType.MEDIUM
                    rowDataArray.add(row)

                    // "가격" 표시
                    row = RowOptions()
                    row.title = "가격"
                    row.value = DChartUtil.getFormattedPrice(kindPrice, numStepType, decimalPoint, roundingMode = RoundingMode.DOWN)
                    row.color = this.fontColor
                    row.height = DChartUtil.getTextSize(row.title, fontSize).height() + textBottomMargin
                    rowDataArray.add(row)

                    // "수량" 표시
                    row = RowOptions()
                    row.title = "수량"
                    row.value = DChartUtil.getFormattedIndicatorValue(kindAmount, 0, false)
                    row.color = this.fontColor
                    row.height = DChartUtil.getTextSize(row.title, fontSize).height() + textBottomMargin
                    rowDataArray.add(row)

                    // 뒤의 여백
                    row = RowOptions()
                    row.height = groupTopMargin
                    rowDataArray.add(row)

                    hasKatchSignalData = true
                }

                // If any signal was listed, a medium-weight header separates the signals from the
                // price rows that follow.
                if (hasKatchSignalData) {
                    // "가격정보" 표시
                    val row = RowOptions()
                    row.title = "가격정보"
                    row.height = DChartUtil.getTextSize(row.title, fontSize).height() + textBottomMargin
                    row.fontType = FontType.MEDIUM
                    rowDataArray.add(row)
                }
            }

            // OHLC prices are rounded down using this graph's step type and decimal point.
            var openPrice = DChartUtil.getFormattedPrice(data.openPrice, numStepType, decimalPoint, RoundingMode.DOWN)
            var highPrice = DChartUtil.getFormattedPrice(data.highPrice, numStepType, decimalPoint, RoundingMode.DOWN)
            var lowPrice = DChartUtil.getFormattedPrice(data.lowPrice, numStepType, decimalPoint, RoundingMode.DOWN)
            var closePrice = DChartUtil.getFormattedPrice(data.closePrice, numStepType, decimalPoint, RoundingMode.DOWN)

            var openPricePercent = ""
            var highPricePercent = ""
            var lowPricePercent = ""
            var closePricePercent = ""

            // All four percent changes are measured against the price the chart view reports for
            // the previous bar; without one every percent stays blank.
            val beforePrice = chartView.getLatestPrice(targetDataCode, this.dataIndex - 1)
            if (beforePrice != null) {
                val doubleValue = beforePrice.toDouble()

                val beforeCloseValue = DChartUtil.getPercent(
                    price = data.openPrice,
                    zeroPrice = doubleValue
                )

                openPricePercent = DChartUtil.getFormattedPercent(beforeCloseValue)

                highPricePercent = DChartUtil.getFormattedPercent(DChartUtil.getPercent(
                    price = data.highPrice,
                    zeroPrice = doubleValue
                ))

                lowPricePercent = DChartUtil.getFormattedPercent(DChartUtil.getPercent(
                    price = data.lowPrice,
                    zeroPrice = doubleValue
                ))

                closePricePercent = DChartUtil.getFormattedPercent(DChartUtil.getPercent(
                    price = data.closePrice,
                    zeroPrice = doubleValue
                ))
            }

            // A non-finite price blanks both its value and its percent, leaving a labelled but
            // empty row.
            if (data.openPrice.isInfinite() || data.openPrice.isNaN()) {
                openPrice = ""
                openPricePercent = ""
            }
            if (data.highPrice.isInfinite() || data.highPrice.isNaN()) {
                highPrice = ""
                highPricePercent = ""
            }
            if (data.lowPrice.isInfinite() || data.lowPrice.isNaN()) {
                lowPrice = ""
                lowPricePercent = ""
            }
            if (data.closePrice.isInfinite() || data.closePrice.isNaN()) {
                closePrice = ""
                closePricePercent = ""
            }

            // These heights are measured on the label text, so they do not depend on the value.
            var row = RowOptions()
            row.title = DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.OPEN_PRICE)
            row.value = openPrice
            row.percent = openPricePercent
            row.color = this.fontColor
            row.height = DChartUtil.getTextSize(row.title, fontSize).height() + textBottomMargin
            this.rowDataArray.add(row)

            row = RowOptions()
            row.title = DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.HIGH_PRICE)
            row.value = highPrice
            row.percent = highPricePercent
            row.color = this.fontColor
            row.height = DChartUtil.getTextSize(row.title, fontSize).height() + textBottomMargin
            this.rowDataArray.add(row)

            row = RowOptions()
            row.title = DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.LOW_PRICE)
            row.value = lowPrice
            row.percent = lowPricePercent
            row.color = this.fontColor
            row.height = DChartUtil.getTextSize(row.title, fontSize).height() + textBottomMargin
            this.rowDataArray.add(row)

            row = RowOptions()
            row.title = DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.CLOSE_PRICE)
            row.value = closePrice
            row.percent = closePricePercent
            row.color = this.fontColor
            row.height = DChartUtil.getTextSize(row.title, fontSize).height() + textBottomMargin
            this.rowDataArray.add(row)

            // Volume and traded-value rows appear only when the code data says the series carries
            // them; their change comes from getTradingVolumePercent against the chart view's
            // figure for the previous bar.
            if (codeData?.isContainTradingVolume == true) {
                var volume = DChartUtil.getFormattedIndicatorValue(data.volume, 0, false)

                var volumePercent = ""

                val beforeVolume = chartView.getLatestVolume(targetDataCode, this.dataIndex - 1)
                if (beforeVolume != null) {
                    val doubleValue = beforeVolume.toDouble()
                    volumePercent = DChartUtil.getFormattedPercent(DChartUtil.getTradingVolumePercent(
                        currentValue = data.volume,
                        previousValue = doubleValue
                    ))
                }

                if (data.volume.isInfinite() || data.volume.isNaN()) {
                    volume = ""
                    volumePercent = ""
                }

                row = RowOptions()
                row.title = DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.TRADING_VOLUME)
                row.value = volume
                row.percent = volumePercent
                row.color = this.fontColor
                row.height = DChartUtil.getTextSize(volumePercent, fontSize).height() + textBottomMargin
                this.rowDataArray.add(row)
            }

            if (codeData?.isContainTradingValue == true) {
                var value = DChartUtil.getFormattedIndicatorValue(data.value, 0, false)
                var valuePercent = ""

                val beforeValue = chartView.getLatestValue(targetDataCode, this.dataIndex - 1)
                if (beforeValue != null) {
                    val doubleValue = beforeValue.toDouble()
                    valuePercent = DChartUtil.getFormattedPercent(DChartUtil.getTradingVolumePercent(
                        currentValue = data.value,
                        previousValue = doubleValue
                    ))
                }

                if (data.value.isInfinite() || data.value.isNaN()) {
                    value = ""
                    valuePercent = ""
                }

                row = RowOptions()
                row.title = DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.TRADING_VALUE)
                row.value = value
                row.percent = valuePercent
                row.color = this.fontColor
                row.height = DChartUtil.getTextSize(value, fontSize).height() + textBottomMargin
                this.rowDataArray.add(row)
            }

            // The LC/HC line is added only for type 0 graphs with a non-zero min and max. It gives
            // the close's distance from the graph's minimum and maximum in percent: close 110, min
            // 100 and max 120 give LC 10 and HC about -8.33.
            if (graph.config.graphType != 1) {
                if (graph.minValue != 0.0 && graph.maxValue != 0.0) {
                    val lc = ((data.closePrice / graph.minValue) - 1.0) * 100
                    val hc = ((data.closePrice / graph.maxValue) - 1.0) * 100

                    if (!hc.isNaN() && !lc.isInfinite()) {
                        val text = "LC(${DChartUtil.getFormattedPercent(lc)}%), HC(${DChartUtil.getFormattedPercent(hc)
                        }%)"

                        var row = RowOptions()
                        row.rowType = RowType.TEXT
                        row.title = text
                        row.height = DChartUtil.getTextSize(text, fontSize).height() + textBottomMargin
                        this.rowDataArray.add(row)
                    }
                }
            }
        }

        // Indicator groups are skipped when the target graph has type 1. While the chart has a
        // pressed location, they are also skipped when that point lies outside the block that
        // supplies the rows.
        if (this.targetGraph?.config?.graphType != 1) {
            if (this.chartView.chartInnerView?.pressedLocation != null) {
                val point = this.chartView.chartInnerView?.pressedLocation ?: return

                if (!showAlwaysOverlayBlock.rect.contains(point.x, point.y)) {
                    return
                }
            }

            // This code is the target graph's own, without the Heikin-Ashi substitution, while
            // chartData still comes from getChartData().
            val targetDataCode = this.targetGraph?.getDataCode() ?: return
            val numStepType = this.chartView.getNumStepType(targetDataCode)
            val chartData = this.getChartData() ?: return
            if (chartData.size <= this.dataIndex) {
                return
            }

            val data = chartData[this.dataIndex]

            for (i in showAlwaysOverlayBlock.graphs.indices) {
                val graph = showAlwaysOverlayBlock.graphs[i]

                // Only graphs with tooltip data enabled and a type other than 0 get a group.
                if (!(graph.config.showTooltipData) ||
                    graph.config.graphType == 0
                ) {
                    continue
                }

                val graphName = graph.title

                if (isFirstRow) {
                    isFirstRow = false
                } else {
                    val row = RowOptions()
                    row.height = groupTopMargin
                    this.rowDataArray.add(row)
                }

                // 그래프 타이틀
                var row = RowOptions()
                // Each group opens with the graph's title as a medium-weight TEXT row.
                row.rowType = RowType.TEXT
                row.title = graphName.trim()
                row.height = DChartUtil.getTextSize(graphName, fontSize).height() + textBottomMargin
                row.fontType = FontType.MEDIUM
                rowDataArray.add(row)

                // Tooltip 항목명
                if (graph.config.graphType == 3 || graph.config.graphType == 4) {
                    // For these two types, each draw title gives one entry. The entry is skipped
                    // when its series is missing, too short or non-finite at the bar, or when the
                    // graph has no draws.
                    for (n in graph.drawTitles.indices) {
                        val gname = graph.getDataNameByIndex(n)
                        val indicatorData = this.chartView.getIndicatorData(targetDataCode, gname)
                        if (indicatorData == null || indicatorData.size <= this.dataIndex || graph.getDraws().isEmpty()) {
                            continue
                        }

                        val dataIndex = if (this.dataIndex >= 0 && indicatorData.size > this.dataIndex) {
                            this.dataIndex
                        } else {
                            -1
                        }

                        val yp = if (dataIndex < 0) {
                            Double.NaN
                        } else {
                            indicatorData[dataIndex]
                        }

                        if (yp.isInfinite() || yp.isNaN()) {
                            continue
                        }

                        // Type 3 shows the bar's close when the series value is positive and 0
                        // otherwise, as a title-only row.
                        if (graph.config.graphType == 3) {
                            val rollOverString = DChartUtil.getFormattedPrice(
                                number = if (yp > 0.0) data.closePrice else 0.0,
                                numStepType = numStepType,
                                decimalPoint = DChartUtil.getGraphDecimalPoint(chartView, graph),
                                roundingMode = RoundingMode.HALF_UP
                            )

                            row = RowOptions()
                            row.title = rollOverString.trim()
                            row.color = this.fontColor
                            row.height = DChartUtil.getTextSize(rollOverString, fontSize).height() + textBottomMargin
                            this.rowDataArray.add(row)
                        }

                        if (graph.config.graphType == 4) {
                            val valueString = DChartUtil.getFormattedPrice(
                                number = yp,
                                numStepType = numStepType,
                                decimalPoint = DChartUtil.getGraphDecimalPoint(chartView, graph),
                                roundingMode = RoundingMode.HALF_UP
                            )
                            // Type 4 labels the first series with the bull text and every later
                            // one with the bear text, followed by the series value.
                            val descriptionString = if (n > 0) {
                                DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.BEAR_PATTERN)
                            } else {
                                DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.BULL_PATTERN)
                            }

                            row = RowOptions()
                            row.title = descriptionString
                            row.value = valueString.trim()
                            row.color = this.fontColor
                            val size = DChartUtil.getTextSize(valueString, this.fontSize)

                            row.height = size.height() + textBottomMargin
                            this.rowDataArray.add(row)
                        }
                    }
                } else {
                    // Other graph types list each draw line with its value and its percent
                    // relative to the bar's close.
                    for (i2 in graph.drawTitles.indices) {
                        // cross draws and hidden draws are not listed
                        if ((graph.getDraws().size > i2 && graph.getDraws()[i2] is DCrossDraw) ||
                            (graph.config.drawVisibles.size > i2 && !graph.config.drawVisibles[i2])
                        ) {
                            continue
                        }

                        var expressionName = ""
                        // For these two graph names, the label is the expression with the price
                        // and average-type placeholders removed and the graph's variable values
                        // substituted. Other graphs strip all placeholders and fall back to the
                        // draw title and variable value, as in updateFinanceRowData.
                        if (graph.config.graphName == "가격 이동평균" ||
                            graph.config.graphName == "거래량"
                        ) {
                            if (graph.expressionNames.size > i2) {
                                val expression = graph.expressionNames[i2]
                                val editedExpression = expression
                                    .replace("%가격%", "")
                                    .replace("%이평종류%", "")

                                expressionName = DChartUtil.putVariablesIntoExpression(editedExpression, graph.variableNames, graph.config.variableValues, true)
                                expressionName = expressionName.trim()
                            }
                        } else {
                            expressionName = if (graph.expressionNames.size > i2) {
                                val expression = graph.expressionNames[i2]
                                val removedCommaExpression = expression.replace("%(,)%".toRegex(), "")
                                val removedTitleExpression = removedCommaExpression.replace("""%(.*?)%""".toRegex(), "")

                                removedTitleExpression.trim()
                            } else {
                                ""
                            }

                            if (expressionName.isEmpty() && graph.drawTitles.size > i2) {
                                expressionName = graph.drawTitles[i2]
                            }
                            if (expressionName.isEmpty() && graph.config.variableValues.size > i2) {
                                expressionName = graph.config.variableValues[i2]
                            }
                        }

                        // Lines without any label are not listed.
                        if (expressionName.isEmpty()) {
                            continue
                        }

                        var gname = graph.getDataNameByIndex(i2)
                        // A finance band graph maps the draw index to its band data index before
                        // choosing the series name.
                        if (graph is DFinanceBandGraph) {
                            val bandGraph = graph as DFinanceBandGraph
                            val bandDataIndex = bandGraph.getBandDataIndex(i2)
                            gname = bandGraph.getDataNameByIndex(bandDataIndex)
                        }

                        val indicatorData = this.chartView.getIndicatorData(targetDataCode, gname)
                        if (indicatorData == null || graph.getDraws().isEmpty()) {
                            continue
                        }

                        // For a one-tick chart the index is clamped to the last value of the
                        // series: bar 120 on a 118-value series reads index 117. Other periods
                        // leave an out-of-range index, which becomes NaN below.
                        var dataIndex = this.dataIndex
                        if (this.chartView.getPeriodType() === PeriodType.PERIOD_TICK &&
                            this.chartView.getPeriodVal() == 1) {
                            dataIndex = min(dataIndex, indicatorData.size - 1)
                        }

                        val yp = if (dataIndex < 0 || indicatorData.size <= dataIndex) {
                            Double.NaN
                        } else {
                            indicatorData[dataIndex]
                        }

                        // A missing value still lists the line, with its label only.
                        if (yp.isInfinite() || yp.isNaN()) {
                            row = RowOptions()
                            row.title = expressionName.trim()
                            row.height = DChartUtil.getTextSize(expressionName, fontSize).height() + textBottomMargin
                            rowDataArray.add(row)
                            continue
                        }

                        val valueString = DChartUtil.getFormattedPrice(
                            number = yp,
                            numStepType = numStepType,
                            decimalPoint = DChartUtil.getGraphDecimalPoint(this.chartView, graph),
                            roundingMode = RoundingMode.HALF_UP
                        )

                        // Percent of the indicator value relative to the bar's close, via
                        // getPercent.
                        val percent = DChartUtil.getPercent(yp, data.closePrice)
                        val percentString = DChartUtil.getFormattedPercent(percent)

                        row = RowOptions()
                        row.title = expressionName.trim()
                        row.value = valueString.trim()
                        row.percent = percentString.trim()
                        row.color = this.fontColor
                        val size = DChartUtil.getTextSize(valueString, this.fontSize)

                        row.height = size.height() + textBottomMargin
                        rowDataArray.add(row)
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the list as price rows for every shown block, in the chart view's order, appended
     * one block after another with no spacer between blocks.
     */
    fun updateShownBlockPriceRowData() {
        this.rowDataArray.clear()

        this.chartView.shownBlocks.forEach { block ->
            this.updateRowDataInBlock(block)
        }
    }

    /**
     * Rebuilds the list for the trade record at tradingDataIndex. It adds price and quantity rows,
     * plus profit and rate for the non-"1" kind, then a divider, a memo heading, and either a
     * placeholder or up to four wrapped memo lines. If the record cannot be read, the tooltip view
     * is hidden through the chart's inner view and the list stays empty.
     */
    fun updateTradingHistoryRowData() {
        this.rowDataArray.clear()

        val dataCode = this.chartView.dataCode
        // Trade records come from the extra data "TradingHistory" for the chart view's own
        // dataCode, not the target graph's.
        val extraData = this.chartView.getDataManager().getExtraData(dataCode, "TradingHistory") ?: run {
            this.chartView.chartInnerView?.hideTooltipView()
            return
        }

        if (extraData.size <= this.tradingDataIndex) {
            this.chartView.chartInnerView?.hideTooltipView()
            return
        }

        var title: String
        var content: String
        var amount: String
        var price: String
        var profit: String
        var profitRate: String

        // value1 "1" selects the buy layout; any other value, including an empty one, selects the
        // sell layout.
        when (extraData[this.tradingDataIndex].value1) {
            "1" -> {
                // Column1Data : value1 1-매수평균가/2-매도평균가
                // Column2Data : 매수평균가, 매도평균가
                // Column3Data : 매수수량, 매도수량
                // Column4Data : 매도 수익금
                // Column5Data : 매도 수익률

                // 매수평균가
                price = extraData[this.tradingDataIndex].value2.toDoubleOrNull()?.let{
                    // Formatted as a whole number with the "원" unit; a value that does not parse
                    // as a number drops the row entirely.
                    DChartUtil.getFormattedIndicatorValue(it, 0, false) + "원"
                } ?: ""
                if (price.isNotEmpty()) {
                    title = "매수평균가"
                    content = price

                    val row = RowOptions()
                    row.rowType = RowType.TRADING_HISTORY_NORMAL
                    row.title = title
                    row.value = content
                    row.color = this.fontColor
                    row.height = DChartUtil.getTextSize(title, this.fontSize).height() + textBottomMargin
                    this.rowDataArray.add(row)
                }

                // 매수수량
                amount = extraData[this.tradingDataIndex].value3.toDoubleOrNull()?.let {
                    DChartUtil.getFormattedIndicatorValue(it, 0, false) + "주"
                } ?: ""
                if (amount.isNotEmpty()) {
                    title = "매수수량"
                    content = amount

                    val row = RowOptions()
                    row.rowType = RowType.TRADING_HISTORY_NORMAL
                    row.title = title
                    row.value = content
                    row.color = this.fontColor
                    row.height = DChartUtil.getTextSize(title, this.fontSize).height() + textBottomMargin
                    this.rowDataArray.add(row)
                }
            }
            else -> {
                // 매도평균가
                price = extraData[this.tradingDataIndex].value2.toDoubleOrNull()?.let {
                    DChartUtil.getFormattedIndicatorValue(it, 0, false) + "원"
                } ?: ""
                if (price.isNotEmpty()) {
                    title = "매도평균가"
                    content = price
                    profit = ""

                    val row = RowOptions()
                    row.rowType = RowType.TRADING_HISTORY_NORMAL
                    row.title = title
                    row.value = content
                    row.percent = profit
                    row.color = this.fontColor
                    row.height = DChartUtil.getTextSize(title, this.fontSize).height() + textBottomMargin
                    this.rowDataArray.add(row)
                }

                // 매도수량
                amount = extraData[this.tradingDataIndex].value3.toDoubleOrNull()?.let {
                    DChartUtil.getFormattedIndicatorValue(it, 0, false) + "주"
                } ?: ""
                if (amount.isNotEmpty()) {
                    title = "매도수량"
                    content = amount
                    profit = ""

                    val row = RowOptions()
                    row.rowType = RowType.TRADING_HISTORY_NORMAL
                    row.title = title
                    row.value = content
                    row.percent = profit
                    row.color = this.fontColor
                    row.height = DChartUtil.getTextSize(title, this.fontSize).height() + textBottomMargin
                    this.rowDataArray.add(row)
                }

                // 매도수익금
                profit = extraData[this.tradingDataIndex].value4.toDoubleOrNull()?.let {
                    DChartUtil.getFormattedIndicatorValue(it, 0, false) + "원"
                } ?: ""
                if (profit.isNotEmpty()) {
                    title = "매도수익금"
                    content = profit
                    profitRate = ""

                    val row = RowOptions()
                    row.rowType = RowType.TRADING_HISTORY_NORMAL
                    row.title = title
                    row.value = content
                    row.percent = profitRate
                    row.color = this.fontColor
                    row.height = DChartUtil.getTextSize(title, this.fontSize).height() + textBottomMargin
                    this.rowDataArray.add(row)
                }

                // 매도수익률
                profitRate = extraData[this.tradingDataIndex].value5.toDoubleOrNull()?.let {
                    // The rate keeps the percent formatter's digits and gains a trailing "%".
                    DChartUtil.getFormattedPercent(it) + "%"
                } ?: ""
                if (profitRate.isNotEmpty()) {
                    title = "매도수익률"
                    content = profitRate
                    profitRate = ""

                    val row = RowOptions()
                    row.rowType = RowType.TRADING_HISTORY_NORMAL
                    row.title = title
                    row.value = content
                    row.percent = profitRate
                    row.color = this.fontColor
                    row.height = DChartUtil.getTextSize(title, this.fontSize).height() + textBottomMargin
                    this.rowDataArray.add(row)
                }
            }
        }


        // The divider row's height is the measured height of an empty string plus the margin; draw
        // places the line at its middle.
        title = ""
        var row = RowOptions()
        row.rowType = RowType.DIVIDER
        row.color = dividerColor
        row.height = DChartUtil.getTextSize(title, this.fontSize).height() + textBottomMargin
        this.rowDataArray.add(row)

        // The memo heading is a NORMAL row with an empty value, so it goes through the default
        // title/value painter.
        title = "메모내용"
        content = extraData[this.tradingDataIndex].text1
        row = RowOptions()
        row.title = title
        row.color = tradingHistoryValueColor
        row.height = DChartUtil.getTextSize(title, this.fontSize).height() + textBottomMargin
        this.rowDataArray.add(row)

        // With no memo, a spacer one text line high comes before the centred placeholder.
        if (content.isEmpty()) {
            row = RowOptions()
            row.height = DChartUtil.getTextSize(" ", fontSize).height()
            this.rowDataArray.add(row)

            title = "작성메모 없음"

            val row = RowOptions()
            row.rowType = RowType.TRADING_HISTORY_MEMO_EMPTY
            row.title = title
            row.color = this.fontColor
            row.fontType = FontType.MEDIUM
            row.height = DChartUtil.getTextSize(title, this.fontSize).height() + textBottomMargin
            this.rowDataArray.add(row)
        } else {
            // Wraps the memo to the tooltip width less both paddings, into at most
            // tradingHistoryMemoMaxRowCount rows.
            val availableTextWidth = chartView.tooltipViewWidth - horizontalPadding * 2
            val fontType = FontType.MEDIUM

            var text = ""
            var textRowCount = 0

            for((i, ch) in content.withIndex()) {
                // Whitespace left at the start of a line is dropped, so wrapped lines do not begin
                // with a space.
                if (text.trim().isEmpty()) {
                    text = text.trim()
                }

                text += ch

                val textSize = DChartUtil.getTextSize(text, fontType, fontSize)
                // Unlike addTextRow, the character that reaches the width stays on the emitted
                // row, and these rows get no bottom margin.
                if (textSize.width() >= availableTextWidth) {
                    val row = RowOptions()
                    row.rowType = RowType.TEXT
                    row.title = text
                    row.color = tradingHistoryValueColor
                    row.fontType = fontType
                    row.height = textSize.height()
                    this.rowDataArray.add(row)

                    textRowCount ++
                    text = ""

                    // After three full rows, the rest of the memo from the next character on
                    // becomes the final candidate. With a maximum of 4, rows one to three are
                    // filled character by character and everything after them goes to addTextRow.
                    if (textRowCount == tradingHistoryMemoMaxRowCount - 1) {
                        text = content.substring(i + 1)
                        break
                    }
                }
            }

            // The final line goes through addTextRow with "...". If it is too wide together with
            // the suffix, it is cut and ends in "..."; otherwise it is shown whole. A memo that
            // ended before three rows also passes its last partial line through here.
            if (text.isNotEmpty()) {
                this.addTextRow(text, "...", fontType, tradingHistoryValueColor, availableTextWidth, 0f)
            }
        }
    }
}
