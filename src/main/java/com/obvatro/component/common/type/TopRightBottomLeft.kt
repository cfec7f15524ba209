/*
 * Maps the exact strings "top", "right", "bottom" and "left" to sides. Other input gives the
 * default or null.
 */
package com.obvatro.component.common.type

enum class TopRightBottomLeft(val str: String) {
    TOP("top"),
    RIGHT("right"),
    BOTTOM("bottom"),
    LEFT("left"),
    UNKNOWN("");

    companion object {
        fun getType(_value: String): TopRightBottomLeft? {
            return getType(_value, null)
        }

        fun getType(_value: String, _default: TopRightBottomLeft?): TopRightBottomLeft? {
            if (_value == TOP.str) return TOP
            if (_value == RIGHT.str) return RIGHT
            if (_value == BOTTOM.str) return BOTTOM
            if (_value == LEFT.str) return LEFT
            // UNKNOWN is never matched because "" is not tested; it is returned only when passed
            // as the default.
            return _default
        }
    }
}
