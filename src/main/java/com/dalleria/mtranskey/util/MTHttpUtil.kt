/*
 * Sends one blocking HTTP request through HttpURLConnection and packs the status code, header
 * fields and body text into a Response.
 */
package com.dalleria.mtranskey.util

import java.net.HttpURLConnection
import java.net.URL

object MTHttpUtil {
    fun sendRequest(
        url: String,
        method: String = IntPair.decode(""),
        headers: Map<String, String>? = null,
        body: String? = null
    ): Response {
        val urlConnection = URL(url).openConnection() as HttpURLConnection
        urlConnection.requestMethod = method
        // Output is enabled only when a body is given, so a null body sends no request payload.
        urlConnection.doOutput = body != null
        headers?.forEach { urlConnection.setRequestProperty(it.key, it.value) }

        body?.let {
            urlConnection.outputStream.use {
                it.write(body.toByteArray(Charsets.UTF_8))
            }
        }

        // Status codes below 400 are read from the input stream and all others from the error
        // stream; a null stream yields an empty body.
        val responseBody: String = (if (urlConnection.responseCode < 400) urlConnection.inputStream else urlConnection.errorStream)?.use {
            String(it.readBytes())
        } ?: ""

        return Response(statusCode = urlConnection.responseCode, headers = urlConnection.headerFields, body = responseBody)
    }
}
