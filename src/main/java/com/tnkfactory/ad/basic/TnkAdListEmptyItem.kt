/*
 * A full-width spacer row whose dummy view gets the constructor's height, in pixels, on each bind.
 */
package com.tnkfactory.ad.basic

import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.tnkfactory.ad.R
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

/**
 * 기본제공 모듈 컨텐츠 클래스
 */
class TnkAdListEmptyItem(var height: Int = 0): Item<GroupieViewHolder>() {

    override fun getLayout(): Int = R.layout.com_tnk_offerwall_empty_item

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        // Replacing the layout params assumes the dummy sits in a ConstraintLayout. The default
        // height of 0 collapses it.
        viewHolder.root.findViewById<View>(R.id.com_tnk_off_row_empty_item_dummy).layoutParams =
            ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
    }
    override fun getSpanSize(position: Int, spanCount: Int): Int = 12
}
