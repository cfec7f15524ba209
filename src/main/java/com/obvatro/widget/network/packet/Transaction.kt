/*
 * Models a transaction packet as a fixed 97-byte header of single-byte flags and fixed-width byte
 * arrays, followed by a variable data block, and converts it to and from bytes. toByteArray writes
 * the header fields in declaration order and then the data; parse reads them back in that same
 * order, so the two must change together. The data setter keeps tLEN as five ASCII decimal digits
 * that match the data size and refreshes dataType. toString renders every field in hex and text
 * for logging.
 */
package com.obvatro.widget.network.packet

import com.obvatro.widget.network.packet.data.DataType
import com.obvatro.widget.network.utils.ByteUtils
import java.nio.ByteBuffer
import kotlin.text.Charsets

/**
 * 트랜잭션 패킷
 * 헤더 + 데이터(가변)로 구성
 */
class Transaction : Packet() {

    // TR 헤더 필드들
    var tKND: Byte = 0x00
    var tFG1: Byte = 0x00
    var tFG2: Byte = 0x00
    var tFG3: Byte = 0x00
    var wIDX: Byte = 0x00
    var wIDY: Byte = 0x00
    /**
     * The array sizes are fixed because parse fills these arrays in place, so each size sets how
     * many bytes are consumed from the buffer.
     */
    var tRNM: ByteArray = ByteArray(8)
    var sVID: ByteArray = ByteArray(8)
    var sCRN: ByteArray = ByteArray(6)
    var sBSC: ByteArray = ByteArray(6)
    var kEYC: Byte = 0x00
    var kEYF: Byte = 0x00
    var gUID: ByteArray = ByteArray(48)
    var tRSV: ByteArray = ByteArray(8)
    /**
     * Holds the data length as five ASCII digits, for example 12 bytes becomes "00012".
     */
    var tLEN: ByteArray = ByteArray(5)
    var dataType: DataType? = null
    // 데이터
    var data: ByteArray? = null
        set(value) {
            field = value
            dataType = detectDataType(value)
            // Any assignment, including null, rewrites tLEN, so null data gives "00000".
            tLEN = String.format("%05d", value?.size ?: 0).toByteArray()
            toString()
        }

    /**
     * 실제 데이터 길이를 Int로 반환
     */
    fun getTLENInt(): Int {
        return try {
            // Decodes the ASCII digits, so "00012" gives 12; content that is not a number yields 0
            // instead of throwing.
            String(tLEN, Charsets.UTF_8).toInt()
        } catch (e: Exception) {
            0
        }
    }

    /**
     * 패킷을 바이트 배열로 변환
     */
    @Throws(Exception::class)
    override fun toByteArray(): ByteArray {
        // 헤더 필드 합계 97바이트 + 데이터
        val totalLength = 97 + (data?.size ?: 0)
        // The total is 6 single bytes + 8+8+6+6 + 2 + 48+8+5 = 97, so the buffer holds exactly the
        // header plus the data.
        val buffer = ByteBuffer.allocate(totalLength)

        // 헤더 작성
        buffer.put(tKND)
        buffer.put(tFG1)
        buffer.put(tFG2)
        buffer.put(tFG3)
        buffer.put(wIDX)
        buffer.put(wIDY)
        buffer.put(tRNM)
        buffer.put(sVID)
        buffer.put(sCRN)
        buffer.put(sBSC)
        buffer.put(kEYC)
        buffer.put(kEYF)
        buffer.put(gUID)
        buffer.put(tRSV)
        // tLEN is recomputed from data here so the written length matches the bytes that follow,
        // even if tLEN was assigned directly.
        tLEN = String.format("%05d", data?.size ?: 0).toByteArray()
        buffer.put(tLEN)

        // 데이터 작성
        data?.let { buffer.put(it) }

        buffer.flip()
        // array() returns the whole backing array, which totalLength sizes to exactly the written
        // bytes.
        return buffer.array()
    }

    override fun toString(): String {
        val sb = StringBuilder()

        sb.append(String.format("[%s]%n", this.javaClass.simpleName))
        sb.append(String.format("TKND: [0x%02X] [%c]%n", this.tKND, this.tKND))
        sb.append(String.format("TFG1: [0x%02X]%n", this.tFG1))
        // 비트 단위 플래그 정보 표시
        sb.append(String.format("  ENCRYPTED: [%b]%n", (this.tFG1.toInt() and 1) == 1))
        sb.append(String.format("  FIRST.MSG: [%b]%n", (this.tFG1.toInt() and 2) == 2))
        sb.append(String.format("  LAST.MSG: [%b]%n", (this.tFG1.toInt() and 4) == 4))
        sb.append(String.format("  NOT.REQ.REAL: [%b]%n", (this.tFG1.toInt() and 8) == 8))
        sb.append(String.format("  SHOW.WIN.ID: [%b]%n", (this.tFG1.toInt() and 32) == 32))
        sb.append(String.format("  PART.SEARCH.REQ: [%b]%n", (this.tFG1.toInt() and 64) == 64))
        // This is true only when both the 2 bit and the 4 bit are set.
        sb.append(String.format("  0x06: [%b]%n", (this.tFG1.toInt() and 6) == 6))
        sb.append(String.format("TFG2: [0x%02X]%n", this.tFG2))
        sb.append(String.format("TFG3: [0x%02X]%n", this.tFG3))
        sb.append(String.format("WIDX: [0x%02X]%n", this.wIDX))
        sb.append(String.format("WIDY: [0x%02X]%n", this.wIDY))
        // The trim drops trailing spaces and control bytes such as zero padding from the text
        // view.
        sb.append(String.format("TRNM: [%s] [%s]%n", ByteUtils.toHexString(this.tRNM), String(this.tRNM).trim { it <= ' ' }))
        sb.append(String.format("SVID: [%s]%n", ByteUtils.toHexString(this.sVID)))
        sb.append(String.format("SCRN: [%s]%n", ByteUtils.toHexString(this.sCRN)))
        sb.append(String.format("SBSC: [%s]%n", ByteUtils.toHexString(this.sBSC)))
        sb.append(String.format("KEYC: [0x%02X]%n", this.kEYC))
        sb.append(String.format("KEYF: [0x%02X]%n", this.kEYF))
        sb.append(String.format("GUID: [%s] [%s]%n", ByteUtils.toHexString(this.gUID), String(this.gUID).trim { it <= ' ' }))
        sb.append(String.format("TRSV: [%s] [%s]%n", ByteUtils.toHexString(this.tRSV), String(this.tRSV).trim { it <= ' ' }))
        sb.append(String.format("TLEN: [%s] [%s]%n", ByteUtils.toHexString(this.tLEN), String(this.tLEN)))
        sb.append(String.format("DATA.TYPE: [%s]%n", this.dataType))
        sb.append(String.format("DATA: [length: %d] [%s]%n", this.data?.size ?: 0, if (this.data != null) String(this.data!!) else ""))
        sb.append(String.format("DATA.HEX: [%s]%n", if (this.data != null) ByteUtils.toHexString(this.data!!) else ""))
        // data를 문자열로 변환하여 표시
        sb.append(String.format("DATA.STR: [%s]", if (this.data != null) String(this.data!!) else ""))

        return sb.toString()
    }

    companion object {
        const val HEADER_LENGTH = 127

        /**
         * ByteBuffer에서 Transaction 파싱
         * @param buffer 파싱할 ByteBuffer
         * @return 파싱된 Transaction 객체
         */
        @Throws(Exception::class)
        fun parse(buffer: ByteBuffer): Transaction {
            val transaction = Transaction()

            // 헤더 파싱
            transaction.tKND = buffer.get()
            transaction.tFG1 = buffer.get()
            transaction.tFG2 = buffer.get()
            transaction.tFG3 = buffer.get()
            transaction.wIDX = buffer.get()
            transaction.wIDY = buffer.get()
            // Each get(array) consumes that array's length; fewer than 97 remaining bytes throws
            // BufferUnderflowException.
            buffer.get(transaction.tRNM)
            buffer.get(transaction.sVID)
            buffer.get(transaction.sCRN)
            buffer.get(transaction.sBSC)
            transaction.kEYC = buffer.get()
            transaction.kEYF = buffer.get()
            buffer.get(transaction.gUID)
            buffer.get(transaction.tRSV)
            buffer.get(transaction.tLEN)

            // 데이터 파싱
            var dataLength = String(transaction.tLEN, Charsets.UTF_8).toInt()
            // Unlike getTLENInt, a non-numeric tLEN throws NumberFormatException above. If the
            // declared length exceeds what remains, only the remainder is read, e.g. tLEN "00010"
            // with 6 bytes left reads 6 bytes.
            if (buffer.remaining() < dataLength) {
                // 패킷 크기가 충분하지 않음 - 사용 가능한 만큼만 읽기
                dataLength = buffer.remaining()
            }
            if (dataLength > 0) {
                val data = ByteArray(dataLength)
                buffer.get(data)
                // The setter rewrites tLEN to the length actually read, so the truncated example
                // ends with "00006".
                transaction.data = data
            } else {
                // A zero or negative length leaves data null, and dataType is set here because the
                // setter never runs.
                transaction.dataType = DataType.NODATA
            }

            return transaction
        }

        /**
         * 바이트 배열에서 Transaction 파싱
         * @param bytes 파싱할 바이트 배열
         * @return 파싱된 Transaction 객체
         */
        @Throws(Exception::class)
        fun parse(bytes: ByteArray): Transaction {

            // wrap starts at position 0, and any bytes past the declared data are left unread.
            val buffer = ByteBuffer.wrap(bytes)
            return parse(buffer)
        }
    }
}
