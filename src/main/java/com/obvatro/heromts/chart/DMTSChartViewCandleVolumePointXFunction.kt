package com.obvatro.heromts.chart

// chartView::getPointXByIndexForCandleVolume
internal class DMTSChartViewCandleVolumePointXFunction(private val chartView: DMTSChartView) :
    ((Int) -> Float) {
    /**
     * Uses the candle volume x mapping, not getPointXByIndexValue.
     */
    override fun invoke(p1: Int): Float {
        return chartView.getPointXByIndexForCandleVolume(p1)
    }
}
