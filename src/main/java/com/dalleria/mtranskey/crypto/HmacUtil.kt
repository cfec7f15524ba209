package com.dalleria.mtranskey.crypto

import com.dalleria.mtranskey.util.LabeledCount
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * HMAC 유틸리티
 */
object HmacUtil {
    /**
     * HMAC 계산
     * @param data 해시 대상 데이터
     * @param key HMAC 키
     * @param algorithm 알고리즘
     * @return HMAC 계산 결과
     */
    fun hmac(data: ByteArray, key: ByteArray, algorithm: String = LabeledCount.decode("")): ByteArray {
        val keySpec = SecretKeySpec(key, algorithm)
        val mac = Mac.getInstance(algorithm)
        mac.init(keySpec)
        return mac.doFinal(data)
    }
}
