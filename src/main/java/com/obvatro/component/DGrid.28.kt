package com.obvatro.component

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvatro.App
import com.obvatro.component.common.type.DValue
import com.obvatro.component.grid.BlankRowLayout
import com.obvatro.component.grid.DGridAttribute
import com.obvatro.component.grid.DGridDef
import com.obvatro.component.grid.DGridUtil
import com.obvatro.component.grid.NormalRowLayout
import com.obvatro.component.grid.RowAttribute
import com.obvatro.component.grid.WrapRowLayout
import com.obvatro.manager.DLog
import java.util.Objects
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class DGrid(context: Context) : DDiv(context) {
    lateinit var attribute: DGridAttribute
    var arrGridData: ArrayList<RowData>? = null

    var nCurrentHoldrId = 0
    val activeTableRowMap: HashMap<Int, RowViewHolder> = HashMap()

    abstract class BaseRowLayout(context: Context) : CardView(context) {
        abstract fun clearData()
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
            DValue(DValue.UnitType.HTML_PT, DGridDef.defaultBorderWidth, "")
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
            // A row hidden by folding gets emptyRowType, which onCreateViewHolder builds as a GONE
            // blank view.
            return if (arrGridData == null || position >= arrGridData!!.size) 0
            else if (arrGridData!![position].isVisibleByFolding) nRowTypeBase + gridAttribute.indexOfRowType(
                arrGridData!![position].rowType
            )
            else emptyRowType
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
                                            .launch(App.globalState.coroutineSupport().exceptionHandler) {
                                                highlightCell(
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

        override fun onCreateViewHolder(parent: ViewGroup, i: Int): RowViewHolder {
            // Every holder gets a new id, so an earlier holder bound to the same position can be
            // told apart.
            nCurrentHoldrId++
            /*
            RowView 는 String 으로 row 를 구분하지만 adapter 에서는 DRowType 에 따라 viewType 으로 생성된다.
             */
            if (i == emptyRowType) { // EmptyView
                return RowViewHolder(BlankRowLayout(context), nCurrentHoldrId).apply {
                    itemView.visibility = View.GONE
                }
            }

            val nRowIndex = i - nRowTypeBase
            val hasMatchRowAttr = nRowIndex >= 0 && nRowIndex < gridAttribute.rowAttrList.size

            val rowLayoutAttr =
                if (hasMatchRowAttr) gridAttribute.rowAttrList[nRowIndex] else gridAttribute.rowAttrList[0] // if i >= rowTypeBase, it must match to path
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
