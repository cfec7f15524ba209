/*
 * Paints a component's background from its attributesD in layers: background color first, then a
 * background bitmap or nine-patch, then the border unless isBoardColorHide returns true, and the
 * shadow last. Subclasses only fix the button state and the border-hide callback. The shadow is
 * skipped whenever a background drawable exists or shadowColor is 0.
 */
package com.obvatro.component.drawable

import android.content.Context
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.NinePatchDrawable
import android.view.View
import android.view.ViewGroup
import com.obvatro.common.Util
import com.obvatro.component.attributes.DBaseAttributes
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.manager.DLog

/**
 * 렌더링에 필요한 모든것을 담은 드로어블!
 */
sealed class BaseDrawable(
    private val comp: DCommonCompProtocol,
    private val buttonState: Util.ButtonState,
    private val backgroundDrawable: Drawable?,
    private val isBoardColorHide: () -> Boolean = { false }
) : Drawable() {
    val view: View = comp as View
    val context: Context = view.context

    override fun draw(canvas: Canvas) =
        comp.attributesD.let { attributes ->
            val cornerRadius = Util.convertDValueXVRToPx(context, attributes.borderRadius).toFloat()
            val rectF = RectF(bounds.left.toFloat(), bounds.top.toFloat(), bounds.right.toFloat(), bounds.bottom.toFloat())
            // A missing opacity becomes -1, which is passed to every Util drawing call.
            val opacity = attributes.opacity?.floatValue ?: -1.0f
            Util.drawBackgroundColor(attributes, canvas, cornerRadius, rectF, buttonState, opacity)

            // 백그라운드 이미지 혹은 나인패치 그리기
            drawBackgroundImageOrNinePatch(canvas, cornerRadius, rectF, opacity)

            if (!isBoardColorHide()) {
                Util.drawBorder(context, attributes, canvas, cornerRadius, rectF, buttonState, opacity)
            }

            drawShadow(attributes, canvas, rectF)
        }

    private fun drawShadow(attributes: DBaseAttributes, canvas: Canvas, rectF: RectF) {
        if (attributes.shadowColor == 0 || backgroundDrawable != null) return
        val parent = view.parent
        val viewGroup = parent as? ViewGroup
        // Turning off parent clipping lets the shadow be seen when it extends beyond this view's
        // bounds.
        viewGroup?.clipChildren = false
        Util.drawShadow(context, canvas, attributes, rectF)
    }

    // Any error is logged and returned as a failure instead of thrown. draw ignores the result, so
    // the border and shadow still get drawn.
    private fun drawBackgroundImageOrNinePatch(
        canvas: Canvas, cornerRadius: Float, rectF: RectF, opacity: Float = -1.0f
    ): Result<Unit> =
        try {
            backgroundDrawable?.run {
                when (this) {
                    is BitmapDrawable -> {
                        // A clamped shader samples the bitmap, and the bitmap's own pixel size is
                        // passed along with the target rect.
                        val shader = BitmapShader(this.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                        val backgroundWidth = this.bitmap.width.toFloat()
                        val backgroundHeight = this.bitmap.height.toFloat()

                        Util.drawBackgroundImage(
                            context,
                            comp.attributesD,
                            canvas,
                            cornerRadius,
                            rectF,
                            shader,
                            backgroundWidth,
                            backgroundHeight,
                            opacity)
                    }

                    is NinePatchDrawable -> {
                        // The nine-patch takes this drawable's bounds so it stretches to the view
                        // area. This changes the bounds on the passed-in drawable itself.
                        bounds = this@BaseDrawable.bounds
                        draw(canvas)
                    }

                }
            }

            Result.success(Unit)
        } catch (e: Throwable) {
            DLog.e(this, "BaseDrawable backgroundDrawable error : " + e.message)
            Result.failure(e)
        }



    // Alpha and color filters are ignored; transparency comes only from the attributes' opacity.
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {

    }
    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity(): Int {
        // Rounded corners and opacity leave pixels uncovered, so it reports TRANSLUCENT.
        return PixelFormat.TRANSLUCENT
    }
}
