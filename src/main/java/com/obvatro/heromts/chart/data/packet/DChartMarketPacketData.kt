package com.obvatro.heromts.chart.data.packet

import java.util.ArrayList

/**
 * Market indicator values as strings; nothing here checks that the arrays are the same length.
 */
class DChartMarketPacketData {

    /** 종목코드 */
    var code: String = ""

    /** 시장지표코드 */
    var dataKey: String = ""

    /** 역순 처리 여부 */
    var isReversed: Boolean = true

    /** 일자 배열 */
    var dateArray: ArrayList<String> = arrayListOf()

    /** 시간 배열 */
    var timeArray: ArrayList<String> = arrayListOf()

    /** 값 배열 */
    var valueArray: ArrayList<String> = arrayListOf()

    /** 해당 날짜 제목 배열 */
    var titleArray: ArrayList<String> = arrayListOf()

    /** 상세사유 배열 */
    var descriptionArray: ArrayList<String> = arrayListOf()
}
