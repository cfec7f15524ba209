/*
 * Renders the widget chart into a 100 by 100 bitmap with native graphics and checks which areas it
 * fills. draw applies the style properties, feeds close prices against base price 100 with
 * isReversed set to 1, and draws onto the bitmap's canvas. Each test then reads single pixels from
 * the result.
 */
package com.obvatro.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HeroWidgetChartTest {
    /**
     * Builds a new chart sized to the whole bitmap on every call, so no state carries over between
     * draws.
     */
    private fun draw(close: String, property: JSONObject): Bitmap {
        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        val chart = HeroWidgetChart(RuntimeEnvironment.getApplication(), RectF(0f, 0f, 100f, 100f))
        chart.applyProperty(property)
        chart.setChartDataD(JSONObject(mapOf("basePrice" to "100", "close" to close, "isReversed" to "1")).toString())
        chart.draw(Canvas(bitmap))
        return bitmap
    }

    @Test
    fun prices_above_the_base_fill_the_upper_area_and_below_it_the_downer_area() {
        val property = JSONObject(mapOf(
            "lineAreaPaddingTop" to "0", "lineAreaPaddingBottom" to "0",
            "upperAreaStartColor" to "#FF0000", "upperAreaEndColor" to "#FF0000",
            "downerAreaStartColor" to "#0000FF", "downerAreaEndColor" to "#0000FF"))
        // newest first: the line rises from 80 to 120 across the width
        val bitmap = draw("120;100;80", property)
        // ORing in 0xFF000000 forces full alpha, so only the red, green and blue channels have to
        // match the solid fill colours.
        assertEquals(Color.RED, bitmap.getPixel(95, 20) or 0xFF000000.toInt())
        assertEquals(Color.BLUE, bitmap.getPixel(5, 80) or 0xFF000000.toInt())
        // The top-left corner lies above the line's lowest point and outside both areas, so it
        // stays fully transparent.
        assertEquals(0, bitmap.getPixel(5, 10))
    }

    @Test
    fun no_prices_draw_nothing() {
        // An empty close string with no properties must leave the bitmap untouched, so the centre
        // pixel stays transparent 0.
        val bitmap = draw("", JSONObject())
        assertNotEquals(Color.RED, bitmap.getPixel(50, 50))
        assertEquals(0, bitmap.getPixel(50, 50))
    }
}
