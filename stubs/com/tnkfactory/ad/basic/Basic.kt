// Stand-in for the TNK ad SDK core (an ad service, not served): the offer list's base items, header
// views, search dialog and the navigator the items call.
package com.tnkfactory.ad.basic

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tnkfactory.ad.R
import com.tnkfactory.ad.TnkAdListModel
import com.tnkfactory.ad.TnkRwdFilter
import com.tnkfactory.ad.off.data.AdListVo
import com.tnkfactory.ad.off.data.CpsFavoriteKeywardVo
import com.tnkfactory.ad.rwd.data.MultiCampaignJoinListItem
import com.tnkfactory.ad.rwd.data.view.CategorySet
import com.tnkfactory.ad.rwd.data.view.Filter
import com.tnkfactory.ad.style.TnkViewHolder
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

interface TnkNavi {
    fun showDialog(context: Context, message: String, onClose: () -> Unit)
    fun showLoading(show: Boolean)
}

class TnkEmbedNewList(val mContext: Context, val host: Host) {
    class Host(val navi: TnkNavi)
}

/** One shopping ad of the offer list: shows its title. */
open class TnkAdListCpsNormal : Item<GroupieViewHolder>() {
    lateinit var adItem: AdListVo
    lateinit var tnkOffNavi: TnkNavi
    lateinit var root: View
    var mPosition = 0
    var direction = 0

    override fun getLayout(): Int = R.layout.com_tnk_offerwall_adlist_cps_normal

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        root = viewHolder.root
        root.findViewById<TextView>(R.id.com_tnk_off_list_cps_title)?.text = adItem.title
    }

    open fun setPosition(position: Int) {
        mPosition = position
    }
}

open class TnkAdListCpsBasic : TnkAdListCpsNormal()

interface ITnkHeader {
    fun initCategory(categorySet: CategorySet, isExtend: Boolean, onItemClick: (Int) -> Unit): TnkViewHolder
    fun initFilter(filter: Filter, isExtend: Boolean, onItemClick: (Int) -> Unit): TnkViewHolder
    fun setJoinItem(items: ArrayList<MultiCampaignJoinListItem>?, pointUnit: String)
    fun updateFilter(filterList: TnkRwdFilter)
    fun initHeaderMenu(viewRoot: View, adListModel: TnkAdListModel)
}

class ITnkHeaderImpl : ITnkHeader {
    lateinit var viewRoot: View
    lateinit var tvClose: View
    lateinit var tvTitle: TextView
    lateinit var tvEarnPoint: TextView
    lateinit var tvEarnPointUnit: TextView
    lateinit var ivMy: View
    lateinit var rvFilter: RecyclerView
    lateinit var rvCategory: RecyclerView
    var filter: TnkRwdFilter? = null

    override fun initHeaderMenu(viewRoot: View, adListModel: TnkAdListModel) {
        this.viewRoot = viewRoot
        tvClose = viewRoot.findViewById(R.id.com_tnk_off_header_close)
        tvTitle = viewRoot.findViewById(R.id.com_tnk_off_header_title)
        tvEarnPoint = viewRoot.findViewById(R.id.com_tnk_off_header_earn_point)
        tvEarnPointUnit = viewRoot.findViewById(R.id.com_tnk_off_header_earn_point_unit)
        ivMy = viewRoot.findViewById(R.id.com_tnk_off_header_my)
        rvFilter = viewRoot.findViewById(R.id.com_tnk_off_header_rv_filter)
        rvCategory = viewRoot.findViewById(R.id.com_tnk_off_header_rv_category)
        setJoinItem(adListModel.multiJoinItems.value, adListModel.pubInfo.pnt_unit)
    }

    override fun initCategory(categorySet: CategorySet, isExtend: Boolean, onItemClick: (Int) -> Unit) =
        TnkViewHolder(rvCategory)

    override fun initFilter(filter: Filter, isExtend: Boolean, onItemClick: (Int) -> Unit) =
        TnkViewHolder(rvFilter)

    override fun setJoinItem(items: ArrayList<MultiCampaignJoinListItem>?, pointUnit: String) {
        tvEarnPoint.text = (items?.sumOf { it.point } ?: 0L).toString()
        tvEarnPointUnit.text = pointUnit
    }

    override fun updateFilter(filterList: TnkRwdFilter) {
        filter = filterList
    }
}

class TnkCpsSearchWithFilterDialog(context: Context) : Dialog(context) {
    init {
        setContentView(R.layout.com_tnk_cps_search_dialog)
    }

    val comTnkOffRvSearchRecommendKeyword: RecyclerView?
        get() = findViewById(R.id.com_tnk_off_rv_search_recommend_keyword)

    inner class FavoriteKeywordHolder(val keywordVo: CpsFavoriteKeywardVo) : Item<GroupieViewHolder>() {
        override fun getLayout(): Int = R.layout.com_tnk_cps_keyword_item

        override fun bind(viewHolder: GroupieViewHolder, position: Int) {
            viewHolder.root.findViewById<TextView>(R.id.com_tnk_off_keyword)?.text = keywordVo.keyword
        }
    }
}
