/*
 * Maps exactly "left" or "right" to LEFT or RIGHT and their Gravity flags, with no trimming or
 * case folding. Any other string gives the default, or null in the one-argument form.
 */
package com.obvatro.component.common.type

import android.view.Gravity

enum class LeftRight(val str: String, val defaultNativeValue: Int) {
    LEFT("left", Gravity.LEFT),
    RIGHT("right", Gravity.RIGHT);

    companion object {
        fun getType(_value: String): LeftRight? {
            return getType(_value, null)
        }

        fun getType(_value: String, _default: LeftRight?): LeftRight? {
            if (_value == LEFT.str) return LEFT
            if (_value == RIGHT.str) return RIGHT
            return _default
        }
    }
}
