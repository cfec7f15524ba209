/*
 * Draws a moving-average channel: a simple moving average of highs and one of lows, each pushed
 * outward by a fractional percent. build takes its settings from the calculator's indicator.
 * makeData computes all four lines from bar 0, and makeDataForReal recomputes a tail and copies it
 * into the stored lists. formulateMAC does the math and caches the raw averages in slots 5 and 6
 * so real-time passes can extend them. Slots 0–3 hold outer high, high average, low average and
 * outer low, in that order.
 */
package com.obvatro.heromts.chart.graph.type.overlay

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph

import java.util.ArrayList
import kotlin.math.min

/**
 * 이동평균 채널 Graph Class
 *
 */
class DMACGraph(_chartView: DMTSChartView, _block: DBlock) : DGraph(_chartView, _block) {

    // region override 함수

    override fun build() {
        // Without a block the method returns before super.build runs, so nothing is built.
        val b = block ?: return
        chartView.calculator.getIndicator("mac(moving average channels)")?.run {
            // A temporary DGraph applies the indicator's settings only so its desc can be copied
            // here, and calcGraph is then cleared. If the indicator is not found, the current desc
            // and calcGraph stay as they are.
            desc = DGraph(chartView, b).apply {
                setCalcIndicatorSetting(this@run)
            }.desc
            calcGraph = false
        }

        super.build()
    }

    override fun makeData() {
        // This is a full pass from index 0. If formulateMAC returns null because the period is
        // invalid, or returns fewer than four lists, the slots keep their old data.
        formulateMAC(0)?.let { dataList ->
            if (dataList.size >= 4) {
                dataList[0].let { setIndicatorData(0, it) }
                dataList[1].let { setIndicatorData(1, it) }
                dataList[2].let { setIndicatorData(2, it) }
                dataList[3].let { setIndicatorData(3, it) }
            }
        }
    }

    override fun makeDataForReal() {
        // 유효성 검사
        val size = chartView.dataCount
        val period = getVariableValue(0).toInt()
        if (period > size || period <= 0) return

        // 변수 처리
        val upDataCalc = getIndicatorData(0) ?: ArrayList(MutableList(size) { Double.NaN })
        val midDataCalc = getIndicatorData(1) ?: ArrayList(MutableList(size) { Double.NaN })
        val downDataCalc = getIndicatorData(2) ?: ArrayList(MutableList(size) { Double.NaN })
        val lowDataCalc = getIndicatorData(3) ?: ArrayList(MutableList(size) { Double.NaN })

        // 계산할 Index Count
        val calcIndexCount = getRealCalcIndexCount(upDataCalc, period, size - upDataCalc.size)
        val startIndex = calcIndexCount.first
        val calcCount = calcIndexCount.second
        if (startIndex < 0 || calcCount < 0) return

        // 이동평균 채널선 데이터
        formulateMAC(startIndex)?.let { dataList ->
            if (dataList.size >= 4) {
                val upData = dataList[0]
                val midData = dataList[1]
                val downData = dataList[2]
                val lowData = dataList[3]

                // calcCount values from the new result go into the stored lists, which are then
                // written back to slots 0–3.
                copyData(upDataCalc, upData, calcCount)
                copyData(midDataCalc, midData, calcCount)
                copyData(downDataCalc, downData, calcCount)
                copyData(lowDataCalc, lowData, calcCount)

                setIndicatorData(0, upDataCalc)
                setIndicatorData(1, midDataCalc)
                setIndicatorData(2, downDataCalc)
                setIndicatorData(3, lowDataCalc)
            }
        }
    }
    // endregion

    // region 멤버 함수
    // 이동평균 채널 계산
    private fun formulateMAC(startPosition: Int): Array<ArrayList<Double>>? {
        // 유효성 검사 (2: 고가, 3: 저가)
        val highData = chartView.getDataArrayList(dataCode, DMTSChartView.ChartDataType.HIGH, false)
        val lowData = chartView.getDataArrayList(dataCode, DMTSChartView.ChartDataType.LOW, false)
        val size = min(highData.size, lowData.size)
        val period = getVariableValue(0).toInt()
        val percent = getVariableValue(1)
        if (period > size || period <= 0) return null

        // 기간별 이동평균선 차트 데이터
        val (highMA, lowMA) = if (startPosition > 0) {
            // 현재까지 계산된 데이터
            val high = getIndicatorData(5) ?: ArrayList(MutableList(size) { Double.NaN })
            // On the real-time path the cached averages are passed on with the number of bars
            // added since they were stored, instead of being recomputed from scratch.
            updateMovingAverageData(high, ChartCalcType.SIMPLE, highData, period, size - high.size)
            // 현재까지 계산된 데이터
            val low = getIndicatorData(6) ?: ArrayList(MutableList(size) { Double.NaN })
            updateMovingAverageData(low, ChartCalcType.SIMPLE, lowData, period, size - low.size)
            high to low
        } else getMovingAverage(ChartCalcType.SIMPLE, highData, period, startPosition) to getMovingAverage(ChartCalcType.SIMPLE, lowData, period, startPosition)
        // Slots 5 and 6 keep the raw averages for the next real-time pass. They are separate from
        // slots 0–3, which the callers fill.
        setIndicatorData(5, highMA)
        setIndicatorData(6, lowMA)

        // 이동평균선 체널 계산
        val maChannelHigh = ArrayList(MutableList(size) { Double.NaN })
        val movingAverageHigh = ArrayList(MutableList(size) { Double.NaN })
        val movingAverageLow = ArrayList(MutableList(size) { Double.NaN })
        val maChannelLow = ArrayList(MutableList(size) { Double.NaN })
        // Entries before index period-1 stay NaN. percent is used as a fraction: highMA 100 and
        // lowMA 90 with percent 0.05 give 105, 100, 90 and 85.5.
        for (i in period - 1 until size) {
            maChannelHigh[i] = highMA[i] * (1 + percent)
            movingAverageHigh[i] = highMA[i]
            movingAverageLow[i] = lowMA[i]
            maChannelLow[i] = lowMA[i] * (1 - percent)
        }

        // result
        return arrayOf(maChannelHigh, movingAverageHigh, movingAverageLow, maChannelLow)
    }
    // endregion
}
