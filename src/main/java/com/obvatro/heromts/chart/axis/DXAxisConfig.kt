package com.obvatro.heromts.chart.axis

class DXAxisConfig {

    var isVisibleFirstDateTime = false          // 첫 x축 날짜 표시 여부

    var outerBorderTopWidth = 0f                // 외곽선 상단 두께
    var outerBorderBottomWidth = 0f             // 외곽선 하단 두께
    var outerBorderLeftWidth = 0f               // 외곽선 좌측 두께
    var outerBorderRightWidth = 0f              // 외곽선 우측 두께

    var textType = 0
    var textMinimumSpace = 3.0f

    /**
     * Both date format types default to -1. The first date starts hidden and the last date starts
     * visible.
     */
    var firstDateSimpleFormatType = -1
    var isVisibleLastDateTime = true
    var lastDateSimpleFormatType = -1

    // 배경색상
    var backgroundColor = "#f5f5f5"

    // 배경 그래디언트
    var gradientColors = arrayOf<String>()

    // 폰트 색상
    var fontColor = "#666666"

    var fontSize = 10.0f

    var dateFormat = ""
    var indexChartYesterdayText = ""
    var indexChartMarketCloseText = ""

    /**
     * Colours in this class are "#RRGGBB" strings, and the four outer border widths start at 0.
     */
    var outerBorderColor = "#dddddd"
}
