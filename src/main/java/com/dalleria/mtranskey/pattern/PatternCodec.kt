/*
 * Converts drawn patterns into byte, digest and Base64 forms. Each cell becomes one byte, row
 * times width plus column, in drawing order. toSha1Bytes digests those bytes, and the string forms
 * Base64-encode without line breaks. parsePattern decodes Base64 and passes the bytes to
 * bytesToPattern.
 */
package com.dalleria.mtranskey.pattern

import android.util.Base64
import com.dalleria.mtranskey.util.IntPair
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object PatternCodec {

    @JvmStatic
    @Deprecated("Use {@link #patternToSha1String(List, int)} instead for better security.")
    fun patternToSha1String2(list: ArrayList<PatternView.Cell>, width: Int): String {
        // Encodes the raw cell bytes directly, with no digest applied.
        val bytes = patternToBytes(list, width)
        return toBase64String(bytes)
    }

    @JvmStatic
    @Deprecated("Use {@link #patternToSha1String(List)} instead for better security.")
    fun patternToSha1String2(list: ArrayList<PatternView.Cell>): String {
        return patternToSha1String2(list, PatternView.patternSize())
    }

    @JvmStatic
    @JvmOverloads
    fun parsePattern(s: String?, width: Int = PatternView.patternSize()): List<PatternView.Cell> {
        val bytes = base64Decode(s)
        return bytesToPattern(bytes, width)
    }

    @JvmOverloads
    fun toHashString(list: List<PatternView.Cell>, width: Int = PatternView.patternSize()): String {
        val sha1Bytes = toSha1Bytes(list, width)
        return toBase64String(sha1Bytes)
    }

    @JvmOverloads
    fun toSha1Bytes(list: List<PatternView.Cell>, width: Int = PatternView.patternSize()): ByteArray {
        val bytes = patternToBytes(list, width)
        return sha1(bytes)
    }

    // Decoding back into cells is not supported; always yields an empty list.
    @JvmOverloads
    fun bytesToPattern(bs: ByteArray, width: Int = PatternView.patternSize()): List<PatternView.Cell> {
        return ArrayList()
    }

    @JvmOverloads
    fun patternToBytes(list: List<PatternView.Cell>, width: Int = PatternView.patternSize()): ByteArray {
        val bytes = ByteArray(list.size)
        for (i in bytes.indices) {
            val cell = list[i]
            // With width 3, row 1 and column 2 give 5. Values over 127 wrap negative, and values
            // over 255 collide with smaller ones.
            bytes[i] = (cell.rowIndex() * width + cell.columnIndex()).toByte()
        }
        return bytes
    }

    private fun sha1(bs: ByteArray): ByteArray {
        try {
            // The digest algorithm name is resolved through IntPair. A missing algorithm is
            // rethrown unchecked, so callers need no try block.
            val instance = MessageDigest.getInstance(IntPair.decode(""))
            return instance.digest(bs)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        }
    }

    private fun toBase64String(bs: ByteArray): String {
        // Flag 2 is Base64.NO_WRAP, which keeps the output on one line.
        return Base64.encodeToString(bs, 2)
    }

    private fun base64Decode(s: String?): ByteArray {
        // Flag 0 is Base64.DEFAULT, which accepts line breaks in the input.
        return Base64.decode(s, 0)
    }
}
