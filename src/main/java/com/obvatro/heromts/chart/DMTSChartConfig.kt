package com.obvatro.heromts.chart

import com.obvatro.heromts.chart.util.DChartUtil

/**
 * Holds chart option defaults. Every field except the three scroll bar settings is a var, so
 * callers can override it after construction.
 */
class DMTSChartConfig {

    // 동작 및 기능 관련
    var isDebug = false

    // 터치 가능 여부
    var isTouchable = true
    var isExclusiveMultiTouch = false
    var isExclusiveLongPress = true

    // 기본 소수점 개수
    var defaultDecimalPoint = 2

    // 최초 로딩 시 표시되는 캔들 개수
    var defaultDrawDataCount = 40
    // 최소, 최대 조절 가능한 캔들 개수
    var minDrawDataCount = 5
    /**
     * By default min (5) <= default (40) <= max (1000). Keep defaultDrawDataCount inside this
     * range when changing any of the three.
     */
    var maxDrawDataCount = 1000
    // Zoom out 시 데이터 개수 이상으로 축소되지 않도록 제한
    var limitZoomOutToDataCount = true

    // 수정주가 사용 여부
    var useModifiedPrice = true

    // 현재가 박스 표시 여부
    var showCurrentPriceBox = true

    // HCLC 표시 여부
    var showHCLC = true

    // 고가/저가 표시 여부
    var showHighLowPrice = true

    var highLowPriceType = 0

    var tooltipPopupMode = 1

    // ToolTip 라인을 캔들 위치에 맞출지 지정
    var locateTooltipLineOnCandle = true

    // GraphTitle 표시 여부
    var showGraphTitle = true
    var graphTitleType = 0

    // 분 주기에서 일자 구분선 표시 여부
    var showDayDividerOnMinutePeriod = true

    // 표시 데이터 개수 저장 여부
    var saveDrawDataCount = true
    var saveDrawDataCountByPeriod = false
    var saveChartByPeriod = false

    // 표시 데이터 개수 표시 여부
    var showDrawDataCount = true

    // 우측 여백
    var extraRightMargin = 1

    var zoomingFactor = 20
    var zoomingSmooth = false

    // 블럭 분할 옵션
    var portraitSubBlockCount = 3
    var landscapeSubBlockCount = 1
    /**
     * The defaults, max 0.8 and min 0.2, add up to 1.0. Keep the max above the min so there is
     * still a range to resize within.
     */
    var resizingChartBlockMaxRatio = 0.8
    var resizingChartBlockMinRatio = 0.2

    // ChartBlock 크기 조절 사용 여부
    var useChartBlockResizing = false

    // IndicatorBlock 이동 사용 여부
    var useIndicatorBlockMoving = false

    // IndicatorBlock 제거기능
    var useIndicatorBlockRemove = false
    var autoSaveBlockConfig = false
    var saveBlockConfigByCode = true

    // 블럭 구분선 및 내부 테두리 표시 여부
    var showBlockDivider = true
    var showBlockInnerBorder = false

    // Graph Layer 관련 옵션
    var bringCandleLayerToFront = true
    var bringBaselineToFront = true
    var showLeadingSpan = true
    var autoSaveDrawingTool = false
    var saveDrawingToolByCode = false
    var useMaxDrawDataCount = false

    // 캔들 값만으로 최소/최대값 계산 여부
    var useOnlyCandleMinMax = false

    var useOverlapSearchArrow = false

    // X축 간단 표시 형식 사용 여부
    var xAxisSimpleFormat = false

    // 다중 데이터 일시 동기화
    var syncMultiDataDateTime = false
    var syncMultiDataDateTimeOption = 0

    // 마지막 일시 표시 여부
    var showLastDatetime = true

    // 현재가 박스에 마지막 표시 데이터 값 사용 여부
    var currentPriceBoxShowLastDrawData = true

    // ATS 정규장만 표시 여부
    var atsRegularMarketOnly = false

    // USA 정규장만 표시 여부
    var usaRegularMarketOnly = false

    // 한 줄 툴팁 옵션
    var showSingleLineTooltip = false
    var singleLineTooltipLocateType = 0
    var singleLineTooltipValueType = 0

    var showTooltipAlwaysShowOverlay = true
    var showTooltipPercent = true
    var showTooltipClosestData = false

    // Custom ToolTip 사용 여부
    var showCustomTooltip = false

    // 이지모드 ToolTip 사용 여부
    var showEasyModeTooltip = false
    // 툴팁 타이틀 줄바꿈 모드
    var tooltipTitleLineBreakMode = 0

    // 특정 Block Touch etc...
    var showTooltipForTouchedBlock = false
    var useZoomByDoubleTouch = false
    var hideTooltipManually = false

    // 비교 차트 크로스 옵션
    var compareCrossType = 0
    var compareCrossLineColor = "#000000"
    /**
     * Each compareCross array has two entries of the same kind, in matching order. Keep all four
     * arrays the same length when adding or removing an entry.
     */
    var compareCrossPointColors = arrayOf("#ffffff", "#ffffff")
    var compareCrossPointSizes = arrayOf(10.0, 10.0)
    var compareCrossPointBorderColors = arrayOf("#000000", "#000000")
    var compareCrossPointBorderWidths = arrayOf(3.0, 3.0)

    // 블록간 툴팁 공유(모든 블록 표시)
    var priceTooltipForAllBlocks = false
    var priceTooltipForSingleBlock = false

    // 터치 가능한 타이틀 줄 간격
    var touchableTitleLineSpace = 0f

    // 권리락/배당락 표시 여부
    var showExDividendRights = false

    // 고가/저가 라인 표시 여부
    var showHighLowLine = false

    // Cross Line 표시여부
    var showCrossLine = true
    var crossLineVisibilityMode = 0
    var crossLineStyle = 0

    // Cross Line point 표시여부
    var showCrossPoint = false

    // Cross Line inner point 표시여부
    var showCrossInnerPoint = false

    // 추가 Line 표시 여부
    var showExtraLine = false

    // 추가 Line을 최대 최소값 계산에 사용할지 여부
    var useExtraLineMinMax = false

    // 재무 그래프 옵션
    var financeGraphTooltipType = 0
    var useFinanceDrawTypeButton = false
    var financeDefaultDrawColor = "#9900cc"
    // 재무 그래프 상승/하락 색상
    var financeDefaultDrawUpColor = "#fac090"
    var financeDefaultDrawDnColor = "#8eb6e3"
    var financeDefaultConsensusColor = "#e5b8b6"
    var financeConsensusBackgroundColor = "#99009933"

    // 기준가 % 사용 및 상/하한가 바 표시여부
    var useBasePricePercent = false
    var showUpperLowerLimitBar = false
    var useBasePriceUpperLowerLimitBar = false

    // 현재가 박스 종류 및 기준가 % 우선순위
    var currentPriceBoxType = 0
    var useBasePricePercentPriority = 0

    // 캔들 보정
    var candleAdjust = 0

    // 우측 여백 추가 사용 여부
    var useExtraRightMargin = false

    // 갭 보정
    var useGapCorrection = false

    // Katch 신호 표시
    var showKatchSignal = false
    /**
     * These three arrays are parallel: entry i of the types, texts and colors goes together. For
     * example, "5" pairs with "자동매수" and "#ff0000". All three hold four entries and must keep the
     * same length and order.
     */
    var katchSignalTypes = arrayOf("5", "6", "7", "8")
    var katchSignalTexts = arrayOf("자동매수", "이익실현", "손실제한", "일반매도")
    var katchSignalColors = arrayOf("#ff0000", "#8497b0", "#3a9233", "#000000")

    // 주기별 월/년 구분선 표시 여부
    var showMonthDividerOnDayPeriod = false
    var showMonthDividerOnWeekPeriod = false
    var showYearDividerOnWeekPeriod = false
    var showYearDividerOnMonthPeriod = false
    var showYearDividerOnQuarterPeriod = false

    // Graph Title 관련 색상 옵션
    var invisibleGraphTitleColor = "#b1bed1"
    var foldButtonTextColor = "#000000"
    var foldButtonBackgroundColor = "#ffffff"
    var foldButtonBorderColor = "#d4dbe6"
    var touchableTitleBackgroundColor = "#eeeeee10"
    var touchableTitleBorderColor = "#00000000"
    var touchableTitleSelectedBackgroundColor = "#fcfcfc"
    var touchableTitleSelectedBorderColor = "#1c478e"

    // 기타
    var showTradingHistory = false
    var useZoomButtons = false
    var useScrollEndButton = true
    var useShowHorizontalLineByTouch = true
    var useZoomOnYAxisScroll = true
    var useBlockPager = true

    // 폰트 및 레이아웃 높이 및 너비
    var defaultFontSize = 10f
    var blockTitleFontSize = 10f
    var xAxisHeight = 20f
    var leftYAxisWidth = 0f
    var rightYAxisWidth = 55f

    // 가격 상/하한 bar 표시용 Option
    var upperLowerLimitBarWidth = 1.5f

    var barSpaceFactor = 0.8

    // Easy Mode Tooltip Option
    var easyModeTooltipTextPotion = arrayOf(0.25, 0.375, 0.375)
    var easyModeTooltipCornerRadius = 10f
    var easyModeTooltipBackgroundColor = "#ffffffdd"
    var easyModeTooltipBorderColor = "#ececec"
    var easyModeTooltipBorderWidth = 0.5f
    var easyModeTooltipPriceTitleColor = "#9da2aa"
    var easyModeTooltipUpPercentColor = "#ff586e"
    var easyModeTooltipDnPercentColor = "#3f51f6"

    // Single Line Tooltip Option
    var singleLineTooltipCornerRadius = 10f
    var singleLineTooltipBackgroundColor = "#ffffffdd"
    var singleLineTooltipBorderColor = "#ececec"
    var singleLineTooltipBorderWidth = 0.5f
    var singleLineTooltipFontColor = "#000000"

    // Tooltip 및 공통 색상, 버튼 레이아웃 옵션
    var tooltipViewWidth = 190f
    var tooltipFontSize = 12f
    /**
     * Stores the enum's value rather than the enum constant, so the field's type follows the type
     * of FontType.value.
     */
    var tooltipDateFontType = DChartUtil.FontType.MEDIUM.value
    var crossLineColor = "#000000"
    var crossFontColor = "#000000"
    var crossPointSize = 10f
    var crossPointColor = "#21226630"
    var crossInnerPointSize = 5f
    var crossInnerPointColor = "#21226630"
    var viewBackgroundColor = "#ffffff"
    var blockBackgroundColor = "#ffffff"
    var blockDividerColor = "#dddddd"
    var etcFontColor = "#000000"
    var darkFontColor = "#000000"
    /**
     * Declared with val, unlike the settings around it, so the scroll bar height, corner radius
     * and color stay at these values for every instance.
     */
    val scrollBarHeight = 5f
    val scrollBarCornerRadius = 1.5f
    val scrollBarColor = "#cccccc80"
    var drawDataCountBoxHeight = 16f
    var drawDataCountBoxTopMargin = 2.5f
    var blockMovingHandlePadding = 3f
    var blockMovingHandleLeft = -2.5f
    var blockMovingHandleTop = -2.5f
    var blockMovingHandleWidth = 20f
    var blockMovingHandleHeight = 20f
    var zoomButtonPadding = 2.5f
    var zoomButtonLeft = 2.5f
    var zoomButtonWidth = 30f
    var zoomButtonHeight = 30f
    var zoomInButtonTopMargin = 20f
    var zoomOutButtonBottomMargin = 25f
    var blockRemoveButtonPadding = 2.5f
    var blockRemoveButtonLeft = 2.5f
    var blockRemoveButtonTop = 17.5f
    var blockRemoveButtonWidth = 30f
    var blockRemoveButtonHeight = 30f
    var financeDrawTypeButtonPadding = 2.5f
    var financeDrawTypeButtonLeft = -61.5f
    var financeDrawTypeButtonTop = 17.5f
    var financeDrawTypeButtonWidth = 30f
    var financeDrawTypeButtonHeight = 30f
    var scrollEndButtonPadding = 2.5f
    var scrollEndButtonRight = 2.5f
    var scrollEndButtonWidth = 30f
    var scrollEndButtonHeight = 30f
    var scrollEndButtonBottomMargin = 25f
}
