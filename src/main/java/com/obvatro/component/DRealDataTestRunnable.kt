/*
 * Runnable that passes a stored JSON string to setRealDataD on the debug holder's chart.
 */
package com.obvatro.component

class DRealDataTestRunnable(
    private val debug: DChart.DRealDataTestForDebug,
    private val outputJSONString: String) : Runnable {


    override fun run() {
        debug.chart.setRealDataD(outputJSONString)
    }


}
