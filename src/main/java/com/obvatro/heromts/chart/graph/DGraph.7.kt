package com.obvatro.heromts.chart.graph

import android.graphics.Canvas
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.data.DChartDataManager
import com.obvatro.heromts.chart.graph.draw.DDraw
import com.obvatro.heromts.chart.graph.type.market.DFinanceGraph
import com.obvatro.heromts.chart.graph.type.market.DMarketGraph
import com.obvatro.heromts.chart.util.DChartUtil
import com.obvatro.heromts.chart.util.DChartUtil.ChartSign
import java.math.RoundingMode

open class DGraph(
    private val chartView: DMTSChartView,
    private val config: DGraphConfig,
    private val block: DBlock?
) {
    private var maxValue = Double.NaN
    private var minValue = Double.NaN

    private var draws: ArrayList<DDraw> = ArrayList()
    private var drawTitles: ArrayList<String> = ArrayList()
    private var fontSize = 10f

    private fun calcEAvg(
        list: ArrayList<Double>,
        cycle: Int,
        startIndex: Int
    ): ArrayList<Double> {
        val size = list.size
        if (size == 0) {
            return arrayListOf()
        }

        // find first valid index
        var validIndex = size - 1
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
        // Once an input is NaN, its slot stays NaN and every later slot is skipped too, because
        // each step needs the previous average to be non-NaN.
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

    private fun calcEAvg(
        list: ArrayList<Double>,
        result: ArrayList<Double>,
        cycle: Int,
        startIndex: Int = 0
    ): ArrayList<Double> {
        val size = list.size

        // find first valid index
        var invalidIndex = size - 1
        for (index in list.indices) {
            if (!list[index].isNaN()) {
                invalidIndex = index
                break
            }
        }

        // start index of data
        val sIndex = minOf(maxOf(startIndex, invalidIndex), result.size - 1)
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
            // The result is 1.0 only when series 1 was not above series 2 at the previous index
            // and is above it now. A NaN on either side compares false, so it yields 0.0. Indices
            // up to _shift stay NaN.
            var result = when {
                (_dataArray1[prev] > _dataArray2[prev]) -> 0.0
                (_dataArray1[curr] > _dataArray2[curr]) -> 1.0
                else -> 0.0
            }
            resultArr[i] = result
        }

        return resultArr
    }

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
            // This mirrors getCrossUp: 1.0 only when series 1 moves from not below series 2 to
            // below it.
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
        val priceData = chartView.codePriceMap[config.dataCode]

        if (priceData != null ) {
            // 라마카피보트
            if (baselineType in arrayOf(31,32,33)) {
                // Sum of four terms: high, low and close, plus low when open is above close, high
                // when open is below close, or close otherwise. E.g. H 110, L 90, C 100, O 95
                // gives 410, so 31 gives 102.5, 32 gives 115 and 33 gives 95.
                val refPrice = (priceData.prevHighPrice + priceData.prevLowPrice + priceData.prevClosePrice + when {
                    (priceData.prevOpenPrice > priceData.prevClosePrice) -> priceData.prevLowPrice
                    (priceData.prevOpenPrice < priceData.prevClosePrice) -> priceData.prevHighPrice
                    else -> priceData.prevClosePrice
                } )
                val pivotPoint = refPrice / 2.0
                val value = when (baselineType) {
                    31 -> refPrice / 4.0
                    32 -> pivotPoint - priceData.prevLowPrice
                    33 -> pivotPoint - priceData.prevHighPrice
                    else -> Double.NaN
                }
                return value
            } else if (baselineType in arrayOf(41,42,43,44,45)) {
                // 피보나치피벗
                val pivotPoint = (priceData.prevHighPrice + priceData.prevLowPrice + priceData.prevClosePrice) / 3.0
                val t1 = pivotPoint + (priceData.prevHighPrice - priceData.prevLowPrice)
                val s1 = pivotPoint * 2 - priceData.prevLowPrice
                val r1 = pivotPoint * 2 - priceData.prevHighPrice
                val t2 = pivotPoint - (priceData.prevHighPrice - priceData.prevLowPrice)
                val value = when (baselineType) {
                    41 -> pivotPoint
                    42 -> s1
                    43 -> t1
                    44 -> r1
                    45 -> t2
                    else -> Double.NaN
                }
                return value
            } else {
                val value = when (baselineType) {
                    11 -> priceData.openPrice
                    12 -> priceData.highPrice
                    13 -> priceData.lowPrice
                    14 -> priceData.closePrice
                    15 -> (priceData.openPrice + priceData.highPrice + priceData.lowPrice) / 3.0
                    16 -> (priceData.highPrice + priceData.lowPrice) / 2.0
                    17 -> (priceData.openPrice + priceData.closePrice) / 2.0
                    18 -> (priceData.openPrice + priceData.highPrice) / 2.0

                    21 -> priceData.prevOpenPrice
                    22 -> priceData.prevHighPrice
                    23 -> priceData.prevLowPrice
                    24 -> priceData.prevClosePrice
                    25 -> (priceData.prevOpenPrice + priceData.prevHighPrice + priceData.prevLowPrice) / 3.0
                    26 -> (priceData.prevHighPrice + priceData.prevLowPrice) / 2.0
                    27 -> (priceData.prevOpenPrice + priceData.prevClosePrice) / 2.0
                    28 -> (priceData.prevOpenPrice + priceData.prevHighPrice) / 2.0

                    101 -> priceData.upperLimitPrice
                    102 -> priceData.lowerLimitPrice
                    103 -> priceData.upperVIPrice
                    104 -> priceData.lowerVIPrice
                    else -> Double.NaN
                }
                return value
            }
        }
        // With no price data for this code, and for any unknown type, the result is NaN.
        return Double.NaN
    }
    fun getCandleColor(_candleSign: ChartSign): Int {
        return DChartUtil.hexStringToColorInt(getCandleColorString(_candleSign))
    }
    fun getCandleColorString(_candleSign: ChartSign): String {
        // The first graph's colors are used when any of the three color lists here is empty.
        val refConfig =
            if (config.drawColors.isNotEmpty() && config.drawUpColors.isNotEmpty() &&  config.drawDnColors.isNotEmpty()) {
                config
            } else {
                chartView.firstGraph?.config
            }

        refConfig?.run {
            return if (_candleSign == ChartSign.UP) {
                this.drawUpColors[0]
            } else if (_candleSign == ChartSign.DOWN) {
                this.drawDnColors[0]
            } else {
                // This flag is always read from this graph's config, even when the colors come
                // from the first graph.
                if (config.useUnchangedColor) {
                    this.drawColors[0]
                } else {
                    this.drawUpColors[0]
                }
            }
        }
        // This is reached only when there is no config to read colors from.
        return "#000000"
    }
    fun getCandleFilling(_candleSign: ChartSign): Boolean {
        // filledCandleValues holds up at index 0 and down at index 1. Unchanged candles are always
        // filled.
        return if (_candleSign == ChartSign.UP) {
            config.filledCandleValues[0]
        } else if (_candleSign == ChartSign.DOWN) {
            config.filledCandleValues[1]
        } else {
            true
        }
    }

    open fun getDataCode(): String {
        return config.dataCode
    }

    fun isEmptyGraphData(): Boolean {
        var isEmpty = true

        // Hidden lines are ignored. The graph counts as empty unless a visible line has a non-NaN
        // value, and missing data counts as empty.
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

    open fun getChartData(): ArrayList<DChartDataManager.ChartData> {
        return chartView.getChartData(getDataCode())
    }

    fun getIndicatorData(_dataName: String): ArrayList<Double>? {
        return chartView.getIndicatorData(getDataCode(), _dataName)
    }

    fun getIndicatorData(_index: Int): ArrayList<Double>? {
        return chartView.getIndicatorData(getDataCode(), getDataNameByIndex(_index))
    }

    fun setIndicatorData(_dataName: String, _dataList: ArrayList<Double>) {
        chartView.setIndicatorData(getDataCode(), _dataName, _dataList)
    }

    open fun setIndicatorData(_index: Int, _dataList: ArrayList<Double>){
        chartView.setIndicatorData(getDataCode(), getDataNameByIndex(_index), _dataList)
    }

    fun clearGraphData() {
        // The subclass checks come first, so market and finance graphs clear by their own index
        // instead of by name prefix.
        if (this is DMarketGraph) {
            chartView.clearMarketData(getDataCode(), config.extIndex)
        } else if (this is DFinanceGraph) {
            chartView.clearFinanceData(getDataCode(), config.financeIndex)
        } else {
            chartView.clearGraphData(getDataCode(), getDataNamePrefix())
        }
    }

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
        // Past the earlier check, block is known to be non-null.
        val startX = block!!.rect.right - chartView.rightYAxisWidth - rightOffset
        val startYTop = block.rect.top + leftOffset
        val startYBottom = block.rect.bottom - startOffset

        val numStepType = chartView.getNumStepType(config.dataCode)
        val decimalPoint = chartView.getDecimalPoint(config.dataCode)
        // This is the index of the last visible bar, e.g. drawDataIndex 100 with count 50 gives
        // 149.
        val drawDataIndex = maxOf(0, chartView.drawDataIndex + (chartView.drawDataCount - 1))
        val currentPrice = getChartData(drawDataIndex).closePrice

        if (currentPrice.isNaN()) {
            return
        }

        val midPrice = (maxValue + minValue) / 2

        // When the price is in the lower half of the range, the text goes near the top, otherwise
        // near the bottom. A NaN range compares false and picks the bottom.
        val startY = if (midPrice > currentPrice) {
            startYTop
        } else {
            startYBottom
        }

        // 지표정보 값 그리기
        for (i in draws.indices) {
            var key = getDataNameByIndex(i)
            var currentValue = 0.0
            getIndicatorData(key)?.let { valueList ->
                val sIndex = if (drawDataIndex < valueList.size) {
                    drawDataIndex
                } else {
                    valueList.size - 1
                }

                if (sIndex < 0) {
                    // This return leaves drawDetail itself, not just the let block, so an empty
                    // list stops the remaining lines from being drawn.
                    return
                } else {
                    // NaN and infinite values are shown as 0. A line with no data also shows 0.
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
            // Each line is moved down by the height of its own text.
            DChartUtil.drawTextAt(_canvas, startX, startY + i * textSize.height(), toDraw, fontSize, textColor, DChartUtil.ChartTextAlignment.RIGHT)
        }
    }

    open fun drawCloud(_canvas: Canvas) {
        if (config.ichimokuCloudVisible) {
            // Only types 0 and 1 draw anything.
            if (config.ichimokuCloudType == 0) {
                drawHatchedCloud(_canvas)
            } else if (config.ichimokuCloudType == 1) {
                drawFilledCloud(_canvas)
            }
        }
    }
}
