/*
 * A header container that, after its normal layout pass, lets each GridHeaderLabel child
 * reposition any sort or toggle indicator it has, so the indicators follow the label's new bounds.
 */
package com.obvatro.component.grid

import android.content.Context

import androidx.core.view.children

import com.obvatro.component.DDiv

class DGridHeaderDiv(ctx: Context) : DDiv(ctx) {
    var tagId: String = ""
    var viewId: Int = -1

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        children.forEach {
            if(it is GridHeaderLabel) {
                if(it.vSortInd != null) {
                    it.onLayoutSortInd()
                }

                if(it.vToggleInd != null) {
                    it.onLayoutToggleInd()
                }
            }
        }
    }
}
