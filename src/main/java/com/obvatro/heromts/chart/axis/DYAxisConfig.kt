package com.obvatro.heromts.chart.axis

/**
 * Settings of one y axis. Sizes are in dp (DYAxis multiplies them by the density), colours are
 * "#RRGGBB" strings. Read from and written to the chart's settings through DChartUtil.setJSONObject.
 */
class DYAxisConfig {

    var isVisible = true

    // 배경색상
    var backgroundColor = "#ffffff"

    // 폰트
    var fontColor = "#666666"
    var fontSize = 10.0f
    var fontMarginLeft = 3.0f
    var fontMarginRight = 3.0f
    var textAlignment = 2                       // DChartUtil.ChartTextAlignment: 0 left, 1 center, 2 right

    // 조건부 글자색: "조건|색상" (예: ">=0|#ff0000")
    var conditionalTextColor: Array<String> = arrayOf()

    // 그리드 값 라벨별 표시 여부, 앞/뒤 문자
    var textVisibles: Array<Boolean> = arrayOf()
    var textPrefixes: Array<String> = arrayOf()
    var textSuffixes: Array<String> = arrayOf()
    var isVisibleSuffix = false

    // 기준 그래프 index
    var targetGraphIndex = 0

    // 현재가 박스
    var isVisibleCurrentPriceBox = true
    var boxFontColor = "#ffffff"
    var smallBoxHeight = 16.0f
    var bigBoxHeight = 30.0f
    var boxTriangleWidth = 5.0f
    var boxCornerRadius = 2.0f
    var boxMarginLeft = 2.0f
    var boxMarginRight = 2.0f
    var boxWidthToFit = false

    // 마지막 일시, 고가/저가 표시
    var isVisibleLastDateTime = false
    var isVisibleHCLC = false

    // 화면 데이터 개수 박스
    var isVisibleDrawDataCount = false
    var drawDataCountBoxBackgroundColor = "#ffffff"
    var drawDataCountBoxBorderColor = "#cccccc"
    var drawDataCountBoxFontColor = "#666666"
}
