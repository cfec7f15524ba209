package com.obvatro.manager

import android.util.Base64
import com.google.gson.JsonObject
import com.obvatro.common.RSA
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Random
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object DEncryptionManager {
    const val ALGORITHM = "AES" //AES
    const val CHARSET = "UTF-8" // 인코딩 방식
    var viewId = -1
    val ivBytes =  byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)

    /** 디코딩 문자열을 복호화
     * @param encryptText 암호화된 문자열
     * @return 원문
     */
    fun decodingStrDecrypt(encryptText: String?): String {
        if (encryptText == null) return ""
        var strSource = ""
        val key = charArrayOf('a', 'a', 'a', 'a', 'a')
        val strLen = encryptText.length / 2
        var keyPos = 0
        for (intI in 0 until strLen) {
            val pos = intI * 2
            val chars1 = encryptText[pos]
            val chars2 = encryptText[pos + 1]
            if (chars1 == '}' && chars2 == '}') strSource += (61 - key[keyPos].code).toChar() else if (encryptText[pos + 1] == 127.toChar()) strSource += (encryptText[pos].code - key[keyPos].code).toChar() else strSource += ((encryptText[pos].code + encryptText[pos + 1].code).toChar().code - 50 - key[keyPos].code).toChar()
            keyPos = if (++keyPos == 5) 0 else keyPos
        }
        return strSource
    }

    /**문자열을 인코딩문자열로 암호화
     *
     * @param strSource 원문
     * @return 암호문
     */
    fun encodingStrEncrypt(strSource: String): String {
        val key = charArrayOf('a', 'a', 'a', 'a', 'a')
        var strEncript: String?
        val strLen = strSource.length
        val sourceBuilder = StringBuilder(strSource + strSource)
        var keyPos = 0
        for (intI in 0 until strLen) {
            var tchar = strSource[intI].code + key[keyPos].code
            val pos = intI * 2
            if (tchar == '='.code) {
                sourceBuilder.setCharAt(pos, '}')
                sourceBuilder.setCharAt(pos + 1, '}')
            } else if (tchar < 128) {
                sourceBuilder.setCharAt(pos, tchar.toChar())
                sourceBuilder.setCharAt(pos + 1, 127.toChar())
            } else {
                sourceBuilder.setCharAt(pos, 127.toChar())
                tchar -= 77
                sourceBuilder.setCharAt(pos + 1, tchar.toChar())
            }
            keyPos = if (++keyPos == 5) 0 else keyPos
        }
        strEncript = sourceBuilder.toString()
        return strEncript
    }

    /** 지정된 문자열을 AES 알고리즘 + ECB, Padding PKCS#5 값들로 암호화를 수행
     * @param publicKey Base64로 인코딩된 암호화 키
     * @param _stringData 암호화 대상 문자열
     * @return 암호화된 문자열
     */
    fun hanPassAes128EncryptD(publicKey: String, _stringData: String): String {
        val encryptedData = encryptWithKey(publicKey, _stringData)
        return encryptedData ?: ""
    }

    /** 암호화 된 문자열을 복호화
     * @param publicKey Base64로 인코딩된 복호화 키
     * @param _stringData 암호화된 문자열
     * @return 복호화 문자열 (실패 시 빈 JSON 객체 문자열)
     */
    fun hanPassAes128DecryptD(publicKey: String, _stringData: String): String {
        val decryptedData = decryptWithKey(publicKey, _stringData)
        return if (!decryptedData.isNullOrEmpty()) decryptedData else JsonObject().toString()
    }

    /** 16자리 난수 문자열을 생성해 Base64로 인코딩한 AES 키를 반환
     * @return Base64로 인코딩된 키
     */
    fun hanPassGaenerateAESKeyD(): String {
        try {
            return Base64.encodeToString(randomString(16).toByteArray(Charset.forName("UTF-8")), Base64.DEFAULT)
        }catch (e: Exception){
            DLog.e(this,e.toString())
        }

        return ""
    }

    /** 지정된 문자열을 SHA-256 해시로 변환
     * @param _salt 문자열
     * @param _text 문자열
     * @return 변환된 문자열
     */
    fun getEncryptSHA256D(_salt: String, _text: String): String {
        try {
            val salt = _salt.toByteArray(charset(CHARSET))

            val b = _text.toByteArray(charset(CHARSET))

            val md: MessageDigest = MessageDigest.getInstance("SHA-256")
            md.update(b)
            val sha256buf = md.digest(salt)
            return toHexString(sha256buf);
        }catch (e: Exception){
            DLog.e(this,e.toString())
        }

        return ""
    }

    /**
     * 해시 결과 비교
     * - salt와 input으로 구한 해시 값이 storedHash와 동일한지 반환
     */
    fun isMatchingSHA256D(salt: String, input: String, storedHash: String): Boolean {
        return getEncryptSHA256D(salt,input) == storedHash
    }

    /** 지정된 문자열을 AES 알고리즘 + GCM, NoPadding 값들로 암호화를 수행
     * @param _key 암호화 키
     * @param _text 암호화를 진행할 평문 원문
     * @param hasEncrypt 결과를 한 번 더 Base64로 인코딩할지 여부
     * @return 암호화 값
     */
    fun getEncryptAESGCMD(_key: String, _text: String, hasEncrypt: Boolean): String {
        var encryptString = ""
        try {
            encryptString = encryptAESGCM(_key, _text)
            if (hasEncrypt) {
                val encryptData = encryptString.toByteArray(charset(CHARSET))
                encryptString = Base64.encodeToString(encryptData, Base64.NO_WRAP)
            }
        } catch (e: Exception) {
            DLog.e(this,e.toString())
        }
        return encryptString
    }

    /** 지정된 문자열을 AES 알고리즘 + CBC, Padding PKCS#5 값들로 암호화를 수행
     * @param _key 암호화 키
     * @param _text 암호화를 진행할 평문 원문
     * @param hasEncrypt 결과를 한 번 더 Base64로 인코딩할지 여부
     * @return 암호화 값
     */
    fun getEncryptAESD(_key: String, _text: String, hasEncrypt: Boolean): String {
        var encryptString = encryptAES(_key, _text, ivBytes)
        if (hasEncrypt) {
            val encryptData = encryptString.toByteArray(charset(CHARSET))
            encryptString = Base64.encodeToString(encryptData, Base64.NO_WRAP)
        }
        return encryptString
    }

    /**
     * 지정된 문자열을 AES 알고리즘 + CBC, Padding PKCS#5 값들로 암호화를 수행한다.
     * @param _key 암호화 키
     * @param _text 암호화를 진행할 평문 원문
     * @param iv 래퍼런스가 아닌 직접 바이트 입력
     * @return 암호화 값
     */
    fun getEncryptAESWithIVD(_key: String, _text: String, iv: String):String {
        val ivBytes: ByteArray = iv.toByteArray()
        return encryptAES(_key, _text, ivBytes)
    }

    /**
     * 지정된 문자열을 AES 알고리즘 + CBC, Padding PKCS#5,  값들로 암호화를 복호화를 수행한다.
     * @param secretKeyStr 복호화를 진행할 암호화 key
     * @param str 복호화를 진행할 암호문
     * @return 복호화 값
     */
    fun getDecryptAESD(secretKeyStr: String, str: String?): String {
        val encStr = str?.length?.let {
            if (it > 0) str else null
        }
        val retStr = encStr?.let {
            decryptAES(secretKeyStr, it, ivBytes)
        }
        return retStr ?: ""
    }

    /**
     * 지정된 문자열을 AES 알고리즘 + GCM, NoPadding 값들로 복호화를 수행한다.
     * @param secretKeyStr 복호화를 진행할 암호화 key
     * @param str 복호화를 진행할 암호문
     * @return 복호화 값
     */
    fun getDecryptAESGCMD(secretKeyStr: String, str: String?): String? {
        return if (str != null && str.isNotEmpty()) {
            try  {
                val keyCharset = Charset.forName("UTF8")
                val iv: ByteArray = getIV(secretKeyStr.toByteArray(keyCharset))
                val ivParameterSpec = GCMParameterSpec(128, iv)

                // Decrypt
                val cipher = Cipher.getInstance("AES/GCM/NoPadding") // AES/GCM/NoPadding

                val textCharset = Charset.forName("UTF8")
                val key = SecretKeySpec(secretKeyStr.toByteArray(textCharset),"AES");
                cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec)

                val bytes = cipher.doFinal(Base64.decode(str, Base64.NO_WRAP))
                String(bytes, Charsets.UTF_8)
            } catch (e: Exception) {
                DLog.e(this,e.toString())
                ""
            }
        } else {
            str
        }
    }

    /**
     * 지정된 문자열을 AES 알고리즘 + CBC, Padding PKCS#5,  값들로 암호화를 복호화를 수행한다.
     * @param secretKeyStr 복호화를 진행할 암호화 key
     * @param str 복호화를 진행할 암호문
     * @param iv 래퍼런스가 아닌 직접 바이트 입력
     * @return 복호화 값
     */
    fun getDecryptAESWithIVD(secretKeyStr: String, str: String?,iv: String): String {
        val inputByte: ByteArray = iv.toByteArray()
        val encStr = str?.let {
            if (it.length > 0) it else null
        }

        val retStr = encStr?.let {
            decryptAES(secretKeyStr, it, inputByte)
        }
        return retStr ?: ""
    }


    /**
     * RSA 키 쌍 생성
     */
    @Throws(Exception::class)
    fun generateRSAKeyPairD() {
        RSA.getInstance()?.generatorRsaKeyPair()
    }

    fun rsaSetServerPublicKeyD(_keyAsBase64: String): Boolean {
        return RSA.getInstance()?.setPublicKey(_keyAsBase64) ?: false
    }

    fun rsaGetPublicKeyAsBase64D(): String {
        return RSA.getInstance()?.publicKeyAsBase64 ?: ""
    }
    fun rsaGetPublicKeyAsBase64ForJavaServerD(): String {
        return RSA.getInstance()?.publicKeyAsBase64ForJavaServer ?: ""
    }
    fun rsaEncryptUsingPublicKeyD(_stringData: String): String {
        val encryptedData = RSA.getInstance()?.encrypt(_stringData)
        return encryptedData ?: ""
    }
    fun rsaEncryptUsingServerPublicKeyD(_stringData: String): String {
        val encryptedData = RSA.getInstance()?.encryptUsingServerPublicKey(_stringData)
        return encryptedData ?: ""
    }
    fun rsaDecryptUsingPrivateKeyD(_stringData: String): String {
        val decryptedData = RSA.getInstance()?.decrypt(_stringData)
        return decryptedData ?: ""
    }

    // ============================================================
    //                 HANDLER AES-128 (ECB) 암호화.
    // ============================================================
    // AES-128 (ECB) encryptD
    private fun encryptWithKey(key: String, data: String): String? {
        return try {
            // Base64 키를 ByteArray로 디코딩
            val keyBytes = Base64.decode(key, Base64.DEFAULT)
            val dataBytes = data.toByteArray(Charset.forName(CHARSET))
            val secretKey = SecretKeySpec(keyBytes, ALGORITHM)
            val cipher = Cipher.getInstance(ALGORITHM)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            val encryptedData = cipher.doFinal(dataBytes)
            // 암호화된 데이터를 Base64로 변환하여 String으로 반환
            Base64.encodeToString(encryptedData, Base64.DEFAULT)
        } catch (e: Exception) {
            DLog.e(this,e.toString())
            null
        }
    }

    // AES-128 (ECB) DecryptD
    private fun decryptWithKey(key: String, data: String): String? {
        return try {
            // Base64 키를 ByteArray로 디코딩
            val keyBytes = Base64.decode(key, Base64.DEFAULT)
            val dataBytes = Base64.decode(data, Base64.DEFAULT)
            val secretKey = SecretKeySpec(keyBytes, ALGORITHM)
            val cipher = Cipher.getInstance(ALGORITHM)
            cipher.init(Cipher.DECRYPT_MODE, secretKey)
            val decryptedData = cipher.doFinal(dataBytes)

            // 복호화된 데이터를 String으로 변환
            String(decryptedData, Charsets.UTF_8)
        } catch (e: Exception) {
            DLog.e(this,e.toString())
            null
        }
    }

    // AES-ECB(PKCS7Padding) 암호화 후 각 바이트를 포맷 문자열로 이어 붙여 반환
    private fun encryptAESWithFSS(key: String, text: String): String {
        try {
            val secretKey = SecretKeySpec(key.toByteArray(Charset.forName("UTF8")), "AES")
            val cipher = Cipher.getInstance("AES/ECB/PKCS7Padding")
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            val encryptedBytes = cipher.doFinal(text.toByteArray(charset(CHARSET)))
            val buffer = StringBuffer()
            for (b in encryptedBytes) {
                buffer.append(String.format("", b))
            }
            return buffer.toString()
        } catch (e: Exception) {
            DLog.e(this,e.toString())
        }
        return ""
    }

    // ============================================================
    //               문자열 AES-GCM 암호화
    // ============================================================
    @Throws(Exception::class)
    fun encryptAESGCM(_seed: String, _cleartext: String): String {
        val cleartext = _cleartext.toByteArray(charset(CHARSET))
        val result: ByteArray = encryptAESGCM(_seed,cleartext)
        return Base64.encodeToString(result, Base64.NO_WRAP)
    }

    // 바이트코드를 입력받는 함수 AES-GCM
    @Throws(Exception::class)
    private fun encryptAESGCM(_seed: String, _cleartext: ByteArray): ByteArray {
        val keyCharset = Charset.forName("UTF8")
        val iv: ByteArray = getIV(_seed.toByteArray(keyCharset))
        val ivParameterSpec = GCMParameterSpec(128, iv)
        val textCharset = Charset.forName("UTF8")
        val key = _seed.toByteArray(textCharset)
        val secretKey = SecretKeySpec(key,"AES");

        // Encrypt
        val cipher = Cipher.getInstance("AES/GCM/NoPadding") // AES/GCM/NoPadding
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec)
        return cipher.doFinal(_cleartext)
    }

    // ============================================================
    //       문자열 AES-CBC 암호화
    // ============================================================
    private fun encryptAES(key: String, text: String, iv: ByteArray): String {
        var encryptString = ""
        try {
            val keyCharset = Charset.forName("UTF8")
            val key = SecretKeySpec(key.toByteArray(keyCharset),"AES");
            val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
            c!!.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
            val bytes = text.toByteArray(charset(CHARSET));
            val encryptedBytes = c.doFinal(bytes)
            encryptString = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)
        } catch (e: Exception) {
            DLog.e(this,e.toString())
        }
        return encryptString
    }

    // ============================================================
    //       문자열 AES-CBC 복호화
    // ============================================================
    fun decryptAES(secretKeyStr: String, cipherStr: String, ivBytes: ByteArray): String {
        var decryptedString = ""
        try {
            val ivSpec = IvParameterSpec(ivBytes)
            val c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            val textCharset = Charset.forName("UTF-8")
            val key = SecretKeySpec(secretKeyStr.toByteArray(textCharset ),"AES");
            c!!.init(Cipher.DECRYPT_MODE, key, ivSpec)
            val decryptedBytes = c.doFinal(Base64.decode(cipherStr,Base64.NO_WRAP ))

            decryptedString = String(decryptedBytes)
        } catch (e: Exception) {
            DLog.e(this,e.toString())
        }
        return decryptedString
    }

    private fun getIV(secretKeyStr: ByteArray): ByteArray {
        val iv = ByteArray(16)
        System.arraycopy(secretKeyStr, 0, iv, 0, iv.size)
        return iv
    }

    private fun toHexString(bytes: ByteArray): String {
        val sb = StringBuilder()
        for (b in bytes) {
            sb.append(String.format("", b))
        }
        return sb.toString()
    }

    fun randomString(length: Int): String {
        val pool = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz01234567890".toCharArray()
        val rnd: Random = SecureRandom()
        val sb = StringBuilder()

        for (i in 0 until length) {
            sb.append(pool[rnd.nextInt(pool.size)])
        }

        return sb.toString()
    }
}
