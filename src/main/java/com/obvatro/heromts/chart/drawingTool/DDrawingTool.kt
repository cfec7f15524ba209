/*
 * Runs one interactive drawing tool on a chart. Each anchor point is stored in config in data
 * terms: a bar datetime, or a jump count past the last bar, plus a price value. Each frame, draw()
 * converts these back to screen points. The frame runs in this order: movePoints applies a line
 * drag, adjustPoints rebuilds screen points, isValid gates the rest, makePaths lets subclasses
 * build shapes, then makeHitTestPaths and the draw calls follow. Touches go through hitTest and
 * setTouchedPoint, which share toolState, selectedState and the selected offsets. build() must run
 * after pointCount is set, because it sizes every per-point array.
 */
package com.obvatro.heromts.chart.drawingTool

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Region
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.axis.DYAxis
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.data.DChartDataManager
import com.obvatro.heromts.chart.graph.DGraph
import com.obvatro.heromts.chart.graph.type.chart.DHeikinAshiGraph
import com.obvatro.heromts.chart.graph.type.specialChart.DCounterClockGraph
import com.obvatro.heromts.chart.graph.type.specialChart.DScatterGraph
import com.obvatro.heromts.chart.util.DChartUtil
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.Pair

/**
 * Base drawing tool whose subclasses fill paths and guidePaths in makePaths and may draw labels in
 * drawTexts; everything else (coordinate mapping, hit testing, selection handles, copying) is
 * shared here.
 */
open class DDrawingTool(_chartView: DMTSChartView, toolType: Int) {
    /**
     * Phase of a touch gesture, as passed to setTouchedPoint.
     */
    enum class TouchState(val value: Int) {
        NONE(-1), BEGAN(0), ENDED(1), MOVING(2)
    }

    /**
     * NONE means the tool is still being placed for the first time. The MOVING states are set
     * during a drag; SELECTED is set once a gesture ends.
     */
    enum class ToolState(val value: Int) {
        NONE(-1), READY(0), SELECTED(1), LINE_MOVING(2), POINT_MOVING(3)
    }

    /**
     * Integer tool kinds; toolType holds one of these and copy() passes it to
     * DDrawingToolFactory.create to build a tool of the same kind.
     */
    class ToolType {
        companion object {
            const val DrawNothing = 0
            const val TrendLine = 1
            const val LineCopy = 2
            const val FibArc = 3
            const val FibFan = 4
            const val FibLine = 5
            const val FibRetracements = 6
            const val TironeLevels = 7
            const val QuadrantLine = 8
            const val RegressionLine = 9
            const val RegressionChannel = 10
            const val SupportResistantLine = 11
            const val CycleLine = 12
            const val GannAngle = 13
            const val RetracementsPercentage = 14
            const val AndrewPitchFork = 15
            const val ElliottLine = 16
            const val CrossLine = 17
            const val Erase = 18
            const val EraseAll = 19
            const val HorizontalLine = 20
            const val VerticalLine = 21
            const val Rectangle = 22
            const val Ellipse = 23
            const val SpeedResistanceFan = 24
            const val SpeedResistanceArc = 25
            const val GannFan = 26
            const val TextRectangle = 27
            const val GannLine = 28
            const val PriceRange = 29
            const val FreeDraw = 30
            const val Icon = 31
            const val TironeLevels1 = 32
            const val QuadrantLine1 = 33
            const val FibRetracementsEx = 34
            const val CenterLineOfCandle = 35
            const val NLevels = 36
            const val NLevelsAuto = 37
        }
    }

    class FibMode {
        companion object {
            const val HIGH_LOW = 0
            const val CLOSE = 1
            const val LOW = 2
            const val OPEN = 3
            const val OPEN_CLOSE = 4
        }
    }

    /**
     * For the point states, value is the point index plus one, so POINT2 refers to points[1].
     * from() uses first(), which throws NoSuchElementException for a value with no matching entry.
     */
    enum class SelectedState(val value: Int) {
        NONE(-1), LINE(0), POINT1(1), POINT2(2), POINT3(3);

        val isPoint: Boolean
            get() = this == POINT1 || this == POINT2 || this == POINT3

        companion object {
            fun from(findValue: Int): SelectedState = values().first { it.value == findValue }
        }
    }

    /**
     * Upper bound on sampled circles per path in getHitTestPath; a longer path gets an empty
     * hit-test path instead.
     */
    private val maxHitTestPointCount = 10000
    /**
     * Floor for hitTestPadding in raw pixels, so touch targets stay usable on low-density screens.
     */
    private val minHitTestPadding = 20f
    var fontSize = 0f

    var chartView = _chartView
    var block: DBlock? = null
    var toolType = toolType
    var config = DDrawingToolConfig()
    /**
     * Number of anchor points; must be final before build() sizes the arrays from it.
     */
    var pointCount = 2
    /**
     * Screen offset applied by copy() so a copied tool does not sit exactly on the original.
     */
    var copyOffsetX = DChartUtil.applyDensity(20f)
    var copyOffsetY = DChartUtil.applyDensity(20f)
    private var guideLineWidth = DChartUtil.applyDensity(1f)
    /**
     * Dash style code for guide lines, passed to DChartUtil.getDashPattern.
     */
    private val guideLineStyle = 5

    var circleSize = DChartUtil.applyDensity(20f)
    var circleLineWidth = DChartUtil.applyDensity(1f)
    var fillCircleSize = DChartUtil.applyDensity(10f)
    private val circleColor = Color.BLUE

    /**
     * Together with selectedState, this drives which config value setValue writes and whether
     * drawCircles shows handles.
     */
    var toolState = ToolState.NONE
    var selectedState = SelectedState.NONE
    private var hitTestPadding = DChartUtil.applyDensity(10f)
    /**
     * Layout: one circle per point first (in point order), then one entry per drawn path, then one
     * per guide path; hitTest relies on this order.
     */
    var hitTestPaths = ArrayList<Path>()
    private var selectedPoint = PointF()
    var movingPoint = PointF()
    /**
     * Offset from the touch that grabbed the line to each point, recorded in hitTest and reused by
     * movePoints for the drag.
     */
    var selectedPointGaps = Array(0) { PointF() }

    var paths = ArrayList<Path>()
    var guidePaths = ArrayList<Path>()

    /**
     * Screen coordinates of the anchors, rebuilt from config by adjustPoints on every draw.
     */
    var points = Array(0) { PointF() }
    /**
     * Bar index per point as last written by setValue; Int.MIN_VALUE means the point lies past the
     * data or was never set.
     */
    var dataIndexes = Array(0) { Int.MIN_VALUE }
    /**
     * Set to true to make the next draw recompute availableRect.
     */
    var needsUpdateRect = true
    var availableRect = RectF()

    init {
        applyDensity()
    }

    /**
     * Padding is the larger of the floor and 10 density units. At density 1.5 that is max(20, 15)
     * = 20; at density 3 it is 30.
     */
    open fun applyDensity() {
        fontSize = DChartUtil.applyDensity(config.fontSize)
        guideLineWidth = DChartUtil.applyDensity(1f)
        circleSize = DChartUtil.applyDensity(20f)
        circleLineWidth = DChartUtil.applyDensity(1f)
        fillCircleSize = DChartUtil.applyDensity(10f)
        hitTestPadding = max(minHitTestPadding, DChartUtil.applyDensity(10f))
    }

    /**
     * Replaces all per-point arrays with defaults. The zeroed datetimes and jumpIndexes are what
     * isValid treats as unset anchors for two-point tools.
     */
    fun build() {
        points = Array(pointCount) { PointF() }
        dataIndexes = Array(pointCount) { Int.MIN_VALUE }
        selectedPointGaps = Array(pointCount) { PointF() }
        config.jumpIndexes = Array(pointCount) { 0 }
        config.datetimes = Array(pointCount) { 0.0 }
        config.values = Array(pointCount) { 0.0 }
    }

    /**
     * With clipType 0, the rect spans the chart's outer area horizontally and the block
     * vertically, minus the x-axis padding. Any other clipType uses the whole outer area. If
     * clipType is 0 and there is no block, it returns early and needsUpdateRect stays true.
     */
    fun updateAvailableRect() {
        val outerBlock = block
        if (config.clipType == 0) {
            if (outerBlock == null) return
            val rect = RectF()
            rect.left = chartView.outerAreaRect.left
            rect.top = outerBlock.rect.top
            rect.right = rect.left + chartView.outerAreaRect.width()
            rect.bottom = outerBlock.rect.bottom - outerBlock.xAxisPadding
            availableRect = rect
        } else {
            availableRect = chartView.outerAreaRect
        }
        needsUpdateRect = false
    }

    /**
     * Order matters. movePoints writes the dragged position into config before adjustPoints reads
     * config back into points, so a drag shows in the same frame. Hit-test paths are rebuilt after
     * makePaths so touches match what is drawn.
     */
    open fun draw(_canvas: Canvas) {
        if (needsUpdateRect) {
            updateAvailableRect()
        }

        movePoints()
        adjustPoints()

        // Returns before save(), so the canvas save and restore stay balanced.
        if (!isValid()) return

        _canvas.save()
        _canvas.clipRect(availableRect)

        makePaths()
        makeHitTestPaths()
        drawGuidePaths(_canvas)
        drawPaths(_canvas)
        drawTexts(_canvas)
        drawCircles(_canvas)

        if (DChartUtil.isDebug) {
            hitTestPaths.forEach { path ->
                DChartUtil.drawPath(_canvas, path, Color.RED, DChartUtil.minimumLineWidth.toFloat(), 0f, null)
            }
        }

        _canvas.restore()
    }

    /**
     * Needs hitTestPaths from a previous draw. Point circles are tested first; when circles
     * overlap, the higher index wins because the loop keeps the last match. Line paths are tested
     * only when no point was hit.
     */
    fun hitTest(_point: PointF): Boolean {
        if (toolState == ToolState.NONE) return false

        selectedState = SelectedState.NONE
        if (hitTestPaths.size == 0) return false

        // 점 히트 테스트
        for (pointIndex in 0 until pointCount) {
            if (contains(hitTestPaths[pointIndex], _point)) {
                selectedState = SelectedState.from(pointIndex + 1)
            }
        }

        // 선 히트 테스트
        if (selectedState == SelectedState.NONE) {
            // Starts at index pointCount - 1 of the layout described on hitTestPaths and runs over
            // the path entries.
            for (i in pointCount - 1 until hitTestPaths.size) {
                // With block clipping, a touch outside the block rect ends the line test with no
                // selection.
                if (config.clipType == 0) {
                    val rect = block?.rect ?: break
                    if (!rect.contains(_point.x, _point.y)) break
                }
                if (contains(hitTestPaths[i], _point)) {
                    selectedState = SelectedState.LINE
                    // Example: a point at (100, 50) grabbed at (120, 60) gives gap (-20, -10).
                    // Dragging to (200, 60) later puts that point at (180, 50).
                    selectedPoint = _point
                    selectedPointGaps = Array(pointCount) { PointF() }
                    for (pointIndex in 0 until pointCount) {
                        selectedPointGaps[pointIndex] = PointF(points[pointIndex].x - _point.x, points[pointIndex].y - _point.y)
                    }
                }
            }
        }

        return selectedState != SelectedState.NONE
    }

    open fun drawTexts(_canvas: Canvas) {}

    open fun makePaths() {}

    /**
     * Rebuilt only for touchable tools; otherwise the list keeps whatever it held before.
     */
    open fun makeHitTestPaths() {
        if (config.isTouchable) {
            hitTestPaths.clear()

            // 좌표 사이클 패스 히트 테스트(이동)
            points.forEach {
                // With circleSize 20 and hitTestPadding 20, each handle's hit circle has radius
                // 20, larger than the drawn ring.
                val radius = (circleSize + hitTestPadding) / 2

                val path = Path().apply {
                    addCircle(it.x, it.y, radius, Path.Direction.CW)
                }
                hitTestPaths.add(path)
            }

            // 그리기 패스 히트 테스트
            paths.forEach {
                val path = getHitTestPath(it)

                hitTestPaths.add(path)
            }

            // 가이드 패스 히트 테스트
            guidePaths.forEach {
                val path = getHitTestPath(it)

                hitTestPaths.add(path)
            }
        }
    }

    /**
     * Guide lines share the tool's color but always use a thin width and the fixed dash style,
     * whatever lineWidth and lineStyle are set.
     */
    open fun drawGuidePaths(_canvas: Canvas) {
        val guideLineColor = DChartUtil.hexStringToColorInt(config.lineColor)
        val dashPattern = DChartUtil.getDashPattern(guideLineStyle)

        guidePaths.forEach {
            DChartUtil.drawPath(_canvas, it, guideLineColor, guideLineWidth, 0f, dashPattern)
        }
    }

    open fun drawPaths(_canvas: Canvas) {
        val lineColor = DChartUtil.hexStringToColorInt(config.lineColor)
        val lineWidth = DChartUtil.getToolLineWidth(config.lineWidth)
        val dashPattern = DChartUtil.getDashPattern(config.lineStyle)

        paths.forEach {
            DChartUtil.drawPath(_canvas, it, lineColor, lineWidth, 0f, dashPattern)
        }
    }

    /**
     * Handles are drawn only in SELECTED state: an outer ring of diameter circleSize and a filled
     * dot of diameter fillCircleSize, both centered on each point.
     */
    private fun drawCircles(canvas: Canvas) {
        if (toolState != ToolState.SELECTED) return

        points.forEach { point ->
            var circleRect = RectF(point.x - circleSize / 2, point.y - circleSize / 2, point.x - circleSize / 2 + circleSize, point.y - circleSize / 2 + circleSize)
            DChartUtil.drawCircle(canvas, circleRect, circleColor, circleLineWidth)

            circleRect = RectF(point.x - fillCircleSize / 2, point.y - fillCircleSize / 2, point.x - fillCircleSize / 2 + fillCircleSize, point.y - fillCircleSize / 2 + fillCircleSize)
            DChartUtil.drawFillCircle(canvas, circleRect, circleColor)
        }
    }

    /**
     * BEGAN on a new tool starts placing point 1; on an existing tool it marks it SELECTED and
     * lets the selectedState from hitTest decide what setValue writes. MOVING turns that selection
     * into LINE_MOVING or POINT_MOVING. ENDED leaves the tool SELECTED with nothing selected.
     */
    open fun setTouchedPoint(_state: TouchState, _point: PointF) {
        val x = _point.x
        val y = _point.y

        if (_state == TouchState.BEGAN) {
            if (toolState == ToolState.NONE) {
                selectedState = SelectedState.POINT1
            } else {
                toolState = ToolState.SELECTED
            }
            setValue(x, y)
            chartView.sendDrawingToolViewPoint(_point, "began")
        } else if (_state == TouchState.ENDED) {
            // A new two-point tool tapped without a drag still has POINT1 selected, so point 2 is
            // written at the tap position too, giving two equal points.
            if (pointCount == 2 && toolState == ToolState.NONE && selectedState == SelectedState.POINT1) {
                selectedState = SelectedState.POINT2
                setValue(x, y)
            }
            toolState = ToolState.SELECTED
            selectedState = SelectedState.NONE
            setValue(x, y)
            chartView.sendDrawingToolViewPoint(_point, "ended")
        } else {
            if (pointCount == 1 && selectedState == SelectedState.POINT1) {
                selectedState = SelectedState.POINT1
            } else if (pointCount == 2 && toolState == ToolState.NONE && selectedState == SelectedState.POINT1) {
                selectedState = SelectedState.POINT2
            }

            // 선을 움직일 때(선의 이웃한 점까지 같이 움직임)
            if (selectedState == SelectedState.LINE) {
                // setValue ignores LINE, so only movingPoint is stored here; movePoints applies
                // the drag on the next draw.
                toolState = ToolState.LINE_MOVING
                movingPoint = _point
            }

            // 점에 손가락이 닿으면 해당 점만 움직임
            if (selectedState.isPoint) {
                toolState = ToolState.POINT_MOVING
            }

            setValue(x, y)
            chartView.sendDrawingToolViewPoint(null)
        }
    }

    /**
     * Writes one anchor's config from a screen position. y becomes a price value. x becomes a bar
     * index: inside the data, it stores the bar's datetime; past it, it stores how many bars
     * beyond the last. If chart data is missing, only the value changes.
     */
    open fun setValue(_lineSelected: SelectedState, x: Float, y: Float) {
        if (!_lineSelected.isPoint || _lineSelected.value < 1) {
            return
        }
        val pointIndex = _lineSelected.value - 1
        if (config.jumpIndexes.size <= pointIndex || config.datetimes.size <= pointIndex || config.values.size <= pointIndex) {
            return
        }

        config.values[pointIndex] = getValueByPointY(y)
        getChartData()?.let {
            val dataIndex = getDataIndexByPointX(x)

            if (it.size > dataIndex && dataIndex >= 0) {
                var datetime = 0.0
                val chartData = it[dataIndex]
                datetime = chartData.date.toDouble()
                if (chartData.time > -1) {
                    // Intraday bars pack time into the low digits: date D with time 930 gives D *
                    // 1000000 + 930.
                    datetime = datetime * 1000000 + chartData.time
                }

                dataIndexes[pointIndex] = dataIndex
                config.jumpIndexes[pointIndex] = 0
                config.datetimes[pointIndex] = datetime
            } else {
                // Example: 100 bars and a touch at index 104 give jumpIndex 5. getPointX later
                // reads this back as index 99 + 5 = 104.
                val jumpIndex = dataIndex - (it.size - 1)

                dataIndexes[pointIndex] = Int.MIN_VALUE
                config.jumpIndexes[pointIndex] = jumpIndex
                config.datetimes[pointIndex] = 0.0
            }
        }
    }

    /**
     * Writes the anchor chosen by the current selectedState.
     */
    fun setValue(x: Float, y: Float) {
        setValue(selectedState, x, y)
    }

    /**
     * A NaN coordinate, for example when there is no graph, keeps the previous screen point
     * instead of overwriting it.
     */
    fun adjustPoints() {
        for (pointIndex in 0 until pointCount) { // 3포인트 이상도 가능한가?!
            val x = getPointX(pointIndex)
            val y = getPointY(pointIndex)
            if (!x.isNaN() && !y.isNaN()) {
                points[pointIndex] = PointF(x, y)
            }
        }
    }

    /**
     * Maps each anchor config to screen and back, so datetime and jump values are derived again
     * from the current data; does nothing without a graph.
     */
    fun resetValues() {
        getGraph()?.let {
            for (pointIndex in 0 until pointCount) { // 3포인트 이상도 가능한가?!
                val x = getPointX(pointIndex)
                val y = getPointY(pointIndex)

                if (!x.isNaN() && !y.isNaN()) {
                    setValue(SelectedState.from(pointIndex + 1), x, y)
                }
            }
        }
    }

    /**
     * During a line drag, each anchor is rewritten from the current touch plus its stored gap, so
     * the whole tool translates rigidly.
     */
    open fun movePoints() {
        if (toolState == ToolState.LINE_MOVING) {
            for (pointIndex in 0 until pointCount) {
                val x = movingPoint.x + selectedPointGaps[pointIndex].x
                val y = movingPoint.y + selectedPointGaps[pointIndex].y

                setValue(SelectedState.from(pointIndex + 1), x, y)
            }
        }
    }

    /**
     * The graph works in coordinates local to the block's content, so the block top and top
     * padding are subtracted first; returns NaN when there is no block or graph.
     */
    fun getValueByPointY(y: Float): Double {
        val outerBlock = block ?: return Double.NaN
        val graph = getGraph() ?: return Double.NaN

        return graph.getValueByPointY(y - (outerBlock.rect.top + outerBlock.paddingTop))
    }

    fun getPointYByValue(value: Double): Float {
        val graph = getGraph() ?: return Float.NaN

        return graph.getPointYByValue(value)
    }

    /**
     * Non-point states map to index 0.
     */
    fun getDataIndex(_lineSelected: SelectedState): Int {
        if (!_lineSelected.isPoint || _lineSelected.value < 1) {
            return 0
        }
        return getDataIndex(_lineSelected.value - 1)
    }

    /**
     * Falls back to the screen x when no index is stored. Points past the data clamp to the last
     * bar: with dataCount 100 and jumpIndex 3, the result is 99. Negative results become 0.
     */
    fun getDataIndex(pointIndex: Int): Int {
        var dataIndex = dataIndexes[pointIndex]
        if (dataIndex < 0 && points.size > pointIndex) {
            dataIndex = getDataIndexByPointX(points[pointIndex].x)
        }
        if (config.jumpIndexes[pointIndex] > 0 || dataIndex >= chartView.dataCount) {
            dataIndex = chartView.dataCount - 1
        }
        if (dataIndex < 0) return 0

        return dataIndex
    }

    /**
     * Candle-volume charts have bars of varying width, so they need a cumulative-width search
     * instead of plain division.
     */
    fun getDataIndexByPointX(x: Float): Int {
        if (chartView.isShownCandleVolume) {
            return getDataIndexByPointXForCandleVolume(x)
        } else {
            return getDataIndexByPointXValue(x)
        }
    }

    /**
     * Returns 0 when barSpace is NaN or infinite. Example: xpOrg 10, barSpace 8, x 50 and
     * drawDataIndex 200 give floor(40 / 8) + 200 = 205. Only positive x is shifted by xpOrg.
     */
    private fun getDataIndexByPointXValue(x: Float): Int {
        if (chartView.barSpace.isNaN() || chartView.barSpace.isInfinite()) {
            return 0
        }
        var px = x
        if (px > 0) {
            px = (px - chartView.xpOrg).toFloat()
        }
        return floor(px / chartView.barSpace).toInt() + chartView.drawDataIndex
    }

    /**
     * Adds up per-bar widths from the first drawn bar until the rounded total reaches the touch
     * offset. Bars before index 0 count as barSpace. It returns 0 when it hits an index past
     * barSpaceArray or finds no match. Touches outside the inner area use the uniform formula.
     */
    private fun getDataIndexByPointXForCandleVolume(x: Float): Int {
        if (chartView.barSpace.isNaN() || chartView.barSpace.isInfinite()) {
            return 0
        }
        if (x < chartView.innerAreaRect.left || chartView.innerAreaRect.right < x) {
            return getDataIndexByPointXValue(x)
        }

        val startX = x - chartView.xpOrg
        var width = 0.0
        for (i in 0 until chartView.drawDataCount) {
            val realDataIndex = chartView.drawDataIndex + i
            if (realDataIndex < 0) {
                width += chartView.barSpace
            } else if (realDataIndex < chartView.barSpaceArray.size) {
                width += chartView.barSpaceArray[realDataIndex]

                if (Math.rint(width) >= startX) {
                    return realDataIndex
                }
            } else {
                return 0
            }
        }
        return 0
    }

    /**
     * Returns 0 when the config arrays are shorter than pointIndex. A positive jump places the
     * point that many bars past the last bar. Otherwise the nearest bar to the stored datetime is
     * used, and a negative index is treated as 0.
     */
    fun getPointX(pointIndex: Int): Float {
        if (config.datetimes.size <= pointIndex) {
            return 0f
        }

        // 이전 인덱스, 이후 인덱스 포함 전략 필요?!
        val dataIndex: Int = if (config.jumpIndexes.size > pointIndex && config.jumpIndexes[pointIndex] > 0) {
            // 추가되는 데이터 갯수만큼 그어지게 하는 경우 jumpIndex 에 양수를 할당
            config.jumpIndexes[pointIndex] + (chartView.dataCount - 1)
        } else {
            chartView.getNearestDatetimeIndex(getDataCode(), config.datetimes[pointIndex]) // 좌, 우 중에서  어떤 것을 따라갈 것인가?
        }
        return chartView.getPointXByIndex(if (dataIndex < 0) 0 else dataIndex)
    }

    /**
     * NaN signals a missing value to adjustPoints and isValid.
     */
    fun getPointY(pointIndex: Int): Float {
        if (config.values.size <= pointIndex) return Float.NaN

        return getPointYByValue(config.values[pointIndex])
    }

    /**
     * Converts the path to a Region clipped to its own bounds and tests the touch; both bounds and
     * touch are truncated to whole pixels.
     */
    fun contains(_path: Path, _point: PointF): Boolean {
        var region = RectF()
        _path.computeBounds(region, false)

        var areaRegion = Region()
        areaRegion.setPath(_path, Region(region.left.toInt(), region.top.toInt(), region.right.toInt(), region.bottom.toInt()));

        return areaRegion.contains(_point.x.toInt(), _point.y.toInt())
    }

    /**
     * Approximates a thick stroke with circles of radius hitTestPadding / 2 placed about every 10
     * px along the path. A sample is kept only inside the clip rect and availableRect. A path
     * shorter than 10 px, or long enough to need more than maxHitTestPointCount samples, yields an
     * empty path.
     */
    private fun getHitTestPath(path: Path): Path {
        val outerBlock = block ?: return Path()
        var clippedRect = outerBlock.rect ?: return Path()

        // 아래와 같이 히트 테스트를 할 경우 오류 있음. (오차범위 > hitTestPadding)
        // 1. rect 보다 벗어나는 선은 히트 패스를 구할 수 없음
        // 2. 작은 간격에 생기는 path 는 hitTestPadding 이하이면 히트 감지가 안됨
        // 3. 매번 히트 테스트를 위한 계산량이 커짐

        // 캔들 블럭 사이즈로 잘려야 할 때는 차트 뷰 영역으로 잘리고, 다른 블럭 사이즈인 경우에만 차트 블럭 밖으로 빠져나갈 수 있음
        if (config.clipType != 0) {
            clippedRect = chartView.outerAreaRect
        }

        // 패스 길이 10 마다 하나씩 점을 찍음 (최대 maxHitTestPointCount 개)
        val measure = PathMeasure(path, false)
        val pathLength = measure.length
        var desiredNumberOfPoints = (pathLength / 10).toInt()
        // Example: length 95 gives 9 samples spaced 95 / 9 ≈ 10.56. With length under 10 the count
        // is 0, the division gives Infinity or NaN, and the loop never runs.
        val distanceBetweenPoints = pathLength / desiredNumberOfPoints

        var hitTestPath = Path()

        var pathPoints = ArrayList<PointF>()
        if (desiredNumberOfPoints <= maxHitTestPointCount) {
            for (i in 0 until desiredNumberOfPoints) {
                val distance = i * distanceBetweenPoints

                if (pathLength <= distance) {
                    break
                }

                val pos = FloatArray(2) { 0f }
                measure.getPosTan(distance, pos, null)
                if (clippedRect.contains(pos[0], pos[1])) {
                    pathPoints.add(PointF(pos[0], pos[1]))
                }
            }

            pathPoints.forEach { pt ->
                if (availableRect.contains(pt.x, pt.y)) {
                    hitTestPath.addCircle(pt.x, pt.y, hitTestPadding / 2, Path.Direction.CW)
                }
            }
        }

        // 디버깅 모드일 때 최대 히트 패스를 그리기 위함
        if (DChartUtil.isDebug) {
            // A union with an empty path merges the overlapping circles into one outline, so the
            // debug stroke shows the outer boundary only.
            hitTestPath.op(Path(), Path.Op.UNION);
        }

        return hitTestPath
    }

    fun getLinePath(x1: Float, y1: Float, x2: Float, y2: Float): Path {
        val path = Path()
        path.moveTo(x1, y1)
        path.lineTo(x2, y2)

        return path
    }

    fun getLinePath(_p1: PointF, _p2: PointF): Path {
        return getLinePath(_p1.x, _p1.y, _p2.x, _p2.y)
    }

    /**
     * Extends the segment from p1 through p2 as a ray. Scaling makes the larger delta 10000 px;
     * the max with 1 stops division by zero when the points coincide. Example: dx 50, dy 20 give m
     * = 200, so the far end is (x1 + 10000, y1 + 4000). Only the far end is clipped to the block.
     */
    fun getLineExtEndPath(x1: Float, y1: Float, x2: Float, y2: Float): Path {
        // 선 연장선 그리기
        val dx = x2 - x1
        val dy = y2 - y1
        var m = 10000f / max(max(abs(dx), abs(dy)), 1f)

        var nx1 = x1
        var ny1 = y1
        var nx2 = x1 + dx * m
        var ny2 = y1 + dy * m

        var nxy = clipExtendedLine(nx1, ny1, nx2, ny2)

        if (nxy != null) {
            val path = Path()
            path.moveTo(nx1, ny1)
            path.lineTo(nxy!!.second.x, nxy!!.second.y)

            return path
        }

        val path = Path()
        path.moveTo(nx1, ny1)
        path.lineTo(nx2, ny2)

        return path
    }

    fun getLineExtEndPath(_p1: PointF, _p2: PointF): Path {
        return getLineExtEndPath(_p1.x, _p1.y, _p2.x, _p2.y)
    }

    /**
     * Same scaling as the one-sided version, but extended in both directions, with both ends
     * clipped to the block when one exists.
     */
    fun getLineExtBothPath(x1: Float, y1: Float, x2: Float, y2: Float): Path {
        // 선 연장선 그리기
        val dx = x2 - x1
        val dy = y2 - y1
        var m = 10000f / max(max(abs(dx), abs(dy)), 1f)

        var nx1 = x1 - dx * m
        var ny1 = y1 - dy * m
        var nx2 = x1 + dx * m
        var ny2 = y1 + dy * m

        var nxy = clipExtendedLine(nx1, ny1, nx2, ny2)

        if (nxy != null) {
            val path = Path()
            path.moveTo(nxy!!.first.x, nxy!!.first.y)
            path.lineTo(nxy!!.second.x, nxy!!.second.y)

            return path
        }

        val path = Path()
        path.moveTo(nx1, ny1)
        path.lineTo(nx2, ny2)

        return path
    }

    fun getLineExtBothPath(_p1: PointF, _p2: PointF): Path {
        return getLineExtBothPath(_p1.x, _p1.y, _p2.x, _p2.y)
    }

    /**
     * Runs from x = 0 to the right edge of availableRect; the canvas clip trims the rest.
     */
    fun getHorizontalLinePath(y: Float): Path {
        val p1 = PointF(0F, y)
        val p2 = PointF(availableRect.right, y)

        val path = Path()
        path.moveTo(p1.x, p1.y)
        path.lineTo(p2.x, p2.y)

        return path
    }

    /**
     * Runs from y = 0 to the bottom of availableRect.
     */
    fun getVerticalLinePath(x: Float): Path {
        val p1 = PointF(x, 0F)
        val p2 = PointF(x, availableRect.bottom)

        val path = Path()
        path.moveTo(p1.x, p1.y)
        path.lineTo(p2.x, p2.y)

        return path
    }

    /**
     * Gives a normalized rect whatever the order of the two corners.
     */
    fun getRectInPoints(_p1: PointF, _p2: PointF): RectF {
        val left = min(_p1.x, _p2.x)
        val top = min(_p1.y, _p2.y)
        val width = abs(_p1.x - _p2.x)
        val height = abs(_p1.y - _p2.y)

        return RectF(left, top, left + width, top + height)
    }

    // 선 연장 시 블럭 영역의 경계와 만나는 점으로 시작점과 끝점의 위치를 조정
    private fun clipExtendedLine(x1: Float, y1: Float, x2: Float, y2: Float): Pair<PointF, PointF>? {
        // Returns null only without a block; otherwise a pair is returned even when the line
        // misses the rect, with any unmatched end left as given.
        val outerBlock = block ?: return null
        val clippedRect = outerBlock.rect ?: return null

        var nx1 = x1
        var ny1 = y1
        var nx2 = x2
        var ny2 = y2

        var lineP1 = PointF(x1, y1)
        var lineP2 = PointF(x2, y2)
        var recP1 = PointF(clippedRect.left, clippedRect.top)
        var recP2 = PointF(clippedRect.right, clippedRect.top)
        var recP3 = PointF(clippedRect.right, clippedRect.bottom)
        var recP4 = PointF(clippedRect.left, clippedRect.bottom)

        var p: PointF? = null

        // 직선과 네 사각형 선분과의 교차 좌표 계산
        p = DChartUtil.getCrossedPoint(recP1, recP2, lineP1, lineP2)
        if (p != null) {
            nx1 = p.x
            ny1 = p.y
        }

        p = DChartUtil.getCrossedPoint(recP4, recP3, lineP1, lineP2)
        if (p != null) {
            nx2 = p.x
            ny2 = p.y
        }

        p = DChartUtil.getCrossedPoint(recP1, recP4, lineP1, lineP2)
        if (p != null) {
            nx1 = p.x
            ny1 = p.y
        }

        p = DChartUtil.getCrossedPoint(recP2, recP3, lineP1, lineP2)
        if (p != null) {
            nx2 = p.x
            ny2 = p.y
        }

        return Pair(PointF(nx1, ny1), PointF(nx2, ny2))
    }

    /**
     * False when there is no data or build() has not run. A two-point tool also fails if a point
     * sits at the origin, or if an anchor has both a zero datetime and a zero jump. Any NaN
     * coordinate fails as well.
     */
    open fun isValid(): Boolean {
        if (chartView.dataCount == 0) return false
        if (points.size < pointCount) return false

        // 선을 그리는 데 필요한 최소 두 개의 좌표가 유효하지 않을 때
        if (pointCount == 2) {
            if (points[0] == PointF(0f, 0f) || points[1] == PointF(0f, 0f)) return false
            for (pointIndex in 0 until pointCount) {
                if (config.datetimes.size > pointIndex && config.jumpIndexes.size > pointIndex) {
                    if (config.datetimes[pointIndex] == 0.0 && config.jumpIndexes[pointIndex] == 0) return false
                }
            }
        }

        for (i in 0 until pointCount) {
            if (points[i].x.isNaN() || points[i].y.isNaN()) return false
        }

        return true
    }

    /**
     * Draws the date, plus the time for intraday bars, of point 1 just above the block's x-axis
     * area. It is skipped for scatter and counter-clock graphs, and shown only when numbers are
     * enabled or during a drag.
     */
    fun drawVerticalLineText(_canvas: Canvas) {
        val outerBlock = block ?: return
        val graph = getGraph() ?: return
        val chartDatas = getChartData() ?: return
        if (graph is DScatterGraph || graph is DCounterClockGraph) {
            return
        }

        if (!config.isShowNumber && toolState != ToolState.LINE_MOVING && toolState != ToolState.POINT_MOVING) {
            return
        }

        val selectedPoint = points[0]
        if (selectedPoint == PointF()) return

        var dataIndex = getDataIndexByPointX(selectedPoint.x)
        // Special charts map screen positions through indicator data 1, whose value at the screen
        // index is the real bar index.
        if (graph.config.graphType == DGraph.GraphType.SPECIAL_CHART) {
            graph.getIndicatorData(1)?.let {
                if (dataIndex < 0 || dataIndex >= it.size) return@let
                val secondaryDataIndex = it[dataIndex].toDouble()
                if (!secondaryDataIndex.isNaN()) {
                    dataIndex = secondaryDataIndex.toInt()
                }
            }
        }
        if (dataIndex < 0 || dataIndex >= chartDatas.size) return

        var date = DChartUtil.getFormattedDateWithWeekDay(chartDatas[dataIndex].date.toString())
        var time = ""
        if (chartDatas[dataIndex].time > -1) {
            time = DChartUtil.getFormattedTime(chartDatas[dataIndex].time.toString())
        }
        val text = "$date $time"

        val textRect = DChartUtil.getTextSize(text, fontSize)

        DChartUtil.drawTextAt(_canvas, selectedPoint.x, outerBlock.rect.bottom - outerBlock.xAxisPadding - textRect.height(), text, fontSize, getFontColor())
    }

    /**
     * Labels point 1's price at the left edge just above the line, rounded half-up to the graph's
     * decimal places; same visibility rule as the vertical label.
     */
    fun drawHorizontalLineText(_canvas: Canvas) {
        if (!config.isShowNumber && toolState != ToolState.LINE_MOVING && toolState != ToolState.POINT_MOVING) {
            return
        }

        val selectedPoint = points[0]
        if (selectedPoint == PointF()) return

        val value = getValueByPointY(selectedPoint.y)
        val text = DChartUtil.getFormattedPrice(value, getDecimalPoint(), RoundingMode.HALF_UP)
        val textRect = DChartUtil.getTextSize(text, fontSize)

        DChartUtil.drawTextAt(_canvas, availableRect.left, selectedPoint.y - textRect.height(), text, fontSize, getFontColor())
    }

    /**
     * The graph used for value mapping: the right y-axis target if there is a right axis, else the
     * left axis target, else the block's first graph.
     */
    fun getGraph(): DGraph? {
        val rightYAxis: DYAxis? = block?.rightYAxis
        if (rightYAxis != null) {
            return rightYAxis.getTargetGraph()
        }
        val leftYAxis: DYAxis? = block?.leftYAxis
        if (leftYAxis != null) {
            return leftYAxis.getTargetGraph()
        }
        return block?.getFirstGraph()
    }

    /**
     * Heikin-Ashi graphs read their own derived series, so anchors line up with the bars they
     * draw; an empty string when there is no graph.
     */
    fun getDataCode(): String {
        val graph = getGraph() ?: return ""
        var dataCode = graph.dataCode
        if (graph is DHeikinAshiGraph) {
            dataCode = graph.heikinAshiDataCode
        }

        return dataCode
    }

    /**
     * A negative value means unset at each level, so the lookup falls from graph config to the
     * chart view's value for the data code, then to the tool default.
     */
    fun getDecimalPoint(): Int {
        val graph = getGraph() ?: return config.defaultDecimalPoint

        var decimalPoint = graph.config.decimalPoint
        if (decimalPoint < 0) {
            decimalPoint = chartView.getDecimalPoint(getDataCode())
        }

        if (decimalPoint < 0) {
            decimalPoint = config.defaultDecimalPoint
        }

        return decimalPoint
    }

    /**
     * Clamps the range to the array. If start passes end, only the element at the clamped end is
     * read: with 10 items, start 12 and end 15 give the high of index 9. An empty array or a
     * negative end gives NaN.
     */
    fun getHighestPrice(_chartDataArray: ArrayList<DChartDataManager.ChartData>, startIndex: Int, endIndex: Int): Double {
        if (_chartDataArray.isEmpty()) {
            return Double.NaN
        }

        val n1 = max(0, startIndex)
        val n2 = min(endIndex, _chartDataArray.size - 1)
        var scaleIndex = n1
        if (scaleIndex > n2) {
            scaleIndex = n2
        }

        if (scaleIndex < 0) {
            return Double.NaN
        }

        var max = Double.NEGATIVE_INFINITY
        if (scaleIndex <= n2) {
            do {
                max = max(max, _chartDataArray[scaleIndex].highPrice)
                if (scaleIndex == n2) {
                    break
                }
                ++scaleIndex
            } while (true)
        }

        return max
    }

    /**
     * Same range rules as getHighestPrice, using lowPrice.
     */
    fun getLowestPrice(_chartDataArray: ArrayList<DChartDataManager.ChartData>, startIndex: Int, endIndex: Int): Double {
        if (_chartDataArray.isEmpty()) {
            return Double.NaN
        }

        val n1 = max(0, startIndex)
        val n2 = min(endIndex, _chartDataArray.size - 1)
        var scaleIndex = n1
        if (scaleIndex > n2) {
            scaleIndex = n2
        }
        if (scaleIndex < 0) {
            return Double.NaN
        }

        var min = Double.POSITIVE_INFINITY
        if (scaleIndex <= n2) {
            do {
                min = min(min, _chartDataArray[scaleIndex].lowPrice)
                if (scaleIndex == n2) {
                    break
                }
                ++scaleIndex
            } while (true)
        }

        return min
    }

    /**
     * Same range rules on plain values; an empty list makes n2 equal to -1 and returns NaN.
     */
    fun getHighestValue(_dataArray: ArrayList<Double>, startIndex: Int, endIndex: Int): Double {
        val n1 = max(0, startIndex)
        val n2 = min(endIndex, _dataArray.size - 1)
        var scaleIndex = n1
        if (scaleIndex > n2) {
            scaleIndex = n2
        }
        if (scaleIndex < 0) {
            return Double.NaN
        }
        var max = Double.NEGATIVE_INFINITY
        if (scaleIndex <= n2) {
            do {
                max = max(max, _dataArray[scaleIndex])
                if (scaleIndex == n2) {
                    break
                }
                ++scaleIndex
            } while (true)
        }
        return max
    }

    /**
     * Minimum counterpart of getHighestValue with the same range rules.
     */
    fun getLowestValue(_dataArray: ArrayList<Double>, startIndex: Int, endIndex: Int): Double {
        val n1 = max(0, startIndex)
        val n2 = min(endIndex, _dataArray.size - 1)
        var scaleIndex = n1
        if (scaleIndex > n2) {
            scaleIndex = n2
        }
        if (scaleIndex < 0) {
            return Double.NaN
        }
        var min = Double.POSITIVE_INFINITY
        if (scaleIndex <= n2) {
            do {
                min = min(min, _dataArray[scaleIndex])
                if (scaleIndex == n2) {
                    break
                }
                ++scaleIndex
            } while (true)
        }
        return min
    }

    fun getChartData(): ArrayList<DChartDataManager.ChartData>? {
        return chartView.getChartData(getDataCode())
    }

    /**
     * Uses the tool's own font color unless it is empty, then the chart's default.
     */
    fun getFontColor(): String {
        if (config.fontColor.isNotEmpty()) {
            return config.fontColor
        }
        return chartView.config.etcFontColor
    }

    /**
     * Creates a tool of the same type, copies config through the chart's JSON form, attaches the
     * same block and shifts it by the copy offset. The pass over existing tools then shifts it
     * again once for each tool it overlaps at that moment, in list order.
     */
    fun copy(): DDrawingTool? {
        val tool = DDrawingToolFactory.create(chartView, toolType)
        if (tool == null) {
            return null
        }
        tool.build()

        var jsonSetting = chartView.getDrawingToolConfigJSON(this, false)
        if (jsonSetting != null) {
            DChartUtil.setJSONObject(tool.config, jsonSetting)
        }

        tool.block = block;
        // Works because the copied config already holds the source anchors; moveByPoint maps them
        // to screen, offsets and writes them back.
        tool.moveByPoint(copyOffsetX, copyOffsetY)

        // 인덱스값으로 저장된 최신 설정값은 복사도구의 위치가 겹쳐질 수 있는 문제점이 있으므로
        // 아래와 같이 동일한 기준점에 복사 도구가 존재하면 다시 오프셋 만큼 이동시켜야 함
        chartView.drawingTools.forEach { drawingTool ->
            if (drawingTool.isOverlapped(tool)) {
                tool.moveByPoint(copyOffsetX, copyOffsetY)
            }
        }

        return tool
    }

    // 점을 오프셋 만큼 이동
    private fun moveByPoint(offsetX: Float, offsetY: Float) {
        getGraph()?.let {
            for (pointIndex in 0 until pointCount) {
                val x = getPointX(pointIndex) + offsetX
                val y = getPointY(pointIndex) + offsetY

                if (!x.isNaN() && !y.isNaN()) {
                    points[pointIndex] = PointF(x, y)
                    setValue(SelectedState.from(pointIndex + 1), x, y)
                }
            }
        }
    }

    /**
     * Overlap means the same data code and point count, and matching anchors on each axis that
     * copyOffset shifts. x anchors are compared only if copyOffsetX is nonzero, values only if
     * copyOffsetY is nonzero.
     */
    private fun isOverlapped(tool: DDrawingTool): Boolean {
        if (getDataCode() != tool.getDataCode()) {
            return false
        }

        if (pointCount != tool.pointCount) {
            return false
        }

        if (points.size != tool.points.size) {
            return false
        }

        for (i in 0 until pointCount) {
            if (copyOffsetX != 0f) {
                if (config.jumpIndexes[i] != tool.config.jumpIndexes[i]) {
                    return false
                }
                if (config.datetimes[i] != tool.config.datetimes[i]) {
                    return false
                }
            }
            if (copyOffsetY != 0f) {
                if (config.values[i] != tool.config.values[i]) {
                    return false
                }
            }
        }

        return true
    }
}
