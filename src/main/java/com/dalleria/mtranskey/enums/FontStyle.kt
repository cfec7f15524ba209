/*
 * Font style bit flags, each in its own hex digit, so they combine with bitwise or.
 */
package com.dalleria.mtranskey.enums

class FontStyle {
    companion object {
        val NONE: Int = 0x0000
        val FLAG_1: Int = 0x0001
        val FLAG_16: Int = 0x0010
        val FLAG_256: Int = 0x0100
        val BOLD: Int = FLAG_1
        val UNDERLINE: Int = FLAG_16
        val ITALIC: Int = FLAG_256
    }
}
