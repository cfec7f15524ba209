/*
 * Routes every touch on the chart into one of several modes: resizing a block by its x-axis
 * handle, dragging an indicator block by its right y-axis handle, driving a selected drawing tool,
 * or changing the draw data count by dragging vertically over the y-axis area. Touches that none
 * of these modes claims go on to horizontal scrolling, a pinch detector and a gesture detector.
 * dispatchTouchEvent picks the mode on ACTION_DOWN by calling the update*State helpers in a fixed
 * order. The flags they set then steer every MOVE and UP until the matching cancel helper clears
 * them. Pinch, double tap, the zoom buttons and the y-axis drag all resize the chart, either
 * through zoomScale and setBarSize or through setDrawDataCountConfigForZooming on chartInnerView.
 * The scroll position is mirrored in contentOffsetX, and planScrollTo defers a scroll until the
 * next layout.
 */
package com.obvatro.heromts.chart

import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.RelativeLayout
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.block.DBlock.TouchableTitleObjectType
import com.obvatro.heromts.chart.drawingTool.DDrawingTool
import com.obvatro.heromts.chart.graph.type.specialChart.DCounterClockGraph
import com.obvatro.heromts.chart.graph.type.specialChart.DScatterGraph
import com.obvatro.heromts.chart.util.DChartUtil
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * chartView supplies the config, data counts, blocks and drawing tools that every handler below
 * reads and changes; this view also listens to its own scroll changes so contentOffsetX follows
 * scrollX.
 */
class DChartScrollView(_context: Context, var chartView: DMTSChartView) : HorizontalScrollView(_context), ViewTreeObserver.OnScrollChangedListener {
    /**
     * Stays null until assigned; while it is null, dispatchTouchEvent and onScale both return
     * false, so no gesture has any effect.
     */
    var chartInnerView: DChartInnerView? = null
    /**
     * Last accepted horizontal scroll in pixels. onScrollChanged updates it only when scrollX
     * moves by more than one pixel, and pins scrollX back to it while scrolling is disabled.
     */
    var contentOffsetX = 0.0

    /**
     * Starts at 1.0; each pinch step moves it and passes it to setBarSize, clamped to the two
     * bounds below.
     */
    var zoomScale = 1.0
    var minimumZoomScale = 0.01
    var maximumZoomScale = 20.0
    val zoomIncrement = 2.0
    /**
     * Each threshold that drawDataCount is below doubles the pinch factor zoomFactor. For example,
     * drawDataCount 50 is below 320, 160 and 80, so zoomFactor is multiplied by 2^3 = 8.
     */
    val zoomIncrementSteps = arrayOf(320, 160, 80, 40, 20, 10)

    /**
     * Resizing state: set together by updateBlockResizingState and cleared together by
     * cancelResizeBlock. The gap is the touch offset from the block's left and bottom edges, so
     * resizeBlocks can subtract it from later touch y values.
     */
    private var isChartBlockResizing = false
    private var resizingBlock: DBlock? = null
    private var resizingBlockPointGap = PointF()

    /**
     * Moving state, set and cleared in the same way; here the gap is measured from the block's top
     * edge, which dragBlock keeps under the finger.
     */
    var isIndicatorBlockMoving = false
    var movingBlock: DBlock? = null
    private var movingBlockPointGap = PointF()

    /**
     * isZoomingOnYAxis is armed on ACTION_DOWN over the y-axis area; isZoomingOnYAxisStarted
     * becomes true only once the finger has travelled past minimumZoomingDistanceOnYAxis;
     * isZooming is true during a pinch.
     */
    var isZoomingOnYAxis = false
    var isZoomingOnYAxisStarted = false
    var isZooming = false

    /**
     * NaN means no y-axis drag is armed. zoomOnYAxis checks isNaN before it computes anything, and
     * in onLongPress a NaN difference makes the distance test false.
     */
    var zoomingStartYp = Float.NaN
    /**
     * drawDataCount captured when the y-axis drag is armed; the drag computes its new count
     * relative to this value.
     */
    private var zoomingStartCount = 0

    /**
     * Replaced at the start of every dispatchTouchEvent, so onLongPress and zoomOnYAxis read the
     * latest finger position.
     */
    var currentTouchedPoint = PointF()
    /**
     * 30 density-scaled units; a y-axis drag shorter than this neither starts zooming nor blocks a
     * long press.
     */
    val minimumZoomingDistanceOnYAxis = DChartUtil.applyDensity(30f)

    /**
     * The single child that this HorizontalScrollView scrolls; WRAP_CONTENT lets it grow wider
     * than the viewport.
     */
    var contentLayout: RelativeLayout
    private val scaleDetector: ScaleGestureDetector
    private val gestureDetector: GestureDetector

    /**
     * When false, onScrollChanged pins scrollX to contentOffsetX instead of accepting the new
     * position.
     */
    var isScrollEnabled = true

    init {
        contentLayout = RelativeLayout(_context)
        contentLayout.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        // Registered here and registered again in onAttachedToWindow, which removes the listener
        // first so it is never added twice.
        viewTreeObserver.addOnScrollChangedListener(this)
        addView(contentLayout)

        scaleDetector = ScaleGestureDetector(
            _context,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                // Pinch handler. It returns false without zooming for scatter or counter-clock
                // special charts and when chartInnerView is missing.
                override fun onScale(_detector: ScaleGestureDetector): Boolean {
                    if (this@DChartScrollView.chartView.isShownSpecialChart) {
                        val block = this@DChartScrollView.chartView.specialChartBlocks.firstOrNull()
                        if (block != null) {
                            val graph = block.getFirstGraph()
                            if (graph is DScatterGraph || graph is DCounterClockGraph) {
                                return false
                            }
                        }
                    }

                    val view = this@DChartScrollView.chartInnerView ?: return false

                    if (!this@DChartScrollView.isZooming) {
                        this@DChartScrollView.isZooming = true
                        // On the first scale event of a pinch, the anchor becomes the last drawn
                        // index: drawDataIndex 100 with drawDataCount 50 gives 149.
                        view.zoomingDataIndex = this@DChartScrollView.chartView.drawDataIndex + (this@DChartScrollView.chartView.drawDataCount - 1)
                    }

                    // zoomingFactor is read as a percentage: 80 gives 0.8, and that is halved to
                    // 0.4 when zoomingSmooth is off.
                    var zoomFactor = this@DChartScrollView.chartView.config.zoomingFactor * 0.01
                    if (!this@DChartScrollView.chartView.config.zoomingSmooth) {
                        zoomFactor *= 0.5
                    }

                    // Example: with factor 0.8 and drawDataCount 15, the count is below 320, 160,
                    // 80, 40 and 20 but not 10, so the factor becomes 0.8 × 32 = 25.6.
                    for (step in zoomIncrementSteps) {
                        if (this@DChartScrollView.chartView.drawDataCount < step) {
                            zoomFactor *= zoomIncrement
                        }
                    }

                    val scaleFactor = _detector.scaleFactor

                    // Pinching in (scaleFactor below 1) on a chart limited by max count or on a
                    // special chart can request more data. It does so with sendRequestData(false)
                    // once the view is scrolled to its left end and either the first index is
                    // drawn or more bars are wanted than exist.
                    if (this@DChartScrollView.chartView.isChartInitialized && scaleFactor < 1.0 &&
                        (this@DChartScrollView.chartView.config.useMaxDrawDataCount ||
                                this@DChartScrollView.chartView.isShownSpecialChart)
                    ) {
                        if (scrollX <= 0 && (this@DChartScrollView.chartView.drawDataIndex <= 0 ||
                            this@DChartScrollView.chartView.drawDataCount > this@DChartScrollView.chartView.dataCount)
                        ) {
                            this@DChartScrollView.chartView.sendRequestData(false)
                        }
                    }

                    // Fingers closing lower zoomScale. For example, scaleFactor 0.9 with zoomFactor 0.8
                    // lowers it by 0.08. The result is clamped to [minimumZoomScale,
                    // maximumZoomScale].
                    this@DChartScrollView.zoomScale -= (1.0 - scaleFactor) * zoomFactor
                    this@DChartScrollView.zoomScale = max(this@DChartScrollView.minimumZoomScale, this@DChartScrollView.zoomScale)
                    this@DChartScrollView.zoomScale = min(this@DChartScrollView.maximumZoomScale, this@DChartScrollView.zoomScale)

                    // Applies the clamped scale to the inner view's bar width.
                    view.setBarSize(this@DChartScrollView.zoomScale)

                    // The tooltip is reset with true only when hideTooltipManually is off; onDown
                    // and onSingleTapUp use the same branching.
                    if (this@DChartScrollView.chartView.config.showTradingHistory) {
                        if (!this@DChartScrollView.chartView.config.hideTooltipManually) {
                            view.resetTradingHistoryTooltip(true)
                        } else {
                            view.resetTradingHistoryTooltip()
                        }
                    }

                    // ScaleGestureDetector measures scaleFactor from the last event that onScale
                    // handled, so returning true makes each step incremental. The early false
                    // returns let movement accumulate instead.
                    return true
                }
            }
        )

        gestureDetector = GestureDetector(
            _context,
            object : GestureDetector.SimpleOnGestureListener() {
                // Returning true from onDown keeps GestureDetector reporting taps, long presses,
                // flings and double taps for this gesture.
                override fun onDown(_event: MotionEvent): Boolean {
                    if (this@DChartScrollView.chartView.config.showTradingHistory) {
                        if (!this@DChartScrollView.chartView.config.hideTooltipManually) {
                            this@DChartScrollView.chartInnerView?.resetTradingHistoryTooltip(true)
                        } else {
                            this@DChartScrollView.chartInnerView?.resetTradingHistoryTooltip()
                        }
                    }
                    return true
                }

                // Block buttons and graph titles are both checked before the if, so each check
                // runs and has its side effects, such as firing events or changing the title
                // selection, even when the other one hits. Both checks go through
                // chartView.scrollView.
                override fun onSingleTapUp(_event: MotionEvent): Boolean {
                    val isClickedBlockButton = this@DChartScrollView.chartView.scrollView.isClickedBlockButton(
                        PointF(_event.x, _event.y)
                    )
                    val isClickedGraphTitle = this@DChartScrollView.chartView.scrollView.isClickedGraphTitle(
                        PointF(_event.x, _event.y)
                    )

                    if (!isClickedBlockButton && !isClickedGraphTitle) {
                        if (this@DChartScrollView.chartView.config.hideTooltipManually &&
                            this@DChartScrollView.chartView.config.tooltipPopupMode == 1 &&
                            this@DChartScrollView.chartInnerView != null
                        ) {
                            val point = PointF(_event.x, _event.y)
                            // On the y-axis area a tap toggles the horizontal line and always
                            // hides the tooltip; elsewhere it toggles the tooltip and hides the
                            // line, so at most one of them is left showing.
                            if (this@DChartScrollView.isPointOnYAxis(point)) {
                                if (!this@DChartScrollView.chartInnerView!!.isShownHorizontalLine) {
                                    this@DChartScrollView.chartInnerView!!.pressedLocation = point
                                    this@DChartScrollView.chartInnerView!!.showHorizontalLine()
                                    this@DChartScrollView.chartView.requestDrawChart()
                                } else {
                                    this@DChartScrollView.chartInnerView!!.hideHorizontalLine()
                                }
                                this@DChartScrollView.chartInnerView!!.hideTooltipView()
                            } else {
                                if (!this@DChartScrollView.chartInnerView!!.isShownTooltipView) {
                                    this@DChartScrollView.chartInnerView!!.pressedLocation = point
                                    this@DChartScrollView.chartInnerView!!.showTooltipView()
                                    this@DChartScrollView.chartView.requestDrawChart()
                                } else {
                                    this@DChartScrollView.chartInnerView!!.hideTooltipView()
                                }
                                this@DChartScrollView.chartInnerView!!.hideHorizontalLine()
                            }
                        }

                        if (this@DChartScrollView.chartView.config.showTradingHistory) {
                            val chartInnerView = this@DChartScrollView.chartInnerView
                            val firstGraph = this@DChartScrollView.chartView.getFirstGraph()
                            if (firstGraph != null && chartInnerView != null) {
                                // The first element of the pair becomes the tooltip's
                                // tradingDataIndex, and it must be 0 or more to count as a hit.
                                // The x position of the second index anchors the tooltip, while
                                // the touch y is kept.
                                val indexPair = firstGraph.getTouchedTradingHistoryIndexPair(
                                    PointF(_event.x, _event.y)
                                )
                                val index1 = indexPair.first
                                val index2 = indexPair.second
                                if (index1 >= 0) {
                                    chartInnerView.tooltipView.tradingDataIndex = index1
                                    chartInnerView.pressedLocation = 
                                        PointF(
                                            this@DChartScrollView.chartView.getPointXByIndex(index2).toFloat(),
                                            _event.y
                                        )
                                    chartInnerView.showTooltipView()
                                    this@DChartScrollView.chartView.requestDrawChart()
                                } else {
                                    if (!this@DChartScrollView.chartView.config.hideTooltipManually) {
                                        chartInnerView.resetTradingHistoryTooltip(true)
                                    } else {
                                        chartInnerView.resetTradingHistoryTooltip()
                                    }
                                }
                            }
                        }
                        return super.onSingleTapUp(_event)
                    }
                    return false
                }

                // A long press sets isLongPressed and shows the tooltip, or the horizontal line
                // over the y-axis area; dispatchTouchEvent then moves it on MOVE and clears it on
                // UP. A long press is ignored during a pinch, with several pointers, or once a
                // y-axis drag has started or moved past the threshold.
                override fun onLongPress(_event: MotionEvent) {
                    if (this@DChartScrollView.chartInnerView == null) {
                        return
                    }

                    val point = PointF(_event.x, _event.y)
                    // Stops the parent from intercepting before any of the checks below, so this
                    // holds even when the long press is then ignored.
                    if (this@DChartScrollView.chartView.config.isExclusiveLongPress) {
                        this@DChartScrollView.parent?.requestDisallowInterceptTouchEvent(true)
                    }

                    if (_event.pointerCount > 1 || this@DChartScrollView.isZooming) {
                        return
                    }

                    if (this@DChartScrollView.chartView.config.showTradingHistory &&
                        this@DChartScrollView.chartView.config.hideTooltipManually
                    ) {
                        this@DChartScrollView.chartInnerView!!.resetTradingHistoryTooltip()
                    }

                    // When no y-axis drag is armed, zoomingStartYp is NaN, yDiff is NaN and the
                    // comparison below is false, so the long press proceeds.
                    val yDiff = abs(
                        this@DChartScrollView.zoomingStartYp -
                                this@DChartScrollView.currentTouchedPoint.y
                    )
                    if (this@DChartScrollView.isZoomingOnYAxisStarted ||
                        (this@DChartScrollView.isZoomingOnYAxis && yDiff > this@DChartScrollView.minimumZoomingDistanceOnYAxis)
                    ) {
                        return
                    }

                    // Disarms the y-axis drag so that later MOVE events drag the tooltip instead
                    // of changing the count; this also sends a draw-data-count-changed event.
                    this@DChartScrollView.cancelZoomOnYAxis()
                    this@DChartScrollView.chartInnerView!!.isLongPressed = true
                    this@DChartScrollView.chartInnerView!!.pressedLocation = point

                    if (this@DChartScrollView.isPointOnYAxis(point)) {
                        this@DChartScrollView.chartInnerView!!.showHorizontalLine()
                    } else {
                        this@DChartScrollView.chartInnerView!!.showTooltipView()
                    }
                    this@DChartScrollView.chartInnerView!!.invalidate()
                }

                // Only horizontal flings count: |dx| must exceed |dy|, and both |dx| and
                // |velocityX| must exceed 100. For example, dx 150, dy 40 and velocityX 500 give a
                // right swipe.
                override fun onFling(
                    e1: MotionEvent?,
                    e2: MotionEvent,
                    velocityX: Float,
                    velocityY: Float
                ): Boolean {
                    // The first event can be null here, in which case the fling is left to the
                    // default handler.
                    if (e1 == null) return super.onFling(e1, e2, velocityX, velocityY)

                    val dx = e2.x - e1.x
                    val dy = e2.y - e1.y

                    if (abs(dx) > abs(dy)) {
                        if (abs(dx) > 100 && abs(velocityX) > 100) {
                            if (dx > 0) onSwipeRight() else onSwipeLeft()
                            return true
                        }
                    }
                    return false
                }

                // The chart click event is sent before any check, so it fires even on special
                // charts and on buttons, where the double tap is then refused.
                override fun onDoubleTap(_event: MotionEvent): Boolean {
                    this@DChartScrollView.chartView.sendChartClickEvent(PointF(_event.x, _event.y))

                    if (this@DChartScrollView.chartView.specialChartGraph is DScatterGraph ||
                        this@DChartScrollView.chartView.specialChartGraph is DCounterClockGraph
                    ) {
                        return false
                    }

                    val isClickedBlockButton = this@DChartScrollView.chartView.scrollView.isClickedBlockButton(
                        PointF(_event.x, _event.y)
                    )
                    val isClickedGraphTitle = this@DChartScrollView.chartView.scrollView.isClickedGraphTitle(
                        PointF(_event.x, _event.y)
                    )

                    if (isClickedBlockButton || isClickedGraphTitle) {
                        return false
                    }

                    if (this@DChartScrollView.chartView.config.useZoomByDoubleTouch) {
                        val drawDataCount: Int
                        // With the limit on, sitting at maxDrawDataCount or at all data goes back
                        // to lastDrawDataCount if that is below dataCount, else to
                        // minDrawDataCount. Otherwise the count widens to the smaller of max and
                        // dataCount and the current count is remembered. Example: max 200,
                        // dataCount 120, current 40 goes to 120 and then back to 40.
                        if (this@DChartScrollView.chartView.config.limitZoomOutToDataCount) {
                            if (this@DChartScrollView.chartView.drawDataCount ==
                                this@DChartScrollView.chartView.config.maxDrawDataCount ||
                                this@DChartScrollView.chartView.drawDataCount ==
                                this@DChartScrollView.chartView.dataCount
                            ) {
                                drawDataCount =
                                    if (this@DChartScrollView.chartView.lastDrawDataCount <
                                        this@DChartScrollView.chartView.dataCount
                                    ) {
                                        this@DChartScrollView.chartView.lastDrawDataCount
                                    } else {
                                        this@DChartScrollView.chartView.config.minDrawDataCount
                                    }
                            } else {
                                drawDataCount =
                                    if (this@DChartScrollView.chartView.config.maxDrawDataCount <
                                        this@DChartScrollView.chartView.dataCount
                                    ) {
                                        this@DChartScrollView.chartView.config.maxDrawDataCount
                                    } else {
                                        this@DChartScrollView.chartView.dataCount
                                    }
                                this@DChartScrollView.chartView.lastDrawDataCount =
                                    this@DChartScrollView.chartView.drawDataCount
                            }
                        } else {
                            // Without the limit, a double tap toggles between maxDrawDataCount and
                            // the count saved in lastDrawDataCount by the previous widening.
                            if (this@DChartScrollView.chartView.drawDataCount ==
                                this@DChartScrollView.chartView.config.maxDrawDataCount
                            ) {
                                drawDataCount = this@DChartScrollView.chartView.lastDrawDataCount
                            } else {
                                drawDataCount = this@DChartScrollView.chartView.config.maxDrawDataCount
                                this@DChartScrollView.chartView.lastDrawDataCount =
                                    this@DChartScrollView.chartView.drawDataCount
                            }
                        }

                        if (this@DChartScrollView.chartInnerView != null) {
                            this@DChartScrollView.chartInnerView!!.setDrawDataCountConfigForZooming(
                                drawDataCount
                            )
                        }
                        this@DChartScrollView.chartView.sendDrawDataCountChangedEvent()
                    }
                    return true
                }

                // A right swipe at the left end (scrollX 0, drawDataIndex at most 1) on a
                // max-count or special chart requests more data; a counter-clock or scatter
                // special graph requests data on every right swipe.
                fun onSwipeRight() {
                    if (this@DChartScrollView.chartView.config.useMaxDrawDataCount ||
                        this@DChartScrollView.chartView.isShownSpecialChart
                    ) {
                        if (scrollX <= 0 && this@DChartScrollView.chartView.drawDataIndex <= 1) {
                            this@DChartScrollView.chartView.sendRequestData(false)
                        }
                    }

                    if (this@DChartScrollView.chartView.specialChartGraph is DCounterClockGraph ||
                        this@DChartScrollView.chartView.specialChartGraph is DScatterGraph
                    ) {
                        this@DChartScrollView.chartView.sendRequestData(false)
                    }
                }

                fun onSwipeLeft() {
                    // 좌측 스와이프 시 별도 처리 없음
                }
            }
        )
    }

    /**
     * Clears any earlier resize before hit-testing, so stale state never carries into a new
     * gesture; the first block whose x-axis resizing handle contains the point wins.
     */
    private fun updateBlockResizingState(point: PointF) {
        if (!chartView.config.useChartBlockResizing) {
            return
        }

        cancelResizeBlock()

        for (block in chartView.blocks) {
            val handleRect = block.xAxis?.resizingHandleRect
            if (handleRect != null && handleRect.contains(point.x, point.y)) {
                isChartBlockResizing = true
                resizingBlock = block
                resizingBlockPointGap = PointF(
                    point.x - block.rect.left,
                    point.y - block.rect.bottom
                )
                break
            }
        }
    }

    /**
     * Turns the finger y into this block's share of the chart height, clamped between the
     * configured minimum and maximum ratios, and splits the rest evenly. Example: top 0, gap 0, y
     * 600, height 1000 and three shown blocks give a ratio of 60 and 20 for each other block.
     */
    private fun resizeBlocks(point: PointF) {
        val block = resizingBlock ?: return

        val resizedRatio = max(
            min(
                (point.y - resizingBlockPointGap.y - block.rect.top) / chartView.rect.height(),
                chartView.config.resizingChartBlockMaxRatio.toFloat()
            ),
            chartView.config.resizingChartBlockMinRatio.toFloat()
        )

        val restRatio = (1.0 - resizedRatio) / (chartView.getShownBlocks().size - 1)
        for (blockArrayItem in chartView.blocks) {
            if (blockArrayItem === block) {
                blockArrayItem.config.ratio = 100 * resizedRatio
            } else {
                blockArrayItem.config.ratio = (100 * restRatio).toFloat()
            }
        }

        // Block rectangles are recomputed from the new ratios before the redraw, which reads them.
        chartView.updateBlockRect()
        chartView.requestDrawChart()
    }

    private fun cancelResizeBlock() {
        isChartBlockResizing = false
        resizingBlock = null
        resizingBlockPointGap = PointF()
    }

    /**
     * Needs the feature on and more than two shown blocks. Blocks that contain the chart graph are
     * skipped, so they can never be dragged. A resize armed just before takes precedence when both
     * handles contain the point.
     */
    private fun updateBlockMovingState(point: PointF) {
        if (!chartView.config.useIndicatorBlockMoving || chartView.getShownBlocks().size <= 2) {
            return
        }

        cancelDragBlock()

        if (isChartBlockResizing) {
            return
        }

        for (block in chartView.blocks) {
            if (block.isContainChartGraph()) {
                continue
            }

            val handleRect = block.rightYAxis?.blockMovingHandleRect
            if (handleRect != null && handleRect.contains(point.x, point.y)) {
                isIndicatorBlockMoving = true
                movingBlock = block
                movingBlockPointGap = PointF(
                    point.x - block.rect.left,
                    point.y - block.rect.top
                )
                break
            }
        }
    }

    /**
     * Resets every tool to READY, then hit-tests in reverse list order, so when hits overlap, the
     * tool later in the list is selected. The select-range tool is tried only when no other tool
     * was hit.
     */
    private fun updateSelectedDrawingTool(point: PointF) {
        chartView.selectedDrawingTool = null

        for (drawingTool in chartView.drawingTools) {
            drawingTool.toolState = DDrawingTool.ToolState.READY
        }

        val drawingTools = chartView.drawingTools.reversed()
        for (drawingTool in drawingTools) {
            if (drawingTool.hitTest(point)) {
                drawingTool.toolState = DDrawingTool.ToolState.SELECTED
                chartView.selectedDrawingTool = drawingTool
                return
            }
        }

        if (chartView.isShownSelectRangeTool) {
            val selectRangeTool = chartView.selectRangeTool
            selectRangeTool.toolState = DDrawingTool.ToolState.READY
            if (selectRangeTool.hitTest(point)) {
                selectRangeTool.toolState = DDrawingTool.ToolState.SELECTED
                chartView.selectedDrawingTool = selectRangeTool
            }
        }
    }

    /**
     * Moves the block vertically while keeping its height, then swaps it with the first non-chart
     * block whose upper half contains the new top or whose lower half contains the new bottom. At
     * most one swap happens per move, and the final rectangles are realigned by updateBlockRect on
     * UP.
     */
    private fun dragBlock(point: PointF) {
        val block = movingBlock ?: return

        block.rect = RectF(
            block.rect.left,
            point.y - movingBlockPointGap.y,
            block.rect.right,
            point.y - movingBlockPointGap.y + block.rect.height()
        )

        for (blockItem in chartView.blocks) {
            if (blockItem === block || blockItem.isContainChartGraph()) {
                continue
            }

            if (blockItem.rect.top < block.rect.top &&
                block.rect.top < blockItem.rect.top + blockItem.rect.height() / 2
            ) {
                chartView.swapBlocks(block, blockItem)
                break
            }

            if (blockItem.rect.top + blockItem.rect.height() / 2 < block.rect.bottom &&
                block.rect.bottom < blockItem.rect.bottom
            ) {
                chartView.swapBlocks(block, blockItem)
                break
            }
        }

        chartView.requestDrawChart()
    }

    private fun cancelDragBlock() {
        isIndicatorBlockMoving = false
        movingBlock = null
        movingBlockPointGap = PointF()
    }

    /**
     * Maps DOWN to BEGAN and UP or CANCEL to ENDED. Every other action, including MOVE and pointer
     * actions, which event.action reports with index bits, maps to MOVING. A tool without a block
     * is bound to the block under its first touched point.
     */
    private fun updateDrawingTool(event: MotionEvent) {
        val point = PointF(event.x, event.y)

        val view = chartInnerView ?: return
        view.pressedLocation = point

        val drawingTool = chartView.selectedDrawingTool ?: return
        if (drawingTool.block == null) {
            drawingTool.block = chartView.getBlockByPoint(point)
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> drawingTool.setTouchedPoint(
                DDrawingTool.TouchState.BEGAN,
                point
            )
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> drawingTool.setTouchedPoint(
                DDrawingTool.TouchState.ENDED,
                point
            )
            else -> drawingTool.setTouchedPoint(DDrawingTool.TouchState.MOVING, point)
        }

        view.hideTooltipView()
        chartView.requestDrawChart()
    }

    /**
     * Arms the y-axis drag only when the feature is on, no block is being moved or resized, the
     * point is outside every draw-data-count box, no selected tool has a selected part, and the
     * point is on the y-axis area. The early exits call cancelZoomOnYAxis.
     */
    private fun updateZoomOnYAxisState(point: PointF) {
        if (!chartView.config.useZoomOnYAxisScroll) {
            return
        }

        if (isIndicatorBlockMoving || isChartBlockResizing) {
            cancelZoomOnYAxis()
            return
        }

        for (block in chartView.blocks) {
            val boxRect = block.rightYAxis?.drawDataCountBoxRect
            if (boxRect != null && boxRect.contains(point.x, point.y)) {
                cancelZoomOnYAxis()
                return
            }
        }

        val drawingTool = chartView.selectedDrawingTool
        if ((drawingTool == null ||
                    drawingTool.selectedState == DDrawingTool.SelectedState.NONE) &&
            isPointOnYAxis(point)
        ) {
            isZoomingOnYAxis = true
            zoomingStartYp = point.y
            zoomingStartCount = chartView.drawDataCount
        }
    }

    /**
     * In manual tooltip mode 1, moving a finger while the tooltip is shown moves the tooltip with
     * it; the method returns whether it did so.
     */
    private fun updateOneTouchPressedLocation(point: PointF): Boolean {
        if (!chartView.config.hideTooltipManually ||
            chartView.config.tooltipPopupMode != 1
        ) {
            return false
        }

        val view = chartInnerView ?: return false
        if (view.isShownTooltipView) {
            view.pressedLocation = point
            chartView.requestDrawChart()
            return true
        }

        return false
    }

    /**
     * Only x is tested: any point left or right of outerAreaRect counts, at any height.
     */
    private fun isPointOnYAxis(point: PointF): Boolean {
        return point.x < chartView.outerAreaRect.left ||
                point.x > chartView.outerAreaRect.right
    }

    /**
     * The first move past the threshold resets the start y to the current point, so the count
     * starts changing from zero instead of jumping by the threshold distance.
     */
    private fun zoomOnYAxis(point: PointF) {
        if (!isZoomingOnYAxisStarted &&
            abs(zoomingStartYp - currentTouchedPoint.y) >
            minimumZoomingDistanceOnYAxis
        ) {
            zoomingStartYp = point.y
            isZoomingOnYAxisStarted = true
            chartInnerView?.hideHorizontalLine()
        }

        if (!zoomingStartYp.isNaN() && isZoomingOnYAxisStarted) {
            cancelDragBlock()
            cancelResizeBlock()

            // The count changes by maxDrawDataCount per chart height of drag. Example: max 300,
            // height 900 and a 150-pixel drag down give +50, so a start of 100 becomes 150;
            // dragging up lowers the count.
            val countDelta = chartView.config.maxDrawDataCount *
                    (point.y - zoomingStartYp) /
                    chartView.rect.height()
            var count = min(
                max(
                    zoomingStartCount + countDelta.toInt(),
                    chartView.config.minDrawDataCount
                ),
                chartView.config.maxDrawDataCount
            )

            if (chartView.config.limitZoomOutToDataCount) {
                count = min(count, chartView.dataCount)
            }

            // With limitZoomOutToDataCount on and no data, count becomes 0 and nothing is applied.
            if (count > 0) {
                if (chartInnerView != null) {
                    chartInnerView!!.setDrawDataCountConfigForZooming(count)
                }
                chartView.requestDrawChart()
            }
        }
    }

    /**
     * Resets all four drag fields and always sends the count-changed event, even when no drag had
     * been armed, as with the calls from onLongPress and updateZoomOnYAxisState.
     */
    private fun cancelZoomOnYAxis() {
        isZoomingOnYAxis = false
        zoomingStartYp = Float.NaN
        zoomingStartCount = 0
        isZoomingOnYAxisStarted = false

        chartView.sendDrawDataCountChangedEvent()
    }

    /**
     * Walks the blocks in order. Blocks with the chart graph check the count box, the zoom buttons
     * and the scroll-end button; other blocks check the remove and finance-draw-type buttons. A
     * count-box hit sends its click event but does not return true.
     */
    fun isClickedBlockButton(_point: PointF): Boolean {
        for (block in chartView.blocks) {
            if (block.isContainChartGraph()) {
                if (chartView.config.showDrawDataCount &&
                    !chartView.isShownSpecialChart
                ) {
                    val boxRect = block.rightYAxis?.drawDataCountBoxRect
                    if (boxRect != null && boxRect.contains(_point.x, _point.y)) {
                        chartView.sendDrawDataCountClickEvent()
                    }
                }

                if (chartView.config.useZoomButtons) {
                    if (block.zoomInButtonRect.contains(_point.x, _point.y)) {
                        // Zoom in keeps 80% of the bars (100 becomes 80) but never fewer than
                        // minDrawDataCount; zoom out takes 120% (100 becomes 120), capped at
                        // maxDrawDataCount.
                        val count = max(
                            (chartView.drawDataCount * 0.8).toInt(),
                            chartView.config.minDrawDataCount
                        )
                        if (chartInnerView != null) {
                            chartInnerView!!.setDrawDataCountConfigForZooming(count)
                        }
                        chartView.sendDrawDataCountChangedEvent()
                        return true
                    }

                    if (block.zoomOutButtonRect.contains(_point.x, _point.y)) {
                        val count = min(
                            (chartView.drawDataCount * 1.2).toInt(),
                            chartView.config.maxDrawDataCount
                        )
                        if (chartInnerView != null) {
                            chartInnerView!!.setDrawDataCountConfigForZooming(count)
                        }
                        chartView.sendDrawDataCountChangedEvent()
                        return true
                    }
                }

                if (chartView.config.useScrollEndButton &&
                    !chartView.isShownLastIndex
                ) {
                    if (block.scrollEndButtonRect.contains(_point.x, _point.y)) {
                        // scrollEnd gets true for every period type except minute, second and
                        // tick.
                        chartView.scrollEnd(
                            chartView.periodType != DMTSChartView.PeriodType.PERIOD_MINUTE &&
                                    chartView.periodType != DMTSChartView.PeriodType.PERIOD_SECOND &&
                                    chartView.periodType != DMTSChartView.PeriodType.PERIOD_TICK
                        )
                        return true
                    }
                }
            } else if (chartView.config.useIndicatorBlockRemove &&
                block.blockRemoveButtonRect.contains(_point.x, _point.y)
            ) {
                chartView.removeBlock(block)
                return true
            } else if (chartView.config.useFinanceDrawTypeButton &&
                block.financeDrawTypeButtonRect.contains(_point.x, _point.y)
            ) {
                chartView.toggleFinanceDrawType(block)
                return true
            }
        }

        return false
    }

    /**
     * Works only for non-special charts with title type 1. Buttons act as soon as they are hit;
     * for TITLE hits, only the first one found is kept. The selection is then set to that title or
     * cleared everywhere, and before and after are compared to decide whether to redraw.
     */
    fun isClickedGraphTitle(point: PointF): Boolean {
        if (chartView.isShownSpecialChart || chartView.config.graphTitleType != 1) {
            return false
        }

        // Selected graph position: index of the block in the shown blocks and of the graph in that block
        data class SelectionInfo(val blockIndex: Int, val graphIndex: Int)

        val blocks = chartView.getShownBlocks()
        var blockIndex = 0
        var currentSelection: SelectionInfo? = null
        for (item in blocks) {
            if (item.selectedGraphIndex != -1) {
                currentSelection = SelectionInfo(blockIndex, item.selectedGraphIndex)
                break
            }
            blockIndex++
        }

        var touchedBlockIndex = 0
        var touchedGraphIndex: SelectionInfo? = null
        for (block in blocks) {
            for (titleObject in block.touchableTitleObjectArray) {
                if (!titleObject.rect.contains(point.x, point.y)) {
                    continue
                }

                when (titleObject.type) {
                    TouchableTitleObjectType.FOLD_BUTTON,
                    TouchableTitleObjectType.UNFOLD_BUTTON -> {
                        // FOLD stores state 1 and UNFOLD stores 0; the event is sent with -1 for
                        // both block and graph index.
                        block.config.titleFoldState =
                            if (titleObject.type == TouchableTitleObjectType.FOLD_BUTTON) 1 else 0
                        chartView.sendGraphTitleTouchEvent(titleObject.type.value, -1, -1)
                        chartView.redraw()
                        return true
                    }

                    TouchableTitleObjectType.SETTING_BUTTON,
                    TouchableTitleObjectType.REMOVE_BUTTON,
                    TouchableTitleObjectType.SHOW_BUTTON,
                    TouchableTitleObjectType.HIDE_BUTTON -> {
                        // An out-of-range graph index abandons only this block's title objects,
                        // and scanning continues with the next block.
                        if (titleObject.graphIndex < 0 || titleObject.graphIndex >= block.graphs.size) {
                            break
                        }

                        when (titleObject.type) {
                            TouchableTitleObjectType.SETTING_BUTTON -> {
                                block.selectedGraphIndex = -1
                            }

                            TouchableTitleObjectType.REMOVE_BUTTON -> {
                                // touchedBlockIndex counts shown blocks only, since the loop runs
                                // over getShownBlocks.
                                chartView.removeGraphAt(touchedBlockIndex, titleObject.graphIndex)
                                block.selectedGraphIndex = -1
                            }

                            TouchableTitleObjectType.SHOW_BUTTON -> {
                                block.graphs[titleObject.graphIndex].getConfig().isVisible = true
                            }

                            TouchableTitleObjectType.HIDE_BUTTON -> {
                                block.graphs[titleObject.graphIndex].getConfig().isVisible = false
                            }

                            else -> Unit
                        }

                        chartView.sendGraphTitleTouchEvent(
                            titleObject.type.value,
                            touchedBlockIndex,
                            titleObject.graphIndex
                        )
                        chartView.redraw()
                        return true
                    }

                    TouchableTitleObjectType.TITLE -> {
                        if (touchedGraphIndex == null) {
                            touchedGraphIndex = SelectionInfo(touchedBlockIndex, titleObject.graphIndex)
                        }
                    }

                    // A NONE object stops the scan of this block's remaining title objects.
                    TouchableTitleObjectType.NONE -> break
                }
            }
            touchedBlockIndex++
        }

        var clicked = false
        // When a title was touched, only its block keeps a selection; any tap that misses every
        // title clears all selections.
        if (touchedGraphIndex != null) {
            var selectedBlockIndex = 0
            for (block in blocks) {
                if (selectedBlockIndex == touchedGraphIndex.blockIndex) {
                    block.selectedGraphIndex = touchedGraphIndex.graphIndex
                } else {
                    block.selectedGraphIndex = -1
                }
                selectedBlockIndex++
            }
            clicked = true
        } else {
            for (block in blocks) {
                block.selectedGraphIndex = -1
            }
        }

        blockIndex = 0
        var nextSelection: SelectionInfo? = null
        for (item in blocks) {
            if (item.selectedGraphIndex != -1) {
                nextSelection = SelectionInfo(blockIndex, item.selectedGraphIndex)
                break
            }
            blockIndex++
        }

        // True when exactly one side has a selection, or when both do but differ in block or
        // graph; this lets a tap on empty space return true when it clears an earlier selection.
        val selectedChanged = when {
            currentSelection != null && nextSelection != null -> {
                currentSelection.blockIndex != nextSelection.blockIndex ||
                    currentSelection.graphIndex != nextSelection.graphIndex
            }

            currentSelection != null || nextSelection != null -> true
            else -> false
        }

        if (clicked || selectedChanged) {
            chartView.redraw()
            return true
        }

        return false
    }

    /**
     * Runs for every scroll. Changes of one pixel or less are ignored; larger ones are recorded,
     * reset a manually hidden trading tooltip and show the scroll bar.
     */
    override fun onScrollChanged() {
        if (!isScrollEnabled) {
            scrollX = contentOffsetX.toInt()
            return
        }

        if (abs(contentOffsetX - scrollX) > 1) {
            if (chartView.config.showTradingHistory &&
                chartView.config.hideTooltipManually
            ) {
                chartInnerView?.resetTradingHistoryTooltip()
            }

            contentOffsetX = scrollX.toDouble()
            chartView.showScrollBar()
        }
    }

    /**
     * Returns false, consuming nothing, when touch is off, the event is null or there is no inner
     * view. Otherwise it sets modes on DOWN, lets a drawing tool or an active mode claim the
     * event, and handles tooltip UP and MOVE. Only then does it run scrolling and both detectors.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        if (!chartView.config.isTouchable) {
            return false
        }

        if (event == null) {
            return false
        }

        val view = chartInnerView ?: return false
        currentTouchedPoint = PointF(event.x, event.y)

        if (chartView.config.isExclusiveMultiTouch &&
            event.actionMasked == MotionEvent.ACTION_POINTER_DOWN
        ) {
            parent.requestDisallowInterceptTouchEvent(true)
        }

        // A pinch ends when one pointer remains or the second one lifts; the count-changed event
        // is sent only in the second case and not during a y-axis drag.
        if (event.pointerCount == 1 ||
            (event.pointerCount == 2 && event.actionMasked == MotionEvent.ACTION_POINTER_UP)
        ) {
            isZooming = false
            if (event.pointerCount > 1 && !isZoomingOnYAxis) {
                chartView.sendDrawDataCountChangedEvent()
            }
        }

        // The order matters: the y-axis check reads the resize and move flags set just before it.
        // Tool hit-testing repeats when no tool is selected, or when the selected tool is in
        // SELECTED state; otherwise the current tool stays.
        if (event.action == MotionEvent.ACTION_DOWN) {
            chartView.sendChartClickEvent(currentTouchedPoint)
            updateBlockResizingState(PointF(event.x, event.y))
            updateBlockMovingState(PointF(event.x, event.y))
            updateZoomOnYAxisState(PointF(event.x, event.y))

            if (chartView.selectedDrawingTool == null && !view.isLongPressed) {
                updateSelectedDrawingTool(PointF(event.x, event.y))
            } else {
                val drawingTool = chartView.selectedDrawingTool
                if (drawingTool != null &&
                    drawingTool.toolState == DDrawingTool.ToolState.SELECTED
                ) {
                    updateSelectedDrawingTool(PointF(event.x, event.y))
                }
            }
        }

        // Off the y-axis area a selected tool takes the event unless a long press is active; on
        // it, the tool takes the event only if it has a selected part. Returning true skips
        // scrolling and both detectors.
        if (!isPointOnYAxis(currentTouchedPoint)) {
            if (chartView.selectedDrawingTool != null && !view.isLongPressed) {
                updateDrawingTool(event)
                return true
            } else if (chartView.drawingTools.isNotEmpty()) {
                chartView.sendDrawingToolViewPoint(null)
            }
        } else {
            val drawingTool = chartView.selectedDrawingTool
            if (drawingTool != null &&
                drawingTool.selectedState != DDrawingTool.SelectedState.NONE
            ) {
                updateDrawingTool(event)
                return true
            }
        }

        // Resizing and moving consume every event, so neither scrolling nor gestures run while a
        // block is being resized or dragged.
        if (isChartBlockResizing) {
            when (event.action) {
                MotionEvent.ACTION_MOVE -> resizeBlocks(PointF(event.x, event.y))
                MotionEvent.ACTION_UP -> cancelResizeBlock()
            }
            return true
        } else if (isIndicatorBlockMoving) {
            when (event.action) {
                MotionEvent.ACTION_MOVE -> dragBlock(PointF(event.x, event.y))
                MotionEvent.ACTION_UP -> {
                    cancelDragBlock()
                    chartView.updateBlockRect()
                    chartView.requestDrawChart()
                }
            }
            return true
        } else if (isZoomingOnYAxis) {
            when (event.action) {
                // Returning false on MOVE skips scrolling and the detectors for each y-axis drag
                // step.
                MotionEvent.ACTION_MOVE -> {
                    zoomOnYAxis(PointF(event.x, event.y))
                    return false
                }

                MotionEvent.ACTION_UP -> cancelZoomOnYAxis()
                MotionEvent.ACTION_DOWN -> chartView.sendDrawingToolViewPoint(null, "ended")
            }
        }

        when (event.action) {
            // The tooltip and line are hidden on release unless they are manually hidden, in which
            // case they are hidden only while a drawing tool is selected.
            MotionEvent.ACTION_UP -> {
                if (!chartView.config.hideTooltipManually) {
                    view.hideTooltipView()
                    view.hideHorizontalLine()
                } else if (chartView.selectedDrawingTool != null) {
                    view.hideTooltipView()
                    view.hideHorizontalLine()
                }

                if (chartView.config.useShowHorizontalLineByTouch && view.isLongPressed) {
                    val point = PointF(event.x, event.y)
                    val block = chartView.getBlockByPoint(point)
                    val rightYAxis = block?.rightYAxis
                    if (block != null && rightYAxis != null && rightYAxis.rect.contains(point.x, point.y)) {
                        val targetGraph = rightYAxis.getTargetGraph()
                        if (targetGraph != null) {
                            // The y value is read relative to the block's content top (rect top
                            // plus paddingTop) and reported with the release.
                            val yValue = targetGraph.getValueByPointY(
                                point.y - (block.rect.top + block.paddingTop)
                            )
                            chartView.sendChartLongPressed(point, "rightYAxis", yValue, "ended")
                        }
                        view.hideTooltipView()
                    }
                }

                isZooming = false
                view.isLongPressed = false
            }

            MotionEvent.ACTION_MOVE -> {
                // While long-pressed, the tooltip follows the finger and the event stops here, so
                // the chart does not scroll under it.
                if (view.isLongPressed) {
                    view.pressedLocation = PointF(event.x, event.y)
                    view.showTooltipView()
                    chartView.requestDrawChart()
                    return true
                } else {
                    updateOneTouchPressedLocation(PointF(event.x, event.y))
                }
            }
        }

        chartView.requestDrawChart()
        // The superclass performs the horizontal scrolling; the pinch detector sees the event
        // before the gesture detector, whose result is returned.
        super.dispatchTouchEvent(event)
        scaleDetector.onTouchEvent(event)
        return gestureDetector.onTouchEvent(event)
    }

    private var plannedScrollX = 0.0
    private var plannedScrollY = 0.0

    /**
     * Stores a scroll target that onLayout applies after the superclass has laid out the content.
     */
    fun planScrollTo(x: Double, y: Double) {
        plannedScrollX = x
        plannedScrollY = y
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Removing before adding keeps exactly one registration after the one made in init.
        viewTreeObserver.removeOnScrollChangedListener(this)
        viewTreeObserver.addOnScrollChangedListener(this)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnScrollChangedListener(this)
        super.onDetachedFromWindow()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        doPlannedScroll()
    }

    private fun doPlannedScroll() {
        // Both zero means nothing is planned, so planScrollTo(0.0, 0.0) has no effect.
        if (plannedScrollX == 0.0 && plannedScrollY == 0.0) return

        // Setting contentOffsetX first keeps the difference at most one pixel, so onScrollChanged
        // does not treat this scroll as a user scroll, and a disabled scroll pins to the new
        // value.
        contentOffsetX = plannedScrollX
        scrollTo(plannedScrollX.toInt(), plannedScrollY.toInt())

        plannedScrollX = 0.0
        plannedScrollY = 0.0
    }

    /**
     * Redraw requests go to chartView instead of invalidating this view directly.
     */
    override fun postInvalidate() {
        chartView.requestDrawChart()
    }

    override fun invalidate() {
        chartView.requestDrawChart()
    }
}
