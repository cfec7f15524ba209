package com.obvatro.manager

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.documentfile.provider.DocumentFile
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.common.utils.DGlobalDataUtil
import com.selvetra.icrp.KSICRProtocol
import com.selvetra.ks.KSCertificate
import com.selvetra.ks.KSClient
import java.io.File
import java.util.Vector
import org.json.JSONObject

/**
 * Process-wide singleton, so every field below is shared state that the backup threads, the
 * handler and callers all read and overwrite.
 */
object DCertificationManager {

    var g_listCertProvider: ArrayList<Bundle>? = null

    var nCertIndex = 0
    var iFingerSelectIndex = 0
    var userFingerprintUse: Boolean = false

    /**
     * Reading this, or deleteIssuerName and deleteSubjectDn, before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var icrp: KSICRProtocol
    var userCerts = Vector<KSCertificate>() // 전체 공동인증서 리스트
    var copiedCert: KSCertificate? = null
    var strPublicKey: ByteArray? = null
    /**
     * Stays -1 until setViewId is called. CertificationHandler uses it whenever a message carries
     * arg1 == 0.
     */
    private var viewId = -1 //공동인증서 업데이트나 신규발급등 인증서 관리에서 어떤 뷰에서 요청을 했는지 받아오기 위한 변수

    fun setViewId(id: Int) { viewId = id }
    fun getViewId(): Int { return viewId }

    var strCertDN: String? = "" //현재 등록된 공동인증서의 DN값
    var copiedCertDn = "" //공동인증서 가져오기 결과로 받아온 공동인증서의 DN값
    var resultCode = ""
    var resultMessage = ""
    var resultType = -100
    var userRandomNumber = ""

    var ksClient: KSClient = KSClient()

    var isCopyCert2Success = true
    var isCopyCertSuccess = true
    lateinit var deleteIssuerName: String
    lateinit var deleteSubjectDn: String

    fun setCertSyncBackupD() {
        DLog.d(this, "setCertSyncBackup")
        // Only API levels above Q (30 and up) do anything here. On Q and below the call returns
        // without any event.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            val value = DGlobalDataUtil.getPreferenceString(App.globalState.mainActivity, "SETTING_KEY_STRING_DOCUMENTS_URI")
            // A saved tree URI is reused only if its last 9 characters are "Documents", compared
            // ignoring case. For example, ".../tree/primary:Documents" passes. Any other saved
            // value falls through to the folder picker.
            if (value != null && value.isNotEmpty() && "Documents".equals(value.substring(value.length - 9), ignoreCase = true)) {
                val npkiFilePath = "${App.globalState.mainActivity.applicationInfo.dataDir}/NPKI"
                val npkiFile = File(npkiFilePath)
                // Makes sure the app-private NPKI directory exists before the worker thread copies
                // from it.
                if (!npkiFile.exists()) npkiFile.mkdir()
                val uri = Uri.parse(value)
                val fileFromUri = DocumentFile.fromTreeUri(App.globalState.mainActivity, uri)
                fileFromUri!!.let {
                    // The granted folder was removed. Report type 74 and clear the saved URI so
                    // the next call opens the picker again.
                    if (!it.exists()) {
                        val jsonObj = JSONObject()
                        jsonObj.put("event_name", "onResultCertProvider")
                        jsonObj.put("type", 74)
                        jsonObj.put("data", "폴더삭제됨")
                        val str = jsonObj.toString()
                        Util.sendCoreEvent(0, -1, 1003, str)
                        DGlobalDataUtil.setPreferenceString(App.globalState.mainActivity, "SETTING_KEY_STRING_DOCUMENTS_URI", "")
                        return
                    }
                    val files = it.listFiles()
                    // Creates the hidden .CERT_BACKUP directory inside the chosen folder when it
                    // is missing.
                    if (files.isEmpty() || it.findFile(".CERT_BACKUP") == null) {
                        it.createDirectory(".CERT_BACKUP")
                    }
                    val certBackupFile = it.findFile(".CERT_BACKUP")
                    certBackupFile!!.let { certBackup ->
                        val files2 = certBackup.listFiles()
                        if (files2.isEmpty() || certBackup.findFile("NPKI") == null) {
                            certBackup.createDirectory("NPKI")
                        }
                        var isExist = false
                        // Reset before each run. The simple-certificate path resets this same
                        // flag.
                        isCopyCert2Success = true
                        if (certBackup.findFile("NPKI") != null) {
                            val npki = certBackup.findFile("NPKI")
                            // The copy starts only when the NPKI entry reports a non-zero length.
                            // Otherwise type 73 is sent and no thread is started.
                            if (npki!!.length() > 0) {
                                isExist = true
                                DPopupManager.showIndicatorD("")
                                // The copy runs off the main thread. The indicator shown just
                                // above is hidden by copyCertBackupD on the UI thread.
                                Thread { copyCertBackupD(certBackup, npkiFilePath) }.start()
                            }
                        }
                        if (!isExist) {
                            val jsonObj = JSONObject()
                            jsonObj.put("event_name", "onResultCertProvider")
                            jsonObj.put("type", 73)
                            jsonObj.put("data", "저장된 공동인증서가 없습니다.")
                            val str = jsonObj.toString()
                            Util.sendCoreEvent(0, -1, 1003, str)
                        }
                    }
                }
                // A usable saved URI was handled, so the picker below must not open.
                return
            }
            // With no usable saved URI, ask the user for a tree. Read, write and persistable
            // grants are requested so the URI can be stored and reused by later calls.
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE) // "android.intent.action.OPEN_DOCUMENT_TREE"
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            val dirFile = DocumentFile.fromTreeUri(App.globalState.mainActivity.applicationContext, Uri.parse("content://com.android.externalstorage.documents/tree/primary:Documents"))
            // Sets DocumentsContract's initial-location hint to Documents, only when fromTreeUri
            // returned a document.
            dirFile?.let { if (it.uri.toString().isNotEmpty()) intent.putExtra("android.provider.extra.INITIAL_URI", dirFile.uri) }
            // The result comes back to mainActivity with request code 20110. The
            // simple-certificate variant uses 20210 so the two results can be told apart.
            App.globalState.mainActivity.startActivityForResult(intent, 20110)
        }
    }

    fun setEzCertSyncBackupD() {
        DLog.d(this, "setEzCertSyncBackupD")
        // Same flow as setCertSyncBackupD, but it uses the PRIV directory and types 103/104.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            val value = DGlobalDataUtil.getPreferenceString(App.globalState.mainActivity, "SETTING_KEY_STRING_DOCUMENTS_URI")
            if (value != null && value.isNotEmpty() && "Documents".equals(value.substring(value.length - 9), ignoreCase = true)) {
                val privFilePath = "${App.globalState.mainActivity.applicationInfo.dataDir}/PRIV"
                val privFile = File(privFilePath)
                if (!privFile.exists()) privFile.mkdir()
                val uri = Uri.parse(value)
                val fileFromUri = DocumentFile.fromTreeUri(App.globalState.mainActivity, uri)
                fileFromUri!!.let {
                    if (!it.exists()) {
                        val jsonObj = JSONObject()
                        jsonObj.put("event_name", "onResultCertProvider")
                        jsonObj.put("type", 104)
                        jsonObj.put("data", "폴더삭제됨")
                        val str = jsonObj.toString()
                        Util.sendCoreEvent(0, -1, 1003, str)
                        DGlobalDataUtil.setPreferenceString(App.globalState.mainActivity, "SETTING_KEY_STRING_DOCUMENTS_URI", "")
                        return
                    }
                    val files = it.listFiles()
                    if (files.isEmpty() || it.findFile(".CERT_BACKUP") == null) {
                        it.createDirectory(".CERT_BACKUP")
                    }
                    val certBackupFile = it.findFile(".CERT_BACKUP")
                    certBackupFile!!.let { certBackup ->
                        val files2 = certBackup.listFiles()
                        if (files2.isEmpty() || certBackup.findFile("PRIV") == null) {
                            certBackup.createDirectory("PRIV")
                        }
                        var isExist = false
                        // Shares isCopyCert2Success with the NPKI backup path.
                        isCopyCert2Success = true
                        if (certBackup.findFile("PRIV") != null) {
                            val npki = certBackup.findFile("PRIV")
                            if (npki!!.length() > 0) {
                                isExist = true
                                DPopupManager.showIndicatorD("")
                                Thread { copyEzCertBackupD(certBackup, privFilePath) }.start()
                            }
                        }
                        if (!isExist) {
                            val jsonObj = JSONObject()
                            jsonObj.put("event_name", "onResultCertProvider")
                            jsonObj.put("type", 103)
                            jsonObj.put("data", "저장된 간편인증서가 없습니다.")
                            val str = jsonObj.toString()
                            Util.sendCoreEvent(0, -1, 1003, str)
                        }
                    }
                }
                return
            }
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE) // "android.intent.action.OPEN_DOCUMENT_TREE"
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            val dirFile = DocumentFile.fromTreeUri(App.globalState.mainActivity.applicationContext, Uri.parse("content://com.android.externalstorage.documents/tree/primary:Documents"))
            dirFile?.let { if (it.uri.toString().isNotEmpty()) intent.putExtra("android.provider.extra.INITIAL_URI", dirFile.uri) }
            // 20210 marks the PRIV backup request. 20110 marks the NPKI one.
            App.globalState.mainActivity.startActivityForResult(intent, 20210)
        }
    }
    /**
     * Runs on a worker thread. It replaces the contents of .CERT_BACKUP/NPKI with the app-private
     * NPKI directory, then reports the outcome on the UI thread.
     */
    private fun copyCertBackupD(certBackup: DocumentFile, npkiFilePath: String) {
        var moveResult = false
        var npki: DocumentFile? = null
        if (certBackup.findFile("NPKI") == null) {
            npki = certBackup.createDirectory("NPKI")
        }
        // If the directory already existed, createDirectory was skipped, so look it up instead.
        if (npki == null) npki = certBackup.findFile("NPKI")
        npki?.let { iNpki ->
            val npkiFiles = iNpki.listFiles()
            // An empty backup directory is copied into directly.
            if (npkiFiles.isEmpty()) {
                moveResult = copyFileFromFileToDocumentFileD(npkiFilePath, iNpki)
            } else {
                //모두 삭제 후 복사
                var allDelete = true
                // Existing backup files are all deleted first. The copy happens only if every
                // delete succeeded and the directory lists empty afterwards. Otherwise moveResult
                // stays false.
                for (npkiFile in npkiFiles) {
                    if (!npkiFile.delete()) {
                        allDelete = false
                    }
                }
                if (iNpki.listFiles().isNotEmpty()) {
                    allDelete = false
                }
                if (allDelete) moveResult = copyFileFromFileToDocumentFileD(npkiFilePath, iNpki)
            }
        }

        // The indicator is hidden on every outcome, before any result is reported.
        App.globalState.mainActivity.runOnUiThread {
            DPopupManager.hideIndicatorD()
        }

        var isExist = false
        // moveResult false covers both a failed copy and an incomplete delete. Both report type
        // 73.
        if (moveResult) {
            val npkiFiles = npki!!.listFiles()
            // A successful copy still needs files listed in NPKI and a non-zero length on the
            // entry to send type 72. Otherwise only a toast is shown and no core event is sent.
            if (npkiFiles.isNotEmpty()) {
                if (certBackup.findFile("NPKI") != null) {
                    val npki = certBackup.findFile("NPKI")
                    if (npki!!.length() > 0) {
                        isExist = true
                        App.globalState.mainActivity.runOnUiThread {
                            val jsonObj = JSONObject()
                            jsonObj.put("event_name", DSystemConst.CORE_EVENT_STR_CERT_PROVIDER)
                            jsonObj.put("type", 72)
                            jsonObj.put("data", "공동인증서가 저장되었습니다.")
                            val str = jsonObj.toString()
                            Util.sendCoreEvent(0, -1, DSystemConst.CORE_EVENT_CERT_PROVIDER, str, null, false)
                        }
                    }
                }

                if (!isExist) {
                    App.globalState.mainActivity.runOnUiThread {
                        Util.showToastPopup("공동인증서 저장에 실패했습니다.")
                    }
                }
            } else {
                App.globalState.mainActivity.runOnUiThread {
                    Util.showToastPopup("공동인증서 저장에 실패했습니다.")
                }
            }
        } else {
            App.globalState.mainActivity.runOnUiThread {
                val jsonObj = JSONObject()
                jsonObj.put("event_name", DSystemConst.CORE_EVENT_STR_CERT_PROVIDER)
                jsonObj.put("type", 73)
                jsonObj.put("data", "저장된 공동인증서가 없습니다.")
                val str = jsonObj.toString()
                Util.sendCoreEvent(0, -1, DSystemConst.CORE_EVENT_CERT_PROVIDER, str, null, false)
            }
        }
    }
    /**
     * PRIV counterpart of copyCertBackupD. It uses the same delete-then-copy rule and reports
     * types 102 (saved) and 103 (none).
     */
    private fun copyEzCertBackupD(certBackup: DocumentFile, privFilePath: String) {
        var moveResult = false
        var priv: DocumentFile? = null
        if (certBackup.findFile("PRIV") == null) {
            priv = certBackup.createDirectory("PRIV")
        }
        if (priv == null) priv = certBackup.findFile("PRIV")
        priv?.let { iPriv ->
            val privFiles = iPriv.listFiles()
            if (privFiles.isEmpty()) {
                moveResult = copyFileFromFileToDocumentFileD(privFilePath, iPriv)
            } else {
                //모두 삭제 후 복사
                var allDelete = true
                for (privFile in privFiles) {
                    if (!privFile.delete()) {
                        allDelete = false
                    }
                }
                // The re-listing after deletion catches entries that reported success but are
                // still present.
                if (iPriv.listFiles().isNotEmpty()) {
                    allDelete = false
                }
                if (allDelete) moveResult = copyFileFromFileToDocumentFileD(privFilePath, iPriv)
            }
        }

        App.globalState.mainActivity.runOnUiThread {
            DPopupManager.hideIndicatorD()
        }

        var isExist = false
        if (moveResult) {
            val privFiles = priv!!.listFiles()
            if (privFiles.isNotEmpty()) {
                if (certBackup.findFile("PRIV") != null) {
                    val npki = certBackup.findFile("PRIV")
                    if (npki!!.length() > 0) {
                        isExist = true
                        App.globalState.mainActivity.runOnUiThread {
                            val jsonObj = JSONObject()
                            jsonObj.put("event_name", DSystemConst.CORE_EVENT_STR_CERT_PROVIDER)
                            jsonObj.put("type", 102)
                            jsonObj.put("data", "간편인증서가 저장되었습니다.")
                            val str = jsonObj.toString()
                            Util.sendCoreEvent(0, -1, DSystemConst.CORE_EVENT_CERT_PROVIDER, str, null, false)
                        }
                    }
                }

                if (!isExist) {
                    App.globalState.mainActivity.runOnUiThread {
                        Util.showToastPopup("간편인증서 저장에 실패했습니다.")
                    }
                }
            } else {
                App.globalState.mainActivity.runOnUiThread {
                    Util.showToastPopup("간편인증서 저장에 실패했습니다.")
                }
            }
        } else {
            App.globalState.mainActivity.runOnUiThread {
                val jsonObj = JSONObject()
                jsonObj.put("event_name", DSystemConst.CORE_EVENT_STR_CERT_PROVIDER)
                jsonObj.put("type", 103)
                jsonObj.put("data", "저장된 간편인증서가 없습니다.")
                val str = jsonObj.toString()
                Util.sendCoreEvent(0, -1, DSystemConst.CORE_EVENT_CERT_PROVIDER, str, null, false)
            }
        }
    }

    class ppl(var platform: String, var packageName: String, var provider: String)

    /**
     * Bound to the main looper, so handleMessage always runs on the UI thread, whichever thread
     * sent the message.
     */
    internal class CertificationHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val requestViewId = msg.arg1
            // arg1 == 0 means "use the view id stored by setViewId". Any other value is used as
            // the target view directly.
            val viewId = if (requestViewId == 0) DCertificationManager.getViewId() else requestViewId
            // msg.what selects the event sent to the core. Codes not listed, including 12, are
            // ignored. Several codes share an event name: 2 and 4 both send NOTI_CERT_COPY_FAIL
            // with different text, and 5, 9 and 11 send NOTI_CERT_ISSUE_FAIL, but only 5 adds
            // "code".
            when (msg.what) {
                0 -> {
                    val strEvent = "NOTI_CERT_CONFIRM_NUMBER_FAIL"
                    val jsonObj = JSONObject()
                    jsonObj.put("event_name", strEvent)
                    // userRandomNumber is read when the message is handled, not when it is sent.
                    // It must be set before posting.
                    jsonObj.put("data", userRandomNumber)
                    val result = jsonObj.toString()
                    Util.sendCoreEvent(viewId, -1, 1003, result)
                    return
                }

                1 -> {
                    val strEvent = "NOTI_CERT_CONFIRM_NUMBER_SUCCESS"
                    val jsonObj = JSONObject()
                    jsonObj.put("event_name", strEvent)
                    jsonObj.put("data", userRandomNumber)
                    val result = jsonObj.toString()
                    Util.sendCoreEvent(viewId, -1, 1003, result)
                    return
                }

                2 -> {
                    val strEvent = "NOTI_CERT_COPY_FAIL"
                    val jsonObj = JSONObject()
                    jsonObj.put("event_name", strEvent)
                    jsonObj.put("data", "인증서 복사를 실패하였습니다.")
                    val result = jsonObj.toString()
                    Util.sendCoreEvent(viewId, -1, 1003, result)
                    return
                }

                3 -> {
                    val strEvent = "NOTI_CERT_COPY_SUCCESS"
                    val jsonObj = JSONObject()
                    jsonObj.put("event_name", strEvent)
                    jsonObj.put("data", "인증서 가져오기를 성공하였습니다.")
                    // copiedCertDn must already hold the imported certificate's DN when this
                    // message is handled.
                    jsonObj.put("certDn", copiedCertDn)
                    val result = jsonObj.toString()
                    Util.sendCoreEvent(viewId, -1, 1003, result)
                    return //getCopiedCertDn() 공동인증서 가져오기 결과로 받아온 공동인증서의 DN값
                }

                4 -> {
                    val strEvent = "NOTI_CERT_COPY_FAIL"
                    val jsonObj = JSONObject()
                    jsonObj.put("event_name", strEvent)
                    jsonObj.put("data", "인증서 내보내기를 하는 기기의 인증서 내보내기 과정을 먼저 수행하세요.")
                    val result = jsonObj.toString()
                    Util.sendCoreEvent(viewId, -1, 1003, result)
                    return
                }

                5 -> {
                    val strEvent = "NOTI_CERT_ISSUE_FAIL"
                    val jsonObj = JSONObject()
                    jsonObj.put("event_name", strEvent)
                    // resultMessage and resultCode are read at handling time. A later writer can
                    // overwrite them before a queued message runs.
                    jsonObj.put("data", resultMessage)
                    jsonObj.put("code", resultCode)
                    val result = jsonObj.toString()
                    Util.sendCoreEvent(viewId, -1, 1003, result)
                    return
                }

                6 -> {
                    val strEvent = "NOTI_CERT_ISSUE_NEW_SUCCESS"
                    val jsonObj = JSONObject()
                    jsonObj.put("event_name", strEvent)
                    jsonObj.put("data", resultMessage)
                    val result = jsonObj.toString()
                    Util.sendCoreEvent(viewId, -1, 1003, result)
                    return
                }

                7 -> {
                    val strEvent = "NOTI_CERT_UPDATE_FAIL"
                    val jsonObj = JSONObject()
                    jsonObj.put("event_name", strEvent)
                    jsonObj.put("data", resultMessage)
                    jsonObj.put("code", resultCode)
                    val result = jsonObj.toString()
                    Util.sendCoreEvent(viewId, -1, 1003, result)
                    return
                }

                8 -> {
                    val strEvent = "NOTI_CERT_UPDATE_SUCCESS"
                    val jsonObj = JSONObject()
                    jsonObj.put("event_name", strEvent)
                    jsonObj.put("data", resultMessage)
                    val result = jsonObj.toString()
                    Util.sendCoreEvent(viewId, -1, 1003, result)
                    return
                }

                9 -> {
                    val strEvent = "NOTI_CERT_ISSUE_FAIL"
                    val jsonObj = JSONObject()
                    jsonObj.put("event_name", strEvent)
                    jsonObj.put("data", resultMessage)
                    val result = jsonObj.toString()
                    Util.sendCoreEvent(viewId, -1, 1003, result)
                    return
                }

                10 -> {
                    val strEvent = "NOTI_CERT_ISSUE_NEW_SUCCESS"
                    val jsonObj = JSONObject()
                    jsonObj.put("event_name", strEvent)
                    jsonObj.put("data", resultMessage)
                    val result = jsonObj.toString()
                    Util.sendCoreEvent(viewId, -1, 1003, result)
                    return
                }

                11 -> {
                    val strEvent = "NOTI_CERT_ISSUE_FAIL"
                    val jsonObj = JSONObject()
                    jsonObj.put("event_name", strEvent)
                    jsonObj.put("data", resultMessage)
                    val result = jsonObj.toString()
                    Util.sendCoreEvent(viewId, -1, 1003, result)
                    return
                }

                13 -> {
                    val strEvent = "NOTI_CERT_EXPORT_FAIL"
                    val jsonObj = JSONObject()
                    jsonObj.put("event_name", strEvent)
                    jsonObj.put("data", resultMessage)
                    val result = jsonObj.toString()
                    Util.sendCoreEvent(viewId, -1, 1003, result)
                    return
                }

                14 -> {
                    val strEvent = "NOTI_CERT_EXPORT_SUCCESS"
                    val jsonObj = JSONObject()
                    jsonObj.put("event_name", strEvent)
                    jsonObj.put("data", resultMessage)
                    val result = jsonObj.toString()
                    Util.sendCoreEvent(viewId, -1, 1003, result)
                    return
                }

                15 -> {
                    val strEvent = "NOTI_CERT_EXPORT_NO_CONFIRM_NUMBER"
                    val jsonObj = JSONObject()
                    jsonObj.put("event_name", strEvent)
                    jsonObj.put("data", resultMessage)
                    val result = jsonObj.toString()
                    Util.sendCoreEvent(viewId, -1, 1003, result)
                    return
                }

                else -> {}
            }
        }
    }

    /**
     * The constructor parses immediately and throws JSONException if any key below is missing or
     * has the wrong type, because only get* accessors are used.
     */
    class UCPIDParser(obj: JSONObject) {

        var orgCode: String? = null
        var userAgreement: String? = null
        var realName: Boolean = false
        var gender: Boolean = false
        var nationalInfo: Boolean = false
        var birthDate: Boolean = false
        var ci: Boolean = false
        var ispUrlInfo: String? = null
        var ucpidNonce: String? = null
        var consentInfo: String? = null

        init {
            parse(obj)
        }

        private fun parse(json: JSONObject) {
            // orgCode and consentInfo come from the top-level object. Everything else is nested
            // under ucpidRequestInfo, and the five flags sit one level deeper in userAgreeInfo.
            val ucpidRequestInfo = json.getJSONObject("ucpidRequestInfo")
            orgCode = json.getString("orgCode")
            userAgreement = ucpidRequestInfo.getString("userAgreement")
            val userAgreeInfo = ucpidRequestInfo.getJSONObject("userAgreeInfo")
            realName = userAgreeInfo.getBoolean("realName")
            gender = userAgreeInfo.getBoolean("gender")
            nationalInfo = userAgreeInfo.getBoolean("nationalInfo")
            birthDate = userAgreeInfo.getBoolean("birthDate")
            ci = userAgreeInfo.getBoolean("ci")
            ispUrlInfo = ucpidRequestInfo.getString("ispUrlInfo")
            ucpidNonce = ucpidRequestInfo.getString("ucpidNonce")
            // consentInfo is kept as its serialized JSON text, not as an object.
            consentInfo = json.getJSONObject("consentInfo").toString()
        }
    }

}
