/*
 * Turns BIOTP callbacks into an onResultMobileOTPAction JSON event for DAppLinkManager.viewId. Its
 * data field is a tab-separated string that starts with a status word. A successful REQUEST_OTP
 * adds the OTP and the hex of encOtp, and an error leaves both fields empty.
 */
package com.obvatro

import com.obvatro.common.Util
import com.obvatro.manager.DAppLinkManager
import com.obvatro.remotebiotp.BIOTPConstants
import com.obvatro.remotebiotp.BIOTPRemoteListener
import com.obvatro.remotebiotp.BIOTPResponseData
import com.obvatro.remotebiotp.HexConvert
import org.json.JSONObject

internal class BiotpResultListener : BIOTPRemoteListener {

    override fun handleSuccess(respData: BIOTPResponseData) {

        // Successful responses for any other action send no event at all.
        if (respData.action == BIOTPConstants.Action.REQUEST_OTP.name) {
            val strBuilder = StringBuilder("성공")
                .append("\t" + String(respData.otp))
                .append("\t" + HexConvert.asHex(respData.encOtp))

            val objOtpResult = JSONObject()
            objOtpResult.put("event_name", "onResultMobileOTPAction")
            objOtpResult.put("data", strBuilder.toString())

            Util.sendCoreEvent(DAppLinkManager.viewId , -1 , 1003 , objOtpResult.toString())
        }
    }

    override fun handleErrorInfo(retCode: String) {
        val objOtpResult = JSONObject()
        objOtpResult.put("event_name", "onResultMobileOTPAction")
        // The two tabs keep the same three-field shape as the success string, and retCode is not
        // included in the event.
        objOtpResult.put("data", "실패" + "\t" +"\t")
        Util.sendCoreEvent(DAppLinkManager.viewId , -1 , 1003 , objOtpResult.toString())
    }

}
