// Stand-in for the TNK ad SDK core (an ad service, not served): a joined campaign and its points.
package com.tnkfactory.ad.rwd.data

class MultiCampaignJoinListItem(val appId: Long, val point: Long)
