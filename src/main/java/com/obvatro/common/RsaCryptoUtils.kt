/*
 * Wraps the JCA for 2048-bit RSA with PKCS#1 v1.5 padding: key pair generation, parsing Base64
 * keys, and byte-level encrypt and decrypt that create a fresh Cipher per call and throw on
 * failure. The string overloads combine these with Base64 and UTF-8 and turn any exception into an
 * empty string. The key parsers return null instead of throwing for the errors they catch.
 */
package com.obvatro.common

import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.InvalidKeySpecException
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

object RsaCryptoUtils {
    // RSA Key size (bit) : 512, 1024, 2048 ...
    private const val KEYSIZE = 2048

    // Algorithm : RSA, DSA, ...
    private const val KEY_ALGORITHM = "RSA"

    // Transformation : RSA(RSA/ECB/PKCS1Padding), AES(AES/CBC/PKCS5Padding) ...
    private const val CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding"

    /**
     * Any exception, such as an unavailable algorithm, yields null rather than a key pair.
     */
    fun generatorRsaKeyPair(): KeyPair? {
        try {
            val sr = SecureRandom()
            val generator = KeyPairGenerator.getInstance(KEY_ALGORITHM)
            generator.initialize(KEYSIZE, sr)     // 키 사이즈 초기화. 1024, 2048 사이즈가 일반적이다.
            return generator.generateKeyPair()
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * RSA 개인키로 복호화
     *
     * 복호화할 문자열
     * RSA 개인키
     * fail 복호화에 실패할 경우 ""
     */
    fun decrypt(plain: String?, privateKeyString: String?): String {
        try {
            val privateKey = privateKeyFromString(privateKeyString)    // 개인키 획득
            val encryptedBytes = Base64.decode(plain, Base64.DEFAULT)
            val bytes = decrypt(privateKey, encryptedBytes)
            return bytes.toString(Charsets.UTF_8)
        } catch (e: Exception) {
            return ""
        }
    }

    /**
     * RSA 공지키로 암호화
     *
     *
     * 암호화할 문자열
     * RSA 공개키
     * 암호화에 실패할 경우 ""
     */
    fun encrypt(cipherText: String, publicKeyString: String?): String {
        try {
            val publicKey = publicKeyFromString(publicKeyString)    // 공개키 획득
            val encryptedBytes = encrypt(publicKey, cipherText.toByteArray())
            return Base64.encodeToString(encryptedBytes, Base64.DEFAULT)
        } catch (e: Exception) {
            return ""
        }
    }

    /**
     * RSA 키를 체크하면서 복호화
     *
     *
     * 복호화할 문자열
     * RSA 개인키
     */
    @Throws(Exception::class)
    fun decrypt(key: PrivateKey?, encryptedBytes: ByteArray?): ByteArray {
        // With a 2048-bit key the input must be one 256-byte block, as produced by encrypt below.
        val cipher = Cipher.getInstance(CIPHER_ALGORITHM)
        cipher.init(Cipher.DECRYPT_MODE, key)

        return cipher.doFinal(encryptedBytes)
    }

    /**
     * RSA 키를 체크하면서 암호화
     *
     *
     * 암호화할 문자열
     * RSA 공개키
     */
    @Throws(Exception::class)
    fun encrypt(key: PublicKey?, plainBytes: ByteArray?): ByteArray {
        // One doFinal call encrypts one block, so plainBytes may hold at most 245 bytes (256 minus
        // 11 padding bytes) for a 2048-bit key.
        val cipher = Cipher.getInstance(CIPHER_ALGORITHM)
        cipher.init(Cipher.ENCRYPT_MODE, key)

        return cipher.doFinal(plainBytes)
    }

    /**
     * 개인키를 문자열에서 추출
     *
     */
    fun privateKeyFromString(key: String?): PrivateKey? {
        // Only algorithm and key-spec errors become null, while malformed Base64 throws
        // IllegalArgumentException to the caller.
        try {
            val keyFactory: KeyFactory = KeyFactory.getInstance(KEY_ALGORITHM)
            val decodedKey: ByteArray = Base64.decode(key, Base64.DEFAULT)
            val privateKey = keyFactory.generatePrivate(PKCS8EncodedKeySpec(decodedKey))

            return privateKey
        } catch (e: NoSuchAlgorithmException) {
            return null
        } catch (e: InvalidKeySpecException) {
            return null
        }
    }

    /**
     * 공개키를 문자열에서 추출
     *
     */
    fun publicKeyFromString(key: String?): PublicKey? {
        // Unlike privateKeyFromString, null input and malformed Base64 also return null, so
        // setPublicKey can rely on a null check alone.
        if (key == null) return null
        try {
            val keyFactory: KeyFactory = KeyFactory.getInstance(KEY_ALGORITHM)
            val decodedKey: ByteArray = Base64.decode(key, Base64.DEFAULT)
            val publicKey = keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))

            return publicKey
        } catch (e: NoSuchAlgorithmException) {
            return null
        } catch (e: InvalidKeySpecException) {
            return null
        } catch (e: IllegalArgumentException) {
            return null
        }
    }
}
