/*
 * Pages are child views laid out in a row, one view-width apart, and switching pages means moving
 * scrollX to index times width. A touch first passes through onInterceptTouchEvent, which keeps
 * the gesture for the children until horizontal movement passes the touch slop. onTouchEvent then
 * moves the strip with the finger and, on release, picks the nearest page and animates to it with
 * the Scroller, which computeScroll advances frame by frame. selectedPageIndex is the shared
 * state: layout, drag offsets and animation targets are all derived from it times the width.
 */
package com.obvatro.component.tab

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.Scroller
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The page area of a DTabbar: its pages (one per tab) sit side by side, each as wide as this
 * view, and one is shown at a time. With swipe enabled a horizontal drag moves between pages;
 * the listener hears the scroll progress and the page it settles on. Hidden pages (setPageVisible)
 * take no place.
 */
class DTabContentScroll(context: Context) : ViewGroup(context) {

    interface OnPageMovedListener {
        fun onPageMoved(index: Int)
        fun onPageScrolled(pageIndex: Int, positionOffset: Float) {}
        fun onPageScrollStarted() {}
        fun onPageScrollStopped() {}
        fun onPageTouched(isTouched: Boolean) {}
    }

    private var listener: OnPageMovedListener? = null
    private val scroller = Scroller(context)
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var swipeEnable = true
    private var dragging = false
    private var downX = 0f
    private var downScrollX = 0

    /**
     * Jumps without animation; before the first layout the width is 0, so the jump is skipped and
     * onLayout applies the index instead.
     */
    var selectedPageIndex: Int = 0
        set(value) {
            field = value
            if (width > 0) scrollTo(value * width, 0)
        }

    fun setOnPageMovedListener(l: OnPageMovedListener?) {
        listener = l
    }

    fun setSwipeEnable(enable: Boolean) {
        swipeEnable = enable
    }

    fun isDragging(): Boolean = dragging

    fun addPageView(page: View) {
        addView(page, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Page positions used for layout, scrolling and selectedPageIndex are indexes into this list,
     * so hidden pages are skipped.
     */
    private fun visiblePages(): List<View> = (0 until childCount).map { getChildAt(it) }.filter { it.visibility != GONE }

    fun getTotalPageCount(): Int = childCount

    fun getVisiblePageCount(): Int = visiblePages().size

    /**
     * page is a child index that counts hidden pages, unlike selectedPageIndex, which counts only
     * visible pages.
     */
    fun setPageVisible(page: Int, visible: Boolean) {
        getChildAt(page)?.visibility = if (visible) VISIBLE else GONE
    }

    /** Scrolls to the page at index and reports it once the scroll ends. */
    fun movePage(index: Int) {
        // A tab bar without content pages has no page to move to; the tab's own selection stands.
        if (getVisiblePageCount() == 0) return
        // For example, with 3 visible pages movePage(5) goes to page 2 and movePage(-1) goes to
        // page 0.
        val target = index.coerceIn(0, (getVisiblePageCount() - 1).coerceAtLeast(0))
        selectedPageIndexInternal(target, animate = true)
    }

    /**
     * onPageMoved fires at once and only when the index changes; onPageScrollStopped comes later,
     * from computeScroll.
     */
    private fun selectedPageIndexInternal(index: Int, animate: Boolean) {
        val startX = scrollX
        val changed = index != selectedPageIndex
        selectedPageIndex = index
        // The index setter has already jumped to the target, so the view is put back at startX and
        // the Scroller animates from there. For example, at width 1080 going from page 0 to page 2
        // scrolls by 2160 px over 250 ms.
        if (animate && index * width != startX) {
            scrollTo(startX, 0)
            scroller.startScroll(startX, 0, index * width - startX, 0, 250)
            postInvalidateOnAnimation()
        }
        if (changed) listener?.onPageMoved(index)
    }

    fun stopScrolling() {
        if (!scroller.isFinished) {
            scroller.abortAnimation()
            scrollTo(selectedPageIndex * width, 0)
        }
    }

    /**
     * Runs on each draw while the Scroller is active and moves to its current x. The listener
     * hears onPageScrollStopped on the frame where the Scroller finishes.
     */
    override fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.currX, 0)
            postInvalidateOnAnimation()
            if (scroller.isFinished) listener?.onPageScrollStopped()
        }
    }

    /**
     * Each visible page gets exactly this view's width; the height is the tallest page, resolved
     * against the parent's spec.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        var h = 0
        for (page in visiblePages()) {
            page.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec)
            h = maxOf(h, page.measuredHeight)
        }
        setMeasuredDimension(w, resolveSize(h, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = r - l
        visiblePages().forEachIndexed { i, page -> page.layout(i * w, 0, (i + 1) * w, b - t) }
        // After a size change this snaps back to the selected page, unless a drag or an animation
        // owns scrollX.
        if (!dragging && scroller.isFinished) scrollTo(selectedPageIndex * w, 0)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!swipeEnable) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downScrollX = scrollX
                listener?.onPageTouched(true)
            }
            // Claiming the gesture only past the slop lets taps and small moves reach the page
            // content.
            MotionEvent.ACTION_MOVE -> if (abs(ev.x - downX) > touchSlop) {
                startDrag()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> listener?.onPageTouched(false)
        }
        return false
    }

    /**
     * The guard makes this run once per drag. It cancels any running page animation and stops
     * parents from taking the rest of the gesture.
     */
    private fun startDrag() {
        if (!dragging) {
            dragging = true
            stopScrolling()
            parent?.requestDisallowInterceptTouchEvent(true)
            listener?.onPageScrollStarted()
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // The offset and the release rounding below divide by width, so nothing is handled before
        // layout.
        if (!swipeEnable || width == 0) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downScrollX = scrollX
            }
            MotionEvent.ACTION_MOVE -> {
                if (abs(ev.x - downX) > touchSlop) startDrag()
                if (dragging) {
                    val max = (getVisiblePageCount() - 1).coerceAtLeast(0) * width
                    // Dragging left raises scrollX. For example, with width 1000, downScrollX 1000
                    // and the finger moved 400 px left, scrollX becomes 1400, clamped to the range
                    // 0..(visible pages - 1) * width.
                    scrollTo((downScrollX - (ev.x - downX)).roundToInt().coerceIn(0, max), 0)
                    // The offset is in page widths relative to the selected page: 1400 with page 1
                    // selected gives 0.4. It is negative when dragging back toward earlier pages.
                    val offset = (scrollX - selectedPageIndex * width) / width.toFloat()
                    listener?.onPageScrolled(selectedPageIndex, offset)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    dragging = false
                    // The strip settles on the nearest page: 1400/1000 rounds to page 1, while
                    // 1600 rounds to page 2.
                    selectedPageIndexInternal((scrollX / width.toFloat()).roundToInt(), animate = true)
                }
                listener?.onPageTouched(false)
            }
        }
        return true
    }
}
