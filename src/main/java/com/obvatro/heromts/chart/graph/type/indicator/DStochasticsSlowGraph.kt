/*
 * Builds the slow stochastics graph. The calculator's indicator definition, when present, supplies
 * the expressions and description, and the base class computes slow K as series 0. This class
 * derives slow D as its exponential moving average, plus the points where K crosses above and
 * below D. makeData computes these three series from scratch. makeDataForReal extends them as the
 * chart grows, updating D first because both cross series compare against it.
 */
package com.obvatro.heromts.chart.graph.type.indicator

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph

open class DStochasticsSlowGraph(_chartView: DMTSChartView, _block: DBlock) :
    DGraph(_chartView, _block) {

    /**
     * 그래프 빌드
     */
    override fun build() {
        // No block means no build at all.
        val block = block ?: return

        val indicator = chartView.calculator.getIndicator(STOCHASTICS_SLOW)
        if (indicator != null) {
            // Only the expressions and desc of this temporary graph are kept; calcGraph is cleared
            // before the base build.
            val dGraph = DGraph(chartView, block)
            dGraph.setCalcIndicatorSetting(indicator)
            expressions = dGraph.expressions
            desc = dGraph.desc
            calcGraph = false
        }
        super.build()
    }

    /**
     * 차트 계산
     */
    override fun makeData() {
        super.makeData()

        val slowK = getIndicatorData(IDX_SLOW_K) ?: return
        // The term is variable 2, while data series 2 holds the cross-up markers; getVariableValue
        // and setIndicatorData index different lists.
        val slowD = getMovingAverage(ChartCalcType.EXPONENTIAL, slowK, getVariableValue(IDX_MA_TERM).toInt())
        setIndicatorData(IDX_SLOW_D, slowD)
        setIndicatorData(IDX_CROSS_UP, getCrossUp(slowK, slowD))
        setIndicatorData(IDX_CROSS_DOWN, getCrossDown(slowK, slowD))
    }

    /**
     * 실시간 계산
     */
    override fun makeDataForReal() {
        super.makeDataForReal()

        val slowK = getIndicatorData(IDX_SLOW_K) ?: return
        val chartDataCount = chartView.dataCount
        val maTerm = getVariableValue(IDX_MA_TERM).toInt()
        var slowD = getIndicatorData(IDX_SLOW_D)
        // A missing D series is created as chartDataCount NaNs, making the gap passed below 0. A
        // stored series of 149 entries on a 150-point chart gives 1.
        if (slowD == null) {
            slowD = ArrayList(List(chartDataCount) { Double.NaN })
        }
        updateMovingAverageData(
            slowD, ChartCalcType.EXPONENTIAL, slowK, maTerm, chartDataCount - slowD.size
        )
        setIndicatorData(IDX_SLOW_D, slowD)

        // The cross series read the D series just updated, so this must follow the moving-average
        // update.
        var crossUpData = getIndicatorData(IDX_CROSS_UP)
        if (crossUpData == null) {
            crossUpData = ArrayList(List(chartDataCount) { Double.NaN })
        }
        updateCrossUpData(crossUpData, slowK, slowD, chartDataCount - crossUpData.size)
        setIndicatorData(IDX_CROSS_UP, crossUpData)

        var crossDownData = getIndicatorData(IDX_CROSS_DOWN)
        if (crossDownData == null) {
            crossDownData = ArrayList(List(chartDataCount) { Double.NaN })
        }
        updateCrossDownData(crossDownData, slowK, slowD, chartDataCount - crossDownData.size)
        setIndicatorData(IDX_CROSS_DOWN, crossDownData)
    }

    companion object {
        const val STOCHASTICS_SLOW = "stochastics slow"

        private const val IDX_SLOW_K = 0
        private const val IDX_SLOW_D = 1

        private const val IDX_MA_TERM = 2

        private const val IDX_CROSS_UP = 2
        private const val IDX_CROSS_DOWN = 3
    }
}
