/*
 * Lays CPS search results out in pairs. setPosition tags each item as left or right by the parity
 * of its position, and bind then pads that outer side of the item by 12.5dp. setPosition must run
 * before bind for the padding to match the item's place in the pair.
 */
package com.tnkfactory.ad.basic

import com.tnkfactory.ad.R
import com.tnkfactory.ad.off.TnkDirection
import com.tnkfactory.ad.style.DpUtil
import com.xwray.groupie.GroupieViewHolder

/**
 * 기본제공 모듈 컨텐츠 클래스
 */
open class TnkAdListCpsSearch: TnkAdListCpsBasic() {
    override fun getLayout(): Int = R.layout.com_tnk_offerwall_adlist_cps_search

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        super.bind(viewHolder, position)
        val itemView = viewHolder.itemView
        if ((direction and TnkDirection.LEFT) == TnkDirection.LEFT) {
            itemView.setPadding(DpUtil.dpToPx(12.5F), itemView.paddingTop, DpUtil.dpToPx(0F), itemView.paddingBottom)
        } else {
            itemView.setPadding(DpUtil.dpToPx(0F), itemView.paddingTop, DpUtil.dpToPx(12.5F), itemView.paddingBottom)
        }
    }

    override fun getSpanSize(position: Int, spanCount: Int): Int = 6

    /**
     * Even positions get LEFT and lose RIGHT, and odd positions get the reverse. For example,
     * position 3 ends with only RIGHT set.
     */
    override fun setPosition(position: Int) {
        super.setPosition(position)
        if (position % 2 == 0) {
            direction = direction or TnkDirection.LEFT
            direction = direction and TnkDirection.RIGHT.inv()
        } else {
            direction = direction and TnkDirection.LEFT.inv()
            direction = direction or TnkDirection.RIGHT
        }
    }
}
