package com.obvatro.heromts.chart.graph

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.calculator.DCalc
import com.obvatro.heromts.chart.data.DChartDataManager
import com.obvatro.heromts.chart.graph.draw.DDraw
import com.obvatro.heromts.chart.util.DChartUtil
import java.util.ArrayList
import java.util.HashMap
import java.util.Timer

open class DGraph(_chartView: DMTSChartView, _block: DBlock) {

    private var block: DBlock? = _block
    private var chartView: DMTSChartView = _chartView
    private var config: DGraphConfig = DGraphConfig()
    private var fontSize: Float = 10f
    private var draws: ArrayList<DDraw> = ArrayList()
    private var drawTitles: ArrayList<String> = ArrayList()

    /**
     * Both extremes start past any real value, so the first value compared replaces each of them;
     * until then maxValue is below minValue.
     */
    private var maxValue: Double = Double.NEGATIVE_INFINITY
    private var minValue: Double = Double.POSITIVE_INFINITY
    private var vertUnit: Double = 0.0

    private var isCalcGraph: Boolean = true
    private var title: String = ""
    private var expressionNames: Array<String> = arrayOf()
    private var expressions: Array<String> = arrayOf()
    private var expressionIndexes: Array<Int?> = arrayOf()
    private var convertedExpressions: Array<String> = arrayOf()
    private var variableNames: Array<String> = arrayOf()
    private var desc: String = ""
    private var needsCalcWholeData: Boolean = false
    private var needsSkipMakeDataForReal: Boolean = false
    private var pointSize: Float = 0f
    private var annotationOffsetX: Float = 0f
    private var annotationOffsetY: Float = 0f
    private var annotationFontSize: Float = 0f

    private var expressionForCross: Int = 0
    private var barChartType: Int = 0

    /**
     * Colors are kept as hex strings, and callers parse them when painting.
     */
    private val cloudUpColor = "#F7A26A"
    private val cloudDnColor = "#108BEF"

    private var tradingHistoryTouchPairs: ArrayList<Pair<Int, Int>> = ArrayList()
    private var tradingHistoryTouchRects: ArrayList<RectF> = ArrayList()

    private val movingAverageCalc = DCalc()
    /**
     * Maps price-source labels to indexes: close 0, open 1, high 2, low 3, (high+low)/2 4 and
     * (high+low+close)/3 5. Keys must match the label text exactly, and an unknown label returns
     * null from the map.
     */
    private val dataTypeMap: HashMap<String, Int> = hashMapOf(
        "종가" to 0,
        "시가" to 1,
        "고가" to 2,
        "저가" to 3,
        "(고가+저가)/2" to 4,
        "(고가+저가+종가)/3" to 5
    )

    /**
     * Maps moving-average method labels to indexes: simple 0, weighted 1, exponential 2, geometric
     * 3, triangular 4 and harmonic 5. An unknown label returns null.
     */
    private val calcTypeMap: HashMap<String, Int> = hashMapOf(
        "단순" to 0,
        "가중" to 1,
        "지수" to 2,
        "기하" to 3,
        "삼각" to 4,
        "조화" to 5
    )

    private var animationType: Int = 0
    private var animationTiming: Int = 0
    private var animationDuration: Long = 1000
    private var animationRepeatCount: Int = 0
    private var animatedPercent: Float = 0f
    /**
     * Animates from 0 to 100, the same percent range that animatedPercent holds.
     */
    private var valueAnimator: ValueAnimator = ValueAnimator.ofFloat(0f, 100f)
    private var animationPointSize: Float = 1f
    private var animationPointBorderWidth: Float = 1f

    private var calcSkipCount: Int = 0
    private var averageCalcTimeGap: Long = 0L
    private var lastTimestampForCalc: Long = 0L
    private val maxCalcTimeInterval: Long = 500L
    private val maxCalcSkipCount: Int = 5
    private var calcTimer: Timer? = null
    private var lastDataCount: Int = 0
    private var lastChartData: DChartDataManager.ChartData = DChartDataManager.ChartData()
    /**
     * Starts at -1 so it differs from every real count, including 0.
     */
    private var indicatorDataCount: Int = -1

    private var path: Path = Path()
    private var paint: Paint = Paint()

    /**
     * This runs during construction with the default DGraphConfig. setConfig only stores the new
     * config, so the scaled sizes keep the default values until applyDensity is called again.
     */
    init {
        applyDensity()
    }

    fun getBlock(): DBlock? = block
    fun setBlock(block: DBlock?) {
        this.block = block
    }

    fun getChartView(): DMTSChartView = chartView
    fun setChartView(chartView: DMTSChartView) {
        this.chartView = chartView
    }

    fun getConfig(): DGraphConfig = config
    fun setConfig(config: DGraphConfig) {
        this.config = config
    }

    fun getFontSize(): Float = fontSize
    fun setFontSize(fontSize: Float) {
        this.fontSize = fontSize
    }

    /**
     * Returns the live list rather than a copy, so callers that add or remove entries change what
     * this graph draws.
     */
    fun getDraws(): ArrayList<DDraw> = draws
    fun setDraws(draws: ArrayList<DDraw>) {
        this.draws = draws
    }

    fun getDrawTitles(): ArrayList<String> = drawTitles
    fun setDrawTitles(drawTitles: ArrayList<String>) {
        this.drawTitles = drawTitles
    }

    fun getMaxValue(): Double = maxValue
    fun setMaxValue(maxValue: Double) {
        this.maxValue = maxValue
    }

    fun getMinValue(): Double = minValue
    fun setMinValue(minValue: Double) {
        this.minValue = minValue
    }

    fun getVertUnit(): Double = vertUnit
    fun setVertUnit(vertUnit: Double) {
        this.vertUnit = vertUnit
    }

    fun isCalcGraph(): Boolean = isCalcGraph
    fun setCalcGraph(isCalcGraph: Boolean) {
        this.isCalcGraph = isCalcGraph
    }

    fun getTitle(): String = title
    fun setTitle(title: String) {
        this.title = title
    }

    fun getExpressionNames(): Array<String> = expressionNames
    fun setExpressionNames(expressionNames: Array<String>) {
        this.expressionNames = expressionNames
    }

    fun getExpressions(): Array<String> = expressions
    fun setExpressions(expressions: Array<String>) {
        this.expressions = expressions
    }

    fun getExpressionIndexes(): Array<Int?> = expressionIndexes
    fun setExpressionIndexes(expressionIndexes: Array<Int?>) {
        this.expressionIndexes = expressionIndexes
    }

    fun getConvertedExpressions(): Array<String> = convertedExpressions
    fun setConvertedExpressions(convertedExpressions: Array<String>) {
        this.convertedExpressions = convertedExpressions
    }

    fun getVariableNames(): Array<String> = variableNames
    fun setVariableNames(variableNames: Array<String>) {
        this.variableNames = variableNames
    }

    fun getDesc(): String = desc
    fun setDesc(desc: String) {
        this.desc = desc
    }

    fun getNeedsCalcWholeData(): Boolean = needsCalcWholeData
    fun setNeedsCalcWholeData(needsCalcWholeData: Boolean) {
        this.needsCalcWholeData = needsCalcWholeData
    }

    fun getNeedsSkipMakeDataForReal(): Boolean = needsSkipMakeDataForReal
    fun setNeedsSkipMakeDataForReal(needsSkipMakeDataForReal: Boolean) {
        this.needsSkipMakeDataForReal = needsSkipMakeDataForReal
    }

    fun getPointSize(): Float = pointSize
    fun setPointSize(pointSize: Float) {
        this.pointSize = pointSize
    }

    fun getAnnotationOffsetX(): Float = annotationOffsetX
    fun setAnnotationOffsetX(annotationOffsetX: Float) {
        this.annotationOffsetX = annotationOffsetX
    }

    fun getAnnotationOffsetY(): Float = annotationOffsetY
    fun setAnnotationOffsetY(annotationOffsetY: Float) {
        this.annotationOffsetY = annotationOffsetY
    }

    fun getAnnotationFontSize(): Float = annotationFontSize
    fun setAnnotationFontSize(annotationFontSize: Float) {
        this.annotationFontSize = annotationFontSize
    }

    fun getExpressionForCross(): Int = expressionForCross
    fun setExpressionForCross(expressionForCross: Int) {
        this.expressionForCross = expressionForCross
    }

    fun getBarChartType(): Int = barChartType
    fun setBarChartType(barChartType: Int) {
        this.barChartType = barChartType
    }

    fun getCloudUpColor(): String = cloudUpColor
    fun getCloudDnColor(): String = cloudDnColor

    fun getTradingHistoryTouchPairs(): ArrayList<Pair<Int, Int>> = tradingHistoryTouchPairs
    fun setTradingHistoryTouchPairs(tradingHistoryTouchPairs: ArrayList<Pair<Int, Int>>) {
        this.tradingHistoryTouchPairs = tradingHistoryTouchPairs
    }

    fun getTradingHistoryTouchRects(): ArrayList<RectF> = tradingHistoryTouchRects
    fun setTradingHistoryTouchRects(tradingHistoryTouchRects: ArrayList<RectF>) {
        this.tradingHistoryTouchRects = tradingHistoryTouchRects
    }

    fun getDataTypeMap(): HashMap<String, Int> = dataTypeMap
    fun getCalcTypeMap(): HashMap<String, Int> = calcTypeMap

    fun getAnimationType(): Int = animationType
    fun setAnimationType(animationType: Int) {
        this.animationType = animationType
    }

    fun getAnimationTiming(): Int = animationTiming
    fun setAnimationTiming(animationTiming: Int) {
        this.animationTiming = animationTiming
    }

    fun getAnimationDuration(): Long = animationDuration
    fun setAnimationDuration(animationDuration: Long) {
        this.animationDuration = animationDuration
    }

    fun getAnimationRepeatCount(): Int = animationRepeatCount
    fun setAnimationRepeatCount(animationRepeatCount: Int) {
        this.animationRepeatCount = animationRepeatCount
    }

    fun getAnimatedPercent(): Float = animatedPercent
    fun setAnimatedPercent(animatedPercent: Float) {
        this.animatedPercent = animatedPercent
    }

    // Animation type 100 is the point blink animation
    fun isPointBlinkAnimationVisible(): Boolean =
        config.animation &&
            animationType == 100 &&
            animationDuration > 0

    fun getCalcSkipCount(): Int = calcSkipCount
    fun setCalcSkipCount(calcSkipCount: Int) {
        this.calcSkipCount = calcSkipCount
    }

    fun getAverageCalcTimeGap(): Long = averageCalcTimeGap
    fun setAverageCalcTimeGap(averageCalcTimeGap: Long) {
        this.averageCalcTimeGap = averageCalcTimeGap
    }

    fun getLastTimestampForCalc(): Long = lastTimestampForCalc
    fun setLastTimestampForCalc(lastTimestampForCalc: Long) {
        this.lastTimestampForCalc = lastTimestampForCalc
    }

    fun getCalcTimer(): Timer? = calcTimer
    fun setCalcTimer(calcTimer: Timer?) {
        this.calcTimer = calcTimer
    }

    fun getLastDataCount(): Int = lastDataCount
    fun setLastDataCount(lastDataCount: Int) {
        this.lastDataCount = lastDataCount
    }

    fun getLastChartData(): DChartDataManager.ChartData = lastChartData
    fun setLastChartData(lastChartData: DChartDataManager.ChartData) {
        this.lastChartData = lastChartData
    }

    fun getIndicatorDataCount(): Int = indicatorDataCount
    fun setIndicatorDataCount(indicatorDataCount: Int) {
        this.indicatorDataCount = indicatorDataCount
    }

    fun getPath(): Path = path
    fun setPath(path: Path) {
        this.path = path
    }

    fun getPaint(): Paint = paint
    fun setPaint(paint: Paint) {
        this.paint = paint
    }

    /**
     * Shifts the chart origin by a whole or fractional number of bar widths. For example, xpOrg
     * 10, offsetXFactor 0.5 and barSpace 8 give 14.
     */
    fun getXpOrg(): Double =
        chartView.xpOrg + (config.offsetXFactor * chartView.barSpace)

    /**
     * Converts config sizes into pixels by multiplying by the display density. For example, a
     * pointSize of 3 at density 2.0 becomes 6. fontSize is copied from the chart view without
     * scaling.
     */
    open fun applyDensity() {
        val displayDensity = DChartUtil.displayDensity
        animationPointSize = config.animationPointSize * displayDensity
        animationPointBorderWidth = config.animationPointBorderWidth * displayDensity
        pointSize = config.pointSize * displayDensity
        annotationOffsetX = config.annotationOffsetX * displayDensity
        annotationOffsetY = config.annotationOffsetY * displayDensity
        annotationFontSize = config.annotationFontSize * displayDensity
        fontSize = chartView.defaultFontSize

        // Each draw scales its own sizes, so draws added through setDraws after this call stay
        // unscaled until applyDensity runs again.
        draws.forEach { it.applyDensity() }
    }

    /**
     * Real-time updates run the same formulation as a full update unless a subclass overrides
     * this.
     */
    open fun formulateForReal() {
        formulate()
    }

    open fun draw(_canvas: Canvas) {
        // With no block attached, nothing is drawn.
        val targetBlock = block ?: return
        // Graph types 3 and 4 are not drawn through the draw list
        if (config.graphType == 3 || config.graphType == 4) return

        // The range is computed once per call, and every draw in this graph receives the same max,
        // min and vertical unit. They therefore share one vertical scale.
        val maxMinVertUnit = DChartUtil.getMaxMinVertUnit(this, targetBlock)
        draws.forEach { draw ->
            draw.maxValue = maxMinVertUnit.first
            draw.minValue = maxMinVertUnit.second
            draw.vertUnit = maxMinVertUnit.third
            draw.draw(_canvas)
        }
    }
}
