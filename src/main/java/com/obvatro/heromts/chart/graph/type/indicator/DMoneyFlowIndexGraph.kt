/*
 * Computes a money flow index from typical prices and volumes and stores it in slot 0. Each
 * typical price times its volume counts as positive flow when the price is above the next entry
 * and as negative flow otherwise. Each window of period entries then sums both flows and turns
 * their ratio into a value from 0 to 100.
 */
package com.obvatro.heromts.chart.graph.type.indicator

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph

open class DMoneyFlowIndexGraph(_chartView: DMTSChartView, _block: DBlock) : DGraph(_chartView, _block) {

    override fun formulate() {
        val chartDataList = chartData ?: return
        val period = getVariableValue(0).toInt()
        if (period > chartDataList.size) return
        val mfArray = getDataArrayList(DMTSChartView.ChartDataType.TYPICAL, false)
        val positiveMoneyFlow = mutableListOf<Double>()
        val negativeMoneyFlow = mutableListOf<Double>()
        // The loop walks backward and inserts at the front, so both flow lists stay aligned with
        // the source indexes and hold one entry fewer than the typical list. Equal prices count as
        // negative flow.
        for (index in mfArray.size - 2 downTo 0) {
            val volume = chartDataList[index].volume
            val moneyFlow = mfArray[index] * volume
            if (mfArray[index] > mfArray[index + 1]) {
                positiveMoneyFlow.add(0, moneyFlow)
                negativeMoneyFlow.add(0, 0.0)
            } else {
                positiveMoneyFlow.add(0, 0.0)
                negativeMoneyFlow.add(0, moneyFlow)
            }
        }
        val moneyFlowIndex = ArrayList<Double>()
        // This yields the flow count minus period values. When the period is at least the flow
        // count, the result is empty.
        for (index in 0 until positiveMoneyFlow.size - period) {
            var positiveSum = 0.0
            var negativeSum = 0.0
            for (calcIndex in index until index + period) {
                positiveSum += positiveMoneyFlow[calcIndex]
                negativeSum += negativeMoneyFlow[calcIndex]
            }
            // With no negative flow the ratio is infinite and the index 100. Example: positive 300
            // and negative 100 give a ratio of 3 and an index of 75.
            val moneyFlowRatio = if (negativeSum == 0.0) Double.POSITIVE_INFINITY else positiveSum / negativeSum
            moneyFlowIndex.add(100.0 - (100.0 / (1 + moneyFlowRatio)))
        }
        setIndicatorData(0, moneyFlowIndex)
    }
}
