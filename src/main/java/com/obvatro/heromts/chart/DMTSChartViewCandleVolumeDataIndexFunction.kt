package com.obvatro.heromts.chart

// chartView::getDataIndexByPointXForCandleVolume
internal class DMTSChartViewCandleVolumeDataIndexFunction(private val chartView: DMTSChartView) :
    ((Float) -> Int) {
    /**
     * Uses the candle volume index lookup, not getDataIndexByPointXValue.
     */
    override fun invoke(p1: Float): Int {
        return chartView.getDataIndexByPointXForCandleVolume(p1)
    }
}
