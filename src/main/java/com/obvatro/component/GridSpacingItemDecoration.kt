/*
 * Supplies per-item offsets for a grid RecyclerView. Header items and the non-edge mode get no
 * offset. With includeEdge, every item after the first row of columns gets a top gap converted
 * from _rowSpacing, which separates the rows vertically.
 */
package com.obvatro.component

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.obvatro.common.Util
import com.obvatro.component.common.type.DWidthHeight

class GridSpacingItemDecoration(
    val context: Context,
    val columnCount: Int,
    val includeEdge: Boolean,
    val headerNum: Int,
    val rowCount: Int,
    val cellHeightD: String,
    var cellWidthD: String,
    val _colSpace: String,
    val _rowSpacing: String,
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Subtracting headerNum makes the first non-header item position 0. Header items come out
        // negative and fall through to the all-zero branch.
        val position = parent.getChildAdapterPosition(view) - headerNum // item position
        if (position >= 0) {
            // The gap is recomputed from the _rowSpacing string on every call.
            val spacingPx = Util.convertDWidthHeightToPx(context, DWidthHeight.createWithString(_rowSpacing, DWidthHeight.UnitType.MATCH), 100)
            // columnCount must not be zero, or this modulo throws.
            val column = position % columnCount // item column
            val includeEdge = includeEdge
            outRect.left = 0
            outRect.right = 0
            if (includeEdge) {
                outRect.bottom = 0
                outRect.top = spacingPx
                // Example with columnCount 3 and headerNum 1: adapter position 2 gives position 1,
                // so top is 0. Adapter position 4 gives position 3, so top is spacingPx.
                if (position < columnCount) {
                    outRect.top = 0
                }
                if (position >= columnCount * (rowCount - 1)) {
                    outRect.bottom = 0
                }

                if (column == 0) {
                    outRect.left = 0
                }
                if (column == columnCount - 1) {
                    outRect.right = 0
                }
            } else {
                outRect.top = 0
                outRect.bottom = 0
            }
        } else {
            outRect.left = 0
            outRect.right = 0
            outRect.top = 0
            outRect.bottom = 0
        }
    }
}
