/*
 * A MACD variant whose build borrows the description of the calculator's "macd oscillator" setting
 * and turns calcGraph off. It then runs the MACD build, which does its own lookup and reserves the
 * seven slots. All data calculation is inherited.
 */
package com.obvatro.heromts.chart.graph.type.indicator

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph

/**
 * macd oscillator
 */
class DMACDOscillatorGraph(_chartView: DMTSChartView, _block: DBlock) : DMACDGraph(_chartView, _block) {

    override fun build() {
        val block = block ?: return
        val calcIndicator = chartView.calculator.getIndicator("macd oscillator")
        if (calcIndicator != null) {
            val graph = DGraph(chartView, block).apply {
                setCalcIndicatorSetting(calcIndicator)
            }
            desc = graph.desc
            calcGraph = false
        }
        super.build()
    }
}
