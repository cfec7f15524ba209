/*
 * Carries a SequenceReq key/value block and a GridReq record in one message, with a 0x1E byte
 * between them. parse scans for the first 0x24 byte, where the grid part begins. The bytes before
 * it, minus a trailing 0x1E, go to SequenceReq.parse, whose in and out are copied here. The rest
 * goes to GridReq.parse, and its fields are copied into this object. toByteArray writes the same
 * layout back.
 */
package com.obvatro.widget.network.packet.data

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * IF CTRL 데이터(SequenceReq) + GRID 데이터(GridReq)
 */
class IfGridReq : GridReq() {
    companion object {
        fun parse(data: ByteArray): IfGridReq {
            val buffer = ByteBuffer.wrap(data)
            return parse(buffer)
        }

        fun parse(buffer: ByteBuffer): IfGridReq {
            return IfGridReq().apply {
                // The scan consumes bytes, so the position is restored afterwards before the
                // prefix is copied out.
                val mark = buffer.position()
                var index = -1
                for (i in 0 until buffer.remaining()) {
                    if (buffer.get() == 0x24.toByte()) {
                        index = i
                        break
                    }
                }
                buffer.position(mark)
                val sequenceData = ByteArray(index).apply {
                    buffer.get(this)
                }
                val sequenceLength = if (sequenceData.isNotEmpty() && sequenceData.last() == 0x1E.toByte()) sequenceData.size - 1 else sequenceData.size
                SequenceReq.parse(ByteBuffer.wrap(sequenceData.copyOf(sequenceLength))).let { sequenceReq ->
                    `in`.putAll(sequenceReq.`in`())
                    out.addAll(sequenceReq.out())
                }
                // The buffer now sits on the 0x24 byte, which GridReq.parse reads as the grid's
                // first byte.
                GridReq.parse(buffer).let { gridReq ->
                    gfid = gridReq.gfid
                    nrow = gridReq.nrow
                    scol = gridReq.scol
                    akey = gridReq.akey
                    stat = gridReq.stat
                    rsvd = gridReq.rsvd
                    save = gridReq.save
                    dlen = gridReq.dlen
                    data = gridReq.data
                }
            }
        }
    }

    @JvmField
    val `in` = mutableMapOf<String, Any>()
    @JvmField
    val out = mutableSetOf<String>()

    fun `in`(): Map<String, Any> = `in`

    fun out(): Set<String> = out

    @JvmField
    val gin = mutableMapOf<String, Any>()
    @JvmField
    val gout = mutableSetOf<String>()

    fun gin(): Map<String, Any> = gin

    fun gout(): Set<String> = gout

    /**
     * The output is the SequenceReq.build bytes, then 0x1E, then the grid bytes. This is the same
     * split that parse expects.
     */
    override fun toByteArray(): ByteArray {
        val baseData = SequenceReq.build(`in`, out)

        val gridData = super.toByteArray()

        val os = ByteArrayOutputStream()
        os.write(baseData)
        os.write(0x1E)
        os.write(gridData)
        os.flush()
        os.close()

        return os.toByteArray()
    }

    /**
     * Only in and out are listed entry by entry; for gin and gout, only their sizes are shown.
     */
    override fun toString(): String = buildString {
        append(String.format("[%s]%n", IfGridReq::class.java.simpleName))
        append(String.format("in.size: %d, out.size: %d%n", `in`.size, out.size))
        append(String.format("gin.size: %d, gout.size: %d%n", gin.size, gout.size))
        for (key in `in`.keys) {
            val value = `in`[key].toString()
            append(String.format("[IN] [%s=%s]%n", key, value))
        }
        for (value in out) {
            append(String.format("[OUT] [%s]%n", value))
        }
        append(super.toString())
    }
}
