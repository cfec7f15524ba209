/*
 * Holds a mutable label and count, equal when both match, with a static helper that XORs
 * characters with alternating keys 0x1F and 0x0A.
 */
package com.dalleria.mtranskey.util

import com.dalleria.mtranskey.timing.TimeConstants

data class LabeledCount(
    var label: String = "",
    var count: Int = 0
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LabeledCount) return false
        return label == other.label && count == other.count
    }

    override fun toString(): String =
        "${IntPair.decode("")}$label${TimeConstants.xorDecode("")}$count)"

    companion object {
        @JvmStatic
        fun decode(value: Any?): String {
            val chars = (value as String).toCharArray()
            // Starts at the last index, so with an even length index 0 takes 0x0A and with an odd
            // length it takes 0x1F.
            var i = chars.size - 1
            while (i >= 0) {
                chars[i] = (chars[i].code xor 0x1F).toChar(); i--
                if (i >= 0) { chars[i] = (chars[i].code xor 0x0A).toChar(); i-- }
            }
            return String(chars)
        }
    }
}
