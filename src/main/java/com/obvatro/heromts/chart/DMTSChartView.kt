package com.obvatro.heromts.chart

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.RectF
import android.widget.RelativeLayout

import com.obvatro.heromts.chart.axis.DGridLine
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.calculator.DCalc
import com.obvatro.heromts.chart.data.DChartDataManager
import com.obvatro.heromts.chart.drawingTool.DDrawingTool
import com.obvatro.heromts.chart.drawingTool.type.DAutoTrendLineTool
import com.obvatro.heromts.chart.drawingTool.type.DSelectRangeTool
import com.obvatro.heromts.chart.graph.DGraph
import com.obvatro.heromts.chart.graph.type.extra.DDomesticIndexAreaGraph
import com.obvatro.heromts.chart.graph.type.extra.DGlobalIndexAreaGraph
import com.obvatro.heromts.chart.graph.type.extra.DIntradayGraph
import com.obvatro.heromts.chart.util.DChartUtil

import java.util.Timer
import kotlin.reflect.KFunction

// MTS 차트 뷰
class DMTSChartView(context: Context) : RelativeLayout(context) {
    var rect = RectF()

    // 뷰 컴포넌트
    var scrollView = DChartScrollView(context, this)
    var chartInnerView: DChartInnerView? = null

    // 데이터
    var needsUpdateRowData = false
    var needsAutoCalc = false // 특수차트 표시 중 기간이 바뀌면 true가 되는 변수

    // 차트 초기화 여부
    var isChartInitialized = false

    // 차트 리스너
    var chartListener: OnMTSChartListener? = null

    // 메인 액티비티
    var mainActivity = Activity()

    // 계산식
    var calculator = DMTSCalculator.getDomesticInstance()

    // 기본 설정 정보
    var config = DMTSChartConfig()

    // 기본이 아닌 설정 정보
    var subConfig = DMTSChartSubConfig()

    // 그리드
    var gridLine = DGridLine(this)

    // 데이터 요청 타임아웃
    var dataRequestTimeoutInterval = 5000L

    // 블록
    var blocks = ArrayList<DBlock>()

    // 가로 모드
    var isLandscape = false

    // 그리기 정보
    var dataCount = 0
    var drawDataIndex = 0
    var drawDataCount = 0
    var lastDrawDataCount = 0
    var sentDrawDataCount = 0

    // 그리기 타이머
    var drawTimer: Timer? = null
    var calcTimer: Timer? = null

    var drawScrollBarTimer: Timer? = null

    // 마지막 타임스탬프
    private var lastTimestamp = 0L
    /**
     * This is kept apart from lastTimestamp, so calculation timing and drawing timing are tracked
     * separately.
     */
    private var lastTimestampForCalc = 0L

    // 조회타입
    var periodType = PeriodType.PERIOD_DAY
        set(value) {
            // Only a real change while a special chart is shown marks it for recalculation.
            // Assigning the same period again leaves needsAutoCalc alone. The check runs before
            // field is overwritten, so it compares against the old value.
            if (field != value && isShownSpecialChart) {
                needsAutoCalc = true
            }
            field = value
        }

    // 조회타입 값
    var periodVal = 1
        set(value) {
            // Same rule as periodType: a changed periodVal during a special chart sets
            // needsAutoCalc. This setter only ever sets it to true and never clears it.
            if (field != value && isShownSpecialChart) {
                needsAutoCalc = true
            }
            field = value
        }

    // 초기 xPos
    var xpOrg = 1.0

    // 봉 너비
    var barWidth = 10.0

    // 봉 공백
    var barSpace = 15.0

    // 꼬리 너비
    var tailWidth = 2.0

    // 특수 차트 블록
    var specialChartBlocks = ArrayList<DBlock>()

    // BarSpace 배열
    var barSpaceArray = ArrayList<Double>()

    // 그리기 도구
    var drawingTools = ArrayList<DDrawingTool>()
    var selectedDrawingTool: DDrawingTool? = null

    // 자동추세선
    val autoTrendLineTool = DAutoTrendLineTool(this, 0)

    // 선택 범위 도구
    var selectRangeTool = DSelectRangeTool(this, 0)

    // 블록 페이저 인덱스
    private var blockPagerIndex = 0

    // 외곽 영역
    var outerAreaRect = RectF()

    // 내곽 영역
    var innerAreaRect = RectF()

    // 데이터 매니저
    var dataManager = DChartDataManager()

    // 코드별 데이터 맵
    var codeDataMap = HashMap<String, CodeData>()

    // 코드별 가격 데이터 맵
    private var codePriceMap = HashMap<String, CodePriceData>()

    // 코드별 계산 맵
    private var codeCalcMap = HashMap<String, DCalc>()

    // 데이터 요청 시간 맵
    private var requestedDataMap = HashMap<String, Long>()

    // 데이터 수신 시간 맵
    private var receivedDataMap = HashMap<String, Long>()

    // X축 높이
    private var xAxisHeight = 0F

    // 좌측 Y축 너비
    private var leftYAxisWidth = 0F

    // 우측 Y축 너비
    private var rightYAxisWidth = 0F

    // 국내 지수 영역 그래프
    var domesticIndexAreaGraph: DDomesticIndexAreaGraph? = null
    /**
     * The domestic index overlay keeps its own data count and draw start index, separate from
     * dataCount and drawDataIndex of the main series.
     */
    var domesticIndexAreaGraphDataCount = 0
    var domesticIndexAreaGraphDrawDataIndex = 0

    // 해외 지수 영역 그래프
    var globalIndexAreaGraph: DGlobalIndexAreaGraph? = null
    /**
     * The global index overlay likewise tracks its own count and start index apart from the main
     * series.
     */
    var globalIndexAreaGraphDataCount = 0
    var globalIndexAreaGraphDrawDataIndex = 0

    // 상/하한가 바 너비
    private var upperLowerLimitBarWidth = 0F

    // 터치 가능한 타이틀 라인 스페이스
    private var touchableTitleLineSpace = 0F

    // 기본 폰트 크기
    private var defaultFontSize = 0F

    // 툴팁 폰트 크기
    private var tooltipFontSize = 0F

    // 블록 타이틀 폰트 크기
    private var blockTitleFontSize = 0F

    // 블록 이동 핸들
    private var blockMovingHandleLeft = 0F
    private var blockMovingHandleTop = 0F
    private var blockMovingHandleWidth = 0F
    private var blockMovingHandleHeight = 0F
    private var blockMovingHandlePadding = 0F

    // 블록 삭제 버튼
    private var blockRemoveButtonLeft = 0F
    private var blockRemoveButtonWidth = 0F
    private var blockRemoveButtonHeight = 0F
    private var blockRemoveButtonPadding = 0F
    private var blockRemoveButtonTop = 0F

    // 줌 버튼
    private var zoomButtonLeft = 0F
    private var zoomButtonWidth = 0F
    private var zoomButtonHeight = 0F
    private var zoomButtonPadding = 0F
    private var zoomInButtonTopMargin = 0F
    private var zoomOutButtonBottomMargin = 0F

    // 스크롤 끝 버튼
    private var scrollEndButtonPadding = 0F
    private var scrollEndButtonWidth = 0F
    private var scrollEndButtonHeight = 0F
    private var scrollEndButtonRight = 0F
    private var scrollEndButtonBottomMargin = 0F

    // 재무 그리기 타입 버튼
    private var financeDrawTypeButtonTop = 0F
    private var financeDrawTypeButtonLeft = 0F
    private var financeDrawTypeButtonWidth = 0F
    private var financeDrawTypeButtonHeight = 0F
    private var financeDrawTypeButtonPadding = 0F

    // 데이터 수 박스
    private var drawDataCountBoxTopMargin = 0F
    private var drawDataCountBoxHeight = 0F

    // 스크롤바
    private var scrollBarHeight = 0F
    private var scrollBarCornerRadius = 0F

    // 배경 색상
    private var viewBackgroundColor = DChartUtil.hexStringToColorInt("#ffffff")
    private var blockBackgroundColor = DChartUtil.hexStringToColorInt("#ffffff")

    // 블록 구분선 색상
    private var blockDividerColor = DChartUtil.hexStringToColorInt("#dddddd")

    // 십자선 색상
    private var crossLineColor = DChartUtil.hexStringToColorInt("#000000")

    // 십자선 포인트 색상
    private var crossPointColor = DChartUtil.hexStringToColorInt("#000000")

    // 십자선 내부 포인트 색상
    private var crossInnerPointColor = DChartUtil.hexStringToColorInt("#000000")

    // 스크롤바 색상
    private var scrollBarColor = DChartUtil.hexStringToColorInt("#cccccc80")

    // 비교 십자선 색상
    private var compareCrossLineColor = Color.BLACK
    /**
     * Point colors and border colors start with one black entry, while sizes and border widths
     * start empty. These parallel lists therefore do not begin with equal lengths.
     */
    private var compareCrossPointColors = arrayListOf(Color.BLACK)
    private var compareCrossPointSizes = ArrayList<Double>()
    private var compareCrossPointBorderColors = arrayListOf(Color.BLACK)
    private var compareCrossPointBorderWidths = ArrayList<Double>()

    // 십자선 포인트 크기
    private var crossPointSize = 0F

    // 십자선 포인트 내부 크기
    private var crossInnerPointSize = 0F

    // 툴팁 뷰 너비
    private var tooltipViewWidth = 0F

    // 강세 약세 그래프
    var bullBearGraph: DGraph? = null

    // 특수차트 그래프
    var specialChartGraph: DGraph? = null

    // 최대 선행 스팬 그래프
    var maxLeadingSpanGraph: DGraph? = null

    // 장중 그래프
    var intradayGraph: DIntradayGraph? = null
    /**
     * The intraday graph also has an independent count and draw start index.
     */
    var intradayGraphDataCount = 0
    var intradayGraphDrawDataIndex = 0

    // 캔들, 거래량
    var candleVolumeGraph: DGraph? = null

    // 특수차트 데이터 수
    var specialChartDataCount = 0

    // 선행스팬 수
    var leadingSpanCount = 0

    // 표시 여부
    var isShownSpecialChart = false
    var isShownGlobalIndexAreaGraph = false
    var isShownDomesticIndexAreaGraph = false
    var isShownIntradayGraph = false
    var isShownCandleVolume = false
    var isShownSelectRangeTool = false

    // 강세/약세
    var isShownBullBear = false

    /**
     * Kotlin runs property initializers and init blocks in declaration order. Here scrollView,
     * gridLine and every field above already exist. scrollBarTimestamp, scrollBarTimeInterval and
     * the getPointXByIndex, getDataIndexByPointX and getBarSpace references declared below are
     * still uninitialized, so applyDensity must not rely on them.
     */
    init {
        addView(scrollView)
        applyDensity()
    }

    // 스크롤바 타임스탬프
    private var scrollBarTimestamp = System.currentTimeMillis()
    /**
     * Milliseconds, so it is 1.5 seconds. It is meant to be compared against scrollBarTimestamp,
     * which starts as System.currentTimeMillis().
     */
    private val scrollBarTimeInterval = 1500L

    // X축 인덱스를 X좌표 포지션으로 바꾸는 함수
    var getPointXByIndex: KFunction<Float> = ::calcPointXByIndex

    // X좌표 포지션을 X축 인덱스로 바꾸는 함수
    var getDataIndexByPointX: KFunction<Int> = ::calcDataIndexByPointX

    // 바 스페이스 함수
    var getBarSpace: KFunction<Double> = ::calcBarSpace
}
