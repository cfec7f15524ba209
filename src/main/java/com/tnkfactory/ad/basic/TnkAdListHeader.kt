/*
 * Offerwall header row that keeps the list model and forwards all view access and setup to an
 * ITnkHeaderImpl instance. onCreateViewHolder must run first, because it stores the model and
 * subscribes to join-list updates. Bind later hands the row view and model to headerImpl's menu
 * setup. Filter changes arrive through onChangeFilter and go to the same helper.
 */
package com.tnkfactory.ad.basic

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tnkfactory.ad.R
import com.tnkfactory.ad.TnkAdListModel
import com.tnkfactory.ad.TnkRwdFilter
import com.tnkfactory.ad.rwd.data.MultiCampaignJoinListItem
import com.tnkfactory.ad.rwd.data.view.CategorySet
import com.tnkfactory.ad.rwd.data.view.Filter
import com.tnkfactory.ad.style.ITnkRwdHeader
import com.tnkfactory.ad.style.TnkViewHolder
import com.xwray.groupie.GroupieViewHolder

/**
 * 기본제공 모듈 컨텐츠 클래스
 */
class TnkAdListHeader : ITnkRwdHeader(), ITnkHeader {

    /**
     * Set only by onCreateViewHolder, but read by bind, so calling bind earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adListModel : TnkAdListModel

    var root: View? = null

    private val headerImpl = ITnkHeaderImpl()

    override fun getLayout(): Int = R.layout.com_tnk_offerwall_header
    /**
     * Each view getter returns the matching view held by headerImpl.
     */
    override fun getTvClose(): View = headerImpl.tvClose
    override fun getTvTitle(): TextView = headerImpl.tvTitle
    override fun getTvEarnPoint(): TextView = headerImpl.tvEarnPoint
    override fun getTvEarnPointUnit(): TextView = headerImpl.tvEarnPointUnit
    override fun getViewRoot(): View = headerImpl.viewRoot
    override fun getIvMy(): View = headerImpl.ivMy
    override fun getRvFilter(): RecyclerView = headerImpl.rvFilter
    override fun getRvCategory(): RecyclerView = headerImpl.rvCategory

    override fun onCreateViewHolder(adListModel: TnkAdListModel) {
        this.adListModel = adListModel;
        // The emitted value is ignored, and each emission re-reads the current multiJoinItems list
        // and pubInfo.pnt_unit. multiJoinItems must hold a value by then, or the !! throws. This
        // header serves as the lifecycle owner for the observation.
        adListModel.showJoinListItem.observe(this) {
            setJoinItem(adListModel.multiJoinItems.value!!, adListModel.pubInfo.pnt_unit)
        }
    }


    override fun onReceiveMessage() {

    }

    override fun onChangeFilter(filter: TnkRwdFilter) {
        updateFilter(filter)
    }

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        initHeaderMenu(viewHolder.itemView, adListModel)
    }

    override fun initCategory(
        categorySet: CategorySet,
        isExtend: Boolean,
        onItemClick: (Int) -> Unit
    ): TnkViewHolder {
        return headerImpl.initCategory(categorySet, isExtend, onItemClick)
    }

    override fun initFilter(
        filter: Filter,
        isExtend: Boolean,
        onItemClick: (Int) -> Unit
    ): TnkViewHolder {
        return headerImpl.initFilter(filter, isExtend, onItemClick)
    }

    override fun setJoinItem(items: ArrayList<MultiCampaignJoinListItem>?, pointUnit: String) {
        headerImpl.setJoinItem(items, pointUnit)
    }

    override fun updateFilter(filterList: TnkRwdFilter) {
        headerImpl.updateFilter(filterList);
    }

    override fun initHeaderMenu(viewRoot: View, adListModel: TnkAdListModel) {
        headerImpl.initHeaderMenu(viewRoot, adListModel)
    }

}
