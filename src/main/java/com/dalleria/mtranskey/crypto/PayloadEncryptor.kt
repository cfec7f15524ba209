package com.dalleria.mtranskey.crypto

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Holds the keypad input, masked in memory, and seals it for the server: RSA-OAEP with a given public key,
 * or PBES2 (PBKDF2-HMAC-SHA256 key, AES-GCM with the aad), as hex.
 */
class PayloadEncryptor(private val context: Context) {
    private val random = SecureRandom()
    private var mask = ByteArray(MASK_SIZE).also { random.nextBytes(it) }
    private val blocks = ArrayList<Byte>()
    private var packetSize = 64

    fun setPacketSize(size: Int) {
        packetSize = size
    }

    fun addEncryptedBlock(c: Char) {
        if (blocks.size >= packetSize) return
        blocks.add((c.code xor mask[blocks.size % MASK_SIZE].toInt()).toByte())
    }

    fun removeLastBlock() {
        if (blocks.isNotEmpty()) blocks.removeAt(blocks.size - 1)
    }

    fun refreshKeys() {
        blocks.clear()
        random.nextBytes(mask)
    }

    private fun plain(): ByteArray =
        ByteArray(blocks.size) { (blocks[it].toInt() xor mask[it % MASK_SIZE].toInt()).toByte() }

    /** RSA-OAEP of the input with [publicKey] (Base64 X.509 SubjectPublicKeyInfo), as hex. */
    fun encryptKeyString(publicKey: String): String {
        val key = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)))
        val cipher = Cipher.getInstance(RSA_OAEP)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val data = plain()
        return try { hex(cipher.doFinal(data)) } finally { data.fill(0) }
    }

    /** Kyber envelope of the input with [publicKey] (Base64 SubjectPublicKeyInfo): hex of ct and tag. */
    fun encryptWithResourceKey(publicKey: String): String {
        val data = plain()
        try {
            val (ct, tag) = KyberEnvelope.encrypt(Base64.decode(publicKey, Base64.DEFAULT), data)
                ?: throw IllegalStateException("Kyber encryption failed")
            return hex(ct) + hex(tag)
        } finally { data.fill(0) }
    }

    /** PBES2 of the input; with an empty [iv] a random one is made and leads the output. */
    fun encryptBlocksToHex(password: ByteArray, iv: ByteArray, iteration: Int, salt: ByteArray, aad: String): String {
        val nonce = if (iv.isEmpty()) ByteArray(IV_SIZE).also { random.nextBytes(it) } else iv
        val cipher = pbes2(Cipher.ENCRYPT_MODE, password, nonce, iteration, salt, aad)
        val data = plain()
        val sealed = try { cipher.doFinal(data) } finally { data.fill(0) }
        return hex(if (iv.isEmpty()) nonce + sealed else sealed)
    }

    fun decryptHex(cipherHex: String, password: ByteArray, iv: ByteArray, iteration: Int, salt: ByteArray, aad: String): ByteArray {
        val all = unhex(cipherHex)
        val nonce = if (iv.isEmpty()) all.copyOf(IV_SIZE) else iv
        val sealed = if (iv.isEmpty()) all.copyOfRange(IV_SIZE, all.size) else all
        return pbes2(Cipher.DECRYPT_MODE, password, nonce, iteration, salt, aad).doFinal(sealed)
    }

    private fun pbes2(mode: Int, password: ByteArray, iv: ByteArray, iteration: Int, salt: ByteArray, aad: String): Cipher {
        val key = Pbkdf2Deriver.deriveKey(PRF, password, salt, iteration, KEY_SIZE)
        val cipher = Cipher.getInstance(AES_GCM)
        cipher.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        if (aad.isNotEmpty()) cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
        key.fill(0)
        return cipher
    }

    companion object {
        private const val MASK_SIZE = 16
        private const val IV_SIZE = 12
        private const val KEY_SIZE = 32
        private const val PRF = "HmacSHA256"
        private const val AES_GCM = "AES/GCM/NoPadding"
        private const val RSA_OAEP = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"

        /** Hidden text stays as it is: no decoding body. */
        @JvmStatic
        fun xorDecode(value: Any?): String = value as String

        private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
        private fun unhex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
