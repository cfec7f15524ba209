/*
 * Draws one horizontal bar whose length is value measured against maxValue (or 100 when maxValue
 * is NaN), filled with a two-color gradient, with an optional shadow and a formatted number label.
 * onDraw builds the bar rectangle from the left or right edge of availableRect according to
 * barAlign, turns it into a rounded path, and draws the shadow and then the fill. It then sets the
 * label inside the bar if it fits, otherwise beside the bar's free end. setValueD stores a new
 * value and hands redrawing to the base class through drawGraph.
 */
package com.obvatro.component

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.type.LeftCenterRight
import com.obvatro.component.common.type.TopMiddleBottom
import com.obvatro.component.graph.DBarGraph
import com.obvatro.component.graph.DGraphUtil
import java.math.RoundingMode
import kotlin.math.abs

class DHorizontalGradientBarGraph : DBarGraph(), DCommonCompProtocol {
    override fun onDraw(_canvas: Canvas) {
        super.onDraw(_canvas)

        // 값이 없으면 그리지 않는다
        if (value.isNaN()) return

        // 최대값이 0이면 리턴
        if (maxValue == 0.0) return

        // 최대치가 있으면 최대치 사용 없으면 100사용
        val useMax = when {
            maxValue.isNaN() -> 100.0
            else -> maxValue
        }

        // 한 단위의 길이
        val unitWidth = (availableRect.width() / useMax).toDouble()

        // 그래프 바끝 위치값
        val currentBarEnd =
            (unitWidth * abs(value) * animatedPercent).toFloat()   // 그래프 바 길이

        // 그래프 영역
        val graphRect = RectF()
        // Length is (width / useMax) * |value| * animatedPercent: width 200, useMax 100, value -30
        // and animatedPercent 0.5 give 2 * 30 * 0.5 = 30 px. With "right" the bar grows leftward
        // from the right edge; otherwise it grows rightward from the left edge.
        graphRect.left = if (barAlign == "right") availableRect.right - currentBarEnd else availableRect.left
        graphRect.top = availableRect.top
        graphRect.right = if (barAlign == "right") availableRect.right else availableRect.left + currentBarEnd
        graphRect.bottom = availableRect.bottom

        // The shadow and the fill both use this path, so their outlines match.
        val rectPath = DGraphUtil.getRoundedRectPath(
            graphRect,
            cornerRadiusTopLeft,
            cornerRadiusTopRight,
            cornerRadiusBottomRight,
            cornerRadiusBottomLeft
        )

        // 그라데이션 색상 - 0:시작, 1:끝
        var colorStart = getBarColorByIndex(0)
        var colorEnd = getBarColorByIndex(1)

        // 음수 값이면 그라데이션 색상 변경 - 2:시작, 3:끝
        if (value < 0) {
            colorStart = getBarColorByIndex(2)
            colorEnd = getBarColorByIndex(3)
        }

        // With no shadowColor the shadow takes the gradient's start color. It is drawn first so
        // the bar covers it.
        if (isShadowVisible) {
            DGraphUtil.drawShadow(
                _canvas = _canvas,
                _path = rectPath,
                _dx = shadowOffsetX,
                _dy = shadowOffsetY,
                _radius = shadowRadius,
                _color = shadowColor ?: colorStart
            )
        }

        // The gradient spans only the current bar, so both end colors always show at any bar
        // length, including during animation.
        graphPaint.shader = LinearGradient(
            graphRect.left,
            0f,
            graphRect.right,
            0f,
            colorStart,
            colorEnd,
            Shader.TileMode.CLAMP
        )

        // The clip keeps the fill inside availableRect, and save/restore lifts it again before the
        // label is drawn.
        _canvas.save()
        _canvas.clipRect(availableRect)
        _canvas.drawPath(rectPath, graphPaint)
        _canvas.restore()

        // Clearing the shader keeps the gradient from carrying over to later uses of graphPaint.
        graphPaint.shader = null

        // 그래프 내부 문자
        val barPrice =
            abs(value) * animatedPercent // 그래프 형성 가격 (애니매이션을 위해 그래프 글라데이션 길이와 애니매이션 적용)
        // The label uses the same animated magnitude as the bar, so it counts up with it. The sign
        // is added back afterwards.
        val formattedValue = DGraphUtil.getFormattedPrice(barPrice, decimalPoint, RoundingMode.HALF_UP)
        var innerText = prefix + formattedValue + suffix // 문자 toStrring

        if (value < 0) {
            // The minus goes before the prefix, so -12.5 becomes "-" + prefix + "12.5" + suffix.
            innerText = "-$innerText"
        }

        val textSize = DGraphUtil.getTextBoxSize(innerText, fontSize)
        var textX: Float // 문자 시작 x 좌표
        var textY: Float = availableRect.centerY().toFloat()
        var textAlign: LeftCenterRight
        var maxWidth = graphRect.width() - (middleMargin * 2)

        // 그래프 끝에서부터 전체 가로 영로 남아있는 여백
        var widthEnd = when {
            // This is the free space from the bar's free end to the opposite edge of
            // availableRect, less one margin.
            barAlign == "right" -> graphRect.left - availableRect.left.toFloat() - middleMargin
            else -> availableRect.right.toFloat() - graphRect.right - middleMargin
        }

        // 문자 표기가 그래프 내부로 가능한 경우
        val isInner = maxWidth >= textSize.width()

        // The label goes outside only when it does not fit inside and either fits outside or has
        // more room there. For example, inner 40, outer 60 and text 80: neither fits, so the wider
        // outer space is used with maxWidth 60.
        val isOuter = widthEnd >= textSize.width()

        // 그래프 바깥 표시
        val textDrawOuter = !isInner && (isOuter || widthEnd > maxWidth)

        if (textDrawOuter) maxWidth = widthEnd

        val textColor: Int
        if (textDrawOuter) {
            // An outside label starts one margin past the free end and is aligned away from the
            // bar.
            if (barAlign == "right") {
                textX = graphRect.left - middleMargin
                textAlign = LeftCenterRight.RIGHT
            } else {
                textX = graphRect.right + middleMargin
                textAlign = LeftCenterRight.LEFT
            }

            // Outside colors use indices 3 (negative), 1 (positive) and 4 (zero). Inside colors
            // use indices 2, 0 and 4.
            textColor = when {
                value < 0 -> getTextColorByIndex(3)
                value > 0 -> getTextColorByIndex(1)
                else -> getTextColorByIndex(4)
            }
        } else {
            // "start" means the anchored edge: the left edge for a left bar and the right edge for
            // a right bar. Any other setting puts the text at the free end.
            if (barAlign == "right" && barInnerTextAlign != "start" ||
                barAlign != "right" && barInnerTextAlign == "start"
            ) {
                textX = graphRect.left + middleMargin
                textAlign = LeftCenterRight.LEFT
            } else {
                textX = graphRect.right - middleMargin
                textAlign = LeftCenterRight.RIGHT
            }

            textColor = when {
                value < 0 -> getTextColorByIndex(2)
                value > 0 -> getTextColorByIndex(0)
                else -> getTextColorByIndex(4)
            }
        }

        DGraphUtil.drawTextAt(
            _canvas,
            textX,
            textY,
            fontSize,
            textColor,
            textAlign,
            TopMiddleBottom.MIDDLE,
            innerText,
            maxWidth
        )
    }

    // ------------------------------------------
    // NativeCall Function
    // ------------------------------------------
    override fun setValueD(_value: Float, _isReCall: Boolean) {
        value = _value.toDouble()

        // _isReCall is passed through to the base class unchanged.
        super.drawGraph(_isReCall)
    }
}
