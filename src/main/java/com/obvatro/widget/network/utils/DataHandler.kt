/*
 * Wraps a MINA IoBuffer to build and parse byte messages. Constructors size the buffer to a
 * string, JSON text or byte array and fill it, and then put and get methods move one shared
 * position through it. Writing leaves the position at the end, so callers rewind or setPosition
 * before reading field by field; getAllString rewinds on its own. Integers come in three layouts:
 * the buffer's own order (putInt/getInt), high byte first (putIntB/getIntB) and low-byte-first
 * longs. Fixed-width text fields are padded with the padding byte, and charset failures are
 * printed and turn into empty strings or skipped writes.
 */
package com.obvatro.widget.network.utils

import java.io.Serializable
import java.nio.charset.Charset
import org.apache.mina.core.buffer.IoBuffer
import org.json.JSONObject

/**
 * 바이트 단위 데이터 처리를 담당하는 핸들러 클래스 - 바이트 버퍼 및 문자열 관련 처리 등에 사용한다.
 */
class DataHandler : Cloneable, Serializable {
    /**
     * Charset name used by every overload that takes no encoding; the (len, encoding) constructor
     * replaces it.
     */
    @JvmField
    var DEFAULT_ENCODING = "UTF-8"

    /**
     * Stays null until a constructor or setBytes allocates it, and every accessor dereferences it
     * with !!, so an object built from a zero length or empty input throws on its first buffer
     * call.
     */
    @JvmField
    var data: IoBuffer? = null

    /**
     * Default fill byte for putString; a per-call argument can override it.
     */
    var padding: Byte = DataHandler.PADDIDING

    var state = 0

    /**
     * Allocates exactly len bytes with position 0, ready for a sequence of put calls.
     */
    constructor(len: Int) {
        if (len > 0) {
            this.data = IoBuffer.allocate(len)
        }
    }

    constructor(len: Int, encoding: String) {
        if (len > 0) {
            this.data = IoBuffer.allocate(len)
        }
        this.DEFAULT_ENCODING = encoding
    }

    /**
     * Sizes the buffer to the string's byte count, so setString fills it completely and the
     * position ends equal to limit; rewind before reading.
     */
    constructor(v: String) {
        var valueLength = v.toByteArray().size
        if(valueLength > 0) this.data = IoBuffer.allocate(valueLength)
        this.setString(v)
    }

    /**
     * If the charset lookup fails, the exception is printed and data may stay null.
     */
    constructor(v: String, encoding: String?) {
        try {
            val charSet = Charset.forName(encoding!!)
            val valueLength = v.toByteArray(charSet).size
            if(valueLength > 0) this.data = IoBuffer.allocate(valueLength)
            this.setString(v, encoding)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    constructor(appData: JSONObject) {
        val valueLength = appData.toString().toByteArray().size

        if(valueLength > 0) this.data = IoBuffer.allocate(valueLength)
        this.setString(appData.toString())
    }

    constructor(appData: JSONObject, encoding: String?) {
        try {
            val valueLength = appData.toString().toByteArray(Charset.forName(encoding!!)).size
            if(valueLength > 0) this.data = IoBuffer.allocate(valueLength)
            this.setString(appData.toString(), encoding)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    constructor(data: ByteArray) {
        if(data.isNotEmpty()) this.data = IoBuffer.allocate(data.size)
        this.setBytes(data)
    }

    /**
     * Writes the eight bytes least significant first, so 0x0102 becomes 02 01 followed by six zero
     * bytes; getLong reads the same layout back.
     */
    fun addLong(v: Long) {
        this.data!!.put((v and 255L).toByte())
        this.data!!.put((v and 65280L shr 8).toByte())
        this.data!!.put((v and 16711680L shr 16).toByte())
        this.data!!.put((v and 4278190080L shr 24).toByte())
        this.data!!.put((v and 1095216660480L shr 32).toByte())
        this.data!!.put((v and 280375465082880L shr 40).toByte())
        this.data!!.put((v and 71776119061217280L shr 48).toByte())
        this.data!!.put((v and -72057594037927936L shr 56).toByte())
    }

    fun array(): ByteArray {
        return this.data!!.array()
    }

    fun clear() {
        this.data!!.clear()
    }

    /**
     * Object.clone copies fields shallowly, so the clone shares the same IoBuffer and its
     * position.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    fun getAllString(): String {
        return this.getAllString(this.DEFAULT_ENCODING)
    }

    /**
     * Rewinds and reads from offset 0 up to limit, ignoring the current position, and leaves the
     * position at limit.
     */
    fun getAllString(encoding: String?): String {
        val u = ByteArray(this.data!!.limit())
        this.data!!.rewind()
        this.data!!.get(u)

        return try {
            String(u, Charset.forName(encoding ?: "UTF-8"))
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }

    }

    /**
     * Returns 0 instead of throwing once the buffer is exhausted, so a real zero byte cannot be
     * told apart from the end.
     */
    fun getByte(): Byte {
        return if (this.data!!.hasRemaining()) this.data!!.get() else 0.toByte()
    }

    /**
     * Returns null only when nothing remains; otherwise it asks the buffer for exactly len bytes.
     */
    fun getBytes(len: Int): ByteArray? {
        var u: ByteArray? = null
        u = ByteArray(len)
        if (this.data!!.hasRemaining())
            this.data!!.get(u)
        else
            u = null
        return u
    }

    fun getInt(): Int {
        return this.data!!.int
    }

    /**
     * Assembles four bytes most significant first. Masking with 0xFF stops sign extension of
     * negative bytes, so bytes 00 00 01 FF give 511.
     */
    fun getIntB(): Int {
        return (this.data!!.get().toInt() and 0xFF) shl 24 or ((this.data!!.get().toInt() and 0xFF) shl 16) or ((this.data!!.get().toInt() and 0xFF) shl 8) or (this.data!!.get().toInt() and 0xFF)
    }

    fun getLong(): Long {
        var retlval: Long
        retlval = (this.data!!.get().toLong() and 0XFFL)
        retlval = retlval or ((this.data!!.get().toLong() and 0XFFL) shl 8)
        retlval = retlval or ((this.data!!.get().toLong() and 0XFFL) shl 16)
        retlval = retlval or ((this.data!!.get().toLong() and 0XFFL) shl 24)
        retlval = retlval or ((this.data!!.get().toLong() and 0XFFL) shl 32)
        retlval = retlval or ((this.data!!.get().toLong() and 0XFFL) shl 40)
        retlval = retlval or ((this.data!!.get().toLong() and 0XFFL) shl 48)
        retlval = retlval or ((this.data!!.get().toLong() and 0XFFL) shl 56)
        return retlval
    }

    fun getPosition(): Int {
        return this.data!!.position()
    }

    fun getShort(): Short {
        return this.data!!.short
    }

    // 문자열 가져오기
    fun getString(len: Int): String {
        return getString(len, this.DEFAULT_ENCODING)
    }

    // 문자열 가져오기
    fun getString(len: Int, encoding: String?): String {
        var u: ByteArray? = null
        var dataLength = data!!.remaining()
        u = if (dataLength <= len) {
            if (len <= 0) ByteArray(0) else ByteArray(data!!.remaining())
        } else
            ByteArray(len)

        this.data!!.get(u)

        return try {
            val charSet = Charset.forName(encoding ?: "utf-8")
            String(u!!, charSet)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }

    }

    fun getStringAfterAll(): String {
        return getStringAfterAll(this.DEFAULT_ENCODING)
    }

    /**
     * Consumes everything from the current position to limit, such as a trailing body after fixed
     * header fields.
     */
    fun getStringAfterAll(encoding: String?): String {
        if (!this.data!!.hasRemaining()) return ""

        val u: ByteArray

        u = ByteArray(this.data!!.remaining())

        this.data!!.get(u)

        return try {
            String(u, Charset.forName(encoding ?: "UTF-8"))
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Copies straight from the backing array by absolute offset, independent of the position.
     */
    fun getSubBytes(start: Int, len: Int): ByteArray {
        val u = ByteArray(len)
        System.arraycopy(this.array(), start, u, 0, len)

        return u
    }

    fun hasRemaining(): Boolean {
        return this.data!!.hasRemaining()
    }

    /**
     * Returns limit, which after a constructor fill equals the data size, not the number of bytes
     * read so far.
     */
    fun length(): Int {
        return this.data!!.limit()
    }

    fun putByte(v: Byte) {
        this.data!!.put(v)
    }

    fun putBytes(v: ByteArray?) {
        this.data!!.put(v)
    }

    fun putBytes(v: ByteArray?, offset: Int, len: Int) {
        this.data!!.put(v, offset, len)
    }

    fun putInt(v: Int) {
        this.data!!.putInt(v)
    }

    fun putIntB(v: Int) {
        this.data!!.put((v and -0x1000000 shr 24).toByte())
        this.data!!.put((v and 0xFF0000 shr 16).toByte())
        this.data!!.put((v and 0xFF00 shr 8).toByte())
        this.data!!.put((v and 255).toByte())
    }

    fun putShort(v: Short) {
        this.data!!.putShort(v)
    }

    /**
     * 현재 위치에 지정된 길이만큼 문자열 쓰기
     *  - 지정된 인코딩을 적용하고 남는 자리는 패딩 문자로 채운다.
     */
    @JvmOverloads
    fun putString(v: String, len: Int, encoding: String? = DEFAULT_ENCODING, padding: Byte = this.padding) {
        try {
            val vByte = v.toByteArray(Charset.forName(encoding!!))
                for (i in 0 until len) {
                    if (i < vByte.size)
                        this.data!!.put(vByte[i])
                    else
                        this.data!!.put(padding)
                }
             } catch (e: Exception) {
                e.printStackTrace()
        }
    }

    /**
     * 현재 위치에 지정된 길이만큼 문자열 쓰기
     *  - 기본 인코딩을 적용하고 패딩 문자를 지정한다.
      */
    fun putString(v: String, len: Int, padding : Byte){
        putString(v, len, this.DEFAULT_ENCODING, padding = padding)
    }

    fun remainLength(): Int {
        return this.data!!.remaining()
    }

    fun rewind() {
        this.data!!.rewind()
    }

    /**
     * Replaces any existing buffer with a new one of exactly v.size bytes, leaving the position at
     * its end; empty input keeps the old buffer.
     */
    fun setBytes(v: ByteArray) {
        if (v == null || v.isEmpty()) return

        if (this.data != null) {
            this.data = null
        }

        this.data = IoBuffer.allocate(v.size)

        if(this.data != null) {
            this.data!!.put(v)
        }
    }

    fun setPosition(pos: Int) {
        this.data!!.position(pos)
    }

    /**
     * Clears the buffer and writes from offset 0, so the bytes must fit the existing capacity; an
     * empty string leaves the content untouched.
     */
    fun setString(v: String) {
        val vb = v.toByteArray()
        if (vb == null || vb.isEmpty()) return

        if (this.data != null) {
            this.data!!.clear()
        }
        this.data!!.put(vb)
    }

    fun setString(v: String, encoding: String?) {
        try {
            val charSet = Charset.forName(encoding!!)
            val vb = v.toByteArray(charSet)
            if (vb.isEmpty())
                return

            if (this.data != null) {
                this.data!!.clear()
            }
            this.data!!.put(vb)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * A skip that would pass the limit is ignored rather than clamped.
     */
    fun skip(len: Int) {
        val pos = this.data!!.position() + len

        if (pos > this.data!!.limit()) {
            return
        }

        this.data!!.skip(len)
    }

    /**
     * Hex-encodes the whole backing array regardless of position or limit.
     */
    fun toHexString(): String {
        return ByteUtils.toHexString(this.data!!.array()!!)
    }

    fun toHexString(u: ByteArray, start: Int, len: Int): String {
        return ByteUtils.toHexString(u, start, len)
    }

    override fun toString(): String {
        return this.getAllString()
    }

    fun toString(encoding: String?): String {
        return this.getAllString(encoding)
    }

    /**
     * The STATE_, DATA_TYPE_ and DIRECTION_ codes are shared constants for callers, and PADDIDING
     * seeds the padding field.
     */
    companion object {
        const val serialVersionUID = -940833727168119141L

        const val STATE_HEAD: Short = 0
        const val STATE_BODY: Short = 1
        const val STATE_TAIL: Short = 2
        const val STATE_ALL: Short = 3

        const val DATA_TYPE_BIN: Short = 0
        const val DATA_TYPE_JSON: Short = 1

        const val DIRECTION_LEFT: Short = 0
        const val DIRECTION_RIGHT: Short = 1

        const val PADDIDING: Byte = 0x20

    }
}
