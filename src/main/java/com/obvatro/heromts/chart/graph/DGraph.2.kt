package com.obvatro.heromts.chart.graph

import com.obvatro.heromts.chart.DMTSCalculator
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.draw.DBarDraw
import com.obvatro.heromts.chart.graph.draw.DCircleDraw
import com.obvatro.heromts.chart.graph.draw.DCrossDraw
import com.obvatro.heromts.chart.graph.draw.DDraw
import com.obvatro.heromts.chart.graph.draw.DLineDraw
import com.obvatro.heromts.chart.util.DChartUtil
import kotlin.math.max

open class DGraph(
    private var chartView: DMTSChartView,
    private var isCalcGraph: Boolean = false
) {
    private lateinit var config: DGraphConfig
    private lateinit var title: String
    private var draws: ArrayList<DDraw> = arrayListOf()
    private var drawTitles: ArrayList<String> = arrayListOf()

    private lateinit var expressions: Array<String>
    private lateinit var expressionNames: Array<String>
    private lateinit var expressionIndexes: Array<Int>
    private lateinit var variableNames: Array<String>
    private lateinit var desc: String

    private var block: DBlock? = null

    private var animationType: Int = 0
    private var animationTiming: Int = 0
    private var animationDuration: Long = 0L
    private var animationRepeatCount: Int = 0

    /*
     *	사용자 계산 지표 설정 적용
     */
    open fun setCalcIndicatorSetting(_indicator: DMTSCalculator.Indicator) {
        //	draw type
        title = _indicator.indexName
        // config must already hold a value when this runs, because reading an unset lateinit
        // throws.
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
        var tempBooleans = arrayListOf<Boolean>()
        for (i in 0 until _indicator.lineUpValue.size) {
            // Empty entries are dropped, so positions in overboughtValues count only the non-empty
            // entries. For example, ["", "70"] gives [70.0], which build applies to draw 0.
            // Non-numeric text becomes 0.0.
            if (_indicator.lineUpValue[i] != "") {
                //	value
                tempDoubles.add(_indicator.lineUpValue[i].toDoubleOrNull() ?: 0.0)
                //	visible
                tempBooleans.add(true)
            }
        }
        config.overboughtValues = tempDoubles.toTypedArray()
        config.overboughtVisibles = tempBooleans.toTypedArray()

        tempDoubles = arrayListOf()
        tempBooleans = arrayListOf()
        for (i in 0 until _indicator.lineDnValue.size) {
            // Same compaction as the overbought list: an empty entry takes no slot, and a
            // non-numeric one becomes 0.0.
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
            val color = _indicator.yValue[_indicator.yValue.size - 3] as String
            //	std - style
            val style = (_indicator.yValue[_indicator.yValue.size - 2] as String).toIntOrNull() ?: 0
            //	std - width
            val width =
                (_indicator.yValue[_indicator.yValue.size - 1] as String).toFloatOrNull() ?: 0f

            // yValue must hold at least three entries, because the last three are always read as
            // color, style and width. Every entry before them becomes one baseline that shares
            // that single color, style and width. For example, ["10","20","255","1","2"] gives two
            // baselines, at 10.0 and 20.0.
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
                val baselineValue = _indicator.yValue[i] as String
                tempDoubles.add(baselineValue.toDouble())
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

        config.vertUnitCalcType =
            _indicator.minMaxY.toIntOrNull()
                ?: 0    //	min/max type
        config.userMin =
            _indicator.userMin.toDoubleOrNull() ?: 0.0    //	custom min(사용자 min 간격)
        config.userMax =
            _indicator.userMax.toDoubleOrNull() ?: 0.0    //	custom max(사용자 max 간격)
        config.log = _indicator.logY == "1"            //	logarithmic(로그 y축 사용)
        config.reverse = _indicator.invertY == "1"        //	inverted(반전축 사용)

        desc = _indicator.description        //	description(설명)
        variableNames = _indicator.varName        //	value name(변수 사용이름)
        config.variableValues = _indicator.varValue    //	value(변수 사용 값)

        // Only expressions that are not blank after trimming are kept. expressionIndexes records
        // the original position of each kept expression.
        val filteredIndexes = arrayListOf<Int>()
        for (i in _indicator.expression.indices)
            if (_indicator.expression[i].trim() != "")
                filteredIndexes.add(i)

        expressions = filteredIndexes.map {
            _indicator.expression.getOrNull(it) ?: ""        //	expression(계산식)
        }.toTypedArray()

        expressionNames = filteredIndexes.map {
            _indicator.expName.getOrNull(it) ?: ""            //	expression name(계산식 사용자 이름)
        }.toTypedArray()

        expressionIndexes = filteredIndexes.toTypedArray()

        // The per-line arrays are re-picked through filteredIndexes, so index i refers to the same
        // kept line everywhere. For example, expressions ["a","","b"] keep [0,2], and drawTypes
        // [0,1,2] becomes [0,2]. Entries past the end of an array take a default. Note that
        // lineStyles uses 0 here, while 1 was used above for unparseable text.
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
            if (drawType == 2) {
                // The condition does not depend on i. One circle line in a graph not named psar
                // replaces the up and down colors of every line with the base colors.
                if (!config.graphName.equals("psar", true)) {
                    // Separate copies are taken, so the three arrays do not share storage.
                    config.drawUpColors = config.drawColors.copyOf()
                    config.drawDnColors = config.drawColors.copyOf()
                }
            }
        }
    }

    private fun updateDrawTitles() {
        if (isCalcGraph) {
            drawTitles.clear()
            for (i in expressions.indices) {
                //	skip empty expressions
                if (expressions[i] == "") continue

                //	default
                var drawTitle = "${title}_$i"

                if (expressionNames.size > i) {
                    //	title exists?
                    if (expressionNames[i] != "") {
                        // A non-empty expression name is shown with the variable values
                        // substituted into it.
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
            for (i in expressionNames.indices) {
                //	keep the existing title for empty names
                if (expressionNames[i] == "") continue

                // Assigning by index needs drawTitles to already hold more than i entries;
                // otherwise it throws. Titles with an empty name keep their current value.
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
        // Without a block, nothing is rebuilt and the existing draws stay as they are.
        val block = block ?: return

        // Titles are refreshed first, because each draw's data name is taken from them.
        updateDrawTitles()

        // Cleared so that calling build again does not add the draws a second time.
        draws.clear()

        for (i in config.drawTypes.indices) {
            //	계산 차트에서는 빈 계산식을 건너뛴다.
            if (isCalcGraph && expressions.size > i && expressions[i] == "")
                continue

            //	데이터 이름
            val dataName = if (drawTitles.size > i) {
                drawTitles[i]
            } else {
                getDataNameByIndex(i)
            }

            // A draw type outside 0 to 4 adds no draw for this line.
            when (config.drawTypes[i]) {
                //	라인
                0 -> {
                    addDraw(DLineDraw(chartView, block, this, dataName).apply {
                        //	계산식이 존재하면 계산식 변수에 적용
                        if (expressions.size > i) expression = expressions[i]

                        //	보여주기 여부
                        if (config.drawVisibles.size > i) visible = config.drawVisibles[i]

                        //	컬러
                        if (config.drawColors.size > i) {
                            val color = config.drawColors[i]
                            // Colors are ordered as base, up, down. When either the up or the down
                            // color is missing, the base color fills all three slots.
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
                    addDraw(DBarDraw(chartView, block, this, dataName).apply {
                        if (expressions.size > i) expression = expressions[i]

                        if (config.drawVisibles.size > i) visible = config.drawVisibles[i]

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
                    addDraw(DCircleDraw(chartView, block, this, dataName).apply {
                        if (expressions.size > i) expression = expressions[i]

                        if (config.drawVisibles.size > i) visible = config.drawVisibles[i]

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
                    addDraw(DCrossDraw(chartView, block, this, dataName).apply {
                        crossType = DCrossDraw.CrossType.UP

                        if (expressions.size > i) expression = expressions[i]

                        if (config.drawVisibles.size > i) visible = config.drawVisibles[i]

                        if (config.drawColors.size > i) {
                            val color = config.drawColors[i]
                            // Cross draws use only the base color, in all three slots.
                            colors = arrayListOf(color, color, color)
                        }
                    })
                }

                //	크로스 다운
                4 -> {
                    addDraw(DCrossDraw(chartView, block, this, dataName).apply {
                        crossType = DCrossDraw.CrossType.DOWN

                        if (expressions.size > i) expression = expressions[i]

                        if (config.drawVisibles.size > i) visible = config.drawVisibles[i]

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
        // The animation settings are copied from config on every build, so a change to config
        // takes effect at the next build.
        animationTiming = config.animationTiming
        animationDuration = config.animationDuration
        animationRepeatCount = config.animationRepeatCount
    }

    /*
     *	지표별 leading span 업데이트
     */
    open fun updateLeadingSpan() {
        // All counts are reset first, so a draw with no indicator data, or with no extra points,
        // ends up with 0 rather than a value left over from earlier data.
        draws.forEach { draw ->
            //	clear leading span first
            draw.leadingSpanCount = 0
        }

        draws.forEach { draw ->
            val lineData = chartView.getIndicatorData(getDataCode(), getDataName(draw.dataName))
                ?: return@forEach

            // Indicator points beyond chartView.dataCount count as the leading span. For example,
            // with dataCount 100 and 126 points, the span is 26.
            val realDataCount = lineData.size - chartView.dataCount
            if (realDataCount > 0) {
                // The span applies only when the first extra point, at index dataCount, is a
                // number. When that point is NaN, the count stays 0.
                if (!lineData[chartView.dataCount].isNaN()) draw.leadingSpanCount = max(
                    draw.leadingSpanCount,
                    realDataCount
                )
            }
        }
    }
}
