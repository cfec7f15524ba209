/*
 * Wraps a ScrollView so that touch scrolling can be switched off: while isScrollable is false,
 * every touch event is refused by returning false.
 */
package com.obvatro.heromts.chart.view

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.widget.ScrollView

@SuppressLint("ViewConstructor")
class DTooltipScrollView(context: Context?) : ScrollView(context) {
    var isScrollable: Boolean = true

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent?): Boolean {
        return if (!this.isScrollable) false else super.onTouchEvent(e)
    }
}
