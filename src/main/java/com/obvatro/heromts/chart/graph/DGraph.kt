/*
 * Computes, scales and paints one graph of a chart block. Indicator settings enter through
 * setCalcIndicatorSetting, and build turns the config arrays into DDraw objects. makeData computes
 * the series, or makeDataForReal does after the needsMakeDataForReal throttle allows it, and both
 * store them in the chart view under names prefixed by title and duplicatedIndex. makeMinMax then
 * derives maxValue, minValue and vertUnit. draw hands a scale to every draw, and the overlay
 * painters map values through getPointYByValue, which reads those same three fields, so makeMinMax
 * has to run before them. Moving-average, crossover and tail-merge helpers serve incremental
 * updates, and the nested classes hold the numeric codes config uses.
 */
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
import com.obvatro.heromts.chart.DMTSCalculator
import com.obvatro.heromts.chart.graph.draw.DBarDraw
import com.obvatro.heromts.chart.graph.draw.DCircleDraw
import com.obvatro.heromts.chart.graph.draw.DCrossDraw
import com.obvatro.heromts.chart.graph.draw.DLineDraw
import kotlin.math.max
import android.graphics.PointF
import com.obvatro.heromts.chart.graph.type.extra.DCurvedAreaGraph
import com.obvatro.heromts.chart.graph.type.extra.DDataBarGraph
import com.obvatro.heromts.chart.util.DChartGlobalText
import java.math.RoundingMode
import java.util.TimerTask
import android.graphics.Color
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.pow
import com.obvatro.heromts.chart.graph.type.market.DFinanceGraph
import com.obvatro.heromts.chart.graph.type.market.DMarketGraph
import com.obvatro.heromts.chart.util.DChartUtil.ChartSign
import android.graphics.drawable.Drawable
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import com.obvatro.heromts.chart.DMTSChartView.PeriodType
import com.obvatro.heromts.chart.util.DChartGlobalImage

/**
 * Subclasses override formulate, formulateForReal, build, makeData, the min/max steps and draw;
 * the base versions below give the expression-driven behavior. The constructor arguments seed
 * block and chartView. init scales the density-dependent sizes from the default DGraphConfig, so a
 * config assigned later through setConfig needs another applyDensity call before its sizes take
 * effect.
 */
open class DGraph(_chartView: DMTSChartView, _block: DBlock) {


    @get:JvmName("getBlock_") @set:JvmName("setBlock_") var block: DBlock? = _block
    @get:JvmName("getChartView_") @set:JvmName("setChartView_") var chartView: DMTSChartView = _chartView
    @get:JvmName("getConfig_") @set:JvmName("setConfig_") var config: DGraphConfig = DGraphConfig()
    @get:JvmName("getFontSize_") @set:JvmName("setFontSize_") var fontSize: Float = 10f
    @get:JvmName("getDraws_") @set:JvmName("setDraws_") var draws: ArrayList<DDraw> = ArrayList()
    @get:JvmName("getDrawTitles_") @set:JvmName("setDrawTitles_") var drawTitles: ArrayList<String> = ArrayList()

    /**
     * Starts at negative infinity, and minValue at positive infinity, so the first finite value
     * compared in any min/max pass replaces it. If a pass finds no finite value the infinities can
     * remain and go into makeVertUnit as they are.
     */
    @get:JvmName("getMaxValue_") @set:JvmName("setMaxValue_") var maxValue: Double = Double.NEGATIVE_INFINITY
    @get:JvmName("getMinValue_") @set:JvmName("setMinValue_") var minValue: Double = Double.POSITIVE_INFINITY
    /**
     * Pixels per value unit, set by makeVertUnit. getPointYByValue multiplies (maxValue − value)
     * by it to get the distance below the padded top. Zero means there is no usable scale, and
     * both y-mapping methods then fall back to fixed results instead of multiplying or dividing by
     * it.
     */
    @get:JvmName("getVertUnit_") @set:JvmName("setVertUnit_") var vertUnit: Double = 0.0

    /**
     * Selects how updateDrawTitles works. True rebuilds drawTitles from expressions and
     * expressionNames; false only overwrites entries of an existing drawTitles list. build skips
     * config positions with blank expressions only while this is true.
     */
    @set:JvmName("setCalcGraph_") var calcGraph: Boolean = true
    @get:JvmName("getTitle_") @set:JvmName("setTitle_") var title: String = ""
    @get:JvmName("getExpressionNames_") @set:JvmName("setExpressionNames_") var expressionNames: Array<String> = arrayOf()
    @get:JvmName("getExpressions_") @set:JvmName("setExpressions_") var expressions: Array<String> = arrayOf()
    /**
     * Original positions, in the indicator's expression list, of the expressions kept after
     * setCalcIndicatorSetting drops blank ones. The cloud painters search it for the values 3 and
     * 4 to find which kept position holds each of those two lines.
     */
    @get:JvmName("getExpressionIndexes_") @set:JvmName("setExpressionIndexes_") var expressionIndexes: Array<Int?> = arrayOf()
    /**
     * Cache filled by convertExpressions and index-aligned with expressions. It is only rebuilt
     * while empty, so it has to be set back to an empty array before changed expressions or
     * variable values can reach the calculator.
     */
    @get:JvmName("getConvertedExpressions_") @set:JvmName("setConvertedExpressions_") var convertedExpressions: Array<String> = arrayOf()
    @get:JvmName("getVariableNames_") @set:JvmName("setVariableNames_") var variableNames: Array<String> = arrayOf()
    @get:JvmName("getDesc_") @set:JvmName("setDesc_") var desc: String = ""
    /**
     * makeData sets this by OR-ing in the calculator's BlAllCalcNeeded flag. Once any expression
     * has needed the whole data set, makeDataForReal keeps taking the full makeData path until
     * something assigns false here.
     */
    @get:JvmName("getNeedsCalcWholeData_") @set:JvmName("setNeedsCalcWholeData_") var needsCalcWholeData: Boolean = false
    /**
     * When true, needsMakeDataForReal returns false at once, so real-time ticks neither
     * recalculate this graph nor schedule the deferred timer.
     */
    @get:JvmName("getNeedsSkipMakeDataForReal_") @set:JvmName("setNeedsSkipMakeDataForReal_") var needsSkipMakeDataForReal: Boolean = false
    /**
     * Density-scaled copies of config sizes, written by applyDensity. pointSize and the annotation
     * values are already in pixels, so code that reads them must not multiply by displayDensity
     * again.
     */
    @get:JvmName("getPointSize_") @set:JvmName("setPointSize_") var pointSize: Float = 0f
    @get:JvmName("getAnnotationOffsetX_") @set:JvmName("setAnnotationOffsetX_") var annotationOffsetX: Float = 0f
    @get:JvmName("getAnnotationOffsetY_") @set:JvmName("setAnnotationOffsetY_") var annotationOffsetY: Float = 0f
    @get:JvmName("getAnnotationFontSize_") @set:JvmName("setAnnotationFontSize_") var annotationFontSize: Float = 0f

    @get:JvmName("getExpressionForCross_") @set:JvmName("setExpressionForCross_") var expressionForCross: Int = 0
    @get:JvmName("getBarChartType_") @set:JvmName("setBarChartType_") var barChartType: Int = 0

    /**
     * Fallback colors for the cloud painters. They are used only when config.drawColors is too
     * short to reach the lower source line's index.
     */
    @get:JvmName("getCloudUpColor_") val cloudUpColor = "#F7A26A"
    @get:JvmName("getCloudDnColor_") val cloudDnColor = "#108BEF"

    /**
     * Parallel lists rebuilt on every drawTradingHistory pass. Entry i of the rects is the padded
     * hit area of one icon, and entry i of the pairs holds (trade index, bar index) for that icon.
     * getTouchedTradingHistoryIndexPair relies on both lists having the same length and order.
     */
    @get:JvmName("getTradingHistoryTouchPairs_") @set:JvmName("setTradingHistoryTouchPairs_") var tradingHistoryTouchPairs: ArrayList<Pair<Int, Int>> = ArrayList()
    @get:JvmName("getTradingHistoryTouchRects_") @set:JvmName("setTradingHistoryTouchRects_") var tradingHistoryTouchRects: ArrayList<RectF> = ArrayList()

    /**
     * Calculator reserved for getMovingAverage. Each call overwrites its input list and start
     * index and sets a new expression, so two moving-average requests on the same graph must not
     * overlap.
     */
    val movingAverageCalc = DCalc()
    /**
     * Maps text labels to integer codes 0 to 5 so callers can look up a code by its label.
     * calcTypeMap below does the same for averaging methods. Its codes line up with the
     * ChartCalcType constants, and its labels are the ones getMovingAverage writes into its ma
     * expressions.
     */
    @get:JvmName("getDataTypeMap_") val dataTypeMap: HashMap<String, Int> = hashMapOf(
        "종가" to 0,
        "시가" to 1,
        "고가" to 2,
        "저가" to 3,
        "(고가+저가)/2" to 4,
        "(고가+저가+종가)/3" to 5
    )

    @get:JvmName("getCalcTypeMap_") val calcTypeMap: HashMap<String, Int> = hashMapOf(
        "단순" to 0,
        "가중" to 1,
        "지수" to 2,
        "기하" to 3,
        "삼각" to 4,
        "조화" to 5
    )

    /**
     * build copies these from config at its end, and startAnimation reads them, so build must run
     * first or the defaults below apply. The type POINT_BLINK switches drawLatestPoint to its
     * pulsing ring.
     */
    @get:JvmName("getAnimationType_") @set:JvmName("setAnimationType_") var animationType: Int = 0
    @get:JvmName("getAnimationTiming_") @set:JvmName("setAnimationTiming_") var animationTiming: Int = 0
    @get:JvmName("getAnimationDuration_") @set:JvmName("setAnimationDuration_") var animationDuration: Long = 1000
    @get:JvmName("getAnimationRepeatCount_") @set:JvmName("setAnimationRepeatCount_") var animationRepeatCount: Int = 0
    /**
     * Animation progress from 0 to 1. The animator's update listener writes it as animatedValue
     * (0–100) divided by 100, and startAnimation resets it to 0. drawLatestPoint derives both the
     * ring's alpha and its radius from it.
     */
    @get:JvmName("getAnimatedPercent_") @set:JvmName("setAnimatedPercent_") var animatedPercent: Float = 0f
    /**
     * Animates from 0 to 100. A single instance lives as long as the graph, which is why
     * isUpdateListenerAdded makes sure the update listener is attached only once.
     */
    var valueAnimator: ValueAnimator = ValueAnimator.ofFloat(0f, 100f)
    /**
     * Target ring size and ring stroke width in pixels, set from config by applyDensity. The ring
     * grows from the point's own radius up to animationPointSize.
     */
    var animationPointSize: Float = 1f
    var animationPointBorderWidth: Float = 1f

    /**
     * Throttle state for needsMakeDataForReal. calcSkipCount rises each time the average
     * calculation time reaches maxCalcTimeInterval, and while it stays above maxCalcSkipCount
     * every changed tick is refused. updateAverageCalcTimeGap maintains averageCalcTimeGap and
     * lastTimestampForCalc.
     */
    @get:JvmName("getCalcSkipCount_") @set:JvmName("setCalcSkipCount_") var calcSkipCount: Int = 0
    @get:JvmName("getAverageCalcTimeGap_") @set:JvmName("setAverageCalcTimeGap_") var averageCalcTimeGap: Long = 0L
    @get:JvmName("getLastTimestampForCalc_") @set:JvmName("setLastTimestampForCalc_") var lastTimestampForCalc: Long = 0L
    /**
     * Milliseconds. An average calculation time at or above this value defers work to a timer of
     * this length instead of calculating immediately.
     */
    val maxCalcTimeInterval: Long = 500L
    val maxCalcSkipCount: Int = 5
    /**
     * At most one deferred recalculation is pending. startCalcTimer does nothing while this is
     * non-null, and the timer task clears it after posting its work.
     */
    @get:JvmName("getCalcTimer_") @set:JvmName("setCalcTimer_") var calcTimer: Timer? = null
    /**
     * Bar count and last bar recorded by needsMakeDataForReal. A tick whose count and last bar
     * both equal these is treated as no change.
     */
    @get:JvmName("getLastDataCount_") @set:JvmName("setLastDataCount_") var lastDataCount: Int = 0
    @get:JvmName("getLastChartData_") @set:JvmName("setLastChartData_") var lastChartData: DChartDataManager.ChartData = DChartDataManager.ChartData()
    @get:JvmName("getIndicatorDataCount_") @set:JvmName("setIndicatorDataCount_") var indicatorDataCount: Int = -1

    /**
     * drawFilledCloud reuses the path for the cloud outline and the paint for its fill color. The
     * path is reset at the start of each call and must survive until the last clipped drawPath.
     */
    @get:JvmName("getPath_") @set:JvmName("setPath_") var path: Path = Path()
    @get:JvmName("getPaint_") @set:JvmName("setPaint_") var paint: Paint = Paint()

    /**
     * applyDensity is open, so a subclass override runs here before that subclass's own property
     * initializers and must not depend on them.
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

    fun isCalcGraph(): Boolean = calcGraph
    fun setCalcGraph(calcGraph: Boolean) {
        this.calcGraph = calcGraph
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
            animationType == AnimationType.POINT_BLINK &&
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
     * Chart x origin shifted by a fraction of a bar. Example: xpOrg 40, offsetXFactor 0.5 and
     * barSpace 12 give 46.
     */
    fun getXpOrg(): Double =
        chartView.xpOrg + (config.offsetXFactor * chartView.barSpace)

    /**
     * Converts dp-style config sizes to pixels by multiplying them with DChartUtil.displayDensity;
     * for example pointSize 3 at density 2.5 becomes 7.5. fontSize is taken from the chart view
     * unchanged. Every existing draw then scales its own sizes, so calling this after build
     * updates the draws as well.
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

        draws.forEach { it.applyDensity() }
    }

    /**
     * Hook for incremental real-time calculation. The base version repeats the full formulate,
     * which is itself empty here.
     */
    open fun formulateForReal() {
        formulate()
    }

    open fun draw(_canvas: Canvas) {
        val targetBlock = block ?: return
        // Graph types 3 and 4 are not drawn through the draw list
        if (config.graphType == GraphType.SEARCH || config.graphType == GraphType.BULLBEAR) return

        // The scale comes from DChartUtil.getMaxMinVertUnit for this graph and block and is
        // computed once per call. Its first, second and third items become every draw's max, min
        // and unit, so all lines of the graph share one axis.
        val maxMinVertUnit = DChartUtil.getMaxMinVertUnit(this, targetBlock)
        draws.forEach { draw ->
            draw.maxValue = maxMinVertUnit.first
            draw.minValue = maxMinVertUnit.second
            draw.vertUnit = maxMinVertUnit.third
            draw.draw(_canvas)
        }
    }

    /*
     *	사용자 계산 지표 설정 적용
     */
    open fun setCalcIndicatorSetting(_indicator: DMTSCalculator.Indicator) {
        //	draw type
        title = _indicator.indexName
        // Parses the indicator's string columns into config arrays. Values that fail to parse fall
        // back to defaults: draw type 0, comp method 0, width 1.0 and style 1. These arrays are
        // still in the indicator's original line order; they are re-indexed to the kept
        // expressions further down.
        config.drawTypes =
            _indicator.lineType.map { it.toIntOrNull() ?: 0 }.toTypedArray()

        //	draw method
        config.lineCompMethods =
            _indicator.lineCompMethod.map { it.toIntOrNull() ?: 0 }
                .toTypedArray()

        //	draw visible
        config.drawVisibles = _indicator.showLine.map { it == "1" }.toTypedArray()

        //	draw width
        config.lineWidths =
            _indicator.lineWidth.map { it.toFloatOrNull() ?: 1.0f }
                .toTypedArray()

        //	draw style
        config.lineStyles =
            _indicator.lineStyle.map { it.toIntOrNull() ?: 1 }.toTypedArray()

        //	draw line(overbought & oversold)
        var tempDoubles = arrayListOf<Double>()
        // Only non-empty entries are kept, so a value's position in overboughtValues is the number
        // of non-empty entries before it, not its line index. Example: lineUpValue ["", "70"]
        // yields overboughtValues [70.0], which build then hands to draw 0. A non-numeric entry
        // becomes 0.0 but still takes a position.
        var tempBooleans = arrayListOf<Boolean>()
        for (i in 0 until _indicator.lineUpValue.size) {
            if (_indicator.lineUpValue[i] != "") {
                //	value
                tempDoubles.add(_indicator.lineUpValue[i].toDoubleOrNull() ?: 0.0)
                //	visible
                tempBooleans.add(true)
            }
        }
        config.overboughtValues = tempDoubles.toTypedArray()
        config.overboughtVisibles = tempBooleans.toTypedArray()

        // Fresh lists for the oversold side, which follows the same rule: blank entries are
        // dropped and non-numeric ones are kept as 0.0.
        tempDoubles = arrayListOf()
        tempBooleans = arrayListOf()
        for (i in 0 until _indicator.lineDnValue.size) {
            if (_indicator.lineDnValue[i] != "") {
                tempDoubles.add(_indicator.lineDnValue[i].toDoubleOrNull() ?: 0.0)
                tempBooleans.add(true)
            }
        }
        config.oversoldValues = tempDoubles.toTypedArray()
        config.oversoldVisibles = tempBooleans.toTypedArray()

        //	color
        config.drawColors = _indicator.lineColor.map {
            //	int string to hex color
            DChartUtil.intStringToHexColor(it)
        }.toTypedArray()

        //	up color
        config.drawUpColors = _indicator.lineUpColor.map {
            //	int string to hex color
            DChartUtil.intStringToHexColor(it)
        }.toTypedArray()

        //	down color
        config.drawDnColors = _indicator.lineDnColor.map {
            //	int string to hex color
            DChartUtil.intStringToHexColor(it)
        }.toTypedArray()

        //	baseline
        if (_indicator.yValue.isNotEmpty()) {
            //	std - color
            val color = _indicator.yValue[_indicator.yValue.size - 3]
            //	std - style
            val style = _indicator.yValue[_indicator.yValue.size - 2].toIntOrNull() ?: 0
            //	std - width
            val width =
                _indicator.yValue[_indicator.yValue.size - 1].toFloatOrNull() ?: 0f

            // yValue layout: every entry before the last three is a baseline value, and the last
            // three are one color, style and width shared by all those baselines. Example: ["0",
            // "50", color, "1", "2"] gives two baselines at 0 and 50 with style 1 and width 2. A
            // non-empty yValue needs at least three entries, or the size − 3 index falls below
            // zero. These locals shadow the outer temporary lists.
            val tempBooleans = arrayListOf<Boolean>()
            val tempDoubles = arrayListOf<Double>()
            val tempColors = arrayListOf<String>()
            val tempStyles = arrayListOf<Int>()
            val tempWidths = arrayListOf<Float>()
            //	the last three entries hold color, style and width
            for (i: Int in 0 until _indicator.yValue.size - 3) {
                //	visible
                tempBooleans.add(true)
                //	value
                val baselineValue = _indicator.yValue[i]
                // A non-numeric baseline value becomes 0.0 instead of being dropped, so it still
                // produces a baseline at value 0.
                tempDoubles.add(baselineValue.toDoubleOrNull() ?: 0.0)
                //	color
                tempColors.add(DChartUtil.intStringToHexColor(color))
                //	style
                tempStyles.add(style)
                //	width
                tempWidths.add(width)
            }
            config.baselineVisibles = tempBooleans.toTypedArray()
            config.baselineValues = tempDoubles.toTypedArray()
            config.baselineColors = tempColors.toTypedArray()
            config.baselineStyles = tempStyles.toTypedArray()
            config.baselineWidths = tempWidths.toTypedArray()
        }

        // vertUnitCalcType picks the range source in makeMinMax. 1 scans all data, 2 uses userMin
        // and userMax as given, and any other value scans the visible window. 3 also makes the y
        // mapping read the block's shared range.
        config.vertUnitCalcType =
            _indicator.minMaxY.toIntOrNull()
                ?: 0    //	min/max type
        config.userMin =
            _indicator.userMin.toDoubleOrNull() ?: 0.0    //	custom min(사용자 min 간격)
        config.userMax =
            _indicator.userMax.toDoubleOrNull() ?: 0.0    //	custom max(사용자 max 간격)
        // logY and invertY count as on only for the exact string "1"; any other text, including
        // "true", leaves them off.
        config.isLog = _indicator.logY == "1"            //	logarithmic(로그 y축 사용)
        config.isReverse = _indicator.invertY == "1"        //	inverted(반전축 사용)

        desc = _indicator.description        //	description(설명)
        variableNames = _indicator.varName        //	value name(변수 사용이름)
        config.variableValues = _indicator.varValue    //	value(변수 사용 값)

        // Drops blank expressions and re-indexes every per-line config array to match. Example:
        // expressions ["a", " ", "b"] give filteredIndexes [0, 2], and drawTypes [0, 1, 2] become
        // [0, 2], so draw k, expression k and config entry k all refer to the same line. The
        // overbought, oversold and baseline arrays above are not part of this remapping.
        val filteredIndexes = arrayListOf<Int>()
        for (i in _indicator.expression.indices)
            if (_indicator.expression[i].trim() != "")
                filteredIndexes.add(i)

        // getOrNull allows expName to be shorter than expression. A missing name becomes empty,
        // and updateDrawTitles then replaces it with the default title_i form.
        expressions = filteredIndexes.map {
            _indicator.expression.getOrNull(it) ?: ""        //	expression(계산식)
        }.toTypedArray()

        expressionNames = filteredIndexes.map {
            _indicator.expName.getOrNull(it) ?: ""            //	expression name(계산식 사용자 이름)
        }.toTypedArray()

        expressionIndexes = filteredIndexes.toTypedArray()

        // Missing entries get different defaults here than in the parsing step above. A line
        // without a visibility entry becomes hidden, and a missing style becomes 0 instead of 1.
        config.drawTypes =
            filteredIndexes.map { config.drawTypes.getOrNull(it) ?: 0 }.toTypedArray()
        config.drawVisibles =
            filteredIndexes.map { config.drawVisibles.getOrNull(it) ?: false }.toTypedArray()
        config.drawColors =
            filteredIndexes.map { config.drawColors.getOrNull(it) ?: "" }.toTypedArray()
        config.drawUpColors =
            filteredIndexes.map { config.drawUpColors.getOrNull(it) ?: "" }.toTypedArray()
        config.drawDnColors =
            filteredIndexes.map { config.drawDnColors.getOrNull(it) ?: "" }.toTypedArray()
        config.lineWidths =
            filteredIndexes.map { config.lineWidths.getOrNull(it) ?: 1.0f }
                .toTypedArray()
        config.lineStyles =
            filteredIndexes.map { config.lineStyles.getOrNull(it) ?: 0 }
                .toTypedArray()
        config.lineCompMethods =
            filteredIndexes.map { config.lineCompMethods.getOrNull(it) ?: 0 }
                .toTypedArray()

        //	원 그래프는 psar이 아니면 상승/하락 색상을 기본 색상으로 맞춘다
        config.drawTypes.forEachIndexed { i, drawType ->
            if (drawType == ChartDrawType.CIRCLE) {
                // For any circle draw outside the psar graph, the whole up and down color arrays
                // are replaced by copies of drawColors. This changes every line of the graph, not
                // just the circle. copyOf keeps the three arrays separate, so a later change to
                // one does not alter the others.
                if (!config.graphName.equals("psar", true)) {
                    config.drawUpColors = config.drawColors.copyOf()
                    config.drawDnColors = config.drawColors.copyOf()
                }
            }
        }
    }

    /**
     * Builds the names that draws and stored series use. In calc mode it rebuilds the list: each
     * non-blank expression gets its user name with variable values substituted, or title_i when
     * the name is blank or missing. Example: title "MACD" and names ["", "Signal"] give "MACD_0"
     * and the substituted "Signal". In the other mode it patches an existing list in place.
     */
    private fun updateDrawTitles() {
        if (calcGraph) {
            drawTitles.clear()
            for (i in expressions.indices) {
                //	skip empty expressions
                if (expressions[i] == "") continue

                //	default
                var drawTitle = "${title}_$i"

                // expressionNames can be shorter than expressions; positions without a name keep
                // the default title.
                if (expressionNames.size > i) {
                    //	title exists?
                    if (expressionNames[i] != "") {
                        drawTitle = DChartUtil.putVariablesIntoExpression(
                            expressionNames[i],
                            variableNames,
                            config.variableValues,
                            true
                        )
                    }
                }

                drawTitles.add(drawTitle)
            }
        } else {
            // This mode writes drawTitles[i] for each non-blank name. drawTitles must therefore
            // already hold at least (index of the last non-blank name + 1) entries, or the
            // assignment throws.
            for (i in expressionNames.indices) {
                //	keep the existing title for empty names
                if (expressionNames[i] == "") continue

                drawTitles[i] = DChartUtil.putVariablesIntoExpression(
                    expressionNames[i],
                    variableNames,
                    config.variableValues,
                    true
                )
            }
        }
    }

    /*
     *	draw 객체들 초기화
     */
    open fun build() {
        // Recreates every draw from config. Without a block nothing is rebuilt and the old draws
        // stay. Titles are refreshed first because each draw's data name comes from drawTitles.
        val block = block ?: return

        updateDrawTitles()

        // Draws are replaced rather than updated, so state held by the old draws, such as
        // leadingSpanCount, is lost until updateLeadingSpan runs again.
        draws.clear()

        // A draw type outside 0 to 4 adds no draw, and neither does a skipped blank expression.
        // Either case shifts later draws so that draws[k] no longer matches config index k, which
        // makeScreenMinMax and makeDataMinMax assume when they read drawVisibles by draw index.
        for (i in config.drawTypes.indices) {
            //	계산 차트에서는 빈 계산식을 건너뛴다.
            if (calcGraph && expressions.size > i && expressions[i] == "")
                continue

            //	데이터 이름 (the draws add the graph's prefix, as getDataNameByIndex does)
            val dataName = if (drawTitles.size > i) {
                // The fallback name data$i matches the one getDataNameByIndex builds, so a draw
                // without a title still finds the series makeData stored for its index.
                drawTitles[i]
            } else {
                "data$i"
            }

            when (config.drawTypes[i]) {
                //	라인
                0 -> {
                    // Each property is set only when its config array is long enough; otherwise
                    // the draw keeps its own default. When colors is set it holds [base, up,
                    // down], and if either the up or the down entry is missing all three are the
                    // base color.
                    addDraw(DLineDraw(chartView, block, this, dataName).apply {
                        //	계산식이 존재하면 계산식 변수에 적용
                        if (expressions.size > i) expression = expressions[i]

                        //	보여주기 여부
                        if (config.drawVisibles.size > i) isVisible = config.drawVisibles[i]

                        //	컬러
                        if (config.drawColors.size > i) {
                            val color = config.drawColors[i]
                            colors = if (config.drawUpColors.size > i && config.drawDnColors.size > i) {
                                arrayListOf(color, config.drawUpColors[i], config.drawDnColors[i])
                            } else {
                                arrayListOf(color, color, color)
                            }
                        }

                        //	연결 방식
                        if (config.lineCompMethods.size > i) lineCompMethod = config.lineCompMethods[i]

                        //	라인 너비
                        if (config.lineWidths.size > i) lineWidth = config.lineWidths[i]

                        //	라인 스타일
                        if (config.lineStyles.size > i) lineStyle = config.lineStyles[i]

                        //	과매수 라인 visible
                        if (config.overboughtVisibles.size > i) overboughtVisible =
                            config.overboughtVisibles[i]

                        //	과매수 라인 값
                        if (config.overboughtValues.size > i) overboughtValue =
                            config.overboughtValues[i]

                        //	과매도 라인 visible
                        if (config.oversoldVisibles.size > i) oversoldVisible =
                            config.oversoldVisibles[i]

                        //	과매도 라인 값
                        if (config.oversoldValues.size > i) oversoldValue =
                            config.oversoldValues[i]
                    })
                }

                //	막대
                1 -> {
                    // Bars take the same color, comp method, width and style settings as lines,
                    // but no overbought or oversold levels.
                    addDraw(DBarDraw(chartView, block, this, dataName).apply {
                        if (expressions.size > i) expression = expressions[i]

                        if (config.drawVisibles.size > i) isVisible = config.drawVisibles[i]

                        if (config.drawColors.size > i) {
                            val color = config.drawColors[i]
                            colors = if (config.drawUpColors.size > i && config.drawDnColors.size > i) {
                                arrayListOf(color, config.drawUpColors[i], config.drawDnColors[i])
                            } else {
                                arrayListOf(color, color, color)
                            }
                        }

                        if (config.lineCompMethods.size > i) lineCompMethod = config.lineCompMethods[i]

                        if (config.lineWidths.size > i) lineWidth = config.lineWidths[i]

                        if (config.lineStyles.size > i) lineStyle = config.lineStyles[i]
                    })
                }

                //	원
                2 -> {
                    // Circles use color and width only. When config came through
                    // setCalcIndicatorSetting, their up and down colors were already set to the
                    // base color unless the graph is psar.
                    addDraw(DCircleDraw(chartView, block, this, dataName).apply {
                        if (expressions.size > i) expression = expressions[i]

                        if (config.drawVisibles.size > i) isVisible = config.drawVisibles[i]

                        if (config.drawColors.size > i) {
                            val color = config.drawColors[i]
                            colors = if (config.drawUpColors.size > i && config.drawDnColors.size > i) {
                                arrayListOf(color, config.drawUpColors[i], config.drawDnColors[i])
                            } else {
                                arrayListOf(color, color, color)
                            }
                        }

                        if (config.lineWidths.size > i) lineWidth = config.lineWidths[i]
                    })
                }

                //	크로스 업
                3 -> {
                    // Cross draws get one color repeated three times and a fixed direction. Types
                    // 3 and 4 both create a DCrossDraw and differ only in crossType.
                    addDraw(DCrossDraw(chartView, block, this, dataName).apply {
                        crossType = DCrossDraw.CrossType.UP

                        if (expressions.size > i) expression = expressions[i]

                        if (config.drawVisibles.size > i) isVisible = config.drawVisibles[i]

                        if (config.drawColors.size > i) {
                            val color = config.drawColors[i]
                            colors = arrayListOf(color, color, color)
                        }
                    })
                }

                //	크로스 다운
                4 -> {
                    addDraw(DCrossDraw(chartView, block, this, dataName).apply {
                        crossType = DCrossDraw.CrossType.DOWN

                        if (expressions.size > i) expression = expressions[i]

                        if (config.drawVisibles.size > i) isVisible = config.drawVisibles[i]

                        if (config.drawColors.size > i) {
                            val color = config.drawColors[i]
                            colors = arrayListOf(color, color, color)
                        }
                    })
                }
            }
        }

        //	그래프 상태 갱신
        block.updateGraphState()

        //	애니메이션 속성 적용
        animationType = config.animationType
        // Animation settings are copied after block.updateGraphState, so startAnimation sees
        // config changes only after the next build. The duration is converted to Long for
        // ValueAnimator.
        animationTiming = config.animationTiming
        animationDuration = config.animationDuration.toLong()
        animationRepeatCount = config.animationRepeatCount
    }

    /*
     *	지표별 leading span 업데이트
     */
    open fun updateLeadingSpan() {
        // Recomputes how many values each draw's series extends past the chart's bar count. Counts
        // are zeroed first so that a series that shrank or disappeared does not keep an old span.
        draws.forEach { draw ->
            //	clear leading span first
            draw.leadingSpanCount = 0
        }

        draws.forEach { draw ->
            val lineData = chartView.getIndicatorData(dataCode, getDataName(draw.dataName))
                ?: return@forEach

            // Example: dataCount 100 and a series of 126 values give a span of 26. The span is
            // applied only when the first value past the bars, at index dataCount, is a number.
            // Because all counts were just zeroed, max here simply yields realDataCount.
            val realDataCount = lineData.size - chartView.dataCount
            if (realDataCount > 0) {
                if (!lineData[chartView.dataCount].isNaN()) draw.leadingSpanCount = max(
                    draw.leadingSpanCount,
                    realDataCount
                )
            }
        }
    }

    open fun makeData() {
        // Full calculation. A graph without expressions computes everything in formulate.
        // Otherwise each converted expression runs from index 0 on the calculator registered for
        // config.dataCode. If no calculator is registered, the method returns before the katch,
        // trading history and leading-span steps.
        if( expressions.isEmpty() ) {
            formulate()
        } else {
            val calc = chartView.codeCalcMap[ config.dataCode ] ?: return

            // The calculator is looked up by data code and reused by makeDataForReal, so it is
            // cleared before each full run and the expressions are converted or taken from the
            // cache.
            calc.clear()
            convertExpressions()

            // The loop index is the expression position, so each result is stored under
            // getDataNameByIndex(index), the same name build gave the matching draw. Blank
            // converted expressions store nothing.
            for( index in 0 until convertedExpressions.size ) {
                val expression = convertedExpressions[ index ]
                if( expression != "" ) {
                    calc.setExpression(expression)

                    // Reset before calculate so that after the call the flag reflects only this
                    // expression; the OR below then accumulates it across all expressions.
                    calc.BlAllCalcNeeded = false

                    // All seven input start indexes go back to 0, undoing any start index a
                    // previous makeDataForReal left on this shared calculator.
                    calc.d.startIndex = 0
                    calc.o.startIndex = 0
                    calc.h.startIndex = 0
                    calc.l.startIndex = 0
                    calc.c.startIndex = 0
                    calc.v.startIndex = 0
                    calc.amount.startIndex = 0

                    val dResult = calc.calculate()

                    // A null result stores an empty list, so later readers see a series with no
                    // values rather than a missing series.
                    chartView.setIndicatorData( dataCode, getDataNameByIndex(index), dResult?.v ?: ArrayList() )

                    needsCalcWholeData = needsCalcWholeData || calc.BlAllCalcNeeded
                }
            }
        }

        // 케치어와 트레이딩히스토리관련
        if( config.graphType == GraphType.CHART ) {
            // Katch and trading history series are built only for main chart graphs and only when
            // the view enables them. They have to exist before makeMinMax, which reads them back
            // by name.
            if( chartView.config.showKatchSignal ) {
                makeKatchData()
            }
            if( chartView.config.showTradingHistory ) {
                makeTradingHistoryData()
            }
        }

        // Runs last so the spans are measured on the series just stored.
        updateLeadingSpan()
    }

    // 추가변경을 위한 데이터계산
    open fun makeDataForReal() {
        // Incremental calculation for one tick. Graphs without expressions reset the shared
        // calculator's start indexes to 0 and delegate to formulateForReal. Graphs with
        // expressions estimate a lookback and then recompute only the tail of each existing
        // series.
        if( expressions.isEmpty() ) { // 수식 없이 formulate로 계산하는 그래프
            val calc = chartView.codeCalcMap[ config.dataCode ] ?: return

            calc.d.startIndex = 0
            calc.o.startIndex = 0
            calc.h.startIndex = 0
            calc.l.startIndex = 0
            calc.c.startIndex = 0
            calc.v.startIndex = 0
            calc.amount.startIndex = 0

            formulateForReal()
        } else {
            // 전체 계산이 필요한가를 결정
            val blCalcNeeded = needsCalcWholeData

            // This local maxValue is a lookback length in bars and shadows the maxValue property;
            // the graph's scale is not touched here. By default it is twice the largest integer
            // variable: variables ["20", "2"] give 40. Non-integer values count as 0.
            var maxValue = 0

            val nums = config.variableValues.map { it.toIntOrNull() ?: 0 }
            val maxBy = nums.maxOrNull() ?: 0
            maxValue = maxBy * 2
            
            // 기초지표변수 예외처리
            if( config.graphType == GraphType.INDICATOR ) { // 밴드지표
                // Band indicators, matched by lowercase graph name, use twice their first variable
                // instead. Index 0 is read without a size check, so these graphs need at least one
                // variable value.
                val lows = arrayOf("bollinger bands", "envelope", "mac(moving average channels)")
                var contains = false
                for (low in lows) {
                    if (config.graphName.lowercase() == low) {
                        contains = true
                        break
                    }
                }
                if (contains) {
                    val period = config.variableValues[0]
                    val periodInt = period.toIntOrNull()
                    if (periodInt != null) {
                        maxValue = periodInt * 2
                    }
                }
            } else if( config.graphType == GraphType.SEARCH || config.graphType == GraphType.BULLBEAR ) {
                // Search and bull/bear graphs use twice the largest variable whose name contains
                // "period" in any case, and keep the default when none is positive. variableNames
                // must be at least as long as variableValues here.
                var maxPeriod = 0
                for (index in config.variableValues.indices) {
                    val key   = variableNames[ index ]
                    val value = config.variableValues[ index ].toIntOrNull() ?: 0

                    if (key.lowercase().contains("period")) {
                        maxPeriod = maxOf(maxPeriod, value)
                    }
                }

                if (maxPeriod > 0) {
                    maxValue = maxPeriod * 2
                }
            }

            // If any expression needed all data during the last full calculation, the tail
            // shortcut is skipped and everything is recomputed.
            if( blCalcNeeded ) {
                makeData()
            } else {
                val calc = chartView.codeCalcMap[ config.dataCode ] ?: return

                if( expressions.isEmpty() ) {
                    return
                }

                calc.clear()
                convertExpressions()

                for( index in 0 until convertedExpressions.size ) {
                    val expression = convertedExpressions[ index ]
                    if( expression != "" ) {
                        // Only series that already exist are updated. A missing series is skipped,
                        // but an empty one ends the whole method, so the expressions after it are
                        // left unchanged too.
                        var dataArray = getIndicatorData( index )
                        if( dataArray != null ) {
                            if( dataArray.size == 0 ) {
                                return
                            }

                            // 실제 계산 시작위치 구하기
                            val rStartValues = getRealCalcIndexCount( dataArray, maxValue, chartView.dataCount - dataArray.size )
                            // The third argument is the number of bars added since the series was
                            // last sized: dataCount minus the series size. Example: 500 stored
                            // values, dataCount 501, lookback 40 and no NaN from index 100 on give
                            // (458, 2). Calculation restarts at 458, and results are merged back
                            // from position 498 on.
                            val arrayStartIndex = rStartValues.first
                            val calcStartIndex = rStartValues.second

                            // Stops when the start lies outside the series or a negative value
                            // came back; the stored series then stays as it was.
                            if( dataArray.size <= arrayStartIndex || arrayStartIndex < 0 || calcStartIndex < 0 ) {
                                return
                            }

                            calc.setExpression(expression)

                            // Every input series starts at arrayStartIndex instead of 0, so the
                            // calculator begins there. The shared calculator keeps these values
                            // until makeData or the formulate branch resets them to 0.
                            calc.d.startIndex = arrayStartIndex
                            calc.o.startIndex = arrayStartIndex
                            calc.h.startIndex = arrayStartIndex
                            calc.l.startIndex = arrayStartIndex
                            calc.c.startIndex = arrayStartIndex
                            calc.v.startIndex = arrayStartIndex
                            calc.amount.startIndex = arrayStartIndex

                            // copyData grows the stored list to the result's length if needed and
                            // overwrites only its tail with non-NaN results, so earlier values
                            // survive. The same list is then stored again under the same name.
                            val dResult = calc.calculate()?.v
                            if (dResult != null) {
                                // 강제로 인덱스를 준 경우 나중에 계산된 결과값들까지 다 계산하지 않기때문에
                                // 나머지 데이터들을 복사해주어야 된다.
                                copyData( dataArray, dResult, calcStartIndex )
                                setIndicatorData(index, dataArray)
                            }
                        }
                    }
                }
            }
        }
    }

    fun convertExpressions() {
        // Substitutes variable values into each expression once. An entry whose conversion returns
        // an empty string stays empty, and makeData and makeDataForReal skip it.
        if( convertedExpressions.isEmpty() ) {
            convertedExpressions = Array(expressions.size) { "" }

            for( index in expressions.indices ) {
                val expression = expressions[ index ]
                val convertedExpression = DChartUtil.convertExpression( expression, variableNames, config.variableValues)
                if( convertedExpression != "" ) {
                    convertedExpressions[ index ] = convertedExpression
                }
            }
        }
    }

    // 실시간 계산이 필요한지 결정한다. 부하가 크면 타이머로 계산을 미룬다.
    fun needsMakeDataForReal( lastTimestamp : Long ) : Boolean {
        // Gate called on each tick to decide whether to recalculate now. Change detection runs
        // before the overload checks, so an unchanged tick never counts as a skip and never starts
        // the timer.
        if( needsSkipMakeDataForReal ) {
            return false
        }

        // 타임틱값이 왔는가 검사
        val chartDataList = chartView.getChartData(dataCode)
            ?: return false // return false( 처리할 데이터가 없다 )

        val dataCount = chartView.dataCount

        // When chart data exists but is empty, a default ChartData stands in for the last bar.
        val chartData = chartDataList.lastOrNull() ?: DChartDataManager.ChartData()

        // An equal count and an equal last bar mean nothing new arrived; == on ChartData calls its
        // equals.
        if( lastDataCount == dataCount && lastChartData == chartData ) {
            return false
        }

        lastDataCount = dataCount
        lastChartData = DChartDataManager.ChartData(chartData)

        // Once more than maxCalcSkipCount overload skips have built up, every changed tick is
        // refused here. Nothing in this class except setCalcSkipCount lowers the count again.
        if( calcSkipCount > maxCalcSkipCount ) {
            return false // return false( 처리  skip 부하초과 )
        }

        // 인디케이터계산 처리주기 검사
        if( maxCalcTimeInterval <= averageCalcTimeGap ) {
            // An average calculation time at or above 500 ms counts as overload: a skip is
            // recorded, the average restarts from zero, and one recalculation is deferred 500 ms
            // through the timer.
            lastTimestampForCalc = lastTimestamp
            averageCalcTimeGap = 0L
            calcSkipCount += 1

            startCalcTimer( maxCalcTimeInterval )

            return false // return false( 처리  skip 부하초과 )
        }

        // The minimum spacing between calculations is the larger of DChartUtil.calcTimeInterval
        // and the measured average.
        val currentGap = maxOf(
              DChartUtil.calcTimeInterval
            , averageCalcTimeGap
        )

        // A tick that comes too soon after the last calculation is deferred. Example: average 120
        // ms with calcTimeInterval below it, last calculation at t = 10 000 and a tick at t = 10
        // 050 give 50 < 120, so a timer fires in 120 ms. lastTimestamp must come from the same
        // millisecond clock that updateAverageCalcTimeGap uses.
        if( lastTimestampForCalc != 0L && lastTimestamp - lastTimestampForCalc < currentGap ) {
            startCalcTimer( currentGap )

            return false // return false( 처리  skip 부하초과 )
        }

        return true
    }

    fun updateAverageCalcTimeGap( startTime: Long ) {
        // Call this after a calculation, passing the time it started. Each new sample is averaged
        // with the old average, which halves the weight of older samples: average 100 ms and a new
        // 300 ms give 200 ms. A zero average, on the first run or after an overload reset, takes
        // the new sample as it is.
        val endTime = System.currentTimeMillis()

        val calcTimeGap = endTime - startTime

        if( averageCalcTimeGap == 0L ) {
            averageCalcTimeGap = calcTimeGap
        } else {
            averageCalcTimeGap = ( calcTimeGap + averageCalcTimeGap ) / 2
        }

        // The end time, not the start time, becomes the reference for the next spacing check in
        // needsMakeDataForReal.
        lastTimestampForCalc = endTime
    }

    private fun startCalcTimer( _interval: Long ) {
        // Requests made while a timer is pending are dropped, so the first requested interval
        // wins.
        if( calcTimer == null ) {
            // The task runs on the Timer's background thread. It posts makeDataForReal to the UI
            // thread through the activity, then cancels its Timer and clears calcTimer from the
            // background thread, possibly before the posted work has run.
            val calcTimerTask = object : TimerTask() {
                override fun run() {
                    chartView.mainActivity.runOnUiThread {
                        makeDataForReal()
                    }
                    calcTimer?.cancel()
                    calcTimer = null
                }
            }

            calcTimer = Timer()
            calcTimer?.schedule( calcTimerTask, _interval )
        }
    }

    /**
     * Computes the vertical range and then the unit, in a fixed order: the base range, then katch
     * and trading history widening, then extra lines, and makeVertUnit last so the unit covers
     * every widening.
     */
    open fun makeMinMax() {
        // 데이터에 대한 최대. 극소값계산
        if( config.vertUnitCalcType == 1 ) { // 데이터기준
            makeDataMinMax()
        } else { // 화면기준
            makeScreenMinMax()
        }

        // 케치어와 트레이딩히스토리관련
        if( config.graphType == GraphType.CHART ) {
            if( chartView.config.showKatchSignal ) {
                applyKatchMinMax()
            }
            if( chartView.config.showTradingHistory ) {
                applyTradingHistoryMinMax()
            }
        }

        // With useExtraLineMinMax on, each numeric ExtraLine price widens the range so
        // drawExtraLine's lines stay inside the block; non-numeric entries are ignored.
        if( chartView.config.useExtraLineMinMax ) {
            val date = dataCode
            val extraData = chartView.dataManager.getExtraData(date, "ExtraLine")
            if( extraData != null ) {
                for( extraItem in extraData ) {
                    val value = extraItem.value1.toDoubleOrNull() ?: Double.NaN
                    if( ! value.isNaN() ) {
                        maxValue = maxOf( value, maxValue )
                        minValue = minOf( value, minValue )
                    }
                }
            }
        }

        makeVertUnit()
    }

    /**
     * Uses the fixed user range for type 2 and otherwise the visible window. The visible window is
     * chartView.drawDataCount bars starting at drawDataIndex.
     */
    open fun makeScreenMinMax() {
        if( config.vertUnitCalcType == 2 ) { // 고정고
            maxValue = config.userMax
            minValue = config.userMin
        } else {
            maxValue = Double.NEGATIVE_INFINITY
            minValue = Double.POSITIVE_INFINITY

            for( index in 0 until draws.size ) {
                val draw = draws[ index ]

                // Cross-draw series and hidden draws are left out of the range. drawVisibles is
                // read by draw index, which equals the config index only when build skipped
                // nothing.
                if( draw is DCrossDraw ) continue
                if( config.drawVisibles.size > index && ! config.drawVisibles[ index ] ) continue

                // Series are looked up by the draw's prefixed data name, the same name makeData
                // wrote them under.
                val valueArray = chartView.getIndicatorData(dataCode, getDataName(draw.dataName) ) ?: continue
                // k walks the visible window. Negative indices are skipped because the window can
                // start before the first bar, and the scan stops at the series end.
                for( i in 0 until chartView.drawDataCount ) {
                    val k = chartView.drawDataIndex + i
                    if( k < 0 ) continue
                    if( k >= valueArray.size ) break

                    // Non-finite values are ignored so that a gap or an infinite result cannot
                    // stretch the range.
                    if( valueArray[ k ].isNaN() || valueArray[ k ].isInfinite() ) continue

                    maxValue = maxOf( valueArray[ k ], maxValue )
                    minValue = minOf( valueArray[ k ], minValue )
                }

                // Bar series pull the minimum to zero when the range so far is flat or entirely
                // non-negative, so bars start at zero: values 5..12 give 0..12, while -3..12 stays
                // as it is. In DDataBarGraph this applies only to bars flagged in zeroVisibles. If
                // no finite value was found, the minimum is still positive infinity, which counts
                // as non-negative and becomes 0. A later draw can still push the minimum below
                // zero.
                if( this is DDataBarGraph ) {
                    if( draw is DBarDraw
                        && config.zeroVisibles.size > index
                        && config.zeroVisibles[ index ]
                    ) {
                        if( maxValue == minValue
                            || minValue >= 0.0
                        ) {
                            minValue = 0.0
                        }
                    }
                } else {
                    if( draw is DBarDraw ) {
                        if( maxValue == minValue
                            || minValue >= 0.0
                        ) {
                            minValue = 0.0
                        }
                    }
                }
            }
        }
    }

    /**
     * Range over every finite value of every visible, non-cross series, whether or not it is on
     * screen. The draw-index caveat of makeScreenMinMax applies here too.
     */
    open fun makeDataMinMax() {
        maxValue = Double.NEGATIVE_INFINITY
        minValue = Double.POSITIVE_INFINITY

        for( index in 0 until draws.size ) {
            val draw = draws[ index ]
            if( draw is DCrossDraw ) continue
            if( config.drawVisibles.size > index && ! config.drawVisibles[ index ] ) continue

            val valueArray = chartView.getIndicatorData(dataCode, getDataName(draw.dataName) ) ?: continue
            for( i in 0 until valueArray.size ) {
                if( valueArray[ i ].isNaN() || valueArray[ i ].isInfinite() ) continue

                maxValue = maxOf( valueArray[ i ], maxValue )
                minValue = minOf( valueArray[ i ], minValue )
            }
        }
    }

    /**
     * Without a block the elvis return abandons the assignment and the previous vertUnit stays.
     * Otherwise the unit comes from DChartUtil.getVertUnit for the current range and block.
     */
    fun makeVertUnit() {
        vertUnit = block?.let {
            DChartUtil.getVertUnit(
                  maxValue
                , minValue
                , it
            )
        } ?: return
    }

    /**
     * Wires the draw to this graph, its chart view and its block before adding it, overwriting
     * whatever references the draw was created with.
     */
    fun addDraw( _draw: DDraw ) {
        _draw.graph     = this
        _draw.chartView = chartView
        _draw.block     = block

        draws.add( _draw )
    }

    /**
     * Draws horizontal reference lines from the config.baseline* arrays. Each line starts at the
     * outer area's left edge and spans its width, and an optional label is placed according to the
     * subConfig settings.
     */
    fun drawBaseline( _canvas: Canvas ) {
        val block = this.block ?: return

        // showChartBaseline가 false이면 graphType 0, 1 그래프와 DCurvedAreaGraph는 기준선을 그리지 않는다.
        if( chartView.subConfig.showChartBaseline == false ) {
            // With chart baselines switched off, main chart, special chart and curved-area graphs
            // draw none; other graphs still draw theirs.
            if( config.graphType == GraphType.CHART || config.graphType == GraphType.SPECIAL_CHART ) {
                return
            }
            if( this is DCurvedAreaGraph ) {
                return
            }
        }

        if( chartView.dataCount == 0 ) return

        val width = chartView.outerAreaRect.width()
        val left = chartView.outerAreaRect.left.toFloat()

        for( index in config.baselineVisibles.indices ) {
            if( config.baselineVisibles[ index ] == false ) continue

            // baselineTypes is optional, and a missing entry counts as NONE. NONE uses the fixed
            // baselineValues entry, and any other type is computed from price data by
            // getBaselineValue. In both cases a baselineValues entry must exist at this index,
            // otherwise the value is NaN and the baseline is skipped.
            val baselineType = if( config.baselineTypes.size > index ) config.baselineTypes[ index ] else 0

            val baselineValue = if( config.baselineValues.size > index ) {
                if( baselineType == BaselineType.NONE ) {
                    config.baselineValues[ index ]
                } else {
                    getBaselineValue( baselineType )
                }
            } else {
                Double.NaN
            }

            if( baselineValue.isNaN() ) continue

            val baselineColorString = if( config.baselineColors.size > index ) {
                // An empty color string falls back to the literal default. The string form is kept
                // because the label takes the color as text.
                config.baselineColors[ index ].ifEmpty { "#7f7f7f" }
            } else {
                "#7f7f7f"
            }
            val baselineColor = DChartUtil.hexStringToColorInt( baselineColorString )

            // Widths go through DChartUtil.getGraphLineWidth; missing entries use the minimum line
            // width.
            val baselineWidth = if( config.baselineWidths.size > index ) {
                DChartUtil.getGraphLineWidth( config.baselineWidths[ index ] )
            } else {
                DChartUtil.minimumLineWidth.toFloat()
            }

            val baselineStyle = if( config.baselineStyles.size > index ) {
                config.baselineStyles[ index ]
            } else {
                0
            }

            val baselineHeight = getPointYByValue( baselineValue )

            val baselineStart = PointF( left, baselineHeight )
            val baselineEnd   = PointF( left + width, baselineHeight )

            // The line is drawn only when its y is above the block's bottom edge. Nothing here
            // limits the top, and the label below is drawn even when the line is not.
            if( baselineHeight < block.rect.bottom ) {
                val baselineDashPattern = DChartUtil.getDashPattern( baselineStyle )

                if( baselineDashPattern != null ) {
                    DChartUtil.drawDashLine(
                          _canvas
                        , baselineStart
                        , baselineEnd
                        , baselineColor
                        , baselineWidth
                        , 0.0f
                        , baselineDashPattern
                    )
                } else {
                    DChartUtil.drawLine(
                          _canvas
                        , baselineStart
                        , baselineEnd
                        , baselineColor
                        , baselineWidth
                    )
                }
            }

            // Labels appear only on main chart graphs with showChartBaselineText on. Computed
            // baselines take their title from baselineTitleMap by type, and fixed ones use the
            // configured title.
            if( config.graphType == GraphType.CHART
                && chartView.subConfig.showChartBaselineText == true
            ) {
                var baselineTitle = ""

                if( baselineType != BaselineType.NONE ) {
                    baselineTitle = DChartGlobalText.baselineTitleMap[ baselineType ] ?: ""
                } else {
                    if( config.baselineTitles.size > index ) {
                        baselineTitle = config.baselineTitles[ index ]
                    }
                }

                val valueTitle = DChartUtil.getFormattedPrice(
                    baselineValue
                    , chartView.getNumStepType( config.dataCode )
                    , chartView.getDecimalPoint( config.dataCode )
                    , RoundingMode.HALF_UP
                )

                var textTitle = ""

                // Text type 0 gives "title value", 1 the title alone and 2 the value alone. Any
                // other setting leaves an empty string, which is still passed to drawTextAt.
                when( chartView.subConfig.chartBaselineTextType ) {
                    0 -> {  textTitle = "$baselineTitle $valueTitle" }
                    1 -> {  textTitle = baselineTitle }
                    2 -> {  textTitle = valueTitle }
                }

                val textBound = DChartUtil.getTextSize( textTitle, fontSize )

                // Defaults used for alignment settings outside 0–2: x at the outer area's left
                // edge, left aligned.
                var textX = left
                var textY = baselineHeight

                var textAlign = DChartUtil.ChartTextAlignment.LEFT

                when( chartView.subConfig.chartBaselineTextHorizontalAlignment ) {
                    0 -> {
                        // 좌측 정렬일 때의 X 위치
                        textX = chartView.innerAreaRect.left.toFloat()
                    }
                    1 -> {
                        // 우측 정렬일 때의 X 위치
                        textX = chartView.innerAreaRect.right.toFloat()
                        textAlign = DChartUtil.ChartTextAlignment.RIGHT
                    }
                    2 -> {
                        // 중앙 정렬일 때의 X 위치
                        textX = (chartView.innerAreaRect.left + chartView.innerAreaRect.right) / 2.toFloat()
                        textAlign = DChartUtil.ChartTextAlignment.CENTER
                    }
                }

                // Vertical setting 0 raises the text by its full height and 2 by half of it; any
                // other value passes the line's y to drawTextAt unchanged.
                when( chartView.subConfig.chartBaselineTextVerticalAlignment ) {
                    0 -> {
                        textY = baselineHeight - textBound.height()
                    }

                    2 -> {
                        textY = baselineHeight - textBound.height() / 2.toFloat()
                    }
                }

                DChartUtil.drawTextAt(_canvas,textX,textY,textTitle,fontSize,baselineColorString,textAlign)
            }
        }
    }

    /**
     * 사용자 정의 라인 그리기
     */
    fun drawExtraLine(_canvas: Canvas) {
        // Draws each ExtraLine item of the data code as a horizontal line with a label, only on
        // main chart graphs that have data. Fields used: value1 price (required), value2 line
        // color, value4 width, value5 dash style, text1 message, text2 price display mode, text3
        // horizontal and text4 vertical placement, text5 text color.
        val dBlock = block ?: return
        if (chartView.dataCount == 0 || config.graphType != GraphType.CHART) return

        val dataCode = dataCode
        val items = chartView.dataManager.getExtraData(dataCode, "ExtraLine") ?: return

        for (item in items) {
            // d001: 가격 (필수)
            val d001 = item.value1.toDoubleOrNull() ?: Double.NaN
            if (d001.isNaN()) continue

            // s002: 색상
            val s002 = item.value2
            val color = DChartUtil.hexStringToColorInt(s002)

            // s003: 선굵기
            var lineWidth = DChartUtil.minimumLineWidth.toFloat()
            // A missing or non-numeric width keeps the minimum line width.
            val s003 = item.value4.toFloatOrNull() ?: Float.NaN
            if (!s003.isNaN()) {
                lineWidth = DChartUtil.getGraphLineWidth(s003)
            }

            // i004: 선종류
            val i004 = item.value5.toIntOrNull() ?: 0

            // The line starts after the density-scaled left axis width and is as wide as the outer
            // area, unlike drawBaseline, which starts at the outer area's left edge.
            val lineStartX = DChartUtil.applyDensity(chartView.leftYAxisWidth)
            val lineEndX = lineStartX + chartView.outerAreaRect.width()
            val lineY = getPointYByValue(d001)

            val pFirst = PointF(lineStartX, lineY)
            val pSecond = PointF(lineEndX, lineY)

            // y축위치를 벗어나지 않을 때만 선을 그림 (텍스트는 항상 그림)
            if (lineY < dBlock.rect.bottom) {
                // 선종류에 따라 선 그리기 (DChartUtil.getDashPattern이 null이면 실선)
                val dashPattern = DChartUtil.getDashPattern(i004)
                if (dashPattern != null) {
                    // 점선 또는 파선
                    DChartUtil.drawDashLine(_canvas, pFirst, pSecond, color, lineWidth, 0f, dashPattern)
                } else {
                    // 실선
                    DChartUtil.drawLine(_canvas, pFirst, pSecond, color, lineWidth)
                }
            }

            // 텍스트 정보 조회
            val s005 = item.text1      // 메시지 (일반 텍스트용, 문자열)
            // Placement and mode codes default to 0 when they are missing or non-numeric.
            val s006 = item.text3.toIntOrNull() ?: 0  // 정렬방식 (0:좌, 1:우, 2:중앙)
            val s007 = item.text4.toIntOrNull() ?: 0  // 수직위치 (0:하, 1:상, 2:중앙)
            val i008 = item.text2.toIntOrNull() ?: 0  // 가격 표시 방식 (0:메시지 뒤, 1:메시지만, 2:가격만)
            val s008 = item.text5      // 텍스트 색상
            val formattedPrice = DChartUtil.getFormattedPrice(d001,
                chartView.getNumStepType(config.dataCode),
                chartView.getDecimalPoint(config.dataCode),
                RoundingMode.HALF_UP)

            // i008 가격 표시 방식
            val formattedS005 = when (i008) {
                // Mode values other than 0–2 produce an empty label.
                0 -> "${s005} $formattedPrice"  // 메시지 뒤 (기본)
                1 -> s005                       // 메시지만
                2 -> formattedPrice         // 메시지 없음 (가격만)
                else -> ""
            }

            // 텍스트 크기 계산
            val textRect = DChartUtil.getTextSize(formattedS005, this.fontSize)

            // 수평위치 계산 (s006: 0:좌 1:우 2:중앙)
            val textAlignment: DChartUtil.ChartTextAlignment
            val textX: Float
            // Alignment codes other than 0–2 put the text at the line start, left aligned.
            when (s006) {
                0 -> {
                    // 좌측
                    textX = chartView.innerAreaRect.left
                    textAlignment = DChartUtil.ChartTextAlignment.LEFT
                }
                1 -> {
                    // 우측
                    textX = chartView.innerAreaRect.right
                    textAlignment = DChartUtil.ChartTextAlignment.RIGHT
                }
                2 -> {
                    // 중앙
                    textX = (chartView.innerAreaRect.left + chartView.innerAreaRect.right) / 2
                    textAlignment = DChartUtil.ChartTextAlignment.CENTER
                }
                else -> {
                    textX = lineStartX
                    textAlignment = DChartUtil.ChartTextAlignment.LEFT
                }
            }

            // 수직위치 계산 (s007: 0:하 1:상 2:중앙)
            val textY: Float = when (s007) {
                // Vertical code 0 raises the text by its full height and 2 by half of it; 1 and
                // any other value leave it at the line's y.
                0 -> {
                    // 하: 선 아래
                    lineY - textRect.height()
                }
                1 -> {
                    // 상: 선 위 (기본)
                    lineY
                }
                2 -> {
                    // 중앙: 선 중앙
                    lineY - (textRect.height() / 2)
                }
                else -> lineY
            }

            // 텍스트 그리기
            DChartUtil.drawTextAt(_canvas, textX, textY, formattedS005, fontSize, s008, textAlignment)
        }
    }

    /**
     * 고가격, 저가격 라인/표시
     */
    fun drawHighLowPriceLine(_canvas: Canvas) {
        // Marks the highest high and lowest low among the visible bars in one of four styles
        // chosen by highLowPriceType. Other values draw nothing, and so does a chart with no data.
        if (chartView.dataCount <= 0) return

        when (chartView.config.highLowPriceType) {
            0 -> drawHighLowPriceStraightLine(_canvas)      // 직선 (기존 라운드 수평선)
            1 -> drawHighLowPriceRoundedArrow(_canvas)      // 둥근 화살표
            2 -> drawHighLowPricePoint(_canvas)             // 포인트
            3 -> drawHighLowPriceStepLine(_canvas)          // 계단식
        }
    }

    /**
     * 고가격, 저가격 라인 (기존 라운드 수평선)
     */
    private fun drawHighLowPriceStraightLine(canvas: Canvas) {
        // Style 0. Each label shows the price, a percentage and a time. It is drawn with a
        // full-width line when showHighLowLine is on, or with an arrow when lines are off. With
        // only the line setting on, the line is drawn without a label.
        val arrowSize = DChartUtil.applyDensity(18f)
        val arrowThick = DChartUtil.applyDensity(3f)
        val textMargin = DChartUtil.applyDensity(20f)
        val circleThick = DChartUtil.applyDensity(2f)  // 화살표와 텍스트 사이 간격
        
        val key = dataCode
        val chartData = chartView.getChartData(key) ?: return

        // 최고가, 최저가, 위치 구하기
        var highPrice: Double = Double.NEGATIVE_INFINITY
        var lowPrice: Double = Double.POSITIVE_INFINITY
        var maxIndex = -1
        var minIndex = -1
        val drawStartIdx = chartView.drawDataIndex
        val drawEndIdx = chartView.drawDataCount
        // Scans the visible window; drawEndIdx is a count, not an end index. Strict comparisons
        // keep the first bar when values tie. Negative indices are skipped, and the scan stops at
        // the end of the data.
        for (idx in 0 until drawEndIdx) {
            val i = drawStartIdx + idx
            
            if (i >= 0) {
                if (i >= chartData.size) break
                if (chartData[i].highPrice > highPrice) {
                    highPrice = chartData[i].highPrice
                    maxIndex = i
                }
                if (chartData[i].lowPrice < lowPrice) {
                    lowPrice = chartData[i].lowPrice
                    minIndex = i
                }
            }
        }

        // The up and down colors are the first entries of their arrays, so both arrays need at
        // least one element.
        val upRound = config.drawUpColors[0]
        val dnRound = config.drawDnColors[0]

        // stepType, decimalPoint 값을 미리 구해서 저장
        val stepType = chartView.getNumStepType(config.dataCode)
        val decimalPoint = chartView.getDecimalPoint(config.dataCode)

        // 고가
        if (maxIndex >= 0) {
            // The reference close is the last visible bar, clamped into the data: drawDataIndex
            // 80, count 30 and dataCount 100 give 109, clamped to 99. DChartUtil.getPercent
            // computes the percentage from that close and the extreme.
            val lastCloseIdx = (maxOf(0, drawStartIdx + drawEndIdx - 1)).coerceAtMost(chartView.dataCount - 1)
            val closePrice = if (lastCloseIdx in 0 until chartData.size) chartData[lastCloseIdx].closePrice else highPrice
            val percent = DChartUtil.getPercent(closePrice, highPrice)
            val percentFormat = DChartUtil.getFormattedPercent(percent)
            val strHighPriceTag = DChartUtil.getFormattedPrice(
                highPrice,
                stepType,
                decimalPoint,
                RoundingMode.DOWN
            )
            val strDate = chartData[maxIndex].date.toString()
            val sTime = chartData[maxIndex].time.toString()
            // A time of Int.MIN_VALUE stands for no time, so an empty time string is passed
            // instead of the sentinel's digits.
            val strTime = getFormattedDatetime(strDate, if (chartData[maxIndex].time == Int.MIN_VALUE) "" else sTime)
            val strHighPrice = "${DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.HIGHEST_PRICE)} $strHighPriceTag(${percentFormat}%,$strTime)"
            val rectHighPrice = DChartUtil.getTextSize(strHighPrice, fontSize)

            // 고가격 표시
            if (chartView.config.showHighLowPrice) {
                // showHighLowLine도 true이면 기존 로직 (라인 위에 표시)
                if (chartView.config.showHighLowLine) {
                    val hpIdx = maxIndex
                    val hpX1 = chartView.getPointXByIndex(hpIdx).toFloat()
                    val hpY = getPointYByValue(highPrice)
                    when  {
                        // Room test: the label goes left of the bar, right aligned, when the bar's
                        // x minus the chart origin exceeds the text width plus the margin.
                        // Otherwise it goes right of the bar, left aligned. Example: x 300, origin
                        // 50, a 180 px text and a 20 px margin give 250 > 200, so the label goes
                        // left.
                        hpX1 - chartView.xpOrg > rectHighPrice.width() + textMargin -> {
                            // The text is offset a third of a bar from the bar's x. On a reversed
                            // axis its y is raised by the text height.
                            DChartUtil.drawTextAt(
                                canvas,
                                hpX1 - (chartView.getBarSpace(hpIdx).toDouble() / 3).toFloat(),
                                if (config.isReverse) hpY - rectHighPrice.height() else hpY,
                                strHighPrice,
                                fontSize,
                                upRound,
                                DChartUtil.ChartTextAlignment.RIGHT
                            )
                        }
                        else -> {
                            DChartUtil.drawTextAt(
                                canvas,
                                hpX1 + (chartView.getBarSpace(hpIdx).toDouble() / 3).toFloat(),
                                if (config.isReverse) hpY - rectHighPrice.height() else hpY,
                                strHighPrice,
                                fontSize,
                                upRound,
                                DChartUtil.ChartTextAlignment.LEFT
                            )
                        }
                    }
                    // 라인 표시 (showHighLowLine도 true일 때)
                    val lineY = getPointYByValue(highPrice)
                    val pStart = PointF(chartView.innerAreaRect.left, lineY)
                    val pEnd = PointF(chartView.innerAreaRect.right, lineY)
                    DChartUtil.drawLine(
                        canvas,
                        pStart,
                        pEnd,
                        DChartUtil.hexStringToColorInt(upRound),
                        DChartUtil.minimumLineWidth.toFloat()
                    )
                } else {
                    // 화살표 + 텍스트
                    val hpX1 = chartView.getPointXByIndex(maxIndex).toFloat()
                    val hpY = getPointYByValue(highPrice)
                    // Without lines the arrow and text share a row that starts half a font size
                    // above the price y.
                    val arrowHalfH = fontSize / 2
                    // showHighLowLine이 false일 때 라인 중앙에 표시
                    val arrowY: Float = hpY - arrowHalfH
                    when {
                        hpX1 - chartView.xpOrg > rectHighPrice.width() + textMargin -> {
                            // 봉 왼쪽에 텍스트를 그릴 공간이 있는 경우
                            val anchor = hpX1 - arrowSize - (chartView.getBarSpace(maxIndex).toDouble() / 2).toFloat()
                            // The arrow is one third of the text height and centered in it: top =
                            // arrowY + (h − h/3) / 2 = arrowY + h/3.
                            val arrowH = rectHighPrice.height() / 3
                            val top = arrowY + (rectHighPrice.height() - arrowH) / 2
                            val bottom = top + arrowH
                            DChartUtil.drawRightwardArrowIn(
                                canvas,
                                RectF(anchor, top, anchor + arrowSize, bottom),
                                arrowThick,
                                upRound
                            )
                            DChartUtil.drawTextAt(
                                canvas,
                                anchor - circleThick,
                                arrowY,
                                strHighPrice,
                                fontSize,
                                upRound,
                                DChartUtil.ChartTextAlignment.RIGHT
                            )
                        }
                        else -> {
                            // Right-side variant: the arrow box starts half a bar right of the bar
                            // and is drawn by drawLeftwardArrowIn, with the text after it.
                            val anchor = hpX1 + (chartView.getBarSpace(maxIndex).toDouble() / 2).toFloat()
                            val left = anchor + arrowSize
                            val arrowH = rectHighPrice.height() / 3
                            val top = arrowY + (rectHighPrice.height() - arrowH) / 2
                            val bottom = top + arrowH
                            DChartUtil.drawLeftwardArrowIn(
                                canvas,
                                RectF(anchor, top, left, bottom),
                                arrowThick,
                                upRound
                            )
                            DChartUtil.drawTextAt(
                                canvas,
                                left + circleThick,
                                arrowY,
                                strHighPrice,
                                fontSize,
                                upRound,
                                DChartUtil.ChartTextAlignment.LEFT
                            )
                        }
                    }
                }
            } else if (chartView.config.showHighLowLine) {
                // 라인만 표시 (가격 없이)
                val lineY = getPointYByValue(highPrice)
                val pStart = PointF(chartView.innerAreaRect.left, lineY)
                val pEnd = PointF(chartView.innerAreaRect.right, lineY)
                DChartUtil.drawLine(
                    canvas,
                    pStart,
                    pEnd,
                    DChartUtil.hexStringToColorInt(upRound),
                    DChartUtil.minimumLineWidth.toFloat()
                )
            }
        }

        // 저가
        if (minIndex >= 0) {
            // The low side mirrors the high side in the down color, using the same reference close
            // and percentage computation against the low.
            val lastCloseIdx = (maxOf(0, drawStartIdx + drawEndIdx - 1)).coerceAtMost(chartView.dataCount - 1)
            val closePrice = if (lastCloseIdx in 0 until chartData.size) chartData[lastCloseIdx].closePrice else lowPrice
            val percent = DChartUtil.getPercent(closePrice, lowPrice)
            val percentFormat = DChartUtil.getFormattedPercent(percent)
            val strLowPriceTag = DChartUtil.getFormattedPrice(
                lowPrice,
                stepType,
                decimalPoint,
                RoundingMode.DOWN
            )
            val strDate = chartData[minIndex].date.toString()
            val sTime = chartData[minIndex].time.toString()
            val strTime = getFormattedDatetime(strDate, if (chartData[minIndex].time == Int.MIN_VALUE) "" else sTime)
            val strLowPrice = "${DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.LOWEST_PRICE)} $strLowPriceTag(${percentFormat}%,$strTime)"
            val rectLowPrice = DChartUtil.getTextSize(strLowPrice, fontSize)

            // 저가격 표시
            if (chartView.config.showHighLowPrice) {
                // showHighLowLine도 true이면 기존 로직 (라인 위 또는 아래에 표시)
                if (chartView.config.showHighLowLine) {
                    val lpIdx = minIndex
                    val lpX1 = chartView.getPointXByIndex(lpIdx).toFloat()
                    val lpY = getPointYByValue(lowPrice)
                    when  {
                        lpX1 - chartView.xpOrg > rectLowPrice.width() + textMargin -> {
                            // For the low label the reversed-axis rule is inverted. On a normal
                            // axis the text is raised by its height, and on a reversed axis it is
                            // drawn at the price y.
                            DChartUtil.drawTextAt(
                                canvas,
                                lpX1 - (chartView.getBarSpace(lpIdx).toDouble() / 3).toFloat(),
                                if (!config.isReverse) lpY - rectLowPrice.height() else lpY,
                                strLowPrice,
                                fontSize,
                                dnRound,
                                DChartUtil.ChartTextAlignment.RIGHT
                            )
                        }
                        else -> {
                            DChartUtil.drawTextAt(
                                canvas,
                                lpX1 + (chartView.getBarSpace(lpIdx).toDouble() / 3).toFloat(),
                                if (!config.isReverse) lpY - rectLowPrice.height() else lpY,
                                strLowPrice,
                                fontSize,
                                dnRound,
                                DChartUtil.ChartTextAlignment.LEFT
                            )
                        }
                    }
                    // 라인 표시 (showHighLowLine도 true일 때)
                    val lineY = getPointYByValue(lowPrice)
                    val pStart = PointF(chartView.innerAreaRect.left, lineY)
                    val pEnd = PointF(chartView.innerAreaRect.right, lineY)
                    DChartUtil.drawLine(
                        canvas,
                        pStart,
                        pEnd,
                        DChartUtil.hexStringToColorInt(dnRound),
                        DChartUtil.minimumLineWidth.toFloat()
                    )
                } else {
                    // 화살표 + 텍스트
                    val lpX1 = chartView.getPointXByIndex(minIndex).toFloat()
                    val lpY = getPointYByValue(lowPrice)
                    // The low row sits below the price: arrowY is half a font size under it, and
                    // both text and arrow are drawn one text height above arrowY.
                    val arrowHalfH = fontSize / 2
                    // showHighLowLine이 false일 때 라인 중앙에 표시
                    val arrowY: Float = lpY + arrowHalfH
                    when {
                        lpX1 - chartView.xpOrg > rectLowPrice.width() + textMargin -> {
                            // 봉 왼쪽에 텍스트를 그릴 공간이 있는 경우
                            val anchor = lpX1 - arrowSize - (chartView.getBarSpace(minIndex).toDouble() / 2).toFloat()
                            val arrowH = rectLowPrice.height() / 3
                            val top = arrowY - rectLowPrice.height() + (rectLowPrice.height() - arrowH) / 2
                            val bottom = top + arrowH
                            DChartUtil.drawRightwardArrowIn(
                                canvas,
                                RectF(anchor, top, anchor + arrowSize, bottom),
                                arrowThick,
                                dnRound
                            )
                            DChartUtil.drawTextAt(
                                canvas,
                                anchor - circleThick,
                                arrowY - rectLowPrice.height(),
                                strLowPrice,
                                fontSize,
                                dnRound,
                                DChartUtil.ChartTextAlignment.RIGHT
                            )
                        }
                        else -> {
                            val anchor = lpX1 + (chartView.getBarSpace(minIndex).toDouble() / 2).toFloat()
                            val left = anchor + arrowSize
                            val arrowH = rectLowPrice.height() / 3
                            val top = arrowY - rectLowPrice.height() + (rectLowPrice.height() - arrowH) / 2
                            val bottom = top + arrowH
                            DChartUtil.drawLeftwardArrowIn(
                                canvas,
                                RectF(anchor, top, left, bottom),
                                arrowThick,
                                dnRound
                            )
                            DChartUtil.drawTextAt(
                                canvas,
                                left + circleThick,
                                arrowY - rectLowPrice.height(),
                                strLowPrice,
                                fontSize,
                                dnRound,
                                DChartUtil.ChartTextAlignment.LEFT
                            )
                        }
                    }
                }
            } else if (chartView.config.showHighLowLine) {
                // 라인만 표시 (가격 없이)
                val lineY = getPointYByValue(lowPrice)
                val pStart = PointF(chartView.innerAreaRect.left, lineY)
                val pEnd = PointF(chartView.innerAreaRect.right, lineY)
                DChartUtil.drawLine(
                    canvas,
                    pStart,
                    pEnd,
                    DChartUtil.hexStringToColorInt(dnRound),
                    DChartUtil.minimumLineWidth.toFloat()
                )
            }
        }
    }

    /**
     * 최고가/최저가 화살표 표시
     */
    private fun drawHighLowPriceRoundedArrow(_canvas: Canvas) {

        // 최고/최저가 표시 화살표 길이
        val aWidth = DChartUtil.applyDensity(10f)
        // Style 1: a rounded arrow plus the text "label prefix price suffix", with the same
        // left/right room test as style 0 and a 20 dp allowance.
        val aHeight = DChartUtil.applyDensity(5f)
        // 최고/최저가 표시 화살표 끝부분 반지름
        val aRadius = DChartUtil.applyDensity(4f)
        // 최고/최저가 표시 간격
        val priceDistance = DChartUtil.applyDensity(20f)
        // 최고/최저가 텍스트 표시 화살표와의 간격
        val textGap = DChartUtil.applyDensity(2f)

        val chartData: ArrayList<DChartDataManager.ChartData> = chartView.getChartData(dataCode) ?: return

        val drawPointCount = chartView.drawDataCount

        var highPriceIDX = -1
        var lowPriceIDX = -1
        var highPrice = Double.NEGATIVE_INFINITY
        var lowPrice = Double.POSITIVE_INFINITY


        // Same visible-window scan as the other styles; an empty window leaves both indices at -1
        // and nothing is drawn.
        if (drawPointCount > 0) {

            for (i in 0 until drawPointCount) {
                val dataIDX: Int = chartView.drawDataIndex + i

                if (dataIDX < 0) {
                    continue
                } else if (dataIDX >= chartData.size) {
                    break
                }

                if (chartData[dataIDX].highPrice > highPrice) {
                    highPrice = chartData[dataIDX].highPrice
                    highPriceIDX = dataIDX
                }

                if (chartData[dataIDX].lowPrice < lowPrice) {
                    lowPrice = chartData[dataIDX].lowPrice
                    lowPriceIDX = dataIDX
                }
            }
        }

        val numStrType = chartView.getNumStepType(config.dataCode)
        val decimalPoint: Int = chartView.getDecimalPoint(config.dataCode)

        // 최고가
        if (highPriceIDX >= 0) {
            val color = config.drawUpColors[0]
            val priceStr: String = DChartUtil.getFormattedPrice(
                highPrice, numStrType, decimalPoint, RoundingMode.DOWN
            )
            val totalStr: String = (DChartGlobalText.getCommonText(
                DChartGlobalText.Companion.CommonTextType.HIGHEST_PRICE
            )
                    + " " + DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.PRICE_PREFIX)
                    + priceStr + DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.PRICE_SUFFIX))
            val textRect = DChartUtil.getTextSize(totalStr, fontSize)

            val sx = chartView.getPointXByIndex(highPriceIDX).toFloat()
            // The text row is centered on the price: its y is half a font size above the point,
            // and the arrow box of height aHeight is centered within the text height.
            val sy = getPointYByValue(highPrice).minus(fontSize / 2)


            if (sx - chartView.xpOrg > textRect.width() + priceDistance) {
                val aRectLeft = sx - aWidth - (chartView.getBarSpace(highPriceIDX) / 2).toFloat()
                val aRectTop = sy + (textRect.height() - aHeight).div(2)
                val aRect = RectF(aRectLeft, aRectTop, aRectLeft + aWidth, aRectTop + aHeight)
                DChartUtil.drawRightwardRoundedArrowIn(
                    _canvas, aRect, aRadius, color
                )

                DChartUtil.drawTextAt(
                    _canvas,
                    aRectLeft.minus(textGap),
                    sy,
                    totalStr,
                    fontSize,
                    color,
                    DChartUtil.ChartTextAlignment.RIGHT
                )

            } else {
                val aRectLeft = sx + (chartView.getBarSpace(highPriceIDX) / 2).toFloat()
                val aRectTop = sy + (textRect.height() - aHeight).div(2)
                val aRect = RectF(aRectLeft, aRectTop, aRectLeft + aWidth, aRectTop + aHeight)
                DChartUtil.drawLeftwardRoundedArrowIn(
                    _canvas, aRect, aRadius, color
                )

                DChartUtil.drawTextAt(
                    _canvas,
                    aRectLeft + aWidth + textGap,
                    sy,
                    totalStr,
                    fontSize,
                    color,
                    DChartUtil.ChartTextAlignment.LEFT
                )

            }
        }

        // 최저가
        if (lowPriceIDX >= 0) {
            val color = config.drawDnColors[0]
            val priceStr: String = DChartUtil.getFormattedPrice(
                lowPrice, numStrType, decimalPoint, RoundingMode.DOWN
            )
            val totalStr: String = (DChartGlobalText.getCommonText(
                DChartGlobalText.Companion.CommonTextType.LOWEST_PRICE
            )
                    + " " + DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.PRICE_PREFIX)
                    + priceStr + DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.PRICE_SUFFIX))
            val textRect = DChartUtil.getTextSize(totalStr, fontSize)

            val sx = chartView.getPointXByIndex(lowPriceIDX).toFloat()
            // The low row sits half a font size below the price, and text and arrow use sy minus
            // the text height as their top.
            val sy = getPointYByValue(lowPrice).plus(fontSize / 2)

            if (sx - chartView.xpOrg > textRect.width() + priceDistance) {
                val aRectLeft = sx - aWidth - (chartView.getBarSpace(lowPriceIDX) / 2).toFloat()
                val aRectTop = sy - textRect.height() + (textRect.height() - aHeight).div(2)
                val aRect = RectF(aRectLeft, aRectTop, aRectLeft + aWidth, aRectTop + aHeight)

                DChartUtil.drawRightwardRoundedArrowIn(
                    _canvas, aRect, aRadius, color
                )

                DChartUtil.drawTextAt(
                    _canvas,
                    aRectLeft.minus(textGap),
                    sy - textRect.height(),
                    totalStr,
                    fontSize,
                    color,
                    DChartUtil.ChartTextAlignment.RIGHT
                )
            } else {
                val aRectLeft = sx + (chartView.getBarSpace(lowPriceIDX) / 2).toFloat()
                val aRectTop = sy - textRect.height() + (textRect.height() - aHeight).div(2)
                val aRect = RectF(aRectLeft, aRectTop, aRectLeft + aWidth, aRectTop + aHeight)

                DChartUtil.drawLeftwardRoundedArrowIn(
                    _canvas, aRect, aRadius, color
                )

                DChartUtil.drawTextAt(
                    _canvas,
                    aRectLeft + aWidth + textGap,
                    sy - textRect.height(),
                    totalStr,
                    fontSize,
                    color,
                    DChartUtil.ChartTextAlignment.LEFT
                )

            }

        }

    }

    /**
     * 최고가/최저가를 직선 2개로 표시
     */
    private fun drawHighLowPriceStepLine(_canvas: Canvas) {

        // 점 크기
        val pointSize = DChartUtil.applyDensity(3f)
        // 라인 높이
        val linePadding = DChartUtil.applyDensity(3f)
        // 직선 높이
        val straightLineHeight = DChartUtil.applyDensity(10f)
        // 모서리 길이
        val cornerSideLength = DChartUtil.applyDensity(5f)
        // 모서리가 있는 직선 - 점 간격
        val distance = DChartUtil.applyDensity(20f)
        // 점 - 텍스트 간격
        val textMargin = DChartUtil.applyDensity(5f)

        // Style 3 draws an L-shaped leader from each extreme: a 10 dp vertical stroke starting 3
        // dp from the price, a 5 dp horizontal stroke toward the text side, a filled dot at its
        // end, and the text 5 dp beyond. The high leader rises and the low leader descends.
        var highPrice = Double.NEGATIVE_INFINITY
        var lowPrice = Double.POSITIVE_INFINITY
        var highIDX = -1
        var lowIDX = -1

        val chartData: ArrayList<DChartDataManager.ChartData> = chartView.getChartData(dataCode) ?: return

        val drawPointCount = chartView.drawDataCount
        if (drawPointCount > 0) {
            for (i in 0 until drawPointCount) {
                val dataIDX: Int = chartView.drawDataIndex + i

                if (dataIDX < 0) {
                    continue
                } else if (dataIDX >= chartData.size) {
                    break
                }

                if (chartData[dataIDX].highPrice > highPrice) {
                    highPrice = chartData[dataIDX].highPrice
                    highIDX = dataIDX
                }

                if (chartData[dataIDX].lowPrice < lowPrice) {
                    lowPrice = chartData[dataIDX].lowPrice
                    lowIDX = dataIDX
                }
            }
        }

        val numStrType = chartView.getNumStepType(config.dataCode)
        val decimalPoint: Int = chartView.getDecimalPoint(config.dataCode)

        // 최고가
        if (highIDX >= 0) {
            val color = config.drawUpColors[0]
            val priceStr: String = DChartUtil.getFormattedPrice(
                highPrice, numStrType, decimalPoint, RoundingMode.DOWN
            )
            val totalStr: String = (DChartGlobalText.getCommonText(
                DChartGlobalText.Companion.CommonTextType.HIGHEST_PRICE
            )
                    + " " + DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.PRICE_PREFIX)
                    + priceStr + DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.PRICE_SUFFIX))
            val textRect = DChartUtil.getTextSize(totalStr, fontSize)

            val sx = chartView.getPointXByIndex(highIDX).toFloat()
            val sy = getPointYByValue(highPrice).minus(linePadding)

            val startPt = PointF(sx, sy)
            val centerPt = PointF(startPt.x, startPt.y - straightLineHeight)
            // Same room test as the other styles with a 20 dp allowance; the text is centered
            // vertically on the dot by subtracting half its height.
            if (sx - chartView.xpOrg > textRect.width() + distance) {
                val endPt = PointF(centerPt.x - cornerSideLength, centerPt.y)
                val lineColor = DChartUtil.hexStringToColorInt(color)
                DChartUtil.drawLine(
                    _canvas, startPt, centerPt, lineColor, DChartUtil.minimumLineWidth.toFloat()
                )
                DChartUtil.drawLine(
                    _canvas, centerPt, endPt, lineColor, DChartUtil.minimumLineWidth.toFloat()
                )
                DChartUtil.drawFillCircle(
                    _canvas, endPt.x, endPt.y, pointSize, DChartUtil.hexStringToColorInt(color)
                )

                DChartUtil.drawTextAt(
                    _canvas,
                    endPt.x - textMargin,
                    endPt.y - textRect.height().div(2),
                    totalStr,
                    fontSize,
                    color,
                    DChartUtil.ChartTextAlignment.RIGHT
                )
            } else {
                val endPt = PointF(centerPt.x + cornerSideLength, centerPt.y)
                val lineColor = DChartUtil.hexStringToColorInt(color)
                DChartUtil.drawLine(
                    _canvas, startPt, centerPt, lineColor, DChartUtil.minimumLineWidth.toFloat()
                )
                DChartUtil.drawLine(
                    _canvas, centerPt, endPt, lineColor, DChartUtil.minimumLineWidth.toFloat()
                )
                DChartUtil.drawFillCircle(
                    _canvas, endPt.x, endPt.y, pointSize, DChartUtil.hexStringToColorInt(color)
                )

                DChartUtil.drawTextAt(
                    _canvas,
                    endPt.x + textMargin,
                    endPt.y - textRect.height().div(2),
                    totalStr,
                    fontSize,
                    color,
                    DChartUtil.ChartTextAlignment.LEFT
                )
            }
        }

        // 최저가
        if (lowIDX >= 0) {
            val color = config.drawDnColors[0]
            val priceStr: String = DChartUtil.getFormattedPrice(
                lowPrice, numStrType, decimalPoint, RoundingMode.DOWN
            )
            val totalStr: String = (DChartGlobalText.getCommonText(
                DChartGlobalText.Companion.CommonTextType.LOWEST_PRICE
            )
                    + " " + DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.PRICE_PREFIX)
                    + priceStr + DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.PRICE_SUFFIX))
            val textRect = DChartUtil.getTextSize(totalStr, fontSize)

            val sx = chartView.getPointXByIndex(lowIDX).toFloat()
            val sy = getPointYByValue(lowPrice).plus(linePadding)

            val startPt = PointF(sx, sy)
            val centerPt = PointF(startPt.x, startPt.y + straightLineHeight)

            if (sx - chartView.xpOrg > textRect.width() + distance) {
                val endPt = PointF(centerPt.x - cornerSideLength, centerPt.y)
                val lineColor = DChartUtil.hexStringToColorInt(color)
                DChartUtil.drawLine(
                    _canvas, startPt, centerPt, lineColor, DChartUtil.minimumLineWidth.toFloat()
                )
                DChartUtil.drawLine(
                    _canvas, centerPt, endPt, lineColor, DChartUtil.minimumLineWidth.toFloat()
                )
                DChartUtil.drawFillCircle(
                    _canvas, endPt.x, endPt.y, pointSize, DChartUtil.hexStringToColorInt(color)
                )
                DChartUtil.drawTextAt(
                    _canvas,
                    endPt.x - textMargin,
                    endPt.y - textRect.height().div(2),
                    totalStr,
                    fontSize,
                    color,
                    DChartUtil.ChartTextAlignment.RIGHT
                )
            } else {
                val endPt = PointF(centerPt.x + cornerSideLength, centerPt.y)
                val lineColor = DChartUtil.hexStringToColorInt(color)
                DChartUtil.drawLine(
                    _canvas, startPt, centerPt, lineColor, DChartUtil.minimumLineWidth.toFloat()
                )
                DChartUtil.drawLine(
                    _canvas, centerPt, endPt, lineColor, DChartUtil.minimumLineWidth.toFloat()
                )
                DChartUtil.drawFillCircle(
                    _canvas, endPt.x, endPt.y, pointSize, DChartUtil.hexStringToColorInt(color)
                )

                DChartUtil.drawTextAt(
                    _canvas,
                    endPt.x + textMargin,
                    endPt.y - textRect.height().div(2),
                    totalStr,
                    fontSize,
                    color,
                    DChartUtil.ChartTextAlignment.LEFT
                )
            }

        }
    }

    /**
     * 최고가/최저가 포인트 + 텍스트로 표시
     */
    private fun drawHighLowPricePoint(_canvas: Canvas) {

        // 점 크기
        val pointSize = DChartUtil.applyDensity(3f)
        // 점 - 텍스트 간격
        val margin = DChartUtil.applyDensity(3f)

        // Style 2 puts a filled dot on each extreme, with the label centered above the high and
        // below the low. A label that would cross the inner area's left or right edge is pinned to
        // that edge with matching alignment. Example: dot x 30, text 80 wide and left edge 20 give
        // 30 − 40 < 20, so the label is left aligned at 20.
        val chartData: ArrayList<DChartDataManager.ChartData> = chartView.getChartData(dataCode) ?: return

        val drawPointCount = chartView.drawDataCount
        var highPrice = Double.NEGATIVE_INFINITY
        var lowPrice = Double.POSITIVE_INFINITY
        var highIDX = -1
        var lowIDX = -1

        if (drawPointCount > 0) {
            for (i in 0 until drawPointCount) {
                val dataIDX: Int = chartView.drawDataIndex + i

                if (dataIDX < 0) {
                    continue
                } else if (dataIDX >= chartData.size) {
                    break
                }

                if (chartData[dataIDX].highPrice > highPrice) {
                    highPrice = chartData[dataIDX].highPrice
                    highIDX = dataIDX
                }

                if (chartData[dataIDX].lowPrice < lowPrice) {
                    lowPrice = chartData[dataIDX].lowPrice
                    lowIDX = dataIDX
                }

            }
        }

        val numStrType = chartView.getNumStepType(config.dataCode)
        val decimalPoint: Int = chartView.getDecimalPoint(config.dataCode)


        // 최고가
        if (highIDX >= 0) {
            val color = config.drawUpColors[0]
            val priceStr: String = DChartUtil.getFormattedPrice(
                highPrice, numStrType, decimalPoint, RoundingMode.DOWN
            )
            val totalStr: String = (DChartGlobalText.getCommonText(
                DChartGlobalText.Companion.CommonTextType.HIGHEST_PRICE
            )
                    + " " + DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.PRICE_PREFIX)
                    + priceStr + DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.PRICE_SUFFIX))
            val textRect = DChartUtil.getTextSize(totalStr, fontSize)

            val sx = chartView.getPointXByIndex(highIDX).toFloat()
            val sy = getPointYByValue(highPrice)

            DChartUtil.drawFillCircle(
                _canvas, sx, sy, pointSize, DChartUtil.hexStringToColorInt(color)
            )

            val tx = sx
            // The high label is raised by the margin plus its own height, while the low label
            // below only adds the margin.
            val ty = sy - margin - textRect.height()

            if (tx - textRect.width().div(2.0) < chartView.innerAreaRect.left) {
                DChartUtil.drawTextAt(
                    _canvas,
                    chartView.innerAreaRect.left,
                    ty,
                    totalStr,
                    fontSize,
                    color,
                    DChartUtil.ChartTextAlignment.LEFT
                )
            } else if (tx + textRect.width().div(2.0) > chartView.innerAreaRect.right) {
                DChartUtil.drawTextAt(
                    _canvas,
                    chartView.innerAreaRect.right,
                    ty,
                    totalStr,
                    fontSize,
                    color,
                    DChartUtil.ChartTextAlignment.RIGHT
                )
            } else {
                DChartUtil.drawTextAt(
                    _canvas, tx, ty, totalStr, fontSize, color, DChartUtil.ChartTextAlignment.CENTER
                )
            }

        }

        // 최저가
        if (lowIDX >= 0) {
            val color = config.drawDnColors[0]
            val priceStr: String = DChartUtil.getFormattedPrice(
                lowPrice, numStrType, decimalPoint, RoundingMode.DOWN
            )
            val totalStr: String = (DChartGlobalText.getCommonText(
                DChartGlobalText.Companion.CommonTextType.LOWEST_PRICE
            )
                    + " " + DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.PRICE_PREFIX)
                    + priceStr + DChartGlobalText.getCommonText(DChartGlobalText.Companion.CommonTextType.PRICE_SUFFIX))
            val textRect = DChartUtil.getTextSize(totalStr, fontSize)

            val sx = chartView.getPointXByIndex(lowIDX).toFloat()
            val sy = getPointYByValue(lowPrice)

            DChartUtil.drawFillCircle(
                _canvas, sx, sy, pointSize, DChartUtil.hexStringToColorInt(color)
            )
            val tx = sx
            val ty = sy + margin

            if (tx - textRect.width().div(2.0) < chartView.innerAreaRect.left) {
                DChartUtil.drawTextAt(
                    _canvas,
                    chartView.innerAreaRect.left,
                    ty,
                    totalStr,
                    fontSize,
                    color,
                    DChartUtil.ChartTextAlignment.LEFT
                )
            } else if (tx + textRect.width().div(2.0) > chartView.innerAreaRect.right) {
                DChartUtil.drawTextAt(
                    _canvas,
                    chartView.innerAreaRect.right,
                    ty,
                    totalStr,
                    fontSize,
                    color,
                    DChartUtil.ChartTextAlignment.RIGHT
                )
            } else {
                DChartUtil.drawTextAt(
                    _canvas, tx, ty, totalStr, fontSize, color, DChartUtil.ChartTextAlignment.CENTER
                )
            }
        }


    }


    /**
     * Labels each bar that carries a corrected price ratio with "name(ratio%)" and an arrow above
     * the high. x is tracked by adding bar widths from the origin, so every skipped bar still
     * advances it.
     */
    fun drawExDividendRights(_canvas: Canvas) {

        val chartData: ArrayList<DChartDataManager.ChartData> = chartView.getChartData(dataCode) ?: return

        val color = chartView.config.etcFontColor

        val arrowRect = DChartUtil.getTextSize("↓", fontSize)

        var startX = chartView.xpOrg

        val drawPointCount = chartView.drawDataCount

        var dataIDX: Int

        for (i in 0 until drawPointCount) {
            dataIDX = chartView.drawDataIndex + i

            if (dataIDX < 0) {
                // Indices before the data advance by the chart's default bar space, and real bars
                // by their own getBarSpace width.
                startX += chartView.barSpace.toDouble()
                continue
            } else if (dataIDX >= chartData.size) {
                break
            }

            val barSpace2 = chartView.getBarSpace(dataIDX)


            val data = chartData[dataIDX]

            // 권리락 정보가 없거나 고가가 유효하지 않으면 표시하지 않음
            if (data.correctedPriceRatio.isEmpty() || data.highPrice.isNaN() || data.highPrice.isInfinite()) {
                startX += barSpace2
                continue
            }

            // The arrow sits one arrow-glyph height above the high's y and the text one more glyph
            // height above the arrow, both centered in the bar.
            val max_y = getPointYByValue(data.highPrice) - arrowRect.height()

            val convString =
                data.correctedPriceName + "(" + data.correctedPriceRatio + "%)"

            DChartUtil.drawTextAt(
                _canvas, (startX + barSpace2 / 2).toFloat(),
                max_y - arrowRect.height(), convString,
                fontSize, color, DChartUtil.ChartTextAlignment.CENTER
            )

            DChartUtil.drawTextAt(
                _canvas, (startX + barSpace2 / 2).toFloat(),
                max_y, "↓",
                fontSize, color, DChartUtil.ChartTextAlignment.CENTER
            )

            startX += barSpace2
        }
    }

    // ==================================================================================
    // 추가 설정 작업 관련.
    // ==================================================================================

    /** 상/하한 막대를 그린다. */
    fun drawUpperLowerLimitBar(_canvas: Canvas) {
        // Paints a vertical strip at the right edge of the outer area: from the upper limit to the
        // reference price in the up color, and from the reference price to the lower limit in the
        // down color. Nothing is drawn when the data code has no price entry.
        val codePriceData = chartView.codePriceMap[config.dataCode] ?: return

        val upperLimitPrice: Double = codePriceData.upperLimitPrice
        val lowerLimitPrice: Double = codePriceData.lowerLimitPrice
        val prevClosePrice: Double = codePriceData.prevClosePrice
        // The reference is the base price when useBasePriceUpperLowerLimitBar is set and the
        // previous close otherwise.
        val stdPrice: Double = if (chartView.config.useBasePriceUpperLowerLimitBar) {
            // 기준가 사용
            codePriceData.basePrice
        } else {
            // 전일종가 사용
            prevClosePrice
        }

        val upperLimitY = getPointYByValue(upperLimitPrice)
        val stdY = getPointYByValue(stdPrice)
        val lowerLimitY = getPointYByValue(lowerLimitPrice)

        val highColor = DChartUtil.hexStringToColorInt(config.drawUpColors[0])
        val lowColor = DChartUtil.hexStringToColorInt(config.drawDnColors[0])
        val drawWidth = chartView.upperLowerLimitBarWidth

        val leftX = chartView.outerAreaRect.right - drawWidth
        val rightX = leftX + drawWidth

        // Heights use abs so each rectangle has a positive height whichever y is larger. The tops
        // are fixed at the upper-limit y and the reference y respectively.
        val upperHeight = abs(stdY - upperLimitY)
        DChartUtil.drawFillRect(_canvas, RectF(leftX, upperLimitY, rightX, upperLimitY + upperHeight), highColor)

        val lowerHeight = abs(lowerLimitY - stdY)
        DChartUtil.drawFillRect(_canvas, RectF(leftX, stdY, rightX, stdY + lowerHeight), lowColor)
    }

    /** 선형 그래프에서 마지막 포인트를 크게 원으로 표시한다. */
    fun drawLatestPoint(_canvas: Canvas, _valueArray: ArrayList<Double>, _radius: Float, _fnGetPointColor: ((Double) -> Int)) {
        // 마지막 NaN은 그리지 않는다.
        var lastValueIdx = -1
        // Searches backwards for the last finite value; an empty or all-NaN list draws nothing.
        var lastValue = Double.NaN
        for (i in (0 until _valueArray.size).reversed()) {
            val value = _valueArray[i]
            if (!value.isNaN() && !value.isInfinite()) {
                lastValueIdx = i
                lastValue = value
                break
            }
        }

        // NaN이면 그리지 않도록 함.
        if (!lastValue.isNaN() && lastValueIdx >= 0) {
            // Center of that value's bar slot, assuming a uniform barSpace from the window start:
            // xpOrg 40, barSpace 10, index 105 and drawDataIndex 100 give 40 + 5 + 50 = 95.
            val pointX = chartView.xpOrg + (0 + chartView.barSpace / 2) + ((lastValueIdx - chartView.drawDataIndex) * chartView.barSpace)
            val pointY = getPointYByValue(lastValue)
            // The point color comes from the caller's function applied to the value.
            val pointColor = _fnGetPointColor(lastValue)

            // 원을 그린다.
            DChartUtil.drawFillCircle(_canvas, pointX, pointY, _radius, pointColor)

            // 확산형 애니메이션.
            if (animationType == AnimationType.POINT_BLINK) {
                // Calculate alpha based on animation progress
                val alphaProgress = if (animatedPercent < 0.5f) {
                    (config.animationPointMaxAlpha * 2.0) * animatedPercent
                } else {
                    (config.animationPointMaxAlpha * 2.0) - (config.animationPointMaxAlpha * 2.0) * animatedPercent
                }

                // Alpha follows a triangle over the animation: it rises linearly to
                // animationPointMaxAlpha at the halfway point and falls back to 0 at the end.
                // Example: max 0.8 at progress 0.25 gives 0.4, which is argb alpha 102. The max
                // alpha is therefore expected to lie in 0..1.
                val drawPointColor = Color.argb((alphaProgress * 255).toInt(), Color.red(pointColor), Color.green(pointColor), Color.blue(pointColor))

                // Calculate animation radius based on progress
                val animationRadius: Float = _radius + (animationPointSize - _radius) * animatedPercent
                // The ring grows linearly from _radius to animationPointSize and is drawn in a
                // square of that side centered on the point. Fill and border are each optional.
                val drawRect: RectF = RectF(
                    (pointX - animationRadius / 2).toFloat(),
                    (pointY - animationRadius / 2).toFloat(),
                    (pointX - animationRadius / 2 + animationRadius).toFloat(),
                    (pointY - animationRadius / 2 + animationRadius).toFloat()
                )

                if (config.animationPointFillEnabled) {
                    DChartUtil.drawFillCircle(_canvas, drawRect, drawPointColor)
                }
                if (animationPointBorderWidth > 0) {
                    DChartUtil.drawCircle(_canvas, drawRect, drawPointColor, animationPointBorderWidth)
                }
            }
        }
    }

    private fun getFormattedDatetime(_date: String, _time: String): String {
        // Tick, second, minute and hour periods format the HHmmss time. Day through year periods
        // format the yyyyMMdd date. Any other period gives an empty string.
        return when (chartView.periodType) {
            // 틱과 초는 포맷 변경.
            DMTSChartView.PeriodType.PERIOD_TICK -> {
                DChartUtil.getFormattedTime(_time, "HHmmss", DChartGlobalText.getGraphDateOutputFormat(DChartGlobalText.Companion.DateOutputFormatType.PERIOD_TICK_TIME))
            }
            DMTSChartView.PeriodType.PERIOD_SECOND -> {
                DChartUtil.getFormattedTime(_time, "HHmmss", DChartGlobalText.getGraphDateOutputFormat(DChartGlobalText.Companion.DateOutputFormatType.PERIOD_SECOND_TIME))
            }
            DMTSChartView.PeriodType.PERIOD_MINUTE -> {
                DChartUtil.getFormattedTime(_time, "HHmmss", DChartGlobalText.getGraphDateOutputFormat(DChartGlobalText.Companion.DateOutputFormatType.PERIOD_MINUTE_TIME))
            }
            DMTSChartView.PeriodType.PERIOD_HOUR -> {
                DChartUtil.getFormattedTime(_time, "HHmmss", DChartGlobalText.getGraphDateOutputFormat(DChartGlobalText.Companion.DateOutputFormatType.PERIOD_HOUR_TIME))
            }
            // 나머지 기간은 YMD 박스.
            DMTSChartView.PeriodType.PERIOD_DAY -> {
                DChartUtil.getFormattedDate(_date, "yyyyMMdd", DChartGlobalText.getGraphDateOutputFormat(DChartGlobalText.Companion.DateOutputFormatType.PERIOD_DAY))
            }
            DMTSChartView.PeriodType.PERIOD_WEEK -> {
                DChartUtil.getFormattedDate(_date, "yyyyMMdd", DChartGlobalText.getGraphDateOutputFormat(DChartGlobalText.Companion.DateOutputFormatType.PERIOD_WEEK))
            }
            DMTSChartView.PeriodType.PERIOD_MONTH -> {
                DChartUtil.getFormattedDate(_date, "yyyyMMdd", DChartGlobalText.getGraphDateOutputFormat(DChartGlobalText.Companion.DateOutputFormatType.PERIOD_MONTH))
            }
            DMTSChartView.PeriodType.PERIOD_QUARTER -> {
                DChartUtil.getFormattedDate(_date, "yyyyMMdd", DChartGlobalText.getGraphDateOutputFormat(DChartGlobalText.Companion.DateOutputFormatType.PERIOD_QUARTER))
            }
            DMTSChartView.PeriodType.PERIOD_YEAR -> {
                DChartUtil.getFormattedDate(_date, "yyyyMMdd", DChartGlobalText.getGraphDateOutputFormat(DChartGlobalText.Companion.DateOutputFormatType.PERIOD_YEAR))
            }
            else -> { "" }
        }
    }

    // ==================================================================================
    // 기타 작업 관련.
    // ==================================================================================

    /** 순번에 따른 데이타 이름 prefix */
    private fun getDataNamePrefix() : String {
        // The prefix title_duplicatedIndex keeps two instances of the same indicator apart. Title
        // "MACD" with index 1 gives "MACD_1", so its series get names like "MACD_1_Signal".
        return this.title + "_" + config.duplicatedIndex
    }

    /** 그래프가 가지고 있는 순번에 따라 데이타 이름 생성 */
    fun getDataNameByIndex(_index: Int) : String {
        // Name of the i-th expression's series: the prefix plus its draw title, or the prefix plus
        // "data" and the index when there is no title. makeData stores under this name and
        // getIndicatorData(index) reads from it.
        return if (drawTitles.size > _index) {
            getDataNamePrefix() + "_" + drawTitles[_index]
        }
        else {
            getDataNamePrefix() + "_" + "data" + _index
        }
    }

    /** 주어진 이름에 prefix를 붙여 데이타 이름 생성 */
    fun getDataName(_dataName: String) : String {
        // Called with a draw's own dataName, which is its draw title, so it yields the same name
        // getDataNameByIndex gives that draw.
        return getDataNamePrefix() + "_" + _dataName
    }

    /** 최대 최소 구한다. */
    fun getHighestLowest(_dataArray: ArrayList<Double>, _startIndex: Int, _endIndex: Int) : Array<Double> {
        var highest = Double.NEGATIVE_INFINITY
        var lowest = Double.POSITIVE_INFINITY
        // The start is clamped into the array and the loop stops at the array end, so out-of-range
        // bounds are tolerated; an empty array returns [−∞, +∞]. kotlin.math.max and min return
        // NaN when either argument is NaN, so a single NaN in range makes that result NaN.
        for (i in Math.min(Math.max(0, _startIndex), _dataArray.size-1) until _endIndex) {
            // 이제 _startIndex부터 스캔을 하입니다...
            if (i < 0 || i >= _dataArray.size) {
                // array 색인 초과시 컬링.
                break
            }
            highest = max(_dataArray[i], highest)
            lowest = min(_dataArray[i], lowest)
        }

        return arrayOf(highest, lowest)
    }

    /** 차트에 표시되는 최대 최소 구한다. */
    fun getChartHighestLowest(_chartDataArray: ArrayList<DChartDataManager.ChartData>, _startIndex: Int, _endIndex: Int) : Array<Double> {
        var highest = Double.NEGATIVE_INFINITY
        var lowest = Double.POSITIVE_INFINITY
        // Same clamping and NaN behavior as getHighestLowest, reading highPrice for the maximum
        // and lowPrice for the minimum.
        for (i in Math.min(Math.max(0, _startIndex), _chartDataArray.size-1) until _endIndex) {
            // 이제 _startIndex부터 스캔을 하입니다...
            if (i < 0 || i >= _chartDataArray.size) {
                // array 색인 초과시 컬링.
                break
            }
            highest = max(_chartDataArray[i].highPrice, highest)
            lowest = min(_chartDataArray[i].lowPrice, lowest)
        }

        return arrayOf(highest, lowest)
    }

    fun getChartData(_index: Int) : DChartDataManager.ChartData {
        // A missing or empty list returns a fresh default ChartData, and the index is clamped: 150
        // with 100 bars reads bar 99, and −5 reads bar 0.
        val chartDataList = chartView.getChartData(dataCode) ?: return DChartDataManager.ChartData()
        if (chartDataList.isEmpty()) return DChartDataManager.ChartData()
        return chartDataList[max(min(_index, chartDataList.size-1), 0)]
    }

    /** 현재 분석순번에 대응하는 데이타 가져오기 */
    fun getDataArrayList(_offset: Int, _chart: Boolean) : ArrayList<Double> {
        return chartView.getDataArrayList(config.dataCode, _offset, _chart)
    }

    /** 변수명의 첨자에 따른 값 반환 */
    fun getVariableValue(_offset: Int) : Double {
        // Returns 0.0 when the offset lies past the names or past the values, or when the value is
        // not numeric.
        if (variableNames.size <= _offset || config.variableValues.size <= _offset) return 0.0
        return config.variableValues[_offset].toDoubleOrNull() ?: 0.0
    }
    /** 변수명따른 값 반환 */
    fun getVariableValue(_name: String) : Double? {
        // The first matching name wins. null means no name matched together with a value, while a
        // non-numeric value gives 0.0.
        for(i in 0 until variableNames.size) {
            if (variableNames[i] == _name && config.variableValues.size > i) return getVariableValue(i)
        }
        return null
    }

    /** 로그 차트에서 Y 좌표에 해당하는 값 반환 */
    private fun getValueByPointYWithLog(_targetY: Float) : Double {
        // Inverse of the log branch of getPointYByValue. The unit is recomputed in log space, and
        // with a zero unit the log of the maximum is returned, still in log form, or 0 when it is
        // not finite.
        val block = this.block ?: return Double.NaN

        var maxValue = this.maxValue
        var minValue = this.minValue
        // 블록의 최대/최소값 사용
        if (config.vertUnitCalcType == 3) {
            maxValue = block.maxValue
            minValue = block.minValue
        }

        /** 실제 그리는 위/아래 간논 하나의 단위값 */
        val vUnit: Double = DChartUtil.getVertUnit(DChartUtil.getLog(maxValue), DChartUtil.getLog(minValue), block)

        // 그리지 않도록 함.
        var yVal: Double
        if (vUnit == 0.0) {
            yVal = DChartUtil.getLog(maxValue)
            if (yVal.isNaN() || yVal.isInfinite()) yVal = 0.0
        }
        // 그린다.
        else {
            // 로그한것이니 10으로 받음.
            yVal = DChartUtil.getLog(maxValue) - ((if (config.isReverse) block.rect.bottom - block.paddingBottom - _targetY else block.rect.top + block.paddingTop + _targetY) - block.rect.top - block.paddingTop) / vUnit
            // The log-space value is turned back with powers of ten, keeping the sign symmetric: 2
            // gives 100, −1 gives −10 and 0 gives 0.
            if (yVal > 0.0) {
                yVal = 10.0.pow(yVal)
            }
            else if (yVal < 0.0) {
                yVal = -(10.0.pow(-yVal))
            }
            else {
                yVal = 0.0
            }
        }
        return yVal
    }

    /** Y 좌표에 해당하는 값 반환 */
    fun getValueByPointY(_targetY: Float) : Double {
        // Inverse of getPointYByValue on linear axes: value = max − distance / vertUnit. On a
        // normal axis _targetY is treated as the distance from the padded top, so max 200,
        // vertUnit 2 and _targetY 50 give 175. Type 3 reads the block's shared range and unit
        // instead.
        val block = this.block ?: return Double.NaN

        if (config.isLog) {
            return getValueByPointYWithLog(_targetY)
        }

        var maxValue = this.maxValue
        var minValue = this.minValue
        var vertUnit = this.vertUnit
        // 블록의 최대/최소값 사용
        if (config.vertUnitCalcType == 3) {
            maxValue = block.maxValue
            minValue = block.minValue
            vertUnit = block.vertUnit
        }

        // 그리지 않도록 함.
        if (vertUnit == 0.0) {
            // A zero unit means there is no scale; the maximum is returned, or 0 when it is not
            // finite.
            var yVal: Double = maxValue
            if (yVal.isNaN() || yVal.isInfinite()) yVal = 0.0
            return yVal
        }

        // 최소값 제여로 설정.
        if (!config.isReverse && (block.rect.bottom - block.paddingBottom).toInt() == (block.rect.top + block.paddingTop + _targetY).toInt()) {
            // Snaps to the exact minimum when the point lands on the padded bottom after
            // truncation to whole pixels, so the axis base reads as the minimum itself.
            return minValue
        }

        // 그린다.
        return maxValue - ((if (config.isReverse) block.rect.bottom - block.paddingBottom - _targetY else block.rect.top + block.paddingTop + _targetY) - block.rect.top - block.paddingTop) / vertUnit
    }

    /** 값에 해당하는 Y 좌표 반환 */
    fun getPointYByValue(_value: Double) : Float {
        // Maps a value to pixel y. The distance below the padded top is (max − value) × vertUnit,
        // measured up from the padded bottom on a reversed axis. Example: top 0, padding 10, max
        // 200, vertUnit 2 and value 175 give 10 + 50 = 60. Without a block the result is NaN.
        val block = this.block ?: return Float.NaN

        var value = _value
        var maxValue = this.maxValue
        var minValue = this.minValue
        var vertUnit = this.vertUnit
        // 블록의 최대/최소값 사용
        if (config.vertUnitCalcType == 3) {
            maxValue = block.maxValue
            minValue = block.minValue
            vertUnit = block.vertUnit
        }

        // 로그차트.
        if (config.isLog) {
            // Log axes convert the value and the range with DChartUtil.getLog and compute a fresh
            // unit, ignoring the stored vertUnit.
            value = DChartUtil.getLog(value)
            maxValue = DChartUtil.getLog(maxValue)
            minValue = DChartUtil.getLog(minValue)
            vertUnit = DChartUtil.getVertUnit(maxValue, minValue, block)
        }

        val gap = (maxValue - value) * vertUnit

        // 위/아래 계산
        val pointY = if (config.isReverse) {
            block.rect.bottom - block.paddingBottom - gap
        }
        else {
            block.rect.top + block.paddingTop + gap
        }

        // 그리지 않음.
        val posY = if (vertUnit == 0.0) {
            // A zero unit places every value at the block's vertical middle.
            block.rect.top + (block.rect.height() / 2.0)
        }
        else {
            pointY
        }

        return posY.toFloat()
    }

    // ==================================================================================
    // 각 차트별 필요한 static 함수 작업 관련.
    // ==================================================================================

    /** ma 이동평균 계산  */
    fun getChartMovingAverage(_offset: Int, _maType: Int, _period: Int) : ArrayList<Double> {
        // Gets the source series for the offset from the chart view, passing false for its chart
        // flag, and averages it.
        val valueArray = getDataArrayList(_offset, false)
        return getMovingAverage(_maType, valueArray, _period)
    }

    /** ma 이동평균 계산  */
    fun getMovingAverage(_maType: Int, _valueArray: ArrayList<Double>, _period: Int) : ArrayList<Double> {
        // Simple and exponential averages are computed here directly. The other types build an ma
        // expression with the type's label and run it on movingAverageCalc after assigning the
        // input list to movingAverageCalc.c.v. Unknown types use the expression without a type
        // label.
        val movingAverageList: ArrayList<Double>

        val expr = when (_maType) {
            ChartCalcType.SIMPLE -> {
                return calcAvg(_valueArray, _period)
            }
            ChartCalcType.WEIGHTED -> {
                "ma(c, ${_period}, 가중)"
            }
            ChartCalcType.EXPONENTIAL -> {
                return calcEAvg(_valueArray, _period)
            }
            ChartCalcType.GEOLOGICAL -> {
                "ma(c, ${_period}, 기하)"
            }
            ChartCalcType.TRIANGULAR -> {
                "ma(c, ${_period}, 삼각)"
            }
            ChartCalcType.HARMONIC -> {
                "ma(c, ${_period}, 조화)"
            }
            else -> {
                "ma(c, ${_period})"
            }
        }

        // The calculator starts at the first finite value; an all-NaN list leaves the start at 0.
        var firstValidDataIndex = 0

        // 시작.
        for (i in 0 until _valueArray.size) {
            val value = _valueArray[i]
            if (!value.isNaN() && !value.isInfinite()) {
                firstValidDataIndex = i
                break
            }
        }

        movingAverageCalc.c.v = _valueArray
        movingAverageCalc.c.startIndex = firstValidDataIndex
        movingAverageCalc.setExpression(expr)
        movingAverageList = movingAverageCalc.calculate()?.v ?: ArrayList()

        return movingAverageList
    }

    /** ma 이동평균 계산  */
    fun getMovingAverage(_maType: Int, _valueArray: ArrayList<Double>, _period: Int, _startIndex: Int) : ArrayList<Double> {
        // Same as the overload above, except the calculator never starts before _startIndex, so an
        // incremental update can begin near the end of the list.
        val movingAverageList: ArrayList<Double>

        val expr = when (_maType) {
            ChartCalcType.SIMPLE -> {
                return calcAvg(_valueArray, _period, _startIndex)
            }
            ChartCalcType.WEIGHTED -> {
                "ma(c, ${_period}, 가중)"
            }
            ChartCalcType.EXPONENTIAL -> {
                return calcEAvg(_valueArray, _period, _startIndex)
            }
            ChartCalcType.GEOLOGICAL -> {
                "ma(c, ${_period}, 기하)"
            }
            ChartCalcType.TRIANGULAR -> {
                "ma(c, ${_period}, 삼각)"
            }
            ChartCalcType.HARMONIC -> {
                "ma(c, ${_period}, 조화)"
            }
            else -> {
                "ma(c, ${_period})"
            }
        }

        var firstValidDataIndex = 0

        // 시작.
        for (i in 0 until _valueArray.size) {
            val value = _valueArray[i]
            if (!value.isNaN() && !value.isInfinite()) {
                firstValidDataIndex = i
                break
            }
        }

        movingAverageCalc.c.v = _valueArray
        movingAverageCalc.c.startIndex = max(firstValidDataIndex, _startIndex)
        movingAverageCalc.setExpression(expr)
        movingAverageList = movingAverageCalc.calculate()?.v ?: ArrayList()

        return movingAverageList
    }

    /** 이동평균값 측정  */
    private fun calcAvg(_valueArray: ArrayList<Double>, _average: Int, _minIndex: Int = 0): ArrayList<Double> {
        // Simple moving average kept as a running sum. Returns an empty list for empty input, a
        // period below 1, or too few values after _minIndex. The output has the input's length,
        // with NaN before the first complete window. Example: [1, 2, 3, 4, 5] with period 3 gives
        // [NaN, NaN, 2, 3, 4].
        val valueLength = _valueArray.size

        // process failed
        if (valueLength == 0) return ArrayList()
        // process failed
        if (_average < 1) return ArrayList()
        // process failed
        if (valueLength <= (_minIndex + _average - 1)) return ArrayList()

        val p: Int
        var s1 = 0.0
        var isNumericDataFound = false

        // NaN values are left out of the sum but the divisor stays the full period, so [NaN, 2, 3]
        // averages to 5/3. An all-NaN first window leaves its slot NaN.
        for (ex in _minIndex until  (_minIndex + _average)) {
            if (!_valueArray[ex].isNaN()) {
                s1 += _valueArray[ex]
                isNumericDataFound = true
            }
        }
        // The first window ends at _minIndex + period − 1; with _minIndex 1 and period 3 it covers
        // indices 1–3 and is written at index 3.
        val firstAvgIndex = _minIndex + _average - 1
        val avgList = ArrayList(run {
            val nanList = ArrayList<Double>(valueLength)
            for (i in 0 until valueLength) {
                nanList.add(Double.NaN)
            }
            nanList
        })
        var sp = s1

        if (isNumericDataFound) {
            avgList[firstAvgIndex] = s1 / _average.toDouble()
        }

        p = firstAvgIndex + 1

        // Slides the window by adding the entering value and subtracting the leaving one. A slot
        // where either value is NaN is not written, but the sum is still adjusted, so a NaN that
        // never entered is never subtracted either.
        for (f in p until valueLength) {
            val entering = _valueArray[f]
            val leaving = _valueArray[f - _average]

            if (!entering.isNaN()) {
                sp += entering
            }

            if (!leaving.isNaN()) {
                sp -= leaving
            }

            if (entering.isNaN() || leaving.isNaN()) continue
            avgList[f] = sp / _average.toDouble()
        }

        return avgList
    }

    private fun calcEAvg(
        list: ArrayList<Double>,
        cycle: Int,
        startIndex: Int = 0
    ): ArrayList<Double> {
        // Exponential moving average seeded with the first usable value rather than an average:
        // EMA_i = x_i × k + EMA_{i−1} × (1 − k), with k = 2 / (cycle + 1). Example: cycle 3 gives
        // k 0.5, and [10, 12, 14] becomes [10, 11, 12.5].
        val size = list.size
        if (size == 0) {
            return arrayListOf()
        }

        // find first valid index
        var validIndex = size - 1
        // If every value is NaN, the last index becomes the seed position, which produces an
        // all-NaN result.
        for (index in list.indices) {
            if (!list[index].isNaN()) {
                validIndex = index
                break
            }
        }

        // start index of data
        val sIndex = maxOf(startIndex, validIndex)
        if (sIndex < 0) {
            return arrayListOf()
        }
        // no buffer
        if (cycle < 1) {
            return arrayListOf()
        }
        // no data
        if (size <= cycle + startIndex - 1) {
            return arrayListOf()
        }
        // EMA = CP * K + EMA(prev) * (1 - K);
        // k = 2 / (cycle + 1)
        val k = (2.0 / (cycle + 1))
        val l = 1.0 - k

        val emaList = ArrayList<Double>(size).apply {
            for (i in 0 until size) {
                this.add(Double.NaN)
            }
        }

        // first index => list[sIndex]
        emaList[sIndex] = list[sIndex]
        for (index in sIndex + 1 until size) {
            val cp = list[index]
            val ema = emaList[index - 1]
            // A NaN input leaves its slot NaN. The next step reads that slot as the previous EMA,
            // so everything after the first gap stays NaN.
            if (cp.isNaN() || ema.isNaN()) {
                continue
            }
            emaList[index] = (cp * k + (ema * l))
        }
        return emaList
    }

    /**
     * Continuation variant. It seeds the EMA from result[sIndex], an already computed EMA series,
     * and carries on with the raw values in list, so only the tail is recomputed. sIndex is capped
     * to result's last index.
     */
    private fun calcEAvg(
        list: ArrayList<Double>,
        result: ArrayList<Double>,
        cycle: Int,
        startIndex: Int = 0
    ): ArrayList<Double> {
        val size = list.size

        // find first valid index
        var validIndex = size - 1
        for (index in list.indices) {
            if (!list[index].isNaN()) {
                validIndex = index
                break
            }
        }

        // start index of data
        val sIndex = minOf(maxOf(startIndex, validIndex), result.size - 1)
        if (sIndex < 0) {
            return arrayListOf()
        }
        // no buffer
        if (cycle < 1) {
            return arrayListOf()
        }
        // no data
        if (size <= cycle + startIndex - 1) {
            return arrayListOf()
        }
        // EMA = CP * K + EMA(prev) * (1 - K);
        // CP = today closing price
        // k = 2 / (cycle + 1)
        val k = (2.0 / (cycle + 1))
        val l = 1.0 - k

        val emaList = ArrayList<Double>(size).apply {
            for (i in 0 until size) {
                this.add(Double.NaN)
            }
        }

        // first index => result[sIndex]
        emaList[sIndex] = result[sIndex]
        for (index in sIndex + 1 until size) {
            val cp = list[index]
            val ema = emaList[index - 1]
            if (cp.isNaN() || ema.isNaN()) {
                continue
            }
            emaList[index] = (cp * k + (ema * l))
        }
        return emaList
    }

    /**
     * Crossover flags. The result is 1.0 where the first series is above the second now but was
     * not above at the previous index, 0.0 elsewhere, and NaN for indices up to _shift.
     * Comparisons with NaN are false, so a NaN previous value counts as not above. Example: [1, 3]
     * against [2, 2] gives [NaN, 1.0]. The result is as long as the shorter input.
     */
    fun getCrossUp(_dataArray1: ArrayList<Double>, _dataArray2: ArrayList<Double>, _shift: Int = 0): ArrayList<Double> {
        val size = minOf(_dataArray1.size, _dataArray2.size)
        val resultArr = ArrayList<Double>(size).apply {
            for (i in 0 until size) {
                this.add(Double.NaN)
            }
        }

        // 그래프 시작점(tick=0)에서 데이터 시작점(=startOffset) 전까지는 교차점기능을 지원하지 않음
        for (i in _shift + 1 until size) {
            val curr = i
            val prev = curr - 1
            var result = when {
                (_dataArray1[prev] > _dataArray2[prev]) -> 0.0
                (_dataArray1[curr] > _dataArray2[curr]) -> 1.0
                else -> 0.0
            }
            resultArr[i] = result
        }

        return resultArr
    }

    /**
     * Mirror of getCrossUp that tests below instead of above: 1.0 where the first series has just
     * gone under the second.
     */
    fun getCrossDown(_dataArray1: ArrayList<Double>, _dataArray2: ArrayList<Double>, _shift: Int = 0): ArrayList<Double> {
        val size = minOf(_dataArray1.size, _dataArray2.size)
        val resultArr = ArrayList<Double>(size).apply {
            for (i in 0 until size) {
                this.add(Double.NaN)
            }
        }

        // 그래프 시작점(tick=0)에서 데이터 시작점(=startOffset) 전까지는 교차점기능을 지원하지 않음
        for (i in _shift + 1 until size) {
            val curr = i
            val prev = curr - 1
            var result = when {
                (_dataArray1[prev] < _dataArray2[prev]) -> 0.0
                (_dataArray1[curr] < _dataArray2[curr]) -> 1.0
                else -> 0.0
            }
            resultArr[i] = result
        }

        return resultArr
    }

    private fun getBaselineValue(baselineType: Int): Double {
        // Price-derived baseline levels from the data code's price entry. Unknown types and a
        // missing entry give NaN, which drawBaseline then skips.
        val priceData = chartView.codePriceMap[config.dataCode]

        if (priceData != null ) {
            // 라마카피보트
            if (baselineType in arrayOf(BaselineType.DEMARK_BASE, BaselineType.DEMARK_HIGH, BaselineType.DEMARK_LOW)) {
                // DeMark: X = prevHigh + prevLow + prevClose, plus prevLow when the open was above
                // the close, prevHigh when it was below, or prevClose again when they were equal.
                // Base is X / 4, high is X / 2 − prevLow and low is X / 2 − prevHigh. Example: H
                // 110, L 90, C 100, O 95 give X 410, base 102.5, high 115 and low 95.
                val refPrice = (priceData.prevHighPrice + priceData.prevLowPrice + priceData.prevClosePrice + when {
                    (priceData.prevOpenPrice > priceData.prevClosePrice) -> priceData.prevLowPrice
                    (priceData.prevOpenPrice < priceData.prevClosePrice) -> priceData.prevHighPrice
                    else -> priceData.prevClosePrice
                } )
                val pivotPoint = refPrice / 2.0
                val value = when (baselineType) {
                    BaselineType.DEMARK_BASE -> refPrice / 4.0
                    BaselineType.DEMARK_HIGH -> pivotPoint - priceData.prevLowPrice
                    BaselineType.DEMARK_LOW -> pivotPoint - priceData.prevHighPrice
                    else -> Double.NaN
                }
                return value
            } else if (baselineType in arrayOf(BaselineType.PIVOT_BASE, BaselineType.PIVOT_1ST_RESISTANT, BaselineType.PIVOT_2ND_RESISTANT, BaselineType.PIVOT_1ST_SUPPORT, BaselineType.PIVOT_2ND_SUPPORT)) {
                // 피보나치피벗
                val pivotPoint = (priceData.prevHighPrice + priceData.prevLowPrice + priceData.prevClosePrice) / 3.0
                // Pivot levels from P = (H + L + C) / 3 of the previous bar, assigned by the when
                // below: 1st resistance 2P − L, 2nd resistance P + (H − L), 1st support 2P − H,
                // 2nd support P − (H − L). Example: H 110, L 90, C 100 give P 100, R1 110, R2 120,
                // S1 90 and S2 80.
                val t1 = pivotPoint + (priceData.prevHighPrice - priceData.prevLowPrice)
                val s1 = pivotPoint * 2 - priceData.prevLowPrice
                val r1 = pivotPoint * 2 - priceData.prevHighPrice
                val t2 = pivotPoint - (priceData.prevHighPrice - priceData.prevLowPrice)
                val value = when (baselineType) {
                    BaselineType.PIVOT_BASE -> pivotPoint
                    BaselineType.PIVOT_1ST_RESISTANT -> s1
                    BaselineType.PIVOT_2ND_RESISTANT -> t1
                    BaselineType.PIVOT_1ST_SUPPORT -> r1
                    BaselineType.PIVOT_2ND_SUPPORT -> t2
                    else -> Double.NaN
                }
                return value
            } else {
                // The remaining types read current or previous prices, simple averages of them, or
                // the limit and VI prices stored in the entry.
                val value = when (baselineType) {
                    BaselineType.OPEN -> priceData.openPrice
                    BaselineType.HIGH -> priceData.highPrice
                    BaselineType.LOW -> priceData.lowPrice
                    BaselineType.CLOSE -> priceData.closePrice
                    BaselineType.OHL_3 -> (priceData.openPrice + priceData.highPrice + priceData.lowPrice) / 3.0
                    BaselineType.HL_2 -> (priceData.highPrice + priceData.lowPrice) / 2.0
                    BaselineType.OC_2 -> (priceData.openPrice + priceData.closePrice) / 2.0
                    BaselineType.OH_2 -> (priceData.openPrice + priceData.highPrice) / 2.0

                    BaselineType.PREV_OPEN -> priceData.prevOpenPrice
                    BaselineType.PREV_HIGH -> priceData.prevHighPrice
                    BaselineType.PREV_LOW -> priceData.prevLowPrice
                    BaselineType.PREV_CLOSE -> priceData.prevClosePrice
                    BaselineType.PREV_OHL_3 -> (priceData.prevOpenPrice + priceData.prevHighPrice + priceData.prevLowPrice) / 3.0
                    BaselineType.PREV_HL_2 -> (priceData.prevHighPrice + priceData.prevLowPrice) / 2.0
                    BaselineType.PREV_OC_2 -> (priceData.prevOpenPrice + priceData.prevClosePrice) / 2.0
                    BaselineType.PREV_OH_2 -> (priceData.prevOpenPrice + priceData.prevHighPrice) / 2.0

                    BaselineType.UPPER_LIMIT_PRICE -> priceData.upperLimitPrice
                    BaselineType.LOWER_LIMIT_PRICE -> priceData.lowerLimitPrice
                    BaselineType.UPPER_VI_PRICE -> priceData.upperVIPrice
                    BaselineType.LOWER_VI_PRICE -> priceData.lowerVIPrice
                    else -> Double.NaN
                }
                return value
            }
        }
        return Double.NaN
    }
    fun getCandleColor(_candleSign: ChartSign): Int {
        return DChartUtil.hexStringToColorInt(getCandleColorString(_candleSign))
    }
    fun getCandleColorString(_candleSign: ChartSign): String {
        // Candle color by sign. Up and down use the first entry of the up and down arrays. Any
        // other sign uses the first base color when useUnchangedColor is set, and the up color
        // otherwise. When this graph's own color arrays are incomplete, the first graph's config
        // supplies them; when no config is available the fixed fallback literal is returned.
        val refConfig =
            if (config.drawColors.isNotEmpty() && config.drawUpColors.isNotEmpty() &&  config.drawDnColors.isNotEmpty()) {
                config
            } else {
                chartView.getFirstGraph()?.config
            }

        refConfig?.run {
            return if (_candleSign == ChartSign.UP) {
                this.drawUpColors[0]
            } else if (_candleSign == ChartSign.DOWN) {
                this.drawDnColors[0]
            } else {
                if (config.useUnchangedColor) {
                    this.drawColors[0]
                } else {
                    this.drawUpColors[0]
                }
            }
        }
        return "#000000"
    }
    /**
     * filledCandleValues holds up at index 0 and down at index 1. Signs other than up and down are
     * always filled.
     */
    fun getCandleFilling(_candleSign: ChartSign): Boolean {
        return if (_candleSign == ChartSign.UP) {
            config.filledCandleValues[0]
        } else if (_candleSign == ChartSign.DOWN) {
            config.filledCandleValues[1]
        } else {
            true
        }
    }

    /**
     * Key for every chart-view lookup of bars, series and extra data. It is open, but the
     * calculator, price, number-format and data-array lookups read config.dataCode directly, so an
     * override does not redirect those.
     */
    open val dataCode: String
        get() = config.dataCode

    /**
     * True unless some visible position has at least one non-NaN value in its series; a series
     * that does not exist counts as empty.
     */
    fun isEmptyGraphData(): Boolean {
        var isEmpty = true

        for (i in config.drawVisibles.indices) {
            if (!config.drawVisibles[i]) {
                continue
            }


            getIndicatorData(i)?.let {
                for (data in it) {
                    if (!data.isNaN()) {
                        isEmpty = false
                        break
                    }
                }
            }
        }
        return isEmpty
    }

    open val chartData: ArrayList<DChartDataManager.ChartData>?
        get() = chartView.getChartData(dataCode)

    /**
     * By-name access goes through dataCode but adds no prefix; the index overloads add the title
     * prefix via getDataNameByIndex.
     */
    fun getIndicatorData(_dataName: String): ArrayList<Double>? {
        return chartView.getIndicatorData(dataCode, _dataName)
    }

    fun getIndicatorData(_index: Int): ArrayList<Double>? {
        return chartView.getIndicatorData(dataCode, getDataNameByIndex(_index))
    }

    fun setIndicatorData(_dataName: String, _dataList: ArrayList<Double>) {
        chartView.setIndicatorData(dataCode, _dataName, _dataList)
    }

    /**
     * Open so a subclass can change where indexed results are stored; makeDataForReal writes
     * through this overload.
     */
    open fun setIndicatorData(_index: Int, _dataList: ArrayList<Double>){
        chartView.setIndicatorData(dataCode, getDataNameByIndex(_index), _dataList)
    }

    /**
     * Market and finance graphs clear their own stores by index; every other graph clears by its
     * data-name prefix.
     */
    fun clearGraphData() {
        if (this is DMarketGraph) {
            chartView.clearMarketData(dataCode, config.extIndex)
        } else if (this is DFinanceGraph) {
            chartView.clearFinanceData(dataCode, config.financeIndex)
        } else {
            chartView.clearGraphData(dataCode, getDataNamePrefix())
        }
    }

    /**
     * Text panel of current indicator values near the right axis. It goes toward the top when the
     * middle of the range is above the latest close and toward the bottom otherwise. Example:
     * range 100–200, so middle 150, and close 170 put it at the bottom.
     */
    fun drawDetail(_canvas: Canvas) {
        if (!config.ichimokuDetailVisible) {
            return
        }

        // 캔버스 그리기 가능 영역인지 체크
        if (block?.isContainChartGraph()?.not() ?: true) {
            return
        }

        val leftOffset = DChartUtil.applyDensity(50f)
        val rightOffset = DChartUtil.applyDensity(5f)
        val startOffset = DChartUtil.applyDensity(100f)
        // The anchor x lies 5 dp inside the right axis. The top start is 50 dp below the block's
        // top, and the bottom start 100 dp above its bottom.
        val startX = block!!.rect.right - chartView.rightYAxisWidth - rightOffset
        val startYTop = block!!.rect.top + leftOffset
        val startYBottom = block!!.rect.bottom - startOffset

        val numStepType = chartView.getNumStepType(config.dataCode)
        val decimalPoint = chartView.getDecimalPoint(config.dataCode)
        // Latest visible bar index, floored at 0. getChartData clamps it to the bar data, and each
        // series read below clamps it to its own length.
        val drawDataIndex = maxOf(0, chartView.drawDataIndex + (chartView.drawDataCount - 1))
        val currentPrice = getChartData(drawDataIndex).closePrice

        if (currentPrice.isNaN()) {
            return
        }

        val midPrice = (maxValue + minValue) / 2

        val startY = if (midPrice > currentPrice) {
            startYTop
        } else {
            startYBottom
        }

        // 지표정보 값 그리기
        for (i in draws.indices) {
            var key = getDataNameByIndex(i)
            var currentValue = 0.0
            // The return inside this inline let exits drawDetail itself, so an empty series stops
            // all remaining lines as well. A NaN or infinite value is shown as 0.
            getIndicatorData(key)?.let { valueList ->
                val sIndex = if (drawDataIndex < valueList.size) {
                    drawDataIndex
                } else {
                    valueList.size - 1
                }

                if (sIndex < 0) {
                    return
                } else {
                    currentValue = valueList[sIndex].let { value ->
                        if (value.isNaN() || value.isInfinite()) {
                            0.0
                        } else {
                            value
                        }
                    }
                }
            }

            val drawTitle = if (drawTitles.size > i) {
                drawTitles[i]
            } else {
                ""
            }

            val toDraw = "$drawTitle: ${DChartUtil.getFormattedPrice(currentValue, numStepType, decimalPoint, RoundingMode.HALF_UP)}"
            val textSize = DChartUtil.getTextSize(toDraw, fontSize)
            val textColor = draws[i].colors[0]
            // Lines stack downward by each line's own text height. draws[i] supplies the color
            // under the same index as the series name, so draw i and series i must belong
            // together.
            DChartUtil.drawTextAt(_canvas, startX, startY + i * textSize.height(), toDraw, fontSize, textColor, DChartUtil.ChartTextAlignment.RIGHT)
        }
    }

    open fun drawCloud(_canvas: Canvas) {
        // Cloud type 0 is hatched and 1 filled; other types, or a hidden cloud, draw nothing.
        if (config.ichimokuCloudVisible) {
            if (config.ichimokuCloudType == 0) {
                drawHatchedCloud(_canvas)
            } else if (config.ichimokuCloudType == 1) {
                drawFilledCloud(_canvas)
            }
        }
    }


    /**
     * Draws one vertical stroke per visible bar between the two cloud lines, colored by which line
     * is higher.
     */
    fun drawHatchedCloud(_canvas: Canvas) {
        val block = block ?: return

        var sourceIdxUpper = 3
        var sourceIdxLower = 4

        // The defaults 3 and 4 are positions among the kept expressions. With at least two kept
        // expressions, the positions whose original index was 3 or 4 replace them; for example
        // expressionIndexes [0, 1, 3, 4] gives 2 and 3.
        if (expressionIndexes.size >= 2) {
            expressionIndexes.forEachIndexed { index, value ->
                if (value == 3) sourceIdxUpper = index
                else if (value == 4) sourceIdxLower = index
            }
        }

        val uplineData = getIndicatorData(sourceIdxUpper) ?: return
        val dnlineData = getIndicatorData(sourceIdxLower) ?: return

        // ── 클라우드 색상 ──
        var colorUp = DChartUtil.hexStringToColorInt(cloudUpColor)
        var colorDn = DChartUtil.hexStringToColorInt(cloudDnColor)
        // Colors come from the lines' own draw colors when that array reaches the lower line's
        // index, and from the fixed cloud colors otherwise.
        if (config.drawColors.size > sourceIdxLower) {
            val upColorStr = config.drawColors[sourceIdxUpper]
            colorUp = DChartUtil.hexStringToColorInt(upColorStr)
            val dnColorStr = config.drawColors[sourceIdxLower]
            colorDn = DChartUtil.hexStringToColorInt(dnColorStr)
        }

        val rect = block.rect
        var posXStart = chartView.xpOrg
        // The scale comes from DChartUtil.getMaxMinVertUnit. y is computed the same way
        // getPointYByValue does it, applied to the values after the optional log conversion.
        val (maxVal, _, vertUnit) = DChartUtil.getMaxMinVertUnit(this, block)

        // posXStart is the left edge of the current bar. Every path through the loop advances it
        // by a bar width, so later bars stay aligned even when a bar is skipped.
        for (i in 0 until chartView.drawDataCount) {
            val drawIndex = chartView.drawDataIndex + i

            // 데이터 범위 밖 인덱스는 간격만큼 전진
            if (drawIndex < 0) {
                posXStart += chartView.barSpace
                continue
            }

            if (drawIndex >= uplineData.size || drawIndex >= dnlineData.size) {
                posXStart += chartView.barSpace
                continue
            }

            val uplineValue = uplineData[drawIndex]
            val dnlineValue = dnlineData[drawIndex]

            // 로그 스케일 적용
            val uplineValueToDraw = if (config.isLog) DChartUtil.getLog(uplineValue) else uplineValue
            val dnlineValueToDraw = if (config.isLog) DChartUtil.getLog(dnlineValue) else dnlineValue

            val barSpace = chartView.getBarSpace(drawIndex)

            if (uplineValueToDraw.isNaN() || uplineValueToDraw.isInfinite() ||
                dnlineValueToDraw.isNaN() || dnlineValueToDraw.isInfinite()) {
                posXStart += barSpace
                continue
            }

            val y1 = (maxVal - uplineValueToDraw) * vertUnit
            val y2 = (maxVal - dnlineValueToDraw) * vertUnit

            val pixelY1 = if (config.isReverse)
                rect.bottom - block.paddingBottom - y1
            else
                rect.top + block.paddingTop + y1

            val pixelY2 = if (config.isReverse)
                rect.bottom - block.paddingBottom - y2
            else
                rect.top + block.paddingTop + y2

            // Equal values take the lower line's color.
            val lineColor = if (uplineValueToDraw > dnlineValueToDraw) colorUp else colorDn

            // [중앙 계산] 현재 바 영역의 중앙
            val halfBar = barSpace / 2
            val currentCenterX = posXStart + halfBar

            // 선 그리기 (두께 1f)
            DChartUtil.drawLine(
                _canvas,
                PointF(currentCenterX.toFloat(), pixelY1.toFloat()),
                PointF(currentCenterX.toFloat(), pixelY2.toFloat()),
                lineColor,
                DChartUtil.applyDensity(1f)
            )

            // [중요] 다음 바를 위해 오른쪽 끝으로 이동
            posXStart += barSpace
        }
    }

    /**
     * Fills the area between the two cloud lines with one closed path, painted in vertical slices
     * colored by which line is on top. Steps: trace the upper line left to right, return along the
     * lower line right to left, find pixel crossings, classify each bar, then paint each run of
     * the same state through a clip.
     */
    fun drawFilledCloud(_canvas: Canvas) {
        val block = block ?: return

        // 1. 데이터 인덱스 및 컬러 설정
        var sourceIdxUpper = 3
        var sourceIdxLower = 4

        if (expressionIndexes.size >= 2) {
            expressionIndexes.forEachIndexed { index, value ->
                if (value == 3) sourceIdxUpper = index
                else if (value == 4) sourceIdxLower = index
            }
        }

        val uplineData = getIndicatorData(sourceIdxUpper) ?: return
        val dnlineData = getIndicatorData(sourceIdxLower) ?: return

        var colorUp = DChartUtil.hexStringToColorInt(cloudUpColor) // 윗줄 우세 구간 색상
        var colorDn = DChartUtil.hexStringToColorInt(cloudDnColor) // 아랫줄 우세 구간 색상

        if (config.drawColors.size > sourceIdxLower) {
            colorUp = DChartUtil.hexStringToColorInt(config.drawColors[sourceIdxUpper])
            colorDn = DChartUtil.hexStringToColorInt(config.drawColors[sourceIdxLower])
        }

        val rect = block.rect
        var posXStart = chartView.xpOrg // 캔들 시작 X 좌표
        val (maxVal, _, vertUnit) = DChartUtil.getMaxMinVertUnit(this, block)

        // 2. 채우기용 Path 생성 (구름 모양)
        path.reset()
        var isFirstPoint = true

        // --- [Loop 1] 상단 라인 경로 생성 ---
        for (i in 0 until chartView.drawDataCount) {
            val drawIndex = chartView.drawDataIndex + i

            if (drawIndex < 0) {
                posXStart += chartView.barSpace
                continue
            }

            if (drawIndex >= uplineData.size || drawIndex >= dnlineData.size) {
                posXStart += chartView.barSpace
                continue
            }

            val barSpace = chartView.getBarSpace(drawIndex)
            val uplineValue = uplineData[drawIndex]

            if (uplineValue.isNaN() || uplineValue.isInfinite()) {
                // 데이터가 없는 구간도 간격은 유지
                posXStart += barSpace
                continue
            }

            val drawVal = if (config.isLog) DChartUtil.getLog(uplineValue) else uplineValue
            val y = (maxVal - drawVal) * vertUnit

            val pixelY = if (config.isReverse)
                rect.bottom - block.paddingBottom - y
            else
                rect.top + block.paddingTop + y

            val halfBar = barSpace / 2
            val currentCenterX = posXStart + halfBar

            // The first finite upper value starts the path. If none is found the path stays empty
            // and nothing is painted.
            if (isFirstPoint) {
                path.moveTo(currentCenterX.toFloat(), pixelY.toFloat())
                isFirstPoint = false
            } else {
                path.lineTo(currentCenterX.toFloat(), pixelY.toFloat())
            }

            posXStart += barSpace
        }

        // --- [Loop 2] 하단 라인 경로 생성 (역순) ---
        for (i in chartView.drawDataCount - 1 downTo 0) {
            // posXStart now sits at the right edge of the last visible bar, so on the way back the
            // bar center is posXStart minus half a bar.
            val drawIndex = chartView.drawDataIndex + i

            if (drawIndex < 0) {
                posXStart -= chartView.barSpace
                continue
            }

            if (drawIndex >= dnlineData.size) {
                posXStart -= chartView.barSpace
                continue
            }

            val barSpace = chartView.getBarSpace(drawIndex)
            val dnlineValue = dnlineData[drawIndex]

            if (dnlineValue.isNaN() || dnlineValue.isInfinite()) {
                posXStart -= barSpace
                continue
            }

            val drawVal = if (config.isLog) DChartUtil.getLog(dnlineValue) else dnlineValue
            val y = (maxVal - drawVal) * vertUnit

            val pixelY = if (config.isReverse)
                rect.bottom - block.paddingBottom - y
            else
                rect.top + block.paddingTop + y

            val halfBar = barSpace / 2
            val currentCenterX = posXStart - halfBar

            path.lineTo(currentCenterX.toFloat(), pixelY.toFloat())

            posXStart -= barSpace
        }

        // 3. 교차점 찾기 (canvas를 찍기 전에 미리 계산)
        if (!isFirstPoint) {
            // Closing links the lower line's leftmost point back to the upper line's first point.
            path.close()

            val crossedPoints = mutableListOf<PointF>()
            // Crossings are searched from the left again, comparing each bar with the next one.
            // Each crossing is the intersection of the two line segments in pixel space, found by
            // DChartUtil.getCrossedPoint.
            posXStart = chartView.xpOrg

            // --- [Loop 3] 교차점 찾기 ---
            for (i in 0 until chartView.drawDataCount) {
                val drawIndex = chartView.drawDataIndex + i
                if (drawIndex < 0) { posXStart += chartView.barSpace; continue }
                if (drawIndex + 1 >= uplineData.size || drawIndex + 1 >= dnlineData.size) { posXStart += chartView.barSpace; continue }

                val u1 = uplineData[drawIndex]
                val d1 = dnlineData[drawIndex]
                val u2 = uplineData[drawIndex + 1]
                val d2 = dnlineData[drawIndex + 1]

                val u1v = if (config.isLog) DChartUtil.getLog(u1) else u1
                val d1v = if (config.isLog) DChartUtil.getLog(d1) else d1
                val u2v = if (config.isLog) DChartUtil.getLog(u2) else u2
                val d2v = if (config.isLog) DChartUtil.getLog(d2) else d2

                // Touching counts as crossing because both comparisons allow equality. A pair
                // involving NaN compares false on both sides and is never a crossing.
                val isCrossed = (u1v <= d1v && u2v >= d2v) || (u1v >= d1v && u2v <= d2v)
                val currentBarSpace = chartView.getBarSpace(drawIndex)
                val currentCenterX = posXStart + (currentBarSpace / 2)

                if (isCrossed) {
                    val barWidth = currentBarSpace
                    val x1 = currentCenterX
                    val x2 = x1 + barWidth

                    val y1u = (maxVal - u1v) * vertUnit
                    val y2u = (maxVal - u2v) * vertUnit
                    val y1d = (maxVal - d1v) * vertUnit
                    val y2d = (maxVal - d2v) * vertUnit

                    // Local helper that repeats the normal and reversed pixel mapping used above.
                    fun getY(yv: Double): Double = if (config.isReverse) rect.bottom - block.paddingBottom - yv else rect.top + block.paddingTop + yv

                    val p1u = PointF(x1.toFloat(), getY(y1u).toFloat())
                    val p2u = PointF(x2.toFloat(), getY(y2u).toFloat())
                    val p1d = PointF(x1.toFloat(), getY(y1d).toFloat())
                    val p2d = PointF(x2.toFloat(), getY(y2d).toFloat())

                    val crossPoint = DChartUtil.getCrossedPoint(p1u, p2u, p1d, p2d)
                    if (crossPoint != null) crossedPoints.add(crossPoint)
                }
                posXStart += currentBarSpace
            }

            // --- [Loop 4] 색상 상태 계산 ---
            val states = IntArray(chartView.drawDataCount) { 0 }
            var fillStartIdx = -1
            // State per visible bar: 1 when the upper line is above, −1 when it is below, 0 when
            // equal. Runs of 0 take the next non-zero state. NaN values compare as neither above
            // nor below, so they are back-filled too, while bars outside the data stay 0.
            for (i in 0 until chartView.drawDataCount) {
                val drawIndex = chartView.drawDataIndex + i
                if (drawIndex < 0 || drawIndex >= uplineData.size || drawIndex >= dnlineData.size) continue
                val u = uplineData[drawIndex]
                val d = dnlineData[drawIndex]
                if (u > d) {
                    states[i] = 1
                }
                else if (u < d) {
                    states[i] = -1
                }
                else {
                    if (fillStartIdx == -1) fillStartIdx = i
                }
                // 값이 같았던 구간은 다음 상태로 채움
                if (states[i] != 0 && fillStartIdx != -1) {
                    for (k in fillStartIdx until i) states[k] = states[i]
                    fillStartIdx = -1
                }
            }

            // --- [Loop 5] 최종 렌더링 ---
            var colorChangeStart = -1
            var colorChangeEnd = -1

            // Paints each run of equal states. When the next state differs, the run's bar span
            // becomes a clip and the whole path is drawn in the run's color. Example: states [1,
            // 1, −1, −1] paint bars 0–2 in the up color and 2–4 in the down color.
            for (i in 0 until chartView.drawDataCount) {
                val drawIndex = chartView.drawDataIndex + i
                if (drawIndex < 0) continue
                if (drawIndex >= uplineData.size || drawIndex >= dnlineData.size) continue

                val curr = states[i]
                val next = if (i + 1 < states.size) states[i + 1] else 0

                if (colorChangeStart < 0 && curr != 0) colorChangeStart = i
                if (colorChangeStart >= 0 && curr != next) colorChangeEnd = i + 1

                if (colorChangeEnd > 0) {
                    // Indices are floored at 0 before the chart view is asked for x positions and
                    // bar widths.
                    val rectStartIndex = maxOf(0, chartView.drawDataIndex + colorChangeStart)
                    val rectEndIndex = maxOf(0, chartView.drawDataIndex + colorChangeEnd)

                    var rectStartX = chartView.getPointXByIndex(rectStartIndex).toFloat()
                    var rectEndX = chartView.getPointXByIndex(rectEndIndex).toFloat()
                    val barW1 = chartView.getBarSpace(rectStartIndex)
                    val barW2 = chartView.getBarSpace(rectEndIndex)

                    for (crossPt in crossedPoints) {
                        // Slice edges snap to any crossing point within one bar width, so the
                        // color changes where the lines actually cross.
                        if (rectStartX - barW1 < crossPt.x && crossPt.x < rectStartX + barW1) rectStartX = crossPt.x
                        if (rectEndX - barW2 < crossPt.x && crossPt.x < rectEndX + barW2) rectEndX = crossPt.x
                    }

                    // The clip runs from the block's padded top, or the reversed equivalent, down
                    // to the block bottom, so only the horizontal slice limits the painted area.
                    val topY = if (config.isReverse) rect.bottom - block.paddingBottom - rect.height() else rect.top + block.paddingTop
                    val clipRect = RectF(rectStartX, topY, rectEndX, rect.bottom)
                    val fillColor = if (curr > 0) colorUp else colorDn
                    paint.color = fillColor

                    _canvas.save()
                    _canvas.clipRect(clipRect)
                    _canvas.drawPath(path, paint) // path가 초기화되지 않고 여전히 그 자리에 있어야 함
                    _canvas.restore()

                    // A new run starts at the next bar only if that bar's state is non-zero; after
                    // a zero state, the next non-zero bar starts the run.
                    colorChangeStart = if (next != 0) i + 1 else -1
                    colorChangeEnd = -1
                }
            }

            // 7. 교차점 텍스트 표시 (디버그)
            if (DChartUtil.isDebug()) {
                crossedPoints.forEach { pt ->
                    DChartUtil.drawTextAt(
                        _canvas, pt.x, pt.y, "CROSSED",
                        fontSize, chartView.config.etcFontColor,
                        DChartUtil.ChartTextAlignment.LEFT
                    )
                }
            }
        }
    }

    /**
     * Builds per-signal series aligned with the bars, on 1-minute charts only. For each signal
     * type, KatchPrice and KatchAmount hold value1 and value2 of the history entry in the same
     * minute with that signal, and NaN elsewhere.
     */
    private fun makeKatchData() {
        val dataCode = dataCode
        val katchHistory = chartView.dataManager.getExtraData(dataCode, "KatchHistory") ?: return
        val stockData = chartView.getChartData(dataCode) ?: return
        if (chartView.periodType != DMTSChartView.PeriodType.PERIOD_MINUTE ||
            chartView.periodVal != 1) return // Katch 데이터는 1분봉에서만 계산
        for (i in 0 until chartView.config.katchSignalTypes.size) {
            val signal = chartView.config.katchSignalTypes[i]
            val buyPrices = ArrayList<Double>()
            val buyAmounts = ArrayList<Double>()
            var startIdx = 0
            for (stockIdx in stockData.indices) {
                // With an empty history every bar gets NaN.
                if (startIdx >= katchHistory.size) {
                    buyPrices.add(Double.NaN)
                    buyAmounts.add(Double.NaN)
                    continue
                }
                val bar = stockData[stockIdx]
                var find = false
                for (idx in startIdx until katchHistory.size) {
                    val katch = katchHistory[idx]
                    // Bars and entries match on date and on time / 100, which drops the last two
                    // digits: 93015 and 93059 both give 930.
                    if (bar.date != katch.date || bar.time / 100 != katch.time / 100) continue

                    val katchPrice = katch.value1.toDoubleOrNull() ?: Double.NaN
                    val katchAmount = katch.value2.toDoubleOrNull() ?: Double.NaN
                    if (katch.value3 == signal) {
                        if (buyPrices.size > stockIdx) buyPrices[stockIdx] = katchPrice else buyPrices.add(katchPrice)
                        if (buyAmounts.size > stockIdx) buyAmounts[stockIdx] = katchAmount else buyAmounts.add(katchAmount)
                        find = true
                    }
                    // startIdx moves to the last matching entry, so the next bar resumes there.
                    // The scan itself still runs to the end of the history for every bar, and a
                    // later same-minute match overwrites an earlier one.
                    startIdx = idx
                }
                // Each bar adds exactly one entry to both lists, so the series stays as long as
                // the bar data.
                if (!find) {
                    buyPrices.add(Double.NaN)
                    buyAmounts.add(Double.NaN)
                }
            }
            val buyPriceName = "KatchPrice$signal"
            val buyAmountName = "KatchAmount$signal"
            chartView.setIndicatorData(dataCode, buyPriceName, buyPrices)
            chartView.setIndicatorData(dataCode, buyAmountName, buyAmounts)
        }
    }

    /**
     * Guards startAnimation so the single valueAnimator gets only one update listener, however
     * often the animation restarts.
     */
    var isUpdateListenerAdded: Boolean = false

    //KatchMinMax
    private fun applyKatchMinMax() {
        // Widens the scale to the visible katch prices. If any signal type has no series yet, the
        // labeled return leaves the whole method and nothing is widened.
        val code: String = dataCode

        val katchPriceData: ArrayList<ArrayList<Double>> = ArrayList<ArrayList<Double>>()
        chartView.config.katchSignalTypes.forEach {
            val data: ArrayList<Double>? = chartView.getIndicatorData(code, "KatchPrice${it}")
            if (data == null) {
                return@applyKatchMinMax
            }

            katchPriceData.add(data)
        }

        katchPriceData.forEach {
            for (drawIndex in 0 until chartView.drawDataCount) {
                val index: Int = chartView.drawDataIndex + drawIndex
                if (index < 0 || index >= it.size) {
                    continue
                }

                if (it[index].isNaN() || it[index].isInfinite()) {
                    continue
                }

                maxValue = max(it[index], maxValue)
                minValue = min(it[index], minValue)
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  Katch 매매신호
    ////////////////////////////////////////////////////////////////////////////////////////////////
    fun drawKatchSignal(_canvas: Canvas) {
        // Draws one icon per visible katch price. All four drawables must be available, and a
        // signal type beyond the fourth has no drawable in the array.
        val katchBuyDrawable1: Drawable = DChartGlobalImage.katchSignalDrawable1 ?: return
        val katchBuyDrawable2: Drawable = DChartGlobalImage.katchSignalDrawable2 ?: return
        val katchBuyDrawable3: Drawable = DChartGlobalImage.katchSignalDrawable3 ?: return
        val katchBuyDrawable4: Drawable = DChartGlobalImage.katchSignalDrawable4 ?: return
        val drawables: Array<Drawable> =
            arrayOf(katchBuyDrawable1, katchBuyDrawable2, katchBuyDrawable3, katchBuyDrawable4)

        val code: String = dataCode

        val katchPriceData: ArrayList<ArrayList<Double>> = ArrayList<ArrayList<Double>>()
        chartView.config.katchSignalTypes.forEach {
            val data: ArrayList<Double>? = chartView.getIndicatorData(code, "KatchPrice${it}")
            if (data == null) {
                return@drawKatchSignal
            }

            katchPriceData.add(data)
        }

        //magic number
        val minSize: Float = 12.5f * DChartUtil.displayDensity
        val maxSize: Float = 20f * DChartUtil.displayDensity

        katchPriceData.forEachIndexed { typeIndex, data ->
            //draw bar
            var x: Double = chartView.xpOrg.toDouble()
            for (drawIndex in 0 until chartView.drawDataCount) {
                val index: Int = chartView.drawDataIndex + drawIndex
                // Indices before the data still advance x by the default bar space, so later icons
                // stay in their slots.
                if (index < 0) {
                    x += chartView.barSpace
                    continue
                } else if (index >= data.size) {
                    break
                }

                val barSpace: Double = chartView.getBarSpace(index).toDouble()

                // The icon side follows the bar width, clamped to 12.5–20 dp; a 16 dp bar gives a
                // 16 dp square.
                val size: Float = min(maxSize, max(minSize, 1.0f * barSpace.toFloat()))
                val height: Float = 1.0f * size

                val data: Double = data[index]
                if (data.isNaN() || data.isInfinite()) {
                    x += chartView.barSpace
                    continue
                }

                // Icons are placed through getPointYByValue, so applyKatchMinMax has to have
                // included these prices in the scale for the icons to stay in range.
                val pointY: Float = getPointYByValue(data)

                val pointX: Float = ((barSpace - size) / 2 + x).toFloat()

                //첫 번째 신호 타입은 가격 아래, 나머지는 가격 위에 표시
                if (typeIndex == 0) {
                    // The first signal type sits below the price, with its top at the price y; the
                    // other types sit above it.
                    val rectF = RectF(pointX, pointY, pointX + size, pointY + height)
                    DChartUtil.drawImageInRect(_canvas, rectF, katchBuyDrawable1)
                } else {
                    val rectF = RectF(pointX, pointY - height, pointX + size, (pointY - height) + height)
                    DChartUtil.drawImageInRect(_canvas, rectF, drawables[typeIndex])
                }

                x += barSpace
            }
        }
    }

    //매매이력 만들기
    private fun makeTradingHistoryData() {
        // Maps each bar to the index of its first trading history entry and stores the indices as
        // a Double series named TradingIndex, with NaN where nothing matches. Only daily charts
        // and 1-, 3- and 5-minute charts are handled.
        val code: String = dataCode
        val tradingHistoryData: ArrayList<DChartDataManager.ExtraData> = chartView.dataManager.getExtraData(code, "TradingHistory") ?: return
        val chartData: ArrayList<DChartDataManager.ChartData> = chartView.getChartData(code) ?: return

        val isDaily: Boolean = chartView.periodType == PeriodType.PERIOD_DAY
        // The same period test is repeated in applyTradingHistoryMinMax and drawTradingHistory, so
        // all three must change together.
        val isSupportTime: Boolean = chartView.periodType == PeriodType.PERIOD_MINUTE && (chartView.periodVal == 1 || chartView.periodVal == 3 || chartView.periodVal == 5)
        if (!isDaily && !isSupportTime) {
            return
        }

        val dataSize: Int = chartData.size

        val data: ArrayList<Double> = ArrayList<Double>(dataSize).also {
            repeat(dataSize) { _ ->
                it.add(Double.NaN)
            }
        }

        //마지막으로 찾은 위치부터 검색
        var lastJIndex: Int = 0
        for (i in 0 until dataSize) {
            val savedChartData: DChartDataManager.ChartData = chartData[i]

            // The search resumes at the last found entry and never goes back, so the history
            // entries are expected in the same order as the bars. Daily bars match on date, and
            // minute bars on date and time / 100.
            for (j in lastJIndex until tradingHistoryData.size) {
                val newsData: DChartDataManager.ExtraData = tradingHistoryData[j]

                val isSameDate: Boolean = savedChartData.date == newsData.date
                val isSameMinute: Boolean = savedChartData.time / 100 == newsData.time / 100
                if ((isDaily && isSameDate) || (isSupportTime && isSameDate && isSameMinute)) {
                    data[i] = j.toDouble()
                    lastJIndex = j
                    break
                }
            }
        }

        chartView.setIndicatorData(dataCode, "TradingIndex", data)
    }

    //MinMax
    private fun applyTradingHistoryMinMax() {
        // Widens the range with value2 of every visible bar's matching trades. It walks forward
        // from the stored first index while entries keep matching.
        val code: String = dataCode

        val chartData: ArrayList<DChartDataManager.ChartData> = chartView.getChartData(code) ?: return
        val tradingHistoryData: ArrayList<DChartDataManager.ExtraData> = chartView.dataManager.getExtraData(code, "TradingHistory") ?: return
        val tradingIndexData: ArrayList<Double> = chartView.getIndicatorData(dataCode, "TradingIndex") ?: return

        val isDaily: Boolean = chartView.periodType == PeriodType.PERIOD_DAY
        val isSupportTime: Boolean = chartView.periodType == PeriodType.PERIOD_MINUTE && (chartView.periodVal == 1 || chartView.periodVal == 3 || chartView.periodVal == 5)
        if (!isDaily && !isSupportTime) {
            return
        }

        for (drawIndex in 0 until chartView.drawDataCount) {
            val index: Int = chartView.drawDataIndex + drawIndex
            if (index < 0 || index >= tradingIndexData.size) {
                continue
            }

            if (tradingIndexData[index].isNaN() || tradingIndexData[index].isInfinite()) {
                continue
            }

            val savedChartData: DChartDataManager.ChartData = chartData[index]
            for (j in tradingIndexData[index].toInt() until tradingHistoryData.size) {
                val newsData: DChartDataManager.ExtraData = tradingHistoryData[j]

                val isSameDate: Boolean = savedChartData.date == newsData.date
                val isSameMinute: Boolean = savedChartData.time / 100 == newsData.time / 100

                if ((isDaily && isSameDate) || (isSupportTime && isSameDate && isSameMinute)) {
                    val newsHeightPoint: Double? = newsData.value2.toDoubleOrNull()

                    if (newsHeightPoint != null) {
                        maxValue = max(newsHeightPoint, maxValue)
                        minValue = min(newsHeightPoint, minValue)
                    }

                    continue
                }

                // The first entry that does not match ends the walk for this bar.
                break
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  매매이력
    ////////////////////////////////////////////////////////////////////////////////////////////////
    fun drawTradingHistory(_canvas: Canvas) {
        // Draws buy and sell icons for the visible bars and records their hit areas. The touch
        // lists are cleared first so they hold only what this pass drew, even when it returns
        // early.
        val buyImageOn: Drawable = DChartGlobalImage.tradingHistoryBuyOnDrawable ?: return
        val buyImageOff: Drawable = DChartGlobalImage.tradingHistoryBuyOffDrawable ?: return
        val sellImageOn: Drawable = DChartGlobalImage.tradingHistorySellOnDrawable ?: return
        val sellImageOff: Drawable = DChartGlobalImage.tradingHistorySellOffDrawable ?: return

        val buyImageWidth: Float = 13f * DChartUtil.displayDensity
        val buyImageHeight: Float = 30f * DChartUtil.displayDensity
        val buyImageSpacing: Float = 5f * DChartUtil.displayDensity

        tradingHistoryTouchPairs.clear()
        tradingHistoryTouchRects.clear()

        val code: String = dataCode
        val chartData: ArrayList<DChartDataManager.ChartData> = chartView.getChartData(code) ?: return
        val tradingHistoryData: ArrayList<DChartDataManager.ExtraData> = chartView.dataManager.getExtraData(code, "TradingHistory") ?: return
        val tradingIndexData: ArrayList<Double> = chartView.getIndicatorData(dataCode, "TradingIndex") ?: return

        val isDaily: Boolean = chartView.periodType == PeriodType.PERIOD_DAY
        val isSupportTime: Boolean = chartView.periodType == PeriodType.PERIOD_MINUTE && (chartView.periodVal == 1 || chartView.periodVal == 3 || chartView.periodVal == 5)
        if (!isDaily && !isSupportTime) {
            return
        }

        //draw data
        var x: Double = chartView.xpOrg.toDouble()
        for (drawIndex in 0 until chartView.drawDataCount) {
            val index: Int = chartView.drawDataIndex + drawIndex
            if (index < 0) {
                x += chartView.barSpace
                continue
            } else if (index >= tradingIndexData.size) {
                break
            }

            val barSpace: Double = chartView.getBarSpace(index).toDouble()

            //TODO:size magic number
            val widthSize: Float = min(buyImageHeight, max(buyImageWidth, (barSpace * 0.75f).toFloat()))
            val width: Double = widthSize.toDouble()
            // Icon width is three quarters of the bar, clamped to 13–30 dp, and height is 1.25
            // times the width: a 20 dp bar gives 15 × 18.75 dp.
            val height: Double = width * 1.25

            if (tradingIndexData[index].isNaN() || tradingIndexData[index].isInfinite()) {
                x += barSpace
                continue
            }

            val savedChartData: DChartDataManager.ChartData = chartData[index]
            // From the bar's first matching entry, every later entry is checked, and each one with
            // the same date (and minute) is drawn. Entries with a non-numeric value1 or value2 are
            // skipped.
            for (j in tradingIndexData[index].toInt() until tradingHistoryData.size) {
                val tradeData: DChartDataManager.ExtraData = tradingHistoryData[j]

                val isSameDate: Boolean = savedChartData.date == tradeData.date
                val isSameMinute: Boolean = savedChartData.time / 100 == tradeData.time / 100

                if ((isDaily && isSameDate) || (isSupportTime && isSameDate && isSameMinute)) {
                    val buyOrSell: Double? = tradeData.value1.toDoubleOrNull()    //value1은 매수(1),매도(0) 구분자임
                    val newsHeightPoint: Double? = tradeData.value2.toDoubleOrNull()

                    if (buyOrSell == null || newsHeightPoint == null) {
                        continue
                    }

                    val pointY: Float = getPointYByValue(newsHeightPoint)
                    // Buy icons (value1 equal to 1) hang below the price point with their top at
                    // its y, and sell icons (0) stand above it. A non-empty text1 selects the "on"
                    // image.
                    val pointX: Double = x + (barSpace - width) / 2

                    val isOn: Boolean = tradeData.text1.isNotEmpty()

                    //매수,매도 화살표
                    if (buyOrSell == 1.0) {
                        val rectF = RectF(pointX.toFloat(), pointY, pointX.toFloat() + widthSize, (pointY + height).toFloat())

                        if (isOn) {
                            DChartUtil.drawImageInRect(_canvas, rectF, buyImageOn)
                        } else {
                            DChartUtil.drawImageInRect(_canvas, rectF, buyImageOff)
                        }

                        //터치이벤트 - 매매이력
                        tradingHistoryTouchPairs.add(Pair(j, index))
                        // Each hit area is the icon rect passed through DChartUtil.getHitTestRect
                        // with a 5 dp spacing, stored with (entry index, bar index).
                        tradingHistoryTouchRects.add(DChartUtil.getHitTestRect(rectF, buyImageSpacing))
                    }

                    if (buyOrSell == 0.0) {
                        val rectF = RectF(pointX.toFloat(), (pointY - height).toFloat(), pointX.toFloat() + widthSize, ((pointY - height).toFloat() + height).toFloat())

                        if (isOn) {
                            DChartUtil.drawImageInRect(_canvas, rectF, sellImageOn)
                        } else {
                            DChartUtil.drawImageInRect(_canvas, rectF, sellImageOff)
                        }

                        //터치이벤트 - 매매이력
                        tradingHistoryTouchPairs.add(Pair(j, index))
                        tradingHistoryTouchRects.add(DChartUtil.getHitTestRect(rectF, buyImageSpacing))
                    }
                }
            }

            x += barSpace
        }

        if (DChartUtil.isDebug) {
            tradingHistoryTouchRects.forEach {
                DChartUtil.drawRect(_canvas, it, Color.RED, DChartUtil.getMinimumLineWidth().toFloat())
            }
        }
    }

    //매매이력 터치
    fun getTouchedTradingHistoryIndexPair(_point: PointF): Pair<Int, Int> {
        // Searches from the last-drawn icon backwards, so the icon on top wins where hit areas
        // overlap; (−1, −1) means no hit.
        for (i in tradingHistoryTouchRects.size - 1 downTo 0) {
            val rect: RectF = tradingHistoryTouchRects[i]
            if (rect.contains(_point.x, _point.y)) {
                return tradingHistoryTouchPairs[i]
            }
        }
        return Pair(-1, -1)
    }



    /**
     * Restarts the shared animator with the copied settings. Progress is reset to 0 before start,
     * and every frame requests a chart redraw.
     */
    fun startAnimation() {
        if (!isUpdateListenerAdded) {
            valueAnimator.addUpdateListener {
                animatedPercent = it.animatedValue as Float / 100f
                chartView.requestDrawChart()
            }
            isUpdateListenerAdded = true
        }

        animatedPercent = 0f
        // Timing codes outside 0–3 keep whatever interpolator was set before.
        when (animationTiming) {
            AnimationTiming.LINEAR -> valueAnimator.interpolator = LinearInterpolator()
            AnimationTiming.EASE_IN -> valueAnimator.interpolator = AccelerateInterpolator()
            AnimationTiming.EASE_OUT -> valueAnimator.interpolator = DecelerateInterpolator()
            AnimationTiming.EASE_IN_EASE_OUT -> valueAnimator.interpolator = AccelerateDecelerateInterpolator()
        }
        valueAnimator.duration = animationDuration
        //Animation 1회 실행시 repeatCount가 0으로 설정됨  1이면 2회, 2면 3회, 3이면 4회
        //0으로 설정입력시에도 1회 실행되도록 설계됨
        valueAnimator.repeatCount = max(0, animationRepeatCount - 1)

        valueAnimator.start()
    }


    /**
     * cancel stops further updates; animatedPercent keeps its last value.
     */
    fun stopAnimation() {
        valueAnimator.cancel()
    }


    /**
     * Values compared with config.graphType. CHART enables katch, trading history, extra lines and
     * baseline labels. SEARCH and BULLBEAR skip draw. INDICATOR enables the band-variable rule in
     * makeDataForReal.
     */
    class GraphType {
        companion object {
            const val CHART = 0
            const val SPECIAL_CHART = 1
            const val INDICATOR = 2
            const val SEARCH = 3
            const val BULLBEAR = 4
            const val SYSTEMTRADING = 5
            const val DATA = 6
        }
    }

    /**
     * Codes of config.drawTypes; the when branches in build use the same numbers 0–4.
     */
    class ChartDrawType {
        companion object {
            const val LINE = 0
            const val BAR = 1
            const val CIRCLE = 2
            const val CROSS_UP = 3
            const val CROSS_DOWN = 4
        }
    }

    /**
     * Codes of _maType in getMovingAverage, equal to the values in calcTypeMap.
     */
    class ChartCalcType {
        companion object {
            const val SIMPLE = 0		    // 단순 이동 평균
            const val WEIGHTED = 1	        // 가중 이동 평균
            const val EXPONENTIAL = 2	    // 지수 이동평균
            const val GEOLOGICAL = 3	    // 기하 평균
            const val TRIANGULAR = 4	    // 삼각 평균
            const val HARMONIC = 5		    // 조화 평균
        }
    }

    class ChartTextAlignment {
        companion object {
            const val LEFT = 0
            const val RIGHT = 1
        }
    }

    /**
     * Baseline type codes grouped by tens: 1x current prices, 2x previous prices, 3x DeMark, 4x
     * pivot, and 10x limit and VI prices. NONE means the fixed value from baselineValues.
     */
    class BaselineType {
        companion object {
            const val NONE = 0
            const val OPEN = 11				// 시가
            const val HIGH = 12				// 고가
            const val LOW = 13				// 저가
            const val CLOSE = 14				// 종가
            const val OHL_3 = 15
            const val HL_2 = 16				// (고가+저가)/2
            const val OC_2 = 17				// (시가+종가)/2
            const val OH_2 = 18				// (시가+고가)/2

            const val PREV_OPEN = 21		// 전일시가
            const val PREV_HIGH = 22		// 전일고가
            const val PREV_LOW = 23		    // 전일저가
            const val PREV_CLOSE = 24		// 전일종가
            const val PREV_OHL_3 = 25
            const val PREV_HL_2 = 26		// 전일 (고가+저가)/2
            const val PREV_OC_2 = 27		// 전일 (시가+종가)/2
            const val PREV_OH_2 = 28		// 전일 (시가+고가)/2

            const val DEMARK_BASE = 31      // 디마크 지지저항선: 기준일자의 형태에 의한 가격
            const val DEMARK_HIGH = 32      // 디마크 지지저항선: 기준시점 진입후 최고가
            const val DEMARK_LOW = 33       // 디마크 지지저항선: 기준시점 진입후 최저가

            const val PIVOT_BASE = 41       // 피봇 지지저항선: 기본피봇가
            const val PIVOT_1ST_RESISTANT = 42      // 피봇 1차 저항
            const val PIVOT_2ND_RESISTANT = 43      // 피봇 2차 저항
            const val PIVOT_1ST_SUPPORT = 44        // 피봇 1차 지지
            const val PIVOT_2ND_SUPPORT = 45        // 피봇 2차 지지

            const val UPPER_LIMIT_PRICE = 101		// 상한가
            const val LOWER_LIMIT_PRICE = 102		// 하한가
            const val UPPER_VI_PRICE = 103			// VI발동가(상단)
            const val LOWER_VI_PRICE = 104			// VI발동가(하단)
        }
    }

    class BarChartType {
        companion object {
            const val OHLC = 0
            const val HLC = 1
        }
    }

    class BarColorType {
        companion object {
            const val NO_COMP = 0			    // 0 : 보합/비교없음
            const val ZERO = 1				    // 1 : 0이기준
            const val PREV = 2				    // 2 : 전봉 비교 (O:2)
            const val PREV_CLOSE = 3			// 3 : 전봉 종가 비교 (O:2)
            const val PREV_HIGH = 4			    // 4 : 이전 지정 기간 동안의 최고가 비교 (O:1)
            const val CURR_PRICE = 5			// 5 : 현재가 비교 (O:1)
            const val PREV_AVG = 6			    // 6 : 이전 지정 기간 동안의 평균가 비교 (O:1)
            const val PRICE = 7				    // 7: 가격 비교 (O:1)
        }
    }

    /**
     * POINT_BLINK turns on the pulsing ring in drawLatestPoint.
     */
    class AnimationType {
        companion object {
            const val DEFAULT = 0
            const val POINT_BLINK = 100
        }
    }

    /**
     * Selects the interpolator in startAnimation.
     */
    class AnimationTiming {
        companion object {
            const val LINEAR = 0
            const val EASE_IN = 1
            const val EASE_OUT = 2
            const val EASE_IN_EASE_OUT = 3
        }
    }

    /**
     * makeMinMax, makeScreenMinMax and the y mapping compare config.vertUnitCalcType with literal
     * numbers rather than these names.
     */
    class VertUnitCalcType {
        companion object {
            const val GRAPH = 0				    // 각 그래프는 개별적으로 최저/최고값 기준으로 종축단위 적용
            const val WHOLE_DATA = 1			// 전체 그래프의 최저/최고값 기준으로 종축단위 적용
            const val VALUES = 2				// 그래프의 종가를 중심으로 지정개수에 따른 최저/최고값 기준으로 종축단위 적용
            const val BLOCK = 3				    // 블록 단위로 최저/최고값동일하게 적용
            const val SHARE_GRAPH = 4		    // 겹쳐져있는 본주/지표/대도표 동일한 최저/최고값 기준으로 종폭단위 적용
        }
    }

    class VolumeByPriceColorType {
        companion object {
            const val ONE_COLOR = 0
            const val THREE_COLORS = 1
        }
    }

    /**
     * The same codes that drawCloud tests on config.ichimokuCloudType.
     */
    class CloudType {
        companion object {
            const val HATCHED = 0
            const val FILLED = 1
        }
    }

    /**
     * Empty hook for graphs without expressions; makeData calls it when expressions is empty.
     */
    open fun formulate() {

    }

    /**
     * Merges freshly calculated values into a stored series. Positions from size − _realCalcCount
     * onward are overwritten with non-NaN new values, after the stored list grows with NaN to the
     * new length. Example: 500 stored values, a count of 2 and 501 new values overwrite positions
     * 498–500. If the start already lies past the new list, nothing changes.
     */
    fun copyData(_dataArray: ArrayList<Double>, _newDataArray: ArrayList<Double>, _realCalcCount: Int) {
        val fillCount = maxOf(0, _dataArray.size - _realCalcCount)
        if (fillCount < _newDataArray.size) {
            if (_dataArray.size < _newDataArray.size) {
                for (x in _dataArray.size until _newDataArray.size) {
                    _dataArray.add(Double.NaN)
                }
            }
            for (x in fillCount until _dataArray.size) {
                if (_newDataArray.size > x) {
                    if (_newDataArray[x].isNaN() == false) {
                        _dataArray[x] = _newDataArray[x]
                    }
                }
            }
        }
    }

    /**
     * Returns (start index for recalculation, number of trailing positions to copy), where the
     * copy count is _calcPeriod + 1. The start is the smaller of two values, each floored at 0:
     * the first NaN index from 100 onward (or the last index) minus the lookback, and the last
     * index minus the lookback and _calcPeriod.
     */
    fun getRealCalcIndexCount(_dataArray: ArrayList<Double>, _drawOffsetFromBack: Int, _calcPeriod: Int): Pair<Int, Int> {
        var canDraw_end_index: Int = _dataArray.size - 1
        val endValueIndex = 100
        // Arrays of 100 values or fewer skip the NaN scan and use their last index.
        if (endValueIndex <= _dataArray.size - 1) {
            var index = _dataArray.size - 1
            // The downward scan overwrites the index at each NaN it finds, so the result is the
            // lowest NaN index at or above 100.
            while (index >= endValueIndex) {
                if (_dataArray[index].isNaN()) {
                    canDraw_end_index = index
                }
                index--
            }
        }

        val this_calc_period = _calcPeriod
        val canDraw_end_count = _dataArray.size - 1 - _drawOffsetFromBack
        val limited = minOf(maxOf(0, canDraw_end_index - _drawOffsetFromBack), maxOf(0, canDraw_end_count - this_calc_period))
        val real_canDraw_count = limited

        return Pair(real_canDraw_count, this_calc_period + 1)
    }

    /**
     * Incremental moving average: recompute from the computed start and merge the last _calcPeriod
     * + 1 values back. _drawOffsetFromBack serves as the lookback and is also passed as the
     * averaging period.
     */
    fun updateMovingAverageData(_dataArray: ArrayList<Double>, _mathType: Int, _calcDataArray: ArrayList<Double>, _drawOffsetFromBack: Int, _calcPeriod: Int) {
        val real_calc_count_and_real_calc_period = getRealCalcIndexCount(_dataArray, _drawOffsetFromBack, _calcPeriod)
        val real_canDraw_count = real_calc_count_and_real_calc_period.first
        val real_canDraw_period = real_calc_count_and_real_calc_period.second

        if (real_canDraw_count >= 0 && real_canDraw_period >= 0) {
            // For the exponential type the stored series itself seeds the continuation, so earlier
            // EMA values carry over.
            val movingAvOriginRst = if(_mathType == ChartCalcType.EXPONENTIAL)
                calcEAvg(_calcDataArray, _dataArray, _drawOffsetFromBack, real_canDraw_count)
            else
                getMovingAverage(_mathType, _calcDataArray, _drawOffsetFromBack, real_canDraw_count)

            copyData(_dataArray, movingAvOriginRst, real_canDraw_period)
        }
    }

    /**
     * Incremental crossover flags with a lookback of 1. Indices up to the computed start come back
     * NaN from getCrossUp and are left untouched, because copyData ignores NaN.
     */
    fun updateCrossUpData(_dataArray: ArrayList<Double>, _dataArray1: ArrayList<Double>, _dataArray2: ArrayList<Double>, _calcPeriod: Int) {
        val real_calc_count_and_real_calc_period = getRealCalcIndexCount(_dataArray, 1, _calcPeriod)
        val real_canDraw_count = real_calc_count_and_real_calc_period.first
        val real_canDraw_period = real_calc_count_and_real_calc_period.second

        if (real_canDraw_count >= 0 && real_canDraw_period >= 0) {
            val crossUpDatas = getCrossUp(_dataArray1, _dataArray2, real_canDraw_count)
            copyData(_dataArray, crossUpDatas, real_canDraw_period)
        }
    }

    fun updateCrossDownData(_dataArray: ArrayList<Double>, _dataArray1: ArrayList<Double>, _dataArray2: ArrayList<Double>, _calcPeriod: Int) {
        val real_calc_count_and_real_calc_period = getRealCalcIndexCount(_dataArray, 1, _calcPeriod)
        val real_canDraw_count = real_calc_count_and_real_calc_period.first
        val real_canDraw_period = real_calc_count_and_real_calc_period.second

        if (real_canDraw_count >= 0 && real_canDraw_period >= 0) {
            val crossDownDatas = getCrossDown(_dataArray1, _dataArray2, real_canDraw_count)
            copyData(_dataArray, crossDownDatas, real_canDraw_period)
        }
    }

    /**
     * Writes value labels over shapes; _shapeBounds is indexed by visible position, not by data
     * index. Type 1 labels only the right-most visible value, right aligned, while other types
     * label every visible value, centered. Zero values are skipped unless annotationShowZero is
     * set, and log axes show the value's logarithm.
     */
    fun drawAnnotation(_canvas: Canvas, _indicatorData: ArrayList<Double>, _shapeBounds: Array<RectF>, _clip: Boolean) {

        if (_shapeBounds.size == 0) {
            return
        }

        if (config.annotationType == 1) {
            // Find the latest value to annotate
            var lastValidData: Double? = null
            var lastValidIndex = -1
            // Scans from the right; the loop ends at the first value that passes the filters.
            for (i in (chartView.drawDataCount - 1) downTo 0) {
                if (_shapeBounds.size > i) {
                    val realIndex = chartView.drawDataIndex + i

                    if (realIndex < 0 || realIndex >= _indicatorData.size) {
                        continue
                    }

                    val data = _indicatorData[realIndex]
                    if (!data.isNaN() && !data.isInfinite()) {
                        if (config.annotationShowZero || data != 0.0) {
                            lastValidData = data
                            lastValidIndex = i
                        }
                    } else {
                        continue
                    }
                } else {
                    continue
                }

                if (lastValidData != null) break
            }

            if (lastValidData != null) {
                val dataToDisplay = if (config.isLog) DChartUtil.getLog(lastValidData) else lastValidData
                drawAnnotationText(_canvas, dataToDisplay, DChartUtil.ChartTextAlignment.RIGHT, _shapeBounds[lastValidIndex], _clip)
            }
        }
        else {
            // Loop through the data and draw annotations for each valid point
            for (i in 0 until chartView.drawDataCount) {
                if (_shapeBounds.size > i) {
                    val realIndex = chartView.drawDataIndex + i

                    if (realIndex < 0 || realIndex >= _indicatorData.size) {
                        continue
                    }

                    val data = _indicatorData[realIndex]
                    if (!data.isNaN() && !data.isInfinite()) {
                        if (config.annotationShowZero || data != 0.0) {
                            val dataToDisplay = if (config.isLog) DChartUtil.getLog(data) else data
                            drawAnnotationText(_canvas, dataToDisplay, DChartUtil.ChartTextAlignment.CENTER, _shapeBounds[i], _clip)
                        }
                    }
                }
            }
        }
    }

    /**
     * Formats the value with the graph's decimal places and sign prefixes, then wraps it in the
     * configured prefix and suffix.
     */
    private fun drawAnnotationText(_canvas: Canvas, _data: Double, _textAlignment: DChartUtil.ChartTextAlignment, _shapeBounds: RectF, _clip: Boolean) {
        // Format the data for display
        val formattedData = DChartUtil.getFormattedIndicatorValue(_data, DChartUtil.getGraphDecimalPoint(chartView, this), false, config.positivePrefix, config.negativePrefix)
        val annotationText = "${config.annotationPrefix}$formattedData${config.annotationSuffix}"

        val bound = DChartUtil.getTextSize(annotationText, annotationFontSize)
        var cx = _shapeBounds.centerX() + annotationOffsetX
        // The text is centered horizontally on the shape plus annotationOffsetX and raised half
        // its height above the shape's top. annotationOffsetY is added for values ≥ 0 and
        // subtracted for negative ones.
        var cy = _shapeBounds.top - bound.height() / 2
        cy += (if (_data >= 0) 1 else -1) * annotationOffsetY
        
        // Save canvas state before clipping and rotation
        _canvas.save()

        // Clip to the shape bounds if requested
        if (_clip) _canvas.clipRect(_shapeBounds)

        // Rotation pivots on the text's vertical middle at the anchor x. Alignment setting 1 then
        // moves the anchor right by half the text width and setting 2 left, mirrored for negative
        // values. save and restore undo both the clip and the rotation.
        if (config.annotationRotateDegrees != 0f) {
            var dAnchorGap = 0f
            when (config.annotationRotateHorizontalAlignment) {
                1 -> dAnchorGap = bound.width() / 2
                2 -> dAnchorGap = -bound.width() / 2f
            }

            // When value is negative, position is needed to be adjusted horizontally
            if (_data < 0) dAnchorGap = -dAnchorGap

            // Rotate the Anchor position of text.
            val fAnnotationRotateAnchorHeight = cy + bound.height() / 2
            _canvas.rotate(config.annotationRotateDegrees, cx, fAnnotationRotateAnchorHeight)
            cx += dAnchorGap
        }

        // Draw the annotation text at the calculated position
        DChartUtil.drawTextAt(_canvas, cx, cy, annotationText, annotationFontSize, config.annotationFontColor, _textAlignment)

        // Restore canvas to original state
        _canvas.restore()
    }
}
