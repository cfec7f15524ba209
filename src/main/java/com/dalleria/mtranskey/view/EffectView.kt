/*
 * Shows two visual effects over the keys of a keypad: a bubble preview above a pressed key and a
 * ripple-like "water" circle that spreads from a key's centre. Each constructor creates one
 * reusable bubble ImageView as the first child. showBubble resizes, moves and redraws that child,
 * and removeBubble hides it. Each showWater call instead adds a new short-lived ImageView that
 * removes itself after its animation. Both effects read key geometry from getGlobalVisibleRect and
 * styling from the KeyView's theme, so the key must already be laid out and have its theme set.
 */
package com.dalleria.mtranskey.view

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import com.dalleria.mtranskey.util.DrawStyle
import com.dalleria.mtranskey.util.KeyDrawer
import com.dalleria.mtranskey.util.toTransparent

/**
 * key Image에 Bubble과 Water를 적용할 View
 */
class EffectView : FrameLayout {
    private lateinit var bubbleView: ImageView
    /**
     * Six dp converted with the system display metrics rather than the context's. It pads the
     * bubble bitmap on every side; the shape is drawn inside this margin.
     */
    private val bubbleMargin = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        6f, Resources.getSystem().displayMetrics
    )

    /**
     * All three constructors do the same setup. The bubble view is added first, so water views
     * added later are drawn above it.
     */
    constructor(context: Context) : super(context) {
        bubbleView = ImageView(context).apply {
            this.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        this.addView(bubbleView)
    }

    constructor(context: Context, attr: AttributeSet?) : super(context, attr) {
        bubbleView = ImageView(context).apply {
            this.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        this.addView(bubbleView)
    }

    constructor(context: Context, attr: AttributeSet?, defStyle: Int) : super(
        context,
        attr,
        defStyle
    ) {
        bubbleView = ImageView(context).apply {
            this.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        this.addView(bubbleView)
    }

    fun showBubble(keyView: KeyView?) {
        if (keyView == null) {
            return
        }
        val pRect = Rect()
        this.getGlobalVisibleRect(pRect)

        val kRect = Rect()
        keyView.getGlobalVisibleRect(kRect)

        this.bubbleView.apply {
            // Worked example: a 100px-tall key, bubbleScale 1.5 and a margin of 18px give a height
            // of 150 + 36 = 186. When the key is taller than it is wide, width reuses that height,
            // so the bubble is square.
            val height = (kRect.height() * keyView.theme.style.bubbleScale + bubbleMargin * 2).toInt()
            val width = if (kRect.height() > kRect.width())
                height
            else
                (kRect.width() * keyView.theme.style.bubbleScale + bubbleMargin * 2).toInt()

            // Centres the bubble horizontally over the key, in this view's own coordinates.
            // Example: with kRect.left 300, pRect.left 0, a key width of 80 and a bubble width of
            // 186, x is 300 + 40 - 93 = 247.
            var x = (kRect.left - pRect.left + kRect.width() / 2 - width / 2).toFloat()
            if (x < pRect.left) {
                x = kRect.left - bubbleMargin
            } else if (pRect.right < x + width) {
                x = kRect.right - width + bubbleMargin
            }

            this.x = x
            // Puts the bubble's bottom edge bubbleOffset above the key's top edge. It is moved
            // down by one margin, so the drawn shape rather than the padded bitmap lines up.
            this.y = (kRect.top - pRect.top - height - keyView.theme.style.bubbleOffset + bubbleMargin).toFloat()
            this.layoutParams = FrameLayout.LayoutParams(width, height)

            // A new bitmap is allocated and drawn on every call. Shadow, background and content
            // are painted in that order into the inset rect, so each layer covers the one before
            // it.
            val image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val c = Canvas(image)
            val rect = RectF().apply {
                this.set(bubbleMargin, bubbleMargin, width.toFloat() - bubbleMargin, height.toFloat() - bubbleMargin)
            }
            KeyDrawer(this.context, c, keyView, rect).apply {
                shape = DrawStyle.BUBBLE
                drawShadow()
                drawBackground()
                drawContent()
            }
            this.scaleType = ImageView.ScaleType.FIT_XY
            this.setImageBitmap(image)
            this.visibility = View.VISIBLE
        }
    }

    fun showWater(keyView: KeyView?) {
        if (keyView == null) {
            return
        }

        val pRect = Rect()
        this.getGlobalVisibleRect(pRect)

        val kRect = Rect()
        keyView.getGlobalVisibleRect(kRect)

        val waterView = ImageView(this.context).apply {
            // The circle is square and sized from the key's height alone. Its centre is the key's
            // centre in this view's coordinates.
            val width = (kRect.height() * keyView.theme.style.waterScale).toInt()
            val x = kRect.left - pRect.left + kRect.width() / 2f
            val y = kRect.top - pRect.top + kRect.height() / 2f
            val left = x - width.toFloat() / 2
            val top = y - width.toFloat() / 2
            this.x = left
            this.y = top

            this.layoutParams = FrameLayout.LayoutParams(width, width)
            val image = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(image)

            Paint().apply {
                this.color = keyView.theme.style.waterColor
                this.style = Paint.Style.FILL
                this.isAntiAlias = true
                val max = width.toFloat() / 2
                // The gradient runs from the full waterColor at the centre to a transparent form
                // of it at the radius. With the corner radius set to half the width, the rounded
                // rect is a filled circle.
                this.shader = RadialGradient(
                    max,
                    max,
                    width.toFloat() / 2,
                    keyView.theme.style.waterColor,
                    keyView.theme.style.waterColor.toTransparent(),
                    Shader.TileMode.CLAMP
                )
                canvas.drawRoundRect(
                    RectF(
                        0f,
                        0f,
                        width.toFloat(),
                        width.toFloat()
                    ),
                    width.toFloat() / 2,
                    width.toFloat() / 2,
                    this
                )
            }
            this.setImageBitmap(image)
        }

        waterView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        this.addView(waterView)

        // Starts at half size and full opacity, then grows to full size and fades out over 500 ms
        // at a linear rate. The end action removes the view, so repeated calls do not leave
        // children behind. Overlapping calls each animate their own view.
        waterView.apply {
            this.alpha = 1f
            this.scaleX = 0.5f
            this.scaleY = 0.5f
            this.animate().setDuration(500)
                .alpha(0f)
                .scaleY(1.0f)
                .scaleX(1.0f)
                .setInterpolator(LinearInterpolator())
                .withEndAction { this@EffectView.removeView(waterView) }
                .start()
        }
    }

    /**
     * Hides the bubble but keeps its last bitmap; the next showBubble redraws it and makes it
     * visible again.
     */
    fun removeBubble() {
        bubbleView.visibility = View.GONE
    }
}
