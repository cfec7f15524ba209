/*
 * Derives key bytes in the PBKDF2 style: deriveKey keys an HMAC with the password and passes it to
 * fillDerivedBlocks, which writes each block straight into the output array. Each block starts as
 * an HMAC of the salt plus a block counter, then XORs in iterations−1 more chained HMACs. The same
 * Mac is reused throughout, relying on doFinal resetting it between computations.
 */
package com.dalleria.mtranskey.crypto

import com.dalleria.mtranskey.util.PairXorDecoder
import java.security.GeneralSecurityException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.ceil
import kotlin.math.pow

/**
 * PBKDF2 방식의 키 유도
 */
object Pbkdf2Deriver {
    /**
     * PBKDF2 블록(T_1 .. T_l)을 계산해 output에 채운다.
     */
    fun fillDerivedBlocks(
        mac: Mac,
        salt: ByteArray,
        iterations: Int,
        output: ByteArray,
        desiredKeyLength: Int,
    ) {
        val hLen = mac.macLength
        val maxLength = ((2.0.pow(32.0) - 1) * hLen.toDouble()).toInt()
        if (desiredKeyLength > maxLength) {
            throw GeneralSecurityException(PairXorDecoder.decode(""))
        }

        val u = ByteArray(hLen)
        val t = ByteArray(hLen)
        val saltWithCounter = ByteArray(salt.size + 4)

        // Block count rounds up; e.g. 40 bytes with a 32-byte MAC gives l = 2 and r = 8, so the
        // last block contributes only 8 bytes.
        val l = ceil(desiredKeyLength.toDouble() / hLen.toDouble()).toInt()
        val r = desiredKeyLength - (l - 1) * hLen
        System.arraycopy(salt, 0, saltWithCounter, 0, salt.size)

        for (i in 1..l) {
            // 블록 번호를 big-endian 4바이트로 salt 뒤에 붙인다
            saltWithCounter[salt.size] = i.ushr(24).and(0xFF).toByte()
            saltWithCounter[salt.size + 1] = i.ushr(16).and(0xFF).toByte()
            saltWithCounter[salt.size + 2] = i.ushr(8).and(0xFF).toByte()
            saltWithCounter[salt.size + 3] = i.and(0xFF).toByte()

            mac.update(saltWithCounter)
            mac.doFinal(u, 0)
            // t starts as a copy of U_1, so XORing into t leaves u free to feed the next chained
            // HMAC.
            System.arraycopy(u, 0, t, 0, hLen)

            // With iterations of 1 or less this loop is skipped and the block is just U_1.
            for (j in 1 until iterations) {
                mac.update(u)
                mac.doFinal(u, 0)
                for (k in 0 until hLen) {
                    t[k] = (t[k].toInt() xor u[k].toInt()).toByte()
                }
            }

            val destinationOffset = (i - 1) * hLen
            val copyLength = if (i == l) r else hLen
            System.arraycopy(t, 0, output, destinationOffset, copyLength)
        }
    }

    fun deriveKey(
        hmac: String?,
        password: ByteArray?,
        salt: ByteArray,
        iterations: Int,
        length: Int,
    ): ByteArray {
        val mac = Mac.getInstance(hmac)
        val keySpec = SecretKeySpec(password, hmac)
        mac.init(keySpec)

        val derived = ByteArray(length)
        fillDerivedBlocks(mac, salt, iterations, derived, length)
        return derived
    }
}
