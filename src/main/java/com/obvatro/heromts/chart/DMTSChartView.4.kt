package com.obvatro.heromts.chart

import android.content.Context
import android.graphics.RectF
import android.widget.RelativeLayout
import com.obvatro.heromts.chart.axis.DXAxis
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.data.DChartDataManager
import com.obvatro.heromts.chart.drawingTool.DDrawingTool
import com.obvatro.heromts.chart.drawingTool.type.DAutoTrendLineTool
import com.obvatro.heromts.chart.graph.DGraph
import com.obvatro.heromts.chart.graph.type.chart.DCandleVolumeGraph
import com.obvatro.heromts.chart.graph.type.chart.DEquiVolumeGraph
import com.obvatro.heromts.chart.graph.type.extra.DDomesticIndexAreaGraph
import com.obvatro.heromts.chart.graph.type.extra.DGlobalIndexAreaGraph
import com.obvatro.heromts.chart.graph.type.extra.DIntradayGraph
import java.util.Collections
import kotlin.reflect.KFunction

class DMTSChartView (context : Context) : RelativeLayout(context) {

    private var isChartInitialized = false
    private var isLandscape = false

    lateinit var config : DMTSChartConfig
    private var subConfig = DMTSChartSubConfig()

    private lateinit var scrollView : DChartScrollView
    private var chartInnerView : DChartInnerView? = null

    var blocks = ArrayList<DBlock>()
    lateinit var periodType : PeriodType
        private set
    var periodVal = 0
        private set
    var barSpace = 0.0
        private set
    private var dataCount = 0
    private var leadingSpanCount = 0
    private var drawDataCount = 0
    private var drawDataIndex = 0
    private var sentDrawDataCount = 0
    var xAxisHeight = 0f
        private set
    var leftYAxisWidth = 0f
        private set
    var rightYAxisWidth = 0f
        private set
    private var specialChartDataCount = 0
    private var blockPagerIndex = 0

    var specialChartBlocks = ArrayList<DBlock>()
    var drawingTools = ArrayList<DDrawingTool>()
    lateinit var autoTrendLineTool : DAutoTrendLineTool

    var outerAreaRect : RectF? = null
    var innerAreaRect : RectF? = null
    var upperLowerLimitBarWidth = 0f
        private set

    lateinit var dataManager : DChartDataManager

    private var isShownBullBear = false
    private var isShownCandleVolume = false
    private var candleVolumeGraph : DGraph? = null
    private var bullBearGraph : DGraph? = null

    private var isShownSpecialChart = false
    private var specialChartGraph : DGraph? = null

    private var isShownDomesticIndexAreaGraph = false
    private var isShownGlobalIndexAreaGraph = false
    private var isShownIntradayGraph = false

    private var domesticIndexAreaGraph : DDomesticIndexAreaGraph? = null
    private var globalIndexAreaGraph : DGlobalIndexAreaGraph? = null
    private var intradayGraph : DIntradayGraph? = null

    private lateinit var getBarSpace : KFunction<Double>
    private lateinit var getDataIndexByPointX : KFunction<Int>
    private lateinit var getPointXByIndex : KFunction<Float>

    private var rect = RectF()

    fun getNearestDatetimeIndex (_dataCode : String, _datetime : Double) : Int {
        val data = getChartData(_dataCode) ?: return 0
        var datetimes : ArrayList<Double>?

        if (_datetime > 100000000) {
            // The time is only added when the last entry carries a positive time; otherwise the
            // dates are scaled alone so both sides stay comparable.
            datetimes = if ((data.lastOrNull()?.time ?: Int.MIN_VALUE) > 0) {
                // The cached array is used when present; otherwise the keys are rebuilt from the
                // raw data in the same format.
                dataManager.getCachedChartDataArray(_dataCode, periodType, periodVal, 10)
                    ?: arrayListOf<Double>().apply {
                        for (it in data)
                            add(it.date.toDouble()
                                .times(1000000)
                                .plus(it.time))
                    }
            } else {
                dataManager.getCachedChartDataArray(_dataCode, periodType, periodVal, 11)
                    ?: arrayListOf<Double>().apply {
                        for (it in data)
                            add(it.date.toDouble()
                                .times(1000000))
                    }
            }
        } else {
            datetimes = dataManager.getCachedChartDataArray(_dataCode, periodType, periodVal, 8)
                ?: arrayListOf<Double>().apply {
                for (it in data)
                    add(it.date.toDouble())
            }
        }

        // The search is bounded by dataCount, not by the size of the key list; when dataCount is
        // past the list, the last entry index is returned below.
        var index = kotlin.math.max(0, dataCount - 1)
        val lastIndex = kotlin.math.max(0, datetimes.size - 1)

        if (datetimes.size == 0)
            return 0

        if (datetimes.size > 0) {
            if (_datetime <= datetimes[0])
                return 0

            if (index < datetimes.size) {
                // Any value at or past the last drawn entry maps to that entry, so no search is
                // needed.
                if (_datetime >= datetimes[index])
                    return kotlin.math.max(index, 0)

                // binary search between the first entry and the last drawn data index
                var lastIndex = index
                // Binary search starts at the midpoint of the range 0..index.
                index /= 2
                if (index < datetimes.size) {
                    var firstIndex = 0
                    // A NaN value never enters the loop and returns the midpoint unchanged.
                    while (!_datetime.isNaN()) {
                        if(datetimes[index] == _datetime) {
                            break;
                        } else if (_datetime > datetimes[index]) {
                            firstIndex = index + 1
                        } else if ( _datetime < datetimes[index]) {
                            lastIndex = index - 1
                        }
                        if (lastIndex < firstIndex)
                            // When there is no exact match, this is the first entry greater than
                            // the value, for example 2 for keys [10, 20, 30] and value 25.
                            return firstIndex
                        index = (firstIndex + lastIndex) / 2
                    }
                    return index
                }
            }
        }
        return lastIndex
    }

    val isShownLastIndex : Boolean
        get() {
            // Before initialization the view reports itself at the end, so callers treat it as
            // following the latest data.
            if (!isChartInitialized)
                return true
            return if (isShownSpecialChart)
                // True once the window reaches the last bar. For example, with 100 data, 10
                // leading span and 50 drawn, the end index is 60, so drawDataIndex 60 or more
                // counts as last.
                specialChartDataCount + leadingSpanCount - drawDataCount < drawDataIndex + 1
            else
                dataCount + leadingSpanCount - drawDataCount < drawDataIndex + 1
        }

    private val isContentScrolledEnd : Boolean
        get() {
        // Counts as scrolled to the end when less than one bar width of content is left to the
        // right.
        return scrollView.contentLayout.layoutParams.width
                .minus(scrollView.contentOffsetX + rect.width()) <= barSpace
        }

    val isScrollEnd get() = isShownLastIndex || isContentScrolledEnd

    fun scrollEnd (_smooth : Boolean) {
        if (_smooth) {
            scrollView.smoothScrollTo(scrollView.contentLayout.layoutParams.width, 0)
        } else {
            scrollView.scrollTo(scrollView.contentLayout.layoutParams.width, 0)
        }
    }

    /**
     * Uses the same end index as isShownLastIndex, so after this call that property is true.
     */
    private fun updateDrawDataIndexToEnd() {
        drawDataIndex = if (isShownSpecialChart)
            specialChartDataCount + leadingSpanCount - drawDataCount
        else
            dataCount + leadingSpanCount - drawDataCount
    }

    private fun loadDrawDataCount (_dataCount : Int) {

        // The sent count is moved into the field and its config slot is set to -1, so it keeps
        // winning on every later call.
        if (subConfig.sentDrawDataCount > 0) {
            sentDrawDataCount = subConfig.sentDrawDataCount
            subConfig.sentDrawDataCount = -1
        }

        // Priority is sent, then rotate, then saved, each capped at the available data count;
        // rotate and saved are single-use and reset to -1.
        if (sentDrawDataCount > 0) {
            setDrawDataCountConfig(kotlin.math.min(sentDrawDataCount, _dataCount))
        } else if (subConfig.rotateDrawDataCount > 0) {
            setDrawDataCountConfig(kotlin.math.min(subConfig.rotateDrawDataCount, _dataCount))
            subConfig.rotateDrawDataCount = -1
        } else if (subConfig.savedDrawDataCount > 0) {
            setDrawDataCountConfig(kotlin.math.min(subConfig.savedDrawDataCount, _dataCount))
            subConfig.savedDrawDataCount = -1
        }
    }

    fun getBlocks() : Array<DBlock> {
        if (isShownSpecialChart) return specialChartBlocks.toTypedArray()
        return blocks.toTypedArray()
    }

    fun getShownBlocks() : Array<DBlock> {
        if (isShownSpecialChart) return specialChartBlocks.toTypedArray()

        // Int.MAX_VALUE when the pager is off, which makes this branch never apply.
        val pageCount = getBlockPagerCount()
        if (pageCount < blocks.size) {
            val shownBlocks = ArrayList<DBlock>()
            for (i in 0 until pageCount) {
                shownBlocks.add(blocks[i])
            }

            // XAxis Block & Page Index
            val idx = kotlin.math.min(pageCount + blockPagerIndex, blocks.size - 1)
            shownBlocks.add(blocks[idx])

            return shownBlocks.toTypedArray()
        }

        return blocks.toTypedArray()
    }

    private fun updateCandleVolumeSettings() {
        isShownCandleVolume = false
        candleVolumeGraph = null
        for (block in blocks) {
            for (graph in block.graphs) {
                if (graph is DCandleVolumeGraph || graph is DEquiVolumeGraph) {
                    isShownCandleVolume = true
                    candleVolumeGraph = graph
                    // This only leaves the inner loop, so a match in a later block replaces an
                    // earlier one.
                    break
                }
            }
        }

        // The bar space and index/point converters are chosen here, and they must be set before
        // their first use because they are lateinit.
        if (isShownCandleVolume) {
            getBarSpace = this::candleVolumeBarSpace
            getDataIndexByPointX = this::candleVolumeDataIndexByPointX
            getPointXByIndex = this::candleVolumePointXByIndex
        } else {
            getBarSpace = this::defaultBarSpace
            getDataIndexByPointX = this::defaultDataIndexByPointX
            getPointXByIndex = this::defaultPointXByIndex
        }
    }

    private fun updateSpecialChartSettings() {
        specialChartGraph = null
        var hasSpecialChartGraph = false

        for (block in blocks) {
            for (graph in block.graphs) {
                if (graph.config.graphType == 1) {
                    specialChartGraph = graph
                    hasSpecialChartGraph = true
                    break
                }
            }
        }

        // Data is cleared only when leaving special chart mode, before the flag is turned off.
        if (isShownSpecialChart && hasSpecialChartGraph != isShownSpecialChart) {
            clearData()
        }

        if (hasSpecialChartGraph) {
            isShownSpecialChart = true
            specialChartBlocks.clear()

            // The graph is rebuilt in a fresh block with a copied config, so the special view does
            // not share a block with the normal layout.
            specialChartGraph?.let { graph ->
                val specialChartBlock = DBlock(this, RectF())
                specialChartBlocks.clear()

                val specialChartGraph = specialChartBlock.addGraph(graph.config.graphName, graph.config.graphType, graph.config.dataCode)
                if (specialChartGraph != null) {
                    specialChartGraph.config = graph.config
                    specialChartBlocks.add(specialChartBlock)
                }
            }
        }
        else {
            isShownSpecialChart = false
        }
    }

    private fun updateBullBearSettings() {
        isShownBullBear = false
        bullBearGraph = null
        for (block in blocks) {
            for (graph in block.graphs) {
                if (graph.config.graphType == 4) {
                    if (graph.config.isVisible) {
                        isShownBullBear = true
                        bullBearGraph = graph
                        break
                    }
                }
            }
        }
    }

    private fun updateExtraChartSettings() {
        isShownDomesticIndexAreaGraph = false
        isShownGlobalIndexAreaGraph = false
        isShownIntradayGraph = false

        // Only the flags are reset; a previously stored graph reference stays but is ignored while
        // its flag is false.
        if (getFirstGraph() is DDomesticIndexAreaGraph) {
            isShownDomesticIndexAreaGraph = true
            domesticIndexAreaGraph = getFirstGraph() as DDomesticIndexAreaGraph
        }

        if (getFirstGraph() is DGlobalIndexAreaGraph) {
            isShownGlobalIndexAreaGraph = true
            globalIndexAreaGraph = getFirstGraph() as DGlobalIndexAreaGraph
        }

        if (getFirstGraph() is DIntradayGraph) {
            isShownIntradayGraph = true
            intradayGraph = getFirstGraph() as DIntradayGraph
        }
    }

    private fun updateChartRect() {


        // Before layout the height is zero, so rects are not built.
        if (rect.height()==0f) return

        outerAreaRect = RectF(leftYAxisWidth, 0f, leftYAxisWidth + rect.width() - leftYAxisWidth - rightYAxisWidth, 0f + rect.height())
        // For example, a width of 800 and extraRightMargin 100 give 100 / 200 * 200 = 100 px
        // reserved on the right.
        val extra = if (config.useExtraRightMargin) config.extraRightMargin / 200f * (rect.width() / 4f) else 0f
        // Twice the bar width is reserved for the upper/lower limit bar.
        val lowerLimitBar = if (config.showUpperLowerLimitBar) upperLowerLimitBarWidth * 2f else 0f
        innerAreaRect = RectF(leftYAxisWidth, 0f, leftYAxisWidth + rect.width() - leftYAxisWidth - rightYAxisWidth - extra - lowerLimitBar,0f + rect.height())

        chartInnerView?.setBarSize(scrollView.zoomScale)

        // Only one extra graph is updated, checked in the order domestic, global, intraday.
        if (isShownDomesticIndexAreaGraph) {
            updateDomesticIndexAreaGraph()
        }
        else if (isShownGlobalIndexAreaGraph) {
            updateGlobalIndexAreaGraph()
        }
        else if (isShownIntradayGraph) {
            updateIntradayGraph()
        }
        else {
            chartInnerView?.hideTooltipView()
        }
    }

    fun updateBlockRect() {

        if (rect.height()==0f)
            return

        if (isShownSpecialChart) {
            val block = specialChartBlocks.firstOrNull() ?: return

            // sync x/y axis
            blocks.firstOrNull()?.let {
                val xAxis = it.xAxis
                if (xAxis != null) {
                    DXAxis(this).config = xAxis.config
                    block.xAxis = xAxis
                }

                val leftYAxis = it.leftYAxis
                if (leftYAxis != null) {
                    block.leftYAxis?.config = leftYAxis.config
                }

                val rightYAxis = it.rightYAxis
                if (rightYAxis != null) {
                    block.rightYAxis?.config = rightYAxis.config
                }
            }

            block.rect = RectF(0f,0f,rect.right, rect.bottom)
        }
        else {
            // use block pager
            val pageCount = getBlockPagerCount()
            var posY = 0f
            if (pageCount < blocks.size) {
                // Keeps the page index within [0, blocks.size - pageCount - 1].
                blockPagerIndex = kotlin.math.max(kotlin.math.min(blockPagerIndex, blocks.size - pageCount - 1), 0)

                // The ratios of the first pageCount + 1 blocks are summed, because the visible set
                // is the sub blocks plus one paged block.
                var total = 0.0
                var i = 0
                while (i < pageCount + 1) {
                    val block = blocks[i++]
                    total += block.config.ratio
                }

                i = 0
                while (i < blocks.size) {
                    val block = blocks[i++]
                    val height = rect.height() * (block.config.ratio / total).toFloat()
                    // A block being dragged keeps its current rect.
                    if (scrollView.movingBlock != block) {
                        block.rect = RectF(0f, posY, rect.width(), posY + height)
                    }

                    if (i - 1 < pageCount) {
                        posY += height
                    } else {
                        // Blocks past the fixed ones share the same Y position, and every one
                        // except the selected page is collapsed to an empty rect.
                        if (blockPagerIndex != i-1-pageCount) {
                            block.rect = RectF(0f,0f,0f,0f)
                        }
                    }
                }
            } else {
                var withoutXAxisRatio = 0f
                var hasXAxisBlock = false
                for (block in blocks) {
                    if (block.isXAxisBlock) {
                        hasXAxisBlock = true
                    } else {
                        withoutXAxisRatio += block.config.ratio
                    }
                }

                for (block in blocks) {
                    // The x-axis block gets a fixed xAxisHeight and the others split the remaining
                    // height by ratio.
                    val blockHeight = if (hasXAxisBlock) {
                        if (block.isXAxisBlock) xAxisHeight else (rect.height() - xAxisHeight) * ((block.config.ratio) /withoutXAxisRatio).toFloat()
                    }
                    else {
                        rect.height() * (block.config.ratio /withoutXAxisRatio).toFloat()
                    }

                    if (scrollView.movingBlock != block) {
                        block.rect = RectF(0f, posY, rect.width(), posY + blockHeight)
                    }

                    posY += blockHeight
                }
            }
        }
        // Drawing tools must recompute their geometry after the block rects change.
        autoTrendLineTool.needsUpdateRect = true
        for (tool in drawingTools) {
            tool.needsUpdateRect = true
        }

        sendBlockChangedEvent()
    }

    fun swapBlocks(_movingBlock : DBlock, _targetBlock : DBlock) {
        var movingIndex = -1
        var targetIndex = -1
        for ((idx, block) in blocks.withIndex()) {
            // Blocks are matched by identity, not equality.
            if (block === _movingBlock) {
                movingIndex = idx
                break
            }
        }
        for ((idx, block) in blocks.withIndex()) {
            if (block === _targetBlock) {
                targetIndex = idx
                break
            }
        }

        if (movingIndex >= 0 && targetIndex >= 0) {
            // Rects are updated before graph data, and the events are sent last so listeners see
            // the new order.
            Collections.swap(blocks, movingIndex, targetIndex)
            updateBlockRect()
            updateGraphData()
            sendBlockSwappedEvent(movingIndex, targetIndex)
            sendBlockChangedEvent()
        }
    }

    fun removeBlock(_block : DBlock) {
        var removeIndex = -1

        for ((index, block) in blocks.withIndex()) {
            if (block === _block) {
                removeIndex = index
                break
            }
        }

        if (removeIndex >= 0) {
            blocks.removeAt(removeIndex)
            updateBlockRect()
            updateGraphData()
            requestDrawChart()
            sendBlockRemovedEvent(removeIndex)
        }
    }

    fun toggleFinanceDrawType(_block : DBlock) {

        for (graph in _block.graphs) {
            var idx = 0
            for (type in graph.config.drawTypes) {
                // Each draw type is flipped between 0 and 1, and any nonzero value becomes 0.
                graph.config.drawTypes[idx] =
                    if (type == 0) 1
                    else 0
                graph.build()

                ++idx
            }
        }

        // -1, -1 reports a change with no block positions involved.
        sendBlockSwappedEvent(-1,-1)
    }

    fun getFirstBlock(): DBlock? {
        if (getBlocks().size == 0)
            return null
        return getBlocks().firstOrNull()
    }

    fun getBlockPagerCount() : Int {
        if (!config.useBlockPager) return Int.MAX_VALUE

        return if (isLandscape) config.landscapeSubBlockCount
        else config.portraitSubBlockCount
    }

    fun getChartBlock() : DBlock? {
        val chartBlockIndex = getChartBlockIndex()
        val blocks = getBlocks()

        // Returns null when the chart block index is beyond the current block list.
        if (blocks.size <= chartBlockIndex)
            return null

        return blocks[chartBlockIndex]
    }

    private fun getChartGraphName() : String
            = getChartBlock()?.firstGraph?.config?.graphName ?: ""

    fun getDataCode() : String
            = getFirstGraph()?.config?.dataCode ?: ""

}
