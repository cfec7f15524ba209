/*
 * Draws one value as a horizontal bar from a vertical baseline at the zero point of the minValue
 * to maxValue range, with the formatted value written under the bar. onDraw works out the pixels
 * per unit, places the baseline, writes the label on the side that matches the sign, then fills
 * the bar above the label. The margins and the baseline color and width are kept in a lazily
 * created attributes object. applyTagAttributes parses tag strings into it and applyAttributes
 * turns them into pixel fields. The setters update both at once.
 */
package com.obvatro.component

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet

import com.obvatro.common.Util
import com.obvatro.component.attributes.DHorizontalBarGraphAttributes
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.LeftCenterRight
import com.obvatro.component.common.type.TopMiddleBottom
import com.obvatro.component.graph.DBarGraph
import com.obvatro.component.graph.DGraphUtil

import java.math.RoundingMode

class DHorizontalBarGraph : DBarGraph(), DCommonCompProtocol {
    /**
     * Created on the first call to attrs() and read only through it.
     */
    private var mAttributes : DHorizontalBarGraphAttributes? = null
    /**
     * 그래프 영역과 텍스트 영역 간의 여백 (단위:px)
     */
    var textTopMargin = 2.5f * resources.displayMetrics.density
    /**
     * 텍스트 좌우 여백 (단위:px)
     */
    var textLeftRightMargin = 5 * resources.displayMetrics.density
    /**
     * 1 포인트에 대한 픽셀수 : 바그래프 너비 / (최고,최저값 차이)
     */
    var horzUnit = 0.0
    /**
     * 기준선 너비 (px 단위)
     */
    var baselineWidth = 0.75f * resources.displayMetrics.density
    /**
     * 기준선 색상
     */
    var baselineColor = defaultBaselineColor

    /**
     * horzUnit 구함
     */
    private fun makeHorzUnit() {
        // An infinite maximum or a zero range gives a scale of 0. Every bar then has zero width
        // and the baseline sits at the left edge.
        if (maxValue.isInfinite() || (maxValue - minValue) == 0.0) {
            horzUnit = 0.0
        } else {
            // Example: a 200 px wide area with minValue -50 and maxValue 50 gives 200 / 100 = 2 px
            // per unit.
            horzUnit = availableRect.width() / (maxValue - minValue)
        }
    }

    override fun onDraw(_canvas: Canvas) {
        super.onDraw(_canvas)
        // For NaN only the base class drawing happens: no baseline, label or bar.
        if (value.isNaN()) {
            return
        }
        // This runs on every draw, so a new range or a new availableRect takes effect.
        makeHorzUnit()
        // Zero is placed -minValue * horzUnit px from the left. With the numbers above, that is 50
        // * 2 = 100 px.
        val baselineX = availableRect.left + (-minValue * horzUnit).toFloat()
        // This local shadows the property, so the bar, label and colors all use the value scaled
        // by animatedPercent.
        val value = value * animatedPercent

        // The baseline runs the full height of the view, not only availableRect.
        DGraphUtil.drawLine(
            _canvas,
            PointF(baselineX, 0f),
            PointF(baselineX, height.toFloat()),
            baselineColor,
            baselineWidth
        )
        val textColor = getTextColor(value)
        val formattedPrice = DGraphUtil.getFormattedPrice(value, decimalPoint, RoundingMode.HALF_UP)
        var drawingText = prefix + formattedPrice.toString() + suffix
        // Only positive values get a leading '+'. Nothing is added for zero or negatives.
        if (value > 0) {
            drawingText = "+$drawingText"
        }
        val size = DGraphUtil.getTextBoxSize(drawingText, fontSize)
        var horzAlign = LeftCenterRight.LEFT
        var drawX = baselineX + textLeftRightMargin
        val drawY = availableRect.bottom
        // Zero and negative labels are right-aligned to the left of the baseline. Positive labels
        // are left-aligned to its right.
        if (value <= 0) { // 음수에서 value 표출 위치
            horzAlign = LeftCenterRight.RIGHT
            drawX = baselineX - textLeftRightMargin
        }
        DGraphUtil.drawTextAt(
            _canvas,
            drawX,
            drawY,
            fontSize,
            textColor,
            horzAlign,
            TopMiddleBottom.BOTTOM,
            drawingText
        )

        val rect = RectF()
        rect.left = baselineX
        rect.top = availableRect.top.toFloat()
        // Example: value 30 with 2 px per unit puts right at baselineX + 60. A negative value puts
        // it left of the baseline.
        rect.right = (baselineX + horzUnit * value).toFloat()
        // The bar ends above the label by the text height plus textTopMargin.
        rect.bottom = drawY - size.height() - textTopMargin
        graphPaint.color = getBarColor(value)
        _canvas.drawRect(rect, graphPaint)
    }

    /**
     * A negative pixel result keeps the current margin or width. The baseline color is always
     * overwritten.
     */
    override fun applyAttributes() {
        super.applyAttributes()
        val attributes = attrs()
        // 그래프 영역과 텍스트영역 간의 여백 (px단위)
        val tmpTextTopMargin = DGraphUtil.getPixel(context, attributes.textTopMargin)
        if (tmpTextTopMargin >= 0) {
            textTopMargin = tmpTextTopMargin
        }
        // 그래프 양옆을 제외한 텍스트 좌우 양 끝 여백(px단위)
        val tmpTextLeftRightMargin = DGraphUtil.getPixel(context, attributes.textLeftRightMargin)
        if (tmpTextLeftRightMargin >= 0) {
            textLeftRightMargin = tmpTextLeftRightMargin
        }
        // 기준선 색상
        baselineColor = Util.convertRGBAStringToARGBInt(attributes.baselineColor)
        // 기준선 두께
        val tmpBaselineLineWidth = DGraphUtil.getPixel(context, attributes.baselineWidth)
        if (tmpBaselineLineWidth >= 0) {
            baselineWidth = tmpBaselineLineWidth
        }
    }

    /**
     * Copies the raw *D tag strings into typed attributes. When DValue.createWithString returns
     * null, the earlier value stays. The color string is copied without parsing.
     */
    override fun applyTagAttributes() {
        super.applyTagAttributes()
        val attributes = attrs()
        // 그래프 영역과 텍스트영역 간의 여백
        if (attributes.textTopMarginD != null) {
            val tmpTextTopMargin = DValue.createWithString(attributes.textTopMarginD!!)
            if (tmpTextTopMargin != null) { attributes.textTopMargin = tmpTextTopMargin }
        }
        // 그래프 양옆을 제외한 텍스트 좌우 양 끝 여백
        if (attributes.textLeftRightMarginD != null) {
            val tmpTextLeftRightMargin = DValue.createWithString(attributes.textLeftRightMarginD!!)
            if (tmpTextLeftRightMargin != null) { attributes.textLeftRightMargin = tmpTextLeftRightMargin }
        }
        // 기준선 색상
        if (attributes.baselineColorD != null) {
            attributes.baselineColor = attributes.baselineColorD!!
        }
        // 기준선 두께
        if (attributes.baselineWidthD != null) {
            val tmpBaselineLineWidth = DValue.createWithString(attributes.baselineWidthD!!)
            if (tmpBaselineLineWidth != null) { attributes.baselineWidth = tmpBaselineLineWidth }
        }
    }

    /**
     * 기준선 색상 설정 메소드
     */
    fun setBaselineColorD(_baselineColor: String) {
        // The string is stored and converted at once, so drawing uses the new color without
        // another applyAttributes.
        attrs().baselineColor = _baselineColor
        baselineColor = Util.convertRGBAStringToARGBInt(_baselineColor)
    }

    /**
     * 기준선 두께 설정 메소드 (단위: px)
     */
    fun setBaselineWidthD(_baselineWidth: String) {
        // An unparsable string leaves the stored attribute as it was, but the pixel width is still
        // set from the raw string.
        val value = DValue.createWithString(_baselineWidth)
        if (value != null) { attrs().baselineWidth = value }
        baselineWidth = DGraphUtil.getPixel(context, _baselineWidth)
    }

    /**
     * 그래프 좌우 텍스트 여백 설정 메소드 (px 단위)
     */
    fun setTextLeftRightMarginD(_margin: String) {
        // Same pattern as the baseline width: the attribute is kept only if the string parses, and
        // the pixel field is always set.
        val value = DValue.createWithString(_margin)
        if (value != null) { attrs().textLeftRightMargin = value }
        textLeftRightMargin = DGraphUtil.getPixel(context, _margin)

    }

    /**
     * 그래프 영역과 텍스트영역 사이 여백 설정 메소드
     */
    fun setTextTopMarginD(_margin: String) {
        // The attribute changes only if the string parses, and the pixel field is always set from
        // the raw string.
        val value = DValue.createWithString(_margin)
        if (value != null) { attrs().textTopMargin = value }
        textTopMargin = DGraphUtil.getPixel(context, _margin)

    }

    /**
     * The first call creates the attributes and later calls return the same instance.
     */
    override fun attrs(): DHorizontalBarGraphAttributes {
        if (mAttributes == null) {
            mAttributes = DHorizontalBarGraphAttributes()
        }
        return mAttributes!!
    }

    companion object {
        val defaultBaselineColor = Color.parseColor("#666666")
    }
}
