package com.obvatro.heromts.chart.graph.type.indicator

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph

/**
 * 가격변동율 차트 그래프 클래스
 */
open class DPriceRateOfChangeGraph(
    _chartView: DMTSChartView,
    _block: DBlock
) : DGraph(_chartView, _block) {

    override fun build() {
        val block = block ?: return
        val indicator = chartView.calculator.getIndicator("price roc")
        if (indicator != null) {
            val graph = DGraph(chartView, block)
            graph.setCalcIndicatorSetting(indicator)
            expressions = graph.expressions
            desc = graph.desc
            calcGraph = false
        }
        super.build()
    }

    override fun makeData() {
        super.makeData()
        val indicatorDataArrayList0 = getIndicatorData(0) ?: return

        // 가격변동율 시그널 지표 데이터 생성
        val indicatorDataArrayList1 = getMovingAverage(
            2,
            indicatorDataArrayList0,
            getVariableValue(1).toInt()
        )
        setIndicatorData(1, indicatorDataArrayList1)

        // 크로스업/다운 데이터 생성
        val indicatorDataArrayList2 = getCrossUp(indicatorDataArrayList0, indicatorDataArrayList1)
        setIndicatorData(2, indicatorDataArrayList2)

        val indicatorDataArrayList3 = getCrossDown(indicatorDataArrayList0, indicatorDataArrayList1)
        setIndicatorData(3, indicatorDataArrayList3)
    }

    override fun makeDataForReal() {
        super.makeDataForReal()
        val indicatorDataArrayList0 = getIndicatorData(0) ?: return
        val dataCount = chartView.dataCount

        // 가격변동율 시그널 지표 데이터 생성
        val period1 = getVariableValue(1).toInt()
        var indicatorDataArrayList1 = getIndicatorData(1)
        // When no list was stored, a full-length NaN list is created, so dataCount minus its size
        // is 0; a stored list one bar short gives an offset of 1.
        if (indicatorDataArrayList1 == null) {
            // 시그널 지표 NaN 데이터 생성
            indicatorDataArrayList1 = ArrayList((0 until dataCount).map { Double.NaN })
        }
        updateMovingAverageData(
            indicatorDataArrayList1,
            2,
            indicatorDataArrayList0,
            period1,
            dataCount - indicatorDataArrayList1.size
        )
        setIndicatorData(1, indicatorDataArrayList1)

        // 크로스업 데이터 생성
        var indicatorDataArrayList2 = getIndicatorData(2)
        if (indicatorDataArrayList2 == null) {
            // 크로스업 NaN 데이터 생성
            indicatorDataArrayList2 = ArrayList((0 until dataCount).map { Double.NaN })
        }
        updateCrossUpData(
            indicatorDataArrayList2,
            indicatorDataArrayList0,
            indicatorDataArrayList1,
            dataCount - indicatorDataArrayList2.size
        )
        setIndicatorData(2, indicatorDataArrayList2)

        // 크로스다운 데이터 생성
        var indicatorDataArrayList3 = getIndicatorData(3)
        if (indicatorDataArrayList3 == null) {
            // 크로스다운 NaN 데이터 생성
            indicatorDataArrayList3 = ArrayList((0 until dataCount).map { Double.NaN })
        }
        updateCrossDownData(
            indicatorDataArrayList3,
            indicatorDataArrayList0,
            indicatorDataArrayList1,
            dataCount - indicatorDataArrayList3.size
        )
        setIndicatorData(3, indicatorDataArrayList3)
    }
}
