package com.obvatro.heromts.chart

import android.content.Context
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.widget.RelativeLayout
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.calculator.DCalc
import com.obvatro.heromts.chart.data.DChartDataManager
import com.obvatro.heromts.chart.data.packet.DChartPacketData
import com.obvatro.heromts.chart.graph.DGraph
import com.obvatro.heromts.chart.graph.DGraphFactory
import com.obvatro.heromts.chart.graph.type.chart.DCandleGraph
import com.obvatro.heromts.chart.graph.type.chart.DCandleNetGraph
import com.obvatro.heromts.chart.graph.type.chart.DZigzagGraph
import com.obvatro.heromts.chart.graph.type.market.DFinanceGraph
import com.obvatro.heromts.chart.graph.type.market.DMarketGraph
import com.obvatro.heromts.chart.graph.type.overlay.DIchimokuCloudGraph
import com.obvatro.heromts.chart.util.DChartUtil
import kotlin.math.max

class DMTSChartView(context: Context) : RelativeLayout(context) {

    private var blockPagerIndex = 0
    private var chartInnerView: DChartInnerView? = null
    private var chartListener: OnMTSChartListener? = null
    private lateinit var config: DMTSChartConfig
    private lateinit var calculator: DMTSCalculator
    private lateinit var dataManager: DChartDataManager
    private var dataRequestTimeoutInterval = 0L
    private lateinit var blocks: ArrayList<DBlock>
    private lateinit var periodType: PeriodType
    private var periodVal = 0
    private lateinit var codeDataMap: HashMap<String, CodeData>
    private lateinit var codeCalcMap: HashMap<String, DCalc>
    private var dataCount = 0
    private var drawDataCount = 0
    private var drawDataIndex = 0
    private var isShownIntradayGraph = false
    private var isShownSpecialChart = false
    private var maxLeadingSpanGraph: DGraph? = null
    private var leadingSpanCount = 0
    private lateinit var requestedDataMap: HashMap<String, Long>
    private lateinit var receivedDataMap: HashMap<String, Long>
    private var sentDrawDataCount = 0
    private var specialChartDataCount = 0

    private fun makeData() {
        // 데이터 준비
        for (code in codeCalcMap.keys) {
            codeCalcMap[code]?.let { calc ->
                calc.d.v = getDataArrayList(code, 10, false)
                calc.o.v = getDataArrayList(code, 1, false)
                calc.h.v = getDataArrayList(code, 2, false)
                calc.l.v = getDataArrayList(code, 3, false)
                calc.c.v = getDataArrayList(code, 0, false)
                calc.v.v =
                    getDataArrayList(code, 6, false)
                calc.amount.v =
                    getDataArrayList(code, 7, false)
            }
        }

        // 그래프 데이터들 생성하기
        for (block in shownBlocks) {
            block.makeData()
        }

        // 가상선 간격 계산하기
        updateLeadingSpan()
    }

    private fun updateGraphData() {
        for (block in shownBlocks) {
            for (graph in block.graphs) {

                // 캔들 그래프 데이터 생성
                if (graph is DCandleGraph) {
                    // Plain candle graphs are skipped here. Only the net and zigzag variants
                    // derive their own data.
                    if (graph is DCandleNetGraph || graph is DZigzagGraph) {
                        graph.makeData()
                    }
                    continue
                }
                // 마켓 그래프 데이터 생성
                else if (graph is DMarketGraph) {
                    val list = getMarketData(dataCode, graph.config.extIndex)
                    if (list == null || list.size == 0) {
                        // A missing market series is requested, but makeData still runs on what is
                        // present so the graph stays in step with the chart.
                        sendRequestMarketData(graph.config.graphName)
                    }
                    graph.makeData()
                    continue
                }
                // 자금흐름 그래프 데이터 생성
                else if (graph is DFinanceGraph) {
                    val list = graph.getIndicatorData(0)
                    if (list == null || list.size == 0) {
                        sendRequestFinanceData(graph.config.graphName)
                    }
                    graph.makeData()
                    continue
                }
                // 구름대 그래프 데이터 생성
                else if (graph is DIchimokuCloudGraph) {
                    graph.makeData()
                    continue
                }
                // 그 외 그래프는 데이터가 부족할 경우에만 생성
                else {
                    val list = graph.getIndicatorData(0)
                    // Other indicators are rebuilt only when their output is missing or shorter
                    // than the data count, so repeated updates skip ones that are already
                    // complete.
                    if (list == null || list.size == 0 || list.size < dataCount) {
                        graph.makeData()
                    }
                }
            }
        }

        // 가상선 간격 계산하기
        updateLeadingSpan()
    }

    private fun updateLeadingSpan() {
        // 가상선 간격 계산하기
        val prevLeadingSpanCount = leadingSpanCount
        leadingSpanCount = 0
        if (config.showLeadingSpan) {
            for (block in blocks) {
                for (graph in block.graphs) {
                    if ((graph is DIchimokuCloudGraph && graph.config.ichimokuLeadingSpanVisible) ||
                        (graph !is DIchimokuCloudGraph && graph.isCalcGraph()) ||
                        DGraphFactory.isFinanceGraph(graph.config.graphName)
                    ) {
                        graph.updateLeadingSpan()
                        for (draw in graph.draws) {
                            // Strictly greater keeps the first graph found when several share the
                            // largest span.
                            if (leadingSpanCount < draw.leadingSpanCount) {
                                leadingSpanCount = draw.leadingSpanCount
                                maxLeadingSpanGraph = graph
                            }
                        }
                    }
                }
            }
            // Content size and scroll are reset only when the span changes. A view already at the
            // end is moved to stay at the end.
            if (prevLeadingSpanCount != leadingSpanCount) {
                if (isScrollEnd()) {
                    updateDrawDataIndexToEnd()
                }
                chartInnerView?.let { view ->
                    view.resetContentSize(true)
                    view.postInvalidate()
                }
            }
        }
    }

    /**
     * 데이터 요청 이벤트 Invoke
     */
    fun sendRequestData(isInit: Boolean) {
        // 틱 주기에서 데이터 수가 최대치에 도달한 경우에는 요청하지 않음
        if (!(periodType == PeriodType.PERIOD_TICK && DChartUtil.dataCountLimit <= dataCount)) {
            // 모든 코드로 데이터 요청
            for (code in codeDataMap.keys) {
                val data = codeDataMap[code] ?: continue
                // 초기가 아닐 경우 마지막 패킷기 종료패킷이면 요청하지 않음
                val lastData = data.isLastData()
                // After the initial request, a code whose last packet was marked final is not
                // requested again.
                if (!isInit && lastData) continue
                // 요청하고자 하는 데이터 정보 조회
                val dataRequestKey = dataManager.getChartDataRequestKey(code, periodType, periodVal)
                if (dataRequestKey.isEmpty()) continue
                // 이미 요청한 데이터일 경우 종료
                if (requestedDataMap.keys.contains(dataRequestKey)) return
                // 데이터 요청
                val data2 = mapOf(
                    "init" to if (isInit) "1" else "0",
                    "code" to code,
                    "periodType" to periodType.value.toString(),
                    "periodValue" to "$periodVal",
                    "requestDataKey" to dataRequestKey
                )
                chartListener?.onRequestData(data2)
                // 중복체크를 위한 요청 정보 저장
                requestedDataMap[dataRequestKey] = System.currentTimeMillis()
            }
            // 요청 제한시간 후 Handler postDelayed로 UI Thread를 호출하여 만료된 요청 정보를 정리하도록 함
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    refreshRequestedDataMap()
                },
                dataRequestTimeoutInterval
            )
        }
    }

    /**
     * 요청시간이 지난 항목을 삭제함
     */
    private fun refreshRequestedDataMap() {
        // 요청 제한시간이 지난 항목 삭제
        val currentTimeMillis = System.currentTimeMillis()
        // Map.filter builds a LinkedHashMap, which is a HashMap, so the cast holds. An entry
        // survives only while its age is under the timeout: with a timeout of 3000 ms, a request
        // made 3000 ms ago is dropped.
        requestedDataMap =
            requestedDataMap.filter { (currentTimeMillis - it.value) < dataRequestTimeoutInterval } as HashMap<String, Long>
    }

    /**
     * 현재 요청된 데이터가 있는지 체크
     */
    fun isChartDataRequested(): Boolean {
        for (key in requestedDataMap.keys) {
            val value = requestedDataMap[key]
            if (value != null) {
                // This is the time left on a request. With a timeout of 3000 ms and an entry 2500
                // ms old, 500 remains and the request still counts as pending.
                if (dataRequestTimeoutInterval - (System.currentTimeMillis() - value) > 0) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * 마켓데이터 요청 이벤트 Invoke
     */
    fun sendRequestMarketData(_graphName: String) {
        val data = mapOf(
            "graphName" to _graphName,
            "extIndex" to DGraphFactory.getExtIndex(_graphName)
        )
        // 차트 데이터가 있을 경우에만 전송하기
        if (dataManager.maxDataCount > 0) {
            chartListener?.onRequestMarketData(data)
        }
    }

    /**
     * 자금흐름 데이터 요청 이벤트 Invoke
     */
    fun sendRequestFinanceData(_graphName: String) {
        val data = mapOf(
            "graphName" to _graphName,
            "financeIndex" to DGraphFactory.getFinanceIndex(_graphName)
        )
        if (dataManager.maxDataCount > 0) {
            chartListener?.onRequestFinanceData(data)
        }
    }

    /**
     * 차트 클릭 이벤트 Invoke
     */
    fun sendChartClickEvent(f: PointF?) {
        val xp: String
        val yp: String
        // A missing touch point is reported as 0.0, 0.0.
        if (f != null) {
            xp = "${f.x}"
            yp = "${f.y}"
        } else {
            xp = "0.0"
            yp = "0.0"
        }
        chartListener?.onChartClicked(
            mapOf(
                "xp" to xp,
                "yp" to yp
            )
        )
    }

    /**
     * 블럭변경에 따른 블럭인디케이터 변경 처리 Invoke
     */
    private fun sendBlockChangedEvent() {
        // The pager shows when blocks other than the first exceed blockPagerCount. With 5 blocks
        // and a count of 3, it shows with 2 pages. A special chart always hides it.
        val isHiddenBlockPagerView = if (blocks.size - 1 > blockPagerCount) {
            "1"
        } else {
            "0"
        }
        val pagerCount =
            if (isHiddenBlockPagerView == "1") {
                blocks.size - blockPagerCount
            } else {
                0
            }
        val data = mapOf(
            "isVisibleBlockPagerView" to (if (!isShownSpecialChart) isHiddenBlockPagerView else "0"),
            "blockPagerCount" to "$pagerCount",
            "blockPagerIndex" to "$blockPagerIndex"
        )

        chartListener?.onBlockChanged(data)
    }

    /**
     * 블럭스왑 이벤트 Invoke
     */
    private fun sendBlockSwappedEvent(_blockIndex1: Int, _blockIndex2: Int) {
        chartListener?.onBlockSwapped(
            mapOf(
                "blockIndex1" to "$_blockIndex1",
                "blockIndex2" to "$_blockIndex2"
            )
        )
    }

    /**
     * 블럭제거 이벤트 Invoke
     */
    private fun sendBlockRemovedEvent(_blockIndex: Int) {
        chartListener?.onBlockRemoved(
            mapOf(
                "blockIndex" to "$_blockIndex"
            )
        )
    }

    fun sendDrawDataCountClickEvent() {
        chartListener?.onDrawDataCountClicked(
            mapOf(
                "drawDataCount" to "$drawDataCount",
                "dataCount" to "$dataCount"
            )
        )
    }

    fun sendDrawDataCountChangedEvent() {
        // The event is sent only when the count differs from the last one sent.
        if (sentDrawDataCount != drawDataCount) {
            chartListener?.onDrawDataCountChanged(
                mapOf(
                    "drawDataCount" to "$drawDataCount",
                    "dataCount" to "$dataCount"
                )
            )
            sentDrawDataCount = drawDataCount
        }
    }

    fun sendTradingHistoryMemoEvent(index: Int) {
        if (index >= 0) {
            val data = dataManager.getExtraData(dataCode, "TradingHistory")
            data?.let {
                // Indexes beyond the stored history are ignored without any event.
                if (index < data.size) {
                    val history = data[index]
                    chartListener?.onTradingHistoryButtonClicked(
                        mapOf(
                            "periodType" to history.text2,
                            "category" to history.text3,
                            "memoID" to history.text4
                        )
                    )
                }
            }
        }
    }

    fun sendGraphTitleTouchEvent(type: Int, blockIndex: Int, graphIndex: Int) {
        chartListener?.onGraphTitleClicked(
            mapOf(
                "type" to "$type",
                "blockIndex" to "$blockIndex",
                "graphIndex" to "$graphIndex"
            )
        )
    }

    /**
     * 데이터 설정하기
     */
    fun setPacketData(_packet: DChartPacketData) {
        val code: String = _packet.code
        val originCode = "${code}_CHART_DATA_ORIGIN"
        var dataArray: ArrayList<DChartDataManager.ChartData>
        if (config.useGapCorrection || config.syncMultiDataDateTime) {
            dataArray =
                dataManager.getChartDataArray(originCode, periodType, periodVal) ?: ArrayList()
        } else {
            dataArray = dataManager.getChartDataArray(code, periodType, periodVal) ?: ArrayList()
        }
        if (_packet.firstData) {
            if (_packet.changeSymbol) {
                val newMap = LinkedHashMap<String, CodeData>()
                for (keys in codeDataMap.entries) {
                    if (keys.key == code) {
                        newMap[keys.key] = keys.value
                    }
                }
                // The new map is a LinkedHashMap, so the cast holds. On a symbol change only the
                // entry for this packet's code is kept, and all calculators and stored data are
                // discarded.
                codeDataMap = newMap as HashMap<String, CodeData>
                codeCalcMap.clear()
                dataManager.clearData()
            }
            // A first packet starts a new series. The dedupe maps are cleared so that requests and
            // receipts for the new series are not rejected as duplicates.
            dataArray = ArrayList()
            requestedDataMap.clear()
            receivedDataMap.clear()
        }

        val receivedDataKey =
            dataManager.getChartDataReceiveKey(code, periodType, periodVal, _packet)
        // A duplicate packet returns before any state is touched, so resending a packet never
        // appends its bars twice.
        if (receivedDataMap.keys.contains(receivedDataKey)) {
            return
        }
        // 중복체크를 위한 수신 정보 저장
        receivedDataMap[receivedDataKey] = System.currentTimeMillis()
        // 새로운 데이터 결합
        val packetDataCount = _packet.dataCount

        // 데이터 변경시 데이터 찾아가기 모드일 경우 데이터를 업데이트 함
        if (chartInnerView != null && chartInnerView!!.zoomingDataIndex > 0) {
            chartInnerView!!.zoomingDataIndex += packetDataCount
        }
        // 데이터 추가 처리
        val dataAddingFunction: ((
            dataArray: ArrayList<DChartDataManager.ChartData>,
            data: DChartDataManager.ChartData
        ) -> Unit)

        if (_packet.isReversed()) {
            // Reversed packets are inserted one at a time at the front. Items 0, 1, 2 of the
            // packet end up as 2, 1, 0 ahead of the existing bars.
            dataAddingFunction = { array, data -> array.add(0, data) }
        } else {
            dataAddingFunction = { array, data -> array.add(data) }
        }
        // A field whose array is shorter than the count, or which fails to parse, keeps its
        // ChartData default. A bad value never aborts the packet.
        for (i in 0 until packetDataCount) {
            val data = DChartDataManager.ChartData()
            if (_packet.dateArray.size > i) {
                _packet.dateArray[i].toIntOrNull()?.let { data.date = it }
            }
            if (_packet.timeArray.size > i) {
                _packet.timeArray[i].toIntOrNull()?.let { data.time = it }
            }
            if (_packet.openArray.size > i) {
                _packet.openArray[i].toDoubleOrNull()?.let { data.openPrice = it }
            }
            if (_packet.highArray.size > i) {
                _packet.highArray[i].toDoubleOrNull()?.let { data.highPrice = it }
            }
            if (_packet.lowArray.size > i) {
                _packet.lowArray[i].toDoubleOrNull()?.let { data.lowPrice = it }
            }
            if (_packet.closeArray.size > i) {
                _packet.closeArray[i].toDoubleOrNull()?.let { data.closePrice = it }
            }
            if (_packet.tradingVolumeArray.size > i) {
                _packet.tradingVolumeArray[i].toDoubleOrNull()?.let { data.volume = it }
            }
            if (_packet.tradingValueArray.size > i) {
                _packet.tradingValueArray[i].toDoubleOrNull()?.let { data.value = it }
            }
            if (_packet.correctedPriceNameArray.size > i) {
                data.correctedPriceName = _packet.correctedPriceNameArray[i]
            }
            if (_packet.correctedPriceRatioArray.size > i) {
                data.correctedPriceRatio = _packet.correctedPriceRatioArray[i]
            }
            if (_packet.textArray.size > i) {
                data.text = _packet.textArray[i]
            }
            dataAddingFunction.invoke(dataArray, data)
        }
        // 코드에 대한 계산 클래스가 없을 경우 생성 (코드당 1개)
        if (codeCalcMap[code] == null) {
            // One calculator per code, created on the first packet for that code and reused
            // afterwards.
            codeCalcMap[code] = DCalc().apply {
                calculator = this@DMTSChartView.calculator
            }
        }
        codeDataMap[code]?.let { data ->
            data.firstData = _packet.firstData
            data.lastData = _packet.lastData
            data.containTradingVolume = _packet.tradingVolumeArray.size > 0
            data.containTradingValue = _packet.tradingValueArray.size > 0
            if (_packet.firstData) {
                data.tickSeq = _packet.tickCount
            }
        }

        if (config.syncMultiDataDateTime) {
            setChartData(originCode, dataArray)
            dataManager.syncDateTime(periodType, config.syncMultiDataDateTimeOption)
            if (_packet.firstData) {
                // In sync mode the start index comes from the longest synced series. With 500 bars
                // and 100 drawn, it starts at 400. Later packets shift the index only for the main
                // code.
                drawDataIndex = dataManager.maxDataCount - drawDataCount
            } else {
                if (code == dataCode) drawDataIndex += packetDataCount
            }
        } else {
            if (config.useGapCorrection) {
                setChartData(originCode, dataArray)
                // The uncorrected series is stored under the origin key first, so gap correction
                // always starts again from raw data.
                dataArray = applyGapCorrection(dataArray)
            }
            setChartData(code, dataArray)
            if (_packet.firstData) {
                // A first packet points the view at the last drawDataCount bars: 300 bars with 100
                // drawn gives 200. Later packets add their count so the same bars stay on screen.
                drawDataIndex = dataArray.size - drawDataCount
            } else {
                drawDataIndex += packetDataCount
            }
        }
        // 데이터 개수 변경
        updateDataCount()
        // 데이터 생성
        makeData()
        // 처음 데이터일 경우 drawDataIndex에 가상선 개수만큼 더함
        if (leadingSpanCount > 0 && _packet.firstData) drawDataIndex += leadingSpanCount
        // 국내 지수블럭에 대한 계산
        updateDomesticIndexAreaGraph()
        // 해외 지수블럭에 대한 계산
        updateGlobalIndexAreaGraph()
        // 일중 통계에 대한 계산
        updateIntradayGraph()
        // 차트 이너뷰에 대한 조정

        chartInnerView?.let { view ->
            if (!isShownIntradayGraph) {
                if (config.useMaxDrawDataCount) {
                    // With this option all data is shown from index 0.
                    drawDataIndex = 0
                    view.setChartZoomScale(dataCount)
                } else {
                    if (config.limitZoomOutToDataCount && dataCount < drawDataCount && dataCount != 0) {
                        view.setChartZoomScale(dataCount)
                    }
                    if (isShownSpecialChart) {
                        drawDataIndex = 0
                        view.setChartZoomScale(specialChartDataCount)
                    } else {
                        if (_packet.firstData) {
                            // A first packet smaller than the current zoom shrinks the zoom to the
                            // packet size. Otherwise the saved draw count is loaded.
                            if (drawDataCount > packetDataCount) {
                                view.setChartZoomScale(packetDataCount)
                            } else {
                                loadDrawDataCount(packetDataCount)
                            }
                        }
                        // A zoom that is still zero or negative falls back to the data count, no
                        // lower than the configured minimum, or else to the default count.
                        if (drawDataCount <= 0 && dataCount != 0) {
                            if (config.limitZoomOutToDataCount) {
                                view.setChartZoomScale(max(dataCount, config.minDrawDataCount))
                            } else {
                                view.setChartZoomScale(config.defaultDrawDataCount)
                            }
                        }
                    }
                }
            }
            if (_packet.firstData) {
                // Every first packet ends scrolled to the newest bar, whatever zoom branch ran
                // above.
                updateDrawDataIndexToEnd()
            }
            view.resetContentSize(true)
        }
        // 셀렉팅 및 드로윙 실시
        updateSelectRangeTool()

        requestDrawChart()
    }
}
