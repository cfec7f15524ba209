/*
 * An (Int) -> Float function that passes each index to chartView.getPointXByIndexForCandleVolume
 * and returns its result unchanged.
 */
package com.obvatro.heromts.chart

// chartView::getPointXByIndexForCandleVolume
internal class DMTSChartViewCandleVolumePointXFunction(private val chartView: DMTSChartView) :
    ((Int) -> Float) {
    override fun invoke(index: Int): Float {
        return chartView.getPointXByIndexForCandleVolume(index)
    }
}
