package com.obvatro.heromts.chart.axis

class DGridLineConfig {
    /**
     * The default of 3 gives three interior lines that split the width into four parts.
     */
    var xGridLineCount: Int = 3 //차트 화면 상에서 X축 그리드 라인을 몇 개 그릴 것인지 결정한다.
    var xGridLineColor: String = "#dddddd" //X축 그리드 라인 색상이다.
    /**
     * Styles are passed to getDashPattern. A null pattern draws a solid line.
     */
    var xGridLineStyle: Int = 5 //X축 그리드 라인 모양이다.
    /**
     * Widths are passed through applyDensity before drawing.
     */
    var xGridLineWidth: Float = 0.25f //X축 그리드 라인 두께이다.
    var yGridLineColor: String = "#dddddd" //Y축 그리드 라인 색상이다.
    var yGridLineStyle: Int = 5 //Y축 그리드 라인 모양이다.
    var yGridLineWidth: Float = 0.25f //Y축 그리드 라인 두께이다.
    var yearDividerColor: String = "#d94747" //년경계선 색상이다.
    var yearDividerStyle: Int = 0 //년경계선 모양이다.
    var yearDividerWidth: Float = 0.25f //년경계선 두께이다.
    var monthDividerColor: String = "#d94747" //월경계선 색상이다.
    var monthDividerStyle: Int = 0 //월경계선 모양이다.
    var monthDividerWidth: Float = 0.25f //월경계선 두께이다.
    var dayDividerColor: String = "#d94747" //일경계선 색상이다.
    var dayDividerStyle: Int = 0 //일경계선 모양이다.
    var dayDividerWidth: Float = 0.25f //일경계선 두께이다.
}
