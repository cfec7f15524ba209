/*
 * Builds the smoothed rate-of-change graph. When the calculator holds an indicator definition
 * under SMOOTHED_RATE_OF_CHANGE, build takes its expressions and description, and the base class
 * then computes series 0. makeData adds an exponential moving average of series 0 and the points
 * where series 0 crosses above and below that average. makeDataForReal extends the same three
 * series in place as the chart grows.
 */
package com.obvatro.heromts.chart.graph.type.indicator

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph

open class DSmoothedRateOfChangeGraph(_chartView: DMTSChartView, _block: DBlock) :
    DGraph(_chartView, _block) {

    override fun build() {
        // Without a block nothing is built, not even the base graph.
        val block = block ?: return
        val indicator = chartView.calculator.getIndicator(SMOOTHED_RATE_OF_CHANGE)
        if (indicator != null) {
            // A temporary DGraph turns the indicator setting into expressions and a description,
            // which are copied onto this graph; calcGraph is cleared before the base build runs.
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

        val close = getIndicatorData(IDX_S_ROC) ?: return
        // The EMA term is read through getVariableValue, so IDX_MA_TERM indexes the variable list.
        // Sharing the value 2 with IDX_UP therefore refers to a different list.
        val ema = getMovingAverage(ChartCalcType.EXPONENTIAL, close, getVariableValue(IDX_MA_TERM).toInt())
        setIndicatorData(IDX_MA, ema)
        setIndicatorData(IDX_UP, getCrossUp(close, ema))
        setIndicatorData(IDX_DOWN, getCrossDown(close, ema))
    }

    /**
     * 실시간 계산
     */
    override fun makeDataForReal() {
        super.makeDataForReal()

        val close = getIndicatorData(IDX_S_ROC) ?: return
        val chartDataCount = chartView.dataCount
        val emaTerm = getVariableValue(IDX_MA_TERM).toInt()
        var emaData = getIndicatorData(IDX_MA)
        // A missing average is seeded with chartDataCount NaNs, so the gap passed below is 0 for
        // it. An existing series of 99 entries on a 100-point chart gives a gap of 1.
        if (emaData == null) {
            emaData = ArrayList(List(chartDataCount) { Double.NaN })
        }
        updateMovingAverageData(
            emaData, ChartCalcType.EXPONENTIAL, close, emaTerm, chartDataCount - emaData.size
        )
        setIndicatorData(IDX_MA, emaData)

        // The cross series are updated after the average because they compare series 0 against the
        // freshly extended emaData.
        var crossUpData = getIndicatorData(IDX_UP)
        if (crossUpData == null) {
            crossUpData = ArrayList(List(chartDataCount) { Double.NaN })
        }
        updateCrossUpData(crossUpData, close, emaData, chartDataCount - crossUpData.size)
        setIndicatorData(IDX_UP, crossUpData)

        var crossDownData = getIndicatorData(IDX_DOWN)
        if (crossDownData == null) {
            crossDownData = ArrayList(List(chartDataCount) { Double.NaN })
        }
        updateCrossDownData(crossDownData, close, emaData, chartDataCount - crossDownData.size)
        setIndicatorData(IDX_DOWN, crossDownData)
    }

    companion object {
        const val SMOOTHED_RATE_OF_CHANGE = "s-roc(smoothed roc)"

        private const val IDX_S_ROC = 0
        private const val IDX_MA = 1

        private const val IDX_MA_TERM = 2

        private const val IDX_UP = 2
        private const val IDX_DOWN = 3
    }
}
