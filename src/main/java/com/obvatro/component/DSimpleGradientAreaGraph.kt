/*
 * Draws an intraday minute chart that splits the last trading date from the bars before it and
 * colours today's price line by whether it sits above or below a base price. draw() first calls
 * formulate(), which copies the inherited candle data into closeArray, dateArray and timeArray. It
 * takes the base price from the close just before the last date's first bar and pads today with
 * NaN slots up to a full session computed from the market hours. makeDataMinMax() and
 * makeVertUnit() then fix the vertical scale. The earlier bars are drawn as one shaded line, and
 * drawUpperArea/drawDownerArea fill and stroke today's line, each clipped to its side of the base
 * price. The shared path and paint fields are reset or reconfigured before each of these drawing
 * steps.
 */
package com.obvatro.component

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader

import com.obvatro.common.Util
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.graph.DGraphUtil
import com.obvatro.component.graph.DSimpleCandleGraph

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import org.json.JSONObject

//기준가 위/아래 영역을 그라디언트로 채우는 간편 차트 그래프
class DSimpleGradientAreaGraph : DSimpleCandleGraph(), DCommonCompProtocol {
    /**
     * Size of the padded arrays built by formulate(): real bars plus NaN placeholders for the rest
     * of today's session.
     */
    var dataCount = 0
    /**
     * Index into closeArray of the first slot in the visible window; formulate() can make it
     * negative, and the drawing loops then leave those slots empty.
     */
    var drawDataIndex = 0
    /**
     * Index of the first bar whose date equals the last date in the data; it stays 0 when no such
     * bar has a predecessor, which turns off the shading and the base line.
     */
    var todayStartIndex: Int

    /**
     * Reused by draw() and both area methods; each one resets it before building its own path.
     */
    private val path = Path()
    /**
     * Shared by every drawing step, so each step sets style, colour, width and shader itself
     * rather than relying on the previous step.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var yesterdayBackgroundColor: Int
    private var yesterdayLineColor: Int
    private var yesterdayLineWidth: Float

    private var upperAreaStartColor: Int
    private var upperAreaEndColor: Int
    private var upperLineColor: Int
    private var upperLineWidth: Float
    private var downerAreaStartColor: Int
    private var downerAreaEndColor: Int
    private var downerLineColor: Int
    private var downerLineWidth: Float

    /**
     * Session bounds are HHMMSS integers; a 5-digit value such as 90000 is left-padded to "090000"
     * before parsing.
     */
    private var marketOpenTime: Int = defaultMarketOpenTime
    private var marketCloseTime: Int = defaultMarketCloseTime
    private var marketBreakTimeStart: Int = defaultMarketBreakTimeStart
    private var marketBreakTimeEnd: Int = defaultMarketBreakTimeEnd

    /**
     * Replaced as a whole by formulate() on each draw, and only when the candle data has at least
     * one date and time.
     */
    var closeArray: ArrayList<Double>
    var dateArray: ArrayList<Int>
    var timeArray: ArrayList<Double>

    companion object {
        const val defaultMarketOpenTime = 90000 // 시장 시작시간 09:00:00

        const val defaultMarketCloseTime = 155000 // 시장 종료시간 15:50:00
        // A break time of 0 means no break; formulate() only subtracts break slots when both ends
        // are non-zero.
        const val defaultMarketBreakTimeStart = 0
        const val defaultMarketBreakTimeEnd = 0
    }

    init {
        yesterdayBackgroundColor = Util.convertRGBAStringToARGBInt("#eeeeee7f")
        yesterdayLineColor = Util.convertRGBAStringToARGBInt("#ff0000")
        // Widths are given in dp and multiplied by the display density to get pixels.
        yesterdayLineWidth = 1.toFloat() * resources.displayMetrics.density

        upperAreaStartColor = Util.convertRGBAStringToARGBInt("#fff5f57f")
        upperAreaEndColor = Util.convertRGBAStringToARGBInt("#ffffff")
        upperLineColor = Util.convertRGBAStringToARGBInt("#f096b8")
        upperLineWidth = 2.toFloat() * resources.displayMetrics.density

        downerAreaStartColor = Util.convertRGBAStringToARGBInt("#ffffff")
        downerAreaEndColor = Util.convertRGBAStringToARGBInt("#ebf0ff7f")
        downerLineColor = Util.convertRGBAStringToARGBInt("#8da7ee")
        downerLineWidth = 2.toFloat() * resources.displayMetrics.density

        todayStartIndex = 0

        closeArray = arrayListOf()
        dateArray = arrayListOf()
        timeArray = arrayListOf()

        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        paint.isAntiAlias = true
        paint.isDither = true

        // formulate() only rebuilds the arrays in minute mode, so this default is what makes the
        // chart populate.
        periodType = PeriodType.PERIOD_MINUTE
    }

    /**
     * Fills the area between today's line and the base price where the price is above the base,
     * then strokes that part of the line in the upper colour. The path covers every finite point
     * in the window. Clipping to the band from the top of the chart down to the base price,
     * starting at today's first slot, keeps only the today-above-base part. A line crossing the
     * base price is therefore split between this method and drawDownerArea.
     */
    private fun drawUpperArea(_canvas: Canvas, _upperlimit: Double, _startIndex: Int) {
        val upperlimit = _upperlimit
        val startIndex = _startIndex

        // Nothing to fill when today's slot position lies at or beyond the end of the data.
        if (startIndex >= closeArray.size) {
            return
        }

        // Every value is below the base price, so no part of the line reaches the upper band.
        if (maxValue < upperlimit) {  // 그릴값이 없음.
            return
        }

        val r = availableRectForLine
        // Slot width divides the width by drawDataCount - 1; with a draw count of 1 this divides
        // by zero.
        val extraWidth = r.width() / (drawDataCount - 1)

        var currentX = r.left

        // Pixel y of the base price, measured from the top of the scale down by vertUnit per price
        // unit.
        val y = (maxValue - upperlimit) * vertUnit

        path.reset()

        if (closeArray.size >= drawDataIndex + drawDataCount) {
            for (i in 0 until drawDataCount) {
                val dataIndex = drawDataIndex + i

                if (dataIndex < 0) {
                    continue
                }
                if (dataIndex >= closeArray.size) {
                    break
                }

                val drawPrice = closeArray[dataIndex]

                if (!drawPrice.isNaN() && !drawPrice.isInfinite()) {
                }
            }
        }

        // Starting at the base line lets the closing segment return along the base, so the fill is
        // bounded by the line above and the base below.
        path.moveTo(r.left, y.toFloat())

        var lastX = currentX
        // Each slot advances by one extraWidth; a finite price is plotted at the slot's centre,
        // while negative indices and NaN padding just advance x, leaving a gap with no point.
        for (i in 0 until drawDataCount) {
            val dataIndex = drawDataIndex + i

            if (dataIndex >= 0) {
                if (dataIndex >= closeArray.size) {
                    break
                }

                val drawPrice = closeArray[dataIndex]

                if (!drawPrice.isNaN() && !drawPrice.isInfinite()) {
                    val drawY = (maxValue - drawPrice) * vertUnit
                    lastX = currentX + extraWidth / 2
                    path.lineTo(lastX, drawY.toFloat())
                    currentX = lastX + extraWidth / 2
                    continue
                }
            }
            currentX += extraWidth
        }

        // The stroke path is copied before the return-to-base segment is added, so the drawn line
        // does not include the closing edges.
        val linePath = Path(path)
        path.lineTo(lastX, y.toFloat())
        path.close()

        // Clip starts at the first of today's slots; for example startIndex 205 with extraWidth 2
        // puts it 410 px right of r.left.
        val startX = r.left + extraWidth * startIndex
        val startY = r.top

        // width + startX reduces to r.width(), so the clip's right edge is r.width() regardless of
        // startX.
        val width = r.width() - startX
        val height = ((maxValue - upperlimit) * vertUnit).toFloat()

        val clip = RectF(
            startX, startY,
            width + startX, startY + height
        )
        _canvas.save()
        _canvas.clipRect(clip)

        val colors = intArrayOf(upperAreaStartColor, upperAreaEndColor)

        // Vertical gradient from the clip's top (start colour) to the base line (end colour);
        // CLAMP holds the end colours outside that span.
        paint.shader = LinearGradient(
            startX,
            startY,
            startX,
            startY + height,
            colors,
            null,
            Shader.TileMode.CLAMP
        )

        paint.style = Paint.Style.FILL
        _canvas.drawPath(path, paint)

        // The shader must be cleared, otherwise the stroke would use the gradient instead of the
        // line colour.
        paint.shader = null
        paint.color = upperLineColor
        paint.strokeWidth = upperLineWidth
        paint.style = Paint.Style.STROKE
        paint.pathEffect = null
        _canvas.drawPath(linePath, paint)

        _canvas.restore()
    }

    /**
     * Mirror of drawUpperArea for prices below the base: same path, but the clip and gradient run
     * from the base line down to the bottom of the chart, so only today's below-base part is
     * filled and stroked in the downer colours.
     */
    private fun drawDownerArea(_canvas: Canvas, _downerlimit: Double, _startIndex: Int) {
        val downerlimit = _downerlimit
        val startIndex = _startIndex

        if (startIndex >= closeArray.size) {
            return
        }

        // Every value is above the base price, so nothing falls in the lower band.
        if (minValue > downerlimit) {  // 그릴값이 없음.
            return
        }

        val r: RectF = availableRectForLine
        val extraWidth = r.width() / (drawDataCount - 1)

        var currentX = r.left

        val y = (maxValue - downerlimit) * vertUnit

        path.reset()

        if (dataCount >= drawDataIndex + drawDataCount) {
            for (i in 0 until drawDataCount) {
                val dataIndex = drawDataIndex + i

                if (dataIndex < 0) {
                    continue
                }
                if (dataIndex >= closeArray.size) {
                    break
                }

                val drawPrice = closeArray[dataIndex]

                if (!drawPrice.isNaN() && !drawPrice.isInfinite()) {
                }
            }
        }

        path.moveTo(r.left, y.toFloat())

        var lastX = currentX
        for (i in 0 until drawDataCount) {
            val dataIndex = drawDataIndex + i

            if (dataIndex >= 0) {
                if (dataIndex >= closeArray.size) {
                    break
                }

                val drawPrice = closeArray[dataIndex]

                if (!drawPrice.isNaN() && !drawPrice.isInfinite()) {
                    val drawY = (maxValue - drawPrice) * vertUnit
                    lastX = currentX + extraWidth / 2
                    path.lineTo(lastX, drawY.toFloat())
                    currentX = lastX + extraWidth / 2
                    continue
                }
            }
            currentX += extraWidth
        }

        val linePath = Path(path)
        path.lineTo(lastX, y.toFloat())
        path.close()

        val startX = r.left + extraWidth * startIndex
        // Clip top is the base line; its height reaches r.height(), the bottom of the chart.
        val startY = ((maxValue - downerlimit) * vertUnit).toFloat()

        val width = r.width() - startX
        val height = r.height() - ((maxValue - downerlimit) * vertUnit).toFloat()

        val clip = RectF(
            startX, startY,
            width + startX, startY + height
        )
        _canvas.save()
        _canvas.clipRect(clip)

        // Here the start colour sits at the base line and the end colour at the bottom, the
        // reverse of the upper band.
        val colors = intArrayOf(downerAreaStartColor, downerAreaEndColor)

        paint.shader = LinearGradient(
            startX,
            startY,
            startX,
            startY + height,
            colors,
            null,
            Shader.TileMode.CLAMP
        )

        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
        paint.isDither = true
        _canvas.drawPath(path, paint)

        paint.shader = null
        paint.color = downerLineColor
        paint.strokeWidth = downerLineWidth
        paint.style = Paint.Style.STROKE
        paint.pathEffect = null
        _canvas.drawPath(linePath, paint)

        _canvas.restore()
    }

    /**
     * Clears the base price first so a later makeDataMinMax() does not widen the range with a
     * stale value.
     */
    override fun clearDataD() {
        basePrice = Double.NaN
        super.clearDataD()
    }

    /**
     * Range covers every finite close plus the base price, so the base line always lies within the
     * scale; with no finite close and no base price the bounds stay at ±infinity.
     */
    override fun makeDataMinMax() {
        maxValue = Double.NEGATIVE_INFINITY
        minValue = Double.POSITIVE_INFINITY

        for (i in candleDataArray.indices) {
            if (!candleDataArray[i].closePrice.isNaN() && !candleDataArray[i].closePrice.isInfinite()) {
                maxValue = max(candleDataArray[i].closePrice, maxValue)
                minValue = min(candleDataArray[i].closePrice, minValue)
            }
        }

        if (!basePrice.isNaN() && !basePrice.isInfinite()) {
            maxValue = max(basePrice, maxValue)
            minValue = min(basePrice, minValue)
        }
    }

    /**
     * Colours read with optString get an empty string for a missing key, and that string goes to
     * the converter as is.
     */
    override fun applyProperty(_property: JSONObject) {
        super.applyProperty(_property)

        yesterdayLineColor = Util.convertRGBAStringToARGBInt(_property.optString("yesterdayLineColor"))
        yesterdayBackgroundColor = Util.convertRGBAStringToARGBInt(_property.optString("yesterdayBackgroundColor"))
        // A missing or non-numeric width falls back to 1 dp, which for the upper and downer lines
        // differs from the 2 dp set in init.
        yesterdayLineWidth = _property.optString("yesterdayLineWidth")
            .toFloatOrNull()?.times(resources.displayMetrics.density) ?: 1.toFloat() * resources.displayMetrics.density

        upperAreaStartColor = Util.convertRGBAStringToARGBInt(_property.optString("upperAreaStartColor"))
        upperAreaEndColor = Util.convertRGBAStringToARGBInt(_property.optString("upperAreaEndColor"))
        upperLineColor = Util.convertRGBAStringToARGBInt(_property.optString("upperLineColor"))
        upperLineWidth =
            _property.optString("upperLineWidth").toFloatOrNull()
                ?.times(resources.displayMetrics.density)
                ?: 1.toFloat() * resources.displayMetrics.density

        downerAreaStartColor = Util.convertRGBAStringToARGBInt(_property.optString("downerAreaStartColor"))
        downerAreaEndColor = Util.convertRGBAStringToARGBInt(_property.optString("downerAreaEndColor"))
        downerLineColor =
            Util.convertRGBAStringToARGBInt(_property.optString("downerLineColor"))
        downerLineWidth =
            _property.optString("downerLineWidth").toFloatOrNull()
                ?.times(resources.displayMetrics.density)
                ?: 1.toFloat() * resources.displayMetrics.density

        // Non-integer or missing times fall back to the companion defaults.
        marketOpenTime =
            _property.optString("marketOpenTime").toIntOrNull() ?: defaultMarketOpenTime
        marketCloseTime =
            _property.optString("marketCloseTime").toIntOrNull() ?: defaultMarketCloseTime
        marketBreakTimeStart =
            _property.optString("marketBreakTimeStart").toIntOrNull() ?: defaultMarketBreakTimeStart
        marketBreakTimeEnd =
            _property.optString("marketBreakTimeEnd").toIntOrNull() ?: defaultMarketBreakTimeEnd
    }

    /**
     * Builds the padded arrays and the window for minute data; other period types leave the arrays
     * as they were.
     */
    private fun formulate() {
        val periodType = periodType
        val periodValue = periodVal

        if (periodType == PeriodType.PERIOD_MINUTE) {
            val closes = ArrayList(candleDataArray.map { it.closePrice })
            val dates = ArrayList(candleDataArray.map { it.date })
            val times = ArrayList(candleDataArray.map { it.time.toDouble() })

            // The last bar's date is taken as the current trading date; every bar with this date
            // counts as today's.
            val yesterday = dates.lastOrNull()
            val lastTime = times.lastOrNull()

            if (yesterday != null && lastTime != null) {
                var gap_begin = true
                var todayCount = 0

                // The bar at index 0 is skipped even when it has the last date, because it has no
                // previous close to serve as a base price.
                for (i in times.indices) {
                    if (dates[i] == yesterday) {
                        val realIndex = i - 1
                        if (realIndex < 0)
                            continue

                        // Only the first bar of the last date sets todayStartIndex and uses the
                        // close just before it as basePrice.
                        if (gap_begin) {
                            todayStartIndex = i
                            basePrice = closes[realIndex]
                            gap_begin = false
                        }
                        todayCount += 1
                    }
                }

                var openTime = marketOpenTime.toString()
                var closeTime = marketCloseTime.toString()
                var breakTimeS = marketBreakTimeStart.toString()
                var breakTimeE = marketBreakTimeEnd.toString()

                if (openTime.length == 5)
                    openTime = "0" + openTime

                val sdf = SimpleDateFormat("HHmmss", Locale.getDefault())

                var dateOpenTime = sdf.parse(openTime)
                var dateCloseTime = sdf.parse(closeTime)

                var dateBreakTimeS = Date()
                var dateBreakTimeE = Date()

                // Compares the unpadded strings, so a break is only used when both configured ends
                // are non-zero.
                val hasBreakTime = breakTimeS != "0" && breakTimeE != "0"

                if (hasBreakTime) {
                    if (breakTimeS.length == 5)
                        breakTimeS = "0" + breakTimeS

                    dateBreakTimeS = sdf.parse(breakTimeS)
                    dateBreakTimeE = sdf.parse(breakTimeE)
                }

                // cc is the number of period slots in a full session; if either time fails to
                // parse it is 0.
                val cc = if (dateOpenTime == null || dateCloseTime == null) {
                    0
                } else {
                    val breakMinutes = if (hasBreakTime) {
                        // Break slots: for example 120000 to 130000 with period 1 gives 61 - 1 =
                        // 60 slots removed.
                        getDayMaxCount(dateBreakTimeS, dateBreakTimeE, periodValue) - 1
                    } else 0

                    val dayCount = getDayMaxCount(dateOpenTime, dateCloseTime, periodValue) - breakMinutes
                    // Example: 09:00 to 15:50 with period 5 gives 410 / 5 + 1 = 83 slots; a
                    // negative result is raised to 1.
                    if (dayCount < 0) 1 else dayCount
                }

                // lastTime is HHMMSS, so 101500 gives hour 10 and minute 15.
                var todayHour = (lastTime.toInt() / 10000)
                var todayMinute = (lastTime.toInt() / 100 % 100)

                // Appends one NaN slot per missing period until today holds cc slots, each one
                // period after the previous time.
                if (todayCount < cc) {
                    var i = todayCount
                    while (i < cc) {
                        todayMinute += periodValue
                        if (todayMinute / 60 > 0) {
                            todayMinute %= 60
                            todayHour += 1
                        }
                        if (todayHour >= 24) {
                            todayHour %= 24
                        }

                        // Example: from 10:15 with period 5 the next slot is 102000, stored as
                        // HHMMSS with zero seconds.
                        val tmpTime = (todayHour * 10000) + (todayMinute * 100)
                        times.add(tmpTime.toDouble())

                        dates.add(yesterday)
                        closes.add(Double.NaN)
                        i++
                    }
                }

                dataCount = closes.size
                // The window is one and a half sessions wide: a full session for today plus half a
                // session of earlier bars.
                drawDataCount = (cc * 1.5).toInt()
                // Right-aligns the window on the padded data; for example 611 slots and a window
                // of 616 give -5.
                drawDataIndex = dataCount - drawDataCount
                closeArray = closes
                dateArray = dates
                timeArray = times
            }
        }
    }

    /**
     * Counts period slots from open to close inclusive, as whole minutes divided by the period
     * plus one. For a non-negative span the two branches give the same truncated count; a negative
     * span returns a negative count.
     */
    private fun getDayMaxCount(_open: Date, _close: Date, _minute: Int): Int {
        val open = _open
        val close = _close
        val minute = _minute

        val cal = Calendar.getInstance()
        cal.time = open
        val cal2 = Calendar.getInstance()
        cal2.time = close
        val mill = cal.timeInMillis
        val mill2 = cal2.timeInMillis
        // Millisecond difference converted to minutes as a double.
        val min = (mill2 - mill) / (1000 * 60).toDouble()
        val hor = abs(min / 60).toDouble()

        val span = if ((min / minute).toInt() + 1 > (hor * 60 / minute) + 1) {
            ((hor * 60 / minute) + 1).toInt()
        } else {
            (min / minute).toInt() + 1
        }
        return span
    }

    /**
     * Order matters: formulate() sets basePrice and the window, which makeDataMinMax() and
     * makeVertUnit() need before any coordinate is computed.
     */
    override fun draw(_canvas: Canvas) {
        super.draw(_canvas)
        formulate()
        makeDataMinMax()
        makeVertUnit()

        // Number of window slots before today's first bar; with todayStartIndex 200 and
        // drawDataIndex -5 this is 205.
        val yesterdayDataCount = todayStartIndex - drawDataIndex
        val r = availableRectForLine
        val extraWidth = r.width() / (drawDataCount - 1)

        // Shades the earlier bars' part of the chart from x 0 to the start of today.
        if (todayStartIndex > 0) {
            val r1 = RectF(0.toFloat(), 0.toFloat(), r.left + extraWidth * yesterdayDataCount, r.height())
            DGraphUtil.drawFillRect(_canvas, r1, yesterdayBackgroundColor)
        }

        var firstDot = true
        var currentX = r.left
        // The earlier line stops at today's first slot, so today's colours are drawn only by the
        // area methods.
        val drawCount = min(drawDataCount, yesterdayDataCount)
        path.reset()

        for (i in 0 until drawCount) {
            val dataIndex = drawDataIndex + i

            if (dataIndex >= 0) {
                if (dataIndex >= closeArray.size) {
                    break
                }

                val drawPrice = closeArray[dataIndex]

                if (!drawPrice.isNaN() && !drawPrice.isInfinite()) {
                    // Unlike the area methods and the base line, this y includes r.top.
                    val drawY = r.top + (maxValue - drawPrice) * vertUnit
                    currentX += extraWidth / 2
                    if (firstDot) {
                        path.moveTo(currentX, drawY.toFloat())
                        firstDot = false
                    } else {
                        path.lineTo(currentX, drawY.toFloat())
                    }
                    currentX += extraWidth / 2
                    continue
                }
            }
            currentX += extraWidth
        }

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = yesterdayLineWidth
        paint.color = yesterdayLineColor

        _canvas.drawPath(path, paint)

        // Both bands get the same base and start slot; each returns early when no value lies on
        // its side.
        drawUpperArea(_canvas, basePrice, yesterdayDataCount)
        drawDownerArea(_canvas, basePrice, yesterdayDataCount)

        //기준가 라인 표시
        if (todayStartIndex > 0) {
            // The base line runs from today's first slot to the right edge at the base price's y.
            val startX = r.left + extraWidth * yesterdayDataCount
            val startY = ((maxValue - basePrice) * vertUnit).toFloat()
            val stopX = r.right
            val stopY = startY
            val pt1 = PointF(startX, startY)
            val pt2 = PointF(stopX, stopY)
            // A dash effect for baselineStyle draws a dashed line and ends draw(); otherwise a
            // solid line is drawn.
            val effect = DGraphUtil.getDashPattern(baselineStyle)
            effect?.let {
                DGraphUtil.drawDashLine(_canvas, pt1, pt2, baselineColor, baselineWidth, 0.0f, it)
                return
            }
            DGraphUtil.drawLine(_canvas, pt1, pt2, baselineColor, baselineWidth)
        }
    }

    /**
     * Redraws only when parsing left at least one candle, so empty updates do not trigger a
     * repaint.
     */
    override fun setRealDataD(_jsonString: String) {
        super.setRealDataD(_jsonString)

        if (candleDataArray.isNotEmpty()) {
            super.redrawD()
        }
    }
}
