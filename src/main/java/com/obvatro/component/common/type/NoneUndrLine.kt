/*
 * Parses a text-decoration string: "none", "underline" and "strikethrough" match only exactly.
 * "Underline" or " none" therefore fall through to the default, which is null in the one-argument
 * form.
 */
package com.obvatro.component.common.type

enum class NoneUndrLine(val str: String) {
    NONE("none"),
    UNDRLINE("underline"),
    STRIKETHROUGH("strikethrough");

    companion object {
        fun getType(_value: String): NoneUndrLine? {
            return getType(_value, null)
        }

        fun getType(_value: String, _default: NoneUndrLine?): NoneUndrLine? {
            if (_value == NONE.str) return NONE
            if (_value == UNDRLINE.str) return UNDRLINE
            if (_value == STRIKETHROUGH.str) return STRIKETHROUGH
            return _default
        }
    }
}
