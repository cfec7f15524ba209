package com.obvatro.heromts.chart.graph

open class DGraphConfig {
    /**
     * Off by default. The animation fields further down still carry non-zero defaults (timing 3,
     * duration 1000, end point size 15f), so switching this on alone gives a fully configured
     * animation.
     */
    var animation: Boolean = false

    /**
     * Kept apart from animationTiming, which holds the progression mode (0 to 5, listed at that
     * field); both default independently.
     */
    var animationType: Int = 0

    /**
     * Defaults to 0, so a config that only enables animation does not ask for any repeat.
     */
    var animationRepeatCount: Int = 0

    // 이동평균선 시세 기준
    var maDataTypes: Array<Int> = emptyArray()

    // 이동평균선 계산 기준
    var maCalcTypes: Array<Int> = emptyArray()

    // 캔들(or Bar)이 비어 있는 형태일때, 값의 갯수와 값을 설정이 가능합니다.등락구분에 따른 값을 줄 수 있습니다.
    var filledCandleValues: Array<Boolean> = Array<Boolean>(2) { true }

    // candle_body의 모서리 형태
    var candleCornerRadius: String = ""

    // 그래프 라인 굵기
    var lineWidths: Array<Float> = emptyArray()

    // 그래프 라인 스타일
    var lineStyles: Array<Int> = emptyArray()

    // 그래프 라인 Over Bought 기준선 출력여부
    var overboughtVisibles: Array<Boolean> = emptyArray()

    // 그래프 라인 Over Bought 기준선 기준값
    var overboughtValues: Array<Double> = emptyArray()

    // 그래프 라인 Over Sold 기준선 출력여부
    var oversoldVisibles: Array<Boolean> = emptyArray()

    // 그래프 라인 Over Sold 기준선 기준값
    var oversoldValues: Array<Double> = emptyArray()

    // 일목구름 시/일/기준 그래프 전환 여부
    var ichimokuCloudType: Int = 0

    // 스펙트럼, 캔들스틱총량 그래프에서 쓰이는 Line Point 크기
    var pointSize: Float = 5f

    // X축 offset 비율
    var offsetXFactor: Float = 0f

    // 스펙트럼,X/H 그래프에서 쓰이는 이동평균선 계산 알고리즘 종류
    var lineCompMethods: Array<Int> = emptyArray()

    //스펙트럼 0선 출력 여부
    var zeroVisibles: Array<Boolean> = emptyArray()

    // bar_up의 모서리 형태
    var barUpCornerRadius: String = ""

    // bar_down의 모서리 형태
    var barDnCornerRadius: String = ""

    // 3D_Bar의 angle
    var cylinderAngle: Float = 45f

    // 기준선 출력 여부
    var baselineVisibles: Array<Boolean> = emptyArray()

    // 기준선 지정 타입
    var baselineTypes: Array<Int> = emptyArray()

    // 기준선 타이틀
    var baselineTitles: Array<String> = emptyArray()

    // 기준선 고정값
    var baselineValues: Array<Double> = emptyArray()

    // 기준선 색
    var baselineColors: Array<String> = emptyArray()

    // 기준선 스타일
    var baselineStyles: Array<Int> = emptyArray()

    // 기준선 넓이
    var baselineWidths: Array<Float> = emptyArray()

    // 일목구름 후행스팬 출력여부
    var ichimokuCloudVisible: Boolean = true

    // 일목구름 선행스팬 출력여부
    var ichimokuLeadingSpanVisible: Boolean = true

    // 일목구름 상세 출력여부
    var ichimokuDetailVisible: Boolean = false

    // 지수옵션 - 기초지수 종류
    var extIndex: String = "0"

    // 지수옵션 - 지수 종류
    var financeIndex: String = "0"

    /**
     * 지수옵션 - 정보구분
     * 2 일차트(일별),3 차트(기간계),4 시간대별
     */
    var dataScale: String = ""

    /**
     * 지수옵션 - 수치구분
     * 0 (절대수치),1 전일대비,2 등락률
     */
    var unitScale: String = ""

    /**
     * 지수옵션 - %원단위
     * 1억원, 10억주,1천만주,1%,1원
     */
    var suffix: String = ""

    // 재무제표 - 재무항목코드
    var financeCode: String = ""

    // 재무제표 - 일별/분기별/연간/동향 구분값
    var financeType: String = ""

    // 재무제표-컨센데이터 색상
    var consensusColors: Array<String> = emptyArray()

    // 재무 곡선화 계수
    var curveMulti: Double = 1.0

    // annotation 클리핑 처리 여부
    var annotationClipToShape: Boolean = false

    // 인덱스 영역 차트의 날짜 format (ex: yyyy/MM/dd)
    var indexAreaChartDateFormat: String = "MM/dd"

    // 인덱스 영역 차트의 시분 format (ex: HH:mm:ss)
    var indexAreaChartTimeFormat: String = "HH:mm"

    // 데이터 포인트 음영/기준선 출력 여부(현재구간, 이전구간 순서)
    var isVisiblePoint: Boolean = false

    // 데이터 포인트 적용 데이터 갯수(현재구간, 이전구간 순서)
    var todayDataCount: Int = -1
    /**
     * Pairs with todayDataCount, in the order current section, previous section, as the shared
     * comment above states. Both start at -1 so a set count of 0 stays distinguishable from one
     * never assigned.
     */
    var yesterdayDataCount: Int = -1

    // 당일구간X축 날짜표시 포맷팅 (ex: mm:ss, HH, dd/MM , ...)
    var intradayXAxisTimeFormat: String = "H"

    // 당일구간X축 제외할 시간대 (ex: 15)
    var intradayXAxisExcludedHours: Array<Int> = emptyArray()

    // 차트축X축의 시간을 출력하지 않을 주기 (ex: 120분)
    var intradayBreakTimePeriodValue: Int = -1

    // 그래프1, 2, 3에 대한 Line Point 내부 및 외곽선 크기 (그래프1, 2, 3으로 전달)
    var innerPointSize: Float = 5f
    /**
     * Default is twice innerPointSize (10f against 5f). Changing one without the other alters the
     * ratio between a point's inner part and its outline for graphs 1, 2 and 3.
     */
    var outerPointSize: Float = 10f

    // 그래프1형 지표가 포함된 차트 영역 높이 비율
    var graphAreaRatios: Array<Double> = emptyArray()

    // 연결선 출력 여부
    var isConnectedClosestPoints: Boolean = false

    // 과거년시세 X축 날짜 포맷 NBH : yyyy 1Y : yyyy 3Y , 5Y : yyyy/MM 10Y : yy 1M , 3M , 6M : MM/dd D, W : MM/dd M : yyyy/MM
    var historicalPriceDateFormat = "dd/MM"

    // Annotation 출력 여부
    var annotation: Boolean = false

    /**
     * Annotation setting
     * 10 country (all countries)
     * 11 country (US)
     * 12 country (CN)
     * 13 country (HK)
     * 14 country (JP)
     */
    var annotationType: Int = 0

    // Annotation 폰트 색상
    var annotationFontColor: String = ""

    // Annotation 폰트 사이즈
    var annotationFontSize: Float = 0f

    // Annotation 앞에 표시되는 문자
    var annotationPrefix: String = ""

    // Annotation 뒤에 표시되는 문자
    var annotationSuffix: String = ""

    // Annotation 회전각도
    var annotationRotateDegrees: Float = 0f

    // Annotation 위치조정 비율
    var annotationOffsetX: Float = 0f
    /**
     * Pairs with annotationOffsetX as a ratio rather than a pixel value. Both default to 0f, which
     * leaves annotations at their computed position.
     */
    var annotationOffsetY: Float = 0f

    // Annotation 0값 표시 여부
    var annotationShowZero: Boolean = true

    // Annotation 수평 정렬 방식(왼쪽, 중앙, 오른쪽)
    var annotationRotateHorizontalAlignment: Int = 0

    // 로그 스케일 여부
    var isLog: Boolean = false

    // 역시계 방향으로 회전 여부
    var isReverse: Boolean = false

    // 세로축 단위 계산 타입
    var vertUnitCalcType: Int = 0

    // 지수 그래프 상한값
    var userMax: Double = 0.0

    // 지수 그래프 하한값
    var userMin: Double = 0.0

    // 차트 0선 기준값 설정 여부(0선기준)
    var useBasePriceMinMax: Boolean = false

    // 스펙트럼 일간 그래프 여부
    var isDailyGraph: Boolean = false

    // 차트에 음영 처리 위한 기준값(ALL,0,100)
    var basePriceType: Int = 0

    // 실차트 영역 정렬
    var chartTextAlignment: Int = 1

    // Vertical Category Text 출력 여부
    var isTextVisible: Boolean = false

    // Custom Option Net Color 사용 여부
    var isCustomNetColor: Boolean = false

    // 퍼센트 표시 타입
    var showPercentage: Int = 0

    // 3D_Bar(실린더) 출력 여부
    var showCylinder: Boolean = false

    // 거래량 그래프에서 종목코드 구분자
    var dataCodeSeparator: String = "|"

    /**
     * 가격대별 거래량(Volume by Price) 그래프에서 상승/하락 색상표시 방식
     * @description
     * - 상승/하락 색상 표시 방식
     *   - 0: 거래종합(default):종가 및 거래대금/거래량을 기준으로 색상 표시
     *     - 상승(5):종가색상, 하락(6):2차저항색상
     *   - 1: 거래시세(Price)
     *     - 상승(5):1차지지색상, 하락(6):2차저항색상
     *   - 2: 거래권리(Right)
     *     - 상승(5):1차지지색상, 하락(6):MA3코드 색상
     *   - 3: 투자자별매매(Trader)
     *     - 상승(5):1차지지색상, 하락(6):MA3코드 색상
     * @example
     * val dGraphConfig = DGraphConfig()
     * dGraphConfig.volumeByPriceColorType = 0
     */
    var volumeByPriceColorType: Int = 0

    // Y축 현재가 박스 출력 여부
    var showYAxisCurrentPriceBox: Boolean = false

    // 호가차트의 상호 기준 사용
    var useUnchangedColor: Boolean = false

    // 그래프에서 차트지표바로가기 검색창 노출여부
    var isSearchVisible: Int = -1

    // Animation Timing - 0:BAR_GRAPH_EXTERNAL_PROGRESSION, 1:MULTI_GRAPH_EXTERNAL_PROGRESSION, 2:BAR_GRAPH_INTERNAL_PROGRESSION, 3:MULTI_GRAPH_INTERNAL_PROGRESSION, 4:ALL_EXTERNTAL_PROGRESSION, 5:ALL_INTERNTAL_PROGRESSION
    var animationTiming = 3

    // Animation 지속시간
    var animationDuration = 1000

    // 종료 시점 PointSize
    var animationPointSize = 15f

    // 종료 시점 FillEnabled
    var animationPointFillEnabled = true

    // 종료 시점 maxAlpha
    var animationPointMaxAlpha = 1.0

    // 종료 시점 PointBorder Width
    var animationPointBorderWidth = 0.5f

    /**
     * 해당 설정이 어느 그래프에 해당하는지 결정하는 그래프 타입
     */
    var graphType = DGraph.GraphType.INDICATOR

    /**
     * 그래프의 이름을 나타냄
     * @example
     * val dGraphConfig = DGraphConfig()
     * dGraphConfig.graphName = "주가\n수익률\n기업가치\n거래량"
     */
    var graphName = ""

    /**
     * 중복된 설정을 나타내는 값
     * 0이면 원본, 0보다 크면 중복, 1이면 최초 중복, -1은 중복 아님
     * @example
     * val dGraphConfig = DGraphConfig()
     * dGraphConfig.duplicatedIndex = -1
     */
    var duplicatedIndex = -1

    /**
     * Data Code를 나타냄
     * (001|040);030;032;094
     * 000660
     * 0008000|E0000
     * PRICE_VOLUME|VOLUME_BAINVESTOR
     */
    var dataCode = ""

    // 데이터 타입
    var dataType = ""

    /**
     * Graph 화면표시 여부
     * @example
     * val dGraphConfig = DGraphConfig()
     * dGraphConfig.isVisible = false
     */
    var isVisible = true

    /**
     * 자리값 숫자(소수점포함) 표시 제한
     * @example
     * val dGraphConfig = DGraphConfig()
     * dGraphConfig.decimalPoint = 2
     */
    var decimalPoint = -1

    /**
     * 양수 접두사
     * @example
     * val dGraphConfig = DGraphConfig()
     * dGraphConfig.positivePrefix = "+"
     */
    var positivePrefix = ""

    /**
     * 음수 접두사
     * @example
     * val dGraphConfig = DGraphConfig()
     * dGraphConfig.negativePrefix = "-"
     */
    var negativePrefix = ""

    /**
     * 차트 이름표시 설정
     * @example
     * val dGraphConfig = DGraphConfig()
     * dGraphConfig.showGraphTitle = false
     */
    var showGraphTitle = true

    /**
     * Tooltip 데이터 표시 설정
     * @example
     * val dGraphConfig = DGraphConfig()
     * dGraphConfig.showTooltipData = false
     */
    var showTooltipData = true

    /**
     * Y축(좌측축) 및 가격표시 가로선 글자색
     * @example
     * val dGraphConfig = DGraphConfig()
     * dGraphConfig.boxFontColorsOnYAxis = arrayOf("#FFFFFF", "#FFFFFF", "#FFFFFF")
     */
    var boxFontColorsOnYAxis: Array<String> = emptyArray()

    /**
     * 치환되는 외부 변수값 (콤마 , 로 구분)
     * @example
     * val dGraphConfig = DGraphConfig()
     * dGraphConfig.variableValues = arrayOf("100801", "005930")
     */
    var variableValues: Array<String> = emptyArray()

    /**
     * Color Setup : 그래프 표시 타입
     * drawSubType 정의
     * @param EMPTY Color Setup : 표시 안함
     * @param CANDLE Color Setup : 그래프 표시 타입 캔들
     * @param LINE Color Setup : 그래프 표시 타입 라인
     * @param AREA Color Setup : 그래프 표시 타입 에어리어
     * @param HISTOGRAM Color Setup : 그래프 표시 타입 히스토그램
     * @param BAR Color Setup : 그래프 표시 타입 바 그래프
     * @param DOT DRAW 타입 DOT (circle)
     * @param ARROW DRAW 타입 돋보기
     * @param TEXT DRAW 타입 텍스트
     * @param TIME_LINE DRAW 타입 연속가독 표시
     * @param OTHER_LINE DRAW 타입 가독 구분선
     * @param BAND DRAW 타입 밴드
     * @param ICON DRAW 타입 아이콘
     */
    var drawTypes: Array<Int> = emptyArray()

    /**
     * Color Setup : Draw Visible
     * @param true Color Setup : draw true
     * @param false Color Setup : draw false
     */
    var drawVisibles: Array<Boolean> = emptyArray()

    /**
     * Color Setup : 그래프 색상
     * 그래프 색상(그래프 타입에 따른 공용색상)
     * Line 차트에서만 사용 : 상승/하락 구분이 없을 경우
     * Area 차트에선 사용하지 않음
     * @example
     * val dGraphConfig = DGraphConfig()
     * dGraphConfig.drawColors = arrayOf("#FF0000", "#00FF00", "#0000FF", "#FFFFFF", "#000000", "#CCCCCC", "#888888")
     */
    var drawColors: Array<String> = emptyArray()

    //drawUpColor, drawDnColor는 LINE 그래프에만 사용

    /**
     * Color Setup : 상승 시 그래프 색상
     * Area 차트에선 사용하지 않음
     * Line 차트에서만 사용
     * @example
     * val dGraphConfig = DGraphConfig()
     * dGraphConfig.drawUpColors = arrayOf("#FF0000", "#00FF00", "#0000FF", "#FFFFFF", "#000000", "#CCCCCC", "#888888")
     */
    var drawUpColors: Array<String> = emptyArray()

    /**
     * Color Setup : 하락 시 그래프 색상
     * Area 차트에선 사용하지 않음
     * Line 차트에서만 사용
     * @example
     * val dGraphConfig = DGraphConfig()
     * dGraphConfig.drawDnColors = arrayOf("#FF0000", "#00FF00", "#0000FF", "#FFFFFF", "#000000", "#CCCCCC", "#888888")
     */
    var drawDnColors: Array<String> = emptyArray()
}
