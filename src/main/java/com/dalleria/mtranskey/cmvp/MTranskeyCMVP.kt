/*
 * Bridges Kotlin to a native crypto module through JNI, in two stages. The object's init block
 * loads two shared libraries, the first named by MTranskey.sharedKey. loadModule then finds a
 * module file and passes its path to the native initModule. Each stage records success in a
 * private flag, and isModuleReady needs both flags plus a non-null sharedKey. The external
 * functions below run natively; only initModule is private.
 */
package com.dalleria.mtranskey.cmvp

import android.content.Context
import android.os.Build
import com.dalleria.mtranskey.ConfigLoader
import com.dalleria.mtranskey.MTranskey
import com.dalleria.mtranskey.util.MTUtil
import com.dalleria.mtranskey.util.decodeXorString
import java.io.File

/**
 * CMVP 암호 모듈 JNI 브릿지
 */
object MTranskeyCMVP {

    /**
     * Set only by a successful initModule call, so repeated loadModule calls return true without
     * initializing again.
     */
    private var moduleInitialized = false
    /**
     * True only when both System.loadLibrary calls in loadLibraries succeed; loadModule fails fast
     * while it is false.
     */
    private var librariesLoaded = false

    init {
        // Runs on first access to the object, so sharedKey has to be set before anything touches
        // MTranskeyCMVP.
        loadLibraries()
    }

    /**
     * Native 암호화/복호화 라이브러리 초기화
     * @param context AndroidContext (Assets에서 so 추출 시 필요)
     * @return 성공 여부 (true: 성공, false: 실패)
     */
    fun loadModule(context: Context): Boolean {
        if (!librariesLoaded) {
            return false
        }
        if (moduleInitialized) {
            return true
        }

        return try {
            val key = MTranskey.sharedKey ?: return false
            // The module file name is the decoded prefix, then the shared key, then the decoded
            // suffix.
            val prefix = decodeXorString("")
            val suffix = ConfigLoader.decodeXorString("")
            val fileName = "$prefix$key$suffix"
            var file: File? = File(context.applicationInfo.nativeLibraryDir, fileName)
            // Prefers the copy in the app's native library directory, otherwise asks MTUtil for an
            // asset path under the device's primary ABI folder.
            if (!file!!.exists()) {
                val uri = "${decodeXorString("")}${Build.CPU_ABI}/$fileName"
                file = MTUtil.getUriFromAsset(context, uri)
            }
            val filePath = file?.absolutePath ?: ""

            // Native initModule reports success with 1; any other value leaves the flag false, so
            // a later call tries again.
            moduleInitialized = initModule(filePath) == 1
            moduleInitialized

        } catch (exception: Throwable) {
            // Any Throwable, including link errors from the native call, becomes a false result.
            false
        }
    }

    fun loadLibraries() {
        if (!librariesLoaded) {
            val key = MTranskey.sharedKey

            if (key != null) {
                // The second library is tried only after the key-named one loads.
                val loadedCV = runCatching { System.loadLibrary(key) }.isSuccess
                if (loadedCV) {
                    librariesLoaded = runCatching { System.loadLibrary(decodeXorString("")) }.isSuccess
                }
            }

            if (!librariesLoaded) {
                // With sharedKey cleared, a later loadLibraries call finds no key and cannot
                // retry.
                MTranskey.sharedKey = null
            }
        }
    }

    /** 모듈 로드 상태 확인 */
    fun isModuleReady(): Boolean {
        return librariesLoaded && moduleInitialized && MTranskey.sharedKey != null
    }

    /** 모듈 이름 조회 */
    fun getModuleName(): String {
        // Returns the shared key as the name only when ready, otherwise a decoded fallback string.
        return if (isModuleReady()) MTranskey.sharedKey!! else ConfigLoader.decodeXorString("")
    }

    // --- 이하 JNI 네이티브 메서드 ---

    private external fun initModule(modulePath: String): Int

    external fun getRandom(len: Int): ByteArray

    external fun getHmacSHA256(sv: ByteArray?, svlen: Int, key: ByteArray?, keylen: Int): ByteArray?

    external fun generateSeedKey(): ByteArray?

    external fun encryptData(src: ByteArray?, srcOffset: Int, srcLen: Int, out: ByteArray?, outLen: Int, vector: ByteArray?, vectorLen: Int): ByteArray?

    external fun decryptData(src: ByteArray?, srcOffset: Int, srcLen: Int, out: ByteArray?, outLen: Int, vector: ByteArray?, vectorLen: Int): ByteArray?

    external fun encryptRSA(src: ByteArray?, srcLen: Int, pubModulus: ByteArray?, modulusLen: Int, exponent: Int): ByteArray?

    external fun decryptRSA(src: ByteArray?, srcLen: Int, privModulus: ByteArray?, modulusLen: Int, exponent: Int): ByteArray?

    external fun encryptKyber(
        ciphertext: ByteArray?, ctLen: IntArray?,
        sharedSecret: ByteArray?, ssLen: IntArray?,
        publicKey: ByteArray?, pubKeyLen: Int,
        randseed: ByteArray?, randseedLen: Int
    ): Int

    external fun decryptKyber(
        ciphertext: ByteArray?, ctLen: Int,
        privateKey: ByteArray?, privKeyLen: Int,
        compactPrivateKey: ByteArray?, compactPrivKeyLen: Int
    ): ByteArray?
}
