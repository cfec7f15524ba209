/*
 * Draws lines, dashed lines, filled and outlined shapes, shadows and aligned text onto a caller's
 * Canvas, and provides the point, angle and intersection math, price formatting and bitmap tinting
 * the graph code needs. All drawing goes through three shared Paint objects held in the companion
 * object, and each draw method sets the color, style and width it needs on that paint before
 * drawing. Text measuring and drawing both use textPaint, so getTextBoxSize and the drawTextAt
 * family each set textSize themselves before measuring. Setting displayDensity rescales the base
 * dash patterns returned by getDashPattern, and it also sets the step size used by the
 * font-fitting loops.
 */
package com.obvatro.component.graph

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.os.Build
import android.text.TextPaint
import android.util.TypedValue

import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.LeftCenterRight
import com.obvatro.component.common.type.TopMiddleBottom
import com.obvatro.manager.DFontManager

import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class DGraphUtil {
    /**
     * Each constant is an index into orgDashPatterns and dashPatterns, so the constants must keep
     * the same order as the entries of that array.
     */
    class LineStyle {
        companion object {
            const val SOLID = 0
            const val DASHED = 1
            const val DOTTED = 2
            const val DASH_DOT = 3
            const val DASH_DOT_DOT = 4
            const val DASH_FOR_GRID = 5
        }
    }

    companion object {
        const val isDebug = false

        /**
         * drawLine and drawDashLine share this paint and change it on every call. drawDashLine
         * removes its path effect when it finishes. drawLine clears the path effect before it
         * draws, so a dash pattern left on the paint by other code is not applied.
         */
        @JvmField val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * Shared by both drawTextAt overloads, drawTextsAt, getTextBoxSize and setFont. A typeface
         * set through setFont stays in effect for all later text, because no other method here
         * changes the typeface.
         */
        @JvmField val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        /**
         * Used by the fill, stroke and shadow helpers. The strokeWidth set by drawRect stays on
         * the paint, but it has no effect on the FILL-style draws.
         */
        @JvmField val shapePaint = Paint(Paint.ANTI_ALIAS_FLAG)

        /**
         * Used only by the two image helpers. Each of them sets its own Xfermode before drawing,
         * so the SRC_IN mode left on this paint does not carry over between calls.
         */
        private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)

        /**
         * _dashLengths is the on/off length array that DashPathEffect expects, and _phase shifts
         * where the pattern starts along the line. The stroke cap is not set here, so the line
         * uses whatever cap the last drawLine call left on linePaint.
         */
        fun drawDashLine(_canvas: Canvas, _p1: PointF, _p2: PointF, _lineColor: Int, _lineWidth: Float, _phase: Float, _dashLengths: FloatArray) {
            linePaint.style = Paint.Style.STROKE
            linePaint.color = _lineColor
            linePaint.strokeWidth = _lineWidth
            linePaint.setPathEffect(DashPathEffect(_dashLengths, _phase))

            _canvas.save()
            val patha = Path()
            patha.reset()
            patha.moveTo(_p1.x, _p1.y)
            patha.lineTo(_p2.x, _p2.y)

            _canvas.drawPath(patha, linePaint)
            _canvas.restore()
            linePaint.setPathEffect(null)
        }

        /**
         * _size is a diameter, not a radius. For example, center (50,40) with size 20 draws an
         * oval in the box (40,30,60,50).
         */
        fun drawFillCircle(_canvas: Canvas, _centerX: Number, _centerY: Number, _size: Number, _fillColor: Int) {
            val rect = getRect(_centerX, _centerY, _size, _size)
            shapePaint.color = _fillColor
            shapePaint.style = Paint.Style.FILL
            _canvas.save()
            _canvas.drawOval(rect, shapePaint)
            _canvas.restore()
        }

        fun drawFillRect(_canvas: Canvas, _rect: RectF, _fillColor: Int) {
            shapePaint.color = _fillColor
            shapePaint.style = Paint.Style.FILL
            _canvas.drawRect(_rect, shapePaint)
        }

        /**
         * The default BUTT cap ends the stroke exactly at _p1 and _p2. A ROUND or SQUARE cap
         * extends the stroke by half of _lineWidth past each point.
         */
        fun drawLine(_canvas: Canvas, _p1: PointF, _p2: PointF, _lineColor: Int, _lineWidth: Float, _lineCap: Paint.Cap = Paint.Cap.BUTT) {
            linePaint.color = _lineColor
            linePaint.strokeWidth = _lineWidth
            linePaint.strokeCap = _lineCap
            linePaint.style = Paint.Style.STROKE
            linePaint.setPathEffect(null)
            _canvas.save()
            val patha = Path()
            patha.moveTo(_p1.x, _p1.y)
            patha.lineTo(_p2.x, _p2.y)
            _canvas.drawPath(patha, linePaint)
            _canvas.restore()
        }

        /**
         * The stroke is centered on the rectangle's edges, so half of _lineWidth is drawn outside
         * _rect.
         */
        fun drawRect(_canvas: Canvas, _rect: RectF, _lineColor: Int, _lineWidth: Float) {
            shapePaint.style = Paint.Style.STROKE
            shapePaint.color = _lineColor
            shapePaint.strokeWidth = _lineWidth
            _canvas.save()
            _canvas.drawRect(_rect, shapePaint)
            _canvas.restore()
        }

        /**
         * On API levels below O this returns without drawing anything, not even the path itself.
         * The path is filled with the color shapePaint already has, because this method never sets
         * a color. The shadow layer is cleared afterwards, so later fills have no shadow.
         */
        fun drawShadow(_canvas: Canvas, _path: Path, _dx: Float, _dy: Float, _radius: Float, _color: Int) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            shapePaint.style = Paint.Style.FILL
            shapePaint.setShadowLayer(_radius, _dx, _dy, _color)
            _canvas.save()
            _canvas.drawPath(_path, shapePaint)
            _canvas.restore()
            shapePaint.clearShadowLayer()
        }

        /**
         * (_x,_y) is an anchor point. LEFT keeps the text's left edge at _x, CENTER centers the
         * text on _x, and RIGHT ends the text at _x. TOP puts the box top at _y, and MIDDLE and
         * BOTTOM move the box upward from there.
         */
        fun drawTextAt(_canvas: Canvas, _x: Float, _y: Float, _textSize: Float, _textColor: Int, _textAlign: LeftCenterRight, _verticalAlign: TopMiddleBottom, _text: String): RectF {
            var x = _x
            var y = _y

            // A zero text size draws nothing and returns an empty RectF at the origin, so callers
            // get a width and height of 0.
            if (_textSize == 0.0f) return RectF()

            var yPlus = 0.0f
            textPaint.textSize = _textSize
            textPaint.setColor(_textColor)

            var strWidth = textPaint.measureText(_text)
            val fontMetrics: Paint.FontMetrics = textPaint.getFontMetrics()
            // ascent is negative, so this difference is the full glyph height of the font without
            // line spacing.
            val strHeight = fontMetrics.descent - fontMetrics.ascent

            when (_textAlign) {
                LeftCenterRight.CENTER -> x -= (strWidth / 2)
                LeftCenterRight.RIGHT -> x -= strWidth
                else -> {}
            }

            // After this step y is the top of the text box, and yPlus records the same shift so
            // that the returned rect can be built from _y. The baseline is drawn at y minus
            // ascent.
            when (_verticalAlign) {
                TopMiddleBottom.MIDDLE -> {
                    yPlus = -(strHeight/2)
                    y -= (strHeight/2)
                }

                TopMiddleBottom.BOTTOM -> {
                    yPlus = -(strHeight)
                    y -= strHeight
                }

                else -> {}
            }

            //원 -> 텍스트 그림 기준
            _canvas.drawText(_text, x, y - fontMetrics.ascent, textPaint)

            //텍스트 박스의 사이즈를 측정한다
            val retVal = RectF(
                x,
                _y+yPlus,
                x + strWidth,
                _y + strHeight+yPlus
            )

            // Example: text 40 wide and 12 high, CENTER/MIDDLE at (100,50), gives x=80 and a
            // returned box of (80,44,120,56).
            return retVal
        }

        /**
         * 글자 크기를 자동으로 조절하여 가용 영역안에 최대한 출력 될 수 있도록 지원한다
         * @param _canvas - 그려질 캔버스
         * @param _x - 좌측 모서리 x 좌표
         * @param _y - 좌측 모서리 y 좌표
         * @param _textSize - 조절 되기전 작성하려는 글꼴 크기
         * @param _textColor - 글꼴 색상
         * @param _textAlign - 가용 영역 내에서 글꼴 정렬
         * @param _verticalAlign - 가용 영역 내에서 수직 정렬
         * @param _text - 작성하려는 글자
         * @param _availableWidth - 작성하려는 글자의 가용 영역 너비(글자가 작성 될 수 있는 영역)
         */
        fun drawTextAt(_canvas: Canvas, _x: Float, _y: Float, _textSize: Float, _textColor: Int, _textAlign: LeftCenterRight, _verticalAlign: TopMiddleBottom, _text: String, _availableWidth: Float): RectF {
            // Uses the same shrinking loop as getAvailableFontSize. _y is then moved down by half
            // of the lost height, so the smaller text stays centered where the text would have sat
            // at the requested size.
            var fontSize = _textSize
            while (fontSize >= 1.0f  * displayDensity && getTextBoxSize(_text,fontSize).width() >= _availableWidth) {
                fontSize -= 1.0f * displayDensity
            }
            val boxSize = getTextBoxSize(_text,_textSize)
            val availableBoxSize = getTextBoxSize(_text,fontSize)

            // The box at the original size is compared with the box at the fitted size. Example:
            // heights 30 and 20 give vOffset 5. If the loop ends at size 0, getTextBoxSize returns
            // a height of 0, and the drawTextAt call then draws nothing.
            val vOffset = (boxSize.height() - availableBoxSize.height()) / 2

            return drawTextAt(_canvas,_x,(_y+vOffset).toFloat(),fontSize,_textColor,_textAlign,_verticalAlign,_text)
        }

        /**
         * Draws _title in _textColor, then _text in _textColor2 right after it on the same
         * baseline. Alignment uses the combined width, so the pair is placed as one unit, and the
         * returned box covers both parts.
         */
        fun drawTextsAt(_canvas: Canvas, _x: Float, _y: Float, _textSize: Float, _textColor: Int, _textColor2: Int, _textAlign: LeftCenterRight, _verticalAlign: TopMiddleBottom, _title: String, _text: String): RectF {
            var x = _x
            var y = _y

            if (_textSize == 0.0f) return RectF()

            var yPlus = 0.0f
            textPaint.textSize = _textSize

            val strWidth = textPaint.measureText(_title + _text)
            val strWidth2 = textPaint.measureText(_title)
            val fontMetrics: Paint.FontMetrics = textPaint.getFontMetrics()
            val strHeight = fontMetrics.descent - fontMetrics.ascent

            when (_textAlign) {
                LeftCenterRight.CENTER -> x -= (strWidth / 2)
                LeftCenterRight.RIGHT -> x -= strWidth
                else -> {}
            }

            when (_verticalAlign) {
                TopMiddleBottom.MIDDLE -> {
                    yPlus = -(strHeight/2)
                    y -= (strHeight/2)
                }

                TopMiddleBottom.BOTTOM -> {
                    yPlus = -(strHeight)
                    y -= strHeight
                }

                else -> {}
            }

            // The color is set after measuring because color does not affect measurement.
            textPaint.setColor(_textColor)
            //원 -> 텍스트 그림 기준
            y -= fontMetrics.ascent
            _canvas.drawText(_title, x, y, textPaint)
            textPaint.setColor(_textColor2)
            _canvas.drawText(_text, x + strWidth2, y, textPaint)

            //텍스트 박스의 사이즈를 측정한다
            val retVal = RectF(
                x,
                _y+yPlus,
                x + strWidth,
                _y + strHeight+yPlus
            )

            return retVal
        }

        /**
         * Returns the direction from _point1 to _point2 in degrees, mapped from atan2's range of
         * -180 to 180 into [0,360). Because screen y grows downward, (0,0)→(0,10) gives 90, and
         * (0,0)→(10,-10) gives -45, which becomes 315. Identical points give 0.
         */
        fun getAngle(_point1: PointF, _point2: PointF): Double {
            val dx = _point2.x - _point1.x
            val dy = _point2.y - _point1.y

            val y = dy.toDouble()
            val x = dx.toDouble()
            val angle = atan2(y, x)
            val result = Math.toDegrees(angle)
            return if (0 > result) 360.0f + result else result
        }

        /**
         * 폰트 크기의 최대허용범위를 결정한다
         * @param _text - 글자
         * @param _fontSize - 현재 글꼴 크기
         * @param _maxSize - 글자의 너비가 적용되어야 하는 영역의 너비
         * @return Float - 새로운 글꼴 크기
         */
        fun getAvailableFontSize(_text: String, _fontSize: Float, _maxSize: Float): Float {
            // Lowers the size by one displayDensity step while the measured width is at least
            // _maxSize. The loop stops once the size falls below one step, so the result can be 0.
            // Example: with density 2 and a start of 16, text that never fits ends at 0.
            var fontSize = _fontSize
            while (fontSize >= 1.0f  * displayDensity && getTextBoxSize(_text,fontSize).width() >= _maxSize) {
                fontSize -= 1.0f * displayDensity
            }
            return fontSize
        }

        /**
         * Starts at the midpoint and moves it vertically toward _p2's side by _ratio times half
         * the vertical gap. Example: (0,0) and (10,20) give midpoint (5,10), baseHeight 10, and
         * with ratio 1 the result is (5,20). Points at equal heights return the plain midpoint.
         */
        fun getControlPoint(_p1: PointF, _p2: PointF, _ratio: Float = 1.0f): PointF {
            val middlePoint = getMiddlePoint(_p1, _p2)
            val baseHeight = abs(_p2.y - middlePoint.y)

            if (_p1.y < _p2.y) {
                middlePoint.y += (baseHeight * _ratio)
            } else if (_p1.y > _p2.y) {
                middlePoint.y -= (baseHeight * _ratio)
            }
            return middlePoint
        }

        /**
         * Intersects the infinite lines through _p1–_p2 and _p3–_p4, not the segments, so the
         * point can lie outside both segments. Example: (0,0)-(10,10) and (0,10)-(10,0) give
         * denominator -200 and the point (5,5). Only an exact zero denominator returns null; lines
         * that are nearly parallel give very distant points.
         */
        fun getCrossedPoint(_p1: PointF, _p2: PointF, _p3: PointF, _p4: PointF): PointF? {
            val x1 = _p1.x
            val y1 = _p1.y
            val x2 = _p2.x
            val y2 = _p2.y
            val x3 = _p3.x
            val y3 = _p3.y
            val x4 = _p4.x
            val y4 = _p4.y

            val denominator = ((x1 - x2) * (y3 - y4)) - ((y1 - y2) * (x3 - x4))

            if (denominator == 0f) {
                return null  //// 두 직선이 평행한 경우
            }
            val px = ((x1 * y2 - y1 * x2) * (x3 - x4) - (x1 - x2) * (x3 * y4 - y3 * x4)) / denominator
            val py = ((x1 * y2 - x2 * y1) * (y3 - y4) - (y1 - y2) * (x3 * y4 - y3 * x4)) / denominator
            return PointF(px, py) //// 교차점 좌표 반환
        }

        /**
         * Takes a LineStyle constant. It returns null for SOLID, whose entry is null, and for any
         * index past the end of the array. A negative index is not checked, so callers must pass a
         * value of 0 or more. The returned array is the stored instance itself.
         */
        fun getDashPattern(_lineStyle: Int): FloatArray? {
            if(dashPatterns.size <= _lineStyle) {
                return null
            } else {
                return dashPatterns[_lineStyle]
            }
        }

        /**
         * 한국식 숫자로 포멧팅한다.
         * @param _price 포멧팅할 가격
         * @param _priceDigit 포멧팅할 가격의 소수점 자리
         * @param _roundingMode 포멧팅할 가격 반올림 모드
         * @param _abbreviate 숫자 축약기능을 활성화 합니다.(1e9, 1e6 -> B,M)
         * @param _abbreviateThousand 1,000단위 단위 축약기능을 활성화 합니다.(1e3 -> K)
         * @return 포멧팅 된 가격 문자열
         */
        fun getFormattedPrice(_price: Double, _priceDigit: Int, _roundingMode: RoundingMode, _abbreviate: Boolean = false, _abbreviateThousand: Boolean = false): String {
            // B applies from 1e11 and M from 1e8, so 5e9 is shown as "5,000M". K needs both flags
            // and applies from 1e5. Example: 123,456,789 divided by 1e6 gives 123.456…, which
            // formats as "123M". The same thresholds apply to negative values.
            var strThousandPostfix = ""
            var _price = _price
            if (_abbreviate) {
                if (1.0E11 <= _price || -1.0E11 >= _price) {
                    _price /= 1000000000.0
                    strThousandPostfix = "B"
                } else if (1.0E8 <= _price || -1.0E8 >= _price) {
                    _price /= 1000000.0
                    strThousandPostfix = "M"
                } else if (_abbreviateThousand && (1.0E5 <= _price || -1.0E5 >= _price)) {
                    _price /= 1000.0
                    strThousandPostfix = "K"
                }
            }

            // A new Korean-locale instance is created on each call. It groups digits with commas,
            // so 1234.5 with 2 digits formats as "1,234.50".
            val numberFormat = NumberFormat.getInstance(Locale.KOREAN)
            val digit = _priceDigit

            // Abbreviated values are cut toward zero to a whole number, and _priceDigit and
            // _roundingMode are ignored for them.
            if (strThousandPostfix.isNotEmpty()) {
                numberFormat.minimumFractionDigits = 0 // 최소 소수 자리
                numberFormat.maximumFractionDigits = 0 // 최대 소수 자리
                numberFormat.roundingMode = RoundingMode.DOWN
            } else {
                numberFormat.minimumFractionDigits = digit // 최소 소수 자리
                numberFormat.maximumFractionDigits = digit // 최대 소수 자리
                numberFormat.roundingMode = _roundingMode
            }
            val strFormatedPrice = numberFormat.format(_price)

            // "-0" appears when a small negative value rounds to zero with no fraction digits. For
            // example, -0.4 with 0 digits and HALF_UP gives "-0", which is returned as "0".
            return (if (strFormatedPrice.equals("-0", ignoreCase = true)) "0" else strFormatedPrice) + strThousandPostfix
        }

        /**
         * 색상변조된 이미지를 반환한다(마스크 색상을 적용한 이미지를 반환한다.)
         * @param _image - 마스크 이미지
         * @param _maskColor - 색상변조될 색상값
         * @return Bitmap - 변조된 이미지
         */
        fun getImageWithColorFilter(_image: Bitmap, _maskColor: Int): Bitmap {
            // Copies _image into a new ARGB_8888 bitmap of the same size and leaves _image
            // unchanged. The color filter makes the paint draw _maskColor. The SRC_IN transfer
            // mode then keeps that color only where the copied image has alpha, so the result is
            // the image's shape filled with the mask color.
            val width = _image.width
            val height = _image.height
            val outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(outputBitmap)
            // 원본 이미지 그리기
            canvas.drawBitmap(_image, 0f, 0f, null)
            val colorFilterMode: PorterDuff.Mode = PorterDuff.Mode.SRC_IN // 변조
            maskPaint.setColorFilter(PorterDuffColorFilter(_maskColor, colorFilterMode))
            maskPaint.setXfermode(PorterDuffXfermode(colorFilterMode))
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), maskPaint)
            maskPaint.setColorFilter(null)
            return outputBitmap
        }

        /**
         * Works like getImageWithColorFilter, but paints a diagonal gradient from the top-left
         * corner to the bottom-right corner. The gradient is clamped at both ends and shown only
         * where the image has alpha. LinearGradient requires colors and colorLocations to have the
         * same length.
         */
        fun getImageWithGradient(originalBitmap: Bitmap, colors: IntArray, colorLocations: FloatArray): Bitmap {
            val width = originalBitmap.width
            val height = originalBitmap.height
            val outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(outputBitmap)
            // 원본 이미지 그리기
            canvas.drawBitmap(originalBitmap, 0f, 0f, null)
            val gradient: Shader = LinearGradient(
                0f,
                0f,
                width.toFloat(),
                height.toFloat(),
                colors,
                colorLocations,
                Shader.TileMode.CLAMP
            )
            maskPaint.setShader(gradient)
            maskPaint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_IN))
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), maskPaint)
            maskPaint.setShader(null)
            return outputBitmap
        }

        /**
         * Takes the arc going from _angle1 to _angle2 in the increasing direction and returns its
         * midpoint. Example: 350 and 10 give delta 20 and a result of 0, while 10 and 350 give
         * delta 340 and a result of 180. Inputs should be in [0,360), because % keeps the sign of
         * a negative operand.
         */
        fun getMiddleAngle(_angle1: Double, _angle2: Double): Double {
            val deltaAngle = (_angle2 - _angle1 + 360) % 360
            val middleAngle = (_angle1 + deltaAngle / 2) % 360

            return middleAngle
        }

        fun getMiddlePoint(_p1: PointF, _p2: PointF): PointF {
            val midX = (_p1.x + _p2.x) / 2
            val midY = (_p1.y + _p2.y) / 2
            return PointF(midX, midY)
        }

        /**
         * With COMPLEX_UNIT_PX, applyDimension returns the value unchanged, so the result is
         * simply the converted pixel value as a Float.
         */
        fun getPixel(_context: Context, _xvr: DValue): Float {
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX,
                Util.convertDValueXVRToPx(_context,_xvr).toFloat(),
                Resources.getSystem().displayMetrics
            )
        }

        /**
         * Builds a DValue from _size using the HTML_PT unit type and 10.0f, then converts it the
         * same way as the overload above.
         */
        fun getPixel(_context: Context, _size: String): Float {
            val _xvr = DValue.createWithString(_size, DValue.UnitType.HTML_PT, 10.0f)
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX,
                Util.convertDValueXVRToPx(_context,_xvr).toFloat(),
                Resources.getSystem().displayMetrics
            )
        }

        /**
         * 원 위에서 주어진 각도에 해당하는 점을 구한다
         * @param _centerPoint 원의 중심점 좌표
         * @param _radius 원의 반지름
         * @param _angle 각도 (0°는 오른쪽)
         */
        fun getPointByAngle(_centerPoint: PointF, _radius: Float, _angle: Double): PointF {
            // 0° points right, and because screen y grows downward, 90° points below the center.
            // Example: center (100,100), radius 50 and 90° give (100,150).
            val angleRadians = Math.toRadians(_angle) //각도를 라디안으로 변환
            val x = _centerPoint.x + (_radius * cos(angleRadians)) // x 좌표 계산
            val y = _centerPoint.y + (_radius * sin(angleRadians)) // y 좌표 계산
            return PointF(x.toFloat(), y.toFloat())
        }

        //각도가 어느 사분면에 위치하는지 반환하는 메소드 정의
        fun getQuadrant(_angle: Double): Int {
            //음수 처리
            var angle = _angle % 360;
            // Because the absolute value is taken after %, -30 and 30 both return 2, and -100
            // becomes 100, which returns 3. The numbering is: 0–90 is 2, 90–180 is 3, 180–270 is 4
            // and 270–360 is 1. Exact multiples of 90 return 0.
            angle = abs(angle)

            if (270 <angle && angle <360) {
                return 1
            } else if (0 < angle && angle < 90) {
                return 2
            } else if (90 < angle && angle < 180){
                return 3
            } else if (180 < angle && angle <  270){
                return 4
            } else {
                return 0 // 예외 처리의 경우는 0을 리턴한다
            }
        }

        /**
         * A negative width or height swaps the edges, giving left greater than right.
         */
        fun <T : Number> getRect(_centerX: T, _centerY: T, _width: T, _height: T): RectF {
            val centerX = _centerX.toFloat()
            val centerY = _centerY.toFloat()
            val width = _width.toFloat()
            val height = _height.toFloat()

            val halfOfWidth = width / 2
            val halfOfHeight = height / 2
            return RectF(centerX - halfOfWidth, centerY - halfOfHeight, centerX + halfOfWidth, centerY + halfOfHeight)
        }

        /**
         * 테마 경로 뒤에 붙인 파일 경로로부터 bitmap을 만든다.
         * @param _path 테마 경로 기준 파일 경로
         * @return 경로가 비어 있으면 null
         */
        fun getResBitmap(_path: String): Bitmap? {
            // An empty path returns null before the theme path is read. BitmapFactory.decodeFile
            // also returns null when the file is missing or cannot be decoded.
            if (_path.isEmpty()) return null
            return BitmapFactory.decodeFile(App.DCore.getThemePath() + _path)
        }

        fun getRoundedRectPath(_rect: RectF, _lefTopRadius: Float, _rightTopRadius: Float, _rightBottomRadius: Float, _leftBottomRadius: Float): Path { //rect 그리기
            // The rectangle is normalized so that a rect with swapped edges still produces a path
            // with the same shape.
            var left = min(_rect.left, _rect.right)
            var top = min(_rect.top, _rect.bottom)
            var right = max(_rect.left, _rect.right)
            var bottom = max(_rect.top, _rect.bottom)

            val rect = RectF(left, top, right, bottom)

            //반지름이 너비, 높이 중 작은 값의 절반보다 크면 모서리가 겹칠 수 있습니다.
            val maxRadius = min(abs(rect.width()), abs(rect.height())) / 2f
            // 모서리 반지름을 제한
            val lefTopCorner = min(_lefTopRadius, maxRadius)
            // Each radius is capped at half of the shorter side. Example: in a 100x40 rect, a
            // radius of 30 is reduced to 20, so the two curves on each short side meet at its
            // middle.
            val rightTopCorner = min(_rightTopRadius, maxRadius)
            val rightBottomCorner = min(_rightBottomRadius, maxRadius)
            val leftBottomCorner = min(_leftBottomRadius, maxRadius)

            val roundRectPath = Path()
            // The path runs clockwise from the top edge. Each corner is a quadratic curve whose
            // control point is the rect corner, which approximates a quarter circle rather than
            // drawing an exact arc.
            roundRectPath.moveTo(left + lefTopCorner, top) // 시작점 (왼쪽 상단)
            roundRectPath.lineTo(right - rightTopCorner, top) // 상단 선
            roundRectPath.quadTo(right, top, right, top + rightTopCorner) // 오른쪽 상단 둥근 모서리
            roundRectPath.lineTo(right, bottom - rightBottomCorner) // 오른쪽 선
            roundRectPath.quadTo(right, bottom, right - rightBottomCorner, bottom) // 오른쪽 하단 둥근 모서리
            roundRectPath.lineTo(left + leftBottomCorner, bottom) // 하단 선
            roundRectPath.quadTo(left, bottom, left, bottom - leftBottomCorner) // 왼쪽 하단 둥근 모서리
            roundRectPath.lineTo(left, top + lefTopCorner) // 왼쪽 선
            roundRectPath.quadTo(
                left,
                top,
                left + lefTopCorner,
                top
            ) // 왼쪽 상단 둥근 모서리 (닫기)
            roundRectPath.close() // 경로 닫기

            return roundRectPath
        }

        //글자의 출력 사이즈(박스 사이즈를 구함)
        fun getTextBoxSize(_text: String, _fontSize: Float): RectF {
            // A zero size returns an empty rect. Otherwise this sets textPaint.textSize, and that
            // size stays on the paint after the call. The box always starts at the origin.
            if (_fontSize == 0.0f) return RectF()

            textPaint.textSize = _fontSize
            val strWidth = textPaint.measureText(_text)
            val fontMetrics: Paint.FontMetrics = textPaint.getFontMetrics()
            val strHeight = fontMetrics.descent - fontMetrics.ascent

            return RectF(0.0f, 0.0f, strWidth, strHeight)
        }

        /**
         * Returns true when the increasing-angle arc from _angle1 to _angle2 is shorter than 180°.
         * With y growing downward, increasing angles turn clockwise on screen. Example: 350→10 has
         * delta 20 and returns true, 10→350 has delta 340 and returns false, and equal angles or a
         * 180° gap return false.
         */
        fun isClockwise(_angle1: Double, _angle2: Double): Boolean {
            val deltaAngle = (_angle2 - _angle1 + 360) % 360
            // 만약 시작 각도와 끝 각도의 차이가 0보다 크고 180보다 작으면 시계 방향
            return deltaAngle > 0 && deltaAngle < 180
        }

        /**
         * The typeface stays on textPaint for all later text calls until this method is called
         * again.
         */
        fun setFont(_weight: String) {
            textPaint.typeface = DFontManager.getTypeface(_weight)
        }

        // 밀도가 바뀌면 기본 대시 패턴을 밀도에 맞게 다시 계산한다
        var displayDensity = 1.0f
            set(value) {
                // Each entry is rebuilt from orgDashPatterns, which is never modified, so repeated
                // settings do not compound. Example: a density of 2 turns DASHED [10,2.5] into
                // [20,5], and SOLID stays null. Until the first assignment, dashPatterns is the
                // same array object as orgDashPatterns, because the initial 1.0f does not run this
                // setter.
                field = value
                val patterns: MutableList<FloatArray?> = ArrayList<FloatArray?>()
                for (pattern in orgDashPatterns) {
                    var scaledPattern: FloatArray? = null
                    if (pattern != null) {
                        val scaledPatternList: MutableList<Float> = ArrayList<Float>(pattern.size)
                        for (i in pattern) {
                            scaledPatternList.add(i * value)
                        }
                        scaledPattern = scaledPatternList.toFloatArray()
                    }
                    patterns.add(scaledPattern)
                }
                dashPatterns = patterns.toTypedArray()
            }

        /**
         * Base lengths in density-independent units, listed in the same order as the LineStyle
         * constants 0 to 5.
         */
        private val orgDashPatterns: Array<FloatArray?> = arrayOf(
            null, // SOLID
            floatArrayOf(10.0f, 2.5f), // DASHED
            floatArrayOf(1.0f, 2.5f),  // DOTTED
            floatArrayOf(10.0f, 2.5f, 1.0f, 2.5f), // DASH_DOT
            floatArrayOf(10.0f, 2.5f, 1.0f, 2.5f, 1.0f, 2.5f), // DASH_DOT_DOT
            floatArrayOf(3.0f, 3.0f)  // DASH_FOR_GRID
        )

        // 스타일에 대해서 미리 special pen 만들어 놓는다.
        private var dashPatterns = orgDashPatterns
    }
}
