package com.obvatro.heromts.chart.graph

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.calculator.DCalc
import com.obvatro.heromts.chart.data.DChartDataManager
import com.obvatro.heromts.chart.util.DChartGlobalText
import com.obvatro.heromts.chart.util.DChartUtil
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

open class DGraph(_chartView: DMTSChartView, _config: DGraphConfig) {
    // ==================================================================================
    // 그래프 작업 관련.
    // ==================================================================================

    /** 차트 뷰 */
    private var chartView: DMTSChartView = _chartView
    /** 설정 */
    private var config: DGraphConfig = _config
    /** 차트 블록 */
    private var block: DBlock? = null
    /** 타이틀 */
    private var title: String = ""
    /** 변수명 */
    private var variableNames = arrayOf<String>()

    /** 그릴 데이타 타이틀 */
    private var drawTitles = ArrayList<String>()

    // ==================================================================================
    // 데이터 및 위치 작업 관련.
    // ==================================================================================

    /** 최대값 */
    private var maxValue = 0.0
    /** 최소값 */
    private var minValue = 0.0
    /** 실제 그리는 위/아래 간논 하나의 단위값 */
    private var vertUnit = 0.0

    /** 애니메이션 타입 */
    private var animationType = 0
    /** 애니메이션 진행률 */
    private var animatedPercent = 0f
    /** 애니메이션 포인트 크기 */
    private var animationPointSize = 0f
    /** 애니메이션 포인트 테두리 두께 */
    private var animationPointBorderWidth = 0f

    // ==================================================================================
    // 기타 작업 관련.
    // ==================================================================================

    /** 실수값 설정 이동평균 계산기 */
    private val movingAverageCalc = DCalc()

    // ==================================================================================
    // 추가 설정 작업 관련.
    // ==================================================================================

    /** 상/하한 막대를 그린다. */
    fun drawUpperLowerLimitBar(_canvas: Canvas) {
        val codePriceData = chartView.codePriceMap[config.dataCode] ?: return

        val upperLimitPrice: Double = codePriceData.upperLimitPrice
        val lowerLimitPrice: Double = codePriceData.lowerLimitPrice
        val prevClosePrice: Double = codePriceData.prevClosePrice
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

        // Only the first up and down colours are used, and each list must hold at least one entry.
        val highColor = DChartUtil.hexStringToColorInt(config.drawUpColors[0])
        val lowColor = DChartUtil.hexStringToColorInt(config.drawDnColors[0])
        val drawWidth = chartView.upperLowerLimitBarWidth

        // The bar sits flush against the right edge of the outer area.
        val leftX = chartView.outerAreaRect.right - drawWidth
        val rightX = leftX + drawWidth

        // The upper bar spans from the upper limit to the standard price, and the lower bar spans
        // from the standard price to the lower limit; abs keeps the heights non-negative.
        val upperHeight = abs(stdY - upperLimitY)
        DChartUtil.drawFillRect(_canvas, RectF(leftX, upperLimitY, rightX, upperLimitY + upperHeight), highColor)

        val lowerHeight = abs(lowerLimitY - stdY)
        DChartUtil.drawFillRect(_canvas, RectF(leftX, stdY, rightX, stdY + lowerHeight), lowColor)
    }

    /** 선형 그래프에서 마지막 포인트를 크게 원으로 표시한다. */
    fun drawLatestPoint(_canvas: Canvas, _valueArray: ArrayList<Double>, _radius: Float, _fnGetPointColor: ((Double) -> Int)) {
        // 마지막 NaN은 그리지 않는다.
        var lastValueIdx = -1
        var lastValue = Double.NaN
        // This scans from the end so trailing NaN or infinite values are skipped; an all-invalid
        // list draws nothing.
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
            // This is the centre of the bar at lastValueIdx, counted from the first drawn index.
            // For example, xpOrg 10, barSpace 8, index 105 and drawDataIndex 100 give 10 + 4 + 40
            // = 54.
            val pointX = chartView.xpOrg + (0 + chartView.barSpace / 2) + ((lastValueIdx - chartView.drawDataIndex) * chartView.barSpace)
            val pointY = getPointYByValue(lastValue)
            val pointColor = _fnGetPointColor(lastValue)

            // 원을 그린다.
            DChartUtil.drawFillCircle(_canvas, pointX, pointY, _radius, pointColor)

            // 확산형 애니메이션.
            if (animationType == 100) {
                // Calculate alpha based on animation progress
                val alphaProgress = if (animatedPercent < 0.5f) {
                    (config.animationPointMaxAlpha * 2.0) * animatedPercent
                } else {
                    (config.animationPointMaxAlpha * 2.0) - (config.animationPointMaxAlpha * 2.0) * animatedPercent
                }

                val drawPointColor = Color.argb((alphaProgress * 255).toInt(), Color.red(pointColor), Color.green(pointColor), Color.blue(pointColor))

                // Calculate animation radius based on progress
                val animationRadius: Float = _radius + (animationPointSize - _radius) * animatedPercent
                // The rect is animationRadius wide and centred on the point, so animationRadius
                // acts as the circle's width here.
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
        // Intraday periods format the time as HHmmss, longer periods format the date as yyyyMMdd,
        // and any other period yields an empty string.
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
        return this.title + "_" + config.duplicatedIndex
    }

    /** 그래프가 가지고 있는 순번에 따라 데이타 이름 생성 */
    fun getDataNameByIndex(_index: Int) : String {
        return if (drawTitles.size > _index) {
            // Names take the form title_duplicatedIndex_drawTitle. Without a draw title, for
            // example title MA, index 0, slot 2, the name is MA_0_data2.
            getDataNamePrefix() + "_" + drawTitles[_index]
        }
        else {
            getDataNamePrefix() + "_" + "data" + _index
        }
    }

    /** 주어진 이름에 prefix를 붙여 데이타 이름 생성 */
    fun getDataName(_dataName: String) : String {
        return getDataNamePrefix() + "_" + _dataName
    }

    /** 최대 최소 구한다. */
    fun getHighestLowest(_dataArray: ArrayList<Double>, _startIndex: Int, _endIndex: Int) : Array<Double> {
        var highest = Double.NEGATIVE_INFINITY
        var lowest = Double.POSITIVE_INFINITY
        // The start is clamped into the array and _endIndex is exclusive. An empty array starts at
        // -1 and breaks at once, returning NEGATIVE_INFINITY and POSITIVE_INFINITY. A NaN in range
        // turns the result into NaN, because max and min propagate it.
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
        // Same clamping as getHighestLowest, using each bar's high and low prices.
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
        val chartDataList = chartView.getChartData(dataCode) ?: return DChartDataManager.ChartData()
        if (chartDataList.isEmpty()) return DChartDataManager.ChartData()
        // The index is clamped to the list, and a missing or empty list yields a default ChartData
        // instead of throwing.
        return chartDataList[max(min(_index, chartDataList.size-1), 0)]
    }

    /** 현재 분석순번에 대응하는 데이타 가져오기 */
    fun getDataArrayList(_offset: Int, _chart: Boolean) : ArrayList<Double> {
        return chartView.getDataArrayList(config.dataCode, _offset, _chart)
    }

    /** 변수명의 첨자에 따른 값 반환 */
    fun getVariableValue(_offset: Int) : Double {
        // Both the names and the values must reach _offset; a value that is out of range or not
        // numeric reads as 0.0.
        if (variableNames.size <= _offset || config.variableValues.size <= _offset) return 0.0
        return config.variableValues[_offset].toDoubleOrNull() ?: 0.0
    }
    /** 변수명따른 값 반환 */
    fun getVariableValue(_name: String) : Double? {
        for(i in 0 until variableNames.size) {
            // The first matching name wins. A missing name gives null, while a found but
            // unparsable value gives 0.0.
            if (variableNames[i] == _name && config.variableValues.size > i) return getVariableValue(i)
        }
        return null
    }

    /** 로그 차트에서 Y 좌표에 해당하는 값 반환 */
    private fun getValueByPointYWithLog(_targetY: Float) : Double {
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
            var yVal: Double = maxValue
            if (yVal.isNaN() || yVal.isInfinite()) yVal = 0.0
            return yVal
        }

        // 최소값 제여로 설정.
        if (!config.isReverse && (block.rect.bottom - block.paddingBottom).toInt() == (block.rect.top + block.paddingTop + _targetY).toInt()) {
            return minValue
        }

        // 그린다.
        return maxValue - ((if (config.isReverse) block.rect.bottom - block.paddingBottom - _targetY else block.rect.top + block.paddingTop + _targetY) - block.rect.top - block.paddingTop) / vertUnit
    }

    /** 값에 해당하는 Y 좌표 반환 */
    fun getPointYByValue(_value: Double) : Float {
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
            value = DChartUtil.getLog(value)
            maxValue = DChartUtil.getLog(maxValue)
            minValue = DChartUtil.getLog(minValue)
            vertUnit = DChartUtil.getVertUnit(maxValue, minValue, block)
        }

        // Vertical units are pixels per value unit, so the gap grows downward from the max. For
        // example, max 100, value 80 and vertUnit 2 give gap 40, i.e. 40 px below the padded top,
        // or 40 px above the padded bottom when reversed.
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
        val valueArray = getDataArrayList(_offset, false)
        return getMovingAverage(_maType, valueArray, _period)
    }

    /** ma 이동평균 계산  */
    fun getMovingAverage(_maType: Int, _valueArray: ArrayList<Double>, _period: Int) : ArrayList<Double> {
        val movingAverageList: ArrayList<Double>

        // Types 0 and 2 are computed here directly; the other types go through the expression
        // calculator.
        val expr = when (_maType) {
            0 -> {
                return calcAvg(_valueArray, _period)
            }
            1 -> {
                "ma(c, ${_period}, 가중)"
            }
            2 -> {
                return calcEAvg(_valueArray, _period)
            }
            3 -> {
                "ma(c, ${_period}, 기하)"
            }
            4 -> {
                "ma(c, ${_period}, 삼각)"
            }
            5 -> {
                "ma(c, ${_period}, 조화)"
            }
            else -> {
                "ma(c, ${_period})"
            }
        }

        // This stays 0 when no value is finite, so the calculator then starts at the beginning.
        var firstValidDataIndex = 0

        // 시작.
        for (i in 0 until _valueArray.size) {
            val value = _valueArray[i]
            if (!value.isNaN() && !value.isInfinite()) {
                firstValidDataIndex = i
                break
            }
        }

        // The one shared calculator is reconfigured on every call, so calls must not overlap.
        movingAverageCalc.c.v = _valueArray
        movingAverageCalc.c.startIndex = firstValidDataIndex
        movingAverageCalc.expression = expr
        movingAverageList = movingAverageCalc.calculate()?.v ?: ArrayList()

        return movingAverageList
    }

    /** ma 이동평균 계산  */
    fun getMovingAverage(_maType: Int, _valueArray: ArrayList<Double>, _period: Int, _startIndex: Int) : ArrayList<Double> {
        val movingAverageList: ArrayList<Double>

        val expr = when (_maType) {
            0 -> {
                return calcAvg(_valueArray, _period, _startIndex)
            }
            1 -> {
                "ma(c, ${_period}, 가중)"
            }
            2 -> {
                return calcEAvg(_valueArray, _period, _startIndex)
            }
            3 -> {
                "ma(c, ${_period}, 기하)"
            }
            4 -> {
                "ma(c, ${_period}, 삼각)"
            }
            5 -> {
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
        // The calculation starts at the later of the first finite value and _startIndex.
        movingAverageCalc.c.startIndex = max(firstValidDataIndex, _startIndex)
        movingAverageCalc.expression = expr
        movingAverageList = movingAverageCalc.calculate()?.v ?: ArrayList()

        return movingAverageList
    }

    /** 이동평균값 측정  */
    private fun calcAvg(_valueArray: ArrayList<Double>, _average: Int, _minIndex: Int = 0): ArrayList<Double> {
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

        // NaN values in the first window add nothing, but the sum is still divided by the full
        // period.
        for (ex in _minIndex until  (_minIndex + _average)) {
            if (!_valueArray[ex].isNaN()) {
                s1 += _valueArray[ex]
                isNumericDataFound = true
            }
        }
        val p1 = _minIndex + _average - 1
        // The output is the same length as the input and filled with NaN up to the first full
        // window. For example, [1,2,3,4] with period 2 gives [NaN,1.5,2.5,3.5].
        val retFlagData1 = ArrayList(run {
            val tmpDateTime = ArrayList<Double>(valueLength)
            for (i in 0 until valueLength) {
                tmpDateTime.add(Double.NaN)
            }
            tmpDateTime
        })
        var sp = s1

        if (isNumericDataFound) {
            retFlagData1[p1] = s1 / _average.toDouble()
        }

        p = p1 + 1

        for (f in p until valueLength) {
            val aplusb = _valueArray[f]
            // The running sum adds the entering value and drops the one a period back. No average
            // is written when either of them is NaN, but the running sum stays updated.
            val bminusa = _valueArray[f - _average]

            if (!aplusb.isNaN()) {
                sp += aplusb
            }

            if (!bminusa.isNaN()) {
                sp -= bminusa
            }

            if (aplusb.isNaN() || bminusa.isNaN()) continue
            retFlagData1[f] = sp / _average.toDouble()
        }

        return retFlagData1
    }
}
