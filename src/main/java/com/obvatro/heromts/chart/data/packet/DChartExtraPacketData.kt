/*
 * Carries one extra chart data packet for a single code and data type as parallel string lists:
 * dateArray, timeArray and the numbered value and text lists, all empty until filled.
 */
package com.obvatro.heromts.chart.data.packet

import java.util.ArrayList

class DChartExtraPacketData {

    /** 종목코드  */
    var code: String = ""

    /** 데이터타입 */
    var dataType: String = ""

    /** 역순 처리 여부 */
    var isReversed: Boolean = true

    /** 일자 배열 */
    var dateArray: ArrayList<String> = arrayListOf()

    /** 시간 배열 */
    var timeArray: ArrayList<String> = arrayListOf()

    /**
     * Ten numbered value columns, kept as raw strings. Nothing in this class parses them or checks
     * that the list lengths match.
     */
    var valueArray1: ArrayList<String> = arrayListOf()
    var valueArray2: ArrayList<String> = arrayListOf()
    var valueArray3: ArrayList<String> = arrayListOf()
    var valueArray4: ArrayList<String> = arrayListOf()
    var valueArray5: ArrayList<String> = arrayListOf()
    var valueArray6: ArrayList<String> = arrayListOf()
    var valueArray7: ArrayList<String> = arrayListOf()
    var valueArray8: ArrayList<String> = arrayListOf()
    var valueArray9: ArrayList<String> = arrayListOf()
    var valueArray10: ArrayList<String> = arrayListOf()
    /**
     * Five numbered text columns, held as strings alongside the ten value columns.
     */
    var textArray1: ArrayList<String> = arrayListOf()
    var textArray2: ArrayList<String> = arrayListOf()
    var textArray3: ArrayList<String> = arrayListOf()
    var textArray4: ArrayList<String> = arrayListOf()
    var textArray5: ArrayList<String> = arrayListOf()
}
