/*
 * Reports that the user cancelled the cloud certification conditions of use. The payload has
 * result "cancel" and no version fields, and goes out both as core event 1003 and as an
 * onWebViewEvent method call.
 */
package com.obvatro.component

import com.obvatro.common.Util
import org.json.JSONObject

class CloudCertificationCancelAction(private val dWebView: DWebView) {

    fun run() {
        val obj = JSONObject()
        obj.put("event_name", "onWebView")
        obj.put("data", "CloudCertification_ConditionsOfUse")
        obj.put("result","cancel")
        Util.sendCoreEvent(dWebView.attrs().viewIdD, -1, 1003, obj.toString())
        Util.callCoreMethod(dWebView.attrs().viewIdD, dWebView.attrs().componentIdD, "onWebViewEvent", obj.toString(), dWebView.attrs().tagId)
    }
}
