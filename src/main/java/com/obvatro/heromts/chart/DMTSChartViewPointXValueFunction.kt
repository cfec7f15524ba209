/*
 * Wraps chartView.getPointXByIndexValue as an (Int) -> Float function, returning its value for
 * each index unchanged.
 */
package com.obvatro.heromts.chart

// chartView::getPointXByIndexValue
internal class DMTSChartViewPointXValueFunction(private val chartView: DMTSChartView) :
    ((Int) -> Float) {
    override fun invoke(index: Int): Float {
        return chartView.getPointXByIndexValue(index)
    }
}
