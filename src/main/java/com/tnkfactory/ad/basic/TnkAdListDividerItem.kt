/*
 * A full-width divider row that inflates a fixed layout, binds no data and always requests 12
 * spans.
 */
package com.tnkfactory.ad.basic

import com.tnkfactory.ad.R
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

/**
 * 기본제공 모듈 컨텐츠 클래스
 */
class TnkAdListDividerItem : Item<GroupieViewHolder>() {

    override fun getLayout(): Int = R.layout.com_tnk_offerwall_list_divider

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
    }
    override fun getSpanSize(position: Int, spanCount: Int): Int = 12
}
