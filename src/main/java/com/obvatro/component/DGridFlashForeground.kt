package com.obvatro.component

import android.graphics.Paint
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.view.View

import kotlinx.coroutines.delay

/* 지정 시간 동안 셀 테두리 색 표시 */
suspend fun flashForeground(view: View, duration: Long, nColor: Int, adapter: DGrid.TableAdapter) {
    // The border is drawn as a stroke only, so the cell content stays visible under it.
    try {
        val shapeDrawable = ShapeDrawable()
        shapeDrawable.shape = RectShape()
        val paint = shapeDrawable.paint
        paint.color = nColor
        paint.strokeWidth = adapter.borderWidth.toFloat()
        paint.style = Paint.Style.STROKE
        view.foreground = shapeDrawable
        delay(duration)
        view.foreground = null
    } catch (e: Throwable) {
        // A cancelled delay or any other throwable must still clear the border, or the cell
        // stays outlined. The throwable is then passed on to the caller.
        view.foreground = null
        throw e
    }
}
