/*
 * Effect bit flags, each in its own hex digit, so they combine with or and test with and without
 * overlap.
 */
package com.dalleria.mtranskey.enums

class Effect {
    companion object {
        val NONE: Int = 0x0000
        val FLAG_1: Int = 0x0001
        val FLAG_16: Int = 0x0010
        val FLAG_256: Int = 0x0100
        val FLAG_4096: Int = 0x1000
        val TINT: Int = FLAG_1
        val BUBBLE: Int = FLAG_16
        val WATER: Int = FLAG_256
        val PREVIEW: Int = FLAG_4096
    }
}
