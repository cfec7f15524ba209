package com.obvatro.heromts.chart.graph.type.indicator

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph

/**
 * 심리도 차트 그래프 클래스
 */
open class DPsychologicalLineGraph(
    _chartView: DMTSChartView,
    _block: DBlock
) : DGraph(_chartView, _block) {

    override fun formulate() {
        val chartDataList = chartData ?: return

        // 기간
        val period = getVariableValue(0).toInt()
        if (period > chartDataList.size) return

        // 수식 계산
        val indicatorDataArrayList = ArrayList<Double>()
        for (i in 0 until (chartDataList.size - period)) {
            val end = i + period

            var sum = 0.0
            for (j in i until end) {
                if (chartDataList[j].closePrice > chartDataList[j + 1].closePrice) {
                    sum++
                }
            }

            // With period 4 and 3 such bars, the value is 75; the list holds size minus period
            // entries.
            indicatorDataArrayList.add((sum / period) * 100)
        }

        // 지표 데이터 설정
        setIndicatorData(0, indicatorDataArrayList)
    }
}
