/*
 * Base type for frames, holding named byte constants, the serialization contract and two helpers
 * for inspecting GwPacket payloads. toString(gw) prints the frame header and then decodes the
 * payload by fSES. For 'T', it prints the Transaction and, unless the frame is continuous, the
 * body parsed by the Transaction's data type. For 'R', it prints each Realtime record.
 * detectDataType classifies a raw payload by the first '$' byte and by which separators, 0x1F or
 * 0x7F, appear before it.
 */
package com.obvatro.widget.network.packet

import com.obvatro.widget.network.packet.data.DataType
import com.obvatro.widget.network.packet.data.GridReq
import com.obvatro.widget.network.packet.data.IfGridReq
import com.obvatro.widget.network.packet.data.SequenceReq
import com.obvatro.widget.network.packet.data.SequenceRes
import java.io.PrintWriter
import java.io.StringWriter

abstract class Packet {
    /**
     * Byte constants named by hex value or by letter. Some share a value, for example C and x43
     * are both 0x43, and TAB equals x09.
     */
    object B {
        const val x00: Byte = 0x00
        const val x01: Byte = 0x01
        const val x02: Byte = 0x02
        const val x03: Byte = 0x03
        const val x04: Byte = 0x04
        const val x05: Byte = 0x05
        const val x06: Byte = 0x06
        const val x07: Byte = 0x07
        const val x08: Byte = 0x08
        const val x09: Byte = 0x09
        const val TAB: Byte = 0x09
        const val x0A: Byte = 0x0A
        const val x0B: Byte = 0x0B
        const val x0C: Byte = 0x0C
        const val x0D: Byte = 0x0D
        const val x0E: Byte = 0x0E
        const val x0F: Byte = 0x0F
        const val x10: Byte = 0x10
        const val x1E: Byte = 0x1E
        const val x1F: Byte = 0x1F
        const val x20: Byte = 0x20
        const val x24: Byte = 0x24 // $
        const val x30: Byte = 0x30 // 0
        const val x31: Byte = 0x31
        const val x32: Byte = 0x32
        const val x40: Byte = 0x40 // @
        const val B: Byte = 0x42  // B
        const val C: Byte = 0x43  // C
        const val L = 0x4C.toByte()  // L
        const val M: Byte = 0x4D  // M
        const val P = 0x50.toByte()  // P
        const val R = 0x52.toByte()  // R
        const val S = 0x53.toByte()  // S
        const val T: Byte = 0x54  // T
        const val W = 0x57.toByte()  // W
        const val x43: Byte = 0x43  // C
        const val x4D: Byte = 0x4D  // M
        const val x54: Byte = 0x54  // T
        const val x7F: Byte = 0x7F
        const val xFD: Byte = 0xFD.toByte()
        const val xFE: Byte = 0xFE.toByte()
    }

    /**
     * Subclasses return their complete wire form and may throw while encoding it.
     */
    @Throws(Exception::class)
    abstract fun toByteArray(): ByteArray

    companion object {
        /**
         * Returns null when any parse step throws; the exception is printed and the partial text
         * is discarded.
         */
        fun toString(gw: GwPacket): String? {
            val result = StringWriter()
            val printWriter = PrintWriter(result)
            try {
                printWriter.println(gw.toString())
                val data = gw.data
                if (data != null) {
                    if (gw.fSES.toInt() == 'T'.code) {
                        // For continuous frames only the Transaction itself is printed; the body
                        // is not decoded by data type.
                        if (gw.isContinuous) {
                            printWriter.println(Transaction.parse(data).toString())
                        } else {
                            val t: Transaction = Transaction.parse(data)
                            printWriter.println(t.toString())
                            // The body is decoded only when the transaction length is positive.
                            // COMPLEX_REQ, UNKNOWN and NODATA bodies print nothing further.
                            if (t.getTLENInt() > 0) {
                                if (t.dataType === DataType.SEQUENCE_REQ) {
                                    printWriter.println(SequenceReq.parse(t.data).toString())
                                } else if (t.dataType === DataType.SEQUENCE_RES) {
                                    // If the transaction data is null, the text "null" is printed,
                                    // because toString is applied to the null result of let.
                                    printWriter.println(t.data?.let { SequenceRes.parse(it) }.toString())
                                } else if (t.dataType === DataType.GRID_REQ) {
                                    printWriter.println(GridReq.parse(t.data!!).toString())
                                } else if (t.dataType === DataType.IF_GRID_REQ) {
                                    printWriter.println(IfGridReq.parse(t.data!!).toString())
                                }
                            }
                        }
                    }
                    // fSES cannot be both 'T' and 'R', so at most one of the two branches prints
                    // anything.
                    if (gw.fSES.toInt() == 'R'.code) {
                        val reals = Realtime.parse(gw.data!!)
                        for (i in reals.indices) {
                            val real = reals[i]
                            // Each realtime record is printed under its index, starting from
                            // REALTIME[0].
                            printWriter.format("REALTIME[%d]:%n", i)
                            printWriter.println(real.toString())
                        }
                    }
                }
                printWriter.flush()
                return result.toString()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                result.close()
                printWriter.close()
            }
            return null
        }

        /**
         * Classifies the data by the first '$' byte and by the 0x1F / 0x7F
         * separators found before it.
         */
        fun detectDataType(data: ByteArray?): DataType {
            var dataType = DataType.UNKNOWN
            // Null or empty input returns NODATA before any scan.
            if (data == null || data.size == 0) {
                return DataType.NODATA
            }
            var hasSpace = false
            var hasVertical = false
            for (i in data.indices) {
                val b = data[i]
                // The first '$' decides the result and returns at once, so separators after it are
                // never looked at.
                if (b == B.x24) {
                    // A '$' at index 0 gives GRID_REQ regardless of any separators.
                    if (data[0] == B.x24) {
                        dataType = DataType.GRID_REQ
                    } else {
                        // 0x1F takes precedence over 0x7F. Bytes 41 1F 7F 24 give COMPLEX_REQ, 41
                        // 7F 24 give IF_GRID_REQ, and 41 42 24 give GRID_REQ.
                        if (hasSpace) {
                            dataType = DataType.COMPLEX_REQ
                        } else {
                            if (hasVertical) {
                                dataType = DataType.IF_GRID_REQ
                            } else {
                                dataType = DataType.GRID_REQ
                            }
                        }
                    }
                    return dataType
                }
                if (!hasSpace && b == B.x1F) {
                    hasSpace = true
                }
                if (!hasVertical && b == B.x7F) hasVertical = true
            }

            // With no '$' anywhere, any 0x7F gives SEQUENCE_REQ, and otherwise the result is
            // SEQUENCE_RES, with 0x1F ignored. For example, bytes 41 1F 42 give SEQUENCE_RES.
            if (hasVertical) dataType = DataType.SEQUENCE_REQ else dataType = DataType.SEQUENCE_RES

            return dataType
        }
    }
}
