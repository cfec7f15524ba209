/*
 * Draws a chart tooltip box with a date line at the top, a scrollable body of rows held by
 * DTooltipInnerView, a close X and, for trading-history entries, a button at the bottom. Callers
 * set dataIndex, targetBlock, targetGraph or tradingDataIndex, and these setters raise
 * chartView.needsUpdateRowData. draw then calls updateRowData, which rebuilds the inner rows only
 * when that flag is set and then clears it. resetLayout sizes the box from the inner view, places
 * it next to the pressed point and clamps its height to the chart, which turns scrolling on. The
 * button rects computed while drawing are kept in fields so that onTouchEvent can hit-test them.
 */
package com.obvatro.heromts.chart.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.widget.RelativeLayout

import com.obvatro.heromts.chart.DChartInnerView
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.R
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.data.DChartDataManager
import com.obvatro.heromts.chart.graph.DGraph
import com.obvatro.heromts.chart.graph.type.extra.DStockProfitRateComparisonGraph
import com.obvatro.heromts.chart.graph.type.market.DFinanceGraph
import com.obvatro.heromts.chart.util.DChartGlobalImage
import com.obvatro.heromts.chart.util.DChartUtil

/**
 * The children form the chain this -> scrollView -> wrapper RelativeLayout -> tooltipInnerView,
 * and this view draws the date and buttons over them.
 */
@SuppressLint("ViewConstructor")
class DTooltipView(context: Context?, chartView: DMTSChartView, chartInnerView: DChartInnerView) :
    RelativeLayout(context) {
    /**
     * This setter can raise the shared dirty flag but never lowers it. It becomes true when the
     * new index differs from the one the inner view last received, and only updateRowData clears
     * it. The initializer value 0 does not go through this setter.
     */
    var dataIndex: Int = 0
        set(value) {
            if (!this.chartView.needsUpdateRowData) {
                this.chartView.needsUpdateRowData = this.tooltipInnerView.dataIndex != value
            }

            field = value
            this.tooltipInnerView.dataIndex = value
        }

    /**
     * Follows the same dirty-flag rule as dataIndex, compared against the previous block, so
     * assigning the same block leaves the flag as it was.
     */
    var targetBlock: DBlock? = null
        set(value) {
            if (!this.chartView.needsUpdateRowData) {
                this.chartView.needsUpdateRowData = field != value
            }

            field = value
        }
    /**
     * Changing this does not raise the dirty flag. For a DFinanceGraph, draw reads the date from
     * indicator data, and resetLayout shrinks the date area for DStockProfitRateComparisonGraph.
     */
    var targetGraph: DGraph? = null
    var chartView: DMTSChartView
    var chartInnerView: DChartInnerView
    /**
     * Box bounds in local coordinates, set by resetLayout. bottom holds the clamped height, so the
     * X and the trading button follow the visible edge.
     */
    var rect: RectF = RectF()
    /**
     * These initial sizes are overwritten by applyDensity during init.
     */
    private var boxTopMargin = DChartUtil.applyDensity(10f)
    private var boxHorizontalMargin = DChartUtil.applyDensity(5f)
    private var dateAreaHeight = DChartUtil.applyDensity(30f)
    private var dateAreaBottomMargin = DChartUtil.applyDensity(1f)
    private var dateHorizontalPadding = DChartUtil.applyDensity(5f)
    /**
     * Hit area of the close X. It is rebuilt on each draw that shows the X and is read by
     * onTouchEvent on ACTION_DOWN.
     */
    var buttonTouchRect: RectF = RectF()
    private var buttonColor: Int = Color.BLACK
    private var buttonSize = DChartUtil.applyDensity(10f)
    private var buttonWidth = DChartUtil.applyDensity(1.5f)
    private var buttonHorizontalPadding = DChartUtil.applyDensity(7.5f)
    private var buttonVerticalPadding = DChartUtil.applyDensity(2.5f)
    /**
     * The setter forwards to tooltipInnerView, so applyDensity, which assigns this property, can
     * only run once tooltipInnerView exists.
     */
    var fontSize = DChartUtil.applyDensity(12f)
        set(value) {
            field = value
            this.tooltipInnerView.fontSize = field
        }
    var fontColor = "#000000"
        set(value) {
            field = value
            this.tooltipInnerView.fontColor = field
        }
    var tooltipInnerView: DTooltipInnerView
    /**
     * Extra height reserved below the rows while tradingDataIndex is 0 or more; the trading button
     * is drawn inside it.
     */
    private val tradingButtonAreaHeight = DChartUtil.applyDensity(30f)

    var tradingButtonTouchRect: RectF = RectF()
    /**
     * -1 means no trading entry. Every assignment marks the rows dirty, even one that repeats the
     * same value. A value of 0 or more selects the trading layout, colors and button.
     */
    var tradingDataIndex: Int = -1
        set(value) {
            field = value
            this.tooltipInnerView.tradingDataIndex = value
            this.chartView.needsUpdateRowData = true
        }
    var scrollView: DTooltipScrollView

    init {
        // ViewGroups have willNotDraw set by default, and clearing it keeps this view's own
        // drawing enabled for the draw override.
        this.setWillNotDraw(false)

        this.chartView = chartView
        this.chartInnerView = chartInnerView
        this.setBackgroundResource(R.drawable.tooltipview_background)
        // Created before applyDensity runs, because the fontSize setter reached from there writes
        // into this view.
        this.tooltipInnerView = DTooltipInnerView(context, chartView)

        this.applyDensity()

        val innerView = RelativeLayout(context)
        val innerLayoutParams = LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )

        // ScrollView takes a single child, so the inner view sits in a WRAP_CONTENT RelativeLayout
        // that can grow taller than the scroll view.
        innerView.setLayoutParams(innerLayoutParams)
        innerView.addView(this.tooltipInnerView)
        this.scrollView = DTooltipScrollView(context)
        this.scrollView.setClickable(false)
        this.scrollView.setFocusable(false)
        // Scroll bars are hidden; whether scrolling works at all depends on isScrollable, which
        // resetLayout sets.
        this.scrollView.setVerticalScrollBarEnabled(false)
        this.scrollView.setHorizontalScrollBarEnabled(false)
        this.scrollView.addView(innerView)
        this.addView(this.scrollView)
    }

    /**
     * Recomputes every pixel size from the display density; for example, density 2 gives
     * boxTopMargin 20 and buttonSize 20. dateHorizontalPadding reuses boxHorizontalMargin,
     * buttonSize reuses boxTopMargin, and assigning fontSize also resizes the inner view's text.
     */
    fun applyDensity() {
        val density = DChartUtil.getDisplayDensity()
        this.boxTopMargin = density * 10f
        this.boxHorizontalMargin = density * 5f
        this.dateAreaHeight = density * 30f
        this.dateAreaBottomMargin = density * 1f
        this.dateHorizontalPadding = this.boxHorizontalMargin
        this.buttonSize = this.boxTopMargin
        this.buttonWidth = density * 1.5f
        this.buttonHorizontalPadding = density * 7.5f
        this.buttonVerticalPadding = density * 2.5f
        this.fontSize = density * 12f
    }

    override fun draw(canvas: Canvas?) {
        // With no tooltip width nothing is drawn, not even the background or the rows, because
        // super.draw is skipped.
        if (this.chartView.tooltipViewWidth == 0f) {
            return
        }

        // super.draw paints the background and the child rows first, so the date and buttons drawn
        // below end up on top.
        super.draw(canvas)

        if (canvas == null) {
            return
        }

        this.updateRowData()

        // && binds tighter than ||, so the X appears either when manual hiding is on and the
        // content scrolls, or whenever a trading entry is shown.
        if (this.chartView.config.getHideTooltipManually() && this.scrollView.isScrollable ||
            this.tradingDataIndex >= 0
        ) {
            // Close button drawn as an X in the top-right corner
            val drawFrom = PointF()
            // Example with density 2 (buttonSize 20, horizontal padding 15, vertical padding 5,
            // top margin 20) and rect.right 300: this stroke runs from (265, 25) to (285, 45), and
            // the second stroke joins the square's other two corners.
            drawFrom.x = this.rect.right - this.buttonSize - this.buttonHorizontalPadding
            drawFrom.y = this.buttonVerticalPadding + this.boxTopMargin
            val drawTo = PointF()
            drawTo.x = this.rect.right - this.buttonHorizontalPadding
            drawTo.y =
                this.buttonVerticalPadding + this.buttonSize + this.boxTopMargin
            DChartUtil.drawLine(canvas, drawFrom, drawTo, this.buttonColor, this.buttonWidth)
            val drawFrom2 = PointF()
            drawFrom2.x = this.rect.right - this.buttonHorizontalPadding
            drawFrom2.y = this.buttonVerticalPadding + this.boxTopMargin
            val drawTo2 = PointF()
            drawTo2.x = this.rect.right - this.buttonSize - this.buttonHorizontalPadding
            drawTo2.y = this.buttonVerticalPadding + this.buttonSize + this.boxTopMargin
            DChartUtil.drawLine(canvas, drawFrom2, drawTo2, this.buttonColor, this.buttonWidth)
            // The touch area covers the full date-area height and the button plus padding on both
            // sides; in the same example it is left 250, right 300, top 0, bottom 60.
            this.buttonTouchRect = RectF()
            this.buttonTouchRect.left =
                this.rect.right - this.buttonSize - 2f * this.buttonHorizontalPadding
            this.buttonTouchRect.top = 0.0f
            this.buttonTouchRect.right =
                this.buttonTouchRect.left + this.buttonSize + 2f * this.buttonHorizontalPadding
            this.buttonTouchRect.bottom = 0.0f + this.dateAreaHeight
            if (DChartUtil.isDebug()) {
                DChartUtil.drawRect(
                    canvas,
                    this.buttonTouchRect,
                    this.buttonColor,
                    DChartUtil.getMinimumLineWidth().toFloat()
                )
            }
        }

        // Applies only to daily charts or 5-minute charts, since the PERIOD_MINUTE test and the
        // periodVal test are grouped by &&.
        if (this.tradingDataIndex >= 0 &&
            (
                this.chartView.periodType == DMTSChartView.PeriodType.PERIOD_DAY ||
                    this.chartView.periodType == DMTSChartView.PeriodType.PERIOD_MINUTE &&
                    this.chartView.periodVal == 5
                )
        ) {
            // Missing trading data ends the whole draw, so the date line is not drawn either.
            val tradingHistoryData: ArrayList<DChartDataManager.ExtraData> =
                this.chartView.dataManager.getExtraData(
                    this.chartView.dataCode,
                    "TradingHistory"
                ) ?: return

            // An index past the end of the history closes the tooltip rather than drawing its
            // content.
            if (tradingHistoryData.size <= this.tradingDataIndex) {
                this.chartInnerView.hideTooltipView()
                return
            }

            // The button label depends only on whether the entry's text1 is empty.
            val hasNoMemo = tradingHistoryData[this.tradingDataIndex].text1.length == 0
            val buttonName = if (hasNoMemo) "메모 작성하기 " else "상세보기 "
            val tradingHistoryButtonDrawable: Drawable? =
                DChartGlobalImage.getTradingHistoryButtonDrawable()

            // Without the drawable no button is drawn, and tradingButtonTouchRect keeps its
            // previous value.
            if (tradingHistoryButtonDrawable != null) {
                val buttonRect = RectF()
                // The square icon is right-aligned like the X and sits boxTopMargin below the top
                // of the bottom trading area. It is measured from rect.bottom, so it stays visible
                // when the height is clamped.
                buttonRect.left = this.rect.right - this.buttonSize - this.buttonHorizontalPadding
                buttonRect.top = this.rect.bottom - this.tradingButtonAreaHeight + this.boxTopMargin
                buttonRect.right = buttonRect.left + this.buttonSize
                buttonRect.bottom = buttonRect.top + this.buttonSize
                DChartUtil.drawImageInRect(canvas, buttonRect, tradingHistoryButtonDrawable)
                val buttonNameSize = DChartUtil.getTextSize(buttonName, this.fontSize)
                val buttonTextY = buttonRect.top + (buttonRect.height() - buttonNameSize.height()) / 2
                // Right alignment at the icon's left edge places the label just before the icon.
                DChartUtil.drawTextAt(
                    canvas,
                    buttonRect.left,
                    buttonTextY,
                    buttonName,
                    this.fontSize,
                    "#ebebfa",
                    DChartUtil.ChartTextAlignment.RIGHT
                )
                val buttonNameRect = RectF()
                buttonNameRect.left = buttonRect.left - buttonNameSize.width()
                buttonNameRect.top = buttonTextY
                buttonNameRect.right = buttonRect.left + buttonNameSize.width()
                buttonNameRect.bottom = buttonTextY + buttonNameSize.height()
                val buttonNameTouchRect = DChartUtil.getHitTestRect(
                    buttonNameRect,
                    this.buttonHorizontalPadding
                )

                val buttonTouchRect = DChartUtil.getHitTestRect(
                    buttonRect,
                    this.buttonHorizontalPadding
                )
                // Starting from an empty RectF, the first union takes the label area and the
                // second widens it to cover the icon, so a tap on either one hits.
                this.tradingButtonTouchRect = RectF()
                this.tradingButtonTouchRect.union(buttonNameTouchRect)
                this.tradingButtonTouchRect.union(buttonTouchRect)

                if (DChartUtil.isDebug()) {
                    DChartUtil.drawRect(
                        canvas,
                        this.tradingButtonTouchRect,
                        this.buttonColor,
                        DChartUtil.getMinimumLineWidth().toFloat()
                    )
                }
            }
        }

        var dateText = ""
        var dateX = 0f
        var dateY = 0f

        // For finance graphs, the date is the value at dataIndex in the series named by
        // getDataNameByIndex(3), read as an integer. A missing or too-short series leaves the date
        // unpainted.
        if (this.targetGraph != null && this.targetGraph is DFinanceGraph) {
            val financeGraph = this.targetGraph as DFinanceGraph
            val indicatorData =
                this.chartView.getIndicatorData(financeGraph.dataCode, financeGraph.getDataNameByIndex(3))
                    ?: return

            if (indicatorData.size <= this.dataIndex) {
                return
            }

            val date = indicatorData[this.dataIndex].toInt()
            dateText = DChartUtil.getFormattedDateForAxis(this.chartView.periodType, date, 0)
            val dateTextSize = DChartUtil.getTextSize(dateText, this.fontSize)
            dateX = this.dateHorizontalPadding
            dateY = (this.dateAreaHeight - dateTextSize.height()) / 2
        } else {
            // Otherwise a target block is required, and the graph falls back to the block's first
            // graph. Any missing piece or an out-of-range index skips the date.
            val targetBlock = this.targetBlock ?: return
            val targetGraph = this.targetGraph ?: targetBlock.getFirstGraph() ?: return

            val data = this.chartView.getChartData(targetGraph.dataCode) ?: return

            if (data.size <= this.dataIndex) {
                return
            }

            val row = data[this.dataIndex]
            val formattedDate = DChartUtil.getFormattedDateWithWeekDay(row.date.toString())
            // Month, quarter and year charts use the axis date format, other periods use the date
            // with its weekday, and the time is appended only when row.time is positive.
            dateText = if (
                this.chartView.periodType == DMTSChartView.PeriodType.PERIOD_MONTH ||
                this.chartView.periodType == DMTSChartView.PeriodType.PERIOD_QUARTER ||
                this.chartView.periodType == DMTSChartView.PeriodType.PERIOD_YEAR
            )
                DChartUtil.getFormattedDateForAxis(
                    this.chartView.periodType, row.date, row.time
                ) else formattedDate
            val formattedTime =
                if (row.time > 0) DChartUtil.getFormattedTime(row.time.toString()) else ""
            dateText = "$dateText $formattedTime"
            val dateTextSize = DChartUtil.getTextSize(dateText, this.fontSize)
            dateX = this.dateHorizontalPadding
            dateY = (this.dateAreaHeight - dateTextSize.height()) / 2
        }

        // Both branches put the text at the left padding, vertically centered in the date area.
        DChartUtil.drawTextAt(
            canvas,
            dateX,
            dateY,
            dateText,
            DChartUtil.FontType.MEDIUM,
            this.fontSize,
            this.fontColor,
            DChartUtil.ChartTextAlignment.LEFT
        )
    }

    /**
     * Hit-tests on ACTION_DOWN against the rects saved by the latest draw. The close area hides
     * the tooltip. While tradingDataIndex is 0 or more, the trading button sends the memo event
     * for that index and then resets the trading tooltip.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return false
        }

        if (event.actionMasked == MotionEvent.ACTION_DOWN && this.buttonTouchRect.contains(event.x, event.y)) {
            this.chartInnerView.hideTooltipView()
        }

        if (event.actionMasked == MotionEvent.ACTION_DOWN && this.tradingDataIndex >= 0 &&
            this.tradingButtonTouchRect.contains(event.x, event.y)
        ) {
            this.chartView.sendTradingHistoryMemoEvent(this.tradingDataIndex)
            this.chartInnerView.resetTradingHistoryTooltip(true)
        }

        // With manual hiding and popup mode 1, every event is consumed here, and lifting a single
        // finger hides a shown tooltip. Otherwise RelativeLayout's default handling decides.
        return if (this.chartView.config.getHideTooltipManually() &&
            this.chartView.config.getTooltipPopupMode() == 1
        ) {
            if (event.pointerCount == 1 && event.action == MotionEvent.ACTION_UP) {
                if (this.chartInnerView.isShownTooltipView) {
                    this.chartInnerView.hideTooltipView()
                }
            }
            true
        } else super.onTouchEvent(event)
    }

    /**
     * Places the box using the inner view's size and the pressed location, then fits the scroll
     * view below the date area. Call it after the targets or tradingDataIndex change, because the
     * background, colors and text width depend on them.
     */
    fun resetLayout() {
        var dateAreaHeight = this.dateAreaHeight
        // The inner view's layoutParams width and height are read below as the content size.
        this.tooltipInnerView.resetLayout()
        var viewHeight = 0.0f
        val marginTop = this.boxTopMargin

        // This branch shrinks the date area and halves the text width, but it leaves the
        // background and colors as the previous call set them.
        if (this.targetGraph is DStockProfitRateComparisonGraph) {
            dateAreaHeight = DChartUtil.applyDensity(10f)
            this.tooltipInnerView.availableTextWidth = this.chartView.tooltipViewWidth / 2
        } else if (this.tradingDataIndex >= 0) {
            this.setBackgroundResource(R.drawable.tooltipview_trading_history_background)
            this.fontColor = "#ffffff"
            this.buttonColor = Color.WHITE
            // Reserves the trading button area, which is added to the total height below.
            viewHeight = this.tradingButtonAreaHeight
            this.tooltipInnerView.availableTextWidth = this.chartView.tooltipViewWidth / 2
            this.tooltipInnerView.valueOffset = this.chartView.tooltipViewWidth
        } else {
            this.setBackgroundResource(R.drawable.tooltipview_background)
            this.fontColor = "#000000"
            this.buttonColor = Color.BLACK
        }

        val chartWidth = this.chartView.rect.width()
        val chartHeight = this.chartView.rect.height()
        val viewWidth = this.tooltipInnerView.layoutParams.width.toFloat()
        // Example: content 400 high, date area 60, bottom margin 2 and no trading area give a
        // total of 462.
        viewHeight = this.tooltipInnerView.layoutParams.height + dateAreaHeight + this.dateAreaBottomMargin + viewHeight

        this.rect = RectF(0f, 0f, viewWidth, viewHeight)

        // The wrapper keeps the full content height. Only the bounds, rect (from which draw places
        // the trading button) and the scroll view use the clamped height.
        val wrapperParams = LayoutParams(viewWidth.toInt(), viewHeight.toInt())
        this.setLayoutParams(wrapperParams)

        // With a chart 400 high and marginTop 20, 462 exceeds 380, so the height becomes 380,
        // rect.bottom follows it and scrolling is turned on.
        if (viewHeight > chartHeight - marginTop) {
            viewHeight = chartHeight - marginTop
            this.rect.bottom = viewHeight
            this.scrollView.isScrollable = true
        } else {
            this.scrollView.isScrollable = false
        }

        // The box sits boxHorizontalMargin to the right of the press, flips to the left side if it
        // would cross chartWidth, and is then clamped at 0. With chartWidth 1000, width 300 and
        // margin 10: a press at x 100 gives 110, while a press at x 800 gives 1110 > 1000, so the
        // box goes to 800 - 10 - 300 = 490.
        var viewX = 0f + this.boxHorizontalMargin + this.chartInnerView.getPressedLocation().x

        if (this.chartInnerView.getPressedLocation().x < viewWidth) {
            viewX = this.boxHorizontalMargin + this.chartInnerView.getPressedLocation().x
        }

        if (this.boxHorizontalMargin + this.chartInnerView.getPressedLocation().x + 0f + viewWidth > chartWidth) {
            viewX = this.chartInnerView.getPressedLocation().x - this.boxHorizontalMargin - 0f - viewWidth
        }

        viewX = if (viewX < 0) 0f else viewX

        // Setting the bounds directly moves the box immediately; the top is always boxTopMargin
        // and the bottom uses the clamped height.
        this.setTop(this.boxTopMargin.toInt())
        this.setBottom((this.top + viewHeight).toInt())
        this.setLeft(viewX.toInt())
        this.setRight((viewX + viewWidth).toInt())
        val outerAreaRect = this.chartView.getOuterAreaRect()

        // Margin-based params replace the wrapper params only when the press lies inside the
        // chart's outer area rect.
        if (outerAreaRect.contains(
                this.chartInnerView.getPressedLocation().x,
                this.chartInnerView.getPressedLocation().y
            )
        ) {
            val tooltipViewArea = LayoutParams(viewWidth.toInt(), viewHeight.toInt())
            tooltipViewArea.topMargin = this.boxTopMargin.toInt()
            tooltipViewArea.leftMargin = viewX.toInt()
            this.setLayoutParams(tooltipViewArea)
        }

        // The scroll view starts below the date area and its bottom margin; with the numbers above
        // it gets top margin 62 and height 380 - 62 = 318.
        val textHeight = (dateAreaHeight + this.dateAreaBottomMargin).toInt()
        val textArea = LayoutParams(viewWidth.toInt(), (viewHeight - textHeight).toInt())
        textArea.topMargin = textHeight
        textArea.leftMargin = 0
        this.scrollView.setLayoutParams(textArea)
    }

    /**
     * Copies the current targets into the inner view and rebuilds its rows with a single builder,
     * chosen in priority order: trading history, single-block price, all-blocks price, news,
     * finance, then the default. Margin rows are added every time, and the flag is cleared last so
     * that each change triggers one rebuild.
     */
    fun updateRowData() {
        if (!this.chartView.needsUpdateRowData) {
            return
        }

        this.tooltipInnerView.chartView = this.chartView
        this.tooltipInnerView.targetBlock = this.targetBlock
        this.tooltipInnerView.targetGraph = this.targetGraph
        // Written straight to the inner view, so this class's dataIndex setter and its flag logic
        // are not involved.
        this.tooltipInnerView.dataIndex = this.dataIndex

        if (this.tradingDataIndex >= 0) {
            this.tooltipInnerView.updateTradingHistoryRowData()
        } else if (this.chartView.config.getPriceTooltipForSingleBlock()) {
            this.tooltipInnerView.updateBlockPriceRowData()
        } else if (this.chartView.config.getPriceTooltipForAllBlocks()) {
            this.tooltipInnerView.updateShownBlockPriceRowData()
        } else if (this.targetBlock?.isContainNewsGraph() == true) {
            this.tooltipInnerView.updateNewsRowData()
        } else if (this.targetBlock?.isContainFinanceGraph() == true) {
            this.tooltipInnerView.updateFinanceRowData()
        } else {
            this.tooltipInnerView.updateRowData()
        }

        this.tooltipInnerView.updateMarginRowData()
        this.chartView.needsUpdateRowData = false
    }
}
