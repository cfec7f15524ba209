/*
 * Maps "left" and "right" exactly to LEFT and Right. Other input gives the default or null.
 */
package com.obvatro.component.common.type

enum class NoneLeftRight(val str: String) {
    NONE(""),
    LEFT("left"),
    Right("right");

    companion object {
        fun getType(_value: String): NoneLeftRight? {
            return getType(_value, null)
        }

        fun getType(_value: String, _default: NoneLeftRight?): NoneLeftRight? {
            // An empty string matches NONE, so it never reaches the default.
            if (_value == NONE.str) return NONE
            if (_value == LEFT.str) return LEFT
            if (_value == Right.str) return Right
            return _default
        }
    }
}
