/*
 * Binds every kind of offer-list item into a real RecyclerView through a GroupieAdapter and checks
 * the bound views. A separate test checks that TnkAdAnalytics forwards logged events to its static
 * listener. Click callbacks from TnkContext and analytics events both append to clicks, which each
 * test checks in order.
 */
package com.tnkfactory.ad.basic

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tnkfactory.ad.PubInfo
import com.tnkfactory.ad.R
import com.tnkfactory.ad.TnkAdAnalytics
import com.tnkfactory.ad.TnkAdListModel
import com.tnkfactory.ad.TnkContext
import com.tnkfactory.ad.off.data.AdListVo
import com.xwray.groupie.GroupieAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TnkAdListItemsTest {
    private val clicks = ArrayList<String>()

    @Test
    fun itemsBindInAList() {
        val context = RuntimeEnvironment.getApplication()
        // Each item gets its data and its position before it is added; the reward item shows
        // position 0 as the one-based number 1.
        val reward = TnkAdListCpsReward().apply { adItem = AdListVo(7, "Shoes"); setPosition(0) }
        val search = TnkAdListCpsSearch().apply { adItem = AdListVo(8, "Bag"); setPosition(1) }
        // The header receives its model through onCreateViewHolder before binding, then shows the
        // PubInfo value as the point unit and 0 as the earned points.
        val header = TnkAdListHeader().apply { onCreateViewHolder(TnkAdListModel(PubInfo("P"))) }
        val edt = TnkAdListCpsSearchEdt(TnkContext(context, object : TnkContext.EventHandler {
            override fun onCpsMyClick() { clicks.add("my") }
            override fun onCpsSearchClick() { clicks.add("search") }
        }))
        val adapter = GroupieAdapter().apply {
            add(header); add(reward); add(search); add(TnkAdListDividerItem()); add(TnkAdListEmptyItem(40)); add(edt)
        }
        // Measuring and laying out at exactly 1080 by 4000 pixels leaves room for all six items,
        // so each one is created and bound and can be reached by child index below.
        val rv = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context); this.adapter = adapter }
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)

        assertEquals(6, rv.childCount)
        assertEquals("P", (header.getTvEarnPointUnit()).text.toString())
        assertEquals("0", header.getTvEarnPoint().text.toString())
        val rewardView = rv.getChildAt(1)
        assertEquals("1", rewardView.findViewById<TextView>(R.id.com_tnk_off_list_cps_reward_number).text.toString())
        assertEquals("Shoes", rewardView.findViewById<TextView>(R.id.com_tnk_off_list_cps_title).text.toString())
        // the second search item sits on the right: padded on the right only
        val searchView = rv.getChildAt(2)
        assertEquals(0, searchView.paddingLeft)
        assertEquals(true, searchView.paddingRight > 0)
        // The height passed to TnkAdListEmptyItem appears unchanged as the dummy view's layout
        // height.
        assertEquals(40, rv.getChildAt(4).findViewById<View>(R.id.com_tnk_off_row_empty_item_dummy).layoutParams.height)
        // Child 5 is the search-entry item, and each click goes through the TnkContext event
        // handler, so the order in clicks follows the order of the clicks.
        rv.getChildAt(5).findViewById<View>(R.id.com_tnk_off_curation_ll_cps_search).performClick()
        rv.getChildAt(5).findViewById<View>(R.id.com_tnk_off_curation_ll_cps_my).performClick()
        assertEquals(listOf("search", "my"), clicks)
    }

    @Test
    fun logEventReachesTheListener() {
        // The listener is set statically on TnkAdAnalytics, so logEvent reaches it without any
        // view. The expected string is the CLICK_AD event value followed by the item id 7.
        TnkAdAnalytics.setEventListener(object : TnkAdAnalytics.TnkAdEVentListener {
            override fun onEvent(event: String, params: HashMap<String, String>) {
                clicks.add(event + params[TnkAdAnalytics.Param.ITEM_ID])
            }
        })
        TnkAdAnalytics.logEvent(TnkAdAnalytics.Event.CLICK_AD, hashMapOf(TnkAdAnalytics.Param.ITEM_ID to "7"))
        assertEquals(listOf("tnk_ev_ad_click7"), clicks)
    }
}
