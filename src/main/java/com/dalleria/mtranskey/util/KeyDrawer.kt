/*
 * Paints the layers of one key onto a canvas: a blurred shadow, a rounded background from an image
 * resource or a flat color, an optional stroked border, an optional corner label, and the main
 * content as a tinted bitmap or centered text. Every method reads its colors, scales, radii and
 * font flags from keyView.theme.style. Each method sizes itself from the shared bounds rectangle.
 * The shape field changes the corner radius and the vertical centering of text content. Later
 * draws paint over earlier ones, so the shadow and background must be drawn before the border,
 * label and content.
 */
package com.dalleria.mtranskey.util

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.util.TypedValue
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.dalleria.mtranskey.enums.FontStyle
import com.dalleria.mtranskey.view.KeyView

class KeyDrawer(
    val context: Context,
    val canvas: Canvas,
    val keyView: KeyView,
    val bounds: RectF
) {
    // Blur radius of the key shadow (6dp)
    val shadowRadius =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, Resources.getSystem().displayMetrics)
    /**
     * Selects the corner radius in drawBackground and how text content is centered vertically in
     * drawContent.
     */
    var shape = DrawStyle.DEFAULT

    /**
     * Draws nothing when the stroke width is zero or negative. Canvas strokes are centered on the
     * rectangle's edge, so half the stroke width falls outside border.
     */
    fun drawBorder(border: RectF) {
        if (keyView.theme.style.strokeWidth > 0) {
            val paint = Paint()
            paint.color = keyView.theme.style.borderColor
            paint.strokeWidth = keyView.theme.style.strokeWidth
            paint.style = Paint.Style.STROKE
            paint.isAntiAlias = true
            canvas.drawRoundRect(border, keyView.theme.style.cornerRadius2, keyView.theme.style.cornerRadius2, paint)
        }
    }

    /**
     * Draws only when the theme has both a holder and a labelPosition. Text size is the key height
     * times labelScale, so a 100px-high key at scale 0.2 gets 20px text.
     */
    fun drawLabel() {
        val yRatio = keyView.theme.style.labelScale
        if (keyView.theme.holder != null && keyView.theme.style.labelPosition != null) {
            val keyWidth = bounds.width()

            val paint = Paint()
            paint.color = keyView.theme.style.textColor
            paint.textSize = bounds.height() * yRatio
            paint.style = Paint.Style.FILL
            paint.isAntiAlias = true
            paint.typeface = TypefaceCache.cache.getTypeface(context, keyView.theme.style.fontFamily)

            // fontStyle is a bit set, so bold, underline and italic can be combined and each is
            // tested separately.
            if (keyView.theme.style.fontStyle.and(FontStyle.BOLD) == FontStyle.BOLD) {
                paint.isFakeBoldText = true
            }

            if (keyView.theme.style.fontStyle.and(FontStyle.UNDERLINE) == FontStyle.UNDERLINE) {
                paint.isUnderlineText = true
            }

            if (keyView.theme.style.fontStyle.and(FontStyle.ITALIC) == FontStyle.ITALIC) {
                // A negative horizontal skew leans the glyphs to the right to imitate italics.
                paint.textSkewX = -0.25f
            }

            val textBounds = Rect()
            paint.getTextBounds(keyView.theme.holder!!.label, 0, keyView.theme.holder!!.label.length, textBounds)
            // Condenses overly wide text horizontally instead of shrinking its size. For example,
            // a 125px-wide label on a 100px key gets textScaleX 0.8.
            if (textBounds.width() > keyWidth) {
                val ratio2 = keyWidth / textBounds.width()
                paint.textScaleX = ratio2
            }

            // The first suffix match pins the label 10% of the key width from the left. The second
            // centers it across the canvas. Otherwise it is right-aligned with the same 10%
            // margin.
            val offsetX: Float = if (keyView.theme.style.labelPosition!!.endsWith(StringDecoder.decode(""))) {
                bounds.width() * 0.1f
            } else if (keyView.theme.style.labelPosition!!.endsWith(StringDecoder.decode(""))) {
                canvas.width / 2 - paint.measureText(keyView.theme.holder!!.label) / 2
            } else {
                canvas.width - paint.measureText(keyView.theme.holder!!.label) - bounds.width() * 0.1f
            }

            // A prefix match puts the baseline near the bottom, keeping the descent plus 10% of
            // the height clear. Otherwise the top of the ascent sits 10% below the top.
            val offsetY: Float = if (keyView.theme.style.labelPosition!!.startsWith(StringDecoder.decode(""))) {
                val text = bounds.height() - paint.descent() - bounds.height() * 0.1f
                text
            } else {
                val text = -paint.ascent() + bounds.height() * 0.1f
                text
            }

            canvas.drawText(keyView.theme.holder!!.label, offsetX, offsetY, paint)
        }
    }

    /**
     * A nonzero icon count draws a bitmap, and zero draws the icon's label as text. Both use the
     * key height times contentScale.
     */
    fun drawContent() {
        val yRatio = keyView.theme.style.contentScale
        val contentInfo = keyView.theme.icon

        if (contentInfo != null) {
            val keyWidth = bounds.width()
            val keyHeight = bounds.height() * yRatio

            if (contentInfo.count != 0) {
                // The !! makes a null bitmap throw rather than skip drawing.
                val bitmap = MTUtil.getBitmap(context, contentInfo.count)!!
                var bitmapWidth = bitmap.width * keyHeight / bitmap.height

                // Only the width is clamped, so the height stays keyHeight. For example, a 64x32
                // bitmap at keyHeight 50 wants width 100, which becomes 80 on an 80px-wide key.
                if (bitmapWidth > keyWidth) {
                    bitmapWidth = keyWidth
                }

                val scaled = Bitmap.createScaledBitmap(bitmap, bitmapWidth.toInt(), keyHeight.toInt(),  false)
                val x = canvas.width / 2 - bitmapWidth / 2
                val y = canvas.height / 2 - keyHeight / 2
                val paint = Paint()
                // SRC_ATOP repaints every visible pixel in textColor2 and keeps the bitmap's own
                // alpha, so only its shape survives.
                paint.colorFilter = PorterDuffColorFilter(keyView.theme.style.textColor2, PorterDuff.Mode.SRC_ATOP)
                canvas.drawBitmap(scaled, x, y, paint)
            } else {
                val paint = Paint()
                paint.textSize = keyHeight
                paint.color = keyView.theme.style.textColor2
                paint.style = Paint.Style.FILL
                paint.textAlign = Paint.Align.CENTER
                paint.isAntiAlias = true
                paint.typeface = TypefaceCache.cache.getTypeface(context, keyView.theme.style.fontFace)

                if (keyView.theme.style.fontStyle.and(FontStyle.BOLD) == FontStyle.BOLD) {
                    paint.isFakeBoldText = true
                }

                if (keyView.theme.style.fontStyle.and(FontStyle.UNDERLINE) == FontStyle.UNDERLINE) {
                    paint.isUnderlineText = true
                }

                if (keyView.theme.style.fontStyle.and(FontStyle.ITALIC) == FontStyle.ITALIC) {
                    paint.textSkewX = -0.25f
                }

                // From here on, bounds means the text's bounding box and no longer the key
                // rectangle.
                val bounds = Rect()
                paint.getTextBounds(keyView.theme.icon!!.label, 0, keyView.theme.icon!!.label.length, bounds)
                if (bounds.width() > keyWidth) {
                    val ratio2 = keyWidth / bounds.width()
                    paint.textScaleX = ratio2
                }

                // Centers the visible glyph box. With text bounds from -30 to 5 and a 100px
                // canvas, the baseline is 50 + 17.5 - 5 = 62.5, so the ink spans 32.5 to 67.5.
                val y = if (shape == DrawStyle.ALTERNATE) {
                    canvas.height / 2.0f + bounds.height() / 2.0f - bounds.bottom
                } else {
                    // Centers between ascent and descent. When a label is shown, this shifts up by
                    // 18% of the height if the label sits at the bottom, and down by 8% otherwise.
                    var offset = canvas.height / 2 - (paint.descent() + paint.ascent()) / 2
                    if (keyView.theme.holder != null && keyView.theme.style.labelPosition != null) {
                        offset += if (keyView.theme.style.labelPosition!!.startsWith(StringDecoder.decode(""))) {
                            canvas.height * -0.18f
                        } else {
                            canvas.height * 0.08f
                        }
                    }
                    offset
                }

                canvas.drawText(keyView.theme.icon!!.label, canvas.width / 2.0f, y, paint)
            }
        }
    }

    /**
     * Zero offsets make the blur spread evenly on all sides of the rounded rectangle.
     */
    fun drawShadow() {
        val paint = Paint()
        paint.color = keyView.theme.style.shadowColor
        paint.setShadowLayer(shadowRadius, 0f, 0f, keyView.theme.style.shadowColor)
        canvas.drawRoundRect(bounds, keyView.theme.style.cornerRadius, keyView.theme.style.cornerRadius, paint)
    }

    /**
     * DEFAULT uses the same radius as the border, and any other shape uses the shadow's radius.
     */
    fun drawBackground() {
        val cornerRadius = if (shape == DrawStyle.DEFAULT) keyView.theme.style.cornerRadius2 else keyView.theme.style.cornerRadius

        // A nonzero second value in image is decoded as a drawable resource. The first value is
        // used as the fill color only when the second is zero.
        if (keyView.theme.style.image.second != 0) {
            val bitmap = BitmapFactory.decodeResource(context.resources, keyView.theme.style.image.second)
            val roundDrawable = RoundedBitmapDrawableFactory.create(context.resources, bitmap)
            roundDrawable.cornerRadius = cornerRadius
            roundDrawable.bounds = bounds.run { Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt()) }
            roundDrawable.draw(canvas)
        } else {
            val paint = Paint()
            paint.color = keyView.theme.style.image.first
            paint.style = Paint.Style.FILL
            paint.isAntiAlias = true
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint)
        }
    }
}
