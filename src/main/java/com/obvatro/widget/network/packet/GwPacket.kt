/*
 * Builds and reads one frame: a 12-byte header followed by a payload. The header holds two lead
 * bytes that default to 0xFE, then fCTL, fSES, fFLG, two reserved bytes and a five-digit ASCII
 * decimal length. toByteArray writes these fields in that order, and parse reads them back in the
 * same order, unzipping the payload when flag bit 0x02 is set. The data setter keeps fLEN in step
 * with the payload size, and toByteArray recomputes it before writing.
 */
package com.obvatro.widget.network.packet

import com.obvatro.manager.DLog
import com.obvatro.widget.network.utils.ByteUtils
import com.obvatro.widget.network.utils.NetUtils
import java.nio.ByteBuffer

class GwPacket : Packet() {
    var fICH_1 = Packet.B.xFE
    var fICH_2 = Packet.B.xFE
    var fCTL : Byte = 0
    var fSES : Byte = 0
    var fFLG : Byte = 0
    /**
     * Each flag tests one bit of fFLG (0x01, 0x02, 0x04, 0x08). For example, fFLG 0x0A sets
     * isCompressed and isContinuous.
     */
    val isRequestAckResponse: Boolean
        get() = fFLG.toInt() and 0x01 == 0x01

    val isCompressed: Boolean
        get() = fFLG.toInt() and 0x02 == 0x02

    val isWorkstationStop: Boolean
        get() = fFLG.toInt() and 0x04 == 0x04

    val isContinuous: Boolean
        get() = fFLG.toInt() and 0x08 == 0x08

    var fRSV = ByteArray(2)
    var fLEN = ByteArray(5)

    var data: ByteArray? = null
        set(data) {
            field = data
            val fLen = if(data == null) 0 else data.size
            // The length is written as five zero-padded ASCII digits; a 37-byte payload gives
            // "00037", and null data gives "00000".
            fLEN = String.format("%05d", fLen).toByteArray()
        }

    @Throws(Exception::class)
    override fun toByteArray(): ByteArray {
        val tLength = if (data == null) 0 else data!!.size
        // The capacity is exactly header plus payload, so array() returns the whole frame with no
        // spare bytes.
        val buffer = ByteBuffer.allocate(HEADER_LENGTH + tLength)
        buffer.put(fICH_1)
        buffer.put(fICH_2)
        buffer.put(fCTL)
        buffer.put(fSES)
        buffer.put(fFLG)
        buffer.put(fRSV)
        // The length is recomputed from the current data, so the header matches the payload even
        // if fLEN was changed directly.
        fLEN = String.format("%05d", tLength).toByteArray()
        buffer.put(fLEN)
        data?.let { buffer.put(it) }
        buffer.flip()
        return buffer.array()
    }

    /**
     * Builds a multi-line dump of every header field, the flag bits and the payload in hex, and
     * also logs it through DLog.d before returning it.
     */
    override fun toString(): String {
        val result = StringBuilder()
        result.append(String.format("[%s]%n", GwPacket::class.java.simpleName))
        result.append(String.format("FICH_1: [0x%02X]%n", fICH_1))
        result.append(String.format("FICH_2: [0x%02X]%n", fICH_2))
        result.append(String.format("FCTL: [0x%02X] [%c]%n", fCTL, fCTL.toInt().toChar()))
        result.append(String.format("FSES: [0x%02X] [%c]%n", fSES, fSES))
        result.append(String.format("FFLG: [0x%02X]%n", fFLG))
        result.append(String.format("  REQUEST_ACK_RESPONSE: [%b]%n", isRequestAckResponse))
        result.append(String.format("  COMPRESSED: [%b]%n", isCompressed))
        result.append(String.format("  WORKSTATION_STOP: [%b]%n", isWorkstationStop))
        result.append(String.format("  CONTINUOUS FLAG: [%b]%n", isContinuous))
        result.append(String.format("FRSV: [%s]%n", ByteUtils.toHexString(fRSV)))
        // FLEN is shown both as hex bytes and as its trimmed decimal text.
        result.append(String.format("FLEN: [%s] [%s]%n", ByteUtils.toHexString(fLEN), String(fLEN).trim { it <= ' ' }))
        result.append(String.format("DATA: [length: %d]%n", if (data == null) 0 else data!!.size))
        result.append(String.format("DATA.HEX: [%s]", if (data == null) "" else ByteUtils.toHexString(data!!)))
        DLog.d("@@@", "onReceiveNetworkData trCode:$result")

        return result.toString()
    }

    companion object {
        @Throws(Exception::class)
        fun parse (buffer: ByteBuffer): GwPacket {
            val gw = GwPacket()
            gw.fICH_1 = buffer.get()
            gw.fICH_2 = buffer.get()
            gw.fCTL = buffer.get()
            gw.fSES = buffer.get()
            gw.fFLG = buffer.get()
            buffer.get(gw.fRSV)
            buffer.get(gw.fLEN)
            // The length text is trimmed and parsed as a decimal, so a non-numeric length throws
            // NumberFormatException.
            val fLen = String(gw.fLEN).trim { it <= ' ' }.toInt()
            // The payload length is capped at the bytes after the header, measured from the
            // buffer's limit. For example, fLEN "00100" with a limit of 62 reads only 50 bytes.
            val tLen: Int = if(buffer.limit() - HEADER_LENGTH < fLen) buffer.limit() - HEADER_LENGTH else fLen
            val data = ByteArray(tLen)
            buffer.get(data)
            // When the payload is unzipped, the data setter sets fLEN to the unzipped size, so it
            // no longer equals the length read from the wire.
            gw.data = if(gw.isCompressed) {
                NetUtils.unzip(data)
            } else data
            return gw
        }

        @Throws(Exception::class)
        fun parse (data: ByteArray): GwPacket {
            // wrap starts at position 0, which is what the limit-based cap in parse counts from.
            val buffer = ByteBuffer.wrap(data)
            return parse(buffer)
        }

        /**
         * 2 lead bytes + fCTL + fSES + fFLG + 2 reserved + 5 length digits = 12.
         */
        const val HEADER_LENGTH = 12
    }
}
