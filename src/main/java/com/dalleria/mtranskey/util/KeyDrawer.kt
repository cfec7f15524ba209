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
    var shape = DrawStyle.DEFAULT

    fun drawBorder(border: RectF) {
        if (keyView.theme.keyStyle.strokeWidth > 0) {
            val paint = Paint()
            paint.color = keyView.theme.keyStyle.strokeColor
            paint.strokeWidth = keyView.theme.keyStyle.strokeWidth
            paint.style = Paint.Style.STROKE
            paint.isAntiAlias = true
            canvas.drawRoundRect(border, keyView.theme.keyStyle.roundRadius, keyView.theme.keyStyle.roundRadius, paint)
        }
    }

    fun drawLabel() {
        val yRatio = keyView.theme.keyStyle.labelScale
        if (keyView.theme.labelInfo != null && keyView.theme.keyStyle.labelPosition != null) {
            val keyWidth = bounds.width()

            val paint = Paint()
            paint.color = keyView.theme.keyStyle.textColor
            paint.textSize = bounds.height() * yRatio
            paint.style = Paint.Style.FILL
            paint.isAntiAlias = true
            paint.typeface = TypefaceCache.provider.getInstance().getTypeface(context, keyView.theme.keyStyle.labelFont)

            if (keyView.theme.keyStyle.labelFlags.and(FontStyle.BOLD) == FontStyle.BOLD) {
                paint.isFakeBoldText = true
            }

            if (keyView.theme.keyStyle.labelFlags.and(FontStyle.UNDERLINE) == FontStyle.UNDERLINE) {
                paint.isUnderlineText = true
            }

            if (keyView.theme.keyStyle.labelFlags.and(FontStyle.ITALIC) == FontStyle.ITALIC) {
                paint.textSkewX = -0.25f
            }

            val textBounds = Rect()
            paint.getTextBounds(keyView.theme.labelInfo!!.label, 0, keyView.theme.labelInfo!!.label.length, textBounds)
            if (textBounds.width() > keyWidth) {
                val ratio2 = keyWidth / textBounds.width()
                paint.textScaleX = ratio2
            }

            val offsetX: Float = if (keyView.theme.keyStyle.labelPosition!!.endsWith(StringDecoder.decode(""))) {
                bounds.width() * 0.1f
            } else if (keyView.theme.keyStyle.labelPosition!!.endsWith(decodeString(""))) {
                canvas.width / 2 - paint.measureText(keyView.theme.labelInfo!!.label) / 2
            } else {
                canvas.width - paint.measureText(keyView.theme.labelInfo!!.label) - bounds.width() * 0.1f
            }

            val offsetY: Float = if (keyView.theme.keyStyle.labelPosition!!.startsWith(StringDecoder.decode(""))) {
                val text = bounds.height() - paint.descent() - bounds.height() * 0.1f
                text
            } else {
                val text = -paint.ascent() + bounds.height() * 0.1f
                text
            }

            canvas.drawText(keyView.theme.labelInfo!!.label, offsetX, offsetY, paint)
        }
    }

    fun drawContent() {
        val yRatio = keyView.theme.keyStyle.contentScale
        val contentInfo = keyView.theme.contentInfo

        if (contentInfo != null) {
            val keyWidth = bounds.width()
            val keyHeight = bounds.height() * yRatio

            if (contentInfo.iconRes != 0) {
                val bitmap = MTUtil.getBitmap(context, contentInfo.iconRes)!!
                var bitmapWidth = bitmap.width * keyHeight / bitmap.height

                if (bitmapWidth > keyWidth) {
                    bitmapWidth = keyWidth
                }

                val scaled = Bitmap.createScaledBitmap(bitmap, bitmapWidth.toInt(), keyHeight.toInt(),  false)
                val x = canvas.width / 2 - bitmapWidth / 2
                val y = canvas.height / 2 - keyHeight / 2
                val paint = Paint()
                paint.colorFilter = PorterDuffColorFilter(keyView.theme.keyStyle.contentColor, PorterDuff.Mode.SRC_ATOP)
                canvas.drawBitmap(scaled, x, y, paint)
            } else {
                val paint = Paint()
                paint.textSize = keyHeight
                paint.color = keyView.theme.keyStyle.contentColor
                paint.style = Paint.Style.FILL
                paint.textAlign = Paint.Align.CENTER
                paint.isAntiAlias = true
                paint.typeface = TypefaceCache.provider.getInstance().getTypeface(context, keyView.theme.keyStyle.contentFont)

                if (keyView.theme.keyStyle.contentFlags.and(FontStyle.BOLD) == FontStyle.BOLD) {
                    paint.isFakeBoldText = true
                }

                if (keyView.theme.keyStyle.contentFlags.and(FontStyle.UNDERLINE) == FontStyle.UNDERLINE) {
                    paint.isUnderlineText = true
                }

                if (keyView.theme.keyStyle.contentFlags.and(FontStyle.ITALIC) == FontStyle.ITALIC) {
                    paint.textSkewX = -0.25f
                }

                val bounds = Rect()
                paint.getTextBounds(keyView.theme.contentInfo!!.label, 0, keyView.theme.contentInfo!!.label.length, bounds)
                if (bounds.width() > keyWidth) {
                    val ratio2 = keyWidth / bounds.width()
                    paint.textScaleX = ratio2
                }

                val y = if (shape == DrawStyle.ALTERNATE) {
                    canvas.height / 2.0f + bounds.height() / 2.0f - bounds.bottom
                } else {
                    var offset = canvas.height / 2 - (paint.descent() + paint.ascent()) / 2
                    if (keyView.theme.labelInfo != null && keyView.theme.keyStyle.labelPosition != null) {
                        offset += if (keyView.theme.keyStyle.labelPosition!!.startsWith(decodeString(""))) {
                            canvas.height * -0.18f
                        } else {
                            canvas.height * 0.08f
                        }
                    }
                    offset
                }

                canvas.drawText(keyView.theme.contentInfo!!.label, canvas.width / 2.0f, y, paint)
            }
        }
    }

    fun drawShadow() {
        val paint = Paint()
        paint.color = keyView.theme.keyStyle.shadowColor
        paint.setShadowLayer(shadowRadius, 0f, 0f, keyView.theme.keyStyle.shadowColor)
        canvas.drawRoundRect(bounds, keyView.theme.keyStyle.rectRadius, keyView.theme.keyStyle.rectRadius, paint)
    }

    fun drawBackground() {
        val cornerRadius = if (shape == DrawStyle.DEFAULT) keyView.theme.keyStyle.roundRadius else keyView.theme.keyStyle.rectRadius

        if (keyView.theme.keyStyle.background.imageRes != 0) {
            val bitmap = BitmapFactory.decodeResource(context.resources, keyView.theme.keyStyle.background.imageRes)
            val roundDrawable = RoundedBitmapDrawableFactory.create(context.resources, bitmap)
            roundDrawable.cornerRadius = cornerRadius
            roundDrawable.bounds = bounds.run { Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt()) }
            roundDrawable.draw(canvas)
        } else {
            val paint = Paint()
            paint.color = keyView.theme.keyStyle.background.color
            paint.style = Paint.Style.FILL
            paint.isAntiAlias = true
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint)
        }
    }
}
