/*
 * Encodes and decodes the grid request block: a fixed 119-byte header of ASCII fields followed by
 * a data part whose length the header states as five decimal digits. toByteArray writes the fields
 * in declared order and recomputes dlen from data. parse reads the fields back in the same order
 * from the buffer's current position. toString gives a field-by-field dump in hex and as text.
 */
package com.obvatro.widget.network.packet.data

import com.obvatro.widget.network.packet.Packet
import com.obvatro.widget.network.utils.ByteUtils
import java.nio.ByteBuffer
import kotlin.text.Charsets

/**
 * The array sizes plus the four single bytes add up to HEADER_LENGTH, and toByteArray depends on
 * the arrays keeping these sizes to fill its buffer exactly.
 */
open class GridReq : Packet() {
    val grdc: Byte = '$'.code.toByte()
    var gfid: ByteArray = ByteArray(10)
    var nrow: ByteArray = ByteArray(4)
    var scol: ByteArray = ByteArray(16)
    var akey: Byte = 0
    var stat: Byte = 0
    var rsvd: Byte = 0
    var save: ByteArray = ByteArray(80)
    var dlen: ByteArray = ByteArray(5)
    var data: ByteArray? = null

    @Throws(Exception::class)
    override fun toByteArray(): ByteArray {
        val len = data?.size ?: 0

        val byteBuffer = ByteBuffer.allocate(HEADER_LENGTH + len).apply {
            put(grdc)
            put(gfid)
            put(nrow)
            put(scol)
            put(akey)
            put(stat)
            put(rsvd)
            put(save)
            // dlen is recomputed from data on each call, e.g. 37 bytes gives "00037", so any value
            // set earlier is overwritten.
            dlen = String.format("%05d", len).toByteArray()
            put(dlen)
            data?.let { put(it) }
        }

        byteBuffer.flip()
        // array() returns the whole backing array, header plus data, whatever the flip did to
        // position and limit.
        return byteBuffer.array()
    }

    override fun toString(): String {
        val sb = StringBuilder()
        // The class-name line is printed only for a plain GridReq, not for instances of
        // subclasses.
        if (javaClass.simpleName == "GridReq") {
            sb.append(String.format("[%s]%n", javaClass.simpleName))
        }
        sb.append(String.format("GRDC: [0x%02X] [%c]%n", grdc, grdc))
            .append(
                String.format(
                    "GFID: [%s] [%s]%n",
                    ByteUtils.toHexString(gfid),
                    String(gfid, Charsets.UTF_8)
                )
            )
            .append(
                String.format(
                    "NROW: [%s] [%s]%n",
                    ByteUtils.toHexString(nrow),
                    String(nrow, Charsets.UTF_8)
                )
            )
            .append(
                String.format(
                    "SCOL: [%s] [%s]%n",
                    ByteUtils.toHexString(scol),
                    String(scol, Charsets.UTF_8)
                )
            )
            .append(String.format("AKEY: [0x%02X] [%c]%n", akey, akey))
            .append(String.format("STAT: [0x%02X] [%c]%n", stat, stat))
            .append(String.format("RSVD: [0x%02X] [%c]%n", rsvd, rsvd))
            .append(
                String.format(
                    "SAVE: [%s] [%s]%n",
                    ByteUtils.toHexString(save),
                    String(save, Charsets.UTF_8)
                )
            )
            .append(
                String.format(
                    "DLEN: [%s] [%s]%n",
                    ByteUtils.toHexString(dlen),
                    String(dlen, Charsets.UTF_8)
                )
            )
            .append(
                String.format(
                    "DATA: [length: %d] [%s]%n",
                    data?.size ?: 0, data?.let {
                        String(
                            it,
                            Charsets.UTF_8
                        )
                    } ?: ""
                )
            )
            .append(String.format("DATA.HEX: [%s]%n", data?.let { ByteUtils.toHexString(it) } ?: ""))
            .append(String.format("DATA.STR: [%s]", data?.let {
                String(
                    it,
                    Charsets.UTF_8
                ).trim { c -> c <= ' ' }
            } ?: ""))
        return sb.toString()
    }

    companion object {
        /**
         * 1 + 10 + 4 + 16 + 1 + 1 + 1 + 80 + 5 = 119 bytes before the data.
         */
        const val HEADER_LENGTH = 119

        @Throws(Exception::class)
        fun parse(bytes: ByteArray): GridReq {
            return parse(ByteBuffer.wrap(bytes))
        }

        @JvmStatic
        @Throws(Exception::class)
        fun parse(buffer: ByteBuffer): GridReq {
            return GridReq().apply {
                // The marker byte is consumed but not checked; grdc stays '$' whatever was read.
                buffer.get() // GRDC
                buffer.get(gfid)
                buffer.get(nrow)
                buffer.get(scol)
                akey = buffer.get()
                stat = buffer.get()
                rsvd = buffer.get()
                buffer.get(save)
                buffer.get(dlen)

                // A dlen that is not decimal digits throws NumberFormatException to the caller.
                var dataLength = String(dlen, Charsets.UTF_8).toInt()

                // A short buffer clamps the read, e.g. dlen "00042" with 30 bytes left reads 30; a
                // length of zero leaves data null.
                dataLength = if (buffer.remaining() < dataLength) buffer.remaining() else dataLength

                if (dataLength > 0) {
                    val rawData = ByteArray(dataLength)
                    buffer.get(rawData)
                    data = rawData
                }
            }
        }
    }

}
