/*
 * Covers the engine starting the V3 security app, and the check screen that offers V3's install
 * and then starts its real-time check. Before each test, the singletons' instance fields are reset
 * by reflection and V3AppProvider is registered under its authority. installV3 adds the package to
 * the shadow package manager, so later checks see it as installed.
 */
package com.obvatro.v3

import android.app.AlertDialog
import android.content.pm.PackageInfo
import android.content.DialogInterface
import android.os.Looper
import com.obvatro.App
import com.obvatro.EngineScreen
import com.obvatro.view.DStartCheck_PopupView
import com.telsarix.v3mobileplus.contentprovider.ContentProviderManager
import com.telsarix.v3mobileplus.interfaces.V3MobilePlusCtl
import com.telsarix.v3mobileplus.provider.V3AppProvider
import mp_common.MpCommonCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class V3InterfaceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // process-wide singletons holding the first context: each test starts afresh
        for (c in listOf(ContentProviderManager::class.java, V3MobilePlusCtl::class.java, V3Interface::class.java)) {
            // Each class's static 'instance' field is made accessible and set to null, so the next
            // getInstance builds a new object with the current application.
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        // Registers the provider so calls to V3AppProvider.AUTHORITY reach it within the test.
        Robolectric.buildContentProvider(V3AppProvider::class.java).create(V3AppProvider.AUTHORITY)
    }

    private fun installV3() = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.telsarix.v3mobileplus" })

    @Test
    fun engine_starts_v3_and_hears_it_started() {
        installV3()
        EngineScreen.start("""[ {"call":"callNativeMethodWithClassName","args":[1,"DDeviceManager","startV3",{"params":[]}]} ]""")
        // Each poll advances 100 ms of looper time so delayed messages run, until onV3Start has
        // been sent. isRunningV3 must then answer true.
        EngineScreen.idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); MpCommonCore.sent.any { it.contains("onV3Start") } }
        assertEquals(true, V3Interface.getInstance(app).isRunningV3(app))
    }

    @Test
    fun check_screen_offers_the_install_then_starts_the_realtime_check() {
        EngineScreen.start("[]")
        // Clears the activities recorded on the application, so the store intent read below comes
        // from the dialog's button.
        shadowOf(app).clearNextStartedActivities()
        App.mainActivity.onV3Start()
        val started = shadowOf(App.mainActivity).nextStartedActivity
        // Builds the check screen from the intent that onV3Start started.
        val check = Robolectric.buildActivity(DStartCheck_PopupView::class.java, started).setup()

        // not installed: the dialog offers the install, which opens the store
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The negative button opens the store, and the store intent's data must end with the V3
        // package name.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        EngineScreen.idleUntil { true }
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.endsWith("com.telsarix.v3mobileplus"))

        // back from the store with V3 installed: the real-time check starts and the screen closes
        installV3()
        // Pausing and resuming the check screen replays the return from the store. With the
        // package now installed, it must set V3_REALTIME_CHECK_AUTO and finish.
        check.pause().resume()
        EngineScreen.idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); V3Interface.getInstance(app).isRunningV3(app) == true }
        assertEquals(V3Interface.V3_REALTIME_CHECK_AUTO, V3Interface.V3_REALTIME_CHECK_STATUS)
        assertTrue(check.get().isFinishing)
    }

    @Test
    fun check_screen_asks_again_when_its_dialog_was_cancelled() {
        EngineScreen.start("[]")
        App.mainActivity.onV3Start()
        val check = Robolectric.buildActivity(DStartCheck_PopupView::class.java, shadowOf(App.mainActivity).nextStartedActivity).setup()
        (ShadowDialog.getLatestDialog() as AlertDialog).cancel()
        shadowOf(Looper.getMainLooper()).idle()
        // After the dialog is cancelled, resuming the check screen must show a dialog again.
        check.pause().resume()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
