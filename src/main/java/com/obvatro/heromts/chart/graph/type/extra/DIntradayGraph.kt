/*
 * Builds a minute-period intraday price series and draws it on a curved-area graph. formulate()
 * keeps every bar before the newest date and rebuilds that date's bars from market open. It fills
 * missing slots with the previous close, pads toward market close, and can resample the midday
 * break at a configured interval. The results go into indicator slots 0–2 and into chartDataArray,
 * which chartData exposes to the min/max scans. draw() relies on the break indices from the last
 * formulate() to clip the break span out of drawContent() and mark its edges. build() reads the
 * config and should run first; formulate() must run before draw().
 */
package com.obvatro.heromts.chart.graph.type.extra

import android.graphics.Canvas
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.data.DChartDataManager
import com.obvatro.heromts.chart.util.DChartUtil
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Drawing of the line or area itself is left to drawContent. This class prepares the session data,
 * the value range and the break-time clipping around it.
 */
open class DIntradayGraph(
    _chartView: DMTSChartView,
    _block: DBlock
) : DCurvedAreaGraph(_chartView, _block) {
    /**
     * Used when config.baselineColors is empty. build() then replaces it with the first configured
     * color and also converts that color into baselineColor.
     */
    var baselineColorString: String = "#aeb2b9"                      // 베이스라인 색상

    /**
     * These four settings come from index 1 of the config baseline lists in build(); each keeps
     * its default when its list has fewer than two entries.
     */
    private var isVisibleBreakTimeLine = false                      // 휴장시간선 표시 여부
    private var breakTimeLineColor = DChartUtil.hexStringToColorInt("#aeb2b9")  // 휴장시간선 색
    private var breakTimeLineStyle = 0                              // 휴장시간선 라인스타일
    private var breakTimeLineWidth = DChartUtil.getGraphLineWidth(1.0f)         // 휴장시간선 라인 굵기

    /**
     * Times are packed as HHmmss integers, so 90000 is 09:00:00. formulate() overwrites all four
     * from the codeDataMap entry when one exists.
     */
    private var marketOpenTime = 90000                              // 장개시 시간
    private var marketCloseTime = 153000                            // 장마감 시간
    /**
     * At the default 0, getDate("0") returns null because the string has one character, so every
     * break-time step stays off until real values arrive.
     */
    private var breakTimeStart = 0                                  // 휴장시간 시작
    private var breakTimeEnd = 0                                    // 휴장시간 끝

    /**
     * Both are positions in the rebuilt series. draw() treats the break as absent when either is
     * -1.
     */
    private var breakTimeStartIndex = -1                            // 휴장시간 그리기 시작 인덱스
    private var breakTimeEndIndex = -1                              // 휴장시간 그리기 끝 인덱스

    /**
     * The pattern has only time-of-day fields, so parsed Dates differ only by time and
     * before/after compare times within a day.
     */
    private val timeFormat = SimpleDateFormat("HHmmss", Locale.getDefault())
    /**
     * formulate() clears and refills this list, and the chartData getter returns this same list.
     */
    private var chartDataArray: ArrayList<DChartDataManager.ChartData> = ArrayList()  // 차트 데이터

    /**
     * These three are set at the end of formulate(). makeScreenMinMax reads
     * chartView.drawDataIndex and drawDataCount rather than these fields.
     */
    var drawDataIndex = 0                                            //화면에 사용할 차트 데이터의 Index
    var dataCount = 0                                               // 화면에서 사용할 전체 차트 데이터의 수
    var drawDataCount = 0                                           // 화면에 그릴 차트 데이터의 수
    /**
     * The parent build runs first, so the baseline color assigned here replaces whatever the
     * parent set.
     */
    override fun build() {
        super.build()
        if (config.baselineColors.isNotEmpty()) {
            baselineColorString = config.baselineColors[0]
            baselineColor = DChartUtil.hexStringToColorInt(baselineColorString)
        }
        // 베이스라인 차트 표시 여부 및 휴장시간선 스타일
        if (config.baselineVisibles.size >= 2) { isVisibleBreakTimeLine = config.baselineVisibles[1]}
        if (config.baselineColors.size >= 2) { breakTimeLineColor = DChartUtil.hexStringToColorInt(config.baselineColors[1])}
        if (config.baselineWidths.size >= 2) { breakTimeLineWidth = DChartUtil.getGraphLineWidth(config.baselineWidths[1])}
        if (config.baselineStyles.size >= 2) { breakTimeLineStyle = config.baselineStyles[1]}

        // The chart-level baseline is turned off because draw() draws this graph's own baseline
        // through drawBaseline when isVisibleBaseline is set.
        chartView.subConfig.showChartBaseline = false
    }

    /**
     * Only PERIOD_MINUTE is handled. For any other period type, the indicator data, chartDataArray
     * and the break indices are left as they were.
     */
    override fun formulate() {
        val periodType: DMTSChartView.PeriodType = chartView.periodType
        val periodVal = chartView.periodVal
        if (periodType === DMTSChartView.PeriodType.PERIOD_MINUTE) {
            val dateAL = getDataArrayList(DMTSChartView.ChartDataType.DATE, false) // 날짜 배열
            val timeAL = getDataArrayList(DMTSChartView.ChartDataType.TIME, false) // 시간 배열
            val openAL = getDataArrayList(DMTSChartView.ChartDataType.OPEN, false)
            val highAL = getDataArrayList(DMTSChartView.ChartDataType.HIGH, false)
            val lowAL = getDataArrayList(DMTSChartView.ChartDataType.LOW, false)
            val closeAL = getDataArrayList(DMTSChartView.ChartDataType.CLOSE, false)

            // ★ 데이터 추가시에는 마지막 날짜 데이터만 필요하다.
            val lastDate = dateAL.lastOrNull() ?: return
            if (dateAL.isEmpty()) return

            // With no entry for dataCode, the session times keep their defaults or the values from
            // an earlier call.
            val data = chartView.codeDataMap[dataCode]
            if (data != null) {
                marketOpenTime = data.marketOpenTime
                marketCloseTime = data.marketCloseTime
                breakTimeStart = data.marketBreakTimeStart
                breakTimeEnd = data.marketBreakTimeEnd
            }

            // This becomes the first index of the newest date that has a bar before it. With dates
            // [A, A, B, B] it is 2 and lastClose is close[1]. If the whole series is one date it
            // is 1, and bar 0 supplies lastClose. With a single bar it stays 0, and every step
            // guarded by startDataIndex > 0 is skipped.
            var startDataIndex = 0// 오늘날짜에 참여할 데이터 시작 Index
            var lastClose = Double.NaN // 오늘 날짜의 시작시 Close
            var initClose = true    // 오늘 날짜 첫 데이터의 직전 Close 값을 뽑기 위한 변수


            var newData: MutableList<DChartDataManager.ChartData> = ArrayList()// 추가될 데이터
            val loop = lastDate
            var newDataCount = 0        // 오늘날짜값의 갯수

            // Index 0 is never collected because it has no predecessor to provide lastClose.
            for (i in dateAL.indices) {
                if (dateAL[i] == lastDate) {
                    val lastDataIndex = i - 1
                    if (lastDataIndex >= 0) {
                        if (initClose) {
                            startDataIndex = i
                            lastClose = closeAL[lastDataIndex]
                            initClose = false
                        }
                        val chartData = DChartDataManager.ChartData()
                        chartData.date = dateAL[i].toInt()
                        chartData.time = timeAL[i].toInt()
                        chartData.openPrice = openAL[i]
                        chartData.highPrice = highAL[i]
                        chartData.lowPrice = lowAL[i]
                        chartData.closePrice = closeAL[i]
                        newData.add(chartData)
                        newDataCount += 1
                    }
                }
            }
            // 새로 가져온 데이터가 장개시부터 정상적으로 들어왔는지 체크하고 수정
            // 데이터의 마지막 시간이 장개시 시간 이후인지 체크
            // 맞으면 장개시 이후 데이터만 남기고 시간순으로 정렬 (원본 배열 대신 별도의 변수를 만들어 사용)
            // 아니면 장개시 시간으로 첫 데이터를 추가
            val newDateAL = ArrayList(dateAL)
            val newtimeAL = ArrayList(timeAL)
            val newOpenAL = ArrayList(openAL)
            val newHighAL = ArrayList(highAL)
            val newLowAL = ArrayList(lowAL)
            val newCloseAL = ArrayList(closeAL)

            // If no newest-date block was found, the copied series is used as it stands.
            if (startDataIndex > 0) {
                if (newData.isNotEmpty()) {
                    // The latest bar decides the case. If even the latest bar is before market
                    // open (say 085500 against 090000), the session becomes one flat bar at market
                    // open priced at that close. Otherwise pre-open bars are dropped, and
                    // duplicate times collapse to the last bar seen because associateBy keeps the
                    // last value per key. The result is sorted by time.
                    val chartData = newData.maxByOrNull { it.time }
                    if (chartData != null) {
                        if (chartData.time < marketOpenTime) {
                            val closePrice = chartData.closePrice
                            val tempData= DChartDataManager.ChartData()
                            tempData.date = loop.toInt()
                            tempData.time = marketOpenTime
                            tempData.openPrice = closePrice
                            tempData.highPrice = closePrice
                            tempData.lowPrice = closePrice
                            tempData.closePrice = closePrice
                            newData = mutableListOf(tempData)
                        } else {
                            newData = newData.filter { it.time >= marketOpenTime }
                                .associateBy { it.time }  // time → ChartData 매핑
                                .toSortedMap()            // 시간순 정렬
                                .values.toMutableList()
                        }
                        // The count is reset to match the cleaned list, because filtering or
                        // replacing can change its size.
                        newDataCount = newData.size
                    }
                }
                // The newest date's raw bars are cut off and the cleaned ones appended, so the
                // session still starts at startDataIndex.
                newDateAL.subList(startDataIndex, newDateAL.size).clear()
                newtimeAL.subList(startDataIndex, newtimeAL.size).clear()
                newOpenAL.subList(startDataIndex, newOpenAL.size).clear()
                newHighAL.subList(startDataIndex, newHighAL.size).clear()
                newLowAL.subList(startDataIndex, newLowAL.size).clear()
                newCloseAL.subList(startDataIndex, newCloseAL.size).clear()

                for(modifiedData in newData){
                    newDateAL.add(modifiedData.date.toDouble())
                    newtimeAL.add(modifiedData.time.toDouble())
                    newOpenAL.add(modifiedData.openPrice)
                    newHighAL.add(modifiedData.highPrice)
                    newLowAL.add(modifiedData.lowPrice)
                    newCloseAL.add(modifiedData.closePrice)
                }
            }

            // 장개시 시간부터 채워진 데이터라면 첫번째 데이터가 장개시 시간에 맞는지 확인 후에 해당 시간부터 첫번째 데이터 전까지 데이터를 추가
            val startFiveMin: Date? = getDate(marketOpenTime.toString())
            val endFiveMin: Date? = getDate(marketCloseTime.toString())
            val breakFiveMinDateStart: Date? = getDate(breakTimeStart.toString())
            val breakFiveMinDateEnd: Date? = getDate(breakTimeEnd.toString())

            // Checking the size makes sure a bar exists at startDataIndex before it is read.
            if (startDataIndex > 0 && newtimeAL.size > startDataIndex) {
                // 데이터 시작전 누락된 데이터 채우기위해 새로 타임리스트에 추가된 값을 빼서 date 변환
                val firstTime = getDate(newtimeAL[startDataIndex]) // 추가된 첫 번째 데이터의 시간
                // 추가된 첫 번째 데이터의 시간이 장개시 시간보다 크다면 그 사이를 채워야 한다.
                if (startFiveMin != null && firstTime != null && firstTime.after(startFiveMin) && periodVal > 0) {
                    // Slots from market open up to the first session bar are filled with
                    // lastClose, stepping by periodVal. With open 090000, first bar 091500 and a
                    // 5-minute period, it inserts 090000, 090500 and 091000, and 091500 stops the
                    // loop, so 3 is added to newDataCount.
                    var segmentCount = 0
                    var segmentTime = marketOpenTime.toDouble()
                    var insertIndex = startDataIndex
                    while (true) {
                        val currentTime = getDate(segmentTime)
                        if (currentTime != null && currentTime.before(firstTime)) {
                            newDateAL.add(insertIndex, loop) // 추가
                            newtimeAL.add(insertIndex, segmentTime) // 추가
                            newOpenAL.add(insertIndex, lastClose) // 추가
                            newHighAL.add(insertIndex, lastClose) // 추가
                            newLowAL.add(insertIndex, lastClose) // 추가
                            newCloseAL.add(insertIndex, lastClose) // 추가
                            insertIndex++
                            segmentCount++
                            segmentTime = calculateNextTime(segmentTime, periodVal)
                        } else {
                            break
                        }
                    }
                    newDataCount += segmentCount
                }
            }

            val startDate = startFiveMin
            val endDate = endFiveMin
            // This local is the number of slots a full session holds; the property with the same
            // name is set later through this.dataCount.
            var dataCount = 0

            if (startDate != null && endDate != null) {
                val startCal = Calendar.getInstance()
                startCal.time = startDate
                val endCal = Calendar.getInstance()
                endCal.time = endDate
                val startMillis = startCal.getTimeInMillis()
                val endMillis = endCal.getTimeInMillis()

                // The session length is taken from the open and close times parsed onto the same
                // day, so 090000 to 153000 gives 390 minutes.
                val diffMinutes = (endMillis - startMillis) / (60 * 1000.0)
                val diffHours = Math.abs((diffMinutes / 60.0))
                // 데이터의 갯수가 끝나는 시간제한보다 넘어가면 갯수를 시간제한데이터에 맞게 조정한다.

                dataCount = DChartUtil.roundToInt(diffMinutes / periodVal) + 1
                // The cap keeps the count at or below the exact ratio plus one, so a count that
                // rounded up is brought back down. At 7 minutes the ratio is 55.7 and the cap
                // 56.7, so 56 slots; at 5 minutes the ratio is exactly 78 and the count is 79.
                if(dataCount > (diffHours*60/periodVal) + 1){
                    dataCount = (diffHours*60/periodVal + 1).toInt()
                }


                // Padding runs only when the session is short. The loop walks existing bars from
                // startDataIndex first, then appends new slots, and stops once the series size
                // passes loopEnd.
                if (dataCount > newDataCount) {
                    val loopEnd = startDataIndex + dataCount
                    var isOutsideBreak = false
                    var currentTimeIndex = startDataIndex

                    while (newtimeAL.size <= loopEnd) {
                        // This branch is reached only after the walk has passed the last existing
                        // bar.
                        if (currentTimeIndex >= newtimeAL.size) {
                            // 기존 데이터를 모두 지나면 마지막 시간 다음으로 데이터를 추가
                            if (newtimeAL.isEmpty()) break

                            // 최신 데이터 시간 확인
                            val latestDataTime: Double = newtimeAL.lastOrNull() ?: Double.NaN
                            val prevClose = newCloseAL.lastOrNull() ?: Double.NaN
                            var openPrice = prevClose
                            var highPrice = prevClose
                            var lowPrice = prevClose
                            var closePrice = prevClose

                            // 현재 시간을 periodVal을 사용하여 계산
                            val newTime = calculateNextTime(latestDataTime, periodVal)

                            // The flag starts false on each call, so the first appended slot is
                            // always NaN. Each later slot copies the preceding NaN close. As a
                            // result every appended slot is empty, and the min/max scans skip it.
                            val newStartFiveMin = getDate(newTime)
                            if (newStartFiveMin!= null && breakFiveMinDateStart != null && breakFiveMinDateEnd != null) {
                                if (isOutsideBreak) {
                                    // 휴장이라면
                                    if (newStartFiveMin.after(breakFiveMinDateEnd)) {
                                        isOutsideBreak = false
                                    }
                                } else {
                                    if (newStartFiveMin.after(breakFiveMinDateStart)) {
                                        isOutsideBreak = true
                                    }

                                    openPrice = Double.NaN
                                    highPrice = Double.NaN
                                    lowPrice = Double.NaN
                                    closePrice = Double.NaN

                                }
                            } else {
                                openPrice = Double.NaN
                                highPrice = Double.NaN
                                lowPrice = Double.NaN
                                closePrice = Double.NaN
                            }

                            newDateAL.add(loop)
                            newtimeAL.add(newTime)
                            newOpenAL.add(openPrice)
                            newHighAL.add(highPrice)
                            newLowAL.add(lowPrice)
                            newCloseAL.add(closePrice)
                        } else {
                            // 기존 데이터가 있을 경우
                            val currentTimeValue = newtimeAL[currentTimeIndex]
                            val nextTimeIndex = currentTimeIndex + 1

                            val nextTimeValue: Double
                            val hasNextTime: Boolean

                            if (nextTimeIndex < newtimeAL.size) {
                                nextTimeValue = newtimeAL[nextTimeIndex]
                                hasNextTime = true
                            } else {
                                nextTimeValue = -1.0
                                hasNextTime = false
                            }

                            // 현재 시간을 periodVal을 사용하여 계산
                            val newTime = calculateNextTime(currentTimeValue, periodVal)

                            // 다음 데이터와의 사이에 빈 시간이 있으면 현재 종가로 채워넣음
                            if (hasNextTime && Math.abs(newTime - nextTimeValue) > 1 && newTime < nextTimeValue) {
                                val prevClose = newCloseAL[currentTimeIndex]
                                newDateAL.add(nextTimeIndex, loop)
                                newtimeAL.add(nextTimeIndex, newTime)
                                newOpenAL.add(nextTimeIndex, prevClose)
                                newHighAL.add(nextTimeIndex, prevClose)
                                newLowAL.add(nextTimeIndex, prevClose)
                                newCloseAL.add(nextTimeIndex, prevClose)
                            } else {
                                // 인덱스 증가
                                currentTimeIndex = nextTimeIndex
                            }
                        }
                    }
                }
            }

            // 휴장시간 시작/끝 인덱스 찾기
            breakTimeStartIndex = -1
            breakTimeEndIndex = -1
            // Both indices are the first bar at or after the given time, searched from
            // startDataIndex. With break 113000–130000, they land on the bars at 113000 and
            // 130000. The search stops once both are found.
            if (breakFiveMinDateStart != null && breakFiveMinDateEnd != null) {
                // 장개시 데이터가 처음부터 들어오는 경우, 장개시 첫데이터 시작부터 휴장시간데이터 확보
                for (i in startDataIndex until newtimeAL.size) {
                    val timeValue = newtimeAL[i] // 현재 데이터
                    val date = getDate(timeValue) // 데이터를 Date로 변환, null이면 건너뜀
                    date?.let {
                        if (breakTimeStartIndex == -1) {
                            if (it.compareTo(breakFiveMinDateStart) >= 0) {
                                breakTimeStartIndex = i
                            }
                        }
                        if (breakTimeEndIndex == -1) {
                            if (it.compareTo(breakFiveMinDateEnd) >= 0) {
                                breakTimeEndIndex = i
                            }
                        }
                    }
                    // 두 변수가 모두 설정되면 루프 종료
                    if (breakTimeStartIndex != -1 && breakTimeEndIndex != -1) break
                }
            }


            // 휴장시간 데이터 없는경우 추가 ===================================================================================
            val minutePeriod = config.intradayBreakTimePeriodValue
            val newData_ = mutableListOf<DChartDataManager.ChartData>()
            // Resampling needs a bar before the break, because its close and time seed the filler,
            // and it is skipped when the configured period is 0.
            if(minutePeriod > 0 && breakTimeStartIndex > 0 && breakTimeEndIndex > 0){
                val prePrice = newCloseAL[breakTimeStartIndex-1]
                var breakStartTime = newtimeAL[breakTimeStartIndex-1]
                val breakEndTime = newtimeAL[breakTimeEndIndex]
                var loopCount = 0
                // Filler times step from the bar before the break and stay strictly before the
                // break-end bar. From 112500 at 30 minutes with the end bar at 130000, it makes
                // 115500, 122500 and 125500; 132500 stops the loop.
                while (true) {
                    val nextBreakTime  = calculateNextTime(breakStartTime, minutePeriod)
                    if (Math.abs(nextBreakTime - breakEndTime) > 1 && nextBreakTime < breakEndTime) {
                        breakStartTime = nextBreakTime
                        val chartData = DChartDataManager.ChartData()
                        chartData.date = loop.toInt()
                        chartData.time = nextBreakTime.toInt()
                        chartData.openPrice = prePrice
                        chartData.highPrice = prePrice
                        chartData.lowPrice = prePrice
                        chartData.closePrice = prePrice
                        newData_.add(chartData)
                        loopCount += 1
                    } else {
                        break // 조건이 맞지 않으면 루프 종료
                    }
                }
                // Bars from the break start up to, but not including, the break-end bar are
                // replaced by the filler. breakTimeEndIndex then points at that end bar again.
                newDateAL.subList(breakTimeStartIndex, breakTimeEndIndex).clear()
                newtimeAL.subList(breakTimeStartIndex, breakTimeEndIndex).clear()
                newOpenAL.subList(breakTimeStartIndex, breakTimeEndIndex).clear()
                newHighAL.subList(breakTimeStartIndex, breakTimeEndIndex).clear()
                newLowAL.subList(breakTimeStartIndex, breakTimeEndIndex).clear()
                newCloseAL.subList(breakTimeStartIndex, breakTimeEndIndex).clear()

                newDateAL.addAll(breakTimeStartIndex,newData_.map { it.date.toDouble() })
                newtimeAL.addAll(breakTimeStartIndex,newData_.map { it.time.toDouble() })
                newOpenAL.addAll(breakTimeStartIndex,newData_.map { it.openPrice })
                newHighAL.addAll(breakTimeStartIndex,newData_.map { it.highPrice })
                newLowAL.addAll(breakTimeStartIndex,newData_.map { it.lowPrice })
                newCloseAL.addAll(breakTimeStartIndex,newData_.map { it.closePrice })
                breakTimeEndIndex = breakTimeStartIndex + loopCount
            }
            //휴장시간 데이터 없는경우에 추가함.==========================================================================================


            this.dataCount = newCloseAL.size
            drawDataIndex = startDataIndex          //화면에 사용할 차트 데이터의 Index
            drawDataCount = this.dataCount - drawDataIndex

            // Slot 0 holds closes, which draw() reads; slot 1 holds dates and slot 2 holds times,
            // all in the same order as chartDataArray.
            setIndicatorData(0, newCloseAL)
            setIndicatorData(1, newDateAL)
            setIndicatorData(2, newtimeAL)

            chartDataArray.clear()
            // Each entry is rebuilt from the parallel lists, so chartDataArray and the indicator
            // slots stay index-aligned.
            for (i in 0 until this.dataCount) {
                val chartData = DChartDataManager.ChartData()
                chartData.date = newDateAL[i].toInt()
                chartData.time = newtimeAL[i].toInt()
                chartData.openPrice = newOpenAL[i]
                chartData.highPrice = newHighAL[i]
                chartData.lowPrice = newLowAL[i]
                chartData.closePrice = newCloseAL[i]

                chartDataArray.add(chartData)
            }
        }
    }

    /**
     * A real-time update reruns the full formulate() on the current series rather than appending a
     * single bar.
     */
    override fun makeDataForReal() {
        formulate()
        if (isPointBlinkAnimationVisible()) {
            startAnimation()
        }
    }

    /**
     * The range covers only the visible window taken from chartView. Negative indices are skipped,
     * and the scan stops at the end of the data.
     */
    override fun makeScreenMinMax() {
        val chartDataArray = chartData ?: return
        super.maxValue = Double.NEGATIVE_INFINITY
        super.minValue = Double.POSITIVE_INFINITY

        // 베이스가격 반영 로직
        val basePrice = getBasePrice()
        // When the base price is used and the baseline is shown, the range is seeded with that
        // price, so the baseline always stays inside it.
        if (useBasePriceMinMax && isVisibleBaseline && !basePrice.isNaN()) {
            super.maxValue = basePrice
            super.minValue = basePrice
        }

        // 고가, 저가 최대최소값
        for (i in 0 until chartView.drawDataCount) {
            val realIndex = i + chartView.drawDataIndex
            if ((realIndex) >= 0) {
                if (realIndex >= chartDataArray.size) break
                // A non-finite high skips the bar's low as well, because continue jumps past the
                // low check. The close scan below still counts that bar. If no value is finite,
                // max stays -Infinity and min stays +Infinity.
                if (chartDataArray[realIndex].highPrice.isNaN() || chartDataArray[realIndex].highPrice.isInfinite()) {
                    continue
                }
                super.maxValue = Math.max(chartDataArray[realIndex].highPrice, super.maxValue)
                if (chartDataArray[realIndex].lowPrice.isNaN() || chartDataArray[realIndex].lowPrice.isInfinite()) {
                    continue
                }
                super.minValue = Math.min(chartDataArray[realIndex].lowPrice, super.minValue)
            }
        }

        // 종가 최대최소값
        for (i in 0 until chartView.drawDataCount) {
            val realIndex = i + chartView.drawDataIndex
            if ((realIndex) >= 0) {
                if (realIndex >= chartDataArray.size) break
                if (chartDataArray[realIndex].closePrice.isNaN() || chartDataArray[realIndex].closePrice.isInfinite()) {
                    continue
                }
                super.maxValue = Math.max(chartDataArray[realIndex].closePrice, super.maxValue)
                super.minValue = Math.min(chartDataArray[realIndex].closePrice, super.minValue)
            }
        }
    }

    /**
     * Same rules as makeScreenMinMax, but applied to every bar instead of the visible window.
     */
    override fun makeDataMinMax() {
        val chartDataArray = chartData ?: return
        super.maxValue = Double.NEGATIVE_INFINITY
        super.minValue = Double.POSITIVE_INFINITY

        // 베이스가격 반영 로직
        val basePrice = getBasePrice()
        if (useBasePriceMinMax && isVisibleBaseline && !basePrice.isNaN()) {
            super.maxValue = basePrice
            super.minValue = basePrice
        }

        for (i in chartDataArray.indices) {
            if (chartDataArray[i].highPrice.isNaN() || chartDataArray[i].highPrice.isInfinite()) {
                continue
            }
            super.maxValue = Math.max(chartDataArray[i].highPrice, super.maxValue)
            if (chartDataArray[i].lowPrice.isNaN() || chartDataArray[i].lowPrice.isInfinite()) {
                continue
            }
            super.minValue = Math.min(chartDataArray[i].lowPrice, super.minValue)
        }

        // 종가 최대최소값
        for (i in chartDataArray.indices) {
            if (chartDataArray[i].closePrice.isNaN() || chartDataArray[i].closePrice.isInfinite()) {
                continue
            }
            super.maxValue = Math.max(chartDataArray[i].closePrice, super.maxValue)
            super.minValue = Math.min(chartDataArray[i].closePrice, super.minValue)
        }
    }

    override fun draw(_canvas: Canvas) {
        val block = block ?: return
        // Nothing is drawn before formulate() has filled slot 0, or when the visible start index
        // is past the data.
        val closeData = getIndicatorData(0) ?: return
        if (closeData.isEmpty()) {
            return
        }

        if (closeData.size <= chartView.drawDataIndex) {
            return
        }

        // While the default animation runs, drawing is clipped to the left animatedPercent share
        // of the block. The matching restore further down uses the same condition.
        if (animationType == AnimationType.DEFAULT && animatedPercent < 1.0) {
            val rectF = RectF(block.rect)
            rectF.right = block.rect.left + block.rect.width() * animatedPercent
            _canvas.save()
            _canvas.clipRect(rectF)
        }

        val useBreakTime = (breakTimeStartIndex != -1 && breakTimeEndIndex != -1)

        val basePrice = getBasePrice()
        if (useBreakTime) { // 휴장시간 반영
            val start = breakTimeStartIndex
            val end = breakTimeEndIndex
            // 계산된 값을 직접 사용하여 좌우 X 좌표 확정
            // 휴장시간 시작
            val startX = (chartView.getPointXByIndex(start) + chartView.barSpace / 2.0).toFloat()
            // 휴장시간 종료
            val endX = (chartView.getPointXByIndex(end) - chartView.barSpace / 2.0).toFloat()

            // 1. 좌/우 Path 객체 생성
            val clipRectLeft = RectF(block.rect)
            clipRectLeft.right = startX

            val clipRectRight = RectF(block.rect)
            clipRectRight.left = endX

            // The clip is the union of the area left of startX and the area right of endX, so
            // drawContent paints nothing across the break.
            val clipPath = Path().apply {
                addRect(clipRectLeft, Path.Direction.CW)
                addRect(clipRectRight, Path.Direction.CW)
            }

            // 2. 좌우 분리 그리기
            _canvas.save()
            _canvas.clipPath(clipPath) // 휴장시간을 제외한 영역만 남김

            drawContent(_canvas, basePrice)

            // The restore comes before the break lines so that those lines and the baseline are
            // drawn without the break clip.
            _canvas.restore() // 클리핑 해제

            // 3. 휴장시간선 그리기
            if (isVisibleBreakTimeLine) {
                val pt1 = PointF(startX, block.rect.top)
                val pt2 = PointF(startX, block.rect.bottom)

                val pt3 = PointF(endX, block.rect.top)
                val pt4 = PointF(endX, block.rect.bottom)

                val lineColor = breakTimeLineColor
                val lineWidth = breakTimeLineWidth

                // breakTimeLineStyle에 맞는 Dash 패턴 가져오기
                val pattern = DChartUtil.getDashPattern(breakTimeLineStyle)

                // A null pattern means a solid line for that style.
                if (pattern != null) {
                    // Dash 패턴이 있는 경우: drawDashLine 사용
                    DChartUtil.drawDashLine(
                        _canvas, pt1, pt2, lineColor, lineWidth,
                        dashOffset = 0f, dashPattern = pattern,
                    )
                    DChartUtil.drawDashLine(
                        _canvas, pt3, pt4, lineColor, lineWidth,
                        dashOffset = 0f, dashPattern = pattern,
                    )
                } else {
                    // Dash 패턴이 없는 경우: drawLine 사용
                    DChartUtil.drawLine(
                        _canvas, pt1, pt2,
                        lineColor, lineWidth
                    )
                    DChartUtil.drawLine(
                        _canvas, pt3, pt4,
                        lineColor, lineWidth
                    )
                }

            }
        }
        else {
            // 2. 일반 그리기 (영역 구분 없음)
            drawContent(_canvas, basePrice)
        }
        // 공통 요소 (베이스라인, 포인트, 디버그) 출력
        if (isVisibleBaseline) {
            drawBaseline(_canvas, basePrice)
        }

        if (config.isVisiblePoint) {
            // getPointColor is passed as a function reference, so the point color is computed by
            // the drawing helper, not up front.
            drawLatestPoint(_canvas, closeData, pointSize, ::getPointColor)
        }

        if (animationType == AnimationType.DEFAULT && animatedPercent < 1.0) {
            _canvas.restore()
        }

        if (DChartUtil.isDebug()) {
            DChartUtil.drawTextAt(
                _canvas, chartView.xpOrg.toFloat(), chartView.rect.top, "$animatedPercent",
                DChartUtil.FontType.BOLD, chartView.defaultFontSize,
                chartView.config.etcFontColor, DChartUtil.ChartTextAlignment.LEFT
            )
        }
    }


    /**
     * This is the drawing hook for subclasses. draw() calls it once, either clipped around the
     * break or unclipped.
     */
    open fun drawContent(_canvas: Canvas, basePrice: Double) {
    }

    /**
     * The getter returns chartDataArray itself, so it is never null once the graph is created.
     */
    override val chartData: ArrayList<DChartDataManager.ChartData>?
        get() = this.chartDataArray

    // =========================================================================================
    // [Time 유틸리티 함수]
    // =========================================================================================
    /**
     * 시간(숫자)을 Date 객체로 변환하는 함수
     */
    private fun getDate(time: Double): Date? {
        val timeString = String.format("%06d", time.toInt()) // 6자리로 포맷
        return timeFormat.parse(timeString)
    }

    /**
     * 시간(Hmmss 또는 HHmmss)을 Date 객체로 변환하는 함수
     */
    private fun getDate(timeString: String): Date? {
        var time = timeString
        // 90000 -> 090000으로 자리수 부족한 경우 0을 붙임
        if (time.length == 5) {
            time = "0$time"
        }
        else if (time.length == 6) {
            // 6자리는 그대로 사용
        } else {
            return null // null을 반환하도록 하여 에러 처리 가능
        }
        return timeFormat.parse(time)
    }

    /**
     * 헬퍼 함수: 시간(Double)을 periodVal(분)만큼 증가시켜 다음 시간(Double)을 반환하는 함수
     */
    private fun calculateNextTime(currentTime: Double, periodVal: Int): Double {
        val hours = (currentTime / 10000).toInt()
        val minutes = (currentTime / 100).toInt() % 100

        var newMinutes = minutes + periodVal
        var newHours = hours

        if (newMinutes >= 60) {
            newHours += newMinutes / 60
            newMinutes %= 60
        }
        if (newHours >= 24) {
            newHours %= 24
        }

        return (newHours * 10000 + newMinutes * 100).toDouble()
    }
}
