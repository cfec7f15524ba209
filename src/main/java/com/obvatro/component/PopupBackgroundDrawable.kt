/*
 * Paints a popup's background as three stacked layers on every draw: a fill colour, then a bitmap
 * image when the layout currently holds a shader, then a border on top. Each layer is delegated to
 * a Util helper. All three share one corner radius, converted to pixels from attrs.borderRadius,
 * and the same attrs.bgOpacity. Alpha and colour filters set on the drawable are ignored.
 */
package com.obvatro.component

import android.content.Context
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

import com.obvatro.common.Util
import com.obvatro.component.attributes.DPopupAttributes

class PopupBackgroundDrawable(
    private val context: Context,
    private val attrs: DPopupAttributes,
    private val layout: DPopup.PopupLayout,
    private val popup: DPopup
) : Drawable() {
    override fun draw(canvas: Canvas) {
        // The radius is converted on each draw, so a change to borderRadius shows on the next
        // invalidate without rebuilding the drawable.
        val _radiusPxF = Util.convertDValueXVRToPx(context, attrs.borderRadius).toFloat()
        val _boundsF = RectF(bounds.left.toFloat(), bounds.top.toFloat(), bounds.right.toFloat(), bounds.bottom.toFloat())

        // The order of the three calls sets the stacking: the colour goes first, the image is
        // painted over it, and the border is drawn last so nothing covers it.
        drawBackgroundColor(canvas, _radiusPxF, _boundsF)

        /** drawBackgroundImage */
        layout.backgroundBitmapShader?.let { shader ->
            drawBackgroundImage(canvas, _radiusPxF, _boundsF, shader, layout.backgroundBitmapWidth, layout.backgroundBitmapHeight)
        }

        // The border receives the integer bounds rect, while the colour and image layers receive
        // the float copy built above.
        drawBorder(canvas, _radiusPxF)
    }

    /**
     * Opacity comes from attrs.bgOpacity, which is passed to every Util helper, not from this
     * method.
     */
    override fun setAlpha(alpha: Int) {
        //not implement
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        //not implement
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity(): Int {
        // Reported as translucent, so the system never treats this drawable as fully hiding what
        // lies beneath it.
        return PixelFormat.TRANSLUCENT
    }

    /**
     * drawBackgroundColor
     * 최초 배경색을 그린다.
     */
    private fun drawBackgroundColor(canvas: Canvas, _radiusPxF: Float, _boundsF: RectF){
        Util.drawBackgroundColor(
            attrs,
            canvas,
            _radiusPxF,
            _boundsF,
            Util.ButtonState.DEFAULT,
            attrs.bgOpacity
        )
    }

    /**
     * drawBackgroundImage
     * 이전 background color 위에 이미지를 그린다.
     */
    private fun drawBackgroundImage(canvas: Canvas, _radiusPxF: Float, _boundsF: RectF, _bitmapShader: BitmapShader, _bitmapWidth: Float, _bitmapHeight: Float){
        Util.drawBackgroundImage(
            context,
            popup.attrs(),
            canvas,
            _radiusPxF,
            _boundsF,
            _bitmapShader,
            _bitmapWidth,
            _bitmapHeight,
            attrs.bgOpacity
        )
    }

    /**
     * drawBorder
     * borderWidth, borderColor, borderAlpha
     * borderRadius
     */
    private fun drawBorder(canvas: Canvas, _radiusPxF: Float){
        Util.drawBorder(
            context,
            popup.attributesD,
            canvas,
            _radiusPxF,
            bounds,
            Util.ButtonState.DEFAULT,
            attrs.bgOpacity
        )
    }
}
