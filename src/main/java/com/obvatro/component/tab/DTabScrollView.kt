/*
 * Provides a horizontally scrolling tab strip as a ViewGroup with two children laid over each
 * other: a DDivLayout holding the DTab items, which always ends with a trailing DTab added by the
 * constructor, and an inner ViewGroup of line images placed on tab boundaries. onMeasure sizes the
 * tabs in one of three ScrollMode ways. In SCROLL mode it also splits the tab widths into pages
 * with calcTabPage and widens the trailing DTab to fill the last page. Touch follows the ViewGroup
 * intercept/touch pair: onInterceptTouchEvent decides when a drag starts, and onTouchEvent scrolls
 * with the finger. On release onTouchEvent either snaps to a page (isTabPagingMode) or flings
 * through a Scroller that computeScroll advances each frame. Scroll changes go out through
 * CustomOnScrollChangedListener, and swipe directions go out as JSON through OnFlickingEvent.
 */
package com.obvatro.component.tab

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.Scroller
import androidx.core.view.ViewCompat
import androidx.core.view.children
import com.obvatro.App
import com.obvatro.common.TOUCH_SLOP
import com.obvatro.common.Util
import com.obvatro.component.DImage
import com.obvatro.component.DTab
import com.obvatro.component.basecomp.DBaseImage
import com.obvatro.component.common.type.DValue
import com.obvatro.component.div.DDivLayout
import com.obvatro.manager.DLog
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.max

/*
*   ScrollView 기능을 제공하는 컨테이너 (Tab전용)
*/
class DTabScrollView : ViewGroup {
    /**
     * Pointer id meaning no pointer is tracked; Android pointer ids are never negative, so -1
     * cannot match a real pointer.
     */
    private val sInvalidPointer = -1

    /**
     * Receives every scroll change from onScrollChanged, together with this view's width and the
     * tab container's width, so the receiver can relate the offset to the scrollable extent.
     */
    interface CustomOnScrollChangedListener {
        fun onCustomScrollChanged(
            l: Int,
            t: Int,
            oldl: Int,
            oldt: Int,
            _pageWidthPx: Int,
            _containerWidthPx: Int
        )
    }

    /**
     * Receives the swipe direction found by handleFlickEvent as a JSON string whose sDirection key
     * holds left, right, up or down.
     */
    interface OnFlickingEvent {
        fun onFlicking(_eventString: String)
    }

    /**
     * Chooses the onMeasure branch: FIXED splits the available width evenly, DYNAMIC sizes tabs by
     * content, and SCROLL sizes by content and also computes pages.
     */
    enum class ScrollMode {
        FIXED,
        SCROLL,
        DYNAMIC
    }

    /**
     * Holds the DTab items in tab order; the last child is always the DTab added by the
     * constructor, because addTabItemView inserts before it.
     */
    val container = DDivLayout(context)
    /**
     * Line images, measured in onMeasure and positioned on tab boundaries by
     * DTabItemLineContainer.onLayout.
     */
    var lineImgContainer = DTabItemLineContainer(context)
    /**
     * Image most recently passed to addTabItemLineView; FIXED measuring sizes every line child
     * from this image's width and height strings.
     */
    var mDImage = DImage()

    inner class DTabItemLineContainer(context: Context) : ViewGroup(context) {
        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            var left = 0

            var childCount = container.childCount

            // With only the trailing DTab present there is no boundary to mark, so no line is laid
            // out.
            if (childCount > 1) {

                left = container.getChildAt(0).measuredWidth
                val _childHeight = container.getChildAt(0).measuredHeight

                for (i in this.children) {
                    val paddingTop = (_childHeight - i.measuredHeight) / 2
                    i.layout(
                        left - (i.measuredWidth / 2),
                        paddingTop,
                        (left + i.measuredWidth - (i.measuredWidth / 2)),
                        i.measuredHeight + paddingTop
                    )

                    left += container.getChildAt(0).measuredWidth
                }
            }

        }
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    /**
     * Reads the platform touch slop and fling velocity limits, then adds both content views. The
     * two int arguments of addView are a width of 0 and a WRAP_CONTENT height, which onMeasure
     * replaces with exact specs. Adding lineImgContainer second makes it draw above the tabs.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        val configuration = ViewConfiguration.get(getContext())

        mTouchSlop = configuration.scaledTouchSlop
        mMinimumVelocity = configuration.scaledMinimumFlingVelocity
        mMaximumVelocity = configuration.scaledMaximumFlingVelocity
        addView(container, 0, LayoutParams.WRAP_CONTENT)
        addView(lineImgContainer, 0, LayoutParams.WRAP_CONTENT)

        // This DTab is the trailing tab: getTabChildCountCheck leaves it out of the count, and
        // SCROLL measuring widens it to fill the last page.
        val child = DTab()
        container.addView(child)
    }

    private var scrollMode: ScrollMode = ScrollMode.SCROLL
    var customScrollChangeListener: CustomOnScrollChangedListener? = null
    var onFlickingEvent: OnFlickingEvent? = null
    /**
     * True once movement passes the touch slop or a touch lands during a running fling; while
     * true, moves are intercepted and scroll the strip.
     */
    private var mIsBeingDragged: Boolean = false
    private var mVelocityTracker: VelocityTracker? = null
    /**
     * Pointer whose x drives dragging and velocity; set on ACTION_DOWN to the first pointer and
     * reset on release or cancel.
     */
    private var mActivePointerId: Int = sInvalidPointer
    /**
     * scrollX at touch-down; on release in paging mode, scrollX minus this value is how far the
     * drag moved the strip.
     */
    private var initialScrollX: Int = 0
    private var mPageIndexOnTouchDown: Int = 0

    /**
     * Width a page must fill. calcTabPage breaks pages against it, and SCROLL and DYNAMIC
     * measuring never make the container narrower than it.
     */
    var tabbarWidth: Int = 1
    /**
     * x of the last processed move; each drag step scrolls by the difference from it.
     */
    private var mLastMotionX: Int = 0

    //touch event 관련
    private var isFlickingEventCheck: Boolean = false
    /**
     * Down position read by handleFlickEvent; it stays (-1, -1) until the first intercepted
     * ACTION_DOWN inside the container.
     */
    private var touchDownPos: Point = Point(-1, -1)
    private var initialTouchX: Int = 0
    private var initialTouchY: Int = 0
    /**
     * When true, a drag release snaps to a start x from pageStartXposList instead of flinging.
     */
    var isTabPagingMode: Boolean = false       // tab page mode
    /**
     * Subtracted from every page start except the one at 0 in scrollTabPage, and added to the
     * running width in calcTabPage.
     */
    var tabPaddingLeft: Int = 0
    /**
     * Visible tabs excluding the trailing DTab, refreshed by onMeasure and addTabItemView.
     */
    var tabChildCount: Int = 0
    /**
     * Index into pageStartXposList of the page shown in paging mode.
     */
    private var crntTabPageIdx: Int = 0
    /**
     * Scroll x that scrollTabPage last aimed at; the next page animation starts from this value
     * plus the drag distance, not from scrollX.
     */
    private var crntTabPageXPos: Int = 0
    /**
     * Measured widths of the visible tabs other than the last container child, in order; this is
     * calcTabPage's input.
     */
    private var childWidthList = ArrayList<Int>()
    private var pageStartXposList = ArrayList<Int>()     // tab을 클릭시 해당 page의 leftpos 값 위치
    private var totalTabPageCnt: Int = 0         // tab page cnt
    private var tabCntInLastPage: Int = 0               // 마지막 페이지에 있는 tab item의 cnt
    private var pageIdxOfTabList = ArrayList<Int>()      // tab item의 페이지의 idx값 array
    /**
     * A tab that overflows a page stays on it only if the overflow is at most the remaining 10% of
     * its own width.
     */
    private val tabRatioForIgnoreNextPage: Double = 0.9
    /**
     * Sum of visible tab widths from the last DYNAMIC measure pass; the other modes do not update
     * it.
     */
    var dynamicTabsWidthSum: Int = 0

    /**
     * Drives both flings and page snaps with a linear interpolator; computeScroll copies its
     * position into scrollX.
     */
    private var mScroller: Scroller =
        Scroller(getContext(), LinearInterpolator())
    /**
     * Tabs per page, used for FIXED widths and page counting. Each reader handles 0 separately
     * instead of dividing by it.
     */
    var onePageItemCount: Int = 1
    /**
     * These three are assigned once in the constructor from ViewConfiguration.
     */
    private val mMinimumVelocity: Int
    private val mMaximumVelocity: Int
    private val mTouchSlop: Int

    /**
     * Resets only the page index and the recorded page position; the current scroll and the page
     * tables stay as they are.
     */
    fun initTabPage() {
        crntTabPageXPos = 0
        crntTabPageIdx = 0
    }

    // Tab스크롤의 페이지를 구한다.
    private fun getPageCount(): Int {
        // Example: 7 tabs with 3 per page give ceil(2.33) = 3. No tabs give 0, and
        // onePageItemCount 0 counts as a single page.
        var pageCnt = 0

        if (tabChildCount == 0) {
            pageCnt = 0
            return pageCnt
        }

        if (onePageItemCount == 0) {
            pageCnt = 1
            return pageCnt
        }

        // 페이지의 정수값에서 올림하여 page값을 넘김.
        pageCnt = Math.ceil(tabChildCount / onePageItemCount.toDouble()).toInt()

        return pageCnt

    }

    // Tab스크롤의 현재 페이지를 계산해낸다
    private fun getPageIndex(): Int {
        // Picks the page whose width-sized slot holds the viewport centre, using this view's width
        // as the page width, clamped to the page count. Example: width 300 and scrollX 160 give
        // (160 + 150) / 300 = 1.
        if (tabChildCount > 1 && onePageItemCount != 0) {

            val pageCount = Math.ceil(tabChildCount / onePageItemCount.toDouble()).toInt()
            val scrollX = scrollX + (width / 2)
            val currentPageIndex = (scrollX) / (width)

            if (currentPageIndex < 0) {
                return 0
            } else if (currentPageIndex >= pageCount) {
                return pageCount - 1
            }

            return currentPageIndex
        } else {
            return 0
        }
    }

    /**
     * Largest valid scrollX: how much wider the container is than this view, never negative.
     * Example: container 900 and view 360 give 540.
     */
    private fun getScrollRange(): Int {
        val scrollRange = container.width - width
        return max(0, scrollRange)
    }

    /** The strip's start and end scroll positions; DTabbar follows a dragged page between them. */
    fun getLeftPosition(): Int = 0

    fun getRightPosition(): Int = getScrollRange()

    /**
     * Forwards every scroll change, including the scrollTo calls from computeScroll and
     * onContentItemMoved.
     */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        if (customScrollChangeListener != null) {
            customScrollChangeListener!!.onCustomScrollChanged(l, t, oldl, oldt, width, container.width)
        }
    }

    /**
     * Used at the start of a gesture, so samples from an earlier gesture do not affect this one's
     * velocity.
     */
    private fun initOrResetVelocityTracker() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain()
        } else {
            mVelocityTracker?.clear()
        }
    }

    /**
     * Used mid-gesture, keeping the samples already collected.
     */
    private fun initVelocityTrackerIfNotExists() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain()
        }
    }

    /**
     * Returns the tracker to the platform pool; afterwards mVelocityTracker is null and must be
     * obtained again before use.
     */
    private fun recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker?.recycle()
            mVelocityTracker = null
        }
    }

    // figure out if ev is within a child's bounds of the container.
    private fun inChild(x: Int, y: Int): Boolean {
        // Tests the touch point, in this view's coordinates, against the container's bounds
        // shifted left by the current scroll, so touches outside the tab content start no drag.
        return y >= container.top && y < container.bottom && x >= container.left - scrollX && x < container.right - scrollX
    }

    private fun handleFlickEvent(ev: MotionEvent) {

        // Positive diffX means the finger moved left since touch-down. The larger displacement
        // picks the axis, and a tie counts as horizontal. Example: down at (200,100) and up at
        // (120,110) give diffX 80 and diffY -10, so the direction is left if 80 exceeds
        // TOUCH_SLOP.
        val diffX = touchDownPos.x - ev.x
        val diffY = touchDownPos.y - ev.y

        val jobj = JSONObject()

        if (abs(diffX) >= abs(diffY)) {
            //가로
            when {
                //left
                diffX > TOUCH_SLOP -> {
                    isFlickingEventCheck = true
                    jobj.put("sDirection", "left")
                }

                //right
                diffX < -TOUCH_SLOP -> {
                    isFlickingEventCheck = true
                    jobj.put("sDirection", "right")
                }

                else -> {

                }
            }


        } else {
            when {
                //up
                diffY > TOUCH_SLOP -> {
                    isFlickingEventCheck = true
                    jobj.put("sDirection", "up")
                }

                //down
                diffY < -TOUCH_SLOP -> {
                    isFlickingEventCheck = true
                    jobj.put("sDirection", "down")
                }

                else -> {

                }
            }


        }

        // The flag is cleared on each intercepted ACTION_DOWN inside the container. The listener
        // is called only when Util.isDoubleClick returns false for the activity's swipeGuardTime.
        if (isFlickingEventCheck && !Util.isDoubleClick(App.mainActivity.swipeGuardTime)) {
            onFlickingEvent?.onFlicking(jobj.toString())
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        /*
        * This method JUST determines whether we want to intercept the motion.
        * If we return true, onTouchEvent will be called and we do the actual
        * scrolling there.
        */
        /*
        * Shortcut the most recurring case: the user is in the dragging
        * state and he is moving his finger. We want to intercept this
        * motion.
        */
        val action = ev!!.action
        if (action == MotionEvent.ACTION_MOVE && mIsBeingDragged) {
            return true
        }
        // ViewGroup's own interception check gets the first say.
        if (super.onInterceptTouchEvent(ev)) {
            return true
        }

        when (action and MotionEvent.ACTION_MASK) {

            MotionEvent.ACTION_MOVE -> {
                /*
                 * mIsBeingDragged == false, otherwise the shortcut would have caught it. Check
                 * whether the user has moved far enough from his original down touch.
                 */
                val activePointerId = mActivePointerId
                if (activePointerId == sInvalidPointer) {
                    // If we don't have a valid id, the touch down wasn't on
                    // content.
                } else {

                    val pointerIndex = ev.findPointerIndex(activePointerId)
                    if (pointerIndex == -1) {
                    } else {
                        val x = ev.getX(pointerIndex).toInt()
                        val xDiff = abs(x - mLastMotionX)
                        // The y distance is measured from the touch-down point rather than from
                        // the last move. A vertical move past the slop also starts a drag, which
                        // then keeps the parent from intercepting.
                        val yDiff = abs(ev.getY(pointerIndex).toInt() - initialTouchY)

                        if (xDiff > mTouchSlop || yDiff > mTouchSlop) {
                            mIsBeingDragged = true
                            mLastMotionX = x
                            initVelocityTrackerIfNotExists()
                            mVelocityTracker!!.addMovement(ev)
                            // ScrollView 상위도 이벤트 처리 되록함.
                            if (parent != null)
                                parent.requestDisallowInterceptTouchEvent(true)
                        }
                    }
                }
            }

            MotionEvent.ACTION_DOWN -> {
                val x = ev.x.toInt()
                // Touches outside the tab content are left to the children, and any tracker state
                // is dropped.
                if (!inChild(x, ev.y.toInt())) {
                    mIsBeingDragged = false
                    recycleVelocityTracker()
                } else {
                    /*
                     * Remember location of down touch. ACTION_DOWN always refers to pointer index
                     * 0.
                     */
                    mLastMotionX = x

                    mActivePointerId = ev.getPointerId(0)

                    initOrResetVelocityTracker()
                    mVelocityTracker!!.addMovement(ev)

                    /*
                     * If being flinged and user touches the screen, initiate drag; otherwise don't.
                     * mScroller.isFinished should be false when being flinged.
                     */
                    mIsBeingDragged = !mScroller.isFinished

                    // Reference points for release handling in onTouchEvent: initialTouchX/Y
                    // choose the axis and direction, and initialScrollX measures the drag
                    // distance.
                    mPageIndexOnTouchDown = getPageIndex()
                    initialTouchX = x
                    initialTouchY = ev.y.toInt()
                    initialScrollX = scrollX

                    touchDownPos = Point(ev.x.toInt(), ev.y.toInt())
                    isFlickingEventCheck = false
                }
            }

            // Clears the drag so the next gesture starts over; the tracker is kept here and is
            // recycled or reset later.
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                /* Release the drag */
                mIsBeingDragged = false
                mActivePointerId = sInvalidPointer
            }
            else -> {
            }
        }

        /*
        * The only time we want to intercept motion events is if we are in the
        * drag mode.
        */
        return mIsBeingDragged
    }

    /**
     * Returns true for every non-null event, so a gesture that reaches this view stays with it.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return false
        }

        // Every event of the gesture goes to the tracker, so the velocity at ACTION_UP covers the
        // whole drag.
        initVelocityTrackerIfNotExists()
        mVelocityTracker!!.addMovement(event)

        when (event.action and MotionEvent.ACTION_MASK) {

            MotionEvent.ACTION_DOWN -> {
                /*
                     * If being flinged and user touches, stop the fling. isFinished will be false
                     * if being flinged.
                     */
                mIsBeingDragged = !mScroller.isFinished
                if (mIsBeingDragged) {
                    /*
                         * ScrollView 상위도 이벤트 처리 되록함.
                         */
                    if (this.parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true)
                    }
                }

                // Touching during a fling or page animation stops it where it is, and the drag
                // continues from that spot.
                if (!mScroller.isFinished) {
                    mScroller.abortAnimation()
                }

                /* Remember where the motion event started */
                mLastMotionX = event.x.toInt()
                mActivePointerId = event.getPointerId(0)

                mPageIndexOnTouchDown = getPageIndex()

            }


            MotionEvent.ACTION_MOVE -> {
                val activePointerIndex = event.findPointerIndex(mActivePointerId)

                if (activePointerIndex == -1) {
                    //오류 처리
                } else {
                    val x = event.getX(activePointerIndex).toInt()
                    var deltaX = mLastMotionX - x
                    // Taking the slop off the first step keeps the content from jumping by the
                    // distance already travelled. Example: slop 8 and deltaX 20 scroll by 12.
                    if (!mIsBeingDragged && abs(deltaX) > mTouchSlop) {
                        /*
                                             * ScrollView 상위도 이벤트 처리 되록함.
                                             */
                        if (this.parent != null) {
                            this.parent.requestDisallowInterceptTouchEvent(true)
                        }
                        mIsBeingDragged = true
                        if (deltaX > 0) {
                            deltaX -= mTouchSlop
                        } else {
                            deltaX += mTouchSlop
                        }
                    }
                    if (mIsBeingDragged) {
                        // Scroll to follow the motion event
                        mLastMotionX = x

                        // Clamping keeps scrollX within 0..getScrollRange(). Example: scrollX 10
                        // and deltaX -30 scroll to 0 instead of -20.
                        if (scrollX + deltaX < 0) {

                            scrollTo(0, 0)
                        } else if (scrollX + deltaX > getScrollRange()) {

                            scrollTo(getScrollRange(), 0)
                        } else {
                            scrollBy(deltaX, 0)
                        }
                    }
                }

            }

            MotionEvent.ACTION_UP -> {
                // Flick detection runs on every ACTION_UP that reaches here, whether or not a drag
                // took place.
                handleFlickEvent(event)
                if (mIsBeingDragged) {
                    val velocityTracker = mVelocityTracker
                    // Velocity in pixels per second (units of 1000), capped at the platform
                    // maximum.
                    velocityTracker!!.computeCurrentVelocity(1000, mMaximumVelocity.toFloat())
                    val initialVelocity = velocityTracker.getXVelocity(mActivePointerId).toInt()

                    if (isTabPagingMode) {
                        val activePointerIndex = event.findPointerIndex(mActivePointerId)
                        if (activePointerIndex == -1) {
                            //오류 처리
                            return true
                        }

                        if (pageStartXposList.size == 0) {
                            return true
                        }

                        val xDiff = abs(initialTouchX - event.x)
                        val yDiff = abs(initialTouchY - event.y)


                        // A mostly vertical release returns to the current page instead of
                        // changing page; an index past the end is first clamped to the last page.
                        if (yDiff > xDiff && yDiff > TOUCH_SLOP) {
                            if (pageStartXposList.size == 0) {
                                return true
                            }

                            // 위아래 이동
                            val arraySize = pageStartXposList.size
                            if (crntTabPageIdx in 0 until arraySize) {

                                // Passing the distance dragged since touch-down makes the
                                // animation start from where the strip now sits relative to the
                                // recorded page position.
                                scrollTabPage(
                                    pageStartXposList[crntTabPageIdx],
                                    scrollX - initialScrollX
                                )
                            } else if (crntTabPageIdx >= pageStartXposList.size) {
                                this.crntTabPageIdx = pageStartXposList.size - 1
                                scrollTabPage(
                                    pageStartXposList[crntTabPageIdx],
                                    scrollX - initialScrollX
                                )
                            }
                        } else {
                            // Finger moved right, so go back one page. Example: with pages at 0,
                            // 240 and 480 and crntTabPageIdx 2, the index becomes 1 and the strip
                            // animates to 240 minus tabPaddingLeft.
                            if (initialTouchX < event.getX(activePointerIndex).toInt()) {
                                // 오른쪽으로 밀었을시.
                                val arraySize = pageStartXposList.size
                                // The range reaches arraySize, so an index equal to the list size
                                // still steps back onto the last page. Index 0 falls to the last
                                // branch and stays on the first page.
                                if (crntTabPageIdx in 1..arraySize) {
                                    // first 이후, 목록에 포함되있는 page index.

                                    this.crntTabPageIdx -= 1
                                    scrollTabPage(
                                        pageStartXposList[crntTabPageIdx],
                                        scrollX - initialScrollX
                                    )

                                } else if (crntTabPageIdx >= pageStartXposList.size) {
                                    // 목록에 포함되지 않은 page index
                                    this.crntTabPageIdx = pageStartXposList.size - 1

                                    scrollTabPage(
                                        pageStartXposList[crntTabPageIdx],
                                        scrollX - initialScrollX
                                    )
                                } else {
                                    // 이전 index가 0 보다 작을때
                                    this.crntTabPageIdx = 0

                                    scrollTabPage(
                                        pageStartXposList[crntTabPageIdx],
                                        scrollX - initialScrollX
                                    )
                                }
                            } else {
                                // 왼쪽으로 밀었을시.
                                val arraySize = pageStartXposList.size - 1

                                // Finger moved left, so advance one page while a later page
                                // exists; on the last page or beyond, the strip returns to the
                                // last page.
                                if (crntTabPageIdx in 0 until arraySize) {
                                    // 전체 page index 값을 초과하지 않음.
                                    // last index 바로 직전 page가 해당됨.
                                    this.crntTabPageIdx += 1

                                    scrollTabPage(
                                        pageStartXposList[crntTabPageIdx],
                                        scrollX - initialScrollX
                                    )

                                } else if (crntTabPageIdx >= pageStartXposList.size - 1) {
                                    // 마지막 page index 값.
                                    this.crntTabPageIdx = pageStartXposList.size - 1

                                    scrollTabPage(
                                        pageStartXposList[crntTabPageIdx],
                                        scrollX - initialScrollX
                                    )

                                } else {
                                    // Reached only with a negative index, which is reset to the
                                    // first page.
                                    this.crntTabPageIdx = 0
                                    scrollTabPage(
                                        pageStartXposList[crntTabPageIdx],
                                        scrollX - initialScrollX
                                    )
                                }

                            }
                        }
                    } else {
                        // Scrolling moves opposite to the finger, so the x velocity is negated.
                        // The fling is bounded to 0..getScrollRange(), and a slower release leaves
                        // the strip where the drag ended.
                        if ((Math.abs(initialVelocity) > mMinimumVelocity)) {
                            mScroller.fling(
                                scrollX,
                                0,
                                -initialVelocity,
                                0,
                                0,
                                getScrollRange(),
                                0,
                                0
                            );
                            // Schedules the next frame, where computeScroll advances the fling.
                            ViewCompat.postInvalidateOnAnimation(this)
                        }

                    }
                    // Reached after every dragged release except the early returns above; it ends
                    // the gesture state.
                    mActivePointerId = sInvalidPointer
                    mIsBeingDragged = false

                    recycleVelocityTracker()
                }
            }

            MotionEvent.ACTION_CANCEL -> {
                // Cancel discards the gesture without any snap or fling, leaving the strip where
                // it was.
                if (mIsBeingDragged) {
                    mActivePointerId = sInvalidPointer
                    mIsBeingDragged = false
                    recycleVelocityTracker()
                }
            }

            else -> {
            }
        }

        return true
    }


    /**
     * Nothing is laid out while no tabs are counted. Both children sit at the origin with the
     * container's measured size, so the line images share the tabs' coordinates, and scrolling
     * comes from scrollX rather than from child offsets.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {

        if (tabChildCount <= 0) {
            return
        }
        container.layout(0, 0, container.measuredWidth, container.measuredHeight)
        lineImgContainer.layout(0, 0, container.measuredWidth, container.measuredHeight)
    }


    /**
     * Called when a descendant keeps its touches. The tracker is dropped because this view's
     * onInterceptTouchEvent is not called for the rest of that gesture.
     */
    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        if (disallowIntercept) {
            recycleVelocityTracker()
        }

        super.requestDisallowInterceptTouchEvent(disallowIntercept)
    }

    /**
     * Measures tabs and line images according to scrollMode. Then it gives the container and the
     * line container the same exact width and a height equal to the tallest tab plus its vertical
     * margins.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var childWidthSpec = widthMeasureSpec
        val contentWidth = View.MeasureSpec.getSize(widthMeasureSpec)

        // Refreshed before branching, so the FIXED width division and onLayout's empty check use
        // the current visible count.
        tabChildCount = getTabChildCountCheck()

        when (scrollMode) {
            //고정
            ScrollMode.FIXED -> {
                //전체 사이즈를 나눠서 계산한다.
                var modifiedContentWidth = 0

                // Example: content width 360 and onePageItemCount 4 give tabs 90 wide; with
                // onePageItemCount 0 the width is split over all counted tabs instead.
                if (tabChildCount == 0) {
                    modifiedContentWidth = 0
                } else if (onePageItemCount == 0) {
                    modifiedContentWidth = (contentWidth / tabChildCount)
                } else {
                    modifiedContentWidth = (contentWidth / onePageItemCount)
                }

                var maxHeight = 0
                //자식에게 partial을 파서 넘긴다.
                for (child in container.children) {
                    // Every container child is cast to DTab; any other child type throws
                    // ClassCastException here.
                    val tab = child as DTab
                    //tab requirement 파서 넘긴다.
                    tab.widthForScrollMode = tab.widthForScrollMode.copy(scrollMode, modifiedContentWidth)

                    val topMargin: Int
                    val bottomMargin: Int

                    val params = tab.getLayoutParams()
                    if (params is MarginLayoutParams) {
                        topMargin = params.topMargin
                        bottomMargin = params.bottomMargin
                    } else {
                        topMargin = 0
                        bottomMargin = 0
                    }

                    // Each tab, the trailing DTab included, is forced to the computed width, while
                    // its height follows the parent's spec.
                    child.measure(
                        MeasureSpec.makeMeasureSpec(modifiedContentWidth, MeasureSpec.EXACTLY),
                        heightMeasureSpec
                    )
                    maxHeight = max(maxHeight, child.measuredHeight + topMargin + bottomMargin)

                }

                for (child in lineImgContainer.children) {

                    if ((mDImage) != null) {
                        // Every line image is measured to exactly mDImage's width and height
                        // strings, read in HTML_PT by default and converted to pixels.
                        var width = DValue.createWithString(
                            _str = (mDImage as DBaseImage).getWidthD(),
                            _defaultUnit = DValue.UnitType.HTML_PT
                        )
                        var height = DValue.createWithString(
                            _str = (mDImage as DBaseImage).getHeightD(),
                            _defaultUnit = DValue.UnitType.HTML_PT
                        )

                        var lineImgWidth = Util.convertDValueXVRToPx(_context = context, _xvr = width)
                        var lineImgHeight = Util.convertDValueXVRToPx(context, _xvr = height)

                        child.measure(
                            MeasureSpec.makeMeasureSpec(lineImgWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(lineImgHeight, MeasureSpec.EXACTLY)
                        )
                    }
                }

                // Only counted tabs add to the container width: with 90-wide tabs and 3 counted
                // tabs the container is 270 wide.
                val calculatedMeasuredWidth = modifiedContentWidth * tabChildCount

                container.measure(
                    MeasureSpec.makeMeasureSpec(calculatedMeasuredWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY)
                )

                lineImgContainer.measure(
                    MeasureSpec.makeMeasureSpec(
                        calculatedMeasuredWidth,
                        MeasureSpec.EXACTLY
                    ), MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY)
                )

            }


            ScrollMode.DYNAMIC -> {
                // The width list is rebuilt from scratch on each pass.
                childWidthList.clear()
                // contentWidth 상관없이 TAB의 컨텐츠 크기에 따라서 스크롤된다.
                var index: Int = 0

                var modifiedContentWidth = 0
                var maxHeight = 0
                //자식에게 partial을 파서 넘긴다.

                for (child in container.children) {
                    val tab = child as DTab

                    //tab requirement 파서 넘긴다.
                    tab.widthForScrollMode = tab.widthForScrollMode.copy(scrollMode, contentWidth)


                    val topMargin: Int
                    val bottomMargin: Int

                    val params = tab.getLayoutParams()
                    if (params is MarginLayoutParams) {
                        topMargin = params.topMargin
                        bottomMargin = params.bottomMargin
                    } else {
                        topMargin = 0
                        bottomMargin = 0
                    }



                    // Each tab measures to its content, up to the full available width.
                    child.measure(
                        MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
                        heightMeasureSpec
                    )


                    // Invisible tabs are measured but add nothing to the sum, the height or the
                    // list. The last container child's width is summed but not listed.
                    if (tab.visibility == View.VISIBLE) {
                        modifiedContentWidth += child.measuredWidth
                        maxHeight = max(maxHeight, child.measuredHeight + topMargin + bottomMargin)

                        if (index != container.childCount - 1) {
                            childWidthList.add(child.measuredWidth)
                        }

                    }

                    index++

                }

                for (child in lineImgContainer.children) {
                    if (child.visibility == View.VISIBLE) {
                        // Line images are capped at 50 px wide in DYNAMIC and SCROLL modes.
                        child.measure(
                            MeasureSpec.makeMeasureSpec(50, MeasureSpec.AT_MOST),
                            heightMeasureSpec
                        )
                    }
                }

                // The container is at least tabbarWidth wide, so a short row of tabs still spans
                // the bar.
                if (modifiedContentWidth > tabbarWidth) {
                    childWidthSpec =
                        MeasureSpec.makeMeasureSpec(modifiedContentWidth, MeasureSpec.EXACTLY)
                } else {
                    childWidthSpec =
                        MeasureSpec.makeMeasureSpec(tabbarWidth, MeasureSpec.EXACTLY)
                }
                // Holds the tab width sum before the tabbarWidth minimum is applied.
                dynamicTabsWidthSum = modifiedContentWidth

                container.measure(
                    childWidthSpec,
                    MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY)
                )

                lineImgContainer.measure(
                    childWidthSpec,
                    MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY)
                )
            }

            else -> {
                // Same content-based measuring as DYNAMIC, plus page calculation and sizing of the
                // trailing DTab.
                childWidthList.clear()

                var index: Int = 0

                var modifiedContentWidth = 0
                var maxHeight = 0
                //자식에게 partial을 파서 넘긴다.

                for (child in container.children) {

                    val tab = child as DTab
                    //tab requirement 파서 넘긴다.
                    tab.widthForScrollMode = tab.widthForScrollMode.copy(scrollMode, contentWidth)

                    //사이즈가 맞지 않을때 width값을 마지막 값으로 보정하는 부분.
                    if (index == container.getChildCount() - 1) {
                        // The trailing DTab's width is tabbarWidth minus the widths of the last
                        // tabCntInLastPage listed tabs minus tabPaddingLeft. Example: tabbarWidth
                        // 400, padding 10 and last-page tabs of 120 and 100 give 170px; with one
                        // page, or no tab carried into the last page, it is 0px.
                        var strWidth = ""
                        if (totalTabPageCnt > 1 && tabCntInLastPage > 0) {
                            var remainingWidth = 0
                            var cntIdx: Int = 0

                            childWidthList.forEach {
                                // This keeps entries from index size - tabCntInLastPage on.
                                // Example: 5 widths and a count of 2 add entries 3 and 4.
                                if (cntIdx > childWidthList.size - tabCntInLastPage - 1) remainingWidth += it
                                cntIdx++
                            }
                            strWidth =
                                "${tabbarWidth - remainingWidth - tabPaddingLeft}px"
                        } else {
                            strWidth = "0px"
                        }

                        // Comparing first means the style is rewritten and drawComponentD is
                        // called only when the width text changes.
                        if (tab.attrs().style.widthD != strWidth) {
                            tab.attrs().style.widthD = strWidth
                            tab.drawComponentD()
                        }
                    }

                    val topMargin: Int
                    val bottomMargin: Int

                    val params = tab.getLayoutParams()
                    if (params is MarginLayoutParams) {
                        topMargin = params.topMargin
                        bottomMargin = params.bottomMargin
                    } else {
                        topMargin = 0
                        bottomMargin = 0
                    }

                    child.measure(
                        MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
                        heightMeasureSpec
                    )


                    if (tab.visibility == View.VISIBLE) {
                        modifiedContentWidth += child.measuredWidth
                        maxHeight = max(maxHeight, child.measuredHeight + topMargin + bottomMargin)

                        if (index != container.getChildCount() - 1) {
                            childWidthList.add(child.measuredWidth)
                        }

                    }
                    // calcTabPage runs right after the last listed tab is measured and before the
                    // trailing DTab, so the trailing width uses this pass's pages.
                    if (index == container.childCount - 2) {
                        calcTabPage()
                    }
                    index++


                }

                for (child in lineImgContainer.children) {
                    if (child.visibility == View.VISIBLE) {
                        child.measure(
                            MeasureSpec.makeMeasureSpec(50, MeasureSpec.AT_MOST),
                            heightMeasureSpec
                        )
                    }
                }

                // 자신의 width spec은 변경하지 않고 자식에게만 적용한다.
                var childWidthSpec = if (modifiedContentWidth > tabbarWidth)
                    MeasureSpec.makeMeasureSpec(modifiedContentWidth, MeasureSpec.EXACTLY)
                else
                    MeasureSpec.makeMeasureSpec(tabbarWidth, MeasureSpec.EXACTLY)

                // The container and the line container get the same exact width: the larger of the
                // tab sum and tabbarWidth.
                container.measure(
                    childWidthSpec,
                    MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY)
                )

                lineImgContainer.measure(
                    childWidthSpec,
                    MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY)
                )
            }
        }

        // In FIXED and SCROLL mode childWidthSpec is still the incoming widthMeasureSpec here,
        // because the SCROLL branch declares its own local; DYNAMIC passes the container-based
        // width. The height is exactly the container's measured height.
        super.onMeasure(childWidthSpec, MeasureSpec.makeMeasureSpec(container.measuredHeight, MeasureSpec.EXACTLY))
    }

    /**
     * Counts visible container children and subtracts one for the trailing DTab. Example: three
     * visible tabs plus the trailing one give 3; with nothing visible the result is -1.
     */
    fun getTabChildCountCheck(): Int {
        var childCount = 0
        for (tabItem in container!!.children) {

            if (tabItem.visibility == View.VISIBLE) {
                childCount++
            }
        }

        childCount -= 1

        return childCount
    }

    /**
     * Inserting before the last child keeps the trailing DTab last; the count is then refreshed.
     */
    fun addTabItemView(_tab: DTab) {
        container?.addView(_tab, container!!.childCount - 1)
        tabChildCount = getTabChildCountCheck()
    }

    /**
     * Inserts the image first in the line container. The ints are a width of 0 and a MATCH_PARENT
     * height, which onMeasure replaces. The image also becomes the size source for FIXED
     * measuring.
     */
    fun addTabItemLineView(_img: DImage) {
        mDImage = _img
        lineImgContainer?.addView(_img, 0, LayoutParams.MATCH_PARENT)
    }

    /**
     * Position among all container children, the trailing DTab included; -1 when the tab is not a
     * child.
     */
    fun getTabItemIndex(_tab: DTab): Int {
        return container!!.children.indexOf(_tab)
    }

    /**
     * Maps a tab index to its page through pageIdxOfTabList and jumps there with zero duration. An
     * index past the end is clamped to the last tab and logged, and an empty page table makes this
     * return without scrolling.
     */
    fun scrollToIndex(_tabIndex: Int) {
        var indexValue = _tabIndex
        if (indexValue >= pageIdxOfTabList.size) {
            val size = pageIdxOfTabList.size

            if (size > 0)
                indexValue = pageIdxOfTabList.size - 1
            else
                return

            DLog.e(this, "out of tab index")
            DLog.e(this, "requested tab index : " + _tabIndex)
            DLog.e(this, "tab size : " + pageIdxOfTabList.size)
        }

        // The page index is stored before scrolling, so later swipes step from this page.
        crntTabPageIdx = pageIdxOfTabList[indexValue]

        if (indexValue >= 0 && indexValue < pageIdxOfTabList.size) {
            if (pageIdxOfTabList[indexValue] <= pageStartXposList.size - 1) {
                scrollTabPage(pageStartXposList[pageIdxOfTabList[indexValue]], 0, true)
            }
        }
    }

    /**
     * Sums the widths of the first _tabIndex - 1 container children and clamps the sum to
     * 0..scroll range. Example: widths 100, 120 and 90 with index 3 give 220, and a range of 150
     * brings that down to 150.
     */
    fun indexPos(_tabIndex: Int): Int {
        var indexValue = _tabIndex
        var sumXpos = 0
        val size = container!!.width - width
        var childCnt = 0

        for (i in container!!.children) {
            if (childCnt < indexValue - 1) {
                sumXpos += i.width
            }
            childCnt++
        }

        if (size < sumXpos)
            sumXpos = size

        if (sumXpos < 0)
            sumXpos = 0

        return sumXpos
    }

    /**
     * Greedily assigns the listed tab widths to pages of tabbarWidth. It fills pageStartXposList
     * with each page's start x and pageIdxOfTabList with each tab's page, and leaves the page
     * count and the number of tabs carried into the last page.
     */
    private fun calcTabPage() {


        totalTabPageCnt = 0
        tabCntInLastPage = 0

        //calc
        pageStartXposList.clear()
        pageIdxOfTabList.clear()
        var pageVariableWidth = 0
        var idx = 0

        pageStartXposList.add(0)
        for (item in childWidthList) {
            // pageVariableWidth is the width on the current page so far. Once it plus
            // tabPaddingLeft reaches tabbarWidth, the crossing tab moves to a new page if its
            // overflow is greater than 10% of its width; otherwise it closes the current page.
            pageVariableWidth += item
            tabCntInLastPage++

            if (tabPaddingLeft + pageVariableWidth >= tabbarWidth) {

                //90%이상 차지하고, tab width가 이전 page에 포함하려는 tab item의 사이즈보다 클 경우,
                if (compareValues(
                        tabPaddingLeft + pageVariableWidth - tabbarWidth, ((1 - tabRatioForIgnoreNextPage) * item).toInt()
                    ) == 1
                ) {
                    // 이전 page에 담지 않고, 다음 page으로 보냄.
                    pageStartXposList.add(pageStartXposList[totalTabPageCnt] + pageVariableWidth - item)
                    // Example: tabbarWidth 300, no padding, widths 120, 120, 120. The third tab
                    // reaches 360 and overflows by 60, more than 12, so a page starting at 240
                    // begins with it as its only tab.
                    tabCntInLastPage = 1
                    pageVariableWidth = item

                    pageIdxOfTabList.add(totalTabPageCnt + 1)

                    totalTabPageCnt += 1
                } else {

                    // 이전 page에 포함시도록 함.
                    tabCntInLastPage = 0

                    // Example: widths 150 and 155 with tabbarWidth 300 overflow by 5, within 15,
                    // so the second tab stays on page 0; being last, it opens no new page.
                    pageIdxOfTabList.add(totalTabPageCnt)

                    // A next page start is added only while tabs remain, so no empty page is
                    // created at the end.
                    if (idx < childWidthList.size - 1) {
                        pageStartXposList.add(pageStartXposList[totalTabPageCnt] + pageVariableWidth)
                        totalTabPageCnt += 1
                    }
                    pageVariableWidth = 0
                }

            } else {
                pageIdxOfTabList.add(totalTabPageCnt)
            }
            idx++
        }

        // Turns the last page index into a page count.
        totalTabPageCnt = totalTabPageCnt + 1

    }

    /**
     * Ends any fling, page animation or drag, and releases the velocity tracker.
     */
    private fun stopScroll() {
        if (!mScroller.isFinished) {
            mScroller.abortAnimation()
        }

        mIsBeingDragged = false
        mActivePointerId = sInvalidPointer

        recycleVelocityTracker()
    }

    /**
     * Switches between FIXED and SCROLL. Unless _force is set, an unchanged mode returns without
     * touching motion; a change stops any fling, drag and velocity tracking before invalidating.
     */
    fun setFixedScroll(_isFixed: Boolean, _force: Boolean = false) {

        if (_isFixed) {
            if (_force) {
                //강제로 param 셋팅하고, refresh.
                scrollMode = ScrollMode.FIXED
            } else {
                if (scrollMode == ScrollMode.FIXED) {
                    return
                }

                scrollMode = ScrollMode.FIXED
            }
        } else {
            if (scrollMode == ScrollMode.SCROLL) {
                return
            }
            scrollMode = ScrollMode.SCROLL
        }


        stopScroll()
        invalidate()
    }

    /**
     * Sets DYNAMIC without stopping motion or invalidating.
     */
    fun setDynamicWidthScroll() {
        scrollMode = ScrollMode.DYNAMIC
    }

    /**
     * Animates from the recorded page position plus deltaX to targetXpos, offset by tabPaddingLeft
     * for every page except the one at 0, and records the new page position. Example: recorded 0,
     * drag 80, target 240 and padding 10 start at 80 and move 150 px to 230 in 150 ms.
     * _isTouchEvent true makes the move take 0 ms.
     */
    private fun scrollTabPage(targetXpos: Int, deltaX: Int = 0, _isTouchEvent: Boolean = false) {
        val mcrntPos = this.crntTabPageXPos + deltaX
        var mDeltaX = 0

        if (targetXpos == 0) {
            crntTabPageXPos = targetXpos
            mDeltaX = targetXpos - (mcrntPos)
        } else {
            crntTabPageXPos = targetXpos - tabPaddingLeft
            mDeltaX = (targetXpos - tabPaddingLeft) - (mcrntPos)
        }

        // No animation starts when the strip already sits at the target.
        if (mDeltaX != 0) {
            mScroller.startScroll(mcrntPos, 0, mDeltaX, 0, if (_isTouchEvent) 0 else 150)
        }

        postInvalidateOnAnimation()
    }

    /**
     * Called during drawing. While the Scroller runs, this moves to its current position and
     * invalidates to get another frame; it stops once computeScrollOffset reports the Scroller
     * finished.
     */
    override fun computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.currX, mScroller.currY)

            invalidate() // Keep on drawing until the animation has finished.
        }
    }

    /**
     * Scrolls just enough to show the container child at _itemIndex when it lies wholly past the
     * left edge or starts at or past the right edge. This happens only while no animation or drag
     * runs and there is more than one page.
     */
    fun onContentItemMoved(_itemIndex: Int) {
        if (width <= 0) return          //아직 width가 확인되지 않았을 경우.

        if (container.childCount <= _itemIndex) return

        if (mScroller.isFinished && !mIsBeingDragged && getPageCount() > 1 && onePageItemCount != 0) {

            val contentItem = container.children.elementAt(_itemIndex)

            // Examples with width 300: scrollX 200 and an item at x 50, 100 wide, give -150, fully
            // off the left, so scrollX becomes 50. scrollX 0 and an item at x 400, 100 wide,
            // scroll to 200, putting its right edge on the view's right edge.
            val scrollEndX = contentItem.x - scrollX

            //left 넘어간 경우
            if (scrollEndX + contentItem.width <= 0f) {
                scrollTo(contentItem.x.toInt(), 0)
            } else {
                //우측으로 넘어간 경우
                if (width <= scrollEndX) {
                    scrollTo((contentItem.x - width + contentItem.width).toInt(), 0)
                }
            }

        }
    }

    /**
     * True only in paging mode while the Scroller's current x differs from its final x.
     */
    fun isScrolling(): Boolean {
        return isTabPagingMode && mScroller.finalX != mScroller.currX
    }
}
