/*
 * Pairs a mutable index with its ElementConfig, equal when both fields match, and supplies a
 * static helper that XORs a string's characters with two alternating keys.
 */
package com.dalleria.mtranskey.util

import com.dalleria.mtranskey.config.ElementConfig
import com.dalleria.mtranskey.timing.TimeConstants

data class IndexedSetting(
    var index: Int = 0,
    var settings: ElementConfig = ElementConfig()
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IndexedSetting) return false
        return index == other.index && settings == other.settings
    }

    override fun toString(): String =
        "${TimeConstants.xorDecode("")}$index${TimeConstants.xorDecode("")}$settings)"

    companion object {
        @JvmStatic
        fun decode(value: Any?): String {
            val chars = (value as String).toCharArray()
            var i = chars.size - 1
            // Walks backwards: for three characters, indices 2 and 0 take 0x3F and index 1 takes
            // 0x0B, so running it twice restores the input.
            while (i >= 0) {
                chars[i] = (chars[i].code xor 0x3F).toChar(); i--
                if (i >= 0) { chars[i] = (chars[i].code xor 0x0B).toChar(); i-- }
            }
            return String(chars)
        }
    }
}
