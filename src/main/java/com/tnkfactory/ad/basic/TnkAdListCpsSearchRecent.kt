/*
 * A recently clicked CPS item shown in a half-width cell with a remove button. Tapping the button
 * removes the item's click history by appId and shows the navigator's loading indicator for one
 * second.
 */
package com.tnkfactory.ad.basic

import android.view.View
import com.tnkfactory.ad.R
import com.tnkfactory.ad.rwd.TnkCore
import com.xwray.groupie.GroupieViewHolder

/**
 * 기본제공 모듈 컨텐츠 클래스
 */
open class TnkAdListCpsSearchRecent: TnkAdListCpsNormal() {
    override fun getLayout(): Int = R.layout.com_tnk_offerwall_adlist_cps_recent

    override fun getSpanSize(position: Int, spanCount: Int): Int = 6

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        super.bind(viewHolder, position)
        val view = removeView ?: return
        view.setOnClickListener {
            tnkOffNavi.showLoading(true)
            // The loading indicator is hidden after 1000 ms whatever the removal's outcome.
            viewHolder.root.postDelayed({ tnkOffNavi.showLoading(false) }, 1000L)
            TnkCore.offRepository.removeAdItemClickHistory(adItem.appId)
        }
    }

    /**
     * Looked up on each access, so it is null when the layout lacks the button, and bind then adds
     * no listener.
     */
    val removeView: View?
        get() = root.findViewById(R.id.com_tnk_off_cps_recent_remove)
}
