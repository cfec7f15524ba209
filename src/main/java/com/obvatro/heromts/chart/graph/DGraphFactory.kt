package com.obvatro.heromts.chart.graph

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.type.chart.*
import com.obvatro.heromts.chart.graph.type.extra.*
import com.obvatro.heromts.chart.graph.type.indicator.*
import com.obvatro.heromts.chart.graph.type.market.*
import com.obvatro.heromts.chart.graph.type.overlay.*
import com.obvatro.heromts.chart.graph.type.specialChart.*
import com.obvatro.heromts.chart.util.DChartUtil
import org.json.JSONArray
import org.json.JSONObject

/**
 * Makes the graph of a name. Names are matched without case; indicator and overlay names are the
 * calculator's own indicator names, so a graph and its formula meet under one name. The graph type
 * (0 price chart, 1 special chart, 2 overlay on the price chart or indicator block) goes into
 * config.graphType. The defaults list (setDefaultGraphConfigList) and the market and finance
 * graph lists are shared by every chart.
 */
object DGraphFactory {

    private class Entry(val graphType: Int, val make: (DMTSChartView, DBlock) -> DGraph)

    private val graphMap: LinkedHashMap<String, Entry> = linkedMapOf(
        // 가격 차트
        "candle" to Entry(0) { v, b -> DCandleGraph(v, b) },
        "candle volume" to Entry(0) { v, b -> DCandleVolumeGraph(v, b) },
        "candle net" to Entry(0) { v, b -> DCandleNetGraph(v, b) },
        "bar" to Entry(0) { v, b -> DBarChartGraph(v, b) },
        "line" to Entry(0) { v, b -> DCloseLineGraph(v, b) },
        "flow" to Entry(0) { v, b -> DFlowGraph(v, b) },
        "heikin ashi" to Entry(0) { v, b -> DHeikinAshiGraph(v, b) },
        "equivolume" to Entry(0) { v, b -> DEquiVolumeGraph(v, b) },
        "zigzag" to Entry(0) { v, b -> DZigzagGraph(v, b) },
        "volume by price" to Entry(0) { v, b -> DVolumeByPriceGraph(v, b) },
        "intraday line" to Entry(0) { v, b -> DIntradayLineGraph(v, b) },
        "intraday candle" to Entry(0) { v, b -> DIntradayCandleGraph(v, b) },
        "domestic index area" to Entry(0) { v, b -> DDomesticIndexAreaGraph(v, b) },
        "global index area" to Entry(0) { v, b -> DGlobalIndexAreaGraph(v, b) },
        "curved area" to Entry(0) { v, b -> DCurvedAreaGraph(v, b) },
        "historical price" to Entry(0) { v, b -> DHistoricalPriceGraph(v, b) },
        // 가격 차트 위 오버레이
        "가격 이동평균" to Entry(2) { v, b -> DPriceMovingAverageGraph(v, b) },
        "bollinger bands" to Entry(2) { v, b -> DBollingerBandGraph(v, b) },
        "envelope" to Entry(2) { v, b -> DEnvelopeGraph(v, b) },
        "일목균형표" to Entry(2) { v, b -> DIchimokuCloudGraph(v, b) },
        "mac(moving average channels)" to Entry(2) { v, b -> DMACGraph(v, b) },
        "pivot" to Entry(2) { v, b -> DPivotGraph(v, b) },
        "demark" to Entry(2) { v, b -> DDemarkGraph(v, b) },
        "price channel" to Entry(2) { v, b -> DPriceChannelGraph(v, b) },
        "hero trend ribbon" to Entry(2) { v, b -> DHeroTrendRibbonGraph(v, b) },
        "volume by price overlay" to Entry(2) { v, b -> DVolumeByPriceOverlayGraph(v, b) },
        // 보조지표
        "volume" to Entry(2) { v, b -> DDataBarGraph(v, b) },
        "trading value" to Entry(2) { v, b -> DTradingValueGraph(v, b) },
        "macd" to Entry(2) { v, b -> DMACDGraph(v, b) },
        "macd oscillator" to Entry(2) { v, b -> DMACDOscillatorGraph(v, b) },
        "rsi" to Entry(2) { v, b -> DRelativeStrengthIndexGraph(v, b) },
        "obv" to Entry(2) { v, b -> DOnBalanceVolumeGraph(v, b) },
        "dmi" to Entry(2) { v, b -> DDirectionalMovementIndexGraph(v, b) },
        "ab-ratio" to Entry(2) { v, b -> DABRatioGraph(v, b) },
        "trix" to Entry(2) { v, b -> DTRIXGraph(v, b) },
        "williams' r" to Entry(2) { v, b -> DWilliamsRGraph(v, b) },
        "price roc" to Entry(2) { v, b -> DPriceRateOfChangeGraph(v, b) },
        "s-roc(smoothed roc)" to Entry(2) { v, b -> DSmoothedRateOfChangeGraph(v, b) },
        "positive volume index" to Entry(2) { v, b -> DPositiveVolumeIndexGraph(v, b) },
        "negative volume index" to Entry(2) { v, b -> DNegativeVolumeIndexGraph(v, b) },
        "disparity" to Entry(2) { v, b -> DDisparityGraph(v, b) },
        "momentum" to Entry(2) { v, b -> DMomentumGraph(v, b) },
        "money flow index" to Entry(2) { v, b -> DMoneyFlowIndexGraph(v, b) },
        "psychological line" to Entry(2) { v, b -> DPsychologicalLineGraph(v, b) },
        "qstick" to Entry(2) { v, b -> DQStickGraph(v, b) },
        "rank correlation index" to Entry(2) { v, b -> DRankCorrelationIndexGraph(v, b) },
        "sonar momentum" to Entry(2) { v, b -> DSonarMomentumGraph(v, b) },
        "stochastics fast" to Entry(2) { v, b -> DStochasticsFastGraph(v, b) },
        "stochastics slow" to Entry(2) { v, b -> DStochasticsSlowGraph(v, b) },
        "stochastics oscillator" to Entry(2) { v, b -> DStochasticsOscillatorGraph(v, b) },
        "stochastics rsi" to Entry(2) { v, b -> DStochasticsRSIGraph(v, b) },
        "data line" to Entry(2) { v, b -> DDataLineGraph(v, b) },
        "data bar" to Entry(2) { v, b -> DDataBarGraph(v, b) },
        "data stacked bar" to Entry(2) { v, b -> DDataStackedBarGraph(v, b) },
        "stock profit rate comparison" to Entry(2) { v, b -> DStockProfitRateComparisonGraph(v, b) },
        "trading volume buy sell" to Entry(2) { v, b -> DTradingVolumeBuySellGraph(v, b) },
        // 특수 차트
        "p&f" to Entry(1) { v, b -> DPnFGraph(v, b) },
        "renko" to Entry(1) { v, b -> DRenkoGraph(v, b) },
        "kagi" to Entry(1) { v, b -> DKagiGraph(v, b) },
        "swing" to Entry(1) { v, b -> DSwingGraph(v, b) },
        "three line break" to Entry(1) { v, b -> DThreeLineBreakGraph(v, b) },
        "scatter" to Entry(1) { v, b -> DScatterGraph(v, b) },
        "counter clock" to Entry(1) { v, b -> DCounterClockGraph(v, b) },
    )

    private var defaultGraphConfigList = JSONArray()
    private var marketGraphList: Array<String> = arrayOf()
    private var financeGraphList: Array<String> = arrayOf()

    /**
     * The graph of _graphName, or null for an unknown name. Market and finance graph names come from
     * their lists. Its type is the name's (overlays are indicators, type 2; special charts type 1); whether it
     * serves _graphType, the type asked for, is the caller's check (DBlock.addGraph).
     */
    fun create(_chartView: DMTSChartView, _block: DBlock, _graphName: String, _graphType: Int): DGraph? {
        val name = _graphName.lowercase()
        val graph: DGraph
        val graphType: Int
        when {
            isFinanceGraph(_graphName) -> {
                graph = if (name.contains("band")) DFinanceBandGraph(_chartView, _block) else DFinanceGraph(_chartView, _block)
                graph.config.financeIndex = getFinanceIndex(_graphName)
                graphType = DGraph.GraphType.INDICATOR
            }
            marketGraphList.any { it.equals(_graphName, true) } -> {
                graph = DMarketGraph(_chartView, _block)
                graph.config.extIndex = getExtIndex(_graphName)
                graphType = DGraph.GraphType.INDICATOR
            }
            else -> {
                val entry = graphMap[name] ?: return null
                graph = entry.make(_chartView, _block)
                graphType = entry.graphType
                // The calculator's record of the same name names the graph's variables and gives their default values,
                // which its config may replace.
                _chartView.calculator.getIndicator(_graphName)?.let { graph.variableNames = it.varName; graph.config.variableValues = it.varValue.copyOf() }
            }
        }
        // The name is also the graph's title, which keys its series (DGraph.getDataNamePrefix) as a calculator graph's does.
        graph.title = _graphName
        graph.config.graphName = _graphName
        graph.config.graphType = graphType
        return applyDefaultGraphConfigFromDictionary(graph, _graphName, graphType)
    }

    /** Sets the config fields that the defaults list gives for this name (and type, when the entry has one). */
    fun applyDefaultGraphConfigFromDictionary(_graph: DGraph, _graphName: String, _graphType: Int): DGraph {
        for (i in 0 until defaultGraphConfigList.length()) {
            val obj = defaultGraphConfigList.optJSONObject(i) ?: continue
            if (!obj.optString("graphName").equals(_graphName, true)) continue
            if (obj.has("graphType") && obj.optInt("graphType") != _graphType) continue
            DChartUtil.setJSONObject(_graph.config, obj)
        }
        return _graph
    }

    /** A JSON array of graph configs, each naming its graph in "graphName"; bad JSON keeps the list as it was. */
    fun setDefaultGraphConfigList(_jsonString: String) {
        try {
            defaultGraphConfigList = JSONArray(_jsonString)
        } catch (e: Exception) {
            if (DChartUtil.isDebug) println("DGraphFactory.setDefaultGraphConfigList: ${e.message}")
        }
    }

    fun setMarketGraphList(_marketGraphList: Array<String>) {
        marketGraphList = _marketGraphList
    }

    fun setFinanceGraphList(_financeGraphList: Array<String>) {
        financeGraphList = _financeGraphList
    }

    fun isFinanceGraph(_graphName: String): Boolean = financeGraphList.any { it.equals(_graphName, true) }

    /** The market data key of a market graph: its place in the market graph list ("0" when absent). */
    fun getExtIndex(_graphName: String): String = marketGraphList.indexOfFirst { it.equals(_graphName, true) }.coerceAtLeast(0).toString()

    fun getFinanceIndex(_graphName: String): String = financeGraphList.indexOfFirst { it.equals(_graphName, true) }.coerceAtLeast(0).toString()
}
