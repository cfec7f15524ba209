/*
 * Draws with the DEFAULT button state and can hide the border through the caller's
 * isBoardColorHide callback.
 */
package com.obvatro.component.drawable

import android.graphics.drawable.Drawable
import com.obvatro.common.Util
import com.obvatro.component.common.DCommonCompProtocol

class DefaultDrawable(
    comp: DCommonCompProtocol,
    backgroundDrawable: Drawable? = null,
    isBoardColorHide: () -> Boolean = { false }
): BaseDrawable(comp, Util.ButtonState.DEFAULT, backgroundDrawable, isBoardColorHide)
