package com.obvatro.heromts.chart.tooltip

/**
 * CustomTooltipView 설정을 위한 클래스
 */
open class DCustomTooltipConfig {

    /** 터치지점과 Top 의 여백 */
    var topMargin: Float = -1f

    /** 툴팁뷰 최소 너비 */
    var minimumWidth: Float = 30f

    /** 둥근 모서리 값 */
    var cornerRadius: Float = 5f

    /** 배경색상 */
    var backgroundColor: String = "#ffffffe6"

    /** 경계선 색 */
    var borderColor: String = "#555555"

    /** 그림자 유무 */
    var isShadowVisible: Boolean = true

    /** 그림자 X 좌표 offset */
    var shadowOffsetX: Float = 2.5f

    /** 그림자 Y 좌표 offset */
    var shadowOffsetY: Float = 2.5f

    /** 그림자 반경 */
    var shadowRadius: Float = 7.5f

    /** 그림자 색 */
    var shadowColor: String = "#00000066"

    /** 터치지점과 삼각형 사이의 거리 */
    var triangleDistanceFromPoint: Float = 10f

    /** 삼각형 너비 */
    var triangleWidth: Float = 10f

    /** 삼각형 높이 */
    var triangleHeight: Float = 7.5f

    /** 좌측 여백 */
    var paddingLeft: Float = 5f

    /** 상단 여백 */
    var paddingTop: Float = 5f

    /** 우측 여백 */
    var paddingRight: Float = 5f

    /** 하단 여백 */
    var paddingBottom: Float = 5f

    /** TextView 의 textSize */
    var fontSize: Float = 10f

    /** 타이틀 오른쪽 margin */
    var titleRightMargin: Float = 5f

    /** 텍스트 하단 여백 */
    var textBottomMargin: Float = 2.5f

    /** 타이틀 텍스트들 */
    var titles: Array<String> = arrayOf()

    /** 타이틀 항목별 텍스트 색 */
    var titleColors: Array<String> = arrayOf()

    /** 값 타입 */
    var valueTypes: Array<Int?> = arrayOf()

    /** 값 인덱스 */
    var valueIndexes: Array<Int?> = arrayOf()

    /** 값 소수점 자릿수 지정 */
    var valueDecimalPoints: Array<Int?> = arrayOf()

    /** 값 텍스트 색 */
    var valueColors: Array<String> = arrayOf()

    /** 값 상승 텍스트 색 */
    var valueUpColors: Array<String> = arrayOf()

    /** 값 하락 텍스트 색 */
    var valueDnColors: Array<String> = arrayOf()

    /** 날짜포멧 */
    var dateFormat: String = "YYYY/MM/dd"

    /** 값 항목별 숫자 앞 prefix 문자열들 */
    var prefixes: Array<String> = arrayOf()

    /** 값 항목별 숫자 뒤 suffix 문자열들 */
    var suffixes: Array<String> = arrayOf()
}
