/*
 * Checks that the device, app-info, sensor, font, capture and resource managers answer calls
 * routed through engineCall. Expected values come from Robolectric's Build values, from system
 * settings, and from files the tests write themselves. Every test first starts the engine screen
 * with an empty script.
 */
package com.obvatro.manager

import android.os.Build
import android.os.Looper
import com.obvatro.App
import com.obvatro.EngineScreen
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DDeviceManagerTest {
    @Test
    fun device_and_app_info_reach_the_engine() {
        EngineScreen.start("[]")
        // Each DFunctionResult carries a typed result field, read here as resultString or
        // resultInt.
        assertEquals("Android", engineCall("DDeviceManager", "getOsInfo")!!.resultString)
        assertEquals(Build.VERSION.SDK_INT, engineCall("DDeviceManager", "getOsIntVer")!!.resultInt)
        assertEquals(Build.MODEL, engineCall("DDeviceManager", "getDeviceModel")!!.resultString)
        assertTrue(engineCall("DDeviceManager", "getDeviceWidth")!!.resultInt > 0)
        // The full app version string is compared exactly as the manager returns it.
        assertEquals("001005080", engineCall("DAppInfoManager", "appVerFull")!!.resultString)
        assertEquals(App.instance.getString(com.obvatro.R.string.app_name), engineCall("DAppInfoManager", "appName")!!.resultString)
    }

    @Test
    fun sensor_manager_reads_the_system_auto_rotate_setting() {
        EngineScreen.start("[]")
        val resolver = App.instance.contentResolver
        // The setting is checked both on (1) and off (0), so a manager that always returned one
        // value would fail.
        android.provider.Settings.System.putInt(resolver, android.provider.Settings.System.ACCELEROMETER_ROTATION, 1)
        assertTrue(engineCall("DSensorManager", "getDeviceAutoRotate")!!.resultBool)
        android.provider.Settings.System.putInt(resolver, android.provider.Settings.System.ACCELEROMETER_ROTATION, 0)
        assertEquals(false, engineCall("DSensorManager", "getDeviceAutoRotate")!!.resultBool)
    }

    @Test
    fun font_ratio_and_system_font_settings_are_kept_by_the_font_manager() {
        EngineScreen.start("[]")
        // Typed params: "i" for an int, "b" for a boolean.
        engineCall("DDeviceManager", "setFontRatio", "i" to 125)
        assertEquals(125, engineCall("DDeviceManager", "getFontRatio")!!.resultInt)
        engineCall("DDeviceManager", "setForceBoldFont", "b" to true)
        assertTrue(engineCall("DDeviceManager", "getForceBoldFont")!!.resultBool)
        // the saved ratio comes back from preferences when the font manager reloads
        DFontManager.loadFontInfo()
        assertEquals(1.25f, DFontManager.getFontRatio(), 0.001f)
        // easy mode loads its own typefaces from the assets
        engineCall("DGlobalManager", "setEasyModeState", "b" to true)
        assertTrue(DFontManager.getBoldTypeface() != null)
    }

    @Test
    fun screen_capture_is_saved_listed_and_deleted() {
        EngineScreen.start("[]")
        // Capture runs asynchronously, so the test waits for the PNG to appear under the contents
        // path's screenimg folder.
        engineCall("DDeviceManager", "captureScreen", "s" to "shot.png")
        EngineScreen.idleUntil { File(App.DCore.getContentsPath() + "/screenimg/shot.png").exists() }
        assertArrayEquals(arrayOf("shot.png"), engineCall("DDeviceManager", "getCaptureScreenList")!!.resultStringArray)
        engineCall("DDeviceManager", "deleteCaptureScreen", "s" to "shot.png")
        // Idling the main looper lets any posted deletion run before the list is read again.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, engineCall("DDeviceManager", "getCaptureScreenList")!!.resultStringArray.size)
    }

    @Test
    fun theme_images_load_from_the_image_path_and_a_missing_one_gives_null() {
        EngineScreen.start("[]")
        // The image path may not exist yet, so it is created before the PNG is written.
        File(DResourceManager.getImagePath()).mkdirs()
        File(DResourceManager.getImagePath() + "/logo.png").outputStream().use {
            // A 4x4 bitmap written as a real PNG, so the manager can decode it.
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }
        // The resource name begins with "/" and is appended to the image path; a file that does
        // not exist gives null.
        assertTrue(DResourceManager.getImageResource("/logo.png", false) != null)
        assertEquals(null, DResourceManager.getImageResource("/none.png", false))
    }
}
