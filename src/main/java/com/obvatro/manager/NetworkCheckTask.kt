/*
 * On each timer tick, checks whether the network is up; if it is, sends event 3000 and stops the
 * timer. After RETRY_MAX_CTN failed ticks it sends event 3001 and stops instead. The retry count
 * lives in DDeviceManager, so it carries over from tick to tick.
 */
package com.obvatro.manager

import com.obvatro.common.Util
import java.util.Timer
import java.util.TimerTask

internal class NetworkCheckTask(private val timer: Timer) : TimerTask() {
    override fun run() {
        with(DDeviceManager) {
            if (isNetworkAvailableD()) {
                timer.cancel()
                Util.sendCoreEvent(
                    -1,
                    -1,
                    3000,
                    ""
                )
                return
            }

            // 재시도 횟수
            retryCtn++
            if (retryCtn >= RETRY_MAX_CTN) {
                timer.cancel()
                Util.sendCoreEvent(
                    -1,
                    -1,
                    3001,
                    ""
                )
            }
        }

    }
}
