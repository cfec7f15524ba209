/*
 * Drives the engine's native managers through a running EngineScreen under Robolectric and checks
 * their visible effects and the events they send back. Each test starts a screen from a JSON
 * script, calls a manager by class and method name, advances the main looper, then reads the
 * outgoing lines recorded in MpCommonCore.sent. Tests that open other activities answer them
 * through the shadow activity's result queue, and the engine receives the outcome as an event.
 */
package com.obvatro.manager

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.speech.RecognizerIntent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obvatro.App
import com.obvatro.EngineScreen
import com.obvatro.R
import com.obvatro.component.DButton
import com.obvatro.view.QRCodeScannerActivity
import mp_common.MpCommonCore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UiManagersTest {
    /**
     * Blocks until some recorded line carries the named event, then parses the most recent such
     * line from its first brace, so a prefix before the JSON object is dropped.
     */
    private fun event(name: String): JSONObject {
        EngineScreen.idleUntil { MpCommonCore.sent.any { it.contains("\"event_name\":\"$name\"") } }
        val line = MpCommonCore.sent.last { it.contains("\"event_name\":\"$name\"") }
        return JSONObject(line.substring(line.indexOf('{')))
    }

    /**
     * Script that creates a DButton under the alias 'ok', gives it id 'ok' and a 100 by 40 box at
     * the origin, and adds it to the screen, where tests look it up by that id.
     */
    private val button = """[ {"new":"DButton","as":"ok"},
        {"call":"setCompAttributes","args":["@ok",{"attributes":{"id":"ok","text":"OK","style":{"left":"0","top":"0","width":"100","height":"40"}}},1,1]},
        {"call":"addComponent","args":["@ok"]} ]"""

    @Test
    fun alpha_animation_runs_on_the_component_and_reports_its_end() {
        EngineScreen.start(button)
        val ok = EngineScreen.component<DButton>("ok")
        // The payload is {"params":[["s","fade"],["f",1.0],["f",0.0],["f",0.2]]} as bytes, each
        // argument a type tag followed by its value.
        val params = JSONObject().put("params", JSONArray().put(JSONArray().put("s").put("fade")).put(JSONArray().put("f").put(1.0))
            .put(JSONArray().put("f").put(0.0)).put(JSONArray().put("f").put(0.2))).toString().toByteArray()
        // Calls the manager the way the engine does, by class and method name, with the button as
        // the target view.
        com.obvatro.interfaces.DNativeInterface().callNativeMethodWithClassName(1, "DAnimationManager", "startAlphaAnimation", params, ok)
        assertTrue(ok.animation != null)
        // Advancing 500 ms of looper time lets the animation run to its end, so the finish event
        // carries the id 'fade'.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("fade", event("onAnimationFinished").getString("animationId"))
    }

    @Test
    fun clearing_all_animations_stops_a_running_translate_animation() {
        EngineScreen.start(button)
        val ok = EngineScreen.component<DButton>("ok")
        // Starts a move of x from 0 to 100. Clearing right after must freeze translationX at its
        // current value, so two more seconds of looper time leave it unchanged.
        DAnimationManager.startTranslateAnimationD("move", "{\"x\":0,\"y\":0}", "{\"x\":100,\"y\":0}", 1f, ok)
        DAnimationManager.clearAllAnimation()
        val x = ok.translationX
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(x, ok.translationX)
    }

    @Test
    fun toast_popup_shows_a_snackbar_with_the_text() {
        // The arguments are the text and the string '0'. After 300 ms the snackbar's text_message
        // view must hold 'Saved'.
        val activity = EngineScreen.start("[]").get()
        engineCall("DPopupManager", "showToastPopup", "s" to "Saved", "s" to "0")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals("Saved", activity.findViewById<android.widget.TextView>(com.obvatro.R.id.text_message)!!.text.toString())
    }

    @Test
    fun calendar_popup_sends_the_picked_date() {
        val activity = EngineScreen.start("[]").get()
        // a second tap before the first has shown adds nothing
        repeat(2) { engineCall("DPopupManager", "showCalendarPopup", "s" to "20240315", "s" to "Today", "s" to "", "s" to "") }
        shadowOf(Looper.getMainLooper()).idle()
        // The test expects the fragment tag to join 'calendarPopup' and the four arguments with
        // '|'. For 20240315, Today and two empty strings that gives
        // 'calendarPopup|20240315|Today||'.
        val dialog = (activity.supportFragmentManager.findFragmentByTag("calendarPopup|20240315|Today||") as com.obvatro.view.DCalendar).dialog
        // Confirming without changing the date sends onCalendar with the year as a number and the
        // month and day as two-digit strings: 2024, "03" and "15".
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val ev = event("onCalendar")
        assertEquals(2024, ev.getInt("year"))
        assertEquals("03", ev.getString("month"))
        assertEquals("15", ev.getString("day"))
    }

    @Test
    fun permission_check_reports_granted_and_unknown() {
        EngineScreen.start("[]")
        // Only CAMERA is granted. The event's data must report the camera as 'authorized' and the
        // microphone as 'unknown'.
        shadowOf(App.instance).grantPermissions(Manifest.permission.CAMERA)
        // The 'a' tag passes a JSON array of permission names, and the 'b' tag passes the boolean
        // false.
        engineCall("DPermissionManager", "checkPermission", "a" to JSONArray().put("PERMISSION_CAMERA").put("PERMISSION_MIC"), "b" to false)
        // The event's data field is itself a JSON string, so it is parsed a second time.
        val data = JSONObject(event("onResultRequestPermission").getString("data"))
        assertEquals("authorized", data.getString("PERMISSION_CAMERA"))
        assertEquals("unknown", data.getString("PERMISSION_MIC"))
    }

    @Test
    fun app_links_open_the_web_and_tell_installed_apps() {
        EngineScreen.start("[]")
        // checkAppInstalled answers directly through resultBool. The app's own package counts as
        // installed, and an unknown package does not.
        assertTrue(engineCall("DAppLinkManager", "checkAppInstalled", "s" to App.instance.packageName)!!.resultBool)
        assertEquals(false, engineCall("DAppLinkManager", "checkAppInstalled", "s" to "no.such.app")!!.resultBool)
        engineCall("DAppLinkManager", "openWebUrl", "s" to "https://example.org/notice")
        // openWebUrl must start an ACTION_VIEW intent from the main activity that carries the URL
        // unchanged.
        val started = shadowOf(App.mainActivity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.org/notice", started.dataString)
    }

    @Test
    fun qr_scan_screen_result_goes_to_the_engine_and_cancel_sends_nothing() {
        val activity = EngineScreen.start("[]").get()
        engineCall("DQrManager", "scanQRCode", "s" to "", "s" to "")
        var started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(QRCodeScannerActivity::class.java.name, started.intent.component!!.className)
        // Answering the scanner with RESULT_OK, the QR scan type and a scanText extra makes the
        // engine receive that text as data.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent()
            .putExtra(QRCodeScannerActivity.SCANNER_SCAN_TYPE, QRCodeScannerActivity.SCAN_TYPE_QRCODE).putExtra("scanText", "https://qr.example/1"))
        assertEquals("https://qr.example/1", event(com.obvatro.common.EVENT_ON_RESULT_QR).getString("data"))

        // Clearing the record first lets the cancel case prove that nothing new was sent.
        MpCommonCore.sent.clear()
        engineCall("DQrManager", "scanQRCode", "s" to "", "s" to "")
        started = shadowOf(activity).nextStartedActivityForResult
        // A cancelled scan with null data must send no onResultQR event, even after the looper
        // drains.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(MpCommonCore.sent.none { it.contains("onResultQR") })
    }

    @Test
    fun qr_scan_screen_shows_the_engines_texts_below_its_frame_over_the_whole_screen() {
        val main = EngineScreen.start("[]").get()
        engineCall("DQrManager", "scanQRCode", "s" to "Scan the QR code", "s" to "Enter the number instead")
        // Builds the scanner from the exact intent the main activity started, so it receives the
        // two texts given to scanQRCode.
        val qr = Robolectric.buildActivity(QRCodeScannerActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        val title = qr.findViewById<TextView>(R.id.qrTextView)
        assertEquals(listOf("Scan the QR code", "Enter the number instead"), listOf(title.text.toString(), qr.findViewById<TextView>(R.id.numTextView).text.toString()))
        // the dimming frame covers the screen, its hole a third of the way down; the title sits 20dp below the hole
        val overlay = qr.findViewById<ViewGroup>(R.id.body).getChildAt(0)
        assertEquals(qr.findViewById<View>(android.R.id.content).height, overlay.height)
        // With content height H and frame size F, the hole's top is at (H - F)/3, so its bottom is
        // at (H - F)/3 + F. For example, H 1800 and F 600 give 400 + 600 = 1000, and at density 2
        // the title's top is 1040.
        val holeBottom = (overlay.height - qr.cameraFrameSize) / 3 + qr.cameraFrameSize
        assertEquals((holeBottom + 20 * qr.resources.displayMetrics.density).toInt(), title.top)
    }

    @Test
    fun speech_to_text_sends_the_best_match() {
        val activity = EngineScreen.start("[]").get()
        shadowOf(App.instance).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // With RECORD_AUDIO granted, speechToText opens the recognizer directly. Only the first
        // returned match is sent as data.
        engineCall("DAIManager", "speechToText")
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("삼성전자 현재가", "삼성")))
        assertEquals("삼성전자 현재가", event("onSpeechToText").getString("data"))
    }

    @Test
    fun speech_to_text_without_the_microphone_permission_asks_for_it() {
        val activity = EngineScreen.start("[]").get()
        shadowOf(App.instance).denyPermissions(Manifest.permission.RECORD_AUDIO)
        engineCall("DAIManager", "speechToText")
        val started = shadowOf(activity).nextStartedActivityForResult
        // With the permission denied, the next activity started for result uses request code 300
        // and is not the recognizer.
        assertEquals(300, started.requestCode)
        assertTrue(started.intent.action != RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
    }
}
