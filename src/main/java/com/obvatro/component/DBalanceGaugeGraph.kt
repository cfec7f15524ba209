/*
 * Draws a single horizontal bar on top of what the base bar graph draws, with its length
 * proportional to value over maxValue and scaled by animatedPercent. Positive values grow
 * rightwards from the left edge of availableRect, and negative values grow leftwards from the
 * right edge. The bar uses the first bar color and switches to a rounded path when any corner
 * radius is set.
 */
package com.obvatro.component

import android.graphics.Canvas
import android.graphics.RectF

import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.graph.DBarGraph
import com.obvatro.component.graph.DGraphUtil

class DBalanceGaugeGraph : DBarGraph(), DCommonCompProtocol {

    /**
     * These are pixels per unit of value, recomputed on every draw. The value is 0.0 when maxValue
     * is zero or infinite, which collapses the bar to zero width.
     */
    var horzUnit: Double = 0.0

    private fun makeHorzUnit() {
        if (maxValue.isInfinite() || maxValue == 0.0) {
            horzUnit = 0.0
        } else {
            horzUnit = availableRect.width() / maxValue
        }
    }

    override fun onDraw(_canvas: Canvas) {
        super.onDraw(_canvas)
        // A NaN value draws no bar.
        if (value.isNaN()) return
        makeHorzUnit()

        val left = if (value >= 0) {
            availableRect.left
        } else {
            availableRect.right
        }

        val rect = RectF()

        rect.top = availableRect.top
        rect.bottom = availableRect.bottom
        // For example, a width of 200 and a maxValue of 100 give a horzUnit of 2. A value of -30
        // at animatedPercent 1 then gives x = right - 60.
        val x = (left + value * animatedPercent * horzUnit).toFloat()

        // For negative values the edges are swapped, so that the rect keeps left <= right.
        if (x > left) {
            rect.left = left
            rect.right = x
        } else {
            rect.left = x
            rect.right = left
        }

        graphPaint.color = getBarColorByIndex(0)

        if (listOf(
                cornerRadiusTopLeft,
                cornerRadiusTopRight,
                cornerRadiusBottomRight,
                cornerRadiusBottomLeft
            ).any { it > 0.0f }
        ) {
            // 둥근 사각형 그리기
            val path = DGraphUtil.getRoundedRectPath(
                rect,
                cornerRadiusTopLeft,
                cornerRadiusTopRight,
                cornerRadiusBottomRight,
                cornerRadiusBottomLeft
            )
            _canvas.drawPath(path, graphPaint)
        } else {
            // 둥근 모서리가 없으면 일반 사각형
            _canvas.drawRect(rect, graphPaint)
        }
    }
}
