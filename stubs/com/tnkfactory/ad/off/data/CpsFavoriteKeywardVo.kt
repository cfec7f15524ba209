// Stand-in for the TNK ad SDK core (an ad service, not served): a shopping offer keyword, and an ad.
package com.tnkfactory.ad.off.data

class CpsFavoriteKeywardVo(val id: Int, val keyword: String, val order: Int)

class AdListVo(val appId: Long, val title: String)
