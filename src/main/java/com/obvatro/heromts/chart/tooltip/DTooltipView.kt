/*
 * Draws a chart tooltip box: a date header, an optional close cross, an optional trading-history
 * memo button, and a scrollable DTooltipInnerView holding the value rows. The setters for
 * targetBlock, dataIndex and tradingDataIndex can raise chartView.needsUpdateRowData. The next
 * draw then calls updateRowData, which pushes the current state into the inner view and clears the
 * flag. resetLayout sizes the box from the inner view, picks the background for the active mode
 * and places the box next to chartInnerView.pressedLocation; draw reads the rect it leaves behind.
 * draw also records the close and trading touch rects that onTouchEvent later tests.
 */
package com.obvatro.heromts.chart.tooltip

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.view.MotionEvent
import android.widget.RelativeLayout

import com.obvatro.heromts.chart.DChartInnerView
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.DMTSChartView.PeriodType
import com.obvatro.heromts.chart.R
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph
import com.obvatro.heromts.chart.graph.type.extra.DIntradayGraph
import com.obvatro.heromts.chart.graph.type.extra.DStockProfitRateComparisonGraph
import com.obvatro.heromts.chart.graph.type.market.DFinanceGraph
import com.obvatro.heromts.chart.util.DChartGlobalImage
import com.obvatro.heromts.chart.util.DChartUtil
import com.obvatro.heromts.chart.util.DChartUtil.ChartTextAlignment

import java.math.RoundingMode

class DTooltipView(context: Context, _chartView: DMTSChartView, _chartInnerView: DChartInnerView) : RelativeLayout(context) {
    // 현재 툴팁을 그리는 대상이 되고 있는 블록
    var targetBlock: DBlock? = null
        set(value) {
            // The flag is only ever raised here, never cleared, so an update already pending
            // survives even when the same block is assigned again; != uses equals, so reassigning
            // an equal block requests nothing.
            if (chartView.needsUpdateRowData == false) {
                chartView.needsUpdateRowData = (field != value)
            }
            field = value
        }
    // 현재 툴팁을 그리는 대상이 되고 있는 그래프
    var targetGraph: DGraph? = null
    // 툴팁을 표시할 데이터 인덱스
    var dataIndex: Int = 0
        set(value) {
            if (!chartView.needsUpdateRowData) {
                // Compares with the inner view's index rather than this backing field, because the
                // inner view's index is the one its rows were last built for.
                chartView.needsUpdateRowData = tooltipInnerView.dataIndex != value
            }
            field = value
            // Property initializers write the backing field without calling this setter, so the
            // default 0 never touches the lateinit tooltipInnerView during construction.
            tooltipInnerView.dataIndex = value
        }
    // 차트뷰
    var chartView: DMTSChartView = _chartView
    var chartInnerView: DChartInnerView = _chartInnerView
    // 박스 영역
    var rect = RectF()
    // 박스 상단 여백
    private var boxTopMargin = DChartUtil.applyDensity(10 * 1.0f)
    // 박스 좌우측 여백
    private var boxHorizontalMargin = DChartUtil.applyDensity(5 * 1.0f)
    // 날짜를 표시할 세로 길이
    private var dateAreaHeight = DChartUtil.applyDensity(30 * 1.0f)
    // 날짜 영역의 아래쪽 여백
    private var dateAreaBottomMargin = DChartUtil.applyDensity(1 * 1.0f)
    // 날짜 좌우측 여백
    private var dateHorizontalPadding = DChartUtil.applyDensity(5 * 1.0f)
    // 툴팁 닫기 버튼의 터치 영역
    var buttonTouchRect = RectF()
    // 툴팁 닫기 버튼 색상
    private var buttonColor: Int = Color.BLACK
    // 툴팁 닫기 버튼 크기
    private var buttonSize = DChartUtil.applyDensity(10 * 1.0f)
    // 툴팁 닫기 버튼 선 굵기
    private var buttonWidth = DChartUtil.applyDensity(1.5f)
    // 툴팁 닫기 버튼 우측 여백
    private var buttonHorizontalPadding = DChartUtil.applyDensity(7.5f)
    // 툴팁 닫기 버튼 상단 여백
    private var buttonVerticalPadding = DChartUtil.applyDensity(2.5f)
    // 폰트 크기
    var fontSize: Float = DChartUtil.applyDensity(12 * 1.0f)
        set(value) {
            field = value
            tooltipInnerView.fontSize = value
        }
    // 폰트 색상
    var fontColor: String = "#000000"
        set(value) {
            field = value
            tooltipInnerView.fontColor = value
        }
    // 개별 툴팁 영역
    lateinit var tooltipInnerView: DTooltipInnerView
    // 스크롤뷰
    lateinit var scrollView: DTooltipScrollView
    // 버튼 표시 영역 높이
    private val tradingButtonAreaHeight: Float = DChartUtil.applyDensity(30 * 1.0f)
    // 매매이력 추가 버튼 터치 영역
    var tradingButtonTouchRect: RectF = RectF()
    // 매매 이력 데이터 인덱스
    var tradingDataIndex: Int = -1 // 기본값 -1
        set(value) {
            // Unlike the other setters, this one always requests a row update, even when the same
            // index is assigned again.
            field = value
            tooltipInnerView.tradingDataIndex = value
            chartView.needsUpdateRowData = true
        }
    init {
        // Without this, a ViewGroup skips its own drawing, and the overridden draw would never
        // paint the header, cross or trading button.
        setWillNotDraw(false)
        setBackgroundResource(R.drawable.tooltipview_background)

        // Must be created before applyDensity runs: applyDensity assigns fontSize, whose setter
        // writes into tooltipInnerView, and it also calls tooltipInnerView.applyDensity(); either
        // call would throw if the lateinit were still unset.
        tooltipInnerView = DTooltipInnerView(context, _chartView)

        applyDensity()

        // The inner view is wrapped in a WRAP_CONTENT layout inside the scroll view, so rows
        // taller than the box can scroll; resetLayout later places the scroll view below the date
        // header.
        val innerLayout = RelativeLayout(context)
        innerLayout.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        innerLayout.addView(tooltipInnerView)

        scrollView = DTooltipScrollView(context)
        // The scroll view is neither clickable nor focusable and shows no scrollbars, so taps fall
        // through to this view's onTouchEvent.
        scrollView.setClickable(false)
        scrollView.isFocusable = false
        scrollView.isVerticalScrollBarEnabled = false
        scrollView.isHorizontalScrollBarEnabled = false

        scrollView.addView(innerLayout)

        addView(scrollView)
    }
    /**
     * Resets every spacing value to its base density-scaled size, then applies mode overrides.
     * Easy mode is checked first and wins if both tooltip flags are set. The negative bottom
     * margins pull the scroll view up over the header. For example, at density 2 in easy mode the
     * header is 80px with a -10px margin, so the rows start at 70px.
     */
    fun applyDensity() {
        val displayDensity = DChartUtil.displayDensity
        boxTopMargin = 10 * displayDensity
        boxHorizontalMargin = 5 * displayDensity
        dateAreaHeight = 30 * displayDensity
        dateAreaBottomMargin = 1 * displayDensity
        dateHorizontalPadding = 5 * displayDensity
        buttonSize = 10 * displayDensity
        buttonWidth = 1.5f * displayDensity
        buttonHorizontalPadding = 7.5f * displayDensity
        buttonVerticalPadding = 2.5f * displayDensity

        if (chartView.config.showEasyModeTooltip) {
            dateAreaHeight = 40 * displayDensity
            dateAreaBottomMargin = -5 * displayDensity
            dateHorizontalPadding = 15 * displayDensity
        } else if (chartView.config.showSingleLineTooltip) {
            dateAreaHeight = 30 * displayDensity
            dateAreaBottomMargin = -5 * displayDensity
            // In single-line mode the date's side padding equals the close-button size, 10dp.
            dateHorizontalPadding = buttonSize
        }

        // Goes through the fontSize setter, so the inner view receives the same size before its
        // own applyDensity runs.
        fontSize = chartView.tooltipFontSize
        tooltipInnerView.applyDensity()
    }
    override fun draw(_canvas: Canvas) {
        // A zero tooltip width skips everything, including the background and children drawn by
        // super.draw.
        if (chartView.tooltipViewWidth == 0f) {
            return
        }
        super.draw(_canvas)

        // Rebuilds the inner rows only when a setter or another caller has raised
        // needsUpdateRowData; otherwise this returns at once.
        updateRowData()

        // The cross appears when manual hiding is on and the content overflows, or whenever a
        // trading-history entry is shown.
        if ((chartView.config.hideTooltipManually && scrollView.isScrollable == true) ||
            tradingDataIndex >= 0) {
            // 팝업 닫기 버튼을 표시
            val buttonX = rect.right - buttonSize - buttonHorizontalPadding
            // With density 1 and rect.right = 200, the cross spans x 182.5–192.5 and y 12.5–22.5,
            // shifted down by boxTopMargin.
            val buttonY = buttonVerticalPadding + boxTopMargin
            val buttonX2 = rect.right - buttonHorizontalPadding
            val buttonY2 = buttonVerticalPadding + buttonSize + boxTopMargin
            val locationTopLeft = PointF(buttonX, buttonY)
            val locationBottomRight = PointF(buttonX2, buttonY2)
            DChartUtil.drawLine(_canvas, locationTopLeft, locationBottomRight, buttonColor, buttonWidth)
            val locationTopRight = PointF(buttonX2, buttonY)
            val locationBottomLeft = PointF(buttonX, buttonY2)
            DChartUtil.drawLine(_canvas, locationTopRight, locationBottomLeft, buttonColor, buttonWidth)
            // The hit area is wider than the cross: at density 1 it runs from rect.right - 25 to
            // rect.right, across the full header height from y 0.
            buttonTouchRect = RectF(rect.right - buttonSize - buttonHorizontalPadding * 2,
                0f,
                rect.right - buttonSize - buttonHorizontalPadding * 2 + buttonSize + buttonHorizontalPadding * 2,
                dateAreaHeight)

            if (DChartUtil.isDebug) {
                DChartUtil.drawRect(_canvas, buttonTouchRect, buttonColor, DChartUtil.minimumLineWidth.toFloat())
            }
        }

        // 매매이력 추가
        if (tradingDataIndex >= 0 &&
            (chartView.periodType == PeriodType.PERIOD_DAY ||
                    (chartView.periodType == PeriodType.PERIOD_MINUTE && chartView.periodVal == 5))) {
            // When no TradingHistory data exists, the whole draw returns here, so the date header
            // below is also skipped.
            val tradingHistoryData = chartView.dataManager.getExtraData(chartView.getDataCode(), "TradingHistory") ?: return
            // An index beyond the trading list hides the tooltip instead of drawing a stale entry.
            if (tradingHistoryData.size <= tradingDataIndex) {
                chartInnerView.hideTooltipView()
                return
            }
            var title: String
            // Shows the write-memo label when the entry's text1 is empty, and the details label
            // otherwise.
            title = if (tradingHistoryData[tradingDataIndex].text1.isEmpty()) "메모 작성하기 " else "상세보기 "
            val drawable = DChartGlobalImage.tradingHistoryButtonDrawable

            // With no drawable, nothing is drawn and tradingButtonTouchRect keeps whatever value
            // it held before.
            if (drawable != null) {
                val buttonX = rect.right - buttonSize - buttonHorizontalPadding
                // Places the icon inside the bottom band of height tradingButtonAreaHeight that
                // resetLayout added to the box, lowered by boxTopMargin.
                val buttonY = rect.bottom - tradingButtonAreaHeight + boxTopMargin

                val buttonRect = RectF(buttonX, buttonY, buttonX + buttonSize, buttonY + buttonSize)
                DChartUtil.drawImageInRect(_canvas, buttonRect, drawable)

                val buttonTextSize = DChartUtil.getTextSize(title, fontSize)
                val buttonTextY = buttonRect.top + (buttonRect.height() - buttonTextSize.height()) / 2
                // Right alignment at buttonX makes the label end where the icon begins.
                DChartUtil.drawTextAt(_canvas, buttonX, buttonTextY, title, fontSize, "#ebebfa", ChartTextAlignment.RIGHT)

                // 터치 영역 설정
                val buttonTextRect = RectF(buttonX - buttonTextSize.width(), buttonTextY,
                    buttonX + buttonTextSize.width(),
                    buttonTextY + buttonTextSize.height())
                val expandedButtonTextRect = DChartUtil.getHitTestRect(buttonTextRect, buttonHorizontalPadding)
                val expandedButtonRect = DChartUtil.getHitTestRect(buttonRect, buttonHorizontalPadding)

                // RectF.union on an empty rectangle adopts the other rectangle, so starting from
                // RectF() yields the exact union of the two grown rects.
                tradingButtonTouchRect = RectF()
                tradingButtonTouchRect.union(expandedButtonTextRect)
                tradingButtonTouchRect.union(expandedButtonRect)

                if (DChartUtil.isDebug) {
                    DChartUtil.drawRect(_canvas, tradingButtonTouchRect, buttonColor, DChartUtil.minimumLineWidth.toFloat())
                }
            }
        }

        // 한 줄 형태의 개별 툴팁
        if (chartView.config.showSingleLineTooltip) {
            // Single-line mode draws its own centered text and returns, skipping the date-header
            // branches below.
            drawForSingleLineTooltip(_canvas)
            return
        }

        // For a finance graph, the date comes from the indicator series named by data-name index
        // 3, whose value at dataIndex is truncated to an Int timestamp. If that series is missing
        // or too short, nothing is drawn, because the else-if chain ends here.
        if (targetGraph != null && targetGraph is DFinanceGraph) {
            val atrData = chartView.getIndicatorData((targetGraph as DFinanceGraph).dataCode,
                (targetGraph as DFinanceGraph).getDataNameByIndex(3))
            if (atrData != null && atrData.size > dataIndex) {
                val timeStamp = atrData[dataIndex].toInt()
                val dateText = DChartUtil.getFormattedDateForAxis(chartView.periodType, timeStamp, 0)
                val dateSize = DChartUtil.getTextSize(dateText, fontSize)
                DChartUtil.drawTextAt(_canvas,
                    dateHorizontalPadding,
                    (dateAreaHeight - dateSize.height()) / 2,
                    dateText,
                    DChartUtil.FontType.MEDIUM,
                    fontSize,
                    fontColor,
                    ChartTextAlignment.LEFT)
                return
            }
        } else if (targetGraph != null && targetGraph is DIntradayGraph) {
            // For an intraday graph, data-name index 2 supplies the value, and only a time is
            // formatted, not a date.
            val atrData = chartView.getIndicatorData((targetGraph as DIntradayGraph).dataCode,
                (targetGraph as DIntradayGraph).getDataNameByIndex(2))
            if (atrData != null && atrData.size > dataIndex) {
                val timeStamp = atrData[dataIndex].toInt()
                val dateText = DChartUtil.getFormattedTime(timeStamp.toString())
                val dateSize = DChartUtil.getTextSize(dateText, fontSize)
                DChartUtil.drawTextAt(_canvas,
                    dateHorizontalPadding,
                    (dateAreaHeight - dateSize.height()) / 2,
                    dateText,
                    DChartUtil.FontType.MEDIUM,
                    fontSize,
                    fontColor,
                    ChartTextAlignment.LEFT)
                return
            }
        } else {
            targetBlock?.let {
                // Falls back to the block's first graph when no graph is targeted; if the block
                // has none, draw returns without a header.
                val currentGraph = targetGraph ?: (it.getFirstGraph() ?: return)
                val chartData = chartView.getChartData(currentGraph.dataCode)
                chartData?.let { chartData ->
                    if (chartData.size > dataIndex) {
                        var dateText: String
                        val chartDataInfo = chartData[dataIndex]

                        // A row's own text wins. Otherwise month, quarter and year periods use the
                        // axis date format, and other periods use the weekday date. A time is
                        // appended when time > -1; a time of -1 leaves just the date plus a
                        // trailing space.
                        dateText = if (chartDataInfo.text.length > 0) {
                            chartDataInfo.text
                        } else {
                            val weekDayText = DChartUtil.getFormattedDateWithWeekDay(chartDataInfo.date.toString())
                            (if (chartView.periodType == PeriodType.PERIOD_MONTH
                                || chartView.periodType == PeriodType.PERIOD_QUARTER
                                || chartView.periodType == PeriodType.PERIOD_YEAR
                            ) {
                                DChartUtil.getFormattedDateForAxis(chartView.periodType,
                                    chartDataInfo.date,
                                    chartDataInfo.time)
                            } else {
                                weekDayText
                            }) + " " + if (chartDataInfo.time > -1) DChartUtil.getFormattedTime(chartDataInfo.time.toString()) else ""
                        }

                        val dateSize = DChartUtil.getTextSize(dateText, fontSize)
                        DChartUtil.drawTextAt(_canvas,
                            dateHorizontalPadding,
                            (dateAreaHeight - dateSize.height()) / 2,
                            dateText,
                            DChartUtil.FontType.init(chartView.config.tooltipDateFontType),
                            fontSize,
                            fontColor,
                            ChartTextAlignment.LEFT)
                    }
                }
            }
        }
    }
    /**
     * 한 줄 형태의 개별 툴팁을 그린다
     */
    private fun drawForSingleLineTooltip(canvas: Canvas) {
        targetBlock?.let {
            val currentGraph = targetGraph ?: (it.getFirstGraph() ?: return)
            val chartData = chartView.getChartData(currentGraph.dataCode)
            chartData?.let { chartData ->
                if (chartData.size > dataIndex) {
                    var dateText: String
                    val chartDataInfo = chartData[dataIndex]

                    // Value type 1 shows the closing price, formatted with the graph's number step
                    // and decimal places and rounded down; any other value shows the same date
                    // text as the regular header.
                    if (chartView.config.singleLineTooltipValueType == 1) {
                        dateText = DChartUtil.getFormattedPrice(chartDataInfo.closePrice,
                            chartView.getNumStepType(currentGraph.dataCode),
                            chartView.getDecimalPoint(currentGraph.dataCode),
                            RoundingMode.DOWN)
                    } else {
                        dateText = if (chartDataInfo.text.length > 0) {
                            chartDataInfo.text
                        } else {
                            val weekDayText = DChartUtil.getFormattedDateWithWeekDay(chartDataInfo.date.toString())
                            (if (chartView.periodType == PeriodType.PERIOD_MONTH
                                || chartView.periodType == PeriodType.PERIOD_QUARTER
                                || chartView.periodType == PeriodType.PERIOD_YEAR
                            ) {
                                DChartUtil.getFormattedDateForAxis(chartView.periodType,
                                    chartDataInfo.date,
                                    chartDataInfo.time)
                            } else {
                                weekDayText
                            }) + " " + if (chartDataInfo.time > -1) DChartUtil.getFormattedTime(chartDataInfo.time.toString()) else ""
                        }
                    }

                    // An empty string draws nothing, for example a price that formatted to empty.
                    if (dateText.isEmpty()) {
                        return
                    }

                    // Uses layoutParams.width, which resetLayout sets, as both the center x and
                    // the width passed to drawTextAt.
                    val width = layoutParams.width.toFloat()
                    val dateSize = DChartUtil.getTextSize(dateText, fontSize)
                    DChartUtil.drawTextAt(canvas,
                        width / 2.0f,
                        (dateAreaHeight - dateSize.height()) / 2,
                        dateText,
                        DChartUtil.FontType.init(chartView.config.tooltipDateFontType),
                        fontSize,
                        fontColor,
                        ChartTextAlignment.CENTER,
                        width)
                }
            }
        }
    }
    /**
     * 차트뷰에서 갱신이 필요한 경우, 개별 툴팁 영역의 로우 데이터를 갱신한다
     */
    fun updateRowData() {
        // Skipped unless a setter or another caller raised the flag, so repeated frames do not
        // rebuild the rows.
        if (!chartView.needsUpdateRowData) {
            return
        }
        // All target state is copied first because each update call below reads it from the inner
        // view.
        tooltipInnerView.chartView = chartView
        tooltipInnerView.targetBlock = targetBlock
        tooltipInnerView.targetGraph = targetGraph
        tooltipInnerView.dataIndex = dataIndex

        // Only one row builder runs. The order is easy mode, single line, trading history,
        // single-block price, all-block price, news, finance, then the default rows.
        if (chartView.config.showEasyModeTooltip) {
            tooltipInnerView.updateEasyModeRowData()
        } else if (chartView.config.showSingleLineTooltip) {
            tooltipInnerView.updateSingleLineRowData()
        } else if (tradingDataIndex >= 0) {
            tooltipInnerView.updateTradingHistoryRowData()
        } else {
            if (chartView.config.priceTooltipForSingleBlock) {
                tooltipInnerView.updateBlockPriceRowData()
            } else if (chartView.config.priceTooltipForAllBlocks) {
                tooltipInnerView.updateShownBlockPriceRowData()
            } else {
                if (targetBlock != null && targetBlock!!.isContainNewsGraph) {
                    tooltipInnerView.updateNewsRowData()
                } else if (targetBlock != null && targetBlock!!.isContainFinanceGraph()) {
                    tooltipInnerView.updateFinanceRowData()
                } else {
                    tooltipInnerView.updateRowData()
                }
            }
        }

        // The margin rows are added after every builder, and the flag is cleared last, so a setter
        // that runs later can request another rebuild.
        tooltipInnerView.updateMarginRowData()
        chartView.needsUpdateRowData = false
    }
    fun resetLayout() {
        var dateAreaAddedHeight = 0f
        // 현재 표시되고 있는 그래프 설정에 따라서 너비와 높이 정보를 다시 구성한다
        var dateAreaHeight = dateAreaHeight // 날짜를 표시할 세로 길이

        // Runs first so the inner view's layoutParams width and height, read further down, are
        // current.
        tooltipInnerView.resetLayout()

        if (targetGraph is DStockProfitRateComparisonGraph) {
            // 종목상대수익률 그래프는 날짜 영역을 제거한다
            dateAreaHeight = DChartUtil.applyDensity(10 * 1.0f)

            // The comparison graph gets a 10dp header and text limited to half the tooltip width;
            // its background and colors are left unchanged.
            tooltipInnerView.availableTextWidth = chartView.tooltipViewWidth / 2

        } else {
            if (chartView.config.showEasyModeTooltip) {
                val shape = GradientDrawable()
                shape.shape = GradientDrawable.RECTANGLE
                // Corner radius and stroke width come from config in dp. The stroke width is
                // truncated to whole pixels, so 0.4dp at density 2 becomes 0.
                shape.cornerRadius = chartView.config.easyModeTooltipCornerRadius * DChartUtil.displayDensity
                shape.setColor(DChartUtil.hexStringToColorInt(chartView.config.easyModeTooltipBackgroundColor))
                shape.setStroke(
                    (chartView.config.easyModeTooltipBorderWidth * DChartUtil.displayDensity).toInt(),
                    DChartUtil.hexStringToColorInt(chartView.config.easyModeTooltipBorderColor)
                )
                background = shape

                // Assigning fontColor goes through its setter, which also updates the inner view's
                // text color.
                fontColor = "#000000"
                buttonColor = Color.BLACK
            } else if (chartView.config.showSingleLineTooltip) {
                val shape = GradientDrawable()
                shape.shape = GradientDrawable.RECTANGLE
                shape.cornerRadius = chartView.config.singleLineTooltipCornerRadius * DChartUtil.displayDensity
                shape.setColor(DChartUtil.hexStringToColorInt(chartView.config.singleLineTooltipBackgroundColor))
                shape.setStroke(
                    (chartView.config.singleLineTooltipBorderWidth * DChartUtil.displayDensity).toInt(),
                    DChartUtil.hexStringToColorInt(chartView.config.singleLineTooltipBorderColor)
                )
                background = shape

                fontColor = chartView.config.singleLineTooltipFontColor
                buttonColor = Color.BLACK
            } else if (tradingDataIndex >= 0) {
                setBackgroundResource(R.drawable.tooltipview_trading_history_background)
                fontColor = "#ffffff"
                buttonColor = Color.WHITE

                // Trading mode halves the text width, offsets values by the full tooltip width,
                // and adds tradingButtonAreaHeight so the button band fits below the rows.
                tooltipInnerView.availableTextWidth = chartView.tooltipViewWidth / 2
                tooltipInnerView.valueOffset = chartView.tooltipViewWidth
                dateAreaAddedHeight = tradingButtonAreaHeight
            } else {
                setBackgroundResource(R.drawable.tooltipview_background)
                fontColor = "#000000"
                buttonColor = Color.BLACK
            }
        }

        val dChartInnerView = chartInnerView
        val areaWidth = chartView.rect.width() // 그래프 영역의 너비
        val areaHeight = chartView.rect.height() // 그래프 영역의 높이
        val width = tooltipInnerView.layoutParams.width.toFloat()
        // For example, inner height 200 with a 30 header and 1 margin gives 231.
        var height = (tooltipInnerView.layoutParams.height.toFloat() + dateAreaHeight + dateAreaBottomMargin
                + dateAreaAddedHeight) // 높이에는 날짜 표시 로우와 여백 높이도 포함시킨다

        // rect is narrowed to the capped height below, and draw() positions the trading button
        // from rect.bottom.
        rect = RectF(0f, 0f, width, height)
        // These params use the uncapped height; they are replaced below only when the press falls
        // inside outerAreaRect.
        layoutParams = LayoutParams(width.toInt(), height.toInt())

        val boxTopMargin = this.boxTopMargin
        // The box is capped to the chart height minus the top margin. With a 220 chart area and a
        // 10 margin, 231 becomes 210; rect.bottom follows and the scroll view becomes scrollable.
        if (height > areaHeight - boxTopMargin) {
            // 최대 높이는 제한
            height = areaHeight - boxTopMargin
            rect.bottom = height
            // 스크롤 가능 여부를 표시
            scrollView.isScrollable = true
        } else {
            scrollView.isScrollable = false
        }

        // 툴팁이 표시될 기준 x좌표는 현재 눌린 좌표를 기준으로 한다
        var left = dChartInnerView.pressedLocation.x + boxHorizontalMargin
        if (dChartInnerView.pressedLocation.x < width) {
            left = dChartInnerView.pressedLocation.x + boxHorizontalMargin
        }

        // The box flips to the left when it would overflow. With areaWidth 400, width 150, margin
        // 5 and a press at x 300, 455 > 400, so left = 145.
        if (dChartInnerView.pressedLocation.x + boxHorizontalMargin + width > areaWidth) {
            left = dChartInnerView.pressedLocation.x - boxHorizontalMargin - width
        }

        // Clamping to 0 keeps the flipped box from leaving the left edge when the press is near a
        // narrow chart's start.
        if (left < 0) {
            left = 0f
        }

        var top = boxTopMargin.toInt()
        if (chartView.config.showSingleLineTooltip &&
            chartView.config.singleLineTooltipLocateType == 1) {
            // In single-line mode with locate type 1, the box is centered vertically on the press
            // point instead of sitting at the top margin.
            top = (dChartInnerView.pressedLocation.y - height / 2.0).toInt()
        }

        // Setting the frame directly moves the view at once, before any new layout pass applies
        // the layout params.
        setTop(top)
        setBottom((top + height).toInt())
        setLeft(left.toInt())
        setRight((left + width).toInt())

        // New layout params are applied only for presses inside outerAreaRect; they use
        // boxTopMargin as the top margin, not the computed top.
        if (chartView.outerAreaRect.contains(dChartInnerView.pressedLocation.x, dChartInnerView.pressedLocation.y)) {
            val layoutParams = LayoutParams(width.toInt(), height.toInt())
            layoutParams.topMargin = boxTopMargin.toInt()
            layoutParams.leftMargin = left.toInt()

            setLayoutParams(layoutParams)
        }

        // 스크롤뷰는 날짜 영역 아래에 배치한다
        val offset = (dateAreaHeight + dateAreaBottomMargin).toInt()
        val layoutParamsScrollView = LayoutParams(width.toInt(), (height - offset).toInt())
        layoutParamsScrollView.topMargin = offset
        layoutParamsScrollView.leftMargin = 0
        scrollView.layoutParams = layoutParamsScrollView
    }
    /**
     * 닫기 버튼과 매매이력 버튼의 터치를 처리한다
     * @param event 터치 이벤트
     * @return 이벤트를 처리했다면 true, 아니면 false
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return false
        }
        val dChartInnerView = chartInnerView

        // buttonTouchRect is set only by draw, so a tap can hit the cross only after the cross has
        // been drawn at least once.
        if (event.action == MotionEvent.ACTION_DOWN && buttonTouchRect.contains(event.x, event.y)) {
            dChartInnerView.hideTooltipView()
        }
        // This check does not depend on the close check, so an ACTION_DOWN inside both rects both
        // hides the tooltip and sends the memo event.
        if (event.action == MotionEvent.ACTION_DOWN && tradingDataIndex >= 0 &&
            tradingButtonTouchRect.contains(event.x, event.y)) {
            chartView.sendTradingHistoryMemoEvent(tradingDataIndex)
            // Passes true to resetTradingHistoryTooltip after notifying the chart view of the
            // chosen trading index.
            dChartInnerView.resetTradingHistoryTooltip(true)
        }

        // In manual-hide popup mode 1, every event is consumed, and a single-finger ACTION_UP
        // closes the tooltip if it is shown.
        if (chartView.config.hideTooltipManually &&
            chartView.config.tooltipPopupMode == 1) {
            // 터치가 1개 이고, 툴팁 닫기
            if (event.pointerCount == 1 && event.action == MotionEvent.ACTION_UP) {
                // 툴팁이 표시된 경우에만 닫는다
                if (dChartInnerView.isShownTooltipView) {
                    dChartInnerView.hideTooltipView()
                }
            }
            return true
        }
        // Outside that mode, the event goes to the RelativeLayout default handling.
        return super.onTouchEvent(event)
    }
}
