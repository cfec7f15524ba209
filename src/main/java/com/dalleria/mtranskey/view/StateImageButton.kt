/*
 * Image button with a transparent background that greys itself out on disable and restores itself
 * on refreshState. Because mode is fixed to gray, the color-filter branches run and the alpha
 * branches do not. Every touch is consumed, and a click fires on each finger lift.
 */
package com.dalleria.mtranskey.view

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageButton

open class StateImageButton : AppCompatImageButton {

    private val alphaMode = "alpha"
    private val grayMode = "gray"
    private val mode = grayMode

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    constructor(context: Context) : super(context) {
        initView()
    }

    private fun initView() {
        setBackgroundColor(Color.TRANSPARENT)
        if (mode == alphaMode) {
            // In alpha mode an empty listener is set, which makes the view clickable.
            setOnClickListener { }
        }
    }

    fun disable() {
        if (mode == grayMode) {
            // The light grey multiply filter only changes appearance; the enabled state is not
            // touched.
            setColorFilter(PorterDuffColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY))
        } else {
            alpha = .5f
        }
    }

    fun refreshState() {
        if (mode == grayMode) {
            clearColorFilter()
        } else {
            alpha = 1.0f
        }
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }

    /**
     * The superclass handler is never called, so a lift anywhere, even outside the button, clicks,
     * and no pressed state is shown.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            performClick()
        }
        return true
    }
}
