package com.obvatro.component

import android.content.Context
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvatro.common.RealDataTimer
import com.obvatro.component.grid.DGridAttribute
import com.obvatro.component.grid.DGridDef
import com.obvatro.component.grid.DGridUtil
import com.obvatro.component.grid.DefaultItemTouchHelperCallback
import com.obvatro.component.grid.SwipeIconInfo

/**
 * Grid view whose row adapter and touch helper are rebuilt whenever the edit type changes.
 */
class DGrid(context: Context): DDiv(context) {
    var vSwipeRefreshLayout: SwipeRefreshLayout? = null

    // ==== 로우 드래그 재정렬 ====
    var itemTouchHelper: ItemTouchHelper? = null
    var itemTouchHelperCallback: DefaultItemTouchHelperCallback? = null
    /**
     * Registered only on the current TableAdapter; updateTableAdapter moves it when the adapter is
     * replaced.
     */
    val tableDataObserver: RecyclerView.AdapterDataObserver
    var SCROLL_VECTOR_UNKNOWN: Int

    var attribute: DGridAttribute? = null

    /**
     * Row dragging is offered only while this equals SCROLL_VECTOR_UNKNOWN.
     */
    var nScrollVector: Int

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
                            { _, _, _, _ -> },
                            getSwipeButtonInfo = {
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
                            getSwipeButton2Info = {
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
                            getDragOverlayImage = {
                                Triple(
                                    attrs().rowOverlayImage?.drawable,
                                    attrs().rowOverlayImageWidth,
                                    attrs().rowOverlayImageHeight
                                )
                            },
                            getDragRowBgColor = { iRow ->
                                getGridRowData(iRow)?.let {
                                    // Null when the row has no data or its row type has no
                                    // attribute.
                                    attrs().rowAttr(it.rowType)?.dragRowBgColor?.nColor
                                }
                            },
                            getSwipeOverlayImage = {
                                Triple(
                                    attrs().rowOverlayImage?.drawable,
                                    attrs().rowOverlayImageWidth,
                                    attrs().rowOverlayImageHeight
                                )
                            },
                            onSwipeButtonClick = { iRow ->
                                val map = hashMapOf("iRow" to iRow)
                                sendEvent("onSwipeButtonClick", map)
                                itemTouchHelperCallback?.resetState()
                            },
                            onSwipeButton2Click = { iRow ->
                                val map = hashMapOf("iRow" to iRow)
                                sendEvent("onSwipeButton2Click", map)
                                itemTouchHelperCallback?.resetState()
                            },
                            onItemMove = { fromPosition, toPosition ->
                                handleRowMoved(fromPosition, toPosition)
                                vTableView.adapter?.notifyItemMoved(fromPosition, toPosition)
                            } ,
                            onItemMoveComplete = { fromPosition, toPosition ->
                                handleRowMovedComplete(fromPosition,toPosition)
                            },
                            onItemDismiss = { deleteRow ->
                                removeRowData(deleteRow)
                            },
                            getRowBorderRadius = { iRow ->
                                getGridRowData(iRow)?.let {
                                    // Falls back to 0f when the row has no data.
                                    toDValueFloat(attrs().rowAttr(it.rowType)?.rowBorderRadius)
                                } ?: 0f
                            },
                            onTouchDown = {
                                vSwipeRefreshLayout?.isEnabled = false
                                setBTouchDown(true)
                                startOrStopRealDataTimer(RealDataTimer.Event.REALTIME_END)
                            },
                            onTouchUp = {
                                vSwipeRefreshLayout?.isEnabled = gridAttribute.usingPullToRefresh && !gridAttribute.usingEditGrid
                                setBTouchDown(false)
                                startOrStopRealDataTimer(RealDataTimer.Event.REALTIME_START)
                            },
                            getSwipeThreshold = {
                                (if (attrs().swipeButtonColor != null) 0.2f else 0f) +
                                (if (attrs().swipeButton2Color != null) 0.2f else 0f)
                            },
                            onClearView = { }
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

}
