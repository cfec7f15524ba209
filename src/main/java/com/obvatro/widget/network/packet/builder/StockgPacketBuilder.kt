/*
 * Assembles a gateway packet for a stock request from a JSON description. build() fills a
 * Transaction header from JSON fields and fixed values. It then forms the Transaction data from
 * the in/out block made by JsonInOutBuilder, a 0x1E separator and the encoded GridReq block, each
 * present only when its JSON keys are. The Transaction is serialized into the data of a GwPacket
 * with a fixed frame header. Any exception along the way, such as a missing required key, is
 * printed, and build returns null instead of a packet.
 */
package com.obvatro.widget.network.packet.builder

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.obvatro.widget.network.packet.GwPacket
import com.obvatro.widget.network.packet.Transaction
import com.obvatro.widget.network.packet.data.GridReq
import com.obvatro.widget.network.packet.data.JsonGridInOutBuilder
import com.obvatro.widget.network.packet.data.JsonInOutBuilder
import com.obvatro.widget.network.utils.ByteUtils
import com.obvatro.widget.network.utils.NetUtils
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.Locale

class StockgPacketBuilder (val userId: String, val json: JsonObject) : PacketBuilder<GwPacket> {

    override fun build(): GwPacket? {
        try {
            // TRANSACTION
            val t = Transaction().apply {
                tKND = 84
                // realtime is required: a missing key makes get return null and this call throw,
                // so build returns null; true gives tFG1 0 and false gives 8.
                val isRealtime = json.get("realtime").asBoolean
                if (isRealtime) {
                    tFG1 = 0
                }
                else {
                    tFG1 = 8
                }
                tFG2 = 2
                tFG3 = 0

                var widx: JsonElement? = null
                var widy: JsonElement? = null
                // Only the first byte decoded from the widx hex string is kept, e.g. "2F10" gives
                // 0x2F, and without the key the value is 0x24; widy below works the same way with
                // a default of 0x03.
                if (json.get("widx").also { widx = it } != null) {
                    val bytes = ByteUtils.toBytesFromHexString(widx!!.asString)!!
                    wIDX = bytes[0]
                } else {
                    wIDX = 0x24
                }
                if (json.get("widy").also { widy = it } != null) {
                    val bytes = ByteUtils.toBytesFromHexString(widy!!.asString)!!
                    wIDY = bytes[0]
                } else {
                    wIDY = 0x03
                }

                val trnm = json.get("trnm").asString.uppercase(Locale.ROOT)
                val trnmB = trnm.toByteArray()
                // The upper-cased code is copied into the start of tRNM, leaving the rest of that
                // array as it was; a code longer than tRNM throws and build returns null.
                System.arraycopy(trnmB, 0, tRNM, 0, trnmB.size)

                val svid =
                    if (json.has("svid")) {
                        // Zero-padded to eight digits, e.g. svid 123 becomes "00000123".
                        String.format("%08d", json.get("svid").asInt)
                    } else {
                        String.format("%08d", 0)
                    }
                val svidB = svid.toByteArray()
                sVID = svidB

                val scrn =
                    String.format("%-6s", json.get("scrn").asString)
                val scrnB = scrn.toByteArray()
                sCRN = scrnB

                val sbsc = String.format("%-6s", "0130")
                val sbscB = sbsc.toByteArray()
                sBSC = sbscB

                kEYC = 0

                kEYF = 0

                val scid =
                    if (json.has("scid")) {
                        // scid and objid are space-padded to eight characters and default to eight
                        // zeros; together with userId they feed the GUID below.
                        String.format("%-8s", json.get("scid").asString)
                    } else {
                        "00000000"
                    }
                val objId =
                    if (json.has("objid")) {
                        String.format("%-8s", json.get("objid").asString)
                    } else {
                        "00000000"
                    }
                val guid = NetUtils.createGUID(userId, scid, objId)
                val guidB = guid.toByteArray()
                System.arraycopy(guidB, 0, gUID, 0, guidB.size)

                Arrays.fill(tRSV, 0.toByte())
            }

            // DATA
            val hasData =
                json.has("in") || json.has("out")
            // The in/out block is built only when "in" or "out" exists; a key holding the wrong
            // JSON type is passed on as null.
            val inOutData =
                if (json.has("in") || json.has("out"))
                    json.let {
                        JsonInOutBuilder.build(
                            json.get("in") as? JsonObject,
                            json.get("out") as? JsonArray
                        )
                    }
                else null
            val gridData =
                if (json.has("gin") || json.has("gout")) {
                    GridReq().let {
                        val gfid =
                            if (json.has("gfid")) {
                                // gfid becomes ten zero-padded digits to fill the ten-byte field,
                                // e.g. 42 gives "0000000042".
                                String.format("%010d", json.get("gfid").asInt)
                            } else {
                                String.format("%010d", 0)
                            }
                        val gfidB = gfid.toByteArray()
                        it.gfid = gfidB

                        // RQCnt is required once a grid is present, and its bytes replace nrow as
                        // they are, without the padding gfid gets, so GridReq writes the field at
                        // whatever length this string has.
                        val rqCnt = json.get("RQCnt").asString
                        val rqCntB = rqCnt.toByteArray()
                        it.nrow = rqCntB

                        Arrays.fill(it.scol, ' '.code.toByte())

                        it.akey = '0'.code.toByte()

                        it.stat = '@'.code.toByte()

                        it.rsvd = ' '.code.toByte()

                        Arrays.fill(it.save, ' '.code.toByte())

                        val gridData = JsonGridInOutBuilder.build(
                            json.get("gin") as? JsonObject,
                            json.get("gout") as? JsonArray
                        )
                        val gridDataB = gridData
                        it.data = gridDataB

                        val gridBytes = it.toByteArray()
                        it.toString()
                        gridBytes
                    }
                }
                else null

            val inOutDataLen = inOutData?.size ?: 0
            // The separator adds one byte only when in/out data exists, e.g. 20 in/out bytes and a
            // 150-byte grid give 20 + 1 + 150 = 171.
            val finalLen =
                (if (hasData) inOutDataLen + 1 else inOutDataLen) + (gridData?.size ?: 0)
            val finalData = ByteBuffer.allocate(finalLen)

            if (hasData) {
                finalData.put(inOutData!!)
                // 0x1E ends the in/out part, so when both parts exist the grid block starts right
                // after the separator.
                finalData.put(0x1E)
            }

            gridData?.let { finalData.put(it) }
            t.data = finalData.array()

            // GW
            val gw = GwPacket().apply {
                fICH_1 = 0xFE.toByte()
                fICH_2 = 0xFD.toByte()
                fCTL = 77
                // fSES carries the same value 84 that was set as tKND above.
                fSES = 84
                fFLG = 0x00.toByte()
                Arrays.fill(fRSV, 0.toByte())
                data = t.toByteArray()
            }

            return gw
        } catch (e: Exception) {
            // Failures are only printed here; the caller sees null.
            e.printStackTrace()
        }

        return null
    }




}
