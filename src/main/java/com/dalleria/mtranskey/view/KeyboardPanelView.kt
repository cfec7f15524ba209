/*
 * A ConstraintLayout panel holding a GroupConfig and an MTKeyboard, set by the last constructor or
 * assigned later.
 */
package com.dalleria.mtranskey.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.dalleria.mtranskey.MTKeyboard
import com.dalleria.mtranskey.config.GroupConfig

@SuppressLint("ViewConstructor")
class KeyboardPanelView : ConstraintLayout {

    /**
     * Unset after the three standard view constructors; reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var layout: GroupConfig
    lateinit var keyboard: MTKeyboard

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    @JvmOverloads
    constructor(context: Context) : super(context)



    /**
     * Only constructor that assigns both lateinit properties.
     */
    @JvmOverloads
    constructor(context: Context, layout: GroupConfig, keyboard: MTKeyboard) : super(context) {
        this.layout = layout
        this.keyboard = keyboard

    }
}
