/*
 * Encrypts and decrypts byte data with AES/CBC/PKCS5Padding wrapped in Base64, and moves secret
 * text between DCommonTextProtocol inputs and byte arrays. getIdData and getCipherTargetText take
 * the input's text, strip zero-width spaces and encode it as UTF-8. encriptAES and
 * getPlainIdDataWithByte form a matching pair that share one key and IV. setIdData goes the other
 * way: it decodes bytes with toChars and pads them with zero-width spaces before setting the text,
 * and several steps zero-fill their buffers after use.
 */
package com.obvatro.common.utils

import android.util.Base64
import com.obvatro.component.common.DCommonTextProtocol
import com.obvatro.manager.DLog
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.security.SecureRandom
import java.util.Arrays
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 데이터를 AES alg로 암호화 합니다.
 * 보안 방식만 구현되어있으며 보안데이터를 구하는 로직은 없습니다.
 * 사용법은 getCipherTargetText(Edit) or getIdData(Edit)로 원본보안데이터를 얻고
 * 보안처리된 데이터는 encriptAES를 사용하여  보안 데이터를 생성합니다.
 **/


object EncryptionUtil {
    /**
     * AES 암호화를 위한 key
     * 16byte key로 구성되어 있습니다.
     */
    val AES_KEY     = "AES_KEY_PLACEHLD".toByteArray()
    /**
     * Shared by encriptAES and getPlainIdDataWithByte. AES accepts only 16, 24 or 32-byte keys,
     * and any other length makes cipher.init throw.
     */
    val AES_ACCOUNT_KEY = "AES_ACCOUNT_KEY_PLACEHOLDER_32B_".toByteArray()
    val KW_SECURE_KEY   = "SECURE_KEY_16B__".toByteArray()

    private fun encryptAES(key : ByteArray, data: ByteArray, iv : ByteArray): ByteArray?{
        // Yields the ciphertext as Base64 NO_WRAP bytes, or null after logging any setup or cipher
        // failure.
        val result = runCatching{
            val ivSpec = IvParameterSpec(iv)
            val keySpec = SecretKeySpec(key, "AES")
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)
            Base64.encode(cipher.doFinal(data), Base64.NO_WRAP)
        }.onFailure {
            DLog.e(this, it.stackTraceToString())
        }
        return result.getOrNull()
    }

    fun encriptAES(data : ByteArray?): ByteArray?{
        if(data == null) return null
        // The IV is a fixed 16 zero bytes that getPlainIdDataWithByte must repeat to decrypt, so
        // equal input always gives equal output.
        return encryptAES(AES_ACCOUNT_KEY, data, ByteArray(16))
    }

    fun getPlainIdDataWithByte(byteData: ByteArray?): ByteArray? {
        try {
            // Expects Base64 text bytes as produced by encriptAES. Null, empty or bad Base64
            // input, or a wrong key or padding, all return null.
            if(byteData == null || byteData.isEmpty()) return null
            val ivSpec = IvParameterSpec(ByteArray(16))
            val keySpec = SecretKeySpec(AES_ACCOUNT_KEY, "AES")
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)

            return cipher.doFinal(Base64.decode(byteData, Base64.NO_WRAP))

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }



    // 임의 iv 생성
    fun randomIV() : ByteArray{
        val iv = ByteArray(16)
        val secureRandom = SecureRandom()
        secureRandom.nextBytes(iv)
        return iv
    }

    /**
     * Holds the last array handed out by getCipherTargetText so that it can be zero-filled later.
     */
    private var m_abtCipherTargetData: ByteArray? = null
    fun getCipherTargetText(_ctrl: DCommonTextProtocol): ByteArray {
        // The caller receives this same array, not a copy, so the next call or
        // clearCipherTargetText zeroes what an earlier caller still holds.
        if (m_abtCipherTargetData != null) {
            Arrays.fill(m_abtCipherTargetData, 0.toByte())
        }

        m_abtCipherTargetData = getIdData(_ctrl)

        return m_abtCipherTargetData!!
    }

    // 파일 key와 임의 iv로 암호화. The result is Base64 of the iv followed by the ciphertext, so the
    // reader takes the first 16 bytes as the iv.
    fun encryptAESFileKey(byteData: ByteArray): ByteArray? {
        // A fresh IV on each call makes repeated encryptions of the same data differ. A null from
        // encryptAES passes through as null.
        val iv = randomIV()
        return encryptAES(AES_FILE_KEY, byteData, iv)?.let { Base64.encode(iv + Base64.decode(it, Base64.NO_WRAP), Base64.NO_WRAP) }
    }

    fun clearCipherTargetText(){
        if(m_abtCipherTargetData != null) {
            Arrays.fill(m_abtCipherTargetData ,0.toByte())
            m_abtCipherTargetData = null
        }
    }

    // 파일 암호화용 key
    val AES_FILE_KEY = "AES_FILE_KEY_PLACEHOLDER_32BYTES".toByteArray()

    fun getIdData(_ctrl: DCommonTextProtocol): ByteArray {
        var originKey: CharSequence
        // For secure input the decrypted buffer is used, falling back to the visible text when it
        // is empty after dropping newlines.
        originKey =  if(_ctrl.isSecureInput){
            _ctrl.decDataD.replace("\n", "").let{
                (it.ifEmpty { _ctrl.getTextD() })
            }
        } else {
            _ctrl.getTextD().replace("\n", "")
        }

        // The CharSequence overload always returns a new array, so zeroing it below leaves the
        // input text untouched.
        val plainTarget = removeZeroWidthSpace(originKey)
        val uft8key = plainTarget.toBytes()

        Arrays.fill(plainTarget ,'\u0000')
        return uft8key
    }

    fun setIdData(_ctrl: DCommonTextProtocol, _bytes: ByteArray){
        // An empty _bytes makes toChars return null, and the !! then throws. Otherwise, key is
        // twice the decoded length.
        val key = toChars(_bytes).insertZeroWidthSpace()
        _ctrl.setTextD(String(key!!))

        Arrays.fill(_bytes ,0.toByte())
        Arrays.fill(key ,'\u0000')
    }

    // UTF8처리
    fun getUTF8CharCount(abtUtf: ByteArray): Int {
        var count = 0
        var i = 0
        while (i < abtUtf.size) {
            // Lead bytes are tested against 240 before 224 and 192 because a 4-byte lead matches
            // all three masks. A 4-byte sequence counts twice because it decodes to a surrogate
            // pair: 'a' plus a 3-byte char plus a 4-byte char counts 1 + 1 + 2 = 4.
            i += if (abtUtf[i].toInt() and 240 == 240) {
                // 4-byte character detected (two UTF-16 chars)
                count++
                4
            } else if (abtUtf[i].toInt() and 224 == 224) {
                // 3-byte character detected
                3
            } else if (abtUtf[i].toInt() and 192 == 192) {
                // 2-byte character detected
                2
            } else {
                // 1-byte character detected
                1
            }
            count++
        }
        return count
    }

    fun CharArray?.toBytes(): ByteArray {
        // The encoder's backing array can be longer than its content, so only position to limit is
        // copied before the whole backing array is zero-filled.
        return Charset.forName("UTF-8").encode(CharBuffer.wrap(this)).let{
            val newVal = it.array().copyOfRange(it.position(), it.limit())
            Arrays.fill(it.array(), 0.toByte())
            newVal
        }
    }

    fun toChars(bytes: ByteArray): CharArray? {
        val charset = Charset.forName("UTF-8")
        val uftLen = bytes.size
        val newCharArrayLength = getUTF8CharCount(bytes)
        if(newCharArrayLength == 0) {
            return null
        }

        val abtDecodedTarget = CharArray(newCharArrayLength)

        var idx = 0
        var i = 0
        while (i < uftLen) {
            var newLocation = i
            newLocation += if (bytes[i].toInt() and 240 == 240) {
                // 4-byte character detected
                4
            } else if (bytes[i].toInt() and 224 == 224) {
                // 3-byte character detected
                3
            } else if (bytes[i].toInt() and 192 == 192) {
                // 2-byte character detected
                2
            } else {
                // 1-byte character detected
                1
            }

            // Each sequence is decoded on its own, and Charset.decode replaces a malformed one
            // with U+FFFD rather than throwing.
            val javaRemovedZeroBytes: CharBuffer = charset.decode(ByteBuffer.wrap(bytes.copyOfRange(i, newLocation)))
            val decodedValue = javaRemovedZeroBytes.array().copyOfRange(javaRemovedZeroBytes.position(), javaRemovedZeroBytes.limit())
            abtDecodedTarget[idx] = decodedValue[0]
            // A 4-byte sequence fills two slots, the second falling back to U+FFFD if decoding
            // produced one char, which keeps idx in step with getUTF8CharCount.
            if (newLocation - i == 4) {
                // surrogate pair
                idx++
                abtDecodedTarget[idx] = decodedValue.getOrElse(1) { '\uFFFD' }
            }

            idx++
            i = newLocation
        }
        return abtDecodedTarget
    }

    /**
     * zero-width space 비가시성 유니코드 문자를 제거합니다.
     */
    fun removeZeroWidthSpace(chars: CharArray):CharArray {
        val orgLen = chars.size
        var newLen = orgLen

        for(i in 0 until orgLen){
            if(chars[i] == '\u200B')
                newLen--;
        }

        if(orgLen == newLen)
            // With no zero-width spaces the input array itself is returned, so zeroing the result
            // also zeroes the input.
            return chars

        var j = 0
        val newCS = CharArray(newLen)
        for(i in 0 until orgLen){
            if(chars[i] != '\u200B') {
                newCS[j] = chars[i]
                j++
            }
        }
        return newCS
    }
    fun removeZeroWidthSpace(s: CharSequence):CharArray {
        val orgLen = s.length
        var newLen = orgLen

        for(i in 0 until orgLen){
            if(s[i] == '\u200B')
                newLen--;
        }

        var j = 0
        // Unlike the CharArray overload, this always copies: a, zero-width space, b gives newLen 2
        // and the array a, b.
        val newCS = CharArray(newLen)
        for(i in 0 until orgLen){
            if(s[i] != '\u200B') {
                newCS[j] = s[i]
                j++
            }
        }
        return newCS
    }


    fun CharArray?.insertZeroWidthSpace(): CharArray? {
        if(this == null) return null

        // Original chars go to even indices and zero-width spaces fill the odd ones, so ab becomes
        // a, ZWSP, b, ZWSP with length 4, which removeZeroWidthSpace undoes.
        val newCS = CharArray(this.size * 2)
        Arrays.fill(newCS ,'\u200B')
        val orgLen = this.size
        val orgCS = this

        for(i in 0 until orgLen){
            newCS[i*2] = orgCS[i]
        }
        return newCS
    }
}

/** How a picked file is encrypted: a file key, the default key, or not at all. */
enum class EncryptionKEY { NONE, FILE, DEFAULT }

/**
 * Matching is exact and case-sensitive; any other string, including empty, maps to NONE.
 */
fun String.toEncryptionKEY(): EncryptionKEY =
    when (this) {
        "file" -> EncryptionKEY.FILE
        "default" -> EncryptionKEY.DEFAULT
        else -> EncryptionKEY.NONE
    }
