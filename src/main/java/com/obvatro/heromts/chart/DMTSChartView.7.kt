package com.obvatro.heromts.chart

import android.widget.RelativeLayout
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.calculator.DCalc
import com.obvatro.heromts.chart.data.DChartDataManager
import com.obvatro.heromts.chart.data.packet.DChartExtraPacketData
import com.obvatro.heromts.chart.data.packet.DChartFinancePacketData
import com.obvatro.heromts.chart.data.packet.DChartMarketPacketData
import com.obvatro.heromts.chart.data.packet.DChartRealPacketData
import com.obvatro.heromts.chart.drawingTool.type.DSelectRangeTool
import com.obvatro.heromts.chart.graph.DGraph
import com.obvatro.heromts.chart.graph.type.extra.DDomesticIndexAreaGraph
import com.obvatro.heromts.chart.graph.type.extra.DGlobalIndexAreaGraph
import com.obvatro.heromts.chart.graph.type.extra.DIntradayGraph
import com.obvatro.heromts.chart.util.DChartUtil
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.reflect.KFunction1

// This file shows one section of the DMTSChartView class. This section stores incoming market,
// finance and extra packet data, clears and redraws the chart, and refreshes the index graphs,
// the select-range tool and the content width. The members it uses from other sections are:
//   val isScrollEnd: Boolean
//   val dataCode: String
//   fun refreshGraphs()
//   fun getChartData(_dataCode: String): ArrayList<DChartDataManager.ChartData>?
//   fun makeData()
//   fun getAddingChartData(index: Int, subIndex: Int, data: DChartRealPacketData): DChartDataManager.ChartData?
//   fun setDrawDataCountConfig(count: Int)
//   fun changeSymbol(_symbol: String)
//   fun sendDrawingToolViewPoint(point: android.graphics.PointF?, _touchState: String)
//   internal fun requestDrawChart()
//   class CodeData
//   class CodePriceData
//   enum class PeriodType
class DMTSChartView : RelativeLayout {
    lateinit var config: DMTSChartConfig
    lateinit var subConfig: DMTSChartSubConfig

    lateinit var scrollView: DChartScrollView
    var chartInnerView: DChartInnerView? = null
    lateinit var blocks: ArrayList<DBlock>

    lateinit var periodType: PeriodType
    var periodVal: Int = 0

    var barSpace = 0.0          // 바 간격
    var dataCount: Int = 0      // 로딩된 데이터 개수
    var drawDataCount = 0       // 그리는 데이터 개수
    var drawDataIndex = 0       // 그리는 데이터의 시작인덱스
    var leadingSpanCount = 0    // 선행스팬의 추가 개수
    var lastDrawDataCount = 0
    var sentDrawDataCount = 0

    var domesticIndexAreaGraph: DDomesticIndexAreaGraph? = null     // 국내 지수 차트
    var globalIndexAreaGraph: DGlobalIndexAreaGraph? = null         // 해외 지수 차트
    var intradayGraph: DIntradayGraph? = null                       // 장중시세
    var isShownCandleVolume = false
    var isShownSpecialChart = false
    var isShownSelectRangeTool = false
    var domesticIndexAreaGraphDataCount = 0
    var domesticIndexAreaGraphDrawDataIndex = 0
    var globalIndexAreaGraphDataCount = 0
    var globalIndexAreaGraphDrawDataIndex = 0
    var intradayGraphDataCount = 0
    var intradayGraphDrawDataIndex = 0
    lateinit var selectRangeTool: DSelectRangeTool

    lateinit var dataManager: DChartDataManager
    lateinit var codeDataMap: HashMap<String, CodeData>
    lateinit var codePriceMap: HashMap<String, CodePriceData>
    lateinit var codeCalcMap: HashMap<String, DCalc>
    lateinit var requestedDataMap: HashMap<String, Long>
    lateinit var receivedDataMap: HashMap<String, Long>

    private var needsUpdateRowData = false

    lateinit var getPointXByIndex: KFunction1<Int, Float>

    fun insertChartData(data: ArrayList<DChartDataManager.ChartData>, chartData: DChartDataManager.ChartData) {
        // Prepends, so the new row becomes index 0.
        data.add(0, chartData)
    }

    fun appendChartData(data: ArrayList<DChartDataManager.ChartData>, chartData: DChartDataManager.ChartData ) {
        data.add(chartData);
    }

    fun setMarketPacketData(_packet: DChartMarketPacketData) {
        val code = _packet.code
        val dataKey = _packet.dataKey
        val dataCount = _packet.dateArray.size

        val dataList = ArrayList<DChartDataManager.MarketData>()
        // The date array sets the row count. Shorter arrays leave the remaining rows at their
        // default values.
        for(i in 0 until dataCount) {
            val data = DChartDataManager.MarketData()

            if(_packet.dateArray.size > i) {
                // A date that does not parse after trimming leaves the default date.
                val date = (_packet.dateArray[i] as String).trim().toIntOrNull()
                if(date != null) {
                    data.date = date;
                }
            }
            if(_packet.valueArray.size > i) {
                val value = _packet.valueArray[i] as String
                if(value != "") {
                    data.value = value.toDouble();
                }
            }
            if(_packet.titleArray.size > i) {
                data.title = (_packet.titleArray[i] as String).trim()
            }
            if(_packet.descriptionArray.size > i) {
                data.description = (_packet.descriptionArray[i] as String).trim()
            }

            // Reversed packets are inserted at the front, so the stored list is in the opposite
            // order of the packet.
            if(_packet.isReversed) {
                dataList.add(0, data)
            }
            else {
                dataList.add(data)
            }
        }

        dataManager.setMarketData(code, dataKey, periodType, periodVal, dataList)
        makeData()
        requestDrawChart()
    }

    fun setFinancePacketData(_packet: DChartFinancePacketData) {
        val code = _packet.code
        val financeIndex = _packet.financeIndex
        val dataCount = _packet.dateArray.size

        val dataList = ArrayList<DChartDataManager.FinanceData>()
        for(i in 0 until dataCount) {
            val data = DChartDataManager.FinanceData()

            if(_packet.dateArray.size > i) {
                val date = (_packet.dateArray[i] as String).trim().toIntOrNull()
                if(date != null) {
                    data.date = date;
                }
            }
            if(_packet.valueArray.size > i) {
                val value = _packet.valueArray[i] as String
                if(value != "") {
                    data.value = value.toDouble();
                }
            }
            if(_packet.quarterArray.size > i) {
                data.quarter = _packet.quarterArray[i] as String
            }
            if(_packet.auditCodeArray.size > i) {
                val auditCode = _packet.auditCodeArray[i] as String
                // An empty audit code is skipped. A non-integer audit code throws
                // NumberFormatException.
                if(auditCode != "") {
                    data.auditCode = auditCode.toInt();
                }
            }
            if(_packet.auditTextArray.size > i) {
                data.auditText = _packet.auditTextArray[i] as String
            }

            if(_packet.isReversed) {
                dataList.add(0, data)
            }
            else {
                dataList.add(data)
            }
        }

        dataManager.setFinanceData(code, financeIndex, dataList)
        makeData()
        // Finance data resets the content size with false, while extra data below uses true.
        chartInnerView?.resetContentSize(false)
        requestDrawChart()
    }

    fun setExtraPacketData(_packet: DChartExtraPacketData) {
        val code = _packet.code
        val dataType = _packet.dataType
        // Starts at the largest Int so each listed type can narrow it with min to the shortest
        // array it relies on.
        var dataCount = Integer.MAX_VALUE

        //거래내역
        if(dataType.equals("TradingHistory", ignoreCase = true)) {
            dataCount = min(dataCount, _packet.dateArray.size)
        }
        //가치통계
        else if(dataType.equals("KatchHistory", ignoreCase = true)) {
            dataCount = min(dataCount, _packet.dateArray.size)
            changeSymbol(code);
        }
        //수익률비교
        else if(dataType.equals("StockProfitRateComparison", ignoreCase = true)) {
            // The row count is the shortest of the four value arrays: sizes 30, 28, 30 and 29 give
            // 28.
            dataCount = min(dataCount, _packet.valueArray1.size)
            dataCount = min(dataCount, _packet.valueArray2.size)
            dataCount = min(dataCount, _packet.valueArray3.size)
            dataCount = min(dataCount, _packet.valueArray4.size)
            // Only this type and ExtraData store the row count in the view. Other types leave the
            // earlier value for the zoom scale below.
            this.dataCount = dataCount
            changeSymbol(code);
        }
        //엑스트라 라인
        else if(dataType.equals("ExtraLine", ignoreCase = true)) {
            dataCount = min(dataCount, _packet.valueArray1.size)
        }
        //엑스트라 자료실
        else if(dataType.equals("ExtraData", ignoreCase = true)) {
            dataCount = min(dataCount, _packet.valueArray1.size)
            this.dataCount = dataCount
        }

        val dataList = ArrayList<DChartDataManager.ExtraData>()
        for(i in 0 until dataCount) {
            val data = DChartDataManager.ExtraData()

            if(_packet.dateArray.size > i) {
                val date = (_packet.dateArray[i] as String).trim().toIntOrNull()
                if(date != null) {
                    data.date = date
                }
            }
            if(_packet.timeArray.size > i) {
                val time = (_packet.timeArray[i] as String).toIntOrNull()
                if(time != null) {
                    data.time = time
                }
            }

            if(_packet.valueArray1.size > i) {
                data.value1 = _packet.valueArray1[i] as String
            }
            if(_packet.valueArray2.size > i) {
                data.value2 = _packet.valueArray2[i] as String
            }
            if(_packet.valueArray3.size > i) {
                data.value3 = _packet.valueArray3[i] as String
            }
            if(_packet.valueArray4.size > i) {
                data.value4 = _packet.valueArray4[i] as String
            }
            if(_packet.valueArray5.size > i) {
                data.value5 = _packet.valueArray5[i] as String
            }
            if(_packet.valueArray6.size > i) {
                data.value6 = _packet.valueArray6[i] as String
            }
            if(_packet.valueArray7.size > i) {
                data.value7 = _packet.valueArray7[i] as String
            }
            if(_packet.valueArray8.size > i) {
                data.value8 = _packet.valueArray8[i] as String
            }
            if(_packet.valueArray9.size > i) {
                data.value9 = _packet.valueArray9[i] as String
            }
            if(_packet.valueArray10.size > i) {
                data.value10 = _packet.valueArray10[i] as String
            }

            if(_packet.textArray1.size > i) {
                data.text1 = _packet.textArray1[i] as String
            }
            if(_packet.textArray2.size > i) {
                data.text2 = _packet.textArray2[i] as String
            }
            if(_packet.textArray3.size > i) {
                data.text3 = _packet.textArray3[i] as String
            }
            if(_packet.textArray4.size > i) {
                data.text4 = _packet.textArray4[i] as String
            }
            if(_packet.textArray5.size > i) {
                data.text5 = _packet.textArray5[i] as String
            }

            if(_packet.isReversed) {
                dataList.add(0, data)
            }
            else {
                dataList.add(data)
            }
        }
        dataManager.setExtraData(code, dataType, dataList)
        makeData()

        // makeData runs first, so the zoom scale and content size are based on the rebuilt data.
        if(config.useMaxDrawDataCount) {
            chartInnerView?.setChartZoomScale(this.dataCount)
        }
        chartInnerView?.resetContentSize(true)
        requestDrawChart()
    }

    fun clearGraphDataAt(blockIndex: Int, graphIndex: Int) {
        var graph: DGraph? = null

        // Indices past the end of blocks or graphs are ignored, and nothing is cleared.
        if(blockIndex < blocks.size) {
            var block = blocks[blockIndex]
            if(graphIndex < block.graphs.size) {
                graph = block.graphs[graphIndex]
            }
        }

        if(graph != null) {
            graph.clearGraphData()
        }
    }

    /**
     * Resets every count and window index to zero before clearing the maps and the data manager.
     */
    fun clearData() {
        dataCount = 0
        drawDataCount = 0
        drawDataIndex = 0
        leadingSpanCount = 0
        lastDrawDataCount = 0
        sentDrawDataCount = 0

        codeDataMap.clear()
        codePriceMap.clear()
        codeCalcMap.clear()
        dataManager.clearData()
        // Graphs are refreshed after the data manager is emptied.
        refreshGraphs()
        requestedDataMap.clear()
        receivedDataMap.clear()
        chartInnerView?.customTooltip?.clear()
    }

    fun redraw() {
        // postInvalidate may be called from any thread. The redraw happens on the UI thread.
        chartInnerView?.postInvalidate()
    }

    /**
     * Only minute and tick charts are corrected, and not while a special chart is shown. The list
     * is changed in place and the same list is returned.
     */
    private fun applyGapCorrection(data: ArrayList<DChartDataManager.ChartData>) : ArrayList<DChartDataManager.ChartData> {
        if(!isShownSpecialChart && (periodType == PeriodType.PERIOD_MINUTE || periodType == PeriodType.PERIOD_TICK)) {
            var correctOpenData = 0.0

            // Walks from the last index down to 0 so the offset found at each date change applies
            // to all earlier rows.
            for(i in data.size - 1 downTo 0) {
                val item = data[i]
                val dataDate = item.date
                val dataTime = item.time
                val openPrice = item.openPrice
                val highPrice = item.highPrice
                val lowPrice = item.lowPrice
                val closePrice = item.closePrice
                val volume = item.volume
                val value = item.value

                item.date = dataDate
                item.time = dataTime
                item.openPrice = openPrice + correctOpenData
                item.highPrice = highPrice + correctOpenData
                item.lowPrice = lowPrice + correctOpenData
                item.closePrice = closePrice + correctOpenData
                item.volume = volume
                item.value = value

                // At a date change the gap is taken from the already corrected open price
                if(i - 1 >= 0 && dataDate != data[i - 1].date) {
                    // The offset is the corrected open minus the earlier row's raw close. That raw
                    // close is shifted by this offset on the next step, so each day's last close
                    // meets the next day's first open. Example: day 2 opens at 105, day 1 closes
                    // at 100, offset 5, so day 1's last close becomes 105. Offsets add up toward
                    // older dates.
                    correctOpenData = item.openPrice - data[i - 1].closePrice
                }
            }
        }
        return data
    }

    private fun updateDataCount() {
        var dataCount = 0

        if(config.syncMultiDataDateTime) {
            dataCount = dataManager.getMaxDataCount()
        }
        else {
            dataCount = dataManager.getChartDataArray(dataCode, periodType, periodVal)?.size ?: 0
        }

        // A count of zero leaves dataCount, drawDataIndex and the zoom anchor unchanged.
        if(dataCount > 0) {

            // At the scroll end the window keeps following the newest data. A count that grew or
            // stayed the same moves it by 1. A count that shrank moves it by the drop: 100 rows
            // down to 98 moves it by 2.
            if(isScrollEnd) {
                val countDiff = this.dataCount - dataCount
                drawDataIndex += if(countDiff <= 0) 1 else countDiff
            }

            this.dataCount = dataCount
            // The zoom anchor is the last drawn index. With drawDataIndex 40 and drawDataCount 60
            // it is 99.
            chartInnerView?.setZoomingDataIndex(drawDataIndex + (drawDataCount - 1))
        }
    }

    private fun updateDomesticIndexAreaGraph() {
        domesticIndexAreaGraph?.let{
            setDrawDataCountConfig(it.drawDataCount)
            domesticIndexAreaGraphDataCount = it.dataCount
            domesticIndexAreaGraphDrawDataIndex = it.drawDataIndex
        }
    }

    private fun updateGlobalIndexAreaGraph() {
        globalIndexAreaGraph?.let{
            setDrawDataCountConfig(it.drawDataCount)
            globalIndexAreaGraphDataCount = it.dataCount
            globalIndexAreaGraphDrawDataIndex = it.drawDataIndex
        }
    }

    private fun updateIntradayGraph() {
        intradayGraph?.let{
            setDrawDataCountConfig(it.drawDataCount)
            intradayGraphDataCount = it.dataCount
            intradayGraphDrawDataIndex = it.drawDataIndex
        }
    }

    private fun updateSelectRangeTool() {

        isShownSelectRangeTool = subConfig.showSelectRangeTool
        // The select-range tool is never shown with candle volume or a special chart, whatever
        // subConfig says.
        if(isShownCandleVolume || isShownSpecialChart) {
            isShownSelectRangeTool = false
        }

        if(isShownSelectRangeTool) {
            var data: List<DChartDataManager.ChartData>? = getChartData(dataCode)

            if(data != null) {
                var startIndex = max(0, subConfig.selectRangeIndex)
                var endIndex = startIndex + subConfig.selectRangeLength - 1

                // A range that runs past the data is pulled back to end on the last row. Start 10
                // with length 5 on 12 rows becomes rows 7 to 11.
                if(endIndex >= data.size) {
                    startIndex = max(0, data.size - subConfig.selectRangeLength)
                    endIndex = startIndex + subConfig.selectRangeLength - 1
                }

                // When selectRangeLength is larger than the data, the range cannot fit. The tool
                // is then not rebuilt, but auto scroll still runs.
                if(startIndex in 0..<data.size  && endIndex in 0..<data.size) {
                    val startDate = data.get(startIndex).date
                    val endDate = data.get(endIndex).date

                    subConfig.selectRangeIndex = startIndex
                    selectRangeTool.build()
                    selectRangeTool.config.datetimes = arrayListOf(startDate.toDouble(), endDate.toDouble()).toTypedArray()
                }

                if(subConfig.selectRangeAutoScroll) {

                    // Auto scroll keeps at least twice the range length on screen.
                    if(drawDataCount < subConfig.selectRangeLength * 2) {
                        setDrawDataCountConfig(subConfig.selectRangeLength * 2)
                    }

                    // Scrolls only when the range starts before the visible window or ends after
                    // it.
                    if(startIndex < this.drawDataIndex || this.drawDataIndex < (endIndex - (this.drawDataCount - 1))) {

                        // Aims to leave about (drawDataCount - selectRangeLength) / 2 bars ahead
                        // of the range.
                        val pointX = getPointXByIndex(this.drawDataIndex + startIndex - (this.drawDataCount - subConfig.selectRangeLength) / 2)
                        scrollView?.smoothScrollTo(pointX.toInt(), 0)
                    }
                }

                sendDrawingToolViewPoint(null, "changed")
            }
        }
    }

    private fun addChartData(index: Int, subIndex: Int, packet: DChartRealPacketData) {
        val chartData = getAddingChartData(index, subIndex, packet)

        if(chartData != null) {
            if(config.syncMultiDataDateTime) {
                // In sync mode new rows go under the code's origin key, and the data manager
                // aligns date and time across codes. This alignment runs only for hour, minute,
                // second and tick periods.
                addChartData(packet.code + "_CHART_DATA_ORIGIN", chartData)

                if(periodType == PeriodType.PERIOD_HOUR || periodType == PeriodType.PERIOD_MINUTE
                    || periodType == PeriodType.PERIOD_SECOND || periodType == PeriodType.PERIOD_TICK) {
                    dataManager.syncDateTime(periodType, config.syncMultiDataDateTimeOption)
                }
            }
            else {
                addChartData(packet.code, chartData)
            }

            // Runs before the content is widened, so drawDataIndex and the zoom anchor already
            // include the new row.
            updateDataCount()

            var layoutParams = scrollView.contentLayout.layoutParams
            // The content grows by one bar space, rounded up: a width of 1000 with barSpace 7.5
            // becomes 1008.
            layoutParams.width = DChartUtil.roundToInt(ceil(layoutParams.width + barSpace))
            scrollView.contentLayout.layoutParams = layoutParams

            // At the scroll end the view scrolls to the new width to keep the newest bar in sight.
            if(isScrollEnd) {
                chartInnerView?.resetContentSize(true)
                scrollView.planScrollTo(layoutParams.width, 0.0)
            }
        }
    }

    private fun addChartData(key: String, chartData: DChartDataManager.ChartData) {
        dataManager.addChartData(key, periodType, periodVal, chartData)
        // Set on every added row, including the origin-key rows in sync mode.
        needsUpdateRowData = true
    }
}
