/*
 * Computes momentum as a percentage ratio: the close at index i is divided by the close period
 * positions later and multiplied by 100. This gives size minus period values in slot 0, and none
 * when the period equals the list size.
 */
package com.obvatro.heromts.chart.graph.type.indicator

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph

class DMomentumGraph(_chartView: DMTSChartView, _block: DBlock) : DGraph(_chartView, _block) {

    override fun formulate() {
        val chartDataList = chartData ?: return
        val period = getVariableValue(0).toInt()
        if (period > chartDataList.size) return
        val momentumList = ArrayList<Double>()
        for (index in 0 until chartDataList.size - period) {
            val close = chartDataList[index].closePrice
            val compareClose = chartDataList[index + period].closePrice
            // A zero reference close gives 0 instead of a division by zero. Example: a close of
            // 110 against 100 gives 110.
            val momentum = if (compareClose == 0.0) {
                0.0
            } else {
                close * 100 / compareClose
            }
            momentumList.add(momentum)
        }

        setIndicatorData(0, momentumList)
    }
}
