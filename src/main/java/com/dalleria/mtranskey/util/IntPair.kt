/*
 * Holds two mutable integers, equal when both match, and supplies a helper that XORs a string's
 * characters with alternating keys 0x34 and 0x4D.
 */
package com.dalleria.mtranskey.util

import com.dalleria.mtranskey.CipherStub

data class IntPair(
    var first: Int = 0,
    var second: Int = 0
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IntPair) return false
        return first == other.first && second == other.second
    }

    override fun toString(): String =
        "${IndexedSetting.decode("")}$first${CipherStub.xorDecode("")}$second)"

    companion object {
        @JvmStatic
        fun decode(value: Any?): String {
            // A null or non-String argument makes this cast throw.
            val chars = (value as String).toCharArray()
            var i = chars.size - 1
            // From the end: the last character takes 0x34, the previous one 0x4D, alternating down
            // to index 0.
            while (i >= 0) {
                chars[i] = (chars[i].code xor 0x34).toChar(); i--
                if (i >= 0) { chars[i] = (chars[i].code xor 0x4D).toChar(); i-- }
            }
            return String(chars)
        }
    }
}
