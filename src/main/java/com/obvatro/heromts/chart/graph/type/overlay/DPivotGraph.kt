/*
 * Computes five pivot levels for each bar from the previous bar's high, low and close, and stores
 * them in indicator slots 0–4. build takes its settings from the calculator's "pivot" indicator.
 * formulate fills every list from the start. formulateForReal recomputes from the index that
 * getRealCalcIndexCount returns and copies that part into the stored lists. Index 0 never gets a
 * value because no bar comes before it.
 */
package com.obvatro.heromts.chart.graph.type.overlay

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph

import java.util.ArrayList

/**
 * 피벗 Graph Class
 *
 */
class DPivotGraph(_chartView: DMTSChartView, _block: DBlock) : DGraph(_chartView, _block) {

    // region override 함수
    override fun build() {
        val b = block ?: return
        // The indicator's settings are applied to a temporary DGraph only so its desc can be
        // copied, and calcGraph is then cleared. If the indicator is not found, the current
        // settings are kept.
        chartView.calculator.getIndicator("pivot")?.run {
            desc = DGraph(chartView, b).apply {
                setCalcIndicatorSetting(this@run)
            }.desc
            calcGraph = false
        }

        super.build()
    }

    override fun formulate() {
        // formulatePivot returns an empty list when chart data is missing or empty, so the size
        // check leaves all five slots unchanged.
        formulatePivot(0).let { dataList ->
            if (dataList.size >= 5) {
                dataList[0].let { setIndicatorData(0, it) }
                dataList[1].let { setIndicatorData(1, it) }
                dataList[2].let { setIndicatorData(2, it) }
                dataList[3].let { setIndicatorData(3, it) }
                dataList[4].let { setIndicatorData(4, it) }
            }
        }
    }

    override fun formulateForReal() {
        // 유효성 검사
        val size = chartView.dataCount

        // 변수 처리
        val pivotDataCalc = getIndicatorData(0) ?: ArrayList(MutableList(size) { Double.NaN })
        val r1DataCalc = getIndicatorData(1) ?: ArrayList(MutableList(size) { Double.NaN })
        val p2DataCalc = getIndicatorData(2) ?: ArrayList(MutableList(size) { Double.NaN })
        val s1DataCalc = getIndicatorData(3) ?: ArrayList(MutableList(size) { Double.NaN })
        val s2DataCalc = getIndicatorData(4) ?: ArrayList(MutableList(size) { Double.NaN })

        // 계산할 Index Count
        val calcIndexCount = getRealCalcIndexCount(p2DataCalc, 2, size - p2DataCalc.size)
        val startIndex = calcIndexCount.first
        val calcCount = calcIndexCount.second
        if (startIndex < 0 || calcCount < 0) return

        // 피벗 채널선 데이터
        formulatePivot(startIndex).let { dataList ->
            if (dataList.size >= 5) {
                val pivotData = dataList[0]
                val r1Data = dataList[1]
                val p2Data = dataList[2]
                val s1Data = dataList[3]
                val s2Data = dataList[4]
                // calcCount values from the partial result are copied into the stored lists, which
                // are then written back.
                copyData(pivotDataCalc, pivotData, calcCount)
                copyData(r1DataCalc, r1Data, calcCount)
                copyData(p2DataCalc, p2Data, calcCount)
                copyData(s1DataCalc, s1Data, calcCount)
                copyData(s2DataCalc, s2Data, calcCount)

                setIndicatorData(0, pivotDataCalc)
                setIndicatorData(1, r1DataCalc)
                setIndicatorData(2, p2DataCalc)
                setIndicatorData(3, s1DataCalc)
                setIndicatorData(4, s2DataCalc)
            }
        }
    }
    // endregion

    // region 멤버 함수
    private fun formulatePivot(position: Int): ArrayList<ArrayList<Double>> {
        // 유효성 검사
        val chartData = chartData ?: return arrayListOf()

        // 초기화
        val pivotDataList = arrayListOf<Double>()
        val r1DataList = arrayListOf<Double>()
        val p2DataList = arrayListOf<Double>()
        val s1DataList = arrayListOf<Double>()
        val s2DataList = arrayListOf<Double>()

        val dataCount = chartData.size
        if (dataCount <= 0)
            return arrayListOf()

        // 앞쪽 계산 불가 구간은 NaN 으로 채움
        for (i in 0 until maxOf(position, 1)) {
            pivotDataList.add(Double.NaN)
            r1DataList.add(Double.NaN)
            p2DataList.add(Double.NaN)
            s1DataList.add(Double.NaN)
            s2DataList.add(Double.NaN)
        }

        // 피벗 계산 (직전 봉 기준)
        for (i in maxOf(position, 1) until dataCount) {
            // Bar i uses the values of bar i-1. For high 110, low 90 and close 100, the pivot is
            // 100 and the range is 20, which gives slots 0–4 values of 120, 110, 100, 90 and 80.
            val cData = chartData[i - 1]
            val high = cData.highPrice
            val low = cData.lowPrice
            val pivot = (high + low + cData.closePrice) / 3.0
            val p_l = high - low
            val h_p_l = 2 * pivot
            pivotDataList.add(pivot + p_l)
            r1DataList.add(h_p_l - low)
            p2DataList.add(pivot)
            s1DataList.add(h_p_l - high)
            s2DataList.add(pivot - p_l)
        }

        // The list order matters because both callers write list n into indicator slot n.
        return arrayListOf(
            pivotDataList,
            r1DataList,
            p2DataList,
            s1DataList,
            s2DataList
        )
    }
    // endregion
}
