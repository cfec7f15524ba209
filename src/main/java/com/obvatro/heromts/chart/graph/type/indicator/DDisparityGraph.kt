/*
 * Computes disparity: each bar's close as a percentage of four moving averages. Their periods come
 * from variables 0–3, and the fourth is read straight from getConfig().variableValues. The results
 * go to slots 0–3, one per period.
 */
package com.obvatro.heromts.chart.graph.type.indicator

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph

class DDisparityGraph(_chartView: DMTSChartView, _block: DBlock) : DGraph(_chartView, _block) {

    override fun formulate() {
        val chartData = chartData ?: return
        val maTerm1 = getVariableValue(0).toInt()
        val maTerm2 = getVariableValue(1).toInt()
        val maTerm3 = getVariableValue(2).toInt()
        val maTerm4 = getConfig().variableValues[3].toInt()

        // If any period exceeds the bar count, none of the four slots is updated.
        if (maTerm1 > chartData.size ||
            maTerm2 > chartData.size ||
            maTerm3 > chartData.size ||
            maTerm4 > chartData.size
        ) {
            return
        }

        val maList1 = getChartMovingAverage(0, 0, maTerm1)
        val maList2 = getChartMovingAverage(0, 0, maTerm2)
        val maList3 = getChartMovingAverage(0, 0, maTerm3)
        val maList4 = getChartMovingAverage(0, 0, maTerm4)

        val dList1 = ArrayList<Double>()
        val dList2 = ArrayList<Double>()
        val dList3 = ArrayList<Double>()
        val dList4 = ArrayList<Double>()
        for (i in 0 until chartData.size) {
            // Values are appended from bar 0 onward, so each result list is as long as the shorter
            // of its average list and the bar list. A close of 110 against an average of 100 gives
            // 110; a NaN average gives NaN.
            if (maList1.size > i) {
                dList1.add((chartData[i].closePrice / maList1[i]) * 100)
            }
            if (maList2.size > i) {
                dList2.add((chartData[i].closePrice / maList2[i]) * 100)
            }
            if (maList3.size > i) {
                dList3.add((chartData[i].closePrice / maList3[i]) * 100)
            }
            if (maList4.size > i) {
                dList4.add((chartData[i].closePrice / maList4[i]) * 100)
            }
        }
        setIndicatorData(0, dList1)
        setIndicatorData(1, dList2)
        setIndicatorData(2, dList3)
        setIndicatorData(3, dList4)
    }
}
