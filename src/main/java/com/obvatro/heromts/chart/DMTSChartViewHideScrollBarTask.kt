/*
 * A Runnable whose run calls invalidate on chartInnerView and does nothing while that view is
 * null.
 */
package com.obvatro.heromts.chart

internal class DMTSChartViewHideScrollBarTask(private val chartView: DMTSChartView) : Runnable {

    override fun run() {
        chartView.chartInnerView?.invalidate()
    }
}
