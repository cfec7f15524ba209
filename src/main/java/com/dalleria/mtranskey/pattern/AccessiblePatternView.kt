/*
 * Extends PatternView with accessibility behaviour driven by an MTPattern's settings and a
 * LocalizedLabel. On start it moves accessibility focus to the first cell after a delay. On stop
 * it announces the label's text while the pattern is not showing. Only the three-argument
 * constructor sets pattern and listener, and onStart and onStop read both of them.
 */
package com.dalleria.mtranskey.pattern

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import com.dalleria.mtranskey.MTPattern
import com.dalleria.mtranskey.callback.InputCallback
import com.dalleria.mtranskey.config.LocalizedLabel
import com.dalleria.mtranskey.crypto.RandomSource

class AccessiblePatternView : PatternView, InputCallback {

    private val feedbackThreshold = 5

    lateinit var pattern: MTPattern
    lateinit var listener: LocalizedLabel

    constructor(context: Context, listener: LocalizedLabel, pattern: MTPattern) : super(context) {
        this.listener = listener
        this.pattern = pattern
        // 17 is Gravity.CENTER, the horizontal and vertical centre flags combined.
        setGravity(17)
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onStop() {
        if (pattern.autoFocusAccessibility && !pattern.isShowing()) {
            val text = listener.text
            announceForAccessibility(text)
        }
    }

    fun setPosition(x: Float, y: Float) {
        setPositionX(x)
        setPositionY(y)
        // Both coordinates are stored first so the position is applied once with the new values.
        applyPosition()
    }

    override fun onStart() {
        if (pattern.autoFocusAccessibility) {
            val firstCell = firstCell()
            if (firstCell != null) {
                // The event is posted to the main looper 700 ms later, so focus lands after the
                // cells exist.
                Handler(Looper.getMainLooper()).postDelayed({
                    // 8 is AccessibilityEvent.TYPE_VIEW_FOCUSED.
                    firstCell.sendAccessibilityEvent(8)
                }, 700L)
            }
        }
    }

    fun setLineWidth(width: Float) {
        // The stored thickness is truncated to an int, while the paint keeps the exact float;
        // invalidate redraws with it.
        setLineThickness(width.toInt())
        linePaint().strokeWidth = width
        invalidate()
    }

    override fun onCellSelected(cell: PatternView.Cell?) {
        cell ?: return
        // nextBounded(10) yields 0 to 9, so the first feedback call runs for draws 0 to 4, about
        // half of the selections.
        if (RandomSource.nextBounded(10) < feedbackThreshold) {
            onCellFeedback(cell, true)
        }
        onCellFeedback(cell, false)
        super.onCellSelected(cell)
    }

    private fun onCellFeedback(cell: PatternView.Cell, isAccessibility: Boolean) {
    }
}
