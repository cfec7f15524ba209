/*
 * The strip is a ViewGroup that takes the size of its DTabScrollView child and overlays the two
 * arrow images, centred vertically, at the left and right edges. updateArrows sets arrow
 * visibility from the scroll view's scrollX and its container's width. It runs on every strip
 * scroll, on layout, after loadArrowImage, and when content paging stops or a content touch ends.
 * Tab edits act on the container's children minus the trailing one, then recompute the scroll
 * view's tabChildCount.
 */
package com.obvatro.component.tab

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import com.obvatro.common.Util
import com.obvatro.component.DImage
import com.obvatro.component.DTab
import com.obvatro.component.common.type.DValue

/**
 * The tab strip of a DTabbar: the DTabScrollView that holds the tabs, with optional left and
 * right arrow images shown while the strip can scroll that way. The tab calls are handed to the
 * scroll view; its last child is the filler tab, which the counts and indexes leave out.
 */
class DTabScroll(context: Context) : ViewGroup(context) {

    private val scrollView = DTabScrollView(context)
    private val leftArrow = DImage()
    private val rightArrow = DImage()
    private var useLeftArrow = false
    private var useRightArrow = false
    private var arrowWidth = 0
    private var arrowHeight = 0
    private var arrowMargin = 0
    private var contentScrolling = false

    /**
     * The arrows are added after the scroll view, so they draw over it. They stay hidden until
     * loadArrowImage enables them.
     */
    init {
        addView(scrollView)
        addView(leftArrow)
        addView(rightArrow)
        leftArrow.visibility = GONE
        rightArrow.visibility = GONE
        scrollView.customScrollChangeListener = object : DTabScrollView.CustomOnScrollChangedListener {
            override fun onCustomScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int, _pageWidthPx: Int, _containerWidthPx: Int) {
                updateArrows()
            }
        }
    }

    fun getScrollView(): DTabScrollView = scrollView

    /** Shows arrow images (paths) at both ends while the strip can scroll; empty paths hide them. */
    fun loadArrowImage(left: String, right: String, width: DValue, height: DValue, margin: DValue, invalidate: Boolean) {
        // An empty path keeps the previous image source, but its flag hides that arrow.
        useLeftArrow = left.isNotEmpty()
        useRightArrow = right.isNotEmpty()
        // These pixel sizes are kept for onMeasure and onLayout, which is why a layout pass is
        // requested when invalidate is set.
        arrowWidth = Util.convertDValueXVRToPx(context, width)
        arrowHeight = Util.convertDValueXVRToPx(context, height)
        arrowMargin = Util.convertDValueXVRToPx(context, margin)
        if (left.isNotEmpty()) leftArrow.srcD = left
        if (right.isNotEmpty()) rightArrow.srcD = right
        updateArrows()
        if (invalidate) requestLayout()
    }

    private fun updateArrows() {
        // range is how far the strip can scroll. For example, a container of 1500 in a view of
        // 1000 gives 500: at scrollX 0 only the right arrow shows, and at 500 only the left one. A
        // narrower container makes range negative and hides the right arrow.
        val range = scrollView.container.width - scrollView.width
        leftArrow.visibility = if (useLeftArrow && scrollView.scrollX > 0) VISIBLE else GONE
        rightArrow.visibility = if (useRightArrow && scrollView.scrollX < range) VISIBLE else GONE
    }

    fun addTabItemView(tab: DTab) = scrollView.addTabItemView(tab)

    fun addTabItemLineView(img: DImage) = scrollView.addTabItemLineView(img)

    /**
     * getTabItemAt throws on an index out of range, while the clear and hide calls below ignore
     * one through getOrNull.
     */
    private fun tabs(): List<View> = scrollView.container.children.toList().dropLast(1)

    fun subViewCount(): Int = tabs().size

    fun getTabItemAt(index: Int): View = tabs()[index]

    fun getTabItemIndex(tab: DTab): Int = scrollView.getTabItemIndex(tab)

    fun clearSubView() {
        // The trailing child stays; every line image is removed.
        tabs().forEach { scrollView.container.removeView(it) }
        scrollView.lineImgContainer.removeAllViews()
        scrollView.tabChildCount = scrollView.getTabChildCountCheck()
    }

    fun clearSubViewAtIndex(index: Int) {
        tabs().getOrNull(index)?.let { scrollView.container.removeView(it) }
        // The line image is paired with its tab by the same index.
        scrollView.lineImgContainer.getChildAt(index)?.let { scrollView.lineImgContainer.removeView(it) }
        scrollView.tabChildCount = scrollView.getTabChildCountCheck()
    }

    fun hideSubViewAtIndex(index: Int, hide: Boolean) {
        // A hidden tab stays in the container and still counts in subViewCount.
        tabs().getOrNull(index)?.visibility = if (hide) GONE else VISIBLE
        scrollView.tabChildCount = scrollView.getTabChildCountCheck()
    }

    /** Moves the tab tagged tagId to position index. */
    fun moveTab(index: Int, tagId: String?) {
        val tab = tabs().firstOrNull { (it as? DTab)?.attrs()?.tagId == tagId } ?: return
        scrollView.container.removeView(tab)
        // The index is clamped after removal, so its highest value places the tab just before the
        // trailing child. For example, with 4 tabs, index 10 becomes 3.
        scrollView.container.addView(tab, index.coerceIn(0, subViewCount()))
    }

    fun setOnePageItemCount(count: Int) {
        scrollView.onePageItemCount = count
    }

    fun setFixedScroll(fixed: Boolean, force: Boolean = false) = scrollView.setFixedScroll(fixed, force)

    fun updateScrollview() {
        scrollView.initTabPage()
        scrollView.requestLayout()
        updateArrows()
    }

    fun onContentItemMoved(index: Int) = scrollView.onContentItemMoved(index)

    fun onContentPageScrollStarted() {
        contentScrolling = true
    }

    fun onContentPageScrollStopped() {
        contentScrolling = false
        updateArrows()
    }

    fun onContentPageTouched(touched: Boolean) {
        if (!touched) updateArrows()
    }

    override fun scrollTo(x: Int, y: Int) {
        // The offset goes to the strip, so this view and its arrows stay fixed.
        scrollView.scrollTo(x, y)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        scrollView.measure(widthMeasureSpec, heightMeasureSpec)
        val arrowSpecW = MeasureSpec.makeMeasureSpec(arrowWidth, MeasureSpec.EXACTLY)
        val arrowSpecH = MeasureSpec.makeMeasureSpec(arrowHeight, MeasureSpec.EXACTLY)
        leftArrow.measure(arrowSpecW, arrowSpecH)
        rightArrow.measure(arrowSpecW, arrowSpecH)
        setMeasuredDimension(scrollView.measuredWidth, scrollView.measuredHeight)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = r - l
        val h = b - t
        scrollView.layout(0, 0, w, h)
        // For example, h 100 and arrowHeight 40 give top 30; each arrow is inset by arrowMargin
        // from its edge.
        val top = (h - arrowHeight) / 2
        leftArrow.layout(arrowMargin, top, arrowMargin + arrowWidth, top + arrowHeight)
        rightArrow.layout(w - arrowMargin - arrowWidth, top, w - arrowMargin, top + arrowHeight)
        // The scroll range is only known once the container has been laid out.
        updateArrows()
    }
}
