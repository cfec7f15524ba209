package com.obvatro.component

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.obvatro.App
import com.obvatro.EngineScreen
import mp_common.MpCommonCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DGraphFloatingTest {
    /** A canvas that keeps the rectangles drawn on it, with their paint colours. */
    private class Recorder : Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)) {
        val rects = ArrayList<Pair<RectF, Int>>()
        override fun drawRect(rect: RectF, paint: Paint) {
            rects.add(RectF(rect) to paint.color)
        }
    }

    @Test
    fun balanceGaugeDrawsTheEnginesValueAsABar() {
        EngineScreen.start(Scr()
            .comp("DBalanceGaugeGraph", "gauge", """{"id":"gauge","maxValue":"100","style":{"left":"0","top":"0","width":"300pt","height":"20pt"}}""", true)
            .call("gauge", "setValue", """[["f","50"],["b","false"]]""")
            .build())
        val gauge = EngineScreen.component<DBalanceGaugeGraph>("gauge")
        EngineScreen.idleUntil { !gauge.isLayoutRequested && gauge.width > 0 }
        assertEquals(300, gauge.width)

        val canvas = Recorder()
        gauge.draw(canvas)
        // 50 of 100 over 300 px: a bar from 0 to 150 in the positive colour
        val bar = canvas.rects.single { it.second == Color.RED }.first
        assertEquals(RectF(0f, 0f, 150f, 20f), bar)
    }

    @Test
    fun floatingButtonIsShownAndItsClickReachesTheEngine() {
        EngineScreen.start(Scr()
            .comp("DFloatingButton", "fab", """{"id":"fab","useClickEvent":"true","buttonSize":"50|50","style":{"left":"0","top":"0"}}""", true)
            .build()
            .removeSuffix("]") + """,{"call":"callNativeMethodWithClassName","args":[1,"DPopupManager","showFloatingButton",{"params":[["s","fab"]]}]}]""")
        val fab = EngineScreen.component<DFloatingButton>("fab")
        val main = App.globalState.mainActivity
        assertEquals(fab, main.arrayFloatingButton["fab"])
        // the button is put in the floating frame 300 ms after the engine asks
        EngineScreen.idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); fab.getShowFloatingButton() }
        val frame = main.floatingFrame
        assertTrue(frame.isShown)
        assertTrue(fab.mDDiv.isShown)

        fab.mDDiv.performClick()
        assertTrue(MpCommonCore.sent.toString(), MpCommonCore.sent.any { it.contains("onButtonClick") })
    }

    @Test
    fun aDragIsNotSentAsAClickAndTheEngineHidesTheButton() {
        val show = """{"call":"callNativeMethodWithClassName","args":[1,"DPopupManager","showFloatingButton",{"params":[["s","fab"]]}]}"""
        EngineScreen.start(Scr()
            .comp("DFloatingButton", "fab", """{"id":"fab","useClickEvent":"true","draggable":"true","buttonSize":"50|50","style":{"left":"0","top":"0"}}""", true)
            .build().removeSuffix("]") + ",$show]")
        val fab = EngineScreen.component<DFloatingButton>("fab")
        EngineScreen.idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); fab.getShowFloatingButton() }

        // a press dragged 40 px down and let go moves the button, and is no click
        val t = SystemClock.uptimeMillis()
        fab.mDDiv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        fab.mDDiv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10f, 50f, 0))
        fab.mDDiv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10f, 50f, 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(MpCommonCore.sent.toString(), MpCommonCore.sent.any { it.contains("onButtonClick") })
        // the next press let go where it began is a click
        fab.mDDiv.dispatchTouchEvent(MotionEvent.obtain(t + 200, t + 200, MotionEvent.ACTION_DOWN, 10f, 50f, 0))
        fab.mDDiv.dispatchTouchEvent(MotionEvent.obtain(t + 200, t + 250, MotionEvent.ACTION_UP, 10f, 50f, 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(MpCommonCore.sent.toString(), MpCommonCore.sent.any { it.contains("onButtonClick") })

        // the engine hides it: the button leaves the floating frame, which then hides
        com.obvatro.interfaces.DNativeInterface().callNativeMethodWithClassName(1, "DPopupManager", "hideFloatingButton", """{"params":[["s","fab"]]}""".toByteArray())
        assertFalse(fab.getShowFloatingButton())
        assertEquals(View.GONE, App.globalState.mainActivity.floatingFrame.visibility)
    }
}
