/*
 * Connects ItemTouchHelper to an adapter through ItemTouchHelperContract. The helper asks this
 * callback whether a row may move and in which directions. The callback then passes each drag step
 * and each selection change on to the adapter as positions. The dragEnable flag feeds both the
 * long-press check and the movement flags.
 */
package com.obvatro.component.dragtable

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Drag-to-reorder for a DDragtable's list: a vertical drag (after a long press) moves a row,
 * and the adapter hears where the drag began, each move, and the return to idle. No swipe.
 */
class DDragTableItemMoveCallBack(private val adapter: ItemTouchHelperContract) : ItemTouchHelper.Callback() {

    /**
     * Implemented by the adapter; every position passed is a bindingAdapterPosition, so it is
     * relative to that adapter.
     */
    interface ItemTouchHelperContract {
        fun onRowBeginMoved(fromPosition: Int)
        fun onRowMoved(fromPosition: Int, toPosition: Int)
        fun onSelectedChanged(actionState: Int)
    }

    /**
     * The movement flags read this on every query, so a change applies from the next drag.
     */
    private var dragEnable = true

    fun setDragEnable(enable: Boolean) {
        dragEnable = enable
    }

    fun dragEnable(): Boolean = dragEnable

    override fun isLongPressDragEnabled(): Boolean = dragEnable

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        makeMovementFlags(if (dragEnable) ItemTouchHelper.UP or ItemTouchHelper.DOWN else 0, 0)

    /**
     * Returning true tells ItemTouchHelper the row now sits at target's position, so onRowMoved
     * must move the data to match. onRowBeginMoved is sent again on every step with the current
     * position, so the adapter hears it several times per drag.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        adapter.onRowBeginMoved(viewHolder.bindingAdapterPosition)
        adapter.onRowMoved(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    /**
     * actionState is passed on for every change, including the return to ACTION_STATE_IDLE, when
     * viewHolder is null.
     */
    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            adapter.onRowBeginMoved(viewHolder.bindingAdapterPosition)
        }
        adapter.onSelectedChanged(actionState)
    }
}
