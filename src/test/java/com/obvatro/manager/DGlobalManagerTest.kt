/*
 * Tests DGlobalManager through engine calls and through direct calls: preferences, easy mode, URL
 * reads, downloads, photo, PDF and contact pickers, the splash web view, and the home tax data
 * builders. Asynchronous results come back as event lines in MpCommonCore.sent. The event helper
 * advances the main clock, then waits for a line with the given event_name and parses the newest
 * one. Pickers are answered by handing results to the Robolectric shadow activity. Tests that
 * expect a second event of the same name clear sent first, so the wait can only end on the new
 * event.
 */
package com.obvatro.manager

import android.app.Activity
import android.app.DownloadManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.util.Base64
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.obvatro.App
import com.obvatro.EngineScreen
import com.obvatro.common.utils.DGlobalDataUtil
import com.obvatro.common.utils.EncryptionUtil
import com.zenvatra.saib.api.AIBEvents
import mp_common.MpCommonCore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedMessageQueue
import java.io.File
import java.time.Duration
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class DGlobalManagerTest {
    /** The last event 1003 the app sent back with that event_name, as JSON. */
    private fun event(name: String): JSONObject {
        // the download and share jobs wait 100 ms on the main clock before they start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // Waits until at least one line carries the event name; last then picks the newest when
        // there are several.
        EngineScreen.idleUntil { MpCommonCore.sent.any { it.contains("\"event_name\":\"$name\"") } }
        val line = MpCommonCore.sent.last { it.contains("\"event_name\":\"$name\"") }
        // The JSON payload starts at the first '{' of the sent line.
        return JSONObject(line.substring(line.indexOf('{')))
    }

    @Test
    fun preference_set_by_the_engine_reads_back_and_lands_in_shared_preferences() {
        EngineScreen.start("[]")
        engineCall("DGlobalManager", "setPreferenceString", "s" to "theme", "s" to "dark")
        assertEquals("dark", engineCall("DGlobalManager", "getPreferenceString", "s" to "theme")!!.resultString)
        // Mode 0 is Context.MODE_PRIVATE; the value must be stored in the app's named preferences
        // file, not only cached.
        assertEquals("dark", App.instance.getSharedPreferences(DGlobalDataUtil.PREFERENCES_NAME, 0).getString("theme", null))
        // A key that was never set reads back as an empty string, not null.
        assertEquals("", engineCall("DGlobalManager", "getPreferenceString", "s" to "missing")!!.resultString)
    }

    @Test
    fun easy_mode_switches_and_is_read_back() {
        EngineScreen.start("[]")
        engineCall("DGlobalManager", "setEasyModeState", "b" to true)
        assertTrue(engineCall("DGlobalManager", "getEasyModeState")!!.resultBool)
        engineCall("DGlobalManager", "setEasyModeState", "b" to false)
        assertFalse(engineCall("DGlobalManager", "getEasyModeState")!!.resultBool)
    }

    @Test
    fun url_read_sync_and_async_from_a_local_server() {
        EngineScreen.start("[]")
        LocalHttp(mapOf("/notice" to (200 to "line1\nA\\uAC00"))).use { http ->
            assertEquals("line1A\uAC00", engineCall("DGlobalManager", "readFromUrl", "s" to http.url("/notice"))!!.resultString)
            engineCall("DGlobalManager", "readFromUrlAsync", "s" to http.url("/notice"))
            val ev = event("onUrlRead")
            // result "0" marks a successful read; a missing page gives "1".
            assertEquals("0", ev.getString("result"))
            assertEquals("line1A\uAC00", ev.getString("data"))
        }
    }

    @Test
    fun url_read_of_a_missing_page_gives_empty_and_result_1() {
        EngineScreen.start("[]")
        LocalHttp(emptyMap()).use { http ->
            assertEquals("", engineCall("DGlobalManager", "readFromUrl", "s" to http.url("/gone"))!!.resultString)
            engineCall("DGlobalManager", "readFromUrlAsync", "s" to http.url("/gone"))
            assertEquals("1", event("onUrlRead").getString("result"))
        }
    }

    @Test
    fun file_download_failure_is_reported_as_fail_download() {
        EngineScreen.start("[]")
        LocalHttp(emptyMap()).use { http ->
            engineCall("DGlobalManager", "downloadFile", "s" to http.url("/none.pdf"), "s" to "none.pdf", "b" to false)
            val ev = event("onFileDown")
            assertEquals("1", ev.getString("result"))
            // A failed download is reported with result "1" and type FailDownload.
            assertEquals("FailDownload", ev.getString("type"))
        }
    }

    @Test
    fun downloads_without_notification_are_polled_once_a_round_until_they_end() {
        EngineScreen.start("[]")
        val looper = shadowOf(Looper.getMainLooper())
        // The shadow message queue is read directly to count the polls still pending.
        val queue = shadowOf(Looper.getMainLooper().queue) as ShadowPausedMessageQueue
        val manager = App.instance.getSystemService(DownloadManager::class.java)
        DGlobalManager.requestFileDownloadD("http://localhost/a.pdf", "a.pdf")
        DGlobalManager.requestFileDownloadD("http://localhost/b.pdf", "b.pdf")
        // The two downloads just requested are the last two entries of App.pendingIds.
        val ids = App.pendingIds.takeLast(2)
        // Sixty seconds of main-clock time allow many poll rounds to pass.
        looper.idleFor(Duration.ofSeconds(60))
        // one poll waits for each running download, however many rounds have passed
        assertTrue(queue.internalGetSize() <= App.pendingIds.size)
        // Marks both requests as finished in the shadow DownloadManager.
        ids.forEach { shadowOf(shadowOf(manager).getRequest(it)).setStatus(DownloadManager.STATUS_SUCCESSFUL) }
        looper.idleFor(Duration.ofSeconds(30))
        // Once they finish, both ids leave pendingIds and no poll is left queued.
        assertFalse(App.pendingIds.any { it in ids })
        assertEquals(0, queue.internalGetSize())
    }

    @Test
    fun photo_pick_result_is_sent_as_base64() {
        val activity = EngineScreen.start("[]").get()
        val file = File(App.instance.filesDir, "pic.png")
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        engineCall("DGlobalManager", "openPhotoPick", "s" to "", "b" to false)
        // nextStartedActivityForResult is the picker intent the manager started, and receiveResult
        // delivers a result to it as the picker app would.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().setData(FileProvider.getUriForFile(App.instance, "com.obvatro.heromts", file)))
        val ev = event("onResultOpenPhotoPick")
        assertEquals("success", ev.getString("result"))
        // data is an array holding one result object per picked file.
        assertEquals("success", ev.getJSONArray("data").getJSONObject(0).getString("result"))
    }

    @Test
    fun pdf_pick_result_and_cancel() {
        val activity = EngineScreen.start("[]").get()
        val file = File(App.instance.filesDir, "doc.pdf").apply { writeText("%PDF-1.4 test") }
        engineCall("DGlobalManager", "openPdfFilePicker", "s" to "")
        var started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().setData(FileProvider.getUriForFile(App.instance, "com.obvatro.heromts", file)))
        assertEquals("success", event("onResultOpenPdfFilePicker").getString("result"))

        // Clearing sent makes the next wait end only on the cancel event.
        MpCommonCore.sent.clear()
        // the result job frees the picker only after it has sent its event
        EngineScreen.idleUntil { DGlobalManager.mapViewIds["openPdfFilePickerD"] == null }
        engineCall("DGlobalManager", "openPdfFilePicker", "s" to "")
        started = shadowOf(activity).nextStartedActivityForResult
        // A cancelled picker with no data gives result "cancel".
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertEquals("cancel", event("onResultOpenPdfFilePicker").getString("result"))
    }

    @Test
    fun pdf_pick_with_the_file_key_sends_the_iv_ahead_of_the_ciphertext() {
        val activity = EngineScreen.start("[]").get()
        val file = File(App.instance.filesDir, "doc.pdf").apply { writeText("%PDF-1.4 test") }
        // "file" makes the picker encrypt the file's bytes with the file key before sending them.
        engineCall("DGlobalManager", "openPdfFilePicker", "s" to "file")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(FileProvider.getUriForFile(App.instance, "com.obvatro.heromts", file)))
        // The first 16 bytes are the IV and the rest is ciphertext; the 13-byte text pads to 16
        // bytes under PKCS5, so data is 32 bytes long.
        val data = Base64.decode(event("onResultOpenPdfFilePicker").getString("data"), Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(EncryptionUtil.AES_FILE_KEY, "AES"), IvParameterSpec(data.copyOf(16)))
        assertEquals("%PDF-1.4 test", String(cipher.doFinal(data, 16, data.size - 16)))
    }

    @Test
    fun splash_html_lays_its_web_view_over_the_main_frame() {
        val activity = EngineScreen.start("[]").get()
        engineCall("DGlobalManager", "showSplashHtml")
        // one main-thread task at a time, so a job that keeps posting itself cannot stall the test
        val looper = shadowOf(Looper.getMainLooper())
        // True once any direct child of mainLayout is a WebView.
        val shown = { (0 until activity.mainLayout.childCount).any { activity.mainLayout.getChildAt(it) is WebView } }
        val end = System.currentTimeMillis() + 3000
        // Runs at most one task per pass and sleeps 10 ms while idle, giving up after 3 seconds.
        while (!shown() && System.currentTimeMillis() < end) if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
        assertTrue(shown())
    }

    /** Stands in for the contacts app's phone table: one row per test. */
    class Phones : ContentProvider() {
        /**
         * Returning true tells the framework the provider is ready.
         */
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(arrayOf("display_name", "data1")).apply { addRow(arrayOf("Kim", number)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        /**
         * The number lives in the companion so the test can set it before each pick, while
         * Robolectric creates the provider instance.
         */
        companion object { var number = "" }
    }

    @Test
    fun contact_pick_sends_a_mobile_number_and_rejects_others() {
        val activity = EngineScreen.start("[]").get()
        // Registered under ContactsContract.AUTHORITY, so the manager's query reaches Phones.
        Robolectric.setupContentProvider(Phones::class.java, ContactsContract.AUTHORITY)
        // The result URI names row 1; Phones ignores the URI and returns its single row.
        val pick = Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1"))

        Phones.number = "01012345678"
        engineCall("DGlobalManager", "showContactsPick")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, pick)
        var ev = event("onContactsPick")
        // A number starting with 010 is accepted: type 1, with the number in data.
        assertEquals(1, ev.getInt("type"))
        assertEquals("01012345678", ev.getString("data"))

        MpCommonCore.sent.clear()
        Phones.number = "0212345678"
        engineCall("DGlobalManager", "showContactsPick")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, pick)
        ev = event("onContactsPick")
        // A landline number is rejected with type 3.
        assertEquals(3, ev.getInt("type"))

        MpCommonCore.sent.clear()
        engineCall("DGlobalManager", "showContactsPick")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A cancelled pick gives type 2.
        assertEquals(2, event("onContactsPick").getInt("type"))
    }

    @Test
    fun home_tax_jobs_send_each_field_from_its_own_key() {
        EngineScreen.start("[]")
        // homeTexData is called directly; when the input JSON carries JUMINNUM, the built entity
        // sets JUMINYN to "1".
        val entity = DGlobalManager.homeTexData("", "", "{\"JUMINNUM\":\"9001011234567\"}", "", ByteArray(16), AIBEvents { _, _ -> }, true)!!
        assertEquals("1", entity.getInputJsonStringValue("JUMINYN"))
        val entity101 = DGlobalManager.homeTax101Data("", "", "{\"ISSUETYPE\":\"3\",\"PURPOSTCD\":\"5\"}", "", AIBEvents { _, _ -> }, true)!!
        // PURPOSTCD from the input JSON is carried into the built entity unchanged.
        assertEquals("5", entity101.getInputJsonStringValue("PURPOSTCD"))
    }
}
