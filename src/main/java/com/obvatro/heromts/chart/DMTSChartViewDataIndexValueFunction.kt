/*
 * Wraps chartView.getDataIndexByPointXValue as a (Float) -> Int function, returning its result for
 * each x unchanged.
 */
package com.obvatro.heromts.chart

// chartView::getDataIndexByPointXValue
internal class DMTSChartViewDataIndexValueFunction(private val chartView: DMTSChartView) :
    ((Float) -> Int) {
    override fun invoke(x: Float): Int {
        return chartView.getDataIndexByPointXValue(x)
    }
}
