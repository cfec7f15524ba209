package com.obvatro.heromts.chart

/**
 * Index i of autoTrendLineToolVisibles, Values, Colors and Widths describes one trend line. Keep
 * the four arrays the same length.
 */
class DMTSChartSubConfig {

    // 저장해둘 그리기 데이터 개수
    var savedDrawDataCount = -1

    // 순환시킬 그리기 데이터 개수
    var rotateDrawDataCount = -1

    // 전송한 그리기 데이터 개수
    var sentDrawDataCount = -1

    // 기준선을 그릴것인지
    var showChartBaseline = true

    // 기준선 라벨을 그릴것인지
    var showChartBaselineText = true

    // 기준선 라벨 종류
    var chartBaselineTextType = 0

    var chartBaselineTextVerticalAlignment = 0

    var chartBaselineTextHorizontalAlignment = 0

    // 자동 추세선을 그릴것인지
    var showAutoTrendLineTool = false

    // 자동 추세선 설정
    var autoTrendLineToolVisibles: Array<Boolean> = arrayOf(false, true, false)
    var autoTrendLineToolValues: Array<Int> = arrayOf(5, 10, 30)
    var autoTrendLineToolColors: Array<String> = arrayOf("#ff0000", "#0000ff", "#000000")
    var autoTrendLineToolWidths: Array<Float> = arrayOf(1.0f, 1.0f, 1.0f)

    // 기간선택 그릴것인지
    var showSelectRangeTool: Boolean = false
    var selectRangeAutoScroll: Boolean = true
    var selectRangeIndex: Int = -1
    var selectRangeLength: Int = 5
    var selectRangeFillColor: String = "#ff000050"
    var selectRangeLineColor: String = "#00000050"
    var selectRangeLineWidth: Float = 1.0f
    var selectRangeLineStyle: Int = 0
}
