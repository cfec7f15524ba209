/*
 * A single keypad key drawn as one generated bitmap. It carries the keyboard and an ElementConfig
 * theme that supplies its style and state type. Only the four-argument constructor sets both
 * lateinit fields, so with the others they must be assigned before redrawKeyImage, initView,
 * applyTint or isAccessibilityDelegated is called. redrawKeyImage paints the background and
 * border, then the content and label, through KeyDrawer at the view's current size. It also sets
 * accessibility from the theme's state type. The tint and alpha methods adjust the finished image
 * for pressed and idle looks.
 */
package com.dalleria.mtranskey.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.dalleria.mtranskey.MTKeyboard
import com.dalleria.mtranskey.config.ElementConfig
import com.dalleria.mtranskey.enums.KeyState
import com.dalleria.mtranskey.util.DrawStyle
import com.dalleria.mtranskey.util.KeyDrawer

class KeyView : StateImageButton {
    lateinit var keyboard: MTKeyboard
    lateinit var theme: ElementConfig

    constructor(context: Context) : super(context) {
        // Every constructor assigns a fresh generated id.
        this.id = View.generateViewId()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.id = View.generateViewId()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        this.id = View.generateViewId()
    }

    constructor(
        context: Context,
        mota: ElementConfig,
        keyboard: MTKeyboard
    ) : super(context) {
        this.id = View.generateViewId()
        this.theme = mota
        this.keyboard = keyboard
        this.setPadding(0, 0, 0, 0)
    }

    fun redrawKeyImage() {
        // Keys whose type is HIDDEN, DISABLED or PRESSED are dropped from accessibility. Any other
        // key gets a new KeyAccessibilityDelegate on every redraw.
        if (!isAccessibilityDelegated()) {
            this.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        } else {
            this.accessibilityDelegate = KeyAccessibilityDelegate(this)
        }
        val w = this.width
        val h = this.height

        // Before layout the width or height is zero, and the call then leaves the current image
        // unchanged. Call it again once the view has a size.
        if (w > 0 && h > 0) {
            val transKeyImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)

            val canvas = Canvas(transKeyImage)

            // Draw background
            val bgRect = RectF().apply {
                this.set(0f, 0f, w.toFloat(), h.toFloat())
                // Insets both sides by half the border width. For example, a 4px border on a
                // 100x60 key gives a rect from (2,2) to (98,58).
                this.inset(theme.style.borderWidth / 2, theme.style.borderWidth / 2)
            }
            KeyDrawer(context, canvas, this, bgRect).apply {
                shape = DrawStyle.KEY
                drawBackground()
                drawBorder(bgRect)
            }

            // Draw content
            val rect = RectF().apply {
                // The content and label area starts at the theme's left and top padding.
                this.set(
                    theme.style.paddingLeft.toFloat(),
                    theme.style.paddingTop.toFloat(),
                    w.toFloat() - theme.style.paddingLeft - theme.style.paddingRight,
                    h.toFloat() - theme.style.paddingTop - theme.style.paddingBottom
                )
            }
            KeyDrawer(context, canvas, this, rect).apply {
                shape = DrawStyle.KEY
                drawContent()
                drawLabel()
            }
            // FIT_XY stretches the bitmap to the view's bounds if the view is later resized
            // without a redraw.
            this.scaleType = ImageView.ScaleType.FIT_XY
            this.setImageBitmap(transKeyImage)
        }
    }

    fun initView() {
        // Applies the theme's idle opacity; resetAlpha restores full opacity.
        alpha = theme.style.alphaValue
    }

    fun resetAlpha() {
        this.alpha = 1.0f
    }

    fun clearTint() {
        this.clearColorFilter()
        this.background.clearColorFilter()
    }

    /**
     * SRC_ATOP paints pressedColor only over the non-transparent pixels of the image and of the
     * background. clearTint removes both filters again.
     */
    fun applyTint() {
        val colorFilter = PorterDuffColorFilter(
            theme.style.pressedColor,
            PorterDuff.Mode.SRC_ATOP
        )

        this.colorFilter = colorFilter
        this.background.colorFilter = colorFilter
    }

    fun isAccessibilityDelegated(): Boolean {
        return theme.type != KeyState.HIDDEN && theme.type != KeyState.DISABLED && theme.type != KeyState.PRESSED
    }
}
