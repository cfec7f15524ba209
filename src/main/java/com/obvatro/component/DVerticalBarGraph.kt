package com.obvatro.component

import android.graphics.Canvas
import android.graphics.RectF

import com.obvatro.component.attributes.DVerticalBarGraphAttributes
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.LeftCenterRight
import com.obvatro.component.common.type.TopMiddleBottom
import com.obvatro.component.graph.DBarGraph
import com.obvatro.component.graph.DGraphUtil

import java.math.RoundingMode

open class DVerticalBarGraph: DBarGraph(), DCommonCompProtocol {
    @JvmField
    var mAttributes: DVerticalBarGraphAttributes? = null
    @JvmField
    var vertUnit = 0.0 // Vertical unit.
    @JvmField
    var textTopBottomMargin = resources.displayMetrics.density * 2.5f // 입력값있는 경우 반영. default: 2.5dp

    private fun makeVertUnit() {
        // With an infinite or zero range, vertUnit is 0, so only the 0.5dp minimum bar is drawn.
        if (maxValue.isInfinite() || maxValue - minValue == 0.0) {
            vertUnit = 0.0
        } else {
            // Pixels per value unit. A height of 200 with max 50 and min -50 gives 2.
            vertUnit = (availableRect.height() / (maxValue - minValue))
        }
    }

    /*******************************************************************************
     * Asset
     */
    /**
     * Asset에 설정된 정보를 적용시킨다.
     */
    override fun applyAttributes() {
        super.applyAttributes()

        val textTopBottomMarginPx = DGraphUtil.getPixel(context, attrs().textTopBottomMargin)
        // A zero or negative margin keeps the default.
        if(textTopBottomMarginPx > 0) {
            textTopBottomMargin = textTopBottomMarginPx
        }
    }

    /*******************************************************************************
     * TagAttribute
     */
    override fun applyTagAttributes() {
        super.applyTagAttributes()

        // Tag단에 설정된 속성을 적용한다.
        val attributes = attrs()
        // An unparsable tag value leaves the current margin unchanged.
        attributes.textTopBottomMarginD?.let { DValue.createWithString(it)?.let { attributes.textTopBottomMargin = it } }
    }

    /*******************************************************************************
     * Attributes
     */
    /**
     * 속성 Null-Safety
     */
    override fun attrs(): DVerticalBarGraphAttributes {
        // Attributes are created on first use, so this never returns null.
        var attrs = mAttributes
        if (attrs != null) return attrs
        attrs = DVerticalBarGraphAttributes()
        mAttributes = attrs
        return attrs
    }

    /*******************************************************************************
     * Draw
     */
    /**
     * 메인(중앙) Bar와 Text를 그린다.
     */
    override fun onDraw(_canvas: Canvas) {
        super.onDraw(_canvas)

        // NaN and zero values draw nothing beyond the base class.
        if (value.isNaN()) {
            return
        }

        if (value == 0.0) {
            return
        }

        // 그래프를 그릴 vertical unit을 구한다.
        makeVertUnit()

        // 세로영역의 0점(zero)이 될 y위치를 구한다.
        val zeroY = (availableRect.top + maxValue * vertUnit).toFloat()

        // Animation을 반영하기 위한 비율에 따라 그려줘야 할 위치(y)를 구한다.
        var y = value * animatedPercent

        // vertical unit을 적용해서 pixel단위를 구한다.
        // 조건: 0.5dp 미만의 값은 최소 크기(0.5dp)로 그린다.
        y *= vertUnit
        // Any bar shorter than 0.5dp becomes 0.5dp high, keeping the direction of its value
        // relative to zeroY.
        if (Math.abs(y) < (DGraphUtil.displayDensity * 0.5)) {
            if (0 <= y) {
                y = DGraphUtil.displayDensity * 0.5
            } else {
                y = -DGraphUtil.displayDensity * 0.5
            }
        }

        // 위에서 구한 Rect를 구한다.
        val graphRect = RectF()
        graphRect.left = availableRect.left
        graphRect.top = (zeroY - y).toFloat()
        graphRect.right = availableRect.right
        graphRect.bottom = zeroY

        // Rect값을 이용하여 막대를 그린다.
        graphPaint.color = getBarColor(value)
        _canvas.drawRect(graphRect, graphPaint)

        // 중앙 텍스트를 그린다.
        val textColor =
            getTextColor(value * animatedPercent)

        val formatNumberString = DGraphUtil.getFormattedPrice(value * animatedPercent, decimalPoint, RoundingMode.HALF_UP)

        var text: String = prefix + formatNumberString + suffix
        // Only positive values get an explicit plus sign.
        if (value > 0)
            text = "+$text"

        // 글자 정렬 시킬 값
        var textAlign = TopMiddleBottom.TOP
        val gravityX =
            availableRect.left + availableRect.width() / 2
        var textYPos = zeroY + textTopBottomMargin
        // The label goes on the zero-line side opposite the bar. A positive value is labelled
        // below the line, a zero or negative one above it.
        if (value <= 0) {
            textAlign = TopMiddleBottom.BOTTOM
            textYPos = zeroY - textTopBottomMargin
        }

        DGraphUtil.drawTextAt(_canvas, gravityX, textYPos, fontSize, textColor,
            LeftCenterRight.CENTER, textAlign, text, graphRect.width())
    }

    fun setTextTopBottomMarginD(_margin: String) {
        DValue.createWithString(_margin)?.let { attrs().textTopBottomMargin = it }
        // Both values are set: the attribute keeps the parsed value, and the field holds the pixel
        // margin that onDraw uses.
        textTopBottomMargin = DGraphUtil.getPixel(context, _margin) // Text와 bar의 여백을 설정한다.
    }
}
