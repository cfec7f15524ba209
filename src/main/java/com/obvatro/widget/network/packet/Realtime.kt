/*
 * Encodes and decodes framed records, each a 7-byte header (kind byte, flag byte, two-byte gUBN,
 * three ASCII length digits) followed by that many data bytes. parse reads back-to-back records
 * from a buffer until it is exhausted, and toByteArray writes one record back out. Assigning data
 * keeps dataType and rLEN in step with the payload.
 */
package com.obvatro.widget.network.packet

import com.obvatro.widget.network.packet.data.DataType
import com.obvatro.widget.network.utils.ByteUtils
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer

class Realtime : Packet() {

    companion object {

        const val HEADER_LENGTH = 7

        fun parse(buffer: ByteBuffer): List<Realtime> {
            val list = mutableListOf<Realtime>()
            var realtime: Realtime

            // Records are read back to back; a header cut short ends parsing, so trailing partial
            // bytes are dropped rather than returned.
            while (buffer.remaining() > 0) {
                realtime = Realtime()

                try {
                    realtime.rKND = buffer.get()
                    realtime.rFLG = buffer.get()
                    buffer.get(realtime.gUBN)
                    buffer.get(realtime.rLEN)
                } catch (e: BufferUnderflowException) {
                    // header is incomplete, stop with what was parsed so far
                    break
                }

                // rLEN holds ASCII digits, so "012" gives 12; a header whose length bytes are not
                // digits throws NumberFormatException here, which is not caught.
                val len = String(realtime.rLEN).toInt()

                if (len > 0) {
                    // if len is more than buffer.remaining then read only the remaining bytes
                    val realLen = if (len <= buffer.remaining()) len else buffer.remaining()
                    val data = ByteArray(realLen)

                    try {
                        buffer.get(data)
                        realtime.data = data
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                list.add(realtime)
            }

            return list
        }

        fun parse(bytes: ByteArray): List<Realtime> {
            return parse(ByteBuffer.wrap(bytes))
        }
    }

    var data: ByteArray? = null
        set(value) {
            field = value

            if (value != null) {
                // data!! reads the field just assigned, so it is the same array as value.
                dataType = Packet.detectDataType(data!!)
                rLEN = String.format("%03d", value.size).toByteArray()
            }
        }

    var dataType: DataType? = null

    var rFLG: Byte = 0x00

    var rKND: Byte = 0x00

    var gUBN: ByteArray = ByteArray(2)

    var rLEN: ByteArray = ByteArray(3)

    override fun toByteArray(): ByteArray {
        val dataLength = data?.size ?: 0
        val buffer = ByteBuffer.allocate(HEADER_LENGTH + dataLength)

        buffer.put(rKND)
        buffer.put(rFLG)
        buffer.put(gUBN)
        // The length is rebuilt from the real data size, so 7 data bytes write "007" into a 10 + 4
        // = 14 byte... header 7 plus 7 data gives a 14-byte array.
        rLEN = String.format("%03d", dataLength).toByteArray()
        buffer.put(rLEN)
        data?.let { buffer.put(it) }

        return buffer.array()
    }

    override fun toString(): String {
        val builder = StringBuilder()

        builder.apply {
            append(String.format("[%s]%n", Realtime::class.java.simpleName))
            // Masking with 0xFF stops sign extension, so bytes above 0x7F print as characters 128
            // to 255.
            append(String.format("RKND: [0x%02X] [%c]%n", rKND, (rKND.toInt() and 0xFF).toChar()))
            append(String.format("RFLG: [0x%02X] [%c]%n", rFLG, (rFLG.toInt() and 0xFF).toChar()))
            append(String.format("GUBN: [%s] [%s]%n", ByteUtils.toHexString(gUBN), String(gUBN)))
            append(String.format("RLEN: [%s] [%s]%n", ByteUtils.toHexString(rLEN), String(rLEN)))
            append(String.format("DATA.TYPE: [%s]%n", dataType))
            append(String.format(
                    "DATA: [length: %d] [%s]%n",
                    data?.size ?: 0,
                    data?.let { String(it) } ?: ""))
            append(String.format(
                    "DATA.HEX: [%s]%n",
                    data?.let { ByteUtils.toHexString(it) } ?: ""))
        }

        return builder.toString()
    }
}
