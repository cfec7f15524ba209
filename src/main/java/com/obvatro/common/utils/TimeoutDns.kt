/*
 * Resolves host names for OkHttp with a time limit. Each lookup runs InetAddress.getAllByName on a
 * shared pool of daemon threads, and the caller waits at most timeoutMs for the result. A timeout
 * or a failure always surfaces as UnknownHostException.
 */
package com.obvatro.common.utils

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import okhttp3.Dns

class TimeoutDns(
    private val timeoutMs: Long = 800,
    private val preferIpv4: Boolean = true
):Dns {
    /**
     * The executor is created on the first lookup and kept for the life of this instance. The
     * cached pool reuses idle threads and adds new ones when lookups overlap, so one stalled
     * lookup does not hold up the next.
     */
    private val executor by lazy {
        Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "dns-lookup").apply {
                // Daemon threads let the JVM exit even while a lookup is still blocked.
                isDaemon=true
                priority=Thread.NORM_PRIORITY
            }
        }
    }

    override fun lookup(hostname: String) : List<InetAddress> {
        // Blank names are rejected before any thread is used.
        if (hostname.isBlank()) {
            throw UnknownHostException("hostname is empty")
        }

        val task = executor.submit(Callable{
            val addrs = InetAddress.getAllByName(hostname).toList()

            // With preferIpv4 off, the resolver's own order is returned unchanged.
            if(!preferIpv4) return@Callable addrs
            // For example, [v6a, v4a, v6b] becomes [v4a, v6a, v6b], which keeps the order within
            // each family.
            val v4 = addrs.filterIsInstance<Inet4Address>()
            val v6 = addrs.filterIsInstance<Inet6Address>()
            // IPv4 addresses first, then IPv6; fall back to the raw list if neither is present
            val ordered = v4 + v6

            return@Callable if (ordered.isEmpty()) addrs else ordered
        })

        return try {
            // This blocks the calling thread for up to timeoutMs, which is 800 ms by default.
            task.get(timeoutMs,TimeUnit.MILLISECONDS)
        }catch (e: TimeoutException) {
            // cancel(true) interrupts the worker and marks the task done, so a result that arrives
            // late is discarded.
            task.cancel(true)
            throw UnknownHostException("DNS timeout for $hostname")
        } catch (e: ExecutionException) {
            // A lookup that failed on its thread is reported the same way, with its own exception.
            throw e.cause as? UnknownHostException
                ?: UnknownHostException("DNS lookup failed for $hostname").apply { initCause(e.cause) }
        }
    }
}
