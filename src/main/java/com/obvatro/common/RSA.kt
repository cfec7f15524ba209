/*
 * Lazily created singleton holding this app's generated RSA key pair and a server public key
 * parsed from Base64, with string-in, string-out encryption and decryption built on
 * RsaCryptoUtils. generatorRsaKeyPair must run before encrypt or decrypt, and setPublicKey must
 * run before encryptUsingServerPublicKey. Each of these returns an empty string on any exception.
 */
package com.obvatro.common

import android.util.Base64
import java.security.KeyPair
import java.security.PrivateKey
import java.security.PublicKey

// 암*복호화에 사용되는 Key 발급 및 보관을 위한 모듈
class RSA private constructor() {
    private var mKeyPair: KeyPair? = null
    private var mPrivateKey: PrivateKey? = null
    private var mPublicKey: PublicKey? = null
    private var mServerPublicKey: PublicKey? = null

    private var mPrivateKeyString: String? = null
    private var mServerPublicKeyString: String? = null

    var publicKeyAsBase64: String? = null

    val publicKeyAsBase64ForJavaServer: String?
        get() = mServerPublicKeyString

    /**
     * Throws NullPointerException if key generation fails, since
     * RsaCryptoUtils.generatorRsaKeyPair then returns null; Base64.DEFAULT adds line breaks to the
     * encoded key.
     */
    fun generatorRsaKeyPair() {
        mKeyPair = RsaCryptoUtils.generatorRsaKeyPair()
        mPrivateKey = mKeyPair!!.private
        mPublicKey = mKeyPair!!.public
        mPrivateKeyString = Base64.encodeToString(mPrivateKey?.encoded, Base64.DEFAULT)
        publicKeyAsBase64 = Base64.encodeToString(mPublicKey?.encoded, Base64.DEFAULT)
    }

    /**
     * On a parse failure the server key becomes null while the previously stored string is kept.
     */
    fun setPublicKey(publicKeyString: String?): Boolean {
        mServerPublicKey = RsaCryptoUtils.publicKeyFromString(publicKeyString)
        if (mServerPublicKey != null) {
            mServerPublicKeyString = publicKeyString
            return true
        }
        return false
    }

    /**
     * PKCS#1 padding on a 2048-bit key limits input to 245 UTF-8 bytes, so longer text fails and
     * returns an empty string.
     */
    fun encrypt(cipherText: String): String {
        try {
            val encryptBytes = RsaCryptoUtils.encrypt(mPublicKey, cipherText.toByteArray())
            return Base64.encodeToString(encryptBytes, Base64.DEFAULT)
        } catch (e: Exception) {
            return ""
        }
    }

    fun encryptUsingServerPublicKey(cipherText: String): String {
        try {
            val encryptBytes = RsaCryptoUtils.encrypt(mServerPublicKey, cipherText.toByteArray())
            return Base64.encodeToString(encryptBytes, android.util.Base64.DEFAULT)
        } catch (e: Exception) {
            return ""
        }
    }

    fun decrypt(base64Eecrypted: String?): String {
        try {
            val encryptedBytes = Base64.decode(base64Eecrypted, Base64.DEFAULT)
            val decryptedBytes = RsaCryptoUtils.decrypt(mPrivateKey, encryptedBytes)
            return decryptedBytes.toString(Charsets.UTF_8)
        } catch (e: Exception) {
            return ""
        }
    }

    companion object {

        private var instance: RSA? = null

        @Synchronized
        fun getInstance(): RSA? {
            if (instance == null) {
                instance = RSA()
            }
            return instance
        }
    }
}
