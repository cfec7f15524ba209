/*
 * Reports that the user agreed to the cloud certification conditions of use. It builds one JSON
 * payload that includes both agreed version strings, sends it as core event 1003, then sends the
 * same text as an onWebViewEvent method call on the web view's component.
 */
package com.obvatro.component

import com.obvatro.common.Util
import org.json.JSONObject

class CloudCertificationAgreeAction(private val termsOfUseVer: String, private val privacyPolicyVer: String, private val dWebView: DWebView) {

    fun run() {
        val obj = JSONObject()
        obj.put("event_name", "onWebView")
        obj.put("data", "CloudCertification_ConditionsOfUse")
        obj.put("result","agree")
        obj.put("termsOfUseVer", termsOfUseVer)
        obj.put("privacyPolicyVer", privacyPolicyVer)
        Util.sendCoreEvent(dWebView.attrs().viewIdD, -1, 1003, obj.toString())
        Util.callCoreMethod(dWebView.attrs().viewIdD, dWebView.attrs().componentIdD, "onWebViewEvent", obj.toString(), dWebView.attrs().tagId)
    }
}
