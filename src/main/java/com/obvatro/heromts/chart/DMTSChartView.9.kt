package com.obvatro.heromts.chart

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.widget.RelativeLayout
import androidx.core.graphics.createBitmap
import com.obvatro.heromts.chart.axis.DXAxis
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph
import com.obvatro.heromts.chart.graph.DGraphFactory
import com.obvatro.heromts.chart.util.DChartUtil
import org.json.JSONArray
import org.json.JSONObject

class DMTSChartView : RelativeLayout {
    lateinit var config : DMTSChartConfig
        private set

    lateinit var blocks : ArrayList<DBlock>
        private set

    lateinit var calculator : DMTSCalculator
        private set

    /**
     * 종목별 시세 관련 정보 코드 데이터 클래스
     */
    class CodeData {

        /** 종목명 */
        var title: String = ""

        /** size = 3, 7(기본), 9 */
        var numStepType: String = "7"

        /** dotCount */
        var dotCount: String = ""

        /** prefix */
        var prefix: String = ""

        /** suffix */
        var suffix: String = ""

        /** 종목의 장시작 시간 */
        var marketOpenTime: Int = 900

        /** 종목의 장마감 시간 */
        var marketCloseTime: Int = 1530

        /** 종목의 중간휴장 시작시간 */
        var marketBreakTimeStart: Int = 0

        /** 종목의 중간휴장 마감시간 */
        var marketBreakTimeEnd: Int = 0

        /** ATS국석시장 장정보 (NXT의 통합장, 프리마켓, 애프터마켓 데이터 제외) */
        var atsRegularMarketOnly: Boolean = false

        /** tickSeq */
        var tickSeq: String = ""
    }

    /**
     * 종목별 시세 데이터 클래스
     */
    class CodePriceData {
        /** 시가 */
        var openPrice: Double = Double.NaN

        /** 고가 */
        var highPrice: Double = Double.NaN

        /** 저가 */
        var lowPrice: Double = Double.NaN

        /** 종가 */
        var closePrice: Double = Double.NaN

        /** 전일 시가 */
        var prevOpenPrice: Double = Double.NaN

        /** 전일 고가 */
        var prevHighPrice: Double = Double.NaN

        /** 전일 저가 */
        var prevLowPrice: Double = Double.NaN

        /** 전일 종가 */
        var prevClosePrice: Double = Double.NaN

        /** 상한가 */
        var upperLimitPrice: Double = Double.NaN

        /** 하한가 */
        var lowerLimitPrice: Double = Double.NaN

        /** 상단 VI가격 */
        var upperVIPrice: Double = Double.NaN

        /** 하단 VI가격 */
        var lowerVIPrice: Double = Double.NaN

        /** 기준가 */
        var basePrice: Double = Double.NaN
    }

    private lateinit var codeDataMap : HashMap<String, CodeData>
    private lateinit var codePriceMap : HashMap<String, CodePriceData>

    /**
     * Raised by setBlockConfig, changeSymbol and replaceSymbol.
     */
    private var needsAutoCalc = false

    private var blockPagerIndex = 0

    private var chartInnerView: DChartInnerView? = null

    private var isShownSpecialChart = false

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
            : super(context, attrs, defStyleAttr) {
        setChartInfo(context)
    }

    fun setBlockConfig(_jsonString: String) {
        val prevGraphName = chartGraphName
        // This local shadows the property of the same name. It only reaches the property at the
        // end, and only ever raises the flag there, never lowers it.
        var needsAutoCalc = false
        try {
            val jsonArray = JSONArray(_jsonString)
            // An empty array returns before the update and redraw steps and before the
            // recalculation check, so the current blocks stay as they are.
            if (jsonArray.length() == 0) return

            val prevDrawingToolType = drawingToolConfig
            val prevDataCode = dataCode

            // The old blocks are dropped before parsing. If a later element throws, only the
            // blocks built before the failure remain, the drawing tool setting is not restored,
            // and the update steps below still run.
            blocks.clear()
            for (index in (0..<jsonArray.length())) {
                val block = DBlock(this, RectF(0f, 0f, 0f, 0f))

                // A non-object element makes this cast throw, which ends the parse.
                val jsonBlock = jsonArray.get(index) as JSONObject
                DChartUtil.setJSONObject(block.config, jsonBlock)

                val jsonBlockXAxis = jsonBlock.opt("xAxis") as? JSONObject
                if (jsonBlockXAxis != null) {
                    val xAxis = DXAxis(this)
                    DChartUtil.setJSONObject(xAxis.config, jsonBlockXAxis)
                    block.xAxis = xAxis
                }

                val jsonBlockRightYAxis = jsonBlock.opt("rightYAxis") as? JSONObject
                if (jsonBlockRightYAxis != null) {
                    block.rightYAxis?.config?.let {
                        DChartUtil.setJSONObject(it, jsonBlockRightYAxis)
                    }
                }

                val jsonBlockYLeftAxis = jsonBlock.opt("leftYAxis") as? JSONObject
                if (jsonBlockYLeftAxis != null) {
                    block.leftYAxis?.config?.let {
                        DChartUtil.setJSONObject(it, jsonBlockYLeftAxis)
                    }
                }

                // A block without "graphList" makes this cast throw. The catch below ends the
                // whole parse, not just this block.
                val jsonGraphList = jsonBlock.opt("graphList") as JSONArray
                for (graphListIndex in 0..<jsonGraphList.length()) {
                    val jsonGraph = jsonGraphList.get(graphListIndex) as JSONObject

                    val graphName = jsonGraph.optString("graphName")
                    val valueString = jsonGraph.optString("graphType")
                    // A missing or non-numeric graphType counts as 0.
                    val graphType = valueString.toIntOrNull() ?: 0

                    // An empty dataCode falls back to the code the view had before this rebuild.
                    val graphDataCode = when (val dataCode = jsonGraph.optString("dataCode")) {
                        "" -> prevDataCode
                        else -> dataCode
                    }
                    // Any graph on a different code than the previous one marks the chart for
                    // recalculation.
                    val currentGraphInfo = prevDataCode != graphDataCode
                    if (currentGraphInfo) {
                        needsAutoCalc = true
                    }

                    val graph = block.addGraph(graphName, graphType, graphDataCode)
                    // The graph from addGraph is kept when the type is 0 or 1, or when the
                    // requested type matches the type addGraph produced. Otherwise it falls
                    // through to the calculator lookups. An unmatched type other than 2, 3 or 4
                    // adds nothing.
                    if (graph != null && ((graphType == 0 || graphType == 1
                                || graphType == graph.config.graphType))) {
                        DChartUtil.setJSONObject(graph.config, jsonGraph)
                        graph.config.dataCode = graphDataCode
                        graph.build()
                        continue
                    }

                    when(graphType) {
                        2 -> {
                            val indicator = calculator.getIndicator(graphName)
                            if (indicator != null) {
                                val graphCalc = block.addCalcIndicator(indicator, graphDataCode)
                                DChartUtil.setJSONObject(graphCalc.config, jsonGraph)
                                graphCalc.config.dataCode = graphDataCode
                                graphCalc.build()
                            }
                        }

                        3 -> {
                            val search = calculator.getSearch(graphName)
                            if (search != null) {
                                val graphCalc = block.addCalcIndicator(search, graphDataCode)
                                DChartUtil.setJSONObject(graphCalc.config, jsonGraph)
                                // The type is set after the JSON is applied, so the graph stays a
                                // search graph whatever "graphType" the JSON holds.
                                graphCalc.config.graphType = 3
                                graphCalc.config.dataCode = graphDataCode
                                graphCalc.build()
                            }
                        }

                        4 -> {
                            val bullBear = calculator.getBullBear(graphName)
                            if (bullBear != null) {
                                val graphCalc = block.addCalcIndicator(bullBear, graphDataCode)
                                DChartUtil.setJSONObject(graphCalc.config, jsonGraph)
                                // The type is set after the JSON is applied, so the graph stays a
                                // bull/bear graph whatever the JSON holds.
                                graphCalc.config.graphType = 4
                                graphCalc.config.dataCode = graphDataCode
                                graphCalc.build()
                            }
                        }
                    }
                }

                // Blocks with no graphs are dropped unless they carry the x-axis.
                if (block.graphs.size > 0 || block.isXAxisBlock) {
                    blocks.add(block)
                }
            }

            // 블록 재구성 전에 저장해 둔 Drawing Tool 설정을 다시 적용
            drawingToolConfig = prevDrawingToolType

        } catch (e: NullPointerException) {
            Log.w("DMTSChart", e.stackTraceToString())
        } catch (e: Exception) {
            Log.w("DMTSChart", e.stackTraceToString())
        }

        // These steps run even after a parse error. As in setBlockPagerIndex, block rects are laid
        // out before graph data is updated and the chart is redrawn.
        updateCandleVolumeSettings()
        updateSpecialChartSettings()
        updateBullBearSettings()
        updateExtraChartSettings()
        updateBlockRect()
        updateGraphData()
        requestDrawChart()

        // Recalculation is requested when the chart's graph name changed or a graph moved to
        // another data code.
        if (prevGraphName != chartGraphName || needsAutoCalc) {
            this.needsAutoCalc = true
        }
    }

    fun setCodeData(_map: Map<String, String?>) {
        // map data
        val code = DChartUtil.getStringFromAny(_map["code"])
        val title = DChartUtil.getStringFromAny(_map["title"])
        val calcNumberType = DChartUtil.getStringFromAny(_map["numsteptype"])
        val dotCount = DChartUtil.getStringFromAny(_map["dotcount"])
        val prefix = DChartUtil.getStringFromAny(_map["prefix"])
        val suffix = DChartUtil.getStringFromAny(_map["suffix"])
        val marketOpenTime = DChartUtil.getStringFromAny(_map["marketopentime"])
        val marketCloseTime = DChartUtil.getStringFromAny(_map["marketclosetime"])
        val marketBreakTimeStart = DChartUtil.getStringFromAny(_map["marketbreaktimestart"])
        val marketBreakTimeEnd = DChartUtil.getStringFromAny(_map["marketbreaktimeend"])
        val atsRegularMarketOnly = DChartUtil.getStringFromAny(_map["atsregularmarketonly"])

        // make CodeData
        val codeData = CodeData()
        codeData.title = title
        codeData.numStepType = calcNumberType
        codeData.dotCount = dotCount
        codeData.prefix = prefix
        codeData.suffix = suffix

        // Empty fields keep the defaults: 900 open, 1530 close, 0 for both break times.
        if (marketOpenTime.isNotEmpty())
            // A non-numeric time throws NumberFormatException here. Times are HHMM integers, for
            // example "1530" becomes 1530.
            codeData.marketOpenTime = marketOpenTime.toInt()

        if (marketCloseTime.isNotEmpty())
            codeData.marketCloseTime = marketCloseTime.toInt()

        if (marketBreakTimeStart.isNotEmpty())
            codeData.marketBreakTimeStart = marketBreakTimeStart.toInt()

        if (marketBreakTimeEnd.isNotEmpty())
            codeData.marketBreakTimeEnd = marketBreakTimeEnd.toInt()

        if (atsRegularMarketOnly.isNotEmpty())
            // Only "1" means true. Any other non-empty value sets it to false.
            codeData.atsRegularMarketOnly = atsRegularMarketOnly == "1"

        // The tick sequence is carried over from the previous entry for this code. Every other
        // field is replaced by this call.
        val oldCodeData = codeDataMap[code]
        if (oldCodeData != null)
            codeData.tickSeq = oldCodeData.tickSeq

        // put data
        codeDataMap[code] = codeData
    }

    fun setCodePriceData(_map: Map<String, String?>) {
        // map data
        val code = DChartUtil.getStringFromAny(_map["code"])
        val openPrice = DChartUtil.getStringFromAny(_map["open"])
        val highPrice = DChartUtil.getStringFromAny(_map["high"])
        val lowPrice = DChartUtil.getStringFromAny(_map["low"])
        val closePrice = DChartUtil.getStringFromAny(_map["close"])
        val prevOpenPrice = DChartUtil.getStringFromAny(_map["prevopen"])
        val prevHighPrice = DChartUtil.getStringFromAny(_map["prevhigh"])
        val prevLowPrice = DChartUtil.getStringFromAny(_map["prevlow"])
        val prevClosePrice = DChartUtil.getStringFromAny(_map["prevclose"])
        val upperLimitPrice = DChartUtil.getStringFromAny(_map["upperlimit"])
        val lowerLimitPrice = DChartUtil.getStringFromAny(_map["lowerlimit"])
        val uppserViPrice = DChartUtil.getStringFromAny(_map["uppervi"])
        val lowerViPrice = DChartUtil.getStringFromAny(_map["lowervi"])
        val basePrice = DChartUtil.getStringFromAny(_map["baseprice"])

        // make CodePriceData
        val codePriceData = CodePriceData()
        // Empty or unparsable prices become NaN. The whole entry is replaced, so a field missing
        // from this map does not keep its earlier value.
        codePriceData.openPrice = openPrice.toDoubleOrNull() ?: Double.NaN
        codePriceData.highPrice = highPrice.toDoubleOrNull() ?: Double.NaN
        codePriceData.lowPrice = lowPrice.toDoubleOrNull() ?: Double.NaN
        codePriceData.closePrice = closePrice.toDoubleOrNull() ?: Double.NaN
        codePriceData.prevOpenPrice = prevOpenPrice.toDoubleOrNull() ?: Double.NaN
        codePriceData.prevHighPrice = prevHighPrice.toDoubleOrNull() ?: Double.NaN
        codePriceData.prevLowPrice = prevLowPrice.toDoubleOrNull() ?: Double.NaN
        codePriceData.prevClosePrice = prevClosePrice.toDoubleOrNull() ?: Double.NaN
        codePriceData.upperLimitPrice = upperLimitPrice.toDoubleOrNull() ?: Double.NaN
        codePriceData.lowerLimitPrice = lowerLimitPrice.toDoubleOrNull() ?: Double.NaN
        codePriceData.upperVIPrice = uppserViPrice.toDoubleOrNull() ?: Double.NaN
        codePriceData.lowerVIPrice = lowerViPrice.toDoubleOrNull() ?: Double.NaN
        codePriceData.basePrice = basePrice.toDoubleOrNull() ?: Double.NaN

        // put data
        codePriceMap[code] = codePriceData
    }

    fun changeSymbol(_symbol: String) {
        // Compared before the blocks switch, since changing them may change dataCode.
        val refresh = (dataCode != _symbol)
        // Every block receives the symbol even when it is unchanged. Only a real change can
        // request recalculation.
        getBlockArray().forEach { it.changeSymbol(_symbol) }
        if (!refresh)
            return

        if (isShownSpecialChart)
            needsAutoCalc = true
    }

    fun replaceSymbol(_orgSymbol: String, _newSymbol: String) {
        getBlockArray().forEach { it.replaceSymbol(_orgSymbol, _newSymbol) }

        // Unlike changeSymbol, this requests recalculation whenever a special chart is shown, even
        // if no symbol matched.
        if (isShownSpecialChart)
            needsAutoCalc = true
    }

    private fun getDefaultGraph(graphName: String, graphType: String): DGraph? {
        var defaultGraph: DGraph? = null
        val type = graphType.toIntOrNull() ?: 0
        val dataCode = dataCode
        // A throwaway block that is never added to blocks, so looking up defaults leaves the
        // displayed chart untouched.
        val block = DBlock(this, RectF())

        // get graphOrg
        var graphOrg: DGraph? = block.addGraph(graphName, type, dataCode)?.let {
            // An empty graphType accepts whatever type addGraph produced. Otherwise the produced
            // type must match the requested one exactly, for example "2" against 2.
            if (graphType.isEmpty() || (graphType == it.config.graphType.toString())) {
                // A default price graph (type 0) shows the current price box on the y-axis and
                // hides its title.
                if (it.config.graphType == 0) {
                    it.config.showYAxisCurrentPriceBox = true
                    it.config.showGraphTitle = false
                }
                it.build()
                it
            } else {
                null
            }
        }

        if (graphOrg == null) {
            when (type) {
                3 -> {
                    val search = calculator.getSearch(graphName)
                    if (search != null) {
                        val graphCalc = block.addCalcIndicator(search, dataCode)
                        graphCalc?.config?.graphType = 3
                        graphCalc?.config?.showYAxisCurrentPriceBox = false
                        graphOrg = graphCalc
                    }
                }

                4 -> {
                    val bullBear = calculator.getBullBear(graphName)
                    if (bullBear != null) {
                        val graphCalc = block.addCalcIndicator(bullBear, dataCode)
                        graphCalc?.config?.graphType = 4
                        graphCalc?.config?.showYAxisCurrentPriceBox = false
                        graphOrg = graphCalc
                    }
                }

                else -> {
                    val indicator = calculator.getIndicator(graphName)
                    if (indicator != null) {
                        val graphCalc = block.addCalcIndicator(indicator, dataCode)
                        // The current price box is shown only for indicators whose
                        // vertUnitCalcType is 0.
                        graphCalc?.config?.showYAxisCurrentPriceBox = (graphCalc?.config?.vertUnitCalcType == 0)
                        graphOrg = graphCalc
                    }
                }
            }

            // Dictionary defaults are applied only to calculator-built graphs, not to graphs from
            // addGraph.
            if ( graphOrg != null) {
                graphOrg = DGraphFactory.applyDefaultGraphConfigFromDictionary(graphOrg!!, graphName, type)
            }
        }

        if ( graphOrg != null) {
            defaultGraph = graphOrg
        }

        return defaultGraph
    }

    fun getGraphUI(_graphName: String, _graphType: String): String {
        // An empty string means no graph or calculator entry matched the name and type.
        val defaultGraph = getDefaultGraph(_graphName, _graphType) ?: return ""
        val json = JSONObject().apply {
            put("title", defaultGraph.title)
            put("desc", defaultGraph.desc)
            put("graphType", defaultGraph.config.graphType)
            put("variableNames", defaultGraph.getVariableNames())
            put("variableValues", defaultGraph.config.variableValues)
            put("expressionNames", defaultGraph.getExpressionNames())
            put("drawTitles", defaultGraph.getDrawTitles())
            put("drawTypes", defaultGraph.config.drawTypes)
            put("drawVisibles", defaultGraph.config.drawVisibles)
            put("drawColors", defaultGraph.config.drawColors)
            put("drawUpColors", defaultGraph.config.drawUpColors)
            put("drawDnColors", defaultGraph.config.drawDnColors)
            put("lineWidths", defaultGraph.config.lineWidths)
            put("lineCompMethods", defaultGraph.config.lineCompMethods)
            put("isLog", defaultGraph.config.isLog)
            put("isReverse", defaultGraph.config.isReverse)
            put("isSearchVisible", defaultGraph.config.isSearchVisible)
            put("filledCandleValues", defaultGraph.config.filledCandleValues)
            put("overboughtVisibles", defaultGraph.config.overboughtVisibles)
            put("overboughtValues", defaultGraph.config.overboughtValues)
            put("oversoldVisibles", defaultGraph.config.oversoldVisibles)
            put("oversoldValues", defaultGraph.config.oversoldValues)
            put("baselineVisibles", defaultGraph.config.baselineVisibles)
            put("baselineValues", defaultGraph.config.baselineValues)
            put("baselineColors", defaultGraph.config.baselineColors)
            put("baselineWidths", defaultGraph.config.baselineWidths)
        }
        return DChartUtil.getJSONString(json)
    }

    fun getDefaultGraphConfig(_graphName: String, _graphType: String): String {
        return getDefaultGraph(_graphName, _graphType)?.let {
            // This inner return leaves the function directly. An empty string is returned when no
            // graph or no JSON is produced.
            DChartUtil.getJSONObject(it.config)?.let { json -> return DChartUtil.getJSONString(json) }
        } ?: ""
    }

    fun getImage(): Bitmap? {
        // The width comes from this view and the height from the first child. With no child,
        // getChildAt returns null and this throws.
        val bitmap = createBitmap(this.width, getChildAt(0).height, Bitmap.Config.RGB_565)
        val canvas = Canvas(bitmap).also {
            // RGB_565 has no alpha, so the canvas gets a background first. White is drawn only
            // when the view has no background drawable, because draw returns Unit and never
            // triggers the fallback.
            this.background?.draw(it) ?: it.drawColor(Color.WHITE)
        }
        // Only the inner chart view is drawn onto the bitmap, not the other children.
        chartInnerView?.draw(canvas)
        return bitmap
    }

    fun setBlockPagerIndex(blockPagerIndex: Int) {
        // The index is stored without a range check.
        this.blockPagerIndex = blockPagerIndex
        updateBlockRect()
        updateGraphData()
        requestDrawChart()
    }

    fun setDefaultGraphConfigList(_jsonString: String) {
        // This goes to DGraphFactory, not to this view, so every chart that uses the factory sees
        // it.
        DGraphFactory.setDefaultGraphConfigList(_jsonString)
    }

    fun setMarketGraphList(_marketGraphList: Array<String>) {
        // Stored on DGraphFactory and shared with every chart that uses it.
        DGraphFactory.setMarketGraphList(_marketGraphList)
    }

    fun setFinanceGraphList(_financeGraphList: Array<String>) {
        // Stored on DGraphFactory and shared with every chart that uses it.
        DGraphFactory.setFinanceGraphList(_financeGraphList)
    }
}
