/*
 * A Runnable that calls chartView.makeDataForReal each time it runs, on whichever thread runs it.
 */
package com.obvatro.heromts.chart

internal class DMTSChartViewMakeDataForRealTask(private val chartView: DMTSChartView) : Runnable {

    override fun run() {
        chartView.makeDataForReal()
    }
}
