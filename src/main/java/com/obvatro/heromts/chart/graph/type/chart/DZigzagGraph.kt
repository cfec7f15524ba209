/*
 * Computes and draws a zigzag indicator over a candle chart. It marks swing highs and lows where
 * price reverses by at least a percentage threshold. For each pivot it records the price, the
 * change from the previous pivot, the percent change and the number of bars between them. build
 * sets up the candle draw and titles, formulate fills indicator slots 1 to 4, and draw reads those
 * slots back to paint candles, a line through the pivots and optional labels. formulate_ASIS
 * writes the same four slots using a different, backward-walking search, so draw only shows
 * whatever the last formulate call stored.
 */
package com.obvatro.heromts.chart.graph.type.chart

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.data.DChartDataManager
import com.obvatro.heromts.chart.graph.draw.DCandleDraw
import com.obvatro.heromts.chart.util.DChartUtil
import java.math.RoundingMode
import kotlin.math.abs

class DZigzagGraph : DCandleGraph {
    constructor(_chartView: DMTSChartView, _block: DBlock) : super(_chartView, _block)

    /**
     * Clears both lists before refilling them, so repeated builds don't stack duplicate draws. The
     * candle draw takes the first entry of the base, up and down colour lists in that order, so
     * each list must be non-empty. Only the candle is a draw object; the zigzag is painted
     * directly in draw. The four later titles sit at positions 1 to 4, matching the slot numbers
     * passed to setIndicatorData.
     */
    override fun build() {
        val localBlock = block ?: return

        draws.clear()

        drawTitles.clear()

        var colors = ArrayList<String>()
        colors.add(config.drawColors[0])
        colors.add(config.drawUpColors[0])
        colors.add(config.drawDnColors[0])

        drawTitles.add("candle")
        val candleDraw = DCandleDraw(chartView, localBlock, this, "")
        candleDraw.colors = colors
        addDraw(candleDraw)

        drawTitles.add("zigzagPrice")
        drawTitles.add("zigzagChange")
        drawTitles.add("zigzagPercent")
        drawTitles.add("zigzagCount")
    }

    /**
     * Tracks which kind of pivot formulate_ASIS expects next; it is None until the first swing is
     * accepted and is restored from nPrevSwingType on rollback.
     */
    enum class NextSwingType(val value: Int) {
        SwingType_High(0),
        SwingType_Low(1),
        SwingType_None(2)
    }

    /**
     * Requires the point to be strictly above the previous value but only at least the next one.
     * For a flat top passed as 1,3,3,1, only the first 3 qualifies. Any NaN makes the comparisons
     * false, so a missing price is never a pivot.
     */
    private fun isHighPoint(PreData: Double, CurData: Double, NextData: Double): Boolean {
        return CurData > PreData && CurData >= NextData
    }

    /**
     * Mirror of isHighPoint: strictly below the previous value and at most the next one.
     */
    private fun isLowPoint(PreData: Double, CurData: Double, NextData: Double): Boolean {
        return CurData < PreData && CurData <= NextData
    }

    /**
     * Maps the price type code: 1 is open, 2 is high, 3 is low, and any other value is close. A
     * null bar yields NaN, which makes every later comparison against it false.
     */
    private fun getZzPriceOfType(pChartData: DChartDataManager.ChartData?, dValue: Int): Double {
        if (pChartData == null) {
            return Double.NaN
        }
        else {
            return when (dValue) {
                1 -> {
                    pChartData.openPrice
                }
                2 -> {
                    pChartData.highPrice
                }
                3 -> {
                    pChartData.lowPrice
                }
                else -> {
                    pChartData.closePrice
                }
            }
        }
    }
    /**
     * One pivot in formulate_ASIS: nState is the bar index, nClosingPrice is the price picked by
     * the price type (not necessarily the close), and pChartData is the source bar.
     */
    class ChartGraphExData {
        var nOpeningPrice = 0.0
        var nClosingPrice = 0.0
        var nState = 0
        var pChartData: DChartDataManager.ChartData?  = null
    }
    // 지그재그 지표 계산
    override fun formulate() {
        // step 2. build indicator data

        var dValue = 5.0
        // Both settings are read only when at least two variables exist; otherwise the threshold
        // is 5% applied to price type 0.
        var dPriceType = 0
        if (config.variableValues.size >= 2) {
            dValue = getVariableValue(0)
            dPriceType = getVariableValue(1).toInt()
        }
        val dateList = getDataArrayList(DMTSChartView.ChartDataType.DATE, false)
        val priceData = getDataArrayList(dPriceType, false)      // price
        // Returns with no indicator data stored, so slots keep whatever an earlier run left there.
        if (dateList.isEmpty() || priceData.isEmpty()) return

        // Bars that never become a pivot stay NaN, and draw skips NaN bars.
        var zigzagPriceData = ArrayList<Double>(priceData.size).also { list -> repeat(priceData.size) { list.add(Double.NaN) } }

        val firstHighLow = priceData.firstOrNull() ?: return

        // rate clamped to 0.1% ~ 50%; dCurLowLimit is the rise multiplier, dCurHighLimit the fall multiplier
        var dCurLowLimit = 1.0 + minOf(maxOf(dValue / 100.0, 0.001), 0.5)
        // Example: dValue 5 gives 1.05 and 0.95; dValue 0 or negative is raised to 0.1%, giving
        // 1.001 and 0.999; dValue 80 is capped at 50%, giving 1.5 and 0.5.
        var dCurHighLimit = 1.0 - minOf(maxOf(dValue / 100.0, 0.001), 0.5)

        // bValidHigh true means a rising leg is being tracked and its top awaits confirmation.
        // dHighPrice is that leg's running maximum and dPrePrice the falling leg's running
        // minimum. dCurState is the price that confirms a top, dCurHighState the price that
        // confirms a bottom, and nCurIdx the bar of the pending extreme.
        var bValidHigh = false
        var dPrePrice = firstHighLow
        var dHighPrice = firstHighLow
        var dCurState = firstHighLow * dCurHighLimit
        var dCurHighState = firstHighLow * dCurLowLimit
        var nCurIdx = 0

        // initial direction: whichever threshold is crossed first
        for (price in priceData) {
            // Only decides the starting mode. With a first price of 100 and 5%, reaching 105 first
            // starts in high mode, and reaching 95 first or neither starts in low mode.
            if (price >= dCurHighState) {
                // 고가
                bValidHigh = true
                break
            }
            if (price <= dCurState) {
                // 저가
                break
            }
        }

        // Holds one entry per bar up to nCurIdx, using 0.0 for bars that are not pivots. Each
        // event appends i - nCurIdx entries and then sets nCurIdx = i, so after every event the
        // last entry is the bar of the pending extreme.
        var zigzagPriceInternal = ArrayList<Double>()
        var zigzagCountInternal = ArrayList<Double>()

        // Bar 0 is always a pivot at its own price, so the line starts at the first bar.
        zigzagPriceInternal.add(priceData[0])
        zigzagCountInternal.add(dateList[0])
        var dCurData = 0.0
        // Trace with 5% and prices 100,106,110,104,103,109. Start in high mode; 110 becomes the
        // high. At 104, which is below 104.5, 110 is confirmed and 104 is the low candidate. 103
        // replaces it. At 109, above 108.15, 103 is confirmed. The result is
        // [100,0,110,0,103,109].
        for (i in 1..priceData.size -1) {
            dCurData = priceData[i]

            if (bValidHigh) {
                // A new high raises the confirmation level; the superseded candidate's slot stays
                // 0.0, so it is never plotted.
                if (dCurData > dHighPrice) {
                    // 전값보다 현재의 값이 더 큰값인 경우 변경
                    dCurState = dCurData * dCurHighLimit
                    for (j in nCurIdx..i - 1) {
                        zigzagPriceInternal.add(0.0)
                        zigzagCountInternal.add(dateList[j])
                    }
                    nCurIdx = i
                    dHighPrice = dCurData
                } else if (dCurData < dCurState) {
                    zigzagPriceInternal[zigzagPriceInternal.size - 1] = priceData[nCurIdx]
                    dCurHighState = dCurData * dCurLowLimit

                    for (j in nCurIdx..i - 1) {
                        zigzagPriceInternal.add(0.0)
                        zigzagCountInternal.add(dateList[j])
                    }
                    nCurIdx = i
                    dPrePrice = dCurData
                    bValidHigh = false
                }
            } else {
                // A new low in the falling leg moves the bottom-confirmation level down to r above
                // it.
                if (dCurData < dPrePrice) {
                    // 전값보다 현재의 값이 더 작은값인 경우 변경
                    dCurHighState = dCurData * dCurLowLimit
                    for (j in nCurIdx..i - 1) {
                        zigzagPriceInternal.add(0.0)
                        zigzagCountInternal.add(dateList[j])
                    }
                    nCurIdx = i
                    dPrePrice = dCurData
                }
                // A rise past the level confirms the pending low at nCurIdx and flips to high
                // mode, with this bar as the first high candidate.
                if (dCurData > dCurHighState) {
                    zigzagPriceInternal[zigzagPriceInternal.size - 1] = priceData[nCurIdx]
                    dCurState = dCurData * dCurHighLimit
                    for (j in nCurIdx..i - 1) {
                        zigzagPriceInternal.add(0.0)
                        zigzagCountInternal.add(dateList[j])
                    }
                    nCurIdx = i
                    bValidHigh = true
                    dHighPrice = dCurData
                }
            }
        }

        // Pads with 0.0 placeholders when nCurIdx has run past the list's end, so the entry at
        // nCurIdx exists before the next step writes it.
        if (zigzagPriceInternal.size - 1 < nCurIdx) {
            for (i in zigzagPriceInternal.size - 1..nCurIdx - 1) {
                zigzagPriceInternal.add(0.0)
                zigzagCountInternal.add(dateList[i])
            }
        }

        // The unconfirmed last extreme is plotted so the line reaches the latest swing; bars after
        // nCurIdx get no entry and stay NaN.
        if (zigzagPriceInternal.size - 1 == nCurIdx) {
            zigzagPriceInternal[zigzagPriceInternal.size - 1] = priceData[nCurIdx]
        }




        // 2. zigzag percent
        var zigzagChange = ArrayList<Double>(priceData.size).apply { repeat(priceData.size) { add(Double.NaN) } }
        var zigzagChangePercent = ArrayList<Double>(priceData.size).apply { repeat(priceData.size) { add(Double.NaN) } }
        var zigzagChangeCount = ArrayList<Double>(priceData.size).apply { repeat(priceData.size) { add(Double.NaN) } }

        // Each nonzero entry is a pivot compared with the previous one. In the trace above, bar 2
        // gets change 10, 10% and count 2; bar 4 gets -7, about -6.36% and 2; bar 5 gets 6, about
        // 5.83% and 1. The first pivot keeps NaN values.
        var lastPrice = Double.NaN
        var lastIndex = 0

        for (i in 0.until(zigzagPriceInternal.size)) {
            val price = zigzagPriceInternal[i]
            if (price != 0.0) {
                zigzagPriceData[i] = price

                if (!lastPrice.isNaN()) {
                    zigzagChange[i] = zigzagPriceData[i] - lastPrice
                    zigzagChangePercent[i] = zigzagChange[i] / zigzagPriceData[lastIndex] * 100
                    zigzagChangeCount[i] = (i - lastIndex).toDouble()
                }

                lastPrice = price
                lastIndex = i
            }
        }

        // Slots 1 to 4 are the ones draw reads back through getIndicatorData.
        setIndicatorData(1, zigzagPriceData)
        setIndicatorData(2, zigzagChange)
        setIndicatorData(3, zigzagChangePercent)
        setIndicatorData(4, zigzagChangeCount)
    }

    /**
     * Same inputs and output slots as formulate, but walks from the newest bar to the oldest.
     * Candidates are local extremes plus the oldest bar. A candidate is accepted when its move
     * from the current pivot exceeds rate times that pivot's price and its direction differs from
     * the one just taken. The rate here is not clamped.
     */
    fun formulate_ASIS() {
        // step 2. build indicator data

        var dValue = 5.0
        var dPriceType = 0
        if (config.variableValues.size >= 2) {
            dValue = getVariableValue(0)
            dPriceType = getVariableValue(1).toInt()
        }
        val priceData = getDataArrayList(dPriceType, false)      // price
        var zigzagPriceData = ArrayList<Double>(priceData.size).apply { repeat(priceData.size) { add(Double.NaN) } }
        var zigzagChange = ArrayList<Double>(priceData.size).apply { repeat(priceData.size) { add(Double.NaN) } }
        var zigzagChangePercent = ArrayList<Double>(priceData.size).apply { repeat(priceData.size) { add(Double.NaN) } }
        var zigzagChangeCount = ArrayList<Double>(priceData.size).apply { repeat(priceData.size) { add(Double.NaN) } }
        // Returns with nothing stored when there is no price data.
        if (priceData.isEmpty() || zigzagPriceData.isEmpty()) return

        var dDevaitionRateValue = dValue/100.0
        // curSaleRef is the latest accepted pivot, savedSaleRef the one before it, and
        // getSalesRefArr collects older pivots in discovery order. The swing types let a broken
        // pivot be rolled back one step.
        var savedSaleRef: ChartGraphExData? = null
        var curSaleRef: ChartGraphExData? = null
        var getSalesRefArr = ArrayList<ChartGraphExData?>(20).apply { repeat(20) { add(null) } }
        var nSaveArraySize = 0
        var nNextSwingType = NextSwingType.SwingType_None
        var nPrevSwingType = NextSwingType.SwingType_None
        val nArrCnt = priceData.size
        var dCurPrePrice: DChartDataManager.ChartData?  = null
        // With i starting at 1, the first examined bar is the second-to-last one, while the last
        // bar is seeded as the first current pivot. A single bar means the loop never runs and
        // every slot stays NaN.
        for (i in 1..nArrCnt-1) {
            val nRealCnt = nArrCnt - 1 - i
            val dCurData = getChartData(nRealCnt)
            if (i == 1) {
                dCurPrePrice = getChartData(nArrCnt - 1)
                curSaleRef = ChartGraphExData()
                curSaleRef.pChartData = dCurPrePrice
                curSaleRef.nClosingPrice = getZzPriceOfType(dCurPrePrice, dPriceType)
                curSaleRef.nState = nArrCnt - 1
                savedSaleRef = null
            }
            // The oldest bar has no next bar, so it is always a candidate.
            val dNextData = if (nRealCnt == 0) null else getChartData(nRealCnt - 1)
            val dPrePrice = getZzPriceOfType(dCurPrePrice, dPriceType)
            val dCurPrice = getZzPriceOfType(dCurData, dPriceType)
            val dNextPrice = getZzPriceOfType(dNextData, dPriceType)

            // 고가/저가 래핑: the current swing point is broken, fall back to the saved one
            val dCurSalePrice = getZzPriceOfType(curSaleRef?.pChartData, dPriceType)
            // If an older bar goes beyond the current pivot in the direction it was chosen for
            // (below a low, above a high), that pivot is discarded. The saved one becomes current
            // again, and its swing type is restored.
            if ((nNextSwingType == NextSwingType.SwingType_High && dCurPrice < dCurSalePrice) ||
                (nNextSwingType == NextSwingType.SwingType_Low && dCurPrice > dCurSalePrice)) {
                curSaleRef = savedSaleRef
                savedSaleRef = null
                nNextSwingType = nPrevSwingType
                nPrevSwingType = NextSwingType.SwingType_None
            }

            if (dNextData == null || isHighPoint(dPrePrice, dCurPrice, dNextPrice) || isLowPoint(dPrePrice, dCurPrice, dNextPrice)) {
                val newSaleRef = ChartGraphExData()
                newSaleRef.pChartData = dCurData
                newSaleRef.nState = nRealCnt
                newSaleRef.nClosingPrice = dCurPrice
                val dCurrentPrice = getZzPriceOfType(curSaleRef?.pChartData, dPriceType)
                val dBackupValue = getZzPriceOfType(newSaleRef.pChartData, dPriceType) - dCurrentPrice
                // Example: current pivot 100 at 5%; a candidate of 94 differs by 6 and qualifies,
                // while 95 differs by exactly 5 and does not.
                if (abs(dBackupValue) > dCurrentPrice * dDevaitionRateValue) {
                    if (dBackupValue < 0 && nNextSwingType != NextSwingType.SwingType_High) {
                        if (savedSaleRef != null) {
                            // Doubles capacity when only one free slot is left, before the write
                            // at nSaveArraySize.
                            if (nSaveArraySize + 1 == getSalesRefArr.size)
                            {
                                for (x in 0..getSalesRefArr.size-1) {
                                    getSalesRefArr.add(null)
                                }
                            }
                            getSalesRefArr[nSaveArraySize++] = savedSaleRef
                        }
                        savedSaleRef = curSaleRef
                        curSaleRef = newSaleRef
                        nPrevSwingType = nNextSwingType
                        nNextSwingType = NextSwingType.SwingType_High
                    } else if (dBackupValue > 0 && nNextSwingType != NextSwingType.SwingType_Low) {
                        if (savedSaleRef != null) {
                            if (nSaveArraySize + 1 == getSalesRefArr.size)
                            {
                                for (x in 0..getSalesRefArr.size-1) {
                                    getSalesRefArr.add(null)
                                }
                            }
                            getSalesRefArr[nSaveArraySize++] = savedSaleRef
                        }
                        savedSaleRef = curSaleRef
                        curSaleRef = newSaleRef
                        nPrevSwingType = nNextSwingType
                        nNextSwingType = NextSwingType.SwingType_Low
                    }
                }
            }
            dCurPrePrice = dCurData
        }

        // Makes room for the two final appends below.
        if (nSaveArraySize + 2 >= getSalesRefArr.size)
        {
            for (x in 0..getSalesRefArr.size-1) {
                getSalesRefArr.add(null)
            }
        }

        // Saved then current are appended last, so the array runs from the newest bar's pivot to
        // the oldest.
        if (savedSaleRef != null) {
            getSalesRefArr[nSaveArraySize] = savedSaleRef
            nSaveArraySize++
        }

        if (curSaleRef != null) {
            getSalesRefArr[nSaveArraySize] = curSaleRef
            nSaveArraySize++
        }


        var prevSaleRef: ChartGraphExData? = null
        // Pairs each pivot with the one stored just before it. The change is this price minus that
        // price, the percent is relative to that price, and the count is the difference of their
        // bar indices.
        for (i in 0.. nSaveArraySize-1) {
            getSalesRefArr[i]?.let { data ->
                zigzagPriceData[data.nState] = data.nClosingPrice
                prevSaleRef?.let {
                    zigzagChange[data.nState] = data.nClosingPrice - it.nClosingPrice
                    zigzagChangePercent[data.nState] = zigzagChange[data.nState] / zigzagPriceData[it.nState] * 100
                    zigzagChangeCount[data.nState] = (data.nState - it.nState).toDouble()
                }
                prevSaleRef = data
            }
        }

        setIndicatorData(1, zigzagPriceData)
        setIndicatorData(2, zigzagChange)
        setIndicatorData(3, zigzagChangePercent)
        setIndicatorData(4, zigzagChangeCount)
    }



    // 지그재그 지표 draw
    override fun draw(_canvas: Canvas) {

        val block = block ?: return

        // One scale serves both candles and line, so the zigzag lines up with the candles.
        val (maxValue, minValue, vertUnit) = DChartUtil.getMaxMinVertUnit(this, block)

        // 1. draw candle
        val drawCandle = draws[0]
        drawCandle.maxValue = maxValue
        drawCandle.minValue = minValue
        drawCandle.vertUnit = vertUnit
        drawCandle.draw(_canvas)

        val decimalPoint = chartView.getDecimalPoint(config.dataCode)

        // Label settings are read only when five variables exist; by default labels are off, with
        // main field 2 and secondary field 4.
        var dFlag: Double = -1.0
        var dFlag2: Int = 2
        var dFlag3: Int = 4
        if (config.variableValues.size >= 5) {
            dFlag = getVariableValue(2)
            dFlag2 = getVariableValue(3).toInt()
            dFlag3 = getVariableValue(4).toInt()
        }

        var bConnectZigzag = false
        // Labels are enabled only when the third variable is exactly 1.0.
        if(dFlag == 1.0) bConnectZigzag = true else bConnectZigzag = false
        // 2. draw tooltip
        val zigzagPriceData = getIndicatorData(1)
        // If slot 1 is missing, only candles are drawn.
        zigzagPriceData?.let {
            // 2-1. draw lines
            val lineColor = DChartUtil.hexStringToColorInt(config.drawColors[0])
            val lineWidth = if (config.lineWidths.size > 0) DChartUtil.getGraphLineWidth(config.lineWidths[0]) else DChartUtil.getMinimumLineWidth().toFloat()


            val rect = block.rect
            // x starts at the centre of the first visible bar and advances by barSpace for every
            // bar, skipped ones included, so points stay on their bars.
            var xp = chartView.xpOrg + chartView.barWidth / 2
            var bfirst = true
            var y = 0.0
            var x = 0.0
            path.reset()
            for (i in 0.until(chartView.drawDataCount)) {
                val idx = chartView.drawDataIndex + i
                if (idx < 0) {
                    xp += chartView.barSpace
                    continue
                }

                // Stops at the end of the data; negative indices above are leading empty space
                // before the first bar.
                if (idx >= zigzagPriceData.size) break

                val value = zigzagPriceData[idx]
                // NaN bars are skipped without lifting the pen, so consecutive pivots are joined
                // by straight segments.
                if (value.isNaN() || value.isInfinite()) {
                    xp += chartView.barSpace
                    continue
                }

                val p = if (config.isLog) DChartUtil.getLog(value) else value

                // y is the distance from maxValue times vertUnit, measured down from the padded
                // top edge, or up from the padded bottom edge when reversed. For example, max 120,
                // value 110 and vertUnit 2 put the point 20 px from that edge.
                if (config.isReverse) {
                    y = (maxValue - p) * vertUnit
                    y = rect.bottom - block.paddingBottom - y
                } else {
                    y = (maxValue - p) * vertUnit
                    y = rect.top + block.paddingTop + y
                }

                if (bfirst) {
                    x = xp.toDouble()
                    path.moveTo(x.toFloat(), y.toFloat())
                    bfirst = false
                } else {
                    x = xp.toDouble()
                    path.lineTo(x.toFloat(), y.toFloat())
                }

                xp += chartView.barSpace
            }

            paint.style = Paint.Style.STROKE
            paint.strokeWidth = lineWidth
            paint.color = lineColor

            _canvas.drawPath(path, paint)
            // Leaves the shared paint with no path effect after the stroke.
            paint.pathEffect = null

            // 2-2. draw texts
            // zigzagChangeData zigzagChangePercentData zigzagChangeCountData
            if (bConnectZigzag == false) {
                return
            }

            // Any missing slot ends drawing without labels.
            val zigzagChangeData = getIndicatorData(2) ?: return
            val zigzagChangePercentData = getIndicatorData(3) ?: return
            val zigzagChangeCountData = getIndicatorData(4) ?: return
            if (zigzagChangeData.isEmpty() || zigzagChangePercentData.isEmpty() || zigzagChangeCountData.isEmpty()) return

            // Repeats the same x/y walk as the line pass, so each label sits on its pivot.
            xp = chartView.xpOrg + chartView.barWidth / 2
            for (i in 0.until(chartView.drawDataCount)) {
                val idx = chartView.drawDataIndex + i
                if (idx < 0) {
                    xp += chartView.barSpace
                    continue
                }

                if (idx >= zigzagPriceData.size) break

                val value = zigzagPriceData[idx]
                if (value.isNaN() || value.isInfinite()) {
                    xp += chartView.barSpace
                    continue
                }

                val p = if (config.isLog) DChartUtil.getLog(value) else value

                if (config.isReverse) {
                    y = (maxValue - p) * vertUnit
                    y = rect.bottom - block.paddingBottom - y
                } else {
                    y = (maxValue - p) * vertUnit
                    y = rect.top + block.paddingTop + y
                }

                var strText = ""
                val zigzagData = zigzagPriceData[idx]
                val zigzagChange = zigzagChangeData[idx]
                val zigzagPercentData = zigzagChangePercentData[idx]
                val zigzagCountData = zigzagChangeCountData[idx]

                val priceText = DChartUtil.getFormattedPrice(zigzagData, decimalPoint, RoundingMode.HALF_UP)
                val changeText = DChartUtil.getFormattedPrice(zigzagChange, decimalPoint, RoundingMode.HALF_UP)
                val changePercentText = String.format("%.2f%%", zigzagPercentData)
                val changeCountText = String.format("%.0f", zigzagCountData)

                // dFlag2 picks the main text and dFlag3 a bracketed suffix: 1 price, 2 change, 3
                // percent, 4 count. Example: 3 and 4 at a pivot with 10% over 2 bars gives "10.00%
                // (2)". NaN fields add nothing, so with the defaults the first pivot gets no
                // label.
                if (dFlag2 == 1 && !zigzagData.isNaN()) {
                    strText += ("" + priceText)
                } else if (dFlag2 == 2 && !zigzagChange.isNaN()) {
                    strText += ("" + changeText)
                } else if (dFlag2 == 3 && !zigzagPercentData.isNaN()) {
                    strText += ("" + changePercentText)
                } else if (dFlag2 == 4 && !zigzagCountData.isNaN()) {
                    strText += ("" + changeCountText)
                }

                if (dFlag3 == 1 && !zigzagData.isNaN()) {
                    strText += (" ($priceText)")
                } else if (dFlag3 == 2 && !zigzagChange.isNaN()) {
                    strText += (" ($changeText)")
                } else if (dFlag3 == 3 && !zigzagPercentData.isNaN()) {
                    strText += (" ($changePercentText)")
                } else if (dFlag3 == 4 && !zigzagCountData.isNaN()) {
                    strText += (" ($changeCountText)")
                }

                // The box's left edge is at the bar centre, padded by a 2.5 density-scaled margin
                // on each side of the measured text.
                if (strText != "") {
                    val hpMargin = DChartUtil.applyDensity(2.5f)
                    val textSize = DChartUtil.getTextSize(strText, fontSize)
                    val leftX = (xp).toFloat()
                    val leftXR = leftX + hpMargin
                    var topY = y.toFloat()
                    val fillColor = DChartUtil.hexStringToColorInt("#CCCCCC")
                    val strokeColor = DChartUtil.hexStringToColorInt("#000000")
                    val strokeWidth = DChartUtil.getMinimumLineWidth().toFloat()
                    val boxWidth = textSize.width() + (2 * hpMargin)
                    val boxHeight = textSize.height() + (2 * hpMargin)

                    // A positive percent puts the box above the point; zero, negative or NaN lets
                    // it hang below.
                    if (zigzagPercentData > 0) {
                        topY -= boxHeight
                    }

                    val rfDest = RectF(
                        leftX, topY, leftX + boxWidth, topY + boxHeight
                    )

                    DChartUtil.drawFillRect(_canvas, rfDest, fillColor)
                    DChartUtil.drawRect(_canvas, rfDest, strokeColor, strokeWidth)

                    DChartUtil.drawTextAt(
                        _canvas, leftXR, topY + hpMargin, strText, fontSize, "#000000", DChartUtil.ChartTextAlignment.LEFT)
                }

                xp += chartView.barSpace
            }
        }
    }
}
