package com.dalleria.mtranskey.util

// Readers of hidden text that the keypad names but doesn't hold: each hands its input back as it is (no decoding).

object TextDecoder {
    @JvmStatic
    fun decode(value: Any?): String = value as String
}

object TagDecoder {
    @JvmStatic
    fun decode(value: Any?): String = value as String
}

object KeyDecoder {
    @JvmStatic
    fun decode(value: Any?): String = value as String
}

object StringDecoder {
    @JvmStatic
    fun decode(value: Any?): String = value as String
}

fun decodeXorString(value: Any?): String = value as String
