/*
 * Lays out and paints one horizontal band of the chart: a block that owns a list of graphs,
 * optional left and right y axes and an optional x axis, and turns them into pixels on a Canvas.
 * Callers add, replace or remove graphs, and each change rebuilds cached sublists (search,
 * bull-bear, cloud, volume-by-price) that draw() later paints in fixed layers. Every draw() pass
 * recomputes title rows, top and bottom padding, the shared value range and vertUnit before any
 * graph is painted, so anything reading maxValue, minValue, vertUnit or the paddings depends on
 * that order. Title layout fills titleDataArray, which the title painters consume; the touchable
 * painter also rebuilds touchableTitleObjectArray as hit regions for title buttons.
 */
package com.obvatro.heromts.chart.block

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import com.obvatro.heromts.chart.DChartInnerView
import com.obvatro.heromts.chart.DMTSCalculator
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.axis.DXAxis
import com.obvatro.heromts.chart.axis.DYAxis
import com.obvatro.heromts.chart.graph.DGraph
import com.obvatro.heromts.chart.graph.DGraphFactory
import com.obvatro.heromts.chart.graph.draw.DCrossDraw
import com.obvatro.heromts.chart.graph.type.chart.DVolumeByPriceGraph
import com.obvatro.heromts.chart.graph.type.market.DFinanceBandGraph
import com.obvatro.heromts.chart.graph.type.market.DFinanceGraph
import com.obvatro.heromts.chart.graph.type.overlay.DIchimokuCloudGraph
import com.obvatro.heromts.chart.graph.type.overlay.DVolumeByPriceOverlayGraph
import com.obvatro.heromts.chart.graph.type.specialChart.DCounterClockGraph
import com.obvatro.heromts.chart.graph.type.specialChart.DScatterGraph
import com.obvatro.heromts.chart.util.DChartGlobalImage
import com.obvatro.heromts.chart.util.DChartGlobalText
import com.obvatro.heromts.chart.util.DChartGlobalText.Companion.CommonTextType
import com.obvatro.heromts.chart.util.DChartUtil
import org.json.JSONException
import kotlin.math.max
import kotlin.math.min

/**
 * Screen geometry comes from _rect, while pixel sizes are derived from config and chartView in
 * applyDensity; config is set by its property initializer before the init block reads it.
 */
class DBlock(_chartView: DMTSChartView, _rect: RectF) {
    var chartView: DMTSChartView = _chartView
    /**
     * Holds density-independent sizes and colors; applyDensity multiplies its size values by the
     * display density into the private pixel fields, so changing a size here has no effect until
     * applyDensity runs again.
     */
    var config: DBlockConfig = DBlockConfig()
    /**
     * Assigning a new rect re-derives pixel sizes first, then asks the x axis to update and
     * recomputes both y-axis strips from the new value, so the axes see fresh density values when
     * they lay out.
     */
    var rect: RectF = _rect
        set(value) {
            field = value
            applyDensity()
            xAxis?.let { xAxis ->
                xAxis.updateRect()
            }
            updateLeftYAxis(value)
            updateRightYAxis(value)
        }
    /**
     * Setting an axis links it back to this block so the axis can reach the block; setting null
     * only clears this field and leaves the previous axis' block reference as it was.
     */
    var xAxis: DXAxis? = null
        set(value) {
            field = value
            value?.let { value.block = this }
        }
    /**
     * Block-wide value range, reset to the infinities at the start of every draw() and widened
     * only by visible graphs whose vertUnitCalcType is 3; while still infinite, no graph has
     * contributed.
     */
    var maxValue: Double = Double.NEGATIVE_INFINITY
    var minValue: Double = Double.POSITIVE_INFINITY
    /**
     * Pixels per value unit for the block range, computed by DChartUtil.getVertUnit during each
     * draw(); getPointYByValue and getValueByPointY convert between values and pixel offsets with
     * it.
     */
    var vertUnit: Double = 0.0
    /**
     * Every graph in the block in paint order; the cached sublists below are derived from it by
     * updateGraphState and go stale if this list or a graph's visibility changes without that
     * call.
     */
    var graphs: ArrayList<DGraph> = ArrayList<DGraph>()
    /**
     * The single non-overlay volume-by-price graph; when several are visible, the last one in
     * graphs is kept.
     */
    private var volumeByPriceGraph: DVolumeByPriceGraph? = null
    /**
     * Cached per-kind sublists of visible graphs, cleared and refilled by updateGraphState, and
     * painted by draw(), drawSearch and drawBullBear as extra layers.
     */
    private var volumeByPriceOverlayGraphs: ArrayList<DVolumeByPriceOverlayGraph> = ArrayList<DVolumeByPriceOverlayGraph>()
    private var ichimokuCloudGraphs: ArrayList<DGraph> = ArrayList<DGraph>()
    private var searchGraphs: ArrayList<DGraph> = ArrayList<DGraph>()
    private var bullBearGraphs: ArrayList<DGraph> = ArrayList<DGraph>()
    /**
     * True when at least one visible SEARCH graph exists; set together with searchGraphs and used
     * by draw() both to add search padding and to paint the arrows.
     */
    private var isContainSearch: Boolean = false
    /**
     * Both y axes exist from construction; either can be set to null to drop it, and each use in
     * this class checks for null first.
     */
    var leftYAxis: DYAxis? = DYAxis(chartView, this)
    var rightYAxis: DYAxis? = DYAxis(chartView, this)
    /**
     * titleRowCount is the number of wraps past the first title row (0 for a single row) and
     * titleRowHeight is one text line plus the line space; draw() multiplies them to reserve room
     * above the plot.
     */
    var titleRowCount: Int = 0
    var titleRowHeight: Float = 0f
    /**
     * Pixel paddings recomputed on every draw() pass; search arrows in this class map prices to y
     * with rect.top + paddingTop, or rect.bottom - paddingBottom when the chart is reversed.
     */
    var paddingTop: Float = 0f
    var paddingBottom: Float = 0f
    /**
     * Height reserved at the block's bottom for the x axis; it is added to paddingBottom and
     * excluded from innerRect, the bull-bear rows and the touchable title row limit.
     */
    var xAxisPadding: Float = 0f
    /**
     * Fields ending in Org, the chart block paddings and the border widths are the pixel forms of
     * the matching config values, filled by applyDensity.
     */
    private var paddingTopOrg: Float = 0f
    private var paddingBottomOrg: Float = 0f
    private var searchPaddingOrg: Float = 0f
    private var chartBlockPaddingTop: Float = 0f
    private var chartBlockPaddingBottom: Float = 0f
    private var titleMarginLeftOrg: Float = 0f
    private var titleMarginTopOrg: Float = 0f
    var touchableTitleLineSpace: Float = 0f
    private var titleLineSpaceOrg: Float = 0f
    private var innerBorderLeftWidth: Float = 0f
    private var innerBorderTopWidth: Float = 0f
    private var innerBorderRightWidth: Float = 0f
    private var innerBorderBottomWidth: Float = 0f
    /**
     * Pixel sizes for search arrows; countMargin is the gap between an arrow and its count label
     * and equals arrowMargin.
     */
    private var searchArrowSize: Float = 0f
    private var arrowMargin: Float = 0f
    private var countMargin: Float = 0f
    private var titleFontSize: Float = 0f
    /**
     * Layout entries built by the update*TitleData methods during draw(); each holds text, color,
     * row, an x offset relative to the block's left edge and the index of the graph it names.
     */
    var titleDataArray: ArrayList<TitleOptions> = ArrayList<TitleOptions>()
    /**
     * Hit regions rebuilt by drawTouchableGraphTitles and drawFoldButton on each pass; each entry
     * records which title or button lies where and for which graph index.
     */
    var touchableTitleObjectArray: ArrayList<TouchableTitleObject> = ArrayList<TouchableTitleObject>()
    /**
     * Graph whose touchable title row is drawn as selected with show/hide, setting and remove
     * buttons; -1 matches no title because every title entry gets a loop index of 0 or more.
     */
    var selectedGraphIndex: Int = -1

    /**
     * Lays out the y axes once from the constructor rect after pixel sizes exist; later geometry
     * changes go through the rect setter, which repeats these steps and also updates the x axis.
     */
    init {
        applyDensity()
        updateLeftYAxis(_rect)
        updateRightYAxis(_rect)
    }

     /**
      * Converts every density-independent size to pixels, e.g. a config paddingTopOrg of 5 on a
      * density 3 display gives 15 px, then asks each graph and each present axis to do the same.
      * Title font size and touchable line space are copied from chartView without scaling here.
      */
     fun applyDensity() {
        val density: Float = DChartUtil.getDisplayDensity()
        searchArrowSize = 10f * density
        arrowMargin = 2.5f * density
        countMargin = arrowMargin
        titleFontSize = chartView.blockTitleFontSize
        touchableTitleLineSpace = chartView.touchableTitleLineSpace
        paddingTopOrg = config.paddingTopOrg * density
        paddingBottomOrg = config.paddingBottomOrg * density
        searchPaddingOrg = config.searchPaddingOrg * density
        chartBlockPaddingTop = config.chartBlockPaddingTop * density
        chartBlockPaddingBottom = config.chartBlockPaddingBottom * density
        titleMarginLeftOrg = config.titleMarginLeftOrg * density
        titleMarginTopOrg = config.titleMarginTopOrg * density
        titleLineSpaceOrg = config.titleLineSpaceOrg * density
        innerBorderLeftWidth = config.innerBorderLeftWidth * density
        innerBorderTopWidth = config.innerBorderTopWidth * density
        innerBorderRightWidth = config.innerBorderRightWidth * density
        innerBorderBottomWidth = config.innerBorderBottomWidth * density
        for (i in graphs.indices) {
            graphs[i].applyDensity()
        }
        if (xAxis != null) {
            xAxis?.applyDensity()
        }
        if (leftYAxis != null) {
            leftYAxis?.applyDensity()
        }
        if (rightYAxis != null) {
            rightYAxis?.applyDensity()
        }
    }

    /**
     * Creates a graph through the factory with i as the requested kind, then names it, binds it to
     * _dataCode, builds it, appends it last and refreshes the cached sublists. Returns null when
     * the factory yields nothing or the type check fails; JSONException is declared, so callers
     * must handle it.
     */
    @Throws(JSONException::class)
    fun addGraph(_graphName: String, i: Int, _dataCode: String): DGraph? {
        val graph: DGraph? = DGraphFactory.create(chartView, this, _graphName, i)
        if (graph == null) {
            return null
        }
        // Chart, special chart and data graphs are accepted whatever i was; any other type must
        // equal the requested i exactly, otherwise the graph is discarded before build.
        when(graph.config.graphType) {
            DGraph.GraphType.CHART, DGraph.GraphType.SPECIAL_CHART, DGraph.GraphType.DATA -> {

            }
            else -> if (graph.config.graphType != i) {
                return null
            }
        }
        // Name and data code are assigned before build(), so build sees them.
        graph.config.graphName = _graphName
        graph.config.dataCode = _dataCode
        graph.build()
        graphs.add(graph)
        // Without this refresh a new search, bull-bear, cloud or volume-by-price graph would not
        // be painted in its special layer.
        updateGraphState()
        return graph
    }

    /**
     * Builds a plain DGraph driven by a calculator indicator instead of the factory; the
     * indicator's indexName becomes the graph name. Unlike addGraph it applies no type check and
     * never returns null.
     */
    fun addCalcIndicator(_indicator: DMTSCalculator.Indicator, _dataCode: String): DGraph? {
        val graph: DGraph = DGraph(chartView, this)
        graph.setCalcIndicatorSetting(_indicator)
        graph.config.graphName = _indicator.indexName
        graph.config.dataCode = _dataCode
        graph.build()
        graphs.add(graph)
        updateGraphState()
        return graph
    }

    /**
     * Replaces the graph at chartView.chartGraphIndex with a newly built factory graph requested
     * with kind 0; that index must already exist in graphs, or ArrayList.set throws
     * IndexOutOfBoundsException. A null factory result leaves the block unchanged.
     */
    @Throws(JSONException::class)
    fun setChartGraph(_graphName: String, _dataCode: String) {
        val graph: DGraph? = DGraphFactory.create(chartView, this, _graphName, 0)
        if (graph == null) {
            return
        }
        graph.config.graphName = _graphName
        graph.config.dataCode = _dataCode
        graph.build()
        graphs.set(chartView.chartGraphIndex, graph)
        updateGraphState()
    }
    /**
     * Clears the graph's data before removing it, then refreshes the cached sublists; indexes at
     * or past the end are ignored, and _index is expected to be non-negative.
     */
    fun removeGraph(_index: Int) {
        if (graphs.size > _index) {
            graphs.get(_index).clearGraphData()
            graphs.removeAt(_index)
            updateGraphState()
        }
    }
    /**
     * Points every graph in the block at the new data code; no data is rebuilt here, so what the
     * graphs show depends on a later makeData or other caller.
     */
    fun changeSymbol(_symbol: String) {
        for (i in graphs.indices) {
            graphs.get(i).config.dataCode = _symbol
        }
    }

    /**
     * Only graphs whose data code equals _orgSymbol ignoring case move to _newSymbol; e.g. with
     * codes "abc" and "XYZ", replacing "ABC" changes only the first.
     */
    fun replaceSymbol(_orgSymbol: String, _newSymbol: String) {
        for (i in graphs.indices) {
            val dataCode = graphs.get(i).config.dataCode
            if (dataCode.equals(_orgSymbol, true)) {
                graphs.get(i).config.dataCode = _newSymbol
            }
        }
    }

    /**
     * Full rebuild of each graph's data in list order.
     */
    fun makeData() {
        for (graph in graphs) {
            graph.makeData()
        }
    }
    /**
     * Incremental update path: each graph decides through needsMakeDataForReal whether to
     * recalculate, and only recalculated graphs feed the timestamp into their average timing. The
     * time is read again per graph, so each graph's check and timing start from its own moment.
     */
    fun makeDataForReal() {
        for (graph in graphs) {
            val now = System.currentTimeMillis()
            if (graph.needsMakeDataForReal(now)) {
                graph.makeDataForReal()
                graph.updateAverageCalcTimeGap(now)
            }
        }
    }

    /**
     * Paints the whole block and returns true unconditionally. Order: title layout, paddings,
     * shared value range and vertUnit, background layers and grid, graphs inside the outer-area
     * clip, then axes, chart-only overlays, x axis, titles and buttons. The range and paddings
     * must be ready before any graph draws, because value-to-pixel mapping reads them.
     */
    fun draw(_canvas: Canvas): Boolean {
        // Outer save and clip keep everything inside the block; the matching restore is the last
        // call before returning.
        _canvas.save()
        _canvas.clipRect(rect)
        // Title layout is rebuilt first because its row count feeds paddingTop below.
        if (chartView.config?.showGraphTitle == true) {
            // Touchable titles float over the plot, so titleRowCount is zeroed after layout and no
            // title space is reserved; a chart block uses the per-graph-row touchable layout
            // unless a special chart is shown, in which case flowing overlay titles are built.
            if (chartView.config?.graphTitleType == 1) {
                if (isContainChartGraph()) {
                    if (chartView.isShownSpecialChart) {
                        updateOverlayTitleData()
                    } else {
                        updateTouchableOverlayTitleData()
                    }
                } else {
                    updateGraphTitleData()
                }
                titleRowCount = 0
            } else if (isContainChartGraph()) {
                updateOverlayTitleData()
            } else {
                updateGraphTitleData()
            }

        } else {
            titleRowCount = 0
            titleRowHeight = 0f
        }
        // Example: two extra title rows of height 12 and paddingTopOrg 5 give paddingTop 12 * 2 +
        // 5 = 29; in both branches the bottom includes xAxisPadding.
        if (titleRowCount > 0) {
            paddingTop = titleRowHeight * titleRowCount + paddingTopOrg
            paddingBottom = paddingBottomOrg + xAxisPadding
        } else {
            paddingTop = paddingTopOrg
            paddingBottom = paddingBottomOrg + xAxisPadding
        }
        // Search arrows sit above and below bars, so both ends get extra room.
        if (isContainSearch) {
            paddingTop += searchPaddingOrg
            paddingBottom += searchPaddingOrg
        }
        if (isContainChartGraph()) {
            paddingTop += chartBlockPaddingTop
            paddingBottom += chartBlockPaddingBottom
            // Trading history adds a second chart bottom padding below the plot.
            if (chartView.config?.showTradingHistory == true) {
                paddingBottom += chartBlockPaddingBottom
            }
            // Keeps the plot below the draw-data-count box: paddingTop must clear the box margin
            // and height plus half the right axis price box (the big box for currentPriceBoxType 1
            // or 2). Example: margin 4, box 14 and big box 20 give 28, so a paddingTop of 25
            // becomes 28.
            if (chartView.config?.showDrawDataCount == true) {
                if (rightYAxis != null) {
                    var countBoxTopOrg = rightYAxis!!.getSmallBoxHeight()
                    if (chartView.config!!.currentPriceBoxType == 1 || chartView.config!!.currentPriceBoxType == 2) {
                        countBoxTopOrg = rightYAxis!!.getBigBoxHeight()
                    }
                    val countBoxTop = chartView.drawDataCountBoxTopMargin + chartView.drawDataCountBoxHeight + countBoxTopOrg / 2
                    paddingTop = max(paddingTop.toDouble(), countBoxTop.toDouble()).toFloat()
                }
            }
        }
        // The range is reset every pass so hidden or removed graphs stop influencing it.
        maxValue = Double.NEGATIVE_INFINITY
        minValue = Double.POSITIVE_INFINITY
        // With useOnlyCandleMinMax, only visible chart and special-chart graphs are measured, so
        // indicator values cannot stretch the scale, and other graphs do not run makeMinMax in
        // this pass. Otherwise every visible graph is measured. Either way only graphs with
        // vertUnitCalcType 3 are folded into the block range.
        if (chartView.config?.useOnlyCandleMinMax == true && isContainChartGraph()) {
            for (i in graphs.indices) {
                if (graphs.get(i).config.graphType == DGraph.GraphType.CHART || graphs.get(i).config.graphType == DGraph.GraphType.SPECIAL_CHART) {
                    if (graphs.get(i).config.isVisible) {
                        graphs.get(i).makeMinMax()
                        if (graphs.get(i).config.vertUnitCalcType == 3) {
                            maxValue = max(graphs.get(i).maxValue, maxValue)
                            minValue = min(graphs.get(i).minValue, minValue)
                        }
                    }
                }
            }
        } else {
            for (i in graphs.indices) {
                if (graphs.get(i).config.isVisible) {
                    graphs.get(i).makeMinMax()
                    if (graphs.get(i).config.vertUnitCalcType == 3) {
                        if (maxValue < graphs.get(i).maxValue) {
                            maxValue = graphs.get(i).maxValue
                        }
                        if (minValue > graphs.get(i).minValue) {
                            minValue = graphs.get(i).minValue
                        }
                    }
                }
            }
        }
        // vertUnit turns the block range into pixels, and the block is passed with its freshly set
        // paddings.
        vertUnit = DChartUtil.getVertUnit(maxValue, minValue, this)
        // Background layers come before the grid and the graphs so bars and clouds sit underneath
        // them.
        volumeByPriceGraph?.let {
            volumeByPriceGraph!!.drawBars(_canvas)
        }
        for (i in volumeByPriceOverlayGraphs.indices) {
            volumeByPriceOverlayGraphs.get(i).drawBars(_canvas)
        }
        for (i in ichimokuCloudGraphs.indices) {
            ichimokuCloudGraphs.get(i).drawCloud(_canvas)
        }
        // The grid is drawn after the background layers and before the inner clip, so it is
        // limited only by the block clip.
        chartView.gridLine.drawHorizontalGrid(_canvas, this)
        // Graphs, overlay text, search arrows and baselines are clipped to
        // chartView.outerAreaRect; this save is restored before the axes are drawn.
        _canvas.save()
        _canvas.clipRect(chartView.outerAreaRect)
        // Baselines go behind the graphs unless bringBaselineToFront is set, in which case they
        // are drawn after them further down; with a null config they are drawn in neither place.
        if (chartView.config?.bringBaselineToFront == false) {
            for (graph in graphs) {
                graph.drawBaseline(_canvas)
            }
        }
        // Candle layer to front: non-chart graphs are painted first in list order, then chart and
        // special-chart graphs, so candles cover indicators; hidden graphs are skipped either way.
        if (chartView.config?.bringCandleLayerToFront == true) {
            val graphList: ArrayList<DGraph> = ArrayList<DGraph>()
            for (graph in graphs) {
                if (graph.config.graphType == DGraph.GraphType.CHART || graph.config.graphType == DGraph.GraphType.SPECIAL_CHART) {
                    graphList.add(graph)
                } else {
                    if (graph.config.isVisible) {
                        graph.draw(_canvas)
                    }
                }
            }
            for (graph in graphList) {
                if (graph.config.isVisible) {
                    graph.draw(_canvas)
                }
            }
        } else {
            for (graph in graphs) {
                if (graph.config.isVisible) {
                    graph.draw(_canvas)
                }
            }
        }
        // Text of volume-by-price graphs and cloud details is painted after all graphs so it sits
        // above them.
        volumeByPriceGraph?.let {
            volumeByPriceGraph!!.drawText(_canvas)
        }
        for (i in volumeByPriceOverlayGraphs.indices) {
            volumeByPriceOverlayGraphs.get(i).drawText(_canvas)
        }
        for (i in ichimokuCloudGraphs.indices) {
            ichimokuCloudGraphs.get(i).drawDetail(_canvas)
        }
        // Search arrows use the range and paddings computed above and are drawn above the graphs.
        if (isContainSearch) {
            drawSearch(_canvas)
        }
        if (chartView.config?.bringBaselineToFront == true) {
            for (graph in graphs) {
                graph.drawBaseline(_canvas)
            }
        }
        _canvas.restore()
        // The right axis is handled before the left; count, high/low-close and last datetime
        // labels are skipped for an axis whose target graph is a special chart.
        val yAxisArray = arrayOf<DYAxis?>(rightYAxis, leftYAxis)
        for (i in yAxisArray.indices) {
            val yAxis: DYAxis? = yAxisArray.get(i)
            if (yAxis != null) {
                yAxis.updateMargins()
                yAxis.drawText(_canvas)
                if (yAxis.getTargetGraph() == null || yAxis.getTargetGraph()?.config?.graphType != DGraph.GraphType.SPECIAL_CHART) {
                    if (chartView.config?.showDrawDataCount == true) {
                        yAxis.drawDrawDataCount(_canvas)
                    }
                    if (chartView.config?.showHCLC == true) {
                        yAxis.drawHCLC(_canvas)
                    }
                    if (chartView.config?.showLastDatetime == true) {
                        yAxis.drawLastDateTime(_canvas)
                    }
                }
            }
        }
        // The block moving handle is drawn only on blocks that contain no chart graph, and only on
        // the right axis.
        if (chartView.config?.useIndicatorBlockMoving == true && !isContainChartGraph()) {
            rightYAxis?.let {
                rightYAxis!!.drawBlockMovingHandle(_canvas)
            }
        }
        // Price overlays are painted for CHART graphs only, not special charts, each behind its
        // own config switch.
        for (i in graphs.indices) {
            if (graphs.get(i).config.graphType == DGraph.GraphType.CHART) {
                if (chartView.config?.showHighLowPrice == true || chartView.config?.showHighLowLine == true) {
                    graphs.get(i).drawHighLowPriceLine(_canvas)
                }
                if (chartView.config?.showExDividendRights == true) {
                    graphs.get(i).drawExDividendRights(_canvas)
                }
                if (chartView.config?.showUpperLowerLimitBar == true) {
                    graphs.get(i).drawUpperLowerLimitBar(_canvas)
                }
                if (chartView.config?.showKatchSignal == true) {
                    graphs.get(i).drawKatchSignal(_canvas)
                }
                if (chartView.config?.showTradingHistory == true) {
                    graphs.get(i).drawTradingHistory(_canvas)
                }
                if (chartView.config?.showExtraLine == true) {
                    graphs.get(i).drawExtraLine(_canvas)
                }
            }
        }
        if (xAxis != null) {
            xAxis?.draw(_canvas)
        }
        // Titles are painted late so they overlay graphs and axes; their layout was prepared at
        // the start of this pass.
        if (chartView.config?.showGraphTitle == true) {
            if (chartView.config?.graphTitleType == 1) {
                drawTouchableGraphTitles(_canvas)
            } else {
                drawGraphTitles(_canvas)
            }
        }
        // Chart blocks get zoom and scroll-to-end buttons; other blocks get the finance draw-type
        // and block remove buttons.
        if (isContainChartGraph()) {
            drawZoomButtons(_canvas)
            drawScrollEndButton(_canvas)
        } else {
            drawFinanceDrawTypeButton(_canvas)
            drawBlockRemoveButton(_canvas)
        }
        _canvas.restore()
        return true
    }

    /**
     * Paints search-signal arrows for each visible bar. A first pass counts, per bar, how many
     * search graphs fire an up signal (drawType 0) or any other drawType, with a value that is
     * neither 0 nor NaN. A second pass places up arrows under the bar and down arrows over it,
     * either overlapping (one arrow per graph plus a count) or stacked (first arrow full, later
     * ones as short bars).
     */
    private fun drawSearch(_canvas: Canvas) {
        if (searchGraphs.size > 0) {
            // Row 0 holds up counts and row 1 down counts, indexed by visible bar position i, not
            // by data index.
            val upDownCountArray = Array<IntArray>(2) { IntArray(chartView.drawDataCount) }
            for (i in 0..<chartView.drawDataCount) {
                val dataIndex = chartView.drawDataIndex + i
                // Negative data indexes are bars before the first data point and are skipped.
                if (dataIndex < 0) {
                    continue
                }
                for (j in searchGraphs.indices) {
                    val graph = searchGraphs.get(j)
                    val indicatorArray: ArrayList<Double> = graph.getIndicatorData(0) ?: continue
                    // break stops checking the remaining search graphs for this bar once one
                    // graph's data is shorter than the index.
                    if (dataIndex >= indicatorArray.size) {
                        break
                    }
                    val data = indicatorArray.get(dataIndex)
                    if (data == 0.0 || data.isNaN()) {
                        continue
                    }
                    if (graph.config.drawTypes.get(0) == 0) {
                        upDownCountArray[0][i] += 1
                    } else {
                        upDownCountArray[1][i] += 1
                    }
                }
            }
            // The first chart or special-chart graph supplies the scale; without one the block's
            // own range is used.
            var chartGraph: DGraph? = null
            for (i in graphs.indices) {
                if (graphs.get(i).config.graphType == DGraph.GraphType.CHART || graphs.get(i).config.graphType == DGraph.GraphType.SPECIAL_CHART) {
                    chartGraph = graphs.get(i)
                    break
                }
            }
            // Overlapping mode: every firing graph draws a full arrow at the same spot, and the
            // count label appears when more than one fired in that direction.
            if (chartView.config?.useOverlapSearchArrow == true) {
                // pointXOrg is the left edge of the current bar and advances by that bar's width,
                // so pointX is the bar center. Example: xpOrg 10 and bar width 8 give center 14,
                // and the next bar starts at 18.
                var pointXOrg = chartView.xpOrg
                for (i in 0..<chartView.drawDataCount) {
                    val dataIndex = chartView.drawDataIndex + i
                    if (dataIndex < 0) {
                        // Bars before the data advance by the uniform barSpace, since no per-index
                        // width is asked for.
                        pointXOrg += chartView.barSpace
                        continue
                    }
                    val barSpace = chartView.getBarSpace.invoke(dataIndex)
                    val arrowSize = searchArrowSize
                    val arrowSizeHalf = arrowSize * 0.5f
                    val arrowSizeQuarter = arrowSize / 2.5f
                    val arrowMargin = arrowMargin
                    val countMargin = countMargin
                    val searchArrowSize = searchArrowSize
                    val barSpaceHalf = (barSpace / 2)
                    val pointX = pointXOrg + barSpaceHalf
                    for (j in searchGraphs.indices) {
                        val graph = searchGraphs.get(j)
                        val chartData = chartView.getChartData(graph.dataCode)
                        if (chartData == null) {
                            continue
                        }
                        // The chart graph's scale is used unless it shares the block range
                        // (vertUnitCalcType 3); for a log chart both bounds move to log space and
                        // vertUnit is recomputed, so prices below are logged too.
                        var maxValue: Double = chartGraph?.maxValue ?: this.maxValue
                        var minValue: Double = chartGraph?.minValue ?: this.minValue
                        var vertUnit: Double = chartGraph?.vertUnit ?: this.vertUnit
                        if (chartGraph != null && chartGraph.config.vertUnitCalcType == 3) {
                            maxValue = this.maxValue
                            minValue = this.minValue
                            vertUnit = this.vertUnit
                        }
                        if (chartGraph != null && chartGraph.config.isLog) {
                            maxValue = DChartUtil.getLog(maxValue)
                            minValue = DChartUtil.getLog(minValue)
                            vertUnit = DChartUtil.getVertUnit(maxValue, minValue, this)
                        }
                        // As in the counting pass, a data array shorter than the index ends the
                        // graph loop for this bar.
                        if (dataIndex >= chartData.size) {
                            break
                        }
                        val chartDatum = chartData.get(dataIndex)
                        val indicatorArray: ArrayList<Double> = graph.getIndicatorData(0) ?: continue
                        if (dataIndex >= indicatorArray.size) {
                            break
                        }
                        val data = indicatorArray.get(dataIndex)
                        if (data == 0.0 || data.isNaN()) {
                            continue
                        }
                        // Up arrow: anchored at the low, or at the high when the axis is reversed.
                        // y = rect.top + paddingTop + (max - low) * vertUnit; e.g. max 110, low
                        // 100, vertUnit 2, top 0 and paddingTop 30 give 50, then arrowMargin
                        // pushes it lower.
                        if (graph.config.drawTypes.get(0) == 0) {
                            val arrowColor = graph.config.drawColors.get(0)
                            var pointY = 0.0
                            if (chartGraph?.config?.isReverse == true) {
                                pointY = if (chartGraph.config.isLog) {
                                    (maxValue - DChartUtil.getLog(chartDatum.highPrice)) * vertUnit
                                } else {
                                    (maxValue - chartDatum.highPrice) * vertUnit
                                }
                                // A reversed axis measures the same offset up from the bottom
                                // padding instead of down from the top.
                                pointY = rect.bottom - paddingBottom - pointY
                            } else {
                                pointY = if (chartGraph != null && chartGraph.config.isLog) {
                                    (maxValue - DChartUtil.getLog(chartDatum.lowPrice)) * vertUnit
                                } else {
                                    (maxValue - chartDatum.lowPrice) * vertUnit
                                }
                                pointY = rect.top + paddingTop + pointY
                            }
                            pointY += arrowMargin

                            // This local rect shadows the block's rect only from here on; the
                            // earlier rect.top and rect.bottom refer to the block bounds.
                            val rect = RectF((pointX - searchArrowSize / 2).toFloat(), pointY.toFloat(), (pointX - searchArrowSize / 2 + searchArrowSize).toFloat(), (pointY + searchArrowSize).toFloat())
                            DChartUtil.drawUpwardArrowIn(_canvas, rect, arrowSizeHalf, arrowSizeQuarter, arrowColor)
                            // The count label sits below the up arrow, drawn in the arrow's color
                            // at a font size equal to the arrow size.
                            if (upDownCountArray.get(0).get(i) > 1) {
                                DChartUtil.drawTextAt(_canvas, pointX.toFloat(), (pointY + (countMargin + searchArrowSize)).toFloat(), upDownCountArray.get(0).get(i).toString(), this.searchArrowSize, arrowColor, DChartUtil.ChartTextAlignment.CENTER)
                            }
                        } else if (graph.config.drawTypes.get(0) == 1) {
                            val arrowColor = graph.config.drawColors.get(0)
                            var pointY = 0.0
                            if (chartGraph?.config?.isReverse == true) {
                                pointY = if (chartGraph.config.isLog) {
                                    (maxValue - DChartUtil.getLog(chartDatum.lowPrice)) * vertUnit
                                } else {
                                    (maxValue - chartDatum.lowPrice) * vertUnit
                                }
                                pointY = rect.bottom - paddingBottom - pointY
                            } else {
                                pointY = if (chartGraph != null && chartGraph.config.isLog) {
                                    (maxValue - DChartUtil.getLog(chartDatum.highPrice)) * vertUnit
                                } else {
                                    (maxValue - chartDatum.highPrice) * vertUnit
                                }
                                pointY = rect.top + paddingTop + pointY
                            }
                            pointY -= (searchArrowSize + arrowMargin)

                            val rect = RectF((pointX - searchArrowSize / 2).toFloat(), pointY.toFloat(), (pointX - searchArrowSize / 2 + searchArrowSize).toFloat(), (pointY + searchArrowSize).toFloat())
                            DChartUtil.drawDownwardArrowIn(_canvas, rect, arrowSizeHalf, arrowSizeQuarter, arrowColor)
                            if (upDownCountArray.get(1).get(i) > 1) {
                                // The down count label goes above the arrow, shifted a further
                                // arrowSizeQuarter up.
                                DChartUtil.drawTextAt(_canvas, pointX.toFloat(), ((pointY - (countMargin + searchArrowSize + arrowSizeQuarter))).toFloat(), upDownCountArray.get(1).get(i).toString(), this.searchArrowSize, arrowColor, DChartUtil.ChartTextAlignment.CENTER)
                            }
                        }
                    }
                    // Advances to the next bar's left edge.
                    pointXOrg = pointX + barSpaceHalf
                }
            } else {
                // Stacked mode: per bar, the first firing graph in each direction draws a full
                // arrow and each later one draws a narrow filled bar of width arrowSizeQuarter
                // further from the price. Example with arrow size 10: the second up signal fills
                // 10 to 15 px below the arrow's top and the third 15 to 20 px.
                var pointXOrg = chartView.xpOrg
                for (i in 0..<chartView.drawDataCount) {
                    val dataIndex = chartView.drawDataIndex + i
                    if (dataIndex < 0) {
                        pointXOrg += chartView.barSpace
                        continue
                    }
                    val barSpace = chartView.getBarSpace.invoke(dataIndex)
                    val arrowSize = searchArrowSize
                    val arrowSizeHalf = arrowSize * 0.5f
                    val arrowSizeQuarter = arrowSize / 2.5f
                    val countMargin = countMargin
                    val arrowMargin = arrowMargin
                    val searchArrowSize = searchArrowSize
                    val barSpaceHalf = (barSpace / 2)
                    val pointX = pointXOrg + barSpaceHalf
                    // Counters restart for each bar, so stacking is per bar.
                    var upCount = 0
                    var downCount = 0
                    for (j in searchGraphs.indices) {
                        val graph = searchGraphs.get(j)
                        val chartData = chartView.getChartData(graph.dataCode)
                        if (chartData == null) {
                            continue
                        }
                        var maxValue: Double = chartGraph?.maxValue ?: this.maxValue
                        var minValue: Double = chartGraph?.minValue ?: this.minValue
                        var vertUnit: Double = chartGraph?.vertUnit ?: this.vertUnit
                        if (chartGraph != null && chartGraph.config.vertUnitCalcType == 3) {
                            maxValue = this.maxValue
                            minValue = this.minValue
                            vertUnit = this.vertUnit
                        }
                        if (chartGraph != null && chartGraph.config.isLog) {
                            maxValue = DChartUtil.getLog(maxValue)
                            minValue = DChartUtil.getLog(minValue)
                            vertUnit = DChartUtil.getVertUnit(maxValue, minValue, this)
                        }
                        if (dataIndex >= chartData.size) {
                            break
                        }
                        val chartDatum = chartData.get(dataIndex)
                        val indicatorArray: ArrayList<Double> = graph.getIndicatorData(0) ?: continue
                        if (dataIndex >= indicatorArray.size) {
                            break
                        }
                        val data = indicatorArray.get(dataIndex)
                        if (data == 0.0 || data.isNaN()) {
                            continue
                        }
                        if (graph.config.drawTypes.get(0) == 0) {
                            val arrowColor = graph.config.drawColors.get(0)
                            var pointY = 0.0
                            if (chartGraph?.config?.isReverse == true) {
                                pointY = if (chartGraph.config.isLog) {
                                    (maxValue - DChartUtil.getLog(chartDatum.highPrice)) * vertUnit
                                } else {
                                    (maxValue - chartDatum.highPrice) * vertUnit
                                }
                                pointY = rect.bottom - paddingBottom - pointY
                            } else {
                                pointY = if (chartGraph != null && chartGraph.config.isLog) {
                                    (maxValue - DChartUtil.getLog(chartDatum.lowPrice)) * vertUnit
                                } else {
                                    (maxValue - chartDatum.lowPrice) * vertUnit
                                }
                                pointY = rect.top + paddingTop + pointY
                            }
                            pointY += arrowMargin
                            pointY += (upCount * searchArrowSize / 2)
                            // Only the first up signal of the bar gets the arrow shape; later ones
                            // become bars just below it.
                            if (upCount == 0) {
                                val rect = RectF((pointX - searchArrowSize / 2).toFloat(), pointY.toFloat(), (pointX - searchArrowSize / 2 + searchArrowSize).toFloat(), (pointY + searchArrowSize).toFloat())
                                DChartUtil.drawUpwardArrowIn(_canvas, rect, arrowSizeHalf, arrowSizeQuarter, arrowColor)
                            } else {
                                val rect = RectF((pointX - arrowSizeQuarter / 2).toFloat(), pointY.toFloat() + (searchArrowSize / 2), (pointX - arrowSizeQuarter / 2 + arrowSizeQuarter).toFloat(), (pointY + (searchArrowSize / 2)).toFloat() + (searchArrowSize / 2))
                                DChartUtil.drawFillRect(_canvas, rect, DChartUtil.hexStringToColorInt(arrowColor))
                            }
                            upCount++
                        } else if (graph.config.drawTypes.get(0) == 1) {
                            val arrowColor = graph.config.drawColors.get(0)
                            var pointY = 0.0
                            if (chartGraph?.config?.isReverse == true) {
                                pointY = if (chartGraph.config.isLog) {
                                    (maxValue - DChartUtil.getLog(chartDatum.lowPrice)) * vertUnit
                                } else {
                                    (maxValue - chartDatum.lowPrice) * vertUnit
                                }
                                pointY = rect.bottom - paddingBottom - pointY
                            } else {
                                pointY = if (chartGraph != null && chartGraph.config.isLog) {
                                    (maxValue - DChartUtil.getLog(chartDatum.highPrice)) * vertUnit
                                } else {
                                    (maxValue - chartDatum.highPrice) * vertUnit
                                }
                                pointY = rect.top + paddingTop + pointY
                            }
                            pointY -= (searchArrowSize + arrowMargin)
                            pointY -= (downCount * searchArrowSize / 2)
                            // Only the first down signal gets the arrow; each later bar is half an
                            // arrow tall and sits directly above the previous mark.
                            if (downCount == 0) {
                                val rect = RectF((pointX - searchArrowSize / 2).toFloat(), pointY.toFloat(), (pointX - searchArrowSize / 2 + searchArrowSize).toFloat(), (pointY + searchArrowSize).toFloat())
                                DChartUtil.drawDownwardArrowIn(_canvas, rect, arrowSizeHalf, arrowSizeQuarter, arrowColor)
                            } else {
                                val rect = RectF((pointX - arrowSizeQuarter / 2).toFloat(), pointY.toFloat(), (pointX - arrowSizeQuarter / 2 + arrowSizeQuarter).toFloat(), (pointY + searchArrowSize / 2).toFloat())
                                DChartUtil.drawFillRect(_canvas, rect, DChartUtil.hexStringToColorInt(arrowColor))
                            }
                            downCount++
                        }
                    }
                    pointXOrg = pointX + barSpaceHalf
                }
            }
        }
    }

    /**
     * Paints bull/bear bands: each BULLBEAR graph gets an equal horizontal row in the block height
     * above the x axis, stacked from the block top in list order, and each run of equal
     * consecutive non-zero signals becomes one filled rectangle.
     */
    fun drawBullBear(_canvas: Canvas) {
        if (bullBearGraphs.size > 0) {
            // One row per graph and one column per visible bar, with 0 meaning no signal.
            // Indicator 0 stores its value as a positive int and indicator 1 as a negative int,
            // and indicator 1 wins when both fire on the same bar.
            val bullBearSignalArray = Array(bullBearGraphs.size) { IntArray(chartView.drawDataCount) }
            var graph: DGraph
            for (i in 0..<chartView.drawDataCount) {
                val dataIndex = chartView.drawDataIndex + i
                if (dataIndex < 0) {
                    continue
                }
                for (j in bullBearGraphs.indices) {
                    graph = bullBearGraphs.get(j)
                    var indicatorArray: ArrayList<Double>? = graph.getIndicatorData(0)
                    if (indicatorArray != null && dataIndex < indicatorArray.size) 
                    {
                        var data = indicatorArray.get(dataIndex)
                        if (!data.isNaN() && data != 0.0) 
                        {
                            bullBearSignalArray[j][i] = indicatorArray.get(dataIndex).toInt()
                        }
                    }
                    indicatorArray = graph.getIndicatorData(1)
                    if (indicatorArray != null && dataIndex < indicatorArray.size) 
                    {
                        var data = indicatorArray.get(dataIndex)
                        if (!data.isNaN() && data != 0.0) 
                        {
                            bullBearSignalArray[j][i] = -indicatorArray.get(dataIndex).toInt()
                        }
                    }
                }
            }
            // Example: block height 100, xAxisPadding 20 and two graphs give rows 40 px tall, the
            // second starting 40 px below the block top.
            val bullBearGraphRowHeight = (rect.height() - xAxisPadding) / bullBearGraphs.size
            for (i in bullBearGraphs.indices) {
                graph = bullBearGraphs.get(i)
                var startIndex = -1
                var endIndex = -1
                // Run detection: signals [0, 1, 1, -1, 0] open a run at bar 1, close it at bar 2
                // because the next differs (endIndex 3) and draw it, open a new run at 3, close
                // and draw it at 3, then reset startIndex to -1. endIndex is one past the last
                // bar, so the band ends at the next bar's position.
                for (j in 0..<chartView.drawDataCount) {
                    var currentSignal = bullBearSignalArray.get(i).get(j)
                    // Past the last visible bar the next signal counts as 0, which closes any open
                    // run.
                    val nextSignal = if (j + 1 < chartView.drawDataCount) bullBearSignalArray.get(i).get(j + 1) else 0
                    if (startIndex < 0 && currentSignal != 0) {
                        startIndex = j
                    }
                    if (startIndex >= 0 && currentSignal != nextSignal) {
                        endIndex = j + 1
                    }
                    if (endIndex > 0) {
                        val graphRowTop = rect.top + i * bullBearGraphRowHeight
                        val graphRowBottom = graphRowTop + bullBearGraphRowHeight
                        // Visible positions are turned back into data indexes and clamped at 0, so
                        // bars before the data map to the first point.
                        var startPriceIndex = chartView.drawDataIndex + startIndex
                        var endPriceIndex = chartView.drawDataIndex + endIndex
                        if (startPriceIndex < 0) {
                            startPriceIndex = 0
                        }
                        if (endPriceIndex < 0) {
                            endPriceIndex = 0
                        }
                        val startPriceX = chartView.getPointXByIndex.invoke(startPriceIndex).toFloat()
                        val endPriceX = chartView.getPointXByIndex.invoke(endPriceIndex).toFloat()
                        var startBarSpace = chartView.barSpace
                        var endBarSpace = chartView.barSpace
                        // With candle volume, bars have individual widths; an end index beyond the
                        // width array or past the visible range gets width 0, so the band ends at
                        // that point's own x.
                        if (chartView.isShownCandleVolume) {
                            startBarSpace = if (startPriceIndex < chartView.barSpaceArray.size) chartView.barSpaceArray.get(startPriceIndex) else 0.0
                            endBarSpace = if (endPriceIndex < chartView.barSpaceArray.size && endPriceIndex < chartView.drawDataIndex + chartView.drawDataCount) chartView.barSpaceArray.get(endPriceIndex) else 0.0
                        }
                        // Edges sit half a bar left of each point's x, so the band runs from the
                        // left edge of the run's first bar to the left edge of the bar after it.
                        val bullBearBarLeft = startPriceX - (startBarSpace / 2).toFloat()
                        val bullBearBarRight = endPriceX - (endBarSpace / 2).toFloat()
                        val bullBearRect = RectF(bullBearBarLeft, graphRowTop.toFloat(), bullBearBarLeft + (bullBearBarRight - bullBearBarLeft), graphRowBottom.toFloat())
                        var bullBearColor: Int
                        // Positive signals take the graph's first color and other values the
                        // second, so these graphs are read with at least two draw colors.
                        if (currentSignal > 0) {
                            bullBearColor = DChartUtil.hexStringToColorInt(graph.config.drawColors.get(0))
                        } else {
                            bullBearColor = DChartUtil.hexStringToColorInt(graph.config.drawColors.get(1))
                        }
                        DChartUtil.drawFillRect(_canvas, bullBearRect, bullBearColor)
                        // A different non-zero next signal starts a new run at the next bar right
                        // away.
                        if (nextSignal != 0) {
                            startIndex = j + 1
                        } else {
                            startIndex = -1
                        }
                        endIndex = -1
                    }
                }
            }
        }
    }

    /**
     * Builds flowing overlay titles for a chart block: entries run left to right from
     * outerAreaRect.left and wrap to a new row when the next entry would cross
     * outerAreaRect.right. Chart graphs contribute their expression names with variables filled
     * in, or the data code title; search and bull-bear graphs their title; data graphs the code
     * title; others one entry per visible non-empty draw title.
     */
    private fun updateOverlayTitleData() {
        val leftXp = chartView.outerAreaRect.left
        var currentTitleXp = leftXp
        val rightXp = chartView.outerAreaRect.right
        var titleRow = 0
        var currentGraphIndex = 0
        titleDataArray.clear()
        val graphCount = graphs.size
        for (i in 0..<graphCount) {
            val graph = graphs.get(i)
            if (graph.config.showGraphTitle) {
                // Once config.maxCountOverlayGraphTitle + 1 titled graphs are placed, the next one
                // becomes a single "..." entry and the loop stops; e.g. with a maximum of 2, three
                // graphs are titled and the fourth shows "...".
                if (config.maxCountOverlayGraphTitle < currentGraphIndex) {
                    val drawText = "..."
                    val graphTitleColor = titleColor
                    val textRect = DChartUtil.getTextSize(drawText, titleFontSize)
                    val titleOptions = TitleOptions()
                    titleOptions.text = drawText
                    titleOptions.color = graphTitleColor
                    // Wrap rule: with left 0, right 300, current x 250 and a text 80 wide, 330
                    // exceeds 300, so the entry moves to the next row at x 0.
                    if (currentTitleXp + textRect.width() > rightXp) {
                        titleRow++
                        currentTitleXp = leftXp
                    }
                    titleOptions.row = titleRow
                    titleOptions.xp = currentTitleXp
                    titleOptions.height = textRect.height()
                    titleOptions.graphIndex = i
                    titleDataArray.add(titleOptions)
                    break
                }
                currentGraphIndex++
                if (graph.config.graphType == DGraph.GraphType.CHART || graph.config.graphType == DGraph.GraphType.SPECIAL_CHART) {
                    val graphTitleColor = titleColor
                    // Each non-empty expression becomes its own entry filled with the graph's
                    // variable values, all in the block title color.
                    if (graph.getExpressionNames().size > 0) {
                        for (j in 0..<graph.getExpressionNames().size) {
                            val expressionName = graph.getExpressionNames().get(j)
                            if (expressionName == "") {
                                continue
                            }
                            val drawText = DChartUtil.putVariablesIntoExpression(expressionName, graph.variableNames, graph.config.variableValues, true) + " "
                            val textRect = DChartUtil.getTextSize(drawText, titleFontSize)
                            val titleOptions = TitleOptions()
                            titleOptions.text = drawText
                            titleOptions.color = graphTitleColor
                            if (currentTitleXp + textRect.width() > rightXp) {
                                titleRow++
                                currentTitleXp = leftXp
                            }
                            titleOptions.row = titleRow
                            titleOptions.xp = currentTitleXp
                            titleOptions.height = textRect.height()
                            titleOptions.graphIndex = i
                            titleDataArray.add(titleOptions)
                            currentTitleXp += textRect.width()
                        }
                    } else {
                        val graphTitleColor = if (graph.config.drawColors.size > 0) graph.config.drawColors.get(0) else titleColor
                        val codeData: DMTSChartView.CodeData? = chartView.codeDataMap.get(graph.config.dataCode)
                        if (codeData != null) {
                            val drawText = codeData.title + " "
                            val textRect = DChartUtil.getTextSize(drawText, titleFontSize)
                            val titleOptions = TitleOptions()
                            titleOptions.text = drawText
                            titleOptions.color = graphTitleColor
                            titleOptions.row = 0
                            titleOptions.xp = currentTitleXp
                            titleOptions.height = textRect.height()
                            titleOptions.graphIndex = i
                            titleDataArray.add(titleOptions)
                            currentTitleXp += textRect.width()
                        }
                    }
                } else if (graph.config.graphType == DGraph.GraphType.SEARCH || graph.config.graphType == DGraph.GraphType.BULLBEAR) {
                    var drawText = graph.title
                    if (drawText != "") {
                        drawText += " "
                        var graphTitleColor = if (graph.config.drawColors.size > 0) graph.config.drawColors.get(0) else titleColor
                        if (graph.config.graphType == DGraph.GraphType.BULLBEAR) {
                            // Bull-bear titles append the bull and bear pattern labels and switch
                            // to the block title color instead of the graph color.
                            drawText += DChartGlobalText.getCommonText(CommonTextType.BULL_PATTERN) + " " + DChartGlobalText.getCommonText(CommonTextType.BEAR_PATTERN) + " "
                            graphTitleColor = titleColor
                        }
                        val textRect = DChartUtil.getTextSize(drawText, titleFontSize)
                        val titleOptions = TitleOptions()
                        titleOptions.text = drawText
                        titleOptions.color = graphTitleColor
                        if (currentTitleXp + textRect.width() > rightXp) {
                            titleRow++
                            currentTitleXp = leftXp
                        }
                        titleOptions.row = titleRow
                        titleOptions.xp = currentTitleXp
                        titleOptions.height = textRect.height()
                        titleOptions.graphIndex = i
                        titleDataArray.add(titleOptions)
                        currentTitleXp += textRect.width()
                    }
                } else if (graph.config.graphType == DGraph.GraphType.DATA) {
                    val graphTitleColor = if (graph.config.drawColors.size > 0) graph.config.drawColors.get(0) else titleColor
                    val codeData: DMTSChartView.CodeData? = chartView.codeDataMap.get(graph.config.dataCode)
                    if (codeData != null) {
                        val drawText = codeData.title + " "
                        val textRect = DChartUtil.getTextSize(drawText, titleFontSize)
                        val titleOptions = TitleOptions()
                        titleOptions.text = drawText
                        titleOptions.color = graphTitleColor
                        titleOptions.row = 0
                        titleOptions.xp = currentTitleXp
                        titleOptions.height = textRect.height()
                        titleOptions.graphIndex = i
                        titleDataArray.add(titleOptions)
                        currentTitleXp += textRect.width()
                    }
                } else {
                    // One entry per draw title; draws marked invisible and empty titles are
                    // skipped, and each entry takes the color at its draw index, falling back to
                    // the block title color.
                    val titleCount = graph.getDrawTitles().size
                    for (j in 0..<titleCount) {
                        if ((graph.config.drawVisibles.size > j) && !graph.config.drawVisibles.get(j)) {
                            continue
                        }
                        if (graph.getDrawTitles().get(j) != "") {
                            val drawText = graph.getDrawTitles().get(j) + " "
                            val textRect = DChartUtil.getTextSize(drawText, titleFontSize)
                            var graphTitleColor = if (graph.config.drawColors.size > j) graph.config.drawColors.get(j) else titleColor
                            val titleOptions = TitleOptions()
                            titleOptions.text = drawText
                            titleOptions.color = graphTitleColor
                            if (currentTitleXp + textRect.width() > rightXp) {
                                titleRow++
                                currentTitleXp = leftXp
                            }
                            titleOptions.row = titleRow
                            titleOptions.xp = currentTitleXp
                            titleOptions.height = textRect.height()
                            titleOptions.graphIndex = i
                            titleDataArray.add(titleOptions)
                            currentTitleXp += textRect.width()
                        }
                    }
                }
            }
        }
        // The stored count is the last row index, i.e. the number of wraps; measuring an empty
        // string yields one line of the title font, to which the line space is added.
        titleRowCount = titleRow
        titleRowHeight = DChartUtil.getTextSize("", titleFontSize).height() + titleLineSpaceOrg
    }

    /**
     * Builds a single-row title line for an indicator block, starting at the left y-axis width.
     * Data graphs show their code title; otherwise each visible draw not backed by a DCrossDraw
     * gets its title, and while the tooltip is shown the title also carries the indicator value at
     * the selected data index. Without an inner view it returns before clearing, keeping the
     * previous entries.
     */
    private fun updateGraphTitleData() {
        val chartInnerView: DChartInnerView = chartView.chartInnerView ?: return
        var currentTitleXp = chartView.leftYAxisWidth
        titleDataArray.clear()
        val graphCount = graphs.size
        for (i in 0..<graphCount) {
            val graph = graphs.get(i)
            if (graph.config.showGraphTitle) {
                val suffix = graph.config.suffix
                if (graph.config.graphType == DGraph.GraphType.DATA) {
                    val graphTitleColor = if (graph.config.drawColors.size > 0) graph.config.drawColors.get(0) else titleColor
                    val codeData: DMTSChartView.CodeData? = chartView.codeDataMap.get(graph.config.dataCode)
                    if (codeData != null) {
                        val drawText = codeData.title + " "
                        val textRect = DChartUtil.getTextSize(drawText, titleFontSize)
                        val titleOptions = TitleOptions()
                        titleOptions.text = drawText
                        titleOptions.color = graphTitleColor
                        titleOptions.row = 0
                        titleOptions.xp = currentTitleXp
                        titleOptions.height = textRect.height()
                        titleOptions.graphIndex = i
                        titleDataArray.add(titleOptions)
                        currentTitleXp += textRect.width()
                    }
                } else if (chartInnerView.isShownTooltipView) {
                    val titleCount = graph.getDrawTitles().size
                    for (j in 0..<titleCount) {
                        if ((graph.draws.size > j) && (graph.draws.get(j) is DCrossDraw)) {
                            continue
                        }
                        if ((graph.config.drawVisibles.size > j) && !graph.config.drawVisibles.get(j)) {
                            continue
                        }
                        var drawTitle = graph.getDrawTitles().get(j)
                        // An empty draw title falls back to the variable value at the same index.
                        if (drawTitle == "" && graph.config.variableValues.size > j) {
                            drawTitle = graph.config.variableValues.get(j)
                        }
                        val indicator: ArrayList<Double>? = graph.getIndicatorData(j)
                        if (indicator != null) {
                            val indicatorCount = indicator.size
                            var selectedDataIndex = chartInnerView.selectedDataIndex
                            // For one-tick periods the selection is clamped to the last indicator
                            // entry, so a selection past the indicator end shows the latest value.
                            if (chartView.periodType == DMTSChartView.PeriodType.PERIOD_TICK && chartView.periodVal == 1) {
                                selectedDataIndex = min(selectedDataIndex, indicator.size - 1)
                            }
                            // Selections outside the indicator give NaN, which leaves the title
                            // without a value part.
                            val data = if ((selectedDataIndex >= 0) && (selectedDataIndex < indicatorCount)) indicator[selectedDataIndex] else Double.NaN
                            var drawText = drawTitle + " "
                            if (!data.isNaN()) {
                                // Example: title "MA", a formatter result of "12.50" and an empty
                                // suffix give "MA (12.50) ".
                                drawText += "(" + DChartUtil.getFormattedIndicatorValue(data, DChartUtil.getGraphDecimalPoint(chartView, graph), true) + suffix + ") "
                            }
                            val textRect = DChartUtil.getTextSize(drawText, titleFontSize)
                            val graphTitleColor = if (graph.config.drawColors.size > j) graph.config.drawColors.get(j) else titleColor
                            val titleOptions = TitleOptions()
                            titleOptions.text = drawText
                            titleOptions.color = graphTitleColor
                            titleOptions.row = 0
                            titleOptions.xp = currentTitleXp
                            titleOptions.height = textRect.height()
                            titleOptions.graphIndex = i
                            titleDataArray.add(titleOptions)
                            currentTitleXp += textRect.width()
                        }
                    }
                } else {
                    val titleCount = graph.getDrawTitles().size
                    for (j in 0..<titleCount) {
                        if ((graph.draws.size > j) && (graph.draws.get(j) is DCrossDraw)) {
                            continue
                        }
                        if ((graph.config.drawVisibles.size > j) && !graph.config.drawVisibles.get(j)) {
                            continue
                        }
                        // Entries are added even when the title is empty, so every visible draw
                        // keeps a slot in the row.
                        var drawText = ""
                        if (graph.getDrawTitles().size > j) {
                            drawText = graph.getDrawTitles().get(j)
                            if (drawText != "") {
                                drawText += " "
                            }
                        }
                        // A fixed prefix character is put before every entry and is included in
                        // the measured width.
                        drawText = "\ufe0e" + drawText
                        val textRect = DChartUtil.getTextSize(drawText, titleFontSize)
                        val graphTitleColor = if (graph.config.drawColors.size > j) graph.config.drawColors.get(j) else titleColor
                        val titleOptions = TitleOptions()
                        titleOptions.text = drawText
                        titleOptions.color = graphTitleColor
                        titleOptions.row = 0
                        titleOptions.xp = currentTitleXp
                        titleOptions.height = textRect.height()
                        titleOptions.graphIndex = i
                        titleDataArray.add(titleOptions)
                        currentTitleXp += textRect.width()
                    }
                }
            }
        }
    }

    /**
     * Draws each prepared entry at the block's left plus its x offset and the left margin; row r
     * sits r * (line space + entry height) below the top margin.
     */
    private fun drawGraphTitles(_canvas: Canvas) {
        for (i in titleDataArray.indices) {
            val titleOptions = titleDataArray.get(i)
            DChartUtil.drawTextAt(_canvas, rect.left + titleOptions.xp + titleMarginLeftOrg, rect.top + titleOptions.row * (titleLineSpaceOrg + titleOptions.height) + titleMarginTopOrg, titleOptions.text, titleFontSize, titleOptions.color, DChartUtil.ChartTextAlignment.LEFT)
        }
    }

    /**
     * Builds layout for touchable titles: each chart, titled search or bull-bear, or other titled
     * graph gets its own row, and the entries of one graph run left to right from
     * outerAreaRect.left. Data graph entries and chart graphs without expressions are placed on
     * row 0, and data graphs do not advance the row counter.
     */
    fun updateTouchableOverlayTitleData() {
        val currentTitleXp = chartView.outerAreaRect.left
        var currentTitleRow = 0
        var currentTitleXpForDrawing = currentTitleXp
        titleDataArray.clear()
        val graphCount = graphs.size
        for (i in 0..<graphCount) {
            val graph = graphs.get(i)
            if (graph.config.showGraphTitle) {
                if (graph.config.graphType == DGraph.GraphType.CHART || graph.config.graphType == DGraph.GraphType.SPECIAL_CHART) {
                    val graphTitleColor = titleColor
                    if (graph.getExpressionNames().size > 0) {
                        // Each graph's entries restart at the left edge, since the graph has its
                        // own row.
                        currentTitleXpForDrawing = currentTitleXp
                        for (j in 0..<graph.getExpressionNames().size) {
                            val expressionName = graph.getExpressionNames().get(j)
                            if (expressionName == "") {
                                continue
                            }
                            val drawText = DChartUtil.putVariablesIntoExpression(expressionName, graph.variableNames, graph.config.variableValues, true) + " "
                            val textRect = DChartUtil.getTextSize(drawText, titleFontSize)
                            val titleOptions = TitleOptions()
                            titleOptions.text = drawText
                            titleOptions.color = graphTitleColor
                            titleOptions.row = currentTitleRow
                            titleOptions.xp = currentTitleXpForDrawing
                            titleOptions.height = textRect.height()
                            titleOptions.graphIndex = i
                            titleDataArray.add(titleOptions)
                            currentTitleXpForDrawing += textRect.width()
                        }
                        currentTitleRow++
                    } else {
                        var graphTitleColor = if (graph.config.drawColors.size > 0) graph.config.drawColors.get(0) else titleColor
                        val codeData: DMTSChartView.CodeData? = chartView.codeDataMap.get(graph.config.dataCode)
                        if (codeData != null) {
                            val drawText = codeData.title + " "
                            val textRect = DChartUtil.getTextSize(drawText, titleFontSize)
                            val titleOptions = TitleOptions()
                            titleOptions.text = drawText
                            titleOptions.color = graphTitleColor
                            titleOptions.row = 0
                            titleOptions.xp = currentTitleXp
                            titleOptions.height = textRect.height()
                            titleOptions.graphIndex = i
                            titleDataArray.add(titleOptions)
                        }
                        currentTitleRow++
                    }
                } else if (graph.config.graphType == DGraph.GraphType.SEARCH || graph.config.graphType == DGraph.GraphType.BULLBEAR) {
                    var drawText = graph.title
                    if (drawText != "") {
                        var graphTitleColor: String
                        drawText += " "
                        graphTitleColor = if (graph.config.drawColors.size == 0) {
                            titleColor
                        } else {
                            graph.config.drawColors.get(0)
                        }
                        if (graph.config.graphType == DGraph.GraphType.BULLBEAR) {
                            drawText += DChartGlobalText.getCommonText(CommonTextType.BULL_PATTERN) + " " + DChartGlobalText.getCommonText(CommonTextType.BEAR_PATTERN) + " "
                            graphTitleColor = titleColor
                        }
                        val textRect = DChartUtil.getTextSize(drawText, titleFontSize)
                        val titleOptions = TitleOptions()
                        titleOptions.text = drawText
                        titleOptions.color = graphTitleColor
                        titleOptions.row = currentTitleRow
                        titleOptions.xp = currentTitleXp
                        titleOptions.height = textRect.height()
                        titleOptions.graphIndex = i
                        titleDataArray.add(titleOptions)
                        // Only a non-empty title uses up a row.
                        currentTitleRow++
                    }
                } else if (graph.config.graphType == DGraph.GraphType.DATA) {
                    val graphTitleColor = if (graph.config.drawColors.size > 0) graph.config.drawColors.get(0) else titleColor
                    val codeData: DMTSChartView.CodeData? = chartView.codeDataMap.get(graph.config.dataCode)
                    if (codeData != null) {
                        val drawText = codeData.title + " "
                        val textRect = DChartUtil.getTextSize(drawText, titleFontSize)
                        val titleOptions = TitleOptions()
                        titleOptions.text = drawText
                        titleOptions.color = graphTitleColor
                        titleOptions.row = 0
                        titleOptions.xp = currentTitleXp
                        titleOptions.height = textRect.height()
                        titleOptions.graphIndex = i
                        titleDataArray.add(titleOptions)
                    }
                } else {
                    val titleCount = graph.getDrawTitles().size
                    currentTitleXpForDrawing = currentTitleXp
                    for (j in 0..<titleCount) {
                        if ((graph.config.drawVisibles.size > j) && !graph.config.drawVisibles.get(j)) {
                            continue
                        }
                        if (graph.getDrawTitles().get(j) != "") {
                            val drawText = graph.getDrawTitles().get(j) + " "
                            val textRect = DChartUtil.getTextSize(drawText, titleFontSize)
                            var graphTitleColor = if (graph.config.drawColors.size > j) graph.config.drawColors.get(j) else titleColor
                            val titleOptions = TitleOptions()
                            titleOptions.text = drawText
                            titleOptions.color = graphTitleColor
                            titleOptions.row = currentTitleRow
                            titleOptions.xp = currentTitleXpForDrawing
                            titleOptions.height = textRect.height()
                            titleOptions.graphIndex = i
                            titleDataArray.add(titleOptions)
                            currentTitleXpForDrawing += textRect.width()
                        }
                    }
                    // Other graphs advance the row even when none of their titles were added.
                    currentTitleRow++
                }
            }
        }
    }

    /**
     * Paints touchable title rows: each layout row gets a rounded background and its texts; the
     * selected graph's row also gets show/hide, setting and remove buttons, and a hidden
     * unselected graph's row gets a show button. Every title and button is recorded in
     * touchableTitleObjectArray as a hit region, and rows that do not fit are left to the fold
     * control. Nothing is drawn unless all four button images are loaded.
     */
    fun drawTouchableGraphTitles(_canvas: Canvas) {
        if (DChartGlobalImage.touchableTitleShowDrawable == null || DChartGlobalImage.touchableTitleHideDrawable == null || DChartGlobalImage.touchableTitleSettingDrawable == null || DChartGlobalImage.touchableTitleRemoveDrawable == null) {
            return
        }

        val density: Float = DChartUtil.getDisplayDensity()
        val textPadding = 2.5f * density
        var titleHeight: Float
        val touchableWidth: Float = 15f * density
        val touchableMargin = 7.5f * density
        val hideShowButtonStroketWidth = 0.5f * density
        val originRoundValue = 5f * density
        val backgroundColor = DChartUtil.hexStringToColorInt(chartView.config?.touchableTitleBackgroundColor ?: "")
        val borderColor = DChartUtil.hexStringToColorInt(chartView.config?.touchableTitleBorderColor ?: "")
        val selectedBackgroundColor = DChartUtil.hexStringToColorInt(chartView.config?.touchableTitleSelectedBackgroundColor ?: "")
        val selectedBorderColor = DChartUtil.hexStringToColorInt(chartView.config?.touchableTitleSelectedBorderColor ?: "")
        // Height of the fold button, also reserved below the rows when that button is shown.
        var foldMinimumTitleY: Float = (15f + 2.5f) * density
        touchableTitleObjectArray.clear()
        val outerTitleXp = chartView.outerAreaRect.right
        // Room for the three selected-row buttons, each an icon plus its left margin.
        val buttonsWidth = (touchableMargin + touchableWidth) + (touchableMargin + touchableWidth) + (touchableMargin + touchableWidth)
        val foldLastTitleData = titleDataArray.lastOrNull()
        // A fold control is needed once any title lies past the first row.
        val isDrawFoldButton = foldLastTitleData != null && foldLastTitleData.row > 0

        // When folded, only the unfold control with the row count is drawn and no titles are
        // placed.
        if (isDrawFoldButton && config.titleFoldState == 1) {
            drawFoldButton(_canvas, foldMinimumTitleY, textPadding)
            return
        }

        // A title pill is one text line plus padding above and below.
        titleHeight = DChartUtil.getTextSize("", titleFontSize).height() + textPadding + textPadding
        // Rows that fit: usable height (block minus x axis, fold button and its padding when
        // shown, and top margin) divided by the row pitch, truncated. Example at density 1 with 12
        // px text: pill 17, line space 4, block 300, axis 20, fold 17.5 + 2.5 and margin 5 give
        // 255 / 21 = 12 rows.
        var maxTitleRow = ((rect.height() - xAxisPadding - (if (isDrawFoldButton) foldMinimumTitleY else 0f) - (if (isDrawFoldButton) textPadding else 0f) - titleMarginTopOrg) / (touchableTitleLineSpace + titleHeight)).toInt()

        var currentTitleRow = 0
        val currentRowDrawingOptionsList = ArrayList<TouchableTitleDrawingOptions>()
        val rowDrawingOptionsList = ArrayList<ArrayList<TouchableTitleDrawingOptions>>()
        // right edge of the last title placed in the current row
        var prevTitleRight = 0f
        // Acts as a flag rather than an index: 0 while the current row still accepts titles, 1
        // once a title was cut short or no room was left, after which later entries of that row
        // are skipped.
        var prevGraphIndex = 0
        for (i in titleDataArray.indices) {
            val titleLineOption = titleDataArray.get(i)
            val titleLineXp: Float
            val titleLineYp: Float
            // A higher row closes the current one; a copy is stored because the working list is
            // cleared and reused.
            if (currentTitleRow < titleLineOption.row) {
                if (!currentRowDrawingOptionsList.isEmpty()) {
                    rowDrawingOptionsList.add(ArrayList(currentRowDrawingOptionsList))
                }
                currentRowDrawingOptionsList.clear()
                currentTitleRow = titleLineOption.row
                prevGraphIndex = 0
                prevTitleRight = 0f
            }
            if (prevGraphIndex == 0) {
                // The first entry whose row is at or past the limit ends the whole loop; entries
                // starting at or beyond the outer right edge are skipped.
                if (titleLineOption.row < maxTitleRow) {
                    // Positions are absolute: block left plus margin, padding and layout offset; y
                    // advances by pill height, padding and line space per row.
                    titleLineXp = rect.left + titleMarginLeftOrg + textPadding + titleLineOption.xp
                    titleLineYp = rect.top + titleMarginTopOrg + textPadding + (titleHeight + textPadding + touchableTitleLineSpace) * (titleLineOption.row)
                    if (outerTitleXp <= titleLineXp) {
                        continue
                    }
                } else {
                    break
                }

                val isGraphSelected = titleLineOption.graphIndex == selectedGraphIndex
                var isGraphVisible = true
                if (titleLineOption.graphIndex >= 0 && titleLineOption.graphIndex < graphs.size) {
                    isGraphVisible = graphs.get(titleLineOption.graphIndex).config.isVisible
                }
                // Hidden graphs draw their titles in the chart's invisible-title color.
                val tempColor = if (isGraphVisible) titleLineOption.color else chartView.config.invisibleGraphTitleColor
                // Room kept on the right for buttons: three for the selected graph, one show
                // button for a hidden graph, none otherwise.
                val rightSideButtonMargin = if (isGraphSelected) buttonsWidth else if (!isGraphVisible) (touchableMargin + touchableWidth) else 0f
                val maxTitleRight = outerTitleXp - titleLineXp - rightSideButtonMargin
                // If the previous title in this row already leaves no room for the buttons, the
                // rest of the row is dropped.
                if (outerTitleXp <= prevTitleRight + rightSideButtonMargin) {
                    prevGraphIndex = 1
                    continue
                }
                var tempText: String
                val test = DChartUtil.getTextSize(titleLineOption.text, titleFontSize)
                // Truncation keeps the longest prefix that still fits with "..." appended, trying
                // one more character each step; if even one character plus the dots is too wide,
                // only "..." remains.
                if (test.width() > maxTitleRight) {
                    val cs = titleLineOption.text.toCharArray()
                    tempText = "..."
                    for (j in cs.indices) {
                        val tempText2 = String(cs, 0, j + 1) + "..."
                        if (DChartUtil.getTextSize(tempText2, titleFontSize).width() <= maxTitleRight) {
                            tempText = tempText2
                        } else {
                            break
                        }
                    }
                    // Once a title is cut, later titles of the same row are skipped.
                    prevGraphIndex = 1
                } else {
                    tempText = titleLineOption.text
                }
                val tempTitleLineOptionSize = DChartUtil.getTextSize(tempText, titleFontSize)
                val drawingOptions = TouchableTitleDrawingOptions()
                drawingOptions.xp = titleLineXp.toDouble()
                drawingOptions.yp = titleLineYp.toDouble()
                drawingOptions.width = tempTitleLineOptionSize.width().toDouble()
                drawingOptions.height = tempTitleLineOptionSize.height().toDouble()
                drawingOptions.text = tempText
                drawingOptions.color = tempColor
                drawingOptions.graphIndex = titleLineOption.graphIndex
                currentRowDrawingOptionsList.add(drawingOptions)
                // The hit region covers the text plus vertical padding; horizontally it spans only
                // the text width.
                val titleBackgroundRect = RectF()
                titleBackgroundRect.left = titleLineXp
                titleBackgroundRect.top = (titleLineYp - textPadding)
                titleBackgroundRect.right = (titleBackgroundRect.left + tempTitleLineOptionSize.width())
                titleBackgroundRect.bottom = (titleBackgroundRect.top + tempTitleLineOptionSize.height() + (textPadding + textPadding))
                val touchableTitleObject = TouchableTitleObject()
                touchableTitleObject.type = TouchableTitleObjectType.TITLE
                touchableTitleObject.rect = titleBackgroundRect
                touchableTitleObject.graphIndex = titleLineOption.graphIndex
                touchableTitleObjectArray.add(touchableTitleObject)
                prevTitleRight = titleBackgroundRect.right
            }
        }

        // The last row is stored as is, since the working list is not reused after the loop.
        if (!currentRowDrawingOptionsList.isEmpty()) {
            rowDrawingOptionsList.add(currentRowDrawingOptionsList)
        }
        for (rowIndex in rowDrawingOptionsList.indices) {
            val rowList = rowDrawingOptionsList.get(rowIndex)
            // The row's selection and visibility follow the graph of its first entry.
            val firstDrawingOptions = rowList.firstOrNull() ?: continue
            val lastDrawingOptions = rowList.lastOrNull() ?: continue
            val objectGraphIndex = firstDrawingOptions.graphIndex
            val isGraphSelected = objectGraphIndex == selectedGraphIndex
            var isGraphVisible = true
            if (objectGraphIndex >= 0 && objectGraphIndex < graphs.size) {
                isGraphVisible = graphs.get(objectGraphIndex).config.isVisible
            }
            // The selected background spans from the first to the last text plus the button strip;
            // the three icons follow the text, each touchableMargin apart.
            if (isGraphSelected) {
                val titleBackgroundRect = RectF()
                titleBackgroundRect.left = (firstDrawingOptions.xp - textPadding.toDouble()).toFloat()
                titleBackgroundRect.top = (firstDrawingOptions.yp - textPadding.toDouble()).toFloat()
                titleBackgroundRect.right = ((firstDrawingOptions.xp - textPadding.toDouble()) + (textPadding + (lastDrawingOptions.xp - firstDrawingOptions.xp + lastDrawingOptions.width) + buttonsWidth + textPadding)).toFloat()
                titleBackgroundRect.bottom = ((firstDrawingOptions.yp - textPadding.toDouble()) + (firstDrawingOptions.height + (textPadding + textPadding))).toFloat()
                val roundedRectPath = DChartUtil.getRoundedRectPath(titleBackgroundRect, originRoundValue)
                DChartUtil.drawFillAndStrokePath(_canvas, roundedRectPath, selectedBackgroundColor, selectedBorderColor, hideShowButtonStroketWidth, 0f, null)

                var titleIconXp: Double
                val titleIconYp = titleBackgroundRect.centerY()
                titleIconXp = (titleBackgroundRect.left + textPadding + (lastDrawingOptions.xp - firstDrawingOptions.xp + lastDrawingOptions.width) + touchableMargin)
                for (i in 0..2) {
                    val titleObjectImageRect = RectF()
                    titleObjectImageRect.left = titleIconXp.toFloat()
                    titleObjectImageRect.top = (titleIconYp - touchableWidth / 2)
                    titleObjectImageRect.right = (titleIconXp + touchableWidth).toFloat()
                    titleObjectImageRect.bottom = (titleIconYp + touchableWidth / 2)
                    val drawable = when (i) {
                        // The first icon shows the current state while its hit type names the
                        // action: a visible graph offers HIDE_BUTTON and a hidden one SHOW_BUTTON.
                        0 -> if (isGraphVisible) DChartGlobalImage.touchableTitleShowDrawable else DChartGlobalImage.touchableTitleHideDrawable
                        1 -> DChartGlobalImage.touchableTitleSettingDrawable
                        else -> DChartGlobalImage.touchableTitleRemoveDrawable
                    }
                    DChartUtil.drawImageInRect(_canvas, titleObjectImageRect, drawable!!)
                    val touchableTitleObject = TouchableTitleObject()
                    touchableTitleObject.type = when (i) {
                        0 -> if (isGraphVisible) TouchableTitleObjectType.HIDE_BUTTON else TouchableTitleObjectType.SHOW_BUTTON
                        1 -> TouchableTitleObjectType.SETTING_BUTTON
                        else -> TouchableTitleObjectType.REMOVE_BUTTON
                    }
                    touchableTitleObject.rect = titleObjectImageRect
                    touchableTitleObject.graphIndex = objectGraphIndex
                    touchableTitleObjectArray.add(touchableTitleObject)
                    titleIconXp += touchableMargin + touchableWidth
                }
            } else {
                val titleBackgroundRect = RectF()
                titleBackgroundRect.left = (firstDrawingOptions.xp - textPadding.toDouble()).toFloat()
                titleBackgroundRect.top = (firstDrawingOptions.yp - textPadding.toDouble()).toFloat()
                titleBackgroundRect.right = ((firstDrawingOptions.xp - textPadding.toDouble()) + ((lastDrawingOptions.xp - firstDrawingOptions.xp + lastDrawingOptions.width) + textPadding + textPadding)).toFloat()
                titleBackgroundRect.bottom = ((firstDrawingOptions.yp - textPadding.toDouble()) + (firstDrawingOptions.height + (textPadding + textPadding))).toFloat()
                val roundedRectPath = DChartUtil.getRoundedRectPath(titleBackgroundRect, originRoundValue)
                DChartUtil.drawFillAndStrokePath(_canvas, roundedRectPath, backgroundColor, borderColor, hideShowButtonStroketWidth, 0f, null)

                // A hidden, unselected graph gets a single show button just right of its
                // background.
                if (!isGraphVisible) {
                    val titleIconXp = (titleBackgroundRect.right - textPadding + touchableMargin)
                    val titleIconYp = titleBackgroundRect.centerY()
                    val titleObjectImageRect = RectF()
                    titleObjectImageRect.left = titleIconXp.toFloat()
                    titleObjectImageRect.top = (titleIconYp - touchableWidth / 2)
                    titleObjectImageRect.right = (titleIconXp + touchableWidth).toFloat()
                    titleObjectImageRect.bottom = (titleIconYp + touchableWidth / 2)
                    DChartUtil.drawImageInRect(_canvas, titleObjectImageRect, DChartGlobalImage.touchableTitleHideDrawable!!)
                    val touchableTitleObject = TouchableTitleObject()
                    touchableTitleObject.type = TouchableTitleObjectType.SHOW_BUTTON
                    touchableTitleObject.rect = titleObjectImageRect
                    touchableTitleObject.graphIndex = objectGraphIndex
                    touchableTitleObjectArray.add(touchableTitleObject)
                }
            }
            // Texts are drawn after their backgrounds so they sit on top.
            for (j in rowList.indices) {
                var tempDrawingOptions = rowList.get(j)
                DChartUtil.drawTextAt(_canvas, tempDrawingOptions.xp.toFloat(), tempDrawingOptions.yp.toFloat(), tempDrawingOptions.text, titleFontSize, tempDrawingOptions.color, DChartUtil.ChartTextAlignment.LEFT)
            }
        }

        // In the unfolded state the fold button and the overflow count go below the last drawn
        // title.
        if (isDrawFoldButton && config.titleFoldState == 0) {
            drawFoldButton(_canvas, foldMinimumTitleY, textPadding, maxTitleRow)
        }
    }

    /**
     * Paints the fold control. Unfolded (state 0): an optional "+ N" count of rows that did not
     * fit, then a fold button below. Folded (state 1): a pill at the block top with the total row
     * count and the unfold icon. Each button's rounded rect becomes a hit region with graphIndex
     * -1; other states or missing images draw nothing.
     */
    private fun drawFoldButton(
        _canvas: Canvas,
        foldMinimumTitleY: Float,
        textPadding: Float,
        maxTitleRowCount: Int = 0,
    ) {
        if (DChartGlobalImage.touchableTitleFoldDrawable == null || DChartGlobalImage.touchableTitleUnfoldDrawable == null) {
            return
        }

        val density: Float = DChartUtil.getDisplayDensity()
        val originRoundValue = 5f * density
        val imageWidth: Float = 15f * density
        val sideOffset = 7.5f * density
        val internalOffset = 3f * density
        val backgroundColor = DChartUtil.hexStringToColorInt(chartView.config.foldButtonBackgroundColor)
        val borderColor = DChartUtil.hexStringToColorInt(chartView.config.foldButtonBorderColor)
        val hideShowButtonStroketWidth = 0.5f * density
        var currentPosition = PointF()
        if (config.titleFoldState == 0) {
            // The last TITLE hit region is used, so the button follows what was actually drawn
            // rather than the full layout.
            val lastTitlePosition = touchableTitleObjectArray.findLast { it.type == TouchableTitleObjectType.TITLE }
            if (lastTitlePosition != null) {
                var moveDy = lastTitlePosition.rect.bottom
                val lastTitleData = titleDataArray.lastOrNull()
                if (lastTitleData != null) {
                    // Example: the last title on row 14 with 12 rows shown gives 14 + 1 - 12 = 3,
                    // drawn as "+ 3", and the fold button moves below that text.
                    val moreTitleCount = lastTitleData.row + 1 - maxTitleRowCount
                    if (moreTitleCount > 0) {
                        val moreTitle = "+ $moreTitleCount"
                        val drawingRect = DChartUtil.drawTextAt(
                            _canvas,
                            rect.left + titleMarginLeftOrg + internalOffset,
                            lastTitlePosition.rect.bottom + touchableTitleLineSpace,
                            moreTitle,
                            titleFontSize,
                            chartView.config.etcFontColor,
                            DChartUtil.ChartTextAlignment.LEFT
                        )
                        moveDy = drawingRect.bottom
                    }
                }
                currentPosition.x = rect.left + sideOffset
                currentPosition.y = moveDy + textPadding
                val roundedRect = RectF()
                roundedRect.left = currentPosition.x
                roundedRect.top = currentPosition.y
                roundedRect.right = currentPosition.x + internalOffset + imageWidth + internalOffset
                roundedRect.bottom = currentPosition.y + foldMinimumTitleY
                val roundedRectPath = DChartUtil.getRoundedRectPath(roundedRect, originRoundValue)
                DChartUtil.drawFillAndStrokePath(_canvas, roundedRectPath, backgroundColor, borderColor, hideShowButtonStroketWidth, 0f, null)
                val imageRect = RectF()
                imageRect.left = roundedRect.centerX() - imageWidth / 2f
                imageRect.top = roundedRect.centerY() - imageWidth / 2f
                imageRect.right = imageRect.left + imageWidth
                imageRect.bottom = imageRect.top + imageWidth
                DChartUtil.drawImageInRect(_canvas, imageRect, DChartGlobalImage.touchableTitleFoldDrawable!!)

                val touchableTitleObject = TouchableTitleObject()
                touchableTitleObject.type = TouchableTitleObjectType.FOLD_BUTTON
                touchableTitleObject.rect = roundedRect
                touchableTitleObjectArray.add(touchableTitleObject)
            }
        } else if (config.titleFoldState == 1) {
            val drawRowCount = titleDataArray.lastOrNull()
            if (drawRowCount != null) {
                // The row count is the last layout row index plus one.
                val moreTitle = "${drawRowCount.row + 1}"
                val textRect = DChartUtil.getTextSize(moreTitle, titleFontSize)
                val roundedRect = RectF()
                roundedRect.left = rect.left + sideOffset
                roundedRect.top = rect.top + titleMarginTopOrg
                // Pill width: padding, count text, padding, icon, padding.
                roundedRect.right = roundedRect.left + internalOffset + textRect.width() + internalOffset + imageWidth + internalOffset
                roundedRect.bottom = roundedRect.top + foldMinimumTitleY
                val roundedRectPath = DChartUtil.getRoundedRectPath(roundedRect, originRoundValue)
                DChartUtil.drawFillAndStrokePath(_canvas, roundedRectPath, backgroundColor, borderColor, hideShowButtonStroketWidth, 0f, null)
                // drawTextAt returns the drawn text bounds, whose right edge places the unfold
                // icon.
                val drawingRect = DChartUtil.drawTextAt(
                    _canvas,
                    roundedRect.left + internalOffset,
                    roundedRect.centerY() - textRect.height() / 2,
                    moreTitle,
                    titleFontSize,
                    chartView.config.foldButtonTextColor,
                    DChartUtil.ChartTextAlignment.LEFT
                )

                val imageRect = RectF()
                imageRect.left = drawingRect.right + internalOffset
                imageRect.top = roundedRect.centerY() - imageWidth / 2f
                imageRect.right = imageRect.left + imageWidth
                imageRect.bottom = imageRect.top + imageWidth
                DChartUtil.drawImageInRect(_canvas, imageRect, DChartGlobalImage.touchableTitleUnfoldDrawable!!)

                val touchableTitleObject = TouchableTitleObject()
                touchableTitleObject.type = TouchableTitleObjectType.UNFOLD_BUTTON
                touchableTitleObject.rect = roundedRect
                touchableTitleObjectArray.add(touchableTitleObject)
            }
        }
    }

    /**
     * Draws the zoom in and zoom out images inset by the zoom padding on every side. Skipped when
     * zoom buttons are off, when a counter-clock or scatter special chart is set, for a zero-width
     * block, when either button rect is empty, or when either image is missing.
     */
    private fun drawZoomButtons(_canvas: Canvas) {
        if (chartView.config?.useZoomButtons != true ||
            (chartView.specialChartGraph is DCounterClockGraph) ||
            (chartView.specialChartGraph is DScatterGraph)
        ) {
            return
        }

        if (rect.width() == 0f) {
            return
        }
        // Both rects come back empty when the block is shorter than four button heights.
        if (zoomInButtonRect.isEmpty || zoomOutButtonRect.isEmpty) {
            return
        }

        if (DChartGlobalImage.zoomInButtonDrawable == null || DChartGlobalImage.zoomOutButtonDrawable == null) {
            return
        }

        var imageRect = RectF()
        imageRect.left = zoomInButtonRect.left + chartView.zoomButtonPadding
        imageRect.top = zoomInButtonRect.top + chartView.zoomButtonPadding
        imageRect.right = imageRect.left + zoomInButtonRect.width() - chartView.zoomButtonPadding * 2
        imageRect.bottom = imageRect.top + zoomInButtonRect.height() - chartView.zoomButtonPadding * 2
        DChartUtil.drawImageInRect(_canvas, imageRect, DChartGlobalImage.zoomInButtonDrawable!!)

        imageRect = RectF()
        imageRect.left = zoomOutButtonRect.left + chartView.zoomButtonPadding
        imageRect.top = zoomOutButtonRect.top + chartView.zoomButtonPadding
        imageRect.right = imageRect.left + zoomOutButtonRect.width() - chartView.zoomButtonPadding * 2
        imageRect.bottom = imageRect.top + zoomOutButtonRect.height() - chartView.zoomButtonPadding * 2
        DChartUtil.drawImageInRect(_canvas, imageRect, DChartGlobalImage.zoomOutButtonDrawable!!)

        // With DChartUtil.isDebug set, the hit rects are outlined in black.
        if (DChartUtil.isDebug) {
            DChartUtil.drawRect(_canvas, zoomInButtonRect, Color.BLACK, 1f)
            DChartUtil.drawRect(_canvas, zoomOutButtonRect, Color.BLACK, 1f)
        }
    }

    /**
     * Draws the block remove image inside its button rect, inset by its padding; it needs the
     * option, a non-zero width, a non-empty button rect and the loaded image.
     */
    private fun drawBlockRemoveButton(_canvas: Canvas) {
        if (chartView.config?.useIndicatorBlockRemove != true) {
            return
        }

        if (rect.width() == 0f) {
            return
        }
        if (blockRemoveButtonRect.isEmpty) {
            return
        }

        if (DChartGlobalImage.blockRemoveButtonDrawable == null) {
            return
        }

        var imageRect = RectF()
        imageRect.left = blockRemoveButtonRect.left + chartView.blockRemoveButtonPadding
        imageRect.top = blockRemoveButtonRect.top + chartView.blockRemoveButtonPadding
        imageRect.right = imageRect.left + blockRemoveButtonRect.width() - chartView.blockRemoveButtonPadding * 2
        imageRect.bottom = imageRect.top + blockRemoveButtonRect.height() - chartView.blockRemoveButtonPadding * 2
        DChartUtil.drawImageInRect(_canvas, imageRect, DChartGlobalImage.blockRemoveButtonDrawable!!)

        if (DChartUtil.isDebug) {
            DChartUtil.drawRect(_canvas, blockRemoveButtonRect, Color.BLACK, 1f)
        }
    }

    /**
     * Same drawing rule as the remove button, for the finance draw-type image and its own padding.
     */
    private fun drawFinanceDrawTypeButton(_canvas: Canvas) {
        if (chartView.config?.useFinanceDrawTypeButton != true) {
            return
        }

        if (rect.width() == 0f) {
            return
        }
        if (financeDrawTypeButtonRect.isEmpty) {
            return
        }

        if (DChartGlobalImage.financeDrawTypeButtonDrawable == null) {
            return
        }

        var imageRect = RectF()
        imageRect.left = financeDrawTypeButtonRect.left + chartView.financeDrawTypeButtonPadding
        imageRect.top = financeDrawTypeButtonRect.top + chartView.financeDrawTypeButtonPadding
        imageRect.right = imageRect.left + financeDrawTypeButtonRect.width() - chartView.financeDrawTypeButtonPadding * 2
        imageRect.bottom = imageRect.top + financeDrawTypeButtonRect.height() - chartView.financeDrawTypeButtonPadding * 2
        DChartUtil.drawImageInRect(_canvas, imageRect, DChartGlobalImage.financeDrawTypeButtonDrawable!!)

        if (DChartUtil.isDebug) {
            DChartUtil.drawRect(_canvas, financeDrawTypeButtonRect, Color.BLACK, 1f)
        }
    }

    /**
     * The scroll-to-end image appears only when enabled, no special chart is shown, data exists
     * for the current code, an x axis is attached and the view is not already at its last index.
     */
    private fun drawScrollEndButton(_canvas: Canvas) {
        if (chartView.config?.useScrollEndButton != true
            || chartView.isShownSpecialChart
            || chartView.dataCount == 0
            || xAxis == null
        ) {
            return
        }

        if (rect.width() == 0f) {
            return
        }

        if (chartView.isShownLastIndex) {
            return
        }

        val chartData = chartView.getChartData(chartView.getDataCode())
        if (chartData == null || chartData.size == 0) {
            return
        }

        if (DChartGlobalImage.scrollEndButtonDrawable == null) {
            return
        }

        var imageRect = RectF()
        imageRect.left = scrollEndButtonRect.left + chartView.scrollEndButtonPadding
        imageRect.top = scrollEndButtonRect.top + chartView.scrollEndButtonPadding
        imageRect.right = imageRect.left + scrollEndButtonRect.width() - chartView.scrollEndButtonPadding * 2
        imageRect.bottom = imageRect.top + scrollEndButtonRect.height() - chartView.scrollEndButtonPadding * 2
        DChartUtil.drawImageInRect(_canvas, imageRect, DChartGlobalImage.scrollEndButtonDrawable!!)

        if (DChartUtil.isDebug) {
            DChartUtil.drawRect(_canvas, scrollEndButtonRect, Color.BLACK, 1f)
        }
    }

    /**
     * Each side is drawn only when its width is positive, along the edges of innerRect, so the
     * bottom line sits above the x-axis padding.
     */
    fun drawInnerBorder(_canvas: Canvas) {
        val borderColor = DChartUtil.hexStringToColorInt(config.innerBorderColor)


        if (innerBorderLeftWidth > 0.0) {
            DChartUtil.drawLine(_canvas, PointF(innerRect.left, innerRect.top), PointF(innerRect.left, innerRect.bottom), borderColor, innerBorderLeftWidth)
        }

        if (innerBorderTopWidth > 0.0) {
            DChartUtil.drawLine(_canvas, PointF(innerRect.left, innerRect.top), PointF(innerRect.right, innerRect.top), borderColor, innerBorderTopWidth)
        }

        if (innerBorderRightWidth > 0.0) {
            DChartUtil.drawLine(_canvas, PointF(innerRect.right, innerRect.top), PointF(innerRect.right, innerRect.bottom), borderColor, innerBorderRightWidth)
        }

        if (innerBorderBottomWidth > 0.0) {
            DChartUtil.drawLine(_canvas, PointF(innerRect.left, innerRect.bottom), PointF(innerRect.right, innerRect.bottom), borderColor, innerBorderBottomWidth)
        }
    }

    /**
     * Pixel offset below the top of the value range, without rect.top or paddingTop; e.g. maxValue
     * 110, value 100 and vertUnit 2 give 20.
     */
    fun getPointYByValue(_value: Double): Float {
        return ((maxValue - _value) * vertUnit).toFloat()
    }

    /**
     * Inverse of getPointYByValue: offset 20 with maxValue 110 and vertUnit 2 gives 100. A zero
     * vertUnit returns 0 instead of dividing by zero.
     */
    fun getValueByPointY(_pointY: Float): Double {
        if (vertUnit == 0.0) {
            return 0.0
        }
        return maxValue - (_pointY / vertUnit)
    }

    /**
     * First graph, or null when the list is empty.
     */
    fun getFirstGraph(): DGraph? {
        if (graphs.isEmpty()) {
            return null
        }
        return graphs.firstOrNull()
    }

    /**
     * The block's own title color wins when set; otherwise the chart's etc font color, or an empty
     * string when the chart has no config.
     */
    val titleColor: String
        get() {
            if (config.titleColor.isNotEmpty()) {
                return config.titleColor
            }
            return chartView.config?.etcFontColor ?: ""
        }

    /**
     * Placed at the outer area's left plus zoomButtonLeft and below the block top by its margin;
     * empty when the block is shorter than four button heights, which drawZoomButtons treats as
     * hidden.
     */
    val zoomInButtonRect: RectF
        get() {
            if (this.rect.height() < chartView.zoomButtonHeight * 4) {
                return RectF()
            }
            val rect = RectF()
            rect.left = (chartView.outerAreaRect.left + chartView.zoomButtonLeft)
            rect.top = this.rect.top + chartView.zoomInButtonTopMargin
            rect.right = (rect.left + chartView.zoomButtonWidth)
            rect.bottom = (rect.top + chartView.zoomButtonHeight)
            return rect
        }

    /**
     * Zoom-out sits above the block bottom by its margin, with the same height check as zoom-in.
     */
    val zoomOutButtonRect: RectF
        get() {
            if (this.rect.height() < chartView.zoomButtonHeight * 4) {
                return RectF()
            }
            val rect = RectF()
            rect.left = (chartView.outerAreaRect.left + chartView.zoomButtonLeft)
            rect.top = (this.rect.bottom - chartView.zoomButtonHeight - chartView.zoomOutButtonBottomMargin)
            rect.right = (rect.left + chartView.zoomButtonWidth)
            rect.bottom = (rect.top + chartView.zoomButtonHeight)
            return rect
        }

    /**
     * A negative blockRemoveButtonLeft measures from chartView.rect.right, e.g. -30 puts the left
     * edge 30 px inside that edge; zero or more measures from outerAreaRect.left. Empty when the
     * block is shorter than the button.
     */
    val blockRemoveButtonRect: RectF
        get() {
            if (this.rect.height() < chartView.blockRemoveButtonHeight) {
                return RectF()
            }
            val rect = RectF()
            var leftOrg = chartView.rect.right
            var leftAccumulate = chartView.blockRemoveButtonLeft
            if (chartView.blockRemoveButtonLeft >= 0) {
                leftOrg = chartView.outerAreaRect.left
                leftAccumulate = chartView.blockRemoveButtonLeft
            }
            rect.left = (leftOrg + leftAccumulate)
            rect.top = (this.rect.top + chartView.blockRemoveButtonTop)
            rect.right = (rect.left + chartView.blockRemoveButtonWidth)
            rect.bottom = (rect.top + chartView.blockRemoveButtonHeight)
            return rect
        }

    /**
     * Same placement rule as the remove button, using the finance draw-type button sizes.
     */
    val financeDrawTypeButtonRect: RectF
        get() {
            if (this.rect.height() < chartView.financeDrawTypeButtonHeight) {
                return RectF()
            }
            val rect = RectF()
            var leftOrg = chartView.rect.right
            var leftAccumulate = chartView.financeDrawTypeButtonLeft
            if (chartView.financeDrawTypeButtonLeft >= 0) {
                leftOrg = chartView.outerAreaRect.left
                leftAccumulate = chartView.financeDrawTypeButtonLeft
            }
            rect.left = (leftOrg + leftAccumulate)
            rect.top = (this.rect.top + chartView.financeDrawTypeButtonTop)
            rect.right = (rect.left + chartView.financeDrawTypeButtonWidth)
            rect.bottom = (rect.top + chartView.financeDrawTypeButtonHeight)
            return rect
        }

    /**
     * Anchored to the outer area's right and the block's bottom, inset by the button's right and
     * bottom margins; it has no height check.
     */
    val scrollEndButtonRect: RectF
        get() {
            val rect = RectF()
            rect.left = (chartView.outerAreaRect.right - chartView.scrollEndButtonWidth - chartView.scrollEndButtonRight)
            rect.top = (this.rect.bottom - chartView.scrollEndButtonHeight - chartView.scrollEndButtonBottomMargin)
            rect.right = (rect.left + chartView.scrollEndButtonWidth)
            rect.bottom = (rect.top + chartView.scrollEndButtonHeight)
            return rect
        }

    /**
     * The block's area within the chart's inner horizontal bounds, ending above the x-axis
     * padding.
     */
    val innerRect: RectF
        get() {
            val rect = RectF()
            rect.left = chartView.innerAreaRect.left
            rect.top = this.rect.top
            rect.right = chartView.innerAreaRect.right
            rect.bottom = this.rect.bottom - xAxisPadding
            return rect
        }

    /**
     * True when any graph is a chart or special chart; draw() uses this to choose title style,
     * padding, buttons and overlays.
     */
    fun isContainChartGraph(): Boolean {
        for (i in graphs.indices) {
            if (graphs.get(i).config.graphType == DGraph.GraphType.CHART || graphs.get(i).config.graphType == DGraph.GraphType.SPECIAL_CHART) {
                return true
            }
        }
        return false
    }

    /**
     * True when any graph's title starts with either of two fixed prefixes.
     */
    val isContainNewsGraph: Boolean
        get() {
            for (i in graphs.indices) {
                if (graphs.get(i).title.startsWith("\ub274\uc2a4") || graphs.get(i).title
                        .startsWith("\uacf5\uc2dc")
                ) {
                    return true
                }
            }
            return false
        }

    /**
     * A block with no graphs and an attached x axis only hosts that axis.
     */
    fun isXAxisBlock(): Boolean {
        return graphs.size == 0 && xAxis != null
    }

    /**
     * Rebuilds the cached sublists from visible graphs only, so a hidden graph is left out of
     * search arrows, bull-bear bands, cloud and volume-by-price layers until the next call; run it
     * after any change to graphs or to a graph's visibility.
     */
    fun updateGraphState() {
        this.isContainSearch = false
        this.searchGraphs.clear()
        this.bullBearGraphs.clear()
        this.ichimokuCloudGraphs.clear()
        this.volumeByPriceOverlayGraphs.clear()
        this.volumeByPriceGraph = null

        for (graph in this.graphs) {
            if (!graph.config.isVisible) {
                continue
            }
            // A graph can land in several lists; the search, bull-bear, cloud and volume-by-price
            // checks are independent of one another.
            if (graph.config.graphType == DGraph.GraphType.SEARCH) {
                this.isContainSearch = true
                this.searchGraphs.add(graph)
            }
            if (graph.config.graphType == DGraph.GraphType.BULLBEAR) {
                this.bullBearGraphs.add(graph)
            }
            // Cloud graphs are found by type, or for INDICATOR graphs by name: one fixed name
            // fragment, or "ilmok cloud" in any letter case.
            if (graph is DIchimokuCloudGraph) {
                this.ichimokuCloudGraphs.add(graph)
            } else if (graph.config.graphType == DGraph.GraphType.INDICATOR) {
                if (graph.config.graphName.contains("\uc77c\ubaa9\uade0\ud615\ud45c")) {
                    this.ichimokuCloudGraphs.add(graph)
                } else if (graph.config.graphName.lowercase().contains("ilmok cloud")) {
                    this.ichimokuCloudGraphs.add(graph)
                }
            }
            // Overlay volume-by-price graphs are a subtype and collect in a list; any other goes
            // to the single field, each later one replacing the earlier.
            if (graph is DVolumeByPriceGraph) {
                if (graph is DVolumeByPriceOverlayGraph) {
                    this.volumeByPriceOverlayGraphs.add(graph)
                } else {
                    this.volumeByPriceGraph = graph
                }
            }
        }
    }

    /**
     * True when a finance graph other than the band variant is present.
     */
    fun isContainFinanceGraph(): Boolean {
        for (graph in graphs) {
            if (graph is DFinanceGraph && graph !is DFinanceBandGraph) {
                return true
            }
        }
        return false
    }

    /**
     * Left axis strip: leftYAxisWidth wide at the block's left edge, full block height.
     */
    private fun updateLeftYAxis(_rect: RectF) {
        val _x1 = _rect.left
        val _y1 = _rect.top
        val _x2 = _x1 + chartView.leftYAxisWidth
        val _y2 = _y1 + (_rect.height())
        leftYAxis?.updateRect(RectF(_x1, _y1, _x2, _y2))
    }

    /**
     * Right axis strip: rightYAxisWidth wide ending at the block's right edge; e.g. block right
     * 400 and width 60 give x from 340 to 400.
     */
    private fun updateRightYAxis(_rect: RectF) {
        val _x1 = _rect.right - chartView.rightYAxisWidth
        val _y1 = _rect.top
        val _x2 = _x1 + chartView.rightYAxisWidth
        val _y2 = _y1 + (_rect.height())
        rightYAxis?.updateRect(RectF(_x1, _y1, _x2, _y2))
    }

    /**
     * One laid-out title entry; xp is relative to the block's left edge and row counts lines from
     * the top.
     */
    class TitleOptions {
        var text: String = ""
        var color: String = "#000000"
        var xp: Float = 0f
        var row: Int = 0
        var height: Float = 0f
        var graphIndex: Int = -1
    }

    /**
     * Kinds of touchable title hit regions, each with an integer code in value.
     */
    enum class TouchableTitleObjectType(val value: Int) {
        NONE(0),
        TITLE(1),
        SHOW_BUTTON(2),
        HIDE_BUTTON(3),
        SETTING_BUTTON(4),
        REMOVE_BUTTON(5),
        FOLD_BUTTON(6),
        UNFOLD_BUTTON(7);

        companion object {
            /**
             * Maps an integer code back to its entry; entries.first throws NoSuchElementException
             * for an unknown code.
             */
            fun init(value: Int): TouchableTitleObjectType {
                return entries.first { it.value == value }
            }
        }
    }

    /**
     * Hit region for a title or button; graphIndex stays -1 for fold and unfold buttons.
     */
    class TouchableTitleObject {
        var type: TouchableTitleObjectType = TouchableTitleObjectType.NONE
        var rect: RectF = RectF()
        var graphIndex: Int = -1
    }

    /**
     * Absolute drawing position and measured size of one touchable title text, grouped per row
     * before painting.
     */
    class TouchableTitleDrawingOptions {
        var xp: Double = 0.0
        var yp: Double = 0.0
        var width: Double = 0.0
        var height: Double = 0.0
        var text: String = ""
        var color: String = "#000000"
        var graphIndex: Int = -1
    }
}
