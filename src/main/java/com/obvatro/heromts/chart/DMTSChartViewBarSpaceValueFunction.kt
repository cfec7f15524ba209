/*
 * An (Int) -> Double function that passes the index straight to chartView.getBarSpaceValue and
 * returns its value.
 */
package com.obvatro.heromts.chart

// chartView::getBarSpaceValue
internal class DMTSChartViewBarSpaceValueFunction(private val chartView: DMTSChartView) :
    ((Int) -> Double) {
    override fun invoke(index: Int): Double {
        return chartView.getBarSpaceValue(index)
    }
}
