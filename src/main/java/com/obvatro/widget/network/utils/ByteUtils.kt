package com.obvatro.widget.network.utils

/**
 * 패킷 로그와 설정값에 쓰는 16진수 변환.
 */
object ByteUtils {
    @JvmStatic
    fun toHexString(bytes: ByteArray): String = toHexString(bytes, 0, bytes.size)

    /** [start] 부터 [len] 바이트를 두 자리 대문자 16진수로 이어 쓴다. */
    @JvmStatic
    fun toHexString(bytes: ByteArray, start: Int, len: Int): String {
        val sb = StringBuilder(len * 2)
        for (i in start until start + len) sb.append(String.format("%02X", bytes[i]))
        return sb.toString()
    }

    /** "24", "0x24", "24 03" 처럼 쓴 16진수를 바이트로 바꾼다. 형식이 틀리면 null. */
    @JvmStatic
    fun toBytesFromHexString(hex: String): ByteArray? {
        val s = hex.removePrefix("0x").removePrefix("0X").replace(" ", "")
        if (s.isEmpty() || s.length % 2 != 0) return null
        return try {
            ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        } catch (e: NumberFormatException) {
            null
        }
    }
}
