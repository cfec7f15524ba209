/*
 * Acts as a plain function that takes an SMS OTP and logs it. For non-empty text it posts an
 * onSmsReceived JSON event to DGlobalManager.viewId, with the OTP as data.
 */
package com.obvatro

import com.obvatro.common.Util
import com.obvatro.manager.DGlobalManager
import com.obvatro.manager.DLog
import org.json.JSONObject

/**
 * The activity is used only as the logging context.
 */
internal class SmsListener(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(msg: String) = handleSmsOtp(msg)

    private fun handleSmsOtp(it: String) {
        DLog.d(activity, "Sms otp Number ---> " + it)
        // An empty message is logged but produces no event.
        if (it.isNotEmpty()) {
            // The event is sent later from App.mainHandler's queue, not on the caller's thread.
            App.mainHandler.post { sendSmsOtpEvent(it) }
        }
    }

    companion object {
        private fun sendSmsOtpEvent(otp: String) {
            val objSms = JSONObject()
            objSms.put("event_name", "onSmsReceived")
            objSms.put("data", otp)
            Util.sendCoreEvent(
                DGlobalManager.viewId, -1,
                1003,
                objSms.toString()
            )
        }
    }
}
