/*
 * Draws a simple candle price graph and keeps it current from live ticks. setChartDataD parses a
 * JSON object whose fields hold semicolon-separated values into a DCandlePacketData, and
 * setPacketData turns that packet into the CandleData list before calling drawGraph. setRealDataD
 * builds a DCandleRealPacketData, and setRealPacketData either updates the last candle or, for
 * minute periods, appends a new candle and drops the oldest. When isIncludedInGrid is set, the
 * candle list, basePrice and drawDataCount are stored in and read back from DGraphDataManager,
 * keyed by code, periodType and periodVal. drawBaseLine reads maxValue and vertUnit, so
 * makeDataMinMax and then makeVertUnit must run before it.
 */
package com.obvatro.component.graph

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF

import com.obvatro.common.Util
import com.obvatro.component.DHorizontalBarGraph
import com.obvatro.component.attributes.DSimpleCandleGraphAttributes
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.type.DValue

import org.json.JSONObject

import kotlin.math.max
import kotlin.math.min

open class DSimpleCandleGraph
    : DGraphDiv(), DCommonCompProtocol
{
    companion object
    {
        // Only "1" and "true" in any letter case give true; every other string, including an empty
        // one, gives false.
        private fun getBooleanFromString(_stringValue: String) =
            _stringValue == "1" || _stringValue.equals("true", true)
        // A null input or an unhandled type gives an empty string. Booleans become "1" or "0" and
        // numbers use toString. The result is trimmed, so " 12 " becomes "12".
        fun getStringFromAny(_value: Any?) : String
        {
            if (_value == null)
                return ""
            val result = when (_value) {
                is String -> _value
                is Boolean -> { if (_value) "1" else "0" }
                is Double, is Int, is Float -> _value.toString()
                else -> ""
            }
            result?.trim().let { return it ?: "" }
        }
        // Keys are matched ignoring case, so "Close" satisfies a lookup for "close", and the first
        // match wins. The default is returned only when no key matches, not when the stored value
        // is empty.
        fun getStringFromJsonObject(_jsonObject: JSONObject, _key: String, _defaultValue: String) : String {
            for (key in _jsonObject.keys()) {
                if (key.equals(_key, true)) {
                    return getStringFromAny(_jsonObject.getString(key))
                }
            }
            return _defaultValue
        }
        // 초 단위 값을 HHMMSS 형식으로 변환합니다.
        fun secToTime(_time: Int) : Int
        {
            // Example: 3725 gives hour 1, min 2, sec 5, so the result is 10205. Hours are not
            // wrapped at 24, so 90000 seconds gives 250000.
            val hour = _time / 3600
            val min = (_time % 3600) / 60
            val sec = (_time % 3600) % 60
            return (hour * 10000) + (min * 100) + sec
        }
        // HHMMSS 형식의 값을 초 단위로 변환합니다.
        fun timeToSec(_time: Int) : Int
        {
            // The hour variable already holds seconds. Example: 93015 gives sec 15, min 30 and
            // hour 9 * 3600 = 32400, for a total of 34215.
            val sec = _time % 100
            val min = (_time / 100) % 100
            val hour = ((_time / 100) / 100) * 3600
            return hour + (min * 60) + sec
        }
    }

    // The numbers match the "period" attribute or JSON field that init converts.
    enum class PeriodType(val value: Int) {
        PERIOD_TICK(0),
        PERIOD_SECOND(1),
        PERIOD_MINUTE(2),
        PERIOD_HOUR(3),
        PERIOD_DAY(4),
        PERIOD_WEEK(5),
        PERIOD_MONTH(6),
        PERIOD_QUARTER(7),
        PERIOD_YEAR(8);

        companion object {
            /**
             * An unknown raw value makes first throw NoSuchElementException, so callers must pass
             * 0 to 8.
             */
            fun init(rawValue: Int): PeriodType = values().first { it.value == rawValue }
        }
    }

    // Fields are kept as the raw strings received. The update path reads only code, date, time and
    // close.
    class DCandleRealPacketData {
        var code = ""
        var date = ""
        var time = ""
        var open = ""
        var high = ""
        var low = ""
        var close = ""
    }

    // The arrays are parallel and share one index. When isReversed is true, setPacketData inserts
    // each entry at the front, so candleDataArray ends up in the reverse order of the packet.
    class DCandlePacketData {
        var code = ""
        var isReversed = true
        var dateArray = ArrayList<String>()
        var timeArray = ArrayList<String>()
        var openArray = ArrayList<String>()
        var highArray = ArrayList<String>()
        var lowArray = ArrayList<String>()
        var closeArray = ArrayList<String>()
        var dataCount = 0
    }

    // A date or time of -1, or a NaN price, marks a field that was absent or not numeric in the
    // packet. Time is held as an HHMMSS integer.
    class CandleData {
        var date = -1   // Int
        var time = -1   // Int
        var openPrice = Double.NaN
        var highPrice = Double.NaN
        var lowPrice = Double.NaN
        var closePrice = Double.NaN
        constructor() {}
        constructor(_candleData: CandleData) {
            date = _candleData.date
            time = _candleData.time
            openPrice = _candleData.openPrice
            highPrice = _candleData.highPrice
            lowPrice = _candleData.lowPrice
            closePrice = _candleData.closePrice
        }
        /**
         * This is an overload, not an override of Any.equals. Because NaN never equals NaN,
         * candles with any NaN price never compare equal here.
         */
        fun equals(_candleData: CandleData): Boolean {
            if (date != _candleData.date) return false
            if (time != _candleData.time) return false
            if (openPrice != _candleData.openPrice) return false
            if (highPrice != _candleData.highPrice) return false
            if (lowPrice != _candleData.lowPrice) return false
            if (closePrice != _candleData.closePrice) return false
            return true
        }
    }
    // Holds the per-code, per-period values that getCodeData and setCodeData exchange with
    // DGraphDataManager.
    class CodeData {
        var basePrice = Double.NaN
        var drawDataCount = -1
    }

    // When true, candle data and code values are shared through DGraphDataManager, so several
    // views with the same code and period see one series.
    var isIncludedInGrid : Boolean = false
    var mAttributes: DSimpleCandleGraphAttributes? = null
    // Pixels per price unit, computed by makeVertUnit from the drawable height and the price
    // range.
    var vertUnit : Double = 0.0
    // The maximum number of packet entries turned into candles. It is replaced by the dataCount
    // attribute or the JSON dataCount field.
    var drawDataCount = 15
    var basePrice = Double.NaN                                  // 기준값
    // Needs at least three colors. It returns index 0 when the last close is above basePrice, 1
    // when below and 2 when equal; otherwise it returns the default. Example: basePrice 100 and
    // last close 101 give lineColors[0].
    open val lineColor: Int
        get() {
            if(lineColors.count() < 3) return DGraphDiv.defaultGraphColor
            else {
                val closePrice = candleDataArray.lastOrNull()?.closePrice
                if(closePrice == null) return DGraphDiv.defaultGraphColor
                else if (basePrice.isNaN()) return DGraphDiv.defaultGraphColor
                else {
                    if (closePrice!! > basePrice) return lineColors[0]
                    else if (closePrice < basePrice) return lineColors[1]
                    else return lineColors[2]
                }
            }
        }

    var lineColors = DGraphDiv.defaultColors
    var lineWidth = 1f
    var baselineColor = DHorizontalBarGraph.defaultBaselineColor
    // The default baseline width is 0.75 density-independent units, in pixels.
    var baselineWidth = resources.displayMetrics.density * 0.75f
    // Passed to DGraphUtil.getDashPattern; when that returns null, drawBaseLine draws a solid line
    // instead.
    var baselineStyle = 5
    var code = ""
    var candleDataArray = ArrayList<CandleData>()
    var periodType : PeriodType = PeriodType.PERIOD_MINUTE
    var periodVal : Int = 1
    // Set by makeDataMinMax to span every finite high, low and basePrice.
    var maxValue = Double.NaN
    var minValue = Double.NaN

    private fun appendCandleData(_candleDataArray: ArrayList<CandleData>, _candleData: CandleData) {
        _candleDataArray.add(_candleData)   // 맨 뒤에 삽입
    }
    // A new candle opens at the tick's close, so open, high, low and close are all equal. It
    // returns null when close is not numeric, and the caller then stops without adding or
    // redrawing.
    private fun getAddingCandleData(_date: Int, _time: Int, _realPacket: DCandleRealPacketData): CandleData? {
        _realPacket.close.toDoubleOrNull()?.let { closePrice ->
            val newCandleData = CandleData()
            newCandleData.date = _date
            newCandleData.time = _time
            newCandleData.openPrice = closePrice
            newCandleData.highPrice = closePrice
            newCandleData.lowPrice = closePrice
            newCandleData.closePrice = closePrice
            return newCandleData
        }
        return null
    }
    // Leaves basePrice and drawDataCount unchanged when nothing is stored for the current code and
    // period.
    private fun getCodeData() {
        DGraphDataManager.getCodeData(code, periodType, periodVal)?.let {
            basePrice = it.basePrice
            drawDataCount = it.drawDataCount
        }
    }
    private fun insertCandleData(_candleDataArray: ArrayList<CandleData>, _candleData: CandleData) {
        _candleDataArray.add(0, _candleData)    // 맨 앞에 삽입
    }
    private fun setCodeData() {
        DGraphDataManager.setCodeData(code, periodType, periodVal, CodeData().also {
            it.basePrice = basePrice
            it.drawDataCount = drawDataCount
        })
    }
    // In grid mode, data already stored for this code and period takes priority: the packet is
    // ignored and the stored list is drawn. Otherwise the packet is parsed and, in grid mode,
    // saved for other views.
    private fun setPacketData(_packet: DCandlePacketData) {
        // 기존 그래프 데이터 비우기
        candleDataArray.clear()
        if(isIncludedInGrid) {  // 그리드에 사용하는 경우
        	// DGraphDataManager에서 해당 종목데이터를 가져와서 그래프를 그려줍니다.
            candleDataArray = DGraphDataManager.getChartDataArray(code, periodType, periodVal) ?: ArrayList()
            if(candleDataArray.isNotEmpty()) {  // 그래프 데이터를 가지고 있을 경우
                getCodeData()
                drawGraph(false)
                return
            }
        }
        // 데이터의 입력 순서에 따라 앞 또는 뒤에 삽입하는 함수를 선택합니다.
        val nextIndexCandleData : ((ArrayList<CandleData>, CandleData) -> Unit) = if(_packet.isReversed) this::insertCandleData else this::appendCandleData
        // drawDataCount를 closeArray의 사이즈와 비교하여 그래프에 그려질 데이터의 개수만큼 자릅니다.
        val packetDrawCount = min(drawDataCount, _packet.closeArray.size)
        if(packetDrawCount > 0) {
            // 그래프에 표시할 그래프 데이터를 설정합니다.
            for(index in 0 .. packetDrawCount - 1) {
                CandleData().also { candleData ->
                    _packet.dateArray.elementAtOrNull(index)?.toIntOrNull()?.let { candleData.date = it  }
                    _packet.timeArray.elementAtOrNull(index)?.toIntOrNull()?.let { candleData.time = it  }
                    _packet.openArray.elementAtOrNull(index)?.toDoubleOrNull()?.let { candleData.openPrice = it  }
                    _packet.highArray.elementAtOrNull(index)?.toDoubleOrNull()?.let { candleData.highPrice = it  }
                    _packet.lowArray.elementAtOrNull(index)?.toDoubleOrNull()?.let { candleData.lowPrice = it   }
                    _packet.closeArray.elementAtOrNull(index)?.toDoubleOrNull()?.let { candleData.closePrice = it  }
                    nextIndexCandleData(candleDataArray, candleData)
                }
            }
        }
        // Saving after parsing lets the next grid view with the same key skip parsing through the
        // early return above.
        if(isIncludedInGrid){   // 그리드에 사용하는 경우
        	// 데이터와 basePrice, drawDataCount를 유지시켜둡니다.
            DGraphDataManager.setChartDataArray(code, periodType, periodVal, candleDataArray)
            setCodeData()
        }
		// 설정된 데이터를 바탕으로 그래프를 그립니다.
        drawGraph(false)
    }
    // Changes only the last candle, and its open price stays the same. If the stored high or low
    // is NaN, kotlin.math max and min keep it NaN.
    private fun updateCandleData(_realPacket: DCandleRealPacketData) {
        candleDataArray.lastOrNull()?.let { candleData ->
            _realPacket.close.toDoubleOrNull()?.let { closePrice ->
                candleData.closePrice = closePrice
                candleData.highPrice = max(closePrice, candleData.highPrice)
                candleData.lowPrice = min(closePrice, candleData.lowPrice)
            }
        }
    }


    // =========================================================================================================================
    // Override Methods
    // Override Methods
    // Override Methods

    override fun applyAttributes() {
        // The parent's attributes are applied first; the candle-specific values below are applied
        // afterwards.
        super.applyAttributes()
        with(attrs()) {
            // Fewer than three colors keep the current colors, because lineColor needs three.
            if(lineColors.count() >= 3) {
                this@DSimpleCandleGraph.lineColors = lineColors
            }
            // A non-positive line width is ignored, but the baseline width accepts zero.
            DGraphUtil.getPixel(context, lineWidth).let {
                if (it > 0f) {
                    this@DSimpleCandleGraph.lineWidth = it
                }
            }
            this@DSimpleCandleGraph.baselineColor = Util.convertRGBAStringToARGBInt(baselineColor)
            DGraphUtil.getPixel(context, baselineWidth).let {
                if (it >= 0) {
                    this@DSimpleCandleGraph.baselineWidth = it
                }
            }
            // period must be a numeric string; toInt throws otherwise.
            if(period != "") {
                periodType = PeriodType.init(period.toInt())
            }
            // periodVal is applied only together with period. A non-numeric value falls back to 1.
            if(period != "" && periodVal != "") {
                this@DSimpleCandleGraph.periodVal = periodVal.toIntOrNull() ?: 1
            }
            // A dataCount of zero or below keeps the current drawDataCount.
            if (dataCount > 0) {
                drawDataCount = dataCount
            }
        }
    }


    // Inside with, the unqualified names refer to the attribute object. The D-suffixed tag values
    // are therefore copied into the fields that applyAttributes converts. A non-numeric dataCount
    // becomes 0, which applyAttributes ignores.
    override fun applyTagAttributes() {
        super.applyTagAttributes()
        with(attrs()) {
            lineColorsD?.let {
                lineColors = it.split("|").map{ Util.convertRGBAStringToARGBInt(it) }.toTypedArray()
            }
            lineWidthD?.let {
                DValue.createWithString(it)?.let { lineWidth = it }
            }
            baselineColorD?.let {
                baselineColor = it
            }
            baselineWidthD?.let {
                DValue.createWithString(it)?.let { baselineWidth = it }
            }
            periodD?.let {
                period = it
            }
            periodValD?.let {
                periodVal = it
            }
            dataCountD?.let{
                dataCount = it.toIntOrNull() ?: 0
            }
        }
    }

    // Created on first use and reused afterwards, so tag values and setters share one attribute
    // object.
    override fun attrs(): DSimpleCandleGraphAttributes {
        if (mAttributes == null) {
            mAttributes =
                DSimpleCandleGraphAttributes()
        }
        return mAttributes!!
    }

    /** Graph properties given as one JSON object; the candle graph reads none, its subclasses read their own keys. */
    open fun applyProperty(_property: JSONObject) {}

    // Clearing code means later ticks no longer match in setRealPacketData until a new code is
    // set.
    override open fun clearDataD() {
        basePrice = Double.NaN
        candleDataArray.clear()
        code = ""
        super.clearDataD()
    }
    // Drawn only when basePrice is above zero. y is measured down from the top by (maxValue -
    // basePrice) * vertUnit. Example: top 10, maxValue 110, basePrice 100 and vertUnit 2 give y =
    // 30.
    open fun drawBaseLine(_canvas: Canvas) {
        if(basePrice > 0) {
            val x1 = availableRectForLine.left
            val y1 = (availableRectForLine.top.toDouble() + ((maxValue - basePrice) * vertUnit)).toFloat()
            val x2 = availableRectForLine.right
            val y2 = y1
            DGraphUtil.getDashPattern(baselineStyle)?.also {
                DGraphUtil.drawDashLine(_canvas, PointF(x1, y1), PointF(x2, y2), baselineColor, baselineWidth, 0f, it)
            } ?: 	DGraphUtil.drawLine(_canvas, PointF(x1, y1), PointF(x2, y2), baselineColor, baselineWidth)
        }
    }
    // The rectangle is inset from each edge by the padding plus lineWidth.
    val availableRectForLine: RectF get() {
        val rect = RectF()
        rect.left = paddingLeft + lineWidth
        rect.top = paddingTop + lineWidth
        rect.right = width - paddingRight - lineWidth
        rect.bottom = height - paddingBottom - lineWidth
        return rect
    }

    // The range starts empty (maxValue at -infinity, minValue at +infinity). A candle's low is
    // counted only when its high is finite, and basePrice widens the range. Example: highs 105 and
    // 108, lows 99 and 101, basePrice 100 give max 108 and min 99.
    open fun makeDataMinMax() {
        maxValue = Double.NEGATIVE_INFINITY
        minValue = Double.POSITIVE_INFINITY
        val drawDataCnt = candleDataArray.count()
        if(drawDataCnt > 0) {
            for (index in 0 until drawDataCnt) {
                if (!candleDataArray[index].highPrice.isNaN() && !candleDataArray[index].highPrice.isInfinite()) {
                    maxValue = candleDataArray[index].highPrice.coerceAtLeast(maxValue)
                    if (!candleDataArray[index].lowPrice.isNaN() && !candleDataArray[index].lowPrice.isInfinite()) {
                        minValue = candleDataArray[index].lowPrice.coerceAtMost(minValue)
                    }
                }
            }
        }
        if (!basePrice.isNaN() && !basePrice.isInfinite()) {
            maxValue = basePrice.coerceAtLeast(maxValue)
            minValue = basePrice.coerceAtMost(minValue)
        }
    }
    // Example: a drawable height of 180 with max 110 and min 100 gives 18 pixels per unit. A zero
    // range, or a maxValue still infinite because no value was finite, gives 0.
    open fun makeVertUnit() {
        if(!maxValue.isInfinite() && (maxValue - minValue) != 0.0) {
            vertUnit = availableRectForLine.height() / (maxValue - minValue)
        }
        else {
            vertUnit = 0.0
        }
    }
    // The Float is widened to Double, so values such as 0.1 carry float rounding.
    fun setBasePriceD(_basePrice: Float) {
        basePrice = _basePrice.toDouble()
    }

    // Each field holds semicolon-separated values. A non-numeric basePrice becomes 0.0, so no
    // baseline is drawn. A non-numeric dataCount becomes 0, which yields no candles. isReversed
    // defaults to "1".
    open fun setChartDataD(_jsonString: String) {
        val obj = JSONObject(_jsonString)
        val code = getStringFromJsonObject(obj, "code", "")
        val dataCount = getStringFromJsonObject(obj, "dataCount", "")
        val isReversed = getStringFromJsonObject(obj, "isReversed", "1")
        val date = getStringFromJsonObject(obj, "date", "")
        val time = getStringFromJsonObject(obj, "time", "")
        val open = getStringFromJsonObject(obj, "open", "")
        val high = getStringFromJsonObject(obj, "high", "")
        val low = getStringFromJsonObject(obj, "low", "")
        val close = getStringFromJsonObject(obj, "close", "")
        val basePrice = getStringFromJsonObject(obj, "basePrice","")
        if(basePrice != ""){
            this.basePrice = basePrice.toDoubleOrNull() ?: 0.0
        }
        val period = getStringFromJsonObject(obj, "period", "")
        if(period != "")
            this.periodType = PeriodType.init(period.toInt())
        val periodVal = getStringFromJsonObject(obj, "periodVal","1")
        if(period != "" && periodVal != "")
            this.periodVal = periodVal?.toIntOrNull() ?: 1
        if(dataCount != "") {
            this.drawDataCount = dataCount?.toIntOrNull() ?: 0
        }
        // this.code is set before setPacketData because the grid lookup inside it uses the
        // property.
        DCandlePacketData().also { packet ->
            packet.code = code!!
            packet.isReversed = getBooleanFromString(isReversed!!)
            val regex = Regex("\\s+")
            // Whitespace is removed before splitting. An empty field still splits into one empty
            // entry, so an empty close string gives one candle with every field at its default.
            packet.dateArray = ArrayList( regex.replace(date, "").split(";") )
            packet.timeArray = ArrayList( regex.replace(time, "").split(";") )
            packet.openArray = ArrayList( regex.replace(open, "").split(";") )
            packet.highArray = ArrayList( regex.replace(high, "").split(";") )
            packet.lowArray = ArrayList( regex.replace(low, "").split(";") )
            packet.closeArray = ArrayList( regex.replace(close, "").split(";") )
            this.code = packet.code
            setPacketData(packet)
        }
    }

    // The colors are applied only when at least three are parsed; otherwise the attribute and view
    // colors both stay unchanged.
    fun setLineColorsD(_lineColors: String) {
        val lineColorsArray = _lineColors.split("|").map{ Util.convertRGBAStringToARGBInt(it) }.toTypedArray()
        if(lineColorsArray.count() >= 3) {
            attrs().lineColors = lineColorsArray
            lineColors = lineColorsArray
        }
    }
    // Updates both the attribute value and the pixel width used for drawing. Unlike
    // applyAttributes, it accepts any pixel result without checking that it is positive.
    fun setLineWidthD(_lineWidth: String) {
        with(attrs()) {
            lineWidth = DValue.createWithString(_lineWidth, DValue.UnitType.HTML_PT, 1f)
            this@DSimpleCandleGraph.lineWidth = DGraphUtil.getPixel(context, _lineWidth)
        }
    }

    // optString gives an empty string for missing keys. Outside a grid, the tick's code is not
    // adopted, so it must equal the code set earlier by setChartDataD.
    open fun setRealDataD(_jsonString: String) {
        val obj = JSONObject(_jsonString)
        val code = obj.optString("code") ?: ""
        val date = obj.optString("date") ?: ""
        val time = obj.optString("time") ?: ""
        val open = obj.optString("open") ?: ""
        val high = obj.optString("high") ?: ""
        val low = obj.optString("low") ?: ""
        val close = obj.optString("close") ?: ""

        DCandleRealPacketData().also { packet ->
            packet.code = code
            packet.date = date
            packet.time = time
            packet.open = open
            packet.high = high
            packet.low = low
            packet.close = close

            if(isIncludedInGrid)
                this.code = packet.code
            setRealPacketData(packet)
        }
    }
    // A tick whose code is empty or differs from this.code is ignored. In grid mode, the shared
    // list and code values are reloaded first, and nothing is drawn if the list is empty.
    @SuppressLint("SimpleDateFormat")
    fun setRealPacketData(_realPacket: DCandleRealPacketData) {
        val code = _realPacket.code
		// 현재 설정된 그래프의 code와 전달받은 데이터의 code가 일치하는 경우
        if(!code.isEmpty() && this.code == code) {
            if(isIncludedInGrid) {
                candleDataArray = DGraphDataManager.getChartDataArray(code, this.periodType, this.periodVal) ?: ArrayList()
                getCodeData()
                // 그래프 데이터가 없는 경우 그래프 그리기를 하지 않습니다.
                if(candleDataArray.isEmpty()) return
            }
            // With no last candle, its date and time count as 0.
            candleDataArray.lastOrNull().let { lastCandleData ->
                // 새로 추가되어야 하는지 체크합니다.
                var lastCandleDate = lastCandleData?.date ?: 0
                var lastCandleTime = lastCandleData?.time ?: 0
                val realDate = _realPacket.date.toIntOrNull() ?: 0
                val realTime = _realPacket.time.toIntOrNull() ?: 0
                // The tick's date replaces the last candle's date only when it is positive.
                if(realDate > 0) {
                    lastCandleDate = realDate
                }
                // Only minute periods add or update candles. Other period types still save and
                // redraw the unchanged list.
                when(periodType) {
                    PeriodType.PERIOD_MINUTE -> {
                        val lastCandleSec = timeToSec(lastCandleTime) // 이전 데이터(캔들)
                        val realTick = timeToSec(realTime)
                        var elapsedSec = 0
                        if(realTick >= 0) {
                            if(realTick > lastCandleSec) {
                                elapsedSec = realTick - lastCandleSec
                            }
                            else if(realTick < lastCandleSec) {
                                // A tick earlier than the last candle is treated as crossing
                                // midnight. Adding 240000 shifts it by one day. Example: last
                                // 235930 (86370 s) and tick 000130 give timeToSec(240130) = 86490,
                                // so elapsed is 120.
                                elapsedSec = (timeToSec(realTime + 240000) - lastCandleSec)
                            }
                        }
                        // The period length in seconds, never below 60.
                        val minimumValue = Math.max(periodVal, 1) * 60
                        // Example: periodVal 5 (300 s), last 090000 and tick 090730 (32850 s) give
                        // elapsed 450 and modSec 150. addSec is 32700, so the new candle starts at
                        // 090500.
                        if(elapsedSec >= minimumValue) {
                            var addSec : Int
                            val modSec = elapsedSec % minimumValue
                            // 주기만큼 지난 경우 나머지 초를 뺀 시간으로 새 캔들을 만듭니다.
                            // 언더 플로어를 방지하기 위해서 240000값을 더해줍니다.
                            if(realTick >= modSec){
                                addSec = realTick - modSec
                            }
                            else {
                                // Adds one day of seconds (86400) when the tick is too early in
                                // the day to subtract modSec. Example: tick 60 s with modSec 180
                                // gives 86280, which is 235800.
                                addSec = realTick + timeToSec(240000) - modSec
                            }
                            val newTime = secToTime(addSec)
                            // 새로 추가되어야 할 데이터를 생성합니다.
                            getAddingCandleData(lastCandleDate, newTime, _realPacket)?.also {
                                // Appending one candle and removing the first keeps the candle
                                // count unchanged.
                                candleDataArray.add(it)   // 새로운 데이터 추가
                                candleDataArray.removeAt(0)  // 처음 데이터는 삭제
                            } ?: return
                        }
                        else {
                            updateCandleData(_realPacket)
                        }
                    }
                    else -> {
                        // 준비되어 있지 않습니다.
                    }
                }
                // 그리드에서 사용하는 경우만 데이터를 유지하고 있습니다.
                if(isIncludedInGrid) {
                    // Stores the updated list so other grid views with the same key draw the same
                    // candles.
                    DGraphDataManager.setChartDataArray(code, periodType, periodVal, candleDataArray)
                }
                // 설정된 데이터를 바탕으로 그래프를 그립니다.
                drawGraph(false)
            }
        }
    }
}
