package com.obvatro.heromts.chart

import android.graphics.RectF
import android.widget.RelativeLayout
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.data.DChartDataManager
import com.obvatro.heromts.chart.graph.DGraph
import com.obvatro.heromts.chart.graph.type.market.DFinanceBandGraph
import com.obvatro.heromts.chart.graph.type.market.DFinanceGraph
import com.obvatro.heromts.chart.util.DChartUtil
import org.json.JSONException
import org.json.JSONObject

class DMTSChartView : RelativeLayout {
    /** Data 가공 모듈 */
    private lateinit var calculator: DMTSCalculator

    /** Graph 들 */
    private var blocks = ArrayList<DBlock>()

    /** 데이터 주기 */
    private lateinit var periodType: PeriodType
    /** 데이터 주기 값 */
    private var periodVal = 0

    /** 데이터 매니저 */
    private lateinit var dataManager : DChartDataManager

    /** 변경 시 차트 정보 초기화 필요 여부 */
    private var needsUpdateRowData = false

    /** 종목 코드 맵, String key 값은 코드로 변경하면 되고, value 에는 종목에 대한 부가 정보들이 있다. */
    private var codeDataMap = HashMap<String, CodeData>()

    /** 변경 전 차트 그래프의 blockIndex, graphIndex 를 Pair 형태로 반환 */
    @Throws(JSONException::class)
    fun setChartType(_graphName: String): Pair<Int, Int> {
        // Indexes are read before the chart graph is swapped, so the returned pair is the location
        // the chart graph had before the change.
        val chartBlockIndex = getChartBlockIndex()
        val chartGraphIndex = getChartGraphIndex()
        // Without a chart block nothing is changed or redrawn, and the two indexes are returned as
        // read.
        val aBlock = getChartBlock() ?: return Pair(chartBlockIndex, chartGraphIndex)

        aBlock.setChartGraph(_graphName, getDataCode())

        updateSpecialChartSettings()
        updateBlockRect()
        makeData()
        redraw()

        return Pair(chartBlockIndex, chartGraphIndex)
    }

    /** blockIndex, graphIndex 를 Pair 형태로 반환 */
    @Throws(JSONException::class)
    fun addGraph(_jsonString: String): Pair<Int, Int> {
        // Both indexes stay -1 when nothing is attached, e.g. an unknown name, a rejected type or
        // a missing indicator; the caller gets (-1, -1) but the chart is still relaid out and
        // redrawn.
        var graphIndexInBlock = -1  // 블럭 내부의 그래프 DataIndex, Normal 인 경우는 0 일 수 밖에 없음
        var blockIndex = -1        // 그래프 추가로 인해 추가된 블럭 Index 값

        val graphInfo = JSONObject(_jsonString)
        // Without a chart block this returns (-1, -1) before any block is created or anything is
        // redrawn.
        val chartBlock = getChartBlock() ?: return Pair(blockIndex, graphIndexInBlock)

        // 추가할 그래프 쪽으로 rightYAxis 설정을 변경한다
        val newBlock = DBlock(this, RectF())
        newBlock.rightYAxis?.config?.visibleCurrentPriceBox = true

        val graphName = graphInfo.optString("graphName")
        // A missing or non-numeric graphType becomes 0, which passes the type check below.
        val graphType = graphInfo.optString("graphType").toIntOrNull() ?: 0
        var dataCode = graphInfo.optString("dataCode")
        // optString gives "" for a missing key, so an absent dataCode falls back to the current
        // data code.
        if (dataCode == "") {
            dataCode = getDataCode()
        }

        // 그래프 추가, 그래프를 추가한 블럭 번호 (lastBlock + 1) 가 생성도니다.
        val addGraph = newBlock.addGraph(graphName, graphType, dataCode)
        if (addGraph != null) {
            DChartUtil.setJSONObject(addGraph.config, graphInfo)
            // A found graph is attached only when the requested type is 0 or 1 or equals its
            // configured type; otherwise nothing is added.
            if (graphType == 0 || graphType == 1 || graphType == addGraph.config.graphType) {
                when (addGraph.config.vertUnitCalcType) {
                    3 -> {            // 다른 그래프와 X축, Y축 연동, currentBlock 에 추가해줘야 한다.
                        addGraph.setBlock(chartBlock)
                        addGraph.build()
                        chartBlock.getGraphs().add(addGraph)
                        blockIndex = getChartBlockIndex()
                        graphIndexInBlock = chartBlock.getGraphs().size - 1
                    }
                    else -> {
                        addGraph.build()                    // NORMAL
                        blocks.add(newBlock)
                        blockIndex = blocks.size - 1
                        graphIndexInBlock = 0
                    }
                }
            }
        } else {
            when (graphType) {
                2 -> {
                    when (val calculator = calculator.getIndicator(graphName)) {
                        null -> {
                        }
                        else -> {
                            // An indicator whose getMinMaxY() is 3 shares the chart block's axes;
                            // any other value gets its own block.
                            when (calculator.getMinMaxY().toInt()) {
                                3 -> {            // 다른 그래프와 X축, Y축 연동, currentBlock 에 추가해줘야 한다.
                                    val addIndicator = chartBlock.addCalcIndicator(calculator, dataCode)
                                    DChartUtil.setJSONObject(addIndicator.config, graphInfo)
                                    addIndicator.build()

                                    blockIndex = getChartBlockIndex()
                                    graphIndexInBlock = chartBlock.getGraphs().size - 1
                                }
                                else -> {                                            // NORMAL
                                    val addIndicator = newBlock.addCalcIndicator(calculator, dataCode)
                                    DChartUtil.setJSONObject(addIndicator.config, graphInfo)
                                    addIndicator.build()

                                    blocks.add(newBlock)
                                    blockIndex = blocks.size - 1
                                    graphIndexInBlock = 0
                                }
                            }
                        }
                    }
                }
                3 -> {
                    when (val calculator = calculator.getSearch(graphName)) {
                        null -> {
                        }
                        else -> {
                            val addSearch = chartBlock.addCalcIndicator(calculator, dataCode)
                            DChartUtil.setJSONObject(addSearch.config, graphInfo)
                            // The type is forced after the JSON is applied, so graphInfo cannot
                            // change it.
                            addSearch.config.graphType = 3
                            addSearch.build()

                            blockIndex = getChartBlockIndex()
                            graphIndexInBlock = chartBlock.getGraphs().size - 1
                        }
                    }
                }
                4 -> {
                    when (val calculator = calculator.getBullBear(graphName)) {
                        null -> {
                        }
                        else -> {
                            val addBullBear = chartBlock.addCalcIndicator(calculator, dataCode)
                            DChartUtil.setJSONObject(addBullBear.config, graphInfo)
                            // The type is forced after the JSON is applied, so graphInfo cannot
                            // change it.
                            addBullBear.config.graphType = 4
                            addBullBear.build()

                            blockIndex = getChartBlockIndex()
                            graphIndexInBlock = chartBlock.getGraphs().size - 1
                        }
                    }
                }
            }
        }

        updateBlockRect()
        makeData()
        redraw()

        return Pair(blockIndex, graphIndexInBlock)
    }

    /** 새로운 그래프를 추가한다
     * @param _graphName 그래프 이름
     * @param _graphType 그래프 타입*/
    @Throws(JSONException::class)
    fun addGraph(_graphName: String, _graphType: String) : Pair<Int, Int> {
        var graphIndexInBlock = 0      // 블럭 내부의 그래프 DataIndex, Normal 인 경우는 0
        var blockIndex = -1        // 그래프 추가로 인해 추가된 블럭 Index 값

        val dataSource = getDataCode()
        // Without a chart block this returns (-1, -1) before anything is built or redrawn.
        val chartBlock = getChartBlock() ?: return Pair(blockIndex, -1)

        val newBlock = DBlock(this, RectF())
        val addOldGraph: DGraph? = newBlock.addGraph(_graphName, _graphType.toIntOrNull() ?: 0, dataSource)
        if (addOldGraph != null) {
            when (addOldGraph.config.vertUnitCalcType) {
                3 -> {             // 다른 그래프와 X축, Y축 연동
                    addOldGraph.build()

                    blockIndex = getChartBlockIndex()
                    graphIndexInBlock = chartBlock.getGraphs().size - 1
                }
                else -> {                                            // NORMAL
                    addOldGraph.build()
                    blocks.add(newBlock)
                    // The layout is only recomputed when a block is added; a graph that shares the
                    // chart block does not change block rects.
                    updateBlockRect()

                    blockIndex = blocks.size - 1
                }
            }
        } else {
            when (_graphType.toInt()) {
                2 -> {
                    when (val calculator = calculator.getIndicator(_graphName)) {
                        null -> {
                            // -1 marks that no graph was added; blockIndex stays -1 as well.
                            graphIndexInBlock = -1
                        }
                        else -> {
                            when (calculator.getMinMaxY().toInt()) {
                                3 -> {            // 다른 그래프와 X축, Y축 연동
                                    chartBlock.addCalcIndicator(calculator, dataSource).build()

                                    blockIndex = getChartBlockIndex()
                                    graphIndexInBlock = chartBlock.getGraphs().size - 1
                                }
                                else  -> {                                // NORMAL
                                    newBlock.addCalcIndicator(calculator, dataSource).build()
                                    blocks.add(newBlock)
                                    updateBlockRect()

                                    blockIndex = blocks.size - 1
                                    graphIndexInBlock = 0
                                }
                            }
                        }
                    }
                }
                3 -> {
                    when (val calculator = calculator.getSearch(_graphName)) {
                        null -> {
                            graphIndexInBlock = -1
                        }
                        else -> {
                            val addSearch = chartBlock.addCalcIndicator(calculator, dataSource)
                            addSearch.config.graphType = 3
                            addSearch.build()

                            blockIndex = getChartBlockIndex()
                            graphIndexInBlock = chartBlock.getGraphs().size - 1
                        }
                    }
                }
                4 -> {
                    when (val calculator = calculator.getBullBear(_graphName)) {
                        null -> {
                            graphIndexInBlock = -1
                        }
                        else -> {
                            val addBullBear = chartBlock.addCalcIndicator(calculator, dataSource)
                            addBullBear.config.graphType = 4
                            addBullBear.build()

                            blockIndex = getChartBlockIndex()
                            graphIndexInBlock = chartBlock.getGraphs().size - 1
                        }
                    }
                }
                else -> {
                    graphIndexInBlock = -1
                }
            }
        }

        makeData()
        redraw()

        return Pair(blockIndex, graphIndexInBlock)
    }

    fun removeGraphAt(blockIndex: Int, graphIndex: Int) {
        // A negative index, as returned when a name is not found, returns before any relayout,
        // redraw or event.
        if (blockIndex < 0 || graphIndex < 0) {
            return
        }

        // An out-of-range blockIndex removes nothing but still relays out, redraws and sends the
        // changed event.
        if (blocks.size > blockIndex) {
            val aBlock = blocks[blockIndex]
            aBlock.removeGraph(graphIndex)
            // Removing an emptied block shifts every later block index down by one, so stored
            // indexes past it go stale.
            if (aBlock.getGraphs().isEmpty()) {
                // 블럭 내에 그래프가 하나도 없다면 블럭 자체를 삭제한다.
                blocks.removeAt(blockIndex)
                // The removed event is sent before the layout update and before the changed event.
                sendBlockRemovedEvent(blockIndex)
            }
        }

        updateBlockRect()
        makeData()
        redraw()

        sendBlockChangedEvent()
    }

    /** 그래프 이름 해당하는 첫번째 그래프 삭제 */
    fun removeGraphByName(_graphName: String) {
        // 모든 그래프 삭제 시 블럭을 제거해야함
        val graphLocation: Pair<Int, Int> = getFirstGraphLocation(_graphName)
        removeGraphAt(graphLocation.first, graphLocation.second)
    }

    /** 이름에 해당하는 첫번째 그래프의 위치를 반환 */
    private fun getFirstGraphLocation(graphName: String): Pair<Int, Int> {
        var firstBlockIndex = -1
        var firstGraphIndex = -1
        for (i in 0 until blocks.size) {
            val aBlock: DBlock = blocks[i]
            for (j in 0 until aBlock.getGraphs().size) {
                val aGraph = aBlock.getGraphs()[j]
                // Matching ignores case, and blocks are searched in order, then graphs within a
                // block.
                if (aGraph.config.graphName.equals(graphName, ignoreCase = true)) {
                    firstBlockIndex = i
                    firstGraphIndex = j

                    return Pair(firstBlockIndex, firstGraphIndex)
                }
            }
        }

        return Pair(firstBlockIndex, firstGraphIndex)
    }

    fun getFirstGraph(): DGraph? {
        val firstBlock = getFirstBlock() ?: return null
        if (firstBlock.getGraphs().size == 0) {
            return null
        }

        return firstBlock.getFirstGraph()
    }

    /** DFinanceGraph or DFinanceBandGraph (Ichimoku) 검색 */
    fun getFirstFinanceGraph() : DFinanceGraph? {
        for (block in blocks) {
            for (graph in block.getGraphs()) {
                // The search stops at the first finance or band graph; a band graph found first
                // yields null even if a DFinanceGraph follows.
                val isTargetGraph = (graph is DFinanceGraph || graph is DFinanceBandGraph)

                if (!isTargetGraph) {
                    continue
                }

                return if (graph is DFinanceGraph) {
                    graph
                } else {
                    null
                }
            }
        }

        return null
    }

    /** 전체 그래프의 최대, 최소값과 세로 단위를 초기화한다. */
    private fun refreshGraphs() {
        for (aBlock in blocks)  {
            for (aGraph in aBlock.getGraphs())
            {
                // 계산 초기화
                aGraph.maxValue = Double.NEGATIVE_INFINITY
                aGraph.minValue = Double.POSITIVE_INFINITY
                aGraph.setVertUnit(0.0)
            }
        }
    }

    fun getChartData(_dataCode: String): ArrayList<DChartDataManager.ChartData>? {
        // Chart data is keyed by the current period type and value, so after a period change this
        // reads another set.
        return dataManager.getChartDataArray(_dataCode,  periodType, periodVal)
    }

    fun setChartData(_dataCode: String, _chartDataArray : ArrayList<DChartDataManager.ChartData>)  {
        dataManager.setChartDataArray(_dataCode, periodType, periodVal, _chartDataArray)
        // Marks the chart info for reset because the underlying data changed.
        needsUpdateRowData = true
    }

    /** 지표 데이터 반환   */
    fun getIndicatorData(_dataCode: String, _dataName: String): ArrayList<Double>? {
        return dataManager.getIndicatorData(_dataCode, _dataName, periodType, periodVal)
    }

    /** 지표 데이터 설정 */
    fun setIndicatorData(_dataCode: String, _dataName: String, _dataList: ArrayList<Double>) {
        dataManager.setIndicatorData(_dataCode, _dataName, periodType, periodVal, _dataList)
        needsUpdateRowData = true
    }

    fun getMarketData(_dataCode: String, _marketDataKey: String) : ArrayList<DChartDataManager.MarketData>? {
        return dataManager.getMarketData(_dataCode, _marketDataKey, periodType, periodVal)
    }

    fun clearMarketData(_dataCode: String, _marketDataKey: String) {
        dataManager.clearMarketData(_dataCode, _marketDataKey, periodType, periodVal)
        needsUpdateRowData = true
    }

    fun clearFinanceData(_dataCode: String, _financeIndex: String) {
        dataManager.clearFinanceData(_dataCode, _financeIndex)
        needsUpdateRowData = true
    }
    fun clearGraphData(_dataCode: String, _dataNamePrefix: String) {
        dataManager.clearGraphData(_dataCode, _dataNamePrefix)
        needsUpdateRowData = true
    }

    fun getTitle(_code: String) : String {
        // An unknown code gives an empty string, as in the getters below.
        return codeDataMap[_code]?.title ?: ""
    }

    fun getNumStepType(_code: String) : String {
        return codeDataMap[_code]?.numStepType ?: ""
    }

    fun getDecimalPoint(_code: String) : Int {
        // A missing code or a non-numeric dotCount gives 0 decimal places.
        return codeDataMap[_code]?.dotCount?.toIntOrNull() ?: 0
    }

    fun getPrefix(_code: String) : String {
        return codeDataMap[_code]?.prefix ?: ""
    }

    fun getSuffix(_code: String) : String {
        return codeDataMap[_code]?.suffix ?: ""
    }

    /** DataType 에 해당하는 데이터 Array 반환 */
    fun getDataArrayList(_dataCode: String, type: Int, reverse: Boolean): ArrayList<Double> {
        // The cached list is returned as is when not reversed, so changes to it reach the cache;
        // reversing makes a copy.
        val cachedArray = dataManager.getCachedChartDataArray(_dataCode, periodType, periodVal, type)
        if (cachedArray != null) {
            return if (reverse) ArrayList(cachedArray.reversed()) else cachedArray
        }

        // A freshly built list is not stored in the cache here, and an unknown type gives an empty
        // list.
        var newDataList = ArrayList<Double>()
        val dataList = getChartData(_dataCode) ?: return newDataList

        when (type) {
            0 ->
                newDataList = ArrayList(dataList.map { it.closePrice })
            1 ->
                newDataList = ArrayList(dataList.map { it.openPrice })
            2 ->
                newDataList = ArrayList(dataList.map { it.highPrice })
            3 ->
                newDataList = ArrayList(dataList.map { it.lowPrice })
            4 ->
                newDataList = ArrayList(dataList.map {(it.lowPrice + it.highPrice) / 2 })
            5 ->
                newDataList = ArrayList(dataList.map { (it.highPrice + it.lowPrice + it.closePrice) / 3 })
            6 ->
                newDataList = ArrayList(dataList.map { it.volume })
            7 ->
                newDataList = ArrayList(dataList.map { it.value })
            8 ->
                newDataList = ArrayList(dataList.map { it.date.toDouble() })
            9 ->
                newDataList = ArrayList(dataList.map { it.time.toDouble() })
            10 ->
                newDataList = ArrayList(dataList.map { it.date * 1000000.0 + it.time.toDouble() })
            11 ->
                newDataList = ArrayList(dataList.map { it.date * 1000000.0 })
        }

        // Reversing always returns a new list, so the source order is unaffected.
        return if (reverse) ArrayList(newDataList.reversed()) else newDataList
    }
}
