/*
 * Builds the fast stochastics graph. The calculator's indicator definition, when present, supplies
 * the expressions and description, and the base class computes fast K as series 0. This class
 * derives fast D as its exponential moving average, plus the points where K crosses above and
 * below D. makeData computes these three series from scratch. makeDataForReal keeps them growing
 * with the chart, updating D first because both cross series compare against it.
 */
package com.obvatro.heromts.chart.graph.type.indicator

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph

open class DStochasticsFastGraph(_chartView: DMTSChartView, _block: DBlock) :
    DGraph(_chartView, _block) {

    /**
     * 그래프 빌드
     */
    override fun build() {
        // No block means no build at all.
        val block = block ?: return

        val indicator = chartView.calculator.getIndicator(STOCHASTICS_FAST)
        if (indicator != null) {
            // Only the expressions and desc of this temporary graph are kept; calcGraph is cleared
            // afterwards.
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

        val fastK = getIndicatorData(IDX_FAST_K) ?: return
        // The term comes from variable 1, while fast D is stored as data series 1; the two indices
        // belong to different lists.
        val fastD = getMovingAverage(ChartCalcType.EXPONENTIAL, fastK, getVariableValue(IDX_MA_TERM).toInt())
        setIndicatorData(IDX_FAST_D, fastD)
        setIndicatorData(IDX_CROSS_UP, getCrossUp(fastK, fastD))
        setIndicatorData(IDX_CROSS_DOWN, getCrossDown(fastK, fastD))
    }

    /**
     * 실시간 계산
     */
    override fun makeDataForReal() {
        super.makeDataForReal()

        val fastK = getIndicatorData(IDX_FAST_K) ?: return
        val chartDataCount = chartView.dataCount
        val maTerm = getVariableValue(IDX_MA_TERM).toInt()
        var fastD = getIndicatorData(IDX_FAST_D)
        // A missing D series is created as chartDataCount NaNs, which makes the gap passed below
        // 0. A stored series of 199 entries on a 200-point chart yields 1.
        if (fastD == null) {
            fastD = ArrayList(List(chartDataCount) { Double.NaN })
        }
        updateMovingAverageData(
            fastD, ChartCalcType.EXPONENTIAL, fastK, maTerm, chartDataCount - fastD.size
        )
        setIndicatorData(IDX_FAST_D, fastD)

        // The cross series use the D series just updated, so this must follow the moving-average
        // update.
        var crossUpData = getIndicatorData(IDX_CROSS_UP)
        if (crossUpData == null) {
            crossUpData = ArrayList(List(chartDataCount) { Double.NaN })
        }
        updateCrossUpData(crossUpData, fastK, fastD, chartDataCount - crossUpData.size)
        setIndicatorData(IDX_CROSS_UP, crossUpData)

        var crossDownData = getIndicatorData(IDX_CROSS_DOWN)
        if (crossDownData == null) {
            crossDownData = ArrayList(List(chartDataCount) { Double.NaN })
        }
        updateCrossDownData(crossDownData, fastK, fastD, chartDataCount - crossDownData.size)
        setIndicatorData(IDX_CROSS_DOWN, crossDownData)
    }

    companion object {
        const val STOCHASTICS_FAST = "stochastics fast"

        private const val IDX_FAST_K = 0
        private const val IDX_FAST_D = 1

        private const val IDX_MA_TERM = 1

        private const val IDX_CROSS_UP = 2
        private const val IDX_CROSS_DOWN = 3
    }
}
