package com.obvatro.heromts.chart.data.packet

import java.util.ArrayList

/**
 * Finance values per settlement period as strings; array lengths are not checked against each
 * other.
 */
class DChartFinancePacketData {

    /** 종목코드  */
    var code: String = ""

    /** 재무항목 */
    var financeIndex: String = ""

    /** 역순 처리 여부 */
    var isReversed: Boolean = true

    /** 결산년월 배열 */
    var dateArray: ArrayList<String> = arrayListOf()

    /** 재무항목값 배열 */
    var valueArray: ArrayList<String> = arrayListOf()

    /** 누적분기 배열 */
    var quarterArray: ArrayList<String> = arrayListOf()

    /** 감사의견코드 배열 */
    var auditCodeArray: ArrayList<String> = arrayListOf()

    /** 감사의견텍스트 배열 */
    var auditTextArray: ArrayList<String> = arrayListOf()
}
