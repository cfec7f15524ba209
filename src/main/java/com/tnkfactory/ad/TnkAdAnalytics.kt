/*
 * Sends analytics events from the ad screens to one replaceable listener, and holds shared
 * constant names for events and parameters.
 */
package com.tnkfactory.ad

import java.util.HashMap

object TnkAdAnalytics {

    /**
     * The default listener drops every event, so logEvent does nothing until setEventListener is
     * called.
     */
    var tnkAdEVentListener: TnkAdEVentListener = object : TnkAdEVentListener {
        override fun onEvent(event: String, params: HashMap<String, String>) {}
    }

    object Param {
        const val ITEM_ID = "item_id"
        const val ITEM_NAME = "item_name"
    }

    object Event {
        const val ACTIVITY_FINISH = "activity_finish"
        const val JOIN_AD = "tnk_ev_ad_join"
        const val CLICK_MENU = "tnk_ev_menu"
        const val CLICK_AD = "tnk_ev_ad_click"
        const val SELECT_CATEGORY = "tnk_ev_category"
        const val SELECT_FILTER = "tnk_ev_filter"
        const val SEARCH_CPS = "tnk_ev_search_cps"
        const val CLICK_BANNER = "tnk_ev_banner_click"
        const val AD_DETAIL_CLOSE = "ad_detail_close"
    }



    /**
     * Passes the event straight to the current listener; nothing is queued, so events logged
     * before a listener is set are lost.
     */
    fun logEvent(event: String, params: HashMap<String, String>) {
        tnkAdEVentListener.onEvent(event, params)
    }

    interface TnkAdEVentListener {
        fun onEvent(event: String, params: HashMap<String, String>)
    }

    fun setEventListener(eventListener: TnkAdEVentListener) {
        this.tnkAdEVentListener = eventListener
    }
}
