/*
 * Runs the whole app start under Robolectric, with EngineScreen replaying a screen script. The
 * tests check what the activity hands to the engine, read from MpCommonCore.sent, and what it
 * builds on screen. Most tests replay the steps of stubs/mp_common/start.json. Others add steps or
 * replace them to reach the resize, error and missing-script paths. App.mainActivity and the
 * MpCommonCore fields are static state shared between tests, and EngineScreen.start resets the
 * MpCommonCore fields before each launch.
 */
package com.obvatro

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obvatro.component.DBody
import com.obvatro.component.DButton
import com.obvatro.push.data.PushMessage
import com.obvatro.push.data.asContentIntent
import mp_common.MpCommonCore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HeroMtsMainActivityTest {
    /**
     * Only the steps array is kept, turned back into JSON text, because EngineScreen.start wraps
     * whatever it receives in an object under a steps key.
     */
    private val shipped = JSONObject(File("stubs/mp_common/start.json").readText()).getJSONArray("steps").toString()

    /**
     * Advances the main looper's clock by ms, so delayed work posted to it, such as the rotation
     * notifications, runs without real waiting.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun sent(part: String) = MpCommonCore.sent.filter { it.contains(part) }

    @Test
    fun bootBuildsTheFirstScreenAndRemovesTheLauncherView() {
        EngineScreen.start(shipped)
        val main = App.mainActivity
        assertTrue(App.dCoreReady)
        assertEquals(View.VISIBLE, main.mainFrame.visibility)
        val body = EngineScreen.component<DBody>("body")
        val login = EngineScreen.component<DButton>("login")
        assertSame(main.mainFrame, body.parent)
        assertSame(body, login.parent)
        assertEquals("Sign in", login.attrs().text)
    }

    @Test
    fun lifecycleBackRotationAndResizeReachTheEngine() {
        val resize = """{"call":"callNativeMethodWithClassName","args":[1,"DDeviceManager","resetUI",{"params":[]}]}"""
        // dropLast(1) removes the array's closing bracket so the resetUI step is appended as one
        // more element. For example, [a,b] becomes [a,b,resize].
        val controller = EngineScreen.start(shipped.dropLast(1) + ",$resize]")
        later(1000)
        assertEquals(1, sent("sendEvent -1 -1 1005 {\"event_name\":\"onResize\"").size)
        MpCommonCore.sent.clear()
        controller.pause().stop()
        controller.restart().resume()
        // Keeps only the 1000 and 1001 codes, in the order sent, from the fifth space-separated
        // field. Restart followed by resume is expected to send 1001 before 1000.
        assertEquals(listOf("1001", "1000"), sent("sendEvent -1 -1 100").map { it.split(" ")[4] }.filter { it == "1000" || it == "1001" })
        controller.get().onBackPressed()
        assertEquals(1, sent("sendEvent -1 -1 1002").size)
        val land = Configuration(controller.get().resources.configuration)
        land.orientation = Configuration.ORIENTATION_LANDSCAPE
        controller.configurationChange(land)
        // Two seconds of looper time let the delayed rotation and fold notifications run, so each
        // can be counted exactly once.
        later(2000)
        assertEquals(1, sent("onRotationFinished").size)
        assertEquals(1, sent("onFoldStateChanged").size)
    }

    @Test
    fun deepLinkAndPushTapReachTheEngine() {
        val controller = EngineScreen.start(shipped)
        MpCommonCore.sent.clear()
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("heromts://link?page=quote")))
        // The push message is turned into a content intent and delivered through newIntent, the
        // same route as the deep link. The engine is expected to receive it as onSelectPush
        // carrying the message and its id.
        val tap = PushMessage(uniqueMsgID = "m-7", msgType = "1", msg = "hello").asContentIntent(App.instance)
        controller.newIntent(tap)
        val link = sent("onPageLink").single()
        assertTrue(link, link.contains("\"page\":\"quote\"") && link.contains("\"scheme\":\"heromts\""))
        val push = sent("onSelectPush").single()
        assertTrue(push, push.contains("\"msg\":\"hello\"") && push.contains("\"msgId\":\"m-7\""))
    }

    @Test
    fun crashHandlerWritesTheCrashLogAndHandsTheCrashOn() {
        EngineScreen.start(shipped)
        var handed: Throwable? = null
        // Replacing App.defaultHandler lets the test see that the installed uncaught-exception
        // handler passes the same throwable on after it writes crash_log.txt.
        App.defaultHandler = Thread.UncaughtExceptionHandler { _, e -> handed = e }
        val crash = IllegalStateException("boom")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        val log = File(App.DCore.getContentsPath(), "crash_log.txt").readText()
        assertTrue(log, log.startsWith("created : ") && log.contains("IllegalStateException: boom"))
        assertSame(crash, handed)
    }

    @Test
    fun unknownScriptStepsShowTheErrorPopupAndTheScreenGoesOn() {
        // The first step names an unknown class and the second an unknown method. The test expects
        // exactly one error popup, and expects the third step still to run and show the main
        // frame.
        EngineScreen.start("""[
            {"call":"callNativeMethodWithClassName","args":[1,"DNoSuchManager","setRemoveLauncherView",{"params":[]}]},
            {"call":"callNativeMethodWithClassName","args":[1,"DGlobalManager","noSuchMethod",{"params":[]}]},
            {"call":"callNativeMethodWithClassName","args":[1,"DGlobalManager","setRemoveLauncherView",{"params":[]}]} ]""")
        val main = App.mainActivity
        assertEquals(View.VISIBLE, main.mainFrame.visibility)
        assertEquals(1, texts(main.mainLayout).count { it == "시스템 확인 중 오류가 발생했습니다." })
    }

    @Test
    fun aMissingScriptBuildsNothingAndKeepsTheLauncherView() {
        // A path under target where no file is expected. replayed is still set to this path, and
        // that is how the wait below knows the attempt has finished.
        val path = File("target/no-such-screen.json").absolutePath
        System.setProperty("mp_common.script", path)
        MpCommonCore.replayed = null
        Robolectric.buildActivity(HeroMtsMainActivity::class.java).setup()
        EngineScreen.idleUntil { MpCommonCore.replayed == path }
        assertEquals(0, App.mainActivity.mainFrame.childCount)
        assertFalse(App.mainActivity.mainFrame.isShown)
    }

    /**
     * Collects the text of every TextView under v, depth first, so subclasses such as buttons
     * count too.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
