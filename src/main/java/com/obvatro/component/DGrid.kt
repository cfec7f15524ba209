package com.obvatro.component

import android.content.Context
import android.view.GestureDetector
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvatro.common.RealDataTimer
import com.obvatro.component.grid.DGridAttribute
import com.obvatro.component.grid.DGridHeader
import com.obvatro.component.grid.DefaultItemTouchHelperCallback
import com.obvatro.component.grid.GridTableViewItemEditCallback
import org.json.JSONObject

class DGrid : DDiv {
    lateinit var strDKey: String
    lateinit var str2ndDKey: String
    var bIgnoreCheckEvent = false
    var bRetainGridData = false // 라이브러리 내부 사용하는 것으로, (바닥까지 스크롤이 내려갔을때 추가로 불러오는 등의 기능에서 사용) true가 되면 그리드 데이터를 지우지 않는다.

    lateinit var attribute: DGridAttribute

    lateinit var vBaseLayout: CardView

    lateinit var vSwipeRefreshLayout: SwipeRefreshLayout
    lateinit var vGridHeader: DGridHeader
    var nLastSortedHeaderColumn: Int = -1
    lateinit var vTableView: GridTableView

    lateinit var vFixedRowLayout: LinearLayout
    lateinit var vNoDataMsgLayout: FrameLayout
    lateinit var vNoDataMsgLabel1: DLabel
    lateinit var vNoDataMsgImage: DImage
    lateinit var vNoDataMsgLabel2: DLabel
    lateinit var vGroupIconImage: DImage
    lateinit var vGradientL: View
    lateinit var vGradientR: View

    lateinit var arrLayoutScr: ArrayList<DDiv>
    lateinit var arrLayoutScrFixed: ArrayList<DDiv>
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

    lateinit var originalGridAttrJson: JSONObject
    lateinit var pendingGridAttrJson: JSONObject

    var stickyRowVisibleHeight = 0
    var bTouchDown = false
    var fStartX = 0f
    var fStartY = 0f
    var fStartTouchTime = 0f
    val CLICK_ACTION_THRESHOLD = 20
    val TOUCH_SLOP_MINIMUM_AREA = 7f
    val CIICK_EVENT_TIME_AREA = 300f
    lateinit var rowGestureDetector: GestureDetector
    val rowGestureListener: GestureDetector.SimpleOnGestureListener = object : GestureDetector.SimpleOnGestureListener() {}
    lateinit var vRowGestureTargetView: View
    /**
     * Always returns false, so touch events are never consumed here and continue to other
     * handlers.
     */
    val mRowTouchListener: View.OnTouchListener = View.OnTouchListener { _, _ -> false }
    var nCurrentHoldrId = 0

    var nSelectedRowIndex = -1
    var nCurrentOptionIdxForDebug = -1
    var arrRowFolded: ArrayList<Boolean> = ArrayList()
    /**
     * These lateinit maps must be assigned before first access, or access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mapRowCellInfo: HashMap<String, ArrayList<RowCellInfo>> // 키는 row index + selectedGridRadioGroupLayoutId-selectedGridRadioButtonId
    lateinit var mapRowBorderColor: HashMap<Int, Pair<Int, Int>>
    lateinit var mapRowHeight: HashMap<Int, String>
    lateinit var mapRowBgColor: HashMap<Int, Int>
    lateinit var mapCellTextAttribute: HashMap<Int, HashMap<Int, JSONObject?>>

    lateinit var arrAutoCheckOnExceptionRow: ArrayList<Int>

    lateinit var arrGridData: ArrayList<RowData>

    lateinit var itemTouchHelper: ItemTouchHelper
    lateinit var itemTouchHelperCallback: DefaultItemTouchHelperCallback

    lateinit var arrGidcInfo: ArrayList<GidcInfo>

    lateinit var arrGidcIgnore: ArrayList<String>

    var fStartScrollX = 0F

    var rowBackColorResumeTime: Long = 0

    var initResizeValue = false

    var alwaysRefreshWhenRotate = false

    lateinit var arrEditingRow: ArrayList<Int>

    var bPlayingRowTouchEffect = false

    var mIsFlickingDown = false
    var mIsFlickingUp = false
    var mPreviousNotifyEventTime = 0L

    val mTableViewScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {}
    val mTableViewItemEditCallback: GridTableViewItemEditCallback = object : GridTableViewItemEditCallback {}
    val tableDataObserver: RecyclerView.AdapterDataObserver = object : RecyclerView.AdapterDataObserver() {}
    val activeTableRowMap: HashMap<Int, RowViewHolder> = HashMap()

    lateinit var realDataTimer: RealDataTimer
    lateinit var realDataQueue: RealDataTimer.Queue<Array<String>>
    lateinit var realDataKvQueue: RealDataTimer.KvQueue<Array<String>>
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
    var nRowTypeBase = 0
    val nMaxRowTypeBase = 1000000000
    lateinit var mapFixedRowView: HashMap<Int, BaseRowLayout>

    /**
     * Equals the starting nRowTypeBase of 0.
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


}
