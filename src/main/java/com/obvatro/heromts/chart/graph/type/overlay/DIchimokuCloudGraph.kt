/*
 * Computes and draws an Ichimoku overlay: conversion and base lines from the midpoint of the
 * highest high and lowest low over two periods, a lagging span made of closes shifted back, and
 * two leading spans shifted forward. build loads the indicator setting and hides series whose
 * period is not positive. makeData fills eleven indicator slots over all candles, while
 * makeDataForReal extends them as candles arrive, falling back to makeData until one full pass has
 * succeeded. Slots 0 to 4 hold the five plotted series, and slots 5 to 10 hold the highest/lowest
 * lists for the three periods that both paths read. draw renders the series on one shared vertical
 * scale, and drawCloud delegates the cloud to a hatched or filled renderer.
 */
package com.obvatro.heromts.chart.graph.type.overlay

import android.graphics.Canvas

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph
import com.obvatro.heromts.chart.util.DChartUtil

//일목균형표
class DIchimokuCloudGraph(_chartView: DMTSChartView, _block: DBlock) : DGraph(_chartView, _block) {
    /**
     * Set true only at the end of a makeData pass that found all six high/low lists; until then
     * makeDataForReal reruns makeData instead of extending the series.
     */
    private var isFormulated: Boolean
    /**
     * These visibility flags cover slots 0, 1, 3 and 4; build only ever clears them, and
     * setIndicatorData drops data for any cleared slot.
     */
    private var conversionLineVisible: Boolean
    private var baseLineVisible: Boolean
    /**
     * Cleared when either the conversion or the base period is not positive, since leading span 1
     * averages both.
     */
    private var leadingSpan1Visible: Boolean
    private var leadingSpan2Visible: Boolean

    init {
        // Every series starts visible and unformulated; build decides the final visibility once
        // the periods are known.
        isFormulated = false
        conversionLineVisible = true
        baseLineVisible = true
        leadingSpan1Visible = true
        leadingSpan2Visible = true
    }

    override fun build() {
        // Does nothing without a block, so the periods stay unread and all series stay visible.
        block?.let {
            //지표 설정 정보
            chartView.calculator.getIndicator("일목균형표")?.let { indicator ->
                DGraph(chartView, it).apply {
                    // Inside apply, expressionNames, expressions and desc resolve to the temporary
                    // DGraph that parsed the setting, and their values are copied onto this graph.
                    setCalcIndicatorSetting(indicator)
                    this@DIchimokuCloudGraph.expressionNames = expressionNames
                    this@DIchimokuCloudGraph.expressions = expressions
                    this@DIchimokuCloudGraph.desc = desc
                    this@DIchimokuCloudGraph.calcGraph = true
                    // Eleven slots: 0 conversion, 1 base, 2 lagging span, 3 and 4 leading spans,
                    // and 5 to 10 the highest/lowest pairs for the conversion, base and span
                    // periods.
                    this@DIchimokuCloudGraph.setIndicatorDataCount(11)
                }
            }
            // Runs after the setting is copied, so the parent build sees the expressions and slot
            // count; the periods are read only after it.
            super.build()

            //일목균형표의 기간 (전환선, 기준선, 선행스팬2)
            val period = this.getVariableValue(0).toInt()
            val period2 = this.getVariableValue(1).toInt()
            val period3 = this.getVariableValue(2).toInt()
            // A non-positive period hides the lines that depend on it: leading span 1 needs both
            // the conversion and the base period, and span 2 needs only the third.
            if (period <= 0) {
                conversionLineVisible = false
                leadingSpan1Visible = false
            }
            if (period2 <= 0) {
                baseLineVisible = false
                leadingSpan1Visible = false
            }
            if (period3 <= 0) leadingSpan2Visible = false
        }
    }

    /**
     * Writes to a hidden slot are skipped, so this class never replaces that slot's stored list;
     * slot 2 and the high/low slots 5 to 10 are always stored.
     */
    override fun setIndicatorData(_index: Int, _dataList: ArrayList<Double>) {
        if (_index == 0 && !conversionLineVisible
            || _index == 1 && !baseLineVisible
            || _index == 3 && !leadingSpan1Visible
            || _index == 4 && !leadingSpan2Visible
        )
            return
        super.setIndicatorData(_index, _dataList)
    }

    /**
     * Full calculation over all candles: builds the high/low slots, derives the four averaged
     * series in one pass, shifts the lagging and leading spans, then stores slots 0 to 4.
     */
    override fun makeData() {
        chartData?.apply {
            val size = this.size
            val conversionLineList: ArrayList<Double> = java.util.ArrayList()
            val baseLineList: ArrayList<Double> = java.util.ArrayList()
            val leadingSpan1List: ArrayList<Double> = java.util.ArrayList()
            val leadingSpan2List: ArrayList<Double> = java.util.ArrayList()

            //일목균형표의 기간 (전환선, 기준선)
            val conversLinePeriod = getVariableValue(0).toInt()
            val basePeriod = getVariableValue(1).toInt()
            val period = maxOf(conversLinePeriod, basePeriod)

            // Only the conversion and base periods gate the calculation, so the span period may
            // exceed the candle count; with fewer candles than the longer of the two, nothing is
            // computed and isFormulated stays false.
            if (period <= size) {
                createHighestLowestList()

                // Each high/low list starts with period-1 NaN entries followed by one entry per
                // window, so index i holds the window ending at candle i; only the first size
                // entries are read, which keeps every series aligned with the candles.
                getIndicatorData(5)?.let { highestList1 ->
                    getIndicatorData(6)?.let { lowestList1 ->
                        getIndicatorData(7)?.let { highestList2 ->
                            getIndicatorData(8)?.let { lowestList2 ->
                                getIndicatorData(9)?.let { highestList3 ->
                                    getIndicatorData(10)?.let { lowestList3 ->
                                        for (i in 0 until size) {
                                            // 전환선 구하기
                                            val top1 = highestList1[i]
                                            val bottom1 = lowestList1[i]
                                            conversionLineList.add((top1 + bottom1) / 2)

                                            // 기준선 구하기
                                            val top2 = highestList2[i]
                                            val bottom2 = lowestList2[i]
                                            baseLineList.add((top2 + bottom2) / 2)

                                            // 선행스팬1 = 전환기준값과 기준기준값의 평균
                                            leadingSpan1List.add((top1 + bottom1 + top2 + bottom2) / 4)

                                            // 선행스팬2
                                            val top3 = highestList3[i]
                                            val bottom3 = lowestList3[i]
                                            leadingSpan2List.add((top3 + bottom3) / 2)
                                        }

                                        //후행스팬 = 기준선 기간 전으로 플로팅
                                        val copy = ArrayList(getDataArrayList(DMTSChartView.ChartDataType.CLOSE, false))
                                        // Lagging span: closes shifted left by basePeriod-1.
                                        // Example: 100 closes with basePeriod 26 give startindex
                                        // 75, so copy[0] takes close 25, copy[74] takes close 99,
                                        // and entries 75 to 99 become NaN.
                                        if (copy.size > 0) {
                                            if (basePeriod - 1 > 0) {
                                                // If the shift exceeds the number of closes, the
                                                // copy stays unshifted.
                                                if (basePeriod - 1 <= copy.size) {
                                                    val startindex = copy.size - (basePeriod - 1)
                                                    for (k in 0 until startindex) {
                                                        copy[k] = copy[k + (basePeriod - 1)]
                                                    }
                                                    for (i in startindex until copy.size) copy[i] =
                                                        Double.NaN
                                                }
                                            } else {
                                                // Reached only when basePeriod is 1 or less: 1 adds
                                                // nothing, 0 prepends one NaN, and each lower value
                                                // adds one more, which shifts the closes right
                                                // instead.
                                                for (i in 0 until -(basePeriod - 1)) copy.add(
                                                    0,
                                                    Double.NaN
                                                )
                                            }
                                        }
                                        setIndicatorData(2, copy)

                                        //선행스팬 기준선 기간 뒤로 플로팅
                                        if (basePeriod > 0) {
                                            //그려지는 위치 설정
                                            for (j in 0 until basePeriod - 1) {
                                                // The leading spans are shifted right by prepending
                                                // basePeriod-1 NaNs; with basePeriod 26, the value
                                                // from candle i lands at i+25 and each list grows to
                                                // size+25 entries.
                                                leadingSpan1List.add(0, Double.NaN)
                                                leadingSpan2List.add(0, Double.NaN)
                                            }
                                        }

                                        // 수식을 적용하여 전환선, 기준선, 선행스팬1, 선행스팬2에 적용
                                        setIndicatorData(0, conversionLineList)
                                        setIndicatorData(1, baseLineList)
                                        setIndicatorData(3, leadingSpan1List)
                                        setIndicatorData(4, leadingSpan2List)

                                        //선행스팬 알고리즘 보정
                                        updateLeadingSpan()

                                        // Reached only after all four series are stored; the
                                        // real-time path treats the stored conversion list length
                                        // as the count of candles already computed.
                                        isFormulated = true
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Incremental update for new candles: rebuilds the lagging span, refreshes the tail of the
     * high/low slots and computes the four series only for appended candles, keeping earlier
     * plotted values.
     */
    override fun makeDataForReal() {
        // Falls back to a full pass until makeData has completed once.
        if (!isFormulated) {
            this.makeData()
            return
        }

        chartData?.apply {
            val size = this.size

            //일목균형표의 기간 (전환선, 기준선)
            val conversLinePeriod = getVariableValue(0).toInt()
            val basePeriod = getVariableValue(1).toInt()
            val period = maxOf(conversLinePeriod, basePeriod)

            if (period <= size) {
                //후행스팬 = 기준선 기간 전으로 플로팅
                val copy = ArrayList(getDataArrayList(DMTSChartView.ChartDataType.CLOSE, false))
                // The lagging span is rebuilt from all closes with the same shift rules as
                // makeData, because each new close fills the entry basePeriod-1 places before the
                // end.
                if (copy.size > 0) {
                    if (basePeriod - 1 > 0) {
                        //그려지는 위치 설정
                        if (basePeriod - 1 <= copy.size) {
                            val startindex = copy.size - (basePeriod - 1)
                            for (i in 0 until startindex) {
                                copy[i] = copy[i + (basePeriod - 1)]
                            }
                            for (i in startindex until copy.size) copy[i] = Double.NaN
                        }
                    } else {
                        for (i in 0 until -(basePeriod - 1)) copy.add(0, Double.NaN)
                    }
                }
                setIndicatorData(2, copy)

                val conversionLineList = getIndicatorData(0)
                val baseLineList = getIndicatorData(1)
                val leadingSpan1List = getIndicatorData(3)
                val leadingSpan2List = getIndicatorData(4)
                // Returns after updating only the lagging span if any of the four series lists is
                // missing.
                if (conversionLineList == null || baseLineList == null ||
                    leadingSpan1List == null || leadingSpan2List == null
                ) return
                val curCount = conversionLineList.size

                // newCount counts the appended candles, and startIndex equals curCount. Example:
                // 99 stored and 100 candles give newCount 1 and startIndex 99; if no candle was
                // added, newCount is 0 and the loops below cover no index.
                val newCount = size - curCount
                val startIndex = size - newCount
                // Must run before slots 5 to 10 are read, so the lists include the new candles'
                // windows.
                updateHighestLowestList(newCount)
                val highestList1 = getIndicatorData(5) ?: return
                val lowestList1 = getIndicatorData(6) ?: return
                val highestList2 = getIndicatorData(7) ?: return
                val lowestList2 = getIndicatorData(8) ?: return
                val highestList3 = getIndicatorData(9) ?: return
                val lowestList3 = getIndicatorData(10) ?: return

                // Placeholders keep the index writes below in range, and the leading lists keep
                // their basePeriod-1 offset from makeData.
                for (i in 0 until newCount) {
                    conversionLineList.add(Double.NaN)
                    baseLineList.add(Double.NaN)
                    leadingSpan1List.add(Double.NaN)
                    leadingSpan2List.add(Double.NaN)
                }

                for (i in startIndex until size) {
                    // 수식을 적용하여 전환선, 기준선, 선행스팬1, 선행스팬2에 적용
                    val top1 = highestList1[i]
                    val bottom1 = lowestList1[i]
                    val top2 = highestList2[i]
                    val bottom2 = lowestList2[i]
                    val top3 = highestList3[i]
                    val bottom3 = lowestList3[i]

                    // 전환선 구하기
                    conversionLineList[i] = (top1 + bottom1) / 2

                    // 기준선 구하기
                    baseLineList[i] = (top2 + bottom2) / 2

                    // 선행스팬1 = 전환기준값과 기준기준값의 평균, 기준선 기간 뒤로 플로팅
                    val index = i + basePeriod - 1
                    // Leading span values go basePeriod-1 places ahead, as in makeData; the range
                    // check skips index 0 and anything past the list end. Example: basePeriod 26
                    // and i 99 give index 124 in a 125-entry list.
                    if (index in 1 until leadingSpan1List.size) {
                        leadingSpan1List[index] = (top1 + bottom1 + top2 + bottom2) / 4

                        // 선행스팬2  = 고점기준값과 저점기준값의 평균, 기준선 기간 뒤로 플로팅
                        leadingSpan2List[index] = (top3 + bottom3) / 2
                    }
                }

                // 수식을 적용하여 전환선, 기준선, 선행스팬1, 선행스팬2에 적용
                setIndicatorData(0, conversionLineList)
                setIndicatorData(1, baseLineList)
                setIndicatorData(3, leadingSpan1List)
                setIndicatorData(4, leadingSpan2List)
            }
        }
    }

    /**
     * 일목균형표 기간별 고점, 저점 구하기
     */
    private fun createHighestLowestList() {
        // Builds slots 5 to 10 from scratch. For each period p > 0, the list gets p-1 NaNs first,
        // then one entry per candle i for the window passed as (i, i+p), so each list ends with
        // size+p-1 entries.
        chartData?.apply {
            val size = this.size

            val conversLinePeriod = getVariableValue(0).toInt()
            val basePeriod = getVariableValue(1).toInt()
            val spanPeriod = getVariableValue(2).toInt()

            val highestList1 = java.util.ArrayList<Double>()
            val lowestList1 = java.util.ArrayList<Double>()
            val highestList2 = java.util.ArrayList<Double>()
            val lowestList2 = java.util.ArrayList<Double>()
            val highestList3 = java.util.ArrayList<Double>()
            val lowestList3 = java.util.ArrayList<Double>()

            //전환선 유효 범위 밖으로 들어온 캔들의 고, 저값 데이터 Nan으로 채우기
            if (conversLinePeriod > 0) {
                // A non-positive period gets no padding, so its lists hold exactly size entries.
                for (i in 0 until conversLinePeriod - 1) {
                    highestList1.add(Double.NaN)
                    lowestList1.add(Double.NaN)
                }
            }

            //기준선 유효 범위 밖으로 들어온 캔들의 고, 저값 데이터 Nan으로 채우기
            if (basePeriod > 0) {
                for (i in 0 until basePeriod - 1) {
                    highestList2.add(Double.NaN)
                    lowestList2.add(Double.NaN)
                }
            }

            //스팬 유효 범위 밖으로 들어온 캔들의 고, 저값 데이터 Nan으로 채우기
            if (spanPeriod > 0) {
                for (i in 0 until spanPeriod - 1) {
                    highestList3.add(Double.NaN)
                    lowestList3.add(Double.NaN)
                }
            }

            // 처음 fromIndex ~ toIndex 범위의 기간 최고, 저값 계산
            val list1 = getChartHighestLowest(this, 0, conversLinePeriod)
            // Seeds the running extremes from the first window, so the first comparison in the
            // loop has a value.
            var top1 = list1[0]
            var bottom1 = list1[1]

            // 처음 fromIndex ~ toIndex 범위의 기간 최고, 저값 계산
            val list2 = getChartHighestLowest(this, 0, basePeriod)
            var top2 = list2[0]
            var bottom2 = list2[1]

            // 처음 fromIndex ~ toIndex 범위의 기간 최고, 저값 계산
            val list3 = getChartHighestLowest(this, 0, spanPeriod)
            var top3 = list3[0]
            var bottom3 = list3[1]

            for (i in 0 until size) {
                val conversLineEndIndex = i + conversLinePeriod
                val basePeriodEndIndex = i + basePeriod
                val spanPeriodEndIndex = i + spanPeriod

                // Rescans the window starting at candle i unless candle i's high is above, and its
                // low below, the running extremes; in that case the candle's own high and low are
                // taken directly. The same rule repeats for the base and span periods.
                if (top1 >= this[i].highPrice || bottom1 <= this[i].lowPrice) {
                    val list = getChartHighestLowest(this, i, conversLineEndIndex)
                    top1 = list[0]
                    bottom1 = list[1]
                } else {
                    top1 = this[i].highPrice
                    bottom1 = this[i].lowPrice
                }
                highestList1.add(top1)
                lowestList1.add(bottom1)

                if (top2 >= this[i].highPrice || bottom2 <= this[i].lowPrice) {
                    val list = getChartHighestLowest(this, i, basePeriodEndIndex)
                    top2 = list[0]
                    bottom2 = list[1]
                } else {
                    top2 = this[i].highPrice
                    bottom2 = this[i].lowPrice
                }
                highestList2.add(top2)
                lowestList2.add(bottom2)

                if (top3 >= this[i].highPrice || bottom3 <= this[i].lowPrice) {
                    val list = getChartHighestLowest(this, i, spanPeriodEndIndex)
                    top3 = list[0]
                    bottom3 = list[1]
                } else {
                    top3 = this[i].highPrice
                    bottom3 = this[i].lowPrice
                }
                highestList3.add(top3)
                lowestList3.add(bottom3)
            }
            setIndicatorData(5, highestList1)
            setIndicatorData(6, lowestList1)
            setIndicatorData(7, highestList2)
            setIndicatorData(8, lowestList2)
            setIndicatorData(9, highestList3)
            setIndicatorData(10, lowestList3)
        }
    }

    /**
     * 일목균형표 기간별 고점, 저점 갱신
     */
    private fun updateHighestLowestList(newcount: Int) {
        // Refreshes slots 5 to 10 in place: it appends newcount NaNs, then recomputes the windows
        // from startIndex with the same seed-and-rescan rule as createHighestLowestList.
        chartData?.apply {
            val highList1 = getIndicatorData(5) ?: return
            val lowList1 = getIndicatorData(6) ?: return
            val highList2 = getIndicatorData(7) ?: return
            val lowList2 = getIndicatorData(8) ?: return
            val highList3 = getIndicatorData(9) ?: return
            val lowList3 = getIndicatorData(10) ?: return

            val size = this.size

            val conversionLinePeriod = getVariableValue(0).toInt()
            val basePeriod = getVariableValue(1).toInt()
            val spanPeriod = getVariableValue(2).toInt()

            val period = maxOf(conversionLinePeriod, basePeriod, spanPeriod)

            // Recomputes only the windows that start in the last `period` candles. Example: 100
            // candles with periods 9, 26 and 52 start at 48.
            val startIndex = maxOf(size - period, 0)

            // After these appends, each list with a positive period again holds size+p-1 entries,
            // matching the full build.
            for (i in 0 until newcount) {
                highList1.add(Double.NaN)
                lowList1.add(Double.NaN)
                highList2.add(Double.NaN)
                lowList2.add(Double.NaN)
                highList3.add(Double.NaN)
                lowList3.add(Double.NaN)
            }

            // 처음 fromIndex ~ toIndex 범위의 기간 최고, 저값 계산
            val list1 = getChartHighestLowest(
                this, startIndex, startIndex + conversionLinePeriod
            )
            var top1 = list1[0]
            var bottom1 = list1[1]

            // 처음 fromIndex ~ toIndex 범위의 기간 최고, 저값 계산
            val list2 = getChartHighestLowest(
                this, startIndex, startIndex + basePeriod
            )
            var top2 = list2[0]
            var bottom2 = list2[1]

            // 처음 fromIndex ~ toIndex 범위의 기간 최고, 저값 계산
            val list3 = getChartHighestLowest(
                this, startIndex, startIndex + spanPeriod
            )
            var top3 = list3[0]
            var bottom3 = list3[1]

            for (i in startIndex until size) {
                val conversLineEndIndex = i + conversionLinePeriod
                val basePeriodEndIndex = i + basePeriod
                val spanPeriodEndIndex = i + spanPeriod

                if (top1 >= this[i].highPrice || bottom1 <= this[i].lowPrice) {
                    val list = getChartHighestLowest(this, i, conversLineEndIndex)
                    top1 = list[0]
                    bottom1 = list[1]
                } else {
                    top1 = this[i].highPrice
                    bottom1 = this[i].lowPrice
                }

                // The window starting at i is stored at i+p-1, the same alignment as the full
                // build, and the check skips writes past the list end. Example: period 9 and 100
                // candles give i 99 writing index 107 of a 108-entry list.
                val index = i + conversionLinePeriod - 1
                if (index < highList1.size && index < lowList1.size) {
                    highList1[index] = top1
                    lowList1[index] = bottom1
                }

                if (top2 >= this[i].highPrice || bottom2 <= this[i].lowPrice) {
                    val list = getChartHighestLowest(this, i, basePeriodEndIndex)
                    top2 = list[0]
                    bottom2 = list[1]
                } else {
                    top2 = this[i].highPrice
                    bottom2 = this[i].lowPrice
                }
                val index1 = i + basePeriod - 1
                if (index1 < highList2.size && index1 < lowList2.size) {
                    highList2[index1] = top2
                    lowList2[index1] = bottom2
                }

                if (top3 >= this[i].highPrice || bottom3 <= this[i].lowPrice) {
                    val list = getChartHighestLowest(this, i, spanPeriodEndIndex)
                    top3 = list[0]
                    bottom3 = list[1]
                } else {
                    top3 = this[i].highPrice
                    bottom3 = this[i].lowPrice
                }
                val index2 = i + spanPeriod - 1
                if (index2 < highList3.size && index2 < lowList3.size) {
                    highList3[index2] = top3
                    lowList3[index2] = bottom3
                }
            }
            setIndicatorData(5, highList1)
            setIndicatorData(6, lowList1)
            setIndicatorData(7, highList2)
            setIndicatorData(8, lowList2)
            setIndicatorData(9, highList3)
            setIndicatorData(10, lowList3)
        }
    }

    override fun draw(_canvas: Canvas) {
        block?.let {
            // One max, min and vertical unit from getMaxMinVertUnit is applied to every drawn
            // series, so all five share a scale.
            DChartUtil.getMaxMinVertUnit(this, it).apply {
                // The leading spans in slots 3 and 4 are drawn first, so the conversion, base and
                // lagging lines paint over them; slots 5 to 10 are never drawn.
                for (i in 3..4) {
                    draws[i].apply {
                        this.maxValue = first
                        this.minValue = second
                        this.vertUnit = third

                        draw(_canvas)
                    }
                }

                for (i in 0..2) {
                    draws[i].apply {
                        this.maxValue = first
                        this.minValue = second
                        this.vertUnit = third

                        draw(_canvas)
                    }
                }
            }
        }
    }

    override fun drawCloud(_canvas: Canvas) {
        // The cloud is skipped entirely when the config turns it off, regardless of the data.
        if (!config.ichimokuCloudVisible) return

        chartData?.apply {
            val size = this.size
            val conversionPeriod = getVariableValue(0).toInt()
            val basePeriod = getVariableValue(1).toInt()
            val spanPeriod = getVariableValue(2).toInt()

            val period1 = maxOf(conversionPeriod, basePeriod, spanPeriod)
            val period2 = minOf(conversionPeriod, basePeriod, spanPeriod)

            // The cloud needs every period to be positive and the longest no greater than the
            // candle count; periods 9, 26 and 52 with 40 candles draw nothing. Cloud types other
            // than 0 (hatched) and 1 (filled) also draw nothing.
            if (period1 <= size && period2 > 0) {
                if (config.ichimokuCloudType == 0) drawHatchedCloud(_canvas)
                else if (config.ichimokuCloudType == 1) drawFilledCloud(_canvas)
            }
        }
    }
}
