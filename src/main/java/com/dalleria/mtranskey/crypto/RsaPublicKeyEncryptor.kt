package com.dalleria.mtranskey.crypto

import android.util.Base64
import com.dalleria.mtranskey.ConfigLoader
import com.dalleria.mtranskey.cmvp.MTranskeyCMVP
import com.dalleria.mtranskey.util.MaskXorDecoder
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

/**
 * RSA 암호화 (서버 전송용)
 *
 * CMVP 모듈이 준비되어 있으면 CMVP로 암호화하고, 아니면 Java Cipher를 사용한다.
 */
object RsaPublicKeyEncryptor {

    /**
     * @param pubKey Base64 인코딩된 공개키 (X.509 SubjectPublicKeyInfo)
     * @param data 암호화할 데이터
     * @return RSA 암호화 결과
     */
    fun encrypt(pubKey: String, data: ByteArray): ByteArray {
        val cmvp = MTranskeyCMVP
        if (cmvp.isModuleReady()) {
            val rawKey = getRawPublicKey(pubKey)
            return cmvp.encryptRSA(data, data.size, rawKey, rawKey.size, 12)!!
        }
        
        // Java Cipher RSA
        val keyFactory = KeyFactory.getInstance(ConfigLoader.decodeXorString(""))
        val keySpec = X509EncodedKeySpec(Base64.decode(pubKey, Base64.DEFAULT))
        val publicKey = keyFactory.generatePublic(keySpec)
        val cipher = Cipher.getInstance(ConfigLoader.decodeXorString(""))
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        return cipher.doFinal(data)
    }

    /**
     * X.509 SubjectPublicKeyInfo에서 BIT STRING 내부의 RSA 공개키(PKCS#1 RSAPublicKey)를 추출한다.
     *
     * SubjectPublicKeyInfo 구조:
     *   SEQUENCE {
     *     SEQUENCE { OID(rsaEncryption), NULL }   -- AlgorithmIdentifier
     *     BIT STRING { RSAPublicKey }               -- subjectPublicKey
     *   }
     */
    private fun extractRawKey(x509Der: ByteArray): ByteArray {
        val stream = java.io.DataInputStream(java.io.ByteArrayInputStream(x509Der))

        // [1] outer SEQUENCE (0x30)
        if (stream.readUnsignedByte() != 0x30) {
            throw java.io.IOException(ConfigLoader.decodeXorString(""))
        }
        readDerLength(stream) // outer length — skip

        // [2] AlgorithmIdentifier SEQUENCE (0x30) — skip entirely
        if (stream.readUnsignedByte() != 0x30) {
            throw java.io.IOException(MaskXorDecoder.decode(""))
        }
        val algIdLen = readDerLength(stream)
        stream.skipBytes(algIdLen) // skip OID + parameters

        // [3] BIT STRING (0x03) — subjectPublicKey containing PKCS#1 RSAPublicKey
        if (stream.readUnsignedByte() != 0x03) {
            throw java.io.IOException(ConfigLoader.decodeXorString(""))
        }
        val bitStringLen = readDerLength(stream)
        stream.readUnsignedByte() // number of unused bits

        val rawKey = ByteArray(bitStringLen - 1)
        stream.readFully(rawKey)
        return rawKey
    }

    private fun readDerLength(stream: java.io.DataInputStream): Int {
        val first = stream.readUnsignedByte()
        return if ((first and 0x80) == 0) {
            first // short form
        } else {
            val numBytes = first and 0x7F
            var length = 0
            for (i in 0 until numBytes) {
                length = (length shl 8) or stream.readUnsignedByte()
            }
            length
        }
    }

    /**
     * Base64 인코딩된 X.509 공개키에서 순수 RSA 공개키 바이트 추출
     */
    fun getRawPublicKey(pubKey: String): ByteArray {
        val decoded = Base64.decode(pubKey, Base64.DEFAULT)
        val keyFactory = KeyFactory.getInstance(MaskXorDecoder.decode(""))
        val keySpec = X509EncodedKeySpec(decoded)
        val publicKey = keyFactory.generatePublic(keySpec)
        val encoded = publicKey.encoded

        // X.509 SubjectPublicKeyInfo에서 BIT STRING 내부만 추출
        return extractRawKey(encoded)
    }
}
