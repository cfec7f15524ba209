/*
 * Draws the scrolling chart surface and keeps the shared chart view's window state (drawDataIndex,
 * drawDataCount, barSpace, xpOrg) consistent with the scroll view. Each draw first turns the
 * scroll offset into the first visible data index. Special, index-area and intraday modes can
 * override that index. Volume-proportional bar spacing is filled in when needed. Layers are then
 * painted back to front in a fixed order: backgrounds, bull/bear bands, grids and graphs,
 * dividers, price boxes, the moving block, tools, horizontal line, cross hair, tooltip and scroll
 * bar. Touch handlers outside this class set isLongPressed, pressedLocation and the tooltip and
 * horizontal-line flags, and draw reads them to choose between a cross hair and a horizontal line.
 * The zoom entry points recompute barSpace and drawDataCount, and resetContentSize then resizes
 * the scroll content and plans a scroll. zoomingDataIndex carries the zoom anchor into
 * resetContentSize and the next draw, which clears it.
 */
package com.obvatro.heromts.chart

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.os.Looper
import android.view.View
import android.widget.RelativeLayout

import com.obvatro.heromts.chart.axis.DYAxis
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph
import com.obvatro.heromts.chart.graph.type.chart.DEquiVolumeGraph
import com.obvatro.heromts.chart.graph.type.chart.DHeikinAshiGraph
import com.obvatro.heromts.chart.graph.type.extra.DDomesticIndexAreaGraph
import com.obvatro.heromts.chart.graph.type.extra.DGlobalIndexAreaGraph
import com.obvatro.heromts.chart.graph.type.market.DFinanceGraph
import com.obvatro.heromts.chart.graph.type.specialChart.DCounterClockGraph
import com.obvatro.heromts.chart.graph.type.specialChart.DScatterGraph
import com.obvatro.heromts.chart.graph.type.specialChart.DSpecialChartGraph
import com.obvatro.heromts.chart.tooltip.DCustomTooltip
import com.obvatro.heromts.chart.tooltip.DTooltipView
import com.obvatro.heromts.chart.util.DChartUtil
import com.obvatro.heromts.chart.util.DChartUtil.Companion.applyDensity
import com.obvatro.heromts.chart.util.DChartUtil.Companion.drawCircle
import com.obvatro.heromts.chart.util.DChartUtil.Companion.drawDashLine
import com.obvatro.heromts.chart.util.DChartUtil.Companion.drawFillCircle
import com.obvatro.heromts.chart.util.DChartUtil.Companion.drawFillRect
import com.obvatro.heromts.chart.util.DChartUtil.Companion.drawFillRoundedRect
import com.obvatro.heromts.chart.util.DChartUtil.Companion.drawLine
import com.obvatro.heromts.chart.util.DChartUtil.Companion.drawTextAt
import com.obvatro.heromts.chart.util.DChartUtil.Companion.getCandleSign
import com.obvatro.heromts.chart.util.DChartUtil.Companion.getDashPattern
import com.obvatro.heromts.chart.util.DChartUtil.Companion.getFormattedPercent
import com.obvatro.heromts.chart.util.DChartUtil.Companion.getFormattedPrice
import com.obvatro.heromts.chart.util.DChartUtil.Companion.getPercent
import com.obvatro.heromts.chart.util.DChartUtil.Companion.hexStringToColorInt
import com.obvatro.heromts.chart.util.DChartUtil.Companion.isDebug
import com.obvatro.heromts.chart.util.DChartUtil.Companion.minimumLineWidth
import com.obvatro.heromts.chart.util.DChartUtil.Companion.roundToInt

import java.math.RoundingMode

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Inner drawing layer placed inside the scroll view's content; it holds references to the chart
 * view (shared layout and data state) and the scroll view (offset, zoom and moving-block state),
 * and attaches its tooltip view to the chart view rather than to itself.
 */
class DChartInnerView(_context: Context, _chartView: DMTSChartView, _scrollView: DChartScrollView) :
    RelativeLayout(_context) {

    /**
     * 롱프레스
     */
    var isLongPressed = false

    /**
     * 수평선 보여주기 설정
     */
    var isShownHorizontalLine = false

    // 툴팁 표시 여부
    var isShownTooltipView = false

    /**
     * 툴팁 대상 블록
     */
    var targetBlock: DBlock? = null

    /**
     * 툴팁 대상 그래프
     */
    var targetGraph: DGraph? = null

    /**
     * 스크롤 View
     */
    private var scrollView: DChartScrollView = _scrollView

    /**
     * 이동 중인 블록 배경 페인트
     */
    private var movingBlockBackgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * 차트 View
     */
    var chartView: DMTSChartView = _chartView

    // 툴팁 뷰
    var tooltipView: DTooltipView = DTooltipView(context, chartView, this)

    // 커스텀 툴팁 뷰
    var customTooltip: DCustomTooltip = DCustomTooltip(chartView)

    /**
     * 기본 막대 간격
     */
    private val defaultBarSpace: Double = applyDensity(10.0f).toDouble()

    /**
     * 최대 꼬리 두께
     */
    private val maxTailWidth: Double = applyDensity(1.0f).toDouble()

    /**
     * 이 갯수보다 많이 표시하면 막대 폭을 막대 간격과 같게 한다.
     */
    private val compressDrawDataCount = 300

    /**
     * 이전 표시된 데이터 갯수
     */
    private var prevDrawDataCount = -1

    /**
     * 줌 데이터 인덱스
     */
    var zoomingDataIndex = -1

    // 롱프레스된 위치
    var pressedLocation = PointF(0f, 0f)

    // 크로스 포인트
    var crossPoint = PointF()

    /**
     * 선택한 데이터
     */
    var selectedDataIndex = -1
    /**
     * X coordinate paired with selectedDataIndex: updateSelectedIndex clamps it to the inner
     * area's left and right edges, or moves it to the last item's bar when the touch is past the
     * data, and sets it to -1 when there is no data.
     */
    var selectedLocationX = -1.0f

    init {
        // A ViewGroup marked will-not-draw skips its own drawing pass, so this flag has to be
        // cleared or the overridden draw would never paint the chart.
        setWillNotDraw(false)
        // The tooltip starts GONE and is added to the chart view, not to this layout, so it does
        // not move with the scrolled content; showTooltipView and updateTooltipViewVisibility
        // later toggle it.
        tooltipView.visibility = View.GONE
        chartView.addView(tooltipView)
    }

    /**
     * 현재 차트에 표시된 데이터 갯수
     */
    private val dataCount: Int
        get() {
            // The first matching mode wins, in this order: special chart, domestic index, global
            // index, intraday, then the plain chart count. If several flags are set at once, the
            // earlier branch decides. Scrolling, content size, paging and the scroll bar all use
            // this count instead of chartView.dataCount.
            return when {
                // 특수 차트 -> 데이터 갯수 다름
                chartView.isShownSpecialChart -> {
                    chartView.specialChartDataCount
                }
                // 국내지수 -> 데이터 갯수 다름
                chartView.isShownDomesticIndexAreaGraph -> {
                    chartView.domesticIndexAreaGraphDataCount
                }
                // 해외지수 -> 데이터 갯수 다름
                chartView.isShownGlobalIndexAreaGraph -> {
                    chartView.globalIndexAreaGraphDataCount
                }
                // 시간별 조회 -> 데이터 갯수 다름
                chartView.isShownIntradayGraph -> {
                    chartView.intradayGraphDataCount
                }
                else -> {
                    chartView.dataCount
                }
            }
        }

    /**
     * Runs the whole frame: resolve cross/horizontal-line mode, derive the visible window, refresh
     * target and selection, then paint layers in order. Later layers cover earlier ones, so moving
     * a step changes what is on top.
     */
    override fun draw(_canvas: Canvas) {
        super.draw(_canvas)
        // super.draw still runs, so child views are drawn even before initialization; only the
        // chart layers are skipped.
        if (!chartView.isChartInitialized) return

        // Kept mutable because a visible tooltip can force the cross on further down, after the
        // long-press decision.
        var isDrawCross: Boolean
        val isDrawHorizontalLine: Boolean
        // Decision table: with the horizontal-line feature on, a long press outside outerAreaRect
        // hides the tooltip and draws only the horizontal line. A long press inside draws the
        // cross. After release, a horizontal line already shown stays, and otherwise nothing is
        // drawn.
        if (isLongPressed) {
            // 터치로 수평선 표시하기 -> 차트 영역 밖에서 롱탭 -> 수평선 표시
            if (chartView.config.useShowHorizontalLineByTouch && !chartView.outerAreaRect.contains(pressedLocation.x, pressedLocation.y)) {
                // 툴팁표시안함
                hideTooltipView()
                isDrawCross = false
                isDrawHorizontalLine = true
            } else {
                // 차트 영역 안이면 크로스 표시
                isDrawCross = chartView.outerAreaRect.contains(pressedLocation.x, pressedLocation.y)
                isDrawHorizontalLine = false
            }
        } else {
            // 터치로 수평선 표시하기 -> 수평선 표시 중이면 유지
            if (chartView.config.useShowHorizontalLineByTouch && isShownHorizontalLine) {
                // 수평선 표시함
                isDrawHorizontalLine = true
                isDrawCross = false
            } else {
                // 수평선 표시안함
                isDrawCross = false
                isDrawHorizontalLine = false
            }
        }

        // 수평선을 그리지 않고 툴팁이 표시 중이면 크로스도 표시함
        if (!isDrawHorizontalLine && isShownTooltipView) {
            // After the finger lifts, the cross stays with a tooltip that remains open, unless the
            // horizontal line is showing.
            isDrawCross = true
        }

        // 인디케이터 move
        if (scrollView.isIndicatorBlockMoving) {
            // 블록내 currentPriceBox 등 그리면서 생기는 찌꺼기를 없애기 위해 호출
            _canvas.drawColor(chartView.viewBackgroundColor)
        }

        // x축 시작점 계산
        val viewWidth = chartView.innerAreaRect.width()
        // Right-aligns the visible bars: with an inner width of 1000, barSpace 10.4 and 96 bars,
        // the bars take 998.4 px, so the first bar starts 1.6 px after innerAreaRect.left.
        chartView.xpOrg = viewWidth - chartView.barSpace * chartView.drawDataCount + chartView.innerAreaRect.left

        // During a pinch, setBarSize adjusts drawDataIndex directly, so the scroll offset is only
        // turned into an index when no zoom is in progress.
        if (scrollView.isZooming == false) {
            // A positive anchor means a zoom just set up a planned scroll; this frame keeps the
            // zoom's drawDataIndex instead of reading a stale offset, and clears the anchor so
            // later frames follow scrolling again.
            if (zoomingDataIndex > 0) {
                zoomingDataIndex = -1
            } else {
                val offsetX: Double = scrollView.contentOffsetX
                // Converts the pixel offset to a bar index with roundToInt; for example, an offset
                // of 520 with barSpace 10 gives 52.
                val roundContentOffsetIndex = roundToInt(offsetX / chartView.barSpace)
                val lastRoundContentOffsetIndex =
                        dataCount - chartView.drawDataCount + chartView.leadingSpanCount
                // Distance from the right-most start index, used to snap near-end positions to the
                // end.
                val selectedRoundContentOffsetIndex = Math.abs(roundContentOffsetIndex - lastRoundContentOffsetIndex)
                // 0.005 : 스크롤 민감도
                val drawDataIndex = min(roundContentOffsetIndex, lastRoundContentOffsetIndex)
                // Snaps to the end when within 0.5% of the visible count; with 400 bars the
                // tolerance is 2, so index 403 against 405 becomes 405. Otherwise min keeps the
                // index from going past the end.
                chartView.drawDataIndex = if (selectedRoundContentOffsetIndex.toDouble() <= (chartView.drawDataCount * 0.005))
                    lastRoundContentOffsetIndex
                else
                    drawDataIndex
            }
        }
        // 산점도, 방향성의 경우 스크롤 없이 전체 그래프 드러나도록 한다.
        if (chartView.specialChartGraph is DScatterGraph || chartView.specialChartGraph is DCounterClockGraph) {
            // Scatter and counter-clock graphs show everything at once; when isShownSpecialChart
            // is set, dataCount equals specialChartDataCount, so the start index becomes 0.
            chartView.drawDataIndex = dataCount - chartView.specialChartDataCount
        }
        // Volume-proportional bars have different widths, so bars are laid out from the inner left
        // edge instead of the right-aligned xpOrg, and the width table is rebuilt every frame from
        // the current window.
        if (chartView.isShownCandleVolume) {
            // 거래량 막대 간격이 다르므로 x축 시작점을 차트 영역 시작점으로 맞춘다.
            chartView.xpOrg = chartView.innerAreaRect.left.toDouble()

            // 거래량에 비례한 막대 간격 계산
            updateBarSpaceArray()
        }
        // 국내지수 확인
        if (chartView.isShownDomesticIndexAreaGraph) {
            // These overrides run after the scroll-derived index, so index-area and intraday modes
            // take their own start index; when several are on, the last assignment (intraday)
            // wins.
            chartView.drawDataIndex = chartView.domesticIndexAreaGraphDrawDataIndex
        }
        // 해외지수확인
        if (chartView.isShownGlobalIndexAreaGraph) {
            chartView.drawDataIndex = chartView.globalIndexAreaGraphDrawDataIndex
        }
        // 시간별 조회 DrawDataIndex 업데이트
        if (chartView.isShownIntradayGraph) {
            chartView.drawDataIndex = chartView.intradayGraphDrawDataIndex
        }

        // Order matters: updateTargetBlock sets targetGraph, which the visibility check and
        // updateSelectedIndex read, and selectedDataIndex must be fresh before updateTooltipView
        // runs later in this frame.
        updateTargetBlock()
        updateTooltipViewVisibility()
        updateSelectedIndex()
        // 1. 차트 블록 배경색
        drawBlockBackground(_canvas)
        // 2. 양봉, 음봉
        drawBullBear(_canvas)
        // 3. 그리드, 그래프
        for (block in chartView.getShownBlocks()) {
            //이동 중 인 경우, 따로 그린다. - 뒤쪽 블록에서 그려지는 것 방지
            if (!scrollView.isIndicatorBlockMoving || scrollView.movingBlock !== block) {
                // VerticalGrid 그리기 (HorizontalGrid는 block.draw()에서 그린다.)
                chartView.gridLine.drawVerticalGrid(_canvas, block.rect)
                // The vertical grid is drawn even for a block with an empty rect; only the block's
                // own drawing is skipped.
                if (!block.rect.isEmpty) {
                    block.draw(_canvas)
                }
            }
        }
        // 4. 블럭 구분선
        if (chartView.config.showBlockDivider) {
            // Dividers come after all block contents so graphs never cover the separating lines.
            drawBlockDivider(_canvas)
        }

        // 5. 차트 블럭내 테두리
        if (chartView.config.showBlockInnerBorder) {
            drawBlockInnerBorder(_canvas)
        }
        // 6. 현재가 박스
        drawCurrentPriceBox(_canvas)

        // 블록 이동 중 --> 다른 블럭에 z-order에서 가려지는 것을 방지하기 위해 따로 그린다.
        if (scrollView.isIndicatorBlockMoving) {
            // The dragged block is painted after every other block and price box so its shadow and
            // contents sit on top.
            drawMovingBlock(_canvas)
        }
        // 7. 과거 데이터 조회
        if (chartView.isChartInitialized) {

            // Special charts never page in older data; the other modes check whether the view sits
            // at the left end of both the scroll content and the data.
            if (chartView.isShownSpecialChart == false) {
                // Leftmost scroll position; scrollX can dip below zero during overscroll, hence
                // <=.
                val isFirstPage = scrollView.scrollX <= 0.0
                // With a maximum visible count configured, the window counts as at the start when
                // the index is negative, when there are more visible slots than data, or when the
                // window already holds the maximum count; otherwise the start index must be 0 or
                // 1.
                val isLastPage = if (chartView.config.useMaxDrawDataCount) {
                    // maxDrawDataCount 설정한 경우
                    (chartView.drawDataIndex < 0 || (chartView.drawDataCount > chartView.dataCount || chartView.config.maxDrawDataCount == chartView.drawDataCount))
                } else {
                    chartView.drawDataIndex <= 1
                }
                if (isFirstPage && isLastPage) {
                    // Fires on every frame that meets both conditions.
                    chartView.sendRequestData(false)
                }
            }
        }
        // 추세선 그리기
        drawAutoTrendLineTool(_canvas)
        // 조회구간 그리기
        drawSelectRangeTool(_canvas)
        // 기울기,수평선 그리기
        for (tool in chartView.drawingTools) {
            // User drawing tools are painted after the auto trend line and range tool, so they
            // appear above them.
            tool.draw(_canvas)
        }
        // HorizontalLine을 그린다.
        if (isDrawHorizontalLine) {
            // 수평선 그리기
            drawHorizontalLine(_canvas)
        }

        // 8. 캔들차트, 일반지표차트 툴팁 or 트레이딩 히스토리 툴팁 (메인 스레드에서만)
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The tooltip is a View, so its data and layout are only changed when draw runs on the
            // main looper's thread; on other threads crossPoint keeps the value from the last
            // main-thread frame.
            updateTooltipView()
        }
        // Cross overlays use crossPoint as updateTooltipView left it, so they follow the snapped
        // selection rather than the raw finger position.
        if (isDrawCross) {
            // 1. 십자선
            if (chartView.config.showCrossLine) drawCrossLine(_canvas, crossPoint)
            // 2. 크로스포인트
            if (chartView.config.showCrossPoint) drawCrossPoint(_canvas, crossPoint)
            // 3. 비교크로스
            if (chartView.config.compareCrossType > 0) {
                // Any positive compareCrossType turns the compare cross on.
                drawCompareCross(_canvas, crossPoint)
            }
            // 4. 커스텀 툴팁
            if (chartView.config.showCustomTooltip) {
                // Drawing the custom tooltip hides the regular tooltip view for this frame.
                drawCustomTooltip(_canvas, crossPoint)
            }
        }
        // 9. 스크롤 바
        if (chartView.isShowingScrollBar()) {
            // The scroll bar goes on top of the chart content and cross overlays.
            drawScrollBar(_canvas)
        }
        // 차트 데이터 영역 정보 -  디버거용
        if (isDebug) {
            // Debug text is drawn last so nothing covers it.
            drawIndexInfo(_canvas)
        }
    }

    /**
     * 이동 중인 차트 블록 그리기 (그림자 포함)
     */
    private fun drawMovingBlock(canvas: Canvas) {
        // Read once so the block drawn is the one being dragged at the start of this frame.
        val movingBlock = scrollView.movingBlock

        if (movingBlock != null) {
            // Shadow blur radius and downward offset are both 5 dp, which makes the dragged block
            // look lifted.
            val radius = applyDensity(5.0f)
            val dy = applyDensity(5.0f)
            // 블록 이동 중 표시 됨 - 색 및 그림자 처리
            movingBlockBackgroundPaint.color = chartView.blockBackgroundColor
            movingBlockBackgroundPaint.style = Paint.Style.FILL_AND_STROKE
            // The shadow layer stays set on this reused paint; it is only used for moving blocks.
            movingBlockBackgroundPaint.setShadowLayer(radius, 0.0f, dy, Color.GRAY)

            // Fills the block rect with the block background, which also hides whatever was drawn
            // underneath in the block's old position.
            canvas.drawRect(movingBlock.rect, movingBlockBackgroundPaint)

            val lineWidth = minimumLineWidth.toFloat()
            // Top and bottom divider lines run from x 0 across the block's width, framing the
            // dragged block the same way drawBlockDivider frames fixed blocks.
            drawLine(canvas, PointF(0f, movingBlock.rect.top), PointF(movingBlock.rect.width(),
                    movingBlock.rect.top), chartView.blockDividerColor, lineWidth)
            drawLine(canvas, PointF(0f, movingBlock.rect.bottom), PointF(movingBlock.rect.width(),
                    movingBlock.rect.bottom), chartView.blockDividerColor, lineWidth)

            // VerticalGrid 그리기 (HorizontalGrid는 block.draw()에서 그린다.)
            chartView.gridLine.drawVerticalGrid(canvas, movingBlock.rect)
            // The block draws its own horizontal grid and graphs; the current-price boxes are
            // drawn again because the pass over all blocks ran before this block was repainted.
            movingBlock.draw(canvas)
            val leftAxis = movingBlock.leftYAxis
            leftAxis?.drawCurrentPriceBox(canvas)
            val rightAxis = movingBlock.rightYAxis
            rightAxis?.drawCurrentPriceBox(canvas)
        }
    }

    /**
     * 차트 블럭 배경색 그리기
     * 개별색이 설정된 경우 따로 체크해서 그린다.
     */
    private fun drawBlockBackground(canvas: Canvas) {
        // The dragged block gets its background in drawMovingBlock, and x-axis blocks get no
        // background here.
        for (block in chartView.blocks) {
            if (block === scrollView.movingBlock || block.isXAxisBlock() == true) continue
            // 차트 블럭 배경색
            drawFillRect(canvas, block.rect, chartView.blockBackgroundColor)

            // Layout구조 : Leftaxis     innerAreaRect    RightAxis

            val leftAxis = block.leftYAxis
            // The axis strip covers the full chart height, not only this block, and is repainted
            // for every block, so the last block with a left axis decides the strip's colour.
            if ((leftAxis != null) && (chartView.leftYAxisWidth > 0)) {
                // yAxis 색
                val leftBackgroundRect = RectF(0f, 0f, chartView.leftYAxisWidth, chartView.rect.height())
                drawFillRect(canvas, leftBackgroundRect, hexStringToColorInt(leftAxis.config.backgroundColor))
            }

            val rightAxis = block.rightYAxis
            // Same for the right axis: the strip spans from rect.width() - rightYAxisWidth to
            // rect.width() over the full height.
            if (rightAxis != null && chartView.rightYAxisWidth > 0) {
                // yAxis 색
                //라이트축의 영역 계산
                val startX = chartView.rect.width() - chartView.rightYAxisWidth
                val endX = startX + chartView.rightYAxisWidth
                val rightBackgroundRect = RectF(startX, 0f, endX, chartView.rect.height())
                drawFillRect(canvas, rightBackgroundRect, hexStringToColorInt(rightAxis.config.backgroundColor))
            }
        }
    }

    /**
     * 양봉, 음봉 박스
     */
    private fun drawBullBear(canvas: Canvas) {
        // Both the flag and a bull/bear graph are needed; otherwise no bands are drawn.
        if (!chartView.isShownBullBear) {
            return
        }
        val bullBearGraph = chartView.bullBearGraph ?: return
        // 양봉 음봉 처리
        val bullArr = IntArray(chartView.drawDataCount)
        for (i in 0 until chartView.drawDataCount) {
            bullArr[i] = 0
        }
        // Slot i maps to data index drawDataIndex + i; negative indices (leading space) stay 0.
        for (i in 0 until chartView.drawDataCount) {
            val dataIndex = chartView.drawDataIndex + i
            if (dataIndex < 0) {
                continue
            }
            // 양봉
            val bullIndicator = bullBearGraph.getIndicatorData(0)
            if (bullIndicator != null && dataIndex < (bullIndicator.size)) {
                val value = bullIndicator[dataIndex]
                if (!value.isNaN() && value != 0.0) {
                    // The indicator value is truncated to Int and stored. A bear value checked
                    // next overwrites a bull value at the same index.
                    bullArr[i] = bullIndicator[dataIndex].toInt()
                }
            }
            // 음봉
            val bearIndicator = bullBearGraph.getIndicatorData(1)
            if (bearIndicator != null && dataIndex < (bearIndicator.size)) {
                val value = bearIndicator[dataIndex]
                if (!value.isNaN() && value != 0.0) {
                    // The minus sign marks bear; only the sign is later used for colour, but
                    // differing magnitudes still split runs.
                    bullArr[i] = -bearIndicator[dataIndex].toInt() // '-'를 붙여서 bear 임을 알린다.
                }
            }
        }
        // Bands cover the whole chart height, behind every block's graphs.
        val startY = chartView.rect.top
        val height = chartView.rect.height()
        var begin = -1
        var end = -1
        var a: Int // 현재 값
        var b: Int // 다음(오른쪽) 값
        // Run-length scan: a run ends where the next slot differs. Example: [0,1,1,-1,0] gives a
        // bull band over slots 1..2, ended at i=2 with end=3, then a bear band over slot 3, ended
        // at i=3 with end=4.
        for (i in 0 until chartView.drawDataCount) {
            a = bullArr[i]
            // The slot past the last visible bar counts as 0, which closes any run still open at
            // the right edge.
            b = if (i + 1 < (chartView.drawDataCount)) {
                bullArr[i + 1]
            } else {
                0
            }
            // A run only starts on a non-zero slot, so gaps with no signal get no band.
            if (begin < 0 && a != 0) {
                begin = i
            }
            // end is exclusive: a run over slots begin..i draws up to bar i + 1.
            if (begin >= 0 && a != b) { // 다음 값과 다를 때 구간 종료
                end = i + 1
            }
            if (end > 0) {
                // Window positions become absolute data indices, clamped at 0 so leading empty
                // slots do not give negative indices.
                var iBegin = begin + chartView.drawDataIndex
                if (iBegin < 0) {
                    iBegin = 0
                }
                var iEnd = end + chartView.drawDataIndex
                if (iEnd < 0) {
                    iEnd = 0
                }
                var xBegin = chartView.getPointXByIndex(iBegin).toFloat()
                // Bar centres of the first bar in the run and the bar after it.
                var xEnd = chartView.getPointXByIndex(iEnd).toFloat()
                // 캔들차트, 거래량 의 경우 barSpaceArray 사용하여야 함 (barSpace 모두 다름)
                var barSpaceAtBeign = chartView.barSpace
                var barSpaceAtEnd = chartView.barSpace
                if (chartView.isShownCandleVolume) {
                    // With volume-proportional spacing each bar has its own width, so half of that
                    // width is used at each edge; an index outside the table gives 0.
                    barSpaceAtBeign = if (iBegin < (chartView.barSpaceArray.size)) {
                        chartView.barSpaceArray[iBegin]
                    } else {
                        0.0
                    }
                    // The end offset is only taken while the end bar is inside the visible window;
                    // past it the band ends at the returned x unchanged.
                    barSpaceAtEnd = if (iEnd < (chartView.barSpaceArray.size)
                            && iEnd < (chartView.drawDataIndex + chartView.drawDataCount)) {
                        chartView.barSpaceArray[iEnd]
                    } else {
                        0.0
                    }
                }

                // 막대 중심에서 막대 간격의 절반만큼 앞으로 이동
                xBegin -= (barSpaceAtBeign / 2.0).toFloat()
                // Moving each edge back half a bar puts the band boundaries between bars: centres
                // 105 and 135 with barSpace 10 give a band from 100 to 130.
                xEnd -= (barSpaceAtEnd / 2.0).toFloat()
                val width = xEnd - xBegin
                val rect = RectF(xBegin, startY, xBegin + width, startY + height)
                val bgColor: Int
                // Colour comes from the sign of the run: drawColors[0] for bull, drawColors[1] for
                // bear.
                if (a > 0) {
                    bgColor = hexStringToColorInt(bullBearGraph.config.drawColors[0]) // 양봉 배경색
                } else {
                    bgColor = hexStringToColorInt(bullBearGraph.config.drawColors[1]) // 음봉 배경색
                }
                drawFillRect(canvas, rect, bgColor)
                // When the next slot is non-zero, a new run starts there right away; otherwise the
                // scan waits for the next non-zero slot.
                if (b != 0) {
                    // 다음 값부터 새 구간 시작
                    begin = i + 1
                } else {
                    begin = -1
                }
                end = -1
            }
        }
    }

    /**
     * 자동추세선
     */
    private fun drawAutoTrendLineTool(canvas: Canvas) {
        // 자동추세선 그리기
        if (chartView.subConfig.showAutoTrendLineTool && chartView.subConfig.autoTrendLineToolVisibles.contains(true)) {
            // The tool's block is reassigned before every draw so it follows the current chart
            // block, for example after blocks are reordered.
            chartView.autoTrendLineTool.block = chartView.getChartBlock()
            // Drawn only when the tool is on and at least one of its visibility flags is true.
            chartView.autoTrendLineTool.draw(canvas)
        }

    }

    /**
     * 선택구간
     */
    fun drawSelectRangeTool(_canvas: Canvas) {
        if (!chartView.isShownSelectRangeTool) {
            return
        }
        // Like the auto trend line, the range tool is rebound to the current chart block on each
        // draw.
        chartView.selectRangeTool.block = chartView.getChartBlock()
        chartView.selectRangeTool.draw(_canvas)
    }

    /**
     * 블럭 구분선
     */
    private fun drawBlockDivider(canvas: Canvas) {
        val lineWidth = minimumLineWidth.toFloat()
        // For index-area graphs only the first block is framed, and its bottom line is raised by
        // xAxisPadding so it sits above the x-axis labels.
        if(targetGraph is DDomesticIndexAreaGraph || targetGraph is DGlobalIndexAreaGraph){
            //국내지수또는 해외지수의 1개 블럭의 영역표시 디바이더
            val firstBlock = chartView.getFirstBlock()
            if(firstBlock != null){
                drawLine(canvas, PointF(0f, firstBlock.rect.top), PointF(firstBlock.rect.width(), firstBlock.rect.top), chartView.blockDividerColor, lineWidth)
                drawLine(canvas, PointF(0f, firstBlock.rect.bottom - firstBlock.xAxisPadding),
                        PointF(firstBlock.rect.width(), firstBlock.rect.bottom - firstBlock.xAxisPadding), chartView.blockDividerColor, lineWidth)
            }
        }
        else{
            // Otherwise every block, including x-axis blocks, gets a top and a bottom line across
            // its width; neighbouring blocks draw lines at their shared edge.
            for (i in chartView.blocks.indices) {
                val block = chartView.blocks[i]
                // block 상단
                val startPoint = PointF(0f, block.rect.top)
                val endPoint = PointF(block.rect.width(), block.rect.top)
                drawLine(canvas, startPoint, endPoint, chartView.blockDividerColor, lineWidth)
                // block 하단
                val startPoint2 = PointF(0f, block.rect.bottom)
                val endPoint2 = PointF(block.rect.width(), block.rect.bottom)
                drawLine(canvas, startPoint2, endPoint2, chartView.blockDividerColor, lineWidth)
            }
        }

    }

    /**
     * 차트 블럭내 테두리 표시
     */
    private fun drawBlockInnerBorder(canvas: Canvas) {
        // Each block draws its own inner border.
        for (block in chartView.blocks) {
            block.drawInnerBorder(canvas)
        }
    }

    /**
     * 현재 BarSpace를 설정된 Data갯수를 기준으로 맞춰준다.
     *
     * @param drawCount 그리고자 하는 Data갯수
     */
    fun setChartZoomScale(drawCount: Int) {
        // Returns early when the count already matches, so the min/max clamp and zoom scale update
        // are skipped in that case.
        if (chartView.drawDataCount == drawCount) return
        //데이터의 구간을 drawCount갯수로 만들기 위해, 현재barSpace설정
        val checkedDataCount = max(chartView.config.minDrawDataCount, drawCount)
        val roundDataCount = min(chartView.config.maxDrawDataCount, checkedDataCount)
        val viewWidth = chartView.innerAreaRect.width()
        // Example: inner width 1000 and 150 bars give barSpace 6.67.
        chartView.barSpace = viewWidth.toDouble() / roundDataCount
        //barSpace과 drawDataCount값을 동기화 한다.
        chartView.drawDataCount = roundToInt(viewWidth.toDouble() / chartView.barSpace)
        // 줌스케일업데이트
        val newZoomScale = chartView.barSpace / defaultBarSpace
        // The zoom scale is barSpace relative to the density-scaled 10 dp default, so the scroll
        // view's pinch continues from this level.
        chartView.scrollView.zoomScale = newZoomScale
        // 줌스케일에 맞게 막대 크기 업데이트
        setBarSize(newZoomScale)
    }

    /**
     * Zooms to a count while keeping the right edge fixed. Only the lower bound is applied here;
     * setChartZoomScale applies the upper bound.
     */
    fun setDrawDataCountConfigForZooming(drawCount: Int) {
        val roundDataCount = max(drawCount, chartView.config.minDrawDataCount)
        // Anchor is the last visible index; with drawDataIndex 100 and 50 bars it is 149.
        zoomingDataIndex = chartView.drawDataIndex + (chartView.drawDataCount - 1)
        // Shifting the start by the count change keeps that anchor at the right edge: going to 40
        // bars moves the start to 110, showing 110..149.
        chartView.drawDataIndex += (chartView.drawDataCount - roundDataCount)
        setChartZoomScale(roundDataCount)
    }

    /**
     * 줌인,아웃시 BarSize 변경
     * @param scale : zoomScale
     */
    fun setBarSize(scale: Double) {
        // All spacing below is the inner area width divided by a bar count.
        val viewWidth = chartView.innerAreaRect.width()
        // Unless smooth zooming is set, an initialized chart snaps the pinch scale to a fixed
        // ladder of bar counts, so bar spacing settles on repeatable values when the gesture ends.
        if (chartView.isChartInitialized && !chartView.config.zoomingSmooth) {
            // 줌스케일에 맞게 막대 크기 재조정.
            // 줌인아웃하다가 손을 땔 때 막대간격이 캔들마다 떨어지지 않도록 하기 위해서 적용한다.
            val candidateArray = arrayListOf<Int>()
            //디폴트 차트 사이즈 기준의 80%로 줄인다.
            var currentDrawDataCount = chartView.config.defaultDrawDataCount.toDouble()
            // Ladder below the default, by factors of 0.8 with truncation, down to
            // minDrawDataCount: default 100 and min 20 give 80, 64, 51, 40, 32, 25, 20.
            while (true) {
                val reducedDataCount = (currentDrawDataCount * 0.8).toInt()
                if (reducedDataCount < chartView.config.minDrawDataCount) {
                    break;
                } else {
                    candidateArray.add(reducedDataCount)
                    currentDrawDataCount = reducedDataCount.toDouble()
                }
            }
            //디폴트크기의 120%부터 최대까지 1.2배씩 늘린다.
            var decibelSize = (chartView.config.defaultDrawDataCount.toDouble() * 1.2).toInt()
            // Ladder above the default by factors of 1.2: default 100 and max 300 give 120, 144,
            // 172, 206, 247, 296. The first value is added before the check, so it can exceed the
            // maximum.
            while (true) {
                candidateArray.add(decibelSize)
                decibelSize = (decibelSize.toDouble() * 1.2).toInt()
                if (decibelSize > chartView.config.maxDrawDataCount)
                    break
            }
            //디플트크기와 최대,최소크기
            candidateArray.add(chartView.config.defaultDrawDataCount)
            candidateArray.add(chartView.config.minDrawDataCount)
            candidateArray.add(chartView.config.maxDrawDataCount)
            //이렇게 모인 candidateArray값을 정렬해서 정식 Array로 사용한다.
            val filteredArray =
                ArrayList<Int>(candidateArray.distinct().sorted())
            //현재의 Scale을 이용해서 적정한 drawDataSize를 계산한다.
            val fittedMaxDataSize = (viewWidth / (defaultBarSpace * scale)).toInt()
            // Falls back to the current count when no rung is large enough.
            var tickSize = chartView.drawDataCount //디폴트로 현재 DrawDatacount로 한다.
            for (i in filteredArray.indices) {
                // Picks the smallest rung at or above the fitted count: 66 snaps to 80, so
                // barSpace becomes 12.5.
                if (filteredArray[i] >= fittedMaxDataSize) {
                    tickSize = filteredArray[i]
                    break
                }
            }
            //계산된 tickSize가 fittedMaxDataSize보다 작을 때에는 fittedMaxDataSize로 한다.
            if (tickSize < fittedMaxDataSize) tickSize = fittedMaxDataSize
            //구해진 drawDataSize를 가지고 barSapce를 갱신한다.
            chartView.barSpace = viewWidth.toDouble() / tickSize
        } else {
            // With smooth zooming, spacing follows the scale directly.
            chartView.barSpace = defaultBarSpace * scale
        }
        //막대 간격을 최소,최대 범위로 제한한다.
        val maxBarSpace = viewWidth.toDouble() / chartView.config.minDrawDataCount
        val minBarSpace = viewWidth.toDouble() / chartView.config.maxDrawDataCount
        if (chartView.barSpace >= maxBarSpace) {
            chartView.barSpace = maxBarSpace
            // Hitting a limit records the current scale as the scroll view's zoom limit, which
            // limits how far the pinch can go.
            scrollView.maximumZoomScale = scale
        }
        if (chartView.barSpace <= minBarSpace) {
            chartView.barSpace = minBarSpace
            scrollView.minimumZoomScale = scale
        }
        //드로잉될 데이터 갯수를 계산한다.
        prevDrawDataCount = chartView.drawDataCount
        if (chartView.barSpace > 0) {
            chartView.drawDataCount = roundToInt(viewWidth.toDouble() / chartView.barSpace)
        }
        // Keeps the right edge fixed: going from 100 to 80 bars moves drawDataIndex 20 to the
        // right.
        if (prevDrawDataCount != chartView.drawDataCount) {
            val idx = prevDrawDataCount - chartView.drawDataCount
            chartView.drawDataIndex += idx
            // 데이터를 충분히 가지고 있지 않은 경우 표시 범위를 데이터 범위 안으로 조정한다.
            if (chartView.isChartDataRequested() == false || chartView.config.limitZoomOutToDataCount) {
                val left = (chartView.drawDataIndex <= 0)
                val right =
                    (chartView.drawDataCount < (dataCount + chartView.leadingSpanCount))
                // At or before the start, with the window still shorter than the data: pin the
                // start to 0 and anchor the planned scroll on the last visible bar.
                if (left && right) { //축소 or 스크롤시 왼쪽 끝 이동에서만 처리하기
                    chartView.drawDataIndex = 0
                    zoomingDataIndex = chartView.drawDataCount - 1
                }
                //축소하다가 최대로 줄때
                val last1 = (chartView.drawDataIndex + (chartView.drawDataCount - 1))
                val right1 = ((dataCount + chartView.leadingSpanCount) < last1)
                val right2 =
                    ((dataCount + chartView.leadingSpanCount) < chartView.drawDataCount)
                if (chartView.isChartInitialized && (right1 || right2)) {
                    // 축소시 마지막 봉이 좌측에 몰리는 현상 방지.
                    if (chartView.config.limitZoomOutToDataCount && dataCount > 0) {
                        // With the limit on, zoom-out stops at the data: 50 items, span 5, min 20
                        // and 120 requested bars give 55 bars and barSpace width/55.
                        val limitedDataCount = max(
                            chartView.config.minDrawDataCount,
                            dataCount + chartView.leadingSpanCount
                        )
                        chartView.drawDataCount = limitedDataCount
                        chartView.barSpace = viewWidth.toDouble() / limitedDataCount
                    }
                    // Right-aligns the window with the newest data; with 55 bars over 50 + 5 slots
                    // the start becomes 0.
                    chartView.drawDataIndex =
                        (dataCount + chartView.leadingSpanCount) - chartView.drawDataCount
                    zoomingDataIndex = dataCount - 1
                }
            }
        }
        //캔들 막대간격에 따라 막대두께 설정에 따른 바폭변경설정.
        chartView.barWidth = chartView.barSpace * chartView.config.barSpaceFactor
        // 표시 데이터가 많아 막대가 좁아지면 막대 폭을 막대 간격과 같게 한다.
        if (chartView.drawDataCount > compressDrawDataCount) {
            chartView.barWidth = chartView.barSpace
        }
        // 꼬리사이즈 설정
        chartView.tailWidth = chartView.barSpace * 0.2
        //꼬리크기 최대치 제한
        if (chartView.tailWidth > maxTailWidth) {
            chartView.tailWidth = maxTailWidth
        }
        // 리사이징.
        resetContentSize(true)
        // 스크롤바 표시.
        chartView.showScrollBar()
    }

    /**
     * Chart Data Count를 변경시(Update 시) scroll content Size를 변경하고자 호출한다.
     */
    fun resetContentSize(scrollTo: Boolean) {
        // Sizes the scroll content so scroll position maps to data index, then plans a scroll to
        // the current window. With no data it changes nothing and requests no redraw.
        var contentWidth: Double
        val viewWidth = chartView.innerAreaRect.width().toDouble()
        // Axis and padding width outside the inner area, added so the last bar can reach the right
        // edge.
        val contentMargin = chartView.rect.width() - chartView.innerAreaRect.width() // 나머지 차트블록의 좌우 여백
        if (dataCount > 0) {
            val emptyWidth = viewWidth - chartView.barSpace * chartView.drawDataCount
            // Example: barSpace 10, 500 items, 100 visible bars, inner width 1000, margin 60 and
            // span 5 give 5000 + 0 + 60 + 50 = 5110.
            contentWidth = chartView.barSpace * dataCount + emptyWidth + contentMargin + chartView.leadingSpanCount * chartView.barSpace
            if (contentWidth < viewWidth) {
                contentWidth = viewWidth
            }
            // 화면을 이동하고자 하는 위치를 미리 설정한다.
            var pageX: Int
            // After a zoom, the start is computed from the anchor so that the anchor ends up at
            // the right edge: anchor 149 with 40 bars gives 110.
            if (zoomingDataIndex > 0) {
                pageX = zoomingDataIndex - (chartView.drawDataCount - 1)
            } else {
                pageX = chartView.drawDataIndex
            }
            // When the last index is shown, the scroll target moves by the leading span.
            if (chartView.isShownLastIndex) {
                pageX += chartView.leadingSpanCount //여백만큼 이동
            }
            if (pageX < 0) {
                pageX = 0
            }
            var requestContentOffsetX = pageX.toDouble() * chartView.barSpace
            // Caps the offset so the view never scrolls past the content's end; in the example,
            // 405 * 10 = 4050 equals 5110 - 1060.
            if (requestContentOffsetX > contentWidth - chartView.rect.width()) {
                requestContentOffsetX = contentWidth - chartView.rect.width()
            }
            if (requestContentOffsetX < 0) {
                requestContentOffsetX = 0.0
            }
            // NaN, 무한대인 경우 콘텐츠 크기를 변경하지 않는다.
            if (!contentWidth.isNaN() && !contentWidth.isInfinite()) {
                // Layout params change only for finite widths, so a zero or NaN barSpace cannot
                // resize the content to a bad value.
                val param = scrollView.contentLayout.layoutParams
                // Rounded up so the last fraction of a pixel is still reachable by scrolling.
                param.width = roundToInt(ceil(contentWidth))
                // height 는 gravity가 top이고, blockheight를 사용하기 때문에 세팅한다.
                param.height = chartView.layoutParams.height
                scrollView.contentLayout.layoutParams = param
            }
            if (scrollTo) {
                // Scrolls to the offset when the caller asks for it; setBarSize always asks.
                scrollView.planScrollTo(requestContentOffsetX, 0.0)
            }
            // Redraw is requested even when no scroll was planned.
            chartView.requestDrawChart()
        }
    }

    /**
     * 크로스 라인 그리기
     *
     * @param canvas 캔버스
     */
    private fun drawCrossLine(canvas: Canvas, point: PointF) {
        var drawHorizontal = true
        var drawVertical = true
        // Mode 1 draws only the horizontal line, mode 2 only the vertical line; any other value
        // draws both.
        if (chartView.config.crossLineVisibilityMode == 1) {
            drawVertical = false
        } else if (chartView.config.crossLineVisibilityMode == 2) {
            drawHorizontal = false
        }
        val crossLineWidth = minimumLineWidth.toFloat()
        val crossLineColor = chartView.crossLineColor
        val crossLineStyle = chartView.config.crossLineStyle
        if (drawHorizontal) {
            // 수평 라인이 화면 전체를 지나가게 함 (drawLinex: 0 ~ viewWidth)
            val topY = point.y
            // Only the horizontal line checks for NaN and infinity; the vertical line is drawn
            // with whatever x is given.
            if (!topY.isNaN() && !topY.isInfinite()) {
                val drawLinex = 0f
                val drawLineEndx = chartView.rect.width()
                val startPoint = PointF(drawLinex, topY)
                val endPoint = PointF(drawLineEndx, topY)
                // A null dash pattern for the configured style means a solid line.
                val dashPattern = getDashPattern(crossLineStyle)
                if (dashPattern != null) {
                    drawDashLine(canvas, startPoint, endPoint, crossLineColor, crossLineWidth, 0f, dashPattern)
                } else {
                    drawLine(canvas, startPoint, endPoint, crossLineColor, crossLineWidth)
                }
            }
        }
        if (drawVertical) {
            // 수직 라인이 차트 높이 전체를 지나감 (0 ~ chartView.rect.height())
            val startPoint = PointF(point.x, 0f)
            val endPoint = PointF(point.x, chartView.rect.height())
            val dashPattern = getDashPattern(crossLineStyle)
            if (dashPattern != null) {
                drawDashLine(canvas, startPoint, endPoint, crossLineColor, crossLineWidth, 0f, dashPattern)
            } else {
                drawLine(canvas, startPoint, endPoint, crossLineColor, crossLineWidth)
            }
        }
    }

    /**
     * 크로스 점 그리기
     *
     * @param canvas 캔버스
     */
    private fun drawCrossPoint(canvas: Canvas, point: PointF) {
        // 세로선과 교차하는 점에 점을 찍는다.
        val xp = point.x
        val yp = point.y
        // x equal to 0 is treated as no point, which also covers the untouched default crossPoint
        // at (0, 0).
        if (xp == 0f) {
            return
        }
        // 오류 처리
        if (xp.isNaN() || xp.isInfinite()) {
            return
        }
        if (yp.isNaN() || yp.isInfinite()) {
            return
        }
        // Outer dot first, then the optional inner dot on top.
        drawFillCircle(canvas, xp, yp, chartView.crossPointSize, chartView.crossPointColor)
        if (chartView.config.showCrossInnerPoint) {
            drawFillCircle(canvas, xp, yp, chartView.crossInnerPointSize, chartView.crossInnerPointColor)
        }
    }

    /**
     * 비교 크로스 그리기
     *
     * @param canvas 캔버스
     */
    private fun drawCompareCross(canvas: Canvas, point: PointF) {
        // 오류 처리
        if (point.x.isNaN() || point.x.isInfinite() || point.y.isNaN() || point.y.isInfinite()) {
            // Nothing is drawn for a non-finite point.
            return
        }
        val crossLineWidth = minimumLineWidth.toFloat()
        val firstBlock = chartView.getFirstBlock()
        // Uses the tooltip's graph, falling back to the first block's first graph.
        val graph: DGraph? = targetGraph ?: firstBlock?.getFirstGraph()

        // Baseline is the y of value 0 on that graph, or the chart bottom when there is no graph.
        val originY: Float = graph?.getPointYByValue(0.0) ?: chartView.rect.bottom
        // crossPoint.y ~ min(crossPoint.y, originY) 부터 블럭 하단까지 선 그리기
        val startPointY = if (point.y > originY) originY else point.y
        val startPoint = PointF(point.x, startPointY)

        val rect = firstBlock?.innerRect ?: chartView.rect
        val endPointY = rect.bottom
        val endPoint = PointF(point.x, endPointY)
        drawLine(canvas, startPoint, endPoint, chartView.compareCrossLineColor, crossLineWidth)

        // Only as many markers as the shortest of the four style lists; extra entries in longer
        // lists are ignored.
        val count = min(min(chartView.compareCrossPointColors.size, chartView.compareCrossPointSizes.size),
                min(chartView.compareCrossPointBorderColors.size, chartView.compareCrossPointBorderWidths.size))
        for (i in 0 until count) {
            val c = chartView.compareCrossPointColors[i]
            val size: Float = chartView.compareCrossPointSizes[i].toFloat()
            val bc = chartView.compareCrossPointBorderColors[i]
            val bw = chartView.compareCrossPointBorderWidths[i].toFloat()
            val fx = point.x - size / 2
            // 두번째 점은 기준선(originY)에 표시
            val fy = (if (i == 1) originY else point.y) - size / 2
            // Square of the marker size centred on the point, filled and then outlined.
            val rect1 = RectF(fx, fy, fx + size, fy + size)
            drawFillCircle(canvas, rect1, c)
            drawCircle(canvas, rect1, bc, bw)
        }
    }

    /**
     * index별 지표 값 표시
     */
    private fun drawCustomTooltip(canvas: Canvas, point: PointF) {
        val graph = chartView.getFirstGraph() ?: return
        // Uses the index updateTooltipView gave the regular tooltip earlier in this frame.
        val index = tooltipView.dataIndex
        // The regular tooltip is hidden while the custom tooltip is painted directly on the
        // canvas.
        tooltipView.visibility = View.INVISIBLE
        customTooltip.updateRowData(point, graph, index)
        customTooltip.draw(canvas, point)
    }

    /**
     * BarSpaceArray: barSpace가 개별,변동으로 쓰이는 차트용. 현재는 거래량.
     * 거래량에 비례하여 표시 데이터별 막대 간격을 계산한다.
     */
    private fun updateBarSpaceArray() {
        // Needs a volume graph with data; otherwise the previous table is left as is.
        val graph = chartView.candleVolumeGraph ?: return
        val item = chartView.getChartData(graph.dataCode)
        if (item == null || item.size == 0) {
            return
        }

        // 기본 막대 간격으로 초기화
        val barSpaceCount = item.size + chartView.leadingSpanCount
        val barSpaceArray = ArrayList<Double>(barSpaceCount)
        for (i in 0 until barSpaceCount) {
            barSpaceArray.add(chartView.barSpace)
        }
        // Stored as a new list, so the table is rebuilt each frame.
        chartView.barSpaceArray = ArrayList<Double>(barSpaceArray)

        // 거래량의 경우 - Bar 사이즈가 거래량의 크기에 비례한다.
        var totalWidth = chartView.innerAreaRect.width()
        val size = chartView.drawDataCount
        var totalVolume = 0.0
        // drawCount 만큼만. 데이터가 없는 위치는 기본 막대 간격만큼 폭에서 뺀다.
        for (i in 0 until size) {
            val dataIndex = i + chartView.drawDataIndex
            val barSpace: Double
            if (dataIndex < 0) {
                barSpace = chartView.barSpace
            } else if (dataIndex < item.size) {
                val volume = item[dataIndex].volume
                if (!volume.isNaN() && !volume.isInfinite()) {
                    totalVolume += volume
                }
                continue
            } else {
                barSpace = chartView.barSpace
            }
            totalWidth -= barSpace.toFloat()
        }
        // 남은 폭을 거래량 비율로 나눈다.
        for (i in 0 until size) {
            val dataIndex: Int = i + (chartView.drawDataIndex)
            if (dataIndex < 0) {
                // chartView.barSpace로 채워져 있음.
                continue
            }
            if (dataIndex >= item.size) {
                // Visible slots past the data are appended at the uniform spacing, so the table
                // can grow past the item count.
                chartView.barSpaceArray.add(chartView.barSpace)
            } else {
                val vol: Double = item[dataIndex].volume
                if (vol.isNaN() || vol.isInfinite()) {
                    // A non-finite volume keeps its uniform spacing from the first pass.
                    continue
                }
                chartView.barSpaceArray[dataIndex] = (totalWidth * (vol / totalVolume))
            }
        }
    }

    /**
     * 타겟 block 조정
     */
    private fun updateTargetBlock() {
        // Block under the last pressed point; it can be null when the point lies outside every
        // block.
        val touchTargetStockBlock = chartView.getBlockByPoint(pressedLocation)

        // Both configuration flags pick the touched block; otherwise the tooltip always follows
        // the first block.
        when {
            // 롱탭한 영역의 block 표시
            chartView.config.showTooltipForTouchedBlock -> {
                targetBlock = touchTargetStockBlock
            }
            // Overlay 타임인 경우
            chartView.config.showTooltipAlwaysShowOverlay -> {
                // 롱탭한 영역의 block 표시
                targetBlock = touchTargetStockBlock
            }
            else -> {
                // 메인블럭에 고정
                targetBlock = chartView.getFirstBlock()
            }
        }
        // The tooltip graph is the target block's first graph, or null when there is no target
        // block.
        targetGraph = targetBlock?.getFirstGraph()
    }

    /**
     * 툴팁 View의 Visible 관련 처리
     */
    private fun updateTooltipViewVisibility() {
        // 캔들위에서 라인위치 표시
        if (chartView.config.locateTooltipLineOnCandle) {
            // In on-candle mode this method leaves the tooltip's visibility unchanged.
            return
        }

        val touchedX = pressedLocation.x
        val dataIndex = chartView.getDataIndexByPointX(touchedX)
        val isFinanceGraph = (targetGraph is DFinanceGraph)
        // 터치한 위치에 데이터가 없는 경우
        // 재무 그래프는 터치한 위치에 데이터가 없을 때에도 계속 표시되어야 하기 때문에 특별 처리해야 한다.
        val isNotTouchedData = dataIndex.toInt() >= chartView.dataCount
        // Touches outside the inner area horizontally, over either y axis, also hide it.
        val isTouchedLeftAxis = (touchedX < chartView.innerAreaRect.left) || (chartView.innerAreaRect.right < touchedX)

        // 툴팁 안보이게
        if ((isFinanceGraph == false && isNotTouchedData) || isTouchedLeftAxis) {
            tooltipView.visibility = View.INVISIBLE
            //일반적인 적용
        } else {
            // Otherwise visibility follows the tooltip flag, using INVISIBLE so the view keeps its
            // layout.
            tooltipView.visibility = if (isShownTooltipView) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * 선택된 데이터 인덱스가 선택될 수 있는 데이터 인덱스 범위안에 들어있는지 검사해서 선택된 X포인트와 인덱스를 가져오는 함수
     */
    private fun updateSelectedIndex() {
        // With no data the selection is cleared; a later tooltip update then finds a negative
        // index and returns early.
        if (dataCount == 0) {
            selectedDataIndex = -1
            selectedLocationX = -1f
            return
        } else {
            // A null target graph or a scatter graph leaves the previous selection untouched;
            // scatter selection is done by nearest point in updateTooltipView.
            targetGraph?.let {
                if (it is DScatterGraph) {
                    return
                }
                // The touch x is clamped into the inner area, so touching over an axis selects the
                // nearest edge bar.
                var touchedX = pressedLocation.x
                //좌표축의 오른쪽 경계를 넘어가면
                if (touchedX > chartView.innerAreaRect.right) {
                    touchedX = chartView.innerAreaRect.right
                }
                //좌표축의 왼쪽 경계를 넘어가면
                if (touchedX < chartView.innerAreaRect.left) {
                    touchedX = chartView.innerAreaRect.left
                }

                var index: Int = chartView.getDataIndexByPointX(touchedX).toInt()
                val graphType = it.config.graphType
                // Chart graphs are bounded by their chart data length, other graphs by their first
                // indicator series.
                if (graphType == DGraph.GraphType.CHART) {
                    // 차트 데이터를 사용하는 그래프 (DHeikinAshiGraph, DEquiVolumeGraph포함)
                    val itemList = chartView.getChartData(it.dataCode)
                    if (itemList == null) {
                        return
                    }
                    // Past the last item, the index becomes the last item and x is set to that
                    // item's bar position.
                    if (itemList.size <= index) {
                        //선택된 인덱스가 데이터의 범위를 초과하여 맨 끝으로 조정을 한다.
                        index = itemList.lastIndex
                        // The x moves with the index so the cross sits on the last bar rather than
                        // on empty space.
                        touchedX = chartView.getPointXByIndex(index).toFloat()
                    }
                } else {
                    val indicatorItem = it.getIndicatorData(0)
                    if (indicatorItem == null) {
                        return
                    }
                    val itemCount = indicatorItem.size
                    if (itemCount <= index) {
                        //선택된 인덱스가 데이터의 범위를 초과하여 맨 끝으로 조정을 한다.
                        index = itemCount - 1
                        touchedX = chartView.getPointXByIndex(index).toFloat()
                    }
                }
                // 표시 중인 마지막 데이터 인덱스를 넘지 않도록 한다.
                val lastIndexFromDrawData = chartView.drawDataIndex + (chartView.drawDataCount - 1)
                val selectedIndex = Math.max(0, index)
                val effectedIndex = Math.min(selectedIndex, lastIndexFromDrawData)

                selectedDataIndex = effectedIndex
                selectedLocationX = touchedX
            }
        }
    }


    /**
     * 툴팁 뷰와 크로스 포인트 갱신
     */
    private fun updateTooltipView() {
        // Sets crossPoint, long-press callbacks and tooltip contents from the current selection.
        // Each early return leaves crossPoint as it was.
        var graph = targetGraph ?: return

        // In overlay mode the chart block's first graph is used instead, unless the target is a
        // finance graph.
        if (chartView.config.showTooltipAlwaysShowOverlay && !(graph is DFinanceGraph)) {
            // overlay 모드에서는 차트 블록의 첫 그래프 기준으로 툴팁 표시
            val chartBlock = chartView.getChartBlock()
            val firstGraph = chartBlock?.getFirstGraph()
            if (firstGraph != null) {
                graph = firstGraph
            }
        }

        // Scatter and counter-clock graphs take the nearest plotted point instead of the x index,
        // and return before any long-press callback.
        if (graph is DScatterGraph || graph is DCounterClockGraph) {
            // 산점도 또는 방향성인 경우 가장 가까운 점 기준
            val specialItem = (graph as DSpecialChartGraph).getNearestPoint(pressedLocation)
            crossPoint = PointF(specialItem.xp.toFloat(), specialItem.yp.toFloat())
            tooltipView.dataIndex = specialItem.dataIndex
            tooltipView.targetBlock = targetBlock
            tooltipView.targetGraph = graph
            tooltipView.updateRowData()
            tooltipView.resetLayout()
            return
        }

        val selectedValue: Double
        if (graph.config.graphType == DGraph.GraphType.CHART) {
            val series = graph.dataCode
            // Heikin-Ashi graphs read their own derived series instead of the raw chart data.
            val code = if (graph is DHeikinAshiGraph) graph.heikinAshiDataCode else series
            val item = chartView.getChartData(code)
            if (item == null || item.size == 0 || selectedDataIndex < 0) {
                return
            }
            if (item.size <= selectedDataIndex) {
                return
            }
            //선택된 데이터를 얻어낸다.
            val data = item[selectedDataIndex]
            selectedValue = if (graph is DEquiVolumeGraph) {
                // Equi-volume graphs put the cross on the high of an up candle and on the low
                // otherwise; other chart graphs use the close.
                if (getCandleSign(item, selectedDataIndex) == DChartUtil.ChartSign.UP) data.highPrice else data.lowPrice
            } else data.closePrice
        } else if (graph.config.graphType == DGraph.GraphType.SPECIAL_CHART) {
            // Special charts take the selected value from indicator series 3.
            val item = graph.getIndicatorData(3)
            if (item == null || selectedDataIndex < 0) {
                return
            }
            if (item.size <= selectedDataIndex) {
                return
            }
            selectedValue = item[selectedDataIndex]
        } else {
            // Other indicator graphs use their first series.
            val item = graph.getIndicatorData(0)
            if (item == null || selectedDataIndex < 0) {
                return
            }
            if (item.size <= selectedDataIndex) {
                return
            }
            //선택된 데이터를 얻어낸다.
            selectedValue = item[selectedDataIndex]
        }
        if (isLongPressed) {
            if (chartView.innerAreaRect.contains(pressedLocation.x, pressedLocation.y)) {
                // A long press inside the inner area reports the selected value with the area name
                // "chartArea".
                chartView.sendChartLongPressed(pressedLocation, "chartArea", selectedValue)
            }
        }

        var touchedX = selectedLocationX
        var touchedY = pressedLocation.y
        // On-candle mode places the cross on the bar centre at the selected value's height instead
        // of on the finger.
        if (chartView.config.locateTooltipLineOnCandle) {
            touchedX = chartView.getPointXByIndex(selectedDataIndex).toFloat()
            touchedY = graph.getPointYByValue(selectedValue)
        }
        crossPoint = PointF(touchedX, touchedY)

        val touchTargetStockBlock = chartView.getBlockByPoint(pressedLocation)
        // A touched block that contains a news graph takes over the tooltip target, even in
        // overlay mode.
        if (touchTargetStockBlock != null && touchTargetStockBlock.isContainNewsGraph) {
            tooltipView.targetBlock = touchTargetStockBlock
            tooltipView.targetGraph = touchTargetStockBlock.getFirstGraph()
        } else {
            tooltipView.targetBlock = targetBlock
            tooltipView.targetGraph = graph
        }

        // 거래량 그래프 Data Index 는 캔들 Item Index 값으로 설정
        if (graph.config.graphType == DGraph.GraphType.SPECIAL_CHART) {
            // For special charts, series 1 maps the selected slot to a chart item index for the
            // tooltip; a missing series returns before the tooltip is refreshed.
            val indicatorData1 = graph.getIndicatorData(1) ?: return
            if (indicatorData1.size > selectedDataIndex) {
                val value: Double = indicatorData1[selectedDataIndex]
                if (!value.isNaN()) {
                    tooltipView.dataIndex = value.toInt()
                }
            }
        } else {
            tooltipView.dataIndex = selectedDataIndex
        }

        // 툴팁 업데이트 (틱차트 인경우 표시되고 있을 때만 업데이트)
        if (chartView.periodType == DMTSChartView.PeriodType.PERIOD_TICK) {
            if (tooltipView.visibility == View.VISIBLE) {
                tooltipView.updateRowData()
                tooltipView.resetLayout()
            }
        } else {
            // 툴팁 업데이트
            tooltipView.updateRowData()
            tooltipView.resetLayout()
        }
    }


    /**
     * 차트에 툴팁 표시
     */
    fun showTooltipView() {
        // With nothing to show, opening the tooltip closes it instead.
        if (dataCount == 0) {
            hideTooltipView()
            return
        }

        // 툴팁을 수동으로 닫는 팝업 모드인 경우 스크롤 비활성화
        if (chartView.config.hideTooltipManually && chartView.config.tooltipPopupMode == 1) {
            // When the tooltip is closed by hand and popup mode is 1, scrolling is turned off so
            // the tooltip stays put; hideTooltipView turns it back on.
            scrollView.isScrollEnabled = false
        }
        tooltipView.visibility = View.VISIBLE
        isShownTooltipView = true
    }

    /**
     * 차트에 툴팁 숨김
     */
    fun hideTooltipView() {
        // 롱탭 상태에서 스크롤 방지 해제
        scrollView.isScrollEnabled = true

        // Hiding uses GONE, while updateTooltipViewVisibility uses INVISIBLE; either way
        // isShownTooltipView is cleared, which turns off the forced cross in draw.
        tooltipView.visibility = View.GONE
        isShownTooltipView = false
    }

    /**
     * 수평선 표시
     */
    fun showHorizontalLine() {
        // Only sets the flag; the line appears on the next draw if touch-drawn horizontal lines
        // are enabled in the config.
        isShownHorizontalLine = true
    }

    /**
     * 수평선 숨김
     */
    fun hideHorizontalLine() {
        isShownHorizontalLine = false
    }

    /**
     * 매매내역 이미지 제거
     */
    fun resetTradingHistoryTooltip(hideTooltip: Boolean = false) {
        if (hideTooltip) {
            hideTooltipView()
        }
        // Clears the trading-history selection and redraws.
        tooltipView.tradingDataIndex = -1
        invalidate()
    }

    /**
     * 수평선 그리기 (y축 영역을 터치한 경우 가격과 등락률 표시)
     */
    private fun drawHorizontalLine(canvas: Canvas) {
        // Draws only while the line is kept on or a long press is in progress.
        if (isShownHorizontalLine.not() && isLongPressed.not()) {
            return
        }
        val block = chartView.getBlockByPoint(pressedLocation) ?: return
        // Only a press over the left or right y axis produces a line; a press inside the outer
        // area returns here.
        val isLeft = pressedLocation.x < chartView.outerAreaRect.left
        val isRight = pressedLocation.x > chartView.outerAreaRect.right
        if (!isLeft && !isRight) {
            return
        }
        val fontSize = chartView.defaultFontSize
        val fontColor = chartView.config.crossFontColor
        val lineColor = chartView.crossLineColor
        val lineWidth = minimumLineWidth.toFloat()
        val left = chartView.outerAreaRect.left
        val right = chartView.outerAreaRect.right
        val y = pressedLocation.y
        // The line spans the outer area at the press height and is drawn before the checks below,
        // so it can appear without a label.
        drawLine(canvas, PointF(left, y), PointF(right, y), lineColor, lineWidth)

        var yAxis: DYAxis? = if (isLeft) block.leftYAxis else null
        if (isRight) {
            yAxis = block.rightYAxis
        }
        // The label needs the pressed axis's target graph.
        val graph = yAxis?.getTargetGraph() ?: return
        val dataCode = graph.config.dataCode
        // 등락률 계산용 전일 종가
        var prevClosePrice = Double.NaN
        if (graph.config.graphType == DGraph.GraphType.CHART) {
            // For minute, second and tick periods, the previous close comes from the price map;
            // other periods use the close of the second-to-last item.
            if (arrayOf(DMTSChartView.PeriodType.PERIOD_MINUTE, DMTSChartView.PeriodType.PERIOD_SECOND,
                    DMTSChartView.PeriodType.PERIOD_TICK).contains(chartView.periodType)) {
                val priceData = chartView.codePriceMap[dataCode]
                if (priceData != null) {
                    prevClosePrice = priceData.prevClosePrice
                }
            } else {
                val chartData = chartView.getChartData(dataCode)
                if (chartData != null) {
                    if (chartData.isEmpty()) {
                        // With empty chart data no label is drawn.
                        return
                    }
                    val prevIndex = chartData.size - 2
                    if (prevIndex >= 0) {
                        prevClosePrice = chartData[prevIndex].closePrice
                    }
                }
            }
        }
        // The y is made relative to the block's content top before being turned into a value.
        val value = graph.getValueByPointY(y - (block.rect.top + block.paddingTop))
        var priceText = getFormattedPrice(value, chartView.getNumStepType(dataCode),
                chartView.getDecimalPoint(dataCode), RoundingMode.HALF_DOWN)
        // The percentage is only added when a previous close was found, giving "price (pct%)".
        val percentText = if (!prevClosePrice.isNaN()) {
            getFormattedPercent(getPercent(value, prevClosePrice)) + "%"
        } else {
            ""
        }
        if (percentText.isNotEmpty()) {
            priceText = "$priceText ($percentText)"
        }
        if (isLeft) {
            // Left-axis labels start at the left edge and right-axis labels end at the right edge;
            // each reports its side name with the value.
            drawTextAt(canvas, left, y, priceText, fontSize, fontColor, DChartUtil.ChartTextAlignment.LEFT)
            chartView.sendChartLongPressed(pressedLocation, "leftYAxis", value)
        }
        if (isRight) {
            drawTextAt(canvas, right, y, priceText, fontSize, fontColor, DChartUtil.ChartTextAlignment.RIGHT)
            chartView.sendChartLongPressed(pressedLocation, "rightYAxis", value)
        }
    }

    /**
     * 현재가 박스 표시
     */
    private fun drawCurrentPriceBox(canvas: Canvas) {
        // Boxes for all blocks, including a dragged one, which drawMovingBlock paints again on
        // top.
        for (block in chartView.blocks) {
            block.leftYAxis?.drawCurrentPriceBox(canvas)
            block.rightYAxis?.drawCurrentPriceBox(canvas)
        }
    }

    /**
     * 스크롤 바
     */
    private fun drawScrollBar(canvas: Canvas) {

        // No bar when touch is off, the bar height is 0, a full-view special chart is shown, or
        // there is no window or data.
        if (chartView.config.isTouchable == false || chartView.scrollBarHeight <= 0 ||
            (chartView.specialChartGraph is DCounterClockGraph) ||
            (chartView.specialChartGraph is DScatterGraph) ||
            chartView.drawDataCount <= 0 || dataCount <= 0
        ) {
            return
        }
        val max = dataCount.toFloat()
        val windowSize = chartView.drawDataCount.toFloat()
        var startIndex = 0f
        if (chartView.drawDataIndex > 0) {
            // A negative start (leading space) is drawn as 0.
            startIndex = chartView.drawDataIndex.toFloat()
        }
        val w = chartView.outerAreaRect.width()
        val y = chartView.outerAreaRect.bottom - chartView.scrollBarHeight
        val h = chartView.outerAreaRect.bottom
        // Position and width are proportional to data: 500 items, 100 visible from index 200 and
        // width 1000 give x = left + 400 and a width of 200.
        val x = chartView.outerAreaRect.left + (startIndex / max) * w
        // Capped at the full width when the window is larger than the data.
        val barWidth = min(w, (windowSize / max) * w)
        val scrollBarRect = RectF(x, y, x + barWidth, h)
        drawFillRoundedRect(canvas, scrollBarRect, chartView.scrollBarColor, chartView.scrollBarCornerRadius)
    }

    /**
     * 디버그용 인덱스 정보 표시
     */
    private fun drawIndexInfo(canvas: Canvas) {
        // 3가지 데이터 정보 표시
        val index = "dataCount=${dataCount} zoomingDataIndex=${zoomingDataIndex}"
        val index2 = "drawDataIndex=${chartView.drawDataIndex} drawDataCount=${chartView.drawDataCount}"
        val offx = String.format("%.2f", scrollView.contentOffsetX)
        val index3 = "contentOffsetX=${offx} contentSize.width=${scrollView.contentLayout.layoutParams.width}"
        val xp = chartView.xpOrg.toFloat()
        // Three debug lines from xpOrg, starting 45 dp above the chart bottom and spaced 15 dp
        // apart.
        val yp = chartView.rect.bottom - applyDensity(45.0f)
        val color = chartView.config.etcFontColor
        drawTextAt(canvas, xp, yp, index, DChartUtil.FontType.BOLD, chartView.defaultFontSize, color, DChartUtil.ChartTextAlignment.LEFT)
        drawTextAt(canvas, xp, yp + applyDensity(15.0f), index2, DChartUtil.FontType.BOLD, chartView.defaultFontSize, color, DChartUtil.ChartTextAlignment.LEFT)
        drawTextAt(canvas, xp, yp + applyDensity(30.0f), index3, DChartUtil.FontType.BOLD, chartView.defaultFontSize, color, DChartUtil.ChartTextAlignment.LEFT)
    }
}
