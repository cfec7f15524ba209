/*
 * Wraps chartView.getBarSpaceValue as an (Int) -> Double function, returning its result for each
 * index unchanged.
 */
package com.obvatro.heromts.chart

// chartView::getBarSpaceValue
internal class DMTSChartViewBarSpaceFunction(private val chartView: DMTSChartView) :
    ((Int) -> Double) {
    override fun invoke(index: Int): Double {
        return chartView.getBarSpaceValue(index)
    }
}
