package com.obvatro.heromts.chart.data.packet

import java.util.ArrayList

/**
 * Bulk chart data as string arrays, none checked against each other. firstData and lastData both
 * default to true, so a new instance reads as both first and last packet.
 */
class DChartPacketData {

    /** 전체 데이터 개수*/
    var dataCount: Int = 0

    /** Tick 개수 */
    var tickCount: Int = 0

    /** 종목코드 */
    var code: String = ""

    /** 첫 데이터 여부 */
    var firstData: Boolean = true

    /** 마지막 패킷 여부 */
    var lastData: Boolean = true

    /** 변경된 종목코드 여부 설정 */
    var changeSymbol: Boolean = false

    /** 역순 처리 여부 */
    var isReversed: Boolean = true

    /** 일자 배열 */
    var dateArray: ArrayList<String>  = arrayListOf()

    /** 시간 배열 */
    var timeArray: ArrayList<String> = arrayListOf()

    /** 시가 배열 */
    var openArray: ArrayList<String> = arrayListOf()

    /** 고가 배열 */
    var highArray: ArrayList<String> = arrayListOf()

    /** 저가 배열 */
    var lowArray: ArrayList<String> = arrayListOf()

    /** 종가/현재가 배열 */
    var closeArray: ArrayList<String> = arrayListOf()

    /** 거래대금 배열 */
    var tradingValueArray: ArrayList<String> = arrayListOf()

    /** 거래량 배열 */
    var tradingVolumeArray: ArrayList<String> = arrayListOf()

    /** 텍스트 배열 */
    var textArray: ArrayList<String> = arrayListOf()

    /** 보정주가명 배열 */
    var correctedPriceNameArray: ArrayList<String> = arrayListOf()

    /** 보정비율 배열 */
    var correctedPriceRatioArray: ArrayList<String> = arrayListOf()

    /**
     * Every field starts at its declared default; callers fill the arrays after construction.
     */
    constructor()


}
