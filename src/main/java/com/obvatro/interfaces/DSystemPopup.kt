package com.obvatro.interfaces

import android.view.ViewGroup
import android.widget.FrameLayout
import com.obvatro.App

/**
 * A popup the bridge lays over the top screen: a frame of its own that setLeftTopWidthHeight
 * places, with its parts found by id.
 */
abstract class DSystemPopup {
    protected var density = 1f
    protected lateinit var frame: FrameLayout
    private val components = HashMap<String, Any>()

    fun applyScreenResolution(_density: Float) {
        density = _density
    }

    /** Builds the popup's views; a subclass registers the parts findComponent reaches. */
    open fun initialize() {
        frame = FrameLayout(App.mainActivity)
    }

    protected fun addComponent(_id: String, _comp: Any) {
        components[_id] = _comp
    }

    fun findComponent(_id: String): Any? = components[_id]

    /** Lays the popup over [_parent] in the box given in pixels. */
    fun setLeftTopWidthHeight(_parent: ViewGroup, _left: Int, _top: Int, _width: Int, _height: Int) {
        (frame.parent as? ViewGroup)?.removeView(frame)
        val params = ViewGroup.MarginLayoutParams(_width, _height)
        params.leftMargin = _left
        params.topMargin = _top
        _parent.addView(frame, params)
    }
}
