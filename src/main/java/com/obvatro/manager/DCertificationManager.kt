package com.obvatro.manager

import com.obvatro.App
import com.selvetra.ks.KSCertificate
import com.selvetra.ks.KSCmp
import com.dalronia.securedata.SecureData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

object DCertificationManager {
    /**
     * Shared by every call and overwritten each time; "-10" stands until one finishes.
     */
    var resultCode = "-10"
    var resultMessage = ""

    private suspend fun exportCertificateD(requestViewId: Int, userCertByte: ByteArray, userKeyByte: ByteArray, configNum: String) {
        val resultHashtable = CoroutineScope(Dispatchers.IO).async {
            return@async icrp.export1(userCertByte, userKeyByte, configNum)
        }.await()
        // A missing or non-String CODE throws here, leaving resultCode from the previous call.
        resultCode = resultHashtable["CODE"] as String
        resultMessage = ""
        var requestCode = 13
        // SC202 and SC203 send 14 with no message; PT117 sends 15, anything else 13.
        if (resultCode == "SC202" || resultCode == "SC203") {
            requestCode = 14
        } else if (resultCode == "PT117") {
            requestCode = 15
            resultMessage = resultHashtable["MESSAGE"] as String
        } else {
            resultMessage = resultHashtable["MESSAGE"] as String
        }
        // 인증서 처리 결과 메시지 전달
        sendCertMessage(requestCode, requestViewId)
    }

    private fun requestCertReCreationD(password: String, userCert: KSCertificate, serverIp: String, serverPort: Int, requestViewId: Int) {
        val cmp = KSCmp()
        val data = SecureData(password.toByteArray())
        // Runs on the caller's thread and blocks it until the server answers.
        val resultHashtable = cmp.update(userCert.path, data, serverIp, serverPort, 300, 256, App.globalState.getInstance().applicationContext)
        resultCode = resultHashtable["CODE"] as String
        resultMessage = ""
        var requestCode = 7
        if (resultCode == "CMP201") {
            requestCode = 8
        } else {
            resultMessage = resultHashtable["MESSAGE"] as String
        }
        // 인증서 처리 결과 메시지 전달
        sendCertMessage(requestCode, requestViewId)
    }
}
