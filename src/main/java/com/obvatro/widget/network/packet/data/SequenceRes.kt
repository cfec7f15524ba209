/*
 * Splits a byte array on 0x1F bytes and decodes each piece as a UTF-8 string, keeping only the
 * values in order. A single leading 0x1F is skipped. toByteArray returns an empty array, so this
 * class only reads.
 */
package com.obvatro.widget.network.packet.data

import com.obvatro.widget.network.packet.Packet
import com.obvatro.widget.network.utils.ByteUtils
import java.io.ByteArrayOutputStream

/**
 * Value 만 추출
 */
class SequenceRes : Packet() {

    companion object {
        fun parse(data: ByteArray): SequenceRes {
            return SequenceRes().apply {
                val buffer = ByteArrayOutputStream(32)

                var offset = 0
                // Skipping a leading separator keeps the first value from being an empty string.
                if (data[0] == 0x1F.toByte()) {
                    offset = 1
                }
                for (i in offset until data.size) {
                    val byte = data[i]
                    // Separators in a row give empty values. For example, 41 1F 1F 42 gives "A",
                    // "", "B".
                    if (byte == 0x1F.toByte()) {
                        buffer.flush()
                        val bytes = buffer.toByteArray()
                        val value = String(bytes, Charsets.UTF_8)
                        values.add(value)
                        buffer.reset()
                    } else {
                        buffer.write(byte.toInt())
                    }
                }
                buffer.flush()
                val bytes = buffer.toByteArray()
                // A trailing separator adds no empty value at the end: 41 1F gives just "A".
                if (bytes.isNotEmpty()) {
                    val value = String(bytes, Charsets.UTF_8)
                    values.add(value)
                }
                buffer.close()
            }
        }
    }

    @JvmField
    val values = mutableListOf<String>()

    fun values(): List<String> = values

    override fun toByteArray(): ByteArray = ByteArray(0)

    override fun toString(): String = buildString {
        append(String.format("[%s]%n", SequenceRes::class.java.simpleName))
        append(String.format("values.size: %d%n", values.size))
        for (value in values) {
            val hex = ByteUtils.toHexString(value.toByteArray(Charsets.UTF_8))
            append(String.format("[VALUE] [%s] [%s]%n", hex, value))
        }
    }.toString()
}
