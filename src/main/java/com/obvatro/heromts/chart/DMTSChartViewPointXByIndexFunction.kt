/*
 * An (Int) -> Float function that passes each index to chartView.getPointXByIndexValue and returns
 * its result unchanged.
 */
package com.obvatro.heromts.chart

// chartView::getPointXByIndexValue
internal class DMTSChartViewPointXByIndexFunction(private val chartView: DMTSChartView) :
    ((Int) -> Float) {
    override fun invoke(index: Int): Float {
        return chartView.getPointXByIndexValue(index)
    }
}
