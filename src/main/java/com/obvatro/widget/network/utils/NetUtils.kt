/*
 * Provides byte and string helpers for network payloads. It builds identifier strings, gzips
 * strings behind a 4-byte little-endian length prefix and unpacks them again, inflates raw zlib
 * data, and splits byte arrays on a delimiter. It also checks connectivity and reads files or
 * streams into strings. zip and decompress are a pair: decompress skips exactly the 4 prefix bytes
 * that zip writes.
 */
package com.obvatro.widget.network.utils

import android.content.Context
import android.net.ConnectivityManager
import com.obvatro.App
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import java.util.zip.Inflater

object NetUtils {
    private fun getDateTime(): String = SimpleDateFormat("")
        .format(System.currentTimeMillis())

    fun convertToPrimitiveArray(objectByteList: List<Byte>) = ByteArray(objectByteList.size) {
        objectByteList[it]
    }

    /**
     * The fields are written back to back into a 48-byte buffer, so a longer total throws
     * BufferOverflowException; flip then copies out only the bytes actually written.
     */
    fun createGUID(userId: String, scid: String, objid: String): String {
        val formatIdentifier = ByteBuffer.allocate(48).run {
            put(67.toByte())
            put(String.format("", "").toByteArray())
            put(String.format("", userId).toByteArray())
            put(scid.toByteArray())
            put(objid.toByteArray())
            put(getDateTime().toByteArray())
            put("  ".toByteArray())
            put(String.format("", " ").toByteArray())

            // 추출
            val formatIdentifierBytes = ByteArray(position())
            flip()
            get(formatIdentifierBytes)
            formatIdentifierBytes
        }

        // String 변환
        return String(formatIdentifier)
    }

    /**
     * Expects the format zip produces: the first 4 bytes are skipped unread, and the rest must be
     * a gzip stream.
     */
    fun decompress(compressed: ByteArray): String {
        val bis = ByteArrayInputStream(compressed, 4, compressed.size - 4)
        val gis = GZIPInputStream(bis, 32)
        val bos = ByteArrayOutputStream()
        val buf = ByteArray(32)

        while (true) {
            val r = gis.read(buf)
            if (r == -1) break
            bos.write(buf, 0, r)
        }
        gis.close()
        bis.close()
        // Decode once so multi-byte characters split across reads stay intact
        return String(bos.toByteArray())
    }

    @JvmStatic
    fun unzip(data: ByteArray): ByteArray? {
        try {
            val inflater = Inflater()
            val dataArray = data
            inflater.setInput(dataArray)
            val outputStream = ByteArrayOutputStream(dataArray.size)
            val buffer = ByteArray(2048)
            while (!inflater.finished()) {
                val count = inflater.inflate(buffer)
                if (count == 0) {
                    break
                }
                outputStream.write(buffer, 0, count)
            }
            outputStream.close()
            return outputStream.toByteArray()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Empty pieces are dropped, so leading, trailing or repeated delimiters add nothing; with
     * delimiter 0, [1,0,0,2,0] gives [[1],[2]].
     */
    fun split(byteArray: ByteArray, delimiter: Byte): List<ByteArray> {
        val splitBytes = ArrayList<ByteArray>()
        var currentSplit = ArrayList<Byte>()

        for (value in byteArray) {
            if (value == delimiter && currentSplit.isNotEmpty()) {
                // 구분자를 만나고, 현재 분할된 부분이 비어있지 않다면
                splitBytes.add(convertToPrimitiveArray(currentSplit))
                currentSplit = ArrayList()
            } else if (value != delimiter) {
                // 현재 분할된 부분에 값을 추가
                currentSplit.add(value)
            }
        }

        // 마지막 분할 부분도 추가
        if (currentSplit.isNotEmpty()) {
            splitBytes.add(convertToPrimitiveArray(currentSplit))
        }

        return splitBytes
    }

    /**
     * Unlike split, this keeps empty pieces and always adds the final piece: [1,0,0,2] gives three
     * strings with an empty one in the middle, and an empty array gives one empty string. The
     * final piece is decoded with the platform default charset.
     */
    fun splitToString(byteArray: ByteArray, delimiter: Byte): List<String> {
        val splitBytes = ArrayList<String>()
        var currentSplit = ArrayList<Byte>()

        for (value in byteArray) {
            if (value == delimiter) {
                splitBytes.add(String(convertToPrimitiveArray(currentSplit), charset("")))
                currentSplit = ArrayList()
            } else if (value != delimiter) {
                currentSplit.add(value)
            }
        }
        splitBytes.add(String(convertToPrimitiveArray(currentSplit)))
        return splitBytes
    }

    fun zip(string: String): ByteArray {
        val inputStreamBytes = string.toByteArray()
        // The prefix stores the character count, not the UTF-8 byte count, so "héllo" records 5
        // while 6 bytes are compressed.
        val lengthBytes = ByteBuffer.allocate(4)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(string.length)
            .array()
        val baos = ByteArrayOutputStream(string.length)
        val gzipOutputStream = GZIPOutputStream(baos) as OutputStream
        gzipOutputStream.write(inputStreamBytes) // 문자열 입력 포맷에 따라 다른 메소드 사용 getBytes() 등
        // Closing the gzip stream writes its trailer; reading baos before this would give
        // incomplete data.
        gzipOutputStream.close()
        baos.close()

        val containingBytes = ByteArray(baos.toByteArray().size + 4)
        System.arraycopy(lengthBytes, 0, containingBytes, 0, 4)
        System.arraycopy(baos.toByteArray(), 0, containingBytes, 4, baos.toByteArray().size)
        return containingBytes
    }

    /**
     * Returns true only when there is an active network that is both available and connected.
     */
    fun isAvailableNetwork(): Boolean {
        val connectivityManager =
            App.instance
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val mNetworkInfo = connectivityManager.activeNetworkInfo

        if (mNetworkInfo != null) {
            if (mNetworkInfo.isAvailable && mNetworkInfo.isConnected) {
                return true
            } else {
                return false
            }
        } else {
            return false
        }
    }

    /**
     * A null stream throws inside the try and yields null. The buffer is sized by available() and
     * filled with a single read, and the stream is always closed.
     */
    fun readFileString(inputStream: InputStream?): String? {
        try {
            val bytes = ByteArray(inputStream!!.available())
            inputStream.read(bytes)
            return String(bytes)

        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            try {
                inputStream?.close()
            } catch (e: IOException) {
            }
        }
    }

    fun readFileString(filePath: String): String? {
        val file = File(filePath)
        return readFileToString(file)
    }

    /**
     * Returns null when the file cannot be opened. The stream is closed twice, by the inner and
     * outer finally blocks, and the IOException from the second close is ignored.
     */
    fun readFileToString(file: File): String? {
        var inputStream: InputStream? = null
        try {
            inputStream = FileInputStream(file)
            return readFileString(inputStream)
        } catch (e: java.lang.Exception) {
            return null
        } finally {
            try {
                inputStream?.close()
            } catch (e: IOException) {
            }
        }
    }
}
