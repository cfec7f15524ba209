/*
 * Relays a message posted from the page to the core twice, as event 1003 and as an onWebViewEvent
 * call. Both carry {"event_name":"onWebView","data":message}.
 */
package com.obvatro.component

import com.obvatro.common.Util
import org.json.JSONObject

class WebViewPostMessageRunnable(private val message: String, private val dWebView: DWebView) : Runnable {

    override fun run() {
        val obj = JSONObject()
        obj.put("event_name", "onWebView")
        obj.put("data", message)

        Util.sendCoreEvent(dWebView.attrs().viewIdD, -1, 1003, obj.toString())
        Util.callCoreMethod(dWebView.attrs().viewIdD, dWebView.attrs().componentIdD, "onWebViewEvent", obj.toString(), dWebView.attrs().tagId)
    }
}
