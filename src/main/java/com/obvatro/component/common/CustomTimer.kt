/*
 * Drives a repeating tick: a java.util.Timer fires every period milliseconds on its own thread,
 * each firing is posted to a main-looper Handler, and runTimer then passes the count and tag to
 * the listener. A non-null mHandler marks the timer as running and ties queued ticks to the
 * current start.
 */
package com.obvatro.component.common

import android.os.Handler
import android.os.Looper
import java.util.Timer
import java.util.TimerTask

class CustomTimer {
    var mTimer: Timer? = null
    var mSendTimer: TimerTask? = null
    var mHandler: Handler? = null
    var period: Int = 0
    var tag: Any? = null
    var count: Long = 0

    /**
     * Reports the current count before incrementing it, so the first tick delivers 0, the next 1,
     * and so on.
     */
    public fun runTimer() {
        listerner?.runTimer(count, tag)
        count += 1
    }

    constructor()

    constructor(period: Int) {
        this.period = period
    }
    
    val isRunTimer: Boolean
        get() = mHandler != null

    fun interface OnTimerListener {
        fun runTimer(count: Long, tag: Any?)
    }

    var listerner: OnTimerListener? = null

    fun setOnTimerListener(listerner: OnTimerListener?) {
        this.listerner = listerner
    }

    fun startTimer(): Boolean {
        // A zero or negative period cannot be scheduled, so nothing starts and false is returned.
        if (period <= 0) {
            return false
        }
        if ( mHandler == null) {
            mHandler = Handler(Looper.getMainLooper())
            count = 0
            mSendTimer =
                    object : TimerTask() {
                        override fun run() {
                            // Hand each tick over to the main thread
                            val handler = mHandler ?: return
                            val runnable = Runnable {
                                // Ticks queued before stopTimer ran, or queued by an earlier
                                // start, find a different or null mHandler and are dropped here.
                                if (mHandler === handler) {
                                    runTimer()
                                }
                            }
                            try {
                                handler.post(runnable);
                            } catch (e: Exception) {
                                stopTimer()
                            }
                        }
                    }
            if (mTimer == null) {
                mTimer = Timer()
                try {
                    // Delay and repeat are both period in milliseconds: with period 500 the first
                    // tick comes after about 500 ms, then one every 500 ms.
                    mTimer!!.schedule(mSendTimer!!, period.toLong(), period.toLong())
                } catch (e: Exception) {
                    stopTimer()
                }
            }
        }
        return true
    }

    fun stopTimer() {
        mTimer?.cancel()
        mTimer = null

        mSendTimer?.cancel()
        mSendTimer = null

        mHandler = null
    }
}
