/*
 * Logs a sauceflex web callback and passes it to the core's onWebViewEvent method. The JSON holds
 * type "sauceflex" plus one field named by key, so key "k" with message "m" gives
 * {"type":"sauceflex","k":"m"}.
 */
package com.obvatro.component

import com.obvatro.common.Util
import com.obvatro.manager.DLog
import org.json.JSONObject

class SauceFlexCallbackAction(private val dWebView: DWebView, private val key: String, private val message: String) {

    fun run() {

        DLog.i(dWebView, "[sauceflex] sauceWebCallback($key) : $message")

        val data = JSONObject()
        data.put("type", "sauceflex")
        data.put(key, message)

        Util.callCoreMethod(dWebView.attrs().viewIdD, dWebView.attrs().componentIdD, "onWebViewEvent", data.toString(), dWebView.attrs().tagId)
    }
}
