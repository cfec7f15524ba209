/*
 * Keeps three children: two DLabels pinned to the padded left and right edges and a plain View as
 * the handle, which is laid out at x 0 and moved only through translationX.
 * applyAttributesComponent turns the raw D strings into typed attributes, then into stop
 * percentages and handle sizes in pixels, and onLayout puts the handle on the current stop. A drag
 * clamps the handle between the first and last stops; on release the nearest stop is animated to,
 * and stopIndex changes and the core hears of it only when that animation ends.
 */
package com.obvatro.component

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.component.attributes.DSlideButtonAttributes
import com.obvatro.component.common.type.DValue
import kotlin.math.abs

/**
 * The slide button: a track with a left and a right text and a handle the user drags along it.
 * On release the handle snaps to the nearest of its stops (locations, in percent of the free
 * track width) and the stop's index is sent to the core as "onChange".
 */
open class DSlideButton @JvmOverloads constructor(
    context: Context = App.instance,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : DDiv(context, attrs, defStyleAttr) {

    private val leftLabel = DLabel()
    private val rightLabel = DLabel()
    private val handle = View(context)
    private var stops: List<Float> = listOf(0f, 100f)
    /**
     * Index into stops; onLayout clamps it because a later stops list may be shorter.
     */
    private var stopIndex = 0
    /**
     * Distance from the handle's left edge to the finger at ACTION_DOWN, so the handle does not
     * jump under the finger when the drag starts.
     */
    private var touchOffset = 0f
    private var handleWidthPx = 0
    private var handleHeightPx = 0

    private var mAttributes: DSlideButtonAttributes? = null

    init {
        addView(leftLabel)
        addView(rightLabel)
        addView(handle)
    }

    override fun attrs(): DSlideButtonAttributes {
        if (mAttributes == null) {
            mAttributes = DSlideButtonAttributes()
        }
        return mAttributes!!
    }

    override fun applyAttributesComponent() {
        super.applyAttributesComponent()
        val attrs = attrs()
        // "10%|50%||90%" becomes ["10%", "50%", "90%"]; blank entries are dropped.
        attrs.locationsD?.let { attrs.locations = ArrayList(it.split("|").filter { s -> s.isNotBlank() }) }
        attrs.handleColorD?.let { attrs.handleColor = Util.convertRGBAStringToARGBInt(it) }
        attrs.handleWidthD?.let { attrs.handleWidth = it }
        attrs.handleHeightD?.let { attrs.handleHeight = it }
        attrs.leftTextD?.let { attrs.leftText = it }
        attrs.rightTextD?.let { attrs.rightText = it }
        attrs.leftTextColorD?.let { attrs.leftTextColor = Util.convertRGBAStringToARGBInt(it) }
        attrs.rightTextColorD?.let { attrs.rightTextColor = Util.convertRGBAStringToARGBInt(it) }

        // "10%" becomes 10f; entries that are not numbers are dropped, and if none remain the
        // stops fall back to 0 and 100.
        stops = attrs.locations.mapNotNull { it.removeSuffix("%").toFloatOrNull() }.ifEmpty { listOf(0f, 100f) }
        handleWidthPx = px(attrs.handleWidth)
        handleHeightPx = px(attrs.handleHeight)
        handle.background = GradientDrawable().apply {
            setColor(attrs.handleColor)
            // A radius of half the height rounds the handle's ends fully.
            cornerRadius = handleHeightPx / 2f
        }
        leftLabel.setTextD(attrs.leftText)
        leftLabel.setTextColor(attrs.leftTextColor)
        rightLabel.setTextD(attrs.rightText)
        rightLabel.setTextColor(attrs.rightTextColor)
        setFontSize()
        requestLayout()
    }

    /**
     * Text that DValue cannot parse gives 0 px.
     */
    private fun px(value: String): Int =
        DValue.createWithString(value)?.let { Util.htmlValueToIntPx(context, it, this) } ?: 0

    /** Applies the component's font size to both texts again (e.g. after the app's font scale changed). */
    fun setFontSize() {
        val size = getFontSizeD()
        if (size.isNotEmpty()) {
            leftLabel.setFontSizeD(size)
            rightLabel.setFontSizeD(size)
        }
    }

    fun getFontSizeD(): String = attrs().fontSize.orgString

    /**
     * Width 300, padding 10 on each side and a 60 px handle leave 220 px; the result is never
     * negative.
     */
    private fun trackWidth(): Int = (width - paddingLeft - paddingRight - handleWidthPx).coerceAtLeast(0)

    /**
     * On that track a 50 stop lands at 10 + 220 × 0.5 = 120, the handle's left edge.
     */
    private fun stopX(index: Int): Float = paddingLeft + trackWidth() * stops[index] / 100f

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        handle.measure(MeasureSpec.makeMeasureSpec(handleWidthPx, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(handleHeightPx, MeasureSpec.EXACTLY))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val h = b - t
        val lw = leftLabel.measuredWidth
        val rw = rightLabel.measuredWidth
        leftLabel.layout(paddingLeft, (h - leftLabel.measuredHeight) / 2, paddingLeft + lw, (h + leftLabel.measuredHeight) / 2)
        rightLabel.layout(r - l - paddingRight - rw, (h - rightLabel.measuredHeight) / 2, r - l - paddingRight, (h + rightLabel.measuredHeight) / 2)
        val top = (h - handleHeightPx) / 2
        // translationX, not the layout position, carries the handle, so a drag needs no relayout.
        handle.layout(0, top, handleWidthPx, top + handleHeightPx)
        handle.translationX = stopX(stopIndex.coerceIn(stops.indices))
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Returning false on a down outside the handle's span means the rest of that
                // gesture is not delivered here.
                if (event.x < handle.translationX || event.x > handle.translationX + handleWidthPx) return false
                touchOffset = event.x - handle.translationX
                // Stops a scrolling parent from taking over the horizontal drag.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                handle.translationX = (event.x - touchOffset).coerceIn(stopX(0), stopX(stops.size - 1))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // With stops 0, 50, 100 on the track above, a handle at 80 is 70, 40 and 140 px
                // away, so index 1 wins; ties go to the lower index.
                val nearest = stops.indices.minByOrNull { abs(stopX(it) - handle.translationX) } ?: 0
                animateThumbTo(nearest)
            }
        }
        return true
    }

    private fun animateThumbTo(index: Int) {
        val animator = ValueAnimator.ofFloat(handle.translationX, stopX(index))
        animator.duration = 150
        animator.addUpdateListener { handle.translationX = it.animatedValue as Float }
        // stopIndex is only updated here, so a release that settles on the same stop reports
        // nothing; onChange carries the index as text.
        animator.addListener(DSlideButtonAnimationEndListener {
            val changed = index != stopIndex
            stopIndex = index
            if (changed && attrs().viewIdD > -1) {
                Util.callCoreMethod(attrs().viewIdD, attrs().componentIdD, "onChange", index.toString(), attrs().tagId)
            }
        })
        animator.start()
    }
}
