/*
 * Shows a CPS list entry as a full-width row, reusing the base binding and adding a visible rank
 * number taken from the item's position.
 */
package com.tnkfactory.ad.basic

import android.widget.TextView
import com.tnkfactory.ad.R
import com.xwray.groupie.GroupieViewHolder

/**
 * 기본제공 모듈 컨텐츠 클래스
 */
class TnkAdListCpsReward: TnkAdListCpsBasic() {
    override fun getLayout(): Int = R.layout.com_tnk_offerwall_adlist_cps_reward

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        super.bind(viewHolder, position)
        val number = viewHolder.itemView.findViewById<TextView>(R.id.com_tnk_off_list_cps_reward_number) ?: return
        // The rank is 1-based, so an mPosition of 0 shows "1".
        number.text = "${mPosition+1}"
    }

    override fun getSpanSize(position: Int, spanCount: Int): Int = 12
}
