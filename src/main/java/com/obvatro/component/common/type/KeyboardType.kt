/*
 * Turns a keyboard-type string into a KeyboardType constant; input is trimmed and lowercased
 * first, so " EMAIL " matches EMAIL, and unrecognised strings fall back to DEFAULT.
 */
package com.obvatro.component.common.type

enum class KeyboardType(val str: String) {
    DEFAULT("default"),
    NUM("num"),
    URL("url"),
    PASSWORD("password"),
    PHONENUM("phonenum"),
    DECIMAL("decimal"),
    EMAIL("email"),
    PIN("pin"),
    /**
     * PATTREN is matched by the string "pattern", not by its own name.
     */
    PATTREN("pattern");

    companion object {
        fun getType(_value: String): KeyboardType {
            when (_value.trim().lowercase()) {
                DEFAULT.str -> return DEFAULT
                NUM.str -> return NUM
                URL.str -> return URL
                PASSWORD.str -> return PASSWORD
                PHONENUM.str -> return PHONENUM
                DECIMAL.str -> return DECIMAL
                EMAIL.str -> return EMAIL
                PIN.str -> return PIN
                PATTREN.str -> return PATTREN
            }

            // Reached for any unmatched string, including an empty one.
            return DEFAULT
        }
    }
}
