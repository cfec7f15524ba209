/*
 * Maps the exact, case-sensitive strings "left", "center" and "right" to constants that carry a
 * horizontal Gravity flag. Unmatched input gives the supplied default, and the one-argument
 * getType passes null as that default.
 */
package com.obvatro.component.common.type

import android.view.Gravity

enum class LeftCenterRight(val str: String, val defaultNativeValue: Int) {
    LEFT("left", Gravity.LEFT),
    CENTER("center", Gravity.CENTER_HORIZONTAL),
    RIGHT("right", Gravity.RIGHT);

    companion object {
        fun getType(_value: String): LeftCenterRight? {
            return getType(_value, null)
        }

        fun getType(_value: String, _default: LeftCenterRight?): LeftCenterRight? {
            if (_value == LEFT.str) return LEFT
            if (_value == CENTER.str) return CENTER
            if (_value == RIGHT.str) return RIGHT
            return _default
        }
    }
}
