/*
 * Reads a URL with a plain GET and hands the body text to a view as core event 1003 named
 * onUrlRead. fetch does the blocking request and builds the success JSON with result 0; run turns
 * any thrown error into result 1 with the message, then sends either one on the main thread.
 */
package com.obvatro.manager

import com.obvatro.common.Util
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException
import java.net.Proxy
import java.util.concurrent.TimeUnit

class UrlReadWork(
    private val strURL: String, private val currentViewID: Int
) {
    suspend fun run() {
        val jUrlReadMsg: JSONObject = runCatching { fetch(strURL) }
            .getOrElse { e ->
                DLog.e(this@UrlReadWork, e.stackTraceToString())
                JSONObject().apply {
                    put("event_name", "onUrlRead")
                    put("result", "1")
                    put("data", e.message ?: "Unknown Error")
                    put("httpTR", strURL)
                }
            }

        withContext(Dispatchers.Main) {
            Util.sendCoreEvent(currentViewID, -1, 1003, jUrlReadMsg.toString())
        } // withContext 끝!!
    }

    @Throws(IOException::class)
    private fun fetch(url: String): JSONObject {
        // A new client per call, bypassing any proxy; the whole call is capped at 3 s even if
        // connect and read each stay within their limits.
        val okHttpClient = OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .connectTimeout(1500, TimeUnit.MILLISECONDS)
            .readTimeout(2000, TimeUnit.MILLISECONDS)
            .callTimeout(3000, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
            .build()

        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("Unexpected code $response")
            }
            val inputReader = response.body?.charStream()?.buffered()
            // Lines are joined with no separator, so a body of a, newline, b becomes ab; no body
            // gives an empty string.
            val rawString = inputReader?.use { it.readLines().joinToString("") } ?: ""
            val outUrlString = DGlobalManager.unescapeUnicode(rawString)
            return JSONObject().apply {
                put("event_name", "onUrlRead")
                put("result", "0")
                put("data", outUrlString)
                put("httpTR", url)
            }
        }
    }
}
