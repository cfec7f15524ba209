/*
 * Holds a single record of code, date, time, open/high/low/close prices, volumes, amount, oi
 * fields, basis and limit prices, all as strings defaulting to empty.
 */
package com.obvatro.heromts.chart.data.packet

class DChartRealPacketData {

    var code: String = ""
    var date: String = ""
    var time: String = ""

    var open: String = ""
    var high: String = ""
    var low: String = ""
    var close: String = ""

    var tradingVolume: String = ""
    var dayVolume: String = ""
    var amount: String = ""
    var oi: String = ""
    var oiChg: String = ""

    var basis: String = ""
    var upLimit: String = ""
    var dnLimit: String = ""
    var viUpLimit: String = ""
    var viDnLimit: String = ""

    /**
     * Kept as a String rather than a Boolean, and empty by default.
     */
    var isFirstAdding: String = ""
}
