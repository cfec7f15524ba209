package com.obvatro.component

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Size
import android.util.Xml
import android.view.GestureDetector
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvatro.App
import com.obvatro.R
import com.obvatro.common.RealDataTimer
import com.obvatro.common.Util
import com.obvatro.common.utils.setVisibleIf
import com.obvatro.component.common.DCommonLayoutProtocol
import com.obvatro.component.common.DCommonTextProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.common.type.DWidthHeight.UnitType
import com.obvatro.component.div.DDivLayout
import com.obvatro.component.graph.DGraphDataManager
import com.obvatro.component.grid.ArrowHScrollView
import com.obvatro.component.grid.BlankRowLayout
import com.obvatro.component.grid.DGridAttribute
import com.obvatro.component.grid.DGridDef
import com.obvatro.component.grid.DGridDef.DGridColor
import com.obvatro.component.grid.DGridDef.RealtimeEffect
import com.obvatro.component.grid.DGridDef.RealtimeType
import com.obvatro.component.grid.DGridHeader
import com.obvatro.component.grid.DGridUtil
import com.obvatro.component.grid.DefaultItemTouchHelperCallback
import com.obvatro.component.grid.GridHeaderLabel
import com.obvatro.component.grid.GridTableViewItemEditCallback
import com.obvatro.component.grid.GridTableViewItemEditTouchHelper
import com.obvatro.component.grid.HeaderCellAttribute
import com.obvatro.component.grid.HeaderCellInfo
import com.obvatro.component.grid.NormalRowLayout
import com.obvatro.component.grid.RealtimeAttribute
import com.obvatro.component.grid.RealtimeEffectCellCompareType
import com.obvatro.component.grid.RowAttribute
import com.obvatro.component.grid.RowCellAttribute
import com.obvatro.component.grid.SwipeIconInfo
import com.obvatro.component.grid.WrapRowLayout
import com.obvatro.component.grid.toAttrString
import com.obvatro.component.grid.toGsonAttrRealtimeEffectCellInfo
import com.obvatro.component.scrollview.DVerticalScrollView
import com.obvatro.manager.DLog
import java.util.ArrayList
import java.util.HashMap
import java.util.Objects
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class DGrid : DDiv() {
    var strDKey: String? = null

    var str2ndDKey: String? = null

    var bIgnoreCheckEvent = false

    var bRetainGridData = false // 라이브러리 내부 사용하는 것으로, (바닥까지 스크롤이 내려갔을때 추가로 불러오는 등의 기능에서 사용) true가 되면 그리드 데이터를 지우지 않는다.

    var attribute: DGridAttribute? = null

    lateinit var vBaseLayout: CardView

    var vSwipeRefreshLayout: SwipeRefreshLayout? = null

    var vGridHeader: DGridHeader? = null

    var nLastSortedHeaderColumn: Int = -1

    var vTableView: GridTableView? = null

    var vFixedRowLayout: LinearLayout? = null

    var vNoDataMsgLayout: FrameLayout? = null

    var vNoDataMsgLabel1: DLabel? = null

    var vNoDataMsgImage: DImage? = null

    var vNoDataMsgLabel2: DLabel? = null

    var vGroupIconImage: DImage? = null

    var vGradientL: View? = null

    var vGradientR: View? = null

    var arrLayoutScr: ArrayList<DDiv>? = null

    var arrLayoutScrFixed: ArrayList<DDiv>? = null

    var nGridWidth = 0

    var nGridHeight = 0

    var nFixedWidth = 0 // InitGridAttr 마지막에 nFixedWidth = (int)arrLayoutGfix[0].getGlayout().vRoot.getWidth(); 로 현재값을 보관해서 Relocate에서 사용한다.

    var nScrollWidth = 0 // InitGridAttr 마지막에 nScrollWidth = nGridWidth - nFixedWidth; 로 현재값을 보관해서 Relocate에서 사용한다.

    var bHorizontalScrollEnable = true

    var bVerticalScrollEnable = true

    var SCROLL_VECTOR_UNKNOWN = 0

    /**
     * The HORIZONTAL and VERTICAL values are computed once, at construction, from the starting
     * value of SCROLL_VECTOR_UNKNOWN, giving 0, 1 and 2. Reassigning SCROLL_VECTOR_UNKNOWN later
     * does not shift them.
     */
    val SCROLL_VECTOR_HORIZONTAL = SCROLL_VECTOR_UNKNOWN + 1

    val SCROLL_VECTOR_VERTICAL = SCROLL_VECTOR_HORIZONTAL + 1

    var nScrollVector = SCROLL_VECTOR_UNKNOWN

    var mPreviousFirstVisibleItem = 0

    var mPreviousScrollEventTime: Long = 0

    var mScrollspeed = 0.0

    var originalGridAttrJson: JSONObject? = null

    var pendingGridAttrJson: JSONObject? = null

    var stickyRowVisibleHeight = 0

    var bTouchDown = false

    var fStartX = 0f

    var fStartY = 0f

    var fStartTouchTime = 0f

    val CLICK_ACTION_THRESHOLD = 20

    val TOUCH_SLOP_MINIMUM_AREA = 7f

    val CIICK_EVENT_TIME_AREA = 300f

    var rowGestureDetector: GestureDetector? = null

    val rowGestureListener = object : GestureDetector.SimpleOnGestureListener() {

        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            if (nScrollVector == SCROLL_VECTOR_HORIZONTAL && gridAttribute.usingHorizontalScroll) {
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

    var vRowGestureTargetView: View? = null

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
                    if (this@DGrid.gridAttribute.autoCloseSwipe) {
                        itemTouchHelperCallback?.let {
                            if (it.isSwiped()) {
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
                    this@DGrid.bTouchDown = true
                    vGridHeader?.let { vGridHeader ->
                        vGridHeader.vArrowHeader?.let { vArrowHeader ->
                            fStartScrollX = vArrowHeader.scrollX.toFloat()
                            fStartX = event.x
                            fStartY = event.y
                            fStartTouchTime = SystemClock.elapsedRealtime().toFloat()
                            nScrollVector = SCROLL_VECTOR_UNKNOWN

                            // nScrollVector가 설정되기 전이므로 가로, 세로 모두 처리함
                            if (gridAttribute.usingHorizontalScroll) {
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
                            if (!gridAttribute.usingHorizontalScroll) {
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
            if (this@DGrid.bTouchDown) {
                this@DGrid.bTouchDown = false
                startOrStopRealDataTimer(RealDataTimer.SCROLL_END)
            }
        }
    }

    var nCurrentHoldrId = 0

    var nSelectedRowIndex = -1

    var nCurrentOptionIdxForDebug = -1

    var arrRowFolded: ArrayList<Boolean> = ArrayList()

    /**
     * These lateinit maps must be assigned before first access, or access throws
     * UninitializedPropertyAccessException.
     */
    var mapRowCellInfo: HashMap<String, ArrayList<RowCellInfo>>? = null // 키는 row index + selectedGridRadioGroupLayoutId-selectedGridRadioButtonId

    var mapRowBorderColor: HashMap<Int, Pair<Int, Int>>? = null

    var mapRowHeight: HashMap<Int, String>? = null

    var mapRowBgColor: HashMap<Int, Int>? = null

    var mapCellTextAttribute: HashMap<Int, HashMap<Int, JSONObject>>? = null

    var arrAutoCheckOnExceptionRow: ArrayList<Int>? = null

    var arrGridData: ArrayList<RowData>? = null

    var itemTouchHelper: ItemTouchHelper? = null

    var itemTouchHelperCallback: DefaultItemTouchHelperCallback? = null

    var arrGidcInfo: ArrayList<GidcInfo>? = null

    var arrGidcIgnore: ArrayList<String>? = null

    var fStartScrollX = 0F

    var rowBackColorResumeTime: Long = 0

    var initResizeValue = false

    var alwaysRefreshWhenRotate = false

    var arrEditingRow: ArrayList<Int>? = null

    var bPlayingRowTouchEffect = false

    var mIsFlickingDown = false

    var mIsFlickingUp = false

    var mPreviousNotifyEventTime = 0L

    private val mTableViewScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)

            when (newState) {
                RecyclerView.SCROLL_STATE_IDLE -> {
                    // The scrollbar is shown only while the user is dragging.
                    vTableView?.isVerticalScrollBarEnabled = false

                    if (bTouchDown) {
                        bTouchDown = false
                        startOrStopRealDataTimer(RealDataTimer.SCROLL_END)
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

    private val mTableViewItemEditCallback = object : GridTableViewItemEditCallback {
        override fun canMoveRowAt(_grid: GridTableView, row: Int): Boolean {

            // The row index here is table-relative. Adding fixedRowCnt maps it to the grid row.
            // Moves are allowed only in the NORMAL edit type.
            return (isEditEnableForRow(row + gridAttribute.fixedRowCnt)) && (gridAttribute.editType == DGridDef.EditType.NORMAL)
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

    val activeTableRowMap: HashMap<Int, RowViewHolder> = HashMap()

    var realDataTimer: RealDataTimer? = null

    var realDataQueue: RealDataTimer.Queue<Array<String>>? = null

    var realDataKvQueue: RealDataTimer.KvQueue<Array<String>>? = null

    /**
     * Runs updatePendingRealtimeData only when the firing timer is this grid's own realDataTimer;
     * a null timer or any other timer is ignored. If realDataTimer has not been assigned yet, the
     * comparison itself throws UninitializedPropertyAccessException.
     */
    val realTimerListener: RealDataTimer.OnRealDataTimerListener = object : RealDataTimer.OnRealDataTimerListener {
        override fun updateRealtimeData(timer: RealDataTimer?) {
            if (timer != null && timer == realDataTimer) {
                updatePendingRealtimeData()
            }
        }
    }

    /**
     * Row types are spaced 100 apart. The cap of 1,000,000,000 stays below Int.MAX_VALUE
     * (2,147,483,647), and reaching it from 0 takes 10,000,000 steps.
     */
    val nRowTypeIncrement = 100

    var nRowTypeBase = nRowTypeIncrement

    val nMaxRowTypeBase = 1000000000

    var mapFixedRowView: HashMap<Int, BaseRowLayout>? = null

    /**
     * Below every row type: nRowTypeBase starts at, and wraps back to, nRowTypeIncrement.
     */
    val EmptyRowType = 0

    /**
     * Captured once, when the grid is constructed.
     */
    val createTimeMillis = System.currentTimeMillis()

    /**
     * Subclasses must implement clearData.
     */
    abstract class BaseRowLayout(context: Context) : CardView(context) {
        abstract fun clearData()
    }

    // row cells whose header cell belongs to the given group
    private fun findCellsByGroupId(groupId: String?): ArrayList<RowCellAttribute>? {
        // Row cells come only from the first row attribute. The result is null if the header or
        // row attributes are missing, and an empty list if nothing matches.
        val headerCells = gridAttribute.headerAttr?.cellAttrList ?: return null
        val rowCells = gridAttribute.rowAttrList.firstOrNull()?.cellAttrList ?: return null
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
        val headerCells = gridAttribute.headerAttr?.cellAttrList ?: return null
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

    private val gridAttribute: DGridAttribute
        get() = attrs()

    // list 에서 원래 인덱스(nIndex)가 일치하는 항목을 찾아 현재 인덱스(nCurrentIndex) 기준으로 map 에 담는다
    private fun <T> addMap(list: ArrayList<Pair<Int, T>>?, rowData: RowData, map: HashMap<Int, T>?) {
        val pair = list?.firstOrNull { it.first == rowData.nIndex } ?: return
        map?.put(rowData.nCurrentIndex, pair.second)
    }

    /**
     * Compares the row's stored value at keyIndex with the incoming realtime value to choose a
     * rise, fall or flat colour for targetIndex. Returns null when no entry matches gidc, keyIndex
     * is out of range, or either value is not numeric.
     */
    private fun getCellHighlight(newCellBg: CellHighlight?, gidc: String, realtimeAttribute: RealtimeAttribute, rowData: RowData, dbRealtime: Map<Int, String>): CellHighlight? {
        val nUpdateTime = System.currentTimeMillis()
        val arrRealtimeInfo = realtimeAttribute.realtimeEffectCellInfo
        val realtimeInfo = arrRealtimeInfo?.find { realtimeInfo -> realtimeInfo.gidc == gidc }

        return if (realtimeInfo != null) {
            val size = rowData.arrData.size
            if (realtimeInfo.keyIndex in 0..<size) {
                val nKeyIndex = realtimeInfo.keyIndex
                var nTargetIndex = realtimeInfo.targetIndex
                // With ABS comparison, a stored -3 and an incoming 2 compare as 3 > 2 and pick
                // fallColor.
                var nPreValue = rowData.arrData.get(nKeyIndex).toDoubleOrNull()?.let { value ->
                    if (realtimeInfo.keyIndexCompareType == RealtimeEffectCellCompareType.ABS) abs(value) else value
                }
                var nCurrentValue = dbRealtime.get(nKeyIndex)?.toDoubleOrNull()?.let { value ->
                    if (realtimeInfo.keyIndexCompareType == RealtimeEffectCellCompareType.ABS) abs(value) else value
                }

                if (nPreValue != null && nCurrentValue != null) {
                    val compareValue = when {
                        nPreValue < nCurrentValue -> realtimeInfo.riseColor?.nColor
                        nPreValue > nCurrentValue -> realtimeInfo.fallColor?.nColor
                        else -> realtimeInfo.flatColor?.nColor
                    }

                    if (compareValue != null) {
                        return CellHighlight(nTargetIndex, compareValue, realtimeInfo.duration, nUpdateTime)
                    }
                    // 색상이 없으면 유효 시간이 남은 기존 하이라이트를 유지한다
                    newCellBg?.let {
                        // The highlight is kept only while less than duration ms have passed since
                        // its timestamp.
                        val bValid = (nUpdateTime - newCellBg.timestamp) < newCellBg.duration
                        if (bValid) return newCellBg
                    }
                }
                return null
            } else {
                return null
            }
        } else {
            null
        }
    }

    private fun getNormalRowLayout(view: View?): NormalRowLayout? {
        // A WrapRowLayout is unwrapped to the NormalRowLayout it holds.
        return when (view) {
            is NormalRowLayout -> view
            is WrapRowLayout -> view.item
            else -> null
        }
    }

    private fun isDummyRowCode(nRowIndex: Int): Boolean {
        // A row counts as a dummy when its first key-column value is "dummy".
        return getKeyColumnData(nRowIndex)?.getOrNull(0) == "dummy"
    }

    private fun reloadGridRow(nRowIndex: Int, bRealtimeUpdate: Boolean = false) {
        if (nRowIndex >= 0 && nRowIndex < (arrGridData?.size ?: 0)) {
            val nFixedRowCnt = gridAttribute.fixedRowCnt
            // The row is marked dirty before either path, so fixed-row views and adapter rebinds
            // both see the changed data.
            makeRowDirty(nRowIndex)
            if (nRowIndex < nFixedRowCnt) {
                updateFixedRowViews()
            } else {
                vTableView?.makeAnimationDisable()
                // 고정행을 제외한 어댑터 기준 위치
                val nAdapterPosition = nRowIndex - nFixedRowCnt
                // The "realtime-update" payload lets the adapter apply a partial bind instead of a
                // full rebind.
                if (bRealtimeUpdate) {
                    (vTableView?.adapter as? TableAdapter)?.notifyItemChanged(nAdapterPosition, "realtime-update")
                } else {
                    (vTableView?.adapter as? TableAdapter)?.notifyItemChanged(nAdapterPosition)
                }
                // The first scrolling row also gets a redraw of the whole grid view.
                if (nAdapterPosition == 0) {
                    invalidate()
                }
            }
            (vTableView?.adapter as? TableAdapter)?.updateStickyView()
        }
    }

    private fun setResizeAttr() {
        vTableView?.useVerticalResizeEvent = attrs().useVerticalResizeEvent
        // The table's resizing duration is 20 ms longer than the configured one.
        vTableView?.resizingDuration = attrs().resizingDuration + 20
        vTableView?.viewId = attrs().viewIdD
        vTableView?.compId = attrs().componentIdD
        vTableView?.tagId = attrs().tagId ?: ""
        // sendScrollShrink is taken from the attributes only on the first call. Later calls leave
        // it as it is.
        if (!initResizeValue) {
            initResizeValue = true
            if (vTableView?.useVerticalResizeEvent == true) {
                vTableView?.isSendScrollShrink = attrs().isResizeStateShrink
            }
        }
    }

    private fun toDValueFloat(sValue: String?): Float {
        if (sValue != null) {
            // A string that cannot be parsed falls back to DValue.initValue() rather than failing.
            // A null string gives 0 px.
            val dValue = DValue.createWithString(sValue) ?: DValue.initValue()
            return Util.convertDValueXVRToPx(context, dValue).toFloat()
        }
        return 0f
    }

    private fun updateCardAttributes(layout: BaseRowLayout, rowAttribute: RowAttribute) {
        layout.radius = toDValueFloat(rowAttribute.rowBorderRadius)
        // No elevation and a fully transparent background (ARGB 0) leave only the corner radius
        // visible on the card.
        layout.cardElevation = 0f
        layout.setCardBackgroundColor(0)
    }

    private fun updateScrollGradients() {
        val bShowGradient = gridAttribute.usingHorizontalScroll &&
            gridAttribute.scrollGradientStartColor != null &&
            gridAttribute.scrollGradientEndColor != null
        DLog.i(this, "updateScrollGradients($bShowGradient) : color(${gridAttribute.scrollGradientStartColor},${gridAttribute.scrollGradientEndColor}")

        if (bShowGradient) {
            val nWidth = DGridUtil.toNativePx(gridAttribute.scrollGradientWidth)
            val nStartColor = gridAttribute.scrollGradientStartColor?.nColor ?: 0
            val nEndColor = gridAttribute.scrollGradientEndColor?.nColor ?: 0

            // The gradient views are created once and reused. Their width is set only here, so a
            // later scrollGradientWidth change does not resize existing views.
            val vLeft = vGradientL ?: View(context).also { view ->
                view.layoutParams = FrameLayout.LayoutParams(nWidth, FrameLayout.LayoutParams.MATCH_PARENT).apply {
                    gravity = Gravity.START
                }
                view.visibility = View.GONE
                vGradientL = view
                vBaseLayout.addView(view)
            }
            val vRight = vGradientR ?: View(context).also { view ->
                view.layoutParams = FrameLayout.LayoutParams(nWidth, FrameLayout.LayoutParams.MATCH_PARENT).apply {
                    gravity = Gravity.END
                }
                view.visibility = View.GONE
                vGradientR = view
                vBaseLayout.addView(view)
            }

            // 왼쪽 그라데이션은 고정 열 너비만큼 띄운다
            val params = vLeft.layoutParams as FrameLayout.LayoutParams
            // The margin is reapplied on every call, so the left gradient follows changes to
            // nFixedWidth.
            params.setMargins(nFixedWidth, 0, 0, 0)
            vLeft.layoutParams = params
            vLeft.background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(nStartColor, nEndColor))
            vRight.background = GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, intArrayOf(nStartColor, nEndColor))
            return
        }

        // When gradients are off, the views are removed and cleared, so a later call builds them
        // again.
        vGradientL?.let { vBaseLayout.removeView(it) }
        vGradientR?.let { vBaseLayout.removeView(it) }
        vGradientL = null
        vGradientR = null
    }

    /**
     * Rebuilds the adapter and touch helper for the given edit type. A matching edit type leaves
     * both untouched.
     */
    private fun updateTableAdapter(
        vTableView: GridTableView,
        editType: DGridDef.EditType
    ) {
        val vAdapter = vTableView.adapter as? TableAdapter
        // If the adapter is not a TableAdapter, vAdapter is null and a new adapter is always
        // created.
        if (editType != vAdapter?.editType) {
            // Unregistering first keeps the observer from being attached to both the old and the
            // new adapter.
            vAdapter?.unregisterAdapterDataObserver(tableDataObserver)
            vTableView.adapter = TableAdapter(context, editType).apply {
                registerAdapterDataObserver(tableDataObserver)
            }
            // Detaching the old helper removes its touch listener from the RecyclerView before the
            // references are dropped.
            itemTouchHelper?.attachToRecyclerView(null)
            itemTouchHelper = null
            itemTouchHelperCallback = null

            // Edit types other than the three below leave the helper null, so rows cannot be
            // dragged or swiped.
            when (editType) {
                // With one swipe button colored the swipe threshold is 0.2f; with both it is 0.4f;
                // with neither it is 0f. Pull-to-refresh and the real-time timer are paused while
                // a touch is held. On release, pull-to-refresh comes back only if it is in use and
                // the grid is not an edit grid.
                DGridDef.EditType.SWIPE, DGridDef.EditType.DRAG, DGridDef.EditType.SWIPE_DRAG -> {
                    // The 7th and 10th constructor parameters keep their defaults
                    itemTouchHelperCallback =
                        DefaultItemTouchHelperCallback(
                            { iRow ->
                                if (attrs().swipeButtonColor == null && attrs().swipeButton2Color == null)
                                    // A null clamp width is returned when neither swipe button has
                                    // a color.
                                    null
                                else
                                    attrs().swipeClampedWidth
                            },
                            { attrs().usingSwipeClamped },
                            { iRow -> !isDummyRowCode(iRow) },
                            { iRow ->
                                if (isDummyRowCode(iRow)) {
                                    // Dummy rows can neither be dragged nor swiped.
                                    0
                                } else {
                                    // Drag flags need both a drag-capable edit type and an unknown
                                    // scroll vector.
                                    if (nScrollVector == SCROLL_VECTOR_UNKNOWN &&
                                        (editType == DGridDef.EditType.DRAG || editType == DGridDef.EditType.SWIPE_DRAG)
                                    )
                                        ItemTouchHelper.UP or ItemTouchHelper.DOWN
                                    else
                                        0
                                }
                            },
                            { iRow ->
                                if (isDummyRowCode(iRow)) {
                                    0
                                } else {
                                    when (editType) {
                                        // Only leftward swipes are allowed.
                                        DGridDef.EditType.SWIPE, DGridDef.EditType.SWIPE_DRAG -> ItemTouchHelper.LEFT
                                        else -> 0
                                    }
                                }
                            },
                            DGridSwipeColorProvider(editType, this),
                            swipeLeftIcon = {
                                val swipeButtonColor = attrs().swipeButtonColor
                                if (swipeButtonColor != null) {
                                    // Each corner radius is optional. A list shorter than four
                                    // leaves the missing corners null.
                                    SwipeIconInfo(
                                        attrs().swipeButtonImage?.drawable,
                                        attrs().swipeButtonImageWidth,
                                        attrs().swipeButtonImageHeight,
                                        swipeButtonColor.nColor,
                                        attrs().swipeButtonRadius?.getOrNull(0)?.let { DGridUtil.toNativePx(it).toFloat() },
                                        attrs().swipeButtonRadius?.getOrNull(1)?.let { DGridUtil.toNativePx(it).toFloat() },
                                        attrs().swipeButtonRadius?.getOrNull(2)?.let { DGridUtil.toNativePx(it).toFloat() },
                                        attrs().swipeButtonRadius?.getOrNull(3)?.let { DGridUtil.toNativePx(it).toFloat() }
                                    )
                                } else {
                                    // With no color set, no SwipeIconInfo is built and the image
                                    // and radius values are not read.
                                    null
                                }
                            },
                            swipeLeft2Icon = {
                                val swipeButton2Color = attrs().swipeButton2Color
                                if (swipeButton2Color != null) {
                                    SwipeIconInfo(
                                        attrs().swipeButton2Image?.drawable,
                                        attrs().swipeButton2ImageWidth,
                                        attrs().swipeButton2ImageHeight,
                                        swipeButton2Color.nColor,
                                        attrs().swipeButton2Radius?.getOrNull(0)?.let { DGridUtil.toNativePx(it).toFloat() },
                                        attrs().swipeButton2Radius?.getOrNull(1)?.let { DGridUtil.toNativePx(it).toFloat() },
                                        attrs().swipeButton2Radius?.getOrNull(2)?.let { DGridUtil.toNativePx(it).toFloat() },
                                        attrs().swipeButton2Radius?.getOrNull(3)?.let { DGridUtil.toNativePx(it).toFloat() }
                                    )
                                } else {
                                    null
                                }
                            },
                            dragOverlayImage = {
                                Triple(
                                    attrs().rowOverlayImage?.drawable,
                                    attrs().rowOverlayImageWidth,
                                    attrs().rowOverlayImageHeight
                                )
                            },
                            dragOverlayBackgroundColor = { iRow ->
                                getGridRowData(iRow)?.let {
                                    // Null when the row has no data or its row type has no
                                    // attribute.
                                    attrs().rowAttr(it.rowType)?.dragRowBgColor?.nColor
                                }
                            },
                            swipeOverlayImage = {
                                Triple(
                                    attrs().rowOverlayImage?.drawable,
                                    attrs().rowOverlayImageWidth,
                                    attrs().rowOverlayImageHeight
                                )
                            },
                            onClickSwipeLeftItem = { iRow ->
                                val map = hashMapOf("iRow" to iRow)
                                sendEvent("onSwipeButtonClick", map)
                                itemTouchHelperCallback?.resetState()
                            },
                            onClickSwipeLeft2Item = { iRow ->
                                val map = hashMapOf("iRow" to iRow)
                                sendEvent("onSwipeButton2Click", map)
                                itemTouchHelperCallback?.resetState()
                            },
                            onItemMove = { fromPosition, toPosition ->
                                handleRowMoved(fromPosition, toPosition)
                                vTableView.adapter?.notifyItemMoved(fromPosition, toPosition)
                            } ,
                            onItemMoveCompleted = { fromPosition, toPosition ->
                                handleRowMovedComplete(fromPosition,toPosition)
                            },
                            onSwipedRemoveItem = { deleteRow ->
                                removeRowData(deleteRow, false)
                            },
                            radius = { iRow ->
                                getGridRowData(iRow)?.let {
                                    // Falls back to 0f when the row has no data.
                                    toDValueFloat(attrs().rowAttr(it.rowType)?.rowBorderRadius)
                                } ?: 0f
                            },
                            startEvent = {
                                vSwipeRefreshLayout?.isEnabled = false
                                bTouchDown = true
                                startOrStopRealDataTimer(RealDataTimer.REALTIME_END)
                            },
                            endEvent = {
                                vSwipeRefreshLayout?.isEnabled = gridAttribute.usingPullToRefresh && !gridAttribute.usingEditGrid
                                bTouchDown = false
                                startOrStopRealDataTimer(RealDataTimer.REALTIME_START)
                            },
                            swipeThreshold = {
                                (if (attrs().swipeButtonColor != null) 0.2f else 0f) +
                                (if (attrs().swipeButton2Color != null) 0.2f else 0f)
                            }
                        )
                    // The callback was assigned just above on this branch, so it is non-null here.
                    itemTouchHelper =
                        ItemTouchHelper(itemTouchHelperCallback!!).apply {
                            attachToRecyclerView(vTableView)
                        }
                }

                else -> {}
            }
        }
    }

    fun addCellAttrD(_nIndex: Int, _strCellAttr:String) {
        // This form uses the first row type. With no row attributes, nothing is added.
        gridAttribute.rowAttrList.firstOrNull()?.let {
            addCellAttrD(it.rowType, _nIndex, _strCellAttr)
        }
    }

    fun addCellAttrD(_strRowType:String, _nIndex: Int, _strCellAttr:String) {

        DLog.d(this, "addCellAttrD() ${_nIndex} ${_strCellAttr}")

        DGridUtil.checkAndCreateRowCellAttribute(gridAttribute, _strRowType, _nIndex)
        val rowAttr = gridAttribute.rowAttr(_strRowType) ?: return

        // A negative index, or one past the end, maps to the end of the list.
        val nInsertion = if ((_nIndex<0) || (_nIndex>rowAttr.cellAttrList.size)) {
            rowAttr.cellAttrList.size

        } else _nIndex

        if (nInsertion in (0..rowAttr.cellAttrList.size)) {
            try {
                val json = JSONObject(_strCellAttr)
                rowAttr.cellAttrList.add(RowCellAttribute().apply(json))
            } catch (e: JSONException) {
                DLog.e(this, "addCellAttrD() Exception during parsing json string - ${e.localizedMessage}")
            }
        }
    }

    fun addGidcInfo(_strGidc: String, _nKeyIndex: Int, _arrIndex: ArrayList<Int>) {
        // When arrGidcInfo is null, nothing is recorded.
        arrGidcInfo?.also { arrInfo->
            val nSize = arrInfo.size
            for (index in 0 until nSize) {
                // For an existing GIDC, the key index is overwritten and the indexes are merged.
                // Negatives and duplicates are dropped. For example, [1,2] merged with [2,-1,3]
                // gives [1,2,3].
                if (arrInfo[index].strGidc == _strGidc) {
                    arrInfo[index].nKeyIndex = _nKeyIndex
                    // 아직 없는 index만 추가
                    for (j in _arrIndex) {
                        if (j >= 0 && !arrInfo[index].arrIndex.contains(j)) {
                            arrInfo[index].arrIndex.add(j)
                        }
                    }
                    return
                }
            }

            // A new GIDC keeps _arrIndex exactly as passed, including -1 and duplicates.
            val gidcInfo = GidcInfo(_strGidc, _nKeyIndex, _arrIndex)
            arrInfo.add(gidcInfo)

        }
    }

    fun addHdrCellAttrD(_nIndex: Int, _strHdrCellAttr:String) {
        DLog.d(this, "addHdrCellAttrD() ${_nIndex} ${_strHdrCellAttr}")

        DGridUtil.checkAndCreateHeaderCellAttribute(gridAttribute, _nIndex)
        val headerAttr = gridAttribute.headerAttr ?: return

        // A negative index, or one past the end, appends. For example, with 3 cells, -1 or 5
        // becomes 3, and 1 inserts before the old second cell.
        val nInsertion = if ((_nIndex < 0) || (_nIndex > headerAttr.cellAttrList.size)) {
            headerAttr.cellAttrList.size
        }
        else _nIndex

        if (nInsertion in (0..headerAttr.cellAttrList.size)) {
            try {
                val json = JSONObject(_strHdrCellAttr)
                val cellAttribute = HeaderCellAttribute().apply(json)
                headerAttr.cellAttrList.add(nInsertion, cellAttribute)
            } catch (e: JSONException) {
                DLog.e(this, "addHdrCellAttrD() Exception during parsing json string - ${e.localizedMessage}")
            }
        }
    }

    fun addRealtimeGidcInfoD(_strGidc: String, _nKeyIndex: Int, _arrIndex: Array<String>) {
        DLog.d(this, "addRealtimeGidcInfoD() - GIDC:${_strGidc} KeyIdx:${_nKeyIndex} Index:${_arrIndex.joinToString ()}")
        // The list must exist first, because addGidcInfo ignores a null list.
        if (arrGidcInfo == null) {
            arrGidcInfo = ArrayList<GidcInfo>()
        }

        var realIndexes: ArrayList<Int> = ArrayList<Int>()

        // Non-numeric strings become -1. They are filtered out only when merged into an existing
        // GIDC.
        _arrIndex.forEach { strIndex->
            realIndexes.add(strIndex.toIntOrNull() ?: -1)
        }
        addGidcInfo(_strGidc, _nKeyIndex, realIndexes)

    }

    override fun attrs(): DGridAttribute {
        // The attribute is created lazily and stored, so later calls return the same object.
        return attribute ?: DGridAttribute().also { newAttr -> attribute = newAttr }
    }

    fun beginEditingD() {
        DLog.d(this, "beginEditing()")
        // Real-time updates are ended before the grid switches into edit mode.
        startOrStopRealDataTimer(RealDataTimer.REALTIME_END)
        setAttrUsingEditGridD(true)
        vTableView?.beginEditing(mTableViewItemEditCallback)
    }

    fun calculateGridPositions() {
        DLog.v(this, "calculateGridPositions() - width:${this.width}/$nGridWidth, height:${this.height}/$nGridHeight")

        if (nGridWidth > 0) {
            val totalWidth = DGridUtil.toNativePx(gridAttribute.totalColWidth, nGridWidth)
            nFixedWidth = DGridUtil.toNativePx(gridAttribute.fixedColWidth, nGridWidth)
            nScrollWidth = totalWidth - nFixedWidth
            this.stickyRowVisibleHeight = DGridUtil.toNativePx(gridAttribute.stickyRowVisibleHeight, nGridHeight)

        }

        if (nGridHeight>0) {
            vSwipeRefreshLayout?.setDistanceToTriggerSync(120)
        }

        if (!gridAttribute.usingGroup) {
            return
        }
        val headerAttr = gridAttribute.headerAttr ?: return

        val groupIdList = gridAttribute.groupIdList ?: return
        val groupWidthList = gridAttribute.groupWidthList ?: return

        // Each group id needs a matching width. On a mismatch, layout stops before any header is
        // touched.
        if (groupIdList.size != groupWidthList.size) return

        val newPositions = ArrayList<Array<Float>>()

        // Every header is zeroed first, so a header outside all groups ends with a zero-size
        // position. newPositions holds one slot per header, addressed by header.index.
        headerAttr.cellAttrList.forEach {
            DGridUtil.setPosAttr(it.subCompAttr, 0.0f, 0.0f, 0.0f, 0.0f)
            newPositions.add(arrayOf(0.0f, 0.0f, 0.0f, 0.0f))
        }

        // Both widths are percentages of the whole grid width. For example, a grid 1000 wide with
        // nFixedWidth 300 gives fixedColWidth 30.
        val fixedColWidth = nFixedWidth.toFloat() / this.nGridWidth * 100
        val normalColWidth = nScrollWidth.toFloat() / this.nGridWidth * 100

        // 그룹별 Header 위치 계산
        var currentX = 0.0f
        for (i in groupIdList.indices) {
            val widthPercent = if (i<headerAttr.fixedColCount) fixedColWidth else normalColWidth
            val groupWidth = groupWidthList[i].toFloatOrNull() ?: 0.0f
            // This converts a group width from percent of the grid to percent of its own fixed or
            // scrolling area. For example, group "15" with widthPercent 30 gives thisWidth 50.
            val thisWidth = (groupWidth / widthPercent) * 100

            // The first group at or past fixedColCount starts the scrolling area, so its x
            // restarts at 0.
            if (i == headerAttr.fixedColCount) currentX = 0.0f




            val headers = findHeadersByGroupId(groupIdList[i])
            if (headers !=null && headers.size > 0) {

                if (gridAttribute.groupLayout == DGridDef.GroupLayout.HORIZONTAL) {
                    val cellWidth = thisWidth / (headers.size)
                    var currentRealX = 0.0f
                    for ((i,header) in headers.withIndex()) {
                        // The last header takes whatever width remains, so the headers fill
                        // thisWidth exactly. For example, 50 split over 3 headers gives 16.67,
                        // 16.67 and 16.67 (50 - 33.33).
                        if (i==headers.size-1) {
                            DGridUtil.setPosAttr(header.subCompAttr, currentX+currentRealX, 0.0f, thisWidth - currentRealX, 100.0f)
                            newPositions[header.index] = arrayOf(currentX+currentRealX, 0.0f, thisWidth-currentRealX, 100.0f)
                        }
                        else {
                            DGridUtil.setPosAttr(header.subCompAttr, currentX+currentRealX, 0.0f, cellWidth, 100.0f)
                            newPositions[header.index] = arrayOf(currentX+currentRealX, 0.0f, cellWidth, 100.0f)
                        }
                        currentRealX +=cellWidth
                    }


                }
                else if (gridAttribute.groupLayout == DGridDef.GroupLayout.VERTICAL) {

                    val cellHeight = 100f / (headers.size)

                    var currentRealY = 0.0f
                    for ((i, header) in headers.withIndex()) {

                        // The last header takes whatever height remains, so the stacked headers
                        // always reach 100.
                        if (i==headers.size-1) {
                            DGridUtil.setPosAttr(header.subCompAttr, currentX, currentRealY, thisWidth, 100.0f-currentRealY)
                            newPositions[header.index] = arrayOf(currentX, currentRealY, thisWidth, 100.0f-currentRealY)
                        }
                        else {
                            DGridUtil.setPosAttr(header.subCompAttr, currentX, currentRealY, thisWidth, cellHeight)
                            newPositions[header.index] = arrayOf(currentX, currentRealY, thisWidth, cellHeight)

                        }
                        currentRealY += cellHeight

                    }
                }
            }
            currentX += thisWidth

        }

        val firstRowAttr = gridAttribute.rowAttrList.firstOrNull() ?: return

        // Cells -> SubComponent 초기화
        firstRowAttr.cellAttrList.forEach { cellAttr ->

            if (cellAttr.usingSkipHorizontalScroll) return@forEach

            gridAttribute.headerAttr?.cellAttrList?.also { headerCellAttrList ->
                // Cell의 Header가 그룹에 속해 있는지 확인
                var shouldInitialize = true
                for (i in groupIdList.indices) {
                    if (cellAttr.headerCellIndex >=0 && cellAttr.headerCellIndex <headerCellAttrList.size) {
                        if (headerCellAttrList[cellAttr.headerCellIndex].groupId == groupIdList[i]) {
                            shouldInitialize = false
                            break
                        }
                    }
                }

                // Cells whose header belongs to a group are reset with the IMAGE/FLUCT flag. Their
                // real position is set in the loop below.
                if (!shouldInitialize) {
                    val cellType = cellAttr.cellType == DGridDef.CellType.IMAGE || cellAttr.cellType == DGridDef.CellType.FLUCT
                    DGridUtil.setPosAttr(cellAttr.subCompAttr, 0.0f, 0.0f, 0.0f, 0.0f, cellType)
                }
                else {
                    DGridUtil.setPosAttr(cellAttr.subCompAttr, 0.0f, 0.0f, 0.0f, 0.0f)
                }
            }

        }

        // 그룹에 속한 Cell의 SubComponent 위치를 Header 위치 기준으로 계산
        for (index in groupIdList.indices) {

            val cells = findCellsByGroupId(groupIdList[index]) ?: continue

            if (cells.size <=0) {
                continue
            }



            for (cellIndex in cells.indices) {
                if (cells[cellIndex].headerCellIndex <0 || cells[cellIndex].headerCellIndex >= newPositions.size) {
                    continue
                }

                // Cells marked usingSkipHorizontalScroll keep their sub-component position
                // unchanged.
                if (cells[cellIndex].usingSkipHorizontalScroll) continue

                val cellPosition = newPositions[cells[cellIndex].headerCellIndex]

                var subCellTop = 0.0f
                var subCellLeft = 0.0f
                var subCellWidth = 0.0f
                var subCellHeight = 0.0f
                val cellType = cells[cellIndex].cellType == DGridDef.CellType.IMAGE || cells[cellIndex].cellType == DGridDef.CellType.FLUCT

                if (gridAttribute.groupLayout == DGridDef.GroupLayout.HORIZONTAL) {

                    // In horizontal groups, top and height stay as configured. Left and width are
                    // percentages of the header cell. For example, header x 20 and width 40 with
                    // sub left 50 and width 50 gives left 40 and width 20.
                    subCellTop = cells[cellIndex].subCompPosition[1].toFloatOrNull() ?: 0.0f
                    subCellHeight = cells[cellIndex].subCompPosition[3].toFloatOrNull() ?: 0.0f
                    subCellWidth = cellPosition[2] * (cells[cellIndex].subCompPosition[2].toFloatOrNull() ?: 0.0f) / 100f
                    subCellLeft = cellPosition[0] + cellPosition[2] * (cells[cellIndex].subCompPosition[0].toFloatOrNull() ?: 0.0f)/100f
                }
                else if (gridAttribute.groupLayout == DGridDef.GroupLayout.VERTICAL) {
                    // In vertical groups, all four values scale into the header's box.
                    subCellTop = cellPosition[1] + cellPosition[3] * (cells[cellIndex].subCompPosition[1].toFloatOrNull() ?: 0.0f)/100f
                    subCellHeight = cellPosition[3] * (cells[cellIndex].subCompPosition[3].toFloatOrNull() ?: 0.0f) / 100f
                    subCellWidth = cellPosition[2] * (cells[cellIndex].subCompPosition[2].toFloatOrNull() ?: 0.0f) / 100f
                    subCellLeft = cellPosition[0] + cellPosition[2] * (cells[cellIndex].subCompPosition[0].toFloatOrNull() ?: 0.0f)/100f
                }
                else {
                    continue
                }

                DGridUtil.setPosAttr(cells[cellIndex].subCompAttr, subCellLeft, subCellTop, subCellWidth, subCellHeight, cellType)
            }
        }

    }

    /**
     * @param rowView - 기존 rowView
     * @param newRowAttr - 변경해야 하는 RowAttribute (기존 rowAttr 아님)
     *
     */
    fun changeRowView(rowView: NormalRowLayout, newRowAttr: RowAttribute) {

        DLog.d(this, "changeRowView() ${rowView.rowType} -> ${newRowAttr.rowType}")
        // When no cell info exists for the new row type, the row view is left unchanged.
        mapRowCellInfo?.let { rowInfo ->
            rowInfo[newRowAttr.rowType]?.let { cellInfo ->
                rowView.changeRowAttribute(newRowAttr, cellInfo)
            }
        }
    }

    fun clearAndReloadData() {

        // Reset       : 현재 선택한 row 위치, TableView에 노출되고 있는 rowView 리셋,
        //               RowViewPool 삭제, Manager RecyclerView 리셋
        // setRowType  : 모든 rowView에 새로운 RowType을 지정하고 Rebind
        // reloadData  : 강제 리로드

        nSelectedRowIndex = -1

        mapFixedRowView?.apply {
            clear()
        }

        makeGridDirty()

        // Recycle Pool 초기화
        vTableView?.recycledViewPool?.clear()
        // Active holders are marked non-recyclable, so they are not handed back to the pool just
        // cleared.
        activeTableRowMap.forEach {
            it.value.setIsRecyclable(false)
        }



        // Row type 재설정 및 bind 불허
        nRowTypeBase += nRowTypeIncrement
        // The base wraps back to nRowTypeIncrement rather than 0. For example, with increment 1000
        // and max 5000, 5000 becomes 6000, which then wraps to 1000.
        if (nRowTypeBase > nMaxRowTypeBase) {
            nRowTypeBase = nRowTypeIncrement
        }
        activeTableRowMap.clear()
        // The full reload comes last, after the selection, fixed rows, pool and row type base have
        // all been reset.
        vTableView?.adapter?.notifyDataSetChanged()

    }

    /**
     * Full reset. Unlike the other clear methods, this also drops header and row cell info and
     * redraws the component.
     */
    fun clearGridD() {
        DLog.d(this, "clearGridD()")
        // 테이블 뷰 스크롤 강제 종료
        vTableView?.stopScroll()

        // 선택된 인덱스 초기화
        nSelectedRowIndex = -1
        // 전체 데이터 초기화
        arrGridData?.clear()
        mapRowBgColor?.clear()
        mapRowBorderColor?.clear()
        mapCellTextAttribute?.clear()
        mapRowHeight?.clear()

        // TH 데이터 처리큐 초기화
        realDataQueue?.removeAll()
        realDataKvQueue?.removeAll()

        // value 저장 전역변수 초기화
        vGridHeader?.clearCellRuntimeData()

        clearGridRefreshingIndicatorD()

        // 마지막 정렬된 헤더 컬럼 위치
        nLastSortedHeaderColumn = -1

        // 헤더 셀정보 초기화
        vGridHeader?.arrHeaderCellInfo?.clear()

        // 그리드 셀정보 초기화
        mapRowCellInfo?.clear()

        // 데이터 없음 숨기기
        vNoDataMsgLayout?.visibility = View.GONE

        // 어댑터 재설정
        vTableView?.apply {
            // Detaching and reattaching the same adapter drops the existing row views, so rows are
            // rebuilt with the cleared cell info.
            val adapter = this.adapter
            this.adapter = null
            this.adapter = adapter
        }

        // 그래프 관련 초기화
        DGraphDataManager.clearData()

        // 그리드 재그리기
        drawComponent(true)
        // The component is redrawn before data reloads, so reloaded rows use the new layout.
        clearAndReloadData()
    }

    /**
     * 그리드 데이터를 초기화하고 다시 로드합니다.
     */
    fun clearGridDataD() {
        // Clears data and reloads, but keeps cell info and layout. Swipe state is reset first so
        // no row stays swiped open.
        DLog.d(this, "clearGridDataD()")

        // 스와이프 상태 초기화
        itemTouchHelperCallback?.resetState()

        // 테이블 뷰 스크롤 중지
        vTableView?.stopScroll()

        // 선택된 인덱스 초기화
        nSelectedRowIndex = -1
        // 전체 데이터 초기화
        arrGridData?.clear()
        mapRowBgColor?.clear()
        mapRowBorderColor?.clear()
        mapCellTextAttribute?.clear()
        mapRowHeight?.clear()

        // TH 데이터 처리큐 초기화
        realDataQueue?.removeAll()
        realDataKvQueue?.removeAll()

        // value 저장 전역변수 초기화
        vGridHeader?.clearCellRuntimeData()

        // 그래프 관련 초기화
        DGraphDataManager.clearData()

        clearGridRefreshingIndicatorD()

        reloadData()
    }

    /**
     * 그리드 데이터 초기화 (화면 새로고침 없음)
     */
    fun clearGridDataWithoutReloadD() {
        // Clears only row data, styles and pending real-time queues. Header runtime data, graph
        // data and the refresh indicator are left as they are.
        DLog.d(this, "clearGridDataWithoutReloadD()")

        vTableView?.stopScroll()
        nSelectedRowIndex = -1
        arrGridData?.clear()
        mapRowBgColor?.clear()
        mapRowBorderColor?.clear()
        mapCellTextAttribute?.clear()
        mapRowHeight?.clear()

        realDataQueue?.removeAll()
        realDataKvQueue?.removeAll()
    }

    fun clearGridRefreshingIndicatorD() {
        DLog.d(this, "clearGridRefreshingIndicatorD()")
        // 데이터 갱신 인디케이터 제거
        if (vSwipeRefreshLayout?.isRefreshing == true) {
            vSwipeRefreshLayout?.isRefreshing = false
        }
    }

    /**
     * 두 개의 RowData 객체를 비교합니다.
     *
     * @param arrCompareOption 정렬 옵션을 담은 SortOption 리스트.
     * @param nOptionIndex 현재 정렬 옵션 인덱스.
     * @param rowData1 비교할 첫 번째 RowData.
     * @param rowData2 비교할 두 번째 RowData.
     * @return 정렬 기준에 따른 비교 결과. 1: rowData1이 rowData2보다 큼, -1: rowData1이 rowData2보다 작음, 0: 같음.
     *
     * 마지막에는 원래 인덱스를 기준으로 비교합니다.
     */
    fun compareRowData(arrCompareOption: ArrayList<DGridDef.SortOption>, nOptionIndex: Int, rowData1: RowData, rowData2: RowData): Int {
        // Once every option has tied, rows keep their original nIndex order, so equal rows never
        // swap.
        if (nOptionIndex >= arrCompareOption.size) {
            // 끝까지 비교했는데 같은 값이 없음
            return if (rowData1.nIndex > rowData2.nIndex) 1 else -1 // 원래 순서대로
        }

        val nCol = arrCompareOption[nOptionIndex].nCol
        val sortState = arrCompareOption[nOptionIndex].sortState
        val sortType = arrCompareOption[nOptionIndex].sortType
        val nDataOffset = arrCompareOption[nOptionIndex].nDataOffset

        // NORMAL means unsorted, so this option restores original order instead of looking at
        // values.
        if (sortState == DGridDef.SortState.NORMAL) {
            return if (rowData1.nIndex > rowData2.nIndex) 1 else -1 // 원래 순서대로
        }

        if (rowData1.rowType == rowData2.rowType) { // 같은 타입의 행들이므로 비교
            val cellInfo = getCellDataOffsetAndSize(nCol, rowData1.rowType)
            val c_DataCount = cellInfo.second
            var dataOffset = cellInfo.first

            // A multi-value cell adds nDataOffset to its first index only when the offset lies
            // inside the cell; otherwise the first value is compared. Example: offset 10, count 3,
            // nDataOffset 2 gives index 12; nDataOffset 3 stays at 10.
            if (c_DataCount > 1 && nDataOffset < c_DataCount) {
                dataOffset += nDataOffset
            }

            // If either row lacks the value, rowData1 is reported as greater and later sort
            // options are not consulted.
            if (rowData1.arrData.size <= dataOffset || rowData2.arrData.size <= dataOffset) return 1

            val s1 = rowData1.arrData[dataOffset]
            val s2 = rowData2.arrData[dataOffset]

            var f1 = s1.toDoubleOrNull()
            var f2 = s2.toDoubleOrNull()

            // Both values must parse as numbers to compare numerically. With ABSOLUTE, magnitudes
            // are compared, so -5 sorts above 3 ascending.
            if (f1 != null && f2 != null) { // 숫자는 숫자대로 별도 처리
                if (sortType == DGridDef.SortType.ABSOLUTE) {
                    f1 = kotlin.math.abs(f1)
                    f2 = kotlin.math.abs(f2)
                }
                if (f1 != f2) {
                    return if (sortState == DGridDef.SortState.ASC) {
                        if (f1 > f2) 1 else -1
                    } else if (sortState == DGridDef.SortState.DSC) {
                        if (f1 > f2) -1 else 1
                    } else {
                        1 // 디폴트
                    }
                }
            } else { // 문자열 비교
                // Empty values sort after non-empty ones in both ASC and DSC. Two empties return 0
                // without trying the next option.
                if (s1.isEmpty() && s2.isNotEmpty()) return 1
                if (s2.isEmpty() && s1.isNotEmpty()) return -1
                if (s1.isEmpty() && s2.isEmpty()) return 0

                // A number against text always puts the number first, whatever the direction.
                if (f1 != null) return -1
                if (f2 != null) return 1

                if (s1 != s2) {
                    return if (sortState == DGridDef.SortState.ASC) {
                        s1.compareTo(s2, ignoreCase = true)
                    } else if (sortState == DGridDef.SortState.DSC) {
                        s2.compareTo(s1, ignoreCase = true)
                    } else {
                        1
                    }
                }
            }
            // 컬럼값이 같으면 다음 컬럼으로
            return compareRowData(arrCompareOption, nOptionIndex + 1, rowData1, rowData2)
        } else { // 타입이 같지 않음
            // 행 타입별 설정 순서대로 반환
            var rowIndex1 = 0
            var rowIndex2 = 0
            val rowAttrCount = gridAttribute.rowAttrList.size
            // Rows of different types are ordered by where their type appears in rowAttrList. A
            // type not found keeps index 0.
            for (idx in 0 until rowAttrCount) {
                if (gridAttribute.rowAttrList[idx].rowType == rowData1.rowType) {
                    rowIndex1 = idx
                } else if (gridAttribute.rowAttrList[idx].rowType == rowData2.rowType) {
                    rowIndex2 = idx
                }
            }
            return if (rowIndex1 > rowIndex2) 1 else if (rowIndex1 < rowIndex2) -1 else 0
        }
    }

    fun createFixedRowViews() {
        mapFixedRowView = HashMap()
    }

    /**
     * 헤더 영역 생성
     */
    fun createHeaderView() {
        if (gridAttribute.usingHeader) {

            // 컬럼 영역 사이즈 조절
            val nHeaderHeightPix =
                gridAttribute.headerAttr?.rowHeight?.let { DGridUtil.toNativePx(it, nGridHeight) } ?: 0
            vGridHeader?.layoutView(nHeaderHeightPix, nFixedWidth, nScrollWidth)

            // 플로터 뷰 사이즈 조절
            // 고정값 영역의 시작 Top(데이터영역 시작 Top)을 지정한다.
            (vFixedRowLayout?.layoutParams as? FrameLayout.LayoutParams)?.apply {
                topMargin = nHeaderHeightPix
            }
            // 스와이프 리프레시 영역 시작 Top(데이터영역 + 고정로우영역 시작 Top)을 지정한다.
            (vSwipeRefreshLayout?.layoutParams as? FrameLayout.LayoutParams)?.apply {
                // The swipe area starts below both the header and the fixed rows. The fixed row
                // height is read as measured now, which is 0 before layout.
                topMargin = nHeaderHeightPix + (vFixedRowLayout?.height ?: 0)
            }
            setupGroupIconImage()
            vGridHeader?.requestLayout()
        }
    }

    /**
     * 행 뷰 생성
     *
     * @param rowAttr 행 속성
     * @return 행 레이아웃
     */
    fun createRowView(rowAttr: RowAttribute): NormalRowLayout {
        val nRowHeightByPix = DGridUtil.toNativePx(rowAttr.rowHeight, getGridHeightExceptHeader())

        val rowLayout = NormalRowLayout(
            context,
            gridAttribute,
            rowAttr,
            nFixedWidth,
            nScrollWidth,
            attrs().viewIdD
        )

        rowLayout.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, nRowHeightByPix)

        // 로우 타입별 셀 정보
        rowLayout.arrRowCellInfo = mapRowCellInfo?.get(rowAttr.rowType)

        // 터치 리스너
        rowLayout.setOnTouchListener(mRowTouchListener)

        // 컴포넌트 사이즈 정보
        rowLayout.getGridSize = {
            Size(
                nGridWidth,
                nGridHeight
            )
        }

        // The TR status is set before the cell value is written for the last clicked row.
        rowLayout.onBtnClicked = DGridRowClickHandler(rowLayout, Ref.BooleanRef(), this)

        // 토글 초기화
        rowLayout.onToggleClicked = { vToggle ->
            handleToggleClicked(vToggle)
        }

        // 스위치 초기화
        rowLayout.onSwitchClicked = { vSwitch ->
            handleSwitchClicked(vSwitch)
        }

        // 그리드 인풋 텍스트 변경 이벤트
        rowLayout.onTextChanged = { vInput ->
            handleTextChanged(vInput!!)
        }

        // 그리드 포커스 관련 이벤트 설정
        rowLayout.onFocusChanged = { vInput, hasFocus ->
            handleFocusChanged(vInput!!, hasFocus)
        }

        // 체크박스 기본 클릭 처리
        rowLayout.onCheckClicked = { v: View ->
            if (v is DCheckBox) {
                handleCheckClicked(v)
            } else if (v is DRadioBox) {
                handleRadioBoxClicked(v)
            }
        }

        if (gridAttribute.usingHeader) {
            // scroll x
            val nSpecialListScrollX = vGridHeader?.vArrowHeader?.scrollX ?: 0
            // New rows take the header's current horizontal scroll, so their columns line up with
            // the header.
            if (nSpecialListScrollX > 0) {
                rowLayout.layoutScr.scrollTo(nSpecialListScrollX, 0)
            }
        }
        rowLayout.createRowSubView()
        return rowLayout
    }

    fun drawComponent(isRemakeStyle: Boolean) {
        vBaseLayout.run {
            radius = Util.convertDValueXVRToPx(this@DGrid.context, attrs().borderRadius).toFloat()
            cardElevation = 0f
            setCardBackgroundColor(Color.TRANSPARENT)
        }

        initGridInfo(isRemakeStyle)

        initRealtimeInfo()

        initLayoutAddView()

        initTableView()

        initDefault()

        vGridHeader?.tagId = attrs().tagId ?: ""
        vGridHeader?.viewId = this.attrs().viewIdD

        // Header, fixed rows and scroll gradients are built only when both grid sizes are
        // positive. Otherwise the table view is hidden.
        if (nGridWidth > 0 && nGridHeight > 0) {
            calculateGridPositions()
            createHeaderView()
            createFixedRowViews()
            updateScrollGradients()
        } else
            vTableView?.visibility = GONE

        // On a style rebuild the data is sorted again. The last sorted column is used if it is
        // still a valid header index. Otherwise the headers are scanned from the right for the
        // first one whose sortState is not NORMAL.
        if (isRemakeStyle) {
            arrGridData?.let {
                if (it.size > 0 && vGridHeader != null) {
                    vGridHeader?.arrHeaderCellInfo?.let { arrHeaderCellInfo ->
                        val nProcessingTargetIndex = if ((nLastSortedHeaderColumn >= 0) && (nLastSortedHeaderColumn < arrHeaderCellInfo.size))
                            nLastSortedHeaderColumn
                        else {
                            var nIndex = arrHeaderCellInfo.size - 1
                            while (nIndex > -1) {
                                if (arrHeaderCellInfo[nIndex].sortState != DGridDef.SortState.NORMAL)
                                    break
                                nIndex--
                            }
                            // Ends at -1 when every header is NORMAL, which skips sorting.
                            nIndex
                        }
                        // 정렬된 컬럼이 없으면 소팅하지 않는다.
                        if (nProcessingTargetIndex > -1)
                            sortColumn(
                                nProcessingTargetIndex,
                                arrHeaderCellInfo[nProcessingTargetIndex],
                                false
                            )
                    }
                }
            }
        }
    }

    override fun drawComponentD() {
        super.drawComponentD()

        // The adapter is updated for the current editType before the grid is redrawn as a full
        // style rebuild.
        vTableView?.let {
            updateTableAdapter(it, attrs().editType)
        }
        drawComponent(true)
    }

    fun endEditingD() {
        DLog.d(this, "endEditing()")
        // Realtime updates are restarted as soon as editing ends.
        startOrStopRealDataTimer(RealDataTimer.REALTIME_START)
        setAttrUsingEditGridD(false)
        // Ending the table edit is posted to the view's message queue, so it runs after this call
        // returns.
        post {
            vTableView?.endEditing()
        }
    }

    /**
     * 그리드 RowData 배열 변경시 추가된 데이터들 처리를 위한 작업
     * @param work 배열 작업 람다 함수
     */
    fun executeReorderingWork(
        work: (ArrayList<RowData>) -> Unit
    ) {
        // 재정렬 전 속성 목록에서 해당 row 의 값을 찾아 새 위치 기준으로 맵에 다시 넣는다.
        fun <T> addMap(list: ArrayList<Pair<Int, T>>, data: RowData, map: HashMap<Int, T>) {
            // Looks up the attribute saved under the row's stable nIndex and stores it under the
            // row's new position, so per-row attributes follow the row rather than stay at the old
            // slot.
            list.firstOrNull { it.first == data.nIndex }?.let { map[data.nCurrentIndex] = it.second }
        }

        arrGridData?.let { arrData ->
            if (arrData.size > 0) {
                // The selection is held as a position, so it is turned into the row's nIndex
                // before reordering. It becomes -1 when nothing is selected or the position is
                // past the end.
                val nSelectedRowIdx = if (nSelectedRowIndex == -1 || nSelectedRowIndex >= arrData.size) -1 else arrData[nSelectedRowIndex].nIndex
                val arrTempRowBgColor = mapRowBgColor.makeAttributeArray()
                val arrTempBorderColor = mapRowBorderColor.makeAttributeArray()
                val arrTempCellTextAttrs = mapCellTextAttribute.makeAttributeArray()
                val arrTempHeight = mapRowHeight.makeAttributeArray()

                // Editing rows are also turned from positions into nIndex values. Positions with
                // no row behind them are dropped by getOrNull and filterNotNull.
                val arrEditingNdx = arrEditingRow?.run {
                        map { arrData.getOrNull(it)?.nIndex }?.filterNotNull()
                    }

                // The list is refilled further down with the rows' new positions.
                arrEditingRow?.clear()

                val arrReRangeData = arrayListOf<RowData>()
                val arrFixedRowData = arrayListOf<Pair<Int, RowData>>()
                val arrGlueAboveRowData = arrayListOf<Pair<Int, RowData>>()
                val arrGlueBelowRowData = arrayListOf<Pair<Int, RowData>>()


                // A negative fixedRowCnt counts as zero.
                val fixedRowCount = if (gridAttribute.fixedRowCnt < 0) 0 else gridAttribute.fixedRowCnt
                // The first fixedRowCount rows are pinned by position whatever their sortAction
                // is. Other rows are pinned only when marked FIXED, GLUE_ABOVE or GLUE_BELOW.
                // Glued rows are keyed by the nIndex of their neighbour, not by position, because
                // positions change during work.
                arrData.forEachIndexed { index, rowData ->
                    if (fixedRowCount > 0 && index < fixedRowCount) {
                        arrFixedRowData.add(Pair(index, rowData))
                        arrReRangeData.add(rowData)
                    } else when (rowData.sortAction) {
                        DGridDef.RowSortAction.FIXED -> {
                            arrFixedRowData.add(Pair(index, rowData))
                            arrReRangeData.add(rowData)
                        }
                        DGridDef.RowSortAction.GLUE_ABOVE -> {
                            arrGlueAboveRowData.add(Pair(arrData[index - 1].nIndex, rowData))
                            arrReRangeData.add(rowData)
                        }
                        DGridDef.RowSortAction.GLUE_BELOW -> {
                            arrGlueBelowRowData.add(Pair(arrData[index + 1].nIndex, rowData))
                            arrReRangeData.add(rowData)
                        }
                        else -> {

                        }
                    }
                }

                // Pinned and glued rows are taken out first, so work only reorders the free rows.
                arrData.removeAll(arrReRangeData)
                work(arrData)

                // Each GLUE_ABOVE row goes back directly after the row that was above it. If that
                // row is not in arrData at this point, the glued row is not re-added.
                arrGlueAboveRowData.forEach { pair ->
                    val nGlueIdx = pair.first
                    arrData.size.let { nSize ->
                        for (index in 0 until nSize) {
                            if (arrData[index].nIndex == nGlueIdx) {
                                arrData.add(index + 1, pair.second)
                                break
                            }
                        }
                    }
                }
                // Each GLUE_BELOW row goes back directly before the row that was below it. This
                // runs after the GLUE_ABOVE pass.
                arrGlueBelowRowData.forEach { pair ->
                    val nGlueIdx = pair.first
                    arrData.size.let { nSize ->
                        for (index in 0 until nSize) {
                            if (arrData[index].nIndex == nGlueIdx) {
                                arrData.add(index, pair.second)
                                break
                            }
                        }
                    }
                }

                // Fixed rows are put back in ascending order of their original position. An
                // earlier insert then never shifts a later target: fixed rows at 0 and 2 are
                // inserted at 0, then at 2, and both land where they were.
                arrFixedRowData.sortWith { pair1, pair2 -> pair1.first.compareTo(pair2.first) }
                arrFixedRowData.forEach { pair ->
                    arrData.size.let { nSize ->
                        for (index in 0 until nSize) {
                            if (index == pair.first) {
                                arrData.add(index, pair.second)
                                break
                            }
                        }
                    }
                }

                // Positions are renumbered from 0. The selection, the row attribute maps and the
                // editing rows are then remapped from nIndex to the new positions.
                arrData.forEachIndexed { index, rowData ->
                    rowData.nCurrentIndex = index
                    if (rowData.nIndex == nSelectedRowIdx)
                        nSelectedRowIndex = rowData.nCurrentIndex

                    addMap(arrTempRowBgColor, rowData, mapRowBgColor)
                    addMap(arrTempBorderColor, rowData, mapRowBorderColor)
                    addMap(arrTempCellTextAttrs, rowData, mapCellTextAttribute)
                    addMap(arrTempHeight, rowData, mapRowHeight)

                    arrEditingNdx?.let { arrIdx ->
                        if (arrIdx.contains(rowData.nIndex))
                            arrEditingRow?.add(rowData.nCurrentIndex)
                    }
                }
            }
        }
    }

    fun getAttrAutoClearGridD(): Boolean {
        return gridAttribute.autoClearGrid
    }

    fun getAttrAutoClearGridDataD(): Boolean {
        return gridAttribute.autoClearGridData
    }

    fun getAttrDividerColorD(): String {
        DLog.d(this@DGrid, "getAttrUsingRowDividerD() ${gridAttribute.dividerColor?.strColor}")
        return gridAttribute.dividerColor?.strColor ?: ""
    }

    fun getAttrDividerMarginD(): String {
        // A missing margin is returned as an empty string, not null.
        val strDividerMargin = gridAttribute.dividerMargin?.orgString ?: ""
        DLog.d(this@DGrid, "getAttrDividerMarginD() $strDividerMargin")
        return strDividerMargin
    }

    fun getAttrDividerWidthD(): String {
        return (gridAttribute.dividerWidth?.orgString ?: "").apply {
            DLog.d(
                this@DGrid,
                "getAttrDividerWidthD() $this"
            )
        }
    }

    fun getAttrDragButtonHeightD(): String = gridAttribute.dragButtonHeight.orgString.apply {
        DLog.d(
            this@DGrid,
            "getAttrDragButtonHeightD() - $this"
        )
    }

    /**
     * The image may be null; the log prints "null" in that case.
     */
    fun getAttrDragButtonImageD(): String? = gridAttribute.dragButtonImage?.strImage.apply {
        DLog.d(
            this@DGrid,
            "getAttrDragButtonImageD() - ${this ?: "null"}"
        )
    }

    fun getAttrDragButtonMarginD(): String = (gridAttribute.dragButtonMargin?.orgString ?: "").apply {
        DLog.d(
            this@DGrid,
            "getAttrDragButtonMarginD() - $this"
        )
    }

    fun getAttrDragButtonWidthD(): String = gridAttribute.dragButtonWidth.orgString.apply {
        DLog.d(
            this@DGrid,
            "getAttrDragButtonWidthD() - $this"
        )
    }

    fun getAttrEditTypeD(): String {
        return attrs().editType.type
    }

    fun getAttrFixedRowCountD(): Int {
        DLog.d(this@DGrid, "getAttrFixedRowCountD() ${gridAttribute.fixedRowCnt}")
        return gridAttribute.fixedRowCnt
    }

    fun getAttrGridFixedColWidthD(): String {
        return (gridAttribute.fixedColWidth?.orgString ?: "").apply {
            DLog.d(
                this@DGrid,
                "getAttrGridFixedColWidthD() $this"
            )
        }
    }

    fun getAttrGridTotalColWidthD(): String {
        return (gridAttribute.totalColWidth?.orgString ?: "").apply {
            DLog.d(
                this@DGrid,
                "getAttrGridTotalColWidthD() $this"
            )
        }
    }

    fun getAttrGroupIdListD() = gridAttribute.groupIdList.apply {
        DLog.d(
            this@DGrid,
            "getAttrGroupIdListD() - $this"
        )
    }

    fun getAttrGroupLayoutD(): String = gridAttribute.groupLayout.type.apply {
        DLog.d(
            this@DGrid,
            "getAttrGroupLayout() - $this"
        )
    }

    fun getAttrGroupWidthListD() = gridAttribute.groupWidthList.apply {
        DLog.d(
            this@DGrid,
            "getAttrGroupWidthListD() $this"
        )
    }

    fun getAttrHeaderArrowHeightD(): String {
        return gridAttribute.headerArrowHeight.orgString.apply {
            DLog.d(
                this@DGrid,
                "getAttrHeaderArrowHeightD() $this"
            )
        }
    }

    fun getAttrHeaderArrowMarginD(): String {
        return (gridAttribute.headerArrowMargin?.orgString ?: "").apply {
            DLog.d(
                this@DGrid,
                "getAttrHeaderArrowMarginD() $this"
            )
        }
    }

    fun getAttrHeaderArrowWidthD(): String {
        return gridAttribute.headerArrowWidth.orgString.apply {
            DLog.d(
                this@DGrid,
                "getAttrHeaderArrowWidthD() $this"
            )
        }
    }

    fun getAttrLeftHeaderArrowImageD(): String {
        return (gridAttribute.leftHeaderArrow?.strImage ?: "").apply {
            DLog.d(
                this@DGrid,
                "getAttrLeftHeaderArrowImageD() $this"
            )
        }
    }

    fun getAttrMaxCheckCountD(): Int {
        return gridAttribute.maxCheckCount.apply {
            DLog.d(
                this@DGrid,
                "getAttrMaxCheckCountD() $this"
            )
        }
    }

    fun getAttrMaxRowCountD(): Int {
        DLog.d(this@DGrid, "getAttrMaxRowCountD() ${gridAttribute.maxRowCnt}")
        return gridAttribute.maxRowCnt
    }

    fun getAttrNoDataImageD(): String {
        return (gridAttribute.noDataImage?.strImage ?: "").apply {
            DLog.d(
                this@DGrid,
                "getAttrNoDataImageD() $this"
            )
        }
    }

    fun getAttrNoDataImageSizeD(): Array<String>? {
        return gridAttribute.noDataImageSize.apply {
            DLog.d(
                this@DGrid,
                "getAttrUsingNoDataImageD() $this"
            )
        }
    }

    fun getAttrNoDataMsgMarginListD(): Array<String>? {
        return gridAttribute.noDataMsgMarginList.apply {
            DLog.d(
                this@DGrid,
                "getAttrNoDataMsgMarginListD() $this"
            )
        }
    }

    fun getAttrNoDataMsgSizeColor1D(): Array<String>? {
        return gridAttribute.noDataMsgSizeColor1.apply {
            DLog.d(
                this@DGrid,
                "getAttrNoDataMsgSizeColor1D() $this"
            )
        }
    }

    fun getAttrNoDataMsgSizeColor2D(): Array<String>? {
        return gridAttribute.noDataMsgSizeColor2.apply {
            DLog.d(
                this@DGrid,
                "getAttrNoDataMsgSizeColor2D() $this"
            )
        }
    }

    fun getAttrNoDataMsgText1D(): String {
        return (gridAttribute.noDataMsgText1 ?: "").apply {
            DLog.d(
                this@DGrid,
                "getAttrNoDataMsgText1D() $this"
            )
        }
    }

    fun getAttrNoDataMsgText2D(): String {
        return (gridAttribute.noDataMsgText2 ?: "").apply {
            DLog.d(
                this@DGrid,
                "getAttrNoDataMsgText2D() $this"
            )
        }
    }

    /**
     * Both the outer and the inner arrays are new copies, so a caller that changes the result does
     * not change the stored attribute. Returns null when no GIDC list is set.
     */
    fun getAttrRealtimeGidcInfoListD(): Array<Array<String>>? {
        return gridAttribute.realtimeAttr.gidcInfoList?.let { arrGidc ->
            Array(arrGidc.size) { index ->
                Array(arrGidc[index].size) { nSubIndex -> arrGidc[index][nSubIndex] }
            }
        }.apply {
            DLog.d(
                this@DGrid,
                "getAttrRealtimeGidcInfoListD() - $this"
            )
        }
    }

    fun getAttrRightHeaderArrowImageD(): String {
        return (gridAttribute.rightHeaderArrow?.strImage ?: "").apply {
            DLog.d(
                this@DGrid,
                "getAttrRightHeaderArrowImageD() $this"
            )
        }
    }

    /**
     * Uses the rowType of the first row attribute. Returns null when there are no row attributes.
     */
    fun getAttrRowBgColorConditionListD(): Array<Array<String>>? {
        return gridAttribute.rowAttrList.firstOrNull()?.let {
            // This return leaves the function itself, not just the let block.
            return getAttrRowBgColorConditionListD(it.rowType)
        }
    }

    /**
     * Returns null when the row type is unknown or has no condition list. A condition with no
     * arrOriginal becomes an empty array.
     */
    fun getAttrRowBgColorConditionListD(_strRowType: String): Array<Array<String>>? {
        return gridAttribute.rowAttr(_strRowType)?.bgColorConditionList?.let { arrCond ->
            Array(arrCond.size) { index ->
                arrCond[index].arrOriginal ?: emptyArray()
            }
        }.apply {
            DLog.d(
                this@DGrid,
                "getAttrRowBgColorConditionListD() $this"
            )
        }
    }

    fun getAttrRowOverlayImageD(): String? {
        return attrs().rowOverlayImage?.strImage
    }

    fun getAttrRowOverlayImageHeightD(): String? {
        return attrs().rowOverlayImageHeight?.orgString
    }

    fun getAttrRowOverlayImageWidthD(): String? {
        return attrs().rowOverlayImageWidth?.orgString
    }

    fun getAttrRowTouchEffectColorD(): String? {
        DLog.d(this, "getAttrRowTouchEffectColorD() " + gridAttribute.rowTouchEffectColor?.strColor)
        return gridAttribute.rowTouchEffectColor?.strColor
    }

    fun getAttrRowTouchEffectD(): String? {
        DLog.d(this, "getAttrRowTouchEffectD() " + gridAttribute.rowTouchEffect.type)
        return gridAttribute.rowTouchEffect.type
    }

    /**
     * Only the type of scrollBarColor is returned, while the log line prints the whole object.
     */
    fun getAttrScrollBarColorD(): String? {
        DLog.d(this, "scrollBarColor() " + gridAttribute.scrollBarColor)
        return gridAttribute.scrollBarColor.type
    }

    /**
     * This reads the same rowTouchEffectColor field as getAttrRowTouchEffectColorD, so both
     * methods return one value.
     */
    fun getAttrSelectedRowEffectColorD(): String? {
        DLog.d(this, "getAttrSelectedRowEffectColorD() " + gridAttribute.rowTouchEffect.type)
        return gridAttribute.rowTouchEffectColor?.strColor
    }

    /**
     * This reads the same rowTouchEffect type as getAttrRowTouchEffectD, so both methods return
     * one value.
     */
    fun getAttrSelectedRowEffectD(): String? {
        DLog.d(this, "getAttrSelectedRowEffectD() " + gridAttribute.rowTouchEffect.type)
        return gridAttribute.rowTouchEffect.type
    }

    fun getAttrSwipeButtonColorD(): String? {
        return attrs().swipeButtonColor?.strColor
    }

    fun getAttrSwipeButtonImageD(): String? {
        return attrs().swipeButtonImage?.strImage
    }

    fun getAttrSwipeButtonImageHeightD(): String? {
        return attrs().swipeButtonImageHeight?.orgString
    }

    fun getAttrSwipeButtonImageWidthD(): String? {
        return attrs().swipeButtonImageWidth?.orgString
    }

    fun getAttrSwipeButton2ColorD(): String? {
        return attrs().swipeButton2Color?.strColor
    }

    fun getAttrSwipeButton2ImageD(): String? {
        return attrs().swipeButton2Image?.strImage
    }

    fun getAttrSwipeButton2ImageHeightD(): String? {
        return attrs().swipeButton2ImageHeight?.orgString
    }

    fun getAttrSwipeButton2ImageWidthD(): String? {
        return attrs().swipeButton2ImageWidth?.orgString
    }

    fun getAttrUsingDetailEventD(): Boolean {
        DLog.d(this, "getAttrUsingDetailEventD() " + gridAttribute.usingDetailEvent)
        return gridAttribute.usingDetailEvent
    }

    fun getAttrUsingEditGridD(): Boolean {
        DLog.d(this, "getAttrUsingEditGrid() - " + gridAttribute.usingEditGrid)
        return gridAttribute.usingEditGrid
    }

    fun getAttrUsingFocusRightD(): Boolean {
        DLog.d(this, "getAttrUseFocusRight() " + gridAttribute.usingFocusRight)
        return gridAttribute.usingFocusRight
    }

    fun getAttrUsingGroupD(): Boolean {
        DLog.d(this, "getAttrUsingGroup() - " + gridAttribute.usingGroup)
        return gridAttribute.usingGroup
    }

    fun getAttrUsingHeaderD(): Boolean {
        DLog.d(this, "getAttrUsingHeader() " + gridAttribute.usingHeader)
        return gridAttribute.usingHeader
    }

    fun getAttrUsingHeaderDataD(): Boolean {
        DLog.d(this, "getAttrUsingHeaderData() " + gridAttribute.usingHeaderData)
        return gridAttribute.usingHeaderData
    }

    fun getAttrUsingHorizontalScrollD(): Boolean {
        DLog.d(this, "getAttrUsingHorizontalScroll() " + gridAttribute.usingHorizontalScroll)
        return gridAttribute.usingHorizontalScroll
    }

    fun getAttrUsingNoDataImageD(): Boolean {
        val bUseNoDataImage: Boolean = gridAttribute.usingNoDataImage
        DLog.d(this, "getAttrUsingNoDataImageD() $bUseNoDataImage")
        return bUseNoDataImage
    }

    fun getAttrUsingPullToRefreshD(): Boolean {
        DLog.d(this, "getAttrUsePullToRefresh() " + gridAttribute.usingPullToRefresh)
        return gridAttribute.usingPullToRefresh
    }

    fun getAttrUsingRowDividerD(): Boolean {
        DLog.d(this, "getAttrUseRowDividerD() " + gridAttribute.usingRowDivider)
        return gridAttribute.usingRowDivider
    }

    fun getAttrUsingSrollResetByDataRefreshD(): Boolean {
        DLog.d(this, "getAttrUsingSrollResetByDataRefreshD() " + gridAttribute.usingSrollResetByDataRefresh)
        return gridAttribute.usingSrollResetByDataRefresh
    }

    /**
     * This never returns null. If toJsonObject or the first toString fails, the result is "". If
     * only the re-parse fails, the text already serialised into retval is returned.
     */
    fun getAttributeD(): String {
        var retval: String? = null

        try {
            var jObj: JSONObject = gridAttribute.toJsonObject()
            retval = jObj.toString(0)

            // re-parse to make sure the serialized attribute is valid JSON
            jObj = JSONObject(retval)

        } catch (e: JSONException) {
            DLog.e(this, "exception : " + e.localizedMessage)
        }
        DLog.d(this, "getAttributeD() $retval")
        // A null retval here means serialisation failed before any text was produced.
        retval = retval ?: ""
        return retval
    }

    /**
     * A null arrAutoCheckOnExceptionRow yields an empty array, never null. Row numbers become
     * decimal strings, e.g. [3, 12] gives ["3", "12"].
     */
    fun getAutoCheckOnExceptionRowListD(): Array<String> {
        var retList: Array<String> = arrayOf<String>()
        if (arrAutoCheckOnExceptionRow != null) {
            val exceptionRowList: List<String> = arrAutoCheckOnExceptionRow!!.map { it.toString() }
            retList = exceptionRowList.toTypedArray()
        }
        DLog.d(this, "getAutoCheckOnExceptionRowListD() $retList")
        return retList
    }

    /**
     * The single-argument cell getters all take the row type from the first entry of rowAttrList.
     * With an empty list they return the same default as an unmatched lookup in their row-type
     * overload.
     */
    fun getCellAttrCellType(index: Int): String {
        val rowAttr: RowAttribute? = gridAttribute.rowAttrList.firstOrNull()
        if (rowAttr != null) {
            return getCellAttrCellType(rowAttr!!.rowType, index)
        }
        return ""
    }

    fun getCellAttrCellType(_strRowType: String, index: Int): String {

        val attr: RowAttribute? = gridAttribute.rowAttr(_strRowType)
        var retval: String = ""

        // index must lie in 0 until cellAttrList.size. For a row with 4 cells, index 4 or -1
        // returns "".
        if (attr != null && index in 0 until attr!!.cellAttrList.size) {
            val cellTypeEnum = attr!!.cellAttrList[index].cellType
            retval = cellTypeEnum.type
        }
        DLog.d(this, "getCellAttrCellType() " + index + " " + retval)
        return retval
    }

    fun getCellAttrD(index: Int): String? {
        val rowAttr: RowAttribute? = gridAttribute.rowAttrList.firstOrNull()
        if (rowAttr != null) {
            return getCellAttrD(rowAttr!!.rowType, index)
        }
        return null
    }

    fun getCellAttrD(_strRowType: String, index: Int): String? {

        val attr: RowAttribute? = gridAttribute.rowAttr(_strRowType)
        var retval: String? = null
        if ((attr != null) && (index >= 0) && (index < attr!!.cellAttrList.size)) {
            try {
                val jObj: JSONObject = attr!!.cellAttrList[index].toJsonObject()
                retval = jObj.toString(0)
            } catch (e: JSONException) {
                DLog.e(this, "exception : " + e.localizedMessage)
            }
        }
        return retval
    }

    fun getCellAttrDataSizeD(index: Int): Int {
        val rowAttr: RowAttribute? = gridAttribute.rowAttrList.firstOrNull()
        if (rowAttr != null) {
            return getCellAttrDataSizeD(rowAttr!!.rowType, index)
        }
        return 0
    }

    fun getCellAttrDataSizeD(_strRowType: String, index: Int): Int {
        val attr: RowAttribute? = gridAttribute.rowAttr(_strRowType)
        var retval: Int = 0
        if ((attr != null) && (index in 0 until attr!!.cellAttrList.size)) {
            try {
                retval = attr!!.cellAttrList[index].cellDataSize
            } catch (e: JSONException) {
                DLog.e(this, "exception : " + e.localizedMessage)
            }
        }
        DLog.d(this, "getCellAttrDataSizeD() " + index + " " + retval)
        return retval
    }

    fun getCellAttrHeaderCellIndexD(index: Int): Int {
        val rowAttr: RowAttribute? = gridAttribute.rowAttrList.firstOrNull()
        if (rowAttr != null) {
            return getCellAttrHeaderCellIndexD(rowAttr!!.rowType, index)
        }
        return -1
    }

    fun getCellAttrHeaderCellIndexD(_strRowType: String, index: Int): Int {
        val attr: RowAttribute? = gridAttribute.rowAttr(_strRowType)
        // -1 is returned both for an unknown row type and for an out-of-range index, so callers
        // cannot tell the two cases apart.
        var retval: Int = -1
        if ((attr != null) && (index in 0 until attr!!.cellAttrList.size)) {
            try {
                retval = attr!!.cellAttrList[index].headerCellIndex
            } catch (e: JSONException) {
                DLog.e(this, "exception : " + e.localizedMessage)
            }
        }
        DLog.d(this, "getCellAttrHeaderCellIndexD() " + index + " " + retval)
        return retval
    }

    fun getCellAttrImageConditionListD(index: Int): Array<Array<String>>? {
        val rowAttr: RowAttribute? = gridAttribute.rowAttrList.firstOrNull()
        if (rowAttr != null) {
            return getCellAttrImageConditionListD(rowAttr!!.rowType, index)
        }
        return null
    }

    fun getCellAttrImageConditionListD(_strRowType: String, index: Int): Array<Array<String>>? {
        var retList: Array<Array<String>>? = null
        val attr: RowAttribute? = gridAttribute.rowAttr(_strRowType)
        if ((attr != null) && (index >= 0) && (index < attr!!.cellAttrList.size)) {
            // A null condition list gives null. An empty list gives an empty array.
            val list: ArrayList<ImageCondition>? = attr!!.cellAttrList[index].imageConditionList
            if (list != null) {
                // One entry per condition keeps positions aligned with imageConditionList. A
                // condition whose arrOriginal is null becomes an empty array rather than being
                // dropped, so a 3-item list always yields 3 entries.
                val oarrList = Array<Array<String>>(list.size) { arrayOf<String>() }
                for (i in oarrList.indices) {
                    oarrList[i] = list[i].arrOriginal ?: arrayOf<String>()
                }
                retList = oarrList
            }
        }
        DLog.d(this, "getCellAttrImageConditionListD() " + retList)
        return retList

    }

    fun getCellAttrSubCompAttrD(index: Int): String? {
        val rowAttr: RowAttribute? = gridAttribute.rowAttrList.firstOrNull()
        if (rowAttr != null) {
            return getCellAttrSubCompAttrD(rowAttr!!.rowType, index)
        }
        return null
    }

    fun getCellAttrSubCompAttrD(_strRowType: String, index: Int): String? {
        var retval: String? = null
        val attr: RowAttribute? = gridAttribute.rowAttr(_strRowType)
        if ((attr != null) && (index >= 0) && (index < attr!!.cellAttrList.size)) {
            try {
                val subCompJobj: JSONObject? = attr!!.cellAttrList[index].subCompAttr
                // A cell without subCompAttr returns null, the same result as an unknown row type
                // or a bad index.
                if (subCompJobj != null) {
                    retval = subCompJobj.toString(0)
                }
            } catch (e: JSONException) {
                DLog.e(this, "exception : " + e.localizedMessage)
            }
        }
        DLog.d(this, "getCellAttrSubCompAttrD() " + index + " " + retval)
        return retval
    }

    fun getCellAttrSubCompPositionD(index: Int): Array<String>? {
        val rowAttr: RowAttribute? = gridAttribute.rowAttrList.firstOrNull()
        if (rowAttr != null) {
            return getCellAttrSubCompPositionD(rowAttr!!.rowType, index)
        }
        return null
    }

    fun getCellAttrSubCompPositionD(_strRowType: String, index: Int): Array<String>? {
        var retList: Array<String>? = null
        val attr: RowAttribute? = gridAttribute.rowAttr(_strRowType)
        if ((attr != null) && (index >= 0) && (index < attr!!.cellAttrList.size)) {
            retList = attr!!.cellAttrList[index].subCompPosition
        }
        DLog.d(this, "getCellAttrSubCompPosition() $retList")
        return retList
    }

    fun getCellAttrTextColorConditionListD(index: Int): Array<Array<String>>? {
        val rowAttr: RowAttribute? = gridAttribute.rowAttrList.firstOrNull()
        if (rowAttr != null) {
            return getCellAttrTextColorConditionListD(rowAttr!!.rowType, index)
        }
        return null
    }

    fun getCellAttrTextColorConditionListD(_strRowType: String, index: Int): Array<Array<String>>? {
        var retList: Array<Array<String>>? = null
        val attr: RowAttribute? = gridAttribute.rowAttr(_strRowType)
        if ((attr != null) && (index >= 0) && (index < attr!!.cellAttrList.size)) {
            // A null condition list gives null. An empty list gives an empty array.
            val list: ArrayList<ColorCondition>? =
                attr!!.cellAttrList[index].textColorConditionList

            if (list != null) {
                // Positions stay aligned with textColorConditionList. A null arrOriginal becomes
                // an empty array, so the result length always equals the list size.
                val oarrList = Array<Array<String>>(list.size) { arrayOf<String>() }
                for (i in oarrList.indices) {
                    oarrList[i] = list[i].arrOriginal ?: arrayOf<String>()
                }
                retList = oarrList
            }
        }
        DLog.d(this, "getAttrRowBgColorConditionListD() " + retList)
        return retList

    }

    fun getCellAttrUsingHeaderSortD(index: Int): Boolean {
        val rowAttr: RowAttribute? = gridAttribute.rowAttrList.firstOrNull()
        if (rowAttr != null) {
            return getCellAttrUsingHeaderSortD(rowAttr!!.rowType, index)
        }
        return false
    }

    fun getCellAttrUsingHeaderSortD(_strRowType: String, index: Int): Boolean {
        val attr: RowAttribute? = gridAttribute.rowAttr(_strRowType)
        var retval: Boolean = false
        if ((attr != null) && (index >= 0) && (index < attr!!.cellAttrList.size)) {
            try {
                retval = attr!!.cellAttrList[index].usingHeaderSort
            } catch (e: JSONException) {
                DLog.e(this, "exception : " + e.localizedMessage)
            }
        }
        DLog.d(this, "getCellAttrUsingHeaderSortD() " + index + " " + retval)
        return retval
    }

    fun getCellAttrUsingNetworkDataD(index: Int): Boolean {
        val rowAttr: RowAttribute? = gridAttribute.rowAttrList.firstOrNull()
        if (rowAttr != null) {
            return getCellAttrUsingNetworkDataD(rowAttr!!.rowType, index)
        }
        return false
    }

    fun getCellAttrUsingNetworkDataD(_strRowType: String, index: Int): Boolean {
        val attr: RowAttribute? = gridAttribute.rowAttr(_strRowType)
        var retval: Boolean = false
        if ((attr != null) && (index >= 0) && (index < attr!!.cellAttrList.size)) {
            try {
                retval = attr!!.cellAttrList[index].usingNetworkData
            } catch (e: JSONException) {
                DLog.e(this, "exception : " + e.localizedMessage)
            }
        }
        DLog.d(this, "getCellAttrUsingNetworkDataD() " + index + " " + retval)
        return retval
    }

    fun getCellAttrUsingVisibilityByDataD(index: Int): Boolean {
        val rowAttr: RowAttribute? = gridAttribute.rowAttrList.firstOrNull()
        if (rowAttr != null) {
            return getCellAttrUsingVisibilityByDataD(rowAttr!!.rowType, index)
        }
        return false
    }

    fun getCellAttrUsingVisibilityByDataD(_strRowType: String, index: Int): Boolean {
        val attr: RowAttribute? = gridAttribute.rowAttr(_strRowType)
        var retval: Boolean = false
        if ((attr != null) && (index >= 0) && (index < attr!!.cellAttrList.size)) {
            try {
                retval = attr!!.cellAttrList[index].usingVisibilityByData
            } catch (e: JSONException) {
                DLog.e(this, "exception : " + e.localizedMessage)
            }
        }
        DLog.d(this, "getCellAttrUsingVisibilityByDataD() " + index + " " + retval)
        return retval
    }

    /**
     * This counts cells in the first row attribute only. The overload taking a row type reads that
     * type's own cell list, and unlike this one it logs its result.
     */
    fun getCellCountD(): Int {
        val rowAttr: RowAttribute? = gridAttribute.rowAttrList.firstOrNull()
        if (rowAttr != null) {
            return rowAttr!!.cellAttrList.size
        }
        return 0
    }

    /**
     * An unknown row type counts as 0 cells.
     */
    fun getCellCountD(_strRowType: String): Int {
        val attr: RowAttribute? = gridAttribute.rowAttr(_strRowType)
        var retval: Int = 0
        if (attr != null) {
            retval = attr!!.cellAttrList.size
        }
        DLog.d(this, "getCellCountD() $retval")
        return retval
    }

    // region cell data
    /**
     * grid 에 있는 특정 셀에 데이터를 얻기 위한 함수
     */
    fun getCellDataD(nRow: Int, nCol: Int): Array<String>? {
        arrGridData?.let { arrGridData ->
            if (nRow >= 0 && nRow < arrGridData.size) {
                val _rowData = arrGridData[nRow]
                if (nCol >= 0 && nCol < _rowData.arrData.size) {
                    // Offset and size follow the row's own type, so rows of different types can
                    // store the same column at different positions in arrData.
                    val cellDataOffsetAndSize = getCellDataOffsetAndSize(nCol, _rowData.rowType)
                    var nOffset = cellDataOffsetAndSize.first
                    val nSize = cellDataOffsetAndSize.second
                    // Both bounds are checked, so a row whose arrData is shorter than its cell
                    // layout returns null instead of throwing. An unknown row type yields size 0
                    // and thus an empty array rather than null.
                    if (nOffset < _rowData.arrData.size && nOffset + nSize <= _rowData.arrData.size) {
                        val ret: Array<String> = Array(nSize) { "" }
                        for(idx in 0 until nSize) {
                            ret[idx] = _rowData.arrData[nOffset + idx]
                        }
                        DLog.d(this, "getCellDataD() - nRow:$nRow nCol:$nCol $ret")
                        return ret
                    }
                }
            }
        }
        return null
    }

    /**
     * 특정 셀 데이터값의 위치(offset)과 사이즈를 얻는다.
     */
    fun getCellDataOffsetAndSize(_nCol: Int, _strRowType: String): Pair<Int, Int> {
        mapRowCellInfo?.let { mapRowCellInfo ->
            val cellInfoHashMap = mapRowCellInfo[_strRowType]
            if (cellInfoHashMap != null && _nCol >= 0 && _nCol < cellInfoHashMap.count()) {
                // The offset is the sum of cellDataSize over all earlier columns. For sizes 1, 2
                // and 3, column 2 gets offset 3 and size 3.
                val nCellDataSize = cellInfoHashMap[_nCol].attribute.cellDataSize
                var nCellDataOffset: Int = 0
                for (idx in 0 until _nCol) {
                    nCellDataOffset += cellInfoHashMap[idx].attribute.cellDataSize
                }
                return Pair(nCellDataOffset, nCellDataSize)
            }
        }
        // (0, 0) means no layout was found, whether from a null map, an unknown row type or a
        // column out of range.
        return Pair(0, 0)
    }

    /**
     * 셀에 데이터 사이즈를 얻는다.
     */
    fun getCellDataSize(_nCol: Int, _strRowType: String): Int {
        mapRowCellInfo?.let { mapRowCellInfo ->
            val cellInfoHashMap = mapRowCellInfo[_strRowType]
            if (cellInfoHashMap != null && _nCol >= 0 && _nCol < cellInfoHashMap.count()) {
                return cellInfoHashMap[_nCol].attribute.cellDataSize
            }
        }
        return 0
    }

    // endregion

    /**
     * getCellVisibilityD
     * nRow, nCol 번째 Cell의 visibility를 반환한다.
     */
    fun getCellVisibilityD(_nRow: Int, _nCol: Int): Boolean {

        DLog.d(this, "getCellVisibilityD() _nRow:$_nRow _nCol:$_nCol")


        arrGridData?.let { arrGridData ->
            if (_nRow >= 0 && _nRow < arrGridData.size) {
                val visibilityData = arrGridData[_nRow].mapVisibility
                // Only columns with an entry in mapVisibility can be hidden. A missing entry or an
                // out-of-range row counts as visible.
                return visibilityData[_nCol] ?: true
            }
        }
        return true
    }

    // region checkbox data
    /**
     * 그리드에 체크박스(라디오버튼) 상태를 반환한다.
     */
    fun getCheckStateD(_nRow: Int, _nCol: Int): Boolean {

        var checkState = false
        val strRetLog: String

        val rowData = arrGridData?.getOrNull(_nRow)
        val rowAttr = rowData?.rowType?.let { gridAttribute.rowAttr(rowType = it) }
        val cellAttr = rowAttr?.cellAttrList?.getOrNull(_nCol)
        // Only CHECK and RADIO cells carry a state. Any other cell type, an unknown row type, or a
        // row or column out of range returns false.
        val isCheckType = cellAttr != null &&
                (cellAttr.cellType == DGridDef.CellType.CHECK || cellAttr.cellType == DGridDef.CellType.RADIO)

        if (isCheckType && rowData != null) {
            // A runtime entry for the column always wins over network data, and a runtime entry
            // that is not a Boolean reads as false without falling back. Network data is used only
            // when the cell's usingNetworkData is set, and String.toBoolean gives true only for
            // "true" in any letter case.
            checkState = rowData.mapRuntimeData[_nCol]?.let { (it as? Boolean) ?: false } ?: gridAttribute.rowAttr(rowType = rowData.rowType)?.let {
                val cellAttr2 = it.cellAttrList.getOrNull(_nCol) ?: return@let false
                if (cellAttr2.usingNetworkData) {
                    rowData.arrData.getOrNull(_nCol)?.let {
                        if (it.isNotEmpty()) {
                            it.toBoolean()
                        } else {
                            false
                        }
                    } ?: false
                } else {
                    false
                }
            } ?: false

            strRetLog = "getCheckState() nRow:$_nRow  nCol:$_nCol $checkState"
        } else {
            strRetLog = "getCheckState() nRow:$_nRow  nCol:$_nCol false"
        }

        DLog.d(this, strRetLog)
        return checkState
    }

    /**
     * 그리드에 nHeaderCol 컬럼에 제목과 체크박스 헤더타입에서 사용되는 기능
     * nHeaderCol 캘럼 아래 모든 로우에 대해서 체크박스 상태를 배열로 반환 한다.
     */
    fun getCheckStateListD(nHeaderCol: Int): Array<String>? {
        vGridHeader?.let { gridHeader->
            (gridHeader.arrHeaderCellInfo)?.let { arrHeaderCellInfo->
                (arrHeaderCellInfo).let {arr->
                    if(nHeaderCol >= 0 && nHeaderCol < arr.size) {
                        // Only the first row cell under the header column is used, and only when
                        // it is CHECK, not RADIO. Its nIndex is the column read from every row.
                        val rowCellInfo = arr[nHeaderCol].run {
                            if (arrRowCellInfo.size > 0 && arrRowCellInfo[0].attribute.cellType == DGridDef.CellType.CHECK) {
                                arrRowCellInfo[0]
                            } else {
                                null
                            }
                        }
                        if (rowCellInfo != null) {
                            val nIndex = rowCellInfo.nIndex
                            arrGridData?.let { girdData ->
                                val retArray : Array<String> = Array(girdData.size) { i -> "false" }
                                for((i, row) in girdData.withIndex()) {
                                    // Same precedence as getCheckStateD: the runtime value comes
                                    // first, then network data when usingNetworkData is set,
                                    // otherwise false.
                                    val checkState = row.mapRuntimeData[nIndex]?.let { (it as? Boolean) ?: false } ?: row.run {
                                        gridAttribute.rowAttr(rowType = this.rowType)?.let {
                                            it.cellAttrList.getOrNull(nIndex)?.let {attr->
                                                if(attr.usingNetworkData) {
                                                    row.arrData.getOrNull(nIndex)?.let {
                                                        if(it.isNotEmpty()) {
                                                            it.toBoolean()
                                                        } else {
                                                            false
                                                        }
                                                    } ?: false
                                                } else {
                                                    false
                                                }
                                            } ?: false
                                        } ?: false
                                    }
                                    retArray[i] = if(checkState) "true" else "false"
                                }
                                DLog.d(this, "getCheckStateList() nHeaderCol:$nHeaderCol - retArray:${retArray.joinToString()}")
                                return retArray
                            }

                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * 그리드에 전체 로우중에 체크된 로우에 인덱스들을 배열로 반환한다.
     * nHeaderCol 캘럼은 로우가 가진 1번째 컬럼타입이 체크박스 타입일 경우에만 사용 된다.
     */
    fun getCheckedIndexListD(nHeaderCol: Int): Array<String>? {
        DLog.d(this, "getCheckedIndexList() nHeaderCol:$nHeaderCol")

        // Null when there is no header, the column is out of range, its first cell is not CHECK,
        // or no data is loaded. An empty array means no row is checked.
        var retArray: Array<String>? = null
        vGridHeader?.let { gridHeader->
            (gridHeader.arrHeaderCellInfo)?.let { arrHeaderCellInfo->
                (arrHeaderCellInfo).let {arr->
                    if(nHeaderCol >= 0 && nHeaderCol < arr.size) {
                        val rowCellInfo = arr[nHeaderCol].run {
                            if (arrRowCellInfo.size > 0 && arrRowCellInfo[0].attribute.cellType == DGridDef.CellType.CHECK) {
                                arrRowCellInfo[0]
                            } else {
                                null
                            }
                        }
                        if (rowCellInfo != null) {
                            val nIndex = rowCellInfo.nIndex
                            arrGridData?.let { girdData ->
                                val tempList = mutableListOf<String>()
                                for((i, row) in girdData.withIndex()) {
                                    val checkState = row.mapRuntimeData[nIndex]?.let { (it as? Boolean) ?: false } ?: row.run {
                                        gridAttribute.rowAttr(rowType = this.rowType)?.let {
                                            it.cellAttrList.getOrNull(nIndex)?.let {attr->
                                                if(attr.usingNetworkData) {
                                                    row.arrData.getOrNull(nIndex)?.let {
                                                        if(it.isNotEmpty()) {
                                                            it.toBoolean()
                                                        } else {
                                                            false
                                                        }
                                                    } ?: false
                                                } else {
                                                    false
                                                }
                                            } ?: false
                                        } ?: false
                                    }
                                    if (checkState) {
                                        // Row indices are added as decimal strings in ascending
                                        // order.
                                        tempList.add("$i")
                                    }
                                }
                                retArray = tempList.toTypedArray()
                            }
                        }
                    }
                }
            }
        }
        return retArray
    }

    /**
     * 그리드에 체크된 로우 총 갯수를 반환한다.
     */
    fun getCheckedRowCountD(nHeaderCol: Int): Int {
        DLog.d(this, "getCheckedRowCount() nHeaderCol:$nHeaderCol")
        vGridHeader?.let { gridHeader->
            (gridHeader.arrHeaderCellInfo)?.let { arrHeaderCellInfo->
                (arrHeaderCellInfo).let {arr->
                    if(nHeaderCol >= 0 && nHeaderCol < arr.size) {
                        val rowCellInfo = arr[nHeaderCol].run {
                            if (arrRowCellInfo.size > 0 && arrRowCellInfo[0].attribute.cellType == DGridDef.CellType.CHECK) {
                                arrRowCellInfo[0]
                            } else {
                                null
                            }
                        }
                        if (rowCellInfo != null) {
                            val nIndex = rowCellInfo.nIndex
                            arrGridData?.let { girdData ->
                                var nCheckedCount = 0
                                for (row in girdData) {
                                    val checkState = row.mapRuntimeData[nIndex]?.let { (it as? Boolean) ?: false } ?: row.run {
                                        gridAttribute.rowAttr(rowType = this.rowType)?.let {
                                            it.cellAttrList.getOrNull(nIndex)?.let {attr->
                                                if(attr.usingNetworkData) {
                                                    row.arrData.getOrNull(nIndex)?.let {
                                                        if(it.isNotEmpty()) {
                                                            it.toBoolean()
                                                        } else {
                                                            false
                                                        }
                                                    } ?: false
                                                } else {
                                                    false
                                                }
                                            } ?: false
                                        } ?: false
                                    }
                                    if (checkState) {
                                        nCheckedCount++
                                    }
                                }
                                return nCheckedCount
                            }
                        }
                    }
                }
            }
        }
        // 0 is also returned when the header column does not resolve to a CHECK cell, so it cannot
        // tell "none checked" from "not a check column".
        return 0
    }

    // endregion
    /**
     * getColumnDataListD
     * nCol번째 컬럼의 전체 데이터를 얻는다.
     */
    fun getColumnDataListD(nCol: Int): Array<Array<String>>? {
        DLog.d(this, "getColumnDataListD() - nCol:$nCol")

        // The layout of the first row type is applied to every row, whatever that row's own type.
        gridAttribute.rowAttrList.firstOrNull()?.let { rowAttr ->
            arrGridData?.let { gridData ->
                val cellDataOffsetAndSize = getCellDataOffsetAndSize(nCol, rowAttr.rowType)
                var nOffset = cellDataOffsetAndSize.first
                val nSize = cellDataOffsetAndSize.second

                val retList = mutableListOf<Array<String>>()
                for(row in gridData) {
                    val retArray: Array<String> = Array(nSize) { "" }
                    val cellData = row.arrData
                    // Rows too short for the offset range are skipped, so an entry's position in
                    // the result need not equal its row index.
                    if (nOffset < cellData.size && nOffset + nSize <= cellData.size) {

                        for(i in 0 until nSize) {
                            retArray[i] = cellData[nOffset + i]
                        }
                        retList.add(retArray)
                    }
                }
                return retList.toTypedArray()
            }
        }
        return null
    }

    /**
     * 특정 nCol 번째 cell에 데이터가 없을경우 보여줄 drawable path 값
     */
    fun getDefaultImageResD(nCol: Int): String? {
        DLog.d(this, "getDefaultImageRes() nCol:$nCol")
        // Cell info is taken from the first row type only.
        gridAttribute.rowAttrList.firstOrNull()?.let { rowAttr ->
            mapRowCellInfo?.let { mapRowCellInfo ->
                val cellInfoHashMap = mapRowCellInfo[rowAttr.rowType]
                if (cellInfoHashMap != null && nCol >= 0 && nCol < cellInfoHashMap.size) {
                    return cellInfoHashMap[nCol].defImageData
                }
            }
        }
        return null
    }

    /**
     * 편집셀이 포함된 row의 포지션 값을 리턴한다.
     */
    fun getEditingRowListD(): Array<String>? {
        // A null arrEditingRow gives null, while an empty list gives an empty array. Positions
        // come back as decimal strings.
        arrEditingRow?.let {
            val retRowList = it.map { nRow -> nRow.toString() }.toTypedArray()
            DLog.d(this, "getEditingRowListD() - $retRowList")
            return retRowList
        }
        DLog.d(this, "getEditingRowListD() - null")
        return null
    }

    /**
     * getFirstVisibleRowIndexD
     * 보여져있는 로우 중 첫번째 로우값을 리턴 한다.
     */
    fun getFirstVisibleRowIndexD(): Int {
        DLog.d(this, "getFirstVisibleRowIndexD()")
        // When fixed rows exist, 0 is returned without consulting the layout manager.
        if (gridAttribute.fixedRowCnt > 0) {
            return 0
        } else {
            // -1 when the table is not created or its layout manager is not a TableLayoutManager.
            // findFirstVisibleItemPosition itself gives RecyclerView.NO_POSITION (-1) when nothing
            // is shown.
            return when (val layoutManager = vTableView?.layoutManager) {
                is TableLayoutManager-> {
                    layoutManager.findFirstVisibleItemPosition()
                }
                else-> {
                    -1
                }
            }
        }
    }

    /**
     * Grid 쿼리시 필요한 gidc 정보를 얻는다.
     */
    fun getGidcInfo(_strGidc: String): GidcInfo? {
        // An empty key never matches. With duplicate keys the first entry in arrGidcInfo wins.
        if (_strGidc.isNotEmpty()) {
            arrGidcInfo?.let { arrGidcInfo ->
                for (idx in arrGidcInfo.indices) {
                    if (arrGidcInfo[idx].strGidc == _strGidc) {
                        return arrGidcInfo[idx]
                    }
                }
            }
        }
        return null
    }

    /**
     * getGridDataListCount Grid의 전체 로우 수를 반환한다.
     */
    fun getGridDataListCountD(): Int {
        // 0 when no data has been loaded.
        return arrGridData?.size ?: 0
    }

    fun getGridDataListD(): Array<Array<String>> {
        arrGridData?.let { arrGridData ->
            if (gridAttribute.rowAttrList.size == 1) {
                return Array(arrGridData.size) {
                    return@Array arrGridData[it].arrData
                }
            } else {
                // 로우 타입별 셀의 카운트가 다를 수 있으니 제일 큰값을 사용한다.
                var nCellCount = 0
                for (i in 0 until gridAttribute.rowAttrList.size) {
                    if (nCellCount < gridAttribute.rowAttrList[i].cellAttrList.size) {
                        nCellCount = gridAttribute.rowAttrList[i].cellAttrList.size
                    }
                }
                // With several row types every row is sized to the widest cellAttrList. With types
                // of 3 and 5 cells, a row holding 3 values gets two "" entries, and values past
                // index nCellCount-1 are dropped.
                return Array(arrGridData.size) { nRow ->
                    val arrData = arrGridData[nRow].arrData
                    return@Array Array(nCellCount) { nCol ->
                        if (nCol in 0..arrData.lastIndex) arrData[nCol] else ""
                    }
                }
            }
        }
        return arrayOf()
    }

    /**
     * Grid 전체높이에 헤더높이를 제외한 높이를 반환한다.
     *
     */
    fun getGridHeightExceptHeader(): Int {
        var nGridHeightExceptHeader = 0
        if(gridAttribute.usingHeader) {
            val headerAttr = gridAttribute.headerAttr
            val headerHeight = headerAttr?.rowHeight
            if (headerHeight != null) {
                // The header rowHeight is converted to pixels with nGridHeight passed as the
                // reference height, then subtracted. Without a header, or without a header height,
                // the full nGridHeight is returned.
                nGridHeightExceptHeader = nGridHeight - DGridUtil.toNativePx(headerHeight, nGridHeight)
            } else {
                nGridHeightExceptHeader = nGridHeight
            }
        } else {
            nGridHeightExceptHeader = nGridHeight
        }
        return nGridHeightExceptHeader
    }

    /**
     * getGridRowData 그리드RowData를 반환한다.
     */
    fun getGridRowData(row: Int): RowData? {
        // Null for an out-of-range row or when no data has been loaded.
        arrGridData?.let {
            if(row >= 0 && row < it.size) {
                return it[row]
            }
        }
        return null
    }

    // -------------------------------------------------------------------------------------------------------------------------
    // 속성 조회 ------------------------------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------------------------------
    fun getHdrAttrBackgroundResD(): String? {
        val attr = gridAttribute.headerAttr
        var strBackground: String? = null
        if (attr != null) {
            val bg = attr.rowBgRes
            // Only a color or an image background is reported. Any other background type, or no
            // header attributes, gives null.
            if (bg is DGridDef.DGridColor) {
                strBackground = bg.strColor
            } else if (bg is DGridDef.DGridImage) {
                strBackground = bg.strImage
            }
        }

        DLog.d(this@DGrid, "getHdrAttrBackgroundResD() $strBackground")
        return strBackground
    }

    fun getHdrAttrD(): String? {
        val arr: JSONObject?
        var strHeaderAttr: String? = null
        val attr = gridAttribute.headerAttr
        if (attr != null) {
            // A serialization failure is logged and gives null, the same result as having no
            // header attributes.
            try {
                arr = attr.toJsonObject()
                strHeaderAttr = arr.toString(0)
            } catch (e: JSONException) {
                DLog.e(this@DGrid, "exception : " + e.localizedMessage)
            }
        }

        DLog.d(this@DGrid, "getHdrAttrD() $strHeaderAttr")
        return strHeaderAttr
    }

    fun getHdrAttrDragButtonSizeD(): Array<String> {
        val strSize = arrayOf(
            gridAttribute.dragButtonWidth.orgString,
            gridAttribute.dragButtonHeight.orgString
        )
        DLog.d(this@DGrid, "getHdrAttrDragButtonSizeD() - $strSize")
        return strSize
    }

    fun getHdrAttrFixedColCountD(): Int {
        val attr = gridAttribute.headerAttr
        var nFixedColCount = 0
        if (attr != null) {
            nFixedColCount = attr.fixedColCount
        }

        DLog.d(this@DGrid, "getAttrHeaderFixedColCountD() $nFixedColCount")
        return nFixedColCount
    }

    fun getHdrAttrRowHeightD(): String {
        var strRowHeight = ""
        val attr = gridAttribute.headerAttr
        if (attr != null) {
            // A header without a row height gives "", not null.
            strRowHeight = attr.rowHeight?.orgString ?: ""
        }

        DLog.d(this@DGrid, "getAttrGridHeaderHeightD() $strRowHeight")
        return strRowHeight
    }

    fun getHdrAttrSortIndAlignD(): String {
        var strAlign = ""
        val attr = gridAttribute.headerAttr
        try {
            if (attr != null)
                strAlign = attr.sortIndicatorAlign.type
        } catch (e: JSONException) {
            DLog.e(this@DGrid, "exception : " + e.localizedMessage)
        }
        DLog.d(this@DGrid, "getHdrAttrSortIndAlignD() - $strAlign")
        return strAlign
    }

    fun getHdrAttrSortIndImageListD(): Array<String?>? {
        var strList: Array<String?>? = null
        val attr = gridAttribute.headerAttr
        if (attr != null) {
            // A missing image list gives null rather than an empty array. Each entry is the image
            // string of the matching list item.
            attr.sortIndicatorImageList?.let {
                val list = arrayOfNulls<String>(it.size)
                for (i in it.indices) {
                    list[i] = it[i].strImage
                }
                strList = list
            }
        }
        DLog.d(this@DGrid, "getHdrAttrSortIndImageListD() - $strList")
        return strList
    }

    fun getHdrAttrSortIndicatorHeightD(): String {
        var strHeight = ""
        val attr = gridAttribute.headerAttr
        try {
            if (attr != null)
                strHeight = attr.sortIndicatorHeight.orgString
        } catch (e: JSONException) {
            DLog.e(this@DGrid, "exception : " + e.localizedMessage)
        }
        DLog.d(this@DGrid, "getHdrAttrSortIndicatorHeightD() - $strHeight")
        return strHeight
    }

    fun getHdrAttrSortIndicatorMarginD(): String {
        var strMargin = ""
        val attr = gridAttribute.headerAttr
        try {
            if (attr != null)
                strMargin = attr.sortIndicatorMargin.orgString
        } catch (e: JSONException) {
            DLog.e(this@DGrid, "exception : " + e.localizedMessage)
        }
        DLog.d(this@DGrid, "getHdrAttrSortIndicatorMarginD() - $strMargin")
        return strMargin
    }

    fun getHdrAttrSortIndicatorWidthD(): String {
        var strWidth = ""
        val attr = gridAttribute.headerAttr
        try {
            if (attr != null)
                strWidth = attr.sortIndicatorWidth.orgString
        } catch (e: JSONException) {
            DLog.e(this@DGrid, "exception : " + e.localizedMessage)
        }
        DLog.d(this@DGrid, "getHdrAttrSortIndicatorWidthD() - $strWidth")
        return strWidth
    }

    fun getHdrAttrToggleIndAlignD(): String {
        var strAlign = ""
        val attr = gridAttribute.headerAttr
        try {
            if (attr != null)
                strAlign = attr.toggleIndicatorAlign.type
        } catch (e: JSONException) {
            DLog.e(this@DGrid, "exception : " + e.localizedMessage)
        }
        DLog.d(this@DGrid, "getHdrAttrToggleCountD() - $strAlign")
        return strAlign
    }

    fun getHdrAttrToggleIndImage2ListD(): Array<String?>? {
        var strList: Array<String?>? = null
        val attr = gridAttribute.headerAttr
        if (attr != null) {
            // Same conversion as the sort indicator list, applied to the two-state toggle images.
            attr.toggleIndicatorImage2List?.let {
                val list = arrayOfNulls<String>(it.size)
                for (i in it.indices) {
                    list[i] = it[i].strImage
                }
                strList = list
            }
        }
        DLog.d(this@DGrid, "getHdrAttrToggleIndImage2ListD() - $strList")
        return strList
    }

    fun getHdrAttrToggleIndImage3ListD(): Array<String?>? {
        var strList: Array<String?>? = null
        val attr = gridAttribute.headerAttr
        if (attr != null) {
            // Same conversion, applied to the three-state toggle images.
            attr.toggleIndicatorImage3List?.let {
                val list = arrayOfNulls<String>(it.size)
                for (i in it.indices) {
                    list[i] = it[i].strImage
                }
                strList = list
            }
        }
        DLog.d(this@DGrid, "getHdrAttrToggleIndImage2ListD() - $strList")
        return strList
    }

    fun getHdrAttrToggleIndicatorHeightD(): String {
        var strHeight = ""
        val attr = gridAttribute.headerAttr
        try {
            if (attr != null)
                strHeight = attr.toggleIndicatorHeight.orgString
        } catch (e: JSONException) {
            DLog.e(this@DGrid, "exception : " + e.localizedMessage)
        }
        DLog.d(this@DGrid, "getHdrAttrToggleIndicatorHeightD() - $strHeight")
        return strHeight
    }

    fun getHdrAttrToggleIndicatorMarginD(): String {
        var strMargin = ""
        val attr = gridAttribute.headerAttr
        try {
            if (attr != null)
                strMargin = attr.toggleIndicatorMargin.orgString
        } catch (e: JSONException) {
            DLog.e(this@DGrid, "exception : " + e.localizedMessage)
        }
        DLog.d(this@DGrid, "getHdrAttrToggleIndicatorMarginD() - $strMargin")
        return strMargin
    }

    fun getHdrAttrToggleIndicatorWidthD(): String {
        var strWidth = ""
        val attr = gridAttribute.headerAttr
        try {
            if (attr != null)
                strWidth = attr.toggleIndicatorWidth.orgString
        } catch (e: JSONException) {
            DLog.e(this@DGrid, "exception : " + e.localizedMessage)
        }
        DLog.d(this@DGrid, "getHdrAttrToggleIndicatorWidthD() - $strWidth")
        return strWidth
    }

    fun getHdrCellAttrD(nHeaderCol: Int): String? {
        var strCellAttr: String? = null
        val attr = gridAttribute.headerAttr
        // Header column indexes are valid from 0 until getHdrCellCountD(). Outside that range,
        // this and the other per-column getters return their fallback.
        if (attr != null && nHeaderCol >= 0 && nHeaderCol < attr.cellAttrList.size) {
            try {
                val cellAttr = attr.cellAttrList[nHeaderCol]
                val arr = cellAttr.toJsonObject()
                strCellAttr = arr.toString(0)
            } catch (e: JSONException) {
                DLog.e(this@DGrid, "exception : " + e.localizedMessage)
            }
        }

        DLog.d(this@DGrid, "getHdrCellAttrD() $nHeaderCol $strCellAttr")
        return strCellAttr
    }

    fun getHdrCellAttrDefaultSortStateD(nHeaderCol: Int): String {
        var strState = ""
        val attr = gridAttribute.headerAttr
        if (attr != null && nHeaderCol >= 0 && nHeaderCol < attr.cellAttrList.size) {
            try {
                strState = attr.cellAttrList[nHeaderCol].defaultSortState.type
            } catch (e: JSONException) {
                DLog.e(this@DGrid, "exception : " + e.localizedMessage)
            }
        }

        DLog.d(this@DGrid, "getHdrCellAttrDefaultSortStateD() $nHeaderCol $strState")
        return strState
    }

    fun getHdrCellAttrDefaultToggleIndexD(nHeaderCol: Int): Int {
        // 0 is both the fallback and a valid toggle index, so callers cannot tell an out-of-range
        // column from index 0.
        var nIndex = 0
        val attr = gridAttribute.headerAttr
        if(attr != null && nHeaderCol >= 0 && nHeaderCol < attr.cellAttrList.size) {
            try {
                nIndex = attr.cellAttrList[nHeaderCol].defaultToggleIndex
            } catch (e: JSONException) {
                DLog.e(this@DGrid, "exception : " + e.localizedMessage)
            }
        }

        DLog.d(this@DGrid, "getHdrCellAttrDefaultToggleIndexD() - $nHeaderCol $nIndex")
        return nIndex
    }

    fun getHdrCellAttrGroupIdD(nHeaderCol: Int): String {
        var strGroupId = ""
        val attr = gridAttribute.headerAttr
        if (attr != null && nHeaderCol >= 0 && nHeaderCol < attr.cellAttrList.size) {
            try {
                // A column without a group id gives "", not null.
                val groupId: String? = attr.cellAttrList[nHeaderCol].groupId
                if (groupId != null) {
                    strGroupId = groupId
                }
            } catch (e: JSONException) {
                DLog.e(this@DGrid, "exception : " + e.localizedMessage)
            }
        }

        DLog.d(this@DGrid, "getHdrCellAttrGroupId() $nHeaderCol $strGroupId")
        return strGroupId
    }

    fun getHdrCellAttrSortTypeD(nHeaderCol: Int): String {
        var strSortType = ""
        val attr = gridAttribute.headerAttr
        if (attr != null && nHeaderCol >= 0 && nHeaderCol < attr.cellAttrList.size) {
            try {
                strSortType = attr.cellAttrList[nHeaderCol].sortType.type
            } catch (e: JSONException) {
                DLog.e(this@DGrid, "exception : " + e.localizedMessage)
            }
        }

        DLog.d(this@DGrid, "getHdrCellAttrSortTypeD() - nHeaderCol:$nHeaderCol sortType:$strSortType")
        return strSortType
    }

    fun getHdrCellAttrSubCompAttrD(nHeaderCol: Int): String? {
        var strSubCompAttr: String? = null
        val attr = gridAttribute.headerAttr
        if(attr != null && nHeaderCol >= 0 && nHeaderCol < attr.cellAttrList.size) {
            try {
                val subCompAttr = attr.cellAttrList[nHeaderCol].subCompAttr
                // The sub-component attribute is already a JSON object and is serialized as is.
                // When it is absent, the result is null.
                if (subCompAttr != null) {
                    strSubCompAttr = subCompAttr.toString(0)
                }
            } catch (e: JSONException) {
                DLog.e(this@DGrid, "exception : " + e.localizedMessage)
            }
        }

        DLog.d(this@DGrid, "getHdrCellAttrSubCompAttr() $nHeaderCol $strSubCompAttr")
        return strSubCompAttr
    }

    fun getHdrCellAttrToggleCountD(nHeaderCol: Int): Int {
        var nCount = 0
        val attr = gridAttribute.headerAttr
        if(attr != null && nHeaderCol >= 0 && nHeaderCol < attr.cellAttrList.size) {
            try {
                nCount = attr.cellAttrList[nHeaderCol].toggleCount
            } catch (e: JSONException) {
                DLog.e(this@DGrid, "exception : " + e.localizedMessage)
            }
        }

        DLog.d(this@DGrid, "getHdrCellAttrToggleCountD() - $nHeaderCol $nCount")
        return nCount
    }

    /**
     * False for out-of-range columns, so sorting is off unless the cell attribute enables it.
     */
    fun getHdrCellAttrUsingSortD(nHeaderCol: Int): Boolean {
        var bUsingSort = false
        val attr = gridAttribute.headerAttr
        if(attr != null && nHeaderCol >= 0 && nHeaderCol < attr.cellAttrList.size) {
            try {
                bUsingSort = attr.cellAttrList[nHeaderCol].usingSort
            } catch (e: JSONException) {
                DLog.e(this@DGrid, "exception : " + e.localizedMessage)
            }
        }

        DLog.d(this@DGrid, "getHdrCellAttrUsingSortD() $nHeaderCol $bUsingSort")
        return bUsingSort
    }

    fun getHdrCellAttrUsingToggleD(nHeaderCol: Int): Boolean {
        var bUsingToggle = false
        val attr = gridAttribute.headerAttr
        if(attr != null && nHeaderCol >= 0 && nHeaderCol < attr.cellAttrList.size) {
            try {
                bUsingToggle = attr.cellAttrList[nHeaderCol].usingToggle
            } catch (e: JSONException) {
                DLog.e(this@DGrid, "exception : " + e.localizedMessage)
            }
        }

        DLog.d(this@DGrid, "getHdrCellAttrUsingToggleD() - $nHeaderCol $bUsingToggle")
        return bUsingToggle
    }

    /**
     * 0 when there are no header attributes, which makes every per-column getter fall back.
     */
    fun getHdrCellCountD(): Int {
        var nCellCount = 0
        val attr = gridAttribute.headerAttr
        if(attr != null) {
            nCellCount = attr.cellAttrList.size
        }

        DLog.d(this@DGrid, "getHdrCellAttrD() $nCellCount")
        return nCellCount
    }

    fun getHeaderCheckStateD(nHeaderCol: Int): Boolean {
        DLog.d(this@DGrid, "getHeaderCheckStateD() nHeaderCol:$nHeaderCol")
        vGridHeader?.arrHeaderCellInfo?.let { arrHeaderCellInfo ->
            if (nHeaderCol >= 0 && nHeaderCol < arrHeaderCellInfo.size) {
                val cellInfo = arrHeaderCellInfo[nHeaderCol]
                var comp: DCheckBox? = null
                vGridHeader?.arrChild?.let { arrChild ->
                    val child = arrChild[nHeaderCol]
                    if (child is DCheckBox) {
                        comp = child
                    }
                }

                // A column whose view is not a DCheckBox reads as unchecked.
                return comp?.selectD ?: false
            }
        }
        return false
    }

    fun getHeaderTitleD(nHeaderCol: Int): String? {
        DLog.d(this@DGrid, "getHeaderTitle() - $nHeaderCol")
        var strTitle: String? = null
        vGridHeader?.let { vHeader ->
            if (vHeader.arrHeaderCellInfo != null && (nHeaderCol >= 0 && nHeaderCol < vHeader.arrChild.size)) {
                // A child that does not carry text gives a null title.
                val vArea = (vHeader.arrChild[nHeaderCol] as? DCommonTextProtocol)
                strTitle = vArea?.getTextD()
            }
        }

        return strTitle
    }

    fun getHeaderToggleBtnIndexD(nHeaderCol: Int): Int {
        // -1 means no readable toggle index: the header is missing, the column is out of range,
        // the cell is not TOGGLE, or the view is not a DToggleButton. This keeps it apart from a
        // real index of 0.
        var nIndex = -1
        vGridHeader?.let {
            val cellInfo = it.arrHeaderCellInfo
            if (cellInfo != null && (nHeaderCol >= 0 && nHeaderCol < cellInfo.size) &&
                    cellInfo[nHeaderCol].attribute.cellType == DGridDef.HeaderCellType.TOGGLE) {
                // The child view is fetched with getOrNull, so a child list shorter than the cell
                // info gives -1 instead of throwing.
                it.arrChild.getOrNull(nHeaderCol)?.let { child ->
                    if (child is DToggleButton) {
                        nIndex = child.toggleIndexD
                    }
                }
            }
        }
        DLog.d(this@DGrid, "getHeaderToggleBtnIndexD() - nHeaderCol:$nHeaderCol nIndex:$nIndex")
        return nIndex
    }

    fun getHorizontalScrollEnableD(): Boolean {
        DLog.d(this@DGrid, "getHorizontalScrollEnableD() - $bHorizontalScrollEnable")
        return bHorizontalScrollEnable
    }

    /**
     * Returns the values of the KEY-typed columns of one row, in column order. For example, cell
     * types [KEY, LABEL, KEY] with data ["A","B","C"] give ["A","C"].
     */
    fun getKeyColumnData(nRow: Int): Array<String>? {
        DLog.v(this@DGrid, "getKeyColumnData() - nRow:$nRow")
        arrGridData?.let {
            // A negative or past-the-end row is logged and gives null.
            if (nRow < 0 || nRow >= it.size) {
                DLog.e(this@DGrid, "getKeyColumnData() - Invalid nRow value")
                return null
            }

            val rowData = it[nRow]
            val arrData = ArrayList<String>()
            var cellAttrType: DGridDef.CellType?
            mapRowCellInfo?.get(rowData.rowType)?.let { cellInfo ->
                cellInfo.forEachIndexed { index, rowCellInfo ->
                    cellAttrType = rowCellInfo.attribute.cellType
                    // If any KEY column lies past the end of the row's data, the whole result is
                    // null rather than a partial key. With the same cell types and data ["A","B"],
                    // the KEY at index 2 is beyond size 2, so the result is null.
                    if (cellAttrType == DGridDef.CellType.KEY) {
                        if (index >= rowData.arrData.size) {
                            return null
                        }
                        arrData.add(rowData.arrData[index])
                    }
                }
            }

            // A row with no KEY columns, or with an unknown rowType, gives null and never an empty
            // array.
            if (arrData.size > 0)
                return arrData.toTypedArray()
            else
                return null
        }
        return null
    }

    /**
     * Gives the runtime entry stored for nCol only when that column is a LABEL cell in the row
     * type's attributes and the entry is a String. Any other case, including a bad nRow or nCol,
     * gives "".
     */
    fun getLabelBgColorD(nRow: Int, nCol: Int): String {
        arrGridData?.let {
            val rowData = it.getOrNull(nRow)
            if (rowData != null) {
                // Cell attributes are looked up per row type, so two rows can treat the same nCol
                // differently.
                gridAttribute.rowAttr(rowData.rowType)?.let { attr ->
                    attr.cellAttrList.getOrNull(nCol)?.let { cellAttr ->
                        if (cellAttr.cellType == DGridDef.CellType.LABEL) {
                            (rowData.mapRuntimeData[nCol] as? String)?.let { bgColor ->
                                return bgColor
                            }
                        }
                    }
                }
            }
        }

        return ""
    }

    fun getRealtimeDKeyD(): String? {
        DLog.d(this, "getRealtimeDKeyD() - $strDKey")
        return strDKey
    }

    fun getRealtimeEffectCellInfoD(): String {
        return gridAttribute.realtimeAttr.realtimeEffectCellInfo?.toAttrString() ?: ""
    }

    fun getRealtimeEffectColorD(): String {
        val strColor = gridAttribute.realtimeAttr.realtimeEffectColor.strColor
        DLog.d(this, "getRealtimeEffectColorD() - $strColor")
        return strColor
    }

    fun getRealtimeEffectTypeD(): String {
        val type = gridAttribute.realtimeAttr.realtimeEffectType.type
        DLog.d(this, "getRealtimeEffectTypeD() - $type")
        return type
    }

    fun getRealtimeGidcInfoD(): Array<Array<String>>? {
        val arrGidcInfo = this.arrGidcInfo ?: return null
        // Each entry: gidc, key index, then every index of the info's index list
        val ss = Array(arrGidcInfo.size) { nInfo ->
            val info = arrGidcInfo[nInfo]
            // Each entry has two leading slots, so three indexes give an array of five.
            Array(info.arrIndex.size + 2) { nItem ->
                when (nItem) {
                    0 -> info.strGidc
                    1 -> info.nKeyIndex.toString()
                    else -> info.arrIndex[nItem - 2].toInt().toString()
                }
            }
        }
        DLog.d(this, "getRealtimeGidcInfoD() - $ss")
        return ss
    }

    fun getRealtimeSecondDKeyD(): String? {
        val str2ndDKey = this.str2ndDKey
        DLog.d(this, "getRealtimeSecondDKeyD() - $str2ndDKey")
        return str2ndDKey
    }

    fun getRealtimeTypeD(): String {
        val type = gridAttribute.realtimeAttr.realtimeType.type
        DLog.d(this, "getRealtimeTypeD() - $type")
        return type
    }

    fun getRowAttrBgColorInFixedRowD(): String {
        // The no-argument getters read the first row attribute. With an empty rowAttrList they
        // return "", null or 0.
        return gridAttribute.rowAttrList.firstOrNull()?.let { getRowAttrBgColorInFixedRowD(it.rowType) } ?: ""
    }

    fun getRowAttrBgColorInFixedRowD(_strRowType: String): String {
        val strColor = gridAttribute.rowAttr(_strRowType)?.bgColorFixedRow?.strColor ?: ""
        DLog.d(this, "getRowAttrBgColorInFixedRowD() $strColor")
        return strColor
    }

    fun getRowAttrBgColorListD(): Array<String>? {
        return gridAttribute.rowAttrList.firstOrNull()?.let { getRowAttrBgColorListD(it.rowType) }
    }

    fun getRowAttrBgColorListD(_strRowType: String): Array<String>? {
        val bgColorList = gridAttribute.rowAttr(_strRowType)?.bgColorList
        val ss = if (bgColorList != null) {
            Array(bgColorList.size) { bgColorList[it].strColor }
        } else {
            null
        }
        DLog.d(this, "getRowAttrBgColorListD() $ss")
        return ss
    }

    fun getRowAttrD(): String? {
        return gridAttribute.rowAttrList.firstOrNull()?.let { getRowAttrD(it.rowType) }
    }

    fun getRowAttrD(_strRowType: String): String? {
        val attribute = gridAttribute.rowAttr(_strRowType)
        var s: String? = null
        if (attribute != null) {
            try {
                s = attribute.toJsonObject().toString(0)
            } catch (e: JSONException) {
                // On a JSON failure the error is logged and null is returned.
                DLog.e(this, "exception : " + e.localizedMessage)
            }
        }
        DLog.d(this, "getRowAttrD() $_strRowType $s")
        return s
    }

    fun getRowAttrFirstDataColD(): Int {
        return gridAttribute.rowAttrList.firstOrNull()?.let { getRowAttrFirstDataColD(it.rowType) } ?: 0
    }

    fun getRowAttrFirstDataColD(_strRowType: String): Int {
        val firstDataCol = gridAttribute.rowAttr(_strRowType)?.firstDataCol ?: 0
        DLog.d(this, "getRowAttrFirstDataColD() $firstDataCol")
        return firstDataCol
    }

    fun getRowAttrFixedColCountD(): Int {
        return gridAttribute.rowAttrList.firstOrNull()?.let { getRowAttrFixedColCountD(it.rowType) } ?: 0
    }

    fun getRowAttrFixedColCountD(_strRowType: String): Int {
        val fixedColCount = gridAttribute.rowAttr(_strRowType)?.fixedColCount ?: 0
        DLog.d(this, "getRowAttrFixedColCountD() $fixedColCount")
        return fixedColCount
    }

    fun getRowAttrRowHeightD(): String {
        return gridAttribute.rowAttrList.firstOrNull()?.let { getRowAttrRowHeightD(it.rowType) } ?: ""
    }

    fun getRowAttrRowHeightD(_strRowType: String): String {
        val orgString = gridAttribute.rowAttr(_strRowType)?.rowHeight?.orgString ?: ""
        DLog.d(this, "getAttrRowHeightD() $orgString")
        return orgString
    }

    /**
     * Colour priority: the selected-row BG_COLOR effect, then the per-row override map, then
     * matching conditions, then the fixed-row colour, then the cycling list. When the selected
     * effect applies but its resource is not a DGridColor, null is returned with no fallback.
     */
    fun getRowBgColor(nRow: Int): Int? {
        val mapRowBgColor = this.mapRowBgColor
        if (nRow == nSelectedRowIndex && gridAttribute.selectedEffect == DGridDef.SelectedRowEffect.BG_COLOR) {
            return (gridAttribute.selectedEffectColorRes as? DGridDef.DGridColor)?.nColor
        }
        // An override in mapRowBgColor skips every attribute-based rule below, including
        // conditions.
        if (mapRowBgColor != null && mapRowBgColor.containsKey(nRow)) {
            return mapRowBgColor[nRow]
        }
        val gridRowData = getGridRowData(nRow) ?: return null
        val rowType = gridRowData.rowType
        var attribute = gridAttribute.rowAttr(rowType)
        if (gridAttribute.usingEditGrid && isEditEnableForRow(nRow)) {
            // Editable rows use the row type with the edit suffix when such an attribute exists
            val editAttribute = gridAttribute.rowAttr(rowType + DGridDef.editRowTypeSuffix)
            if (editAttribute != null) {
                attribute = editAttribute
            }
        }
        if (attribute == null) {
            return null
        }
        var nConditionColor: Int? = null
        val bgColorConditionList = attribute.bgColorConditionList
        if (bgColorConditionList != null) {
            // A later matching condition overrides an earlier one
            for (condition in bgColorConditionList) {
                // A condition whose column has no data for this row is skipped rather than treated
                // as a mismatch.
                val cellData = gridRowData.getCellData(condition.nMatchingCol) ?: continue
                val arrCondition = condition.arrCondition ?: continue
                for (s in arrCondition) {
                    // This is a substring match, so any condition string contained in the cell
                    // text counts.
                    if (cellData.contains(s)) {
                        nConditionColor = condition.nColor
                        break
                    }
                }
            }
        }
        if (nConditionColor != null) {
            return nConditionColor
        }
        // Rows below fixedRowCnt take the fixed-row colour only when the row type defines one.
        if (nRow < gridAttribute.fixedRowCnt && attribute.bgColorFixedRow != null) {
            return attribute.bgColorFixedRow?.nColor ?: 0
        }
        val bgColorList = attribute.bgColorList ?: return null
        // With a fixed-row colour, fixed rows are left out of the cycle. For example, with
        // fixedRowCnt 2 and three list colours, row 5 uses index 0; without a fixed-row colour it
        // uses index 2.
        val nColorIndex = if (attribute.bgColorFixedRow != null) nRow - gridAttribute.fixedRowCnt else nRow
        // bgColorList must not be empty, since its size is the divisor.
        return bgColorList[nColorIndex % bgColorList.size].nColor
    }

    fun getRowBgImage(nRow: Int): Drawable? {
        if (nRow == nSelectedRowIndex && gridAttribute.selectedEffect == DGridDef.SelectedRowEffect.BG_IMAGE) {
            val image = gridAttribute.selectedEffectColorRes as? DGridDef.DGridImage
            if (image != null) {
                return image.drawable
            }
        }
        return null
    }

    /**
     * The selected-row BORDER effect takes priority over the per-row map. Its colour may be null
     * while the width is still returned.
     */
    fun getRowBorderColorAndWidth(nRow: Int): Pair<Int?, Int>? {
        val mapRowBorderColor = this.mapRowBorderColor
        val nSelectedRowIndex = this.nSelectedRowIndex
        if (nRow == nSelectedRowIndex && gridAttribute.selectedEffect == DGridDef.SelectedRowEffect.BORDER) {
            val defaultBorderWidth = DGridDef.defaultBorderWidth
            val selectedBorderWidth = gridAttribute.selectedBorderWidth
            val nBorderWidth = if (selectedBorderWidth != null) {
                // A configured selected border width is converted to native pixels; otherwise the
                // default width is used as it stands.
                DGridUtil.toNativePx(selectedBorderWidth)
            } else {
                defaultBorderWidth
            }
            val color = gridAttribute.selectedEffectColorRes as? DGridDef.DGridColor
            return Pair(color?.nColor, nBorderWidth)
        }
        if (mapRowBorderColor != null && mapRowBorderColor.containsKey(nRow)) {
            return mapRowBorderColor[nRow]
        }
        return null
    }

    /**
     * This is a linear scan over all rows. It returns the first row whose KEY-type column equals
     * the key, so with duplicate keys the earliest row wins. Rows whose type has no cell info are
     * skipped.
     */
    fun getRowDataListByKeyD(_strKey: String): Array<String>? {
        DLog.d(this, "getRowDataListByKeyD() - strKey:$_strKey")
        val arrGridData = this.arrGridData ?: return null
        for (data in arrGridData) {
            val list = mapRowCellInfo?.get(data.rowType) ?: continue
            for (nCol in list.indices) {
                if (list[nCol].attribute.cellType == DGridDef.CellType.KEY
                    && data.arrData.getOrNull(nCol) == _strKey) {
                    return data.arrData
                }
            }
        }
        return null
    }

    fun getRowDataListD(nRow: Int): Array<String>? {
        DLog.d(this, "getRowDataListD() - nRow:$nRow")
        val arrGridData = this.arrGridData
        if (arrGridData != null && nRow >= 0 && nRow < arrGridData.size) {
            return arrGridData[nRow].arrData
        }
        return null
    }

    fun getRowFoldingStateD(nRow: Int): Boolean {
        DLog.d(this, "getRowFoldingStateD() - $nRow")
        return arrGridData?.getOrNull(nRow)?.isFoldedState() ?: false
    }

    /**
     * nRow must be non-negative, since only the upper bound is checked before indexing. Rows out of
     * range give 0.
     */
    fun getRowHeight(nRow: Int): Int {
        val arrGridData = this.arrGridData
        if (arrGridData != null && nRow < arrGridData.size) {
            val data = arrGridData[nRow]
            val visibleByFolding = data.isVisibleByFolding
            var nRowHeight = data.nRowHeight
            // A height of zero or less means the row carries no explicit height.
            if (nRowHeight <= 0) {
                // No explicit height on the row: use the per-row override, else the row type's height
                val nGridHeightExceptHeader = this.getGridHeightExceptHeader()
                val strHeight = mapRowHeight?.get(nRow)
                if (strHeight != null) {
                    // Override strings without a unit are read as HTML points, and both paths
                    // resolve against the grid height without the header.
                    val height = DWidthHeight.createWithString(strHeight, DWidthHeight.UnitType.HTML_PT, 0.0f)
                    nRowHeight = DGridUtil.toNativePx(height, nGridHeightExceptHeader)
                } else {
                    val height = gridAttribute.rowAttr(data.rowType)?.rowHeight
                    if (height != null) {
                        nRowHeight = DGridUtil.toNativePx(height, nGridHeightExceptHeader)
                    }
                }
            }
            // A row hidden by folding reports 0 even after its height is resolved, but only when
            // folding is enabled.
            if (gridAttribute.usingRowFolding && !visibleByFolding) {
                return 0
            }
            return nRowHeight
        }
        return 0
    }

    /**
     * This is the measured height of the row's view rather than the configured height. It is 0
     * when no view is returned.
     */
    fun getRowHeightInPixelD(nRow: Int): Int {
        DLog.d(this, "getRowHeightInPixelD() _nRow:$nRow")
        return getRowView(nRow)?.height ?: 0
    }

    /**
     * Returns null when the row has no view at the moment, for example when it has scrolled out of
     * the table.
     */
    fun getRowView(nRow: Int): BaseRowLayout? {
        var nIndex = nRow
        if (nIndex < gridAttribute.fixedRowCnt) {
            return mapFixedRowView?.get(nIndex)
        }
        // 고정행을 제외한 테이블 내 위치로 변환
        if (gridAttribute.fixedRowCnt > 0) {
            // With fixedRowCnt 2, grid row 5 becomes table position 3.
            nIndex -= gridAttribute.fixedRowCnt
        }
        val itemView = activeTableRowMap[nIndex]?.itemView
        // Position 0 without a bound holder falls back to the adapter's sticky view, which shows
        // that row.
        if (itemView == null && nIndex == 0) {
            return (vTableView?.adapter as? TableAdapter)?.stickyView
        }
        return itemView as? BaseRowLayout
    }

    /**
     * Returns an empty string when no color is set.
     */
    fun getScrollGradientEndColorD(): String {
        return gridAttribute.scrollGradientEndColor?.strColor ?: ""
    }

    fun getScrollGradientStartColorD(): String {
        return gridAttribute.scrollGradientStartColor?.strColor ?: ""
    }

    fun getScrollGradientWidthD(): String {
        val orgString = gridAttribute.scrollGradientWidth.orgString
        DLog.d(this, "getScrollGradientWidthD() $orgString")
        return orgString
    }

    fun getSelectedRowIndexD(): Int {
        DLog.d(this, "getSelectedRowIndexD()")
        return nSelectedRowIndex
    }

    /**
     * Returns an empty string for an unknown column or no header.
     */
    fun getSortStateD(nCol: Int): String {
        var sState = ""
        val arrHeaderCellInfo = vGridHeader?.arrHeaderCellInfo
        if (arrHeaderCellInfo != null && nCol >= 0 && nCol < arrHeaderCellInfo.size) {
            sState = arrHeaderCellInfo[nCol].sortState.type
        }
        DLog.d(this, "getSortStateD() - $nCol $sState")
        return sState
    }

    fun getToggleBtnIndexD(nRow: Int, nCol: Int): Int {
        // Returns the runtime toggle index if one was set, else the default from the cell's sub
        // attribute, and -1 when the row is missing or the cell is not a toggle.
        val rowData = arrGridData?.getOrNull(nRow)
        if (rowData != null) {
            val rowAttr = gridAttribute.rowAttr(rowData.rowType)
            if (rowAttr != null) {
                val cellAttr = rowAttr.cellAttrList.getOrNull(nCol)
                if (cellAttr != null && cellAttr.cellType == DGridDef.CellType.TOGGLE) {
                    val nDefaultIndex = DGridUtil.getToggleIndexFromCompAttr(cellAttr.subCompAttr)
                    val nIndex = rowData.mapRuntimeData[nCol] as? Int
                    if (nIndex != null) {
                        DLog.d(this, "getToggleBtnIndexD() nRow:$nRow  nCol:$nCol nIndex:$nIndex")
                        return nIndex
                    }
                    DLog.d(this, "getToggleBtnIndexD() nRow:$nRow  nCol:$nCol nIndex:$nDefaultIndex")
                    return nDefaultIndex
                }
            }
        }
        DLog.d(this, "getToggleBtnIndexD() nRow:$nRow  nCol:$nCol nIndex:-1")
        return -1
    }

    /**
     * Yields one entry per row, with "-1" for rows whose cell at nCol is not a toggle; an empty
     * array when there is no data.
     */
    fun getToggleBtnIndexListD(nCol: Int): Array<String> {
        val list = ArrayList<String>()
        val arrGridData = this.arrGridData
        if (arrGridData != null) {
            for (nRow in 0 until arrGridData.size) {
                val rowData = arrGridData.getOrNull(nRow)
                val rowAttr = rowData?.let { gridAttribute.rowAttr(it.rowType) }
                val cellAttr = rowAttr?.cellAttrList?.getOrNull(nCol)
                val sIndex = if (rowData != null && cellAttr != null && cellAttr.cellType == DGridDef.CellType.TOGGLE) {
                    val nDefaultIndex = DGridUtil.getToggleIndexFromCompAttr(cellAttr.subCompAttr)
                    ((rowData.mapRuntimeData[nCol] as? Int) ?: nDefaultIndex).toString()
                } else {
                    "-1"
                }
                list.add(sIndex)
            }
        }
        return list.toTypedArray()
    }

    fun getUsingOnScrollEventD(): Boolean {
        val usingOnScrollEvent = gridAttribute.usingOnScrollEvent
        DLog.d(this, "getUsingOnScrollEventD() - $usingOnScrollEvent")
        return usingOnScrollEvent
    }

    fun getUsingRealTimerD(): Boolean {
        DLog.d(this, "getUsingRealtimeTimerD() - " + gridAttribute.realtimeAttr.usingRealTimer)
        return gridAttribute.realtimeAttr.usingRealTimer
    }

    fun getUsingRealtimeEffectD(): Boolean {
        val usingRealtimeEffect = gridAttribute.realtimeAttr.usingRealtimeEffect
        DLog.d(this, "getUsingRealtimeEffectD() - $usingRealtimeEffect")
        return usingRealtimeEffect
    }

    fun getVerticalScrollEnableD(): Boolean {
        DLog.d(this, "getVerticalScrollEnableD() - $bVerticalScrollEnable")
        return bVerticalScrollEnable
    }

    fun handleButtonClicked(_vBtn: View) {
        DLog.v(this, "handleButtonClicked() - ${_vBtn.id}")
        // id 상위 16bit 는 row, 하위 16bit 는 col (row 가 0xffff 이면 헤더)
        val nRow = _vBtn.id shr 16 and 0xffff
        val nCol = _vBtn.id and 0xffff
        if (nRow == 65535) {
            sendButtonClickEvent(-1, nCol)
            return
        }
        sendButtonClickEvent(nRow, nCol)
    }

    fun handleCheckClicked(_vCheckBtn: View, bSendEvent: Boolean = true) {
        // id 상위 16bit 는 row, 하위 16bit 는 col (row 가 0xffff 이면 헤더)
        var nRow = _vCheckBtn.id shr 16 and 0xffff
        val nCol = _vCheckBtn.id and 0xffff
        val maxCheckCount = gridAttribute.maxCheckCount

        if (_vCheckBtn !is DCheckBox) {
            DLog.e(this, "handleCheckClicked() - type of vCheckBtn is not DCheckBox - javaClass")
            return
        }
        val bChecked = _vCheckBtn.isChecked
        if (nCol < 0) {
            DLog.e(this, "handleCheckClicked() - nCol has negative value - $nCol")
            return
        }
        // Updating other checkboxes below can call back into this method; those nested calls
        // return here without acting. The early returns above happen before the flag is set, so
        // they leave it unchanged.
        if (bIgnoreCheckEvent) {
            return
        }
        bIgnoreCheckEvent = true

        var nHeaderCol = -1
        if (nRow == 65535) {
            // 헤더 체크박스
            if (gridAttribute.isIgnoreHeaderChkBtn) {
                vGridHeader?.setCellRuntimeData(nCol, bChecked)
                val arrChild = vGridHeader?.arrChild
                if (arrChild != null && nCol < arrChild.size) {
                    (arrChild[nCol] as? DCheckBox)?.selectD = bChecked
                }
            } else if (mapRowCellInfo != null) {
                val arrGridData = this.arrGridData
                if (arrGridData != null && arrGridData.size > 0) {
                    // rowType 별로 헤더 컬럼에 연결된 cell 위치
                    val mapCheckCol = HashMap<String, Int>()
                    for (rowAttr in gridAttribute.rowAttrList) {
                        for (nCellIndex in 0 until rowAttr.cellAttrList.size) {
                            if (rowAttr.cellAttrList[nCellIndex].headerCellIndex == nCol) {
                                mapCheckCol[rowAttr.rowType] = nCellIndex
                                break
                            }
                        }
                    }
                    if (mapCheckCol.size > 0) {
                        // Counting starts from the rows already checked, so with maxCheckCount 5
                        // and 3 checked, only 2 more rows get checked before the loop stops.
                        var nCheckedRowCount = getCheckedRowCountD(nCol)
                        for (nIndex in 0 until arrGridData.size) {
                            val rowData = arrGridData[nIndex]
                            val nCellCol = mapCheckCol[rowData.rowType] ?: -1
                            if (nCellCol >= 0) {
                                if (bChecked) {
                                    // Rows in the exception list are never auto-checked by the
                                    // header, and rows already checked are not counted twice.
                                    // Unchecking clears every matching row, exception rows
                                    // included.
                                    if (arrAutoCheckOnExceptionRow?.contains(nIndex) == true
                                        || getCheckStateD(nIndex, nCellCol)) {
                                        continue
                                    }
                                    nCheckedRowCount++
                                    if (maxCheckCount > 0 && nCheckedRowCount > maxCheckCount) {
                                        break
                                    }
                                }
                                // The runtime map and arrData stay in step; arrData is written
                                // only when it has that column.
                                rowData.mapRuntimeData[nCellCol] = bChecked
                                if (nCellCol < rowData.arrData.size) {
                                    rowData.arrData[nCellCol] = bChecked.toString()
                                }
                                val rowView = getRowView(nIndex)
                                if (rowView != null) {
                                    val normalRowLayout = getNormalRowLayout(rowView)
                                    if (normalRowLayout != null && nCellCol < normalRowLayout.arrChild.size) {
                                        (normalRowLayout.arrChild[nCellCol] as? DCheckBox)?.isChecked = bChecked
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (bSendEvent) {
                sendCheckClickEvent(-1, nCol, bChecked)
            }
        } else {
            // Row 체크박스
            val arrGridData = this.arrGridData
            var bSend = true
            if (arrGridData != null && nRow < arrGridData.size) {
                // Exception rows cannot be checked by the user either; the box is reverted and no
                // event is sent.
                if (bChecked && arrAutoCheckOnExceptionRow?.contains(nRow) == true) {
                    _vCheckBtn.selectD = false
                    bSend = false
                } else {
                    var nCheckedCount = 0
                    for (rowData in arrGridData) {
                        val value = rowData.mapRuntimeData[nCol]
                        if (value is Boolean && value) {
                            nCheckedCount++
                        }
                    }
                    // Unchecking is always allowed; checking is allowed only while the checked
                    // count is below maxCheckCount, or when maxCheckCount is zero or less.
                    if (!bChecked || maxCheckCount <= 0 || nCheckedCount < maxCheckCount) {
                        arrGridData[nRow].mapRuntimeData[nCol] = bChecked
                        if (nCol < arrGridData[nRow].arrData.size) {
                            arrGridData[nRow].arrData[nCol] = bChecked.toString()
                        }

                        var bAllChecked = true
                        for (rowData in arrGridData) {
                            val value = rowData.mapRuntimeData[nCol]
                            // A missing value counts as unchecked; a non-Boolean value counts as
                            // checked.
                            if (value == null || value is Boolean && !value) {
                                bAllChecked = false
                                break
                            }
                        }

                        val list = mapRowCellInfo?.get(arrGridData[nRow].rowType)
                        if (list != null && nCol < list.size) {
                            nHeaderCol = list[nCol].attribute.headerCellIndex
                        }

                        if (!gridAttribute.isIgnoreHeaderChkBtn) {
                            if (nHeaderCol >= 0) {
                                vGridHeader?.setCellRuntimeData(nHeaderCol, bAllChecked)
                            }
                            val arrChild = vGridHeader?.arrChild
                            if (arrChild != null && nHeaderCol >= 0 && nHeaderCol < arrChild.size) {
                                val headerCheckBox = arrChild[nHeaderCol] as? DCheckBox
                                // The header box is set only when its state differs, which avoids
                                // a needless echo.
                                if (headerCheckBox != null && headerCheckBox.selectD != bAllChecked) {
                                    headerCheckBox.selectD = bAllChecked
                                }
                            }
                        }
                    } else {
                        // 최대 체크 개수 초과
                        _vCheckBtn.selectD = false
                        // Row -2 in the event marks a check refused for exceeding maxCheckCount.
                        nRow = -2
                    }
                }
            }
            if (bSend && bSendEvent) {
                sendCheckClickEvent(nRow, nCol, bChecked)
            }
        }
        bIgnoreCheckEvent = false
    }

    fun handleFocusChanged(_vInput: DInput, bFocus: Boolean) {
        // Inputs with id Int.MAX_VALUE are not grid cells and are ignored.
        if (_vInput.id != Int.MAX_VALUE) {
            val nRow = _vInput.id shr 16 and 0xffff
            val nCol = _vInput.id and 0xffff
            // The text is read now, so the posted handler gets the value from the moment focus
            // changed.
            val sText = _vInput.getTextD()
            DLog.v(this, "handleTextChanged() - nRow:$nRow nCol:$nCol bFocus:$bFocus")
            post { sendFocusChangeEvent(nRow, nCol, bFocus, sText) }
            return
        }
    }

    fun handleGridReloading() {
        if (gridAttribute.usingHorizontalScroll) {
            // Horizontally scrolled row layouts are collected anew for each reload.
            arrLayoutScr = ArrayList()
        }
        // Fixed rows sit outside the table and must be refreshed separately on reload.
        updateFixedRowViews()
    }

    fun handleHeaderTouched(view: View?, nCol: Int) {
        DLog.v(this, "handleHeaderTouched() - nCol:$nCol")
        if (view != null) {
            DLog.d(this, "handleHeaderTouched() nCol:$nCol")
            val arrHeaderCellInfo = vGridHeader?.arrHeaderCellInfo
            if (arrHeaderCellInfo != null && nCol >= 0 && nCol < arrHeaderCellInfo.size) {
                val info = arrHeaderCellInfo[nCol]
                // A header cell may use both sort and toggle; both run on one touch.
                if (info.attribute.usingSort) {
                    sortColumnWithNextState(nCol)
                }
                if (info.attribute.usingToggle) {
                    toggleColumnWithNextIndex(nCol)
                }
            }
        }
    }

    fun handleHeaderTouched_Long() {
        DLog.v(this, "handleHeaderTouched_Long()")
        if (gridAttribute.headerLongPressHapticEnable) {
            performHapticFeedback(1, 2)
        }
        // Row -1 denotes the header in the long-click event.
        sendRowLongClickEvent(-1)
    }

    override fun initComponent(viewIdD:Int, componentIdD:Int) {
        gridAttribute.viewIdD = viewIdD
        gridAttribute.componentIdD = componentIdD

        gridAttribute.width = DWidthHeight(DWidthHeight.UnitType.HTML_PT, 0f, "")
        gridAttribute.height = DWidthHeight(DWidthHeight.UnitType.HTML_PT, 0f, "")

        gridAttribute.flexDirection = 2
        gridAttribute.flexWrap = 1

        initLayout()
    }

    /**
     * 아무 처리도 하지 않음
     **/
    fun initDefault(){
    }

    /**
     * Rebuilds the header cell info and the row cell info for each rowType. If grouping requires
     * it, header and row cells are first reordered by group order.
     */
    fun initGridInfo(bClearSort:Boolean) {
        if(gridAttribute.usingGroup && gridAttribute.reOrderCellFromGroup) { //그룹이 있다면, 그룹순서로 셀순서를 다시 정리
            val groupIdList = gridAttribute.groupIdList
            if(groupIdList != null) {
                val headerAttr = gridAttribute.headerAttr
                if (headerAttr != null) {
                    // The saved original list is preferred, so a repeated call reorders from the
                    // original order and not from an already regrouped list.
                    val orgHeaderAttrList = headerAttr.orgCellAttrList ?: headerAttr.cellAttrList //이전정보가 있으면 그걸사용해야함
                    val firstRowAttr = gridAttribute.rowAttrList.firstOrNull()

                    var rowHeaderAttrMapList: ArrayList<RowCellAttribute>? = null

                    if (firstRowAttr != null) {
                        val orgRowAttrList = firstRowAttr.orgCellAttrList ?: firstRowAttr.cellAttrList //이전정보가 있으면 그걸사용해야함
                        val tempHeaderAttrList = ArrayList<RowCellAttribute>()

                        //group 순서대로 for문을 돌린다(orgCellList에는 group이 아닌 셀들이 섞여있을수 있으므로, group에 해당하는 cell들만 순서대로 재정의)
                        for (g in groupIdList.indices) {
                            for (item in orgRowAttrList) {
                                val tempItem = item.clone()
                                val headerMapLind = tempItem.headerCellIndex
                                // A cell is kept only if its header index is in range and that
                                // header belongs to group g. Cells outside every group are
                                // dropped.
                                if (headerMapLind >= 0 && headerMapLind < orgHeaderAttrList.size && orgHeaderAttrList[headerMapLind].groupId == groupIdList[g]) {
                                    tempHeaderAttrList.add(tempItem)
                                }
                            }
                        }
                        // The regrouped list becomes active, and the ungrouped original is kept
                        // for later calls.
                        firstRowAttr.cellAttrList = tempHeaderAttrList
                        firstRowAttr.orgCellAttrList = orgRowAttrList
                        rowHeaderAttrMapList = tempHeaderAttrList
                    }

                    // Starts as identity, with slot k holding the new header position of row cell
                    // k. For example, if row cell 0 points at old header 4 and that header lands
                    // first in the new list, slot 0 becomes 0.
                    val rowIndexMapList = Array(rowHeaderAttrMapList?.let { ra -> ra.size } ?: 0) { 0 } //row cell의 headerCellIndex를 새 header 순서에 맞추기 위한 index 저장 (map 역할)
                    for (i in rowIndexMapList.indices) rowIndexMapList[i] = i

                    val tempHeaderAttrList = ArrayList<HeaderCellAttribute>() //화면에 보여지는 순서대로 groupId를 순서대로 찾아 새로운 리스트를 만들기 위해 사용
                    //group 순서대로 for문을 돌린다(orgCellList에는 group이 아닌 셀들이 섞여있을수 있으므로, group에 해당하는 cell들만 순서대로 재정의)
                    for (g in groupIdList.indices) {
                        val headerIdx = orgHeaderAttrList.size
                        for (i in 0 until headerIdx) {
                            val orgItem = orgHeaderAttrList[i]
                            orgItem.groupId?.also { orgHeaderItemGroupId -> //group으로 지정된셀이여야함
                                if (orgHeaderItemGroupId == groupIdList[g]) {
                                    val gi = orgItem.clone()
                                    // index is set to the group's position, so header cells from
                                    // the same group share one index.
                                    gi.index = g
                                    tempHeaderAttrList.add(gi)

                                    rowHeaderAttrMapList?.also {ra ->
                                        val rowMapIndex = ra.size
                                        for (k in 0 until rowMapIndex) {
                                            if (ra[k].headerCellIndex == i) {
                                                // This is the position of the header cell just
                                                // appended.
                                                rowIndexMapList[k] = tempHeaderAttrList.size - 1 // 새 header 위치(tempHeaderAttrList의 마지막 index)로 변경
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    rowHeaderAttrMapList?.also { ra ->
                        val rowMapIndex = ra.size
                        for (i in 0 until rowMapIndex) {
                            // Remapping happens only after the loop. During the loop, each row
                            // cell is still matched against its old header index i, so rewriting
                            // headerCellIndex there would break later matches.
                            ra[i].headerCellIndex = rowIndexMapList[i]
                        }
                    }
                    headerAttr.cellAttrList = tempHeaderAttrList /** 그룹구성에 의한 정렬 반영*/
                    headerAttr.orgCellAttrList = orgHeaderAttrList /** 원본셋팅은 보관*/
                }
            }
        }

        // If headers are off, this stays empty, and row cells are linked to no header.
        val initCellInfoList = ArrayList<HeaderCellInfo>()
        if(gridAttribute.usingHeader) {
            gridAttribute.headerAttr?.let { headerAttr ->
                headerAttr.cellAttrList.forEach {
                    val cellInfo = HeaderCellInfo(it)
                    cellInfo.sortState = it.defaultSortState
                    cellInfo.toggleIndex = it.defaultToggleIndex

                    initCellInfoList.add(cellInfo)
                }
            }
        }

        if(bClearSort) {
            // Clearing sort forgets the last sorted column, and header cells keep their default
            // sort and toggle state.
            this.nLastSortedHeaderColumn = -1
        } else {
            val arrHeaderCellInfo = vGridHeader?.arrHeaderCellInfo
            // Previous sort and toggle state is copied by position, and only when the header cell
            // count is unchanged. Otherwise the defaults stay.
            if(arrHeaderCellInfo != null && arrHeaderCellInfo.size == initCellInfoList.size) {
                for (i in initCellInfoList.indices) {
                    initCellInfoList[i].sortState = arrHeaderCellInfo[i].sortState
                    initCellInfoList[i].toggleIndex = arrHeaderCellInfo[i].toggleIndex
                }
            }
        }

        // This must be assigned before the row loop, which reads vGridHeader's arrHeaderCellInfo
        // to link row cells. If vGridHeader is null, no row cell gets sort or toggle state.
        vGridHeader?.arrHeaderCellInfo = initCellInfoList

        //HeaderCellInfo가 RowCellInfo를 Reference로 보관한다.
        mapRowCellInfo = HashMap()
        for (rowAttribute in gridAttribute.rowAttrList) {
            val rowCellInfoList = ArrayList<RowCellInfo>()
            var nPrevCellInfoIndex = -1
            var nColumnOffsetZero = 0
            rowAttribute.cellAttrList.forEachIndexed { index, cellAttribute ->
                val rowCellInfo = RowCellInfo(index, cellAttribute)

                val nHeaderCellIndex = cellAttribute.headerCellIndex

                vGridHeader?.arrHeaderCellInfo?.let { arrHeaderCellInfo->
                    if (nHeaderCellIndex >= 0 && nHeaderCellIndex < arrHeaderCellInfo.size) {
                        // nColumnOffsetZero counts consecutive row cells that share one header
                        // cell, and it restarts when the header changes. For example, with three
                        // cells under header 2 and toggleIndex 1, only the second cell is visible.
                        if(nPrevCellInfoIndex != nHeaderCellIndex) {
                            nPrevCellInfoIndex = nHeaderCellIndex
                            nColumnOffsetZero = 0
                        }

                        val headerCellInfo = arrHeaderCellInfo[nHeaderCellIndex]
                        if(headerCellInfo.attribute.usingSort) {
                            rowCellInfo.sortState = headerCellInfo.sortState
                        }

                        if(headerCellInfo.attribute.usingToggle) {
                            rowCellInfo.bVisible = (headerCellInfo.toggleIndex == nColumnOffsetZero)
                        }

                        headerCellInfo.arrRowCellInfo.add(rowCellInfo)
                        nColumnOffsetZero++
                    }
                }

                rowCellInfoList.add(rowCellInfo)
            }

            // The map is keyed by rowType, so a later row attribute with the same rowType replaces
            // an earlier one.
            mapRowCellInfo?.put(rowAttribute.rowType, rowCellInfoList)
        }
    }

    /**
     * Normal RowData LiveEventListener
     **/
    fun handleNormalRowTouched(view:GridTableView?, _rowView:NormalRowLayout, nRow:Int, colView:View?, nCol:Int, bSendEvent:Boolean = true, bIgnoreChk:Boolean = false) {
        DLog.v(this, "handleNormalRowTouched() - nRow:$nRow nCol:$nCol bSendEvent:$bSendEvent")

        // While a touch effect is playing, further touches are ignored. The flag is cleared only
        // inside the effect callback.
        if (!bPlayingRowTouchEffect) {
            bPlayingRowTouchEffect = true

            //이전 선택 Row가 있는 경우 이전 Row의 selected 효과 제거
            val nSelRowIndexBefore = nSelectedRowIndex
            // The new selection is recorded before the effect finishes, so it is already current
            // when the callback sends the event.
            nSelectedRowIndex = nRow
            if (nSelRowIndexBefore != -1) {
                getRowView(nSelRowIndexBefore)?.also { rowView ->
                    getNormalRowLayout(rowView)?.also { normalRow ->
                        showRowSelectedEffect(normalRow, false)
                    }
                }
            }

            //선택 Row의 touch 효과 처리
            showRowTouchEffect(_rowView, bSendEvent) {
                //선택 Row의 selected 효과 처리
                showRowSelectedEffect(_rowView, true)

                //Send Event
                if (bSendEvent) {
                    if(gridAttribute.usingDetailEvent) {
                        sendRowClickEvent(nRow, nCol, _rowView, colView, bIgnoreChk)
                    }else {
                        sendRowClickEvent(nRow, nCol, bIgnoreChk = bIgnoreChk)
                    }
                }
                bPlayingRowTouchEffect = false
            }
        }
    }

    fun handleNormalRowTouched_Long(view:GridTableView?, _rowView:NormalRowLayout, nRow:Int) {
        DLog.v(this, "handleNormalRowTouched_Long() - nRow$nRow")

        when(gridAttribute.rowTouchEffect) {
            // With NONE, the long-click is sent at once and the effect flag is not checked or set.
            DGridDef.RowTouchEffect.NONE -> { sendRowLongClickEvent(nRow) }

            else -> {
                if (!bPlayingRowTouchEffect) {
                    bPlayingRowTouchEffect = true

                    showRowTouchEffect(_rowView, true) {
                        sendRowLongClickEvent(nRow)
                        bPlayingRowTouchEffect = false
                    }
                }
            }
        }
    }

    /**
     * Drag 이벤트 처리 함수 - Data정보를 Move
     * @param nFromRow 출발지
     * @param nToRow 목적지
     **/
    fun handleRowMoved(nFromRow:Int, nToRow:Int) {
        val arrGridDataList = arrGridData?.let { arrGridData }?: return

        // Row numbers passed in exclude fixed rows. For example, with fixedRowCnt 2, nFromRow 0 is
        // data index 2.
        var from = nFromRow + gridAttribute.fixedRowCnt
        var to = nToRow + gridAttribute.fixedRowCnt

        if(to < 0 || from < 0 || from >= arrGridDataList.size || to >= arrGridDataList.size || from == to) return

        // nIndex values are captured instead of positions, because the reordering work may run
        // when positions have changed. The lambda looks both rows up again by nIndex.
        val nFromIndex = arrGridDataList[from].nIndex
        val nToIndex = arrGridDataList[to].nIndex
        executeReorderingWork { arrData ->
            //작업 실행 시점의 위치를 nIndex로 다시 찾는다
            for (j in arrData.indices) {
                if (arrData[j].nIndex == nFromIndex) {
                    from = j
                } else if (arrData[j].nIndex == nToIndex) {
                    to = j
                }
            }
            if (from in arrData.indices && to in arrData.indices && from != to) {
                // Removing first shifts later items left, so inserting at `to` leaves the item at
                // final index `to`. For example, with [A,B,C,D], from 0 to 2 gives [B,C,A,D].
                arrData.add(to, arrData.removeAt(from))
            }
        }
    }

    /**
     * Drop 이벤트 처리 함수 - Data Change 이벤트 및 View 처리를 담당하는 함수
     * @param nFromRow 출발지
     * @param nToRow 목적지
     **/
    fun handleRowMovedComplete(nFromRow:Int, nToRow:Int) {
        val from = nFromRow + gridAttribute.fixedRowCnt
        val to = nToRow + gridAttribute.fixedRowCnt

        arrGridData?.also { arrGridData ->
            if(from >= 0 && to >= 0 && from < arrGridData.size && to < arrGridData.size) {
                if (from != to) {
                    //nIndex와 pos는 미리서 from, to를 가지고 있어도 상관없다. 이 handleRowMovedComplete 내에서 다른 nIndex로 변경되는 경우가 없기 때문이다.
                    val tempItem = arrGridData[from].nIndex
                    val replaceTempItem = arrGridData[to].nIndex

                    var fromIndex = -1
                    var pos = -1
                    for (j in arrGridData.indices) {
                        if (arrGridData[j].nIndex == tempItem) {
                            fromIndex = j
                        } else if (arrGridData[j].nIndex == replaceTempItem) {
                            pos = j
                        }
                        if (fromIndex != -1 && pos != -1) {
                            // The MOVE event is sent only once both nIndex values are found in the
                            // list.
                            sendGridDataChangedEvent(DGridDef.GridChangedEvent.MOVE, nFromRow + gridAttribute.fixedRowCnt, nToRow + gridAttribute.fixedRowCnt)
                            break
                        }
                    }
                } else {
                    // Dropping a row on its own position reports NOTHING.
                    sendGridDataChangedEvent(DGridDef.GridChangedEvent.NOTHING, from, to)
                }
            }
        }

        // The reload is posted even when the indices are out of range or the data is null.
        post{ reloadDataForRowMove() }
    }

    /**
     * SwitchButton - OnClick LiveEventListener
     **/
    fun handleSwitchClicked(_vSwitch:DSwitchButton) {
        DLog.v(this, "handleSwitchClicked() - ${_vSwitch.id}")
        // The id packs the row in the high 16 bits and the column in the low 16 bits. For example,
        // 0x00030005 gives row 3, col 5. Row 65535 marks the float row and is reported as -1.
        val nRow = (_vSwitch.id shr 16) and 0xFFFF
        val nCol = _vSwitch.id and 0xFFFF
        // The switch's index is 1 when it is on, 0 when off.
        val nSwitchIndex = if (_vSwitch.attrs().switchState) 1 else 0

        if(nRow == 65535) { //float Row의 경우
            sendSwitchClickEvent(-1, nCol, nSwitchIndex)
        } else {
            sendSwitchClickEvent(nRow, nCol, nSwitchIndex)
        }
    }

    /**
     * EditText - TextChanged LiveEventListener
     **/
    fun handleTextChanged(_vInput:DInput) {
        // An id of Int.MAX_VALUE is skipped. It would otherwise decode to row 32767, col 65535.
        if(_vInput.id != Int.MAX_VALUE) {
            val nRow = (_vInput.id shr 16) and 0xFFFF
            val nCol = _vInput.id and 0xFFFF

            val sText = _vInput.getTextD()
            DLog.v(this, "handleTextChanged() - nRow:$nRow nCol:$nCol sText:$sText")

            if(nRow == 65535) { //float Row의 경우에는 따로 Data 변경이 없고, Callback만 수행
                sendTextChangeEvent(-1, nCol, sText)
            } else {
                val arrGridDataList = arrGridData
                // The text is stored only when row and column are in range, but the change event
                // is sent either way.
                if (arrGridDataList != null && nRow < arrGridDataList.size && nCol < arrGridDataList[nRow].arrData.size) {
                    arrGridDataList[nRow].arrData[nCol] = sText
                }

                sendTextChangeEvent(nRow, nCol, sText)
            }
        }
    }

    /**
     * RadioBox - OnClick LiveEventListener
     **/
    fun handleRadioBoxClicked(_vCheckBtn:DRadioBox, bSendEvent:Boolean = true) {
        val nRow = (_vCheckBtn.id shr 16) and 0xFFFF
        val nCol = _vCheckBtn.id and 0xFFFF
        val bCheck = _vCheckBtn.isChecked

        // A nested call made while this one runs returns without changing data or sending events.
        if(bIgnoreCheckEvent) return
        bIgnoreCheckEvent = true

        //모든 Row를 순회하며 선택 Row 외의 체크값들을 취소상태로 처리함
        arrGridData?.forEachIndexed { index, rowData ->
            rowData.mapRuntimeData[nCol] = if (index == nRow) bCheck else false
        }

        // Unchecking never sends an event.
        if(bSendEvent && bCheck) {
            sendCheckClickEvent(nRow, nCol, bCheck)
        }

        bIgnoreCheckEvent=false
    }

    /**
     * ToggleButton - OnClick LiveEventListener
     **/
    fun handleToggleClicked(_vToggle:DToggleButton) {
        DLog.v(this, "handleToggleClicked() - ${_vToggle.id}")
        val nRow= (_vToggle.id shr 16) and 0xffff
        val nCol = _vToggle.id and 0xffff

        val nIndex = _vToggle.toggleIndexD
        if(nRow == 65535) {
            sendToggleClickEvent(-1, nCol, nIndex)
        } else {
            arrGridData?.getOrNull(nRow)?.also { rowData ->
                gridAttribute.rowAttr(rowData.rowType)?.let { rowAttribute->
                    rowAttribute.cellAttrList.getOrNull(nCol)?.let { cellAttribute ->
                        if(cellAttribute.cellType == DGridDef.CellType.TOGGLE) {
                            // The index is stored only for TOGGLE cells, but the event is sent for
                            // any cell.
                            rowData.mapRuntimeData[nCol] = nIndex
                        }
                    }
                }
            }
            sendToggleClickEvent(nRow, nCol, nIndex)
        }
    }

    /**
     * RealtimeTypes - handler
     **/
    fun handleRealtimeData(_arrRtData:Array<String>, nType:Int, _gidcInfo:GidcInfo, bUseKey:Boolean = false) {
        when(gridAttribute.realtimeAttr.realtimeType) {
            DGridDef.RealtimeType.UPDATE_BY_KEY -> rtime_updateByKey(_arrRtData, nType, _gidcInfo)
            DGridDef.RealtimeType.INSERT -> rtime_insert(_arrRtData, nType, _gidcInfo)
            DGridDef.RealtimeType.INSERT_UPDATE -> rtime_insertUpdate(_arrRtData, nType, _gidcInfo)
            DGridDef.RealtimeType.UPDATE -> rtime_update(_arrRtData, nType, _gidcInfo)
            else -> { }
        }
    }

    /**
     * Realtime 처리하지 않을 Key 리스트 setter
     * @param _strGidc 처리하지않을 Key
     * @param bIgnore 처리 여부
     **/
    fun ignoreRealtimeGidcD(_strGidc:String, bIgnore:Boolean) {
        DLog.d(this@DGrid, "ignoreRealtimeGidcD() - GIDC:$_strGidc Ignore:$bIgnore")

        if(arrGidcIgnore==null) {
            arrGidcIgnore = ArrayList()
        }

        val nIndex = arrGidcIgnore?.indexOf(_strGidc) ?: -1
        // Adding only when absent and removing only when present keeps the list free of
        // duplicates.
        if (nIndex >= 0 && !bIgnore) {
            //예외에 등록된 애여야하고 ignore설정은 해제를 원함
            arrGidcIgnore?.removeAt(nIndex)
        } else if (nIndex == -1 && bIgnore) {
            //예외에 등록되어 있지 않아야하고, ignore설정을 원함
            arrGidcIgnore?.add(_strGidc)
        }
    }

    //========================================================================================
    //
    //  Internal Method
    //
    //========================================================================================
  
    /** Platform Initialize Method */
    fun initLayout() {
        //initialize grid layout
        val vBaseLayout = CardView(context)
        vBaseLayout.layoutParams = DDivLayout.LayoutParams(DDivLayout.LayoutParams.MATCH_PARENT, DDivLayout.LayoutParams.MATCH_PARENT)//cardView
        this.vBaseLayout = vBaseLayout
        this.addView(this.vBaseLayout)

        // gridAttribute must be set before initLayout runs.
        val vGridHeader = DGridHeader(context, gridAttribute!!)
        vGridHeader.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0)
        vGridHeader.onTouchListener = { v, btn -> handleHeaderTouched(v, btn) }
        vGridHeader.onLongTouchListener = { handleHeaderTouched_Long() }
        vGridHeader.onBtnClicked = { vBtn -> handleButtonClicked(vBtn) }
        vGridHeader.onToggleClicked = { vToggle -> handleToggleClicked(vToggle) }
        vGridHeader.onCheckClicked = { vCheck -> handleCheckClicked(vCheck) }
        vGridHeader.vArrowHeader.setOnHScrollListener(object :ArrowHScrollView.OnHScrollListener {
            override fun onScrollX(scrollX: Int) {
                // Header scrolling moves every scrollable row area to the same x and keeps each
                // one's own y.
                var iter: Iterator<DDiv>

                if (arrLayoutScr != null) {
                    iter = arrLayoutScr !!.iterator()
                    while (iter.hasNext()) {
                        val scr = iter.next()
                        scr.scrollTo(scrollX, scr.scrollY)
                    }
                }

                if (arrLayoutScrFixed != null) {
                    iter = arrLayoutScrFixed !!.iterator()
                    while (iter.hasNext()) {
                        val scr = iter.next()
                        scr.scrollTo(scrollX, scr.scrollY)
                    }
                }
                // The left gradient shows once the header is scrolled away from the start.
                if (vGradientL != null) {
                    vGradientL?.setVisibleIf { scrollX > 0 }
                }
                if (vGradientR != null) {
                    // The right gradient shows while content remains to the right. With content
                    // 800 and viewport 300, it shows while scrollX < 500. Without a child, the
                    // limit is negative, so it never shows.
                    vGradientR?.setVisibleIf {
                        scrollX < (vGridHeader.vArrowHeader.getChildAt(0)?.width ?: 0) - vGridHeader.vArrowHeader.width
                    }
                }
            }

            override fun onArrowScrollBegin() {
                bTouchDown = true
            }

            override fun onArrowScrollEnd() {
                // SCROLL_END reaches the timer at most once per scroll begin.
                if (bTouchDown) {
                    bTouchDown = false
                    startOrStopRealDataTimer(RealDataTimer.SCROLL_END)
                }
            }
        })
        this.vGridHeader = vGridHeader

        vFixedRowLayout = LinearLayout(context)
        // The fixed-row area starts hidden with zero height and 1px bottom padding.
        vFixedRowLayout !!.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0)
        vFixedRowLayout !!.orientation = LinearLayout.VERTICAL
        vFixedRowLayout !!.setPadding(0, 0, 0, 1)
        vFixedRowLayout !!.visibility = View.GONE

        val swipeRefreshLayout = SwipeRefreshLayout(context)
        vSwipeRefreshLayout = swipeRefreshLayout
        vSwipeRefreshLayout !!.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        vSwipeRefreshLayout?.setOnRefreshListener {
            clearGridDataD()
            // The spinner is cleared after pullToRefreshTimeout even if no data arrives. Data is
            // cleared before the refresh event goes out.
            swipeRefreshLayout.postDelayed( {
                clearGridRefreshingIndicatorD()
            }, gridAttribute.pullToRefreshTimeout )
            sendDataRefreshEvent()
        }

        val parser : XmlPullParser = context.getResources().getXml(R.xml.gridrecyclerview)
        var attributes : AttributeSet? = null
        try {
            // These calls advance to the root tag of gridrecyclerview so its attributes are read.
            // On failure, attributes stays null and the table is built without them.
            parser.next();
            parser.nextTag();
            attributes  = Xml.asAttributeSet(parser);
        } catch ( e: XmlPullParserException) {
            DLog.e(this, "initLayout() - exception during making recyclerview attribute - ${e.localizedMessage}");
        } catch ( e : Exception) {
            DLog.e(this, "initLayout() - exception during making recyclerview attribute - ${e.localizedMessage}");
        }

        vTableView = GridTableView(context, attributes)
        vTableView!!.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Rows tracked for the previous table are dropped before a new one is created.
        activeTableRowMap.clear()
        // With no item animator, inserts, updates and removals show no animation.
        vTableView!!.itemAnimator = null
        vTableView!!.layoutManager = TableLayoutManager(vTableView!!.context)
        (vTableView!!.layoutManager as TableLayoutManager?)?.orientation = LinearLayoutManager.VERTICAL
        (vTableView!!.layoutManager as TableLayoutManager?)?.isVerticalScrolllEnabled = this.bVerticalScrollEnable
        (vTableView!!.layoutManager as TableLayoutManager?)?.setSmoothScrollbarEnabled(true)

        val gd =  GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(-21846, -5592321)
        )
        gd.cornerRadius = 0f

        vTableView!!.setVerticalScrollBarEnabled(false)
        vTableView!!.isScrollbarFadingEnabled = true
        vTableView!!.addOnScrollListener(this.mTableViewScrollListener)
        // A second pointer is not dispatched to a different row.
        vTableView!!.isMotionEventSplittingEnabled = false
        vTableView!!.addItemDecoration(object: RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // Without itemSpace, rows get no extra offsets.
                if (attrs().itemSpace!= null) {
                    val itemSpacePx = Util.convertDWidthHeightToPx(vTableView!!.context, DWidthHeight.createWithString(
                        attrs().itemSpace!!, DWidthHeight.UnitType.MATCH), 100) / 2
                    outRect.top = itemSpacePx
                    outRect.bottom = itemSpacePx
                }
            }

            override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                super.onDrawOver(c, parent, state)
                val adapter = parent.adapter
                val tableAdapter = (if (adapter is TableAdapter) adapter else null) ?: return

                val stickyViewHolder = tableAdapter.stickyViewHolder
                if (stickyViewHolder == null) {
                    return
                }

                // The sticky row slides up as row 1 rises, but never past its height minus
                // stickyRowVisibleHeight. Example: height 100, visible 20; row 1 top at 30 gives
                // -70, and top at -50 gives -150, clamped to -80.
                val holder = parent.findViewHolderForAdapterPosition(1)
                var fixViewPos =
                    if (holder != null) {
                        var i = holder.itemView.top - stickyViewHolder.itemView.height
                        if (Math.abs(i) > stickyViewHolder.itemView.height - stickyRowVisibleHeight) {
                            i = -(stickyViewHolder.itemView.height - stickyRowVisibleHeight)
                        }
                        i
                    } else if ((vTableView?.layoutManager as? TableLayoutManager)?.canScrollVertically() != true) {
                        0
                    } else {
                        -(stickyViewHolder.itemView.height - stickyRowVisibleHeight)
                    }

                // Pinning applies only when row 0 is a sticky row.
                if (tableAdapter.isStickyView(0)) {
                    // The detached sticky view is attached to the base layout only when it reaches
                    // the collapsed offset. It then stays pinned there with stickyRowVisibleHeight
                    // showing.
                    if ( (tableAdapter .stickyView ?.parent ?: null) == null && fixViewPos == -(stickyViewHolder.itemView.height - stickyRowVisibleHeight)) {
                        val param =
                            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, stickyViewHolder.itemView.height)
                        param.setMargins(0, fixViewPos, 0, 0)
                        vBaseLayout!!.addView(tableAdapter.stickyView , param)
                    } else if ((tableAdapter.stickyView?.parent ?: null) != null && fixViewPos != -(stickyViewHolder.itemView.height - stickyRowVisibleHeight)) {
                        vTableView!!.post {
                            val stickyParent = tableAdapter.stickyView?.parent
                            if (stickyParent is ViewGroup) {
                                val vg = stickyParent
                                vg.layoutAnimation = null
                                vg.removeView(tableAdapter.stickyView )
                            }
                        }
                    }
                }
            }
        })
        vSwipeRefreshLayout?.addView(vTableView)
        this.realDataTimer = null
        // The grid is made clickable, so taps on empty areas are consumed here and do not reach
        // the parent.
        setOnClickListener {
            // do nothing
        }
    }

    /** Internal Use Method */
    fun initLayoutAddView() {
        // Add order sets z-order: the table is drawn over the fixed rows, the header over the
        // table, and the gradients on top. The no-data layout is added last, above all.
        vBaseLayout !!.removeAllViews()
        vFixedRowLayout?.let { vBaseLayout !!.addView(it) }
        vSwipeRefreshLayout?.let { vBaseLayout !!.addView(it) }
        vGridHeader?.let { vBaseLayout !!.addView(it) }
        vGradientL?.let { vBaseLayout !!.addView(it) }
        vGradientR?.let { vBaseLayout !!.addView(it) }
        initNoDataMsgLayout()
    }

    fun initNoDataMsgLayout() {
        // Old no-data views are detached and fields cleared first, so this can run repeatedly.
        vNoDataMsgLayout?.removeAllViews()
        vBaseLayout !!.removeView(vNoDataMsgLayout)
        vNoDataMsgLayout = null
        vNoDataMsgImage = null
        vNoDataMsgLabel1 = null
        vNoDataMsgLabel2 = null

        if (gridAttribute.usingNoDataImage) {
            //initialize no data msg layout
            val layout = FrameLayout(context)
            // The no-data layout is created only when usingNoDataImage is set.
            vBaseLayout !!.addView(layout)
            vNoDataMsgLayout = layout
            val image = DImage()
            image.scaleType = ImageView.ScaleType.FIT_CENTER
            val grdImage = gridAttribute.noDataImage
            if (grdImage != null) {
                image.noCacheD = true
                image.srcD = grdImage.strImage
            }
            layout.addView(image)
            vNoDataMsgImage = image

            run {
                val msg = gridAttribute.noDataMsgText1

                val label = if (msg != null) {
                    val label = DLabel()
                    label.setTextAlignD("center")
                    // The line limit equals the number of newline-separated lines, so "a\nb" gives
                    // 2.
                    label.setMaxLineD(msg.split("\n").size)
                    label.setTextD(msg)

                    val colorSize = gridAttribute.noDataMsgSizeColor1
                    // Element 0 is used as the font size and element 1 as the colour. Without this
                    // pair, the label is never added.
                    if (colorSize != null) {
                        label.setFontSizeD(colorSize[0])
                        label.setColorD(colorSize[1])

                        layout.addView(label)
                        vNoDataMsgLabel1 = label
                        label
                    } else {
                        null
                    }
                } else {
                    null
                }

                // An unused label leaves vNoDataMsgLabel1 null.
                if (label == null) {
                    layout.removeView(vNoDataMsgLabel1)
                    vNoDataMsgLabel1 = null
                }
            }

            run {
                val msg = gridAttribute.noDataMsgText2

                val label = if (msg != null) {
                    val label = DLabel()
                    label.setTextAlignD("center")
                    label.setMaxLineD(msg.split("\n").size)
                    label.setTextD(msg)

                    val colorSize = gridAttribute.noDataMsgSizeColor2
                    if (colorSize != null) {
                        label.setFontSizeD(colorSize[0])
                        label.setColorD(colorSize[1])

                        layout.addView(label)
                        vNoDataMsgLabel2 = label
                        label
                    } else {
                        null
                    }
                } else {
                    null
                }

                if (label == null) {
                    layout.removeView(vNoDataMsgLabel2)
                    vNoDataMsgLabel2 = null
                }
            }
            // The no-data layout starts hidden and is sized before it is first shown.
            vNoDataMsgLayout?.visibility = View.GONE
            resizeNoDataMsgLayout()
        }
    }

    /** Initializing RealDataTimer Object */
    fun initRealDatatimer() {
        realDataTimer = RealDataTimer()
        realDataTimer!!.setRealDataTimerListener(realTimerListener)
        if (realDataTimer != null) {
            // UPDATE_BY_KEY and INSERT_UPDATE get a keyed queue, while INSERT and UPDATE get a
            // plain queue. Other types create neither.
            when (gridAttribute.realtimeAttr.realtimeType) {
                DGridDef.RealtimeType.UPDATE_BY_KEY,
                DGridDef.RealtimeType.INSERT_UPDATE -> {
                    realDataKvQueue = RealDataTimer.KvQueue()
                }
                DGridDef.RealtimeType.INSERT ,
                DGridDef.RealtimeType.UPDATE -> {
                    realDataQueue = RealDataTimer.Queue()
                }
                else -> {}
            }
        }
    }

    fun initRealtimeInfo() {
        if (arrGidcInfo != null) {
            arrGidcInfo !!.clear()
        } else {
            arrGidcInfo = ArrayList<GidcInfo> ()
        }
        // The listener is detached before the timer is dropped, so the old timer no longer calls
        // back.
        realDataTimer?.setRealDataTimerListener(null)
        realDataTimer = null

        gridAttribute.realtimeAttr.gidcInfoList?.forEach(action = {
            if (it.size > 2) {
                val gidc: String = it[0]
                // An unparsable nid becomes 0 and an unparsable index becomes -1. Example:
                // ["G","3","1","x"] gives nid 3 and idx [1, -1].
                val nid: Int = it[1].toIntOrNull() ?: 0
                val idx: ArrayList<Int> = ((it.subList(2, it.size)).mapTo(ArrayList(), { it.toIntOrNull() ?: -1 }))
                addGidcInfo(gidc, nid, idx)
            }
        })
    }

    fun initTableView() {
        nSelectedRowIndex = -1
        vTableView?.nScrollBarColor = DGridDef.scrollBarColorDefault
        if (gridAttribute.usingEditGrid) {
            vTableView?.beginEditing(mTableViewItemEditCallback)
        }

        for (nRow in 0 until gridAttribute.rowAttrList.size) {
            // View types are nRowTypeBase plus the row attribute's position, and up to 20 views of
            // each are kept for reuse.
            vTableView?.recycledViewPool?.setMaxRecycledViews(nRowTypeBase + nRow, 20)
        }

        vSwipeRefreshLayout?.let { swipeRefreshLayout ->
            swipeRefreshLayout.isEnabled = (gridAttribute.usingPullToRefresh && !gridAttribute.usingEditGrid)
        }

    } // end of initTableView()

    fun insertRowD(index: Int, _arrRowData: Array<String>) {
        insertRowData(index, _arrRowData, true)
    }

    fun insertRowData(_index: Int, _arrRowData: Array<String>, _bReload: Boolean) {

        var index = _index

        // check params
        if (arrGridData.isNullOrEmpty()) {
            // With no existing data the grid is replaced by this single row, and index and
            // _bReload are ignored.
            setGridDataListD(arrayOf(_arrRowData)) // set new data
            return
        }

        // check DATA
        if (_arrRowData.isEmpty() == true) {
            DLog.e(this, "insertRowData() - size of row data array is zero")
            return
        }

        // The row type is read from column indexOfRowType, so the array must reach that column.
        if (_arrRowData.size <= gridAttribute.indexOfRowType) {
            DLog.e(this, "insertRowData() - size of row data array should be bigger than indexOfRowType")
            return
        }

        arrGridData?.let { arrGridData ->
            if (index == -1) index = arrGridData.size

            // index equal to size is allowed and appends. -1 was already turned into that value.
            if (index < 0 || index > arrGridData.size) {
                DLog.e(this, "inserting row index is out of range")
                return
            }

            // If no row type can be resolved for the data, nothing is inserted and nothing is
            // logged.
            DGridUtil.getRowType(_arrRowData, gridAttribute)?.let { rowType ->

                val rowData = RowData(index, _arrRowData, rowType)
                rowData.nFoldingRowIdDataIndex = gridAttribute.foldingRowIdCol
                rowData.nFoldingRowStateDataIndex = gridAttribute.foldingRowStateCol

                // copy additional data from row attribute
                gridAttribute.rowAttr(rowType)?.let { rowAttr ->
                    rowAttr.sortAction?.let { sortAction ->
                        rowData.sortAction = sortAction
                    }
                }

                rowData.nIndex = index
                rowData.nCurrentIndex = index

                // make temp map
                val tmpMapRowBgColor = HashMap<Int, Int>()
                val tmpMapRowBorderColor = HashMap<Int, Pair<Int, Int>>()
                val tmpMapCellTextAttr = HashMap<Int, HashMap<Int, JSONObject>>()
                val tmpMapRowHeight = HashMap<Int, String>()

                // move all corresp. data
                for (data in arrGridData) {
                    if (data.nIndex >= index) data.nIndex++

                    val curIndex = data.nCurrentIndex

                    // curIndex holds the key before the shift, so map entries move with their row.
                    // For example, inserting at 2 moves a background colour keyed 3 to key 4. Rows
                    // below index keep their keys. Map entries whose key matches no row are
                    // dropped, and the new row starts with none.
                    if (data.nCurrentIndex >= index) data.nCurrentIndex++

                    mapRowBgColor?.get(curIndex)?.let { color ->
                        tmpMapRowBgColor.put(data.nCurrentIndex, color)
                    }

                    mapRowBorderColor?.get(curIndex)?.let { color ->
                        tmpMapRowBorderColor.put(data.nCurrentIndex, color)
                    }

                    mapCellTextAttribute?.get(curIndex)?.let { attr ->
                        tmpMapCellTextAttr.put(data.nCurrentIndex, attr)
                    }

                    mapRowHeight?.get(curIndex)?.let { height ->
                        tmpMapRowHeight.put(data.nCurrentIndex, height)
                    }
                }

                // The selection follows its row when a row is inserted at or before it.
                nSelectedRowIndex = if (nSelectedRowIndex != -1 && nSelectedRowIndex >= index) {
                    nSelectedRowIndex + 1
                } else {
                    nSelectedRowIndex
                }

                // insert row data################################
                arrGridData.add(index, rowData)

                // A maxRowCnt of 0 or less means no limit. Over the limit, the last row is removed
                // even when it is the row just added at the end: with maxRowCnt 3 and 3 rows,
                // inserting at 3 removes the new row.
                if ((gridAttribute.maxRowCnt > 0) && (arrGridData.size > gridAttribute.maxRowCnt)) {
                    // over max row count, remove last row
                    val removeIndex = arrGridData.size - 1
                    arrGridData.removeAt(removeIndex)

                    // removeIndex is already the shifted key of the trimmed row, so its entries
                    // are dropped from the rebuilt maps.
                    tmpMapRowBgColor.remove(removeIndex)
                    tmpMapRowBorderColor.remove(removeIndex)
                    tmpMapCellTextAttr.remove(removeIndex)
                    tmpMapRowHeight.remove(removeIndex)
                }

                mapRowBgColor = tmpMapRowBgColor
                mapRowBorderColor = tmpMapRowBorderColor
                mapCellTextAttribute = tmpMapCellTextAttr
                mapRowHeight = tmpMapRowHeight

                //처음으로 등장한 foldingId를 찾아 visible을 설정
                if (gridAttribute.usingRowFolding) {
                    rowData.foldingRowId?.let { foldingRowId ->
                        val split = foldingRowId.split(gridAttribute.foldingIdSep)
                        // The parent id is the row id minus its last segment. With separator "."
                        // the id "a.b.c" gives parent "a.b". Only the first row with that id is
                        // checked, and if it is hidden or folded the new row takes the folded
                        // state.
                        if (split.size > 1) {
                            val superRowId = split.subList(0, split.size - 1).joinToString(gridAttribute.foldingIdSep)
                            for (pos in 0 until arrGridData.size) {
                                val superRow = arrGridData.getOrNull(pos)
                                if (superRow != null && superRow.foldingRowId == superRowId
                                    && ((superRow.isVisibleByFolding == false) || (superRow.isFoldedState() == true))) {
                                    rowData.changeVisibilityFromFoldedState(true)
                                    break
                                }
                            }
                        }
                    }
                }

                sendGridDataChangedEvent(
                    DGridDef.GridChangedEvent.ADD,
                    index
                )

                // 새로 그려야 하는 row로 설정
                makeRowDirty(index)

                // Rows inside the fixed area are not adapter items, so they always go through a
                // full reload.
                if (index < gridAttribute.fixedRowCnt) {
                    reloadData()
                    return
                } else if (_bReload) {
                    reloadData()
                    return
                }

                // check adapter
                val _index = index - gridAttribute.fixedRowCnt
                // Adapter positions skip the fixed rows: with fixedRowCnt 2, data index 5 is item
                // 3.
                vTableView?.makeAnimationDisable()
                (vTableView?.adapter as? TableAdapter)?.let { adapter  ->
                    adapter.notifyItemInserted(_index)
                }
            }
        }
    } // end of insertRowData()

    fun insertRowWithFoldingIdD(_strRowId: String, _arrRowData: Array<String>, _bReload: Boolean) {
        DLog.d(this, "insertRowWithFoldingIdD() - _strRowId:$_strRowId _bReload:$_bReload")
        var index = -1

        arrGridData?.let { arrGridData ->
            val superRowId = DGridUtil.getSuperFoldingRowId(_strRowId, gridAttribute.foldingIdSep)
            superRowId?.let {
                // This finds the parent row, then walks on over the rows whose id starts with the
                // parent id, so the new row lands after the parent's last descendant. For example,
                // with parent "a" and rows "a","a.1","a.2","b", it goes at 3. The match is a plain
                // string prefix.
                for (i in 0 until arrGridData.size) {
                    val curId = arrGridData[i].foldingRowId ?: ""
                    if (curId == it) {
                        index = i
                    } else if (index != -1) {
                        if (curId.startsWith(it)) {
                            index = i
                        } else {
                            break
                        }
                    }
                }
            }

            // A missing parent, or no parent id, appends at the end.
            if (index == -1) {
                index = arrGridData.size
            } else {
                ++index
            }

            insertRowData(index, _arrRowData, _bReload)
        }
    } // end of insertRowWithFoldingIdD()

    fun isEditEnableForRow(nOriginalRowIndex: Int): Boolean {
        val usingEditGrid = gridAttribute.usingEditGrid
        if (usingEditGrid) {
            // A null arrEditingRow makes every row editable. Otherwise only the listed original
            // indexes are.
            arrEditingRow?.let {
                return it.contains(nOriginalRowIndex)
            } ?: run {
                return true
            }
        }
        return false
    }

    /**
     * This walks up the ancestors. Inside a DPopup, alwaysRefreshWhenRotate forces onLayout to
     * refresh on every layout pass.
     */
    fun isPopupChild(group: ViewGroup?) {
        when (group) {
            is DPopup, is DPopup.PopupLayout -> {
                alwaysRefreshWhenRotate = true
                return
            }

            else -> {
                (group?.parent as? ViewGroup)?.let {
                    isPopupChild(it)
                }
            }
        }
    }

    // NOTE : call this function when getting array data of hashmap
    // recreate array ArrayList of Pair<Row Index, Value> and clear map
    fun <T> HashMap<Int, T>?.makeAttributeArray(): ArrayList<Pair<Int, T>>? {
        // Keys are current row positions and are turned into each row's nIndex. Keys outside the
        // data range are dropped. The map is cleared in every case, and with no grid data the
        // result is an empty list.
        this?.let { hashMap ->
            val tempArray = ArrayList<Pair<Int, T>>()

            arrGridData?.let {
                for (set in hashMap) {
                    if (set.key in 0 until it.size) {
                        val rowData = it[set.key]
                        tempArray.add(Pair(rowData.nIndex, set.value))
                    }
                }
            }

            hashMap.clear()
            return tempArray
        } ?: run {
            return null
        }
    }

    /**
     * all rows should be drawn on next loading
     */
    fun makeGridDirty() {
        arrGridData?.let {
            for (rowData in it) {
                rowData.isDirty = true
            }
        }
    }

    /**
     * a row should be drawn on next loading
     */
    fun makeRowDirty(nDataIndex: Int) {
        arrGridData?.getOrNull(nDataIndex)?.let {
            it.isDirty = true
        }
    }

    override fun onAddedLayout(_layout: DCommonLayoutProtocol) {
        super.onAddedLayout(_layout)

        isPopupChild(parent as? ViewGroup)
    }

    fun onGridDimensionChanged(
        nGridWidth: Int,
        nGridHeight: Int
    ) {
        // Zero sizes and unchanged sizes return early, so repeated layout passes do not rebuild
        // the views.
        if(nGridWidth <= 0 || nGridHeight <= 0) return
        if(this.nGridWidth == nGridWidth && this.nGridHeight == nGridHeight) return

        DLog.v(this, "onGridDimensionChanged() - ${nGridWidth}/${nGridHeight}")
        this.nGridWidth = nGridWidth
        this.nGridHeight = nGridHeight

        // 행 높이 다시 계산
        arrGridData?.forEach { data ->
            data.nRowHeight = -1
        }

        calculateGridPositions()

        createHeaderView()
        createFixedRowViews()
        updateScrollGradients()
        resizeNoDataMsgLayout()
        clearAndReloadData()

        sendGridResizedEvent()

        // 그리드 속성 업데이트
        setResizeAttr()

        // 테이블 뷰 표시
        vTableView?.visibility = View.VISIBLE

    } // end of onGridDimensionChanged()

    override fun onHide() {
        super.onHide()

        clearAndReloadData()
    } // end of onHide()

    /**
     * rearrange layout
     */
    public override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // calculate new dimension
        val nWidth = right - left
        val nHeight = bottom - top

        // check auto resizing, always when the grid is inside a popup
        if (Util.needToRefresh(
                attrs().viewIdD,
                createTimeMillis
            ) || alwaysRefreshWhenRotate) {
            // super.onLayout runs only when a refresh is needed.
            super.onLayout(changed, left, top, right, bottom)

            // Posting runs the rebuild after the current layout pass instead of inside it.
            post {
                onGridDimensionChanged(nWidth, nHeight)
            }
        }
    } // end of onLayout()

    /**
     * decide the width and height of itself
     */
    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    } // end of onMeasure()

    /**
     * put real-time data to queue
     */
    fun putRealtimeQueue(_arrRtData: Array<String>) {
        when (gridAttribute.realtimeAttr.realtimeType) {
            DGridDef.RealtimeType.UPDATE_BY_KEY -> {
                // The key is the first two fields joined, so the array needs at least two elements
                // or indexing throws. Realtime types not listed below are ignored.
                val strKey = _arrRtData[0] + _arrRtData[1]
                realDataKvQueue?.put(strKey, _arrRtData)
            }

            DGridDef.RealtimeType.INSERT -> {
                realDataQueue?.put(_arrRtData)
            }

            DGridDef.RealtimeType.INSERT_UPDATE -> {
                val strKey = _arrRtData[0] + _arrRtData[1]
                realDataKvQueue?.put(strKey, _arrRtData)
            }

            DGridDef.RealtimeType.UPDATE -> {
                realDataQueue?.put(_arrRtData)
            }

            else -> {}
        }
    }

    /**
     * redraw the grid and reload its data
     */
    fun refreshGridD() {
        DLog.d(this, "refreshGridD()")

        drawComponent(false)
        clearAndReloadData()
    }

    fun refreshHeaderD() {
        DLog.d(this, "refreshHeaderD()")
    }

    /**
     * reload adapter
     */
    fun reloadData() {
        // Resetting the selection is what separates this from reloadDataForRowMove, which keeps
        // it.
        nSelectedRowIndex = -1
        (vTableView?.adapter as? TableAdapter)?.let { adapter ->
            runCatching {
                adapter.notifyDataSetChanged()
                adapter.updateStickyView()
            }.onFailure {
                DLog.e(this, it.stackTraceToString())
            }
        }
    }

    /**
     * reload adapter without resetting the selected row
     */
    fun reloadDataForRowMove() {
        (vTableView?.adapter as? TableAdapter)?.let { adapter ->
            runCatching {
                adapter.notifyDataSetChanged()
                adapter.updateStickyView()
            }.onFailure {
                DLog.e(this, it.stackTraceToString())
            }

        }
    }

    fun reloadGridD() {
        DLog.d(this, "reloadGridD()")
        reloadData()
    }

    /**
     * reload grid row
     */
    fun reloadGridRowD(_nRowIndex: Int) {
        reloadGridRow(_nRowIndex)
    }

    // #### APIs ####################################################
    fun removeAllCellAttrD() {
        // Without a row type, the first row attribute's type is used. With no row attributes this
        // does nothing.
        gridAttribute.rowAttrList.firstOrNull()?.let {
            removeAllCellAttrD(it.rowType)
        }
    }

    fun removeAllCellAttrD(_strRowType: String) {
        DLog.d(this, "removeAllCellAttrD()")
        gridAttribute.rowAttr(_strRowType)?.let {
            it.cellAttrList.clear()
        }
    }

    fun removeAllHdrCellAttrD() {
        DLog.d(this, "removeHdrCellAttrD()")
        gridAttribute.headerAttr?.let {
            it.cellAttrList.clear()
        }
    }

    fun removeCellAttrD(_nColIndex: Int): String? {
        gridAttribute.rowAttrList.firstOrNull()?.let {
            return removeCellAttrD(it.rowType, _nColIndex)
        }
        return null
    }

    fun removeCellAttrD(_strRowType: String, _nColIndex: Int): String? {
        var strRemovedCellAttr: String? = null
        gridAttribute.rowAttr(_strRowType)?.let {
            // -1 selects the last column. Any other index out of range returns null.
            val nColIndex: Int = if (_nColIndex == -1) {
                it.cellAttrList.size - 1
            } else {
                _nColIndex
            }
            if ((nColIndex >= 0) && (nColIndex < it.cellAttrList.size)) {
                try {
                    // The column is removed before it is converted, so a JSONException still
                    // leaves it removed and returns null.
                    val removeCell = it.cellAttrList.removeAt(nColIndex)
                    val cellJSON : JSONObject = removeCell.toJsonObject()
                    strRemovedCellAttr = cellJSON.toString(0)
                } catch (ex: JSONException) {
                    DLog.e(this, "exception : " + ex.localizedMessage)
                }
            }
        }

        DLog.d(this, "removeCellAttrD() $_nColIndex $strRemovedCellAttr")
        return strRemovedCellAttr
    }

    fun removeGidcInfo(_strGidc: String) {
        arrGidcInfo?.let { it ->
            for (i in 0 until it.size) {
                if (it[i].strGidc == _strGidc) {
                    it.removeAt(i)
                    // The loop range is fixed when it starts, so it must stop after removeAt. Only
                    // the first entry with a matching gidc is removed.
                    break
                }
            }
        }
    }

    fun removeHdrCellAttrD(nCellIndex: Int): String? {
        var strRetVal: String? = null

        val headerAttr = gridAttribute.headerAttr
        if (headerAttr != null && nCellIndex in 0 until headerAttr.cellAttrList.size) {
            try {
                // The attribute is removed before it is serialized. If serialization throws, the
                // cell is still gone and null is returned.
                val cellAttr = headerAttr.cellAttrList.removeAt(nCellIndex)
                strRetVal = cellAttr.toJsonObject().toString(0)
            } catch (e: JSONException) {
                DLog.e(this, "exception : " + e.localizedMessage)
            }
        }

        DLog.d(this, "removeHdrCellAttrD() $nCellIndex $strRetVal")

        return strRetVal
    }

    @JvmOverloads
    fun removeRowD(nOriginIndex: Int, reloadAfterRemove: Boolean = true) {
        DLog.d(this, "removeRowD() - nRow:$nOriginIndex reloadAfterRemove:$reloadAfterRemove")
        removeRowData(nOriginIndex, reloadAfterRemove)
    }

    fun removeRowData(nOriginIndex: Int, reloadAfterRemove: Boolean) {

        arrGridData?.let { arrGridData ->
            if (nOriginIndex < 0 || nOriginIndex >= arrGridData.size) {
                DLog.e(this, "removing row index is out of range")
                return
            }

            val nTempFixedRowCnt = gridAttribute.fixedRowCnt

            // Fixed rows sit outside the adapter, so they cannot be removed or animated here.
            if (nOriginIndex < nTempFixedRowCnt) {
                DLog.e(this, "Cannot remove row at fixed row area")
                return
            }

            // This is read before removeAt because nIndex can differ from the array position, and
            // it drives the renumbering of nIndex below.
            val removedIndex = arrGridData[nOriginIndex].nIndex
            arrGridData.removeAt(nOriginIndex)

            // 동작에서 건들어지는 위치의 이후 상태값을 저장하는 컨테이너
            val nTempAfterRowBgColor = HashMap<Int, Int>()
            val nTempAfterRowBorderColor = HashMap<Int, Pair<Int, Int>>()
            val nTempAfterCellTextAttribute = HashMap<Int, HashMap<Int, JSONObject>>()
            val nTempAfterRowHeight = HashMap<Int, String>()

            // 제거될때 간격을 채워줌
            mapRowBgColor?.remove(nOriginIndex)
            mapRowBorderColor?.remove(nOriginIndex)
            mapCellTextAttribute?.remove(nOriginIndex)
            mapRowHeight?.remove(nOriginIndex)

            // 제거되는 위치 이후에 행들을 한칸씩 앞으로 당김
            for (item in arrGridData) {
                // The index is captured before it is decremented so the style is read from the old
                // key and written under the new one. For example, removing row 3 moves the style
                // stored at 5 to 4.
                var nOldIndex = -1

                if (item.nIndex > removedIndex) item.nIndex = item.nIndex - 1
                item.nCurrentIndex.let {
                    nOldIndex = it

                    if (it > nOriginIndex) {
                        item.nCurrentIndex = it - 1
                    }
                }

                // Bgcolor 밀기
                mapRowBgColor?.get(nOldIndex)?.run {
                    nTempAfterRowBgColor[item.nCurrentIndex] = this
                }

                // Border 밀기
                mapRowBorderColor?.get(nOldIndex)?.run {
                    nTempAfterRowBorderColor[item.nCurrentIndex] = this
                }

                // Cell Text Attribute 밀기
                mapCellTextAttribute?.get(nOldIndex)?.run {
                    nTempAfterCellTextAttribute[item.nCurrentIndex] = this
                }

                // Row Height 밀기
                mapRowHeight?.get(nOldIndex)?.run {
                    nTempAfterRowHeight[item.nCurrentIndex] = this
                }
            }

            // The maps are replaced wholesale. Entries whose old index no row held are dropped,
            // and a map that was null becomes an empty map.
            mapRowBgColor = nTempAfterRowBgColor
            mapRowBorderColor = nTempAfterRowBorderColor
            mapCellTextAttribute = nTempAfterCellTextAttribute
            mapRowHeight = nTempAfterRowHeight


            // Removing the selected row clears the selection (-1); removing a row above it shifts
            // the selection up by one so it keeps pointing at the same row.
            if (nSelectedRowIndex == nOriginIndex) {
                nSelectedRowIndex = -1
            } else if (nSelectedRowIndex > nOriginIndex) {
                nSelectedRowIndex--
            }

            // Send Row Remove event
            sendGridDataChangedEvent(DGridDef.GridChangedEvent.DEL, nOriginIndex)

            if (reloadAfterRemove) {
                reloadData()
            } else { // just remove animation
                // 고정 행을 제외한 리스트 인덱스
                val nListIndex = nOriginIndex - nTempFixedRowCnt

                vTableView?.makeAnimationDisable()
                val adapter = vTableView?.adapter as? TableAdapter
                adapter?.notifyItemRemoved(nListIndex)
            }
        }
    }

    // Row 제거 (폴딩 ID 기준)
    fun removeRowWithFoldingIdD(_strRowId: String, _bReload: Boolean = false) {
        DLog.d(this, "removeRowWithFoldingIdD() - _strRowId:$_strRowId _bReload:$_bReload")
        arrGridData?.let { arrGridData ->
            val nIndex = arrGridData.indexOfFirst { item -> item.foldingRowId == _strRowId }
            // If no row matches, the index is -1, so removeRowData logs "out of range" and leaves
            // the grid unchanged.
            removeRowData(nIndex, _bReload)
        }
    }

    fun resetSwipedD() {
        itemTouchHelperCallback?.run {
            resetState()
        }
    }

    fun resizeNoDataMsgLayout() {
        vNoDataMsgLayout?.let { vNoDataMsgLayout ->
            val headerAttr = gridAttribute.headerAttr
            val headerHeight = if (gridAttribute.usingHeader && headerAttr != null) {
                DGridUtil.toNativePx(headerAttr.rowHeight, nGridHeight)
            } else {
                0
            }
            val containerHeight = nGridHeight - headerHeight
            // This accumulates the stacked height: header, then image, then each label's margin
            // plus height. The final total becomes the layout height.
            var nAddMargin = headerHeight

            gridAttribute.noDataImageSize?.let { array ->
                val nImageWidth = DGridUtil.toNativePx(DWidthHeight.createWithString(array[0], DWidthHeight.UnitType.VW), containerHeight)
                val nImageHeight = DGridUtil.toNativePx(DWidthHeight.createWithString(array[1], DWidthHeight.UnitType.VW), containerHeight)

                val lp = FrameLayout.LayoutParams(nImageWidth, nImageHeight).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    topMargin = headerHeight
                }

                vNoDataMsgImage?.layoutParams = lp

                nAddMargin += nImageHeight
            }


            vNoDataMsgLabel1?.let { noDataMsgLabel1 ->
                val nMsgTopMargin = gridAttribute.noDataMsgMarginList?.let { array ->
                    DGridUtil.toNativePx(DValue.createWithString(array[0], DValue.UnitType.VW), containerHeight)
                } ?: 0

                // This is one line's height, rounded, times the line count. For example, 20.4px
                // with text "a\nb" gives 20 × 2 = 40.
                var nMsgLabelHeight = ((noDataMsgLabel1.textBoxSize?.height ?: 0f) + 0.5f).toInt()
                val msgLines = (noDataMsgLabel1.text ?: "").split("\n")

                nMsgLabelHeight *= msgLines.size

                noDataMsgLabel1.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, nMsgLabelHeight).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    topMargin = nAddMargin + nMsgTopMargin
                    nAddMargin = topMargin + nMsgLabelHeight
                }
            }


            vNoDataMsgLabel2?.let { noDataMsgLabel2 ->
                val nMsgTopMargin = gridAttribute.noDataMsgMarginList?.let { array ->
                    DGridUtil.toNativePx(DValue.createWithString(array[1], DValue.UnitType.VW), containerHeight)
                } ?: 0

                var nMsgLabelHeight = ((noDataMsgLabel2.textBoxSize?.height ?: 0f) + 0.5f).toInt()
                val msgLines = (noDataMsgLabel2.text ?: "").split("\n")

                nMsgLabelHeight *= msgLines.size

                noDataMsgLabel2.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, nMsgLabelHeight).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    topMargin = nAddMargin + nMsgTopMargin
                    nAddMargin = topMargin + nMsgLabelHeight
                }
            }

            val lpLayout = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, nAddMargin).apply {
                gravity = Gravity.CENTER
            }

            vNoDataMsgLayout.layoutParams = lpLayout
        }
    }

    fun rtime_insert(_arrRtData: Array<String>, nDataIdx: Int, _gidcInfo: GidcInfo, bReload: Boolean = true) {
        // D-key 체크
        val strDKey = _arrRtData[1]

        // Index 1 of the realtime array is the D-key. An empty or null strDKey accepts every key.
        if (!this.strDKey.isNullOrEmpty() && this.strDKey != strDKey) return

        if (!str2ndDKey.isNullOrEmpty()) {
            if (str2ndDKey != _arrRtData[2]) {
                DLog.i(this, "rtime_insert() - dkey(${_arrRtData[1]}) is not matched with second dkey($str2ndDKey)")
                return
            }
        }

        val cellAttrList = gridAttribute.rowAttrList.firstOrNull()?.cellAttrList ?: return

        var nDataCellCnt = 0
        cellAttrList.forEach { cellAttribute ->
            nDataCellCnt += cellAttribute.cellDataSize
        }

        // Every data slot of the first row attribute must have exactly one gidc index. Otherwise
        // the message is dropped.
        if (_gidcInfo.arrIndex.size != nDataCellCnt) {
            DLog.e(this, "Error - size of gidc index array (${_gidcInfo.arrIndex.size}) is different from row data size ($nDataCellCnt)")
        } else {
            // data 배열 구성
            val arrData = Array(nDataCellCnt) { "" }

            // Incoming fields starting at nDataIdx are placed at the slots named by arrIndex. For
            // example, arrIndex [2,0] with nDataIdx 3 puts field 3 into slot 2 and field 4 into
            // slot 0. Fields past the array end leave their slot "".
            for (nIndex in _gidcInfo.arrIndex.indices) {
                if (nDataIdx + nIndex < _arrRtData.size) {
                    arrData[_gidcInfo.arrIndex[nIndex]] = _arrRtData[nDataIdx + nIndex]
                }
            }

            // 로우 삽입
            insertRowData(0, arrData, bReload)
        }
    }

    // Insert + update
    fun rtime_insertUpdate(_arrRtData: Array<String>, nDataIdx: Int, _gidcInfo: GidcInfo) {
    }

    fun rtime_update(_arrRtData: Array<String>, nDataIdx: Int, _gidcInfo: GidcInfo) {
        // D-key 체크
        val strDKey = _arrRtData[1]

        if (!this.strDKey.isNullOrEmpty() && this.strDKey != strDKey) return

        arrGridData?.let { arrGridData ->
            if (arrGridData.size > 0) {
                // Only the first row is updated.
                arrGridData[0].let {
                    val arrData = it.arrData

                    var nTempDataIdx = nDataIdx
                    _gidcInfo.arrIndex.forEach { index ->
                        if (arrData.size > index && _arrRtData.size > nTempDataIdx) {
                            arrData[index] = _arrRtData[nTempDataIdx]
                            nTempDataIdx++
                        } else {
                            // This returns from rtime_update itself, not just the lambda. Fields
                            // already written stay changed, but the row is not reloaded.
                            return
                        }
                    }

                    // 첫 번째 행 리로드
                    reloadGridRowD(0)
                }
            }
        }
    }

    fun rtime_updateByKey(_arrRtData: Array<String>, nDataIdx: Int, _gidcInfo: GidcInfo, nKeyIndex: Int = -1, _color: String = "", bEffectEnd: Boolean = false) {
        arrGridData?.let { arrGridData ->
            if (_gidcInfo.arrIndex.size != (_arrRtData.size - nDataIdx)) return

            // Every row whose key column (_gidcInfo.nKeyIndex) equals field 1 is updated, not just
            // the first.
            val targetItems = arrGridData.withIndex().filter { it ->
                _gidcInfo.nKeyIndex < it.value.arrData.size &&
                        it.value.arrData[_gidcInfo.nKeyIndex] == _arrRtData[1]
            }

            targetItems.forEach { it ->
                val nIndex = it.index
                val currentItem = it.value

                val attrEffect = gridAttribute.realtimeAttr.usingRealtimeEffect
                val effectType = gridAttribute.realtimeAttr.realtimeEffectType

                // 변경될 데이터 (index -> value)
                val mapChangedData = _gidcInfo.arrIndex.zip(_arrRtData.drop(nDataIdx)).filter { pair -> (pair.first in currentItem.arrData.indices) }.toMap()

                if (attrEffect) {
                    // effect-off일때 이전에 사용했던 하이라이트가 있으면 지워줌
                    if (bEffectEnd) currentItem.cellHighlight = null

                    if (nKeyIndex in 0 until currentItem.arrData.size) {
                        // 하이라이트 on
                        currentItem.cellHighlight = CellHighlight(
                                nKeyIndex,
                                DGridDef.DGridColor(_color).nColor,
                                300,
                                System.currentTimeMillis()
                        )
                    } else if (!bEffectEnd && effectType == DGridDef.RealtimeEffect.CELL) {
                        val rtimeAttr = gridAttribute.realtimeAttr
                        currentItem.cellHighlight = getCellHighlight(currentItem.cellHighlight, _gidcInfo.strGidc, rtimeAttr, currentItem, mapChangedData)
                    }
                }

                // row의 데이터 변경
                mapChangedData.forEach { (arrayIndex, value) ->
                    currentItem.arrData[arrayIndex] = value
                }

                // row type 변경일 경우
                if (gridAttribute.usingRealtimeRowTypeChange) {
                    val rowType = DGridUtil.getRowType(currentItem.arrData, gridAttribute)
                    // A null row type leaves the current type unchanged.
                    if (rowType != null) {
                        arrGridData[nIndex].rowType = rowType
                    }
                }

                reloadGridRow(nIndex, true)

                // 보더나 배경색 효과는 다음 프레임에 표시
                if (attrEffect && (effectType == DGridDef.RealtimeEffect.BORDER || effectType == DGridDef.RealtimeEffect.BG_COLOR)) {
                    // This is posted so it runs after the reloadGridRow call above has been
                    // handled.
                    this@DGrid.post {
                        showRealtimeEffect(nIndex)
                    }
                }
            }
        }
    }

    fun scrollColToCenterD(colIndex: Int) {
        // fixGridWidth is the scrollable width left of the fixed columns. The target offset is the
        // column's left edge minus half of that, plus half the column's width. For example, with
        // fixGridWidth 600, left 900 and width 200, the result is 900 - 300 + 100 = 700.
        val fixGridWidth: Int = nGridWidth - nFixedWidth
        var headerWidth: Int =
            DGridUtil.toNativePx(gridAttribute.totalColWidth, nGridWidth)
        // posAttr index 2 is used as the column width and index 0 as its left edge. Both are
        // resolved against headerWidth - nFixedWidth, so they share the scroll axis with
        // fixGridWidth.
        val posAttr = DGridUtil.getPosAttr(gridAttribute.headerAttr?.cellAttrList?.get(colIndex)?.subCompAttr)
        // header폭
        val width: Int = DGridUtil.toNativePx(
            DValue.createWithString(posAttr?.get(2) ?: ""), headerWidth - nFixedWidth
        )
        // grid폭의 center 위치 값
        val gridCenter: Int =
            DGridUtil.toNativePx(
                DValue.createWithString(DGridUtil.getPosAttr(gridAttribute.headerAttr?.cellAttrList?.get(colIndex)?.subCompAttr)?.get(0)
                    ?: ""), headerWidth - nFixedWidth
            ) - fixGridWidth / 2
        // 컬럼의 중앙이 grid의 중앙에 오도록 header폭의 절반만큼 더한 위치
        val scrollPosition: Int = gridCenter + width / 2

        // Only the arrow header is scrolled, and only while bHorizontalScrollEnable is set. With
        // no header the call does nothing.
        vGridHeader?.vArrowHeader?.let {
            if (bHorizontalScrollEnable) {
                it.scrollTo(scrollPosition, it.scrollY)
            }
        }
    }

    fun sendButtonClickEvent(pos: Int, col: Int) {
        DLog.v(this, "sendButtonClickEvent() nRow:$pos nCol:$col")

        gridAttribute.onButtonClick?.let {
            val param = hashMapOf<String, Any?>(
                "iRow" to pos,
                "iCol" to col
            )

            // 확장 이벤토 object사용할 경우에는 position 처리를 위한 param 추가
            if (gridAttribute.usingDetailEvent) {
                val rowLayout: View? = getRowView(pos)
                // Position params and aRowdata are added only when the row view exists and
                // resolves to a normal row layout. Otherwise the event carries just iRow and iCol.
                rowLayout?.let { getNormalRowLayout(it) }?.let { normalRowLayout ->
                    val colView: View? = normalRowLayout.arrChild.getOrNull(col)
                    var rowViewLeft = 0.0F
                    var rowColMargin = 0.0F
                    var rowColViewTop: Float = 0.0F
                    var _fCellViewHeight = 0.0F
                    var rowViewTop = 0.0F
                    var rowViewHeight = 0.0F


                    var tableViewTop = 0.0F
                    var tableViewHeight = 0.0F
                    // Without mainFrame, every position and size stays 0 but is still sent. A view
                    // whose position cannot be resolved counts as (0, 0).
                    App.mainActivity.mainFrame?.let {
                        val rowViewPos = DGridUtil.getPositionInMainView(normalRowLayout) ?: PointF(0f, 0f)
                        rowViewTop = rowViewPos.y
                        rowViewHeight = normalRowLayout.height.toFloat()
                        colView?.let { colView ->
                            val rowColViewPos =
                                DGridUtil.getPositionInMainView(colView) ?: PointF(0f, 0f)
                            rowViewLeft = rowColViewPos.x
                            rowColViewTop =
                                rowColViewPos.y
                            // _fCellViewHeight holds the column view's width and is sent as
                            // fBtnWidth. rowColMargin holds its height and is sent as fBtnHeight.
                            _fCellViewHeight =
                                colView.width.toFloat()
                            rowColMargin = colView.height.toFloat()
                        }
                        vTableView?.let { tableView ->
                            val listViewPos =
                                DGridUtil.getPositionInMainView(tableView) ?: PointF(0f, 0f)
                            tableViewTop = listViewPos.y
                            tableViewHeight =
                                tableView.height.toFloat()
                        }

                    }
                    param.putAll(
                        hashMapOf(
                            "fTableViewTop" to DGridUtil.toHtmlPx(tableViewTop),
                            "fTableViewHeight" to DGridUtil.toHtmlPx(tableViewHeight),
                            "fRowViewTop" to DGridUtil.toHtmlPx(rowViewTop),
                            "fRowViewHeight" to DGridUtil.toHtmlPx(rowViewHeight),
                            "fBtnLeft" to DGridUtil.toHtmlPx(rowViewLeft),
                            "fBtnTop" to DGridUtil.toHtmlPx(rowColViewTop),
                            "fBtnWidth" to DGridUtil.toHtmlPx(_fCellViewHeight),
                            "fBtnHeight" to DGridUtil.toHtmlPx(rowColMargin)
                        )
                    )

                    getRowDataListD(pos)?.let { arrData ->
                        arrData.joinToString(DGridDef.stringSeparator)
                        param.put("aRowdata", arrData)
                    }

                }

            }

            sendEvent(it, param)
        }
    }

    fun sendCheckClickEvent(pos: Int, col: Int, bChecked: Boolean) {
        DLog.v(this, "sendCheckClickEvent() nRow:$pos nCol:$col bChecked:$bChecked")

        gridAttribute.onCheckClick?.let {
            sendEvent(
                it, hashMapOf(
                    "iRow" to pos,
                    "iCol" to col,
                    "bChecked" to bChecked
                )
            )
        }
    }

    fun sendColumnSortEvent(col: Int, _sortState: DGridDef.SortState) {
        DLog.v(this, "sendColumnSortEvent() nCol:$col sortState:$_sortState")

        gridAttribute.onColumnSort?.let {
            sendEvent(
                it, hashMapOf(
                    "iCol" to col,
                    "sSortState" to _sortState.type
                )
            )
        }
    }

    fun sendColumnToggleEvent(col: Int, toggle: Int) {
        DLog.v(this, "sendColumnToggleEvent() nCol:$col nToggle:$toggle")

        gridAttribute.onColumnToggle?.let {
            sendEvent(
                it, hashMapOf(
                    "iCol" to col,
                    "iToggle" to toggle
                )
            )
        }
    }

    fun sendDataRefreshEvent() {
        DLog.v(this, "sendDataRefreshEvent()")

        gridAttribute.onDataRefresh?.let {
            sendEvent(
                it, hashMapOf<String, Any?>()
            )
        }
    }

    fun sendEvent(_strEvent: String, _dicParam: Map<String, Any?>) {
        // An empty event name drops the event silently. The params are serialized as one JSON
        // object string.
        if (_strEvent.isNotEmpty()) {
            val jsonString: String = JSONObject(_dicParam).toString()
            DLog.i(this, "sendEvent() _strEvent:$_strEvent jsonString:$jsonString")
            Util.callCoreMethod(
                gridAttribute.viewIdD,
                gridAttribute.componentIdD,
                _strEvent,
                jsonString,
                gridAttribute.tagId,
                false,
                _strEvent == "onGridDataChanged" || _strEvent == "onScroll"
            )

        }
    }

    fun sendFocusChangeEvent(
        row: Int,
        col: Int,
        bFocus: Boolean,
        _strInput: String
    ) {
        DLog.v(
            this,
            "sendFocusChangeEvent() nRow:$row nCol:$col bFocus:$bFocus strInput:$_strInput"
        )
        // The event name is fixed here rather than read from the grid attributes. It is sent
        // whenever sendEvent accepts a non-empty name.
        sendEvent(
            if (bFocus) "onFocusIn" else "onFocusOut", hashMapOf(
                "iRow" to row,
                "iCol" to col,
                "sInputText" to _strInput
            )
        )
    }

    fun sendGridDataChangedEvent(_type: DGridDef.GridChangedEvent, index1: Int, index2: Int = -1) {
        val sType: String = _type.type

        gridAttribute.onGridDataChanged?.let {
            sendEvent(
                it, hashMapOf(
                    "sType" to sType,
                    "iIndex1" to index1,
                    "iIndex2" to index2
                )
            )
        }
    }

    fun sendGridDragEvent(isStart: Boolean) {
        if (gridAttribute.usingOnDragEvent) {
            DLog.v(this, "sendGridDragEvent() - isStart:$isStart")
            // Drag events require usingOnDragEvent. isStart picks onDragStart or onDragEnd, and a
            // null name sends nothing.
            val eventName = (if (isStart) gridAttribute.onDragStart else gridAttribute.onDragEnd)
            if (eventName != null)
                sendEvent(eventName, hashMapOf<String, Any?>())
        }
    }

    fun sendGridResizedEvent() {
        // nGridWidth and nGridHeight are converted with toHtmlPx before they are logged and sent.
        val nWidth: Float = DGridUtil.toHtmlPx(nGridWidth)
        val nHeight: Float = DGridUtil.toHtmlPx(nGridHeight)

        DLog.v(this, "sendGridResizedEvent() Width:$nWidth Height:$nHeight")

        gridAttribute.onResized?.let {
            sendEvent(
                it, hashMapOf(
                    "width" to nWidth,
                    "height" to nHeight
                )
            )
        }
    }

    fun sendRowClickEvent(row: Int, col: Int, rowLayout: View? = null, colView: View? = null, bIgnoreChk: Boolean = false) {
        // bIgnoreChk bypasses the double-click check. Otherwise a click that Util.isDoubleClick
        // flags is ignored.
        if (bIgnoreChk || !Util.isDoubleClick()) {
            DLog.v(this, "sendRowClickEvent() nRow:$row nCol:$col")
            // Left and width start at -1 rather than 0. If there is no column view, fCellViewLeft
            // and fCellViewWidth carry the converted -1 instead of a real position.
            var rowViewLeft = -1.0F
            var _fCellViewHeight = -1.0F
            var rowViewTop = 0.0F
            var rowViewHeight = 0.0F


            var tableViewTop = 0.0F
            var tableViewHeight = 0.0F

            gridAttribute.onRowClick?.let { mEventName: String ->
                App.mainActivity.mainFrame?.let {
                    rowLayout?.let {
                        val rowViewPos = DGridUtil.getPositionInMainView(rowLayout) ?: PointF(0f, 0f)
                        rowViewTop = rowViewPos.y
                        rowViewHeight = rowLayout.height.toFloat()
                    }
                    colView?.let { colView ->
                        val rowColViewPos =
                            DGridUtil.getPositionInMainView(colView) ?: PointF(0f, 0f)
                        rowViewLeft = rowColViewPos.x
                        _fCellViewHeight =
                            colView.width.toFloat()
                    }
                    vTableView?.let { tableView ->
                        val listViewPos =
                            DGridUtil.getPositionInMainView(tableView) ?: PointF(0f, 0f)
                        tableViewTop = listViewPos.y
                        tableViewHeight =
                            tableView.height.toFloat()
                    }

                }

                val param: MutableMap<String, Any> = hashMapOf("iRow" to row, "iCol" to col)

                // Grid Key가 설정되있을시 사용자가 선택한 항목의 Key 값을 내려준다.
                getKeyColumnData(row)?.let { arkey ->
                    arkey.joinToString(DGridDef.stringSeparator)
                    param.put("aKeyList", arkey)
                }

                // row view가 있을 경우에는 position 처리를 위한 param 추가
                if (rowLayout != null) {
                    param.putAll(
                        hashMapOf(
                            "fTableViewTop" to DGridUtil.toHtmlPx(tableViewTop),
                            "fTableViewHeight" to DGridUtil.toHtmlPx(tableViewHeight),
                            "fRowViewTop" to DGridUtil.toHtmlPx(rowViewTop),
                            "fRowViewHeight" to DGridUtil.toHtmlPx(rowViewHeight),
                            "fCellViewLeft" to DGridUtil.toHtmlPx(rowViewLeft),
                            "fCellViewWidth" to DGridUtil.toHtmlPx(_fCellViewHeight)
                        )
                    )
                }

                getRowDataListD(row)?.let { arrData ->
                    arrData.joinToString(DGridDef.stringSeparator)
                    // The list itself is put into the map, so JSONObject serializes it as an
                    // array.
                    param.put("aRowdata", arrData)
                }

                sendEvent(mEventName, param)
            }
        }
    }

    fun sendRowLongClickEvent(row: Int) {
        DLog.v(this, "sendRowLongClickEvent() nRow:$row")

        gridAttribute.onRowLongClick?.let {
            sendEvent(
                it, hashMapOf("iRow" to row)
            )
        }
    }

    fun sendScrolllEndEvent(lastRow: Int) {
        DLog.v(this, "sendScrolllEndEvent() nLastRow:$lastRow")

        gridAttribute.onScrollEnd?.let {
            sendEvent(
                it, hashMapOf("iLastRow" to lastRow)
            )
        }
    }

    fun sendSwitchClickEvent(row: Int, col: Int, index: Int) {
        DLog.v(this, "sendSwitchClickEvent() nRow:$row nCol:$col nSwitchIndex:$index")

        gridAttribute.onSwitchClick?.let {
            sendEvent(
                it, hashMapOf(
                    "iRow" to row, "iCol" to col, "nSwitchIndex" to index
                )
            )
        }
    }

    fun sendTableScrollEvent(offset: Int) {
        gridAttribute.onScroll?.let { mEventName ->
            if (gridAttribute.usingOnScrollEvent) {
                val fOffset: Float = DGridUtil.toHtmlPx(offset)
                // Without a table view, content and grid height both become 0.
                val fContentHeight: Float = DGridUtil.toHtmlPx(vTableView?.computeVerticalScrollRange() ?: 0)
                val fGridHeight: Float = DGridUtil.toHtmlPx(vTableView?.height ?: 0)
                sendEvent(
                    mEventName, hashMapOf<String, Any>(
                        "fScrollOffset" to fOffset,
                        "fContentHeight" to fContentHeight,
                        "fGridHeight" to fGridHeight
                    )
                )
            }
        }
    }

    fun sendTextChangeEvent(row: Int, col: Int, _strInput: String) {
        DLog.v(this, "sendTextChangeEvent() nRow:$row nCol:$col strInput:$_strInput")

        gridAttribute.onInputChanged?.let {
            sendEvent(
                it, hashMapOf(
                    "iRow" to row, "iCol" to col,
                    "sInputText" to _strInput
                )
            )
        }
    }

    fun sendToggleClickEvent(row: Int, col: Int, index: Int) {
        DLog.v(this, "sendToggleClickEvent() nRow:$row nCol:$col nToggleIndex:$index")

        gridAttribute.onToggleClick?.let {
            sendEvent(
                it, hashMapOf(
                    "iRow" to row, "iCol" to col,
                    "iIndex" to index
                )
            )
        }
    }

    fun setAttrAutoClearGridD(_bClear: Boolean) {
        gridAttribute.autoClearGrid = _bClear
    }

    fun setAttrAutoClearGridDataD(_bAutoClear: Boolean) {
        gridAttribute.autoClearGridData = _bAutoClear
    }

    fun setAttrDividerColorD(_strColor: String) {
        DLog.d(this, "setAttrUseRowDivider() $_strColor")

        gridAttribute.dividerColor = DGridDef.DGridColor(_strColor)
    }

    fun setAttrDividerWidthAndMarginD(_strWidth: String, _strMargin: String) {
        DLog.d(this, "setAttrDividerWidthAndMarginD() $_strWidth $_strMargin")

        gridAttribute.dividerWidth =
            DWidthHeight.createWithString(_strWidth, DWidthHeight.UnitType.HTML_PT)
        gridAttribute.dividerMargin = DValue.createWithString(_strMargin)
    }

    fun setAttrDragButtonHeightD(_strHeight: String) {
        DLog.d(this, "setAttrDragButtonHeightD() - $_strHeight")

        gridAttribute.dragButtonHeight =
            DWidthHeight.createWithString(_strHeight, DWidthHeight.UnitType.PERCENT)
    }

    fun setAttrDragButtonImageD(_strImage: String) {
        DLog.d(this, "setAttrDragButtonImageD() - $_strImage")

        gridAttribute.dragButtonImage = DGridDef.DGridImage(_strImage)
    }

    fun setAttrDragButtonMarginD(_strMargin:String){
        DLog.d(this, "setAttrDragButtonMarginD() - $_strMargin")
        gridAttribute.dragButtonMargin = DValue.createWithString(_strMargin, DValue.UnitType.PERCENT)
    }

    fun setAttrDragButtonWidthD(_strWidth: String) {
        DLog.d(this, "setAttrDragButtonWidthD() - $_strWidth")
        gridAttribute.dragButtonWidth = DWidthHeight.createWithString(_strWidth, DWidthHeight.UnitType.PERCENT)
    }

    fun setAttrEditTypeD(_editType: String) {
        attrs().editType = DGridDef.EditType.fromType(_editType)
        // Only the edit type is applied straight away, by rebuilding the adapter of a table view
        // that already exists. If vTableView is still null, the value is only stored.
        this.vTableView?.let { updateTableAdapter(it, attrs().editType) }
    }

    fun setAttrFixedRowCountD(fixedRowCnt: Int) {
        DLog.d(this, "setAttrFixedRowCountD() $fixedRowCnt")
        gridAttribute.fixedRowCnt = fixedRowCnt
    }

    fun setAttrGridContentWidthD(_strTotalColWidth: String, _strFixedColWidth: String) {
        DLog.d(this, "setAttrGridContentWidthD() $_strTotalColWidth $_strFixedColWidth")
        gridAttribute.totalColWidth = DWidthHeight.createWithString(_strTotalColWidth, DWidthHeight.UnitType.PERCENT)
        gridAttribute.fixedColWidth = DWidthHeight.createWithString(_strFixedColWidth, DWidthHeight.UnitType.PERCENT)
    }

    fun setAttrGroupIdListD(_arrGroupId: Array<String>) {
        DLog.d(this, "setAttrGroupIdListD() - $_arrGroupId")
        // The array is stored by reference. Changes the caller makes to it afterwards show up in
        // the attribute.
        gridAttribute.groupIdList = _arrGroupId
    }

    fun setAttrGroupLayoutD(_strLayout: String) {
        DLog.d(this, "setAttrGroupLayout() - $_strLayout")
        // An unrecognised layout string falls back to HORIZONTAL.
        gridAttribute.groupLayout = DGridDef.GroupLayout.fromString(_strLayout) ?: DGridDef.GroupLayout.HORIZONTAL
    }

    fun setAttrGroupWidthListD(_arrGroupWidth: Array<String>){
        DLog.d(this, "setAttrGroupWidthListD() - $_arrGroupWidth")
        gridAttribute.groupWidthList = _arrGroupWidth
    }

    fun setAttrHeaderArrowImageD(_strLeftArrow: String, _strRightArrow: String) {
        DLog.d(this, "setAttrHeaderArrowImageD() $_strLeftArrow $_strRightArrow")
        gridAttribute.leftHeaderArrow = DGridDef.DGridImage(_strLeftArrow)
        gridAttribute.rightHeaderArrow = DGridDef.DGridImage(_strRightArrow)
    }

    fun setAttrHeaderArrowPositionD(_strWidth: String, _strHeight: String, _strMargin: String) {
        DLog.d(this, "setAttrHeaderArrowPositionD() $_strWidth $_strHeight $_strMargin")
        gridAttribute.headerArrowWidth = DWidthHeight.createWithString(_strWidth, DWidthHeight.UnitType.PERCENT)
        gridAttribute.headerArrowHeight = DWidthHeight.createWithString(_strHeight, DWidthHeight.UnitType.PERCENT)
        // Unlike the width and height, no unit type is passed here, so the DValue default applies.
        gridAttribute.headerArrowMargin = DValue.createWithString(_strMargin)
    }

    fun setAttrMaxCheckCountD(maxCheckCount: Int){
        DLog.d(this, "setAttrMaxCheckCountD() - $maxCheckCount")
        gridAttribute.maxCheckCount = maxCheckCount
    }

    fun setAttrMaxRowCountD(maxRowCnt: Int) {
        DLog.d(this, "setAttrMaxRowCountD() $maxRowCnt")
        gridAttribute.maxRowCnt = maxRowCnt
    }

    fun setAttrNoDataImageD(_strImage: String) {
        DLog.d(this, "setAttrUsingNoDataImageD() $_strImage")
        gridAttribute.noDataImage = DGridDef.DGridImage(_strImage)
    }

    fun setAttrNoDataImageSizeD(_arrImageSize : Array<String>){
        DLog.d(this, "setAttrNoDataImageSizeD() $_arrImageSize")
        gridAttribute.noDataImageSize = _arrImageSize
    }

    fun setAttrNoDataMsgMarginListD(_arrMargin: Array<String>) {
        DLog.d(this, "setAttrNoDataMsgMarginListD() $_arrMargin")
        gridAttribute.noDataMsgMarginList = _arrMargin
    }

    fun setAttrNoDataMsgSizeColor1D(_arrSizeColor: Array<String>) {
        DLog.d(this, "setAttrNoDataMsgSizeColor1D() $_arrSizeColor")
        gridAttribute.noDataMsgSizeColor1 = _arrSizeColor
    }

    fun setAttrNoDataMsgSizeColor2D(_arrSizeColor: Array<String>) {
        DLog.d(this, "setAttrNoDataMsgSizeColor2D() $_arrSizeColor")
        gridAttribute.noDataMsgSizeColor2 = _arrSizeColor
    }

    fun setAttrNoDataMsgText1D(_strMsg: String) {
        DLog.d(this, "setAttrNoDataMsgText1D() $_strMsg")
        gridAttribute.noDataMsgText1 = _strMsg
    }

    fun setAttrNoDataMsgText2D(_strMsg: String) {
        DLog.d(this, "setAttrNoDataMsgText2D() $_strMsg")
        gridAttribute.noDataMsgText2 = _strMsg
    }

    fun setAttrRealtimeGidcInfoListD(_arrGidcInfo: Array<Array<String>>) {
        DLog.d(this, "setAttrRealtimeGidcInfoListD() - $_arrGidcInfo")
        // The info list is rebuilt on every call, dropping earlier entries. Each inner array is
        // copied into its own ArrayList in the same order, so later changes to the input arrays
        // don't reach it.
        gridAttribute.realtimeAttr.gidcInfoList = arrayListOf()
        for ( ss in _arrGidcInfo ) {
            gridAttribute.realtimeAttr.gidcInfoList?.add(ss.toCollection(ArrayList()))
        }
    }

    fun setAttrRowOverlayImageD(_rowOverlayImage: String) {
        attrs().rowOverlayImage = DGridDef.DGridImage(_rowOverlayImage)
    }

    fun setAttrRowOverlayImageHeightD(_rowOverlayImageHeight: String) {
        attrs().rowOverlayImageHeight = DWidthHeight.createWithString(_rowOverlayImageHeight, DWidthHeight.UnitType.PERCENT)
    }

    fun setAttrRowOverlayImageWidthD(_rowOverlayImageWidth: String) {
        attrs().rowOverlayImageWidth = DWidthHeight.createWithString(_rowOverlayImageWidth, DWidthHeight.UnitType.PERCENT)
    }

    fun setAttrRowTouchEffectD(_strEffectType: String, _strEffectColor: String) {
        DLog.d(this, "setAttrRowTouchEffectD() $_strEffectType $_strEffectColor")
        // An unrecognised effect type falls back to NONE. The colour is stored either way.
        gridAttribute.rowTouchEffect = DGridDef.RowTouchEffect.fromString(_strEffectType) ?: DGridDef.RowTouchEffect.NONE
        gridAttribute.rowTouchEffectColor = DGridDef.DGridColor(_strEffectColor)
    }

    fun setAttrScrollBarColorD(_sColor:String){
        DLog.d(this, "setAttrScrollBarColorD() $_sColor")
        // An unrecognised colour string keeps the current value. Group layout, touch effect,
        // selected effect and cell type fall back to a fixed default instead.
        gridAttribute.scrollBarColor = DGridDef.ScrollBarColor.fromString(_sColor) ?: gridAttribute.scrollBarColor
    }

    fun setAttrSelectedRowEffectD(_strEffectType: String, _strEffectRes: String) {
        DLog.d(this, "setAttrSelectedRowEffectD() $_strEffectType $_strEffectRes")
        gridAttribute.selectedEffect = DGridDef.SelectedRowEffect.fromString(_strEffectType) ?: DGridDef.SelectedRowEffect.NONE
        gridAttribute.selectedEffectColorRes = if (DGridUtil.isColorString(_strEffectRes)) { DGridDef.DGridColor(_strEffectRes) } else {DGridDef.DGridColor(_strEffectRes)}
    }

    fun setAttrSwipeButton2ColorD(_swipeButtonColor: String) {
        attrs().swipeButton2Color = DGridDef.DGridColor(_swipeButtonColor)
    }

    fun setAttrSwipeButton2ImageD(_swipeButtonImage: String) {
        attrs().swipeButton2Image = DGridDef.DGridImage(_swipeButtonImage)
    }

    fun setAttrSwipeButton2ImageHeightD(_swipeButtonImageHeight: String) {
        attrs().swipeButton2ImageHeight = DWidthHeight.createWithString(_swipeButtonImageHeight, DWidthHeight.UnitType.PERCENT)
    }

    fun setAttrSwipeButton2ImageWidthD(_swipeButtonImageWidth: String) {
        attrs().swipeButton2ImageWidth = DWidthHeight.createWithString(_swipeButtonImageWidth, DWidthHeight.UnitType.PERCENT)
    }

    fun setAttrSwipeButtonColorD(_swipeButtonColor: String) {
        attrs().swipeButtonColor = DGridDef.DGridColor(_swipeButtonColor)
    }

    fun setAttrSwipeButtonImageD(_swipeButtonImage: String) {
        attrs().swipeButtonImage = DGridDef.DGridImage(_swipeButtonImage)
    }

    fun setAttrSwipeButtonImageHeightD(_swipeButtonImageHeight: String) {
        attrs().swipeButtonImageHeight = DWidthHeight.createWithString(_swipeButtonImageHeight, DWidthHeight.UnitType.PERCENT)
    }

    fun setAttrSwipeButtonImageWidthD(_swipeButtonImageWidth: String) {
        attrs().swipeButtonImageWidth = DWidthHeight.createWithString(_swipeButtonImageWidth, DWidthHeight.UnitType.PERCENT)
    }

    fun setAttrUsingDetailEventD(enabled: Boolean) {
        DLog.d(this, "setAttrUsingDetailEventD() $enabled")
        gridAttribute.usingDetailEvent = enabled
    }

    fun setAttrUsingEditGridD(enabled: Boolean) {
        DLog.d(this, "setAttrUsingEditGrid() - $enabled")
        gridAttribute.usingEditGrid = enabled
        // Setting the edit-grid flag, to either value, discards the rows being edited. The list is
        // cleared before being dropped, so any other holder of the same list also sees it empty.
        this.arrEditingRow?.clear()
        this.arrEditingRow = null
    }

    fun setAttrUsingFocusRightD(enabled: Boolean) {
        DLog.d(this, "setAttrUseFocusRight() $enabled")
        gridAttribute.usingFocusRight = enabled
    }

    fun setAttrUsingGroupD(enabled: Boolean) {
        DLog.d(this, "setAttrUsingGroup() - $enabled")
        gridAttribute.usingGroup = enabled
    }

    fun setAttrUsingHeaderD(enabled: Boolean) {
        DLog.d(this, "setAttrUsingHeader() $enabled")
        gridAttribute.usingHeader = enabled
    }

    fun setAttrUsingHeaderDataD(enabled: Boolean) {
        DLog.d(this, "setAttrUsingHeaderData() $enabled")
        gridAttribute.usingHeaderData = enabled
    }

    fun setAttrUsingHorizontalScrollD(enabled: Boolean) {
        DLog.d(this, "setAttrUsingHorizontalScroll() $enabled")
        gridAttribute.usingHorizontalScroll = enabled
    }

    fun setAttrUsingNoDataImageD(enabled: Boolean) {
        DLog.d(this, "setAttrUsingNoDataImageD() $enabled")
        gridAttribute.usingNoDataImage = enabled
    }

    fun setAttrUsingPullToRefreshD(enabled: Boolean) {
        DLog.d(this, "setAttrUsePullToRefresh() $enabled")
        gridAttribute.usingPullToRefresh = enabled
    }

    fun setAttrUsingRowDividerD(enabled: Boolean) {
        DLog.d(this, "setAttrUseRowDividerD() $enabled")
        gridAttribute.usingRowDivider = enabled
    }

    fun setAttrUsingSrollResetByDataRefreshD(enabled: Boolean) {
        DLog.d(this, "setAttrUsingSrollResetByDataRefreshD() $enabled")
        gridAttribute.usingSrollResetByDataRefresh = enabled
    }

    fun setAttributeD(_strAttribute: String) {
        DLog.d(this, "setAttributeD() $_strAttribute")

        // A malformed JSON string is logged and swallowed, so the caller can't tell the call
        // failed. A string that fails to parse leaves the attributes as they were.
        try {
            val json = JSONObject(_strAttribute)
            gridAttribute.apply(json)
        }
        catch ( e : JSONException ) {
            DLog.e(this, "setAttributeD() Exception during parsing json string - ${e.localizedMessage}")
        }
    }

    /**
     * Unlike the single-argument overload, this one lets JSONException reach the caller.
     */
    @Throws(JSONException::class)
    fun setAttributeD(_strAttribute: String, retainGridData: Boolean) {
        DLog.d(this, "setAttribute() - data size:${_strAttribute.length}")
        setGridAttribute(_strAttribute, retainGridData)
    }

    fun setAutoCheckOnExceptionRowListD(_arrRowIndex: Array<String>){
        DLog.d(this, "setAutoCheckOnExceptionRowListD() arrRowIndex:$_arrRowIndex")
        // The old list is replaced, not appended to. Entries that don't parse as Int are skipped
        // without notice, so ["1", "x", "3"] becomes [1, 3]. An empty array leaves an empty list,
        // not null.
        arrAutoCheckOnExceptionRow = arrayListOf()
        _arrRowIndex.forEach {
            it.toIntOrNull()?.let{ arrAutoCheckOnExceptionRow?.add(it)}
        }
    }

    /**
     * Targets the row type of the first row attribute. If there are no row attributes, nothing
     * happens.
     */
    fun setCellAttrCellType(cellIndex: Int, _strType: String) {
        gridAttribute.rowAttrList.firstOrNull()?.let {
            setCellAttrCellType(it.rowType, cellIndex, _strType)
        }
    }

    fun setCellAttrCellType(_strRowType: String, cellIndex: Int, _strType: String) {
        DLog.d(this, "setCellAttrCellType() $cellIndex $_strType")
        // The row and cell attribute are set up before the lookup below. The range check still
        // skips the change if the row type isn't found or cellIndex is negative or past the end of
        // the list.
        DGridUtil.checkAndCreateRowCellAttribute(gridAttribute, _strRowType, cellIndex)
        gridAttribute.rowAttr(_strRowType)?.let{
            if (cellIndex in 0 until it.cellAttrList.size) {
                val rowCellAttr: RowCellAttribute = it.cellAttrList[cellIndex]
                // An unrecognised cell type string becomes BLANK.
                rowCellAttr.cellType = DGridDef.CellType.fromString(_strType) ?: DGridDef.CellType.BLANK
            }
        }
    }

    /**
     * The overloads without a row type act on the first row attribute and do nothing when there is
     * none.
     */
    fun setCellAttrD(nCol: Int, _strCellAttr: String) {
        if (gridAttribute.rowAttrList.isEmpty()) return

        gridAttribute.rowAttrList.first()?.run {
            setCellAttrD(this.rowType, nCol, _strCellAttr)
        }
    }

    fun setCellAttrD(_strRowType: String, nCol: Int, _strCellAttr: String) {

        // May add missing row or cell attributes first. The range check below still returns when
        // the column is negative or was not created.
        DGridUtil.checkAndCreateRowCellAttribute(gridAttribute, _strRowType, nCol)

        gridAttribute.rowAttr(_strRowType)?.run {

            if (nCol < 0 || nCol >= cellAttrList.size) return

            try {
                val json = JSONObject(_strCellAttr)

                cellAttrList[nCol].run {
                    apply(json)
                }
            }
            catch (e: JSONException) {
                DLog.e(this@DGrid, "setCellAttrD() Exception during parsing json string - ${e.localizedMessage}")
            }
        }
    }

    fun setCellAttrDataSizeD(nCol: Int, dataSize: Int){
        if (gridAttribute.rowAttrList.isEmpty()) return

        gridAttribute.rowAttrList.first()?.run {
            setCellAttrDataSizeD(this.rowType, nCol, dataSize)
        }
    }

    fun setCellAttrDataSizeD(_strRowType: String, nCol: Int, dataSize: Int) {
        DLog.d(this, "setCellAttrDataSizeD() $nCol $dataSize")

        DGridUtil.checkAndCreateRowCellAttribute(gridAttribute, _strRowType, nCol)

        gridAttribute.rowAttr(_strRowType)?.run {

            if (nCol < 0 || nCol >= cellAttrList.size) return

            cellAttrList[nCol].run {
                cellDataSize = dataSize
            }
        }
    }

    fun setCellAttrHeaderCellIndexD(nCol: Int, headerCellIndex: Int){
        if (gridAttribute.rowAttrList.isEmpty()) return

        gridAttribute.rowAttrList.first()?.run {
            setCellAttrHeaderCellIndexD(this.rowType, nCol, headerCellIndex)
        }
    }

    fun setCellAttrHeaderCellIndexD(nCol: Int, _subCompPosition: Array<String>){
        if (gridAttribute.rowAttrList.isEmpty()) return

        gridAttribute.rowAttrList.first()?.run {
            setCellAttrHeaderCellIndexD(this.rowType, nCol, _subCompPosition)
        }
    }

    fun setCellAttrHeaderCellIndexD(_strRowType: String, nCol: Int, headerCellIndex: Int) {
        DLog.d(this, "setCellAttrHeaderCellIndexD() $nCol $headerCellIndex")

        DGridUtil.checkAndCreateRowCellAttribute(gridAttribute, _strRowType, nCol)

        gridAttribute.rowAttr(_strRowType)?.run {

            if (nCol < 0 || nCol >= cellAttrList.size) return

            cellAttrList[nCol].run {
                this.headerCellIndex = headerCellIndex
            }
        }
    }

    fun setCellAttrHeaderCellIndexD(_strRowType: String, nCol: Int, _subCompPosition: Array<String>) {
        DLog.d(this, "setCellAttrTextColorConditionList() $nCol $_subCompPosition")

        DGridUtil.checkAndCreateRowCellAttribute(gridAttribute, _strRowType, nCol)


        gridAttribute.rowAttr(_strRowType)?.run {

            if (nCol < 0 || nCol >= cellAttrList.size) return

            cellAttrList[nCol].run {
                subCompPosition = _subCompPosition
            }
        }
    }

    fun setCellAttrImageConditionListD(nCol: Int, _arrImageCondition: Array<Array<String>>) {
        if (gridAttribute.rowAttrList.isEmpty()) return

        gridAttribute.rowAttrList.first()?.run {
            setCellAttrImageConditionListD(this.rowType, nCol, _arrImageCondition)
        }
    }

    fun setCellAttrImageConditionListD(_strRowType: String, nCol: Int, _arrImageCondition: Array<Array<String>>) {
        DLog.d(this, "setCellAttrTextColorConditionList() $nCol $_arrImageCondition")

        DGridUtil.checkAndCreateRowCellAttribute(gridAttribute, _strRowType, nCol)

        gridAttribute.rowAttr(_strRowType)?.run {

            if (nCol < 0 || nCol >= cellAttrList.size) return

            cellAttrList[nCol].run {

                // The whole condition list is replaced. An empty input clears it, and entries
                // whose apply returns null are left out.
                ArrayList<ImageCondition>().apply {

                    _arrImageCondition.forEach {

                        var imgAtr = ImageCondition().apply(it)
                        if (imgAtr != null) {
                            add(imgAtr)
                        }
                    }

                    imageConditionList = this
                }
            }
        }
    }

    fun setCellAttrSubCompAttrD(nCol: Int, _strSubCompAttr: String) {
        if (gridAttribute.rowAttrList.isEmpty()) return

        gridAttribute.rowAttrList.first()?.run {
            setCellAttrSubCompAttrD(this.rowType, nCol, _strSubCompAttr)
        }
    }

    fun setCellAttrSubCompAttrD(_strRowType: String, nCol: Int, _strSubCompAttr: String) {
        DLog.d(this, "setCellAttrSubCompAttrD() $nCol $_strSubCompAttr")

        DGridUtil.checkAndCreateRowCellAttribute(gridAttribute, _strRowType, nCol)

        gridAttribute.rowAttr(_strRowType)?.run {
            if (nCol < 0 || nCol >= cellAttrList.size) return

            try {

                // Parsed before any change, so an invalid string leaves the cell untouched and is
                // only logged.
                val json = JSONObject(_strSubCompAttr)

                cellAttrList[nCol].run {

                    // An existing subCompAttr is merged with the new keys. The parsed object
                    // replaces it when there is none yet or the merge yields null.
                    if (subCompAttr?.let { DGridUtil.mergeJson(it, JSONObject(_strSubCompAttr)) } == null) {

                        subCompAttr = json
                    }
                }
            }
            catch (e : JSONException) {
                DLog.e(this@DGrid, "setCellAttrSubCompAttrD() Exception during creating subCompAttr - ${e.localizedMessage}")
            }
        }
    }

    fun setCellAttrSubCompPositionD(nCol: Int, _subCompPosition: Array<String>) {

        DLog.d(this, "setCellAttrSubCompPositionD, _nCol : " + nCol + ", _subCompPosition.size : " + _subCompPosition.size)

        if (gridAttribute.rowAttrList.isEmpty()) return

        gridAttribute.rowAttrList.first()?.run {
            setCellAttrSubCompPositionD(rowType, nCol, _subCompPosition)
        }
    }

    fun setCellAttrSubCompPositionD(_strRowType: String, nCol: Int, _subCompPosition: Array<String>) {
        DLog.d(this, "setCellAttrSubCompPositionD, _strRowType : " + _strRowType
                + ", _nCol : " + nCol
                + ", _subCompPosition.size : " + _subCompPosition.size)
        DGridUtil.checkAndCreateRowCellAttribute(gridAttribute, _strRowType, nCol)

        gridAttribute.rowAttr(_strRowType)?.run {
            if (nCol < 0 || nCol >= cellAttrList.size) return

            cellAttrList[nCol].run {

                subCompPosition = _subCompPosition
            }
        }
    }

    fun setCellAttrTextColorConditionListD(nCol: Int, _arrTextColorCondition: Array<Array<String>>) {
        if (gridAttribute.rowAttrList.isEmpty()) return

        gridAttribute.rowAttrList.first()?.run {
            setCellAttrTextColorConditionListD(rowType, nCol, _arrTextColorCondition)
        }
    }

    fun setCellAttrTextColorConditionListD(_strRowType: String, nCol: Int, _arrTextColorCondition: Array<Array<String>>) {
        DLog.d(this, "setCellAttrTextColorConditionList() $nCol $_arrTextColorCondition")

        DGridUtil.checkAndCreateRowCellAttribute(gridAttribute, _strRowType, nCol)

        gridAttribute.rowAttr(_strRowType)?.run {

            if (nCol < 0 || nCol >= cellAttrList.size) return

            cellAttrList[nCol].run {

                // The whole list is replaced, as with the image conditions. Entries whose apply
                // returns null are dropped.
                ArrayList<ColorCondition>().apply {

                    _arrTextColorCondition.forEach {

                        var colorAttr = ColorCondition().apply(it)
                        if (colorAttr != null) {
                            add(colorAttr)
                        }
                    }

                    textColorConditionList = this
                }
            }
        }
    }

    fun setCellAttrUsingHeaderSortD(nCol: Int, bUsingHeaderSort: Boolean) {
        if (gridAttribute.rowAttrList.isEmpty()) return

        gridAttribute.rowAttrList.first()?.run {
            setCellAttrUsingHeaderSortD(rowType, nCol, bUsingHeaderSort)
        }
    }

    fun setCellAttrUsingHeaderSortD(_strRowType: String, nCol: Int, bUsingHeaderSort: Boolean) {

        DLog.d(this, "setCellAttrUsingHeaderSortD() $nCol $bUsingHeaderSort")

        DGridUtil.checkAndCreateRowCellAttribute(gridAttribute, _strRowType, nCol)

        gridAttribute.rowAttr(_strRowType)?.run {

            if (nCol < 0 || nCol >= cellAttrList.size) return

            cellAttrList[nCol].run {

                usingHeaderSort = bUsingHeaderSort
            }
        }
    }

    fun setCellAttrUsingNetworkDataD(nCol: Int, bUsingNetworkData: Boolean) {
        if (gridAttribute.rowAttrList.isEmpty()) return

        gridAttribute.rowAttrList.first()?.run {
            setCellAttrUsingNetworkDataD(this.rowType, nCol, bUsingNetworkData)
        }
    }

    fun setCellAttrUsingNetworkDataD(_strRowType: String, nCol: Int, bUsingNetworkData: Boolean) {

        DLog.d(this, "setCellAttrUsingNetworkDataD() $nCol $bUsingNetworkData")

        DGridUtil.checkAndCreateRowCellAttribute(gridAttribute, _strRowType, nCol)

        gridAttribute.rowAttr(_strRowType)?.run {

            if (nCol < 0 || nCol >= cellAttrList.size) return

            cellAttrList[nCol].run {

                usingNetworkData = bUsingNetworkData
            }
        }
    }

    fun setCellAttrUsingVisibilityByDataD(nCol: Int, bUsingVisibilityByData: Boolean) {
        if (gridAttribute.rowAttrList.isEmpty()) return

        gridAttribute.rowAttrList.first()?.run {
            setCellAttrUsingVisibilityByDataD(rowType, nCol, bUsingVisibilityByData)
        }
    }

    fun setCellAttrUsingVisibilityByDataD(_strRowType: String, nCol: Int, bUsingVisibilityByData: Boolean) {
        DLog.d(this, "setCellAttrUsingVisibilityByDataD() $nCol $bUsingVisibilityByData")

        DGridUtil.checkAndCreateRowCellAttribute(gridAttribute, _strRowType, nCol)

        gridAttribute.rowAttr(_strRowType)?.run {

            if (nCol < 0 || nCol >= cellAttrList.size) return

            cellAttrList[nCol].run {

                usingVisibilityByData = bUsingVisibilityByData
            }
        }
    }

    /**
     * A cell may span several consecutive slots of rowData.arrData. The new values are written
     * only when their count equals the cell's slot count and they fit inside the row; otherwise
     * nothing changes, but the row is still reloaded.
     */
    fun setCellDataD(nRow: Int, nCol: Int, _arrCellData: Array<String>) {

        arrGridData?.run {
            if (nRow < 0 || nRow >= this.size) return

            val rowData = this[nRow]
            // nCol is checked against the number of data slots in the row, not the number of
            // cells.
            if (nCol < 0 || nCol >= rowData.arrData.size) return

            // 해당 셀의 시작과 크기를 확인
            getCellDataOffsetAndSize(nCol, rowData.rowType).run {

                // For example, offset 3 and size 2 write _arrCellData[0..1] into arrData[3] and
                // arrData[4].
                val nOffset = this.first
                val nSize   = this.second
                if (_arrCellData.size == nSize) {
                    if (nOffset < rowData.arrData.size && nOffset + nSize <= rowData.arrData.size) {
                        // 데이터 저장
                        for (idx in 0 until nSize) {
                            rowData.arrData[idx + nOffset] = _arrCellData[idx]
                        }
                    }
                }
            }
            reloadGridRowD(nRow)
        }
    }

    /**
     * An empty attribute string removes the cell's attribute. A row whose last attribute is
     * removed is dropped from the map, so the map never keeps empty rows.
     */
    fun setCellTextAttributeD(nRow: Int, nCol: Int, _strTextAttr: String) {
        DLog.d(this@DGrid, "setCellTextAttributeD() - nRow:$nRow nCol:$nCol Attr:$_strTextAttr")
        if (mapCellTextAttribute == null) {
            mapCellTextAttribute = HashMap()
        }

        mapCellTextAttribute?.run {
            // Only the column is range-checked; any row number is accepted as a key.
            if (nCol < 0) return

            if (_strTextAttr.isEmpty()) {
                // 파라메터가 비어있는 경우, 기존 속성을 삭제
                if (get(nRow) != null && get(nRow)!!.containsKey(nCol)) {
                    get(nRow)!!.remove(nCol)
                    if (get(nRow)!!.size == 0) {
                        remove(nRow)
                    }
                    // The row is reloaded only when an attribute was actually removed.
                    reloadGridRowD(nRow)
                }
            } else {
                // On a parse error nothing is stored and the row is not reloaded.
                try {
                    val jsonAttr = JSONObject(_strTextAttr)
                    if (get(nRow) == null) {
                        put(nRow, HashMap())
                    }

                    get(nRow)?.put(nCol, jsonAttr)

                    reloadGridRowD(nRow)
                } catch (ex: JSONException) {
                    DLog.e(this@DGrid, "Error during parsing attribute text - attr:$_strTextAttr")
                }
            }
        }
    }

    /**
     * The array index is the row number. Empty entries remove that row's attribute for nCol, and
     * an unparsable entry skips only its own row.
     */
    fun setCellTextAttributeListD(nCol: Int, _arrRowTextAttr: Array<String>) {
        DLog.d(this@DGrid, "setCellTextAttributeList() - nCol:$nCol")
        if (mapCellTextAttribute == null) {
            mapCellTextAttribute = HashMap()
        }

        mapCellTextAttribute?.run {
            if (nCol < 0) return

            _arrRowTextAttr.forEachIndexed { nRow, rowTextAttr ->

                if (rowTextAttr.isEmpty()) {
                    // 파라메터가 비어있는 경우, 기존 속성을 삭제
                    if (get(nRow) != null && get(nRow)!!.containsKey(nCol)) {
                        get(nRow)!!.remove(nCol)
                        if (get(nRow)!!.size == 0) {
                            remove(nRow)
                        }
                    }
                } else {
                    try {
                        val jsonAttr = JSONObject(rowTextAttr)
                        if (get(nRow) == null) {
                            put(nRow, HashMap())
                        }
                        DLog.d(this@DGrid, "[JDOE] setCellTextAttributeListD() - Row:$nCol Str:$rowTextAttr")

                        get(nRow)?.put(nCol, jsonAttr)
                    } catch (ex: JSONException) {
                        DLog.e(this@DGrid, "Error during parsing attribute text - attr:$rowTextAttr")
                    }
                }
            }
            // One full reload after all rows instead of reloading each row.
            reloadData()
        }
    }

    /**
     * nCol is not range-checked, and the row is not reloaded here; the new visibility shows on the
     * next reload.
     */
    fun setCellVisibilityD(nRow: Int, nCol: Int, _bVisiblity: Boolean) {
        if (nRow < 0 ||  arrGridData == null || nRow >= arrGridData!!.size) {
            return
        }
        arrGridData?.run {
            val rowData = this[nRow]

            rowData.mapVisibility[nCol] = _bVisiblity
        }
    }

    /**
     * Only CHECK and RADIO cells are handled. The checked state is kept in mapRuntimeData, keyed
     * by column.
     */
    fun setCheckStateD(nRow: Int, nCol: Int, _bCheckOn: Boolean) {

        arrGridData?.run {

            // return@run leaves only this block, so the posted update below still runs for a
            // missing row, an unknown cell or an unsupported type.
            var rowData = getOrNull(nRow) ?: return@run
            var cellAttr = gridAttribute.rowAttr(rowData.rowType)?.cellAttrList?.getOrNull(nCol) ?: return@run

            val cellType = cellAttr.cellType

            when(cellType) {
                DGridDef.CellType.CHECK -> {

                }

                // A RADIO column keeps at most one checked row. The first row found checked in
                // this column is cleared and redrawn before the new row is set.
                DGridDef.CellType.RADIO -> {

                    // 이전 체크 되어 있던걸 처리
                    if(_bCheckOn) {
                        // If the target row is the one already checked, it is cleared here and set
                        // again below, so it is reloaded twice.
                        arrGridData?.also { data ->
                            data.withIndex().firstOrNull { it.value.mapRuntimeData[nCol] == true }?.apply {
                                val prevRowIdx = this.index
                                val rowData = this.value
                                rowData.mapRuntimeData[nCol] = false
                                reloadGridRowD(prevRowIdx)
                            }
                        }
                    }
                }

                else -> {
                    DLog.e(this@DGrid, "not support cell type..")
                    return@run
                }
            }

            // 이 정보흐 mapRuntimeData 보관
            rowData.mapRuntimeData[nCol] = _bCheckOn

            // 표시용은 즉시 반영되는것(true/false로 버튼 이미지)을 보면됨.
            reloadGridRowD(nRow)
        }

        // Posted so the child view is looked up after the current work on the UI thread, once the
        // row reload above has been handled.
        post{

            // 이값을 반영해줌
            getRowView(nRow)?.also { rowView ->
                getNormalRowLayout(rowView)?.also { row ->
                    row.arrChild.getOrNull(nCol)?.also { childView ->
                        if(childView is DCheckBox) {
                            handleCheckClicked(childView, false)
                        }
                    }
                }
            }
        }
    }

	fun setCheckStateListD(nHeaderCol: Int, _arrChecked: Array<String?>) {
		DLog.d(this, "setCheckStateListD() nHeaderCol:$nHeaderCol - ${_arrChecked.joinToString()}")
		val nCol: Int
		if (vGridHeader?.arrHeaderCellInfo == null
			|| nHeaderCol < 0
			|| nHeaderCol >= vGridHeader!!.arrHeaderCellInfo!!.size
		) {
			return
		}
		val hdrInfo = vGridHeader!!.arrHeaderCellInfo!![nHeaderCol]
		if (hdrInfo.arrRowCellInfo.size <= 0) {
			return
		}
		val firstCellInfo = hdrInfo.arrRowCellInfo[0]
		// Only a header whose first cell is a CHECK cell is handled.
		if (firstCellInfo.attribute.cellType !== DGridDef.CellType.CHECK) {
			return
		}
		nCol = firstCellInfo.nIndex
		// Rows beyond the end of _arrChecked keep their state. A null entry becomes false.
		arrGridData?.forEachIndexed { index, rowData ->
			if (index < _arrChecked.size) {
				rowData.mapRuntimeData[Integer.valueOf(nCol)] = _arrChecked[index].toBoolean()
			}
		}
		arrGridData?.let { arrGridData ->
			var bAllSelect = true
			arrGridData.forEach { rowData ->
				val o = rowData.mapRuntimeData[nCol]
				if (o == null || o is Boolean && !o) {
					bAllSelect = false
					return@forEach
				}
			}
			var nHeaderColIndex = -1
			mapRowCellInfo?.let { mapRowCellInfo ->
				// 행이 없는 경우 헤더 체크박스를 찾지 않는다
				val firstRow = arrGridData.firstOrNull() ?: return@let
				val arrRowCellInfo = mapRowCellInfo[firstRow.rowType]
				if (arrRowCellInfo != null && nCol < arrRowCellInfo.size) {
					val info = arrRowCellInfo[nCol]
					nHeaderColIndex = info.attribute.headerCellIndex
				}
			}
			val arrChild = vGridHeader?.arrChild
			if (arrChild != null && nHeaderColIndex >= 0 && nHeaderColIndex < arrChild.size) {
				val header = arrChild[nHeaderColIndex]
				if (header is DCheckBox) {
					if (header.selectD != bAllSelect) {
						header.selectD = bAllSelect
					}
				}
			}
		}
		makeGridDirty()
		reloadData()
	}

	fun setColumnDataListD(nCol: Int, _arrCellData: Array<Array<String>>) {
		// The cell layout of the first row attribute is used for every row.
		val rowAttr = gridAttribute.rowAttrList.firstOrNull() ?: return
		arrGridData?.let { arrGridData ->
			val cellDataOffsetAndSize: Pair<Int, Int> =
				getCellDataOffsetAndSize(nCol, rowAttr.rowType)
			val nOffset: Int = cellDataOffsetAndSize.first
			val nSize: Int = cellDataOffsetAndSize.second
			arrGridData.forEachIndexed { nRow, rowData ->
				val arr = rowData.arrData
				// _arrCellData is indexed by row, so it needs at least one entry per row.
				val sArr = _arrCellData[nRow]
				// A row is left unchanged unless its slice exactly fills nOffset until
				// nOffset+nSize. For example, offset 2 with size 3 is skipped when the row has
				// only 4 cells.
				if (sArr.size != nSize) {
					return@forEachIndexed
				}
				if (nOffset >= arr.size) {
					return@forEachIndexed
				}
				if ((nOffset + nSize) > arr.size) {
					return@forEachIndexed
				}
				for (i in 0 until nSize) {
					arr[nOffset + i] = sArr[i]
				}
			}
			reloadData()
		}
	}

	fun setDefaultImageResD(nCol: Int, _strImageRes: String) {
		DLog.d(this, "setDefaultImageRes() nCol:$nCol image:$_strImageRes")
		val rowAttr = gridAttribute.rowAttrList.firstOrNull() ?: return
		mapRowCellInfo?.let { mapRowCellInfo ->
			val arrCell = mapRowCellInfo[rowAttr.rowType] ?: return
			if (nCol >= 0 && nCol < arrCell.size) {
				val rowCellInfo = arrCell[nCol]
				rowCellInfo.defImageData = _strImageRes
			}
		}
	}

	/**
	 * 편집 가능한 행들의 번호 정보를 설정한다.<br></br>
	 * 숫자로 변환되지 않는 값은 무시된다.
	 */
	fun setEditingRowListD(_arrEditingRow: Array<String>) {
		DLog.d(this, "setEditingRowListD() - $_arrEditingRow")
		// Non-numeric entries are dropped, so "1", "x", "3" gives [1, 3].
		arrEditingRow = ArrayList(_arrEditingRow.mapNotNull { it.toIntOrNull() })
	}

	@Throws(JSONException::class)
	fun setGridAttribute(_strJson: String) {
		setGridAttribute(JSONObject(_strJson))
	}

	@Throws(JSONException::class)
	fun setGridAttribute(_strJson: String, bRetainGridData: Boolean) {
		// This flag stays set for later setGridAttribute calls as well.
		this.bRetainGridData = bRetainGridData
		setGridAttribute(_strJson)
	}

	fun setGridAttribute(_json: JSONObject) {
		// When rows already exist and are not being retained, the attribute is held and applied at
		// the next setGridDataListD call, which drops the old rows first.
		if (!bRetainGridData && arrGridData != null) {
			// 이후에 setGridDataList 이 호출될때 적용한다.
			pendingGridAttrJson = _json
			return
		}
		originalGridAttrJson = _json
		gridAttribute.apply(_json)
		drawComponent(true)
	}

	fun setGridDataListD(_arrGridData: String) {
		try {
			val jsonArray = JSONArray(_arrGridData)
			val dataVec = Array(jsonArray.length()) { i ->
				val itemArray = jsonArray.getJSONArray(i)
				Array(itemArray.length()) { j ->
					itemArray.getString(j)
				}
			}
			// Any malformed row aborts the whole load, and the error is only logged.
			setGridDataListD(dataVec, true)
		} catch (e: JSONException) {
			DLog.e(this, "setGridDataListD() - JSON Exception during parsing grid data - ${e.localizedMessage} ")
		}
	}

	fun setGridDataListD(_arrGridData: Array<Array<String>>) {
		return setGridDataListD(_arrGridData, true)
	}

	fun setGridDataListD(_arrGridData: Array<Array<String>>, _bDrawGrid: Boolean) {
		if (!Util.needToRefresh(attrs().viewIdD, createTimeMillis)) {
			return
		}
		(vTableView)?.stopScroll()

		// 자동 화면 클리어가 활성화되어 있는 경우 데이터 리프레시 발생시 자동으로 바로 이전 화면을 Clear 한다.
		if (gridAttribute.autoClearGrid) {
			clearGridD()
		}

		// 이 속성이 활성화된 경우 그리드 데이터도 Clear 된다
		if (!gridAttribute.autoClearGrid && gridAttribute.autoClearGridData) {
			clearGridDataD()
		}
		// The deferred attribute is applied only after the rows are dropped and arrGridData is set
		// to null, because setGridAttribute defers again whenever arrGridData is non-null and
		// bRetainGridData is false.
		val pendingGridAttrJson = pendingGridAttrJson
		if (pendingGridAttrJson != null) {
			arrGridData?.let {
				it.clear()
				arrGridData = null
			}
			setGridAttribute(pendingGridAttrJson)
			this.pendingGridAttrJson = null
		}

		// The pull-to-refresh indicator is stopped once data arrives.
		if (vSwipeRefreshLayout?.isRefreshing == true) {
			vSwipeRefreshLayout?.isRefreshing = false
		}

		val arrTempData = ArrayList<RowData>()
		// Empty rows and rows with no matching row type are dropped.
		if (_arrGridData.isNotEmpty()) {
			for (i in _arrGridData.indices) {
				val rowData = _arrGridData[i]
				if (rowData.isEmpty()) {
					continue
				}
				val rowType = DGridUtil.getRowType(rowData, gridAttribute)
				if (rowType == null) {
					continue
				}
				val newRowData = RowData(i, rowData, rowType)
				newRowData.nFoldingRowIdDataIndex = gridAttribute.foldingRowIdCol
				newRowData.nFoldingRowStateDataIndex = gridAttribute.foldingRowStateCol
				val rowAttr: RowAttribute? = gridAttribute.rowAttr(rowType)
				rowAttr?.sortAction?.let {
					newRowData.sortAction = it
				}
				arrTempData.add(newRowData)
			}
		}

		if (gridAttribute.usingRowFolding) {
			// Rows after a folded row are hidden for as long as their fold ID starts with that
			// row's ID. For example, after folded "A1", the rows "A1-1" and "A1-2" are hidden and
			// "B" ends the run. A folded row with an empty ID never starts a run.
			var strFlodingRowId: String? = null
			for (j in arrTempData.indices) {
				val rowData = arrTempData[j]
				val strFoldingRowId = rowData.foldingRowId ?: ""

				// 접힌 폴딩 행 아래에서 ID 가 그 행의 ID 로 시작하는 행들은 접힌 상태로 바꾼다.
				if (strFlodingRowId != null && strFlodingRowId.isNotEmpty() && strFoldingRowId.startsWith(strFlodingRowId)) {
					rowData.changeVisibilityFromFoldedState(true)
				} else if (rowData.isFoldedState() == true) {
					strFlodingRowId = rowData.foldingRowId
				} else {
					strFlodingRowId = null
				}
			}
		}

		val arrGridData = this.arrGridData ?: ArrayList()
		// 기존 데이터가 없으면 새로 그리고, 있으면 뒤에 추가한다.
		val isFirstDrawing: Boolean
		if (arrGridData.size == 0) {
			// 헤더 데이터를 사용하는 경우 첫 행은 헤더 타이틀로 사용한다.
			if (gridAttribute.usingHeaderData && arrTempData.size > 0) {
				val headerRowData = arrTempData[0]
				val arrHeaderCellInfo = vGridHeader?.arrHeaderCellInfo
				if (arrHeaderCellInfo != null && headerRowData.arrData.size >= arrHeaderCellInfo.size) {
					arrHeaderCellInfo.forEachIndexed { nCol, hdrInfo ->
						hdrInfo.strTitle = headerRowData.getCellData(nCol)
					}
					vGridHeader?.setHeaderTitle()
				}
				arrTempData.removeAt(0)
			}
			var nIndex = 0
			for (rowData in arrTempData) {
				rowData.nIndex = nIndex
				rowData.nCurrentIndex = nIndex
				arrGridData.add(rowData)
				nIndex++
			}
			isFirstDrawing = true
		} else {
			// When appending, indices continue from the current size. With 3 existing rows, 2 new
			// rows get indices 3 and 4.
			var nIndex = arrGridData.size
			for (rowData in arrTempData) {
				rowData.nIndex = nIndex
				rowData.nCurrentIndex = nIndex
				arrGridData.add(rowData)
				nIndex++
			}
			isFirstDrawing = false
		}
		this.arrGridData = arrGridData

		// The no-data view and re-sorting run only on a first draw, so appended rows are not
		// re-sorted.
		if (isFirstDrawing) {
			// NO-DATA 메시지 처리
			if (gridAttribute.usingNoDataImage) {
				vNoDataMsgLayout?.let { vNoDataMsgLayout ->
					if (arrGridData.isEmpty()) {
						vNoDataMsgLayout.visibility = View.VISIBLE
						vNoDataMsgLayout.bringToFront()
					} else {
						vNoDataMsgLayout.visibility = View.GONE
					}
				}
			} else {
				vNoDataMsgLayout?.visibility = View.GONE
			}

			// 마지막으로 정렬된 컬럼으로 다시 정렬한다. 없으면 정렬 상태인 가장 뒤의 헤더 컬럼으로 정렬한다.
			val arrHeaderCellInfo = vGridHeader?.arrHeaderCellInfo
			if (arrHeaderCellInfo != null) {
				if (nLastSortedHeaderColumn >= 0 && nLastSortedHeaderColumn < arrHeaderCellInfo.size) {
					val cellInfo = arrHeaderCellInfo[nLastSortedHeaderColumn]
					sortColumn(nLastSortedHeaderColumn, cellInfo, false)
				} else {
					// The scan goes from the last header backwards, so the rightmost column that
					// is not NORMAL decides the sort.
					for (i in arrHeaderCellInfo.size - 1 downTo 0) {
						val hdrInfo = arrHeaderCellInfo[i]
						if (hdrInfo.sortState != DGridDef.SortState.NORMAL) {
							sortColumn(i, hdrInfo, false)
							break
						}
					}
				}
			}
		}

		if (_bDrawGrid) {
			if (isFirstDrawing) {
				if (gridAttribute.usingSrollResetByDataRefresh) {
					vTableView?.scrollToPosition(0)
					vGridHeader?.vArrowHeader?.scrollToStart()
				}
				if (gridAttribute.usingFocusRight) {
					// Posted, so the scroll to the end runs after the current call returns.
					post {
						vGridHeader?.vArrowHeader?.scrollToEnd()
					}
				}
			}
			reloadData()
		}
	}

	fun setGridDataListDelayD(_arrGridData: Array<Array<String>>) {
		// The data is applied 200 ms later.
		postDelayed({ setGridDataListD(_arrGridData, true) }, 200)
	}

	fun setHdrAttrBackgroundResD(_strRowBgRes: String) {
		DLog.d(this, "setHdrAttrBackgroundResD() $_strRowBgRes")
		DGridUtil.checkAndCreateHeaderAttribute(gridAttribute)
		// Color strings become a color background, and anything else is treated as an image
		// resource.
		if (DGridUtil.isColorString(_strRowBgRes)) {
			gridAttribute.headerAttr?.rowBgRes = DGridDef.DGridColor(_strRowBgRes)
		} else {
			gridAttribute.headerAttr?.rowBgRes = DGridDef.DGridImage(_strRowBgRes)
		}
	}

	fun setHdrAttrD(_strHdrRowAttr: String) {
		DLog.d(this, "setHdrAttrD() $_strHdrRowAttr")
		DGridUtil.checkAndCreateHeaderAttribute(gridAttribute)
		gridAttribute.headerAttr?.let {
			try {
				it.apply(JSONObject(_strHdrRowAttr))
			} catch (e: JSONException) {
				DLog.e(this, "setHdrAttrD() Exception during parsing json string - ${e.localizedMessage}")
			}
		}
	}

	fun setHdrAttrDragButtonSizeD(_btnSize: Array<String>) {
		DLog.d(this, "setHdrAttrDragButtonSizeD() - $_btnSize")
		// The array must hold exactly two entries, width then height, with percent as the default
		// unit.
		if (_btnSize.size != 2) {
			return
		}
		gridAttribute.dragButtonWidth = DWidthHeight.createWithString(_btnSize[0], DWidthHeight.UnitType.PERCENT)
		gridAttribute.dragButtonHeight = DWidthHeight.createWithString(_btnSize[1], DWidthHeight.UnitType.PERCENT)
	}

	fun setHdrAttrFixedColCountD(nColCount: Int) {
		DLog.d(this, "setHdrAttrFixedColCountD() $nColCount")
		DGridUtil.checkAndCreateHeaderAttribute(gridAttribute)
		gridAttribute.headerAttr?.fixedColCount = nColCount
	}

	fun setHdrAttrRowHeightD(_strRowHeight: String) {
		DLog.d(this, "setHdrAttrRowHeightD() $_strRowHeight")
		DGridUtil.checkAndCreateHeaderAttribute(gridAttribute)
		gridAttribute.headerAttr?.rowHeight = DWidthHeight.createWithString(_strRowHeight, DWidthHeight.UnitType.PERCENT)
	}

	fun setHdrAttrSortIndAlignD(_strAlign: String) {
		DLog.d(this, "setHdrAttrSortIndAlignD() $_strAlign")
		// Unknown values fall back to RIGHT. The header attribute is not created here, so this has
		// no effect while it is null.
		gridAttribute.headerAttr?.sortIndicatorAlign = DGridDef.IndAlignType.fromString(_strAlign) ?: DGridDef.IndAlignType.RIGHT
	}

    fun setHdrAttrSortIndImageListD(_arrImage: Array<String>) {
        DLog.d(this, "setHdrAttrSortIndImageListD() $_arrImage")
        // Does nothing while the grid attribute has no header attribute. One DGridImage is built
        // per string, so an empty array stores an empty list.
        val headerAttr = gridAttribute.headerAttr ?: return
        headerAttr.sortIndicatorImageList = Array(_arrImage.size) { DGridDef.DGridImage(_arrImage[it]) }
    }

    /**
     * Define Sort Indicator Size (Margin default = 10%)
     *
     * @param _strWidth  Sort indicator width ex) "10%", "30"
     * @param _strHeight Sort indicator height ex) "10%", "30"
     */
    fun setHdrAttrSortIndicatorSizeD(_strWidth: String, _strHeight: String, _strMargin: String) {
        DLog.d(this, "setHdrAttrSortIndicatorSizeD() $_strWidth $_strHeight $_strMargin")
        val headerAttr = gridAttribute.headerAttr ?: return
        headerAttr.sortIndicatorWidth = DWidthHeight.createWithString(_strWidth, DWidthHeight.UnitType.PERCENT)
        headerAttr.sortIndicatorHeight = DWidthHeight.createWithString(_strHeight, DWidthHeight.UnitType.PERCENT)
        // The margin falls back to 10.0f percent, matching the default in the doc comment.
        headerAttr.sortIndicatorMargin = DValue.createWithString(_strMargin, DValue.UnitType.PERCENT, 10.0f)

    }

    /** 헤더 셀 토글 인디케이타 저장 설정된 토글버트의 정렬 위치 정의 */
    fun setHdrAttrToggleIndAlignD(_strAlign: String) {
        DLog.d(this, "setHdrAttrToggleIndAlignD() $_strAlign")
        val headerAttr = gridAttribute.headerAttr ?: return
        // An unrecognised align string falls back to RIGHT instead of leaving the previous value.
        headerAttr.toggleIndicatorAlign = DGridDef.IndAlignType.fromString(_strAlign) ?: DGridDef.IndAlignType.RIGHT
    }

    /** 노말 2단 3단 이미지 */
    fun setHdrAttrToggleIndImage2ListD(_arrImage: Array<String>) {
        DLog.d(this, "setHdrAttrToggleIndImage2ListD() $_arrImage")
        val headerAttr = gridAttribute.headerAttr ?: return
        headerAttr.toggleIndicatorImage2List = Array(_arrImage.size) { DGridDef.DGridImage(_arrImage[it]) }
    }

    /** 노말 2단 3단 이미지 */
    fun setHdrAttrToggleIndImage3ListD(_arrImage: Array<String>) {
        DLog.d(this, "setHdrAttrToggleIndImage2ListD() $_arrImage")
        val headerAttr = gridAttribute.headerAttr ?: return
        headerAttr.toggleIndicatorImage3List = Array(_arrImage.size) { DGridDef.DGridImage(_arrImage[it]) }
    }

    /**
     * Define Toggle Indicator Size (Margin default = 10%)
     *
     * @param _strWidth  Toggle indicator width ex) "10%", "30"
     * @param _strHeight Toggle indicator height ex) "10%", "30"
     */
    fun setHdrAttrToggleIndicatorSize(_strWidth: String, _strHeight: String, _strMargin: String) {
        DLog.d(this, "setHdrAttrToggleIndicatorSize() $_strWidth $_strHeight $_strMargin")
        val headerAttr = gridAttribute.headerAttr ?: return
        headerAttr.toggleIndicatorWidth = DWidthHeight.createWithString(_strWidth, DWidthHeight.UnitType.PERCENT)
        headerAttr.toggleIndicatorHeight = DWidthHeight.createWithString(_strHeight, DWidthHeight.UnitType.PERCENT)
        headerAttr.toggleIndicatorMargin = DValue.createWithString(_strMargin, DValue.UnitType.PERCENT, 10.0f)
    }

    /**
     * 헤더 셀 속성 초기화 (json string)
     *
     * @param nHeaderCol nHeaderCol : Numerical Literal to refer header cell's index starting from 0. Max index limit is 'Count of Column' - 1.
     * ex) 0, 1
     * @param _strHdrCellAttr 헤더 셀 속성 json 문자열
     */
    fun setHdrCellAttrD(nHeaderCol: Int, _strHdrCellAttr: String) {
        DLog.d(this, "setHdrCellAttrD() $nHeaderCol $_strHdrCellAttr")
        // Called before headerAttr is read so a cell attribute can exist at index nHeaderCol first. The
        // bounds check below still returns when no cell exists at nHeaderCol afterwards, e.g. for a
        // negative index.
        DGridUtil.checkAndCreateHeaderCellAttribute(gridAttribute, nHeaderCol)

        val headerAttr = gridAttribute.headerAttr ?: return
        if (nHeaderCol < 0 || nHeaderCol >= headerAttr.cellAttrList.size) return

        try {
            val o = JSONObject(_strHdrCellAttr)
            // Malformed JSON is only logged. The cell attribute created above stays with its
            // previous values.
            headerAttr.cellAttrList[nHeaderCol].apply(o)
        } catch (e: JSONException) {
            DLog.e(this, "setHdrCellAttrD() Exception during parsing json string - " + e.localizedMessage)
        }
    }

    /** 헤더 셀 속성 디폴트 정렬 상태 저장 */
    fun setHdrCellAttrDefaultSortStateD(nHeaderCol: Int, _strDefSortState: String) {
        DLog.d(this, "setHdrCellAttrDefaultSortStateD() $nHeaderCol $_strDefSortState")

        DGridUtil.checkAndCreateHeaderCellAttribute(gridAttribute, nHeaderCol)

        val headerAttr = gridAttribute.headerAttr ?: return
        if (nHeaderCol < 0 || nHeaderCol >= headerAttr.cellAttrList.size) return
        val cell = headerAttr.cellAttrList[nHeaderCol]
        // An unrecognised sort state falls back to NORMAL.
        cell.defaultSortState = DGridDef.SortState.fromString(_strDefSortState) ?: DGridDef.SortState.NORMAL
    }

    /** 헤더 셀 디폴트 토글 인디케이타 설정된 토글버튼의 디폴트 선택 위치 */
    fun setHdrCellAttrDefaultToggleIndexD(nHeaderCol: Int, nToggleIndex: Int) {
        DLog.d(this, "setHdrCellAttrDefaultToggleIndexD() $nHeaderCol $nToggleIndex")
        DGridUtil.checkAndCreateHeaderCellAttribute(gridAttribute, nHeaderCol)

        val headerAttr = gridAttribute.headerAttr ?: return
        if (nHeaderCol < 0 || nHeaderCol >= headerAttr.cellAttrList.size) return
        headerAttr.cellAttrList[nHeaderCol].defaultToggleIndex = nToggleIndex
    }

    /** 헤더 셀 그룹 Id 설정 */
    fun setHdrCellAttrGroupIdD(nHeaderCol: Int, _strGroupId: String) {
        DLog.d(this, "setHdrCellAttrGroupId() $nHeaderCol $_strGroupId")
        DGridUtil.checkAndCreateHeaderCellAttribute(gridAttribute, nHeaderCol)

        val headerAttr = gridAttribute.headerAttr ?: return
        if (nHeaderCol < 0 || nHeaderCol >= headerAttr.cellAttrList.size) return
        try {
            headerAttr.cellAttrList[nHeaderCol].groupId = _strGroupId
        } catch (e: JSONException) {
            DLog.e(this, "setHdrCellAttrGroupId() Exception during creating subCompAttr - " + e.localizedMessage)
        }
    }

    /** 헤더 셀 속성 정렬 타입 설정 */
    fun setHdrCellAttrSortTypeD(nHeaderCol: Int, _strSortType: String) {
        DLog.d(this, "setHdrCellSortTypeD() - nHeaderCol:$nHeaderCol sortType:$_strSortType")
        DGridUtil.checkAndCreateHeaderCellAttribute(gridAttribute, nHeaderCol)

        val headerAttr = gridAttribute.headerAttr ?: return
        if (nHeaderCol < 0 || nHeaderCol >= headerAttr.cellAttrList.size) return
        val cell = headerAttr.cellAttrList[nHeaderCol]
        // An unrecognised sort type falls back to NORMAL.
        cell.sortType = DGridDef.SortType.fromString(_strSortType) ?: DGridDef.SortType.NORMAL
    }

    /** 헤더 셀 하위 컴포넌트 속성 설정 (기존 속성이 있으면 병합) */
    fun setHdrCellAttrSubCompAttrD(nHeaderCol: Int, _strSubCompAttr: String) {
        DLog.d(this, "setHdrCellAttrSubCompAttr() $nHeaderCol $_strSubCompAttr")
        DGridUtil.checkAndCreateHeaderCellAttribute(gridAttribute, nHeaderCol)

        val headerAttr = gridAttribute.headerAttr ?: return
        if (nHeaderCol < 0 || nHeaderCol >= headerAttr.cellAttrList.size) return

        try {
            // Parsing first means malformed JSON throws before subCompAttr is touched, so a bad
            // string leaves the existing attribute unchanged.
            val o = JSONObject(_strSubCompAttr)
            // With an existing subCompAttr the new keys are merged into it; only when there is
            // none is the parsed object stored as is.
            headerAttr.cellAttrList[nHeaderCol].subCompAttr?.run { DGridUtil.mergeJson(this, JSONObject(_strSubCompAttr)) }
                    ?: run { headerAttr.cellAttrList[nHeaderCol].subCompAttr = o }
        } catch (e: JSONException) {
            DLog.e(this, "setHdrCellAttrSubCompAttr() Exception during creating subCompAttr - " + e.localizedMessage)
        }
    }

    /** 헤더 셀 토글 인디케이타 아이콘 총 개수 설정 */
    fun setHdrCellAttrToggleCountD(nHeaderCol: Int, nToggleCount: Int) {
        DLog.d(this, "setHdrCellAttrToggleCountD() $nHeaderCol $nToggleCount")
        DGridUtil.checkAndCreateHeaderCellAttribute(gridAttribute, nHeaderCol)

        val headerAttr = gridAttribute.headerAttr ?: return
        if (nHeaderCol < 0 || nHeaderCol >= headerAttr.cellAttrList.size) return
        headerAttr.cellAttrList[nHeaderCol].toggleCount = nToggleCount
    }

    /**
     * 헤더 셀의 정렬 사용 여부 설정
     *
     * @param nHeaderCol      nHeaderCol : Numerical Literal to refer header cell's index starting from 0. Max index limit is 'Count of
     * Column' - 1. -1 이면 전체
     * @param bUsing True of False
     */
    fun setHdrCellAttrUsingSortD(nHeaderCol: Int, bUsing: Boolean) {
        DLog.d(this, "setHdrCellAttrUsingSortD() $nHeaderCol $bUsing")
        // -1 updates only the cell attributes that already exist and creates none. Other negative
        // values fall to the bounds check and do nothing.
        if (nHeaderCol == -1) {
            //ALL
            val headerAttr = gridAttribute.headerAttr ?: return
            headerAttr.cellAttrList.forEach {
                it.usingSort = bUsing
            }
        } else {
            DGridUtil.checkAndCreateHeaderCellAttribute(gridAttribute, nHeaderCol)

            val headerAttr = gridAttribute.headerAttr ?: return
            if (nHeaderCol < 0 || nHeaderCol >= headerAttr.cellAttrList.size) return
            headerAttr.cellAttrList[nHeaderCol].usingSort = bUsing
        }
    }

    /** 헤더 셀의 토글 사용 여부 설정 */
    fun setHdrCellAttrUsingToggleD(nHeaderCol: Int, bUsing: Boolean) {
        DLog.d(this, "setHdrCellAttrUsingToggleD() $nHeaderCol $bUsing")
        DGridUtil.checkAndCreateHeaderCellAttribute(gridAttribute, nHeaderCol)

        val headerAttr = gridAttribute.headerAttr ?: return
        if (nHeaderCol < 0 || nHeaderCol >= headerAttr.cellAttrList.size) return
        headerAttr.cellAttrList[nHeaderCol].usingToggle = bUsing
    }

    /**
     * 그리드 특정 열 헤더의 체크버튼 선택 상태 설정
     *
     * @param nHeaderCol 열
     * @param bChecked 체크 상태
     */
    fun setHeaderCheckStateD(nHeaderCol: Int, bChecked: Boolean) {
        DLog.d(this, "setHeaderCheckStateD() nHeaderCol:$nHeaderCol bChecked:$bChecked")
        // This overload always sends the click event.
        setHeaderCheckStateD(nHeaderCol, bChecked, true)
    }

    /**
     * 그리드 특정 열 헤더의 체크버튼 선택 상태 설정
     *
     * @param nHeaderCol 열
     * @param bChecked 체크 상태
     * @param bSendEvent 이벤트 발송 여부 (true - 이벤트 발송, false - 이벤트 생성하지 않음)
     */
    fun setHeaderCheckStateD(nHeaderCol: Int, bChecked: Boolean, bSendEvent: Boolean) {
        DLog.d(this, "setHeaderCheckStateD() nHeaderCol:$nHeaderCol bChecked:$bChecked bSendEvent:$bSendEvent")
        vGridHeader?.arrHeaderCellInfo?.run {
            // The range comes from arrHeaderCellInfo, but the view is looked up with getOrNull and
            // a cast. If arrChild is shorter or that child is not a DCheckBox, nothing changes and
            // no runtime data is stored.
            if (nHeaderCol < 0 || nHeaderCol >= this.size) return
            val vCheck = vGridHeader?.arrChild?.getOrNull(nHeaderCol) as? DCheckBox
            vCheck?.run {
                selectD = bChecked
                vGridHeader?.setCellRuntimeData(nHeaderCol, bChecked)
                if (bSendEvent) handleCheckClicked(this)
            }
        }
    }

    /**
     * 그리드 특정 열의 헤더 제목을 설정한다.
     *
     * @param nHeaderCol     열 인덱스 값 (0부터 시작)
     * @param _strTitle 헤더 텍스트 문자열 (string type) : 제한 없음
     */
    fun setHeaderTitleD(nHeaderCol: Int, _strTitle: String) {
        vGridHeader?.arrHeaderCellInfo?.run {
            if (nHeaderCol < 0 || nHeaderCol >= this.size) return
            this[nHeaderCol].strTitle = _strTitle
            // The title is stored in the cell info first, then the header views are refreshed from
            // it.
            vGridHeader?.setHeaderTitle()
        }
    }

    /**
     * 그리드의 모든 열 헤더 title 설정
     *
     * @param _arrTitle 문자열 배열
     */
    fun setHeaderTitleListD(_arrTitle: Array<String>) {
        vGridHeader?.arrHeaderCellInfo?.run {
            // A count mismatch rejects the whole list, so titles are never updated partially.
            if (this.size != _arrTitle.size) {
                DLog.e(this@DGrid, "count of title list is different from current header's")
                return
            }

            _arrTitle.forEachIndexed { index: Int, title: String -> this[index].strTitle = title }
            vGridHeader?.setHeaderTitle()
        }
    }

    /**
     * 특정 열의 toggle 헤더 셀의 선택 위치를 변경한다.
     *
     * @param nHeaderCol          대상 열
     * @param nToggleIndex         선택할 토글 인덱스
     * @param bFireEvent 이벤트 발생 여부
     */
    fun setHeaderToggleBtnIndexD(nHeaderCol: Int, nToggleIndex: Int, bFireEvent: Boolean) {
        DLog.d(this, "setHeaderToggleBtnIndexD() - nHeaderCol:$nHeaderCol _nIndex:$nToggleIndex ")

        vGridHeader?.arrHeaderCellInfo?.run {
            if (nHeaderCol < 0 || nHeaderCol >= this.size) return

            // Cells whose type is not TOGGLE are skipped even when the view at nHeaderCol is a
            // DToggleButton.
            if (this[nHeaderCol].attribute.cellType != DGridDef.HeaderCellType.TOGGLE) return // 토글 아닌 셀임

            vGridHeader?.arrChild?.getOrNull(nHeaderCol)?.run {
                if (this is DToggleButton) {
                    // bFireEvent selects whether the toggle change notifies listeners.
                    if (bFireEvent) {
                        toggleIndexD = nToggleIndex
                    } else {
                        setToggleIndexNoEventD(nToggleIndex)
                    }
                }
            }
        }
    }

    /**
     * 수평 스크롤 기능 활성화/비활성화
     *
     * @param bHorizontalScrollEnable true - 활성화, false - 비활성화
     */
    fun setHorizontalScrollEnableD(bHorizontalScrollEnable: Boolean) {
        DLog.d(this, "setHorizontalScrollEnableD() - $bHorizontalScrollEnable")

        // Scrolls back to the start before scrolling is turned off below, so the header is not
        // left at a scrolled offset.
        if (!bHorizontalScrollEnable) {
            vGridHeader?.let {
                it.vArrowHeader?.scrollToStart()
            }
        }

        vGridHeader?.vArrowHeader?.scrollEnable = bHorizontalScrollEnable

        // Arrow visibility changes only when the value differs from the stored one. When enabled,
        // the left arrow is INVISIBLE and keeps its space while the right one shows. When
        // disabled, both are GONE.
        if (this.bHorizontalScrollEnable != bHorizontalScrollEnable) {
            vGridHeader?.let {
                it.vArrowL?.visibility = if (bHorizontalScrollEnable) View.INVISIBLE else View.GONE
                it.vArrowR?.visibility = if (bHorizontalScrollEnable) View.VISIBLE else View.GONE
            }

            this.bHorizontalScrollEnable = bHorizontalScrollEnable
        }
    }

    /**
     * 특정 셀의 이미지 리소스 설정 (빈 문자열이면 설정 삭제)
     * ex)setImageRes( 0, 0, "image://local_cellimages/short.png" )
     *
     * @param nRow      nRow - Set the target row where image is to be changed.
     * Type : Numeric Literal ex) 0, 1
     * @param nCol      nCol - Set the target column where image is to be changed. Type : Numeric Literal ex) 0, 1
     * @param _strImageRes Image resource path Ex) image://gridcellimages/small.png
     */
    fun setImageResD(nRow: Int, nCol: Int, _strImageRes: String) {
        DLog.d(this, "setImageRes() nRow:$nRow nCol:$nCol image:$_strImageRes")
        arrGridData ?: return
        arrGridData?.run {
            if (this.size > 0) {
                if (nRow in 0 until this.size) {
                    // An empty path removes the runtime entry for column nCol instead of storing an
                    // empty string.
                    if (_strImageRes.isEmpty()) {
                        //삭제
                        this[nRow].mapRuntimeData.remove(nCol)
                    } else {
                        this[nRow].mapRuntimeData.put(nCol, _strImageRes)
                    }
                }
                //그리드 새로고침
                reloadGridRowD(nRow)
            }
        }
    }

    /**
     * 이미지 파일 설정을 여러개 설정하는 기능. 모든 Row의 동일한 Column 셀에 일괄적으로 설정, 지정하지 않은 셀은 기존 설정을 유지하며 삭제할 셀을 지정할 수도 없음
     *
     * @param nCol        nCol - Set the target column where image is to be changed.
     * Type : Numeric Literal ex) 0, 1
     * @param _arrCellImageRes Image resource path Ex) image://gridcellimages/small.png
     */
    fun setImageResListD(nCol: Int, _arrCellImageRes: Array<String>) {
        DLog.d(this, "setImageResListD() nCol:$nCol - ${_arrCellImageRes.joinToString()}")

        arrGridData ?: return
        arrGridData?.run {
            if (this.size > 0) {
                //각 행의 nCol 컬럼에 해당하는 데이터를 갱신
                var count = 0
                for (data in this) {
                    // Rows and entries pair up by position. Rows past the end of the array and
                    // empty entries keep their current image, and extra entries are ignored.
                    // Example: 5 rows with ["a", "", "b"] set rows 0 and 2 and leave rows 1, 3 and
                    // 4 as they were.
                    if (count < _arrCellImageRes.size && _arrCellImageRes[count].isNotEmpty()) {
                        data.mapRuntimeData.put(nCol, _arrCellImageRes[count])
                    }
                    count++
                }
                // Any row may have changed, so the whole grid is marked dirty and reloaded instead
                // of reloading single rows.
                makeGridDirty()
                reloadData()
            }
        }
    }

    /**
     * 라벨 셀의 배경색 설정
     *
     * @param nRow     nRow of the target cell
     * @param nCol     nCol of the target cell
     * @param _color Color code
     */
    fun setLabelBgColorD(nRow: Int, nCol: Int, _color: String) {
        // 해당 행의 row 타입에 따라 처리
        (arrGridData?.getOrNull(nRow))?.let { row ->
            (gridAttribute.rowAttr(row.rowType))?.let { rowAttr ->
                (rowAttr.cellAttrList.getOrNull(nCol))?.run {
                    // Only LABEL cells take a color. The cell type is read from the row attribute
                    // of this row's rowType, so the same column can accept or ignore the color
                    // depending on the row. The color is kept in mapRuntimeData under the column
                    // index, the same map setImageResD writes to.
                    if (this.cellType == DGridDef.CellType.LABEL) {
                        row.mapRuntimeData.put(nCol, _color)
                        reloadGridRowD(nRow)
                    }

                }
            }
        }
    }

    /**
     * These setters only store the handler name on the grid attribute. Nothing is invoked at this
     * point.
     */
    fun setOnButtonClickD(_name: String) {
        gridAttribute.onButtonClick = _name
    }

    fun setOnCheckClickD(_name: String) {
        gridAttribute.onCheckClick = _name
    }

    fun setOnColumnSortD(_name: String) {
        gridAttribute.onColumnSort = _name
    }

    fun setOnColumnToggleD(_name: String) {
        gridAttribute.onColumnToggle = _name
    }

    fun setOnDataRefreshD(_name: String) {
        gridAttribute.onDataRefresh = _name
    }

    fun setOnGridDataChangedD(_name: String) {
        gridAttribute.onGridDataChanged = _name
    }

    fun setOnRowClickD(_name: String) {
        gridAttribute.onRowClick = _name
    }

    fun setOnRowLongClickD(_name: String) {
        gridAttribute.onRowLongClick = _name
    }

    fun setOnScrollD(_name: String) {
        gridAttribute.onScroll = _name
    }

    fun setOnScrollEndD(_name: String) {
        gridAttribute.onScrollEnd = _name
    }

    fun setRealtimeDKeyD(_strDKey: String) {
        DLog.d(this,"setRealtimeDKeyD() - DKey:$_strDKey")
        this.strDKey = _strDKey
    }

    fun setRealtimeDataListCellEffectD(_arrRealtimeData: Array<String>, _boundIdx: Int, _color: String) {
        //[1] 데이터가 없거나 Key값만 있는 Array 버림
        if(_arrRealtimeData.size <= 1) return

        //[2] 설정되지 않은 Gidc는 버림
        val strGidc = _arrRealtimeData[0]
        // A null ignore list filters nothing. Only Gidcs that are explicitly listed are dropped
        // here.
        if(arrGidcIgnore?.contains(strGidc) == true) return

        //[3] 조건과 일치하는 Gidc만 처리함
        getGidcInfo(strGidc)?.let { gidcInfo ->
            rtime_updateByKey(_arrRealtimeData, 2, gidcInfo, _boundIdx, _color)
        }
    }

    fun setRealtimeDataListD(_arrRealtimeData: Array<String>) {
        //[1] 데이터가 없거나 Key값만 있는 Array 버림
        if(_arrRealtimeData.size <= 1) return

        //[2] 설정되지 않은 Gidc는 버림
        val  strGidc = _arrRealtimeData[0]
        if(arrGidcIgnore?.contains(strGidc) == true) return

        //[3] 조건과 일치하는 Gidc만 처리함
        getGidcInfo(strGidc)?.let { infoGIDC ->
            //3-1 터치중이거나 스크롤이 진행되는 상태에서는 Data를 처리하지 않는다.
            if (bTouchDown || DVerticalScrollView.isScrolling() || !getGlobalVisibleRect(Rect())) {
                //stop & start timer
                startOrStopRealDataTimer(RealDataTimer.SCROLL_START)
                // The timer is sent SCROLL_START and the data is queued instead of dropped, so
                // updates that arrive while the grid is touched, scrolling or off screen are kept
                // rather than lost.
                putRealtimeQueue(_arrRealtimeData)
                return
            }

            //processing job
            when(true) {
                //Edit Grid인 경우에는 Queue로 실시간 데이터를 저장한다.
                gridAttribute.usingEditGrid -> putRealtimeQueue(_arrRealtimeData)
                else -> handleRealtimeData(_arrRealtimeData, 2, infoGIDC)
            }
        }
    }

    fun setRealtimeDataStringD(_strRealtimeData: String) {
        DLog.d(this,"setRealtimeDataStringD()")
        //TODO - 아직 구현 안됨
    }

    fun setRealtimeEffectCellInfoD(_sCellInfo: String) {
        gridAttribute.realtimeAttr.realtimeEffectCellInfo = _sCellInfo.toGsonAttrRealtimeEffectCellInfo()
    }

    fun setRealtimeEffectD(_strEffectType: String, _strEffectColor: String) {
        DLog.d(this,"setRealtimeEffectD() - Type:$_strEffectType Color:$_strEffectColor")
        val realTimeAttr = gridAttribute.realtimeAttr
        // An unrecognised effect type falls back to BORDER and does not keep the previous type.
        realTimeAttr.realtimeEffectType = RealtimeEffect.fromString(_strEffectType) ?: RealtimeEffect.BORDER
        realTimeAttr.realtimeEffectColor = DGridColor(_strEffectColor)
    }

    fun setRealtimeGidcInfoD(_strGidc: String, _nKeyIdx: Int, _arrIndex: Array<String>) {
        DLog.d(this, "setRealtimeGidcInfoD() - GIDC:$_strGidc KeyIdx:$_nKeyIdx Index:${_arrIndex.joinToString()}")

        // The first call creates the list. Later calls remove any existing entry for this Gidc
        // before adding, so each Gidc has at most one entry and the last call wins.
        when(arrGidcInfo) {
            null -> { this.arrGidcInfo = ArrayList() }
            else -> { removeGidcInfo(_strGidc) }
        }

        // Index strings that are not integers become -1 instead of throwing, so ["3", "x"] is
        // stored as [3, -1].
        addGidcInfo(_strGidc, _nKeyIdx, _arrIndex.map {
            try {
                it.toInt()
            }
            catch (e: Exception) {
                -1
            }
        }.toCollection(ArrayList()))
    }

    fun setRealtimeSecondDKeyD(_str2ndDKey: String) {
        DLog.d(this,"setRealtimeSecondDKeyD() - 2ndDKey:$_str2ndDKey")
        this.str2ndDKey = _str2ndDKey
    }

    fun setRealtimeTypeD(_strRealtimeType: String) {
        DLog.d(this,"setRealtimeTypeD() - type:$_strRealtimeType")
        // An empty string is ignored. An unrecognised type parses to null and leaves the current
        // type unchanged.
        when(_strRealtimeType.length) {
            0 -> return
            else -> {
                val newType = RealtimeType.fromString(_strRealtimeType)

                //타입이 변경되는 경우
                if(newType != null && newType != gridAttribute.realtimeAttr.realtimeType) {
                    gridAttribute.realtimeAttr.realtimeType = newType
                }
            }
        }
    }

    fun setRowAttrBgColorConditionListD(_strRowType: String, _arrBgColorCondition: Array<Array<String>>) {
        DLog.d(this,"setAttrRowBgColorConditionListD() $_arrBgColorCondition")
        // This is called before every rowAttr lookup in these setters. Because the setters use ?.,
        // they silently do nothing if the lookup still returns null.
        DGridUtil.checkAndCreateRowAttribute(gridAttribute, _strRowType)
        // Each inner array builds one condition. Entries for which apply returns null are dropped,
        // so the stored list can be shorter than the input.
        val list = _arrBgColorCondition.map {
            BgColorCondition().apply(it)
        }.filterNotNull().toCollection(ArrayList())
        gridAttribute.rowAttr(_strRowType)?.bgColorConditionList = list
    }

    fun setRowAttrBgColorConditionListD(_arrBgColorCondition: Array<Array<String>>) {
        // The overloads without a row type always target the first row attribute. If rowAttrList
        // is empty they do nothing.
        gridAttribute.rowAttrList.firstOrNull()?.let {
            setRowAttrBgColorConditionListD(it.rowType, _arrBgColorCondition)
        }
    }

    fun setRowAttrBgColorInFixedRowD(_strBgColor: String) {
        gridAttribute.rowAttrList.firstOrNull()?.let {
            setRowAttrBgColorInFixedRowD(it.rowType, _strBgColor)
        }
    }

    fun setRowAttrBgColorInFixedRowD(_strRowType: String, _strBgColor: String) {
        DLog.d(this,"setRowAttrBgColorInFixedRowD() $_strBgColor")
        DGridUtil.checkAndCreateRowAttribute(gridAttribute, _strRowType)
        gridAttribute.rowAttr(_strRowType)?.bgColorFixedRow = DGridColor(_strBgColor)
    }

    fun setRowAttrBgColorListD(_strRowType: String, _arrBgColor: Array<String>) {
        DLog.d(this,"setAttrRowBgColorListD() $_arrBgColor")
        DGridUtil.checkAndCreateRowAttribute(gridAttribute, _strRowType)
        // The list is replaced, not appended to, so an empty array clears all row background
        // colors.
        gridAttribute.rowAttr(_strRowType)?.bgColorList = ArrayList()
        _arrBgColor.forEach {
            gridAttribute.rowAttr(_strRowType)?.bgColorList?.add(DGridColor(it))
        }
    }

    fun setRowAttrBgColorListD(_arrBgColor: Array<String>) {
        gridAttribute.rowAttrList.firstOrNull()?.let {
            setRowAttrBgColorListD(it.rowType, _arrBgColor)
        }
    }

    fun setRowAttrD(_strRowAttr: String) {
        gridAttribute.rowAttrList.firstOrNull()?.let {
            setRowAttrD(it.rowType, _strRowAttr)
        }
    }

    fun setRowAttrD(_strRowType: String, _strRowAttr: String) {
        DLog.d(this,"setRowAttrD() $_strRowAttr")
        DGridUtil.checkAndCreateRowAttribute(gridAttribute, _strRowType)
        // The height is captured before apply overwrites the attribute. A missing height compares
        // as "", so going from none to none does not reset any rows.
        val strOldRowH = gridAttribute.rowAttr(_strRowType)?.rowHeight?.orgString ?: ""

        try {
            gridAttribute.rowAttr(_strRowType)?.apply(JSONObject(_strRowAttr))
        }
        catch (e: JSONException) {
            // A malformed JSON string is only logged. The height comparison below still runs
            // against whatever state the attribute is left in.
            DLog.e(this, "setRowAttrD() Exception during parsing json string - " + e.localizedMessage)
        }

        //RowH가 변경된 경우(변경된 경우 arrGridData의 getRowHeight를 강제로 새로 설정(-1로 설정하면됨) 즉,Type이 동일한 RowData에 대해서)
        val strNewRowH = gridAttribute.rowAttr(_strRowType)?.rowHeight?.orgString ?: ""
        if(strOldRowH != strNewRowH)
            arrGridData?.filter { it.rowType == _strRowType }?.forEach {
                it.nRowHeight = -1
            }
    }

    fun setRowAttrFirstDataColD(_nFirstDataCol: Int) {
        gridAttribute.rowAttrList.firstOrNull()?.let {
            setRowAttrFirstDataColD(it.rowType, _nFirstDataCol)
        }
    }

    fun setRowAttrFirstDataColD(_strRowType: String, _nFirstDataCol: Int) {
        DLog.d(this,"setRowAttrFirstDataColD() $_nFirstDataCol")
        DGridUtil.checkAndCreateRowAttribute(gridAttribute, _strRowType)
        gridAttribute.rowAttr(_strRowType)?.firstDataCol = _nFirstDataCol
    }

    fun setRowAttrFixedColCountD(_nFixedColCount: Int) {
        gridAttribute.rowAttrList.firstOrNull()?.let {
            setRowAttrFixedColCountD(it.rowType, _nFixedColCount)
        }
    }

    fun setRowAttrFixedColCountD(_strRowType: String, _nFixedColCount: Int) {
        DLog.d(this,"setAttrRowFixedColCountD() $_nFixedColCount")
        DGridUtil.checkAndCreateRowAttribute(gridAttribute, _strRowType)
        gridAttribute.rowAttr(_strRowType)?.fixedColCount = _nFixedColCount
    }

    fun setRowAttrRowHeightD(_strRowHeight: String) {
        gridAttribute.rowAttrList.firstOrNull()?.let {
            setRowAttrRowHeightD(it.rowType, _strRowHeight)
        }
    }

    fun setRowAttrRowHeightD(_strRowType: String, _strRowHeight: String) {
        DLog.d(this,"setAttrRowHeightD() $_strRowHeight")
        DGridUtil.checkAndCreateRowAttribute(gridAttribute, _strRowType)
        // Unlike setRowAttrD, the cached per-row heights are reset here even when the new value
        // equals the old one.
        gridAttribute.rowAttr(_strRowType)?.rowHeight = DWidthHeight.createWithString(_strRowHeight, UnitType.PERCENT)

        //RowType은 같은데 실제 설정된 RowHeight개별값을 재설정 해준다(개별설정값을 -1로 설정함)
        arrGridData?.filter { it.rowType == _strRowType }
            ?.forEach { it.nRowHeight = -1 }
    }

	// endregion ============================== member ==================================

	// region ==================================== set method ====================================

	fun setRowBackColorD(row: Int, _strRowBackColor: String) {
		DLog.d(this, "setRowBackColor() - nRow:$row color:$_strRowBackColor")

		if (mapRowBgColor == null) mapRowBgColor = HashMap()
		// An empty string clears the row's color. An unparsable string leaves it unchanged, but
		// the row is still reloaded.
		if (_strRowBackColor.isEmpty()) {
			mapRowBgColor?.remove(row)
		} else if (DGridUtil.isColorString(_strRowBackColor)) {
			mapRowBgColor?.put(row, DGridUtil.parseColor(_strRowBackColor))
		}
		reloadGridRowD(row)
	}

	fun setRowBackColorListD(_arrRowBackColor: Array<String>) {
		DLog.d(this, "setRowBackColorList() - colors:${_arrRowBackColor.joinToString()}")

		if (mapRowBgColor == null) mapRowBgColor = HashMap()
		if(mapRowBgColor != null) {
			// The array index is the row number. Rows beyond the array keep any color they already
			// had.
			for ((index, _strRowBackColor) in _arrRowBackColor.withIndex()) {
				if (DGridUtil.isColorString(_strRowBackColor)) {
					mapRowBgColor?.put(index, DGridUtil.parseColor(_strRowBackColor))
				}
			}
			reloadData()
		}
	}

	fun setRowBackColorWithTimeoutD(row: Int, _strRowBackColor: String, timeoutMs: Int) {
		DLog.d(this, "setRowBackColor() - nRow:$row color:$_strRowBackColor")
		// While an earlier highlight is still pending, further timed highlights are dropped rather
		// than queued, so the restore below never overwrites a newer color.
		if(System.currentTimeMillis() < rowBackColorResumeTime) {
			return
		}

		// -1: the row had no background color before
		var beforeColor: Int = -1
		if (mapRowBgColor == null) mapRowBgColor = HashMap()
		if (_strRowBackColor.isEmpty()) {
			mapRowBgColor?.remove(row)
		} else if (DGridUtil.isColorString(_strRowBackColor)) {
			beforeColor = mapRowBgColor?.get(row) ?: -1
			mapRowBgColor?.put(row, DGridUtil.parseColor(_strRowBackColor))
		}

		reloadGridRowD(row)

		if(_strRowBackColor.isNotEmpty()) {
			// A zero or negative timeout falls back to 500 ms. The gate stays closed 100 ms longer
			// than the restore delay, so the restore runs before new calls are accepted.
			val resumeTime: Long = if(timeoutMs > 0) timeoutMs.toLong() else 500L
			rowBackColorResumeTime = System.currentTimeMillis() + resumeTime + 100
			// restore the previous color after the timeout
			postDelayed({
							if (beforeColor == -1) {
								mapRowBgColor?.remove(row)
							} else {
								mapRowBgColor?.put(row, beforeColor)
							}
							reloadGridRowD(row)
							rowBackColorResumeTime = 0L
						}, resumeTime)

		}
	}

	fun setRowDataListByKeyD(_strKey: String, _rowDataList: Array<String>) {
		DLog.d(this, "setRowDataListByKeyD() - strKey:$_strKey")

		if(arrGridData != null) {
			// Only the first row of a KEY cell matching _strKey is replaced, and only when the new
			// array has the same cell count.
			val lastIndex = arrGridData?.size ?: 0
			for (rowIndex in 0 until lastIndex) {
				val rowData: RowData = arrGridData?.get(rowIndex) ?: continue
				val arrCellInfoList = mapRowCellInfo?.get(rowData.rowType ?: continue) ?: continue
				for (col in arrCellInfoList.indices) {
					val cellInfo = arrCellInfoList[col]
					if(cellInfo.attribute.cellType == DGridDef.CellType.KEY &&
							rowData.arrData.getOrNull(col) == _strKey &&
							rowData.arrData.size == _rowDataList.size) {
						rowData.arrData = _rowDataList
						// -1 makes the row height be measured again on reload.
						rowData.nRowHeight = -1
						reloadGridRowD(rowIndex)
						return
					}
				}
			}
		}
	}

	fun setRowDataListD(row: Int, _rowDataList: Array<String>) {
		if (arrGridData == null || row < 0 || row >= arrGridData?.size ?: 0) return

		val type = DGridUtil.getRowType(_rowDataList, gridAttribute)
		if (type != null && arrGridData?.get(row)?.rowType != type) {
			arrGridData?.get(row)?.nRowHeight = -1
			arrGridData?.get(row)?.rowType = type
		}
		arrGridData?.get(row)?.arrData = _rowDataList
		arrGridData?.get(row)?.nRowHeight = -1
		reloadGridRowD(row)
	}

	fun setRowDataListDirectlyD(row: Int, _rowDataList: Array<String>) {
		if (arrGridData != null && row >= 0 && row < arrGridData?.size ?: 0) {
			val type = DGridUtil.getRowType(_rowDataList, gridAttribute)
			// The bound views are patched in place only when the row type is unchanged. A row that
			// is not currently bound is picked up when it is next bound.
			if (type != null && arrGridData?.get(row)?.rowType == type) {
				arrGridData?.get(row)?.arrData = _rowDataList
				if (row < gridAttribute.fixedRowCnt) {
					updateFixedRowViews()
				} else {
					// activeTableRowMap and the table view are indexed without the fixed rows. For
					// example, with 2 fixed rows, data row 5 is table position 3.
					val rowIdx = row - gridAttribute.fixedRowCnt
					val rowViewHolder: RowViewHolder = activeTableRowMap[rowIdx] ?: return
					val rowView = rowViewHolder.itemView ?: return
					val rowCardLayout = getNormalRowLayout(rowView) ?: return
					updateRowView(rowIdx, rowCardLayout)
				}
			}
		}
	}

	fun setRowFoldingStateD(nRow: Int, bFolded: Boolean, _bExclusive: Boolean) {
		DLog.d(this, "setRowFoldingStateD() - nRow:$nRow bFolded:$bFolded _bExclusive:$_bExclusive")

		arrRowFolded.clear()
		var nCnt = 1
		val rowData = arrGridData?.getOrNull(nRow) ?: return
		val rowId = rowData.foldingRowId ?: return

		rowData.setFoldedState(bFolded)
		// Depth is the number of separator-delimited parts. For example, with separator "." the id
		// "1.2.3" has depth 3.
		var nRecentDepth = rowId.split(gridAttribute.foldingIdSep).size
		var nNextDepth: Int
		var rowIndex = nRow + 1

		var isLastRowExpandOrFolding = bFolded
		var isLastRowExpand = isLastRowExpandOrFolding
		val lastIndex = arrGridData?.size ?: 0
		while (rowIndex < lastIndex) {
			// Rows without a folding id are stepped over without ending the scan.
			val childRowId = arrGridData?.get(rowIndex)?.foldingRowId ?: run {
				rowIndex++
				continue
			}
			// Descendants must follow the parent contiguously. The first row whose id lacks the
			// parent prefix ends the subtree.
			if (!childRowId.startsWith(rowId)) {
				break
			}
			if (bFolded) {
				arrGridData?.get(rowIndex)?.changeVisibilityFromFoldedState(bFolded)
			} else {
				nNextDepth = childRowId.split(gridAttribute.foldingIdSep).size
				val isFolded = arrGridData?.get(rowIndex)?.isFoldedState() ?: false
				// Going one level deeper pushes the current visibility onto arrRowFolded. Going
				// back up pops the state saved for that level, so a collapsed inner node keeps its
				// own children hidden when the outer node expands.
				if (nRecentDepth < nNextDepth) {
					arrRowFolded.add(isLastRowExpandOrFolding)
					isLastRowExpandOrFolding = isLastRowExpand
				} else if (nRecentDepth > nNextDepth) {
					if (arrRowFolded.size > 0) {
						isLastRowExpandOrFolding = arrRowFolded.last()
						arrRowFolded.removeAt(arrRowFolded.lastIndex)
					}
				}
				arrGridData?.get(rowIndex)?.changeVisibilityFromFoldedState(isLastRowExpandOrFolding)
				// the next row compares against this row's depth and folded state
				isLastRowExpand = isFolded
				nRecentDepth = nNextDepth
			}
			DLog.d(this, "[DEV]  Loop - rowId:'$childRowId'/'$rowId' bVisible:${arrGridData?.get(rowIndex)?.isVisibleByFolding}")
			rowIndex++
			nCnt += 1
		}

		// Exclusive expansion collapses the other expanded rows that share this row's parent id.
		// The recursive call passes false so it does not cascade again.
		if (!bFolded && _bExclusive) {
			val strSeparator = gridAttribute.foldingIdSep
			val nFoldedDepth = rowId.split(strSeparator).size
			val recentSuperRowId = DGridUtil.getSuperFoldingRowId(rowId, strSeparator)
			val maxCount = arrGridData?.size ?: 0
			for (i in 0 until maxCount) {
				val checkRowId = arrGridData?.get(i)?.foldingRowId ?: continue
				if (checkRowId.startsWith(rowId)) continue
				val checkSuperRowId = DGridUtil.getSuperFoldingRowId(checkRowId, strSeparator)
				if (checkSuperRowId == recentSuperRowId) {
					val checkFoldedDepth = rowId.split(strSeparator).size
					if (checkFoldedDepth == nFoldedDepth &&
							arrGridData?.get(i)?.isFoldedState() == false) {
						setRowFoldingStateD(nRow = i, bFolded = true, _bExclusive = false)
					}
				}
			}
		}
		DLog.d(this, "[DEV] - notifyItemRangeChanged() - nRow:$nRow nCnt:$nCnt")
		reloadData()
	}

	fun setRowHeightD(row: Int, _strHeight: String) {
		DLog.d(this, "getCellVisibilityD() _nRow:" + row + " height:" + _strHeight)

		// The requested height is remembered even when the row index is out of range for the
		// current data.
		if (mapRowHeight == null) mapRowHeight = HashMap()
		if (_strHeight.isEmpty()) {
			mapRowHeight?.remove(row)
		} else {
			mapRowHeight?.put(row, _strHeight)
		}

		if (arrGridData == null || row < 0 || row >= arrGridData?.size ?: 0) return
		// -1 means no explicit height. Otherwise the value is read in HTML_PT and converted
		// against the grid height excluding the header.
		val height = if (_strHeight.isEmpty()) -1
		else DGridUtil.toNativePx(
				DWidthHeight.createWithString(
						_strHeight,
						DWidthHeight.UnitType.HTML_PT,
						0.0f),
				getGridHeightExceptHeader())
		arrGridData?.get(row)?.nRowHeight = height
		reloadGridRowD(row)
	}

	fun setScrollGradientColorD(_strStartColor: String, _strEndColor: String) {
		DLog.d(this, "setScrollGradientColorD() $_strStartColor $_strEndColor")
		gridAttribute.scrollGradientStartColor = DGridDef.DGridColor(_strStartColor)
		gridAttribute.scrollGradientEndColor = DGridDef.DGridColor(_strEndColor)
		updateScrollGradients()
	}

	fun setScrollGradientWidthD(_strWidth: String) {
		DLog.d(this, "setScrollGradientWidth() $_strWidth")
		gridAttribute.scrollGradientWidth =
				DWidthHeight.createWithString(_strWidth, DWidthHeight.UnitType.PERCENT)
	}

	fun setScrollToRowD(row: Int) {
		DLog.d(this, "setScrollToRowD() nRow:$row")

		var lastIndex: Int = arrGridData?.size ?: 0
		var targetRow: Int = row
		// Fixed rows are not part of the scrolling table. A target inside them scrolls to the top,
		// and a target past the end is clamped to the last row.
		if (gridAttribute.fixedRowCnt > 0) {
			lastIndex -= gridAttribute.fixedRowCnt
			targetRow = if (row < gridAttribute.fixedRowCnt) 0 else row - gridAttribute.fixedRowCnt
		}
		if(targetRow >= lastIndex) {
			targetRow = lastIndex - 1
		}
		DLog.e(this, "setScrollToRow nRow:$row nNewRow:$targetRow")
		val layoutManager =
				vTableView?.layoutManager as? TableLayoutManager
		layoutManager?.scrollToPositionWithOffset(targetRow, 0)
	}

	fun setSelectedRowIndexD(row: Int, sendEvent: Boolean) {
		DLog.d(this, "setSelectedRowIndexD() _nRow:$row bSendEvent:$sendEvent")
		// When no rows are bound yet, the selection waits 100 ms for layout. Bounds are checked
		// inside the posted block so that data changes made meanwhile are respected.
		val delay = if(activeTableRowMap.size == 0) 100L else 0L
		App.mainHandler.postDelayed({
											if (arrGridData == null || row < 0 || row >= arrGridData?.size ?: 0) return@postDelayed

											val cardLayout = getRowView(row)
											if(cardLayout != null) {
												val normalRow = getNormalRowLayout(cardLayout)
												if(normalRow != null) {
													handleNormalRowTouched(vTableView, normalRow, row, null, -1, sendEvent, true)
													return@postDelayed
												}
											}

											// If the row has no bound view, only the index is
											// stored, so it can be applied when the row appears.
											nSelectedRowIndex = row
											if(sendEvent) {
												sendRowClickEvent(row, -1, bIgnoreChk = true)
											}
										},
				delay)
	}

	fun setSortStateD(col: Int, _strSortState: String) {
		DLog.d(this, "setSortStateD() - nHeaderCol:$col sortState:$_strSortState")

		vGridHeader?.arrHeaderCellInfo?.also { arrHeaderCellInfo ->
			if (col < 0 || col >= arrHeaderCellInfo.size) {
				// Invalid colIndex. Do nothing.
				return
			}
			val header = arrHeaderCellInfo[col]
			header.sortState =
					DGridDef.SortState.fromString(_strSortState) ?: DGridDef.SortState.NORMAL

			vGridHeader?.arrChild?.also { arrChild ->
				if (col < arrChild.size) {
					(arrChild[col] as? GridHeaderLabel)?.setSortState(header.sortState)
				}

				// In single-column mode, setting one column's state resets every other header to
				// NORMAL.
				if (!gridAttribute.usingMultiColumnSort) {
					val count = arrChild.size
					for (i in 0 until count) {
						if (i == col) continue
						val otherHeader = arrHeaderCellInfo.getOrNull(i)
						otherHeader?.sortState = DGridDef.SortState.NORMAL
						(arrChild[i] as? GridHeaderLabel)?.setSortState(DGridDef.SortState.NORMAL)
					}
				}
			}

			sortColumn(col, header)
			reloadData()
		}
	}

	// endregion ==================================== set method ====================================

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////// set attribute 함수 그룹 //////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Index가 지정된 toggle button 상태 변경(runtime에 요청한 index로 변경됨)
	fun setToggleBtnIndexD(nRow : Int, nCol : Int, nIndex : Int) {
		DLog.d(this, "setToggleBtnIndexD() nRow:$nRow  nCol:$nCol nIndex:$nIndex")
		arrGridData?.let { vRowData ->
			vRowData.getOrNull(nRow)?.let { vRowData ->
				gridAttribute.rowAttr(vRowData.rowType)?.let { vRowAttr ->
					vRowAttr.cellAttrList.getOrNull(nCol)?.let { vCellAttr ->
						if(vCellAttr.cellType == DGridDef.CellType.TOGGLE) { // toggle cell
							// Only TOGGLE cells take the index. A row or column that is out of
							// range, or a cell of any other type, is ignored without an error, and
							// only this row is reloaded.
							vRowData.mapRuntimeData[nCol] = nIndex
							reloadGridRowD(nRow)
						}
					}
				}
			}
		}
	}

	// 선택한 col의 toggle button index 변경
	fun setToggleBtnIndexListD(nCol : Int, _arrIndex : Array<String>) {
		DLog.d(this, "setToggleBtnIndexListD() nCol:$nCol arrIndex:$_arrIndex")
		arrGridData?.let { vArrRowData ->
			for(i in 0 until vArrRowData.size) {
				vArrRowData.getOrNull(i)?.let { vRowData ->
					gridAttribute.rowAttr(vRowData.rowType)?.let { vRowAttr ->
						vRowAttr.cellAttrList.getOrNull(nCol)?.let { vCellAttr ->
							if(vCellAttr.cellType == DGridDef.CellType.TOGGLE) { // toggle cell
								// Entry i of _arrIndex belongs to row i. If the array is shorter
								// than the grid, the extra rows keep their current value.
								_arrIndex.getOrNull(i)?.let { vValue ->
									vRowData.mapRuntimeData[nCol] = vValue.toIntOrNull() ?: ""
								}
							}
						}
					}
				}
			}
			// The full reload runs once, after every row is updated. It runs even when no cell
			// changed, but only when arrGridData is set.
			reloadGridD()
		}
	}

	// grid header의 특정 column toggle header title list set
	fun setToggleHeaderTitleListD(nHeaderCol : Int, _arrTitle : Array<String>) { // [caution]grid header의 toggle개수에 따라 title 개수가 매칭되지 않으면, 설정되지 않음
		DLog.d(this, "setToggleHeaderTitleList() - nHeaderCol:$nHeaderCol titles:${_arrTitle.joinToString()}")
		vGridHeader?.let { vHeader ->
			vHeader.arrHeaderCellInfo?.let { vArrInfo ->
				if(nHeaderCol in vArrInfo.indices) {
					vArrInfo[nHeaderCol].attribute.let { vAttr ->
						if(vAttr.usingToggle && vAttr.toggleCount == _arrTitle.size) {
							vAttr.toggleTitleList = _arrTitle
							vHeader.setHeaderTitle()
						}
					}
				}
			}
		}

	}

	// 그리드 스크롤 이벤트 실행 여부
	fun setUsingOnScrollEventD(_bUse : Boolean) {
		DLog.d(this, "setUsingOnScrollEventD() - $_bUse")
		gridAttribute.usingOnScrollEvent = _bUse
	}

	// 그리드 실시간 데이터 갱신 타이머 여부
	fun setUsingRealTimerD(_bUse : Boolean) {
		DLog.d(this, "setUsingRealtimeTimerD() - $_bUse")
		gridAttribute.realtimeAttr.usingRealTimer = _bUse
		if(!_bUse) { // 실시간 타이머 사용하지 않으면 무조건 타이머 취소
			// Turning the timer off ends it at once. Turning it on only sets the flag and does not
			// start anything here.
			startOrStopRealDataTimer(RealDataTimer.REALTIME_END)
		}
	}

	// 그리드 실시간 데이터 입력에 따른 view effect 사용 여부
	fun setUsingRealtimeEffectD(_bUse : Boolean) {
		DLog.d(this, "setUsingRealtimeEffectD() - $_bUse")
		gridAttribute.realtimeAttr.usingRealtimeEffect = _bUse
	}

	// Scroll Enable 설정
	fun setVerticalScrollEnableD(_bVerticalScrollEnable : Boolean) {
		DLog.d(this, "setVerticalScrollEnableD() - $_bVerticalScrollEnable")
		bVerticalScrollEnable = _bVerticalScrollEnable
		(vTableView?.layoutManager as? TableLayoutManager)?.isVerticalScrolllEnabled = bVerticalScrollEnable
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////// grid view creation 함수 그룹 //////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// grid group icon setting
	fun setupGroupIconImage() {
		if(gridAttribute.usingHeader) {
			// The header row height in px is the base for converting the icon's pt size. It is 0
			// when the header has no row height.
			val nRowHeight = gridAttribute.headerAttr?.rowHeight?.let { DGridUtil.toNativePx(it, nGridHeight) } ?: 0
			if(gridAttribute.usingGroupIconImage) {
				val vImage = gridAttribute.groupIconImage
				val vSize = gridAttribute.groupIconSize
				// groupIconSize must hold exactly two entries: width, then height.
				if(vImage != null && vSize != null && vSize.size == 2) {
					// The icon view is built only once. Later calls reuse it with the image and
					// size it was first given.
					if(vGroupIconImage == null) {
						val nImageWidth = DGridUtil.toNativePx(DWidthHeight.createWithString(vSize[0], DWidthHeight.UnitType.HTML_PT), nRowHeight)
						val nImageHeight = DGridUtil.toNativePx(DWidthHeight.createWithString(vSize[1], DWidthHeight.UnitType.HTML_PT), nRowHeight)
						vGroupIconImage = DImage().apply {
							scaleType = ImageView.ScaleType.FIT_CENTER
						}
						vGroupIconImage?.srcD = vImage.strImage
						vGroupIconImage?.layoutParams = FrameLayout.LayoutParams(nImageWidth, nImageHeight).let {
							it.gravity = Gravity.NO_GRAVITY
							it
						}
					}
					vGroupIconImage?.let { vImage ->
						if(vImage.parent == null) {
							vGridHeader?.addView(vImage)
						}
						else {
							vGridHeader?.bringChildToFront(vImage)
						}
					}
				}
				else {
					// arguments are invalid
					vGroupIconImage?.let {
						vGridHeader?.removeView(it)
					}
					// Dropping the reference makes the next valid call build a new icon view.
					vGroupIconImage = null
				}
			}
			else { // group icon 사용 안 함
				vGroupIconImage?.let {
					vGridHeader?.removeView(it)
				}
				vGroupIconImage = null
			}
		}
		else { // header 사용 안 함
			vGroupIconImage?.let {
				vGridHeader?.removeView(it)
			}
			vGroupIconImage = null
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////// cell update 기능 함수 그룹 ///////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// keyboard input on/off
	fun showKeyboardForInputD(nRow : Int, nCol : Int, _bShow : Boolean) {
		//******************************
		// nRow/nCol은 모두 실제 배열 순서대로(0부터)
		// nCol은 input cell이여야 함
		//******************************
		getRowView(nRow)?.let { vRowLayout ->
			getNormalRowLayout(vRowLayout)?.let { vRowLayout ->
				(vRowLayout.arrChild.getOrNull(nCol) as? DInput)?.let {
					// A disabled input never shows or hides the keyboard.
					if(it.inputEditText.isEnabled) {
						if(_bShow)
							it.showKeyboardD()
						else
							it.hideKeyboardD()
					}
				}
			}
		}
	}

	// 실시간 데이터 effect show
	fun showRealtimeEffect(nRow : Int) {
		if(gridAttribute.realtimeAttr.usingRealtimeEffect) {
			gridAttribute.realtimeAttr.realtimeEffectColor.let { vColor ->
				getRowView(nRow)?.let { vRowLayout -> // nRow index is 0 ~
					getNormalRowLayout(vRowLayout)?.let { vRowLayout ->
						if(gridAttribute.realtimeAttr.realtimeEffectType == DGridDef.RealtimeEffect.BG_COLOR) {
							vRowLayout.setRowBackgroundColor(vColor.nColor) // cell bg color effect
						}
						else if(gridAttribute.realtimeAttr.realtimeEffectType == DGridDef.RealtimeEffect.BORDER) {
							vRowLayout.setRowBackgroundBorder(vColor.nColor, DGridDef.defaultBorderWidth) // border effect
						}
						// After 500 ms the row goes back to its default look. The restore checks
						// the effect type at that moment, not the type that was shown.
						postDelayed({
							if(gridAttribute.realtimeAttr.realtimeEffectType == DGridDef.RealtimeEffect.BG_COLOR) { // restore default color
								// The BG_COLOR effect may have covered a background image, so the
								// image is restored as well as the color.
								vRowLayout.setRowBackgroundColor(getRowBgColor(nRow))
								vRowLayout.setRowBackgroundImage(getRowBgImage(nRow))
							}
							else if(gridAttribute.realtimeAttr.realtimeEffectType == DGridDef.RealtimeEffect.BORDER) { // restore default border
								vRowLayout.setRowBackgroundBorder(getRowBorderColorAndWidth(nRow))
							}
						}, 500)
					}
				}
			}
		}
	}

	// row를 선택 effect 설정
	fun showRowSelectedEffect(_rowView : NormalRowLayout, _selected : Boolean) {
		DLog.v(this, "showRowSelectedEffect() - nRow:${_rowView.id} bSelected:$_selected")
		// The row view's id is used as the row index when looking up the default background and
		// border.
		val id = _rowView.id
		if(_selected) { // row select effect
			gridAttribute.selectedEffectColorRes?.let { vResource ->
				if(gridAttribute.selectedEffect == DGridDef.SelectedRowEffect.BG_COLOR) {
					(vResource as? DGridDef.DGridColor)?.let {
						_rowView.setRowBackgroundColor(it.nColor)
					}
				}
				else if(gridAttribute.selectedEffect == DGridDef.SelectedRowEffect.BORDER) {
					(vResource as? DGridDef.DGridColor)?.let {
						// The selected border width falls back to DGridDef.defaultBorderWidth when
						// no width is set.
						val border = gridAttribute.selectedBorderWidth?.let { vWidth -> DGridUtil.toNativePx(vWidth) } ?: DGridDef.defaultBorderWidth
						_rowView.setRowBackgroundBorder(it.nColor, border)
					}
				}
				else if(gridAttribute.selectedEffect == DGridDef.SelectedRowEffect.BG_IMAGE) {
					(vResource as? DGridDef.DGridImage)?.let {
						_rowView.setRowBackgroundImage(it.drawable)
					}
				}
			}
		}
		else {
			if(gridAttribute.selectedEffect == DGridDef.SelectedRowEffect.BG_COLOR) { // nonselected row set
				_rowView.setRowBackgroundColor(getRowBgColor(id))
			}
			else if(gridAttribute.selectedEffect == DGridDef.SelectedRowEffect.BORDER) {
				_rowView.setRowBackgroundBorder(getRowBorderColorAndWidth(id))
			}
			else if(gridAttribute.selectedEffect == DGridDef.SelectedRowEffect.BG_IMAGE) {
				_rowView.setRowBackgroundImage(getRowBgImage(id))
			}
		}
	}

	// row선택할 때 표시되는 touch effect 설정
	fun showRowTouchEffect(_rowView : NormalRowLayout, _bUse : Boolean, doAfterShow : (() -> Unit)?) {
		DLog.v(this, "showRowTouchEffect() - nRow:${_rowView.id}")
		// With no effect, the callback runs right away in this call instead of being posted.
		if(gridAttribute.rowTouchEffect == DGridDef.RowTouchEffect.NONE || _bUse == false) {
			doAfterShow?.invoke()
			return
		}
		if(gridAttribute.rowTouchEffect == DGridDef.RowTouchEffect.BG_COLOR) {
			_rowView.setRowBackgroundColor((gridAttribute.rowTouchEffectColor?.nColor ?: 0))
		}
		else if(gridAttribute.rowTouchEffect == DGridDef.RowTouchEffect.BORDER) {
			_rowView.setRowBackgroundBorder((gridAttribute.rowTouchEffectColor?.nColor ?: 0),
				gridAttribute.rowTouchBorderWidth?.let { DGridUtil.toNativePx(it) } ?: DGridDef.defaultBorderWidth)
		}
		else {
			// Unknown effect types change nothing on the row, but the callback still runs so the
			// caller is not left waiting.
			DLog.w(this, "playRowSelectEffectAni() - Unknown touch effect type - ${gridAttribute.rowTouchEffect}")
			doAfterShow?.invoke()
			return
		}
		// The id is read now and captured, so the delayed restore uses this row's index.
		val id = _rowView.id
		postDelayed({
			if(gridAttribute.rowTouchEffect == DGridDef.RowTouchEffect.BG_COLOR) { // restore default color
				_rowView.setRowBackgroundColor(getRowBgColor(id))
				_rowView.setRowBackgroundImage(getRowBgImage(id))
			}
			else if(gridAttribute.rowTouchEffect == DGridDef.RowTouchEffect.BORDER) { // restore default border
				_rowView.setRowBackgroundBorder(getRowBorderColorAndWidth(id))
			}
		}, 500)
		// Even with 0 delay, the callback runs in a later main-loop pass, after this method
		// returns and before the 500 ms restore.
		postDelayed({
			doAfterShow?.invoke()
		}, 0)
	}

    /**
     * Sorts the row data by every header whose state is not NORMAL, with the given column taking
     * priority.
     */
    fun sortColumn(nHeaderColumn: Int, _hdrInfo: HeaderCellInfo, bSendEvent: Boolean = true) {
        DLog.v(this, "sortColumn() nHeaderCol:$nHeaderColumn")

        // With no data the sort is skipped, but the sort event is still sent below when bSendEvent
        // is true.
        arrGridData.let { gridData ->
            if (gridData == null || gridData.size <= 0) {
                DLog.e(this, "GridData is null or empty")
            } else {
                val arrCompareOption: ArrayList<DGridDef.SortOption> = ArrayList()
                val nHeaderColumnList: ArrayList<Int> = ArrayList()

                vGridHeader?.let { gridHeader ->
                    /// 멀티 정렬 처리를 위한 설정값을 미리 적용한다
                    gridHeader.arrHeaderCellInfo?.let { arrHeaderCell ->
                        nLastSortedHeaderColumn = nHeaderColumn

                        // 선택 헤더 정렬 방향을 무조건 가장 먼저 적용한다
                        if (_hdrInfo.sortState != DGridDef.SortState.NORMAL) {
                            // The clicked column becomes the first sort key, unless it was just
                            // set to NORMAL.
                            nHeaderColumnList.add(nHeaderColumn)
                        }

                        // 다른 헤더 중에 우선순위가 있다면 그 다음에 적용한다
                        for ((idx, headerCellInfo) in arrHeaderCell.withIndex()) {
                            // The other sorted columns follow in column order, and the clicked
                            // column is skipped so it is not added twice.
                            if (headerCellInfo.sortState == DGridDef.SortState.NORMAL || nHeaderColumnList.contains(idx)) {
                                continue
                            }
                            nHeaderColumnList.add(idx)
                        }

                        for (nIdx in nHeaderColumnList) {
                            val headerCell = arrHeaderCell[nIdx]
                            var groupCell: RowCellInfo? = null
                            // Toggle headers sort on the cell of the current toggle index. An
                            // out-of-range index leaves groupCell null, and that column adds no
                            // sort option.
                            if (headerCell.attribute.usingToggle && headerCell.toggleIndex >= 0) {
                                if (headerCell.arrRowCellInfo.size > headerCell.toggleIndex) {
                                    groupCell = headerCell.arrRowCellInfo[headerCell.toggleIndex]
                                }
                            } else if (headerCell.arrRowCellInfo.size == 1) {
                                groupCell = headerCell.arrRowCellInfo[0]
                            } else if (headerCell.arrRowCellInfo.size > 1) {
                                // 토글형이 아닌 경우 - 먼저 정렬 타입이 있는 타입을 찾는다
                                for (rowCell in headerCell.arrRowCellInfo) {
                                    if (rowCell.attribute.usingHeaderSort) {
                                        groupCell = rowCell
                                        break
                                    }
                                }
                                // 정렬 타입을 찾지 못한 경우 -> 첫번째 셀을 기준으로 잡는다
                                if (groupCell == null) {
                                    groupCell = headerCell.arrRowCellInfo[0]
                                }
                            }

                            val arrCanSort: Array<DGridDef.CellType> = arrayOf(DGridDef.CellType.LABEL, DGridDef.CellType.BUTTON,
                                    DGridDef.CellType.FLUCT, DGridDef.CellType.INPUT, DGridDef.CellType.CANDLE,
                                    DGridDef.CellType.GRAPH_NLINE, DGridDef.CellType.GRAPH_VBAR,
                                    DGridDef.CellType.GRAPH_HBAR, DGridDef.CellType.GRAPH_HGBAR)

                            groupCell?.let {
                                // Only sortable cell types with a real data index produce a sort
                                // option, so other columns are silently left out of the
                                // comparison.
                                if (arrCanSort.contains(it.attribute.cellType) && it.nIndex != -1) {
                                    arrCompareOption.add(DGridDef.SortOption(it.nIndex, headerCell.sortState,
                                            headerCell.attribute.sortType,
                                            headerCell.attribute.sortDataOffset))
                                }
                            }

                        }
                    }
                }

                // Options are in priority order, and the comparison starts at option 0, the
                // clicked column when it is sorted.
                executeReorderingWork { mutableArray ->
                    mutableArray.sortWith(Comparator { data1, data2 ->
                        compareRowData(arrCompareOption, 0, data1, data2)
                    })
                }
            }
        }

        if (bSendEvent) {
            sendColumnSortEvent(nHeaderColumn, _hdrInfo.sortState)
        }
    }

    /**
     * Advances the column's sort state to the next value, updates the header labels, sorts, and
     * reloads rows when sort indicator images are configured. Out-of-range columns are ignored.
     */
    fun sortColumnWithNextState(nColumn: Int) {
        var headerCellInfo: HeaderCellInfo? = null
        vGridHeader?.let { gridHeader ->
            // 정렬 버튼에 대한 현 column 값과 해당 정렬 상태를 변경한다
            gridHeader.arrHeaderCellInfo?.let { arrHeaderCell ->
                if (nColumn >= 0 && nColumn < arrHeaderCell.size) {
                    headerCellInfo = arrHeaderCell[nColumn]
                    headerCellInfo?.let { headerCellInfo ->
                        // 순환형으로 정렬 상태를 바꿈
                        val arrSortState = DGridDef.SortState.values()
                        // Sort states cycle in enum declaration order, and the last one wraps back
                        // to the first.
                        headerCellInfo.sortState = arrSortState[(headerCellInfo.sortState.ordinal + 1) % arrSortState.size]

                        // 정렬 버튼 이미지의 상태를 변경한다
                        val arrHeaderChild = gridHeader.arrChild

                        if (arrHeaderChild != null) {
                            arrHeaderChild!!.let {
                                if (nColumn < it.size) {
                                    (it[nColumn] as? GridHeaderLabel)?.let {
                                        it.setSortState(headerCellInfo.sortState)
                                    }
                                }
                            }

                            // In single-column mode every other header and label is reset to
                            // NORMAL, so sortColumn then sees only the clicked column. This reset
                            // runs only when the header has child views.
                            if (!gridAttribute.usingMultiColumnSort) {
                                arrHeaderChild!!.let {
                                    // The loop runs over the child views; getOrNull covers columns
                                    // that have a view but no header info.
                                    for (chIdx in 0 until it.size) {
                                        if (chIdx != nColumn) {
                                            arrHeaderCell.getOrNull(chIdx)?.let {
                                                it.sortState = DGridDef.SortState.NORMAL
                                            }

                                            (it[chIdx] as? GridHeaderLabel)?.let {
                                                it.setSortState(DGridDef.SortState.NORMAL)
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // 정렬을 수행한다
                        sortColumn(nColumn, headerCellInfo)

                        // row 데이터를 갱신한다
                        // 정렬 이미지가 없는 경우에는 전체 리로드를 하지 않는다
                        gridAttribute.headerAttr?.sortIndicatorImageList?.let {
                            // A full reload happens only when sort indicator images exist.
                            reloadData()
                        }
                    }
                }
            }
        }
    }

    fun sortGidcInfo(_gidcInfo: GidcInfo) {
        // Sorts the index list in place in ascending order.
        _gidcInfo.arrIndex.sortWith(Comparator { idx1, idx2 -> idx1.compareTo(idx2)})
    }

    fun startOrStopRealDataTimer(event: Int) {
        // The timer is created on the first call, and later calls only change its event.
        if (realDataTimer == null) {
            initRealDatatimer()
        }

        realDataTimer?.let {
            it.setRealtimeEvent(event)
        }
    }

    /**
     * Makes only the row cell at toggleIndex visible. If toggling is off or the index is out of
     * range, nothing changes and no event is sent.
     */
    fun toggleColumn(nHeaderColumn: Int, _hdrInfo: HeaderCellInfo, bSendEvent: Boolean = true) {
        DLog.v(this, "toggleColumn() nHeaderCol:$nHeaderColumn")

        if (_hdrInfo.attribute.usingToggle && _hdrInfo.toggleIndex >= 0 && _hdrInfo.toggleIndex < _hdrInfo.arrRowCellInfo.size) {
            // 1. grid view 갱신
            for ((idx, rowCellInfo) in _hdrInfo.arrRowCellInfo.withIndex()) {
                // 현재 설정된 index 에 대해서만 visible flag 를 설정한다
                rowCellInfo.bVisible = (idx == _hdrInfo.toggleIndex)
            }

            if (bSendEvent) {
                sendColumnToggleEvent(nHeaderColumn, _hdrInfo.toggleIndex)
            }
        }
    }

    /**
     * Moves the column to its next toggle index, carries the per-toggle sort state, updates the
     * label title and sort mark, and then rebuilds all rows.
     */
    fun toggleColumnWithNextIndex(nColumn: Int) {
        var headerCellInfo: HeaderCellInfo? = null

        vGridHeader?.let { gridHeader ->
            // 토글에 대한 현 column 값과 토글 index를 변경한다
            gridHeader.arrHeaderCellInfo?.let { arrHeaderCell ->
                if (nColumn >= 0 && nColumn < arrHeaderCell.size) {
                    headerCellInfo = arrHeaderCell[nColumn]
                    // toggleCount must be positive because the next index wraps modulo it. With 3
                    // toggles, index 2 moves to 0; a count of 0 would throw ArithmeticException.
                    headerCellInfo?.let { headerCellInfo ->
                        // 토글에 대한 인덱스 값 업데이트
                        val nNewToggleIndex = (headerCellInfo.toggleIndex + 1) % headerCellInfo.attribute.toggleCount

                        // 인덱스 값이 들어가게 될 경우 해당 sort state 를 변경시켜 준다
                        if (headerCellInfo.attribute.usingSort) {
                            // Before the index moves, the current sort state is stored in the row
                            // cell of the old toggle index. The header then takes the state stored
                            // for the new index, so each toggle choice keeps its own sort
                            // direction.
                            if (headerCellInfo.toggleIndex < headerCellInfo.arrRowCellInfo.size) {
                                headerCellInfo.arrRowCellInfo[headerCellInfo.toggleIndex].sortState = headerCellInfo.sortState
                            }

                            if (nNewToggleIndex < headerCellInfo.arrRowCellInfo.size) {
                                headerCellInfo.sortState = headerCellInfo.arrRowCellInfo[nNewToggleIndex].sortState
                            }
                        }

                        // The index is stored before the label and toggleColumn read it.
                        headerCellInfo.toggleIndex = nNewToggleIndex

                        // 토글 버튼의 상태를 변경한다
                        val arrHeaderChild: ArrayList<View>? = gridHeader.arrChild

                        // 토글 타이틀을 변경한다
                        arrHeaderChild?.let {
                            if (nColumn < it.size) {
                                // 대상 헤더에 대한 toggleIndex 설정
                                (it[nColumn] as? GridHeaderLabel)?.let {
                                    it.setToggleIndex(headerCellInfo.toggleIndex)
                                }

                                // 대상 헤더에 대한 텍스트 설정
                                headerCellInfo.attribute.toggleTitleList?.let { toggleTitleList ->
                                    if (headerCellInfo.toggleIndex < toggleTitleList.size) {
                                        (it[nColumn] as? GridHeaderLabel)?.let {
                                            it.setTextD(toggleTitleList[headerCellInfo.toggleIndex])
                                        }
                                    }
                                }

                                // 대상 헤더에 대한 sort state 설정
                                if (headerCellInfo.attribute.usingSort) {
                                    (it[nColumn] as? GridHeaderLabel)?.let {
                                        it.setSortState(headerCellInfo.sortState)
                                    }
                                }
                            }
                        }

                        // 토글을 수행한다
                        toggleColumn(nColumn, headerCellInfo)
                        // row 데이터를 갱신한다
                        clearAndReloadData()
                    }
                }
            }
        }
    }

    /**
     * 공백 row 의 높이를 설정한다.
     */
    fun updateBlankRowView(nOffset: Int, rowView: BlankRowLayout) {
        DLog.v(this, "updateBlankRowView() nRow:$nOffset")

        arrGridData?.let {
            // 데이터 리스트가 실제로 offset 을 포함하고 있는지 확인한다
            if (nOffset < it.size) {
                // 공백 row 의 경우 사용자의 설정값에 들어가 있는 높이를 사용한다
                if (it[nOffset].nRowHeight != -1) {
                    val layoutParams: ViewGroup.LayoutParams = rowView.layoutParams
                    layoutParams.height = it[nOffset].nRowHeight
                    rowView.layoutParams = layoutParams
                }
            }
        }
    }

    /**
     * Rebuilds the fixed rows at the top from the first fixedRowCnt data rows and shifts the
     * scroll area below them.
     */
    fun updateFixedRowViews() {
        vFixedRowLayout?.let { fixedRowLayout ->
            fixedRowLayout.removeAllViews()
        }

        // The scroll-layout list is rebuilt on every call, in fixed row order.
        arrLayoutScrFixed = ArrayList()

        // 고정 row 개수가 유효한 경우에만 처리를 수행한다
        gridAttribute.let { gridAttr ->
            if (gridAttr.fixedRowCnt >= 0) {
                var bResult = false
                var nFixedRowHeight = 0

                // gridData 가 있어야만 함.
                arrGridData?.let { gridData ->
                    if (gridData.size >= gridAttr.fixedRowCnt) {
                        if (mapFixedRowView == null) {
                            mapFixedRowView = HashMap()
                        }

                        // 그리드 영역 전체 높이에서 헤더 높이를 제외한 부분을 계산한다
                        val gridHeight: Int = getGridHeightExceptHeader()

                        // 고정 row 만 따로 추려서 view 를 생성한다
                        mapFixedRowView?.let { arrFixedRow ->
                            vFixedRowLayout?.visibility = View.VISIBLE

                            // The fixed rows are always the leading entries of arrGridData.
                            for (idx in 0 until gridAttr.fixedRowCnt) {
                                val rowData: RowData = gridData[idx]

                                val rowAttr = gridAttr.rowAttr(rowData.rowType)

                                // Row views are built only for slots that do not already hold a
                                // NormalRowLayout, so layouts cached in mapFixedRowView are reused
                                // on later calls and keep the height they were given then.
                                if (rowAttr != null && arrFixedRow[idx] !is NormalRowLayout) {
                                    // row 높이값을 계산한다
                                    val nRowHeight = DGridUtil.toNativePx(rowAttr.rowHeight, gridHeight)
                                    // 각 row 에 대한 layout 을 만든다
                                    val layout = createRowView(rowAttr)
                                    // 각 row 높이값을 적용한다
                                    if (rowData.nRowHeight != -1) {
                                        // A row's own height wins over the scaled height from the
                                        // row attributes.
                                        layout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowData.nRowHeight)
                                    } else {
                                        layout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, nRowHeight)
                                    }
                                    // 드래그 컨트롤을 사용하지 않는다
                                    layout.dragControl.setVisibleD(false)
                                    arrFixedRow[idx] = layout

                                    // 터치 이벤트를 생성한다
                                    this.let {
                                        layout.setOnClickListener { v ->
                                            val nRowIdx = v.id - gridAttribute.fixedRowCnt
                                            handleNormalRowTouched(it.vTableView, layout, nRowIdx, null, -1)
                                        }
                                    }
                                }
                            }

                            for (idx in 0 until gridAttr.fixedRowCnt) {
                                val rowData = gridData[idx]
                                val layout = arrFixedRow[idx]
                                if (layout != null) {
                                    val normalRowLayout: NormalRowLayout? = getNormalRowLayout(layout as View)
                                    if (normalRowLayout != null) {
                                        // The view id is set to the row position; the click
                                        // handler above reads it.
                                        normalRowLayout.id = idx

                                        arrLayoutScrFixed?.add(normalRowLayout.layoutScr)

                                        mapCellTextAttribute?.let { cellData ->
                                            val mapCellAttr = cellData[idx]
                                            if (mapCellAttr != null) {
                                                normalRowLayout.setRowData(idx, rowData, mapCellAttr)
                                            } else {
                                                normalRowLayout.setRowData(idx, rowData)
                                            }

                                        } ?: kotlin.run {
                                            normalRowLayout.setRowData(idx, rowData)
                                        }

                                        // This sums the height already on the layout params, which
                                        // is the per-row override or the scaled attribute height
                                        // from when the view was built.
                                        nFixedRowHeight += normalRowLayout.layoutParams.height

                                        // 각 row의 배경색을 표시한다
                                        normalRowLayout.setRowBackgroundColor(getRowBgColor(idx))
                                        // 각 row의 배경 이미지를 표시한다
                                        normalRowLayout.setRowBackgroundImage(getRowBgImage(idx))
                                        // 각 row의 테두리를 표시한다
                                        normalRowLayout.setRowBackgroundBorder(getRowBorderColorAndWidth(idx))
                                        // row dividing line 의 표시 여부 설정
                                        if (gridAttr.usingRowDivider) {
                                            val div: View? = normalRowLayout.divider
                                            div?.visibility = View.VISIBLE
                                        } else {
                                            val div: View? = normalRowLayout.divider
                                            div?.visibility = View.GONE
                                        }
                                    }
                                }

                                if (arrFixedRow[idx] != null) {
                                    vFixedRowLayout?.addView(arrFixedRow[idx] as View)
                                }
                            }

                            // 헤더 높이값을 계산한다
                            var nHeaderHeight = 0
                            if (gridAttr.usingHeader) {
                                gridAttr.headerAttr?.rowHeight?.let {
                                    nHeaderHeight = DGridUtil.toNativePx(it, nGridHeight)
                                }
                            }

                            // 고정 데이터 영역의 높이값을 설정한다
                            vFixedRowLayout?.layoutParams?.let {
                                // One pixel is added to the summed row heights, so two 40px fixed
                                // rows give an 81px area.
                                it.height = nFixedRowHeight + 1
                            }
                            vFixedRowLayout?.requestLayout()

                            // 고정 데이터 영역 높이만큼 스크롤 영역 위치를 변경한다
                            vSwipeRefreshLayout?.let { swipeRefreshLayout ->
                                val layoutParams: ViewGroup.LayoutParams = swipeRefreshLayout.layoutParams
                                (layoutParams as FrameLayout.LayoutParams).topMargin = nHeaderHeight + nFixedRowHeight
                                swipeRefreshLayout.layoutParams = layoutParams

                                bResult = true
                            }
                        }

                        if (!bResult) {
                            DLog.e(this, "updateFixedRowViews() - m_mapFixedRowView cannot be null")
                        }
                    } else {
                        DLog.i(this, "updateFixedRowViews() - arrGridData size is smaller than fixedRowCnt")
                    }
                    bResult = true
                }

                if (!bResult) {
                    DLog.w(this, "updateFixedRowViews() - arrGridData is null")
                    return
                }
            }
        }
    }

    fun updateRowView(position: Int, rowView: NormalRowLayout) {
        val gridAttribute: DGridAttribute = this.gridAttribute

        // id
        rowView.id = position

        // background color
        val nBackgroundColor: Int? = getRowBgColor(position)
        rowView.setRowBackgroundColor(nBackgroundColor)

        // background image
        val bgImage: Drawable? = getRowBgImage(position)
        rowView.setRowBackgroundImage(bgImage)

        // background border
        val pairBgBorder: Pair<Int?, Int>? = getRowBorderColorAndWidth(position)
        rowView.setRowBackgroundBorder(pairBgBorder)

        if (gridAttribute.usingRowDivider) {
            // The last row hides its divider. With no data, the last index is taken as 0, so row 0
            // hides its divider.
            val nLastRow: Int = if (arrGridData != null) arrGridData!!.size - 1 else 0
            rowView.divider?.visibility = if (position != nLastRow) View.VISIBLE else View.GONE
        } else if (gridAttribute.usingLastRowBorder) {
            val nLastRow: Int = if (arrGridData != null) arrGridData!!.size else 0
            if (position == nLastRow - 1) {
                // A divider the last row already has is kept as is. The configured color and width
                // apply only when the divider is created here.
                if (rowView.divider == null) {
                    val nLastRowBorderWidth: Int =
                        DGridUtil.toNativePx(gridAttribute.lastRowBorderWidth)
                    rowView.setDividerAttribute(
                        gridAttribute.lastRowBorderColor, nLastRowBorderWidth, 0
                    )
                    rowView.divider?.visibility = View.VISIBLE
                }
            } else {
                // Every other row loses its divider. With no data, no position equals -1, so all
                // rows lose it.
                rowView.removeDivider()
            }
        } else {
            rowView.divider?.visibility = View.GONE
        }

        // Row data is applied only for positions inside arrGridData. The styling above runs for
        // any position.
        if (null != arrGridData && position < arrGridData!!.size) {
            val rowData: RowData = arrGridData!![position]

            // row height
            val rowHeight: Int = getRowHeight(position)

            rowData.nRowHeight = rowHeight
            rowView.layoutParams.width = width
            // Negative heights are clamped to 0 for layout params. rowData and setBottom receive
            // the unclamped value.
            rowView.layoutParams.height =
                if (rowHeight < 0) 0 else rowHeight
            // Sets the bounds directly so the new size holds before the next layout pass.
            rowView.setRight(rowView.left + width)
            rowView.setBottom(rowView.top + rowHeight)

            // when the row has cell text attributes
            if (null != mapCellTextAttribute?.get(position)) {
                rowView.setRowData(
                    position, rowData, mapCellTextAttribute!!.get(position)
                )
            } else {
                rowView.setRowData(position, rowData)
            }
        }

        // Horizontal scroll
        if (gridAttribute.usingHorizontalScroll) {
            val layoutScr: DDiv = rowView.layoutScr
            val arrowHeader = vGridHeader?.vArrowHeader
            // Rows are reused, so each bound row takes the header's current horizontal offset to
            // line up with it.
            if (arrowHeader != null && (arrowHeader.scrollX != layoutScr.scrollX)) {
                layoutScr.scrollTo(arrowHeader.scrollX, layoutScr.scrollY)
            }

            if (null == arrLayoutScr) {
                arrLayoutScr = ArrayList()
            }

            // Each scroll container is registered only once, however often its row is rebound.
            if (null != arrLayoutScr && !arrLayoutScr!!.contains(layoutScr)) {
                arrLayoutScr!!.add(layoutScr)
            }
        }

        // 그리드 편집 드래그 핸들러 시작
        if (gridAttribute.usingEditGrid && isEditEnableForRow(position)) {
            rowView.isEditMode = true
            rowView.dragControl.setVisibleD(true)
            // On ACTION_DOWN, this finds the active holder whose item view wraps this row and
            // starts dragging it. The listener returns true, so it consumes every event. If no
            // holder matches, nothing happens.
            rowView.dragControl.setOnTouchListener { _: View?, motionEvent: MotionEvent ->
                when (motionEvent.getActionMasked()) {
                    MotionEvent.ACTION_DOWN -> {
                        val entry =
                            activeTableRowMap.entries.firstOrNull { entry ->
                                val holder: RowViewHolder = entry.value
                                getNormalRowLayout(holder.itemView) == rowView
                            }

                        if (null != entry) {
                            vTableView?.startDragging(entry.value)
                        }
                    }
                }

                true
            }
        } else {
            rowView.isEditMode = false
            rowView.dragControl.setVisibleD(false)
            rowView.dragControl.setOnClickListener(null)
        }
    }

    /*
     * 셀 관련
     */
    open class ColorCondition {
        var strColor: String? = null

        var arrCondition: Array<String>? = null

        var arrOriginal: Array<String>? = null

        open fun apply(_arrCondition: JSONArray): ColorCondition? {
            val arrConditions: Array<String> = Array(_arrCondition.length()) { "" }
            for (nIndex in 0 until _arrCondition.length()) {
                arrConditions[nIndex] = _arrCondition.getString(nIndex)
            }
            return apply(arrConditions)
        }

        /**
         * Needs at least two entries, and the first must start with "#". For example,
         * ["#00FF00","a","b"] gives strColor "#00FF00" and arrCondition ["a","b"]. On null return
         * the fields keep their earlier values.
         */
        open fun apply(_arrCondition: Array<String>): ColorCondition? {
            if (_arrCondition.size > 1) {
                val strFirstData: String = _arrCondition[0]

                if (strFirstData.startsWith("#")) {
                    // Keeps a reference to the caller's array, color included, so toJSONArray
                    // returns the whole input.
                    this.arrOriginal = _arrCondition

                    this.strColor = _arrCondition[0]

                    this.arrCondition = Array(_arrCondition.size - 1) { "" }

                    for (nIndex in 0 until this.arrCondition!!.size) {
                        this.arrCondition!![nIndex] = _arrCondition[nIndex + 1]
                    }
                } else {
                    return null
                }
            } else {
                return null
            }
            return this
        }

        fun toJSONArray(): JSONArray {
            return if (arrOriginal != null) JSONArray(arrOriginal!!) else JSONArray()
        }
    }

    class ExtColorCondition : ColorCondition() {
        var nMatchingCol: Int = -1

        /**
         * super.apply(JSONArray) calls the virtual apply(Array), which dispatches to the override
         * below. The result is therefore this instance or null.
         */
        override fun apply(_arrCondition: JSONArray): ExtColorCondition? {
            val consume: ColorCondition? = super.apply(_arrCondition)
            if (consume is ExtColorCondition) {
                return consume
            }
            return null
        }

        /**
         * Needs at least three entries and does not check for a leading "#". For example,
         * ["#FF0000","3","x"] gives strColor "#FF0000", nMatchingCol 3 and arrCondition ["x"]. A
         * non-numeric second entry gives -1.
         */
        override fun apply(_arrCondition: Array<String>): ExtColorCondition? {
            if (_arrCondition.size >= 3) {
                arrOriginal = _arrCondition

                strColor = _arrCondition[0]

                nMatchingCol = _arrCondition[1].toIntOrNull() ?: -1

                arrCondition = Array(_arrCondition.size - 2) { "" }

                for (nIndex in 0 until arrCondition!!.size) {
                    arrCondition!![nIndex] = _arrCondition[nIndex + 2]
                }
            } else {
                return null
            }
            return this
        }
    }

    class ExtImageCondition : ImageCondition() {
        var nMatchingCol: Int = -1

        override fun apply(_arrCondition: JSONArray): ExtImageCondition? {
            val consume: ImageCondition? = super.apply(_arrCondition)
            if (consume is ExtImageCondition) {
                return consume
            }
            return null
        }

        override fun apply(_arrCondition: Array<String>): ExtImageCondition? {
            if (_arrCondition.size >= 3) {
                arrOriginal = _arrCondition

                strImagePath = _arrCondition[0]

                nMatchingCol = _arrCondition[1].toIntOrNull() ?: -1

                arrCondition = Array(_arrCondition.size - 2) { "" }

                for (nIndex in 0 until arrCondition!!.size) {
                    arrCondition!![nIndex] = _arrCondition[nIndex + 2]
                }
            } else {
                return null
            }
            return this
        }
    }

    class BgColorCondition {
        var nColor: Int? = null

        var arrCondition: Array<String>? = null

        var arrOriginal: Array<String>? = null

        // matching column index, -1 if none
        var nMatchingCol: Int = -1

        fun apply(_arrCondition: JSONArray): BgColorCondition? {
            val arrConditions: Array<String> = Array(_arrCondition.length()) { "" }
            for (nIndex in 0 until _arrCondition.length()) {
                arrConditions[nIndex] = _arrCondition.getString(nIndex)
            }
            return apply(arrConditions)
        }

        fun apply(_arrCondition: Array<String>): BgColorCondition? {
            // Needs more than two entries: a "#" color, a matching column, then the conditions.
            // For example, ["#0000FF","x","c"] gives nMatchingCol -1 and arrCondition ["c"].
            if (_arrCondition.size > 2) {
                val strFirstData: String = _arrCondition[0]

                if (strFirstData.startsWith("#")) {
                    this.arrOriginal = _arrCondition

                    this.nColor = DGridUtil.parseColor(_arrCondition[0])

                    this.nMatchingCol = _arrCondition[1].toIntOrNull() ?: -1

                    this.arrCondition = Array(_arrCondition.size - 2) { "" }

                    for (nIndex in 0 until this.arrCondition!!.size) {
                        this.arrCondition!![nIndex] = _arrCondition[nIndex + 2]
                    }
                } else {
                    return null
                }
            } else {
                return null
            }
            return this
        }

        fun toJSONArray(): JSONArray {
            return if (arrOriginal != null) JSONArray(arrOriginal!!) else JSONArray()
        }
    }

    class GridCellButton : DButton() {
        var paddings: Array<Int> = arrayOf(-1, -1, -1, -1)

        var isDisableTouchEvent: Boolean = true

        fun setGridCellButtonPadding(_left: Int, _top: Int, _right: Int, _bottom: Int) {
            paddings[0] = _left
            paddings[1] = _top
            paddings[2] = _right
            paddings[3] = _bottom
        }

        override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
            // While touch is disabled, the button records itself in the shared vTouchButton and
            // returns false. The event is then left for the parent views.
            if (isDisableTouchEvent) {
                vTouchButton = this
                return false
            }
            return super.dispatchTouchEvent(ev)
        }

        override fun onLayout(
            changed: Boolean, left: Int, top: Int, right: Int, bottom: Int
        ) {
            // -1 in all four slots keeps the button's own padding. If any slot is set, all four
            // values are applied on every layout pass.
            if (paddings[0] != -1 || paddings[1] != -1 || paddings[2] != -1 || paddings[3] != -1) {
                super.setPadding(paddings[0], paddings[1], paddings[2], paddings[3])
            }

            super.onLayout(changed, left, top, right, bottom)
        }

        override fun requestLayout() {
            super.requestLayout()
        }

        companion object {
            /**
             * Shared by every GridCellButton, so it holds whichever button was touched last.
             */
            var vTouchButton: GridCellButton? = null
        }
    }

    class GidcInfo(_strGidc: String, nKeyIndex: Int, _arrIndex: ArrayList<Int>) {
        var strGidc: String
        var nKeyIndex: Int
        var arrIndex: ArrayList<Int>

        init {
            this.strGidc = _strGidc
            this.nKeyIndex = nKeyIndex
            this.arrIndex = _arrIndex
        }
    }

    data class CellRect(var left: Int, var top: Int, var width: Int, var height: Int)

    /**
     * 셀 하이라이트 정보
     */
    data class CellHighlight(
        val cellIndex: Int,
        val color: Int,
        val duration: Long,
        val timestamp: Long
    )

    fun updatePendingRealtimeData() {
        /**
         * While a touch is down, a scroll is running or the grid is off screen, the timer only
         * gets SCROLL_START and the queues are left as they are, so updates stay pending until a
         * later call.
         */
        if (bTouchDown || DVerticalScrollView.isScrolling() || !this.getGlobalVisibleRect(Rect())) {
            startOrStopRealDataTimer(RealDataTimer.SCROLL_START)
            return
        }

        if (realDataTimer != null) {
            // Keyed realtime types drain the key-value queue and INSERT/UPDATE drain the plain
            // queue. Any other type drains nothing.
            val queue: RealDataTimer.BaseQueue<Array<String>>? =
                when (gridAttribute.realtimeAttr.realtimeType) {
                    (DGridDef.RealtimeType.UPDATE_BY_KEY),
                    (DGridDef.RealtimeType.INSERT_UPDATE) -> realDataKvQueue

                    (DGridDef.RealtimeType.INSERT),
                    (DGridDef.RealtimeType.UPDATE) -> realDataQueue

                    else -> null
                }

            if (queue != null) {
                // Drain from the oldest entry until popEldest returns null. Entries with two or
                // fewer fields, or whose first field has no GidcInfo, are dropped; the rest are
                // handled from field index 2 onward.
                while (true) {
                    val peek: Array<String>? = queue.popEldest()
                    if (peek == null) {
                        break
                    }

                    if (peek.size > 2) {
                        val gidcInfo: GidcInfo? = getGidcInfo(peek[0])
                        if (null != gidcInfo) {
                            handleRealtimeData(peek, 2, gidcInfo, true)
                        }
                    }
                }
            }
        }
    }

    // Grid Vertical Touch Custom RecyclerView
    class GridTableView : RecyclerView {
        constructor(context: Context) : super(context)
        constructor(context: Context, set: AttributeSet?) : super(context, set)

        /**
         * -1 means no move has been sampled yet in the current gesture.
         */
        var initY = -1f
        var viewId = -1
        var compId = -1
        var tagId = ""

        // 세로 스크롤 리사이즈 이벤트 사용 여부
        var useVerticalResizeEvent = false

        // scroll 리사이즈
        var isResizing = false // 리사이징 중인지 여부 파악
        var resizingDuration = 0 // 리사이징 상태 유지 시간
        var isSendScrollShrink = true // 확장을 보냈는지 축소를 보냈는지 파악
        var isSendScrollExtend = false // 확장을 보냈는지 축소를 보냈는지 파악

        // rc scroll bar color
        var nScrollBarColor = DGridDef.scrollBarColorBlack // black color

        /**
         * Runs only when shrink was the last state sent. Clearing isSendScrollShrink makes the
         * collapsed branch in onTouchEvent stop applying until the next shrink.
         */
        private fun sendScrollExtend() {
            // 해당 기능을 사용하는 grid 의 경우만
            // 최초1번만 호출할 수 있도록 flag 값을 이용
            if (useVerticalResizeEvent && isSendScrollShrink) {
                isResizing = true
                isSendScrollExtend = false
                isSendScrollShrink = false
                // Touches are ignored for resizingDuration ms. With the default 0, the flag clears
                // on the next handler turn.
                App.mainHandler.postDelayed({
                    isResizing = false
                }, resizingDuration.toLong())

                // A viewId of -1 means no core target. The flags still change, but no event is
                // sent.
                if (viewId > -1) {
                    Util.callCoreMethod(viewId, compId, "onScrollExtend", "", tagId)
                }
            }
        }

        private fun sendScrollShrink() {
            // 해당 기능을 사용하는 grid 의 경우만
            // 최초1번만 호출할 수 있도록 flag 값을 이용
            if (useVerticalResizeEvent && !isSendScrollShrink) {
                isResizing = true
                isSendScrollShrink = true
                App.mainHandler.postDelayed({
                    isResizing = false
                }, resizingDuration.toLong())

                if (viewId > -1) {
                    Util.callCoreMethod(viewId, compId, "onScrollShrink", "", tagId)
                }
            }
        }

        override fun onDrawVerticalScrollBar(
            canvas: Canvas?,
            scrollBar: Drawable,
            lLeft: Int,
            lTop: Int,
            lRight: Int,
            lBottom: Int
        ) {
            // SRC_ATOP tints only the drawable's opaque pixels, so the scroll bar keeps its shape
            // in nScrollBarColor.
            scrollBar.colorFilter = PorterDuffColorFilter(nScrollBarColor, PorterDuff.Mode.SRC_ATOP)
            scrollBar.setBounds(lLeft, lTop, lRight, lBottom)
            if (canvas != null) {
                scrollBar.draw(canvas)
            }
        }

        /**
         * While isResizing, touches never reach super, so the list cannot scroll until the resize
         * window ends. An IndexOutOfBoundsException from super returns true, so the event counts
         * as consumed.
         */
        override fun onTouchEvent(e: MotionEvent): Boolean {
            var onTouchevent = false
            try {
                onTouchevent = if (!isResizing) {
                    super.onTouchEvent(e)
                } else {
                    false
                }
            } catch (e: IndexOutOfBoundsException) {
                DLog.e(this, "exception : " + e.localizedMessage)

                // intercept
                return true
            }

            // TODO : 해당 기능을 사용하는 CC Grid 에서만 동작되도록 별도 flag 가 찍히도록 한다.
            val action = e.action and MotionEvent.ACTION_MASK
            if (action == MotionEvent.ACTION_MOVE) {
                // Grid 를 펼침상태에서 확장 기능 사용 가능 - 축소 이벤트는 계속 올라가도록 처리
                if (isSendScrollShrink && !isSendScrollExtend) {
                    // 손가락에 따라 컨트롤하지 않음.
                    // 펼침 축소 로 상태가 변경된 상태에서 mousemove 이벤트는 제거하도록 처리하자
                    scrollY = 0
                    // In the collapsed state (shrink sent, extend not), the content is pinned to
                    // the top and move events return false, so the finger never scrolls the list.
                    fling(0, 0)

                    // An upward drag of more than 3 px triggers extend. With initY 200, e.y 196
                    // gives 200 > 199, so it fires. While initY is -1 this test does not pass for
                    // any y of 0 or more.
                    if (initY > e.y + 3) {
                        sendScrollExtend()
                    }

                    // 이전 이벤트가 있으면 체크할 수 있도록, 첫 계산후에 initY 세팅
                    if (initY == -1f) {
                        // initY is taken only after the first comparison, so the first move of a
                        // gesture just records its y.
                        initY = e.y
                    }
                    return false
                } else {
                    // 축소 여부 판단

                    // 꼭대기에 도달하고, 아직 축소 적용이 안된 상태일때
                    if (initY != -1f) {
                        // 이전 height 보다 커진 y 좌표값을 가지면, 축소 이벤트 보내기
                        if (initY < e.y && !canScrollVertically(-1)) {
                            // Shrink is sent only when dragging downward and the list cannot
                            // scroll further up, that is, when it is already at the top.
                            sendScrollShrink()
                        }
                    }

                    // 이전 이벤트가 있으면 체크할 수 있도록, 첫 계산후에 initY 세팅
                    if (initY == -1f) {
                        initY = e.y
                    }
                }
            } else if (action == MotionEvent.ACTION_UP) {
                // initY 를 -1 로 변경하여 다음 스크롤에서 사용할 수 있도록 한다.
                initY = -1f

                // On release in the collapsed state, reset the position again to cancel any
                // movement left from the gesture.
                if (isSendScrollShrink && !isSendScrollExtend) {
                    scrollY = 0
                    fling(0, 0)
                }
            }

            return onTouchevent
        }

        // 아래 속성은 cell 수정이 가능한 grid 의 touch helper 에서 사용
        private var editItemTouchHelper: GridTableViewItemEditTouchHelper? = null

        /**
         * With zero durations, item changes apply at once. This has no effect when the animator is
         * not a SimpleItemAnimator, including null.
         */
        fun makeAnimationDisable() {
            val animator = itemAnimator
            if (animator is SimpleItemAnimator) {
                animator.moveDuration = 0
                animator.addDuration = 0
                animator.removeDuration = 0
                animator.changeDuration = 0
            }
        }

        /**
         * Does nothing unless beginEditing attached a helper. The position is passed as is, even
         * if it is NO_POSITION.
         */
        fun startDragging(viewHolder: RecyclerView.ViewHolder) {
            editItemTouchHelper?.let {
                val fromIndex = viewHolder.absoluteAdapterPosition
                if (it.itemEditCallback.canMoveRowAt(this, fromIndex)) {
                    viewHolder.itemView.apply {
                        if (isHapticFeedbackEnabled) {
                            // Vibrates even with the system haptic setting off, but only if this
                            // item view allows haptics.
                            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
                        }
                    }
                    it.startDrag(viewHolder)
                }
            }
        }

        /**
         * Any earlier helper is detached first, so two helpers are never attached at once.
         */
        fun beginEditing(itemDragCallback: GridTableViewItemEditCallback) {
            // 이미 설정된 itemTouchHelper 를 detach 해서 permanentOff 시켜주고..
            editItemTouchHelper?.let {
                it.attachToRecyclerView(null)
            }

            editItemTouchHelper = GridTableViewItemEditTouchHelper(itemDragCallback)
            editItemTouchHelper?.attachToRecyclerView(this)

            // refresh UI cell
            (adapter as? TableAdapter)?.apply {
                // Rebinds every row so the cells redraw for edit mode.
                notifyDataSetChanged()
            }
        }

        fun endEditing() {
            // 이미 설정된 itemTouchHelper 를 detach 해서 permanentOff 시켜주고..
            editItemTouchHelper?.let {
                it.attachToRecyclerView(null)
            }
            editItemTouchHelper = null

            // refresh UI cell
            (adapter as? TableAdapter)?.apply {
                notifyDataSetChanged()
            }
        }

        /**
         * If super leaves DEL or a digit key unhandled, the key is forwarded to the focused child.
         * The original false is still returned. An IllegalStateException yields false.
         */
        override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
            try {
                val result = super.dispatchKeyEvent(event)
                event?.let {
                    // DEL 버튼 처리를 위한 key event
                    val doKeyDownEventCodeArray = arrayOf(
                        KeyEvent.KEYCODE_DEL,
                        KeyEvent.KEYCODE_0,
                        KeyEvent.KEYCODE_1,
                        KeyEvent.KEYCODE_2,
                        KeyEvent.KEYCODE_3,
                        KeyEvent.KEYCODE_4,
                        KeyEvent.KEYCODE_5,
                        KeyEvent.KEYCODE_6,
                        KeyEvent.KEYCODE_7,
                        KeyEvent.KEYCODE_8,
                        KeyEvent.KEYCODE_9
                    )

                    if (!result && doKeyDownEventCodeArray.contains(it.keyCode)) {
                        val focusedChildView = focusedChild
                        if (focusedChildView != null) {
                            // cc down event permit => DEL KEY => EditText listener
                            focusedChildView.dispatchKeyEvent(event)
                            return result
                        }
                    }
                }
                return result
            } catch (e: java.lang.IllegalStateException) {
                DLog.e(this, "exception : " + e.localizedMessage)

                // intercept
                return false
            }
        }
    }

    open class ImageCondition() {
        var strImagePath: String? = null
        var arrCondition: Array<String>? = null
        var arrOriginal: Array<String>? = null

        open fun apply(_arrCondition: JSONArray): ImageCondition? {
            return apply(Array(_arrCondition.length()) { _arrCondition.getString(it) })
        }

        open fun apply(_arrCondition: Array<String>): ImageCondition? {
            // Needs a path plus at least one condition. For ["a.png","x","y"], strImagePath is
            // "a.png" and arrCondition is ["x","y"]. Shorter input returns null and leaves the
            // fields unchanged.
            if (_arrCondition.size <= 1) {
                return null
            }

            // The full array is kept so toJSONArray can rebuild the input unchanged.
            arrOriginal = _arrCondition
            strImagePath = _arrCondition[0]
            arrCondition = Array(_arrCondition.size - 1) { _arrCondition[it + 1] }

            return this
        }

        fun toJSONArray(): JSONArray {
            // Returns an empty array if apply never succeeded.
            return arrOriginal?.let {
                JSONArray(it)
            } ?: JSONArray()
        }
    }

    class RowCellInfo(
        var nIndex: Int,
        var attribute: RowCellAttribute
    ) {
        var defaultData: Any? = null
        var defImageData: String? = null

        var bVisible = true

        var sortState = DGridDef.SortState.NORMAL
    }

    class RowData(var nIndex: Int, var arrData: Array<String>, _strRowType: String) {
        var cellHighlight: CellHighlight? = null
        var nCurrentIndex = nIndex // to check moved row index ( original index -> moved index )
        var rowType = _strRowType
        var sortAction = DGridDef.RowSortAction.NORMAL
        var mapRuntimeData = HashMap<Int, Any?>() // to dynamically add data(ex.imagedata) runtime
        var mapVisibility = HashMap<Int, Boolean>()
        var nRowHeight = -1
        var isDirty = true

        var isVisibleByFolding = true // folding row 처리를 위한 값
        var nFoldingRowIdDataIndex = -1
        var nFoldingRowStateDataIndex = -1

        /**
         * Null when no id column is set (index -1) or the index is out of range.
         */
        val foldingRowId: String?
            get() = arrData.getOrNull(nFoldingRowIdDataIndex)

        fun getCellData(nDataIndex: Int): String? {
            return if (nDataIndex < 0 || nDataIndex >= arrData.size) {
                null
            } else {
                arrData[nDataIndex]
            }
        }

        /**
         * No-op without a state column. Stores "true" or "false" as text.
         */
        fun setFoldedState(foldedState: Boolean) {
            if (arrData.getOrNull(nFoldingRowStateDataIndex) != null) {
                arrData[nFoldingRowStateDataIndex] = foldedState.toString()
            }
        }

        fun changeVisibilityFromFoldedState(folded: Boolean) {
            isVisibleByFolding = !folded
        }

        fun isFoldedState(): Boolean? {
            // Null when there is no state column. Only "true", case-insensitive, reads as true.
            return arrData.getOrNull(nFoldingRowStateDataIndex)?.toBoolean()
        }
    }

    inner class RowViewHolder(v: BaseRowLayout, nHolderId: Int) : RecyclerView.ViewHolder(v) {
        var nRow = 0
        var nHolderId = nHolderId
        var coroutineScope: CoroutineScope? = null
            private set

        /**
         * holder 내부에서 등록한 scope 를 모두 cancel 해준다.
         */
        fun cancelScope() {
            coroutineScope?.let {
                it.cancel()
            }
            // Cleared so the next ensureCoroutineScope builds a fresh scope.
            coroutineScope = null
        }

        /**
         * A cancelled scope is replaced. SupervisorJob keeps one failing child from cancelling its
         * siblings.
         */
        fun ensureCoroutineScope(): CoroutineScope {
            // 활성 상태인 scope 가 없으면 새로 만든다.
            return coroutineScope?.takeIf { it.isActive }
                ?: CoroutineScope(Dispatchers.Main + SupervisorJob()).also {
                    coroutineScope = it
                }
        }
    }

    inner class TableLayoutManager(context: Context?) : LinearLayoutManager(context) {
        var isVerticalScrolllEnabled = true

        override fun canScrollVertically(): Boolean {
            // When every item already fits fully on screen, vertical scrolling is turned off;
            // otherwise the isVerticalScrolllEnabled flag also has to be true.
            return if (findFirstCompletelyVisibleItemPosition() == 0 && findLastCompletelyVisibleItemPosition() == itemCount - 1) false else super.canScrollVertically() && isVerticalScrolllEnabled
        }

        override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
            // An IndexOutOfBoundsException during layout is logged here instead of crashing the
            // app.
            try {
                super.onLayoutChildren(recycler, state)
            } catch (e: IndexOutOfBoundsException) {
                DLog.e(
                    this@DGrid, e.toString()
                )
            }
        }
    }

    inner class TableAdapter(
        val context: Context, val editType: DGridDef.EditType = DGridDef.EditType.NORMAL
    ) : RecyclerView.Adapter<RowViewHolder>() {
        var stickyViewHolder: RowViewHolder? = null
        var stickyView: NormalRowLayout? = null

        val borderWidth = DGridUtil.toNativePx(
            DValue(DValue.UnitType.HTML_PT, DGridDef.defaultBorderWidth.toFloat(), "")
        )

        override fun getItemCount(): Int {
            val nCount = arrGridData?.size ?: 0
            // The first fixedRowCnt data rows are left out of the adapter, so adapter position i
            // shows data row i + fixedRowCnt. For example, 10 rows with fixedRowCnt 2 give 8
            // items, and position 0 shows row 2.
            return if (nCount > 0) nCount - gridAttribute.fixedRowCnt else nCount
        }

        override fun getItemViewType(i: Int): Int {
            val position = i + gridAttribute.fixedRowCnt
            // A row hidden by folding gets EmptyRowType, which onCreateViewHolder builds as a GONE
            // blank view.
            return if (arrGridData == null || position >= arrGridData!!.size) 0
            else if (arrGridData!![position].isVisibleByFolding) nRowTypeBase + gridAttribute.indexOfRowType(
                arrGridData!![position].rowType
            )
            else EmptyRowType
        }

        fun isStickyView(i: Int): Boolean {
            // Takes a data index, not an adapter position, so the fixedRowCnt offset is not
            // applied.
            return arrGridData != null && arrGridData!!.size > i && arrGridData!![i].rowType == gridAttribute.stickyRowType
        }

        override fun onBindViewHolder(holder: RowViewHolder, i: Int) {
            val position = i + gridAttribute.fixedRowCnt
            holder.nRow = i
            // Keyed by adapter position. onViewRecycled removes the entry only if this same holder
            // still owns it.
            activeTableRowMap[i] = holder
            val rowView = getNormalRowLayout(holder.itemView)
                ?: return // RowLayout 이 아닌 경우는 스킵 EmptyLayout

            var changeRowAttr: RowAttribute? = null

            // Switches to the rowType plus editRowTypeSuffix layout while the row is editable.
            // When it is not, a view still showing the edit variant is put back to the attribute
            // for its viewType.
            if (gridAttribute.usingEditGrid && isEditEnableForRow(position)) {
                changeRowAttr =
                    if (rowView.rowType.endsWith(DGridDef.editRowTypeSuffix)) null else gridAttribute.rowAttr(
                        rowView.rowType + DGridDef.editRowTypeSuffix
                    )
            } else {
                val nEditRowIndex = holder.itemViewType - nRowTypeBase
                if (nEditRowIndex >= 0 && nEditRowIndex < gridAttribute.rowAttrList.size) {
                    if (rowView.rowType.endsWith(DGridDef.editRowTypeSuffix)) changeRowAttr =
                        gridAttribute.rowAttrList[nEditRowIndex]
                }
            }
            if (changeRowAttr != null) changeRowView(rowView, changeRowAttr)
            updateRowView(position, rowView)
        }

        override fun onBindViewHolder(holder: RowViewHolder, i: Int, payloads: List<Any>) {
            // A "realtime-update" payload only refreshes the row's contents and may highlight one
            // cell. The return skips the full rebind in super.
            if (payloads.isNotEmpty() && (!Objects.nonNull(payloads) || payloads.isNotEmpty())) {
                payloads.forEach {
                    if ("realtime-update" == it) {
                        getNormalRowLayout(holder.itemView)?.let { rowLayout ->
                            val position = i + gridAttribute.fixedRowCnt
                            val effect =
                                gridAttribute.realtimeAttr.usingRealtimeEffect
                            val effectEachCell =
                                effect && gridAttribute.realtimeAttr.realtimeEffectType == DGridDef.RealtimeEffect.CELL
                            // Cancels a highlight that is still running, so it does not overlap
                            // the new one.
                            if (effect) holder.coroutineScope?.coroutineContext?.cancelChildren()
                            updateRowView(position, rowLayout)
                            if (effectEachCell) {
                                arrGridData?.getOrNull(position)?.cellHighlight?.let { (childIndex, positiveColor, animateTime) ->
                                    rowLayout.arrChild.getOrNull(childIndex)?.let { cell ->
                                        holder.ensureCoroutineScope()
                                            .launch(App.instance.exceptionHandler ?: EmptyCoroutineContext) {
                                                flashForeground(
                                                    cell,
                                                    animateTime,
                                                    positiveColor,
                                                    this@TableAdapter
                                                )
                                            }
                                    }
                                }
                            }
                        }
                        return
                    }
                }
            }
            super.onBindViewHolder(holder, i, payloads)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder {
            // Every holder gets a new id, so an earlier holder bound to the same position can be
            // told apart.
            nCurrentHoldrId++
            /*
            RowView 는 String 으로 row 를 구분하지만 adapter 에서는 DRowType 에 따라 viewType 으로 생성된다.
             */
            if (viewType == EmptyRowType) { // EmptyView
                return RowViewHolder(BlankRowLayout(context), nCurrentHoldrId).apply {
                    itemView.visibility = View.GONE
                }
            }

            val nRowIndex = viewType - nRowTypeBase
            val hasMatchRowAttr = nRowIndex >= 0 && nRowIndex < gridAttribute.rowAttrList.size

            val rowLayoutAttr =
                if (hasMatchRowAttr) gridAttribute.rowAttrList[nRowIndex] else gridAttribute.rowAttrList[0] // if viewType >= rowTypeBase, it must match to path
            val rowView = when (editType) {
                DGridDef.EditType.SWIPE_DRAG, DGridDef.EditType.DRAG, DGridDef.EditType.SWIPE -> WrapRowLayout(createRowView(rowLayoutAttr))
                DGridDef.EditType.NORMAL -> createRowView(rowLayoutAttr)
            }

            // Card attributes go on both the wrapped item and the outer itemView.
            if (rowView is WrapRowLayout) updateCardAttributes(rowView.item, rowLayoutAttr) // wrap layout 인 경우 item view 에 카드 속성 부여
            updateCardAttributes(rowView, rowLayoutAttr) // 외부 View, 즉 itemView 에 카드 속성 부여

            val viewHolder = RowViewHolder(rowView, nCurrentHoldrId)

            // Only the first holder of the sticky row type sets this up. The separate stickyView
            // gets the row background color for index 0.
            if (hasMatchRowAttr && rowLayoutAttr.rowType == gridAttribute.stickyRowType && stickyViewHolder == null) {
                stickyViewHolder = viewHolder
                stickyView = createRowView(rowLayoutAttr)
                stickyView?.setRowBackgroundColor(getRowBgColor(0))
            }

            return viewHolder
        }

        override fun onViewRecycled(holder: RowViewHolder) {
            // Stops highlight coroutines before the holder is reused for another row.
            holder.cancelScope()

            val saved = activeTableRowMap[holder.nRow]
            if (saved != null && saved.nHolderId == holder.nHolderId) {
                activeTableRowMap.remove(holder.nRow)
            }

            (holder.itemView as? BaseRowLayout)?.clearData()

            super.onViewRecycled(holder)
        }

        fun updateStickyView() {
            // update sticky view
            post {
                stickyView?.let {
                    // The sticky view always shows data row 0.
                    updateRowView(
                        0, it
                    )
                }
            }
        }
    }

}
