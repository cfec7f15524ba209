/*
 * A horizontal scroller that puts its children inside one inner FrameLayout and tracks whether
 * content lies beyond the left or right edge of the visible window. Each draw and scroll change
 * runs updateScrollState. It derives one of four arrow states, tells the arrow listener only when
 * that state changes, pins the view at zero while scrolling is disabled, and reports scrollX.
 * Touch handling separately brackets each gesture with begin and end callbacks.
 */
package com.obvatro.component.grid

import android.content.Context
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView

class ArrowHScrollView : HorizontalScrollView {

    var nArrowStatus: ARROW = ARROW.L_OFF_R_OFF

    var scrollEnable = false

    var isFling = false

    private var vFrameMain: FrameLayout? = null

    private var listenerChangeArrow: OnChangeArrowListener? = null

    private var listenerChangeScroll: OnHScrollListener? = null

    private var bScrolling = false

    fun interface OnChangeArrowListener {
        fun onChangeArrow(_nArrowState: ARROW)
    }

    interface OnHScrollListener {
        fun onScrollX(_nPosX: Int)
        fun onArrowScrollBegin()
        fun onArrowScrollEnd()
    }

    enum class ARROW {
        L_OFF_R_OFF,
        L_OFF_R_ON,
        L_ON_R_OFF,
        L_ON_R_ON
    }

    constructor(context: Context?) : super(context) {
        if (context != null) {
            nArrowStatus = ARROW.L_OFF_R_OFF
            scrollEnable = true
            bScrolling = false
            setFadingEdgeLength(0)
            isHorizontalScrollBarEnabled = false

            vFrameMain = FrameLayout(context)
            // The -1 sizes are MATCH_PARENT, and this call uses the width/height overload of
            // addView rather than the overridden one-argument version that forwards into the
            // frame.
            addView(vFrameMain, -1, -1)
        }
    }

    private fun changedArrow() {
        listenerChangeArrow?.onChangeArrow(nArrowStatus)
    }

    /**
     * Children end up in the inner frame, so the frame's width is the content width that the
     * right-arrow check reads.
     */
    override fun addView(_child: View?) {
        vFrameMain?.addView(_child)
    }

    override fun fling(velocityX: Int) {
        super.fling(velocityX)
        isFling = true
    }

    override fun onDraw(canvas: Canvas?) {
        // Recomputes the arrow state and reports scrollX on every draw, so a content or view
        // width change shows up even without scrolling; super hears only real scroll changes.
        updateScrollState()
        super.onDraw(canvas)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        updateScrollState()
    }

    private fun updateScrollState() {
        val nStatu = nArrowStatus

        // A 3px margin on each side absorbs near-edge positions. With content 1000 and view 400,
        // scrollX 597 gives 1000 > 1000, so the right arrow is off, while 596 gives 1000 > 999, so
        // it is on.
        val nMR = scrollX - 3
        val nPR = scrollX + 3

        // Left arrow when scrolled away from the start, right arrow when content extends past the visible area
        val bLeft = nMR > 0
        val width = vFrameMain?.width ?: 0
        val wCtrl = this.width
        val bRight = (width > nPR + wCtrl)

        var nStat = ARROW.L_OFF_R_OFF
        nStat = if (!bLeft && !bRight) {
            ARROW.L_OFF_R_OFF
        } else if (!bLeft && bRight) {
            ARROW.L_OFF_R_ON
        } else if (bLeft && !bRight) {
            ARROW.L_ON_R_OFF
        } else if (bLeft && bRight) {
            ARROW.L_ON_R_ON
        } else {
            ARROW.L_OFF_R_OFF
        }

        // Before layout either width is 0, so the state is left unchanged and no change is
        // reported.
        if (width > 0 && wCtrl > 0) {
            nArrowStatus = nStat
            if (nStatu != nStat) {
                changedArrow()
            }
        }

        // While scrolling is disabled, every draw or scroll snaps back to the start.
        if (!scrollEnable) scrollTo(0, 0)

        listenerChangeScroll?.onScrollX(scrollX)
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        val bRet = super.onTouchEvent(ev)

        // DOWN or MOVE fires begin once per gesture, and UP or CANCEL fires end. The bScrolling
        // flag keeps the two callbacks paired, and other actions are ignored.
        ev?.run {
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                if (!bScrolling) {
                    bScrolling = true
                    listenerChangeScroll?.onArrowScrollBegin()
                }
            } else if (action == MotionEvent.ACTION_UP) {
                if (bScrolling) {
                    bScrolling = false
                    listenerChangeScroll?.onArrowScrollEnd()
                }
            } else if (action == MotionEvent.ACTION_CANCEL) {
                if (bScrolling) {
                    bScrolling = false
                    listenerChangeScroll?.onArrowScrollEnd()
                }
            }
        }

        return bRet
    }

    override fun removeAllViews() {
        vFrameMain?.removeAllViews()
    }

    override fun removeView(_child: View?) {
        vFrameMain?.removeView(_child)
    }

    fun scrollToEnd() {
        fullScroll(FOCUS_RIGHT)
    }

    fun scrollToStart() {
        fullScroll(FOCUS_LEFT)
    }

    fun setOnChangeArrowListener(_listener: OnChangeArrowListener) {
        listenerChangeArrow = _listener
    }

    fun setOnHScrollListener(_listener: OnHScrollListener) {
        listenerChangeScroll = _listener
    }

    /**
     * fling(0) goes through the override, which sets isFling, so it is cleared afterwards.
     */
    fun stopFling() {
        fling(0)
        isFling = false
    }
}
