/*
 * Starts the V3 root-check scan with argument 1056, but only when an instance is available.
 */
package com.obvatro.manager

import com.obvatro.App
import com.obvatro.v3.V3Interface

object StartV3Action : Function0<Unit> {
    override fun invoke() = startRootcheck()

    private fun startRootcheck() {
        V3Interface.getInstance(App.mainActivity)?.startRootcheckScan(1056)
    }
}
