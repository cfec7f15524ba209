/*
 * Hands out increasing Long packet ids from one process-wide counter that starts at 20, so the
 * first id returned is 21.
 */
package com.obvatro.widget.network.utils

import java.util.concurrent.atomic.AtomicLong

class AutoIncPacketIds {

    private val sNextGeneratedUniqueId = AtomicLong(20)

    @Synchronized
    fun generateNewPacketId(): Long {
        val packetId = sNextGeneratedUniqueId.get()
        val nextIncPacketId = sNextGeneratedUniqueId.incrementAndGet()
        // This is true only when the increment wraps from Long.MAX_VALUE to Long.MIN_VALUE, and
        // the extra increment then returns Long.MIN_VALUE + 1.
        if (packetId >= nextIncPacketId) return  sNextGeneratedUniqueId.incrementAndGet()
        sNextGeneratedUniqueId.set(nextIncPacketId)
        return sNextGeneratedUniqueId.get()
    }

    companion object {
        private var instance: AutoIncPacketIds? = null
        /**
         * Created on the first call under the class lock.
         */
        fun getInstance(): AutoIncPacketIds? {
            if (null == instance) {
                synchronized(AutoIncPacketIds::class.java) {
                    if (null == instance) instance = AutoIncPacketIds()
                }
            }
            return instance
        }
    }
}
