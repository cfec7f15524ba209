/*
 * Draws a minute-period index chart that sets the previous day apart from the last trading day.
 * Earlier bars get a shaded background and a plain line, and the last day's line is filled above
 * and below a dashed base line at the previous day's closing price. build reads colors and widths
 * from config. formulate finds where the last day starts and what the base price is, pads that day
 * with NaN bars up to the session's slot count, and stores close, date and time series as
 * indicator data 0, 1 and 2. The min/max methods scan series 0, and draw paints background,
 * previous-day line, upper fill, lower fill and base line in that order, reusing the inherited
 * path and paint.
 */
package com.obvatro.heromts.chart.graph.type.extra

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph
import com.obvatro.heromts.chart.util.DChartUtil

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * Expects formulate to run before draw, since draw reads todayStartIndex and basePrice, which stay
 * 0 until formulate finds a last-day bar after index 0.
 */
open class DGlobalIndexAreaGraph: DGraph {

    constructor(_chartView: DMTSChartView, _block: DBlock):super(_chartView, _block)

    /**
     * These defaults hold unless build finds enough entries in the matching config list; a list
     * shorter than its required size leaves the defaults in place.
     */
    private var yesterdayBackgroundColor = DChartUtil.hexStringToColorInt("#eeeeee7f")
    private var yesterdayLineColor = DChartUtil.hexStringToColorInt("#666666")
    private var yesterdayLineWidth = DChartUtil.getGraphLineWidth(1.0f)
    
    private var upperAreaColor = DChartUtil.hexStringToColorInt("#fff5f57f")
    private var upperLineColor = DChartUtil.hexStringToColorInt("#f096b8")
    private var upperLineWidth = DChartUtil.getGraphLineWidth(2.0f)

    private var downerAreaColor = DChartUtil.hexStringToColorInt("#ebf0ff7f")
    private var downerLineColor = DChartUtil.hexStringToColorInt("#8da7ee")
    private var downerLineWidth = DChartUtil.getGraphLineWidth(2.0f)

    private var baselineColor = DChartUtil.hexStringToColorInt("#eeeeee")
    /**
     * Passed to DChartUtil.getDashPattern; when that returns null the base line is drawn solid.
     */
    private var baselineStyle = 5
    private var baselineWidth = DChartUtil.getGraphLineWidth(1.0f)

    /**
     * Session times are HHmmss integers, so 90000 is 09:00:00. formulate replaces all four from
     * codeDataMap when the code has an entry, and uses a break only when both break values are
     * non-zero.
     */
    private var marketOpenTime = 90000
    var marketCloseTime = 155000
    private var marketBreakTimeStart: Int = 0
    private var marketBreakTimeEnd: Int = 0


    /**
     * Closing price of the bar just before the last day's first bar, set once in formulate; it
     * places the base line and divides the upper fill from the lower one.
     */
    var basePrice = 0.0
    /**
     * Set by formulate from the padded series; the range and drawing code read
     * chartView.dataCount, drawDataIndex and drawDataCount, not these fields.
     */
    var dataCount:Int = 0
    var drawDataCount:Int = 0
    var drawDataIndex:Int = 0
    /**
     * Index of the last day's first bar; 0 means none was found, which turns off the background
     * shading and base line in draw.
     */
    var todayStartIndex:Int = 0


    override fun build() {
        super.build()

        if (config.drawColors.size >= 2) {
            yesterdayBackgroundColor = DChartUtil.hexStringToColorInt(config.drawColors[0])
            yesterdayLineColor = DChartUtil.hexStringToColorInt(config.drawColors[1])
        }

        // Three widths map to previous-day, upper and lower lines. Exactly two widths, checked
        // further down, map to upper and lower only and keep the previous-day default. One width
        // changes nothing.
        if (config.lineWidths.size >= 3) {            
            yesterdayLineWidth = DChartUtil.getGraphLineWidth(config.lineWidths[0])
            upperLineWidth = DChartUtil.getGraphLineWidth(config.lineWidths[1])
            downerLineWidth = DChartUtil.getGraphLineWidth(config.lineWidths[2])
        }

        if (config.drawUpColors.size >= 2) {
            upperAreaColor = DChartUtil.hexStringToColorInt(config.drawUpColors[0])
            upperLineColor = DChartUtil.hexStringToColorInt(config.drawUpColors[1])
        }

        if (config.drawDnColors.size >= 2) {
            downerAreaColor = DChartUtil.hexStringToColorInt(config.drawDnColors[0])
            downerLineColor = DChartUtil.hexStringToColorInt(config.drawDnColors[1])
        }

        if (config.lineWidths.size == 2) {
            upperLineWidth = DChartUtil.getGraphLineWidth(config.lineWidths[0])
            downerLineWidth = DChartUtil.getGraphLineWidth(config.lineWidths[1])
        }

        if (config.baselineColors.size >= 1) {
            baselineColor = DChartUtil.hexStringToColorInt(config.baselineColors[0])
        }

        if (config.baselineStyles.size >= 1) {
            baselineStyle = config.baselineStyles[0]
        }

        if (config.baselineWidths.size >= 1) {
            baselineWidth = DChartUtil.getGraphLineWidth(config.baselineWidths[0])
        }
    }

    /**
     * Runs only for minute periods; any other period leaves indicator data and all fields as they
     * were.
     */
    override fun formulate() {
        
        val periodType = chartView.periodType
        val periodVal = chartView.periodVal

        if (periodType == DMTSChartView.PeriodType.PERIOD_MINUTE) {

            // Copies let padding append without touching the source lists. maxTime holds the DATE
            // series and maxDate the TIME series, and maxTime is indexed with maxDate's indices,
            // so both must have the same length.
            val closeData = ArrayList(getDataArrayList(DMTSChartView.ChartDataType.CLOSE, false))
            val maxTime = ArrayList(getDataArrayList(DMTSChartView.ChartDataType.DATE, false))
            val maxDate = ArrayList(getDataArrayList(DMTSChartView.ChartDataType.TIME, false))

            // If either series is empty, nothing is computed and no indicator data is set.
            maxTime.lastOrNull()?.let { lastTime ->
                maxDate.lastOrNull()?.let { lastDate ->
                // 필터링된 데이터 카운팅 + 가장 최근 날짜만 저장

                var validCount = 0
                var is_first = true


                    // Counts bars that share the last date value. The first match after index 0
                    // fixes todayStartIndex and takes basePrice from the bar before it. Example:
                    // dates [D1, D1, D2, D2] give todayStartIndex 2, basePrice closeData[1] and
                    // validCount 2.
                    for(i in maxDate.indices){

                        if(maxTime[i] != lastTime){
                            continue
                        }


                        // A match at index 0 has no earlier close, so it is neither counted nor
                        // used as the start. If the series holds a single date, the start becomes
                        // index 1 and basePrice is that same day's first close.
                        if(i-1 < 0){
                            continue
                        }


                        if(is_first){
                            is_first = false
                            todayStartIndex =  i
                            basePrice = closeData[i-1]
                        }


                        validCount++ // 유효한 데이터 카운팅
                    }


                // 장시작, 종료 시간 세팅
                val codeData = chartView.codeDataMap[dataCode]
                codeData?.let {
                    marketOpenTime = it.marketOpenTime
                    marketCloseTime = it.marketCloseTime
                    marketBreakTimeStart = it.marketBreakTimeStart
                    marketBreakTimeEnd = it.marketBreakTimeEnd
                }
                    var marketOpen = marketOpenTime.toString()
                var marketClose = marketCloseTime.toString()

                // Times before 10:00 have five digits, so 90000 becomes 090000 to fit the
                // six-digit HHmmss pattern.
                if (marketOpen.length == 5)
                    marketOpen = "0$marketOpen"
                // Only differences between parsed times are used, so the calendar day they land on
                // does not matter.
                val timeFormat = SimpleDateFormat("HHmmss", Locale.getDefault())
                val openDate = timeFormat.parse(marketOpen)
                val closeDate = timeFormat.parse(marketClose)

                // 장 중지 시간 세팅
                var marketBreakStart = marketBreakTimeStart.toString()
                var marketBreakClose = marketBreakTimeEnd.toString()
                var hasBreakTime = false
                var marketBreakStartTime = Date()
                var marketBreakEndTime = Date()

                // Both break ends must be non-zero; otherwise the two break Date values stay
                // unused.
                if (marketBreakStart != "0" && marketBreakClose != "0") {
                    hasBreakTime = true

                    if (marketBreakStart.length == 5) {
                        marketBreakStart = "0$marketBreakStart"  // 6자리 시간 형식으로 변환
                    }

                    if (marketBreakClose.length == 5) {
                        marketBreakClose = "0$marketBreakClose"
                    }

                    marketBreakStartTime = timeFormat.parse(marketBreakStart)!!
                    marketBreakEndTime = timeFormat.parse(marketBreakClose)!!
                }


                var maxCount = 0
                // 장시작, 종료 시간 차이 계산
                if (openDate != null && closeDate != null) {
                    // Example with 5-minute bars: 090000 to 150000 gives 73 slots. A 120000 to
                    // 130000 break gives 13, minus 1, so 12 are removed, leaving 61.
                    maxCount = getDayMaxCount(openDate, closeDate, periodVal)

                    if (hasBreakTime) {
                        val marketBreakCount = getDayMaxCount(marketBreakStartTime, marketBreakEndTime, periodVal) - 1
                        maxCount -= marketBreakCount
                    }

                    // A close earlier than the open yields a negative count, which is reset to 1;
                    // a count of exactly 0 is kept.
                    if(maxCount < 0)
                        maxCount = 1


                    // 마지막 시간에서 시, 분 추출 후 남은 구간을 빈 데이터로 채움
                    var base_hour = (lastDate / 10000).toInt()
                    var base_min = (lastDate / 100).toInt() % 100
                    // Appends maxCount minus validCount empty bars so the last day spans the full
                    // session width. Each new bar gets the next time, the last date and a NaN
                    // close. Example: from 151500 with period 5, the new times are 152000, 152500
                    // and so on.
                    if (validCount < maxCount) {

                        for (i_x in validCount until maxCount) {

                            base_min += periodVal

                            // Carries at most one hour per step, and hours past 23 wrap to 0.
                            if(base_min / 60 > 0){
                                base_min = base_min % 60
                                base_hour+=1
                            }

                            if(base_hour >= 24){
                                base_hour %= 24
                            }

                            // Seconds are dropped; each new time is HHmm00.
                            maxDate.add(((base_hour * 10000) + (base_min * 100)).toDouble())
                            maxTime.add(lastTime)
                            closeData.add(Double.NaN)
                        }
                    }
                }




                    // The window is one and a half sessions wide, so 61 slots give 91 and show up
                    // to 30 earlier bars. drawDataIndex goes negative when the series is shorter
                    // than the window.
                    dataCount = closeData.size
                    drawDataCount = (1.5 * maxCount).toInt()
                    drawDataIndex = dataCount - drawDataCount

                // 인디케이터 데이터 설정
                setIndicatorData(0, closeData)
                setIndicatorData(1, maxTime)
                setIndicatorData(2, maxDate)
            }

            }
        }




    }

    /**
     * Covers the visible window only, skipping slots before the data, NaN padding and infinities.
     * With no valid value, maxValue stays at negative infinity and minValue at positive infinity.
     * Values are raw rather than log-scaled, and basePrice is not included.
     */
    override fun makeScreenMinMax() {
        getIndicatorData(0)?.let { line_a_data ->
            
            maxValue = Double.NEGATIVE_INFINITY
            minValue = Double.POSITIVE_INFINITY

            for (dataIndex in 0 until chartView.drawDataCount) {
                val tmpDataIndex = chartView.drawDataIndex + dataIndex

                if (tmpDataIndex < 0)
                    continue

                if (tmpDataIndex >= line_a_data.size)
                    break

                if (line_a_data[tmpDataIndex].isNaN())
                    continue

                if (line_a_data[tmpDataIndex].isInfinite())
                    continue

                maxValue = line_a_data[tmpDataIndex].coerceAtLeast(maxValue)
                minValue = line_a_data[tmpDataIndex].coerceAtMost(minValue)
            }


        }
    } 

    /**
     * Same filtering as makeScreenMinMax, but over every bar in series 0.
     */
    override fun makeDataMinMax() {
        getIndicatorData(0)?.let { line_a_data ->

            maxValue = Double.NEGATIVE_INFINITY
            minValue = Double.POSITIVE_INFINITY

            for (tmpDataIndex in line_a_data.indices) {

                if (line_a_data[tmpDataIndex].isNaN())
                    continue

                if (line_a_data[tmpDataIndex].isInfinite())
                    continue

                maxValue = line_a_data[tmpDataIndex].coerceAtLeast(maxValue)
                minValue = line_a_data[tmpDataIndex].coerceAtMost(minValue)
            }

        }
    }


    /**
     * Puts basePrice on the same scale as log-converted data so it can be compared with
     * localMaxValue.
     */
    private fun toScale(value: Double): Double =
        if (config.isLog) DChartUtil.getLog(value) else value

    // minute 장중 수 계산
    private fun getDayMaxCount(openDate: Date, closeDate: Date, periodVal: Int): Int {
        // Returns the number of bar slots in the interval: whole periods in the gap plus one. This
        // is capped by the same count taken from the absolute gap, so a negative gap gives a
        // negative result.
        val diff_cal1 = Calendar.getInstance()
        diff_cal1.time = openDate
        val diff_cal2 = Calendar.getInstance()
        diff_cal2.time = closeDate

        val diff_value1 = diff_cal1.timeInMillis
        val diff_value2 = diff_cal2.timeInMillis
        val minuteGap = (diff_value2 - diff_value1) / (60 * 1000).toDouble()
        val maxCount = (abs(minuteGap / 60) * 60 / 1.0).toInt()

        var maxCount1 = (minuteGap / periodVal.toDouble()).toInt() + 1
        val maxCount2 = (maxCount / periodVal.toDouble()).toInt() + 1

        if (maxCount1 > maxCount2)
            maxCount1 = maxCount2
        return maxCount1
    }


    /**
     * Order matters: the previous-day path must be stroked before drawUpperArea resets the shared
     * path, and the base line comes last so it sits on top of both fills.
     */
    override fun draw(_canvas: Canvas) {

        val curBlock = block ?: return
        val line_a_data = getIndicatorData(0) ?: return


        // 오늘 시작 데이터의 화면상 위치 인덱스
        val dataIndex = todayStartIndex - chartView.drawDataIndex

        val curBlockRect = curBlock.rect

        // first is the top value of the scale and third the pixels per value unit; draw places a
        // value at (first - value) * third below the top padding.
        val maxMinVertUnit = DChartUtil.getMaxMinVertUnit(this, curBlock)
        val localMaxValue = maxMinVertUnit.first
        val localVertUnit = maxMinVertUnit.third


        // 전날 일자 배경색칠
        if (todayStartIndex > 0) {
            // The shading runs from x 0 to the left edge of today's first slot; for example, xpOrg
            // 10, barSpace 4 and dataIndex 30 give x 130.
            val afterWidth = (chartView.xpOrg + (chartView.barSpace * dataIndex)).toFloat()

            val afterHigh = curBlockRect.height().toFloat()
            DChartUtil.drawFillRect(_canvas, RectF(0f, curBlockRect.top.toFloat(), afterWidth, curBlockRect.top.toFloat() + afterHigh), yesterdayBackgroundColor)
        }



        // 전날 라인 (0 ~ dataIndex 전까지)
        path.reset()


        // Walks screen slots up to but not including dataIndex, so only previous-day bars are
        // stroked. Slots before the data advance by the default bar space; real bars advance by
        // their own width.
        var xPos = chartView.xpOrg.toDouble()
        var isFirst = true
        for (dataPos in 0 until chartView.drawDataCount) {
            if (dataPos >= dataIndex)
                break
            val drawDataPos = chartView.drawDataIndex + dataPos
            var _barSpace: Double
            if (drawDataPos < 0) {
                var _barSpace = chartView.barSpace.toDouble()
                xPos += _barSpace
                continue
            }
            if (drawDataPos >= line_a_data.size) {
                break
            } else {
                _barSpace = chartView.getBarSpace(drawDataPos).toDouble()
            }

            var xData = line_a_data[drawDataPos]

            // 데이터 값 없는 구간 Path 끊기.
            if (xData.isNaN() || xData.isInfinite()) {
                // A NaN or infinite bar starts a new sub-path unless isConnectedClosestPoints is
                // set; in that case the next valid point joins the last one directly.
                if (!config.isConnectedClosestPoints)
                    isFirst = true

                xPos += _barSpace
                continue
            }

            // LOG 처리 및 xData, xPos에 대한 좌표값 매칭
            if(config.isLog)
                xData = DChartUtil.getLog(xData)

            val point_y = getPointYByValue(xData)
            // Points sit at the horizontal centre of each bar.
            val point_x = xPos + _barSpace / 2

            // Path Moving
            if (isFirst) {
                path.moveTo(point_x.toFloat(), point_y.toFloat())
                isFirst = false
            } else {
                path.lineTo(point_x.toFloat(), point_y.toFloat())
            }

            xPos += _barSpace
        }




        // Style, width and color persist on the shared paint, so each later drawing step sets its
        // own.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = yesterdayLineWidth
        paint.color = yesterdayLineColor
        _canvas.drawPath(path, paint)





        // 기준선 위쪽 영역 그리기
        drawUpperArea(_canvas, basePrice, dataIndex)

        // 기준선 아래쪽 영역 그리기
        drawDownerArea(_canvas, basePrice, dataIndex)


        // 전제 기준선  (dataIndex -1 이 전날 마지막 데이터)
        if (todayStartIndex > 0) {

            // The base line runs from today's first slot to the block's right edge at basePrice's
            // height. With isReverse it is measured up from the bottom padding instead of down
            // from the top. Example: localMaxValue 110, basePrice 100, localVertUnit 2, top 0 and
            // paddingTop 10 give y 30.
            var highStart = PointF((chartView.xpOrg + (chartView.barSpace * dataIndex)).toFloat(),
                ((localMaxValue - toScale(basePrice)) * localVertUnit).toFloat()
            )

            highStart.y = if(config.isReverse)
                curBlockRect.bottom - curBlock.paddingBottom - highStart.y
            else
                curBlockRect.top + curBlock.paddingTop + highStart.y

            val highEnd = PointF(curBlockRect.right.toFloat(), highStart.y)

            val effect = DChartUtil.getDashPattern(baselineStyle)

            if (effect != null) {
                DChartUtil.drawDashLine(_canvas, highStart, highEnd, baselineColor, baselineWidth, 0f, effect)
            }
            else {
                DChartUtil.drawLine(_canvas, highStart, highEnd, baselineColor, baselineWidth)
            }

        }


    }


    /**
     * Fills between the line and the base line where values exceed the base, then strokes that
     * part of the line. The path passes through every valid bar in the window, previous day
     * included. The clip rectangle shows only today's slots on the base line's upper side, and the
     * remaining parts of the line are drawn by drawDownerArea.
     */
    private fun drawUpperArea(canvas: Canvas, basePrice: Double, dataIndex: Int) {
        
        val curBlock = this.block ?: return
        val line_a_data = getIndicatorData(0) ?: return

        // Draws nothing when today's start slot index is past the end of series 0.
        if (dataIndex >= line_a_data.size)
            return

        val maxMinVertUnit = DChartUtil.getMaxMinVertUnit(this, curBlock)
        val localMaxValue = maxMinVertUnit.first
        val localVertUnit = maxMinVertUnit.third



        // Nothing lies above the base when the base is above the top of the scale.
        if (localMaxValue < toScale(basePrice))
            return

        val curBlockRect = curBlock.rect


        var xPos = chartView.xpOrg.toDouble()

        val baseGap = (localMaxValue - toScale(basePrice)) * localVertUnit
        val basePoint = if(config.isReverse)
            curBlockRect.bottom - curBlock.paddingBottom - baseGap
        else
            curBlockRect.top + curBlock.paddingTop + baseGap


        path.reset()

        var _xPos: Double
        var _bar = 0.0

        // Finds the x of the first valid bar so the closed shape starts on the base line under it.
        // When the window runs past dataCount, this search is skipped and the start is xpOrg
        // itself, because _bar stays 0.
        if (chartView.dataCount >= chartView.drawDataIndex + chartView.drawDataCount) {

            _xPos = xPos
            for (dataPos in 0 until chartView.drawDataCount) {
                val drawDataPos = chartView.drawDataIndex + dataPos
                if (drawDataPos < 0) {
                    _xPos += chartView.barSpace.toDouble()
                    continue
                }

                if (drawDataPos >= line_a_data.size)
                    break

                _bar = chartView.getBarSpace(drawDataPos).toDouble()

                val xData = line_a_data[drawDataPos]

                if (xData.isNaN() || xData.isInfinite()) {
                    
                    _xPos += _bar
                    continue
                }

                // Stops at the first bar with a usable value.
                break
            }
        }
        else
            _xPos = xPos


        val startXPos = _xPos + _bar / 2
        path.moveTo(startXPos.toFloat(), basePoint.toFloat())


        // Path Line
        _xPos = xPos


        // Unlike the previous-day line, this path is not broken by gaps: lineTo joins across NaN
        // padding to the next valid bar.
        for (dataPos in 0 until chartView.drawDataCount) {
            val drawDataPos = chartView.drawDataIndex + dataPos
            if (drawDataPos < 0) {
                _bar = chartView.barSpace.toDouble()
                _xPos += _bar
                continue
            }

            if (drawDataPos >= line_a_data.size)
                break

            
            _bar = chartView.getBarSpace(drawDataPos).toDouble()

            var xData = line_a_data[drawDataPos]

            
            if (xData.isNaN() || xData.isInfinite()) {
                _xPos += _bar
                continue
            }

            
            if(config.isLog)
                xData = DChartUtil.getLog(xData)


            var point_y = (localMaxValue - xData) * localVertUnit
            point_y = if(config.isReverse)
                curBlockRect.bottom - curBlock.paddingBottom - point_y
            else
                curBlockRect.top + curBlock.paddingTop + point_y


            // xPos becomes the bar's centre and _xPos its right edge, which is where the next bar
            // starts. After the loop, xPos holds the last drawn centre, where the shape drops back
            // to the base.
            xPos = _xPos + _bar / 2
            path.lineTo(xPos.toFloat(), point_y.toFloat())

            _xPos = xPos + _bar / 2
        } //end of for
        // End: Path Line


        val path2 = Path(path)

        // Path Close
        path.lineTo(xPos.toFloat(), basePoint.toFloat())

        // path2 was copied before closing, so the stroke follows the data only, while the fill
        // also includes the drop to the base line and the closing edge.
        path.close()


        // The clip starts at today's first slot and runs to the inner area's right edge.
        val paintLeft = chartView.innerAreaRect.left + (chartView.barSpace * dataIndex).toFloat()
        val paintWidth = chartView.innerAreaRect.right - paintLeft
        val areaHeight = baseGap.toFloat()
        val paintTop: Float
        val lineMargin: Float
        // Normally the clip spans from half a line width above the plot top to half a line width
        // below the base line, so strokes at those edges are not cut. Reversed, it spans from the
        // base line to half a line width past the bottom padding.
        if (config.isReverse) {
            paintTop = curBlockRect.bottom - curBlock.paddingBottom - areaHeight
            lineMargin = upperLineWidth / 2.0f
        } else {
            lineMargin = upperLineWidth
            paintTop = curBlockRect.top + curBlock.paddingTop - lineMargin / 2.0f
        }
        val paintRect = RectF(paintLeft, paintTop, paintWidth + paintLeft, areaHeight + lineMargin + paintTop)


        // save and restore keep the clip from affecting any later drawing.
        canvas.save()
        canvas.clipRect(paintRect)

        paint.color = upperAreaColor
        paint.style = Paint.Style.FILL
        canvas.drawPath(path, paint)

        paint.color = upperLineColor
        paint.strokeWidth = upperLineWidth
        paint.style = Paint.Style.STROKE
        canvas.drawPath(path2, paint)

        canvas.restore()
    }

    /**
     * Mirrors drawUpperArea for values below the base, with a clip covering the block height on
     * the base line's lower side, or its upper side when reversed.
     */
    private fun drawDownerArea(canvas: Canvas, basePrice: Double, dataIndex: Int) {
        
        val curBlock = this.block ?: return
        val line_a_data = getIndicatorData(0) ?: return

        if (dataIndex >= line_a_data.size)
            return

        
        val maxMinVertUnit = DChartUtil.getMaxMinVertUnit(this, curBlock)
        val localMaxValue = maxMinVertUnit.first
        val localVertUnit = maxMinVertUnit.third


        // Skipped when every value in the current range lies above basePrice; minValue is compared
        // with the raw basePrice.
        if (minValue > basePrice)
            return


        val curBlockRect = curBlock.rect



        var xPos = chartView.xpOrg.toDouble()

        val baseGap = (localMaxValue - toScale(basePrice)) * localVertUnit

        val basePoint = if(config.isReverse)
            curBlockRect.bottom - curBlock.paddingBottom - baseGap
        else
            curBlockRect.top + curBlock.paddingTop + baseGap


        path.reset()


        var _xPos: Double
        var _bar = 0.0
        // Same start search as in drawUpperArea.
        if (chartView.dataCount >= chartView.drawDataIndex + chartView.drawDataCount) {

            _xPos = xPos
            for (dataPos in 0 until chartView.drawDataCount) {
                val drawDataPos = chartView.drawDataIndex + dataPos
                if (drawDataPos < 0) {
                    _xPos += chartView.barSpace.toDouble()

                    continue
                }

                if (drawDataPos >= line_a_data.size)
                    break

                
                _bar = chartView.getBarSpace(drawDataPos).toDouble()

                
                val xData = line_a_data[drawDataPos]


                if (xData.isNaN() || xData.isInfinite()) {
                    _xPos += _bar
                    continue
                }

                break
            }
        }
        else
            _xPos = xPos



        val startXPos = _xPos + _bar / 2
        path.moveTo(startXPos.toFloat(), basePoint.toFloat())




        // Path Line
        _xPos = xPos


        for (dataPos in 0 until chartView.drawDataCount) {
            val drawDataPos = chartView.drawDataIndex + dataPos
            if (drawDataPos < 0) {
                _bar = chartView.barSpace.toDouble()
                _xPos += _bar

                continue
            }

            if (drawDataPos >= line_a_data.size)
                break

            _bar = chartView.getBarSpace(drawDataPos).toDouble()

            var xData = line_a_data[drawDataPos]

            if (xData.isNaN() || xData.isInfinite()) {
                _xPos += _bar
                continue
            }


            if(config.isLog)
                xData = DChartUtil.getLog(xData)



            var point_y = (localMaxValue - xData) * localVertUnit
            point_y = if(config.isReverse)
                curBlockRect.bottom - curBlock.paddingBottom - point_y
            else
                curBlockRect.top + curBlock.paddingTop + point_y


            xPos = _xPos + _bar / 2
            path.lineTo(xPos.toFloat(), point_y.toFloat())


            _xPos = xPos + _bar / 2
        }
        // End: Path Line





        val path2 = Path(path)

        // Path Close
        path.lineTo(xPos.toFloat(), basePoint.toFloat())
        path.close()


        val paintLeft = chartView.innerAreaRect.left + (chartView.barSpace * dataIndex).toFloat()
        val baseHeight = baseGap.toFloat()
        val paintWidth = chartView.innerAreaRect.right - paintLeft
        // The block height left beyond the base line; for example, height 200 and base gap 30 give
        // 170.
        val areaHeight = curBlockRect.height() - baseHeight
        // Reversed, the clip ends at the base line and extends half a line width beyond the
        // remaining height.
        val paintTop = if (config.isReverse)
            curBlockRect.bottom - curBlock.paddingBottom - baseHeight - areaHeight - downerLineWidth / 2.0f
        else
            curBlockRect.top + curBlock.paddingTop + baseHeight
        val paintRect = RectF(paintLeft, paintTop, paintWidth + paintLeft, areaHeight + downerLineWidth / 2.0f + paintTop)


        canvas.save()
        canvas.clipRect(paintRect)
        paint.color = downerAreaColor
        paint.style = Paint.Style.FILL
        // Anti-aliasing and dither stay on for the shared paint after this call.
        paint.isAntiAlias = true
        paint.isDither = true
        canvas.drawPath(path, paint)
        paint.color = downerLineColor
        paint.strokeWidth = downerLineWidth
        paint.style = Paint.Style.STROKE
        canvas.drawPath(path2, paint)
        canvas.restore()
    }
}
