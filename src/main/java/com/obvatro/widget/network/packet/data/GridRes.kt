/*
 * Builds and reads a fixed-layout record: a one-byte code, fixed-width byte fields, a five-digit
 * ASCII length, and then a variable payload. The companion parse reads the fields in the same
 * order that toByteArray writes them, so the two must change together. HEADER_LENGTH sizes the
 * output buffer and must equal the sum of the field widths. toString prints each field as hex and
 * as UTF-8 text.
 */
package com.obvatro.widget.network.packet.data

import com.obvatro.widget.network.packet.Packet
import com.obvatro.widget.network.utils.ByteUtils
import java.nio.ByteBuffer

class GridRes : Packet() {
    /**
     * This is never assigned from input, because parse discards the first byte, so toByteArray
     * always writes 0x24 first.
     */
    val gRDC = 0x24.toByte()
    var gFID = ByteArray(10)
    var nROW = ByteArray(4)
    var sCOL = ByteArray(16)
    var aKEY: Byte = 0
    var sTAT: Byte = 0
    var rSVD: Byte = 0
    var sAVE = ByteArray(80)
    /**
     * This holds the payload length as decimal digit characters; toByteArray recomputes it from
     * data and overwrites it.
     */
    var dLEN = ByteArray(5)
    var data: ByteArray? = null

    companion object {
        // GRDC~DLEN
        const val HEADER_LENGTH = 1 + 10 + 4 + 16 + 1 + 1 + 1 + 80 + 5

        fun parse(data: ByteArray): GridRes {
            val buffer = ByteBuffer.wrap(data)
            return parse(buffer)
        }

        /**
         * Reading starts at the buffer's current position and advances it. The fixed fields throw
         * BufferUnderflowException if fewer than 119 bytes remain.
         */
        fun parse(buffer: ByteBuffer): GridRes {
            return GridRes().apply {
                buffer.get()
                buffer.get(gFID)
                buffer.get(nROW)
                buffer.get(sCOL)
                aKEY = buffer.get()
                sTAT = buffer.get()
                rSVD = buffer.get()
                buffer.get(sAVE)
                buffer.get(dLEN)

                // The length text is parsed as an integer and capped at the remaining bytes:
                // "00012" gives 12, but if only 7 bytes remain, just those 7 are read. Text that
                // is not a number leaves data null.
                val dataLength = String(dLEN, Charsets.UTF_8)
                try {
                    var length = dataLength.toInt()
                    if (buffer.remaining() < length) {
                        length = buffer.remaining()
                    }
                    // A length of zero or less leaves data null rather than an empty array.
                    if (length > 0) {
                        val bytes = ByteArray(length)
                        buffer.get(bytes)
                        data = bytes
                    }
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun toByteArray(): ByteArray {
        val dataLength = data?.size ?: 0

        // For example, a 12-byte payload gives a 131-byte buffer.
        val buffer = ByteBuffer.allocate(HEADER_LENGTH + dataLength)
        buffer.put(gRDC)
        buffer.put(gFID)
        buffer.put(nROW)
        buffer.put(sCOL)
        buffer.put(aKEY)
        buffer.put(sTAT)
        buffer.put(rSVD)
        buffer.put(sAVE)

        // For example, 12 becomes "00012", which fills the five bytes the header reserves.
        dLEN = String.format("%05d", dataLength).toByteArray(Charsets.UTF_8)
        buffer.put(dLEN)

        data?.let { buffer.put(it) }
        buffer.flip()

        // array() returns the whole backing array, so flip has no effect on the result.
        return buffer.array()
    }

    override fun toString(): String = buildString {
        val charset = Charsets.UTF_8
        append(String.format("[%s]%n", GridRes::class.java.simpleName))
        append(String.format("GRDC: [0x%02X] [%c]%n", gRDC, gRDC))
        append(String.format("GFID: [%s] [%s]%n", ByteUtils.toHexString(gFID), gFID.toString(charset)))
        append(String.format("NROW: [%s] [%s]%n", ByteUtils.toHexString(nROW), nROW.toString(charset)))
        append(String.format("SCOL: [%s] [%s]%n", ByteUtils.toHexString(sCOL), sCOL.toString(charset)))
        append(String.format("AKEY: [0x%02X] [%c]%n", aKEY, aKEY))
        append(String.format("STAT: [0x%02X] [%c]%n", sTAT, sTAT))
        append(String.format("RSVD: [0x%02X] [%c]%n", rSVD, rSVD))
        append(String.format("SAVE: [%s] [%s]%n", ByteUtils.toHexString(sAVE), sAVE.toString(charset)))
        append(String.format("DLEN: [%s] [%s]%n", ByteUtils.toHexString(dLEN), dLEN.toString(charset)))
        val dataLength = data?.size ?: 0
        val dataString = data?.toString(charset) ?: ""
        append(String.format("DATA: [length: %d] [%s]%n", dataLength, dataString))
        append(String.format("DATA.HEX: [%s]", data?.let { ByteUtils.toHexString(it) } ?: ""))
    }
}
