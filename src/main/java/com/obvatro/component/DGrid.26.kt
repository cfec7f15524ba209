package com.obvatro.component

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.obvatro.common.RealDataTimer
import com.obvatro.component.grid.DGridDef
import com.obvatro.component.grid.DGridHeader
import com.obvatro.component.grid.DGridUtil
import com.obvatro.component.grid.NormalRowLayout
import com.obvatro.component.scrollview.DVerticalScrollView

import org.json.JSONArray
import org.json.JSONObject

@SuppressLint("ViewConstructor")
class DGrid(context: Context, activity: Activity, attrs: AttributeSet? = null) :
    DDiv(context, activity, attrs) {

    fun updateRowView(position: Int, rowView: NormalRowLayout) {
        val gridAttribute: DGridAttribute = getGridAttribute()

        // id
        rowView.id = position

        // background color
        val nBackgroundColor: Int? = getRowBgColor(position)
        rowView.setRowBackgroundColor(nBackgroundColor)

        // background image
        val bgImage: Drawable? = getRowBgImage(position)
        rowView.setRowBackgroundImage(bgImage)

        // background border
        val pairBgBorder: Pair<Int, Int>? = getRowBorderColorAndWidth(position)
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
            rowView.setEditMode(true)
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
            rowView.setEditMode(false)
            rowView.dragControl.setVisibleD(false)
            rowView.dragControl.setOnClickListener(null)
        }
    }

    abstract class BaseRowLayout(context: Context) : CardView(context) {
        abstract fun clearData()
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
            startOrStopRealDataTimer(RealDataTimer.Event.SCROLL_START)
            return
        }

        if (realDataTimer != null) {
            // Keyed realtime types drain the key-value queue and INSERT/UPDATE drain the plain
            // queue. Any other type drains nothing.
            val queue: RealDataTimer.BaseQueue<Array<String>>? =
                when (getGridAttribute().realtimeAttr.realtimeType) {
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
                    val peek: Array<String>? = (queue.popEldest()) as Array<String>?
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

    var arrGridData: ArrayList<RowData>? = null

    var arrLayoutScr: ArrayList<DDiv>? = null

    var bTouchDown: Boolean = false

    var mapCellTextAttribute: HashMap<Int, HashMap<Int, JSONObject>>? = null

    var realDataKvQueue: RealDataTimer.KvQueue<Array<String>>? = null

    var realDataQueue: RealDataTimer.Queue<Array<String>>? = null

    var realDataTimer: RealDataTimer? = null

    var vGridHeader: DGridHeader? = null

    var vTableView: GridTableView? = null

    val activeTableRowMap: HashMap<Int, RowViewHolder> = HashMap()
}
