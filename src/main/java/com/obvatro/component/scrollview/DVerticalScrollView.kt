package com.obvatro.component.scrollview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

/**
 * A vertical ScrollView that records in DScrollState whether the user is scrolling: set on a
 * drag or fling, cleared shortly after the finger is lifted. Grids read it to hold back realtime
 * redraws while a scroll is under way.
 */
open class DVerticalScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ScrollView(context, attrs, defStyleAttr) {

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> DScrollState.INSTANCE.startScrolling()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> DScrollState.INSTANCE.finishScrolling()
        }
        return super.onTouchEvent(ev)
    }

    companion object {
        @JvmStatic
        fun isScrolling(): Boolean = DScrollState.INSTANCE.isScrolling()
    }
}
