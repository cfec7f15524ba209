package com.dalleria.mtranskey.crypto

import com.dalleria.mtranskey.cmvp.MTranskeyCMVP
import com.dalleria.mtranskey.config2.KeypadSettings
import com.dalleria.mtranskey.util.LicenseGuard
import com.dalleria.mtranskey.util.decodeHex
import java.io.IOException

object KyberEnvelope {

    /**
     * CMVP encryptKyber로 입력을 Kyber 암호화한다.
     * @return Pair(ct, tag), 실패 시 null
     */
    fun encrypt(
        publicKeyDer: ByteArray,
        input: ByteArray
    ): Pair<ByteArray, ByteArray>? {
        // Step 1: 공개키 DER에서 BIT STRING 추출
        val rawPublicKey = extractPublicKey(publicKeyDer)

        // Step 2: MTranskeyCMVP.encryptKyber() 호출
        val ctBuf = ByteArray(2000)
        java.util.Arrays.fill(ctBuf, 0)
        val ctLen = intArrayOf(2000)
        val tagBuf = ByteArray(500)
        java.util.Arrays.fill(tagBuf, 0)
        val tagLen = intArrayOf(500)
        val ret = MTranskeyCMVP.encryptKyber(
            ctBuf, ctLen, tagBuf, tagLen, input, input.size, rawPublicKey, rawPublicKey.size
        )
        if (ret < 0) return null

        val cmvpCt = ctBuf.copyOf(ctLen[0])
        val cmvpTag = tagBuf.copyOf(tagLen[0])

        // 임시 버퍼 zeroize
        java.util.Arrays.fill(ctBuf, 0.toByte())
        java.util.Arrays.fill(tagBuf, 0.toByte())

        // Step 3: CMVP ct + tag 반환
        return Pair(cmvpCt, cmvpTag)
    }

    /**
     * DER SubjectPublicKeyInfo에서 공개키 BIT STRING을 태그부터 값 끝까지 추출한다.
     */
    private fun extractPublicKey(spkiDer: ByteArray): ByteArray {
        // Outer SEQUENCE 확인
        if (spkiDer[0] != 0x30.toByte()) throw IOException(LicenseGuard.decode(""))
        // SPKI content 시작 위치 (tag + length 건너뜀)
        val (_, lenBytes) = readDerLength(spkiDer, 1)
        var pos = 1 + lenBytes

        // AlgorithmIdentifier SEQUENCE — 크기만 읽고 건너뜀
        if (spkiDer[pos] != 0x30.toByte()) throw IOException(KeypadSettings.xorDecode(""))
        pos++
        val (algLen, algLenBytes) = readDerLength(spkiDer, pos)
        pos += algLenBytes + algLen

        // BIT STRING 확인 — 태그 위치부터 반환
        val bitStringStart = pos
        if (spkiDer[pos] != 0x03.toByte()) throw IOException(LicenseGuard.decode(""))
        pos++
        val (bsLen, bsLenBytes) = readDerLength(spkiDer, pos)
        pos += bsLenBytes

        return spkiDer.copyOfRange(bitStringStart, pos + bsLen)
    }

    private fun readDerLength(data: ByteArray, offset: Int): Pair<Int, Int> {
        val first = data[offset].toInt() and 0xFF
        return if ((first and 0x80) == 0) {
            Pair(first, 1)
        } else {
            val numBytes = first and 0x7F
            var len = 0
            for (i in 1..numBytes) {
                len = (len shl 8) or (data[offset + i].toInt() and 0xFF)
            }
            Pair(len, 1 + numBytes)
        }
    }

    /**
     * CMVP decryptKyber 래퍼 — 내장 개인키로 tag와 kemSecret을 복호화한다. ct는 사용하지 않는다.
     */
    fun decrypt(
        ct: ByteArray,
        tag: ByteArray,
        kemSecret: ByteArray
    ): ByteArray {
        // privateKey는 KeypadSettings로 디코딩한 hex 문자열에서 가져옴
        val privateKey = KeypadSettings.xorDecode("").decodeHex()
        return MTranskeyCMVP.decryptKyber(
            tag, tag.size, kemSecret, kemSecret.size, privateKey, privateKey.size
        )!!
    }
}
