/*
 * Draws a polyline of the newest values across drawingCount evenly spaced slots, scaled between
 * the smallest and largest finite values. Its color shows whether the last value is above, below
 * or equal to basePrice, or to the value before it when basePrice is NaN. Settings arrive through
 * applyAttributes, applyTagAttributes or the native setters; most setters write both the
 * attributes object and the live field. Each onDraw recomputes the min/max range and vertUnit
 * before walking the slots to build the path. setRealPriceD overwrites the last value and redraws,
 * and clearDataD also resets basePrice.
 */
package com.obvatro.component

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import com.obvatro.common.Util
import com.obvatro.component.attributes.DNLineGraphAttributes
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.component.graph.DGraphDiv
import com.obvatro.component.graph.DGraphUtil
import kotlin.math.max
import kotlin.math.min

class DNLineGraph : DGraphDiv(), DCommonCompProtocol {
    private val path = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var basePrice = Double.NaN
    private var drawingCount = 5
    private var lineColors = defaultColors
    private var lineWidth = 1f
    private var maxValue = Double.NaN
    private var minValue = Double.NaN
    private var vertUnit = 0.0

    /**
     * Only the stroke style is fixed here. Width and color are set on every draw.
     */
    init {
        paint.apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            isAntiAlias = true
            isDither = true
        }
    }

    /**
     * Insetting by lineWidth on every side keeps strokes through the highest, lowest and end
     * points inside the padded area.
     */
    private fun getAvailableRectForLine(): RectF {
        return RectF().apply {
            left = paddingLeft.toFloat() + lineWidth
            top = paddingTop.toFloat() + lineWidth
            right = width.toFloat() - paddingRight - lineWidth
            bottom = height.toFloat() - paddingBottom - lineWidth
        }
    }

    // 그래프 색상 결정 함수
    private fun getLineColor(): Int {
        // With fewer than three colors, or with no values, the default color is used.
        if (lineColors.size < 3) return defaultGraphColor

        val finalValue = values.lastOrNull() ?: return defaultGraphColor

        // 기준가가 없으면 직전 값을 기준으로 사용
        val baseValue = if (basePrice.isNaN().not()) {
            basePrice
        } else {
            // With one value the baseline is 0.0, so a single positive value takes lineColors[0].
            values.size.minus(2)
                .let { index -> if (index >= 0) values[index] else 0.0 }
        }

        return when {
            finalValue > baseValue -> { lineColors[0] } // 양봉
            finalValue < baseValue -> { lineColors[1] } // 음봉
            else -> lineColors[2] // 보합
        }
    }

    private fun makeDataMinMax() {
        // Starting at the infinities lets any finite value replace them. If no value is finite,
        // maxValue stays infinite, and makeVertUnit checks for that.
        maxValue = Double.NEGATIVE_INFINITY
        minValue = Double.POSITIVE_INFINITY
        for (i in 0 until values.size) {
            if (values[i].isNaN() || values[i].isInfinite()) continue

            maxValue = max(values[i], maxValue)
            minValue = min(values[i], minValue)
        }
    }

    private fun makeVertUnit() {
        // With all values equal, vertUnit is 0, so every point sits at the top and the line is
        // flat.
        if (maxValue.isInfinite() || maxValue - minValue == 0.0) {
            vertUnit = 0.0
        } else {
            // Pixels per unit: height 100, max 110 and min 90 give 5, so a value of 100 lands 50
            // px below the top.
            vertUnit = getAvailableRectForLine().height() / (maxValue - minValue)
        }
    }

    override fun applyAttributes() {
        super.applyAttributes()
        val attributes = attrs()

        attributes.apply {
            // A negative count, fewer than three colors or a non-positive pixel width leaves the
            // current field unchanged.
            drawingCount.let { if (it >= 0) this@DNLineGraph.drawingCount = it }
            lineColors.let { if (it.size >= 3) this@DNLineGraph.lineColors = it }
            lineWidth.let {
                DGraphUtil.getPixel(context, it).let { pixel ->
                    if (pixel > 0f) {
                        this@DNLineGraph.lineWidth = pixel
                    }
                }
            }
        }
    }

    override fun applyTagAttributes() {
        super.applyTagAttributes()
        attrs().apply {
            drawingCountD?.let { drawingCount = it.toInt() }
            // Colors are "|"-separated RGBA strings, and each is converted to an ARGB int.
            lineColorsD?.let {
                lineColors = it.split("|").map { color -> Util.convertRGBAStringToARGBInt(color) }.toTypedArray()
            }
            lineWidthD?.let { lineWidth ->
                DValue.createWithString(lineWidth)?.let {
                    this.lineWidth = it
                }
            }
        }
    }

    override fun onDraw(_canvas: Canvas) {
        super.onDraw(_canvas)
        path.reset()

        makeDataMinMax()
        makeVertUnit()

        // When there are fewer values than slots, the leading slots stay empty so the newest value
        // lands at the right edge. For example, 3 values in 5 slots fill slots 2 to 4. Older
        // values beyond the slot count are not drawn.
        val drawOffset = drawingCount - values.size

        var xPos: Float = getAvailableRectForLine().left
        // The first slot sits on the left edge and the last slot on the right edge: width 400 with
        // 5 slots gives 100 px steps.
        var drawWidth = getAvailableRectForLine().width() / (drawingCount - 1)
        var not_exist_first = true

        for (i in 0 until drawingCount) {
            if (i < drawOffset) {
                xPos += drawWidth
                continue
            }

            val index = i - drawOffset
            if (index >= values.size) {
                break
            }

            val itemValue = values[index]
            // A non-finite value leaves its slot empty, but the path still joins its neighbors
            // with lineTo. Only the first drawn point uses moveTo.
            if (itemValue.isNaN() || itemValue.isInfinite()) {
                xPos += drawWidth
                continue
            }

            // Larger values sit higher: y grows with the distance below maxValue.
            var yPos: Float = (getAvailableRectForLine().top + (maxValue - itemValue) * vertUnit).toFloat()

            if (not_exist_first) {
                path.moveTo(xPos, yPos)
                not_exist_first = false
            } else {
                path.lineTo(xPos, yPos)
            }

            xPos += drawWidth
        }

        paint.apply {
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            strokeWidth = lineWidth
            // The color is re-evaluated on every draw, so it follows the latest values and
            // basePrice.
            color = getLineColor()
        }

        _canvas.drawPath(path, paint)
    }

    // ------------------------------------------
    // NativeCall Function
    // ------------------------------------------
    fun setBasePriceD(_value: Float) {
        // This only stores the new baseline and does not redraw.
        basePrice = _value.toDouble()
    }

    fun setDataCountD(_value: Int) {
        // Writing both the attributes and the field keeps a later applyAttributes from restoring
        // an older count.
        attrs().drawingCount = _value
        drawingCount = _value
    }

    fun setLineColorsD(_value: String) {
        val nextColor = _value.split("|").map { Util.convertRGBAStringToARGBInt(it) }.toTypedArray()
        // Lists with fewer than three colors are ignored, the same rule applyAttributes uses.
        if (nextColor.size >= 3) {
            attrs().lineColors = nextColor

            lineColors = nextColor
        }
    }

    fun setLineWidthD(_value: String) {
        // The attributes keep the raw value in HTML_PT units with a default of 1, while the field
        // gets the converted pixel width.
        attrs().lineWidth = DValue.createWithString(_value, DValue.UnitType.HTML_PT, 1f)

        lineWidth = DGraphUtil.getPixel(context, _value)
    }

    fun setRealPriceD(_value: Float) {
        // With no values this does nothing. Otherwise only the newest point changes.
        if (values.size > 0) {
            values.set(values.size - 1, _value.toDouble())
            redrawD()
        }
    }

    // 클래스 속성 변환 랩핑
    private var mAttributes: DNLineGraphAttributes? = null
    /**
     * The attributes object is created on first use and reused after that.
     */
    override fun attrs(): DNLineGraphAttributes = mAttributes ?: DNLineGraphAttributes().apply { mAttributes = this }

    override fun clearDataD() {
        // With basePrice back to NaN, the line color is decided by the previous value again.
        basePrice = Double.NaN

        super.clearDataD()
    }
}
