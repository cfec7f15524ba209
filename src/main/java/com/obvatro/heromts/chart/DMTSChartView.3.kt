package com.obvatro.heromts.chart

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.widget.RelativeLayout
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.data.DChartDataManager
import com.obvatro.heromts.chart.drawingTool.DDrawingTool
import com.obvatro.heromts.chart.util.DChartUtil
import kotlin.math.round
import kotlin.reflect.KFunction1

class DMTSChartView(context: Context) : RelativeLayout(context) {

    /** 차트 데이터 개수 */
    var dataCount: Int = 0
        private set

    /** 그리려는 데이터 개수. 즉, 실제 뷰 안에서 그려질 데이터 개수 */
    var drawDataCount: Int = 0
        private set

    /** 그리려는 데이터 인덱스 */
    var drawDataIndex: Int = 0
        private set

    /** 차트 설정 */
    private lateinit var config: DMTSChartConfig

    /** 차트 보조 설정 */
    private lateinit var subConfig: DMTSChartSubConfig

    /** 그리기 도구 목록 */
    private var drawingTools: ArrayList<DDrawingTool> = ArrayList()

    /** 기본 폰트 크기 */
    private var defaultFontSize: Float = 0.0f

    /** 블럭 제목 폰트 크기 */
    private var blockTitleFontSize: Float = 0.0f

    /** X 축 높이 */
    private var xAxisHeight: Float = 0.0f

    /** 좌측 Y 축 너비 */
    private var leftYAxisWidth: Float = 0.0f

    /** 우측 Y 축 너비 */
    private var rightYAxisWidth: Float = 0.0f

    /** 상/하단 제한선 막대 너비 */
    private var upperLowerLimitBarWidth : Float = 0.0f

    /** 툴팁 뷰 너비 */
    private var tooltipViewWidth: Float = 0.0f

    /** 툴팁 폰트 크기 */
    private var tooltipFontSize: Float = 0.0f

    /** 십자선 기본 점 크기 */
    private var crossPointSize: Float = 0.0f

    /** 십자선 기본 내부 점 크기 */
    private var crossInnerPointSize: Float = 0.0f

    /** 스크롤 바 높이 */
    private var scrollBarHeight: Float = 0.0f

    /** 스크롤 바 모서리 반지름 */
    private var scrollBarCornerRadius: Float = 0.0f

    /** 그리려는 데이터 개수 표시 박스 높이 */
    private var drawDataCountBoxHeight: Float = 0.0f

    /** 그리려는 데이터 개수 표시 박스 상단 마진 */
    private var drawDataCountBoxTopMargin: Float = 0.0f

    /** 블럭 이동 핸들 패딩 */
    private var blockMovingHandlePadding: Float = 0.0f

    /** 블럭 이동 핸들 왼쪽 */
    private var blockMovingHandleLeft: Float = 0.0f

    /** 블럭 이동 핸들 상단 */
    private var blockMovingHandleTop: Float = 0.0f

    /** 블럭 이동 핸들 너비 */
    private var blockMovingHandleWidth: Float = 0.0f

    /** 블럭 이동 핸들 높이 */
    private var blockMovingHandleHeight: Float = 0.0f

    /** 확대/축소 버튼 패딩 */
    private var zoomButtonPadding: Float = 0.0f

    /** 확대/축소 버튼 왼쪽 */
    private var zoomButtonLeft: Float = 0.0f

    /** 확대/축소 버튼 너비 */
    private var zoomButtonWidth: Float = 0.0f

    /** 확대/축소 버튼 높이 */
    private var zoomButtonHeight: Float = 0.0f

    /** 확대 버튼 상단 마진 */
    private var zoomInButtonTopMargin: Float = 0.0f

    /** 축소 버튼 하단 마진 */
    private var zoomOutButtonBottomMargin: Float = 0.0f

    /** 블럭 삭제 버튼 패딩 */
    private var blockRemoveButtonPadding: Float = 0.0f

    /** 블럭 삭제 버튼 왼쪽 */
    private var blockRemoveButtonLeft: Float = 0.0f

    /** 블럭 삭제 버튼 상단 */
    private var blockRemoveButtonTop: Float = 0.0f

    /** 블럭 삭제 버튼 너비 */
    private var blockRemoveButtonWidth: Float = 0.0f

    /** 블럭 삭제 버튼 높이 */
    private var blockRemoveButtonHeight: Float = 0.0f

    /** 금융 그리기 방식 버튼 패딩 */
    private var financeDrawTypeButtonPadding: Float = 0.0f

    /** 금융 그리기 방식 버튼 왼쪽 */
    private var financeDrawTypeButtonLeft: Float = 0.0f

    /** 금융 그리기 방식 버튼 상단 */
    private var financeDrawTypeButtonTop: Float = 0.0f

    /** 금융 그리기 방식 버튼 너비 */
    private var financeDrawTypeButtonWidth: Float = 0.0f

    /** 금융 그리기 방식 버튼 높이 */
    private var financeDrawTypeButtonHeight: Float = 0.0f

    /** 스크롤 끝으로 버튼 패딩 */
    private var scrollEndButtonPadding: Float = 0.0f

    /** 스크롤 끝으로 버튼 오른쪽 */
    private var scrollEndButtonRight: Float = 0.0f

    /** 스크롤 끝으로 버튼 너비 */
    private var scrollEndButtonWidth: Float = 0.0f

    /** 스크롤 끝으로 버튼 높이 */
    private var scrollEndButtonHeight: Float = 0.0f

    /** 스크롤 끝으로 버튼 하단 여백 */
    private var scrollEndButtonBottomMargin: Float = 0.0f

    /** 비교 십자선 크기 배열 */
    private var compareCrossPointSizes: ArrayList<Double> = ArrayList()

    /** 비교 십자선 테두리 선 두께 배열 */
    private var compareCrossPointBorderWidths : ArrayList<Double> = ArrayList()

    /** 터치 가능한 제목 줄 간격 */
    private var touchableTitleLineSpace : Float = 0.0f

    /** 전체 영역 */
    private var rect: RectF = RectF()

    /** 차트 스크롤뷰 */
    private lateinit var scrollView: DChartScrollView

    /** 차트 내부 뷰 */
    private var chartInnerView: DChartInnerView? = null

    /** 화면 방향(true = 가로, false = 세로) */
    private var isLandscape: Boolean = false // portrait(false) initially

    /** X 축 인덱스 기준 위치 */
    private var xpOrg: Double = 0.0

    /** X 축 인덱스 별 간격 기본 값 */
    var barSpace = 0.0
        private set

    /** X 축 인덱스 별 간격 배열 */
    private lateinit var barSpaceArray: ArrayList<Double>

    /** 내부 그리기 영역 */
    private lateinit var innerAreaRect: RectF

    /// Color settings
    /** 뷰 기본 배경색 */
    private var viewBackgroundColor: Int = Color.TRANSPARENT

    /** 블럭 기본 배경색 */
    private var blockBackgroundColor: Int = Color.TRANSPARENT

    /** 블럭 기본 구분선 색 */
    private var blockDividerColor: Int = Color.TRANSPARENT

    /** 십자선 기본 선 색 */
    private var crossLineColor: Int = Color.TRANSPARENT

    /** 십자선 기본 점 색 */
    private var crossPointColor: Int = Color.TRANSPARENT

    /** 십자선 기본 내부 점 색 */
    private var crossInnerPointColor: Int = Color.TRANSPARENT

    /** 스크롤 바 색 */
    private var scrollBarColor: Int = Color.TRANSPARENT

    /** 비교 십자선 기본 선 색 */
    private var compareCrossLineColor: Int = Color.TRANSPARENT

    /** 비교 십자선 포인트 색 배열 */
    private var compareCrossPointColors: ArrayList<Int> = ArrayList()

    /** 비교 십자선 테두리 색 배열 */
    private var compareCrossPointBorderColors: ArrayList<Int> = ArrayList()

    private var sentDrawDataCount = 0
    /**
     * Guards the one-time zoom setup in initChart.
     */
    private var isChartInitialized: Boolean = false

    /** 인덱스 별 바 간격 조회 함수 */
    var getBarSpace: KFunction1<Int, Double> = this::getBarSpaceValue

    /** X 좌표로 데이터 인덱스 조회 함수 */
    var getDataIndexByPointX: KFunction1<Float, Int> = this::getDataIndexByPointXValue

    /** 데이터 인덱스로 X 좌표 조회 함수 */
    var getPointXByIndex: KFunction1<Int, Float> = this::getPointXByIndexValue

    /** 특수 차트 목록 표시 상태 */
    var isShownSpecialChart: Boolean = false
        set(value) {
            // Skipping an unchanged value avoids removing or showing block buttons again.
            if (field == value) {
                return
            }

            field = value

            if (value) {
                // 특수 차트 목록이 열림
                chartInnerView?.removeBlockButtons()
            }
            else {
                // 특수 차트 목록이 닫힘
                chartInnerView?.showBlockButtons()
            }
        }

    /**
     * Converts config sizes to pixels by multiplying by display density. For example, 12 * 2.75 =
     * 33. Config must already be set. Each field is recomputed from config rather than scaled in
     * place, so calling this again does not compound the factor.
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
        // A new list is built, so config's own list is never scaled.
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
        this.chartInnerView?.customTooltip?.applyDensity()
    }

    /**
     * An empty config string leaves the current colour as it is (initially TRANSPARENT).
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

        // List entries have no emptiness check; every entry is passed to hexStringToColorInt.
        this.compareCrossPointColors = ArrayList(this.config.compareCrossPointColors.map { c -> DChartUtil.hexStringToColorInt(c) })

        this.compareCrossPointBorderColors = ArrayList(this.config.compareCrossPointBorderColors.map { c -> DChartUtil.hexStringToColorInt(c) })
    }

    fun initChart(left: Float, top: Float, right: Float, bottom: Float) {
        val w: Int
        val h: Int

        this.rect = RectF(left, top, right, bottom)
        w = (this.rect.right - this.rect.left).toInt()
        h = (this.rect.bottom - this.rect.top).toInt()

        // The chart rect must be updated before the inner view is created, because the inner view
        // receives this view at construction.
        this.updateChartRect()

        // 차트 내부 뷰 생성
        this.chartInnerView = DChartInnerView(this.context, this, this.scrollView)

        // 차트 스크롤 뷰가 차트 내부 뷰를 참조할 수 있도록 등록
        this.chartInnerView?.let {
            this.scrollView.setChartInnerView(it)
        }

        // 차트 내부 뷰를 차트 뷰에 추가
        this.addView(this.chartInnerView)

        // 툴팁 뷰가 뷰 상단에 위치할 수 있도록 설정
        this.chartInnerView?.tooltipView?.bringToFront()

        val layoutParams = RelativeLayout.LayoutParams(w, h)
        this.chartInnerView?.layoutParams = layoutParams

        // Zoom is set up only on the first call; later calls keep the current zoom.
        if (!this.isChartInitialized) {

            // useMaxDrawDataCount shows all data and ignores the sent and saved counts.
            if (this.config.useMaxDrawDataCount) {
                this.chartInnerView?.setChartZoomScale(this.dataCount)
            } else {
                if (this.subConfig.sentDrawDataCount > 0) {
                    this.sentDrawDataCount = this.subConfig.sentDrawDataCount
                    // Set to -1 after being read, so the sent count is taken only once.
                    this.subConfig.sentDrawDataCount = -1
                }

                // A saved count takes precedence over defaultDrawDataCount and is cleared after
                // use, so it applies only once.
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

    fun setChartRect(left: Float, top: Float, right: Float, bottom: Float) {
        val newWidth: Float = right - left
        val newHeight: Float = bottom - top

        // Read before the rect changes, so the scroll-end state reflects the layout the user was
        // looking at.
        val isScrollEnd: Boolean = this.isScrollEnd()
        val isRequire: Boolean = this.dataCount > 0 && !this.isShownSpecialChart // 데이터가 있고 특수 차트 목록이 없으면

        // The origin is reset to 0,0 here, unlike initChart, which keeps the given left and top.
        this.rect = RectF(0f, 0f, newWidth, newHeight)

        this.updateChartRect()
        this.updateBlockRect()

        this.chartInnerView?.let {
            this.scrollView.minimumZoomScale = 0.01
            this.scrollView.maximumZoomScale = 20.0

            it.layoutParams = RelativeLayout.LayoutParams(newWidth.toInt(), newHeight.toInt()).apply {
                addRule(ALIGN_PARENT_RIGHT)
            }

            // Skipped while there is no data or while the special chart list is open.
            if (isRequire) {
                this.loadDrawDataCount(this.dataCount)
            }

            // Keeps the view pinned to the newest data if it was at the end before resizing.
            if (isScrollEnd) {
                this.updateDrawDataIndexToEnd()
            }

            this.requestDrawChart()
        }
    }

    fun setOrientation(isLandscape: Boolean) {
        // The event fires only on an actual change, so a first call with false (the initial value)
        // sends nothing.
        val isChanged: Boolean = (isLandscape != this.isLandscape)
        this.isLandscape = isLandscape

        if (isChanged) {
            this.sendBlockChangedEvent()
        }
    }

    private fun getDataIndexByPointXValue(x: Float): Int {
        if (this.barSpace.isNaN() || this.barSpace.isInfinite()) {
            return 0
        }

        // toInt truncates toward zero. For example, with xpOrg 10, barSpace 8, x 35 and
        // drawDataIndex 100: 25 / 8 = 3.125, which becomes 3, so the index is 103.
        return ((x - this.xpOrg) / this.barSpace).toInt() + this.drawDataIndex
    }

    private fun getDataIndexByPointXForCandleVolume(x: Float): Int {
        if (this.barSpace.isNaN() || this.barSpace.isInfinite()) {
            return 0
        }

        // Outside the inner area, the uniform formula is used instead of the per-slot widths.
        if (x < this.innerAreaRect.left || this.innerAreaRect.right < x) {
            return this.getDataIndexByPointXValue(x)
        }

        val targetX: Double = (x - this.xpOrg)

        var currentX: Double = 0.0

        // Walks the drawn slots from xpOrg, adding each slot's width, and returns the first index
        // whose rounded right edge reaches x. For example, with xpOrg 0, drawDataIndex 0, widths
        // [6, 10] and x = 7, the sum is 6 and then 16, so this returns 1.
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
                continue
            }

            // 반올림된 값을 사용하여 정밀도 문제 방지
            val roundedCurrentX = round(currentX)

            if (roundedCurrentX >= targetX) {
                return dataIndex
            }
        }

        // Reached when x lies past every summed slot or drawDataCount is 0; the result is index 0,
        // not the nearest index.
        return 0
    }

    private fun getPointXByIndexValue(index: Int): Float {
        // Returns the centre of the slot. For example, with xpOrg 10, barSpace 8, index 103 and
        // drawDataIndex 100: 10 + 3 * 8 + 4 = 38.
        return (this.xpOrg + (index - this.drawDataIndex) * this.barSpace + this.barSpace / 2).toFloat()
    }

    /**
     * Sums the widths of the slots before index and adds half the width of its own slot. For
     * example, with xpOrg 0, drawDataIndex 0 and widths [6, 10, 4], index 1 gives 6 + 5 = 11.
     */
    private fun getPointXByIndexForCandleVolume(index: Int): Float {
        // 인덱스 별 간격 배열을 누적하여 X 좌표를 계산

        var currentX: Double = this.xpOrg

        // Indices left of the drawn window have no summed widths, so the uniform formula places
        // them.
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

            if (j >= index) {
                currentX += (this.barSpaceArray[j] / 2)
                break
            }

            currentX += this.barSpaceArray[j]
        }

        // Indices past the drawn window are extended from the summed width by barSpace per step.
        // For example, with window 0..2 summing to 20, barSpace 8 and index 5, the result is 20 +
        // 8 * 2 = 36.
        if (this.drawDataIndex + this.drawDataCount < index) {
            currentX += (this.barSpace * (index - (this.drawDataIndex + this.drawDataCount)))
        }

        return currentX.toFloat()
    }

    private fun getBarSpaceValue(index: Int): Double {
        return this.barSpace
    }

    private fun getBarSpaceForCandleVolume(index: Int): Double {
        // Indices outside barSpaceArray, including negative ones, fall back to the base barSpace.
        if (index >= 0 && index < this.barSpaceArray.size) {
            return this.barSpaceArray[index]
        }
        return this.barSpace
    }

    /**
     * When blocks overlap, the first one in getBlocks order wins. Returns null when no block
     * contains the point.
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
     * Scans from _dataIndex toward the end and returns the first finite close price. For example,
     * closes [NaN, 5.0] with index 0 give 5.0. Returns null for an unknown code, an out-of-range
     * index, or when no finite value follows.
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
     * Same scan as getLatestPrice, applied to volume.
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
     * Same scan as getLatestPrice, applied to value.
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

    fun getNearestPointXByDatetime(_dataCode: String, _datetime: Double): Float {
        val dataIndex: Int = this.getNearestDatetimeIndex(_dataCode, _datetime)
        // Goes through getPointXByIndex, so the result follows whichever spacing function is
        // currently assigned.
        return this.getPointXByIndex(dataIndex)
    }

}
