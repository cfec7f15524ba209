package com.obvatro.component

import android.content.Context
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.component.grid.DGridAttribute
import com.obvatro.component.grid.DGridDef
import com.obvatro.component.grid.GridTableViewItemEditCallback
import com.obvatro.component.grid.GridTableViewItemEditTouchHelper
import com.obvatro.component.grid.RowCellAttribute
import com.obvatro.manager.DLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import org.json.JSONArray

class DGrid : DDiv {
    lateinit var attribute: DGridAttribute

    abstract class BaseRowLayout : CardView {
        constructor(context: Context) : super(context)

        abstract fun clearData()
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
                App.globalState.getHandler().postDelayed({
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
                App.globalState.getHandler().postDelayed({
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
}
