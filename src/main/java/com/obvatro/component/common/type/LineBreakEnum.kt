/*
 * Parses a line-break string such as "ellipsis-end" into its constant by exact comparison.
 */
package com.obvatro.component.common.type

enum class LineBreakEnum(val str: String) {
    WORDWRAP("word-wrap"),
    CHARWRAP("char-wrap"),
    ELLIPSIS_FRONT("ellipsis-front"),
    ELLIPSIS_MIDDLE("ellipsis-middle"),
    ELLIPSIS_END("ellipsis-end"),
    /**
     * ELLIPSIS_NON is matched by "none", not by "ellipsis-non".
     */
    ELLIPSIS_NON("none");

    companion object {
        /**
         * This form never returns null. Unknown input falls back to ELLIPSIS_NON, and so does
         * wrongly cased input such as "Word-Wrap".
         */
        fun getType(_value: String): LineBreakEnum {
            return getType(_value, ELLIPSIS_NON)
        }

        fun getType(_value: String, _default: LineBreakEnum): LineBreakEnum {
            if (_value == ELLIPSIS_NON.str) return ELLIPSIS_NON
            if (_value == WORDWRAP.str) return WORDWRAP
            if (_value == CHARWRAP.str) return CHARWRAP
            if (_value == ELLIPSIS_FRONT.str) return ELLIPSIS_FRONT
            if (_value == ELLIPSIS_MIDDLE.str) return ELLIPSIS_MIDDLE
            if (_value == ELLIPSIS_END.str) return ELLIPSIS_END

            return _default
        }
    }
}
