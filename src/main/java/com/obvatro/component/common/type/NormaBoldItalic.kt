/*
 * Maps "normal", "medium", "bold" or "italic", matched exactly, to a constant that carries a
 * Typeface style. Other strings give the default or null.
 */
package com.obvatro.component.common.type

import android.graphics.Typeface

enum class NormaBoldItalic(val str: String, val defaultNativeValue: Int) {
    /**
     * NORMAL and MEDIUM share Typeface.NORMAL, so only the enum constant, not defaultNativeValue,
     * tells them apart.
     */
    NORMAL("normal", Typeface.NORMAL),
    MEDIUM("medium", Typeface.NORMAL),  // 안드로이드 일때, Medium 이면, normal Bold 이면 Bold
    BOLD("bold", Typeface.BOLD),
    ITALIC("italic", Typeface.ITALIC);

    companion object {
        fun getType(_value: String): NormaBoldItalic? {
            return getType(_value, null)
        }

        fun getType(_value: String, _default: NormaBoldItalic?): NormaBoldItalic? {
            if (_value == NORMAL.str) return NORMAL
            if (_value == BOLD.str) return BOLD
            if (_value == ITALIC.str) return ITALIC
            if (_value == MEDIUM.str) return MEDIUM
            return _default
        }
    }
}
