/*
 * Turns a close-price series into three-line-break lines and draws them as boxes. formulate walks
 * the closes and adds a line whenever price extends the current run or breaks a reversal threshold
 * taken from the extremes of the last N lines, with N read from config.variableValues[0]. It then
 * works out each line's open and close, stores dates, source indices, opens and closes as
 * indicator data 0 to 3, writes the last threshold to variableValues[1] and sets
 * chartView.specialChartDataCount. draw reads indicator data 2 and 3 back, so formulate must run
 * first, and paints one box per visible line in the up or down colour.
 */
package com.obvatro.heromts.chart.graph.type.specialChart

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.util.DChartUtil

import java.math.RoundingMode
import java.util.ArrayList

/**
 * Three Line Break Chart 기준선의 색깔은
 * 상승 : 양봉의 색깔 색상과 동일하고
 * 하락 : 음봉의 색깔 색상과 동일하다
 */
class DThreeLineBreakGraph(_chartView: DMTSChartView, _block: DBlock) : DSpecialChartGraph(_chartView, _block) {
    override fun formulate() {
        val dateList = getDataArrayList(DMTSChartView.ChartDataType.DATE, false)
        val prices = getDataArrayList(DMTSChartView.ChartDataType.CLOSE, false)
        // lastValue is the first close, not the latest. An empty series gives 0.0, and a first
        // close of 0.0 also ends formulate at the check below without setting any indicator data
        // or count.
        val lastValue = prices.firstOrNull() ?: 0.0
        // A non-numeric setting falls back to 3 lines. A 0 is also replaced by 3 and written back
        // so the stored setting matches.
        var nChangeVal = config.variableValues[0].toIntOrNull() ?: 3 // Default 값
        if (nChangeVal == 0) {
            config.variableValues[0] = "3" // Default 값
            nChangeVal = 3
        }
        // These three parallel lists get one entry per line end: twoLineChangePrices holds the
        // date rather than a price, twoLineChangeDataIndices the source index as a Double, and
        // twoChanges the close. Entry 0 is the first sample.
        val twoLineChangePrices = ArrayList<Double>()
        val twoLineChangeDataIndices = ArrayList<Double>()
        val twoChanges = ArrayList<Double>()

        // Three Line Break Candle 기존 값을 체크하기 위한 배열
        val calLineChangePrices = ArrayList(List(prices.size) { Double.NaN })
        // Three Line Break Candle(Line) 최대, 최소를 체크하기 위한 nChangeLines 배열
        val calLineChanges = ArrayList(List(prices.size) { Double.NaN })
        if (lastValue == 0.0) {
            return
        }

        // 가격 데이터에 따른 최초 방향 추출 (상승이면 true, 하락 또는 변화 없음이면 false)
        var bIsUp = false
        // The start direction comes from the first close that differs from the one before it; a
        // flat series starts down.
        for (nSel in 1 until prices.size) {
            if (prices[nSel] > prices[nSel - 1]) {
                bIsUp = true
                break
            } else if (prices[nSel] < prices[nSel - 1]) {
                break
            }
        }

        // 최초의 선에 대한 시작이 필요함.
        twoLineChangePrices.add(dateList[0])
        twoLineChangeDataIndices.add(0.0)
        twoChanges.add(prices[0])

        // 최소 리미트 앞뒤 데이터 계산을 위해서 최초의 배열에 추가함.
        calLineChangePrices[0] = prices[0]
        calLineChanges[0] = prices[0]
        // nCandleMax and nCandleMin hold the extreme close of the current run, and a
        // same-direction line is added only beyond them.
        var nCandleMax = lastValue
        var nCandleMin = lastValue
        // 하락 중 이 값을 넘으면 상승 전환
        var nHighLimit = lastValue
        // 상승 중 이 값 아래로 내려가면 하락 전환
        var nLowLimit = lastValue
        var lastChangeValue = 0.0
        var nLineLimitIdx = 1
        // Trace with N=3 and closes 10, 11, 12, 9. The run starts up: 11 and 12 add up lines with
        // bottoms 10 and 11, and nLowLimit stays min(10,10,11)=10. Then 9 breaks below 10 and adds
        // a down line from 11 to 9, which makes nHighLimit max(11,12,11)=12.
        for (nSel in 1 until prices.size) {
            val price = prices[nSel]
            if (bIsUp) {
                if (price > nCandleMax) {
                    twoLineChangePrices.add(dateList[nSel])
                    twoLineChangeDataIndices.add(nSel.toDouble())
                    twoChanges.add(price)
                    // An up line's bottom is the previous line's upper end, whichever way that
                    // line went, and its top is the new close.
                    calLineChangePrices[nLineLimitIdx] = calLineChanges[nLineLimitIdx - 1]
                    calLineChanges[nLineLimitIdx] = price
                    nLineLimitIdx++
                    nLowLimit = makeChangeValue(bIsUp, calLineChangePrices, nLineLimitIdx, nChangeVal)
                    lastChangeValue = nLowLimit
                    nCandleMax = price
                }
                // This is checked after the extension, but the new floor never exceeds the close,
                // so both branches cannot fire on one sample.
                if (price < nLowLimit) {
                    twoLineChangePrices.add(dateList[nSel])
                    twoLineChangeDataIndices.add(nSel.toDouble())
                    twoChanges.add(price)
                    // A down line's bottom is the new close and its top is the previous line's
                    // lower end.
                    calLineChangePrices[nLineLimitIdx] = price
                    calLineChanges[nLineLimitIdx] = calLineChangePrices[nLineLimitIdx - 1]
                    nLineLimitIdx++
                    nHighLimit = makeChangeValue(false, calLineChanges, nLineLimitIdx, nChangeVal)
                    lastChangeValue = nHighLimit
                    nCandleMin = price
                    bIsUp = false
                }
            } else {
                if (price < nCandleMin) {
                    twoLineChangePrices.add(dateList[nSel])
                    twoLineChangeDataIndices.add(nSel.toDouble())
                    twoChanges.add(price)
                    calLineChangePrices[nLineLimitIdx] = price
                    calLineChanges[nLineLimitIdx] = calLineChangePrices[nLineLimitIdx - 1]
                    nLineLimitIdx++
                    nHighLimit = makeChangeValue(bIsUp, calLineChanges, nLineLimitIdx, nChangeVal)
                    lastChangeValue = nHighLimit
                    nCandleMin = price
                }
                // This mirrors the up case: a close above the ceiling flips the direction to up.
                if (price > nHighLimit) {
                    twoLineChangePrices.add(dateList[nSel])
                    twoLineChangeDataIndices.add(nSel.toDouble())
                    twoChanges.add(price)
                    calLineChangePrices[nLineLimitIdx] = calLineChanges[nLineLimitIdx - 1]
                    calLineChanges[nLineLimitIdx] = price
                    nLineLimitIdx++
                    nLowLimit = makeChangeValue(true, calLineChangePrices, nLineLimitIdx, nChangeVal)
                    lastChangeValue = nLowLimit
                    nCandleMax = price
                    bIsUp = true
                }
            }
        }
        val drawChartPrices = ArrayList<Double>()
        val drawChartVolumes = ArrayList<Double>()
        val drawChartOpenBasePrices = ArrayList<Double>() // 차트 시작가 배열
        val drawChartChanges = ArrayList<Double>()
        var nPrevClosePrice = 0.0
        var nLastPrevClose = 0.0
        // 식별된 구간 정보를 이용해서 차트에 그려야되는 정보만을 수집한다.
        for (nSel in 1 until twoChanges.size) {
            var nOpenPrice = twoChanges[nSel - 1]
            val nClosePrice = twoChanges[nSel]
            if (nSel > 1) {
                // A rise after a falling or flat line opens at that line's open, its top, instead
                // of at its close.
                if (nClosePrice > nOpenPrice && nLastPrevClose <= nPrevClosePrice) {
                    nOpenPrice = nPrevClosePrice
                }
                // A fall after a rising line keeps the open at that line's open, its bottom; every
                // other case uses the computed open. Closes 10, 11, 12, 9 give the boxes 10→11,
                // 11→12 and 11→9.
                if (!(nClosePrice <= nOpenPrice) || !(nLastPrevClose > nPrevClosePrice)) {
                    nPrevClosePrice = nOpenPrice
                }
            } else {
                nPrevClosePrice = nOpenPrice
            }
            // Output starts at entry 1, so n recorded points give n−1 boxes.
            drawChartPrices.add(twoLineChangePrices[nSel])
            drawChartVolumes.add(twoLineChangeDataIndices[nSel])
            drawChartOpenBasePrices.add(nPrevClosePrice)
            drawChartChanges.add(nClosePrice)
            nLastPrevClose = nClosePrice
        }

        // Set Indicator Data
        // 0. Price
        // 1. 데이터 인덱스
        // 2. 시작가
        // 3. 종가
        setIndicatorData(0, drawChartPrices)
        setIndicatorData(1, drawChartVolumes)
        setIndicatorData(2, drawChartOpenBasePrices)
        setIndicatorData(3, drawChartChanges)

        // 마지막 전환 기준값을 Config 에 업데이트 해준다.
        config.variableValues[1] = DChartUtil.getFormattedPrice(
            lastChangeValue,
            chartView.getDecimalPoint(config.dataCode),
            RoundingMode.HALF_UP
        )
        chartView.specialChartDataCount = drawChartOpenBasePrices.size // x 축 데이터에 대해서도 그릴 때와 같은 형태로 설정
    }

    /**
     * Returns the min (bMin) or max of sources over [max(nLength − nLimitCount, 0), nLength),
     * which is the last nLimitCount filled slots. For example, nLength 2 with limit 3 covers slots
     * 0 and 1 only.
     */
    private fun makeChangeValue(bMin: Boolean, sources: ArrayList<Double>, nLength: Int, nLimitCount: Int): Double {
        var nMax = 0.0
        val nStartIdx = Math.max(nLength - nLimitCount, 0) // 배열 길이 대비 음수값이 나오지 않도록 체크함.
        if (bMin) {
            nMax = sources[nStartIdx]
            for (nSel in nStartIdx + 1 until nLength) {
                nMax = Math.min(nMax, sources[nSel])
            }
        } else {
            nMax = sources[nStartIdx]
            for (nSel in nStartIdx + 1 until nLength) {
                nMax = Math.max(nMax, sources[nSel])
            }
        }
        return nMax
    }

    override fun draw(_canvas: Canvas) {
        val block = block ?: return

        val openList = getIndicatorData(2) ?: return
        val closeList = getIndicatorData(3) ?: return
        val rect: RectF = block.rect
        var startEndX = chartView.xpOrg
        val maxMinVertUnit = DChartUtil.getMaxMinVertUnit(this, block)
        val maxVal = maxMinVertUnit.first
        val minVal = maxMinVertUnit.third
        val path = Path()

        // Walks the visible slots from chartView.drawDataIndex. A skipped slot still advances x by
        // barSpace, so boxes stay aligned to their slots.
        for (i in 0 until chartView.drawDataCount) {
            val idx = chartView.drawDataIndex + i
            if (idx < 0) {
                startEndX += (chartView.barSpace)
                continue
            }
            if (idx >= openList.size) break

            var newOpen = openList[idx]
            if (newOpen.isNaN() || newOpen.isInfinite()) {
                startEndX += chartView.barSpace
                continue
            }
            var newClose = closeList[idx]
            if (newClose.isNaN() || newClose.isInfinite()) {
                startEndX += chartView.barSpace
                continue
            }

            if (config.isLog) {
                newOpen = DChartUtil.getLog(newOpen)
                newClose = DChartUtil.getLog(newClose)
            }

            // An open equal to the close counts as a down line.
            val bDrawDn = newOpen >= newClose
            val bDrawFilled: Boolean
            val colorStr: String
            val valueHigh: Double
            val valueLow: Double
            if (bDrawDn) {
                colorStr = config.drawDnColors[0]
                valueHigh = newOpen
                valueLow = newClose
                bDrawFilled = config.filledCandleValues[1]
            } else {
                colorStr = config.drawUpColors[0]
                valueHigh = newClose
                valueLow = newOpen
                bDrawFilled = config.filledCandleValues[0]
            }
            val colorInt: Int = DChartUtil.hexStringToColorInt(colorStr)
            var lineWidth: Double = chartView.barWidth
            val tailWidth: Double = chartView.tailWidth
            val stopWidth = Math.max(tailWidth, DChartUtil.minimumLineWidth)
            // The width is at least minimumLineWidth, and the box is centred in its barSpace slot:
            // a barSpace of 10 and a width of 6 start it 2 past the slot edge.
            var candleWidth = Math.max(lineWidth, DChartUtil.minimumLineWidth)
            var xBase = startEndX + (chartView.barSpace - candleWidth) / 2
            var m_xpGraphRight: Double = xBase + candleWidth

            // get Y value
            var yRatioHigh = (maxVal - valueHigh) * minVal
            var yRatioLow = (maxVal - valueLow) * minVal
            // A box thinner than stopWidth is stretched to stopWidth so a very short line stays
            // visible.
            if (yRatioHigh == yRatioLow || Math.abs(yRatioHigh - yRatioLow) < stopWidth) {
                yRatioLow = yRatioHigh + stopWidth
            }
            var y1: Double
            var y2: Double
            // In reverse mode the offsets are measured up from the bottom padding edge instead of
            // down from the top.
            if (config.isReverse) {
                y1 = (rect.bottom - block.paddingBottom) - yRatioHigh
                y2 = (rect.bottom - block.paddingBottom) - yRatioLow
            } else {
                y1 = (rect.top + block.paddingTop) + yRatioHigh
                y2 = (rect.top + block.paddingTop) + yRatioLow
            }
            // Hollow boxes are inset by half of stopWidth, the stroke width set below, because a
            // stroke is centred on its path.
            if (!bDrawFilled) // 속이 빈 캔들 모양으로 그린다면 반만큼 선 두께를 줄여야지 두께에 따른 시작과 끝이 보기 좋다.
            {
                lineWidth = stopWidth / 2.0
                xBase += lineWidth
                m_xpGraphRight -= lineWidth
                y1 += lineWidth
                y2 -= lineWidth
            }
            path.reset()
            path.moveTo(xBase.toFloat(), y1.toFloat())
            path.lineTo(m_xpGraphRight.toFloat(), y1.toFloat())
            path.lineTo(m_xpGraphRight.toFloat(), y2.toFloat())
            path.lineTo(xBase.toFloat(), y2.toFloat())
            path.close()

            // The shared paint is reused for every box, so its colour and style are set again on
            // each pass.
            val paint = paint
            paint.color = colorInt
            if (bDrawFilled) {
                paint.style = Paint.Style.FILL
                _canvas.drawPath(path, paint)
            } else {
                paint.strokeWidth = stopWidth.toFloat()
                paint.style = Paint.Style.STROKE
                _canvas.drawPath(path, paint)
            }
            startEndX += chartView.barSpace
        }
    }
}
