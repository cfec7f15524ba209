/*
 * Builds the sonar momentum graph from the calculator's indicator definition and adds cross-up and
 * cross-down markers between series 0 and series 1, both already produced by the base calculation.
 * No average is computed here. makeData builds the two marker series in full, and makeDataForReal
 * extends them in place.
 */
package com.obvatro.heromts.chart.graph.type.indicator

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph

open class DSonarMomentumGraph(_chartView: DMTSChartView, _block: DBlock) :
    DGraph(_chartView, _block) {

    override fun build() {
        val block = block ?: return
        val indicator = chartView.calculator.getIndicator(SONAR_MOMENTUM)
        if (indicator != null) {
            // The indicator setting is applied to a throwaway DGraph whose expressions and
            // description are copied here; calcGraph is cleared before the base build.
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

        val close = getIndicatorData(IDX_SONAR_MOMENTUM)
        val ma = getIndicatorData(IDX_MA)
        // Both series must exist; if either is missing, the cross series are left as they were.
        if (close == null || ma == null) return
        setIndicatorData(IDX_UP, getCrossUp(close, ma))
        setIndicatorData(IDX_DOWN, getCrossDown(close, ma))
    }

    /**
     * 실시간 계산
     */
    override fun makeDataForReal() {
        super.makeDataForReal()

        val close = getIndicatorData(IDX_SONAR_MOMENTUM)
        val ma = getIndicatorData(IDX_MA)
        if (close == null || ma == null) return
        val chartDataCount = chartView.dataCount

        var crossUpData = getIndicatorData(IDX_UP)
        // Seeding with chartDataCount NaNs makes the gap argument below 0 for a new list. An
        // existing list one entry shorter than the chart gives 1.
        if (crossUpData == null) {
            crossUpData = ArrayList(List(chartDataCount) { Double.NaN })
        }
        updateCrossUpData(crossUpData, close, ma, chartDataCount - crossUpData.size)
        setIndicatorData(IDX_UP, crossUpData)

        var crossDownData = getIndicatorData(IDX_DOWN)
        if (crossDownData == null) {
            crossDownData = ArrayList(List(chartDataCount) { Double.NaN })
        }
        updateCrossDownData(crossDownData, close, ma, chartDataCount - crossDownData.size)
        setIndicatorData(IDX_DOWN, crossDownData)
    }

    companion object {
        const val SONAR_MOMENTUM = "sonar momentum"

        private const val IDX_SONAR_MOMENTUM = 0


        private const val IDX_MA = 1

        private const val IDX_UP = 2
        private const val IDX_DOWN = 3
    }
}
