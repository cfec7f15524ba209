/*
 * Tests the client of a companion OTP app's bound service: requests travel as encrypted Messenger
 * messages and answers come back the same way, reaching a BIOTPRemoteListener as response data or
 * a return code. connect plays the companion with a main-looper Messenger bound under its
 * component name. That Messenger decrypts each request with the device key and encrypts the reply
 * with the same key and timestamp. The last two tests run the full engine path, once with
 * OtpAppService answering and once with no companion installed.
 */
package com.obvatro.remotebiotp

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.content.IntentFilter
import com.obvatro.EngineScreen
import mp_common.MpCommonCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import otpapp.OtpAppService

@RunWith(RobolectricTestRunner::class)
class BIOTPRemoteServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The fake companion uses the key DeviceInfo derives for this app, so it can read the client's
     * requests and the client can read its replies.
     */
    private val key = DeviceInfo.createDeviceKey(app).key
    /**
     * Holds the plaintext of the most recent request, so tests can check its fields.
     */
    private var lastRequest = ""

    /**
     * Records the last callback of each kind. A null field means that callback never arrived.
     */
    private class Results : BIOTPRemoteListener {
        var success: BIOTPResponseData? = null
        var error: String? = null
        override fun handleSuccess(respData: BIOTPResponseData) { success = respData }
        override fun handleErrorInfo(retCode: String) { error = retCode }
    }

    /** The companion OTP app: decrypts the request and answers with [reply] (encrypted unless [returnCode] says otherwise). */
    private fun connect(results: Results, returnCode: String = "0000", connected: Boolean = true, reply: (String) -> String): BIOTPRemoteService {
        val otpApp = Messenger(Handler(Looper.getMainLooper()) { msg ->
            val data = msg.data
            // The reply reuses the request's time and a SHA-256 digest of the plaintext reply,
            // mirroring the layout of the request bundle.
            val time = data.getLong("time")
            lastRequest = String(BIOTPCipher.decryptMessage(data.getByteArray("enc_message"), key, data.getByteArray("verify_message"), time))
            val response = reply(lastRequest).toByteArray()
            val verify = BIOTPCipher.digest(response, "SHA-256")
            msg.replyTo.send(Message.obtain().apply {
                setData(Bundle().apply {
                    // return_code travels unencrypted beside the encrypted body.
                    putString("return_code", returnCode)
                    putLong("time", time)
                    putByteArray("enc_message", BIOTPCipher.encryptMessage(response, key, verify, time))
                    putByteArray("verify_message", verify)
                })
            })
            true
        })
        val name = ComponentName(BIOTPConstants.PACKAGE_NAME, "com.obvatro.remotebiotp.RemoteService")
        // Binding an intent with this component hands back the Messenger's binder, so bind()
        // connects to the handler above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(name), name, otpApp.binder)
        val service = BIOTPRemoteService(app, results)
        assertTrue(service.bind())
        // Idling delivers the connection. Skipping it leaves the service bound but not yet
        // connected, which lets a test make a request that must wait for the connection.
        if (connected) shadowOf(Looper.getMainLooper()).idle()
        return service
    }

    @Test
    fun otp_request_round_trip_gives_the_otp() {
        val results = Results()
        // Reply fields are separated by '#': the action, a device value, a number, result code
        // 0000, then the hex of the encrypted OTP and of the OTP itself. The client must turn the
        // last two back into the bytes 'enc' and '123456'.
        val service = connect(results) { "REQUEST_OTP#dev#12345#0000#${HexConvert.asHex("enc".toByteArray())}#${HexConvert.asHex("123456".toByteArray())}" }
        service.request(BIOTPConstants.Action.REQUEST_OTP, hashMapOf(BIOTPConstants.DATA_USER_ID to "user1"))
        shadowOf(Looper.getMainLooper()).idle()

        // The request plaintext must begin with the action and the user id, joined by '#'.
        assertTrue(lastRequest.startsWith("REQUEST_OTP#user1#"))
        assertEquals("123456", String(results.success!!.otp))
        assertEquals("enc", String(results.success!!.encOtp))
    }

    @Test
    fun a_request_made_before_the_service_connects_is_sent_once_it_does() {
        val results = Results()
        // The REG request is made before the connection exists. Idling connects, the request is
        // sent, and the answer's action must read REG.
        connect(results, connected = false) { "REG#dev#12345#0000" }.request(BIOTPConstants.Action.REG, hashMapOf())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("REG", results.success!!.action)
    }

    @Test
    fun refused_or_malformed_answers_report_their_codes() {
        val refused = Results()
        // A return_code other than 0000 reaches handleErrorInfo unchanged.
        connect(refused, returnCode = "0003") { "" }.request(BIOTPConstants.Action.REQUEST_OTP, hashMapOf())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("0003", refused.error)

        val failed = Results()
        // With return_code 0000, a result code of 0009 inside the reply becomes the error.
        connect(failed) { "REQUEST_OTP#dev#12345#0009" }.request(BIOTPConstants.Action.REQUEST_OTP, hashMapOf())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("0009", failed.error)

        val garbled = Results()
        // A reply holding only the action yields CODE_0006.
        connect(garbled) { "REQUEST_OTP" }.request(BIOTPConstants.Action.REQUEST_OTP, hashMapOf())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(BIOTPReturnCode.CODE_0006.returnCode, garbled.error)
    }

    @Test
    fun engine_asks_for_an_otp_and_gets_the_otp_apps_answer() {
        // OtpAppService answers binds to the companion's component. A launcher activity is also
        // registered under the companion package.
        val otpApp = OtpAppService(app)
        val name = ComponentName(BIOTPConstants.PACKAGE_NAME, "com.obvatro.remotebiotp.RemoteService")
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(name), name, otpApp.binder())
        val launcher = ComponentName(BIOTPConstants.PACKAGE_NAME, "${BIOTPConstants.PACKAGE_NAME}.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        // the engine asks once the screen is up (the app binds the OTP app's service in onStart)
        EngineScreen.start("[]")
        // The script has one step: it calls requestMobileOTPAction with the integer 1, a
        // customerNo JSON string and two empty strings.
        val script = java.io.File.createTempFile("otp", ".json")
        script.writeText("""{"steps":[ {"call":"callNativeMethodWithClassName","args":[1,"DAppLinkManager","requestMobileOTPAction",
            {"params":[["i","1"],["s","{\"customerNo\":\"user1\"}"],["s",""],["s",""]]}]} ]}""")
        MpCommonCore.reloadScreen(false, script.path)
        EngineScreen.idleUntil { MpCommonCore.sent.any { it.contains("onResultMobileOTPAction") } }

        // Exactly one result event must arrive, the companion must have issued exactly one OTP,
        // and the event must carry that OTP between escaped tabs after the '성공' field.
        val event = MpCommonCore.sent.single { it.contains("onResultMobileOTPAction") }
        assertEquals(1, otpApp.issued.size)
        assertTrue(event, event.contains("성공\\t${otpApp.issued[0]}\\t"))
    }

    @Test
    fun without_the_otp_app_the_engine_is_told_no_and_the_install_is_offered() {
        EngineScreen.start("[]")
        val script = java.io.File.createTempFile("otp", ".json")
        script.writeText("""{"steps":[ {"call":"callNativeMethodWithClassName","args":[1,"DAppLinkManager","requestMobileOTPAction",
            {"params":[["i","1"],["s","{\"customerNo\":\"user1\"}"],["s",""],["s",""]]}]} ]}""")
        MpCommonCore.reloadScreen(false, script.path)
        // With no companion package, the test expects an alert dialog with the install message and
        // no result event.
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("OTP 앱 설치가 필요합니다.", shadowOf(dialog).message.toString())
        assertTrue(MpCommonCore.sent.none { it.contains("onResultMobileOTPAction") })
    }
}
