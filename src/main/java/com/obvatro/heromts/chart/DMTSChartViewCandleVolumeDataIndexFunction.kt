/*
 * A (Float) -> Int function that passes x to chartView.getDataIndexByPointXForCandleVolume and
 * returns the Int it gives back.
 */
package com.obvatro.heromts.chart

// chartView::getDataIndexByPointXForCandleVolume
internal class DMTSChartViewCandleVolumeDataIndexFunction(private val chartView: DMTSChartView) :
    ((Float) -> Int) {
    override fun invoke(x: Float): Int {
        return chartView.getDataIndexByPointXForCandleVolume(x)
    }
}
