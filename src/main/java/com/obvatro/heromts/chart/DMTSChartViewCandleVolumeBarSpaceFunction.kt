/*
 * An (Int) -> Double function that forwards each index to chartView.getBarSpaceForCandleVolume and
 * returns that value unchanged.
 */
package com.obvatro.heromts.chart

// chartView::getBarSpaceForCandleVolume
internal class DMTSChartViewCandleVolumeBarSpaceFunction(private val chartView: DMTSChartView) :
    ((Int) -> Double) {
    override fun invoke(index: Int): Double {
        return chartView.getBarSpaceForCandleVolume(index)
    }
}
