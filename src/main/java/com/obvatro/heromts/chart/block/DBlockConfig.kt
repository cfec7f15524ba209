package com.obvatro.heromts.chart.block

class DBlockConfig {

    var titleFoldState = 0

    var yGridLineCalcType = 0       // y 축 그리드라인 계산 방식
    var ratio = 20.0f                   // 여백계산 기준 비율

    var yGridLineCount = 5          // y 축의 그리드라인 개수

    /**
     * The *Org values are vals, so every instance shares the same fixed paddings and margins.
     */
    val paddingTopOrg = 2.5f            // 블록별 상하 패딩
    val paddingBottomOrg = 2.5f

    val searchPaddingOrg = 15.0f        // ** 서치 감지 마진 설정

    /**
     * This can be read from outside but only assigned inside this class, the same as the four
     * inner border widths.
     */
    var chartBlockPaddingTop = 0.0f
        private set

    val chartBlockPaddingBottom = 5.0f

    val maxCountOverlayGraphTitle = 4   // 타이틀에 표현하는 오버레이 수를 제한
    var titleColor = ""

    val titleMarginLeftOrg = 5.0f
    val titleMarginTopOrg = 5.0f
    val titleLineSpaceOrg = 3.0f

    val innerBorderColor = "#dddddd"

    var innerBorderTopWidth = 0f
        private set
    var innerBorderBottomWidth = 0f
        private set
    var innerBorderLeftWidth = 0f
        private set
    var innerBorderRightWidth = 0f
        private set
}
