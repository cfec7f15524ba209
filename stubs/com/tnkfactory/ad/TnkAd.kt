// Stand-in for the TNK ad SDK core (an ad service, not served): the offer list model with an empty
// offer list, the SDK context with its event handler, errors and filters.
package com.tnkfactory.ad

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.tnkfactory.ad.rwd.data.MultiCampaignJoinListItem

class TnkContext(val context: Context, val eventHandler: EventHandler) {
    interface EventHandler {
        fun onCpsMyClick()
        fun onCpsSearchClick()
    }
}

class TnkError(val message: String)

class TnkRwdFilter(val filterId: Int = 0)

class PubInfo(val pnt_unit: String)

class TnkAdListModel(val pubInfo: PubInfo) {
    val multiJoinItems: LiveData<ArrayList<MultiCampaignJoinListItem>> =
        MutableLiveData(ArrayList())
    val showJoinListItem: LiveData<Boolean> = MutableLiveData()
}
