/*
 * Logs the message, wraps it as JSON with type "sauceflex" and the given key, and forwards that
 * string to the core as an onWebViewEvent, together with the web view's view, component and tag
 * ids.
 */
package com.obvatro.component

import com.obvatro.common.Util
import com.obvatro.manager.DLog
import org.json.JSONObject

internal fun sauceWebCallback(webView: DWebView, key: String, message: String) {
    DLog.i(webView, "[sauceflex] sauceWebCallback($key) : ${message}")
    val jsonObject = JSONObject()
    jsonObject.put("type", "sauceflex")
    jsonObject.put(key, message)

    Util.callCoreMethod(
            webView.attrs().viewIdD,
            webView.attrs().componentIdD,
            "onWebViewEvent",
            jsonObject.toString(),
            webView.attrs().tagId
    )
}
