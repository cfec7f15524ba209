/*
 * Lets grid rows be dragged up and down to reorder them, with swiping off and long-press drag off,
 * so dragging has to be started from outside through the ItemTouchHelper. onSelectedChanged
 * records the starting row and arms bFirstDraw. onChildDraw then highlights the row with a colour
 * from itemEditCallback and raises its elevation. Each onMove applies one step through moveRowAt,
 * and clearView reports the whole move once through moveComplete.
 */
package com.obvatro.component.grid

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.obvatro.common.utils.performHapticFeedbackSafely
import com.obvatro.component.DGrid
import kotlin.math.abs

class GridTableViewItemEditTouchHelperCallback(private val itemEditCallback: GridTableViewItemEditCallback)
    : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {

    //onChildDraw 호출시 edit 모드 시작.
    private var bFirstDraw = false          //edit 모드 시작으로 세팅하기 위한 flag
    private var bLastDraw = false           //edit 모드 완료 세팅하기 위한 flag
    private var prevBackground: Drawable? = null
    private var isMoved = false
    /**
     * Adapter position where the current drag began; -1 when the selected holder is null.
     */
    private var nRowFrom = -1
    /**
     * Latest target from onMove, so moveComplete gets the start and final positions rather than
     * each single step.
     */
    private var nRowTo = -1

    override fun isLongPressDragEnabled(): Boolean {
        return false
    }

    override fun isItemViewSwipeEnabled(): Boolean {
        return false
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)

        // From here, further onChildDraw calls restore the saved background and drop elevation;
        // moveComplete runs only if at least one onMove step happened.
        bLastDraw = true
        if (isMoved) {
            itemEditCallback.moveComplete(recyclerView as DGrid.GridTableView, nRowFrom, nRowTo)
            isMoved = false
        }
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        return super.getMovementFlags(recyclerView, viewHolder)
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)

        // Runs once per drag: the old background is saved before being replaced, and the colour is
        // set only when getBgColor returns a value.
        if (bFirstDraw) {
            prevBackground = viewHolder.itemView.background
            itemEditCallback.getBgColor(viewHolder.absoluteAdapterPosition)?.toInt()?.let { nBgColor ->
                viewHolder.itemView.setBackgroundColor(nBgColor)
            }
            viewHolder.itemView.elevation = 5.0f
            bFirstDraw = false
        }
        if (bLastDraw) {
            viewHolder.itemView.background = prevBackground
            viewHolder.itemView.elevation = 0.0f
        }
    }

    override fun onSelectedChanged(holder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(holder, actionState)

        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            nRowFrom = holder?.adapterPosition ?: -1
            bFirstDraw = true
            bLastDraw = false
        }
    }

    override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        (recyclerView.adapter as? DGrid.TableAdapter)?.let { adapter ->
            val nFrom = source.adapterPosition
            val nTo = target.adapterPosition

            isMoved = true
            source.itemView.performHapticFeedbackSafely()

            nRowTo = nTo
            itemEditCallback.moveRowAt(recyclerView as DGrid.GridTableView, nFrom, nTo)
            // moveRowAt updates the grid before the adapter is told; an adapter that is not a
            // TableAdapter makes onMove return false, so the step is not applied.
            adapter.notifyItemMoved(nFrom, nTo)
            return true
        }
        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

    }

    override fun interpolateOutOfBoundsScroll(recyclerView: RecyclerView, viewSize: Int, viewSizeOutOfBounds: Int,
                                              totalSize: Int, msSinceStartScroll: Long): Int {
        val nRet = super.interpolateOutOfBoundsScroll(recyclerView, viewSize, viewSizeOutOfBounds, totalSize, msSinceStartScroll)
        // Scales the default auto-scroll step tenfold and adds 5 away from zero, then clamps to
        // ±50: nRet 3 gives 35, 6 gives 65 then 50, and -2 gives -25.
        val nRetVal = nRet * 10 + (abs(nRet) * 5 / nRet)

        if (nRetVal > 50) return 50
        if (nRetVal < -50) return -50
        return nRetVal
    }

}
