/*
 * Returns a color Int for swipe rows, or 0 when no color applies, including for edit types other
 * than SWIPE and SWIPE_DRAG.
 */
package com.obvatro.component

import com.obvatro.component.grid.DGridDef

class DGridSwipeColorProvider(val editType: DGridDef.EditType, val grid: DGrid) : Function1<Int, Int> {
    override fun invoke(idx: Int): Int {
        val color = when (editType) {
            DGridDef.EditType.SWIPE, DGridDef.EditType.SWIPE_DRAG -> {
                // A color is returned only when neither swipe button has both a color and a
                // radius. It is the second button's color, or else the first's.
                if ((grid.attrs().swipeButton2Color != null && grid.attrs().swipeButton2Radius != null) ||
                    (grid.attrs().swipeButtonColor != null && grid.attrs().swipeButtonRadius != null)
                ) {
                    null
                } else {
                    grid.attrs().swipeButton2Color ?: grid.attrs().swipeButtonColor
                }
            }
            else -> null
        }?.nColor
        return color ?: 0
    }
}
