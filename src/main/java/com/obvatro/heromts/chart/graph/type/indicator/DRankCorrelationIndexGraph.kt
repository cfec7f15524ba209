package com.obvatro.heromts.chart.graph.type.indicator

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph
import kotlin.math.max

/**
 * 순위상관지표 차트 그래프 클래스
 */
open class DRankCorrelationIndexGraph(
    _chartView: DMTSChartView,
    _block: DBlock
) : DGraph(_chartView, _block) {

    override fun formulate() {
        val dataArrayList = chartView.getDataArrayList(dataCode, DMTSChartView.ChartDataType.CLOSE, false)
        // A full calculation starts at index 0 and covers every data point.
        formulateRCI(dataArrayList, 0)
    }

    override fun formulateForReal() {
        val dataArrayList = chartView.getDataArrayList(dataCode, DMTSChartView.ChartDataType.CLOSE, false)

        // 계산해야할 데이터 시작 인덱스 계산을 위해 가져오기
        val period0 = getVariableValue(0).toInt()
        val period1 = getVariableValue(1).toInt()
        val period2 = getVariableValue(2).toInt()
        val period3 = getVariableValue(3).toInt()
        // The longest of the four periods decides how far back the real-time update reaches.
        val period = max(
            period0,
            max(
                period1,
                max(period2, period3)
            )
        )
        // The last period + 1 entries are recomputed, clamped at 0. For example, 100 points with a
        // longest period of 20 starts at 79.
        val startIndex = max(0, dataArrayList.size - 1 - period)

        formulateRCI(dataArrayList, startIndex)
    }

    /**
     * RCI 차트 수식 계산 작업 함수
     * @param data 차트 기준 데이터
     * @param startIndex 수식 계산 시작할 데이터 인덱스
     */
    private fun formulateRCI(data: ArrayList<Double>, startIndex: Int) {
        // 마지막 데이터 인덱스
        val endIndex = data.size - 1

        // 시작 인덱스가 범위를 벗어나면 계산 안함
        if (startIndex > endIndex) return

        // RCI 지표 계산
        val period0 = getVariableValue(0).toInt()
        val period1 = getVariableValue(1).toInt()
        val period2 = getVariableValue(2).toInt()
        val period3 = getVariableValue(3).toInt()

        // 데이터 기간 값 점검 (모든 기간이 데이터 개수를 넘으면 계산 안함)
        if (period0 > data.size
            && period1 > data.size
            && period2 > data.size
            && period3 > data.size) {
            // Calculation stops only when every period exceeds the data count. Otherwise lines
            // with too long a period get NaN below.
            return
        }

        // 기존 지표 데이터 가져오기
        var lineIndicatorDataArrayList0 = getIndicatorData(0)
        // A missing line starts as a NaN list sized to the data, so index writes land inside it.
        if (lineIndicatorDataArrayList0 == null) {
            // Line0 지표 NaN 데이터 생성
            lineIndicatorDataArrayList0 = ArrayList((0 until data.size).map { Double.NaN })
        }
        var lineIndicatorDataArrayList1 = getIndicatorData(1)
        if (lineIndicatorDataArrayList1 == null) {
            // Line1 지표 NaN 데이터 생성
            lineIndicatorDataArrayList1 = ArrayList((0 until data.size).map { Double.NaN })
        }
        var lineIndicatorDataArrayList2 = getIndicatorData(2)
        if (lineIndicatorDataArrayList2 == null) {
            // Line2 지표 NaN 데이터 생성
            lineIndicatorDataArrayList2 = ArrayList((0 until data.size).map { Double.NaN })
        }
        var lineIndicatorDataArrayList3 = getIndicatorData(3)
        if (lineIndicatorDataArrayList3 == null) {
            // Line3 지표 NaN 데이터 생성
            lineIndicatorDataArrayList3 = ArrayList((0 until data.size).map { Double.NaN })
        }

        // 시작 인덱스부터 RCI 지표 데이터 생성
        for (index in startIndex..endIndex) {
            for (i in 0..3) {
                // 입력 기간 값 계산
                val period: Int
                // 지표 데이터 리스트 객체
                val indicatorData: ArrayList<Double>

                when (i) {
                    0 -> {  // RCI Line0
                        period = period0
                        indicatorData = lineIndicatorDataArrayList0
                    }
                    1 -> {  // RCI Line1
                        period = period1
                        indicatorData = lineIndicatorDataArrayList1
                    }
                    2 -> {  // RCI Line2
                        period = period2
                        indicatorData = lineIndicatorDataArrayList2
                    }
                    3 -> {  // RCI Line3
                        period = period3
                        indicatorData = lineIndicatorDataArrayList3
                    }
                    else -> {
                        // i only takes 0 to 3, so this branch exists just to assign both vals.
                        period = 0
                        indicatorData = lineIndicatorDataArrayList0
                    }
                }

                // 수식 계산
                var value: Double
                // The window runs from data[index - period + 1] to data[index]. Indexes below
                // period get NaN.
                if (period <= index && index < data.size) {
                    // 순위 차이 객체
                    var rank = 0
                    // 기간 순위 객체
                    var intervalRank: Int
                    // 순위 차이 제곱 총 합계 객체
                    var sum = 0
                    // 기간 순위 계산
                    for (j in 0 until period) {
                        // This counts window values strictly above the j-th value. Equal values
                        // are not counted, so ties share a rank.
                        intervalRank = 0
                        for (k in 0 until period) {
                            if (j != k) {   // 동기간 계산 제외
                                if (data[index - j] < data[index - k]) {
                                    intervalRank++
                                }
                            }
                        }
                        // j is the time rank, with 0 being the newest. intervalRank is the price
                        // rank, with 0 being the highest.
                        rank = j - intervalRank
                        sum += rank * rank
                    }
                    // 순위 차이 총합계를 재계산
                    val rankRatio = (sum * 6).toFloat() / (period * period * period - period)
                    // 수식 계산 결과 = (1 - 순위 차이 총합계) * 100
                    value = (1.0f - rankRatio) * 100.0
                } else {
                    // 수식 계산 결과 기본 값 설정
                    value = Double.NaN
                }

                // 계산된 데이터를 리스트에 추가/업데이트
                if (indicatorData.size == index) {
                    // A list exactly index long grows by one and a longer list is overwritten. A
                    // shorter list is left as it is.
                    indicatorData.add(value)
                } else if (indicatorData.size > index) {
                    indicatorData[index] = value
                }
            }
        }

        // RCI 지표 데이터 설정
        setIndicatorData(0, lineIndicatorDataArrayList0)
        setIndicatorData(1, lineIndicatorDataArrayList1)
        setIndicatorData(2, lineIndicatorDataArrayList2)
        setIndicatorData(3, lineIndicatorDataArrayList3)
    }
}
