/*
 * Checks that a code found in a retrieved SMS reaches the engine as an onSmsReceived event, and
 * that failures reach it as negative codes. retrieved broadcasts the SMS Retriever result intent
 * with a status and an optional message, then lets queued work run. Each test first starts a
 * screen whose script calls setSmsRetriever.
 */
package com.obvatro.sms

import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.obvatro.EngineScreen
import mp_common.MpCommonCore
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmsBroadcastReceiverTest {
    private fun retrieved(status: Int, message: String?) {
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(status))
            .apply { if (message != null) putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message) })
        EngineScreen.idleUntil(2000) { true }
    }

    private fun smsEvents() = MpCommonCore.sent.filter { it.contains("onSmsReceived") }

    @Test
    fun engine_starts_the_retriever_and_the_code_of_the_sms_reaches_it() {
        EngineScreen.start("""[ {"call":"callNativeMethodWithClassName","args":[1,"DGlobalManager","setSmsRetriever",{"params":[]}]} ]""")
        // The run of digits 482913 must be the data. The '3' in '(3 min)' is not part of it.
        retrieved(CommonStatusCodes.SUCCESS, "[Obvatro] verification code 482913 (3 min)")
        EngineScreen.idleUntil { smsEvents().isNotEmpty() }
        assertTrue(smsEvents().single().contains("\"data\":\"482913\""))
    }

    @Test
    fun no_code_and_timeout_reach_the_engine_as_their_codes() {
        EngineScreen.start("""[ {"call":"callNativeMethodWithClassName","args":[1,"DGlobalManager","setSmsRetriever",{"params":[]}]} ]""")
        retrieved(CommonStatusCodes.SUCCESS, "no digits 12345 here")
        retrieved(CommonStatusCodes.TIMEOUT, null)
        EngineScreen.idleUntil { smsEvents().size == 2 }
        // The message holding 12345 gives -2 and the timeout gives -1, in that order, and 12345
        // itself is never sent.
        assertTrue(smsEvents()[0].contains("\"data\":\"-2\""))
        assertTrue(smsEvents()[1].contains("\"data\":\"-1\""))
        assertFalse(smsEvents().any { it.contains("12345\"") })
    }
}
