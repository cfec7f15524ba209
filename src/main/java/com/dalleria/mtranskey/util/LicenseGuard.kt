/*
 * Returns a licence status: 0 or more when every step passes, a negative code otherwise.
 * Whitelisted callers skip the steps; others ask RSLicenseChecker to load licenseFile, falling
 * back to fallbackFile on a negative result, then check product name, version prefix, the
 * checker's second validation and, when a CheckMode is given, the schema options. Failures are
 * also kept in licenseStatus.
 */
package com.dalleria.mtranskey.util

import android.content.Context
import android.util.Log
import com.dalleria.license.RSLicenseChecker
import com.dalleria.mtranskey.ConfigLoader

class LicenseGuard(
    private val context: Context,
    license: String?
) {
    private var licenseFile: String = license ?: ""
    private val fallbackFile: String = ""
    /**
     * Returned, and stored in licenseStatus, when the product, version, double-check or schema
     * step fails.
     */
    private val errorProduct: Int = -1001
    private val errorVersion: Int = -1002
    private val errorDoubleCheck: Int = -1003
    private val errorSchema: Int = -1004
    /**
     * Holds the last result; left unchanged when a whitelisted caller makes checkLicense return 0
     * early.
     */
    var licenseStatus: Int = 0
        private set

    private val packageWhitelist: Array<String> = arrayOf(
        ConfigLoader.decodeXorString(""),
        decode(""),
        ConfigLoader.decodeXorString(""),
        decode(""),
        ConfigLoader.decodeXorString(""),
        decode(""),
        ConfigLoader.decodeXorString(""),
        decode(""),
        ConfigLoader.decodeXorString(""),
        decode(""),
        ConfigLoader.decodeXorString(""),
        decode(""),
        ConfigLoader.decodeXorString(""),
        decode(""),
        ConfigLoader.decodeXorString(""),
        decode("")
    )

    /**
     * 현재 패키지 또는 호출 스택의 프레임 중 하나라도 화이트리스트 항목을 포함하는지 검사한다.
     */
    private fun isCallerAllowed(): Boolean {
        // 1) 현재 컨텍스트(패키지) 자체 확인
        for (allowedPkg in packageWhitelist) {
            if (context.packageName == allowedPkg) return true
        }

        // A fresh exception's stack trace lists the frames that led here, so a whitelisted package
        // anywhere in the call chain grants the skip.
        val stackTrace = Exception().stackTrace
        for (frame in stackTrace) {
            for (allowedPkg in packageWhitelist) {
                // An empty entry would match every frame, since contains with an empty string is
                // always true.
                if (allowedPkg.isEmpty()) continue
                if (frame.toString().contains(allowedPkg)) {
                    return true
                }
            }
        }
        return false
    }

    fun checkLicense(mode: CheckMode? = null): Int {
        // 허가된 호출자이면 라이선스 검사를 생략한다
        if (isCallerAllowed()) {
            ConfigLoader.decodeXorString("")
            val tag = "${decode("")}${LicenseGuard::class.java.simpleName}"
            return 0
        }

        val checker = RSLicenseChecker.getInstance(context)

        licenseStatus = checker.checkLicenseFile(licenseFile)
        val licenseInfoMsg = "${decode("")}$licenseFile"
        val resultMsg = "${ConfigLoader.decodeXorString("")}${LicenseGuard::class.java.simpleName}"
        val errorMsg = "${decode("")}$licenseStatus"
        val tag = "${ConfigLoader.decodeXorString("")}${LicenseGuard::class.java.simpleName}"

        if (licenseStatus < 0) {
            // The fallback result replaces the first one; only if it is also negative does the
            // method return it.
            if (checker.checkLicenseFile(fallbackFile).also { licenseStatus = it } < 0) {
                return licenseStatus
            }
        }

        if (checker.productName != decode("")) {
            return errorProduct.also { licenseStatus = it }
        }

        // Only a prefix is required, so any version that begins with the expected text passes.
        if (!checker.productVersion.startsWith(decode(""))) {
            return errorVersion.also { licenseStatus = it }
        }

        if (!checker.doubleCheckLicense().also { validated ->
                val dcMsg = "${ConfigLoader.decodeXorString("")}$validated"
                val dcTag = "${decode("")}${LicenseGuard::class.java.simpleName}"
            }) {
            return errorDoubleCheck.also { licenseStatus = it }
        }

        if (mode != null) {
            // Without a mode this step is skipped; a null option string is replaced by an empty
            // one before splitting, and the mode's name must appear among the pieces.
            val schemas = (checker.getSchema_Options() ?: "").split(*charArrayOf())
            if (!schemas.contains(mode.name)) {
                return errorSchema.also { licenseStatus = it }
            }
        }

        val statusMsg = "${decode("")}$licenseStatus"
        val statusTag = "${ConfigLoader.decodeXorString("")}${LicenseGuard::class.java.simpleName}"
        // Reached only when all steps pass, so the logged status is at least 0.
        Log.e(statusTag, statusMsg)
        return licenseStatus
    }

    /** The licence check under the names its callers use. */
    fun decode(mode: CheckMode? = null): Int = checkLicense(mode)

    /**
     * Same check as decode; both forward the optional mode unchanged.
     */
    fun verify(mode: CheckMode? = null): Int = checkLicense(mode)

    companion object {
        /** Hidden text stays as it is: no decoding body. */
        @JvmStatic
        fun decodeString(value: Any?): String = value as String


        @JvmStatic
        fun decode(value: Any?): String {
            val chars = (value as String).toCharArray()
            var i = chars.size - 1
            while (i >= 0) {
                // Alternates 0x6E from the last character and 0x3C on the one before it, back to
                // index 0.
                chars[i] = (chars[i].code xor 0x6E).toChar(); i--
                if (i >= 0) { chars[i] = (chars[i].code xor 0x3C).toChar(); i-- }
            }
            return String(chars)
        }
    }
}
