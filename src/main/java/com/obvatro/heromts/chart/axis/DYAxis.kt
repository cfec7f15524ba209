/*
 * Draws the vertical value axis beside one chart block. It draws grid-line value labels,
 * current-price and indicator value boxes, extra-line boxes, the last date/time, HC/LC rates, the
 * visible data count box and the block moving handle. The owner calls applyDensity (init already
 * does this), then updateRect with the axis rectangle, then updateMargins, and only then the draw
 * methods; each public draw method returns early while rect has zero width. updateRect measures
 * the one-line text height and lays out the count box and handle rectangles, and updateMargins
 * turns block padding into the limits that keep labels inside the block. drawText refills
 * textYpList with label y positions, and drawHCLC reads that list to place its text, so drawText
 * must run before drawHCLC in the same frame.
 */
package com.obvatro.heromts.chart.axis

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.drawable.Drawable
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.data.DChartDataManager
import com.obvatro.heromts.chart.graph.DGraph
import com.obvatro.heromts.chart.graph.type.chart.DHeikinAshiGraph
import com.obvatro.heromts.chart.graph.type.extra.DIntradayGraph
import com.obvatro.heromts.chart.util.DChartGlobalImage
import com.obvatro.heromts.chart.util.DChartUtil
import java.math.RoundingMode

/**
 * One axis per block. The constructor stores the chart view and block and converts the config's
 * unscaled sizes to pixels at once, so the pixel fields are ready before the first layout pass.
 */
class DYAxis(_chartView: DMTSChartView, _block: DBlock) {

    /**
     * Sizes here are unscaled; the pixel fields below are copies made by applyDensity, so after
     * changing this config, applyDensity must run again or the old pixel sizes stay in use.
     */
    var config: DYAxisConfig = DYAxisConfig()
    var chartView: DMTSChartView
    /**
     * Declared nullable although the constructor always sets it; every method that needs the block
     * returns early when it is null.
     */
    var block: DBlock? = null
    var rect: RectF = RectF()
    /**
     * Rebuilt by updateRect only while isVisibleDrawDataCount is on; otherwise it keeps its
     * previous value, which starts as an empty rect.
     */
    var drawDataCountBoxRect: RectF = RectF()
    /**
     * Hit and draw area for the block moving handle, placed by updateRect from offsets and sizes
     * owned by the chart view.
     */
    var blockMovingHandleRect: RectF = RectF()

    /**
     * Measured size of a single space at fontSize, set in updateRect. It is the one-line height
     * used for label clamping, overlap tests and centring. Until updateRect runs it is empty, so
     * margins computed earlier use a height of zero.
     */
    private var textSize: RectF = RectF()

    /**
     * Pixel box heights set by applyDensity; the setters let a caller override them, but the next
     * applyDensity call overwrites the override.
     */
    private var smallBoxHeight = 0f
    private var bigBoxHeight = 0f
    /**
     * Cached target graph. getTargetGraph overwrites it whenever targetGraphIndex is positive and
     * in range, so a value set through setGraph can be replaced on the next draw.
     */
    private var graph: DGraph? = null
    /**
     * Shared by the triangle-pointer box drawers; they reset the shader, colour and style before
     * each fill so earlier use leaves no trace.
     */
    private val currentPriceBoxPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Reused outline for pointer boxes; it is reset at the start of each box so segments never
     * carry over.
     */
    private val currentPriceBoxPath = Path()
    private var fontSize = 0f

    private var fontMarginLeft = 0f
    private var fontMarginRight = 0f

    private var boxTriangleWidth = 0f

    private var boxCornerRadius = 0f

    private var boxMarginLeft = 0f
    private var boxMarginRight = 0f

    /**
     * Axis width minus both font margins. It is passed to drawTextAt as the width that labels are
     * fitted into.
     */
    private var innerRectWidth = 0f
    /**
     * Offset from the block's top that grid labels may not rise above; computed by updateMargins.
     */
    private var yGridMarginTop = 0f
    /**
     * Offset from the block's bottom that grid labels may not fall below; computed by
     * updateMargins.
     */
    private var yGridMarginBottom = 0f

    /**
     * Used by drawHCLC as the offset below the block padding when fewer than two label positions
     * are recorded.
     */
    private val lcMarginTop = DChartUtil.applyDensity(25f)
    /**
     * Label tops from the latest drawText pass, in list order, including labels later hidden by
     * the overlap test.
     */
    private val textYpList = ArrayList<Float>()

    init {
        chartView = _chartView
        block = _block
        applyDensity()
    }

    fun getGraph(): DGraph? {
        return graph
    }

    fun setGraph(graph: DGraph?) {
        this.graph = graph
    }


    fun getSmallBoxHeight(): Float {
        return smallBoxHeight
    }

    fun setSmallBoxHeight(smallBoxHeight: Float) {
        this.smallBoxHeight = smallBoxHeight
    }

    fun getBigBoxHeight(): Float {
        return bigBoxHeight
    }

    fun setBigBoxHeight(bigBoxHeight: Float) {
        this.bigBoxHeight = bigBoxHeight
    }

    /**
     * Converts the stored alignment code on every call, so a config change takes effect on the
     * next draw without any reset.
     */
    private fun getTextAlignment(): DChartUtil.ChartTextAlignment {
        return DChartUtil.ChartTextAlignment.init(config.textAlignment)
    }

    /**
     * Multiplies each unscaled size by the display density; for example fontSize 11 at density 3
     * gives 33 pixels. It also overwrites any box heights set through the setters.
     */
    fun applyDensity() {
        val density = DChartUtil.displayDensity
        fontSize = config.fontSize * density
        fontMarginLeft = config.fontMarginLeft * density
        fontMarginRight = config.fontMarginRight * density
        smallBoxHeight = config.smallBoxHeight * density
        bigBoxHeight = config.bigBoxHeight * density
        boxTriangleWidth = config.boxTriangleWidth * density
        boxCornerRadius = config.boxCornerRadius * density
        boxMarginLeft = config.boxMarginLeft * density
        boxMarginRight = config.boxMarginRight * density
    }

    /**
     * Keeps the passed RectF object itself rather than a copy, so later changes the caller makes
     * to that object move the axis too.
     */
    fun updateRect(_rect: RectF) {
        rect = _rect

        // 측정이 필요한 값
        textSize = DChartUtil.getTextSize(" ", fontSize)

        // Builds the count box only when visible. It spans the axis minus the font margins and
        // sits at the chart view's configured top margin and height.
        if (config.isVisibleDrawDataCount) {
            drawDataCountBoxRect = RectF().apply {
                left = rect.left + fontMarginLeft
                top = rect.top + chartView.drawDataCountBoxTopMargin
                right = rect.right - fontMarginRight
                bottom = top + chartView.drawDataCountBoxHeight
            }
        }

        // Always rebuilt. Its left and top are offsets from the axis rect, and its size is taken
        // directly from the chart view.
        blockMovingHandleRect = RectF().apply {
            left = rect.left + chartView.blockMovingHandleLeft
            top = rect.top + chartView.blockMovingHandleTop
            right = left + chartView.blockMovingHandleWidth
            bottom = top + chartView.blockMovingHandleHeight
        }

        // For example, a 60-pixel axis with left margin 4 and right margin 6 gives 50.
        innerRectWidth = rect.width() - fontMarginLeft - fontMarginRight
    }

    /**
     * Must run after updateRect, because it reads textSize and, when visible,
     * drawDataCountBoxRect.
     */
    fun updateMargins() {
        // 측정이 안된 상태라면 계산하지 않음
        val block = this.block ?: return

        // Half a text height is subtracted so that a label centred on the top grid line still
        // starts inside the padding. For example, paddingTop 20 and text height 12 give 14.
        yGridMarginTop = block.paddingTop - textSize.height() / 2

        if (chartView.config.showDrawDataCount && config.isVisibleDrawDataCount) {
            val drawDataCountBoxBottom = drawDataCountBoxRect.bottom
            // When the count box is shown, the larger of the two values wins, so labels start no
            // higher than the box bottom.
            yGridMarginTop = Math.max(yGridMarginTop, drawDataCountBoxBottom)
        }

        // Same half-height allowance at the bottom: paddingBottom 10 with text height 12 gives 4.
        yGridMarginBottom = block.paddingBottom - textSize.height() / 2

        if (chartView.config.showLastDatetime && config.isVisibleLastDateTime) {
            // Reserves at least one full text height when the last date/time label is shown at the
            // bottom.
            yGridMarginBottom = Math.max(yGridMarginBottom, textSize.height())
        }

    }


    /**
     * A targetGraphIndex of 0 or one out of range leaves the cached graph unchanged. If nothing is
     * cached, the block's first graph is returned but not cached. For example, with three graphs,
     * index 2 caches graphs[2], while index 3 changes nothing.
     */
    fun getTargetGraph(): DGraph? {
        val _block = block ?: return null

        if (config.targetGraphIndex > 0 && _block.graphs.size > config.targetGraphIndex) {
            graph = _block.graphs.get(config.targetGraphIndex)
        }

        return graph ?: _block.getFirstGraph()
    }

    /**
     * Heikin-Ashi graphs keep their data under a separate code, so the axis reads that code
     * instead of the graph's own. When there is no target graph, the result is an empty code.
     */
    fun getDataCode(): String {
        val targetGraph = getTargetGraph() ?: return ""
        val targetDataCode = targetGraph.dataCode

        return if (targetGraph is DHeikinAshiGraph) {
            targetGraph.heikinAshiDataCode
        } else {
            targetDataCode
        }
    }

    /**
     * Returns the chart view's data list for the code from getDataCode; this list drives the
     * last-visible-item lookups below.
     */
    fun getChartData(): ArrayList<DChartDataManager.ChartData>? {
        val dataCode = getDataCode()
        return chartView.getChartData(dataCode)
    }


    /**
     * Draws the grid labels with one of two placement strategies and then the optional suffix. A
     * hidden target graph draws nothing, not even the suffix.
     */
    fun drawText(_canvas: Canvas) {
        // 측정이 안된 상태라면 그리지 않음
        if (rect.width() == 0f) return

        val block = this.block ?: return

        val targetGraph = getTargetGraph() ?: return
        if (!targetGraph.config.isVisible) return

        // Calculation type 1 places labels at values from DChartUtil.getGridLineValues. Any other
        // value splits the padded block height into yGridLineCount equal steps.
        if (block.config.yGridLineCalcType == 1) {
            drawTextForCalculatedIncrement(_canvas)
        } else {
            drawTextForEqualDivision(_canvas)
        }

        if (config.isVisibleSuffix && targetGraph.config.suffix.isNotEmpty()) {
            val text = targetGraph.config.suffix
            // The suffix sits at the top right of the axis whatever the configured alignment,
            // because RIGHT is passed explicitly.
            val x = rect.right - fontMarginRight
            val y = rect.top

            //suffix 하나만 그릴땐 계산된 width를 넘겨줘야함
            DChartUtil.drawTextAt(
                _canvas, x, y, text, fontSize, config.fontColor, DChartUtil.ChartTextAlignment.RIGHT,
                innerRectWidth
            )
        }
    }

    /**
     * Draws a label for each computed grid value at that value's y. For an intraday graph, the
     * base-price label is drawn first and any grid label that would overlap it is skipped. A label
     * is also skipped when its top is not below the bottom of the last label drawn, so labels are
     * only drawn while y keeps increasing along the list.
     */
    private fun drawTextForCalculatedIncrement(canvas: Canvas) {
        val block = this.block ?: return
        val targetGraph = getTargetGraph() ?: return

        val targetDataCode = targetGraph.dataCode
        // Step type, decimal places, prefix and suffix come from the graph's own data code, not
        // the Heikin-Ashi code that getDataCode would return.
        val numStepType = chartView.getNumStepType(targetDataCode)
        val decimalPoint = chartView.getDecimalPoint(targetDataCode)
        val prefix = chartView.getPrefix(targetDataCode)
        val suffix = chartView.getSuffix(targetDataCode)
        val x = rect.right - fontMarginRight

        // Text anchor x: the left inner edge for LEFT alignment, otherwise the right inner edge.
        val rightX = if (getTextAlignment() == DChartUtil.ChartTextAlignment.LEFT) {
            rect.left + fontMarginLeft
        } else {
            x
        }

        // Stay NaN unless a base-price label is drawn; the overlap test in the loop runs only when
        // they are set.
        var baseLineTextTop = Float.NaN
        var baseLineTextBottom = Float.NaN

        if (targetGraph is DIntradayGraph) {

            if (targetGraph.isVisibleBaseline) {

                val min = targetGraph.getBasePrice()
                val colorStr = targetGraph.baselineColorString
                var yAxisText = DChartUtil.getFormattedIndicatorValue(
                    min, DChartUtil.getGraphDecimalPoint(chartView, targetGraph), true
                )
                // With showPercentage 1, the percent text replaces the formatted value; prefix and
                // suffix wrap either form.
                yAxisText = prefix + (if (targetGraph.config.showPercentage == 1) DChartUtil.getFormattedPercent(
                    min
                ) + "%" else yAxisText) + suffix

                // A NaN base price draws nothing and leaves the overlap bounds as NaN.
                if (!min.isNaN()) {
                    // Half a text height is subtracted so the label is centred on the base-price
                    // line.
                    val textY = targetGraph.getPointYByValue(min) - textSize.height() / 2f
                    val textRect = DChartUtil.drawTextAt(
                        canvas, rightX, textY, yAxisText, fontSize,
                        colorStr, getTextAlignment(), innerRectWidth
                    )
                    baseLineTextTop = textRect.top
                    baseLineTextBottom = textRect.bottom
                }
            }
        }

        //draw texts
        val gridLineValues = DChartUtil.getGridLineValues(block, targetGraph)

        //역순인경우는 무조건 오름 차순으로 처리
        if (targetGraph.config.isReverse) {
            // Sorts the returned list in place.
            gridLineValues.sort()
        }

        // textRect overlap을 체크 하기 위함 먼저 초기화
        var textRect = textSize

        // Cleared on every pass so drawHCLC never sees positions from an earlier frame.
        textYpList.clear()

        // Bottom edge of the last drawn label. Starting at 0.0 lets the first label draw at any
        // positive y.
        var selectTop = 0.0
        for (i in gridLineValues.indices) {
            // textVisibles, textPrefixes and textSuffixes are indexed by grid-line position.
            // Indices past the end of an array mean the label is visible and has no extra text.
            if (i < config.textVisibles.size) {
                if (!config.textVisibles[i]) continue
            }

            val prefixSize = config.textPrefixes.size



            val suffixText = if (i < config.textSuffixes.size) {
                config.textSuffixes[i]
            } else {
                ""
            }
            val prefixText = if (i < prefixSize) {
                config.textPrefixes[i]
            } else {
                ""
            }

            val value = gridLineValues[i]
            // Non-finite values are skipped entirely and are not recorded in textYpList.
            if (value.isNaN() || value.isInfinite()) continue

            var text = if (targetGraph.config.graphType == DGraph.GraphType.CHART) {
                // Price charts round down to the data code's step type and decimals; other graphs
                // use indicator formatting with the graph's own decimal count.
                DChartUtil.getFormattedPrice(value, numStepType, decimalPoint, RoundingMode.DOWN)
            } else {
                val decimalCnt = DChartUtil.getGraphDecimalPoint(chartView, targetGraph)

                // 블럭과 지표의 최소값이 0인데 음수 값이면 지표의 최소값으로 표시
                if (block.minValue == 0.0 && targetGraph.minValue == 0.0 && value < 0.0) {
                    DChartUtil.getFormattedIndicatorValue(targetGraph.minValue, decimalCnt, true)
                } else {
                    DChartUtil.getFormattedIndicatorValue(value, decimalCnt, true)
                }
            }

            text = if (targetGraph.config.showPercentage == 1) {
                DChartUtil.getFormattedPercent(value) + "%"
            } else {
                text
            }
            // Text order is per-line prefix, data-code prefix, value, data-code suffix, per-line
            // suffix.
            text = prefixText + prefix + text + suffix + suffixText
            // Centres the label on the value's y using the current textRect height.
            var textY = targetGraph.getPointYByValue(value) - textRect.height() / 2

            // The block's margin limits are applied first, bottom and then top, so when the block
            // is too short for one label, the top limit wins.
            val limitMinY = block.rect.top + yGridMarginTop
            val limitMaxY = block.rect.bottom - yGridMarginBottom

            if (textY + textRect.height() >= limitMaxY) {
                textY = limitMaxY - textRect.height()
            }
            if (textY < limitMinY) {
                textY = limitMinY
            }


            // A second clamp keeps the label inside the axis rect and above the x-axis padding.
            // For example, textY 495, height 12 and bottomRectY 500 give 488.
            val bottomRectY = rect.bottom - block.xAxisPadding
            val topRectY = rect.top
            if (textY < topRectY) {
                textY = topRectY
            }

            if (textY + textRect.height() > bottomRectY) {
                textY = bottomRectY - textRect.height()
            }

            if (selectTop < textY) {

                // A matching conditional colour overrides config.fontColor for this label only.
                val conditionalTextColor = getConditionalFontColor(
                    value, config.conditionalTextColor
                ) ?: config.fontColor

                // When a base-price label exists, a grid label is drawn only if it lies entirely
                // above or entirely below it. For example, a base label spanning 100 to 112
                // rejects a grid label spanning 105 to 117.
                if (!baseLineTextTop.isNaN()) {
                    val textBottom = textY.toDouble() + this.textSize.height()
                    if ((textY < baseLineTextTop && textBottom < baseLineTextTop) ||
                        (textY > baseLineTextBottom && textBottom > baseLineTextBottom)
                    ) {
                        textRect = DChartUtil.drawTextAt(
                            canvas, rightX, textY, text, fontSize, conditionalTextColor,
                            getTextAlignment(), innerRectWidth
                        )
                        selectTop = textY.toDouble() + textRect.height()
                    }
                } else {
                    textRect = DChartUtil.drawTextAt(
                        canvas, rightX, textY, text, fontSize, conditionalTextColor,
                        getTextAlignment(), innerRectWidth
                    )
                    selectTop = textY.toDouble() + textRect.height()
                }

            }

            // Recorded even when the label was suppressed, so the list keeps the clamped position
            // of every finite value.
            textYpList.add(textY)
        }
    }

    /**
     * Places yGridLineCount labels at equal pixel steps through the padded block height. Each
     * step's position is turned into a value by the graph, and that value is mapped back to a y
     * for drawing.
     */
    private fun drawTextForEqualDivision(canvas: Canvas) {
        val block = this.block ?: return
        val targetGraph = getTargetGraph() ?: return

        val targetDataCode = targetGraph.dataCode
        val numStepType = chartView.getNumStepType(targetDataCode)
        val decimalPoint = chartView.getDecimalPoint(targetDataCode)
        val prefix = chartView.getPrefix(targetDataCode)
        val suffix = chartView.getSuffix(targetDataCode)

        val divisionCount = block.config.yGridLineCount

        // For example, a count of 5 with a padded height of 400 gives a gap of 100 and steps at 0,
        // 100, 200, 300 and 400. A count of 1 gives a single step at 0, and a count of 0 or less
        // draws nothing.
        val blockHeight = block.rect.height() - block.paddingTop - block.paddingBottom
        val gap = if (divisionCount > 1) {
            blockHeight / (divisionCount - 1)
        } else {
            blockHeight
        }

        var selectTop = 0.0

        //draw texts
        textYpList.clear()
        for (i in 0..<divisionCount) {
            if (i < config.textVisibles.size) {
                if (!config.textVisibles[i]) continue
            }
            // Per-line visibility, prefix and suffix work by index exactly as in the
            // calculated-increment path.
            val prefixSize = config.textPrefixes.size
            val suffixText: String = if (i < config.textSuffixes.size) {
                config.textSuffixes[i]
            } else {
                ""
            }
            val prefixText: String = if (i < prefixSize) {
                config.textPrefixes[i]
            } else {
                ""
            }

            // The step position is read back through getValueByPointY, and the label is placed at
            // the y that getPointYByValue gives for that value.
            val y = i * gap

            val value = targetGraph.getValueByPointY(y)
            val valueToY = targetGraph.getPointYByValue(value)
            // Formatting matches the calculated-increment path, including the rule that shows the
            // graph minimum for negative values when both minimums are 0.
            var text: String = if (targetGraph.config.graphType == DGraph.GraphType.CHART) {
                DChartUtil.getFormattedPrice(value, numStepType, decimalPoint, RoundingMode.DOWN)
            } else {
                val decimalCnt = DChartUtil.getGraphDecimalPoint(chartView, targetGraph)

                // 블럭과 지표의 최소값이 0인데 음수 값이면 지표의 최소값으로 표시
                if (block.minValue == 0.0 && targetGraph.minValue == 0.0 && value < 0.0) {
                    DChartUtil.getFormattedIndicatorValue(targetGraph.minValue, decimalCnt, true)
                } else {
                    DChartUtil.getFormattedIndicatorValue(value, decimalCnt, true)
                }
            }
            text = if (targetGraph.config.showPercentage == 1) DChartUtil.getFormattedPercent(value) + "%" else text
            text = prefixText + prefix + text + suffix + suffixText

            // The anchor depends only on alignment; it is recomputed on each iteration with the
            // same result.
            var x = rect.right - fontMarginRight
            if (getTextAlignment() == DChartUtil.ChartTextAlignment.LEFT) {
                x = rect.left + fontMarginLeft
            }

            // Unlike the other path, this always uses the one-line height, because drawn label
            // sizes are not fed back.
            var textY = valueToY - textSize.height() / 2
            val limitMinY = block.rect.top + yGridMarginTop
            val limitMaxY = block.rect.bottom - yGridMarginBottom

            // Same two-stage clamp as the calculated path: first the block's margin limits, then
            // the axis rect above the x-axis padding.
            if (textY + textSize.height() >= limitMaxY) {
                textY = limitMaxY - textSize.height()
            }
            if (textY < limitMinY) {
                textY = limitMinY
            }


            val bottomRectY = rect.bottom - block.xAxisPadding
            val topRectY = rect.top
            if (textY < topRectY) {
                textY = topRectY
            }

            if (textY + textSize.height() > bottomRectY) {
                textY = bottomRectY - textSize.height()
            }

            // A label is drawn only when its top is below the previous drawn label's bottom. The
            // position is recorded in textYpList either way.
            if (selectTop < textY) {

                val conditionalTextColor = getConditionalFontColor(
                    value, config.conditionalTextColor
                ) ?: config.fontColor

                DChartUtil.drawTextAt(
                    canvas, x, textY, text, fontSize, conditionalTextColor, getTextAlignment(),
                    innerRectWidth
                )

                selectTop = textY.toDouble() + textSize.height()
            }
            textYpList.add(textY)
        }
    }


    /**
     * Returns the colour of the first entry whose condition matches, so entry order sets priority.
     * Entries that do not split into exactly two parts on the bar character are ignored. A null
     * result makes callers fall back to config.fontColor. For example, entries ">=0|#FF0000" and
     * "<0|#0000FF" colour 0.0 with the first.
     */
    private fun getConditionalFontColor(value: Double, conditionalTextColors: Array<String>): String? {
        for (conditionalTextColor in conditionalTextColors) {
            // conditionalTextColor는 "조건|색상" 형태의 문자열
            val infoArray = conditionalTextColor.split("|")

            if (infoArray.size == 2) {
                val condition = infoArray[0]
                val colorCode = infoArray[1]
                if (evaluateCondition(value, condition)) {
                    return colorCode
                }
            }
        }
        return null
    }

    /**
     * Two-character operators are tested before one-character ones, so ">=5" is never read as ">"
     * with the number "=5". An unparsable number or an unknown operator, such as "!=" or a
     * condition with a leading space, returns false. "==" compares the doubles exactly.
     */
    private fun evaluateCondition(value: Double, condition: String): Boolean {

        if (condition.startsWith("==")) {
            val conditionValue = condition.substring(2).toDoubleOrNull()
            if (conditionValue != null && value == conditionValue) {
                return true
            }
        } else if (condition.startsWith(">=")) {
            val conditionValue = condition.substring(2).toDoubleOrNull()
            if (conditionValue != null && value >= conditionValue) {
                return true
            }
        } else if (condition.startsWith("<=")) {
            val conditionValue = condition.substring(2).toDoubleOrNull()
            if (conditionValue != null && value <= conditionValue) {
                return true
            }
        } else if (condition.startsWith(">")) {
            val conditionValue = condition.substring(1).toDoubleOrNull()
            if (conditionValue != null && value > conditionValue) {
                return true
            }
        } else if (condition.startsWith("<")) {
            val conditionValue = condition.substring(1).toDoubleOrNull()
            if (conditionValue != null && value < conditionValue) {
                return true
            }
        }

        return false
    }
    /**
     * Draws extra-line boxes first, then, if both the axis and chart-view switches allow, one
     * value box per visible graph in the block, not just the target graph. Later graphs in the
     * list paint over earlier ones.
     */
    fun drawCurrentPriceBox(_canvas: Canvas) {
        val block = this.block ?: return

        // 측정이 안된 상태라면 그리지 않음
        if (rect.width() == 0f) return

        // EXTRA_LINE 그리기
        if (chartView.config.showExtraLine) {
            // Extra-line boxes depend only on the chart-view switch and are drawn even when
            // current-price boxes are turned off.
            drawExtraLineBox(_canvas)
        }

        // 설정 확인: DYAxisConfig(isVisibleCurrentPriceBox), DMTSChartViewConfig(showCurrentPriceBox)
        if (!config.isVisibleCurrentPriceBox || !chartView.config.showCurrentPriceBox) {
            return
        }

        // DGraph 별 현재가 박스 그리기 => DGraphConfig(isVisible, showYAxisCurrentPriceBox)
        for (graph in block.graphs) {
            val graphConfig = graph.config

            if (!(graphConfig.isVisible && graphConfig.showYAxisCurrentPriceBox)) {
                continue
            }

            // 기간별 차트, 지표선 모두 현재가 표시 가능
            if (graphConfig.graphType == DGraph.GraphType.CHART) {
                drawChartPriceBox(_canvas, graph)
            } else {
                drawIndicatorValueBox(_canvas, graph)
            }
        }
    }


    // 차트 기간별 현재가 박스 그리기
    private fun drawChartPriceBox(canvas: Canvas, graph: DGraph) {
        // Finds the close to show, chooses a reference price for the change and colour, clamps the
        // box into the block and draws a small or big box. Data is read under the axis's own data
        // code, which takes Heikin-Ashi into account, while formatting uses the passed graph's
        // data code.
        val block = this.block ?: return

        // 측정이 안된 상태라면 그리지 않음
        if (rect.width() == 0f) return

        val rawDataCode = getDataCode()
        val targetDataCode = graph.dataCode

        val tempChartData = chartView.getChartData(rawDataCode)

        if (tempChartData == null || tempChartData.size <= 0) {
            return
        }

        // Defaults to the newest item. With currentPriceBoxShowLastDrawData it is the last visible
        // item, drawDataIndex + drawDataCount - 1, kept between 0 and size - 1. For example, index
        // 90, count 20 and size 100 give 109, which becomes 99.
        var targetIndex = tempChartData.size - 1
        if (chartView.config.currentPriceBoxShowLastDrawData) {
            var endIndex = chartView.drawDataIndex + (chartView.drawDataCount - 1)
            if (endIndex < 0) {
                endIndex = 0
            }
            targetIndex = if (endIndex < tempChartData.size) endIndex else tempChartData.size - 1

            // A NaN or infinite close makes the search step back to the nearest finite one. If
            // none exists, the index stays and the NaN close later stops the draw at the NaN
            // check.
            if (tempChartData.size > targetIndex) {
                val tempClosePrice = tempChartData[targetIndex].closePrice
                if (tempClosePrice.isNaN() || tempClosePrice.isInfinite()) {
                    for (i in targetIndex - 1 downTo 0) {
                        val newClosePrice = tempChartData[i].closePrice
                        if (!newClosePrice.isNaN() && !newClosePrice.isInfinite()) {
                            //다음 데이터가 정상일 경우
                            targetIndex = i
                            break
                        }
                    }
                }
            }
        }

        val closePrice = tempChartData[targetIndex].closePrice
        // 현재가박스 중심 y (위아래 짤림 처리 대상)
        var adjustedBoxY = graph.getPointYByValue(closePrice)

        val fromMinute = chartView.periodType === DMTSChartView.PeriodType.PERIOD_MINUTE
        val fromTick = chartView.periodType === DMTSChartView.PeriodType.PERIOD_TICK
        val fromDay = chartView.periodType === DMTSChartView.PeriodType.PERIOD_DAY
        var boxPriceBasePrice: Double
        var isRealtimeBasePrice = false

        // 기본가 퍼센트 사용 설정시 우선순위에 따라 기준가/전일종가 선택
        if (chartView.config.useBasePricePercent) {
            if (fromMinute || fromTick) {
                val basePrice = chartView.codePriceMap[rawDataCode]?.basePrice
                val prevClosePrice = chartView.codePriceMap[rawDataCode]?.prevClosePrice

                // Priority 1 tries the previous close, then the base price. Priority 2 tries the
                // base price, then the previous close. Any other priority uses only the previous
                // close.
                boxPriceBasePrice = when (chartView.config.useBasePricePercentPriority) {
                    1 -> {
                        if (prevClosePrice != null && !prevClosePrice.isNaN()) prevClosePrice
                        else if (basePrice != null && !basePrice.isNaN()) basePrice
                        else getYesterdayClosePriceForMinuteTick(tempChartData)
                    }

                    2 -> {
                        if (basePrice != null && !basePrice.isNaN()) basePrice
                        else if (prevClosePrice != null && !prevClosePrice.isNaN()) prevClosePrice
                        else getYesterdayClosePriceForMinuteTick(tempChartData)
                    }

                    else -> {
                        if (prevClosePrice != null && !prevClosePrice.isNaN()) prevClosePrice
                        else getYesterdayClosePriceForMinuteTick(tempChartData)
                    }
                }
            } else if (fromDay && targetIndex == tempChartData.size - 1) {
                val basePrice = chartView.codePriceMap[rawDataCode]?.basePrice
                val prevClosePrice = chartView.codePriceMap[rawDataCode]?.prevClosePrice

                when (chartView.config.useBasePricePercentPriority) {
                    1 -> {
                        if (prevClosePrice != null && !prevClosePrice.isNaN()) {
                            boxPriceBasePrice = prevClosePrice
                            isRealtimeBasePrice = true
                        } else if (basePrice == null || basePrice.isNaN()) {
                            // Priority 1 on day charts: with neither real-time price usable, the
                            // reference comes from the chart data instead.
                            boxPriceBasePrice = getPrevClosePrice(rawDataCode, targetIndex)
                        } else {
                            boxPriceBasePrice = basePrice
                            isRealtimeBasePrice = true
                        }
                    }

                    // Priority 2 uses the base price without marking it real-time, so the sign
                    // below then comes from the candle data rather than a direct comparison.
                    2 -> {
                        if (basePrice != null && !basePrice.isNaN()) {
                            boxPriceBasePrice = basePrice
                        } else if (prevClosePrice != null && !prevClosePrice.isNaN()) {
                            boxPriceBasePrice = prevClosePrice
                            isRealtimeBasePrice = true
                        } else {
                            boxPriceBasePrice = getPrevClosePrice(rawDataCode, targetIndex)
                        }
                    }

                    else -> {
                        if (prevClosePrice == null || prevClosePrice.isNaN()) {
                            boxPriceBasePrice = getPrevClosePrice(rawDataCode, targetIndex)
                        } else {
                            boxPriceBasePrice = prevClosePrice
                            isRealtimeBasePrice = true
                        }
                    }
                }
            } else {
                boxPriceBasePrice = getPrevClosePrice(rawDataCode, targetIndex)
            }
        } else {
            boxPriceBasePrice = getPrevClosePrice(rawDataCode, targetIndex)
        }

        val chartData = tempChartData

        // A single data item has no earlier item, so the map's base price replaces whatever was
        // chosen, even when it is NaN, and is marked real-time.
        if (tempChartData.size == 1) {
            val codePriceData = chartView.codePriceMap[rawDataCode]
            if (codePriceData != null) {
                boxPriceBasePrice = codePriceData.basePrice
                isRealtimeBasePrice = true
            }
        }


        var diff = 0.0
        var changePricePercent = 0.0

        // A NaN reference leaves both the change and the percent at 0.
        if (!boxPriceBasePrice.isNaN()) {
            changePricePercent = DChartUtil.getPercent(closePrice, boxPriceBasePrice)
            diff = closePrice - boxPriceBasePrice
        }

        // Types 1 and 2 use the two-line big box: type 1 shows the percent change and type 2 shows
        // the price difference.
        val isBigBoxSize =
            chartView.config.currentPriceBoxType == 1 || chartView.config.currentPriceBoxType == 2

        val boxHeight = if (isBigBoxSize) bigBoxHeight else smallBoxHeight

        val half = boxHeight / 2
        // Price boxes are clamped to the full block rect, ignoring padding and margins. For
        // example, box height 20, centre y 5 and block top 0 give top 0 and centre 10.
        var boxTop = adjustedBoxY - half
        val topRectY = block.rect.top
        val bottomRectY = block.rect.bottom

        if (boxTop < topRectY) {
            adjustedBoxY = topRectY + half
            boxTop = topRectY
        }

        if (boxTop + boxHeight > bottomRectY) {
            boxTop = bottomRectY - boxHeight
            adjustedBoxY = bottomRectY - half
        }

        // Checked after clamping, because comparisons with NaN are false and leave a NaN position
        // unchanged.
        if (boxTop.isNaN()) {
            return
        }

        val numStepType = chartView.getNumStepType(targetDataCode)
        val decimalPoint = chartView.getDecimalPoint(targetDataCode)
        val currentPrice = DChartUtil.getFormattedPrice(closePrice, numStepType, decimalPoint, RoundingMode.DOWN)
        var candleSign: DChartUtil.ChartSign
        // A real-time reference is compared directly, and an equal price counts as DOWN. Otherwise
        // the sign comes from the candle data, and for minute or tick charts with
        // useBasePricePercent the percent decides, with 0 counting as UP.
        if (!boxPriceBasePrice.isNaN() && isRealtimeBasePrice) {
            candleSign = if (boxPriceBasePrice < closePrice) {
                DChartUtil.ChartSign.UP
            } else {
                DChartUtil.ChartSign.DOWN
            }
        } else {
            candleSign = DChartUtil.getCandleSignForChartPriceBox(
                chartData, targetIndex,
                chartView.periodType
            )
            if (chartView.config.useBasePricePercent &&
                (chartView.periodType === DMTSChartView.PeriodType.PERIOD_MINUTE || chartView.periodType === DMTSChartView.PeriodType.PERIOD_TICK)
            ) {
                //분/틱일 경우 등락률이 0일때도 상승으로 처리
                candleSign = if (changePricePercent >= 0) DChartUtil.ChartSign.UP else DChartUtil.ChartSign.DOWN
            }
        }

        val fontColorString: String
        val boxColor = graph.getCandleColor(candleSign)
        // A non-empty first boxFontColorsOnYAxis entry wins. Otherwise bright box colours get the
        // chart view's dark font and other colours get the axis box font colour.
        if (graph.config.boxFontColorsOnYAxis.size > 0 && graph.config.boxFontColorsOnYAxis[0].length > 0) {
            fontColorString = graph.config.boxFontColorsOnYAxis[0]
        } else {
            fontColorString = if (DChartUtil.isBrightColor(boxColor)) {
                chartView.config.darkFontColor
            } else {
                config.boxFontColor
            }
        }

        if (isBigBoxSize) {
            val changePriceOrPercent: String
            changePriceOrPercent = if (chartView.config.currentPriceBoxType == 1) {
                DChartUtil.getFormattedPercent(changePricePercent) + "%"
            } else {
                // The difference rounds HALF_UP, while the current price above rounds DOWN.
                DChartUtil.getFormattedPrice(diff, numStepType, decimalPoint, RoundingMode.HALF_UP)
            }
            drawBigPriceBox(canvas, currentPrice, changePriceOrPercent, boxTop, adjustedBoxY, boxColor, fontColorString)
        } else {
            drawSmallPriceBox(canvas, currentPrice, boxTop, adjustedBoxY, boxColor, fontColorString)
        }
    }

    /**
     * Asks the chart view for the price one item before targetIndex. A null result becomes NaN,
     * which later leaves the change at zero and sends the sign to the candle-data path.
     */
    private fun getPrevClosePrice(targetDataCode: String, targetIndex: Int): Double {
        val prevClosePrice = chartView.getLatestPrice(targetDataCode, targetIndex - 1)
        return prevClosePrice?.toDouble() ?: Double.NaN
    }

    /**
     * Walks back from the newest item to the first whose date differs from the newest date and
     * returns its close, which is the last close of the preceding date. Returns NaN when every
     * item shares one date or the list is empty. For example, dates [20, 21, 21] return the close
     * of the first item.
     */
    private fun getYesterdayClosePriceForMinuteTick(tempChartData: ArrayList<DChartDataManager.ChartData>): Double {

        val latestDate: Int = tempChartData.lastOrNull()?.date ?: 0

        for (i in tempChartData.size - 1 downTo 0) {
            val data = tempChartData[i]
            if (latestDate != data.date) {
                return data.closePrice
            }
        }

        return Double.NaN
    }

    // 지표선 현재가 값 박스 그리기
    private fun drawIndicatorValueBox(canvas: Canvas, graph: DGraph) {
        // 측정이 안된 상태라면 그리지 않음
        if (rect.width() == 0f) return

        // Shows the value of the graph's first indicator series at the last visible index,
        // optionally stepping back to a finite value, and draws it in a small box filled with that
        // series' draw colour.
        val block = this.block ?: return

        val indicatorData = graph.getIndicatorData(0)
        val targetDataCode = graph.dataCode

        var targetValue = Double.NaN
        var intervalCount = 0

        if (indicatorData != null) {
            var dataIndex = 0
            val dataLength = indicatorData.size
            if (dataLength > 0) {
                // Unlike drawChartPriceBox, the last visible index is always used here;
                // currentPriceBoxShowLastDrawData only enables stepping back over non-finite
                // values.
                var endIndex = chartView.drawDataIndex + (chartView.drawDataCount - 1)
                if (endIndex < 0) {
                    endIndex = 0
                }
                dataIndex = if (endIndex < dataLength) endIndex else dataLength - 1
                if (chartView.config.currentPriceBoxShowLastDrawData) {
                    // 값이 NaN이면 이전의 정상 데이터를 찾음
                    if (dataLength > dataIndex) {
                        val tempValue = indicatorData[dataIndex]
                        if (tempValue.isNaN() || tempValue.isInfinite()) {
                            for (i in dataIndex - 1 downTo 0) {
                                val newValue = indicatorData[i]
                                if (!newValue.isNaN() && !newValue.isInfinite()) {
                                    //다음 데이터가 정상일 경우
                                    dataIndex = i
                                    break
                                }
                            }
                        }
                    }
                }

                targetValue = indicatorData[dataIndex]

                // 지표가 거래량가격대비, 거래량전일비교일 경우 두번째 데이터로 그리기
                if (java.lang.Double.isNaN(targetValue) || targetValue == 0.0) {
                    val identicalGraphArray: Array<String?> = arrayOf("거래량가격대비", "거래량전일비교")
                    if (listOf<String?>(*identicalGraphArray).contains(graph.config.graphName)) {
                        val referenceData = graph.getIndicatorData(1)
                        if (referenceData != null && referenceData.size > dataIndex) {
                            targetValue = referenceData[dataIndex]
                            intervalCount = 1
                        }
                    }
                }
            } else {
                targetValue = Double.NaN
            }
        }


        // Nothing is drawn when no usable value was found, including when the series is missing or
        // empty.
        if (!targetValue.isNaN()) {
            var adjustedBoxY = graph.getPointYByValue(targetValue)
            var boxTop = adjustedBoxY - smallBoxHeight / 2
            val topRectY = block.rect.top
            val bottomRectY = block.rect.height() + topRectY

            if (boxTop < topRectY) {
                adjustedBoxY = smallBoxHeight / 2 + topRectY
                boxTop = topRectY
            }

            if (boxTop > smallBoxHeight / 2 + bottomRectY) {
                boxTop = bottomRectY + smallBoxHeight / 2
                adjustedBoxY = boxTop + smallBoxHeight / 2
            }

            if (boxTop.isNaN()) {
                return
            }


            // offset is how far the box bottom extends past the chart view's bottom. When
            // positive, the box is raised by that amount and drawSmallPriceBox draws it without
            // the pointer triangle. For example, top 590, height 20 and view bottom 600 give
            // offset 10 and top 580.
            val offset = smallBoxHeight + boxTop - chartView.rect.bottom
            var isAdjustedPrice = false
            if (offset > 0) {
                // 하단 부분 짤림
                isAdjustedPrice = true
            }

            if (isAdjustedPrice) {
                boxTop -= offset
                adjustedBoxY -= offset
            }

            val numStepType = chartView.getNumStepType(targetDataCode)
            val decimalPoint = chartView.getDecimalPoint(targetDataCode)

            val prefix = chartView.getPrefix(targetDataCode)
            val suffix = chartView.getSuffix(targetDataCode)

            val targetValueText: String
            targetValueText = if (graph.config.graphType == DGraph.GraphType.CHART) {
                DChartUtil.getFormattedPrice(targetValue, numStepType, decimalPoint, RoundingMode.DOWN)
            } else {
                val decimalCnt = DChartUtil.getGraphDecimalPoint(chartView, graph)
                DChartUtil.getFormattedIndicatorValue(targetValue, decimalCnt, true)
            }
            // With showPercentage 1, the percent text replaces the formatted value before the
            // prefix and suffix are added.
            var targetValueText2 = if (graph.config.showPercentage == 1) DChartUtil.getFormattedPercent(targetValue) + "%" else targetValueText
            targetValueText2 = prefix + targetValueText2 + suffix
            // drawColors must hold at least intervalCount + 1 entries, since it is indexed without
            // a bounds check.
            val boxColor = DChartUtil.hexStringToColorInt(graph.config.drawColors[intervalCount])
            val fontColorString2: String = if (graph.config.boxFontColorsOnYAxis.size > 0 && graph.config.boxFontColorsOnYAxis[0].length > 0) {
                graph.config.boxFontColorsOnYAxis[0]
            } else {
                if (DChartUtil.isBrightColor(boxColor)) {
                    chartView.config.darkFontColor
                } else {
                    config.boxFontColor
                }
            }
            drawSmallPriceBox(
                canvas, targetValueText2, boxTop, adjustedBoxY, boxColor, fontColorString2,
                isAdjustedPrice
            )
        }
    }


    /**
     * Draws one small box for each entry stored under EXTRA_LINE_DATA_KEY for the axis's data
     * code, but only when the target graph is a price chart. value1 holds the price, value2 the
     * box colour, value3 an optional font colour, and value6 to value10 the dotted-border
     * settings.
     */
    private fun drawExtraLineBox(canvas: Canvas) {
        // 측정이 안된 상태라면 그리지 않음
        if (rect.width() == 0f) return

        val targetGraph = getTargetGraph() ?: return

        if (targetGraph.config.graphType != DGraph.GraphType.CHART) return

        val block = this.block ?: return

        // Vertical extent is the block minus its x-axis padding; only the top and bottom are read
        // below.
        val yAxisRect: RectF = RectF().apply {
            left = rect.left
            top = block.rect.top
            right = left + chartView.outerAreaRect.width()
            bottom = block.rect.bottom - block.xAxisPadding
        }

        val dataCode = getDataCode()

        val extraDataList = chartView.dataManager.getExtraData(dataCode, EXTRA_LINE_DATA_KEY) ?: return

        // Formatting uses the axis data code, so it matches the data the extra lines belong to.
        val numStepType = chartView.getNumStepType(dataCode)
        val decimalPoint = chartView.getDecimalPoint(dataCode)

        val prefix = chartView.getPrefix(dataCode)
        val suffix = chartView.getSuffix(dataCode)

        for (i in 0..<extraDataList.size) {
            val extraData = extraDataList

            // Entries whose value1 is not a number are skipped.
            val targetValue = extraData[i].value1.toDoubleOrNull() ?: continue


            if (targetValue.isNaN()) {
                continue
            }

            var adjustedBoxY = targetGraph.getPointYByValue(targetValue)


            val boxX = rect.left
            var boxTop = adjustedBoxY - smallBoxHeight / 2

            val topRectY = yAxisRect.top
            val bottomRectY = yAxisRect.bottom

            if (boxTop < topRectY) {
                adjustedBoxY = topRectY + smallBoxHeight / 2
                boxTop = topRectY
            }

            if (boxTop > bottomRectY + smallBoxHeight / 2) {
                boxTop = bottomRectY + smallBoxHeight / 2
                adjustedBoxY = boxTop + smallBoxHeight / 2
            }

            if (boxX.isNaN() || boxTop.isNaN()) {
                continue
            }

            // When the box bottom passes the axis bottom, the box is raised and loses its
            // triangle. Otherwise its top is kept at or below yGridMarginTop.
            val offset = boxTop + smallBoxHeight - yAxisRect.bottom
            var isAdjustedPrice = false
            if (offset > 0) {
                isAdjustedPrice = true
                boxTop -= offset
                adjustedBoxY -= offset
            } else {
                val limitY = yGridMarginTop
                if (boxTop < limitY) {
                    boxTop = limitY
                    adjustedBoxY = limitY + smallBoxHeight / 2
                }
            }


            val targetValueText: String
            targetValueText = if (targetGraph.config.graphType == DGraph.GraphType.CHART) {
                DChartUtil.getFormattedPrice(targetValue, numStepType, decimalPoint, RoundingMode.DOWN)
            } else {
                val decimalCnt = DChartUtil.getGraphDecimalPoint(chartView, targetGraph)
                DChartUtil.getFormattedIndicatorValue(targetValue, decimalCnt, true)
            }

            val targetValueText2 = prefix + targetValueText + suffix



            // value2 gives the box background colour.
            val fontColor = extraData[i].value2
            var boxColor = DChartUtil.hexStringToColorInt(fontColor)

            // Font colour priority is a non-empty value3, then the first boxFontColorsOnYAxis
            // entry, then the axis box font colour.
            var fontColorString = config.boxFontColor
            if (targetGraph.config.boxFontColorsOnYAxis.size > 0 && targetGraph.config.boxFontColorsOnYAxis[0].length > 0) {
                fontColorString = targetGraph.config.boxFontColorsOnYAxis[0]
            }
            if (extraData[i].value3 != "") {
                fontColorString = extraData[i].value3
            }

            // 점선 설정 처리 (1값이나 true값이면 점선 설정으로 판단)
            val valueStr = extraData.get(i).value6.trim { it <= ' ' }
            val isDrawDottedBox = valueStr == "1" || valueStr.equals("true", ignoreCase = true)
            var dottedBoxBorderColor: Int? = null
            var dottedBoxBorderWidth: Float? = null
            var dottedBoxDashType: Int? = null

            if (isDrawDottedBox) {
                val dottedBorderColorValue = extraData.get(i).value7
                var dottedBoxBorderColorString = ""

                if (!dottedBorderColorValue.isEmpty()) {
                    dottedBoxBorderColorString = dottedBorderColorValue
                }
                // An empty value7 falls back to the fixed colour -0x1.
                dottedBoxBorderColor = if (!dottedBoxBorderColorString.isEmpty()) DChartUtil.hexStringToColorInt(
                    dottedBoxBorderColorString
                ) else -0x1

                val dottedBoxBorderWidthValue = extraData.get(i).value8.toFloatOrNull() ?: Float.NaN
                // value8 is scaled through getGraphLineWidth; a missing or unparsable value uses
                // minimumLineWidth.
                dottedBoxBorderWidth = if (!dottedBoxBorderWidthValue.isNaN()) DChartUtil.getGraphLineWidth(dottedBoxBorderWidthValue) else DChartUtil.minimumLineWidth.toFloat()

                // value9 picks the dash pattern, and a missing or unparsable value means type 0.
                dottedBoxDashType = extraData.get(i).value9.toIntOrNull() ?: 0
                val dottedBoxBackgroundColorValue = extraData.get(i).value10

                // 박스 배경색 지정
                if (!dottedBoxBackgroundColorValue.isEmpty()) {
                    // A non-empty value10 replaces the value2 background, but only for dotted
                    // boxes.
                    boxColor = DChartUtil.hexStringToColorInt(extraData.get(i).value10)
                }
            }

            // Dotted settings only affect drawing when the box has no triangle, which happens when
            // the box was raised to fit or boxTriangleWidth is zero.
            drawSmallPriceBox(
                canvas, targetValueText2, boxTop, adjustedBoxY, boxColor, fontColorString,
                isAdjustedPrice, isDrawDottedBox, dottedBoxBorderColor, dottedBoxBorderWidth, dottedBoxDashType
            )
        }
    }


    /**
     * 소박스 그리기 (일반 차트용)
     * @param canvas
     * @param text
     * @param y 박스 상단 y
     * @param centerY 박스 중심 y
     * @param backgroundColor
     * @param fontColor
     * @param drawAdvancedBox
     * @param drawDottedBox
     * @param boxBorderColor
     * @param boxBorderWidth
     * @param boxDashType
     */
    private fun drawSmallPriceBox(
        canvas: Canvas,
        text: String,
        y: Float,
        centerY: Float,
        backgroundColor: Int,
        fontColor: String,
        drawAdvancedBox: Boolean = false,
        drawDottedBox: Boolean = false,
        boxBorderColor: Int? = null,
        boxBorderWidth: Float? = null,
        boxDashType: Int? = null
    ) {
        // The measured text width drives boxWidthToFit sizing, and its height centres the label on
        // centerY.
        val textRect = DChartUtil.getTextSize(text, this.fontSize)

        var boxWidth = this.rect.width()
        // When fitting, LEFT adds twice the larger of triangle width and left font margin; RIGHT
        // adds that larger value once plus the right font margin; other alignments add nothing.
        // For example, text 40, triangle 6 and margins 4 and 5 with RIGHT give 51.
        if (config.boxWidthToFit) {
            boxWidth = textRect.width()
            if (getTextAlignment() === DChartUtil.ChartTextAlignment.LEFT) {
                val triMargin = Math.max(this.boxTriangleWidth, this.fontMarginLeft) * 2
                boxWidth += triMargin
            } else if (getTextAlignment() === DChartUtil.ChartTextAlignment.RIGHT) {
                val triMargin = Math.max(this.boxTriangleWidth, this.fontMarginLeft) + this.fontMarginRight
                boxWidth += triMargin
            }
        }

        // The width never exceeds the axis width minus both box margins.
        boxWidth = Math.min(boxWidth, this.rect.width() - this.boxMarginLeft - this.boxMarginRight)

        // Other alignments keep the right-aligned default. For example, rect 300 to 360, width 51
        // and boxMarginRight 2 give left 307 and right 358.
        var boxLeft = this.rect.left - this.boxMarginRight + (this.rect.width() - boxWidth)
        var x = this.rect.right - this.boxMarginRight - this.fontMarginRight
        if (getTextAlignment() === DChartUtil.ChartTextAlignment.LEFT) {
            boxLeft = this.rect.left + this.boxMarginLeft
            x = boxLeft + Math.max(boxTriangleWidth, fontMarginLeft)
        } else if (getTextAlignment() === DChartUtil.ChartTextAlignment.RIGHT) {
            boxLeft = this.rect.left - this.boxMarginRight + (this.rect.width() - boxWidth)
            x = this.rect.right - this.boxMarginRight - this.fontMarginRight
        }

        var box = RectF(boxLeft, y, boxLeft + boxWidth, y + smallBoxHeight)

        // An adjusted box, one raised to fit, is drawn as a plain rectangle without the pointer
        // triangle.
        val triangleWidth = if (drawAdvancedBox) 0f else boxTriangleWidth

        if (triangleWidth == 0f) {
            // 삼각형 없는 박스 그리기
            val borderColor = boxBorderColor ?: 0
            val borderWidth = boxBorderWidth ?: 0f
            // A border is drawn only for dotted boxes with a non-zero colour and positive width.
            // The box is inset by half the width so the stroke stays within the original bounds,
            // and the radius shrinks by the same amount but not below 0. For example, width 2 and
            // radius 4 give an inset of 1 and radius 3.
            val hasBorder = drawDottedBox && borderColor != 0 && borderWidth > 0f
            if (hasBorder) {
                box = RectF(
                    box.left + borderWidth / 2f,
                    box.top + borderWidth / 2f,
                    box.right - borderWidth / 2f,
                    box.bottom - borderWidth / 2f
                )
            }
            val radius = if (hasBorder) {
                Math.max(0f, boxCornerRadius - borderWidth / 2f)
            } else {
                boxCornerRadius
            }
            if (radius > 0f) {
                DChartUtil.drawFillRoundedRect(canvas, box, backgroundColor, radius)
            } else {
                DChartUtil.drawFillRect(canvas, box, backgroundColor)
            }

            // 점선으로 보더 처리
            if (hasBorder) {
                // A null pattern for the dash type means a solid stroke.
                val dashPattern: FloatArray? = DChartUtil.getDashPattern(boxDashType ?: 0)

                if (dashPattern != null) {
                    if (radius > 0f) {
                        DChartUtil.drawDashRoundedRect(
                            canvas, box, borderColor, radius,
                            borderWidth, 0f, dashPattern
                        )
                    } else {
                        DChartUtil.drawDashRect(canvas, box, borderColor, borderWidth, 0f, dashPattern)
                    }
                } else {
                    // 일반 보더 처리
                    if (radius > 0f) {
                        DChartUtil.drawStrokeRoundedRect(canvas, box, borderColor, radius, borderWidth)
                    } else {
                        DChartUtil.drawRect(canvas, box, borderColor, borderWidth)
                    }
                }
            }
        } else {
            // draw rect with triangle
            if (boxCornerRadius > 0) {
                drawPriceBoxWithCorner(canvas, box, boxTriangleWidth, backgroundColor)
            } else {
                drawPriceBox(canvas, box, boxTriangleWidth, backgroundColor)
            }
        }
        val textY = centerY - textRect.height() / 2

        // The text fits the box width minus the larger of left margin and triangle, and the right
        // margin.
        val fixWidth = (boxWidth - Math.max(fontMarginLeft, boxTriangleWidth) - fontMarginRight)
        DChartUtil.drawTextAt(canvas, x, textY, text, fontSize, fontColor, getTextAlignment(), fixWidth)
    }

    /**
     * 대박스 그리기(가격과 등락 둘다 표시할 경우)
     * @param canvas
     * @param currentPrice
     * @param changePercentOrPrice
     * @param y 박스 상단 y
     * @param centerY 박스 중심 y
     * @param backgroundColor
     * @param fontColor
     */
    private fun drawBigPriceBox(
        canvas: Canvas,
        currentPrice: String,
        changePercentOrPrice: String,
        y: Float,
        centerY: Float,
        backgroundColor: Int,
        fontColor: String
    ) {
        // Draws two lines in one box of bigBoxHeight, the price above the change. When fitting,
        // the width follows the longer of the two lines.
        val totalWidth = this.rect.width()
        var boxWidth = totalWidth
        var boxLeft = this.rect.left - this.boxMarginRight + (this.rect.width() - boxWidth)
        var x = this.rect.right - this.boxMarginRight - this.fontMarginRight

        val currentPriceSize = DChartUtil.getTextSize(currentPrice, this.fontSize)
        val changePercentOrPriceSize = DChartUtil.getTextSize(changePercentOrPrice, this.fontSize)

        //가격 or 퍼센트 중 긴 값으로 박스 width 설정
        if (config.boxWidthToFit) {
            boxWidth = Math.max(currentPriceSize.width(), changePercentOrPriceSize.width())

            if (getTextAlignment() === DChartUtil.ChartTextAlignment.LEFT) {
                val triMargin = Math.max(this.boxTriangleWidth, this.fontMarginLeft) * 2
                boxWidth += triMargin
            } else if (getTextAlignment() === DChartUtil.ChartTextAlignment.RIGHT) {
                val triMargin = Math.max(this.boxTriangleWidth, this.fontMarginLeft) + this.fontMarginRight
                boxWidth += triMargin
            }
        }

        boxWidth = Math.min(boxWidth, this.rect.width() - this.boxMarginLeft - this.boxMarginRight)

        if (getTextAlignment() === DChartUtil.ChartTextAlignment.LEFT) {
            boxLeft = this.rect.left + this.boxMarginLeft
            // LEFT text starts fontMarginLeft from the box edge, without the triangle allowance
            // that the small box adds.
            x = boxLeft + this.fontMarginLeft
        } else if (getTextAlignment() === DChartUtil.ChartTextAlignment.RIGHT) {
            boxLeft = this.rect.left - this.boxMarginRight + (this.rect.width() - boxWidth)
            x = this.rect.right - this.boxMarginRight - this.fontMarginRight
        }

        val box = RectF(boxLeft, y, boxLeft + boxWidth, y + bigBoxHeight)
        val fixWidth = (boxWidth - Math.max(fontMarginLeft, boxTriangleWidth) - fontMarginRight)

        // A zero triangle width gives a plain or rounded rectangle; otherwise a pointer box is
        // drawn.
        if (boxTriangleWidth == 0f) {
            if (boxCornerRadius > 0f) {
                DChartUtil.drawFillRoundedRect(canvas, box, backgroundColor, boxCornerRadius)
            } else {
                DChartUtil.drawFillRect(canvas, box, backgroundColor)
            }
        } else {
            if (boxCornerRadius > 0f) {
                drawPriceBoxWithCorner(canvas, box, boxTriangleWidth, backgroundColor)
            } else {
                drawPriceBox(canvas, box, boxTriangleWidth, backgroundColor)
            }
        }

        // Splits the leftover height into three equal gaps around two lines of the price's height.
        // For example, box 40 and text 10 give gaps of about 6.67, with the price top at +6.67 and
        // the change top at about +23.33 from the box top.
        val spacing = (bigBoxHeight - (2.0f * currentPriceSize.height().toDouble())) / 3.0f

        val textY = (centerY - bigBoxHeight / 2 + spacing).toFloat()

        // 가격 그리기
        DChartUtil.drawTextAt(canvas, x, textY, currentPrice, this.fontSize, fontColor, getTextAlignment(), fixWidth)

        val changePercentY = (currentPriceSize.height() + textY + spacing).toFloat()

        // 등락(가격 or 등락률) 그리기
        DChartUtil.drawTextAt(canvas, x, changePercentY, changePercentOrPrice, this.fontSize, fontColor, getTextAlignment(), fixWidth)

    }

    /**
     * Builds a five-sided outline: the tip at the left middle, slanted edges to triX at top and
     * bottom, and a square right end. The shader is cleared so only the solid colour fills.
     */
    private fun drawPriceBox(canvas: Canvas, box: RectF, triangleWidth: Float, color: Int) {
        val triX = box.left + triangleWidth

        currentPriceBoxPath.reset()
        currentPriceBoxPath.moveTo(box.left, box.centerY())
        currentPriceBoxPath.lineTo(triX, box.top)
        currentPriceBoxPath.lineTo(box.right, box.top)
        currentPriceBoxPath.lineTo(box.right, box.bottom)
        currentPriceBoxPath.lineTo(triX, box.bottom)
        currentPriceBoxPath.lineTo(box.left, box.centerY())
        currentPriceBoxPath.close()

        currentPriceBoxPaint.shader = null
        currentPriceBoxPaint.color = color
        currentPriceBoxPaint.style = Paint.Style.FILL

        canvas.drawPath(currentPriceBoxPath, currentPriceBoxPaint)
    }


    /**
     * Like drawPriceBox, but the right corners are rounded with quadratic curves and the slanted
     * edges start triangleCornerRadius further right. The corner radius is limited to half the
     * shorter side; for example, a 50 by 20 box with radius 12 uses 10. The crossed points only
     * shape tmpRect, which is drawn only in debug mode.
     */
    private fun drawPriceBoxWithCorner(canvas: Canvas, box: RectF, triangleWidth: Float, color: Int) {
        val halfShortSide = (Math.min(box.width(), box.height()) / 2.0f).toFloat()
        val cornerRadius = Math.min(boxCornerRadius, halfShortSide)
        val triangleCornerRadius = Math.min(boxCornerRadius, triangleWidth)

        currentPriceBoxPath.reset()

        // The outline starts at the bottom edge just before the rounded corner and runs through
        // the pointer tip, along the top and down the right side.
        currentPriceBoxPath.moveTo(box.right - cornerRadius, box.bottom)

        //pointer의 좌표 지점
        val pPointF = PointF(box.left, box.centerY())

        //pointer라인 by 밑변
        val pathBLineX = box.left + triangleWidth + triangleCornerRadius
        val pathBLineP1 = PointF(pathBLineX, box.bottom)
        val pathBLineP2 = PointF(pPointF.x + triangleCornerRadius, box.top)
        val pathBLineP3 = PointF(pPointF.x + triangleCornerRadius, box.bottom)
        val pathBLineCrossedPoint =
            DChartUtil.getCrossedPoint(pPointF, pathBLineP1, pathBLineP2, pathBLineP3) ?: PointF()

        //pointer라인 by 윗변
        val pathTLineX = box.left + triangleWidth + triangleCornerRadius
        val pathTLineP1 = PointF(pathTLineX, box.top)
        val pathTLineP2 = PointF(pPointF.x + triangleCornerRadius, box.top)
        val pathTLineP3 = PointF(pPointF.x + triangleCornerRadius, box.bottom)
        val pathTLineCrossedPoint =
            DChartUtil.getCrossedPoint(pPointF, pathTLineP1, pathTLineP2, pathTLineP3) ?: PointF()

        val tmpRect = RectF(
            pPointF.x,
            pathTLineCrossedPoint.y,
            pathBLineCrossedPoint.x,
            pathBLineCrossedPoint.y
        )

        //박스 path
        currentPriceBoxPath.lineTo(pathBLineP1.x, pathBLineP1.y)
        currentPriceBoxPath.lineTo(pPointF.x, pPointF.y)
        currentPriceBoxPath.lineTo(pathTLineP1.x, pathTLineP1.y)
        currentPriceBoxPath.lineTo(box.right - cornerRadius, box.top)
        currentPriceBoxPath.quadTo(box.right, box.top, box.right, box.top + cornerRadius)
        currentPriceBoxPath.lineTo(box.right, box.bottom - cornerRadius)
        currentPriceBoxPath.quadTo(box.right, box.bottom, box.right - cornerRadius, box.bottom)
        currentPriceBoxPath.close()

        this.currentPriceBoxPaint.shader = null
        this.currentPriceBoxPaint.color = color
        this.currentPriceBoxPaint.style = Paint.Style.FILL

        canvas.drawPath(this.currentPriceBoxPath, this.currentPriceBoxPaint)


        if (DChartUtil.isDebug()) {
            //말풍선 꼬리의 디버그 라인용
            DChartUtil.drawRect(
                canvas, tmpRect, -0xff0100, 1f * DChartUtil.displayDensity
            )
        }
    }

    /**
     * Prints the date/time of the last visible item at the axis's left, centred vertically in the
     * x-axis strip at the block bottom. For example, block bottom 500, xAxisHeight 30 and text
     * height 12 give y = 470 + 9 = 479.
     */
    fun drawLastDateTime(_canvas: Canvas) {
        // 측정이 안된 상태라면 그리지 않음
        if (rect.width() == 0f) return
        if (!config.isVisibleLastDateTime) return

        val block = this.block ?: return

        val _dataArray = this.getChartData() ?: return
        if (_dataArray.size <= 0) return

        // 보정된 값이어야 함
        var selectedIndex = chartView.drawDataIndex + (chartView.drawDataCount - 1)
        if (selectedIndex < 0) {
            selectedIndex = 0
        }
        selectedIndex = if (selectedIndex < _dataArray.size) selectedIndex else _dataArray.size - 1

        val chartData = _dataArray.get(selectedIndex)
        val dateTimeStr =
            DChartUtil.getFormattedDateForAxis(chartView.periodType, chartData.date, chartData.time)

        val x = this.rect.left + this.fontMarginLeft
        val y = block.rect.bottom - this.chartView.xAxisHeight + (this.chartView.xAxisHeight - this.textSize.height()) / 2

        DChartUtil.drawTextAt(
            _canvas, x, y, dateTimeStr, fontSize, config.fontColor, DChartUtil.ChartTextAlignment.LEFT,
            innerRectWidth
        )
    }


    /**
     * Shows the last visible close as a percent relative to the target graph's current range: LC
     * against its minimum and HC against its maximum. For example, close 110, min 100 and max 120
     * give LC 10 and HC about -8.33.
     */
    fun drawHCLC(_canvas: Canvas) {
        // 측정이 안된 상태라면 그리지 않음
        if (rect.width() == 0f) return
        if (!config.isVisibleHCLC) return

        val block = this.block ?: return

        val targetGraph = getTargetGraph() ?: return

        val _dataArray = this.getChartData() ?: return
        if (_dataArray.size <= 0) return

        // 보정된 값이어야 함
        var selectedIndex = chartView.drawDataIndex + (chartView.drawDataCount - 1)
        if (selectedIndex < 0) {
            selectedIndex = 0
        }
        selectedIndex = if (selectedIndex < _dataArray.size) selectedIndex else _dataArray.size - 1

        //선택된 차트 데이터(가장 우측에 hclc 문구를 출력할 차트데이터)
        val chartData = _dataArray.get(selectedIndex)
        val currentClosePrice = chartData.closePrice

        val currentYAxismin = targetGraph.minValue
        val currentYAxismax = targetGraph.maxValue

        //높은종가, 낮은종가
        val lowCloseRate = ((currentClosePrice / currentYAxismin) - 1) * 100
        val highCloseRate = ((currentClosePrice / currentYAxismax) - 1) * 100

        val hcStr = "HC:" + DChartUtil.getFormattedPercent(highCloseRate)
        val lcStr = "LC:" + DChartUtil.getFormattedPercent(lowCloseRate)

        val x = this.rect.left + this.fontMarginLeft
        var y = block.rect.top + block.paddingTop + lcMarginTop

        //첫번째&두번째 축 사이의 텍스트를 출력해야 한다면
        if (textYpList.size >= 2) {
            val textSectionYSize = textYpList.get(1) - textYpList.get(0) - textSize.height() //(두번째 축 y - 첫번쨰 축y) - 텍스트 사이즈
            val textSectionY = textYpList.get(0) + textSectionYSize / 2
            y = textSectionY
        }

        // LC is drawn in the first up colour, and HC directly beneath it in the first down colour.
        val upColor = targetGraph.config.drawUpColors[0]
        val downColor = targetGraph.config.drawDnColors[0]

        //상승색,하락색으로 그려준다.
        val lcTextSize = DChartUtil.drawTextAt(
            _canvas, x, y, lcStr, this.fontSize, upColor, DChartUtil.ChartTextAlignment.LEFT,
            innerRectWidth
        )
        DChartUtil.drawTextAt(
            _canvas, x, y + lcTextSize.height(), hcStr, this.fontSize, downColor,
            DChartUtil.ChartTextAlignment.LEFT, innerRectWidth
        )
    }

    /**
     * Draws the visible data count centred in the box that updateRect laid out, with a fill, a
     * minimum-width border and centred text.
     */
    fun drawDrawDataCount(_canvas: Canvas) {
        // 차트 PreView 단순축소 모드가 아니고, 설정 활성 상태인 경우에만 표시
        if (!config.isVisibleDrawDataCount || chartView.isShownSpecialChart) {
            return
        }

        // 측정이 안된 상태라면 그리지 않음
        if (rect.width() == 0f) return

        val boxColor = DChartUtil.hexStringToColorInt(config.drawDataCountBoxBackgroundColor)
        val borderColor = DChartUtil.hexStringToColorInt(config.drawDataCountBoxBorderColor)
        val fontColorString = config.drawDataCountBoxFontColor

        DChartUtil.drawFillRect(_canvas, drawDataCountBoxRect, boxColor)
        DChartUtil.drawRect(_canvas, drawDataCountBoxRect, borderColor, DChartUtil.minimumLineWidth.toFloat())

        val text = "" + chartView.drawDataCount

        val x = drawDataCountBoxRect.left + drawDataCountBoxRect.width() / 2
        // Centres a one-line height in the box; for example, box height 24 and text 12 give a
        // 6-pixel top gap.
        val y = drawDataCountBoxRect.top + (drawDataCountBoxRect.height() - textSize.height()) / 2

        DChartUtil.drawTextAt(_canvas, x, y, text, fontSize, fontColorString, DChartUtil.ChartTextAlignment.CENTER)
    }

    /**
     * Block 이동 핸들 그리기
     */
    fun drawBlockMovingHandle(_canvas: Canvas) {
        // 차트 PreView 단순축소 모드가 아니고, Block이 2개를 넘을 때만 그림
        if (chartView.isShownSpecialChart) {
            return
        }

        // 측정이 안된 상태라면 그리지 않음
        if (rect.width() == 0f) return

        if (!(chartView.getShownBlocks().size > 2)) return

        val blockMovingHandleDrawable: Drawable? = DChartGlobalImage.blockMovingHandleDrawable

        if (blockMovingHandleDrawable == null) return

        // Insets the handle rect by the padding on every side; for example, a 40 by 40 rect with
        // padding 8 gives a 24 by 24 image area.
        val srcRect = RectF().apply {
            left = blockMovingHandleRect.left + chartView.blockMovingHandlePadding
            top = blockMovingHandleRect.top + chartView.blockMovingHandlePadding
            right = left + blockMovingHandleRect.width() - chartView.blockMovingHandlePadding * 2
            bottom = top + blockMovingHandleRect.height() - chartView.blockMovingHandlePadding * 2
        }

        DChartUtil.drawImageInRect(_canvas, srcRect, blockMovingHandleDrawable)

        // Debug mode outlines the full handle rect, not the padded image area.
        if (DChartUtil.isDebug()) {
            DChartUtil.drawRect(_canvas, blockMovingHandleRect, Color.BLACK, 1f)
        }
    }

    companion object {
        /**
         * Extra-data key under which drawExtraLineBox looks up the entries it draws.
         */
        const val EXTRA_LINE_DATA_KEY: String = "ExtraLine"
    }
}
