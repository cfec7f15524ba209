package com.obvatro.heromts.chart

import android.widget.RelativeLayout
import com.obvatro.heromts.chart.axis.DGridLine
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.calculator.DCalc
import com.obvatro.heromts.chart.data.DChartDataManager
import com.obvatro.heromts.chart.data.packet.DChartRealPacketData
import com.obvatro.heromts.chart.util.DChartUtil
import org.json.JSONArray
import kotlin.math.max
import kotlin.math.min

// This file shows part 8 of a larger class, the view that hosts the chart.
// This part handles real-time data updates, chart configuration, and block config output.
// Members used here but declared in other parts:
//   fun applyDensity()
//   private fun applyColorSettings()
//   private fun updateChartRect()
//   fun getChartData(dataCode: String): ArrayList<DChartDataManager.ChartData>?
//   private fun updateSelectRangeTool()
//   private fun addChartData(date: Int, time: Int, data: DChartRealPacketData)
//   private fun addChartData(dataCode: String, data: DChartDataManager.ChartData)
//   internal fun requestDrawChart()
//   private fun requestMakeDataForReal()
//   class CodeData
//   class CodePriceData
//   enum class PeriodType

// DMTSChartView Class

/**
 * MTS 차트뷰
 */
class DMTSChartView : RelativeLayout {

    // 계산기 인스턴스
    private lateinit var calculator: DMTSCalculator

    // 표시 데이터 시작 인덱스와 갯수
    private var drawDataIndex = 0
    private var drawDataCount = 0
    // 특수 차트 표시 시 차트 갯수
    private var specialChartDataCount = 0

    // 외부 설정
    private lateinit var config: DMTSChartConfig
    private lateinit var subConfig: DMTSChartSubConfig
    // 그리드라인
    private lateinit var gridLine: DGridLine
    // 블럭
    private lateinit var blocks: ArrayList<DBlock>
    // 차트 내부 뷰
    private var chartInnerView: DChartInnerView? = null

    // 특수 차트 표시 여부
    private var isShownSpecialChart = false
    // 기간타입
    private var periodType = PeriodType.PERIOD_DAY
    // 기간주기
    private var periodVal = 0

    // 차트 데이터 관리자
    private lateinit var dataManager: DChartDataManager
    // 차트코드별 데이터
    private lateinit var codeDataMap: HashMap<String, CodeData>
    // 차트코드 별 가격 정보
    private lateinit var codePriceMap: HashMap<String, CodePriceData>
    // 해당 차트코드별 차트데이터의 rowdata 갱신필요 여부
    private var needsUpdateRowData = false

    /**
     * 실시간 패킷에서 추가할 차트데이터를 구성
     */
    private fun getAddingChartData(
        date: Int, time: Int,
        data: DChartRealPacketData
    ): DChartDataManager.ChartData? {
        // A new bar opens with all four prices equal to the close. Missing volume, value, oi or
        // basis become NaN.
        data.close.toDoubleOrNull()?.let {
            return DChartDataManager.ChartData().apply {
                this.date = date
                this.time = time
                openPrice = it
                highPrice = it
                lowPrice = it
                closePrice = it
                // 값이 없으면 Double.NaN
                volume = data.tradingVolume.toDoubleOrNull() ?: Double.NaN
                value = data.amount.toDoubleOrNull() ?: Double.NaN
                oi = data.oiChg.toDoubleOrNull() ?: Double.NaN
                basis = data.basis.toDoubleOrNull() ?: Double.NaN
            }
        }
        // No bar is built when the close does not parse.
        return null
    }

    /**
     * 마지막 데이터 실시간 업데이트
     */
    private fun updateChartData(data: DChartRealPacketData) {
        val code = data.code
        getChartData(code)?.let { chartData ->
            chartData.lastOrNull()?.let { lastData ->
                val close = data.close.toDoubleOrNull()
                // Without a parseable close, only the volume is accumulated and the prices are
                // left untouched.
                if (close != null) {
                    lastData.closePrice = close
                    lastData.highPrice = max(close, lastData.highPrice)
                    lastData.lowPrice = min(close, lastData.lowPrice)
                    data.tradingVolume.toDoubleOrNull()?.let {
                        lastData.volume += it
                        // Here value grows by volume times close with no scaling. For example, 100
                        // shares at 5000 add 500000.
                        lastData.value += it * close
                    }
                    data.oiChg.toDoubleOrNull()?.let {
                        lastData.oi += it
                    }
                    data.basis.toDoubleOrNull()?.let {
                        lastData.basis = it
                    }
                } else {
                    data.tradingVolume.toDoubleOrNull()?.let {
                        lastData.volume += it
                    }
                }
                updateChartData(code, lastData)
            }
        }
        // 멀티차트 날짜시간 동기화 시 원본 데이터도 갱신
        if (config.syncMultiDataDateTime) {
            // The same fold is applied to the origin series so both series stay in step during
            // date/time sync.
            val originCode = "${code}_CHART_DATA_ORIGIN"
            getChartData(originCode)?.let { chartData ->
                chartData.lastOrNull()?.let { lastData ->
                    val close = data.close.toDoubleOrNull()
                    if (close != null) {
                        lastData.closePrice = close
                        lastData.highPrice = max(close, lastData.highPrice)
                        lastData.lowPrice = min(close, lastData.lowPrice)
                        data.tradingVolume.toDoubleOrNull()?.let {
                            lastData.volume += it
                            lastData.value += it * close
                        }
                        data.oiChg.toDoubleOrNull()?.let {
                            lastData.oi += it
                        }
                        data.basis.toDoubleOrNull()?.let {
                            lastData.basis = it
                        }
                    } else {
                        data.tradingVolume.toDoubleOrNull()?.let {
                            lastData.volume += it
                        }
                    }
                    updateChartData(originCode, lastData)
                }
            }
        }
    }

    /**
     * 데이터매니저 실시간 데이터 갱신
     */
    private fun updateChartData(dataCode: String, data: DChartDataManager.ChartData) {
        // 데이터 업데이트
        dataManager.updateChartData(dataCode, periodType, periodVal, data)
        // rowdata 갱신필요 처리
        needsUpdateRowData = true
    }

    /**
     * 실시간 패킷 등록
     */
    fun setRealPacketData(_realPacket: DChartRealPacketData) {
        val code = _realPacket.code
        // Packets for codes that are not registered are dropped with no redraw.
        val codeData = codeDataMap[code] ?: return

        // 날짜시간 동기화 시 원본 차트 데이터를 기준으로 한다
        var chartData = getChartData(code) ?: arrayListOf()
        if (config.syncMultiDataDateTime) {
            // With sync on, the last bar and its date/time are read from the origin series rather
            // than the displayed one.
            getChartData("${code}_CHART_DATA_ORIGIN")?.let { chartData = it }
        }

        val lastData = chartData.lastOrNull()
        // 마지막 데이터의 날짜/시간
        val lDate = lastData?.date ?: 0
        val lTime = lastData?.time ?: 0

        val rDate = _realPacket.date.toIntOrNull() ?: 0
        val rTime = _realPacket.time.toIntOrNull() ?: 0
        val realClose = _realPacket.close.toDoubleOrNull() ?: Double.NaN

        // 실시간 날짜가 없으면 마지막 데이터의 날짜 사용
        val rdDate = if (rDate > 0) rDate else lDate
        val dateChanged = lDate != rdDate
        val isNoData = chartData.size == 0
        val isFirstAdding = _realPacket.isFirstAdding == "1"

        // The price map takes the close only when it parses, before any bar handling.
        if (!realClose.isNaN()) {
            codePriceMap[code]?.let { codePrice ->
                codePrice.closePrice = realClose
            }
        }

        // 주기별 업데이트
        when (periodType) {
            PeriodType.PERIOD_DAY -> {
                // 날짜가 바뀌었거나 차트 데이터가 없거나 첫 추가인 경우 일자 차트 추가
                if (dateChanged || isNoData || isFirstAdding) {
                    // Daily bars carry Int.MIN_VALUE as their time.
                    addChartData(rdDate, Int.MIN_VALUE, _realPacket)
                } else {
                    lastData?.let { lastData ->
                        // 현재가를 종가로
                        _realPacket.close.toDoubleOrNull()?.let {
                            lastData.closePrice = it
                        }
                        // Outside ATS regular-market-only, the packet carries day totals, so OHLC,
                        // amount and volume are overwritten. Under ATS, each tick is folded in
                        // instead.
                        if (!codeData.atsRegularMarketOnly) {
                            // ATS 정규장 전용이 아닐 때 OHLC 업데이트
                            _realPacket.open.toDoubleOrNull()?.let {
                                lastData.openPrice = it
                            }
                            _realPacket.high.toDoubleOrNull()?.let {
                                lastData.highPrice = it
                            }
                            _realPacket.low.toDoubleOrNull()?.let {
                                lastData.lowPrice = it
                            }
                            // 일일 거래대금
                            _realPacket.amount.toDoubleOrNull()?.let {
                                lastData.value = it
                            }
                            // 일일 거래량
                            _realPacket.dayVolume.toDoubleOrNull()?.let {
                                // The day volume replaces the bar volume. Only when it is missing
                                // is the tick volume added.
                                lastData.volume = it
                            } ?: run {
                                // 일일거래량이 없으면 틱 거래량을 누적으로 사용한다.
                                _realPacket.tradingVolume.toDoubleOrNull()?.let {
                                    lastData.volume += it
                                }
                            }
                        } else {
                            // 거래량이 0일때는 시작가 업데이트
                            if (lastData.volume == 0.0) {
                                _realPacket.close.toDoubleOrNull()?.let {
                                    lastData.openPrice = it
                                }
                            }
                            // 최고
                            lastData.highPrice = max(realClose, lastData.highPrice)
                            // 최저
                            lastData.lowPrice = min(realClose, lastData.lowPrice)
                            // 틱 거래량 누적
                            _realPacket.tradingVolume.toDoubleOrNull()?.let {
                                lastData.volume += it
                                // 거래대금 누적(백만 단위)
                                lastData.value += it * realClose / 1000000
                            }
                        }
                        // 미결제약정 누적
                        _realPacket.oi.toDoubleOrNull()?.let {
                            // The packet oi is added to the bar, not stored as a level.
                            lastData.oi += it
                        }
                        // 베이시스
                        _realPacket.basis.toDoubleOrNull()?.let {
                            lastData.basis = it
                        }
                        // 데이터 갱신
                        updateChartData(code, lastData)
                    }
                }
            }
            // For these periods a new bar starts only on isFirstAdding. A date change alone keeps
            // folding ticks into the last bar.
            PeriodType.PERIOD_WEEK, PeriodType.PERIOD_MONTH,
            PeriodType.PERIOD_QUARTER, PeriodType.PERIOD_YEAR -> {
                // 첫 추가이면 새 봉 추가
                if (isFirstAdding) {
                    addChartData(rdDate, Int.MIN_VALUE, _realPacket)
                } else {
                    lastData?.let { lastData ->
                        if (codeData.atsRegularMarketOnly) {
                            // 거래량이 0일때는 시작가 업데이트
                            if (lastData.volume == 0.0) {
                                _realPacket.close.toDoubleOrNull()?.let {
                                    lastData.openPrice = it
                                }
                            }
                            updateChartData(code, lastData)
                        }
                    }
                    // For ATS, the open fix above runs before this fold adds the tick volume, so
                    // the zero-volume check sees the pre-tick volume.
                    updateChartData(_realPacket)
                }
            }
            PeriodType.PERIOD_MINUTE -> {
                val lSeconds = DChartUtil.timeToSec(lTime)
                val rSeconds = DChartUtil.timeToSec(rTime)
                // A tick earlier than the last bar's time is taken as past midnight. For example,
                // last 235800 and tick 000200 give 240200, a gap of 240 seconds. A negative
                // rSeconds gives a gap of 0, so the tick is folded into the last bar.
                val gapSeconds = if (rSeconds >= 0) {
                    when {
                        rSeconds > lSeconds -> {
                            rSeconds - lSeconds
                        }
                        rSeconds < lSeconds -> {
                            DChartUtil.timeToSec(rTime + 240000) - lSeconds
                        }
                        else -> 0
                    }
                } else 0
                // 분주기를 초로 바꾼다
                val periodSeconds = max(periodVal, 1) * 60
                // 주기를 넘었거나 첫 추가이면 새 봉 추가
                if (isFirstAdding || gapSeconds >= periodSeconds) {
                    // The new bar's time is aligned to the period grid that starts at the last
                    // bar. For example, with 5 minutes, last 09:00:00 and tick 09:07:30, the gap
                    // is 450, rMod is 150, and the bar is stamped 09:05:00.
                    val rMod = (gapSeconds) % periodSeconds
                    // If subtracting rMod would go below zero, 24 hours are added so the bar time
                    // wraps back before midnight.
                    val rdTime = if (rSeconds >= rMod) {
                        // 주기 시간
                        DChartUtil.secToTime(rSeconds - rMod)
                    } else {
                        // 자정을 넘긴 경우 24시간을 더해 계산
                        val s24 = DChartUtil.timeToSec(240000)
                        DChartUtil.secToTime(s24 + rSeconds - rMod)
                    }
                    addChartData(rdDate, rdTime, _realPacket)
                } else {
                    updateChartData(_realPacket)
                }
            }
            PeriodType.PERIOD_SECOND -> {
                // 초주기
                val sPeriod = max(periodVal, 1)
                // 장시작시간 기준 봉 인덱스 계산
                val lastIndex = (DChartUtil.timeToSec(lTime) -
                        DChartUtil.timeToSec(codeData.marketOpenTime)) / sPeriod
                val timeIndex = (DChartUtil.timeToSec(rTime) -
                        DChartUtil.timeToSec(codeData.marketOpenTime)) / sPeriod
                // A tick whose index is below the last bar's index matches neither branch and
                // changes no data, but the draw requests below still run.
                if ((dateChanged || isNoData || isFirstAdding || timeIndex > lastIndex)) {
                    // 시간이 0이면 마지막 봉 시간 기준으로 추가
                    if (rTime == 0) {
                        var sTime = DChartUtil.timeToSec(lTime)
                        // With candleAdjust 0, a new bar is stamped at its own period start. With
                        // candleAdjust 1, the previous bar is moved to rdDate and re-stamped with
                        // its period end.
                        if (config.candleAdjust == 0) {
                            sTime = DChartUtil.secToTime(sTime + sPeriod)
                        }
                        if (config.candleAdjust == 1) {
                            lastData?.let { lastData ->
                                lastData.date = rdDate
                                lastData.time = DChartUtil.secToTime(sPeriod + sTime)
                                updateChartData(code, lastData)
                            }
                        }
                        addChartData(rdDate, sTime, _realPacket)
                    } else {
                        // 봉 인덱스 기준 시간으로 추가
                        val rTimeIndex = timeIndex * sPeriod
                        var rdTime = rTime
                        if (config.candleAdjust == 1) {
                            lastData?.let { lastData ->
                                lastData.date = rdDate
                                lastData.time = DChartUtil.secToTime(
                                    DChartUtil.timeToSec(codeData.marketOpenTime) + (lastIndex + 1) * sPeriod
                                )
                                updateChartData(code, lastData)
                            }
                        }
                        // With candleAdjust 0, the raw tick time is replaced by market open plus
                        // the bar index times the period. Otherwise the packet time is kept.
                        if (config.candleAdjust == 0) {
                            rdTime = DChartUtil.secToTime(
                                DChartUtil.timeToSec(codeData.marketOpenTime) + rTimeIndex)
                        }
                        addChartData(rdDate, rdTime, _realPacket)
                    }
                } else if (timeIndex == lastIndex) {
                    updateChartData(_realPacket)
                }
            }
            PeriodType.PERIOD_TICK -> {
                val sPeriod = max(periodVal, 1)
                // tickSeq starts a new bar whenever it is a multiple of the period, including 0.
                // For example, with period 5, ticks 0, 5 and 10 open bars. The counter is advanced
                // only after this check.
                if ((codeData.tickSeq % sPeriod) > 0) {
                    // 틱주기 안이면 마지막 봉 업데이트
                    updateChartData(_realPacket)
                } else {
                    addChartData(rdDate, rTime, _realPacket)
                }
                codeData.tickSeq++
                codeDataMap[code] = codeData
            }
            else -> {
            }
        }
        // 실시간 데이터 생성 요청
        requestMakeDataForReal()
        // 차트그리기 요청
        requestDrawChart()
    }

    /**
     * 차트 계산기 타입 설정
     */
    fun setCalculatorType(_type: String) {
        // 해외 계산기 타입으로
        calculator = if (_type == "overseas")
            // Any type other than "overseas" selects the domestic calculator.
            DMTSCalculator.overseasInstance else
            DMTSCalculator.domesticInstance
    }

    /**
     * 표시 데이터 갯수 설정
     */
    fun setDrawDataCountConfig(dataCount: Int) {
        // Nothing changes, including drawDataIndex, until the inner view exists.
        chartInnerView?.let { chartInnerView ->
            val temp = config.zoomingSmooth
            config.zoomingSmooth = true
            if (isShownSpecialChart) {
                // While a special chart is shown, its own count is applied and dataCount is
                // ignored.
                chartInnerView.setChartZoomScale(specialChartDataCount)
            } else {
                // The start index moves by the count difference so the newest bar stays at the
                // right edge. For example, index 100 with count 50 changed to count 30 gives index
                // 120, and the last shown index stays 149.
                drawDataIndex += drawDataCount - dataCount
                // 금번 표시 데이터 갯수를 적용하여 데이터 렌더링
                chartInnerView.setChartZoomScale(dataCount)
            }
            config.zoomingSmooth = temp
            // 변화된 차트 그리기
            requestDrawChart()
        }
    }

    /**
     * 외부 설정값 얻기
     */
    fun getChartConfig(): String {
        return DChartUtil.getJSONString(config)
    }

    /**
     * 외부 설정값 등록
     */
    fun setChartConfig(_jsonString: String) {
        DChartUtil.setJSONString(config, _jsonString)
        // 디버그 설정
        DChartUtil.setDebug(config.isDebug)
        DCalc.setDebug(config.isDebug)
        // 공통 설정 적용
        applyDensity()
        // 색상 적용
        applyColorSettings()
        updateChartRect()
        // 변화된 차트 그리기
        requestDrawChart()
    }


    /**
     * 도구 설정값 얻기
     */
    fun getChartSubConfig(): String {
        return DChartUtil.getJSONString(subConfig)
    }

    /**
     * 도구 설정 등록
     */
    fun setChartSubConfig(_jsonString: String) {
        DChartUtil.setJSONString(subConfig, _jsonString)
        // 도구 업데이트
        updateSelectRangeTool()
        // 차트 다시 그리기
        chartInnerView?.postInvalidate()
    }

    /**
     * 그리드라인 설정값 얻기
     */
    fun getGridLineConfig(): String {
        return DChartUtil.getJSONString(gridLine.config)
    }

    /**
     * 그리드라인 설정값 업데이트
     */
    fun setGridLineConfig(_jsonString: String) {
        // 전체설정 업데이트
        DChartUtil.setJSONString(gridLine.config, _jsonString)
        // 변화된 차트 그리기
        requestDrawChart()
    }

    /**
     * 커스텀 툴팁 설정값 얻기
     */
    fun getCustomTooltipConfig(): String {
        chartInnerView?.let { chartInnerView ->
            return DChartUtil.getJSONString(chartInnerView.customTooltip.config)
        }
        // An empty string is returned while the inner view does not exist.
        return ""
    }

    /**
     * 커스텀 툴팁 설정값 업데이트
     */
    fun setCustomTooltipConfig(_jsonString: String) {
        // 전체설정 업데이트
        chartInnerView?.let { chartInnerView ->
            DChartUtil.setJSONString(chartInnerView.customTooltip.config, _jsonString)
            chartInnerView.customTooltip.applyDensity()
            // This only marks rows for rebuilding. No draw is requested here.
            needsUpdateRowData = true
        }
    }

    /**
     * 블럭 설정값 얻기
     */
    fun getBlockConfig(): String {
        val blocksArray = JSONArray()
        // 블럭들 순환
        for (i in 0 until blocks.size) {
            blocks[i].let { block ->
                // 블럭 오브젝트 등록
                DChartUtil.getJSONObject(block.config)?.let { blockObj ->
                    // xAxis 설정값 얻기
                    block.xAxis?.let { xAxis ->
                        DChartUtil.getJSONObject(xAxis.config)?.let { xObj ->
                            blockObj.put("xAxis", xObj)
                        }
                    }
                    // rightYAxis 설정값 얻기
                    block.rightYAxis?.let { axis ->
                        DChartUtil.getJSONObject(axis.config)?.let { obj ->
                            blockObj.put("rightYAxis", obj)
                        }
                    }
                    // leftYAxis 설정값 얻기
                    block.leftYAxis?.let { axis ->
                        DChartUtil.getJSONObject(axis.config)?.let { obj ->
                            blockObj.put("leftYAxis", obj)
                        }
                    }
                    // 그래프 세팅
                    val graphsArray = JSONArray()
                    for (j in 0 until block.graphs.size) {
                        val graph = block.graphs[j]
                        // Graphs whose config does not serialize are skipped, so graphList can be
                        // shorter than graphs.
                        DChartUtil.getJSONObject(graph.config)?.let { graphObj ->
                            graphsArray.put(graphObj)
                        }
                    }
                    // 그래프들 추가
                    blockObj.put("graphList", graphsArray)
                    // graphList is always present, even when empty.
                    blocksArray.put(blockObj)
                }
            }
        }
        return DChartUtil.getJSONString(blocksArray)
    }

}
