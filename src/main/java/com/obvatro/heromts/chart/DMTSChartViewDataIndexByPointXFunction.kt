/*
 * A (Float) -> Int function that hands x to chartView.getDataIndexByPointXValue and returns
 * whatever Int it yields.
 */
package com.obvatro.heromts.chart

// chartView::getDataIndexByPointXValue
internal class DMTSChartViewDataIndexByPointXFunction(private val chartView: DMTSChartView) :
    ((Float) -> Int) {
    override fun invoke(x: Float): Int {
        return chartView.getDataIndexByPointXValue(x)
    }
}
