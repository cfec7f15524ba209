package com.obvatro.heromts.chart.graph.type.indicator

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph

/**
 * Q스틱 차트 그래프 클래스
 */
open class DQStickGraph(
    _chartView: DMTSChartView,
    _block: DBlock
) : DGraph(_chartView, _block) {

    override fun formulate() {
        val chartDataList = chartData ?: return

        // 기간 0, 기간 1
        val period0 = getVariableValue(0).toInt()
        val period1 = getVariableValue(1).toInt()

        // 기간 값 점검
        if (period0 > chartDataList.size || period1 > chartDataList.size) {
            // If either period exceeds the data count, all four lines are left unset.
            return
        }

        // 수식 계산용 데이터 가져오기
        val data0 = chartView.getDataArrayList(dataCode, DMTSChartView.ChartDataType.CLOSE, false)
        // data1 is indexed at data0's positions, so it must be at least as long.
        val data1 = chartView.getDataArrayList(dataCode, DMTSChartView.ChartDataType.OPEN, false)

        // Q스틱 중간 지표 생성 (데이터 0 - 데이터 1)
        val indicatorData0 = ArrayList<Double>()
        for (i in 0 until data0.size) {
            indicatorData0.add(data0[i] - data1[i])
        }

        // Q스틱 지표 생성
        val indicatorData1 = getMovingAverage(ChartCalcType.SIMPLE, indicatorData0, period0)

        // Q스틱 시그널 생성
        val signal = getMovingAverage(ChartCalcType.SIMPLE, indicatorData1, period1)

        // 크로스업/다운 생성
        val crossUp = getCrossUp(indicatorData1, signal)
        val crossDown = getCrossDown(indicatorData1, signal)

        // 지표 데이터 설정
        setIndicatorData(0, indicatorData1)
        setIndicatorData(1, signal)
        setIndicatorData(2, crossUp)
        setIndicatorData(3, crossDown)
    }
}
