/*
 * Reads a dbf-style byte image: readHead parses the fixed header, readField walks 55-byte field
 * descriptors from offset 36, and getRecord slices a record at head_len plus index times
 * record_len. Name and record bytes pass through the same transform, an XOR with a running pattern
 * and then subtraction from 255, and come back as values 0 to 255. readHead must run first, since
 * readField and getRecord depend on head_len and record_len.
 */
package com.obvatro.heromts.chart.calculator

import java.util.HashMap

/**
 * 별도의 검색 기능없이 dbf 의 레코드를 읽어오는 용도
 */
class DDB(_fileData: ByteArray) {
    private var isDebug: Boolean = false
    /**
     * Live plus deleted records, set by readHead and 0 until then.
     */
    var totalRecordCount: Int = 0

    private var fileData: ByteArray = byteArrayOf()
    val head: DBHead = DBHead()
    var fieldArr: ArrayList<DBField> = ArrayList<DBField>()
    var indexNameMap: HashMap<String, Int> = HashMap()

    /**
     * Holds each byte's two-digit uppercase hex text, so getInteger formats each distinct byte
     * value once.
     */
    private var hexStringCache = HashMap<Byte, String>() // 최적화를 위한 캐시

    class DBHead {
        var version: Int = 0
        var year: Int = 0
        var month: Int = 0
        var day: Int = 0
        var record_no: Int = 0
        var head_len: Int = 0
        var record_len: Int = 0
        var delCount: Int = 0
        var reserved: String = ""
    }

    class DBField {
        var name: String = ""
        var type: String = ""
        var length: Int = 0
    }

    init {
        fileData = _fileData
    }

    fun readHead() {
        head.version = getDecimal(fileData, 0)
        head.year = getDecimal(fileData, 1)
        head.month = getDecimal(fileData, 2)
        head.day = getDecimal(fileData, 3)
        // Four-byte counts are little-endian and are read through getInteger.
        head.record_no = getInteger(fileData, 4)
        head.head_len = getInteger(fileData, 8)
        head.record_len = getInteger(fileData, 12)
        head.delCount = getInteger(fileData, 16)

        totalRecordCount = head.record_no + head.delCount

        if (isDebug) {
            val record_no = head.record_no
            val head_len = head.head_len
            val record_len = head.record_len
            val delCount = head.delCount
        }
    }

    fun readField() {
        var offset = 36
        // Upper bound on descriptors; e.g. head_len 200 gives (200 - 36 - 1) / 55 = 2.
        val len_field = (head.head_len - offset - 1) / 55
        var i = 0

        while (i < len_field && offset < head.head_len) {
            val field = DBField()

            // A descriptor whose first byte is 13 or 32 ends the field list.
            val isContinue = when ((fileData[offset]).toInt()) {
                13, 32 -> false
                else -> true
            }

            if (!isContinue) break

            field.name = getAnsiString(fileData, offset, 50)
            field.type = getChar(fileData, offset + 50)
            field.length = getInteger(fileData, offset + 51)

            offset += 55
            // A descriptor that ends at or past head_len is not added.
            if (offset >= head.head_len) break
            fieldArr.add(field)
            i++
        }
    }

    fun getRecord(_indexName: String): IntArray? {
        // Gives null when the name has no entry in indexNameMap; otherwise reads a full
        // record_len-byte record.
        val _index = indexNameMap[_indexName]

        return if (_index != null) {
            getRecord(_index)
        } else {
            null
        }
    }

    private fun getRecord(_index: Int): IntArray {
        return getIntArray(fileData, head.head_len + _index * head.record_len, head.record_len)
    }

    /**
     * Reads only the first _length bytes of record _index; e.g. head_len 200, record_len 40 and
     * index 3 start at 320.
     */
    fun getRecord(_index: Int, _length: Int): IntArray {
        return getIntArray(fileData, head.head_len + _index * head.record_len, _length)
    }

    private fun unPat(_enc_str: List<UByte>, _record_len: Int): IntArray {
        val result: ArrayList<UByte> = arrayListOf()
        var pat: Int = 0

        // pat runs 7, 14, ..., 126, then 133 % 128 = 5, and restarts at each call, so it follows
        // the position within the slice, not in the file.
        for (index in 0 until _record_len) {
            pat += 7
            pat %= 128

            result.add((_enc_str[index].toInt() xor pat).toUByte())
        }

        return result.map { it.toInt() }.toIntArray()
    }

    private fun decryptString(_enc_str: List<UByte>, _record_len: Int): IntArray {
        val result = unPat(_enc_str, _record_len)

        (0 until _record_len).forEach {
            // e.g. byte 0 at position 0 becomes 0 xor 7 = 7, then 255 - 7 = 248.
            result[it] = 255 - result[it]
        }
        return result
    }

    private fun getInteger(bytes: ByteArray, offset: Int): Int {
        var hexString = ""
        // Bytes are joined from offset+3 down to offset, so [0x10, 0x02, 0x00, 0x00] forms
        // "00000210" = 528.
        for (i in 3 downTo 0) {
            val byte = bytes[offset + i]
            val cachedHexString = hexStringCache[byte] ?: run {
                val hex = String.format("%02X", byte)
                hexStringCache[byte] = hex
                hex
            }
            hexString += cachedHexString
        }
        return hexString.toInt(16)
    }

    private fun getDecimal(bytes: ByteArray, offset: Int): Int = bytes[offset].toInt()

    private fun getChar(bytes: ByteArray, offset: Int): String {
        return (bytes[offset].toInt() and 0xFF).toChar().toString()
    }

    private fun getAnsiString(bytes: ByteArray, offset: Int, length: Int): String {
        val enc_str = bytes.copyOfRange(offset, offset + length).toUByteArray().toList()
        val decryData = decryptString(enc_str, length)

        // 0으로 종료되는 문자열
        val index: Int = decryData.indexOf(0)

        // Keeps the values before the first 0, each taken as a code point by the String(IntArray,
        // offset, count) constructor.
        return String(decryData, 0, index)
    }

    private fun getIntArray(bytes: ByteArray, offset: Int, length: Int): IntArray {
        val enc_str = bytes.copyOfRange(offset, offset + length).toUByteArray().toList()
        return decryptString(enc_str, length)
    }
}
