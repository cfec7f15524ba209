/*
 * Debounces realtime-data refreshes on the main looper. setRealtimeEvent moves a three-state
 * machine and arms one shared runnable, and that runnable's handleTimeout resets the state and
 * notifies the listener. The file also holds two ConcurrentLinkedQueue-backed containers: a plain
 * FIFO and a keyed FIFO where each key appears once.
 */
package com.obvatro.common

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentLinkedQueue

class RealDataTimer {
    private var mListener: OnRealDataTimerListener? = null
    private var mTimerState = TimerState.TimerStop
    private val m_Handler: Handler
    /**
     * Every path posts and cancels this same instance, so removeCallbacks can reliably drop a
     * pending timeout.
     */
    private val m_Runnable: Runnable = Runnable { handleTimeout() }
    private var mTimeout = 100
    private var mTimeoutForScroll = 500

    fun getRealDataTimerListener() = mListener

    fun setRealDataTimerListener(value: OnRealDataTimerListener?) {
        mListener = value
    }

    init {
        m_Handler = Handler(Looper.getMainLooper())
    }

    interface OnRealDataTimerListener {
        fun updateRealtimeData(realDataTimer: RealDataTimer?)
    }

    /**
     * The state is stopped before the listener runs, so the listener can re-arm by sending
     * REALTIME_START. removeCallbacks also drops a delayed copy left behind when SCROLL_END posted
     * an immediate run.
     */
    fun handleTimeout() {
        mTimerState = TimerState.TimerStop
        m_Handler.removeCallbacks(m_Runnable)

        mListener?.updateRealtimeData(this)
    }

    fun reset() {
        mTimerState = TimerState.TimerStop
        m_Handler.removeCallbacks(m_Runnable)
    }

    enum class TimerState {
        RealTimerStart, ScrollTimerStart, TimerStop
    }

    fun setRealtimeEvent(_iEvent: Int) {
        when (_iEvent) {
            REALTIME_START -> {
                // Repeated starts do not push the deadline back. A start at 0 ms arms for 100 ms,
                // and a second start at 50 ms returns early, so the timer still fires at 100 ms.
                if (mTimerState != TimerState.TimerStop) {
                    return
                }

                mTimerState = TimerState.RealTimerStart
                m_Handler.removeCallbacks(m_Runnable)
                m_Handler.postDelayed(m_Runnable, mTimeout.toLong())
            }
            // This also cancels a pending scroll timeout, because only the stopped state is
            // checked.
            REALTIME_END -> if (mTimerState != TimerState.TimerStop) {
                mTimerState = TimerState.TimerStop
                m_Handler.removeCallbacks(m_Runnable)
            }
            // Scrolling replaces a pending realtime timeout with the longer scroll delay, 500 ms
            // by default.
            SCROLL_START -> {
                if (mTimerState == TimerState.ScrollTimerStart) {
                    return
                }

                mTimerState = TimerState.ScrollTimerStart
                m_Handler.removeCallbacks(m_Runnable)
                m_Handler.postDelayed(m_Runnable, mTimeoutForScroll.toLong())
            }
            SCROLL_END -> if (mTimerState != TimerState.TimerStop) {
                // An active scroll timeout fires on the next loop pass instead of waiting. After a
                // realtime start, though, the pending realtime timeout stays posted and still
                // fires.
                if (mTimerState == TimerState.ScrollTimerStart) {
                    m_Handler.post(m_Runnable)
                }

                mTimerState = TimerState.TimerStop
            }
        }
    }

    /**
     * The defaults keep the current values, so either delay can be changed alone. New values only
     * apply to the next postDelayed.
     */
    fun setTimeoutValue(nTimeoutInMillis: Int = mTimeout, nTimeoutInMillisForScroll: Int = mTimeoutForScroll) {
        mTimeout = nTimeoutInMillis
        mTimeoutForScroll = nTimeoutInMillisForScroll
    }

    companion object {
        /**
         * These are the codes for setRealtimeEvent; any other value is ignored.
         */
        val REALTIME_START = 0
        val REALTIME_END = 1
        val SCROLL_START = 2
        val SCROLL_END = 3
    }

    interface BaseQueue<T> {
        val size: Int
        fun popEldest(): T?
        fun put(data: T)
        fun removeAll()
        operator fun get(index: Int): T?
    }

    class Queue<T> : BaseQueue<T> {
        private val mQueue = ConcurrentLinkedQueue<T>()

        override val size: Int
            get() = mQueue.size

        /**
         * Returns null on an empty queue, otherwise it removes and returns the head.
         */
        override fun popEldest(): T? {
            if (!mQueue.isEmpty()) {
                val t = mQueue.first()
                mQueue.remove(t)
                return t
            }
            return null
        }

        override fun put(data: T) {
            mQueue.add(data)
        }

        override fun removeAll() = mQueue.clear()

        override fun get(index: Int): T? {
            // Out-of-range indexes give null, and elementAt walks the queue from its head.
            return if (index in 0 until mQueue.size) mQueue.elementAt(index) else null
        }
    }

    class KvQueue<T>() : BaseQueue<T> {
        private val mQueue = ConcurrentLinkedQueue<Entry<T>>()

        override val size: Int
            get() = mQueue.size

        override fun popEldest(): T? {
            if (!mQueue.isEmpty()) {
                val t: Entry<T> = mQueue.first()
                mQueue.remove(t)
                return t.mValue
            }
            return null
        }

        override fun put(data: T) = put(null, data)

        /**
         * A null or empty key is ignored, and null data deletes that key's entry. An existing key
         * keeps its position and only its value changes. For example, after put("a",1), put("b",2)
         * and put("a",3), popEldest returns 3.
         */
        fun put(kv: String?, data: T?) {
            if (kv == null || kv.isEmpty()) {
                return
            }

            var pFind: Entry<T>? = null
            for (kv1 in mQueue) {
                if (kv1.mKey == kv) {
                    pFind = kv1
                    break
                }
            }

            if (data == null) {
                if (pFind != null) {
                    mQueue.remove(pFind)
                }
                return
            }

            if (pFind == null) {
                mQueue.add(Entry(kv, data))
            } else {
                pFind.mValue = data
            }
        }

        fun get(kv: String?): T? {
            if (kv == null || kv.isEmpty()) {
                return null
            }

            for (kv1 in mQueue) {
                if (kv1.mKey == kv) {
                    return kv1.mValue
                }
            }
            return null
        }

        override fun get(index: Int): T? {
            return if (index in 0 until mQueue.size) mQueue.elementAt(index).mValue else null
        }

        override fun removeAll() = mQueue.clear()

        /**
         * mValue is mutable so that put can update an entry in place without moving it in the
         * queue.
         */
        data class Entry<T>(val mKey: String, var mValue: T)
    }
}
