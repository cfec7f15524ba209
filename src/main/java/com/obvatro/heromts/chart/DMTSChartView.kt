/*
 * Lays out and feeds a stacked price chart. The view holds a DChartScrollView and, after
 * initChart, a DChartInnerView that draws a list of DBlock panes, each owning DGraph objects.
 * Packet setters parse string arrays into rows, which DChartDataManager stores under a code plus
 * the current periodType and periodVal. makeData then copies those rows into one DCalc per code
 * and asks the shown blocks to rebuild their graph data. Data indexes map to X pixels through
 * three function fields, which updateCandleVolumeSettings swaps between a fixed bar space and a
 * per-row width list. Redraws and real-time recalculation are throttled by timestamps and one-shot
 * Timers, every outward event reaches OnMTSChartListener as a map of strings, and layout, graph,
 * drawing tool and global settings move in and out as JSON strings.
 */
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
import android.graphics.PointF
import kotlin.math.round
import kotlin.reflect.KFunction1
import com.obvatro.heromts.chart.axis.DXAxis
import com.obvatro.heromts.chart.graph.type.chart.DCandleVolumeGraph
import com.obvatro.heromts.chart.graph.type.chart.DEquiVolumeGraph
import java.util.Collections
import com.obvatro.heromts.chart.graph.type.market.DFinanceBandGraph
import com.obvatro.heromts.chart.graph.type.market.DFinanceGraph
import org.json.JSONException
import org.json.JSONObject
import android.os.Handler
import android.os.Looper
import com.obvatro.heromts.chart.data.packet.DChartPacketData
import com.obvatro.heromts.chart.graph.DGraphFactory
import com.obvatro.heromts.chart.graph.type.chart.DCandleGraph
import com.obvatro.heromts.chart.graph.type.chart.DCandleNetGraph
import com.obvatro.heromts.chart.graph.type.chart.DZigzagGraph
import com.obvatro.heromts.chart.graph.type.market.DMarketGraph
import com.obvatro.heromts.chart.graph.type.overlay.DIchimokuCloudGraph
import kotlin.math.max
import com.obvatro.heromts.chart.data.packet.DChartExtraPacketData
import com.obvatro.heromts.chart.data.packet.DChartFinancePacketData
import com.obvatro.heromts.chart.data.packet.DChartMarketPacketData
import com.obvatro.heromts.chart.data.packet.DChartRealPacketData
import kotlin.math.ceil
import kotlin.math.min
import org.json.JSONArray
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.util.Log
import android.graphics.drawable.Drawable
import com.obvatro.heromts.chart.drawingTool.DDrawingToolFactory
import com.obvatro.heromts.chart.util.DChartGlobalImage
import com.obvatro.heromts.chart.util.DChartGlobalText
import java.util.HashMap
import java.util.Locale
import android.graphics.Typeface
import com.obvatro.heromts.chart.util.removeFirst
import java.util.TimerTask



// MTS 차트 뷰
class DMTSChartView(context: Context) : RelativeLayout(context) {

    /**
     * Bounds of the whole chart. initChart sets them from the given coordinates, while
     * setChartRect always restarts them at 0,0. updateChartRect and updateBlockRect return early
     * while the height is 0.
     */
    var rect = RectF()

    // 뷰 컴포넌트
    var scrollView = DChartScrollView(context, this)
    /**
     * Stays null until initChart runs. Every use goes through a safe call, so zoom, tooltip and
     * redraw steps are skipped silently before that.
     */
    var chartInnerView: DChartInnerView? = null

    // 데이터
    var needsUpdateRowData = false
    /**
     * Set by the period setters, setBlockConfig, changeSymbol and replaceSymbol. The code in this
     * class only ever sets it to true.
     */
    var needsAutoCalc = false // 특수차트 표시 중 기간이 바뀌면 true가 되는 변수

    // 차트 초기화 여부
    var isChartInitialized = false

    // 차트 리스너
    var chartListener: OnMTSChartListener? = null

    // 메인 액티비티
    var mainActivity = Activity()

    // 계산식
    var calculator = DMTSCalculator.domesticInstance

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
    /**
     * Index of the first data row shown at the left edge. updateDrawDataIndexToEnd can make it
     * negative when there are fewer rows than visible slots, and the candle-volume helpers treat
     * negative indexes as empty slots one barSpace wide.
     */
    var drawDataIndex = 0
    /**
     * Number of bar slots that fit in the visible width at the current zoom.
     */
    var drawDataCount = 0
    /**
     * Reset to 0 by clearData together with the other counters.
     */
    var lastDrawDataCount = 0
    /**
     * The visible count last reported through sendDrawDataCountChangedEvent. initChart and
     * loadDrawDataCount can preset it from subConfig, and loadDrawDataCount then prefers it over
     * other stored counts.
     */
    var sentDrawDataCount = 0

    // 그리기 타이머
    var drawTimer: Timer? = null
    /**
     * Pending one-shot Timer for a deferred makeDataForReal. Non-null means a deferred run is
     * already scheduled, so requestMakeDataForReal does not schedule another.
     */
    var calcTimer: Timer? = null

    /**
     * Each showScrollBar call cancels the previous Timer and stores a new one here.
     */
    var drawScrollBarTimer: Timer? = null

    // 마지막 타임스탬프
    var lastTimestamp = 0L
    /**
     * Together with lastTimestamp above, this holds the time of the last immediate run.
     * requestDrawChart and requestMakeDataForReal compare the clock against these to decide
     * between running now and deferring.
     */
    var lastTimestampForCalc = 0L

    // 조회타입
    var periodType = PeriodType.PERIOD_DAY
        set(value) {
            // needsAutoCalc is raised only when the value really changes while a special chart is
            // shown. Assigning the same period again leaves the flag alone.
            if (field != value && isShownSpecialChart) {
                needsAutoCalc = true
            }
            field = value
        }

    // 조회타입 값
    var periodVal = 1
        set(value) {
            // Same rule as periodType: only a real change of the period value while a special
            // chart is shown raises needsAutoCalc.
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
    /**
     * Target of setSelectedDrawingToolConfig, copySelectedDrawingTool and removeDrawingTool. Null
     * means no tool is selected, and then those methods fall back to an index or to the last tool.
     */
    var selectedDrawingTool: DDrawingTool? = null

    // 자동추세선
    val autoTrendLineTool = DAutoTrendLineTool(this, 0)

    // 선택 범위 도구
    var selectRangeTool = DSelectRangeTool(this, 0)

    // 블록 페이저 인덱스
    @set:JvmName("setBlockPagerIndex_") var blockPagerIndex = 0

    // 외곽 영역
    var outerAreaRect = RectF()

    // 내곽 영역
    var innerAreaRect = RectF()

    // 데이터 매니저
    var dataManager = DChartDataManager()

    // 코드별 데이터 맵
    var codeDataMap = HashMap<String, CodeData>()

    // 코드별 가격 데이터 맵
    var codePriceMap = HashMap<String, CodePriceData>()

    // 코드별 계산 맵
    var codeCalcMap = HashMap<String, DCalc>()

    // 데이터 요청 시간 맵
    var requestedDataMap = HashMap<String, Long>()

    // 데이터 수신 시간 맵
    var receivedDataMap = HashMap<String, Long>()

    // X축 높이
    var xAxisHeight = 0F

    // 좌측 Y축 너비
    var leftYAxisWidth = 0F

    // 우측 Y축 너비
    var rightYAxisWidth = 0F

    // 국내 지수 영역 그래프
    var domesticIndexAreaGraph: DDomesticIndexAreaGraph? = null
    /**
     * Copied from domesticIndexAreaGraph by updateDomesticIndexAreaGraph; left at their last
     * values when that graph reference is null.
     */
    var domesticIndexAreaGraphDataCount = 0
    var domesticIndexAreaGraphDrawDataIndex = 0

    // 해외 지수 영역 그래프
    var globalIndexAreaGraph: DGlobalIndexAreaGraph? = null
    /**
     * Copied from globalIndexAreaGraph by updateGlobalIndexAreaGraph in the same way.
     */
    var globalIndexAreaGraphDataCount = 0
    var globalIndexAreaGraphDrawDataIndex = 0

    // 상/하한가 바 너비
    var upperLowerLimitBarWidth = 0F

    // 터치 가능한 타이틀 라인 스페이스
    var touchableTitleLineSpace = 0F

    // 기본 폰트 크기
    var defaultFontSize = 0F

    // 툴팁 폰트 크기
    var tooltipFontSize = 0F

    // 블록 타이틀 폰트 크기
    var blockTitleFontSize = 0F

    // 블록 이동 핸들
    var blockMovingHandleLeft = 0F
    /**
     * These handle fields, like the button, box and scroll bar sizes further down, start at 0.
     * They hold pixel values only after applyDensity has multiplied the matching config entries by
     * the display density.
     */
    var blockMovingHandleTop = 0F
    var blockMovingHandleWidth = 0F
    var blockMovingHandleHeight = 0F
    var blockMovingHandlePadding = 0F

    // 블록 삭제 버튼
    var blockRemoveButtonLeft = 0F
    var blockRemoveButtonWidth = 0F
    var blockRemoveButtonHeight = 0F
    var blockRemoveButtonPadding = 0F
    var blockRemoveButtonTop = 0F

    // 줌 버튼
    var zoomButtonLeft = 0F
    var zoomButtonWidth = 0F
    var zoomButtonHeight = 0F
    var zoomButtonPadding = 0F
    var zoomInButtonTopMargin = 0F
    var zoomOutButtonBottomMargin = 0F

    // 스크롤 끝 버튼
    var scrollEndButtonPadding = 0F
    var scrollEndButtonWidth = 0F
    var scrollEndButtonHeight = 0F
    var scrollEndButtonRight = 0F
    var scrollEndButtonBottomMargin = 0F

    // 재무 그리기 타입 버튼
    var financeDrawTypeButtonTop = 0F
    var financeDrawTypeButtonLeft = 0F
    var financeDrawTypeButtonWidth = 0F
    var financeDrawTypeButtonHeight = 0F
    var financeDrawTypeButtonPadding = 0F

    // 데이터 수 박스
    var drawDataCountBoxTopMargin = 0F
    var drawDataCountBoxHeight = 0F

    // 스크롤바
    var scrollBarHeight = 0F
    var scrollBarCornerRadius = 0F

    // 배경 색상
    var viewBackgroundColor = DChartUtil.hexStringToColorInt("#ffffff")
    /**
     * Hex defaults that applyColorSettings overrides only when the matching config string is not
     * empty.
     */
    var blockBackgroundColor = DChartUtil.hexStringToColorInt("#ffffff")

    // 블록 구분선 색상
    var blockDividerColor = DChartUtil.hexStringToColorInt("#dddddd")

    // 십자선 색상
    var crossLineColor = DChartUtil.hexStringToColorInt("#000000")

    // 십자선 포인트 색상
    var crossPointColor = DChartUtil.hexStringToColorInt("#000000")

    // 십자선 내부 포인트 색상
    var crossInnerPointColor = DChartUtil.hexStringToColorInt("#000000")

    // 스크롤바 색상
    var scrollBarColor = DChartUtil.hexStringToColorInt("#cccccc80")

    // 비교 십자선 색상
    var compareCrossLineColor = Color.BLACK
    /**
     * Colors start as a single black entry and sizes and widths start empty. applyColorSettings
     * replaces the color lists wholesale, and applyDensity replaces the size and width lists.
     */
    var compareCrossPointColors = arrayListOf(Color.BLACK)
    var compareCrossPointSizes = ArrayList<Double>()
    var compareCrossPointBorderColors = arrayListOf(Color.BLACK)
    var compareCrossPointBorderWidths = ArrayList<Double>()

    // 십자선 포인트 크기
    var crossPointSize = 0F

    // 십자선 포인트 내부 크기
    var crossInnerPointSize = 0F

    // 툴팁 뷰 너비
    var tooltipViewWidth = 0F

    // 강세 약세 그래프
    var bullBearGraph: DGraph? = null

    // 특수차트 그래프
    var specialChartGraph: DGraph? = null

    // 최대 선행 스팬 그래프
    var maxLeadingSpanGraph: DGraph? = null

    // 장중 그래프
    var intradayGraph: DIntradayGraph? = null
    /**
     * Mirror the intraday graph's own count and first index, written by updateIntradayGraph.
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
    /**
     * Recomputed from the block list by updateSpecialChartSettings, updateExtraChartSettings and
     * updateCandleVolumeSettings, which setBlockConfig calls in turn. updateSelectRangeTool sets
     * isShownSelectRangeTool.
     */
    var isShownGlobalIndexAreaGraph = false
    var isShownDomesticIndexAreaGraph = false
    var isShownIntradayGraph = false
    var isShownCandleVolume = false
    var isShownSelectRangeTool = false

    // 강세/약세
    var isShownBullBear = false

    /**
     * The scroll view becomes child 0. getImage reads getChildAt(0).height, so the scroll view's
     * height sets the captured bitmap height.
     */
    init {
        addView(scrollView)
        // Runs before chartInnerView exists, so only the config-based sizes and any blocks and
        // tools already present are scaled here.
        applyDensity()
    }

    // 스크롤바 타임스탬프
    var scrollBarTimestamp = System.currentTimeMillis()
    /**
     * Milliseconds the scroll bar stays up after showScrollBar. The timer in showScrollBar fires
     * after this interval to hide it.
     */
    val scrollBarTimeInterval = 1500L

    // X축 인덱스를 X좌표 포지션으로 바꾸는 함수
    var getPointXByIndex: (Int) -> Float = this::getPointXByIndexValue

    // X좌표 포지션을 X축 인덱스로 바꾸는 함수
    var getDataIndexByPointX: (Float) -> Int = this::getDataIndexByPointXValue

    // 바 스페이스 함수
    var getBarSpace: (Int) -> Double = this::getBarSpaceValue

    /**
     * Converts every size in config to pixels by multiplying it by DChartUtil.displayDensity; a
     * config xAxisHeight of 20 at density 3 gives 60. Each value is recomputed from config, so
     * repeated calls do not compound. The same request then goes to drawing tools, blocks and the
     * tooltip views.
     */
    fun applyDensity() {

        val df: Float = DChartUtil.displayDensity

        this.defaultFontSize = this.config.defaultFontSize * df
        this.blockTitleFontSize = this.config.blockTitleFontSize * df
        this.xAxisHeight = this.config.xAxisHeight * df
        this.leftYAxisWidth = this.config.leftYAxisWidth * df
        this.rightYAxisWidth = this.config.rightYAxisWidth * df
        this.upperLowerLimitBarWidth = this.config.upperLowerLimitBarWidth * df
        this.tooltipViewWidth = this.config.tooltipViewWidth * df
        this.tooltipFontSize = this.config.tooltipFontSize * df
        this.crossPointSize = this.config.crossPointSize * df
        this.crossInnerPointSize = this.config.crossInnerPointSize * df
        this.scrollBarHeight = this.config.scrollBarHeight * df
        this.scrollBarCornerRadius = this.config.scrollBarCornerRadius * df
        this.drawDataCountBoxHeight = this.config.drawDataCountBoxHeight * df
        this.drawDataCountBoxTopMargin = this.config.drawDataCountBoxTopMargin * df
        this.blockMovingHandlePadding = this.config.blockMovingHandlePadding * df
        this.blockMovingHandleLeft = this.config.blockMovingHandleLeft * df
        this.blockMovingHandleTop = this.config.blockMovingHandleTop * df
        this.blockMovingHandleWidth = this.config.blockMovingHandleWidth * df
        this.blockMovingHandleHeight = this.config.blockMovingHandleHeight * df
        this.zoomButtonPadding = this.config.zoomButtonPadding * df
        this.zoomButtonLeft = this.config.zoomButtonLeft * df
        this.zoomButtonWidth = this.config.zoomButtonWidth * df
        this.zoomButtonHeight = this.config.zoomButtonHeight * df
        this.zoomInButtonTopMargin = this.config.zoomInButtonTopMargin * df
        this.zoomOutButtonBottomMargin = this.config.zoomOutButtonBottomMargin * df
        this.blockRemoveButtonPadding = this.config.blockRemoveButtonPadding * df
        this.blockRemoveButtonLeft = this.config.blockRemoveButtonLeft * df
        this.blockRemoveButtonTop = this.config.blockRemoveButtonTop * df
        this.blockRemoveButtonWidth = this.config.blockRemoveButtonWidth * df
        this.blockRemoveButtonHeight = this.config.blockRemoveButtonHeight * df
        this.financeDrawTypeButtonPadding = this.config.financeDrawTypeButtonPadding * df
        this.financeDrawTypeButtonLeft = this.config.financeDrawTypeButtonLeft * df
        this.financeDrawTypeButtonTop = this.config.financeDrawTypeButtonTop * df
        this.financeDrawTypeButtonWidth = this.config.financeDrawTypeButtonWidth * df
        this.financeDrawTypeButtonHeight = this.config.financeDrawTypeButtonHeight * df
        this.scrollEndButtonPadding = this.config.scrollEndButtonPadding * df
        this.scrollEndButtonRight = this.config.scrollEndButtonRight * df
        this.scrollEndButtonWidth = this.config.scrollEndButtonWidth * df
        this.scrollEndButtonHeight = this.config.scrollEndButtonHeight * df
        this.scrollEndButtonBottomMargin = this.config.scrollEndButtonBottomMargin * df
        // Rebuilt as new lists from the config lists through map, so the scaled values live apart
        // from the config's unscaled ones.
        this.compareCrossPointSizes = ArrayList(this.config.compareCrossPointSizes.map { s -> s * df })
        this.compareCrossPointBorderWidths = ArrayList(this.config.compareCrossPointBorderWidths.map { w -> w * df })
        this.touchableTitleLineSpace = this.config.touchableTitleLineSpace * df

        // 그리기 도구 배율 설정
        for (drawingTool in this.drawingTools) {
            drawingTool.applyDensity()
        }

        // 블럭 배율 설정
        for (block in this.getBlocks()) {
            block.applyDensity()
        }

        // 툴팁 배율 설정
        this.chartInnerView?.tooltipView?.applyDensity()
        // Both tooltip calls are skipped until initChart has created the inner view.
        this.chartInnerView?.customTooltip?.applyDensity()
    }

    /**
     * Parses config color strings into color ints. An empty string keeps the current color, but
     * the two compare lists are always rebuilt, so an empty config list empties them.
     */
    private fun applyColorSettings() {
        if (this.config.viewBackgroundColor.isNotEmpty()) {
            this.viewBackgroundColor = DChartUtil.hexStringToColorInt(this.config.viewBackgroundColor)
        }

        if (this.config.blockBackgroundColor.isNotEmpty()) {
            this.blockBackgroundColor = DChartUtil.hexStringToColorInt(this.config.blockBackgroundColor)
        }

        if (this.config.blockDividerColor.isNotEmpty()) {
            this.blockDividerColor = DChartUtil.hexStringToColorInt(this.config.blockDividerColor)
        }

        if (this.config.crossLineColor.isNotEmpty()) {
            this.crossLineColor = DChartUtil.hexStringToColorInt(this.config.crossLineColor)
        }

        if (this.config.crossPointColor.isNotEmpty()) {
            this.crossPointColor = DChartUtil.hexStringToColorInt(this.config.crossPointColor)
        }

        if (this.config.crossInnerPointColor.isNotEmpty()) {
            this.crossInnerPointColor = DChartUtil.hexStringToColorInt(this.config.crossInnerPointColor)
        }

        if (this.config.scrollBarColor.isNotEmpty()) {
            this.scrollBarColor = DChartUtil.hexStringToColorInt(this.config.scrollBarColor)
        }

        if (this.config.compareCrossLineColor.isNotEmpty()) {
            this.compareCrossLineColor = DChartUtil.hexStringToColorInt(this.config.compareCrossLineColor)
        }

        // Each entry is parsed on its own, so the result keeps the config list's order and length.
        this.compareCrossPointColors = ArrayList(this.config.compareCrossPointColors.map { c -> DChartUtil.hexStringToColorInt(c) })

        this.compareCrossPointBorderColors = ArrayList(this.config.compareCrossPointBorderColors.map { c -> DChartUtil.hexStringToColorInt(c) })
    }

    /**
     * Stores the bounds, creates a new DChartInnerView sized to them and adds it under this
     * layout. Every call builds and adds a new inner view, but the zoom setup below runs only
     * while isChartInitialized is false.
     */
    fun initChart(left: Float, top: Float, right: Float, bottom: Float) {
        val w: Int
        val h: Int

        this.rect = RectF(left, top, right, bottom)
        w = (this.rect.right - this.rect.left).toInt()
        h = (this.rect.bottom - this.rect.top).toInt()

        // On the first call chartInnerView is still null, so the bar size and tooltip steps inside
        // updateChartRect do nothing. Only the area rects are computed, and only when the height
        // is not 0.
        this.updateChartRect()

        // 차트 내부 뷰 생성
        this.chartInnerView = DChartInnerView(this.context, this, this.scrollView)

        // 차트 스크롤 뷰가 차트 내부 뷰를 참조할 수 있도록 등록
        this.chartInnerView?.let {
            // The scroll view needs this back-reference to drive the inner view while scrolling
            // and zooming.
            this.scrollView.chartInnerView = it
        }

        // 차트 내부 뷰를 차트 뷰에 추가
        this.addView(this.chartInnerView)

        // 툴팁 뷰가 뷰 상단에 위치할 수 있도록 설정
        this.chartInnerView?.tooltipView?.bringToFront()

        // Width and height are truncated from float, so a 1079.6 px span becomes 1079.
        val layoutParams = RelativeLayout.LayoutParams(w, h)
        this.chartInnerView?.layoutParams = layoutParams

        // The initial zoom is chosen in order: the full dataCount when useMaxDrawDataCount is set,
        // else a saved count, else defaultDrawDataCount. On a fresh chart dataCount is 0.
        if (!this.isChartInitialized) {

            if (this.config.useMaxDrawDataCount) {
                this.chartInnerView?.setChartZoomScale(this.dataCount)
            } else {
                // The sent and saved counts are consumed once: after being read they are set to
                // -1, so later calls see them as absent.
                if (this.subConfig.sentDrawDataCount > 0) {
                    this.sentDrawDataCount = this.subConfig.sentDrawDataCount
                    this.subConfig.sentDrawDataCount = -1
                }

                if (this.subConfig.savedDrawDataCount > 0) {
                    this.chartInnerView?.setChartZoomScale(this.subConfig.savedDrawDataCount)
                    this.subConfig.savedDrawDataCount = -1
                } else {
                    this.chartInnerView?.setChartZoomScale(this.config.defaultDrawDataCount)
                }
            }

            this.isChartInitialized = true
        }
    }

    /**
     * Resizes the chart to a new width and height, recomputes areas and block rects, then restores
     * the visible count and the scroll-end position.
     */
    fun setChartRect(left: Float, top: Float, right: Float, bottom: Float) {
        val newWidth: Float = right - left
        val newHeight: Float = bottom - top

        // Read before the rect changes, because isContentScrolledEnd depends on the current width.
        val isScrollEnd: Boolean = this.isScrollEnd
        val isRequire: Boolean = this.dataCount > 0 && !this.isShownSpecialChart // 데이터가 있고 특수 차트 목록이 없으면

        this.rect = RectF(0f, 0f, newWidth, newHeight)

        this.updateChartRect()
        this.updateBlockRect()

        this.chartInnerView?.let {
            // The zoom range is reset to 0.01 through 20 on every resize.
            this.scrollView.minimumZoomScale = 0.01
            this.scrollView.maximumZoomScale = 20.0

            // The inner view is pinned to the right edge, so it sits against the right side of
            // this layout.
            it.layoutParams = RelativeLayout.LayoutParams(newWidth.toInt(), newHeight.toInt()).apply {
                addRule(ALIGN_PARENT_RIGHT)
            }

            // Restores a stored visible count only when rows exist and no special chart is shown.
            // loadDrawDataCount caps the count at the number of rows.
            if (isRequire) {
                this.loadDrawDataCount(this.dataCount)
            }

            // A chart that was at the newest row before the resize is moved back there after it.
            if (isScrollEnd) {
                this.updateDrawDataIndexToEnd()
            }

            this.requestDrawChart()
        }
    }

    /**
     * Switching orientation changes which of the two sub-block counts getBlockPagerCount returns.
     * This method only sends the change event when the flag flips; block rects are left as they
     * are.
     */
    fun setOrientation(isLandscape: Boolean) {
        val isChanged: Boolean = (isLandscape != this.isLandscape)
        this.isLandscape = isLandscape

        if (isChanged) {
            this.sendBlockChangedEvent()
        }
    }

    /**
     * Uniform-width mapping. Example: xpOrg 1, barSpace 15, drawDataIndex 100 and x 46 give (45 /
     * 15) = 3, so index 103. toInt truncates toward zero, so an x up to one bar left of xpOrg
     * still maps to drawDataIndex. A NaN or infinite barSpace gives 0.
     */
    fun getDataIndexByPointXValue(x: Float): Int {
        if (this.barSpace.isNaN() || this.barSpace.isInfinite()) {
            return 0
        }

        return ((x - this.xpOrg) / this.barSpace).toInt() + this.drawDataIndex
    }

    /**
     * Variable-width mapping. It walks the visible rows, adding each row's width from
     * barSpaceArray, and returns the first row whose rounded right edge reaches x - xpOrg.
     * Example: xpOrg 1, widths 10, 20, 30 from drawDataIndex 5 and x 26: the target is 25, 10 <
     * 25, then 30 >= 25, so the result is 6.
     */
    fun getDataIndexByPointXForCandleVolume(x: Float): Int {
        if (this.barSpace.isNaN() || this.barSpace.isInfinite()) {
            return 0
        }

        // Points outside the inner drawing area use the uniform formula instead.
        if (x < this.innerAreaRect.left || this.innerAreaRect.right < x) {
            return this.getDataIndexByPointXValue(x)
        }

        val targetX: Double = (x - this.xpOrg)

        var currentX: Double = 0.0

        for (i in 0 until this.drawDataCount) {
            val dataIndex: Int = this.drawDataIndex + i

            // 데이터가 없는 음수 인덱스는 기본 간격을 사용
            if (dataIndex < 0) {
                currentX += this.barSpace
                continue
            }
            else if (dataIndex >= this.barSpaceArray.size) {
                break
            }

            currentX += this.barSpaceArray[dataIndex]

            // currentX가 NaN인 경우 처리
            if (currentX.isNaN()) {
                // Once a NaN width is added, currentX stays NaN for the rest of the walk, so every
                // later step continues and the method ends at return 0.
                continue
            }

            // 반올림된 값을 사용하여 정밀도 문제 방지
            val roundedCurrentX = round(currentX)

            // Rounding keeps a cumulative sum such as 29.9999 from missing a target of 30.
            if (roundedCurrentX >= targetX) {
                return dataIndex
            }
        }

        // Reached when x lies past the last accumulated bar or past the end of barSpaceArray.
        return 0
    }

    /**
     * Returns the center of the bar slot. Example: xpOrg 1, barSpace 15, drawDataIndex 100 and
     * index 103 give 1 + 45 + 7.5 = 53.5, which getDataIndexByPointXValue maps back to 103.
     */
    fun getPointXByIndexValue(index: Int): Float {
        return (this.xpOrg + (index - this.drawDataIndex) * this.barSpace + this.barSpace / 2).toFloat()
    }

    /**
     * Inverse of getDataIndexByPointXForCandleVolume: it adds the widths of the rows before index,
     * then half of index's own width. Example: widths 10, 20, 30 from drawDataIndex 5, xpOrg 1 and
     * index 6 give 1 + 10 + 10 = 21.
     */
    fun getPointXByIndexForCandleVolume(index: Int): Float {
        // 인덱스 별 간격 배열을 누적하여 X 좌표를 계산

        var currentX: Double = this.xpOrg

        // Rows left of the window have no walked widths, so the uniform formula gives their
        // position.
        if (index < this.drawDataIndex) {
            return this.getPointXByIndexValue(index)
        }

        for (i in 0 until this.drawDataCount) {
            val j: Int = this.drawDataIndex + i

            if (j < 0) {
                currentX += this.barSpace
                continue
            }
            else if (j >= this.barSpaceArray.size) {
                break
            }

            // Half the target row's width puts the point at that bar's center.
            if (j >= index) {
                currentX += (this.barSpaceArray[j] / 2)
                break
            }

            currentX += this.barSpaceArray[j]
        }

        // An index beyond the window adds one barSpace per row past it, with no half-bar offset.
        // Example: drawDataIndex 5, drawDataCount 3 and index 10 add 2 * barSpace after the three
        // walked widths.
        if (this.drawDataIndex + this.drawDataCount < index) {
            currentX += (this.barSpace * (index - (this.drawDataIndex + this.drawDataCount)))
        }

        return currentX.toFloat()
    }

    /**
     * Ignores index, so every row has the same width; the parameter only matches the getBarSpace
     * function type.
     */
    fun getBarSpaceValue(index: Int): Double {
        return this.barSpace
    }

    /**
     * Indexes outside barSpaceArray, including negative ones, fall back to the uniform barSpace.
     */
    fun getBarSpaceForCandleVolume(index: Int): Double {
        if (index >= 0 && index < this.barSpaceArray.size) {
            return this.barSpaceArray[index]
        }
        return this.barSpace
    }

    /**
     * Returns the first block in getBlocks order whose rect contains the point. Blocks zeroed by
     * the pager have empty rects, and RectF.contains is false for empty rects, so they never
     * match.
     */
    fun getBlockByPoint(_point: PointF): DBlock? {
        for (block in this.getBlocks()) {
            if (block.rect.contains(_point.x, _point.y)) {
                return block
            }
        }

        return null
    }

    /**
     * Scans forward from _dataIndex toward newer rows and returns the first finite close. Example:
     * a NaN close at 3 and 105 at 4 give 105 for index 3. An unknown code, an out-of-range index
     * or only non-finite values give null.
     */
    fun getLatestPrice(_dataCode: String, _dataIndex: Int): Double? {
        val data: ArrayList<DChartDataManager.ChartData> = this.getChartData(_dataCode) ?: return null

        if (_dataIndex < 0 || _dataIndex >= data.size) return null

        for (i in _dataIndex until data.size) {
            val price = data[i].closePrice

            if (price.isNaN() || price.isInfinite()) {
                continue
            }

            return price
        }

        return null
    }

    /**
     * Same forward scan as getLatestPrice, over the volume field.
     */
    fun getLatestVolume(_dataCode: String, _dataIndex: Int): Double? {
        val data: ArrayList<DChartDataManager.ChartData> = this.getChartData(_dataCode) ?: return null

        if (_dataIndex < 0 || _dataIndex >= data.size) return null

        for (i in _dataIndex until data.size) {
            val volume = data[i].volume

            if (volume.isNaN() || volume.isInfinite()) {
                continue
            }

            return volume
        }

        return null
    }

    /**
     * Same forward scan as getLatestPrice, over the value field.
     */
    fun getLatestValue(_dataCode: String, _dataIndex: Int): Double? {
        val data: ArrayList<DChartDataManager.ChartData> = this.getChartData(_dataCode) ?: return null

        if (_dataIndex < 0 || _dataIndex >= data.size) return null

        for (i in _dataIndex until data.size) {
            val value = data[i].value

            if (value.isNaN() || value.isInfinite()) {
                continue
            }

            return value
        }

        return null
    }

    /**
     * Converts a datetime to an X pixel through the nearest row index and the current
     * getPointXByIndex mapping.
     */
    fun getNearestPointXByDatetime(_dataCode: String, _datetime: Double): Float {
        val dataIndex: Int = this.getNearestDatetimeIndex(_dataCode, _datetime)
        return this.getPointXByIndex(dataIndex)
    }

    /**
     * Finds the row index for a datetime. The key format depends on the input's size: above
     * 100000000 the input is compared against date * 1000000 + time, or against date * 1000000
     * alone when the last row's time is not positive; otherwise it is compared with plain dates.
     * The type numbers passed to the cache equal ChartDataType DATE_TIME, DATE_EMPTYTIME and DATE.
     */
    fun getNearestDatetimeIndex (_dataCode : String, _datetime : Double) : Int {
        val data = getChartData(_dataCode) ?: return 0
        var datetimes : ArrayList<Double>?

        if (_datetime > 100000000) {
            // An empty row list yields Int.MIN_VALUE here, which selects the date-only form.
            datetimes = if ((data.lastOrNull()?.time ?: Int.MIN_VALUE) > 0) {
                dataManager.getCachedChartDataArray(_dataCode, periodType, periodVal, 10)
                    ?: arrayListOf<Double>().apply {
                        for (it in data)
                            add(it.date.toDouble()
                                .times(1000000)
                                .plus(it.time))
                    }
            } else {
                dataManager.getCachedChartDataArray(_dataCode, periodType, periodVal, 11)
                    ?: arrayListOf<Double>().apply {
                        for (it in data)
                            add(it.date.toDouble()
                                .times(1000000))
                    }
            }
        } else {
            // When the data manager has no cached list, each branch builds the same key list from
            // the raw rows.
            datetimes = dataManager.getCachedChartDataArray(_dataCode, periodType, periodVal, 8)
                ?: arrayListOf<Double>().apply {
                for (it in data)
                    add(it.date.toDouble())
            }
        }

        // The search starts at dataCount - 1, the chart-wide count, not this code's list size.
        // lastIndex is the answer when that start lies past this list.
        var index = kotlin.math.max(0, dataCount - 1)
        val lastIndex = kotlin.math.max(0, datetimes.size - 1)

        if (datetimes.size == 0)
            return 0

        if (datetimes.size > 0) {
            // Any datetime at or before the first entry maps to row 0.
            if (_datetime <= datetimes[0])
                return 0

            if (index < datetimes.size) {
                // Any datetime at or after the entry at the start index maps to that index.
                if (_datetime >= datetimes[index])
                    return kotlin.math.max(index, 0)

                // binary search between the first entry and the last drawn data index
                var lastIndex = index
                // Binary search with firstIndex 0 and lastIndex at the start index, ending on an
                // exact match or when the bounds cross, which returns the next later entry.
                // Example: keys 10, 20, 30, 40, 50, dataCount 5 and input 35: 35 < 50, then mid 2
                // gives 35 > 30, mid 3 gives 35 < 40, the bounds cross and 3 is returned.
                index /= 2
                if (index < datetimes.size) {
                    var firstIndex = 0
                    while (!_datetime.isNaN()) {
                        if(datetimes[index] == _datetime) {
                            break;
                        } else if (_datetime > datetimes[index]) {
                            firstIndex = index + 1
                        } else if ( _datetime < datetimes[index]) {
                            lastIndex = index - 1
                        }
                        // When the bounds cross, firstIndex points at the smallest entry larger
                        // than the input.
                        if (lastIndex < firstIndex)
                            return firstIndex
                        index = (firstIndex + lastIndex) / 2
                    }
                    // Reached on an exact match, or at once with index / 2 when the input is NaN,
                    // since the loop condition is then false.
                    return index
                }
            }
        }
        // Used when dataCount - 1 is not a valid index into this code's key list.
        return lastIndex
    }

    /**
     * True when the window's last slot reaches the newest row plus the leading-span slots.
     * Example: dataCount 100, leadingSpanCount 26 and drawDataCount 50 make any drawDataIndex of
     * 76 or more the end. Before initialization it is always true.
     */
    val isShownLastIndex : Boolean
        get() {
            if (!isChartInitialized)
                return true
            return if (isShownSpecialChart)
                specialChartDataCount + leadingSpanCount - drawDataCount < drawDataIndex + 1
            else
                dataCount + leadingSpanCount - drawDataCount < drawDataIndex + 1
        }

    /**
     * True when the content's right edge is no more than one barSpace beyond the visible width at
     * the current offset.
     */
    val isContentScrolledEnd : Boolean
        get() {
        return scrollView.contentLayout.layoutParams.width
                .minus(scrollView.contentOffsetX + rect.width()) <= barSpace
        }

    /**
     * Either test counts, so a window that is index-wise or pixel-wise at the end keeps following
     * new data.
     */
    val isScrollEnd get() = isShownLastIndex || isContentScrolledEnd

    /**
     * Scrolls to the content width as X; the scroll view decides how far past the last page it may
     * go.
     */
    fun scrollEnd (_smooth : Boolean) {
        if (_smooth) {
            scrollView.smoothScrollTo(scrollView.contentLayout.layoutParams.width, 0)
        } else {
            scrollView.scrollTo(scrollView.contentLayout.layoutParams.width, 0)
        }
    }

    /**
     * Places the window so it ends at the last row plus the leading-span slots. Example: 100 + 26
     * - 50 = 76. With fewer rows than slots the result is negative, such as 30 + 0 - 50 = -20.
     */
    private fun updateDrawDataIndexToEnd() {
        drawDataIndex = if (isShownSpecialChart)
            specialChartDataCount + leadingSpanCount - drawDataCount
        else
            dataCount + leadingSpanCount - drawDataCount
    }

    /**
     * Restores a visible count in priority order: sent, then rotate, then saved, each capped at
     * _dataCount. Example: a sent count of 200 with 120 rows shows 120. The rotate and saved
     * counts are cleared to -1 once used, while sentDrawDataCount keeps its value. If none is
     * positive, nothing changes.
     */
    private fun loadDrawDataCount (_dataCount : Int) {

        if (subConfig.sentDrawDataCount > 0) {
            sentDrawDataCount = subConfig.sentDrawDataCount
            subConfig.sentDrawDataCount = -1
        }

        // sentDrawDataCount is taken over from subConfig just above, so a count handed in through
        // subConfig wins over the others.
        if (sentDrawDataCount > 0) {
            setDrawDataCountConfig(kotlin.math.min(sentDrawDataCount, _dataCount))
        } else if (subConfig.rotateDrawDataCount > 0) {
            setDrawDataCountConfig(kotlin.math.min(subConfig.rotateDrawDataCount, _dataCount))
            subConfig.rotateDrawDataCount = -1
        } else if (subConfig.savedDrawDataCount > 0) {
            setDrawDataCountConfig(kotlin.math.min(subConfig.savedDrawDataCount, _dataCount))
            subConfig.savedDrawDataCount = -1
        }
    }

    /**
     * Returns a new array each call, so callers cannot add or remove blocks through it.
     */
    fun getBlocks() : Array<DBlock> {
        if (isShownSpecialChart) return specialChartBlocks.toTypedArray()
        return blocks.toTypedArray()
    }

    /**
     * With the pager active, this returns the first pageCount blocks plus one more chosen by
     * blockPagerIndex. Example: 6 blocks, pageCount 3 and pager index 1 give blocks 0, 1, 2 and 4.
     * Without the pager, pageCount is Int.MAX_VALUE and every block is returned.
     */
    fun getShownBlocks() : Array<DBlock> {
        if (isShownSpecialChart) return specialChartBlocks.toTypedArray()

        val pageCount = getBlockPagerCount()
        if (pageCount < blocks.size) {
            val shownBlocks = ArrayList<DBlock>()
            for (i in 0 until pageCount) {
                shownBlocks.add(blocks[i])
            }

            // XAxis Block & Page Index
            val idx = kotlin.math.min(pageCount + blockPagerIndex, blocks.size - 1)
            // The pager slot's index is capped at the last block, so an index that is too large
            // shows the final block.
            shownBlocks.add(blocks[idx])

            return shownBlocks.toTypedArray()
        }

        return blocks.toTypedArray()
    }

    /**
     * Detects a candle-volume or equi-volume graph and switches the three mapping function fields.
     * Every caller that goes through getPointXByIndex, getDataIndexByPointX or getBarSpace then
     * uses per-row widths from barSpaceArray.
     */
    private fun updateCandleVolumeSettings() {
        isShownCandleVolume = false
        candleVolumeGraph = null
        for (block in blocks) {
            for (graph in block.graphs) {
                // break leaves only the inner loop, so the stored graph is the first match in the
                // last block that has one.
                if (graph is DCandleVolumeGraph || graph is DEquiVolumeGraph) {
                    isShownCandleVolume = true
                    candleVolumeGraph = graph
                    break
                }
            }
        }

        // The swap is also undone here: with no such graph the uniform mapping functions are
        // restored.
        if (isShownCandleVolume) {
            getBarSpace = this::getBarSpaceForCandleVolume
            getDataIndexByPointX = this::getDataIndexByPointXForCandleVolume
            getPointXByIndex = this::getPointXByIndexForCandleVolume
        } else {
            getBarSpace = this::getBarSpaceValue
            getDataIndexByPointX = this::getDataIndexByPointXValue
            getPointXByIndex = this::getPointXByIndexValue
        }
    }

    /**
     * Finds a graph of type SPECIAL_CHART and rebuilds specialChartBlocks as one fresh block
     * holding a new graph with the same name, type and data code. That block's rect stays empty
     * until updateBlockRect fills it.
     */
    private fun updateSpecialChartSettings() {
        specialChartGraph = null
        var hasSpecialChartGraph = false

        for (block in blocks) {
            for (graph in block.graphs) {
                if (graph.config.graphType == DGraph.GraphType.SPECIAL_CHART) {
                    specialChartGraph = graph
                    hasSpecialChartGraph = true
                    break
                }
            }
        }

        // Leaving special-chart mode wipes all loaded data through clearData.
        if (isShownSpecialChart && hasSpecialChartGraph != isShownSpecialChart) {
            clearData()
        }

        // Any graph of that type turns the mode on, whichever block holds it.
        if (hasSpecialChartGraph) {
            isShownSpecialChart = true
            specialChartBlocks.clear()

            specialChartGraph?.let { graph ->
                val specialChartBlock = DBlock(this, RectF())
                specialChartBlocks.clear()

                // The local name shadows the field; this is the copy inside the new block, not the
                // source graph.
                val specialChartGraph = specialChartBlock.addGraph(graph.config.graphName, graph.config.graphType, graph.config.dataCode)
                if (specialChartGraph != null) {
                    // The copy takes the source graph's config object, then joins the special
                    // block only when creation succeeded.
                    specialChartGraph.config = graph.config
                    specialChartBlocks.add(specialChartBlock)
                }
            }
        }
        else {
            isShownSpecialChart = false
        }
    }

    /**
     * Only a visible BULLBEAR graph turns the flag on; hidden ones leave it false.
     */
    private fun updateBullBearSettings() {
        isShownBullBear = false
        bullBearGraph = null
        for (block in blocks) {
            for (graph in block.graphs) {
                if (graph.config.graphType == DGraph.GraphType.BULLBEAR) {
                    if (graph.config.isVisible) {
                        isShownBullBear = true
                        bullBearGraph = graph
                        break
                    }
                }
            }
        }
    }

    /**
     * Checks only the first graph of the first block from getBlocks. When a flag goes false the
     * stored graph reference is left as it is, and the update methods act on any non-null
     * reference.
     */
    private fun updateExtraChartSettings() {
        isShownDomesticIndexAreaGraph = false
        isShownGlobalIndexAreaGraph = false
        isShownIntradayGraph = false

        // A graph of one of these classes sets its flag and is cached for updateChartRect and
        // setPacketData.
        if (getFirstGraph() is DDomesticIndexAreaGraph) {
            isShownDomesticIndexAreaGraph = true
            domesticIndexAreaGraph = getFirstGraph() as DDomesticIndexAreaGraph
        }

        if (getFirstGraph() is DGlobalIndexAreaGraph) {
            isShownGlobalIndexAreaGraph = true
            globalIndexAreaGraph = getFirstGraph() as DGlobalIndexAreaGraph
        }

        if (getFirstGraph() is DIntradayGraph) {
            isShownIntradayGraph = true
            intradayGraph = getFirstGraph() as DIntradayGraph
        }
    }

    /**
     * Recomputes the outer and inner areas. Example: width 1000, left axis 0, right axis 120,
     * extraRightMargin 20 with useExtraRightMargin, and a limit bar of 10 with
     * showUpperLowerLimitBar: outer right is 880, the extra is 20 / 200 * 250 = 25, and inner
     * right is 880 - 25 - 20 = 835.
     */
    private fun updateChartRect() {


        if (rect.height()==0f) return

        // The outer area spans from the left axis to the right axis across the full height.
        outerAreaRect = RectF(leftYAxisWidth, 0f, leftYAxisWidth + rect.width() - leftYAxisWidth - rightYAxisWidth, 0f + rect.height())
        // The extra margin is a share of a quarter of the chart width: config value / 200 times
        // width / 4.
        val extra = if (config.useExtraRightMargin) config.extraRightMargin / 200f * (rect.width() / 4f) else 0f
        val lowerLimitBar = if (config.showUpperLowerLimitBar) upperLowerLimitBarWidth * 2f else 0f
        innerAreaRect = RectF(leftYAxisWidth, 0f, leftYAxisWidth + rect.width() - leftYAxisWidth - rightYAxisWidth - extra - lowerLimitBar,0f + rect.height())

        // Bar sizes are derived again from the current zoom because the inner width may have
        // changed.
        chartInnerView?.setBarSize(scrollView.zoomScale)

        // At most one extra graph is synced, in this order. With none shown, the tooltip is hidden
        // instead.
        if (isShownDomesticIndexAreaGraph) {
            updateDomesticIndexAreaGraph()
        }
        else if (isShownGlobalIndexAreaGraph) {
            updateGlobalIndexAreaGraph()
        }
        else if (isShownIntradayGraph) {
            updateIntradayGraph()
        }
        else {
            chartInnerView?.hideTooltipView()
        }
    }

    /**
     * Sets every block's rect for one of three layouts: special chart, block pager, or plain ratio
     * stacking. It then marks drawing tools for rect updates and sends the block-changed event.
     */
    fun updateBlockRect() {

        if (rect.height()==0f)
            return

        // Special chart layout: the single special block fills the whole chart.
        if (isShownSpecialChart) {
            val block = specialChartBlocks.firstOrNull() ?: return

            // sync x/y axis
            blocks.firstOrNull()?.let {
                val xAxis = it.xAxis
                if (xAxis != null) {
                    DXAxis(this).config = xAxis.config
                    // The special block reuses the first normal block's XAxis object itself, while
                    // the two Y axes only receive copies of its configs.
                    block.xAxis = xAxis
                }

                val leftYAxis = it.leftYAxis
                if (leftYAxis != null) {
                    block.leftYAxis?.config = leftYAxis.config
                }

                val rightYAxis = it.rightYAxis
                if (rightYAxis != null) {
                    block.rightYAxis?.config = rightYAxis.config
                }
            }

            // Uses rect.right and rect.bottom as size, which matches rect.width and rect.height
            // because the rect starts at 0,0 after setChartRect.
            block.rect = RectF(0f,0f,rect.right, rect.bottom)
        }
        else {
            // use block pager
            val pageCount = getBlockPagerCount()
            var posY = 0f
            // The pager applies only when there are more blocks than the sub-block count.
            if (pageCount < blocks.size) {
                // Clamps the pager index into 0 through blocks.size - pageCount - 1, so it always
                // names one of the blocks after the first pageCount.
                blockPagerIndex = kotlin.math.max(kotlin.math.min(blockPagerIndex, blocks.size - pageCount - 1), 0)

                var total = 0.0
                var i = 0
                // Heights are ratios of the sum over the first pageCount + 1 blocks, so the paged
                // slot is sized by the block at index pageCount.
                while (i < pageCount + 1) {
                    val block = blocks[i++]
                    total += block.config.ratio
                }

                i = 0
                while (i < blocks.size) {
                    val block = blocks[i++]
                    // Example: 5 blocks of ratio 1, pageCount 3, height 800 and pager index 1 give
                    // 200 px each. Blocks 0 to 2 sit at 0, 200 and 400, block 3 is zeroed and
                    // block 4 fills 600 to 800.
                    val height = rect.height() * (block.config.ratio / total).toFloat()
                    // A block being dragged keeps its rect so the drag position is not overwritten
                    // mid-gesture.
                    if (scrollView.movingBlock != block) {
                        block.rect = RectF(0f, posY, rect.width(), posY + height)
                    }

                    // Only the first pageCount blocks advance posY, so every block after them
                    // shares the bottom slot.
                    if (i - 1 < pageCount) {
                        posY += height
                    } else {
                        // Every block in the bottom slot except the one picked by blockPagerIndex
                        // gets an empty rect. That matches getShownBlocks, which picks index
                        // pageCount + blockPagerIndex.
                        if (blockPagerIndex != i-1-pageCount) {
                            block.rect = RectF(0f,0f,0f,0f)
                        }
                    }
                }
            } else {
                // Plain layout: the x-axis block gets a fixed xAxisHeight and the other blocks
                // split the rest by ratio. Example: height 800, xAxisHeight 60 and ratios 2 and 1
                // give about 493.3 and 246.7.
                var withoutXAxisRatio = 0f
                var hasXAxisBlock = false
                for (block in blocks) {
                    if (block.isXAxisBlock()) {
                        hasXAxisBlock = true
                    } else {
                        withoutXAxisRatio += block.config.ratio
                    }
                }

                for (block in blocks) {
                    // The ratio sum leaves out x-axis blocks; with no x-axis block the full height
                    // is shared.
                    val blockHeight = if (hasXAxisBlock) {
                        if (block.isXAxisBlock()) xAxisHeight else (rect.height() - xAxisHeight) * ((block.config.ratio) /withoutXAxisRatio).toFloat()
                    }
                    else {
                        rect.height() * (block.config.ratio /withoutXAxisRatio).toFloat()
                    }

                    // A dragged block keeps its rect, but its height still advances posY, so the
                    // blocks below it stay in place.
                    if (scrollView.movingBlock != block) {
                        block.rect = RectF(0f, posY, rect.width(), posY + blockHeight)
                    }

                    posY += blockHeight
                }
            }
        }
        // Drawing tools cache pixel positions, so every tool must recompute them after block
        // geometry changes.
        autoTrendLineTool.needsUpdateRect = true
        for (tool in drawingTools) {
            tool.needsUpdateRect = true
        }

        sendBlockChangedEvent()
    }

    /**
     * Finds both blocks by identity and swaps them only when both are present. If the same block
     * is passed twice, the swap changes nothing but layout, data and events still run.
     */
    fun swapBlocks(_movingBlock : DBlock, _targetBlock : DBlock) {
        var movingIndex = -1
        var targetIndex = -1
        for ((idx, block) in blocks.withIndex()) {
            if (block === _movingBlock) {
                movingIndex = idx
                break
            }
        }
        for ((idx, block) in blocks.withIndex()) {
            if (block === _targetBlock) {
                targetIndex = idx
                break
            }
        }

        // Order: layout first so rects match the new order, then graph data for newly shown
        // blocks, then the events.
        if (movingIndex >= 0 && targetIndex >= 0) {
            Collections.swap(blocks, movingIndex, targetIndex)
            updateBlockRect()
            updateGraphData()
            sendBlockSwappedEvent(movingIndex, targetIndex)
            sendBlockChangedEvent()
        }
    }

    /**
     * Removes the block found by identity; an unknown block changes nothing and sends no event.
     */
    fun removeBlock(_block : DBlock) {
        var removeIndex = -1

        for ((index, block) in blocks.withIndex()) {
            if (block === _block) {
                removeIndex = index
                break
            }
        }

        if (removeIndex >= 0) {
            blocks.removeAt(removeIndex)
            updateBlockRect()
            updateGraphData()
            requestDrawChart()
            sendBlockRemovedEvent(removeIndex)
        }
    }

    /**
     * Flips every draw type of every graph in the block: 0 becomes 1 and anything else becomes 0.
     */
    fun toggleFinanceDrawType(_block : DBlock) {

        for (graph in _block.graphs) {
            var idx = 0
            for (type in graph.config.drawTypes) {
                // The list is written by index while iterating it, which changes values only,
                // never the size.
                graph.config.drawTypes[idx] =
                    if (type == 0) 1
                    else 0
                // The graph is rebuilt after each flipped entry, not once per graph.
                graph.build()

                ++idx
            }
        }

        // -1, -1 tells the listener that settings changed without any real swap of blocks.
        sendBlockSwappedEvent(-1,-1)
    }

    /**
     * Null when getBlocks is empty; getBlocks follows special-chart mode.
     */
    fun getFirstBlock(): DBlock? {
        if (getBlocks().size == 0)
            return null
        return getBlocks().firstOrNull()
    }

    /**
     * Int.MAX_VALUE without the pager, which makes every pageCount < blocks.size test false.
     */
    fun getBlockPagerCount() : Int {
        if (!config.useBlockPager) return Int.MAX_VALUE

        return if (isLandscape) config.landscapeSubBlockCount
        else config.portraitSubBlockCount
    }

    /**
     * chartBlockIndex is always 0, so this is the first block from getBlocks, or null when there
     * is none.
     */
    fun getChartBlock() : DBlock? {
        val chartBlockIndex = this.chartBlockIndex
        val blocks = getBlocks()

        if (blocks.size <= chartBlockIndex)
            return null

        return blocks[chartBlockIndex]
    }

    /**
     * Empty string when there is no chart block or it has no graph; setBlockConfig compares this
     * before and after rebuilding.
     */
    private fun getChartGraphName() : String
            = getChartBlock()?.getFirstGraph()?.config?.graphName ?: ""

    /**
     * The first graph's data code serves as the primary code for data lookups, requests and new
     * graphs. It is empty when there are no graphs.
     */
    fun getDataCode() : String
            = getFirstGraph()?.config?.dataCode ?: ""

    /** 변경 전 차트 그래프의 blockIndex, graphIndex 를 Pair 형태로 반환 */
    @Throws(JSONException::class)
    fun setChartType(_graphName: String): Pair<Int, Int> {
        val chartBlockIndex = this.chartBlockIndex
        val chartGraphIndex = this.chartGraphIndex
        // Without a chart block nothing is changed or redrawn, and the two indexes are returned as
        // read. The chart block is the normal layout's, also while a special chart is shown, as
        // updateSpecialChartSettings reads the special chart from it.
        val aBlock = blocks.getOrNull(chartBlockIndex) ?: return Pair(chartBlockIndex, chartGraphIndex)

        // Order matters: the special-chart flags are refreshed before layout, because
        // updateBlockRect branches on isShownSpecialChart. That refresh may also call clearData
        // when a special chart is removed.
        aBlock.setChartGraph(_graphName, getDataCode())

        // Only the special-chart state is refreshed here. The candle-volume and bull-bear flags
        // keep their previous values.
        updateSpecialChartSettings()
        updateBlockRect()
        makeData()
        redraw()

        return Pair(chartBlockIndex, chartGraphIndex)
    }

    /** blockIndex, graphIndex 를 Pair 형태로 반환 */
    @Throws(JSONException::class)
    fun addGraph(_jsonString: String): Pair<Int, Int> {
        // -1 is the returned value when nothing was added. Unlike the other overload, the graph
        // index also starts at -1.
        var graphIndexInBlock = -1  // 블럭 내부의 그래프 DataIndex, Normal 인 경우는 0 일 수 밖에 없음
        var blockIndex = -1        // 그래프 추가로 인해 추가된 블럭 Index 값

        // A malformed string throws JSONException out of this method, as @Throws declares. A
        // missing chart block returns (-1, -1) before any change.
        val graphInfo = JSONObject(_jsonString)
        val chartBlock = getChartBlock() ?: return Pair(blockIndex, graphIndexInBlock)

        // 추가할 그래프 쪽으로 rightYAxis 설정을 변경한다
        val newBlock = DBlock(this, RectF())
        // Only a graph that later lands in this new block shows the price box; graphs merged into
        // the chart block never see it.
        newBlock.rightYAxis?.config?.isVisibleCurrentPriceBox = true

        val graphName = graphInfo.optString("graphName")
        // A missing or non-numeric graphType becomes 0.
        val graphType = graphInfo.optString("graphType").toIntOrNull() ?: 0
        var dataCode = graphInfo.optString("dataCode")
        // An empty data code means the graph follows the primary code.
        if (dataCode == "") {
            dataCode = getDataCode()
        }

        // 그래프 추가, 그래프를 추가한 블럭 번호 (lastBlock + 1) 가 생성도니다.
        val addGraph = newBlock.addGraph(graphName, graphType, dataCode)
        // A factory graph is accepted when the requested type is CHART or SPECIAL_CHART, or equals
        // the graph's type after the JSON has been applied. Otherwise nothing is added and (-1,
        // -1) is returned.
        if (addGraph != null) {
            DChartUtil.setJSONObject(addGraph.config, graphInfo)
            if (graphType == DGraph.GraphType.CHART || graphType == DGraph.GraphType.SPECIAL_CHART || graphType == addGraph.config.graphType) {
                // vertUnitCalcType 3 places the graph inside the chart block and shares its axes.
                // Any other value appends the new block at the end.
                when (addGraph.config.vertUnitCalcType) {
                    3 -> {            // 다른 그래프와 X축, Y축 연동, currentBlock 에 추가해줘야 한다.
                        addGraph.setBlock(chartBlock)
                        addGraph.build()
                        chartBlock.graphs.add(addGraph)
                        blockIndex = chartBlockIndex
                        graphIndexInBlock = chartBlock.graphs.size - 1
                    }
                    else -> {
                        addGraph.build()                    // NORMAL
                        blocks.add(newBlock)
                        blockIndex = blocks.size - 1
                        graphIndexInBlock = 0
                    }
                }
            }
        } else {
            // Graphs the factory does not know are looked up in the calculator by type. Unknown
            // names leave both indexes at -1.
            when (graphType) {
                DGraph.GraphType.INDICATOR -> {
                    when (val calculator = calculator.getIndicator(graphName)) {
                        null -> {
                        }
                        else -> {
                            // For indicators, minMaxY 3 means an overlay in the chart block;
                            // anything else gets a new block.
                            when (calculator.minMaxY.toInt()) {
                                3 -> {            // 다른 그래프와 X축, Y축 연동, currentBlock 에 추가해줘야 한다.
                                    val addIndicator = chartBlock.addCalcIndicator(calculator, dataCode)
                                    DChartUtil.setJSONObject(addIndicator?.config, graphInfo)
                                    addIndicator?.build()

                                    blockIndex = chartBlockIndex
                                    graphIndexInBlock = chartBlock.graphs.size - 1
                                }
                                else -> {                                            // NORMAL
                                    val addIndicator = newBlock.addCalcIndicator(calculator, dataCode)
                                    DChartUtil.setJSONObject(addIndicator?.config, graphInfo)
                                    addIndicator?.build()

                                    blocks.add(newBlock)
                                    blockIndex = blocks.size - 1
                                    graphIndexInBlock = 0
                                }
                            }
                        }
                    }
                }
                // Search and bull-bear formulas always go into the chart block, and their
                // graphType is forced after the JSON is applied.
                DGraph.GraphType.SEARCH -> {
                    when (val calculator = calculator.getSearch(graphName)) {
                        null -> {
                        }
                        else -> {
                            val addSearch = chartBlock.addCalcIndicator(calculator, dataCode)
                            DChartUtil.setJSONObject(addSearch?.config, graphInfo)
                            addSearch?.config?.graphType = DGraph.GraphType.SEARCH
                            addSearch?.build()

                            blockIndex = chartBlockIndex
                            graphIndexInBlock = chartBlock.graphs.size - 1
                        }
                    }
                }
                DGraph.GraphType.BULLBEAR -> {
                    when (val calculator = calculator.getBullBear(graphName)) {
                        null -> {
                        }
                        else -> {
                            val addBullBear = chartBlock.addCalcIndicator(calculator, dataCode)
                            DChartUtil.setJSONObject(addBullBear?.config, graphInfo)
                            addBullBear?.config?.graphType = DGraph.GraphType.BULLBEAR
                            addBullBear?.build()

                            blockIndex = chartBlockIndex
                            graphIndexInBlock = chartBlock.graphs.size - 1
                        }
                    }
                }
            }
        }

        // Runs for every outcome, including when nothing was added, so layout and data are always
        // rebuilt.
        updateBlockRect()
        makeData()
        redraw()

        return Pair(blockIndex, graphIndexInBlock)
    }

    /** 새로운 그래프를 추가한다
     * @param _graphName 그래프 이름
     * @param _graphType 그래프 타입*/
    @Throws(JSONException::class)
    fun addGraph(_graphName: String, _graphType: String) : Pair<Int, Int> {
        // Starts at 0 here, so a NORMAL factory graph returns (new block index, 0); every failure
        // sets it to -1.
        var graphIndexInBlock = 0      // 블럭 내부의 그래프 DataIndex, Normal 인 경우는 0
        var blockIndex = -1        // 그래프 추가로 인해 추가된 블럭 Index 값

        val dataSource = getDataCode()
        // A missing chart block returns (-1, -1) before any change.
        val chartBlock = getChartBlock() ?: return Pair(blockIndex, -1)

        val newBlock = DBlock(this, RectF())
        val addOldGraph: DGraph? = newBlock.addGraph(_graphName, _graphType.toIntOrNull() ?: 0, dataSource)
        // Same placement rule as the JSON overload, but with factory defaults only.
        // updateBlockRect runs only in the branches that append a block.
        if (addOldGraph != null) {
            when (addOldGraph.config.vertUnitCalcType) {
                3 -> {             // 다른 그래프와 X축, Y축 연동
                    addOldGraph.setBlock(chartBlock)
                    addOldGraph.build()
                    chartBlock.graphs.add(addOldGraph)

                    blockIndex = chartBlockIndex
                    graphIndexInBlock = chartBlock.graphs.size - 1
                }
                else -> {                                            // NORMAL
                    // Built before being appended, so its config is complete before layout sees
                    // it.
                    addOldGraph.build()
                    blocks.add(newBlock)
                    updateBlockRect()

                    blockIndex = blocks.size - 1
                }
            }
        } else {
            // A missing or non-numeric type becomes 0 and so reaches the else branch, which
            // returns -1 as the graph index.
            when (_graphType.toIntOrNull() ?: 0) {
                DGraph.GraphType.INDICATOR -> {
                    when (val calculator = calculator.getIndicator(_graphName)) {
                        null -> {
                            graphIndexInBlock = -1
                        }
                        else -> {
                            when (calculator.minMaxY.toInt()) {
                                3 -> {            // 다른 그래프와 X축, Y축 연동
                                    chartBlock.addCalcIndicator(calculator, dataSource)?.build()

                                    blockIndex = chartBlockIndex
                                    graphIndexInBlock = chartBlock.graphs.size - 1
                                }
                                else  -> {                                // NORMAL
                                    newBlock.addCalcIndicator(calculator, dataSource)?.build()
                                    blocks.add(newBlock)
                                    updateBlockRect()

                                    blockIndex = blocks.size - 1
                                    graphIndexInBlock = 0
                                }
                            }
                        }
                    }
                }
                DGraph.GraphType.SEARCH -> {
                    when (val calculator = calculator.getSearch(_graphName)) {
                        null -> {
                            graphIndexInBlock = -1
                        }
                        else -> {
                            val addSearch = chartBlock.addCalcIndicator(calculator, dataSource)
                            addSearch?.config?.graphType = DGraph.GraphType.SEARCH
                            addSearch?.build()

                            blockIndex = chartBlockIndex
                            graphIndexInBlock = chartBlock.graphs.size - 1
                        }
                    }
                }
                DGraph.GraphType.BULLBEAR -> {
                    when (val calculator = calculator.getBullBear(_graphName)) {
                        null -> {
                            graphIndexInBlock = -1
                        }
                        else -> {
                            val addBullBear = chartBlock.addCalcIndicator(calculator, dataSource)
                            addBullBear?.config?.graphType = DGraph.GraphType.BULLBEAR
                            addBullBear?.build()

                            blockIndex = chartBlockIndex
                            graphIndexInBlock = chartBlock.graphs.size - 1
                        }
                    }
                }
                else -> {
                    graphIndexInBlock = -1
                }
            }
        }

        // Overlays added to the chart block do not change block sizes, so only data and drawing
        // are refreshed here.
        makeData()
        redraw()

        return Pair(blockIndex, graphIndexInBlock)
    }

    /**
     * Negative indexes return before anything changes. An index past the block list skips the
     * removal, but layout, data and redraw still run.
     */
    fun removeGraphAt(blockIndex: Int, graphIndex: Int) {
        if (blockIndex < 0 || graphIndex < 0) {
            return
        }

        // A block left with no graphs is dropped as well, and its index is reported through
        // sendBlockRemovedEvent.
        if (blocks.size > blockIndex) {
            val aBlock = blocks[blockIndex]
            aBlock.removeGraph(graphIndex)
            if (aBlock.graphs.isEmpty()) {
                // 블럭 내에 그래프가 하나도 없다면 블럭 자체를 삭제한다.
                blocks.removeAt(blockIndex)
                sendBlockRemovedEvent(blockIndex)
            }
        }

        // Runs after either outcome, so the change event at the end is sent even if nothing was
        // removed.
        updateBlockRect()
        makeData()
        redraw()

        sendBlockChangedEvent()
    }

    /** 그래프 이름 해당하는 첫번째 그래프 삭제 */
    fun removeGraphByName(_graphName: String) {
        // 모든 그래프 삭제 시 블럭을 제거해야함
        val graphLocation: Pair<Int, Int> = getFirstGraphLocation(_graphName)
        // A name that is not found gives (-1, -1), which removeGraphAt turns into an immediate
        // return.
        removeGraphAt(graphLocation.first, graphLocation.second)
    }

    /** 이름에 해당하는 첫번째 그래프의 위치를 반환 */
    private fun getFirstGraphLocation(graphName: String): Pair<Int, Int> {
        // Searches blocks, never specialChartBlocks, in block order and then graph order,
        // comparing names without regard to case.
        var firstBlockIndex = -1
        var firstGraphIndex = -1
        for (i in 0 until blocks.size) {
            val aBlock: DBlock = blocks[i]
            for (j in 0 until aBlock.graphs.size) {
                val aGraph = aBlock.graphs[j]
                if (aGraph.getConfig().graphName.equals(graphName, ignoreCase = true)) {
                    firstBlockIndex = i
                    firstGraphIndex = j

                    return Pair(firstBlockIndex, firstGraphIndex)
                }
            }
        }

        return Pair(firstBlockIndex, firstGraphIndex)
    }

    /**
     * Null when there is no block or the first block has no graphs.
     */
    fun getFirstGraph(): DGraph? {
        val firstBlock = getFirstBlock() ?: return null
        if (firstBlock.graphs.size == 0) {
            return null
        }

        return firstBlock.getFirstGraph()
    }

    /** DFinanceGraph or DFinanceBandGraph (Ichimoku) 검색 */
    fun getFirstFinanceGraph() : DFinanceGraph? {
        // The search stops at the first graph of either class. When that graph is a
        // DFinanceBandGraph the result is null, even if a DFinanceGraph comes later.
        for (block in blocks) {
            for (graph in block.graphs) {
                val isTargetGraph = (graph is DFinanceGraph || graph is DFinanceBandGraph)

                if (!isTargetGraph) {
                    continue
                }

                return if (graph is DFinanceGraph) {
                    graph
                } else {
                    null
                }
            }
        }

        return null
    }

    /** 전체 그래프의 최대, 최소값과 세로 단위를 초기화한다. */
    private fun refreshGraphs() {
        // The bounds are reset to the opposite infinities so the next computed value becomes both
        // max and min, and the vertical unit is reset to 0.
        for (aBlock in blocks)  {
            for (aGraph in aBlock.graphs)
            {
                // 계산 초기화
                aGraph.maxValue = Double.NEGATIVE_INFINITY
                aGraph.minValue = Double.POSITIVE_INFINITY
                aGraph.setVertUnit(0.0)
            }
        }
    }

    /**
     * Rows are keyed by code plus the current period, so after a period change this reads a
     * different list, or null.
     */
    fun getChartData(_dataCode: String): ArrayList<DChartDataManager.ChartData>? {
        return dataManager.getChartDataArray(_dataCode,  periodType, periodVal)
    }

    /**
     * needsUpdateRowData tells the drawing side that stored rows changed.
     */
    fun setChartData(_dataCode: String, _chartDataArray : ArrayList<DChartDataManager.ChartData>)  {
        dataManager.setChartDataArray(_dataCode, periodType, periodVal, _chartDataArray)
        needsUpdateRowData = true
    }

    /** 지표 데이터 반환   */
    fun getIndicatorData(_dataCode: String, _dataName: String): ArrayList<Double>? {
        // Indicator lists are stored per code, name and period like the chart rows.
        return dataManager.getIndicatorData(_dataCode, _dataName, periodType, periodVal)
    }

    /** 지표 데이터 설정 */
    fun setIndicatorData(_dataCode: String, _dataName: String, _dataList: ArrayList<Double>) {
        dataManager.setIndicatorData(_dataCode, _dataName, periodType, periodVal, _dataList)
        needsUpdateRowData = true
    }

    /**
     * Market data is keyed by code, key and period; setMarketPacketData writes it.
     */
    fun getMarketData(_dataCode: String, _marketDataKey: String) : ArrayList<DChartDataManager.MarketData>? {
        return dataManager.getMarketData(_dataCode, _marketDataKey, periodType, periodVal)
    }

    fun clearMarketData(_dataCode: String, _marketDataKey: String) {
        dataManager.clearMarketData(_dataCode, _marketDataKey, periodType, periodVal)
        needsUpdateRowData = true
    }

    /**
     * Finance data is keyed by code and finance index only, so one list serves every period.
     */
    fun clearFinanceData(_dataCode: String, _financeIndex: String) {
        dataManager.clearFinanceData(_dataCode, _financeIndex)
        needsUpdateRowData = true
    }
    /**
     * Clears graph data by name prefix for the code and flags the rows for redraw.
     */
    fun clearGraphData(_dataCode: String, _dataNamePrefix: String) {
        dataManager.clearGraphData(_dataCode, _dataNamePrefix)
        needsUpdateRowData = true
    }

    /**
     * These getters read the entry stored by setCodeData; an unknown code gives an empty string.
     */
    fun getTitle(_code: String) : String {
        return codeDataMap[_code]?.title ?: ""
    }

    fun getNumStepType(_code: String) : String {
        return codeDataMap[_code]?.numStepType ?: ""
    }

    fun getDecimalPoint(_code: String) : Int {
        // dotCount is held as a string; a missing entry or a non-numeric value gives 0 decimals.
        return codeDataMap[_code]?.dotCount?.toIntOrNull() ?: 0
    }

    fun getPrefix(_code: String) : String {
        return codeDataMap[_code]?.prefix ?: ""
    }

    fun getSuffix(_code: String) : String {
        return codeDataMap[_code]?.suffix ?: ""
    }

    /** DataType 에 해당하는 데이터 Array 반환 */
    fun getDataArrayList(_dataCode: String, type: Int, reverse: Boolean): ArrayList<Double> {
        // The data manager's cache wins when it has a list of this type for the current period.
        val cachedArray = dataManager.getCachedChartDataArray(_dataCode, periodType, periodVal, type)
        if (cachedArray != null) {
            // With reverse false the cached list itself is returned; with reverse true a reversed
            // copy is built.
            return if (reverse) ArrayList(cachedArray.reversed()) else cachedArray
        }

        var newDataList = ArrayList<Double>()
        // An unknown code gives an empty list, as does a type with no branch below.
        val dataList = getChartData(_dataCode) ?: return newDataList

        when (type) {
            ChartDataType.CLOSE ->
                newDataList = ArrayList(dataList.map { it.closePrice })
            ChartDataType.OPEN ->
                newDataList = ArrayList(dataList.map { it.openPrice })
            ChartDataType.HIGH ->
                newDataList = ArrayList(dataList.map { it.highPrice })
            ChartDataType.LOW ->
                newDataList = ArrayList(dataList.map { it.lowPrice })
            // Midpoint of low and high: high 110 and low 90 give 100.
            ChartDataType.LOWHIGH ->
                newDataList = ArrayList(dataList.map {(it.lowPrice + it.highPrice) / 2 })
            // Average of high, low and close: 110, 90 and 100 give 100.
            ChartDataType.TYPICAL ->
                newDataList = ArrayList(dataList.map { (it.highPrice + it.lowPrice + it.closePrice) / 3 })
            ChartDataType.VOLUME ->
                newDataList = ArrayList(dataList.map { it.volume })
            ChartDataType.AMOUNT ->
                newDataList = ArrayList(dataList.map { it.value })
            ChartDataType.DATE ->
                newDataList = ArrayList(dataList.map { it.date.toDouble() })
            ChartDataType.TIME ->
                newDataList = ArrayList(dataList.map { it.time.toDouble() })
            // Packs date and time into one sortable number: date 5 and time 120 give 5000120, the
            // same form getNearestDatetimeIndex compares against.
            ChartDataType.DATE_TIME ->
                newDataList = ArrayList(dataList.map { it.date * 1000000.0 + it.time.toDouble() })
            ChartDataType.DATE_EMPTYTIME ->
                newDataList = ArrayList(dataList.map { it.date * 1000000.0 })
        }

        // The reversed copy turns oldest-first rows into newest-first.
        return if (reverse) ArrayList(newDataList.reversed()) else newDataList
    }

    /**
     * Full recalculation: refresh each code's DCalc inputs from the stored rows, rebuild graph
     * data for the shown blocks, then recompute the leading span.
     */
    private fun makeData() {
        // 데이터 준비
        for (code in codeCalcMap.keys) {
            // Each DCalc gets seven fresh series for its own code, so calculations on different
            // codes do not mix.
            codeCalcMap[code]?.let { calc ->
                calc.d.v = getDataArrayList(code, ChartDataType.DATE_TIME, false)
                calc.o.v = getDataArrayList(code, ChartDataType.OPEN, false)
                calc.h.v = getDataArrayList(code, ChartDataType.HIGH, false)
                calc.l.v = getDataArrayList(code, ChartDataType.LOW, false)
                calc.c.v = getDataArrayList(code, ChartDataType.CLOSE, false)
                calc.v.v =
                    getDataArrayList(code, ChartDataType.VOLUME, false)
                calc.amount.v =
                    getDataArrayList(code, ChartDataType.AMOUNT, false)
            }
        }

        // 그래프 데이터들 생성하기
        for (block in getShownBlocks()) {
            // Only shown blocks are rebuilt; blocks hidden by the pager keep their old data until
            // they are shown.
            block.makeData()
        }

        // 가상선 간격 계산하기
        updateLeadingSpan()
    }

    /**
     * Partial refresh used after layout changes. Most graphs are rebuilt only when their data is
     * missing or shorter than dataCount, and market and finance graphs first request absent data
     * from the host.
     */
    private fun updateGraphData() {
        for (block in getShownBlocks()) {
            for (graph in block.graphs) {

                // 캔들 그래프 데이터 생성
                if (graph is DCandleGraph) {
                    // Plain candle graphs are skipped; only the net and zigzag variants derive
                    // their own series.
                    if (graph is DCandleNetGraph || graph is DZigzagGraph) {
                        graph.makeData()
                    }
                    continue
                }
                // 마켓 그래프 데이터 생성
                else if (graph is DMarketGraph) {
                    // Market data is always read for the primary code. An empty list triggers a
                    // host request, and makeData still runs on what is there.
                    val list = getMarketData(getDataCode(), graph.getConfig().extIndex)
                    if (list == null || list.size == 0) {
                        sendRequestMarketData(graph.getConfig().graphName)
                    }
                    graph.makeData()
                    continue
                }
                // 자금흐름 그래프 데이터 생성
                else if (graph is DFinanceGraph) {
                    // The finance graph's first indicator list tells whether data has arrived; an
                    // absent list triggers a request.
                    val list = graph.getIndicatorData(0)
                    if (list == null || list.size == 0) {
                        sendRequestFinanceData(graph.config.graphName)
                    }
                    graph.makeData()
                    continue
                }
                // 구름대 그래프 데이터 생성
                else if (graph is DIchimokuCloudGraph) {
                    graph.makeData()
                    continue
                }
                // 그 외 그래프는 데이터가 부족할 경우에만 생성
                else {
                    // Example: with dataCount 500, a graph holding 480 values is rebuilt, and one
                    // holding 500 is left alone.
                    val list = graph.getIndicatorData(0)
                    // A missing or empty list also triggers a rebuild.
                    if (list == null || list.size == 0 || list.size < dataCount) {
                        graph.makeData()
                    }
                }
            }
        }

        // 가상선 간격 계산하기
        updateLeadingSpan()
    }

    /**
     * Finds the largest leading-span count among eligible graphs' draws across all blocks and
     * records the graph that sets it. When the count changes, the window and content size follow.
     */
    private fun updateLeadingSpan() {
        // 가상선 간격 계산하기
        val prevLeadingSpanCount = leadingSpanCount
        leadingSpanCount = 0
        // With showLeadingSpan off the count stays 0, and no content reset runs even if the count
        // was above 0 before.
        if (config.showLeadingSpan) {
            for (block in blocks) {
                for (graph in block.graphs) {
                    // Eligible graphs: Ichimoku clouds only with leading spans visible, any other
                    // calculation graph, and finance graphs by name.
                    if ((graph is DIchimokuCloudGraph && graph.config.ichimokuLeadingSpanVisible) ||
                        (graph !is DIchimokuCloudGraph && graph.isCalcGraph()) ||
                        DGraphFactory.isFinanceGraph(graph.config.graphName)
                    ) {
                        graph.updateLeadingSpan()
                        for (draw in graph.draws) {
                            // Only a strictly larger count replaces the stored graph, so on ties
                            // the first graph found is kept.
                            if (leadingSpanCount < draw.leadingSpanCount) {
                                leadingSpanCount = draw.leadingSpanCount
                                maxLeadingSpanGraph = graph
                            }
                        }
                    }
                }
            }
            // The content width includes the leading-span slots, so a new count needs a size
            // reset, and a window at the end is moved to the new end.
            if (prevLeadingSpanCount != leadingSpanCount) {
                if (isScrollEnd) {
                    updateDrawDataIndexToEnd()
                }
                chartInnerView?.let { view ->
                    view.resetContentSize(true)
                    view.postInvalidate()
                }
            }
        }
    }

    /**
     * 데이터 요청 이벤트 Invoke
     */
    fun sendRequestData(isInit: Boolean) {
        // 틱 주기에서 데이터 수가 최대치에 도달한 경우에는 요청하지 않음
        if (!(periodType == PeriodType.PERIOD_TICK && DChartUtil.dataCountLimit <= dataCount)) {
            // 모든 코드로 데이터 요청
            for (code in codeDataMap.keys) {
                // A code that is in the map but has no CodeData entry is skipped.
                val data = codeDataMap[code] ?: continue
                // 초기가 아닐 경우 마지막 패킷기 종료패킷이면 요청하지 않음
                val lastData = data.isLastData
                // A non-initial request stops once a code's last packet carried the last-data
                // flag.
                if (!isInit && lastData) continue
                // 요청하고자 하는 데이터 정보 조회
                val dataRequestKey = dataManager.getChartDataRequestKey(code, periodType, periodVal)
                // An empty key from the data manager means there is nothing to request for this
                // code.
                if (dataRequestKey.isEmpty()) continue
                // 이미 요청한 데이터일 경우 건너뜀
                if (requestedDataMap.keys.contains(dataRequestKey)) continue
                // 데이터 요청
                val data2 = mapOf(
                    "init" to if (isInit) "1" else "0",
                    "code" to code,
                    "periodType" to periodType.value.toString(),
                    "periodValue" to "$periodVal",
                    "requestDataKey" to dataRequestKey
                )
                // All values go to the listener as strings; periodType is sent as its int value.
                chartListener?.onRequestData(data2)
                // 중복체크를 위한 요청 정보 저장
                requestedDataMap[dataRequestKey] = System.currentTimeMillis()
            }
            // 요청 제한시간 후 Handler postDelayed로 UI Thread를 호출하여 만료된 요청 정보를 정리하도록 함
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    // Each call schedules one cleanup on the main looper after the timeout, even
                    // when nothing was requested.
                    refreshRequestedDataMap()
                },
                dataRequestTimeoutInterval
            )
        }
    }

    /**
     * 요청시간이 지난 항목을 삭제함
     */
    private fun refreshRequestedDataMap() {
        // 요청 제한시간이 지난 항목 삭제
        val currentTimeMillis = System.currentTimeMillis()
        // Keeps only entries younger than the timeout. With 5000 ms, an entry 4000 ms old stays
        // and one 6000 ms old is removed, so that key can be requested again.
        requestedDataMap =
            requestedDataMap.filter { (currentTimeMillis - it.value) < dataRequestTimeoutInterval } as HashMap<String, Long>
    }

    /**
     * 현재 요청된 데이터가 있는지 체크
     */
    fun isChartDataRequested(): Boolean {
        // True while any request is younger than the timeout, the same age test
        // refreshRequestedDataMap uses to keep entries.
        for (key in requestedDataMap.keys) {
            val value = requestedDataMap[key]
            if (value != null) {
                // A value above 0 means time remains: 5000 - 3000 = 2000 counts as pending.
                if (dataRequestTimeoutInterval - (System.currentTimeMillis() - value) > 0) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * 마켓데이터 요청 이벤트 Invoke
     */
    fun sendRequestMarketData(_graphName: String) {
        // The request carries the graph name and the ext index the factory derives from it.
        val data = mapOf(
            "graphName" to _graphName,
            "extIndex" to DGraphFactory.getExtIndex(_graphName)
        )
        // 차트 데이터가 있을 경우에만 전송하기
        if (dataManager.getMaxDataCount() > 0) {
            // Nothing is sent until some chart rows exist, since market graphs line up with them.
            chartListener?.onRequestMarketData(data)
        }
    }

    /**
     * 자금흐름 데이터 요청 이벤트 Invoke
     */
    fun sendRequestFinanceData(_graphName: String) {
        // Same rule as market data: the finance index comes from the factory, and nothing is sent
        // without chart rows.
        val data = mapOf(
            "graphName" to _graphName,
            "financeIndex" to DGraphFactory.getFinanceIndex(_graphName)
        )
        if (dataManager.getMaxDataCount() > 0) {
            chartListener?.onRequestFinanceData(data)
        }
    }

    /**
     * 차트 클릭 이벤트 Invoke
     */
    fun sendChartClickEvent(f: PointF?) {
        // A null point is reported as 0.0, 0.0.
        val xp: String
        val yp: String
        if (f != null) {
            xp = "${f.x}"
            yp = "${f.y}"
        } else {
            xp = "0.0"
            yp = "0.0"
        }
        chartListener?.onChartClicked(
            mapOf(
                "xp" to xp,
                "yp" to yp
            )
        )
    }

    /**
     * 블럭변경에 따른 블럭인디케이터 변경 처리 Invoke
     */
    private fun sendBlockChangedEvent() {
        // The pager view is marked visible only when blocks.size - 1 exceeds the page count.
        // Example: 6 blocks and pageCount 3 give "1" and a count of 3. With the pager off the
        // count is Int.MAX_VALUE, which gives "0" and 0.
        val isHiddenBlockPagerView = if (blocks.size - 1 > getBlockPagerCount()) {
            "1"
        } else {
            "0"
        }
        // Number of blocks beyond the fixed pages, which the pager indicator shows.
        val pagerCount =
            if (isHiddenBlockPagerView == "1") {
                blocks.size - getBlockPagerCount()
            } else {
                0
            }
        // During a special chart the pager is reported hidden, but the count and index are still
        // sent.
        val data = mapOf(
            "isVisibleBlockPagerView" to (if (!isShownSpecialChart) isHiddenBlockPagerView else "0"),
            "blockPagerCount" to "$pagerCount",
            "blockPagerIndex" to "$blockPagerIndex"
        )

        chartListener?.onBlockChanged(data)
    }

    /**
     * 블럭스왑 이벤트 Invoke
     */
    private fun sendBlockSwappedEvent(_blockIndex1: Int, _blockIndex2: Int) {
        // Indexes are the positions before the swap; toggleFinanceDrawType sends -1, -1.
        chartListener?.onBlockSwapped(
            mapOf(
                "blockIndex1" to "$_blockIndex1",
                "blockIndex2" to "$_blockIndex2"
            )
        )
    }

    /**
     * 블럭제거 이벤트 Invoke
     */
    private fun sendBlockRemovedEvent(_blockIndex: Int) {
        // The index is the removed block's position before removal.
        chartListener?.onBlockRemoved(
            mapOf(
                "blockIndex" to "$_blockIndex"
            )
        )
    }

    /**
     * Sends the current visible and total counts whenever the count box is tapped, without change
     * detection.
     */
    fun sendDrawDataCountClickEvent() {
        chartListener?.onDrawDataCountClicked(
            mapOf(
                "drawDataCount" to "$drawDataCount",
                "dataCount" to "$dataCount"
            )
        )
    }

    /**
     * Reports only a count that differs from the last reported one, then remembers it.
     */
    fun sendDrawDataCountChangedEvent() {
        if (sentDrawDataCount != drawDataCount) {
            chartListener?.onDrawDataCountChanged(
                mapOf(
                    "drawDataCount" to "$drawDataCount",
                    "dataCount" to "$dataCount"
                )
            )
            sentDrawDataCount = drawDataCount
        }
    }

    /**
     * Looks up the TradingHistory extra row at index for the primary code and forwards its text2,
     * text3 and text4. A negative or out-of-range index sends nothing.
     */
    fun sendTradingHistoryMemoEvent(index: Int) {
        if (index >= 0) {
            // Rows come from setExtraPacketData with the TradingHistory data type.
            val data = dataManager.getExtraData(getDataCode(), "TradingHistory")
            data?.let {
                if (index < data.size) {
                    val history = data[index]
                    chartListener?.onTradingHistoryButtonClicked(
                        mapOf(
                            "periodType" to history.text2,
                            "category" to history.text3,
                            "memoID" to history.text4
                        )
                    )
                }
            }
        }
    }

    /**
     * Passes the tapped title's type and location to the listener as strings.
     */
    fun sendGraphTitleTouchEvent(type: Int, blockIndex: Int, graphIndex: Int) {
        chartListener?.onGraphTitleClicked(
            mapOf(
                "type" to "$type",
                "blockIndex" to "$blockIndex",
                "graphIndex" to "$graphIndex"
            )
        )
    }

    /**
     * 데이터 설정하기
     */
    fun setPacketData(_packet: DChartPacketData) {
        // Merges one history packet into stored rows. It resets state on a first packet, skips
        // duplicate packets, appends or prepends rows, stores them (with sync or gap correction
        // when configured), then updates counts, graph data, zoom, window position and the
        // select-range tool.
        val code: String = _packet.code
        // Under sync or gap correction the raw rows live under this suffixed key, while the plain
        // code key holds the corrected or synced rows.
        val originCode = "${code}_CHART_DATA_ORIGIN"
        var dataArray: ArrayList<DChartDataManager.ChartData>
        // Later packets extend whichever stored list matches the mode.
        if (config.useGapCorrection || config.syncMultiDataDateTime) {
            dataArray =
                dataManager.getChartDataArray(originCode, periodType, periodVal) ?: ArrayList()
        } else {
            dataArray = dataManager.getChartDataArray(code, periodType, periodVal) ?: ArrayList()
        }
        // A first packet starts a new list and clears the request and receive maps so requests may
        // repeat.
        if (_packet.firstData) {
            // A symbol change keeps only this code's CodeData and drops all DCalc objects and
            // stored data.
            if (_packet.changeSymbol) {
                val newMap = LinkedHashMap<String, CodeData>()
                for (keys in codeDataMap.entries) {
                    if (keys.key == code) {
                        newMap[keys.key] = keys.value
                    }
                }
                codeDataMap = newMap
                codeCalcMap.clear()
                dataManager.clearData()
            }
            // The previous rows are discarded even without a symbol change.
            dataArray = ArrayList()
            requestedDataMap.clear()
            receivedDataMap.clear()
        }

        // The data manager builds a key from the code, period and packet; a key already received
        // is dropped before any change.
        val receivedDataKey =
            dataManager.getChartDataReceiveKey(code, periodType, periodVal, _packet)
        // Duplicates return here, before the zoom index, rows or counts change.
        if (receivedDataMap.keys.contains(receivedDataKey)) {
            return
        }
        // 중복체크를 위한 수신 정보 저장
        receivedDataMap[receivedDataKey] = System.currentTimeMillis()
        // 새로운 데이터 결합
        val packetDataCount = _packet.dataCount

        // 데이터 변경시 데이터 찾아가기 모드일 경우 데이터를 업데이트 함
        if (chartInnerView != null && chartInnerView!!.zoomingDataIndex > 0) {
            // Moves the zoom target by the packet's row count, which keeps it on the same row when
            // the packet's rows land before it.
            chartInnerView!!.zoomingDataIndex += packetDataCount
        }
        // 데이터 추가 처리
        val dataAddingFunction: ((
            dataArray: ArrayList<DChartDataManager.ChartData>,
            data: DChartDataManager.ChartData
        ) -> Unit)

        // A reversed packet inserts each row at the front, which puts the packet's rows before the
        // existing ones in reverse packet order. Example: rows A, B, C onto [X] give [C, B, A, X],
        // while a normal packet gives [X, A, B, C].
        if (_packet.isReversed) {
            dataAddingFunction = { array, data -> array.add(0, data) }
        } else {
            dataAddingFunction = { array, data -> array.add(data) }
        }
        // A missing array entry or an unparsable value leaves the ChartData default for that
        // field.
        for (i in 0 until packetDataCount) {
            val data = DChartDataManager.ChartData()
            if (_packet.dateArray.size > i) {
                _packet.dateArray[i].toIntOrNull()?.let { data.date = it }
            }
            if (_packet.timeArray.size > i) {
                _packet.timeArray[i].toIntOrNull()?.let { data.time = it }
            }
            if (_packet.openArray.size > i) {
                _packet.openArray[i].toDoubleOrNull()?.let { data.openPrice = it }
            }
            if (_packet.highArray.size > i) {
                _packet.highArray[i].toDoubleOrNull()?.let { data.highPrice = it }
            }
            if (_packet.lowArray.size > i) {
                _packet.lowArray[i].toDoubleOrNull()?.let { data.lowPrice = it }
            }
            if (_packet.closeArray.size > i) {
                _packet.closeArray[i].toDoubleOrNull()?.let { data.closePrice = it }
            }
            if (_packet.tradingVolumeArray.size > i) {
                _packet.tradingVolumeArray[i].toDoubleOrNull()?.let { data.volume = it }
            }
            if (_packet.tradingValueArray.size > i) {
                _packet.tradingValueArray[i].toDoubleOrNull()?.let { data.value = it }
            }
            if (_packet.correctedPriceNameArray.size > i) {
                data.correctedPriceName = _packet.correctedPriceNameArray[i]
            }
            if (_packet.correctedPriceRatioArray.size > i) {
                data.correctedPriceRatio = _packet.correctedPriceRatioArray[i]
            }
            if (_packet.textArray.size > i) {
                data.text = _packet.textArray[i]
            }
            // The adding function picked above decides the row's position.
            dataAddingFunction.invoke(dataArray, data)
        }
        // 코드에 대한 계산 클래스가 없을 경우 생성 (코드당 1개)
        if (codeCalcMap[code] == null) {
            // One DCalc per code, created on its first packet with the calculator active at that
            // moment; a later setCalculatorType does not change it.
            codeCalcMap[code] = DCalc().apply {
                calculator = this@DMTSChartView.calculator
            }
        }
        // Codes never registered through setCodeData have no CodeData entry, so these flags are
        // not kept for them.
        codeDataMap[code]?.let { data ->
            data.isFirstData = _packet.firstData
            data.isLastData = _packet.lastData
            data.isContainTradingVolume = _packet.tradingVolumeArray.size > 0
            data.isContainTradingValue = _packet.tradingValueArray.size > 0
            // The tick counter restarts from the packet's count only on a first packet.
            if (_packet.firstData) {
                data.tickSeq = _packet.tickCount
            }
        }

        // Sync mode stores raw rows under the origin key and asks the data manager to align all
        // codes' datetimes.
        if (config.syncMultiDataDateTime) {
            setChartData(originCode, dataArray)
            // Alignment runs after every packet here, whatever the period.
            dataManager.syncDateTime(periodType, config.syncMultiDataDateTimeOption)
            // A first packet puts the window at the end of the longest aligned list.
            if (_packet.firstData) {
                drawDataIndex = dataManager.getMaxDataCount() - drawDataCount
            } else {
                // Later packets shift the window only for the primary code, since other codes do
                // not set the axis.
                if (code == getDataCode()) drawDataIndex += packetDataCount
            }
        } else {
            // Gap correction keeps the raw rows under the origin key. applyGapCorrection changes
            // the rows of the list it is given and returns that same list.
            if (config.useGapCorrection) {
                setChartData(originCode, dataArray)
                // The correction runs only for minute and tick periods without a special chart;
                // otherwise the rows come back unchanged.
                dataArray = applyGapCorrection(dataArray)
            }
            setChartData(code, dataArray)
            // A first packet puts the window at the end of the new rows.
            if (_packet.firstData) {
                drawDataIndex = dataArray.size - drawDataCount
            } else {
                // Moves the window by the packet's row count.
                drawDataIndex += packetDataCount
            }
        }
        // 데이터 개수 변경
        updateDataCount()
        // 데이터 생성
        makeData()
        // 처음 데이터일 경우 drawDataIndex에 가상선 개수만큼 더함
        if (leadingSpanCount > 0 && _packet.firstData) drawDataIndex += leadingSpanCount
        // 국내 지수블럭에 대한 계산
        updateDomesticIndexAreaGraph()
        // 해외 지수블럭에 대한 계산
        updateGlobalIndexAreaGraph()
        // 일중 통계에 대한 계산
        updateIntradayGraph()
        // 차트 이너뷰에 대한 조정

        chartInnerView?.let { view ->
            if (!isShownIntradayGraph) {
                // Zoom decisions are skipped for intraday graphs, which set their own window.
                // useMaxDrawDataCount always shows every row from index 0.
                if (config.useMaxDrawDataCount) {
                    drawDataIndex = 0
                    view.setChartZoomScale(dataCount)
                } else {
                    // Zooms out no further than the row count when that option is on: 80 rows with
                    // 100 slots gives 80.
                    if (config.limitZoomOutToDataCount && dataCount < drawDataCount && dataCount != 0) {
                        view.setChartZoomScale(dataCount)
                    }
                    // A special chart always shows all its rows, starting at index 0.
                    if (isShownSpecialChart) {
                        drawDataIndex = 0
                        view.setChartZoomScale(specialChartDataCount)
                    } else {
                        // On a first packet, a window larger than the packet shrinks to the packet
                        // size; otherwise a stored count is restored, capped at the packet size.
                        // Example: 100 slots and 60 rows give 60.
                        if (_packet.firstData) {
                            if (drawDataCount > packetDataCount) {
                                view.setChartZoomScale(packetDataCount)
                            } else {
                                loadDrawDataCount(packetDataCount)
                            }
                        }
                        // A window with no slots yet gets a size: the row count but at least
                        // minDrawDataCount when limited, else defaultDrawDataCount.
                        if (drawDataCount <= 0 && dataCount != 0) {
                            if (config.limitZoomOutToDataCount) {
                                view.setChartZoomScale(max(dataCount, config.minDrawDataCount))
                            } else {
                                view.setChartZoomScale(config.defaultDrawDataCount)
                            }
                        }
                    }
                }
            }
            // Runs after the zoom steps, so the end index uses the final drawDataCount.
            if (_packet.firstData) {
                updateDrawDataIndexToEnd()
            }
            // The content size is reset last, after the zoom and the window index are final.
            view.resetContentSize(true)
        }
        // 셀렉팅 및 드로윙 실시
        updateSelectRangeTool()

        requestDrawChart()
    }

    /**
     * Prepends one row, the same step reversed packets use.
     */
    fun insertChartData(data: ArrayList<DChartDataManager.ChartData>, chartData: DChartDataManager.ChartData) {
        data.add(0, chartData)
    }

    /**
     * Appends one row, the same step normal packets use.
     */
    fun appendChartData(data: ArrayList<DChartDataManager.ChartData>, chartData: DChartDataManager.ChartData ) {
        data.add(chartData);
    }

    /**
     * Replaces the whole market list for this code, key and current period with the packet's rows,
     * then rebuilds graph data and draws.
     */
    fun setMarketPacketData(_packet: DChartMarketPacketData) {
        val code = _packet.code
        val dataKey = _packet.dataKey
        // The row count comes from the date array; shorter arrays leave the defaults for their
        // fields.
        val dataCount = _packet.dateArray.size

        val dataList = ArrayList<DChartDataManager.MarketData>()
        for(i in 0 until dataCount) {
            val data = DChartDataManager.MarketData()

            if(_packet.dateArray.size > i) {
                // Dates are trimmed before parsing; an unparsable date keeps the default.
                val date = _packet.dateArray[i].trim().toIntOrNull()
                if(date != null) {
                    data.date = date;
                }
            }
            if(_packet.valueArray.size > i) {
                val value = _packet.valueArray[i]
                if(value != "") {
                    data.value = value.toDouble();
                }
            }
            if(_packet.titleArray.size > i) {
                data.title = _packet.titleArray[i].trim()
            }
            if(_packet.descriptionArray.size > i) {
                data.description = _packet.descriptionArray[i].trim()
            }

            // Reversed packets come out in the opposite order, matching setPacketData.
            if(_packet.isReversed) {
                dataList.add(0, data)
            }
            else {
                dataList.add(data)
            }
        }

        // Keyed by the current period, so market data fetched for another period stays separate.
        dataManager.setMarketData(code, dataKey, periodType, periodVal, dataList)
        makeData()
        requestDrawChart()
    }

    /**
     * Replaces the finance list for this code and finance index, then rebuilds graph data and
     * redraws. Finance data has no period key.
     */
    fun setFinancePacketData(_packet: DChartFinancePacketData) {
        val code = _packet.code
        val financeIndex = _packet.financeIndex
        val dataCount = _packet.dateArray.size

        val dataList = ArrayList<DChartDataManager.FinanceData>()
        for(i in 0 until dataCount) {
            val data = DChartDataManager.FinanceData()

            if(_packet.dateArray.size > i) {
                val date = _packet.dateArray[i].trim().toIntOrNull()
                if(date != null) {
                    data.date = date;
                }
            }
            if(_packet.valueArray.size > i) {
                val value = _packet.valueArray[i]
                if(value != "") {
                    data.value = value.toDouble();
                }
            }
            if(_packet.quarterArray.size > i) {
                data.quarter = _packet.quarterArray[i]
            }
            if(_packet.auditCodeArray.size > i) {
                val auditCode = _packet.auditCodeArray[i]
                // Empty audit codes keep the default; other non-numeric text makes toInt throw
                // NumberFormatException.
                if(auditCode != "") {
                    data.auditCode = auditCode.toInt();
                }
            }
            if(_packet.auditTextArray.size > i) {
                data.auditText = _packet.auditTextArray[i]
            }

            if(_packet.isReversed) {
                dataList.add(0, data)
            }
            else {
                dataList.add(data)
            }
        }

        // One list per code and finance index is shared by every period.
        dataManager.setFinanceData(code, financeIndex, dataList)
        makeData()
        // false is passed here where setPacketData passes true, so this reset does not move the
        // scroll position the way that call does.
        chartInnerView?.resetContentSize(false)
        requestDrawChart()
    }

    /**
     * Stores extra rows of a named type for a code. Each known type takes its row count from the
     * shortest of its required arrays, and some types also change the symbol or the chart-wide
     * dataCount.
     */
    fun setExtraPacketData(_packet: DChartExtraPacketData) {
        val code = _packet.code
        val dataType = _packet.dataType
        // Starts at Int.MAX_VALUE so min keeps the smallest array size found.
        var dataCount = Integer.MAX_VALUE

        //거래내역
        if(dataType.equals("TradingHistory", ignoreCase = true)) {
            dataCount = min(dataCount, _packet.dateArray.size)
        }
        //가치통계
        else if(dataType.equals("KatchHistory", ignoreCase = true)) {
            dataCount = min(dataCount, _packet.dateArray.size)
            // This type and StockProfitRateComparison also switch every block to the packet's
            // code.
            changeSymbol(code);
        }
        //수익률비교
        else if(dataType.equals("StockProfitRateComparison", ignoreCase = true)) {
            dataCount = min(dataCount, _packet.valueArray1.size)
            dataCount = min(dataCount, _packet.valueArray2.size)
            dataCount = min(dataCount, _packet.valueArray3.size)
            dataCount = min(dataCount, _packet.valueArray4.size)
            // These rows set the chart-wide dataCount directly, which the zoom code below reads.
            this.dataCount = dataCount
            changeSymbol(code);
        }
        //엑스트라 라인
        else if(dataType.equals("ExtraLine", ignoreCase = true)) {
            dataCount = min(dataCount, _packet.valueArray1.size)
        }
        //엑스트라 자료실
        else if(dataType.equals("ExtraData", ignoreCase = true)) {
            dataCount = min(dataCount, _packet.valueArray1.size)
            // ExtraData also becomes the chart-wide row count.
            this.dataCount = dataCount
        }

        val dataList = ArrayList<DChartDataManager.ExtraData>()
        for(i in 0 until dataCount) {
            val data = DChartDataManager.ExtraData()

            if(_packet.dateArray.size > i) {
                val date = _packet.dateArray[i].trim().toIntOrNull()
                if(date != null) {
                    data.date = date
                }
            }
            if(_packet.timeArray.size > i) {
                val time = _packet.timeArray[i].toIntOrNull()
                if(time != null) {
                    data.time = time
                }
            }

            if(_packet.valueArray1.size > i) {
                data.value1 = _packet.valueArray1[i]
            }
            if(_packet.valueArray2.size > i) {
                data.value2 = _packet.valueArray2[i]
            }
            if(_packet.valueArray3.size > i) {
                data.value3 = _packet.valueArray3[i]
            }
            if(_packet.valueArray4.size > i) {
                data.value4 = _packet.valueArray4[i]
            }
            if(_packet.valueArray5.size > i) {
                data.value5 = _packet.valueArray5[i]
            }
            if(_packet.valueArray6.size > i) {
                data.value6 = _packet.valueArray6[i]
            }
            if(_packet.valueArray7.size > i) {
                data.value7 = _packet.valueArray7[i]
            }
            if(_packet.valueArray8.size > i) {
                data.value8 = _packet.valueArray8[i]
            }
            if(_packet.valueArray9.size > i) {
                data.value9 = _packet.valueArray9[i]
            }
            if(_packet.valueArray10.size > i) {
                data.value10 = _packet.valueArray10[i]
            }

            if(_packet.textArray1.size > i) {
                data.text1 = _packet.textArray1[i]
            }
            if(_packet.textArray2.size > i) {
                data.text2 = _packet.textArray2[i]
            }
            if(_packet.textArray3.size > i) {
                data.text3 = _packet.textArray3[i]
            }
            if(_packet.textArray4.size > i) {
                data.text4 = _packet.textArray4[i]
            }
            if(_packet.textArray5.size > i) {
                data.text5 = _packet.textArray5[i]
            }

            // Reversed packets fill the list front-first, as in the other packet setters.
            if(_packet.isReversed) {
                dataList.add(0, data)
            }
            else {
                dataList.add(data)
            }
        }
        // Extra data is keyed by code and data type only, with no period.
        dataManager.setExtraData(code, dataType, dataList)
        makeData()

        // With useMaxDrawDataCount the zoom follows this.dataCount, which two of the types set
        // above.
        if(config.useMaxDrawDataCount) {
            chartInnerView?.setChartZoomScale(this.dataCount)
        }
        chartInnerView?.resetContentSize(true)
        requestDrawChart()
    }

    /**
     * Clears one graph's data when both indexes are in range; an index past the end does nothing.
     */
    fun clearGraphDataAt(blockIndex: Int, graphIndex: Int) {
        var graph: DGraph? = null

        if(blockIndex < blocks.size) {
            var block = blocks[blockIndex]
            if(graphIndex < block.graphs.size) {
                graph = block.graphs[graphIndex]
            }
        }

        if(graph != null) {
            graph.clearGraphData()
        }
    }

    /**
     * Resets counts, code maps, stored data, graph ranges and request tracking. Blocks, drawing
     * tools and config are kept, so reloaded data fills the same layout.
     */
    fun clearData() {
        dataCount = 0
        drawDataCount = 0
        drawDataIndex = 0
        leadingSpanCount = 0
        lastDrawDataCount = 0
        sentDrawDataCount = 0

        codeDataMap.clear()
        codePriceMap.clear()
        codeCalcMap.clear()
        dataManager.clearData()
        // Graph ranges are reset here so old max and min values do not survive the new data.
        refreshGraphs()
        // Clearing both maps lets the same data keys be requested and received again.
        requestedDataMap.clear()
        receivedDataMap.clear()
        chartInnerView?.customTooltip?.clear()
    }

    /**
     * Invalidates the inner view at once, bypassing the throttle in requestDrawChart.
     */
    fun redraw() {
        chartInnerView?.postInvalidate()
    }

    /**
     * Removes overnight gaps from minute and tick rows, in place, walking from the newest row
     * back. At each date change the offset becomes the later day's corrected open minus the
     * earlier day's raw last close. Example: a day opening at 105 after a close of 100 gives
     * offset 5, so every earlier row rises by 5 and that close becomes 105.
     */
    private fun applyGapCorrection(data: ArrayList<DChartDataManager.ChartData>) : ArrayList<DChartDataManager.ChartData> {
        // Other periods and special charts get the rows back unchanged.
        if(!isShownSpecialChart && (periodType == PeriodType.PERIOD_MINUTE || periodType == PeriodType.PERIOD_TICK)) {
            var correctOpenData = 0.0

            // Walking from the end lets each offset apply to every older row, and later offsets
            // include earlier ones through the corrected open.
            for(i in data.size - 1 downTo 0) {
                val item = data[i]
                val dataDate = item.date
                val dataTime = item.time
                val openPrice = item.openPrice
                val highPrice = item.highPrice
                val lowPrice = item.lowPrice
                val closePrice = item.closePrice
                val volume = item.volume
                val value = item.value

                item.date = dataDate
                item.time = dataTime
                item.openPrice = openPrice + correctOpenData
                item.highPrice = highPrice + correctOpenData
                item.lowPrice = lowPrice + correctOpenData
                item.closePrice = closePrice + correctOpenData
                item.volume = volume
                item.value = value

                // At a date change the gap is taken from the already corrected open price
                if(i - 1 >= 0 && dataDate != data[i - 1].date) {
                    // data[i - 1] is not corrected yet at this point, so its raw close is what the
                    // gap is measured against.
                    correctOpenData = item.openPrice - data[i - 1].closePrice
                }
            }
        }
        return data
    }

    /**
     * Reads the row count (the largest list under sync, else the primary code's list) and keeps
     * the window and zoom index in step with it. A count of 0 leaves everything unchanged.
     */
    private fun updateDataCount() {
        var dataCount = 0

        // Under sync the longest code's list sets the count, since all codes share one axis.
        if(config.syncMultiDataDateTime) {
            dataCount = dataManager.getMaxDataCount()
        }
        else {
            dataCount = dataManager.getChartDataArray(getDataCode(), periodType, periodVal)?.size ?: 0
        }

        // An empty or missing list does not overwrite dataCount.
        if(dataCount > 0) {

            // At the scroll end the window keeps following the newest data. A count that grew or
            // stayed the same moves it by 1. A count that shrank moves it back by the drop: 100 rows
            // down to 98 moves it back by 2.
            if(isScrollEnd) {
                val countDiff = this.dataCount - dataCount
                drawDataIndex += if(countDiff <= 0) 1 else -countDiff
            }

            this.dataCount = dataCount
            // The zoom target is the last visible row: drawDataIndex 76 and drawDataCount 50 give
            // 125.
            chartInnerView?.zoomingDataIndex = drawDataIndex + (drawDataCount - 1)
        }
    }

    /**
     * Takes the index-area graph's visible count as the chart's own through
     * setDrawDataCountConfig, which also shifts drawDataIndex, then copies its counts. A null
     * graph does nothing.
     */
    private fun updateDomesticIndexAreaGraph() {
        domesticIndexAreaGraph?.let{
            // setDrawDataCountConfig does nothing until the inner view exists.
            setDrawDataCountConfig(it.drawDataCount)
            domesticIndexAreaGraphDataCount = it.dataCount
            domesticIndexAreaGraphDrawDataIndex = it.drawDataIndex
        }
    }

    /**
     * Same steps as the domestic version, for the global index area graph.
     */
    private fun updateGlobalIndexAreaGraph() {
        globalIndexAreaGraph?.let{
            setDrawDataCountConfig(it.drawDataCount)
            globalIndexAreaGraphDataCount = it.dataCount
            globalIndexAreaGraphDrawDataIndex = it.drawDataIndex
        }
    }

    /**
     * Same steps for the intraday graph.
     */
    private fun updateIntradayGraph() {
        intradayGraph?.let{
            setDrawDataCountConfig(it.drawDataCount)
            intradayGraphDataCount = it.dataCount
            intradayGraphDrawDataIndex = it.drawDataIndex
        }
    }

    /**
     * Positions the select-range tool over subConfig's range on the primary code's rows and can
     * scroll so the range is in view. The tool is turned off under candle-volume or special
     * charts.
     */
    private fun updateSelectRangeTool() {

        isShownSelectRangeTool = subConfig.showSelectRangeTool
        // Those modes use mappings or blocks the tool does not support, so the flag is forced off
        // regardless of subConfig.
        if(isShownCandleVolume || isShownSpecialChart) {
            isShownSelectRangeTool = false
        }

        if(isShownSelectRangeTool) {
            var data: List<DChartDataManager.ChartData>? = getChartData(getDataCode())

            if(data != null) {
                // A negative start becomes 0, and the end is start + length - 1.
                var startIndex = max(0, subConfig.selectRangeIndex)
                var endIndex = startIndex + subConfig.selectRangeLength - 1

                // A range running past the last row is moved left to end on it. Example: length
                // 20, start 95 and 100 rows give start 80 and end 99.
                if(endIndex >= data.size) {
                    startIndex = max(0, data.size - subConfig.selectRangeLength)
                    endIndex = startIndex + subConfig.selectRangeLength - 1
                }

                // 0..<size is a half-open range, so both indexes must be valid rows before the
                // tool is placed.
                if(startIndex in 0..<data.size  && endIndex in 0..<data.size) {
                    val startDate = data.get(startIndex).date
                    val endDate = data.get(endIndex).date

                    subConfig.selectRangeIndex = startIndex
                    // The adjusted start is saved back, so later calls begin from the shifted
                    // range.
                    selectRangeTool.build()
                    // The tool gets dates only, without times, as its two anchor datetimes.
                    selectRangeTool.config.datetimes = arrayListOf(startDate.toDouble(), endDate.toDouble()).toTypedArray()
                }

                if(subConfig.selectRangeAutoScroll) {

                    // The window is widened to at least twice the range length.
                    if(drawDataCount < subConfig.selectRangeLength * 2) {
                        setDrawDataCountConfig(subConfig.selectRangeLength * 2)
                    }

                    // Scrolls only when the range starts left of the window or ends right of it.
                    if(startIndex < this.drawDataIndex || this.drawDataIndex < (endIndex - (this.drawDataCount - 1))) {

                        // The target is drawDataIndex + start - (drawDataCount - length) / 2,
                        // converted to pixels through the current mapping.
                        val pointX = getPointXByIndex(this.drawDataIndex + startIndex - (this.drawDataCount - subConfig.selectRangeLength) / 2)
                        scrollView?.smoothScrollTo(pointX.toInt(), 0)
                    }
                }

                // The listener gets a "changed" notice with no point, as after other tool edits.
                sendDrawingToolViewPoint(null, "changed")
            }
        }
    }

    /**
     * Builds a new bar from a real-time packet; index and subIndex are passed on as the new row's
     * date and time. After storing it, the content is widened by one bar and followed to the end
     * if the chart was there.
     */
    private fun addChartData(index: Int, subIndex: Int, packet: DChartRealPacketData) {
        val chartData = getAddingChartData(index, subIndex, packet)

        // A packet whose close does not parse adds nothing.
        if(chartData != null) {
            // Under sync the bar goes under the origin key and alignment is rerun.
            if(config.syncMultiDataDateTime) {
                addChartData(packet.code + "_CHART_DATA_ORIGIN", chartData)

                // Alignment after a real-time bar runs only for hour, minute, second and tick
                // periods.
                if(periodType == PeriodType.PERIOD_HOUR || periodType == PeriodType.PERIOD_MINUTE
                    || periodType == PeriodType.PERIOD_SECOND || periodType == PeriodType.PERIOD_TICK) {
                    dataManager.syncDateTime(periodType, config.syncMultiDataDateTimeOption)
                }
            }
            else {
                addChartData(packet.code, chartData)
            }

            updateDataCount()

            var layoutParams = scrollView.contentLayout.layoutParams
            // The content grows by one barSpace, rounded up: width 1000 and barSpace 12.5 give
            // 1013.
            layoutParams.width = DChartUtil.roundToInt(ceil(layoutParams.width + barSpace))
            scrollView.contentLayout.layoutParams = layoutParams

            // Only a chart at the end follows the new bar; otherwise the user's scroll position is
            // kept.
            if(isScrollEnd) {
                chartInnerView?.resetContentSize(true)
                scrollView.planScrollTo(layoutParams.width.toDouble(), 0.0)
            }
        }
    }

    /**
     * Every row added through here marks the stored rows as changed for the drawing side.
     */
    private fun addChartData(key: String, chartData: DChartDataManager.ChartData) {
        dataManager.addChartData(key, periodType, periodVal, chartData)
        needsUpdateRowData = true
    }

    /**
     * 실시간 패킷에서 추가할 차트데이터를 구성
     */
    private fun getAddingChartData(
        date: Int, time: Int,
        data: DChartRealPacketData
    ): DChartDataManager.ChartData? {
        // Opens a new bar with open, high, low and close all equal to the tick's close. Volume,
        // value, oi and basis are NaN when absent, and an unparsable close gives null.
        data.close.toDoubleOrNull()?.let {
            return DChartDataManager.ChartData().apply {
                this.date = date
                this.time = time
                openPrice = it
                highPrice = it
                lowPrice = it
                closePrice = it
                // 값이 없으면 Double.NaN
                volume = data.tradingVolume.toDoubleOrNull() ?: Double.NaN
                value = data.amount.toDoubleOrNull() ?: Double.NaN
                oi = data.oiChg.toDoubleOrNull() ?: Double.NaN
                basis = data.basis.toDoubleOrNull() ?: Double.NaN
            }
        }
        return null
    }

    /**
     * 마지막 데이터 실시간 업데이트
     */
    private fun updateChartData(data: DChartRealPacketData) {
        // Merges one tick into the last stored row: close replaced, high raised, low lowered, and
        // volume, value and oi accumulated. Example: high 110, low 95, close 112 and volume 10
        // give high 112 and add 10 to volume and 1120 to value.
        val code = data.code
        getChartData(code)?.let { chartData ->
            chartData.lastOrNull()?.let { lastData ->
                val close = data.close.toDoubleOrNull()
                // Without a valid close only the tick volume is added.
                if (close != null) {
                    lastData.closePrice = close
                    // max and min widen the bar's range only; an existing extreme is never
                    // narrowed.
                    lastData.highPrice = max(close, lastData.highPrice)
                    lastData.lowPrice = min(close, lastData.lowPrice)
                    data.tradingVolume.toDoubleOrNull()?.let {
                        // Value grows by volume times price here, with no unit scaling, unlike the
                        // day-period ATS branch.
                        lastData.volume += it
                        lastData.value += it * close
                    }
                    data.oiChg.toDoubleOrNull()?.let {
                        lastData.oi += it
                    }
                    data.basis.toDoubleOrNull()?.let {
                        lastData.basis = it
                    }
                } else {
                    // Ticks without a price still count toward volume.
                    data.tradingVolume.toDoubleOrNull()?.let {
                        lastData.volume += it
                    }
                }
                // Writes the changed row back through the data manager and flags the redraw.
                updateChartData(code, lastData)
            }
        }
        // 멀티차트 날짜시간 동기화 시 원본 데이터도 갱신
        if (config.syncMultiDataDateTime) {
            // The raw origin rows receive the same merge, so a later realignment sees the tick
            // too.
            val originCode = "${code}_CHART_DATA_ORIGIN"
            getChartData(originCode)?.let { chartData ->
                chartData.lastOrNull()?.let { lastData ->
                    val close = data.close.toDoubleOrNull()
                    if (close != null) {
                        lastData.closePrice = close
                        lastData.highPrice = max(close, lastData.highPrice)
                        lastData.lowPrice = min(close, lastData.lowPrice)
                        data.tradingVolume.toDoubleOrNull()?.let {
                            lastData.volume += it
                            lastData.value += it * close
                        }
                        data.oiChg.toDoubleOrNull()?.let {
                            lastData.oi += it
                        }
                        data.basis.toDoubleOrNull()?.let {
                            lastData.basis = it
                        }
                    } else {
                        data.tradingVolume.toDoubleOrNull()?.let {
                            lastData.volume += it
                        }
                    }
                    updateChartData(originCode, lastData)
                }
            }
        }
    }

    /**
     * 데이터매니저 실시간 데이터 갱신
     */
    private fun updateChartData(dataCode: String, data: DChartDataManager.ChartData) {
        // 데이터 업데이트
        dataManager.updateChartData(dataCode, periodType, periodVal, data)
        // rowdata 갱신필요 처리
        needsUpdateRowData = true
    }

    /**
     * 실시간 패킷 등록
     */
    fun setRealPacketData(_realPacket: DChartRealPacketData) {
        // Applies one real-time tick according to periodType: it either adds a new bar or updates
        // the last one, then requests a throttled recalculation and a redraw. Codes without a
        // setCodeData entry are ignored.
        val code = _realPacket.code
        // The tick sequence and market times in CodeData drive the tick and second periods.
        val codeData = codeDataMap[code] ?: return

        // 날짜시간 동기화 시 원본 차트 데이터를 기준으로 한다
        var chartData = getChartData(code) ?: arrayListOf()
        // Under sync the raw origin rows supply the last bar's date and time.
        if (config.syncMultiDataDateTime) {
            getChartData("${code}_CHART_DATA_ORIGIN")?.let { chartData = it }
        }

        // With no rows the last date and time are 0, so any positive tick date counts as a date
        // change.
        val lastData = chartData.lastOrNull()
        // 마지막 데이터의 날짜/시간
        val lDate = lastData?.date ?: 0
        val lTime = lastData?.time ?: 0

        // Unparsable fields become 0, or NaN for the close.
        val rDate = _realPacket.date.toIntOrNull() ?: 0
        val rTime = _realPacket.time.toIntOrNull() ?: 0
        val realClose = _realPacket.close.toDoubleOrNull() ?: Double.NaN

        // 실시간 날짜가 없으면 마지막 데이터의 날짜 사용
        val rdDate = if (rDate > 0) rDate else lDate
        // A tick with no date inherits the last bar's date, so it cannot trigger a date change.
        val dateChanged = lDate != rdDate
        val isNoData = chartData.size == 0
        // The host sets isFirstAdding to "1" to force a new bar.
        val isFirstAdding = _realPacket.isFirstAdding == "1"

        // The close is stored only for codes already in codePriceMap; no entry is created here.
        if (!realClose.isNaN()) {
            codePriceMap[code]?.let { codePrice ->
                codePrice.closePrice = realClose
            }
        }

        // 주기별 업데이트
        when (periodType) {
            // Day bars: a new bar for a new date, empty data or a forced add; otherwise the last
            // bar is updated in place.
            PeriodType.PERIOD_DAY -> {
                // 날짜가 바뀌었거나 차트 데이터가 없거나 첫 추가인 경우 일자 차트 추가
                if (dateChanged || isNoData || isFirstAdding) {
                    // Day bars get time Int.MIN_VALUE, and getNearestDatetimeIndex, which tests
                    // the last row's time against 0, then uses date-only keys.
                    addChartData(rdDate, Int.MIN_VALUE, _realPacket)
                } else {
                    lastData?.let { lastData ->
                        // 현재가를 종가로
                        _realPacket.close.toDoubleOrNull()?.let {
                            lastData.closePrice = it
                        }
                        // Here the packet carries the day's own open, high, low, amount and
                        // volume, which replace the bar's values.
                        if (!codeData.atsRegularMarketOnly) {
                            // ATS 정규장 전용이 아닐 때 OHLC 업데이트
                            _realPacket.open.toDoubleOrNull()?.let {
                                lastData.openPrice = it
                            }
                            _realPacket.high.toDoubleOrNull()?.let {
                                lastData.highPrice = it
                            }
                            _realPacket.low.toDoubleOrNull()?.let {
                                lastData.lowPrice = it
                            }
                            // 일일 거래대금
                            _realPacket.amount.toDoubleOrNull()?.let {
                                lastData.value = it
                            }
                            // 일일 거래량
                            _realPacket.dayVolume.toDoubleOrNull()?.let {
                                // A day volume replaces the bar's volume; without it each tick's
                                // volume is added instead.
                                lastData.volume = it
                            } ?: run {
                                // 일일거래량이 없으면 틱 거래량을 누적으로 사용한다.
                                _realPacket.tradingVolume.toDoubleOrNull()?.let {
                                    lastData.volume += it
                                }
                            }
                        } else {
                            // 거래량이 0일때는 시작가 업데이트
                            if (lastData.volume == 0.0) {
                                // A bar with no volume yet is still at its first tick, so that
                                // tick's price becomes the open.
                                _realPacket.close.toDoubleOrNull()?.let {
                                    lastData.openPrice = it
                                }
                            }
                            // 최고
                            if (!realClose.isNaN()) {
                                // Here the bar's range is built from ticks rather than from day
                                // fields.
                                lastData.highPrice = max(realClose, lastData.highPrice)
                                // 최저
                                lastData.lowPrice = min(realClose, lastData.lowPrice)
                            }
                            // 틱 거래량 누적
                            _realPacket.tradingVolume.toDoubleOrNull()?.let {
                                lastData.volume += it
                                // 거래대금 누적(백만 단위)
                                if (!realClose.isNaN()) {
                                    // Value accumulates in millions: 100 shares at 5000 add 0.5.
                                    lastData.value += it * realClose / 1000000
                                }
                            }
                        }
                        // 미결제약정 누적
                        _realPacket.oi.toDoubleOrNull()?.let {
                            // Open interest accumulates, while basis is overwritten.
                            lastData.oi += it
                        }
                        // 베이시스
                        _realPacket.basis.toDoubleOrNull()?.let {
                            lastData.basis = it
                        }
                        // 데이터 갱신
                        updateChartData(code, lastData)
                    }
                }
            }
            // Week and longer bars: only a forced add starts a new bar; otherwise the tick is
            // merged into the last bar.
            PeriodType.PERIOD_WEEK, PeriodType.PERIOD_MONTH,
            PeriodType.PERIOD_QUARTER, PeriodType.PERIOD_YEAR -> {
                // 첫 추가이면 새 봉 추가
                if (isFirstAdding) {
                    // The new bar uses the tick date with the day-style time marker.
                    addChartData(rdDate, Int.MIN_VALUE, _realPacket)
                } else {
                    lastData?.let { lastData ->
                        if (codeData.atsRegularMarketOnly) {
                            // 거래량이 0일때는 시작가 업데이트
                            if (lastData.volume == 0.0) {
                                _realPacket.close.toDoubleOrNull()?.let {
                                    lastData.openPrice = it
                                }
                            }
                            // The open fix is stored first, then updateChartData(_realPacket)
                            // below merges the tick into the same row.
                            updateChartData(code, lastData)
                        }
                    }
                    // Runs for every non-forced tick, ATS or not.
                    updateChartData(_realPacket)
                }
            }
            // Minute bars: the gap in seconds between the last bar's time and the tick decides
            // between merging and a new bar aligned to the period.
            PeriodType.PERIOD_MINUTE -> {
                val lSeconds = DChartUtil.timeToSec(lTime)
                val rSeconds = DChartUtil.timeToSec(rTime)
                // A negative rSeconds gives a gap of 0, so the tick merges into the last bar.
                val gapSeconds = if (rSeconds >= 0) {
                    when {
                        rSeconds > lSeconds -> {
                            rSeconds - lSeconds
                        }
                        rSeconds < lSeconds -> {
                            // When the tick's time is earlier than the last bar's, 240000 is added
                            // to rTime before conversion, so the gap is measured across midnight.
                            DChartUtil.timeToSec(rTime + 240000) - lSeconds
                        }
                        else -> 0
                    }
                } else 0
                // 분주기를 초로 바꾼다
                val periodSeconds = max(periodVal, 1) * 60
                // 주기를 넘었거나 첫 추가이면 새 봉 추가
                if (isFirstAdding || gapSeconds >= periodSeconds) {
                    // Example: period 5 gives 300 s, the last bar at 36000 s and a tick at 36450 s
                    // give a gap of 450, so rMod is 150 and the new bar starts at 36300 s.
                    val rMod = (gapSeconds) % periodSeconds
                    // The new bar's time is the tick time pulled back to the start of its period.
                    val rdTime = if (rSeconds >= rMod) {
                        // 주기 시간
                        DChartUtil.secToTime(rSeconds - rMod)
                    } else {
                        // 자정을 넘긴 경우 24시간을 더해 계산
                        val s24 = DChartUtil.timeToSec(240000)
                        DChartUtil.secToTime(s24 + rSeconds - rMod)
                    }
                    // A forced add with a 0 gap gets rMod 0, so its bar keeps the tick's own time.
                    addChartData(rdDate, rdTime, _realPacket)
                } else {
                    // A gap shorter than one period merges the tick into the last bar.
                    updateChartData(_realPacket)
                }
            }
            // Second bars: bar indexes count whole periods from the market open. Example: open at
            // 32400 s, period 10, last bar at 32455 s gives index 5, and a tick at 32471 s gives
            // index 7, so a new bar starts.
            PeriodType.PERIOD_SECOND -> {
                // 초주기
                val sPeriod = max(periodVal, 1)
                // 장시작시간 기준 봉 인덱스 계산
                val lastIndex = (DChartUtil.timeToSec(lTime) -
                        DChartUtil.timeToSec(codeData.marketOpenTime)) / sPeriod
                // Both indexes use the same open time, so they are comparable within one day.
                val timeIndex = (DChartUtil.timeToSec(rTime) -
                        DChartUtil.timeToSec(codeData.marketOpenTime)) / sPeriod
                // A tick whose index is below lastIndex matches no branch and changes nothing.
                if ((dateChanged || isNoData || isFirstAdding || timeIndex > lastIndex)) {
                    // 시간이 0이면 마지막 봉 시간 기준으로 추가
                    if (rTime == 0) {
                        // A tick with no time takes its bar time from the last bar instead of from
                        // the index.
                        var sTime = DChartUtil.timeToSec(lTime)
                        if (config.candleAdjust == 0) {
                            sTime = DChartUtil.secToTime(sTime + sPeriod)
                        }
                        if (config.candleAdjust == 1) {
                            lastData?.let { lastData ->
                                lastData.date = rdDate
                                lastData.time = DChartUtil.secToTime(sPeriod + sTime)
                                updateChartData(code, lastData)
                            }
                        }
                        addChartData(rdDate, sTime, _realPacket)
                    } else {
                        // 봉 인덱스 기준 시간으로 추가
                        val rTimeIndex = timeIndex * sPeriod
                        // With candleAdjust 1 the last bar's time moves to the end of its slot,
                        // open + (lastIndex + 1) * period, and the new bar keeps the tick time.
                        var rdTime = rTime
                        // Example from above: the last bar moves to 32460 s.
                        if (config.candleAdjust == 1) {
                            lastData?.let { lastData ->
                                lastData.date = rdDate
                                lastData.time = DChartUtil.secToTime(
                                    DChartUtil.timeToSec(codeData.marketOpenTime) + (lastIndex + 1) * sPeriod
                                )
                                updateChartData(code, lastData)
                            }
                        }
                        // With candleAdjust 0 the new bar snaps to the start of its slot: 32400 +
                        // 7 * 10 = 32470 s.
                        if (config.candleAdjust == 0) {
                            rdTime = DChartUtil.secToTime(
                                DChartUtil.timeToSec(codeData.marketOpenTime) + rTimeIndex)
                        }
                        addChartData(rdDate, rdTime, _realPacket)
                    }
                } else if (timeIndex == lastIndex) {
                    // A tick in the same slot merges into the last bar.
                    updateChartData(_realPacket)
                }
            }
            PeriodType.PERIOD_TICK -> {
                // Tick bars: every sPeriod ticks start a new bar, counted by tickSeq.
                val sPeriod = max(periodVal, 1)
                // Example with period 5: tickSeq 0 adds a bar, 1 to 4 merge, 5 adds the next.
                if ((codeData.tickSeq % sPeriod) > 0) {
                    // 틱주기 안이면 마지막 봉 업데이트
                    updateChartData(_realPacket)
                } else {
                    // The new bar takes the tick's date and time as they are.
                    addChartData(rdDate, rTime, _realPacket)
                }
                // The counter advances once per tick, after the decision.
                codeData.tickSeq++
                codeDataMap[code] = codeData
            }
            else -> {
            }
        }
        // 실시간 데이터 생성 요청
        requestMakeDataForReal()
        // 차트그리기 요청
        requestDrawChart()
    }

    /**
     * 차트 계산기 타입 설정
     */
    fun setCalculatorType(_type: String) {
        // 해외 계산기 타입으로
        calculator = if (_type == "overseas")
            // Only the exact string "overseas" selects the overseas calculator; any other value
            // selects domestic.
            DMTSCalculator.overseasInstance else
            DMTSCalculator.domesticInstance
    }

    /**
     * 표시 데이터 갯수 설정
     */
    fun setDrawDataCountConfig(dataCount: Int) {
        // Sets the visible row count while keeping the right edge in place, then requests a draw.
        // Example: index 50 with 50 slots reduced to 30 moves the index to 70, so row 99 stays
        // last. Before initChart nothing happens.
        chartInnerView?.let { chartInnerView ->
            val temp = config.zoomingSmooth
            // zoomingSmooth is forced on for this one zoom and restored afterwards, whatever its
            // value was.
            config.zoomingSmooth = true
            if (isShownSpecialChart) {
                // During a special chart the argument is ignored and every special row is shown.
                chartInnerView.setChartZoomScale(specialChartDataCount)
            } else {
                // The index shift uses the old count, so it must happen before setChartZoomScale
                // changes it.
                drawDataIndex += drawDataCount - dataCount
                // 금번 표시 데이터 갯수를 적용하여 데이터 렌더링
                chartInnerView.setChartZoomScale(dataCount)
            }
            // Restored even though the zoom above ran with smoothing on.
            config.zoomingSmooth = temp
            // 변화된 차트 그리기
            requestDrawChart()
        }
    }

    /**
     * 외부 설정값 얻기
     */
    fun getChartConfig(): String {
        // Serializes the current config object as JSON text.
        return DChartUtil.getJSONString(config)
    }

    /**
     * 외부 설정값 등록
     */
    fun setChartConfig(_jsonString: String) {
        // Only keys present in the JSON overwrite config fields.
        DChartUtil.setJSONString(config, _jsonString)
        // 디버그 설정
        DChartUtil.setDebug(config.isDebug)
        // The debug flag is global: it applies through DChartUtil and DCalc, not just to this
        // view.
        DCalc.isDebug = config.isDebug
        // 공통 설정 적용
        applyDensity()
        // 색상 적용
        applyColorSettings()
        // Runs after applyDensity, so the area rects use the new pixel widths.
        updateChartRect()
        // 변화된 차트 그리기
        requestDrawChart()
    }


    /**
     * 도구 설정값 얻기
     */
    fun getChartSubConfig(): String {
        return DChartUtil.getJSONString(subConfig)
    }

    /**
     * 도구 설정 등록
     */
    fun setChartSubConfig(_jsonString: String) {
        // Only keys present in the JSON change subConfig. The redraw here calls postInvalidate on
        // the inner view directly, skipping the throttle.
        DChartUtil.setJSONString(subConfig, _jsonString)
        // 도구 업데이트
        updateSelectRangeTool()
        // 차트 다시 그리기
        chartInnerView?.postInvalidate()
    }

    /**
     * 그리드라인 설정값 얻기
     */
    fun getGridLineConfig(): String {
        // Serializes the grid line config as JSON text.
        return DChartUtil.getJSONString(gridLine.config)
    }

    /**
     * 그리드라인 설정값 업데이트
     */
    fun setGridLineConfig(_jsonString: String) {
        // 전체설정 업데이트
        DChartUtil.setJSONString(gridLine.config, _jsonString)
        // 변화된 차트 그리기
        requestDrawChart()
    }

    /**
     * 커스텀 툴팁 설정값 얻기
     */
    fun getCustomTooltipConfig(): String {
        // Empty string until initChart has created the inner view.
        chartInnerView?.let { chartInnerView ->
            return DChartUtil.getJSONString(chartInnerView.customTooltip.config)
        }
        // Reached only when chartInnerView is null.
        return ""
    }

    /**
     * 커스텀 툴팁 설정값 업데이트
     */
    fun setCustomTooltipConfig(_jsonString: String) {
        // 전체설정 업데이트
        chartInnerView?.let { chartInnerView ->
            DChartUtil.setJSONString(chartInnerView.customTooltip.config, _jsonString)
            // Sizes are rescaled after the JSON is applied, since it may carry new unscaled sizes.
            chartInnerView.customTooltip.applyDensity()
            // Only flags the change; no draw is requested here.
            needsUpdateRowData = true
        }
    }

    /**
     * 블럭 설정값 얻기
     */
    fun getBlockConfig(): String {
        // Builds one JSON object per block with xAxis, rightYAxis, leftYAxis and graphList keys,
        // the same keys setBlockConfig reads back.
        val blocksArray = JSONArray()
        // 블럭들 순환
        for (i in 0 until blocks.size) {
            // A block whose config cannot be turned into JSON is left out, along with its axes and
            // graphs.
            blocks[i].let { block ->
                // 블럭 오브젝트 등록
                DChartUtil.getJSONObject(block.config)?.let { blockObj ->
                    // xAxis 설정값 얻기
                    block.xAxis?.let { xAxis ->
                        DChartUtil.getJSONObject(xAxis.config)?.let { xObj ->
                            blockObj.put("xAxis", xObj)
                        }
                    }
                    // rightYAxis 설정값 얻기
                    block.rightYAxis?.let { axis ->
                        DChartUtil.getJSONObject(axis.config)?.let { obj ->
                            blockObj.put("rightYAxis", obj)
                        }
                    }
                    // leftYAxis 설정값 얻기
                    block.leftYAxis?.let { axis ->
                        DChartUtil.getJSONObject(axis.config)?.let { obj ->
                            blockObj.put("leftYAxis", obj)
                        }
                    }
                    // 그래프 세팅
                    val graphsArray = JSONArray()
                    // A graph whose config cannot be turned into JSON is left out of graphList.
                    for (j in 0 until block.graphs.size) {
                        val graph = block.graphs[j]
                        DChartUtil.getJSONObject(graph.config)?.let { graphObj ->
                            graphsArray.put(graphObj)
                        }
                    }
                    // 그래프들 추가
                    blockObj.put("graphList", graphsArray)
                    // Block order in the array matches the current block order.
                    blocksArray.put(blockObj)
                }
            }
        }
        // Special-chart blocks are not included, only blocks.
        return DChartUtil.getJSONString(blocksArray)
    }

    /**
     * Per-code settings filled by setCodeData. setPacketData and setRealPacketData read and update
     * it.
     */
    class CodeData {
        var title = ""
        /**
         * Counts real-time ticks for tick-period bars; setPacketData resets it from a first packet
         * and setCodeData carries it over.
         */
        var tickSeq = 0
        var isFirstData = false
        var isLastData = false
        var isContainTradingValue = false
        var isContainTradingVolume = false
        var numStepType = ""
        /**
         * Kept as text; getDecimalPoint parses it.
         */
        var dotCount = "0"
        var prefix = ""
        var suffix = ""
        var marketBreakTimeStart = 0
        var marketBreakTimeEnd = 0
        var atsRegularMarketOnly = false
        /**
         * Defaults used by the second-period bar index when setCodeData gives no time; they are
         * read through DChartUtil.timeToSec.
         */
        var marketOpenTime = 90000
        var marketCloseTime = 153000
    }

    /**
     * 종목별 시세 데이터 클래스
     */
    class CodePriceData {
        /** 시가 */
        var openPrice: Double = Double.NaN

        /** 고가 */
        var highPrice: Double = Double.NaN

        /** 저가 */
        var lowPrice: Double = Double.NaN

        /** 종가 */
        var closePrice: Double = Double.NaN

        /** 전일 시가 */
        var prevOpenPrice: Double = Double.NaN

        /** 전일 고가 */
        var prevHighPrice: Double = Double.NaN

        /** 전일 저가 */
        var prevLowPrice: Double = Double.NaN

        /** 전일 종가 */
        var prevClosePrice: Double = Double.NaN

        /** 상한가 */
        var upperLimitPrice: Double = Double.NaN

        /** 하한가 */
        var lowerLimitPrice: Double = Double.NaN

        /** 상단 VI가격 */
        var upperVIPrice: Double = Double.NaN

        /** 하단 VI가격 */
        var lowerVIPrice: Double = Double.NaN

        /** 기준가 */
        var basePrice: Double = Double.NaN
    }

    /**
     * Rebuilds the whole block list from a JSON array. The old drawing-tool config is saved first
     * and applied again afterwards, then all mode flags, layout and graph data are refreshed.
     * Errors inside are logged, and whatever blocks were built stay in place.
     */
    fun setBlockConfig(_jsonString: String) {
        // Read before the rebuild, to detect a change of chart graph at the end.
        val prevGraphName = getChartGraphName()
        // This local flag shadows the field; only the final check copies it into
        // this.needsAutoCalc.
        var needsAutoCalc = false
        try {
            val jsonArray = JSONArray(_jsonString)
            // An empty array returns at once, before any refresh, and keeps the current blocks.
            if (jsonArray.length() == 0) return

            // Saved while the old blocks still exist, since each tool records its graph by name.
            val prevDrawingToolType = getDrawingToolConfig()
            val prevDataCode = getDataCode()

            // From here on any exception leaves only the blocks added so far.
            blocks.clear()
            for (index in (0..<jsonArray.length())) {
                val block = DBlock(this, RectF(0f, 0f, 0f, 0f))

                val jsonBlock = jsonArray.get(index) as JSONObject
                DChartUtil.setJSONObject(block.config, jsonBlock)

                // Each block gets a new DXAxis only when the JSON has an xAxis object.
                val jsonBlockXAxis = jsonBlock.opt("xAxis") as? JSONObject
                if (jsonBlockXAxis != null) {
                    // isXAxisBlock below may depend on this axis, which decides whether a
                    // graph-less block is kept.
                    val xAxis = DXAxis(this)
                    DChartUtil.setJSONObject(xAxis.config, jsonBlockXAxis)
                    block.xAxis = xAxis
                }

                val jsonBlockRightYAxis = jsonBlock.opt("rightYAxis") as? JSONObject
                if (jsonBlockRightYAxis != null) {
                    block.rightYAxis?.config?.let {
                        DChartUtil.setJSONObject(it, jsonBlockRightYAxis)
                    }
                }

                val jsonBlockYLeftAxis = jsonBlock.opt("leftYAxis") as? JSONObject
                if (jsonBlockYLeftAxis != null) {
                    block.leftYAxis?.config?.let {
                        DChartUtil.setJSONObject(it, jsonBlockYLeftAxis)
                    }
                }

                // A block without graphList throws here, which ends the rebuild and reaches the
                // catch below.
                val jsonGraphList = jsonBlock.opt("graphList") as JSONArray
                for (graphListIndex in 0..<jsonGraphList.length()) {
                    val jsonGraph = jsonGraphList.get(graphListIndex) as JSONObject

                    val graphName = jsonGraph.optString("graphName")
                    val valueString = jsonGraph.optString("graphType")
                    val graphType = valueString.toIntOrNull() ?: 0

                    // A graph with no data code follows the previous primary code.
                    val graphDataCode = when (val dataCode = jsonGraph.optString("dataCode")) {
                        "" -> prevDataCode
                        else -> dataCode
                    }
                    // Any graph bound to a different code than the previous primary one marks a
                    // recalculation.
                    val currentGraphInfo = prevDataCode != graphDataCode
                    if (currentGraphInfo) {
                        needsAutoCalc = true
                    }

                    // The factory is tried first; the calculator lookup below runs only when it
                    // yields nothing usable.
                    val graph = block.addGraph(graphName, graphType, graphDataCode)
                    // Same acceptance test as addGraph. The data code is written again after the
                    // JSON, so the resolved code wins over the JSON value.
                    if (graph != null && ((graphType == DGraph.GraphType.CHART || graphType == DGraph.GraphType.SPECIAL_CHART
                                || graphType == graph.config.graphType))) {
                        DChartUtil.setJSONObject(graph.config, jsonGraph)
                        graph.config.dataCode = graphDataCode
                        graph.build()
                        continue
                    }

                    // Search and bull-bear formulas get their graphType forced, as in addGraph.
                    when(graphType) {
                        DGraph.GraphType.INDICATOR -> {
                            val indicator = calculator.getIndicator(graphName)
                            if (indicator != null) {
                                val graphCalc = block.addCalcIndicator(indicator, graphDataCode)
                                DChartUtil.setJSONObject(graphCalc?.config, jsonGraph)
                                graphCalc?.config?.dataCode = graphDataCode
                                graphCalc?.build()
                            }
                        }

                        DGraph.GraphType.SEARCH -> {
                            val search = calculator.getSearch(graphName)
                            if (search != null) {
                                val graphCalc = block.addCalcIndicator(search, graphDataCode)
                                DChartUtil.setJSONObject(graphCalc?.config, jsonGraph)
                                graphCalc?.config?.graphType = DGraph.GraphType.SEARCH
                                graphCalc?.config?.dataCode = graphDataCode
                                graphCalc?.build()
                            }
                        }

                        DGraph.GraphType.BULLBEAR -> {
                            val bullBear = calculator.getBullBear(graphName)
                            if (bullBear != null) {
                                val graphCalc = block.addCalcIndicator(bullBear, graphDataCode)
                                DChartUtil.setJSONObject(graphCalc?.config, jsonGraph)
                                graphCalc?.config?.graphType = DGraph.GraphType.BULLBEAR
                                graphCalc?.config?.dataCode = graphDataCode
                                graphCalc?.build()
                            }
                        }
                    }
                }

                // Blocks left with no graphs are dropped unless they carry the x-axis.
                if (block.graphs.size > 0 || block.isXAxisBlock()) {
                    blocks.add(block)
                }
            }

            // 블록 재구성 전에 저장해 둔 Drawing Tool 설정을 다시 적용
            setDrawingToolConfig(prevDrawingToolType)

        } catch (e: NullPointerException) {
            // Exceptions are only logged; the refresh steps below still run on whatever was built.
            Log.w("DMTSChart", e.stackTraceToString())
        } catch (e: Exception) {
            Log.w("DMTSChart", e.stackTraceToString())
        }

        // The mapping functions are switched before layout and data, which depend on them.
        updateCandleVolumeSettings()
        // Must come before updateExtraChartSettings and updateBlockRect, which read the
        // special-chart state.
        updateSpecialChartSettings()
        updateBullBearSettings()
        // Reads getFirstGraph, which depends on the special-chart flag set just before.
        updateExtraChartSettings()
        // Layout first, so updateGraphData sees the final shown blocks.
        updateBlockRect()
        updateGraphData()
        requestDrawChart()

        // A changed chart graph name or a foreign data code raises the shared recalculation flag.
        if (prevGraphName != getChartGraphName() || needsAutoCalc) {
            this.needsAutoCalc = true
        }
    }

    /**
     * Replaces the code's CodeData with values from a string map, keeping the old tick counter.
     * Missing keys give empty strings through getStringFromAny.
     */
    fun setCodeData(_map: Map<String, String?>) {
        // map data
        val code = DChartUtil.getStringFromAny(_map["code"])
        val title = DChartUtil.getStringFromAny(_map["title"])
        val calcNumberType = DChartUtil.getStringFromAny(_map["numsteptype"])
        val dotCount = DChartUtil.getStringFromAny(_map["dotcount"])
        val prefix = DChartUtil.getStringFromAny(_map["prefix"])
        val suffix = DChartUtil.getStringFromAny(_map["suffix"])
        val marketOpenTime = DChartUtil.getStringFromAny(_map["marketopentime"])
        val marketCloseTime = DChartUtil.getStringFromAny(_map["marketclosetime"])
        val marketBreakTimeStart = DChartUtil.getStringFromAny(_map["marketbreaktimestart"])
        val marketBreakTimeEnd = DChartUtil.getStringFromAny(_map["marketbreaktimeend"])
        val atsRegularMarketOnly = DChartUtil.getStringFromAny(_map["atsregularmarketonly"])

        // make CodeData
        val codeData = CodeData()
        codeData.title = title
        codeData.numStepType = calcNumberType
        codeData.dotCount = dotCount
        codeData.prefix = prefix
        codeData.suffix = suffix

        // Non-empty times are parsed with toInt, so non-numeric text throws NumberFormatException;
        // empty ones keep the class defaults.
        if (marketOpenTime.isNotEmpty())
            codeData.marketOpenTime = marketOpenTime.toInt()

        if (marketCloseTime.isNotEmpty())
            codeData.marketCloseTime = marketCloseTime.toInt()

        if (marketBreakTimeStart.isNotEmpty())
            codeData.marketBreakTimeStart = marketBreakTimeStart.toInt()

        if (marketBreakTimeEnd.isNotEmpty())
            codeData.marketBreakTimeEnd = marketBreakTimeEnd.toInt()

        // "1" means true; any other non-empty value means false.
        if (atsRegularMarketOnly.isNotEmpty())
            codeData.atsRegularMarketOnly = atsRegularMarketOnly == "1"

        // The tick counter survives re-registration so tick bars keep their rhythm.
        val oldCodeData = codeDataMap[code]
        if (oldCodeData != null)
            codeData.tickSeq = oldCodeData.tickSeq

        // put data
        codeDataMap[code] = codeData
    }

    /**
     * Replaces the code's price entry; any missing or unparsable price becomes NaN.
     */
    fun setCodePriceData(_map: Map<String, String?>) {
        // map data
        val code = DChartUtil.getStringFromAny(_map["code"])
        val openPrice = DChartUtil.getStringFromAny(_map["open"])
        val highPrice = DChartUtil.getStringFromAny(_map["high"])
        val lowPrice = DChartUtil.getStringFromAny(_map["low"])
        val closePrice = DChartUtil.getStringFromAny(_map["close"])
        val prevOpenPrice = DChartUtil.getStringFromAny(_map["prevopen"])
        val prevHighPrice = DChartUtil.getStringFromAny(_map["prevhigh"])
        val prevLowPrice = DChartUtil.getStringFromAny(_map["prevlow"])
        val prevClosePrice = DChartUtil.getStringFromAny(_map["prevclose"])
        val upperLimitPrice = DChartUtil.getStringFromAny(_map["upperlimit"])
        val lowerLimitPrice = DChartUtil.getStringFromAny(_map["lowerlimit"])
        val uppserViPrice = DChartUtil.getStringFromAny(_map["uppervi"])
        val lowerViPrice = DChartUtil.getStringFromAny(_map["lowervi"])
        val basePrice = DChartUtil.getStringFromAny(_map["baseprice"])

        // make CodePriceData
        val codePriceData = CodePriceData()
        // NaN marks unknown prices, which setRealPacketData later fills for the close.
        codePriceData.openPrice = openPrice.toDoubleOrNull() ?: Double.NaN
        codePriceData.highPrice = highPrice.toDoubleOrNull() ?: Double.NaN
        codePriceData.lowPrice = lowPrice.toDoubleOrNull() ?: Double.NaN
        codePriceData.closePrice = closePrice.toDoubleOrNull() ?: Double.NaN
        codePriceData.prevOpenPrice = prevOpenPrice.toDoubleOrNull() ?: Double.NaN
        codePriceData.prevHighPrice = prevHighPrice.toDoubleOrNull() ?: Double.NaN
        codePriceData.prevLowPrice = prevLowPrice.toDoubleOrNull() ?: Double.NaN
        codePriceData.prevClosePrice = prevClosePrice.toDoubleOrNull() ?: Double.NaN
        codePriceData.upperLimitPrice = upperLimitPrice.toDoubleOrNull() ?: Double.NaN
        codePriceData.lowerLimitPrice = lowerLimitPrice.toDoubleOrNull() ?: Double.NaN
        codePriceData.upperVIPrice = uppserViPrice.toDoubleOrNull() ?: Double.NaN
        codePriceData.lowerVIPrice = lowerViPrice.toDoubleOrNull() ?: Double.NaN
        codePriceData.basePrice = basePrice.toDoubleOrNull() ?: Double.NaN

        // put data
        codePriceMap[code] = codePriceData
    }

    /**
     * Switches every block to a new code. needsAutoCalc is raised only when the primary code
     * actually changes while a special chart is shown.
     */
    fun changeSymbol(_symbol: String) {
        // Compared before the blocks change, since getDataCode reads the first graph's code.
        val refresh = (getDataCode() != _symbol)
        blocks.forEach { it.changeSymbol(_symbol) }
        if (!refresh)
            return

        // Only special charts need the recalculation flag for a symbol change.
        if (isShownSpecialChart)
            needsAutoCalc = true
    }

    /**
     * Every block replaces one code with another; in special-chart mode a recalculation is
     * flagged.
     */
    fun replaceSymbol(_orgSymbol: String, _newSymbol: String) {
        blocks.forEach { it.replaceSymbol(_orgSymbol, _newSymbol) }

        if (isShownSpecialChart)
            needsAutoCalc = true
    }

    /**
     * Builds a throwaway graph with default settings for a name and type, on a temporary block
     * that is never added to the chart.
     */
    private fun getDefaultGraph(graphName: String, graphType: String): DGraph? {
        var defaultGraph: DGraph? = null
        val type = graphType.toIntOrNull() ?: 0
        val dataCode = getDataCode()
        // The temporary block is only a host for the graph and is dropped afterwards.
        val block = DBlock(this, RectF())

        // get graphOrg
        var graphOrg: DGraph? = block.addGraph(graphName, type, dataCode)?.let {
            // An empty type accepts any factory graph; otherwise the types must match exactly as
            // text.
            if (graphType.isEmpty() || (graphType == it.config.graphType.toString())) {
                // Chart graphs get a price box and no title in their defaults.
                if (it.config.graphType == DGraph.GraphType.CHART) {
                    it.config.showYAxisCurrentPriceBox = true
                    it.config.showGraphTitle = false
                }
                it.build()
                it
            } else {
                null
            }
        }

        // Unknown factory graphs fall back to calculator formulas: type 3 is looked up as a
        // search, 4 as a bull-bear and anything else as an indicator.
        if (graphOrg == null) {
            when (type) {
                // Search and bull-bear graphs get their type forced and no price box.
                3 -> {
                    val search = calculator.getSearch(graphName)
                    if (search != null) {
                        val graphCalc = block.addCalcIndicator(search, dataCode)
                        graphCalc?.config?.graphType = DGraph.GraphType.SEARCH
                        graphCalc?.config?.showYAxisCurrentPriceBox = false
                        graphOrg = graphCalc
                    }
                }

                4 -> {
                    val bullBear = calculator.getBullBear(graphName)
                    if (bullBear != null) {
                        val graphCalc = block.addCalcIndicator(bullBear, dataCode)
                        graphCalc?.config?.graphType = DGraph.GraphType.BULLBEAR
                        graphCalc?.config?.showYAxisCurrentPriceBox = false
                        graphOrg = graphCalc
                    }
                }

                else -> {
                    val indicator = calculator.getIndicator(graphName)
                    if (indicator != null) {
                        val graphCalc = block.addCalcIndicator(indicator, dataCode)
                        graphCalc?.config?.showYAxisCurrentPriceBox = (graphCalc?.config?.vertUnitCalcType == 0)
                        graphOrg = graphCalc
                    }
                }
            }

            // Only calculator-built graphs get dictionary defaults; factory graphs keep their
            // built defaults.
            if ( graphOrg != null) {
                graphOrg = DGraphFactory.applyDefaultGraphConfigFromDictionary(graphOrg!!, graphName, type)
            }
        }

        if ( graphOrg != null) {
            defaultGraph = graphOrg
        }

        return defaultGraph
    }

    /**
     * Collects the default graph's titles, variables and drawing options into one JSON object for
     * a settings screen.
     */
    fun getGraphUI(_graphName: String, _graphType: String): String {
        // Empty string when neither the factory nor the calculator knows the name.
        val defaultGraph = getDefaultGraph(_graphName, _graphType) ?: return ""
        val json = JSONObject().apply {
            put("title", defaultGraph.title)
            put("desc", defaultGraph.desc)
            put("graphType", defaultGraph.config.graphType)
            put("variableNames", defaultGraph.getVariableNames())
            put("variableValues", defaultGraph.config.variableValues)
            put("expressionNames", defaultGraph.getExpressionNames())
            put("drawTitles", defaultGraph.getDrawTitles())
            put("drawTypes", defaultGraph.config.drawTypes)
            put("drawVisibles", defaultGraph.config.drawVisibles)
            put("drawColors", defaultGraph.config.drawColors)
            put("drawUpColors", defaultGraph.config.drawUpColors)
            put("drawDnColors", defaultGraph.config.drawDnColors)
            put("lineWidths", defaultGraph.config.lineWidths)
            put("lineCompMethods", defaultGraph.config.lineCompMethods)
            put("isLog", defaultGraph.config.isLog)
            put("isReverse", defaultGraph.config.isReverse)
            put("isSearchVisible", defaultGraph.config.isSearchVisible)
            put("filledCandleValues", defaultGraph.config.filledCandleValues)
            put("overboughtVisibles", defaultGraph.config.overboughtVisibles)
            put("overboughtValues", defaultGraph.config.overboughtValues)
            put("oversoldVisibles", defaultGraph.config.oversoldVisibles)
            put("oversoldValues", defaultGraph.config.oversoldValues)
            put("baselineVisibles", defaultGraph.config.baselineVisibles)
            put("baselineValues", defaultGraph.config.baselineValues)
            put("baselineColors", defaultGraph.config.baselineColors)
            put("baselineWidths", defaultGraph.config.baselineWidths)
        }
        return DChartUtil.getJSONString(json)
    }

    /**
     * Returns the default graph's full config as JSON text, or an empty string when no graph or
     * JSON can be made.
     */
    fun getDefaultGraphConfig(_graphName: String, _graphType: String): String {
        return getDefaultGraph(_graphName, _graphType)?.let {
            DChartUtil.getJSONObject(it.config)?.let { json -> return DChartUtil.getJSONString(json) }
        } ?: ""
    }

    /**
     * Renders the chart into a bitmap sized to this view's width and the first child's height.
     */
    fun getImage(): Bitmap? {
        // RGB_565 has no alpha channel, so a background must be painted first.
        val bitmap = Bitmap.createBitmap(this.width, getChildAt(0).height, Bitmap.Config.RGB_565)
        val canvas = Canvas(bitmap).also {
            // The view's background is drawn when present, else plain white.
            this.background?.draw(it) ?: it.drawColor(Color.WHITE)
        }
        // Only the inner view is drawn, over the background, so the capture holds the chart
        // content.
        chartInnerView?.draw(canvas)
        return bitmap
    }

    /**
     * The stored index is clamped by updateBlockRect, so an out-of-range value ends up on a valid
     * page.
     */
    fun setBlockPagerIndex(blockPagerIndex: Int) {
        this.blockPagerIndex = blockPagerIndex
        // Layout before data, so newly shown blocks have rects when their graphs are rebuilt.
        updateBlockRect()
        updateGraphData()
        requestDrawChart()
    }

    /**
     * These three setters change factory-wide lists, which affects every chart view.
     */
    fun setDefaultGraphConfigList(_jsonString: String) {
        DGraphFactory.setDefaultGraphConfigList(_jsonString)
    }

    fun setMarketGraphList(_marketGraphList: Array<String>) {
        DGraphFactory.setMarketGraphList(_marketGraphList)
    }

    fun setFinanceGraphList(_financeGraphList: Array<String>) {
        DGraphFactory.setFinanceGraphList(_financeGraphList)
    }

    //--------------------------------------------------------------------------------------------------------
// 추세선 설정 함수들 - setDrawingTool / setSelectedDrawingToolConfig / setDrawingToolConfig
//--------------------------------------------------------------------------------------------------------

    /**
     * 추세선/추가그래프를 생성한다.
     * @param _jsonString
     * 추세선 정보 JSON String (DDrawingToolConfig 값들을 순서대로 'key:value' 형식으로 스트링 설정)
     */
    fun setDrawingTool(_jsonString: String) {
        // Handles one tool command from JSON. toolType 18 removes the selected or last tool, 19
        // removes all, and any other value creates, configures, adds and selects a new tool.
        // Errors are logged and ignored.
        try {
            val jsonObj = JSONObject(_jsonString)
            // A missing or non-numeric toolType becomes -1, which goes to the factory like any
            // other type.
            val toolType = jsonObj.optString("toolType").toIntOrNull() ?: -1

            // 18 and 19 are commands, not tool types, so no tool is created for them.
            if (toolType == 18) {
                removeDrawingTool()
            }
            else if (toolType == 19) {
                removeAllDrawingTool()
            }
            else {
                // Unfinished tools are dropped and the others set to READY before the new one is
                // added.
                initDrawingToolState()
                val drawingTool = DDrawingToolFactory.create(this, toolType)
                // An unknown type yields null, and nothing is added or selected.
                if (drawingTool != null) {
                    DChartUtil.setJSONObject(drawingTool.config, jsonObj)
                    drawingTool.build()
                    drawingTools.add(drawingTool)
                    selectedDrawingTool = drawingTool
                }
            }
        } catch (e: NullPointerException) {
            Log.w("DMTSChart", e.stackTraceToString())
        } catch (e: Exception) {
            Log.w("DMTSChart", e.stackTraceToString())
        }
    }

    /**
     * [선택 된] 추세선의 설정 값(설정창에서 설정한 값)들을 변경한다.(일부값만 넘어와도 넘어온 값만 변경한다)
     * 변경가능한 값 : DrawingToolConfig값들 중 변경가능한 속성들
     * @param _jsonString
     * 추세선 설정 정보(DDrawingToolConfig)가 json형식으로 입력된 String
     */
    fun setSelectedDrawingToolConfig(_jsonString: String) {
        try {
            val jsonObj = JSONObject(_jsonString)
            // An empty object changes nothing.
            if (jsonObj.length() != 0) {
                setSelectedDrawingToolConfig(jsonObj)
            }
        } catch (e: NullPointerException) {
            Log.w("DMTSChart", e.stackTraceToString())
        } catch (e: Exception) {
            Log.w("DMTSChart", e.stackTraceToString())
        }
    }

    /**
     * [선택 된] 추세선의 설정 값(설정창에서 설정한 값)들을 변경한다.(일부값만 넘어와도 넘어온 값만 변경한다)
     * 변경가능한 값 : DrawingToolConfig값들 중 변경가능한 속성들
     * @param _jsonObject
     * 추세선 설정 정보(DDrawingToolConfig)가 json형식으로 입력된 JSONObject
     */
    fun setSelectedDrawingToolConfig(_jsonObject: JSONObject) {
        // Applies partial JSON to the selected tool, or else to the tool at drawingToolIndex.
        // JSONObject.get throws JSONException when that key is missing, which the String overload
        // catches and logs.
        var targetTool = selectedDrawingTool
        // 추세선이 선택되어 있지 않으면 drawingToolIndex에 해당하는 추세선을 변경한다.
        if (targetTool == null) {
            // A non-integer index gives -1, which matches no tool.
            val index = _jsonObject.get("drawingToolIndex") as? Int ?: -1
            if (index >= 0 && drawingTools.size > index) {
                targetTool = drawingTools[index]
            }
        }
        if (targetTool != null) {
            DChartUtil.setJSONObject(targetTool.config, _jsonObject)
            // The tool must recompute its pixels and derived values after its config changes.
            targetTool.needsUpdateRect = true
            targetTool.resetValues()
            requestDrawChart()
        }
    }

    /**
     * 설정값을 입력하여 추세선을 생성한다.
     * 저장된 설정값을 그대로 다시 불러오기 할 경우 대응
     * @param _jsonString
     * 추세선 설정 정보(DDrawingToolConfig)가 json형식으로 입력된 JSONArray
     */
    fun setDrawingToolConfig(_jsonString: String) {
        try {
            // The tool list is cleared before parsing, so malformed JSON leaves no tools at all.
            drawingTools.clear()
            val jsonArr = JSONArray(_jsonString)
            for (i in 0 until jsonArr.length()) {
                val jsonObj = jsonArr[i] as? JSONObject ?: continue
                // get throws when a key is missing, which ends the whole load; the catch then
                // keeps only the tools added so far.
                val graphName = DChartUtil.getStringFromAny(jsonObj.get("graphName"))
                val graphType = DChartUtil.getStringFromAny(jsonObj.get("graphType")).toIntOrNull() ?: -1
                val duplicatedIndex = DChartUtil.getStringFromAny(jsonObj.get("duplicatedIndex")).toIntOrNull() ?: -1
                val toolType = DChartUtil.getStringFromAny(jsonObj.get("toolType")).toIntOrNull() ?: 0
                val drawingTool = DDrawingToolFactory.create(this, toolType) ?: continue
                // Built and set to READY before the saved config is applied, so saved values win.
                drawingTool.build()
                drawingTool.toolState = DDrawingTool.ToolState.READY
                DChartUtil.setJSONObject(drawingTool.config, jsonObj)
                // CHART and SPECIAL_CHART tools attach to the first block with a graph; others
                // need a block whose first graph matches both name and duplicatedIndex.
                for (block in getBlocks()) {
                    val firstGraph = block.getFirstGraph() ?: continue
                    val blockGraphName = firstGraph.config.graphName
                    val blockDuplicatedIndex = firstGraph.config.duplicatedIndex
                    // Only each block's first graph is compared, so a tool saved on an overlay
                    // binds by the block's main graph.
                    if (graphType == DGraph.GraphType.CHART || graphType == DGraph.GraphType.SPECIAL_CHART) {
                        drawingTool.block = block
                        break
                    } else if (blockGraphName == graphName && blockDuplicatedIndex == duplicatedIndex) {
                        drawingTool.block = block
                        break
                    }
                }
                // A tool with no matching block is still added, with the block the factory gave
                // it.
                drawingTools.add(drawingTool)
            }
            requestDrawChart()
        } catch (e: NullPointerException) {
            Log.w("DMTSChart", e.stackTraceToString())
        } catch (e: Exception) {
            Log.w("DMTSChart", e.stackTraceToString())
        }
    }

//--------------------------------------------------------------------------------------------------------
    /**
     * drawingTool가 가지고 있는 DrawingToolConfig JSON Object를 반환한다.
     * 그래프설정 저장시 필요한 정보를 추가하여 반환
     * @param _drawingTool
     * 추세선객체
     * @param _isTrim
     * DrawingToolConfig의 특정 값만 파싱할 필요가 있는 경우 설정
     * @return
     * JSON Object형태로 입력된 ToolConfig정보(추세선 정보 + 불러오기에 필요한 정보)
     */
    fun getDrawingToolConfigJSON(_drawingTool: DDrawingTool, _isTrim: Boolean): JSONObject? {
        var returnObj: JSONObject? = null
        // A tool without a graph gives null.
        val graph = _drawingTool.getGraph() ?: return returnObj
        val graphName = graph.config.graphName
        val graphType = graph.config.graphType
        val duplicatedIndex = graph.config.duplicatedIndex
        val dataCode = _drawingTool.getDataCode()
        val toolType = _drawingTool.toolType

        // Trim mode passes a freshly created tool of the same type as the reference for
        // getTrimmedJSONObject.
        if (_isTrim) {
            val trimTool = DDrawingToolFactory.create(this, toolType)
            if (trimTool != null) {
                returnObj = DChartUtil.getTrimmedJSONObject(_drawingTool.config, trimTool.config)
            }
        } else {
            returnObj = DChartUtil.getJSONObject(_drawingTool.config)
        }

        // The keys added below let setDrawingToolConfig find the tool's block again, and
        // drawingToolIndex serves the fallback in setSelectedDrawingToolConfig.
        if (returnObj == null) {
            return returnObj
        }

        // 불러오기를 위한 정보를 추가 생성한다.
        returnObj.put("toolType", toolType)
        returnObj.put("dataCode", dataCode)
        returnObj.put("graphName", graphName)
        returnObj.put("graphType", graphType)
        returnObj.put("duplicatedIndex", duplicatedIndex)
        returnObj.put("periodType", this.periodType.value)
        returnObj.put("periodVal", this.periodVal)
        // indexOf gives -1 for a tool not in the list.
        returnObj.put("drawingToolIndex", drawingTools.indexOf(_drawingTool))
        return returnObj
    }

    fun getSelectedDrawingToolConfigJSON(): JSONObject? {
        // Null when nothing is selected; the full untrimmed config otherwise.
        if (this.selectedDrawingTool == null) {
            return null
        }
        return getDrawingToolConfigJSON(this.selectedDrawingTool!!, false)
    }

    /**
     * 선택된 추세선의 설정 값 필요한 데이터를 JSON형식으로 반환 - 그래프설정 저장시 호출
     * 불러오기로 그래프 설정 추가시 필요한 정보를 추가하여 반환
     * @return
     * JSON형식으로 입력된 String(추세선 정보 + 불러오기에 필요한 정보)
     */
    fun getSelectedDrawingToolConfigString(): String {
        val jsonObj = getSelectedDrawingToolConfigJSON()
        // An empty string stands for no selection or no graph.
        if (jsonObj == null) {
            return ""
        }
        return DChartUtil.getJSONString(jsonObj)
    }

    /**
     * 설정 된 그래프의 설정 값들을 모두 JSON 형태의 String으로 반환
     * 추세선/그래프의 설정값을 제외한 데이터들(주기, 좌표값 등)은 변경되어 있을 수 있으므로 값을 최신화 해준다.
     * @return
     * JSON형식으로 입력된 String(추세선 정보 + 불러오기에 필요한 정보(주기, 지표값))이 포함된 JSON Array - 추세선 순서대로 저장
     */
    fun getDrawingToolConfig(): String {
        val jsonArr = JSONArray()
        // One tool failing to serialize is logged and skipped, while the others are still saved.
        for (drawingTool in drawingTools) {
            try {
                val jsonObj = getDrawingToolConfigJSON(drawingTool, false)
                // Tools with no graph give null and are left out.
                if (jsonObj != null) {
                    jsonArr.put(jsonObj)
                }
            } catch (e: NullPointerException) {
                Log.w("DMTSChart", e.stackTraceToString())
            } catch (e: Exception) {
                Log.w("DMTSChart", e.stackTraceToString())
            }
        }
        return DChartUtil.getJSONString(jsonArr)
    }
//--------------------------------------------------------------------------------------------------------
//* 추세선 좌표정보 전달
    /**
     * 추세선 (가까운)좌표 정보 전송
     * @param _point
     * 좌표 정보(null 가능)
     */
    fun sendDrawingToolViewPoint(_point: PointF?, _touchState: String = "") {
        val x: String
        val y: String
        val editable: String
        // isVisible is "1" only when a point is given and a tool is selected.
        if (_point != null) {
            x = _point.x.toString()
            y = _point.y.toString()
            // Touch state strings such as "changed", "copied" and "removed" come from the callers
            // in this class.
            editable = if (selectedDrawingTool != null) "1" else "0"
        } else {
            x = "0.0"
            y = "0.0"
            editable = "0"
        }
        val pointMap = mapOf("xp" to x, "yp" to y, "isVisible" to editable, "touchState" to _touchState)
        // All values go out as strings.
        chartListener?.onDrawingToolPointChanged(pointMap)
    }

    /**
     * 차트 Long press 이벤트
     * @param _point
     * 좌표 정보
     * @param _pressedArea
     * 눌려진 영역 정보
     * @param _touchState
     * 이벤트 종류 판단용(up down)
     */
    fun sendChartLongPressed(_point: PointF?, _pressedArea: String, _price: Double, _touchState: String = "") {
        val x: String
        val y: String
        // -1 when there is no tooltip view or index.
        val dataIndex = chartInnerView?.tooltipView?.dataIndex ?: -1
        val blockIndex: String
        if (_point != null) {
            x = _point.x.toString()
            y = _point.y.toString()
            // The index is found in blocks, while getBlockByPoint searches getBlocks. During a
            // special chart the block found is not in blocks, so the index is an empty string.
            blockIndex = blocks.indexOfFirst { it === getBlockByPoint(_point) }.let { if (it >= 0) it.toString() else "" }
        } else {
            x = "0.0"
            y = "0.0"
            blockIndex = ""
        }
        val pointMap = mapOf(
            "xp" to x, "yp" to y, "dataIndex" to dataIndex.toString(), "blockIndex" to blockIndex,
            "pressedArea" to _pressedArea, "price" to _price.toString(), "state" to _touchState
        )
        // The price is passed through as its Double text.
        chartListener?.onChartLongPressed(pointMap)
    }
//--------------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------------
//* 추세선
    /**
     * 추세선 관련 변수들을 모두 초기화 한다.
     */
    fun initDrawingToolState() {
        // 선택 된 추세선 변수 초기화
        selectedDrawingTool = null
        // 툴팁을 숨긴다.
        chartInnerView?.hideTooltipView()
        // 생성중이었지만 완료되지 않은 추세선이 있을 경우 삭제한다.
        for (i in this.drawingTools.size - 1 downTo 0) {
            // Walking from the end lets removeAt run without skipping the next tool.
            val drawingTool = this.drawingTools[i]
            // Tools still in state NONE were never completed and are removed.
            if (drawingTool.toolState == DDrawingTool.ToolState.NONE) {
                this.drawingTools.removeAt(i)
            }
        }
        // 추세선 편집 상태 해제
        for (drawingTool in this.drawingTools) {
            // All remaining tools leave edit mode.
            drawingTool.toolState = DDrawingTool.ToolState.READY
        }
    }

    fun copySelectedDrawingTool() {
        // The original is deselected and set to READY before copying, so the copy starts
        // unselected.
        selectedDrawingTool?.apply {
            this.toolState = DDrawingTool.ToolState.READY
            this.selectedState = DDrawingTool.SelectedState.NONE
            // A null copy adds nothing, but the notice and deselection below still happen.
            val newDrawingTool = this.copy()
            if (newDrawingTool != null) {
                newDrawingTool.toolState = DDrawingTool.ToolState.READY
                drawingTools.add(newDrawingTool)
            }
        }
        requestDrawChart()
        // 추세선 선택 해제 이벤트 호출
        sendDrawingToolViewPoint(null, "copied")
        // Cleared after the event, so the event reports no selection in any case.
        selectedDrawingTool = null
    }

    fun removeDrawingTool() {
        // Removes every tool equal to the selected one.
        if (this.selectedDrawingTool != null) {
            drawingTools.removeAll { it == this.selectedDrawingTool }
        } else {
            // Without a selection the most recently added tool is removed.
            if (this.drawingTools.size > 0)
                this.drawingTools.removeAt(this.drawingTools.size - 1)
        }
        requestDrawChart()
        // 추세선 선택 해제 이벤트 호출
        sendDrawingToolViewPoint(null, "removed")
        // Cleared last, after the "removed" notice.
        this.selectedDrawingTool = null
    }

    fun removeAllDrawingTool() {
        // 툴팁을 숨긴다.
        chartInnerView?.hideTooltipView()
        // The tooltip is hidden first, since it may point at a tool being removed.
        this.drawingTools.clear()
        requestDrawChart()
        // 추세선 선택 해제 이벤트 호출
        sendDrawingToolViewPoint(null, "removed")
        this.selectedDrawingTool = null
    }
//--------------------------------------------------------------------------------------------------------
    /**
     * 전역 이미지 설정
     * @param _drawableMap
     * 전역적으로 통일되어 사용될 이미지 옵션 (key = 이미지용도, value = 이미지)
     */
    fun setGlobalImage(_drawableMap: HashMap<String, Drawable>) {
        // Each key missing from the map sets its global image to null. These images live in
        // DChartGlobalImage, not in this view.
        DChartGlobalImage.zoomInButtonDrawable = _drawableMap["zoomInButton"]
        DChartGlobalImage.zoomOutButtonDrawable = _drawableMap["zoomOutButton"]
        DChartGlobalImage.blockResizingIconDrawable = _drawableMap["blockResizingIcon"]
        DChartGlobalImage.blockRemoveButtonDrawable = _drawableMap["blockRemoveButton"]
        DChartGlobalImage.blockMovingHandleDrawable = _drawableMap["blockMovingHandle"]
        DChartGlobalImage.scrollEndButtonDrawable = _drawableMap["scrollEndButton"]
        DChartGlobalImage.tradingHistoryButtonDrawable = _drawableMap["tradingHistoryButton"]
        DChartGlobalImage.tradingHistoryBuyOnDrawable = _drawableMap["tradingHistoryBuyOn"]
        DChartGlobalImage.tradingHistoryBuyOffDrawable = _drawableMap["tradingHistoryBuyOff"]
        DChartGlobalImage.tradingHistorySellOnDrawable = _drawableMap["tradingHistorySellOn"]
        DChartGlobalImage.tradingHistorySellOffDrawable = _drawableMap["tradingHistorySellOff"]
        DChartGlobalImage.katchSignalDrawable1 = _drawableMap["katchSignal1"]
        DChartGlobalImage.katchSignalDrawable2 = _drawableMap["katchSignal2"]
        DChartGlobalImage.katchSignalDrawable3 = _drawableMap["katchSignal3"]
        DChartGlobalImage.katchSignalDrawable4 = _drawableMap["katchSignal4"]
        DChartGlobalImage.financeDrawTypeButtonDrawable = _drawableMap["financeDrawTypeButton"]
        DChartGlobalImage.touchableTitleFoldDrawable = _drawableMap["touchableTitleFold"]
        DChartGlobalImage.touchableTitleUnfoldDrawable = _drawableMap["touchableTitleUnfold"]
        DChartGlobalImage.touchableTitleShowDrawable = _drawableMap["touchableTitleShow"]
        DChartGlobalImage.touchableTitleHideDrawable = _drawableMap["touchableTitleHide"]
        DChartGlobalImage.touchableTitleSettingDrawable = _drawableMap["touchableTitleSetting"]
        DChartGlobalImage.touchableTitleRemoveDrawable = _drawableMap["touchableTitleRemove"]
    }

    /**
     * 전역 텍스트 설정
     * @param _jsonString
     * 전역적으로 통일되어 사용될 텍스트 옵션 (key = 텍스트사용처, value = 설정문자열)
     */
    fun setGlobalText(_jsonString: String) {
        try {
            // Only keys present in the JSON replace the global texts; others keep their current
            // values.
            val jsonObj = JSONObject(_jsonString)
            // An empty object changes nothing.
            if (jsonObj.length() != 0) {
                val weekdays = jsonObj.opt("weekdays") as? JSONArray
                if (weekdays != null) {
                    DChartGlobalText.weekdays = DChartGlobalText.getArrayFromJsonArray(weekdays)
                }
                val weekdaysAbbreviation = jsonObj.opt("weekdaysAbbreviation") as? JSONArray
                if (weekdaysAbbreviation != null) {
                    DChartGlobalText.weekdaysAbbreviation = DChartGlobalText.getArrayFromJsonArray(weekdaysAbbreviation)
                }
                val dateOutputFormat = jsonObj.opt("dateOutputFormat") as? JSONObject
                if (dateOutputFormat != null) {
                    DChartGlobalText.setDateOutputFormatMap(dateOutputFormat)
                }
                val simpleDateOutputFormat = jsonObj.opt("simpleDateOutputFormat") as? JSONObject
                if (simpleDateOutputFormat != null) {
                    DChartGlobalText.setSimpleDateOutputFormatMap(simpleDateOutputFormat)
                }
                val graphDateOutputFormat = jsonObj.opt("graphDateOutputFormat") as? JSONObject
                if (graphDateOutputFormat != null) {
                    DChartGlobalText.setGraphDateOutputFormatMap(graphDateOutputFormat)
                }
                val commonText = jsonObj.opt("commonText") as? JSONObject
                if (commonText != null) {
                    DChartGlobalText.setCommonTextMap(commonText)
                }
                val graphText = jsonObj.opt("graphText") as? JSONObject
                if (graphText != null) {
                    DChartGlobalText.setGraphTextMap(graphText)
                }
                val calcErrorMessage = jsonObj.opt("calcErrorMessage") as? JSONObject
                if (calcErrorMessage != null) {
                    DChartGlobalText.calcErrorMessageMap = DChartGlobalText.getHashMapFromJsonObject(calcErrorMessage)
                }
                val baselineTitle = jsonObj.opt("baselineTitle") as? JSONObject
                if (baselineTitle != null) {
                    DChartGlobalText.baselineTitleMap = DChartGlobalText.getHashMapFromJsonObject(baselineTitle)
                }
                val drawingToolTitle = jsonObj.opt("drawingToolTitle") as? JSONObject
                if (drawingToolTitle != null) {
                    DChartGlobalText.drawingToolTitleMap = DChartGlobalText.getHashMapFromJsonObject(drawingToolTitle)
                }
                val locale = jsonObj.opt("numberFormatLocale") as? String
                if (locale != null) {
                    // Locale text splits on underscores: "en_US" gives Locale("en", "US"). Four or
                    // more parts are ignored.
                    val localeNameArr = locale.split("_")
                    if (localeNameArr.size == 1) {
                        DChartGlobalText.numberFormatLocale = Locale(localeNameArr[0])
                    } else if (localeNameArr.size == 2) {
                        DChartGlobalText.numberFormatLocale = Locale(localeNameArr[0], localeNameArr[1])
                    } else if (localeNameArr.size == 3) {
                        DChartGlobalText.numberFormatLocale = Locale(localeNameArr[0], localeNameArr[1], localeNameArr[2])
                    }
                }
            }
        } catch (e: NullPointerException) {
            Log.w("DMTSChart", e.stackTraceToString())
        } catch (e: Exception) {
            Log.w("DMTSChart", e.stackTraceToString())
        }
    }

    fun setGlobalFont(_fontMap: HashMap<String, Typeface>) {
        // A missing font falls back to the default typeface of the same weight.
        DChartUtil.normalTypeface = _fontMap["normal"] ?: DChartUtil.defaultNormalTypeface
        DChartUtil.mediumTypeface = _fontMap["medium"] ?: DChartUtil.defaultMediumTypeface
        DChartUtil.boldTypeface = _fontMap["bold"] ?: DChartUtil.defaultBoldTypeface

        // Cached text measurements depend on the typeface, so the cache is cleared after a font
        // change.
        DChartUtil.clearCache()
    }

    internal fun requestDrawChart() {
        // Draws at most once per DChartUtil.drawTimeInterval. Example with 33 ms: a request at 0
        // draws now, one at 10 schedules a draw at 43, and one at 20 does nothing more.
        val curTimestamp = System.currentTimeMillis()

        // At least one interval since the last immediate draw allows an immediate draw.
        if (curTimestamp - lastTimestamp >= DChartUtil.drawTimeInterval) {
            lastTimestamp = curTimestamp

            drawChart()
        } else {
            // drawTimer stays set after its task fires; only drawChart clears it, so no second
            // timer is scheduled until an immediate draw has happened.
            if (drawTimer == null) {
                Timer().also { timer ->
                    drawTimer = timer

                    timer.schedule(
                        object : TimerTask() {
                            override fun run() {
                                // postInvalidate may be called from the Timer's background thread.
                                chartInnerView?.postInvalidate()
                            }
                        },
                        DChartUtil.drawTimeInterval
                    )
                }
            }
        }
    }

    private fun drawChart() {
        // Without an inner view this returns early and the pending timer is left as it is.
        chartInnerView?.apply {
            resetContentSize(false)
            postInvalidate()
        } ?: return

        // A pending deferred draw is no longer needed once a draw has run.
        drawTimer?.cancel()
        drawTimer = null
    }

    private fun requestMakeDataForReal() {
        // Same throttle pattern as requestDrawChart, but for real-time recalculation.
        val calcLimitTime = DChartUtil.calcTimeInterval
        val curTimestamp = System.currentTimeMillis()

        if (curTimestamp - lastTimestampForCalc >= calcLimitTime) {
            lastTimestampForCalc = curTimestamp

            makeDataForReal()
        } else {
            // One pending deferred run at most; later requests within the interval ride on it.
            if (calcTimer == null) {
                Timer().also { timer ->
                    calcTimer = timer

                    timer.schedule(
                        object : TimerTask() {
                            override fun run() {
                                // The recalculation touches view state, so the task hands it to
                                // the UI thread through mainActivity.
                                mainActivity.runOnUiThread(
                                    object : Runnable {
                                        override fun run() {
                                            // Skips the run if an immediate makeDataForReal
                                            // already cleared calcTimer or a newer timer replaced
                                            // it.
                                            if (calcTimer === timer) {
                                                makeDataForReal()
                                            }
                                        }
                                    }
                                )

                                // Ends this Timer's thread after its single run.
                                timer.cancel()
                            }
                        },
                        calcLimitTime
                    )
                }
            }
        }
    }

    /**
     * Refreshes the DCalc inputs and asks shown blocks for their real-time update, after trimming
     * tick data at the limit. Example: limit 1000 and 1003 rows remove 3 rows from the primary
     * code and 3 values from each shown graph's indicator lists.
     */
    fun makeDataForReal() {
        // Tick charts drop their oldest entries once the data count limit is reached
        if (periodType == PeriodType.PERIOD_TICK && DChartUtil.dataCountLimit <= dataCount) {
            (dataCount - DChartUtil.dataCountLimit).also { removeCount ->
                dataManager.removeChartDataFromFirst(getDataCode(), periodType, periodVal, removeCount)
                // The window and count are updated before the graph lists are trimmed to match.
                updateDataCount()

                // Graphs with a negative indicatorDataCount are trimmed across as many lists as
                // they have draws.
                getShownBlocks().forEach { block ->
                    block.graphs.forEach { graph ->
                        (0 until (graph.indicatorDataCount.takeIf { it >= 0 } ?: graph.draws.size)).forEach { idx ->
                            graph.getIndicatorData(idx)?.also {
                                // Each list is trimmed and written back, so indicator values stay
                                // aligned with the trimmed rows.
                                it.removeFirst(removeCount)
                                graph.setIndicatorData(idx, it)
                            }
                        }
                    }
                }
            }
        }

        // Same seven input series as makeData, read again after any trimming.
        codeCalcMap.keys.forEach { code ->
            codeCalcMap[code]?.apply {
                d.v = getDataArrayList(code, ChartDataType.DATE_TIME, false)

                o.v = getDataArrayList(code, ChartDataType.OPEN, false)
                h.v = getDataArrayList(code, ChartDataType.HIGH, false)
                l.v = getDataArrayList(code, ChartDataType.LOW, false)
                c.v = getDataArrayList(code, ChartDataType.CLOSE, false)

                v.v = getDataArrayList(code, ChartDataType.VOLUME, false)
                amount.v = getDataArrayList(code, ChartDataType.AMOUNT, false)
            }
        }

        // Only shown blocks get the real-time step, as with makeData.
        getShownBlocks().forEach { it.makeDataForReal() }

        // Any pending deferred run is cancelled, since this one just ran.
        calcTimer?.cancel()
        calcTimer = null
    }

    fun setRefreshRate(f: Float) {
        // Frames per second to milliseconds: 30 gives 33.
        DChartUtil.drawTimeInterval = (1000 / f).toLong()
    }

    fun setCalcTimeInterval(f: Float) {
        // Seconds to milliseconds: 0.5 gives 500.
        DChartUtil.calcTimeInterval = (f * 1000).toLong()
    }

    fun setDataCountLimit(i: Int) {
        // Tick charts stop requesting data at this count, and makeDataForReal trims them back to
        // it.
        DChartUtil.dataCountLimit = i
    }

    /**
     * Every invalidate of this layout, including framework calls, goes through the throttle
     * instead of the base class.
     */
    override fun postInvalidate() {
        requestDrawChart()
    }

    /**
     * Same routing as postInvalidate.
     */
    override fun invalidate() {
        requestDrawChart()
    }

    /**
     * The bar shows while zooming or until scrollBarTimestamp passes.
     */
    fun isShowingScrollBar(): Boolean {
        if (scrollView.isZooming) {
            return true
        }

        // showScrollBar pushes the timestamp into the future; equality still counts as shown.
        return scrollBarTimestamp >= System.currentTimeMillis()
    }

    /**
     * Keeps the bar up for scrollBarTimeInterval and schedules a redraw at expiry so it
     * disappears. A new call restarts the countdown.
     */
    fun showScrollBar() {
        scrollBarTimestamp = System.currentTimeMillis() + scrollBarTimeInterval

        // The previous countdown is cancelled so only the latest one hides the bar.
        drawScrollBarTimer?.cancel()
        Timer().also { timer ->
            drawScrollBarTimer = timer

            timer.schedule(
                object : TimerTask() {
                    override fun run() {
                        // The timestamp is set to the expiry moment, so any later check finds it
                        // in the past.
                        scrollBarTimestamp = System.currentTimeMillis()

                        // The redraw is posted from the UI thread.
                        mainActivity.runOnUiThread(
                            object : Runnable {
                                override fun run() {
                                    chartInnerView?.postInvalidate()
                                }
                            }
                        )

                    }
                },
                scrollBarTimeInterval
            )
        }
    }

    /**
     * Always 0, so the chart block is the first block.
     */
    val chartBlockIndex: Int
        get() = 0

    /**
     * Always 0; returned by setChartType as the previous graph index.
     */
    val chartGraphIndex: Int
        get() = 0

    /**
     * value is the int sent to the host in data requests and saved with drawing tools.
     */
    enum class PeriodType(val value: Int) {
        PERIOD_TICK(0),
        PERIOD_SECOND(1),
        PERIOD_MINUTE(2),
        PERIOD_HOUR(3),
        PERIOD_DAY(4),
        PERIOD_WEEK(5),
        PERIOD_MONTH(6),
        PERIOD_QUARTER(7),
        PERIOD_YEAR(8);

        companion object {
            /**
             * first throws NoSuchElementException for a value with no matching entry.
             */
            fun init(rawValue: Int) = values().first { it.value == rawValue }
        }
    }

    /**
     * Type codes for getDataArrayList and the data manager's cached arrays;
     * getNearestDatetimeIndex passes 8, 10 and 11, which are DATE, DATE_TIME and DATE_EMPTYTIME.
     */
    class ChartDataType {
        companion object {
            const val CLOSE = 0
            const val OPEN = 1
            const val HIGH = 2
            const val LOW = 3
            const val LOWHIGH = 4
            const val TYPICAL = 5
            const val VOLUME = 6
            const val AMOUNT = 7
            const val DATE = 8
            const val TIME = 9
            const val DATE_TIME = 10
            const val DATE_EMPTYTIME = 11
        }
    }
}
