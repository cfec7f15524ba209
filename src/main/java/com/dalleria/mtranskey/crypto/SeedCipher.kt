/*
 * Encrypts and decrypts byte arrays with a 16-byte IV, using MTranskeyCMVP when its module reports
 * ready and KSSeed otherwise. Encryption pads the data by the chosen KeyLayout before the cipher
 * call. Decryption reads the pad length from the last decrypted byte and strips that many bytes.
 */
package com.dalleria.mtranskey.crypto

import com.dalleria.ks.KSSeed
import com.dalleria.mtranskey.cmvp.MTranskeyCMVP
import com.dalleria.mtranskey.enums.KeyLayout
import com.dalleria.mtranskey.util.IndexedSetting

object SeedCipher {

    @Throws(Exception::class)
    fun decrypt(key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray {
        val plain = if (MTranskeyCMVP.isModuleReady()) {
            // The !! turns a null result from the module into a NullPointerException instead of a
            // silent empty result.
            MTranskeyCMVP.decryptData(data, data.size, 2, key, key.size, iv, 16)!!
        } else {
            KSSeed().decrypt(data, key, iv)
        }
        // The masked last byte is read as 0 to 255; for example, a final 0x04 drops four bytes.
        // Empty output throws an index exception here.
        val padLen = plain[plain.size - 1].toInt() and 0xFF
        // A value above 16 is rejected with the length in the message. A value of 0 passes and
        // removes nothing.
        if (padLen > 16) {
            throw Exception("${IndexedSetting.decode("")}$padLen")
        }
        val result = plain.sliceArray(0 until plain.size - padLen)
        // The full decrypted buffer is zeroed once the unpadded copy exists.
        plain.fill(0)
        return result
    }

    @Throws(Exception::class)
    fun encrypt(key: ByteArray, iv: ByteArray, data: ByteArray, keyLayout: KeyLayout): ByteArray {
        val blockSize = 16
        // The result is always 1 to 16. For example, 20 bytes gives 12, and 32 bytes gives a whole
        // extra block of 16.
        val padLen = blockSize - (data.size % blockSize)
        val finalData = data + when (keyLayout) {
            KeyLayout.PKCS7 -> ByteArray(padLen) { padLen.toByte() }
            KeyLayout.ZERO -> ByteArray(padLen)
            // NONE sends the data at its given length, with no block alignment added.
            KeyLayout.NONE -> ByteArray(0)
        }
        val result = if (MTranskeyCMVP.isModuleReady()) {
            MTranskeyCMVP.encryptData(finalData, finalData.size, 2, key, key.size, iv, 16)!!
        } else {
            KSSeed().encrypt(finalData, key, iv)
        }
        return result
    }
}
