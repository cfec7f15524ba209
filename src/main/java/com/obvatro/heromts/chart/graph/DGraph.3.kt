package com.obvatro.heromts.chart.graph

import android.graphics.Canvas
import android.graphics.PointF
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.data.DChartDataManager
import com.obvatro.heromts.chart.graph.draw.DBarDraw
import com.obvatro.heromts.chart.graph.draw.DCrossDraw
import com.obvatro.heromts.chart.graph.draw.DDraw
import com.obvatro.heromts.chart.graph.type.extra.DCurvedAreaGraph
import com.obvatro.heromts.chart.graph.type.extra.DDataBarGraph
import com.obvatro.heromts.chart.util.DChartGlobalText
import com.obvatro.heromts.chart.util.DChartUtil
import java.math.RoundingMode
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

open class DGraph {
    private var block : DBlock?             = null // 그래프가 그려지는 block
    private var config          = DGraphConfig()   // 그래프에 대한 기본정보
    private lateinit var draws  : ArrayList<DDraw> // 그래프에 그려지는 값들이 담기는 그리기
    lateinit var chartView      : DMTSChartView    // 차트 메인화면

    private var maxValue        = 0.0              // 차트화면이나 데이터의 실제 최대값
    var minValue                = 0.0              // 차트화면이나 데이터의 실제 최소값
    private var vertUnit        = 0.0              // 차트화면에서 사용하는 블럭높이(px) / (실제값)%의 단위
    private var fontSize        = 0f               // 화면에서 사용되는 글꼴크기

    private lateinit var expressions            : Array<String>
    private lateinit var convertedExpressions   : Array<String>
    private lateinit var variableNames          : Array<String>

    private var needsCalcWholeData              = false // 전체데이터를 계신해야 하는가를 결정

    private var needsSkipMakeDataForReal        = false // 실시간 계산을 건너뛸지 여부
    private var lastDataCount                   = 0     // 이전에 계산한 데이터 개수
    private var lastTimestampForCalc            = 0L    // 이전에 계산한 타임스탬프시각
    private var calcSkipCount                   = 0     // 연산추적 스킵된 개수
    private var averageCalcTimeGap              = 0L    // 평균 계산 소요시간
    var calcTimer : Timer?                      = null  // 실시간처리를 위한 타이머
    private var lastChartData                   = DChartDataManager.ChartData()

    private val maxCalcTimeInterval : Long              // 계산 지연 시 허용되는 최대 간격
    private val maxCalcSkipCount    : Int               // 허용되는 최대 스킵 횟수

    open fun makeData() {
        if( expressions.isEmpty() ) {
            formulate()
        } else {
            // Without a calculator for the data code, this returns before the katch, trading
            // history and leading span steps.
            val calc = chartView.codeCalcMap[ config.dataCode ] ?: return

            calc.clear()
            convertExpressions()

            for( index in 0 until convertedExpressions.size ) {
                val expression = convertedExpressions[ index ]
                if( expression != "" ) {
                    calc.expression = expression

                    // Cleared before calculate(), so the value read afterwards reflects this
                    // expression only.
                    calc.blAllCalcNeeded = false

                    // The incremental path leaves these start indexes at arrayStartIndex.
                    // Resetting them to 0 makes this pass recompute from the first bar.
                    calc.d.startIndex = 0
                    calc.o.startIndex = 0
                    calc.h.startIndex = 0
                    calc.l.startIndex = 0
                    calc.c.startIndex = 0
                    calc.v.startIndex = 0
                    calc.amount.startIndex = 0

                    val dResult = calc.calculate()

                    chartView.setIndicatorData( getDataCode(), getDataNameByIndex(index), dResult?.v ?: ArrayList() )

                    // ORed rather than assigned, so one expression that needs a full recalculation
                    // keeps the flag set even when later expressions do not.
                    needsCalcWholeData = needsCalcWholeData || calc.blAllCalcNeeded
                }
            }
        }

        // 케치어와 트레이딩히스토리관련
        if( config.graphType == 0 ) {
            if( chartView.config.showKatchSignal ) {
                makeKatchData()
            }
            if( chartView.config.showTradingHistory ) {
                makeTradingHistoryData()
            }
        }

        updateLeadingSpan()
    }

    // 추가변경을 위한 데이터계산
    open fun makeDataForReal() {
        if( expressions.isEmpty() ) { // 수식 없이 formulate로 계산하는 그래프
            val calc = chartView.codeCalcMap[ config.dataCode ] ?: return

            // Reset for the same reason as in makeData: formulateForReal must not inherit a start
            // index left by an incremental pass.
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

            // This local shadows the maxValue field. It is a count handed to
            // getRealCalcIndexCount, not a chart value. With variables "20", "5" and "abc" it
            // becomes 20 * 2 = 40, because text that is not a number counts as 0.
            var maxValue = 0

            val nums = config.variableValues.map { it.toIntOrNull() ?: 0 }
            val maxBy = nums.maxOrNull() ?: 0
            maxValue = maxBy * 2
            
            // 기초지표변수 예외처리
            if( config.graphType == 2 ) { // 밴드지표
                val lows = arrayOf("bollinger bands", "envelope", "mac(moving average channels)")
                var contains = false
                for (low in lows) {
                    // Matched by exact lowercased name, so any other spelling falls back to the
                    // max-of-all value.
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
            } else if( config.graphType == 3 || config.graphType == 4 ) {
                var maxPeriod = 0
                for (index in config.variableValues.indices) {
                    // variableNames must be at least as long as variableValues. Only names
                    // containing "period" count, and if none is positive the max-of-all value
                    // above is kept.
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
                        var dataArray = getIndicatorData( index )
                        if( dataArray != null ) {
                            if( dataArray.size == 0 ) {
                                return
                            }

                            // 실제 계산 시작위치 구하기
                            val rStartValues = getRealCalcIndexCount( dataArray, maxValue, chartView.dataCount - dataArray.size )
                            val arrayStartIndex = rStartValues.first
                            val calcStartIndex = rStartValues.second

                            // Returning here, and at the empty check above, abandons every
                            // remaining expression, not just this one.
                            if( dataArray.size <= arrayStartIndex || arrayStartIndex < 0 || calcStartIndex < 0 ) {
                                return
                            }

                            calc.expression = expression

                            calc.d.startIndex = arrayStartIndex
                            calc.o.startIndex = arrayStartIndex
                            calc.h.startIndex = arrayStartIndex
                            calc.l.startIndex = arrayStartIndex
                            calc.c.startIndex = arrayStartIndex
                            calc.v.startIndex = arrayStartIndex
                            calc.amount.startIndex = arrayStartIndex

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
        // Conversion runs only while the cache is empty. New variable values take effect only
        // after convertedExpressions is emptied. Expressions that convert to "" stay "" and are
        // skipped by the loops.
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
        if( needsSkipMakeDataForReal ) {
            return false
        }

        // 타임틱값이 왔는가 검사
        val chartDataList = chartView.getChartData(getDataCode())
            ?: return false // return false( 처리할 데이터가 없다 )

        val dataCount = chartView.dataCount

        val chartData = chartDataList.lastOrNull() ?: DChartDataManager.ChartData()

        if( lastDataCount == dataCount && lastChartData == chartData ) {
            return false
        }

        // Stored before the throttling checks, so a tick rejected below is not retried by the next
        // identical call. A deferred run comes from the timer instead.
        lastDataCount = dataCount
        lastChartData = DChartDataManager.ChartData(chartData)

        // Nothing in this method lowers calcSkipCount, so once it passes maxCalcSkipCount this
        // path returns false for every later tick.
        if( calcSkipCount > maxCalcSkipCount ) {
            return false // return false( 처리  skip 부하초과 )
        }

        // 인디케이터계산 처리주기 검사
        if( maxCalcTimeInterval <= averageCalcTimeGap ) {
            lastTimestampForCalc = lastTimestamp
            averageCalcTimeGap = 0L
            calcSkipCount += 1

            startCalcTimer( maxCalcTimeInterval )

            return false // return false( 처리  skip 부하초과 )
        }

        // The gap is never below the global interval. With calcTimeInterval 200 and an average of
        // 350 it is 350.
        val currentGap = maxOf(
              DChartUtil.calcTimeInterval
            , averageCalcTimeGap
        )

        // A zero timestamp means nothing has been calculated yet, so the first tick passes. With a
        // last calculation at 1000, now 1300 and a gap of 350, 300 < 350 defers it.
        if( lastTimestampForCalc != 0L && lastTimestamp - lastTimestampForCalc < currentGap ) {
            startCalcTimer( currentGap )

            return false // return false( 처리  skip 부하초과 )
        }

        return true
    }

    fun updateAverageCalcTimeGap( startTime: Long ) {
        val endTime = System.currentTimeMillis()

        val calcTimeGap = endTime - startTime

        if( averageCalcTimeGap == 0L ) {
            averageCalcTimeGap = calcTimeGap
        } else {
            // Halving average: a stored 100 and a new 300 give 200. Zero means no sample yet, so
            // the first sample is taken as is.
            averageCalcTimeGap = ( calcTimeGap + averageCalcTimeGap ) / 2
        }

        // Stored in epoch milliseconds, so the lastTimestamp passed to needsMakeDataForReal must
        // use the same clock.
        lastTimestampForCalc = endTime
    }

    private fun startCalcTimer( _interval: Long ) {
        // Only one pending timer is kept. Requests made while it is pending are dropped along with
        // their interval.
        if( calcTimer == null ) {
            val calcTimerTask = object : TimerTask() {
                override fun run() {
                    chartView.mainActivity.runOnUiThread {
                        makeDataForReal()
                    }
                    // Cleared on the timer thread right after posting, so a new timer can start
                    // before the posted calculation has run on the UI thread.
                    calcTimer = null
                }
            }

            calcTimer = Timer()
            calcTimer?.schedule( calcTimerTask, _interval )
        }
    }

    open fun makeMinMax() {
        // 데이터에 대한 최대. 극소값계산
        if( config.vertUnitCalcType == 1 ) { // 데이터기준
            makeDataMinMax()
        } else { // 화면기준
            makeScreenMinMax()
        }

        // 케치어와 트레이딩히스토리관련
        if( config.graphType == 0 ) {
            if( chartView.config.showKatchSignal ) {
                applyKatchMinMax()
            }
            if( chartView.config.showTradingHistory ) {
                applyTradingHistoryMinMax()
            }
        }

        // Applied after makeScreenMinMax, so extra lines can widen even a fixed userMax and
        // userMin. Values that are not numbers are ignored.
        if( chartView.config.useExtraLineMinMax ) {
            val date = getDataCode()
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

        // Runs last because it depends on the final max and min, after the katch, trading history
        // and extra lines have widened them.
        makeVertUnit()
    }

    open fun makeScreenMinMax() {
        if( config.vertUnitCalcType == 2 ) { // 고정고
            maxValue = config.userMax
            minValue = config.userMin
        } else {
            // If no visible draw gives a finite value in the window, max stays negative infinity
            // and min positive infinity.
            maxValue = Double.NEGATIVE_INFINITY
            minValue = Double.POSITIVE_INFINITY

            for( index in 0 until draws.size ) {
                val draw = draws[ index ]

                if( draw is DCrossDraw ) continue
                // A draw with no drawVisibles entry counts as visible.
                if( config.drawVisibles.size > index && ! config.drawVisibles[ index ] ) continue

                val valueArray = chartView.getIndicatorData(getDataCode(), getDataName(draw.getDataName()) ) ?: continue
                // Only the visible window is scanned. Indexes before the first bar are skipped,
                // and the scan stops at the end of the data.
                for( i in 0 until chartView.drawDataCount ) {
                    val k = chartView.drawDataIndex + i
                    if( k < 0 ) continue
                    if( k >= valueArray.size ) break

                    if( valueArray[ k ].isNaN() || valueArray[ k ].isInfinite() ) continue

                    maxValue = maxOf( valueArray[ k ], maxValue )
                    minValue = minOf( valueArray[ k ], minValue )
                }

                if( this is DDataBarGraph ) {
                    if( draw is DBarDraw
                        && config.zeroVisibles.size > index
                        && config.zeroVisibles[ index ]
                    ) {
                        // Bars are anchored at zero when all values so far are non-negative or
                        // flat: values 3 to 8 give a range of 0 to 8. This uses the running min of
                        // the draws scanned so far. For DDataBarGraph it also requires that draw's
                        // zeroVisibles flag.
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

    open fun makeDataMinMax() {
        maxValue = Double.NEGATIVE_INFINITY
        minValue = Double.POSITIVE_INFINITY

        for( index in 0 until draws.size ) {
            val draw = draws[ index ]
            if( draw is DCrossDraw ) continue
            if( config.drawVisibles.size > index && ! config.drawVisibles[ index ] ) continue

            val valueArray = chartView.getIndicatorData(getDataCode(), getDataName(draw.getDataName()) ) ?: continue
            // Unlike the screen basis, this scans the whole array, not the visible window.
            for( i in 0 until valueArray.size ) {
                if( valueArray[ i ].isNaN() || valueArray[ i ].isInfinite() ) continue

                maxValue = maxOf( valueArray[ i ], maxValue )
                minValue = minOf( valueArray[ i ], minValue )
            }
        }
    }

    fun makeVertUnit() {
        // With no block, vertUnit keeps its previous value.
        vertUnit = block?.let {
            DChartUtil.getVertUnit(
                  maxValue
                , minValue
                , it
            )
        } ?: return
    }

    fun addDraw( _draw: DDraw ) {
        _draw.graph     = this
        _draw.chartView = chartView
        // The draw takes the block held at the time of adding, so a draw added before a block is
        // set holds null.
        _draw.block     = block

        draws.add( _draw )
    }

    fun drawBaseline( _canvas: Canvas ) {
        val block = this.block ?: return

        // showChartBaseline가 false이면 graphType 0, 1 그래프와 DCurvedAreaGraph는 기준선을 그리지 않는다.
        if( chartView.subConfig.showChartBaseline == false ) {
            if( config.graphType == 0 || config.graphType == 1 ) {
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

            // A missing type entry means 0, the fixed value from baselineValues.
            val baselineType = if( config.baselineTypes.size > index ) config.baselineTypes[ index ] else 0

            // A missing baselineValues entry gives NaN and skips the line, even when the type
            // would compute its own value.
            val baselineValue = if( config.baselineValues.size > index ) {
                if( baselineType == 0 ) {
                    config.baselineValues[ index ]
                } else {
                    getBaselineValue( baselineType )
                }
            } else {
                Double.NaN
            }

            if( baselineValue.isNaN() ) continue

            val baselineColorString = if( config.baselineColors.size > index ) {
                // Grey is used when the color entry is missing or empty.
                config.baselineColors[ index ].ifEmpty { "#7f7f7f" }
            } else {
                "#7f7f7f"
            }
            val baselineColor = DChartUtil.hexStringToColorInt( baselineColorString )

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

            // Screen y grows downward, so the line is drawn only above the block's bottom. The
            // text below is drawn either way.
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

            if( config.graphType == 0
                && chartView.subConfig.showChartBaselineText == true
            ) {
                var baselineTitle = ""

                if( baselineType != 0 ) {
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

                // Any other text type leaves the text empty.
                when( chartView.subConfig.chartBaselineTextType ) {
                    0 -> {  textTitle = "$baselineTitle $valueTitle" }
                    1 -> {  textTitle = baselineTitle }
                    2 -> {  textTitle = valueTitle }
                }

                val textBound = DChartUtil.getTextSize( textTitle, fontSize )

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

                // Any other value, including 1, leaves textY on the line.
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
}
