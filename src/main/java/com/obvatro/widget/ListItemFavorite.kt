/*
 * Splits one delimited quote record into nullable fields; a record without exactly seven fields
 * leaves all of them null.
 */
package com.obvatro.widget

class ListItemFavorite {
    var stockCode: String? = null
    var last: String? = null
    var change: String? = null
    var changeRate: String? = null
    var totalVolume: String? = null
    var changeSign: String? = null
    var basePrice : String? = null

    constructor(_arrData: String, s: String?) {
        val arrData = _arrData.split(s!!).toTypedArray()
        if (arrData.size == 7) {
            stockCode = arrData[0]
            last = arrData[1]
            change = arrData[3]
            changeRate = arrData[4]
            totalVolume = arrData[5]
            // Field order is code, last, sign, change, rate, volume and base price.
            changeSign = arrData[2]
            basePrice = arrData[6]
        }
    }
}
