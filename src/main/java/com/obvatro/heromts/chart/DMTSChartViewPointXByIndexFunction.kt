package com.obvatro.heromts.chart

// chartView::getPointXByIndexValue
internal class DMTSChartViewPointXByIndexFunction(private val chartView: DMTSChartView) :
    ((Int) -> Float) {
    /**
     * Function object for chartView.getPointXByIndexValue. It is the inverse direction of the
     * index lookup.
     */
    override fun invoke(p1: Int): Float {
        return chartView.getPointXByIndexValue(p1)
    }
}
