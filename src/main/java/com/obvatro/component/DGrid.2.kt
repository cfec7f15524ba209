package com.obvatro.component

import android.os.SystemClock
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.recyclerview.widget.RecyclerView
import com.obvatro.App
import com.obvatro.common.RealDataTimer
import com.obvatro.component.grid.DGridAttribute
import com.obvatro.component.grid.DGridDef
import com.obvatro.component.grid.DGridHeader
import com.obvatro.component.grid.DefaultItemTouchHelperCallback
import com.obvatro.component.grid.GridTableViewItemEditCallback
import com.obvatro.component.grid.HeaderCellAttribute
import com.obvatro.component.grid.NormalRowLayout
import com.obvatro.component.grid.RowCellAttribute
import com.obvatro.manager.DLog
import java.util.ArrayList
import java.util.HashMap

class DGrid : DDiv(App.getComponentContext()) {
    // State
    private var attribute: DGridAttribute? = null
    var vGridHeader: DGridHeader? = null
    var vTableView: GridTableView? = null
    private var nScrollVector = 0
    private var fStartScrollX = 0.0f
    private var fStartX = 0.0f
    private var fStartY = 0.0f
    private var fStartTouchTime = 0.0f

    val SCROLL_VECTOR_UNKNOWN = 0
    val SCROLL_VECTOR_HORIZONTAL = 1
    val SCROLL_VECTOR_VERTICAL = 2

    private val CLICK_ACTION_THRESHOLD = 10
    /**
     * The direction is decided only after moving past twice the system touch slop. For example, a
     * slop of 8 px gives 16 px.
     */
    private val TOUCH_SLOP_MINIMUM_AREA = ViewConfiguration.get(App.getAppContext()).scaledTouchSlop * 2.0f
    private val CIICK_EVENT_TIME_AREA = 400.0f

    val rowGestureListener = object : GestureDetector.SimpleOnGestureListener() {

        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            if (nScrollVector == SCROLL_VECTOR_HORIZONTAL && getGridAttribute().usingHorizontalScroll) {
                if (vGridHeader?.vArrowHeader != null) {
                    // Fling velocity is scaled to a tenth and negated to give a scroll distance.
                    // For example, a velocityX of -2000 scrolls the header by 200.
                    vGridHeader?.vArrowHeader?.smoothScrollBy(((velocityX / 10).toInt() * -1), 0)
                }
            }

            return super.onFling(e1, e2, velocityX, velocityY)
        }

        override fun onLongPress(e: MotionEvent) {
            super.onLongPress(e)

            when (attrs().editType) {
                // In the drag edit types, a long press belongs to the item touch helper, so no row
                // action runs.
                DGridDef.EditType.DRAG, DGridDef.EditType.SWIPE_DRAG -> { }
                else -> {
                    itemTouchHelperCallback?.resetState()
                    // Nothing happens unless the DOWN target resolves to a normal row.
                    val row = vRowGestureTargetView?.let { getNormalRowLayout(it) } ?: return
                    handleNormalRowTouched_Long(vTableView, row, row.id)
                }
            }
        }
    }

    private var rowGestureDetector: GestureDetector? = null
    private var vRowGestureTargetView: View? = null
    private val mRowTouchListener = object : View.OnTouchListener {

        var isSwipedTouch = false

        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            if (event == null) {
                return false
            }

            // 스크롤 뷰 제스쳐 추가
            if (rowGestureDetector == null) {
                rowGestureDetector = GestureDetector(context, rowGestureListener)
            }
            // The detector sees every event, including ones consumed below, so fling and long
            // press still work.
            rowGestureDetector?.onTouchEvent(event)

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // A DOWN while a row is swiped open only closes the swipe. isSwipedTouch then
                    // swallows every MOVE, and at UP it suppresses the click and is cleared, so
                    // the closing tap never reaches the row.
                    if (this@DGrid.getGridAttribute().autoCloseSwipe) {
                        itemTouchHelperCallback?.let {
                            if (it.isSwiped) {
                                itemTouchHelperCallback?.resetState()
                                isSwipedTouch = true
                                return true
                            }
                        }
                    }
                }

                MotionEvent.ACTION_MOVE -> {
                    if (isSwipedTouch) return true
                }
            }

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // touch down 상태는 scroll end 시 real data timer 처리에 사용
                    vRowGestureTargetView = view

                    // This flag lets a later scroll end restart the real data timer.
                    this@DGrid.setBTouchDown(true)
                    vGridHeader?.let { vGridHeader ->
                        vGridHeader.vArrowHeader?.let { vArrowHeader ->
                            fStartScrollX = vArrowHeader.scrollX.toFloat()
                            fStartX = event.x
                            fStartY = event.y
                            fStartTouchTime = SystemClock.elapsedRealtime().toFloat()
                            nScrollVector = SCROLL_VECTOR_UNKNOWN

                            // nScrollVector가 설정되기 전이므로 가로, 세로 모두 처리함
                            if (getGridAttribute().usingHorizontalScroll) {
                                // The direction is still unknown here, so the parent is blocked up
                                // front. The first vertical MOVE hands interception back to it.
                                performRequestDisallowInterceptTouchEvent(view, true)
                            }
                        }
                    }

                }

                MotionEvent.ACTION_MOVE -> {
                    vGridHeader?.let { vGridHeader ->
                        vGridHeader.vArrowHeader?.let { vArrowHeader ->
                            if (!getGridAttribute().usingHorizontalScroll) {
                                return@let
                            }

                            val fMoveX = event.x - fStartX
                            val fMoveY = event.y - fStartY
                            val nMoveXAbs: Int = Math.abs(fMoveX).toInt()
                            val nMoveYAbs: Int = Math.abs(fMoveY).toInt()

                            // TOUCH_SLOP_MINIMUM_AREA 이상 이동해야 가로 스크롤,세로 스크롤 결정
                            if ((nScrollVector != SCROLL_VECTOR_UNKNOWN)
                                || (nMoveXAbs > TOUCH_SLOP_MINIMUM_AREA)
                                || (nMoveYAbs > TOUCH_SLOP_MINIMUM_AREA)
                            ) {
                                // touch slop 이상 달라야 가로 or 세로 스크롤. slop 이하는 touch 이벤트 처리 루틴 함.
                                if ((nScrollVector == SCROLL_VECTOR_HORIZONTAL
                                            || ((nMoveXAbs > TOUCH_SLOP_MINIMUM_AREA) && (nMoveYAbs < TOUCH_SLOP_MINIMUM_AREA)))) {
                                    // 가로스크롤로 변경되면 더이상 parent view가 이벤트 가로채지 않도록 처리하여 스크롤 되도록
                                    performRequestDisallowInterceptTouchEvent(view, true)

                                    // Once set to horizontal, the first check in the condition
                                    // above keeps matching, so the direction stays locked until
                                    // the next DOWN resets it.
                                    nScrollVector = SCROLL_VECTOR_HORIZONTAL

                                    // 헤더(테이블 상단 고정 영역) scroll. 타이틀,테이블내용 모두 이동
                                    vArrowHeader.isFling.let { isFling ->
                                        val nScrollX = fStartScrollX - fMoveX
                                        if (!isFling) {
                                            // The content follows the finger from where the touch
                                            // began. For example, starting at scrollX 100 and
                                            // dragging 30 px right scrolls to 70.
                                            vArrowHeader.scrollTo(nScrollX.toInt(), vArrowHeader.scrollY)
                                        } else {
                                            // While the header is still flinging, a horizontal
                                            // move stops the fling instead of scrolling for this
                                            // event.
                                            vArrowHeader.stopFling()
                                        }
                                    }
                                } else if ((nScrollVector == SCROLL_VECTOR_VERTICAL)
                                            || ((nMoveXAbs < TOUCH_SLOP_MINIMUM_AREA) && (nMoveYAbs > TOUCH_SLOP_MINIMUM_AREA))) {
                                    // 세로 스크롤로 변경되면 더이상 parent view가 이벤트 가로채도록 처리. parentview가 touch 이벤트 가로채도록.
                                    performRequestDisallowInterceptTouchEvent(view, false)

                                    nScrollVector = SCROLL_VECTOR_VERTICAL
                                } else {
                                    // Neither axis clearly wins, for example both moved past the
                                    // slop. The event is consumed and the direction stays unknown
                                    // so a later move can decide.
                                    return true
                                }

                                // 스크롤 중에는 touchbutton null 처리
                                GridCellButton.vTouchButton = null
                            }
                        }
                    } ?: return true
                }

                MotionEvent.ACTION_UP -> {
                    // A start time of 0 means no DOWN was recorded, since it is cleared after UP
                    // and CANCEL. The duration then counts as 0 and passes the tap check.
                    val touchDuration: Float = if (fStartTouchTime == 0.0f) {
                        0.0f
                    } else {
                        SystemClock.elapsedRealtime() - fStartTouchTime
                    }
                    // A coordinate of exactly 0 is treated as unset and counts as no movement on
                    // that axis.
                    val moveX: Float = if (fStartX == 0.0f || event.x == 0.0f) {
                        0.0f
                    } else {
                        Math.abs(fStartX - event.x)
                    }
                    val moveY = if (fStartY == 0.0f || event.y == 0.0f) {
                        0.0f
                    } else {
                        Math.abs(fStartY - event.y)
                    }

                    // 시작위치와 끝위치 차이, 터치 시간으로 clickAction 분기
                    if (this.isSwipedTouch) {
                        this.isSwipedTouch = false
                    } else if (moveX < CLICK_ACTION_THRESHOLD && moveY < CLICK_ACTION_THRESHOLD && touchDuration < CIICK_EVENT_TIME_AREA) {
                        // A cell button armed during this touch takes the click instead of the
                        // row. Any scroll clears it, so a scroll never ends in a button click.
                        GridCellButton.vTouchButton?.let { vTouchButton ->
                            // touch 중인 cell button이 있으면 cell button 영역 터치로 판단하고 클릭시킨다.
                            DLog.v(this@DGrid, "Touch Event - Calling button touch()")
                            vTouchButton.performClick()
                            vTouchButton
                        } ?: run {
                            view?.let { view ->
                                view.id
                                DLog.v(this@DGrid, "Touch Event - Calling onItemTouch()")
                                if (view is NormalRowLayout) {
                                    val childViewFromPos = view.getChildViewFromPos(event.x, event.y)
                                    // cell index is kept in the low 16 bits of the child view id
                                    val cellIndex = childViewFromPos?.id?.and(0xffff) ?: -1
                                    handleNormalRowTouched(vTableView, view, view.id, childViewFromPos, cellIndex)
                                }

                            }
                        }
                    }
                    // Start values are cleared so a stray UP without a DOWN counts as a tap of
                    // zero length.
                    fStartX = 0.0f
                    fStartY = 0.0f
                    fStartTouchTime = 0.0f
                    performScrollEndRealDataTimer()
                    GridCellButton.vTouchButton = null
                    vRowGestureTargetView = null
                }

                MotionEvent.ACTION_CANCEL -> {
                    isSwipedTouch = false
                    fStartX = 0.0f
                    fStartY = 0.0f
                    fStartTouchTime = 0.0f

                    // nextRt send when scroll end if vTableView.scrollState == RecyclerView.SCROLL_STATE_DRAGGING
                    if (vTableView?.scrollState != RecyclerView.SCROLL_STATE_DRAGGING) {
                        performScrollEndRealDataTimer()
                    }
                    GridCellButton.vTouchButton = null
                    vRowGestureTargetView = null
                }
            }
            // Every event is consumed so this row keeps receiving the rest of the gesture.
            return true
        }

        fun performRequestDisallowInterceptTouchEvent(view: View?, disallow: Boolean) {
            when (attrs().editType) {
                DGridDef.EditType.DRAG, DGridDef.EditType.NORMAL -> {
                    // Only the DRAG and NORMAL edit types change the parent's interception. Swipe
                    // types leave the parent untouched.
                    view?.parent?.requestDisallowInterceptTouchEvent(disallow)
                }
                else -> { }
            }
        }

        fun performScrollEndRealDataTimer() {
            // 드래그 관련한 동작은 rt에 영향없게 처리
            itemTouchHelperCallback?.let {
                // While the item touch helper is in its started event state, the real data timer
                // is left alone.
                if (it.isStartEventState) return
            }

            // Both touch UP and scroll IDLE can end a scroll. The bTouchDown flag makes SCROLL_END
            // fire only once per touch, from whichever path runs first.
            if (this@DGrid.getBTouchDown()) {
                this@DGrid.setBTouchDown(false)
                startOrStopRealDataTimer(RealDataTimer.Event.SCROLL_END)
            }
        }
    }

    var itemTouchHelperCallback: DefaultItemTouchHelperCallback? = null
    private var mPreviousFirstVisibleItem = 0
    private var mPreviousScrollEventTime: Long = 0
    private var mPreviousNotifyEventTime: Long = 0
    private var mScrollspeed = 0.0
    private var mIsFlickingUp = true
    private var mIsFlickingDown = false

    private val mTableViewScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)

            when (newState) {
                RecyclerView.SCROLL_STATE_IDLE -> {
                    // The scrollbar is shown only while the user is dragging.
                    vTableView?.isVerticalScrollBarEnabled = false

                    if (getBTouchDown()) {
                        setBTouchDown(false)
                        startOrStopRealDataTimer(RealDataTimer.Event.SCROLL_END)
                    }

                    // If the list cannot scroll further down, the end was reached and the last
                    // index is reported. This is skipped when there are no items.
                    if (!recyclerView.canScrollVertically(1)) {
                        recyclerView.layoutManager?.let {
                            if (it.itemCount > 0) {
                                sendScrolllEndEvent(it.itemCount - 1)
                            }
                        }
                    }

                    sendGridDragEvent(false)
                }

                RecyclerView.SCROLL_STATE_DRAGGING -> {
                    // Starting a drag scroll closes any open swipe.
                    itemTouchHelperCallback?.resetState()

                    vTableView?.isVerticalScrollBarEnabled = true

                    sendGridDragEvent(true)
                }

                else -> { /* newState의 상태 값은 2(SCROLL_STATE_SETTLING) 밖에 없음. */ }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            // The layout manager must be a TableLayoutManager, or this cast throws.
            val tableLayoutManager = recyclerView.layoutManager as TableLayoutManager
            val gridIsAtTop =
                tableLayoutManager.findFirstCompletelyVisibleItemPosition() == 0

            val nGridScrollY = recyclerView.computeVerticalScrollOffset()
            sendTableScrollEvent(nGridScrollY)

            val tableLayoutManager2 = recyclerView.layoutManager as TableLayoutManager
            val firstVisibleItem = tableLayoutManager2.findFirstVisibleItemPosition()
            // -1 means no item is laid out.
            if (firstVisibleItem == -1) return

            if (gridIsAtTop || mPreviousFirstVisibleItem != firstVisibleItem) {
                val currentTime = System.currentTimeMillis()
                val timeToScrollOneElement = currentTime - mPreviousScrollEventTime
                // Speed is in items per second and negative when the first visible index grows.
                // For example, a change 250 ms after the last one gives 4 or -4.
                mScrollspeed = 1.toDouble() / timeToScrollOneElement.toDouble() * 1000
                if (mPreviousFirstVisibleItem < firstVisibleItem) {
                    mScrollspeed = -mScrollspeed
                }
                // Flag changes are throttled to 500 ms after the last change. The previous item
                // and time are recorded only inside this window, so the next speed spans from that
                // record.
                if (currentTime - mPreviousNotifyEventTime >= 500) {
                    // At the top, the up flag is always forced. Otherwise a direction needs more
                    // than 5 items per second.
                    if ((gridIsAtTop || mScrollspeed > 5) && !mIsFlickingUp) { // items per second
                        mIsFlickingDown = false
                        mIsFlickingUp = true
                        mPreviousNotifyEventTime = System.currentTimeMillis()
                    } else if (mScrollspeed < -5) { // items per second
                        if (!mIsFlickingDown) {
                            mIsFlickingUp = false
                            mIsFlickingDown = true

                            mPreviousNotifyEventTime = System.currentTimeMillis()
                        }
                    }
                    mPreviousFirstVisibleItem = firstVisibleItem
                    mPreviousScrollEventTime = currentTime
                }
            }
        }
    }

    private val mTableViewItemEditCallback = object : GridTableViewItemEditCallback() {
        override fun canMoveRowAt(_grid: GridTableView, row: Int): Boolean {

            // The row index here is table-relative. Adding fixedRowCnt maps it to the grid row.
            // Moves are allowed only in the NORMAL edit type.
            return (isEditEnableForRow(row + getGridAttribute().fixedRowCnt)) && (getGridAttribute().editType == DGridDef.EditType.NORMAL)
        }

        override fun moveRowAt(_grid: GridTableView, fromPosition: Int, toPosition: Int) {
            handleRowMoved(fromPosition, toPosition)
        }

        override fun moveComplete(_grid: GridTableView, fromPosition: Int, toPosition: Int) {
            handleRowMovedComplete(fromPosition, toPosition)
        }

        override fun getRadius(row: Int): Float {
            return this@DGrid.getGridRowData(row)?.let {
                this@DGrid.toDValueFloat(attrs().rowAttr(it.rowType)?.rowBorderRadius)
            } ?: 0.0f
        }

        override fun getBgColor(row: Int): Int? {

            return this@DGrid.getGridRowData(row)?.let {
                attrs().rowAttr(it.rowType)?.dragRowBgColor?.nColor
            } ?: run {
                // Rows without data fall back to the legacy drag color.
                DGridDef.DGridColor(attrs().dragLegacyColorString).nColor
            }
        }
    }

    private val tableDataObserver = object: RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            handleGridReloading()
            super.onChanged()
        }
    }

    val activeTableRowMap = HashMap<Int, RowViewHolder>()

    val EmptyRowType = Int.MAX_VALUE - 1
    val nRowTypeIncrement = 100
    var nRowTypeBase = 100
    val nMaxRowTypeBase = Int.MAX_VALUE
    var createTimeMillis = System.currentTimeMillis()

    // row cells whose header cell belongs to the given group
    private fun findCellsByGroupId(groupId: String?): ArrayList<RowCellAttribute>? {
        // Row cells come only from the first row attribute. The result is null if the header or
        // row attributes are missing, and an empty list if nothing matches.
        val headerCells = getGridAttribute().headerAttr?.cellAttrList ?: return null
        val rowCells = getGridAttribute().rowAttrList.firstOrNull()?.cellAttrList ?: return null
        val list = ArrayList<RowCellAttribute>()
        for (cell in rowCells) {
            val headerCellIndex = cell.headerCellIndex
            // Cells whose header index is out of range are skipped instead of failing.
            if (headerCellIndex >= 0 && headerCellIndex < headerCells.size
                && headerCells[headerCellIndex].groupId == groupId
            ) {
                list.add(cell)
            }
        }
        return list
    }

    // header cells that belong to the given group
    private fun findHeadersByGroupId(groupId: String?): ArrayList<HeaderCellAttribute>? {
        val headerCells = getGridAttribute().headerAttr?.cellAttrList ?: return null
        val list = ArrayList<HeaderCellAttribute>()
        for (cell in headerCells) {
            val cellGroupId = cell.groupId
            // A null groupId never matches here, even when null is passed. findCellsByGroupId does
            // match header cells whose groupId is null.
            if (cellGroupId != null && cellGroupId == groupId) {
                list.add(cell)
            }
        }
        return list
    }
}
