package com.obvatro.component

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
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
    /** A canvas that keeps the rectangles and the corners of the paths drawn on it, with their paint colours. */
    private class Recorder : Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)) {
        val rects = ArrayList<Pair<RectF, Int>>()
        val paths = ArrayList<Pair<List<PointF>, Int>>()
        override fun drawRect(rect: RectF, paint: Paint) {
            rects.add(RectF(rect) to paint.color)
        }
        override fun drawPath(path: Path, paint: Paint) {
            val a = path.approximate(0.5f)
            val points = (a.indices step 3).map { PointF(a[it + 1], a[it + 2]) }
            paths.add(points.filterIndexed { i, p -> i == 0 || p != points[i - 1] } to paint.color)
        }
    }

    private fun drawn(view: View) = Recorder().also { view.draw(it) }

    @Test
    fun lineGraphsDrawTheEnginesCandlesAndValues() {
        // candles come newest first (isReversed defaults to 1); closes 100, 110, 90 against a base price of 100
        val candles = """{"code":"A","dataCount":"3","basePrice":"100","time":"090200;090100;090000","close":"90;110;100"}"""
        // 10-minute candles: yesterday's last close 100, then today's 110 and 90; the session (09:00-15:50) has 42 slots
        val session = """{"code":"B","period":"2","periodVal":"10","dataCount":"3","date":"20261217;20261217;20261216","time":"091000;090000;155000","close":"90;110;100"}"""
        EngineScreen.start(Scr()
            .comp("DSimpleLineGraph", "line", """{"id":"line","style":{"left":"0","top":"0","width":"300pt","height":"100pt"}}""", true)
            .call("line", "setChartData", """[["s",${org.json.JSONObject.quote(candles)}]]""")
            .comp("DNLineGraph", "values", """{"id":"values","style":{"left":"0","top":"120","width":"300pt","height":"100pt"}}""", true)
            .call("values", "setDataCount", """[["i","3"]]""")
            .call("values", "setValues", """[["s","10;30;20"]]""")
            .comp("DSimpleGradientAreaGraph", "area", """{"id":"area","style":{"left":"0","top":"240","width":"312pt","height":"102pt"}}""", true)
            .call("area", "setChartData", """[["s",${org.json.JSONObject.quote(session)}]]""")
            .build())
        val line = EngineScreen.component<DSimpleLineGraph>("line")
        val values = EngineScreen.component<DNLineGraph>("values")
        val areaGraph = EngineScreen.component<DSimpleGradientAreaGraph>("area")
        EngineScreen.idleUntil { !line.isLayoutRequested && line.width > 0 && values.width > 0 && areaGraph.width > 0 }

        // inside a 1 px inset: 110 at the top, 90 at the bottom, 100 half way; the last close is under the base: blue
        assertEquals(listOf(PointF(1f, 50f), PointF(150f, 1f), PointF(299f, 99f)), drawn(line).paths.single { it.second == Color.BLUE }.first)
        // a real tick 30 s later moves the last close to 120 (same minute candle); now above the base: red
        com.obvatro.interfaces.DNativeInterface().callNativeMethod(line, "setRealData",
            """{"params":[["s",${org.json.JSONObject.quote("""{"code":"A","time":"090230","close":"120"}""")}]]}""".toByteArray())
        assertEquals(listOf(PointF(1f, 99f), PointF(150f, 50f), PointF(299f, 1f)), drawn(line).paths.single { it.second == Color.RED }.first)

        // plain values: 30 on top, 10 at the bottom; 20 fell from 30: blue
        assertEquals(listOf(PointF(1f, 99f), PointF(150f, 1f), PointF(299f, 50f)), drawn(values).paths.single { it.second == Color.BLUE }.first)

        // a window of one and a half sessions (63 slots, 5 px each): yesterday's close sits in slot 20, today follows;
        // the area's line runs from the base (yesterday's close, 100) through the closes; the base line starts at today
        val area = drawn(areaGraph).paths
        val priceLine = listOf(PointF(1f, 50f), PointF(103.5f, 50f), PointF(108.5f, 0f), PointF(113.5f, 100f))
        assertTrue(area.contains(priceLine to Color.parseColor("#f096b8")))
        assertEquals(priceLine, area.single { it.second == Color.parseColor("#8da7ee") }.first)
        assertEquals(listOf(PointF(106f, 50f), PointF(311f, 50f)), area.single { it.second == Color.BLACK }.first)
    }

    @Test
    fun barGraphsDrawTheEnginesValuesFromTheZeroLine() {
        EngineScreen.start(Scr()
            .comp("DVerticalBarGraph", "vbar", """{"id":"vbar","maxValue":"100","style":{"left":"0","top":"0","width":"40pt","height":"200pt"}}""", true)
            .call("vbar", "setValue", """[["f","50"]]""")
            .comp("DHorizontalBarGraph", "hbar", """{"id":"hbar","maxValue":"100","style":{"left":"0","top":"220","width":"200pt","height":"40pt"}}""", true)
            .call("hbar", "setValue", """[["f","-25"]]""")
            .build())
        val vbar = EngineScreen.component<DVerticalBarGraph>("vbar")
        val hbar = EngineScreen.component<DHorizontalBarGraph>("hbar")
        EngineScreen.idleUntil { !vbar.isLayoutRequested && vbar.width > 0 && hbar.width > 0 }

        // -100..100 over 200 px: zero at y 100, +50 rises to y 50 in the positive colour
        assertEquals(RectF(0f, 50f, 40f, 100f), drawn(vbar).rects.single { it.second == Color.RED }.first)
        // -100..100 over 200 px: zero at x 100, -25 reaches left to x 75 in the negative colour
        val bar = drawn(hbar).rects.single { it.second == Color.BLUE }.first
        assertEquals(listOf(100f, 75f, 0f), listOf(bar.left, bar.right, bar.top))
    }

    @Test
    fun candleDrawsTheEnginesPricesAsItsBodyAndTail() {
        // open 100, high 130, low 95, close 125 against a base of 110 (limits 143/77): a rising candle
        EngineScreen.start(Scr()
            .comp("DCandle", "candle", """{"id":"candle","style":{"left":"0","top":"0","width":"40pt","height":"71pt"}}""", true)
            .call("candle", "setPriceData", """[["f","100"],["f","130"],["f","95"],["f","125"],["f","110"],["f","143"],["f","77"]]""")
            .build())
        val candle = EngineScreen.component<DCandle>("candle")
        EngineScreen.idleUntil { !candle.isLayoutRequested && candle.width > 0 }
        // 70 px for the 35 between low and high (below a 1 px base line): the body from close to open and the tail
        // from high to low, in the rising colour, centred in the 40 px
        assertEquals(listOf(RectF(10f, 10.5f, 30f, 60.5f), RectF(19.25f, 0.5f, 20.75f, 70.5f)),
            drawn(candle).rects.filter { it.second == Color.rgb(227, 45, 115) }.map { it.first })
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
