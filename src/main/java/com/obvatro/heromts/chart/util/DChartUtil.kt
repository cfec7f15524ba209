/*
 * Static helpers for drawing, colours, number and date formatting, scales and settings. They all
 * sit in the companion object, and the class itself holds no state. Shared state lives in that
 * object: displayDensity scales every dp value and the minimum line width, and typefaces and
 * numberFormatter apply to all later text. Two caches hold colours by string and text sizes by
 * font, size and text, and clearCache empties both. One Paint and one TextPaint serve every
 * drawing call, so a paint returned by one call is changed by the next. getJSONObject and
 * setJSONObject move a config object's fields to and from JSON by reflection.
 */
package com.obvatro.heromts.chart.util

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathEffect
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.text.TextUtils
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.data.DChartDataManager
import com.obvatro.heromts.chart.graph.DGraph
import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.round

/**
 * Drawing, formatting, scale and settings helpers shared by the chart's blocks, axes, graphs,
 * drawing tools and tooltips.
 */
class DChartUtil {

    /**
     * Chosen by getCandleSign and getCandleSignForChartPriceBox.
     */
    enum class ChartSign { UP, DOWN, EQUAL }

    /**
     * The numbers match the textAlignment numbers in the configs. init turns an unknown number
     * into LEFT.
     */
    enum class ChartTextAlignment(val value: Int) {
        LEFT(0), CENTER(1), RIGHT(2);

        companion object {
            fun init(_value: Int): ChartTextAlignment = values().firstOrNull { it.value == _value } ?: LEFT
        }
    }

    /**
     * init turns an unknown number into NORMAL.
     */
    enum class FontType(val value: Int) {
        NORMAL(0), MEDIUM(1), BOLD(2);

        companion object {
            fun init(_value: Int): FontType = values().firstOrNull { it.value == _value } ?: NORMAL
        }
    }

    companion object {
        /**
         * The JvmName pairs rename the property accessors, which would otherwise clash on the JVM
         * with the explicit isDebug() and setDebug() functions below.
         */
        @get:JvmName("isDebug_") @set:JvmName("setDebug_") var isDebug = false
        fun isDebug(): Boolean = isDebug
        fun setDebug(_isDebug: Boolean) { isDebug = _isDebug }

        /**
         * Multiplies every dp size. It stays 1 until setDisplayDensity is called.
         */
        @get:JvmName("getDisplayDensity_") @set:JvmName("setDisplayDensity_") var displayDensity = 1f
        fun getDisplayDensity(): Float = displayDensity
        fun setDisplayDensity(_density: Float) { displayDensity = _density }

        /** Thinnest line in pixels: one device pixel, at least 1. */
        val minimumLineWidth: Double @JvmName("getMinimumLineWidth_") get() = max(1.0, floor(displayDensity.toDouble() / 2))
        /**
         * Example: density 2.75 gives floor(1.375) = 1, so 1. Density 4 gives 2.
         */
        fun getMinimumLineWidth(): Double = minimumLineWidth

        const val mainTextSize = 11

        /** Most bars kept for tick charts; older bars are dropped past it. */
        var dataCountLimit = 3000
        /** Least time between two calculations, and between two draws (20 a second until setRefreshRate), in milliseconds. */
        var calcTimeInterval = 0L
        var drawTimeInterval = 50L

        /**
         * US locale, so the grouping mark is a comma and the decimal mark a point. format clones
         * it on every call, so replacing this var changes all later formatting.
         */
        var numberFormatter: DecimalFormat = NumberFormat.getNumberInstance(Locale.US) as DecimalFormat

        val defaultNormalTypeface: Typeface = Typeface.DEFAULT
        val defaultMediumTypeface: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        val defaultBoldTypeface: Typeface = Typeface.DEFAULT_BOLD
        /**
         * getTypeface returns these. The text size cache is keyed by font type and not by
         * typeface, so clearCache should follow any change to them.
         */
        var normalTypeface: Typeface = defaultNormalTypeface
        var mediumTypeface: Typeface = defaultMediumTypeface
        var boldTypeface: Typeface = defaultBoldTypeface

        /**
         * Shared by every draw and measure call, which set their own typeface, size, colour and
         * style each time.
         */
        private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * Neither cache has a limit. Each new colour string, and each new text at a new size, adds
         * an entry until clearCache.
         */
        private val colorCache = HashMap<String, Int>()
        private val textSizeCache = HashMap<String, RectF>()

        fun clearCache() {
            colorCache.clear()
            textSizeCache.clear()
        }

        fun applyDensity(_value: Float): Float = _value * displayDensity
        /**
         * An Int in dp gives a Float in pixels.
         */
        fun applyDensity(_value: Int): Float = _value * displayDensity
        fun applyDensity(_value: Double): Double = _value * displayDensity

        /**
         * A null width means 1 dp. Example at density 3: 0.2 dp gives 0.6 px, which is raised to
         * the minimum of 1.
         */
        fun getGraphLineWidth(_width: Float?): Float = max(applyDensity(_width ?: 1f), minimumLineWidth.toFloat())
        fun getToolLineWidth(_width: Float?): Float = getGraphLineWidth(_width)

        /**
         * NaN gives 0. kotlin.math.round sends ties to the even integer, so 2.5 gives 2 and 3.5
         * gives 4.
         */
        fun roundToInt(_value: Double): Int = if (_value.isNaN()) 0 else round(_value).toInt()
        fun roundToInt(_value: Float): Int = roundToInt(_value.toDouble())

        /**
         * Zero and negative values give 0, the log of 1, so they are drawn at the level of a value
         * of 1.
         */
        fun getLog(_value: Double): Double = if (_value > 0) log10(_value) else 0.0

        // ---- colors

        /** "#rrggbb" or "#rrggbbaa" (alpha last) to a color int; an unreadable string gives black. */
        fun hexStringToColorInt(_hex: String?): Int {
            // null gives opaque black and is not cached.
            val hex = _hex ?: return 0xff000000.toInt()
            // The raw string is the key, looked up before trimming, so "#FFF000" and "#fff000" are
            // cached separately.
            colorCache[hex]?.let { return it }
            val s = hex.trim().removePrefix("#")
            val color = try {
                when (s.length) {
                    // Example: "#ff0000" gives 0xffff0000, opaque red.
                    6 -> (0xff000000 or s.toLong(16)).toInt()
                    // The last two digits become the top byte. Example: "#ff000080" gives
                    // 0x80ff0000.
                    8 -> ((s.substring(6, 8).toLong(16) shl 24) or s.substring(0, 6).toLong(16)).toInt()
                    else -> 0xff000000.toInt()
                }
            } catch (e: NumberFormatException) {
                0xff000000.toInt()
            }
            colorCache[hex] = color
            return color
        }

        /**
         * Keeps the first six digits and appends _alpha, so any alpha already in _hex is replaced.
         * hexStringToColorInt reads the result only when _alpha is two hex digits.
         */
        fun hexStringWithAlpha(_hex: String, _alpha: String): String = "#" + _hex.trim().removePrefix("#").take(6) + _alpha

        /** A decimal color int as text ("-16777216") to "#rrggbbaa". */
        fun intStringToHexColor(_value: String?): String {
            // Text that is not a number comes back unchanged, and null gives "". Going through
            // Long keeps the low 32 bits, so both "-16777216" and "4278190080" are read as
            // 0xff000000.
            val c = _value?.trim()?.toLongOrNull()?.toInt() ?: return _value ?: ""
            // Example: 0xff000000 gives "#000000ff", with colour digits first and alpha last.
            return String.format("#%06x%02x", c and 0xffffff, (c ushr 24) and 0xff)
        }

        fun isBrightColor(_hex: String): Boolean = isBrightColor(hexStringToColorInt(_hex))

        fun isBrightColor(c: Int): Boolean {
            val r = (c shr 16) and 0xff
            val g = (c shr 8) and 0xff
            val b = c and 0xff
            // Weighted brightness from 0 to 255 with alpha ignored. Example: pure red gives 255 *
            // 299 / 1000 = 76, which is dark. White gives 255, which is bright.
            return (r * 299 + g * 587 + b * 114) / 1000 >= 128
        }

        // ---- scale

        /** Pixels per value unit inside the block's padded height; 0 when the range is empty. */
        fun getVertUnit(_max: Double, _min: Double, _block: DBlock): Double {
            // Example: rect height 220 less paddings of 10 and 10 is 200 px. A max of 110 and a
            // min of 100 give 200 / 10 = 20 px per unit.
            val height = _block.rect.height() - _block.paddingTop - _block.paddingBottom
            val range = _max - _min
            // Callers get 0 for an empty or unusable range and must treat it as no scale, as
            // DCandleDraw's pointY does.
            if (range.isNaN() || range.isInfinite() || range <= 0.0) return 0.0
            return height / range
        }

        /** The max, min and vertUnit a graph is drawn with: its own or its block's (vertUnitCalcType 3), logged on a log scale. */
        fun getMaxMinVertUnit(_graph: DGraph, _block: DBlock): Triple<Double, Double, Double> {
            var maxValue = _graph.maxValue
            var minValue = _graph.minValue
            var vertUnit = _graph.vertUnit
            // Type 3 takes the block's shared range, so the graph lines up with the block's other
            // graphs.
            if (_graph.config.vertUnitCalcType == 3) {
                maxValue = _block.maxValue
                minValue = _block.minValue
                vertUnit = _block.vertUnit
            }
            // On a log scale both bounds are logged and vertUnit is worked out again from them,
            // dropping the unlogged one. Example: 100 to 1000 becomes 2 to 3, which is 200 px per
            // log unit over 200 px.
            if (_graph.config.isLog) {
                maxValue = getLog(maxValue)
                minValue = getLog(minValue)
                vertUnit = getVertUnit(maxValue, minValue, _block)
            }
            return Triple(maxValue, minValue, vertUnit)
        }

        /** Values for the horizontal grid lines: round steps between the graph's min and max, about yGridLineCount of them. */
        fun getGridLineValues(_block: DBlock, _graph: DGraph): ArrayList<Double> {
            val values = ArrayList<Double>()
            var maxValue = _graph.maxValue
            var minValue = _graph.minValue
            if (_graph.config.vertUnitCalcType == 3) {
                maxValue = _block.maxValue
                minValue = _block.minValue
            }
            // Without finite bounds there are no grid lines.
            if (maxValue.isNaN() || minValue.isNaN() || maxValue.isInfinite() || minValue.isInfinite()) return values
            // A flat range gets one line at its value.
            if (maxValue <= minValue) {
                values.add(maxValue)
                return values
            }
            // At least two lines. The rough step divides the range into count - 1 gaps.
            val count = max(_block.config.yGridLineCount, 2)
            val rough = (maxValue - minValue) / (count - 1)
            val magnitude = 10.0.pow(floor(log10(rough)))
            // The step is the first of 1, 2, 2.5, 5 or 10 times a power of ten that is at least
            // the rough step. Example: min 103, max 187, count 5 gives rough 21, magnitude 10,
            // step 25, and lines at 125, 150 and 175. That can be fewer lines than count.
            val step = listOf(1.0, 2.0, 2.5, 5.0, 10.0).map { it * magnitude }.first { it >= rough }
            var value = ceil(minValue / step) * step
            // The tiny tolerance keeps a line at max when repeated adding falls just short of it.
            // Rounding to 10 places removes adding drift such as 0.30000000000000004, which
            // becomes 0.3.
            while (value <= maxValue + step * 1e-9) {
                values.add(BigDecimal(value).setScale(10, RoundingMode.HALF_UP).toDouble())
                value += step
            }
            return values
        }

        fun getGraphDecimalPoint(_chartView: DMTSChartView, _graph: DGraph): Int {
            // A negative config.decimalPoint means the chart view's value for the graph's data
            // code.
            val decimalPoint = _graph.config.decimalPoint
            return if (decimalPoint >= 0) decimalPoint else _chartView.getDecimalPoint(_graph.dataCode)
        }

        /**
         * Open against close decides first. An equal bar is then compared with the previous close,
         * and the first bar, or an index out of range, gives EQUAL.
         */
        fun getCandleSign(_chartData: ArrayList<DChartDataManager.ChartData>, _index: Int): ChartSign {
            val data = _chartData.getOrNull(_index) ?: return ChartSign.EQUAL
            return when {
                data.closePrice > data.openPrice -> ChartSign.UP
                data.closePrice < data.openPrice -> ChartSign.DOWN
                else -> {
                    val prev = _chartData.getOrNull(_index - 1) ?: return ChartSign.EQUAL
                    when {
                        data.closePrice > prev.closePrice -> ChartSign.UP
                        data.closePrice < prev.closePrice -> ChartSign.DOWN
                        else -> ChartSign.EQUAL
                    }
                }
            }
        }

        /** The price box compares the close with the bar before (the previous close), not with the open. */
        fun getCandleSignForChartPriceBox(_chartData: ArrayList<DChartDataManager.ChartData>, _index: Int,
                                          _periodType: DMTSChartView.PeriodType?): ChartSign {
            val data = _chartData.getOrNull(_index) ?: return ChartSign.EQUAL
            // The first bar has no previous close, so open against close decides it.
            val prev = _chartData.getOrNull(_index - 1) ?: return getCandleSign(_chartData, _index)
            return when {
                data.closePrice > prev.closePrice -> ChartSign.UP
                data.closePrice < prev.closePrice -> ChartSign.DOWN
                else -> ChartSign.EQUAL
            }
        }

        // ---- numbers and dates

        fun getPercent(price: Double, zeroPrice: Double): Double =
            if (zeroPrice == 0.0 || zeroPrice.isNaN()) 0.0 else (price - zeroPrice) / zeroPrice * 100.0

        /**
         * A ratio, not a change. Example: 150 against 100 gives 150, not 50. A previous value of
         * zero or NaN gives 0.
         */
        fun getTradingVolumePercent(currentValue: Double, previousValue: Double): Double =
            if (previousValue == 0.0 || previousValue.isNaN()) 0.0 else currentValue / previousValue * 100.0

        /**
         * Two fixed decimals. Example: 3.1 gives "3.10", and NaN gives "".
         */
        fun getFormattedPercent(_value: Double): String = getFormattedIndicatorValue(_value, 2, true)

        /**
         * NaN and infinite values give "", so callers test for empty text. The shared formatter is
         * cloned so these settings never touch it. A negative digit count means 0.
         */
        private fun format(_value: Double, _decimalPoint: Int, _rounding: RoundingMode, _fixed: Boolean): String {
            if (_value.isNaN() || _value.isInfinite()) return ""
            val f = numberFormatter.clone() as DecimalFormat
            f.roundingMode = _rounding
            f.maximumFractionDigits = max(_decimalPoint, 0)
            f.minimumFractionDigits = if (_fixed) max(_decimalPoint, 0) else 0
            // Example: 1234567.5 at 1 digit gives "1,234,567.5".
            f.isGroupingUsed = true
            // BigDecimal.valueOf works from the double's shortest decimal text. Example: 1.005 at
            // 2 digits with HALF_UP gives "1.01", where the binary value would round down.
            return f.format(BigDecimal.valueOf(_value))
        }

        fun getFormattedPrice(_value: Double, _decimalPoint: Int, mode: RoundingMode): String =
            format(_value, _decimalPoint, mode, true)

        /**
         * Formats exactly as the three-argument overload does.
         */
        fun getFormattedPrice(_value: Double, _numStepType: String, _decimalPoint: Int, _rounding: RoundingMode): String =
            format(_value, _decimalPoint, _rounding, true)

        /** _fixed keeps trailing zeros up to _decimalPoint digits; a positive value gets _positivePrefix, a negative one _negativePrefix for its minus sign. */
        fun getFormattedIndicatorValue(_value: Double, _decimalPoint: Int, _fixed: Boolean,
                                       _positivePrefix: String = "", _negativePrefix: String = ""): String {
            // Only values above zero get _positivePrefix. A negative value's minus sign is swapped
            // for _negativePrefix. Example: -3.5 at 2 fixed digits with "▼" gives "▼3.50". Zero
            // and NaN get no prefix.
            val text = format(_value, _decimalPoint, RoundingMode.HALF_UP, _fixed)
            return when {
                _value > 0 -> _positivePrefix + text
                _value < 0 && _negativePrefix.isNotEmpty() -> _negativePrefix + text.removePrefix("-")
                else -> text
            }
        }

        /**
         * A whole Double loses its ".0". Example: 20.0 gives "20". JSON null gives "".
         */
        fun getStringFromAny(_value: Any?): String = when (_value) {
            null, JSONObject.NULL -> ""
            is String -> _value
            is Double -> if (_value == floor(_value) && !_value.isInfinite()) _value.toLong().toString() else _value.toString()
            else -> _value.toString()
        }

        /**
         * Parsed in US locale, printed in the device locale, so month and weekday names follow the
         * device. Any failure returns _date unchanged.
         */
        fun getFormattedDate(_date: String, _inFormat: String, _outFormat: String): String = try {
            SimpleDateFormat(_outFormat, Locale.getDefault()).format(SimpleDateFormat(_inFormat, Locale.US).parse(_date)!!)
        } catch (e: Exception) {
            _date
        }

        /**
         * Same as getFormattedDate but prints English month and weekday names.
         */
        fun getEnglishFormattedDate(_date: String, _inFormat: String, _outFormat: String): String = try {
            SimpleDateFormat(_outFormat, Locale.ENGLISH).format(SimpleDateFormat(_inFormat, Locale.US).parse(_date)!!)
        } catch (e: Exception) {
            _date
        }

        /**
         * Pads to the input format's length. Example: 93000 becomes "093000", then "09:30:00".
         */
        fun getFormattedTime(_time: String, _inFormat: String = "HHmmss", _outFormat: String = "HH:mm:ss"): String =
            getFormattedDate(_time.padStart(_inFormat.length, '0'), _inFormat, _outFormat)

        fun getFormattedDateWithWeekDay(_date: String): String = getFormattedDate(_date, "yyyyMMdd", "yyyy/MM/dd (E)")

        /** The x-axis label of a bar: the date for day and longer periods, the time for minute and tick. */
        fun getFormattedDateForAxis(_periodType: DMTSChartView.PeriodType?, _date: Int, _time: Int, _simple: Boolean = false): String {
            val date = _date.toString()
            // _simple drops the seconds from times, and the year from day and month dates. Other
            // periods, null included, show the date.
            return when (_periodType) {
                DMTSChartView.PeriodType.PERIOD_MINUTE, DMTSChartView.PeriodType.PERIOD_TICK ->
                    getFormattedTime(_time.toString(), "HHmmss", if (_simple) "HH:mm" else "HH:mm:ss")
                DMTSChartView.PeriodType.PERIOD_MONTH -> getFormattedDate(date, "yyyyMMdd", if (_simple) "yy/MM" else "yyyy/MM")
                DMTSChartView.PeriodType.PERIOD_YEAR -> getFormattedDate(date, "yyyyMMdd", "yyyy")
                else -> getFormattedDate(date, "yyyyMMdd", if (_simple) "MM/dd" else "yyyy/MM/dd")
            }
        }

        /** HHMMSS to seconds of the day. */
        fun timeToSec(_time: Int): Int = (_time / 10000) * 3600 + (_time / 100 % 100) * 60 + _time % 100

        /** Seconds to HHMMSS. */
        fun secToTime(_sec: Int): Int = (_sec / 3600) * 10000 + (_sec / 60 % 60) * 100 + _sec % 60

        // ---- expressions

        /** Replaces each variable name in an expression by its value, longest names first. */
        fun convertExpression(_expression: String, _names: Array<String>, _values: Array<String>): String {
            // A name without a value at the same index is skipped.
            val pairs = ArrayList<Pair<String, String>>()
            for (i in _names.indices) {
                val value = _values.getOrNull(i) ?: continue
                pairs.add(Pair(_names[i], value))
            }
            pairs.sortWith(DChartUtilConvertExpressionComparator<Pair<String, String>>())
            var result = _expression
            // replace swaps plain substrings in the sorted order. A name found inside a longer
            // name or other text is replaced there too unless the longer one was handled first,
            // and a value put in earlier can be matched by a later name.
            for ((name, value) in pairs) {
                if (name.isNotEmpty()) result = result.replace(name, value)
            }
            return result
        }

        /** A title with its variables' values, e.g. "MA(period)" to "MA(20)"; _onlyValues drops the names. */
        fun putVariablesIntoExpression(_expression: String, _names: Array<String>, _values: Array<String>, _onlyValues: Boolean): String {
            val pairs = ArrayList<Pair<String, String>>()
            for (i in _names.indices) {
                val value = _values.getOrNull(i) ?: continue
                // Example: _onlyValues false turns "MA(period)" into "MA(period=20)", and true
                // turns it into "MA(20)".
                pairs.add(Pair(_names[i], if (_onlyValues) value else _names[i] + "=" + value))
            }
            pairs.sortWith(DChartUtilPutVariablesComparator<Pair<String, String>>())
            var result = _expression
            for ((name, value) in pairs) {
                if (name.isNotEmpty()) result = result.replace(name, value)
            }
            return result
        }

        // ---- settings as JSON (the public var fields of a config object)

        private fun configFields(_config: Any): List<Field> {
            // Walks the class and its superclasses for every non-static, non-synthetic field,
            // private backing fields included, so the JSON keys are the property names.
            val fields = ArrayList<Field>()
            var cls: Class<*>? = _config.javaClass
            while (cls != null && cls != Any::class.java) {
                cls.declaredFields.filterTo(fields) { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
                cls = cls.superclass
            }
            // This lets get and set reach the private backing fields behind Kotlin properties.
            fields.forEach { it.isAccessible = true }
            return fields
        }

        /**
         * Floats become Doubles, and object arrays are turned into JSON arrays element by element.
         * Primitive arrays such as FloatArray, and any other type, give null and are left out.
         */
        private fun toJson(_value: Any?): Any? = when (_value) {
            null -> JSONObject.NULL
            is Array<*> -> JSONArray().also { arr -> _value.forEach { arr.put(toJson(it)) } }
            is Float -> _value.toDouble()
            is Number, is Boolean, is String -> _value
            else -> null
        }

        private fun fromJson(_json: Any?, _type: Class<*>, _old: Any?): Any? {
            if (_json == null || _json == JSONObject.NULL) return null
            return when {
                // Numbers may also arrive as strings. Ints and Longs go through Double, so "2.7"
                // gives 2.
                _type == Int::class.javaPrimitiveType || _type == Int::class.javaObjectType -> (_json as? Number)?.toInt() ?: _json.toString().toDoubleOrNull()?.toInt()
                _type == Long::class.javaPrimitiveType || _type == Long::class.javaObjectType -> (_json as? Number)?.toLong() ?: _json.toString().toDoubleOrNull()?.toLong()
                _type == Float::class.javaPrimitiveType || _type == Float::class.javaObjectType -> (_json as? Number)?.toFloat() ?: _json.toString().toFloatOrNull()
                _type == Double::class.javaPrimitiveType || _type == Double::class.javaObjectType -> (_json as? Number)?.toDouble() ?: _json.toString().toDoubleOrNull()
                // Takes true, or any non-zero number, or the text "true" (any case) or "1".
                _type == Boolean::class.javaPrimitiveType || _type == Boolean::class.javaObjectType -> when (_json) {
                    is Boolean -> _json
                    is Number -> _json.toInt() != 0
                    else -> _json.toString().equals("true", true) || _json.toString() == "1"
                }
                _type == String::class.java -> getStringFromAny(_json)
                // A Kotlin Array<Int> is an Integer[], so each element is read with the boxed
                // component type. An unreadable element stays null.
                _type.isArray && _json is JSONArray -> {
                    val component = _type.componentType!!
                    val arr = java.lang.reflect.Array.newInstance(component, _json.length())
                    for (i in 0 until _json.length()) java.lang.reflect.Array.set(arr, i, fromJson(_json.get(i), component, null))
                    arr
                }
                else -> null
            }
        }

        fun getJSONObject(_config: Any?): JSONObject? {
            _config ?: return null
            val json = JSONObject()
            for (field in configFields(_config)) {
                // Values that toJson cannot write are left out.
                val value = toJson(field.get(_config)) ?: continue
                json.put(field.name, value)
            }
            return json
        }

        /** Sets each field of _config named by a key of _json; other keys and unreadable values are left. */
        fun setJSONObject(_config: Any?, _json: JSONObject?) {
            if (_config == null || _json == null) return
            for (field in configFields(_config)) {
                // Keys with no matching field are ignored, and a value that cannot be read,
                // including a JSON array for a field that is not an array, leaves the field as it
                // was. Example: {"fontSize": "12"} sets DYAxisConfig.fontSize to 12.0f.
                if (!_json.has(field.name)) continue
                val value = fromJson(_json.opt(field.name), field.type, field.get(_config)) ?: continue
                try {
                    field.set(_config, value)
                } catch (e: IllegalArgumentException) {
                    if (isDebug) println("DChartUtil.setJSONObject ${field.name}: ${e.message}")
                }
            }
        }

        /** Only the fields of _config whose values differ from those of _default. */
        fun getTrimmedJSONObject(_config: Any, _default: Any): JSONObject {
            // Fields are compared by their string forms, so arrays match when their contents
            // match. Example: fontSize 12.0 against a default of 10.0 gives {"fontSize":12.0}.
            val json = getJSONObject(_config) ?: JSONObject()
            val base = getJSONObject(_default) ?: return json
            val trimmed = JSONObject()
            for (key in json.keys()) {
                if (json.opt(key).toString() != base.opt(key).toString()) trimmed.put(key, json.opt(key))
            }
            return trimmed
        }

        /**
         * JSON objects and arrays pass through as they are. Any other value is read by reflection,
         * and null gives "".
         */
        fun getJSONString(_value: Any?): String = when (_value) {
            null -> ""
            is JSONObject, is JSONArray -> _value.toString()
            else -> getJSONObject(_value)?.toString() ?: ""
        }

        fun setJSONString(_config: Any?, _jsonString: String) {
            // A string that does not parse leaves _config as it was.
            try {
                setJSONObject(_config, JSONObject(_jsonString))
            } catch (e: Exception) {
                if (isDebug) println("DChartUtil.setJSONString: ${e.message}")
            }
        }

        // ---- geometry

        fun getMiddlePoint(_p1: PointF, _p2: PointF): PointF = PointF((_p1.x + _p2.x) / 2, (_p1.y + _p2.y) / 2)

        /** A Bezier control point on the way from the middle towards _p, _multi of the way. */
        fun getControlPoint(_middle: PointF, _p: PointF, _multi: Float): PointF {
            // 0 gives the middle and 1 gives _p. Example: middle (0,0), _p (10,4) and 0.5 give
            // (5,2).
            val control = PointF(_middle.x + (_p.x - _middle.x) * _multi, _middle.y)
            control.y = _middle.y + (_p.y - _middle.y) * _multi
            return control
        }

        fun getControlPoint(_middle: PointF, _p: PointF, _multi: Double): PointF = getControlPoint(_middle, _p, _multi.toFloat())

        /** Where line p1-p2 crosses line p3-p4 (as infinite lines); null when they are parallel. */
        fun getCrossedPoint(_p1: PointF, _p2: PointF, _p3: PointF, _p4: PointF): PointF? {
            // d is zero for parallel or identical lines. Only an exact zero counts, so nearly
            // parallel lines give a point very far away. Example: (0,0)-(2,2) and (0,2)-(2,0) meet
            // at (1,1).
            val d = (_p1.x - _p2.x) * (_p3.y - _p4.y) - (_p1.y - _p2.y) * (_p3.x - _p4.x)
            if (d == 0f) return null
            val a = _p1.x * _p2.y - _p1.y * _p2.x
            val b = _p3.x * _p4.y - _p3.y * _p4.x
            return PointF((a * (_p3.x - _p4.x) - (_p1.x - _p2.x) * b) / d, (a * (_p3.y - _p4.y) - (_p1.y - _p2.y) * b) / d)
        }

        /**
         * Grows the rect by _padding on every side to make a larger touch area.
         */
        fun getHitTestRect(_rect: RectF, _padding: Float): RectF = RectF(_rect.left - _padding, _rect.top - _padding, _rect.right + _padding, _rect.bottom + _padding)

        /** A rect of _width centred on x, _height centred on y. */
        fun getRect(_x: Number, _y: Number, _width: Number, _height: Number): RectF {
            val x = _x.toFloat(); val y = _y.toFloat(); val w = _width.toFloat(); val h = _height.toFloat()
            return RectF(x - w / 2, y - h / 2, x + w / 2, y + h / 2)
        }

        fun getRoundedRectPath(_rect: RectF, _radius: Float): Path = Path().apply { addRoundRect(_rect, _radius, _radius, Path.Direction.CW) }

        /** A bar with its top corners rounded. */
        fun getRoundedBarPath(_rect: RectF, _radius: Float): Path {
            // The radius is limited to half the shorter side and is never negative. The eight
            // radii go top-left, top-right, bottom-right, bottom-left as x,y pairs, so only the
            // top two corners are rounded.
            val r = min(_radius, min(_rect.width(), _rect.height()) / 2).coerceAtLeast(0f)
            return Path().apply {
                addRoundRect(_rect, floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f), Path.Direction.CW)
            }
        }

        /** A bar with each corner rounded by its own radius: top-left, top-right, bottom-right, bottom-left. */
        fun getRoundedBarPath(_rect: RectF, _radii: Array<Float>): Path {
            // Each radius serves as both x and y of its corner. Missing ones give square corners.
            val r = FloatArray(8) { _radii.getOrElse(it / 2) { 0f } }
            return Path().apply { addRoundRect(_rect, r, Path.Direction.CW) }
        }

        /** Line style 0 is solid (null); 1 dash, 2 dot, 3 dash-dot. */
        fun getDashPattern(_lineStyle: Int?): FloatArray? = when (_lineStyle) {
            // Lengths are in dp. Example at density 2: dash gives 8 px on and 4 px off.
            1 -> floatArrayOf(applyDensity(4f), applyDensity(2f))
            2 -> floatArrayOf(applyDensity(1f), applyDensity(2f))
            3 -> floatArrayOf(applyDensity(4f), applyDensity(2f), applyDensity(1f), applyDensity(2f))
            else -> null
        }

        // ---- text

        fun getTypeface(_fontType: FontType): Typeface = when (_fontType) {
            FontType.NORMAL -> normalTypeface
            FontType.MEDIUM -> mediumTypeface
            FontType.BOLD -> boldTypeface
        }

        fun getTextSize(_text: String, _fontType: FontType, _fontSize: Float): RectF {
            val key = "${_fontType.value}|$_fontSize|$_text"
            // The cache hands out a copy, so callers may change the returned rect.
            textSizeCache[key]?.let { return RectF(it) }
            textPaint.typeface = getTypeface(_fontType)
            textPaint.textSize = _fontSize
            val fm = textPaint.fontMetrics
            // The height is the font's ascent to descent, the same for any text at that font and
            // size. Only the width depends on the text.
            val size = RectF(0f, 0f, textPaint.measureText(_text), fm.descent - fm.ascent)
            textSizeCache[key] = RectF(size)
            return size
        }

        fun getTextSize(_text: String, _fontSize: Float): RectF = getTextSize(_text, FontType.NORMAL, _fontSize)

        /**
         * Draws _text with its top at _y. _x is the left, centre or right edge as _alignment says;
         * a positive _availableTextWidth cuts the text with an ellipsis to fit. Returns the rect drawn.
         */
        fun drawTextAt(_canvas: Canvas, _x: Float, _y: Float, _text: String, _fontType: FontType, _fontSize: Float, _color: Int,
                       _alignment: ChartTextAlignment = ChartTextAlignment.LEFT, availableTextWidth: Float = 0f): RectF {
            textPaint.typeface = getTypeface(_fontType)
            textPaint.textSize = _fontSize
            textPaint.color = _color
            var text = _text
            // Text is cut only when a limit is given and the text is wider than it. The cut text
            // is then measured and aligned.
            if (availableTextWidth > 0f && textPaint.measureText(text) > availableTextWidth) {
                text = TextUtils.ellipsize(text, textPaint, availableTextWidth, TextUtils.TruncateAt.END).toString()
            }
            val size = getTextSize(text, _fontType, _fontSize)
            val left = when (_alignment) {
                ChartTextAlignment.LEFT -> _x
                ChartTextAlignment.CENTER -> _x - size.width() / 2
                ChartTextAlignment.RIGHT -> _x - size.width()
            }
            // The ascent is negative, so the baseline falls below _y. Example: an ascent of -11
            // puts the baseline at _y + 11, with the text's top at _y.
            _canvas.drawText(text, left, _y - textPaint.fontMetrics.ascent, textPaint)
            return RectF(left, _y, left + size.width(), _y + size.height())
        }

        fun drawTextAt(_canvas: Canvas, _x: Float, _y: Float, _text: String, _fontType: FontType, _fontSize: Float, _color: String,
                       _alignment: ChartTextAlignment = ChartTextAlignment.LEFT, availableTextWidth: Float = 0f): RectF =
            drawTextAt(_canvas, _x, _y, _text, _fontType, _fontSize, hexStringToColorInt(_color), _alignment, availableTextWidth)

        fun drawTextAt(_canvas: Canvas, _x: Float, _y: Float, _text: String, _fontSize: Float, _color: Int,
                       _alignment: ChartTextAlignment = ChartTextAlignment.LEFT, availableTextWidth: Float = 0f): RectF =
            drawTextAt(_canvas, _x, _y, _text, FontType.NORMAL, _fontSize, _color, _alignment, availableTextWidth)

        fun drawTextAt(_canvas: Canvas, _x: Float, _y: Float, _text: String, _fontSize: Float, _color: String,
                       _alignment: ChartTextAlignment = ChartTextAlignment.LEFT, availableTextWidth: Float = 0f): RectF =
            drawTextAt(_canvas, _x, _y, _text, FontType.NORMAL, _fontSize, hexStringToColorInt(_color), _alignment, availableTextWidth)

        /** Draws _text cut at _truncateAt to fit _availableWidth; returns the rect drawn. */
        fun drawTruncatedTextAt(_canvas: Canvas, _x: Float, _y: Float, _text: String, _fontType: FontType, _fontSize: Float,
                                _color: String, _truncateAt: TextUtils.TruncateAt, _availableWidth: Float): RectF {
            textPaint.typeface = getTypeface(_fontType)
            textPaint.textSize = _fontSize
            // The paint is set first so that ellipsize measures with the font that drawTextAt will
            // use. A width of zero or less leaves the text whole, and the text is always
            // left-aligned at _x.
            val text = if (_availableWidth > 0f) TextUtils.ellipsize(_text, textPaint, _availableWidth, _truncateAt).toString() else _text
            return drawTextAt(_canvas, _x, _y, text, _fontType, _fontSize, _color)
        }

        // ---- shapes

        private fun strokePaint(_color: Int, _width: Float, _dashOffset: Float = 0f, _dashPattern: FloatArray? = null): Paint {
            // reset clears any earlier dash effect or style from the shared paint. The returned
            // paint stays as set only until the next strokePaint or fillPaint call.
            paint.reset()
            paint.isAntiAlias = true
            paint.style = Paint.Style.STROKE
            paint.color = _color
            paint.strokeWidth = _width
            // A pattern needs at least one on and one off length. Anything shorter draws solid.
            paint.pathEffect = if (_dashPattern != null && _dashPattern.size >= 2) DashPathEffect(_dashPattern, _dashOffset) else null
            return paint
        }

        private fun fillPaint(_color: Int): Paint {
            paint.reset()
            paint.isAntiAlias = true
            paint.style = Paint.Style.FILL
            paint.color = _color
            return paint
        }

        fun drawLine(_canvas: Canvas, _p1: PointF, _p2: PointF, _color: Int, _width: Float) {
            _canvas.drawLine(_p1.x, _p1.y, _p2.x, _p2.y, strokePaint(_color, _width))
        }

        fun drawLine(_canvas: Canvas, _p1: PointF, _p2: PointF, _color: String, _width: Float) = drawLine(_canvas, _p1, _p2, hexStringToColorInt(_color), _width)

        fun drawDashLine(_canvas: Canvas, _p1: PointF, _p2: PointF, _color: Int, _width: Float, dashOffset: Float, dashPattern: FloatArray?) {
            val path = Path().apply { moveTo(_p1.x, _p1.y); lineTo(_p2.x, _p2.y) }
            _canvas.drawPath(path, strokePaint(_color, _width, dashOffset, dashPattern))
        }

        fun drawDashLine(_canvas: Canvas, _p1: PointF, _p2: PointF, _color: Int, _width: Float, dashOffset: Float, effect: PathEffect?) {
            val p = strokePaint(_color, _width)
            // The given effect replaces whatever strokePaint set.
            p.pathEffect = effect
            _canvas.drawLine(_p1.x, _p1.y, _p2.x, _p2.y, p)
        }

        fun drawPath(_canvas: Canvas, _path: Path, _color: Int, _width: Float, _dashOffset: Float, _dashPattern: FloatArray?) {
            _canvas.drawPath(_path, strokePaint(_color, _width, _dashOffset, _dashPattern))
        }

        fun drawFillPath(_canvas: Canvas, _path: Path, _color: Int) = _canvas.drawPath(_path, fillPaint(_color))

        fun drawFillAndStrokePath(_canvas: Canvas, _path: Path, _fillColor: Int, _strokeColor: Int, _width: Float, _dashOffset: Float, _dashPattern: FloatArray?) {
            // Filled first, then stroked, so the border is drawn over the fill's edge.
            _canvas.drawPath(_path, fillPaint(_fillColor))
            _canvas.drawPath(_path, strokePaint(_strokeColor, _width, _dashOffset, _dashPattern))
        }

        fun drawRect(_canvas: Canvas, _rect: RectF, _color: Int, _width: Float) = _canvas.drawRect(_rect, strokePaint(_color, _width))

        fun drawDashRect(_canvas: Canvas, _rect: RectF, _color: Int, _width: Float, _dashOffset: Float, _dashPattern: FloatArray?) =
            _canvas.drawRect(_rect, strokePaint(_color, _width, _dashOffset, _dashPattern))

        fun drawFillRect(_canvas: Canvas, _rect: RectF, _color: Int) = _canvas.drawRect(_rect, fillPaint(_color))

        fun drawFillRoundedRect(_canvas: Canvas, _rect: RectF, _color: Int, _radius: Float) = _canvas.drawRoundRect(_rect, _radius, _radius, fillPaint(_color))

        fun drawStrokeRoundedRect(_canvas: Canvas, _rect: RectF, _color: Int, _radius: Float, _width: Float) =
            _canvas.drawRoundRect(_rect, _radius, _radius, strokePaint(_color, _width))

        fun drawDashRoundedRect(_canvas: Canvas, _rect: RectF, _color: Int, _radius: Float, _width: Float, _dashOffset: Float, _dashPattern: FloatArray?) =
            _canvas.drawRoundRect(_rect, _radius, _radius, strokePaint(_color, _width, _dashOffset, _dashPattern))

        /**
         * Draws the oval that fits _rect, which is a circle only when _rect is square.
         */
        fun drawCircle(_canvas: Canvas, _rect: RectF, _color: Int, _width: Float) = _canvas.drawOval(_rect, strokePaint(_color, _width))

        fun drawFillCircle(_canvas: Canvas, _rect: RectF, _color: Int) = _canvas.drawOval(_rect, fillPaint(_color))

        /** A filled circle of diameter _size centred on (_x, _y). */
        fun drawFillCircle(_canvas: Canvas, _x: Number, _y: Number, _size: Number, _color: Int) =
            _canvas.drawCircle(_x.toFloat(), _y.toFloat(), _size.toFloat() / 2, fillPaint(_color))

        fun drawFillCircle(_canvas: Canvas, _x: Number, _y: Number, _size: Number, _color: String) = drawFillCircle(_canvas, _x, _y, _size, hexStringToColorInt(_color))

        fun drawImageInRect(_canvas: Canvas, _rect: RectF, _drawable: Drawable) {
            // Drawable bounds are whole pixels, so fractions are dropped.
            _drawable.setBounds(_rect.left.toInt(), _rect.top.toInt(), _rect.right.toInt(), _rect.bottom.toInt())
            _drawable.draw(_canvas)
        }

        /** A triangle pointing up in _rect: the head is _half wide each side, the shaft _quarter. */
        fun drawUpwardArrowIn(_canvas: Canvas, _rect: RectF, _half: Float, _quarter: Float, _color: Int) {
            // The head is a triangle from the top down _half, 2 * _half wide, and a shaft 2 *
            // _quarter wide runs on to the bottom. Example: a rect 20 wide, 30 tall, with _half 10
            // and _quarter 4 gives a head over the top 10 px and a shaft spanning x 6 to 14.
            val cx = _rect.centerX()
            val path = Path().apply {
                moveTo(cx, _rect.top)
                lineTo(cx + _half, _rect.top + _half)
                lineTo(cx + _quarter, _rect.top + _half)
                lineTo(cx + _quarter, _rect.bottom)
                lineTo(cx - _quarter, _rect.bottom)
                lineTo(cx - _quarter, _rect.top + _half)
                lineTo(cx - _half, _rect.top + _half)
                close()
            }
            drawFillPath(_canvas, path, _color)
        }

        fun drawUpwardArrowIn(_canvas: Canvas, _rect: RectF, _half: Float, _quarter: Float, _color: String) =
            drawUpwardArrowIn(_canvas, _rect, _half, _quarter, hexStringToColorInt(_color))

        fun drawDownwardArrowIn(_canvas: Canvas, _rect: RectF, _half: Float, _quarter: Float, _color: String) =
            drawDownwardArrowIn(_canvas, _rect, _half, _quarter, hexStringToColorInt(_color))

        fun drawDownwardArrowIn(_canvas: Canvas, _rect: RectF, _half: Float, _quarter: Float, _color: Int) {
            // The mirror of drawUpwardArrowIn: the head sits at the bottom and the shaft rises to
            // the top.
            val cx = _rect.centerX()
            val path = Path().apply {
                moveTo(cx, _rect.bottom)
                lineTo(cx + _half, _rect.bottom - _half)
                lineTo(cx + _quarter, _rect.bottom - _half)
                lineTo(cx + _quarter, _rect.top)
                lineTo(cx - _quarter, _rect.top)
                lineTo(cx - _quarter, _rect.bottom - _half)
                lineTo(cx - _half, _rect.bottom - _half)
                close()
            }
            drawFillPath(_canvas, path, _color)
        }

        /** A line from the rect's right edge to an arrow head at its left edge, _thick wide. */
        fun drawLeftwardArrowIn(_canvas: Canvas, _rect: RectF, _thick: Float, _color: String) {
            val cy = _rect.centerY()
            // The head's half-height is at most half the rect's height and at most its width. min
            // and max of left and right allow a rect given right to left.
            val head = min(_rect.height() / 2, abs(_rect.width()))
            val left = min(_rect.left, _rect.right)
            val right = max(_rect.left, _rect.right)
            drawLine(_canvas, PointF(left, cy), PointF(right, cy), _color, _thick)
            val path = Path().apply { moveTo(left, cy); lineTo(left + head, cy - head); lineTo(left + head, cy + head); close() }
            drawFillPath(_canvas, path, hexStringToColorInt(_color))
        }

        fun drawRightwardArrowIn(_canvas: Canvas, _rect: RectF, _thick: Float, _color: String) {
            val cy = _rect.centerY()
            val head = min(_rect.height() / 2, abs(_rect.width()))
            val left = min(_rect.left, _rect.right)
            val right = max(_rect.left, _rect.right)
            drawLine(_canvas, PointF(left, cy), PointF(right, cy), _color, _thick)
            val path = Path().apply { moveTo(right, cy); lineTo(right - head, cy - head); lineTo(right - head, cy + head); close() }
            drawFillPath(_canvas, path, hexStringToColorInt(_color))
        }

        /** A rounded box with a point on its left side. */
        fun drawLeftwardRoundedArrowIn(_canvas: Canvas, _rect: RectF, _radius: Float, _color: Int) {
            // The point is half the rect's height wide. Its base stands _radius into the box, so
            // it covers the box's rounded left corners.
            val tip = _rect.height() / 2
            val box = RectF(_rect.left + tip, _rect.top, _rect.right, _rect.bottom)
            val path = getRoundedRectPath(box, _radius)
            path.addPath(Path().apply { moveTo(_rect.left, _rect.centerY()); lineTo(box.left + _radius, _rect.top); lineTo(box.left + _radius, _rect.bottom); close() })
            drawFillPath(_canvas, path, _color)
        }

        fun drawLeftwardRoundedArrowIn(_canvas: Canvas, _rect: RectF, _radius: Float, _color: String) =
            drawLeftwardRoundedArrowIn(_canvas, _rect, _radius, hexStringToColorInt(_color))

        fun drawRightwardRoundedArrowIn(_canvas: Canvas, _rect: RectF, _radius: Float, _color: String) =
            drawRightwardRoundedArrowIn(_canvas, _rect, _radius, hexStringToColorInt(_color))

        fun drawRightwardRoundedArrowIn(_canvas: Canvas, _rect: RectF, _radius: Float, _color: Int) {
            val tip = _rect.height() / 2
            // The mirror of drawLeftwardRoundedArrowIn: the point is cut from the right and its
            // base covers the box's rounded right corners.
            val box = RectF(_rect.left, _rect.top, _rect.right - tip, _rect.bottom)
            val path = getRoundedRectPath(box, _radius)
            path.addPath(Path().apply { moveTo(_rect.right, _rect.centerY()); lineTo(box.right - _radius, _rect.top); lineTo(box.right - _radius, _rect.bottom); close() })
            drawFillPath(_canvas, path, _color)
        }
    }
}
