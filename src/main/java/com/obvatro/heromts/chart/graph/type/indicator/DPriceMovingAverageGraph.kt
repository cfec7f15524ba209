package com.obvatro.heromts.chart.graph.type.indicator

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph

/**
 * 가격 이평선 차트 그래프 클래스
 */
class DPriceMovingAverageGraph(
    _chartView: DMTSChartView,
    _block: DBlock
) : DGraph(_chartView, _block) {

    override fun build() {
        val block = block ?: return
        // Only desc is taken from the calculator; expressions and calcGraph keep their inherited
        // values.
        val indicator = chartView.calculator.getIndicator("가격 이동평균")
        if (indicator != null) {
            val graph = DGraph(chartView, block)
            graph.setCalcIndicatorSetting(indicator)
            desc = graph.desc
        }
        super.build()
    }

    override fun makeData() {
        // 지표 생성에 필요한 설정 정보 갯수 미달
        if (config.variableValues.size < 12) {
            // Slots 10 and 11 are read below, so fewer than 12 values leaves every line unchanged.
            return
        }

        // 지표 데이터 타입 및 지표 종류 가져오기
        val dataTypeString = config.variableValues[10]
        // Slots 10 and 11 hold type names. Slots below drawVisibles.size are read as periods.
        val calcTypeString = config.variableValues[11]
        // A name missing from either map stops the calculation.
        val dataType = dataTypeMap[dataTypeString] ?: return
        val calcType = calcTypeMap[calcTypeString] ?: return

        // 기준 데이터 가져오기
        val data = chartView.getDataArrayList(dataCode, dataType, false)

        // 기준 데이터가 없으면 지표 계산 안함
        if (data.isEmpty()) {
            return
        }

        // 가격 이평선 지표 생성
        for (i in 0 until config.drawVisibles.size) {
            // 지표를 구성하는 그래프 표시 여부 체크
            if (config.drawVisibles[i]) {
                // 이동평균 계산에 필요한 입력 값 가져오기
                val period = config.variableValues[i].toIntOrNull() ?: continue
                // 이동평균 지표 데이터 생성
                val indicatorDataArrayList = getMovingAverage(calcType, data, period)
                // Line i is written only when it is visible and its period parses. Otherwise index
                // i keeps its earlier data.
                setIndicatorData(i, indicatorDataArrayList)
            }
        }
    }

    override fun makeDataForReal() {
        // 지표 생성에 필요한 설정 정보 갯수 미달
        if (config.variableValues.size < 12) {
            return
        }

        // 지표 데이터 타입 및 지표 종류 가져오기
        val dataTypeString = config.variableValues[10]
        val calcTypeString = config.variableValues[11]
        val dataType = dataTypeMap[dataTypeString] ?: return
        val calcType = calcTypeMap[calcTypeString] ?: return

        // 기준 데이터 가져오기
        val data = chartView.getDataArrayList(dataCode, dataType, false)

        // 기준 데이터가 없으면 지표 계산 안함
        if (data.isEmpty()) {
            return
        }

        // The count comes from the base data here, not from chartView.dataCount.
        val dataCount = data.size

        // 가격 이평선 지표 생성
        for (i in 0 until config.drawVisibles.size) {
            // 지표를 구성하는 그래프 표시 여부 체크
            if (config.drawVisibles[i]) {
                // 이동평균 계산에 필요한 입력값 가져오기
                val period = config.variableValues[i].toIntOrNull() ?: continue
                // 이동평균 실시간 지표 데이터 반영
                var indicatorDataArrayList = getIndicatorData(i)
                // A new NaN list is sized to the data, so the missing count passed below is 0.
                if (indicatorDataArrayList == null) {
                    // 이동평균 지표 NaN 데이터 생성
                    indicatorDataArrayList = ArrayList((0 until dataCount).map { Double.NaN })
                }
                // The last argument is how many entries the list lacks. For example, 50 data
                // points with 49 stored values gives 1.
                updateMovingAverageData(
                    indicatorDataArrayList,
                    calcType,
                    data,
                    period,
                    dataCount - indicatorDataArrayList.size
                )
                setIndicatorData(i, indicatorDataArrayList)
            }
        }
    }
}
