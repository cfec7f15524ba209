/*
 * Maps exactly "top" or "bottom" to TOP or BOTTOM. Any other string, including uppercase, returns
 * the default, which the one-argument form passes as null.
 */
package com.obvatro.component.common.type

enum class TopBottom(val str: String) {
    TOP("top"),
    BOTTOM("bottom");

    companion object {
        fun getType(_value: String): TopBottom? {
            return getType(_value, null)
        }

        fun getType(_value: String, _default: TopBottom?): TopBottom? {
            if (_value == TOP.str) return TOP
            if (_value == BOTTOM.str) return BOTTOM
            return _default
        }
    }
}
