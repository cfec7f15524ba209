/*
 * Returns true while nPosX plus the header's width minus its fixed width is still below
 * nScrollWidth.
 */
package com.obvatro.component

import com.obvatro.component.grid.DGridHeader

class DGridScrollXOverflow(val nPosX : Int, val header : DGridHeader) : Function0<Boolean> {
    override fun invoke(): Boolean {
        return nPosX + (header.getWidth() - header.nFixedWidth) < header.nScrollWidth
    }
}
