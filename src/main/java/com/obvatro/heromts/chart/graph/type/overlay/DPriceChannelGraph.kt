package com.obvatro.heromts.chart.graph.type.overlay

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph

import java.util.ArrayList

/**
 * 가격 채널 Graph Class
 *
 */
class DPriceChannelGraph(_chartView: DMTSChartView, _block: DBlock) : DGraph(_chartView, _block) {

    // region override 함수
    override fun formulate() {
        // chart data 유효성 검사
        val cData = chartData ?: return

        val highDataArr = ArrayList<Double>()
        val lowDataArr = ArrayList<Double>()
        val middleDataArr = ArrayList<Double>()
        val period = getVariableValue(0).toInt()
        var position = getVariableValue(1).toInt()
        // A period longer than the data clears the indicator data and returns early.
        if (period > cData.size) {
            setIndicatorData(0, highDataArr)
            setIndicatorData(1, lowDataArr)
            setIndicatorData(2, middleDataArr)
            return
        }
        // Example: with 100 bars and period 20, count is 81, so windows start at position
        // through 80.
        val count = cData.size - period + 1

        // 구간별 최고가/최저가 계산
        while (position < count) {
            val position1 = position
            val position2 = position1 + period
            val hl = getChartHighestLowest(cData, position1, position2)
            val high = hl[0]
            val low = hl[1]
            // A window with an infinite high or low (no bars in it) keeps its place as NaN, so the
            // lists still line up with window positions.
            if (!high.isInfinite() && !low.isInfinite()) {
                highDataArr.add(high)
                lowDataArr.add(low)
                middleDataArr.add((high + low) / 2)
            } else {
                highDataArr.add(Double.NaN)
                lowDataArr.add(Double.NaN)
                middleDataArr.add(Double.NaN)
            }
            position++
        }

        // set data
        setIndicatorData(0, highDataArr)
        setIndicatorData(1, lowDataArr)
        setIndicatorData(2, middleDataArr)
    }
    // endregion
}
