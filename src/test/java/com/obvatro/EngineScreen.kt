package com.obvatro

import android.os.Looper
import mp_common.MpCommonCore
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/**
 * Starts the app as it starts (HeroMtsMainActivity under com.obvatro.App) with the engine stand-in
 * replaying the given screen script steps, and waits until the script has run.
 */
object EngineScreen {
    fun start(steps: String): ActivityController<HeroMtsMainActivity> {
        val script = File.createTempFile("screen", ".json")
        script.writeText("{\"steps\":$steps}")
        System.setProperty("mp_common.script", script.path)
        MpCommonCore.sent.clear()
        MpCommonCore.replayed = null
        val controller = Robolectric.buildActivity(HeroMtsMainActivity::class.java).setup()
        idleUntil { MpCommonCore.replayed == script.path }
        return controller
    }

    /** Runs the main looper until the condition holds (the app's IO coroutines post back to it). */
    fun idleUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> component(name: String): T = MpCommonCore.get(name) as T
}
