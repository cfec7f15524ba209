/*
 * Forwards a string from the web view to the core as onWebView event 1003, with no onWebViewEvent
 * method call.
 */
package com.obvatro.component

import com.obvatro.common.Util
import org.json.JSONObject

class MTranskeySetKeyRunnable(private val strData: String, private val dWebView: DWebView) : Runnable {

    override fun run() {
        val obj = JSONObject()
        obj.put("event_name", "onWebView")
        obj.put("data", strData)
        Util.sendCoreEvent(dWebView.attrs().viewIdD, -1, 1003, obj.toString())
    }
}
