/*
 * Binds BaseDrawable to an explicitly chosen button state, so the color and border drawing follow
 * that state.
 */
package com.obvatro.component.drawable

import android.graphics.drawable.Drawable
import com.obvatro.common.Util
import com.obvatro.component.common.DCommonCompProtocol

class ButtonDrawable(
    comp: DCommonCompProtocol,
    buttonState: Util.ButtonState,
    backgroundDrawable: Drawable? = null
): BaseDrawable(comp, buttonState, backgroundDrawable)
