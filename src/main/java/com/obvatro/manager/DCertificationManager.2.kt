package com.obvatro.manager

import android.os.Build
import android.os.Bundle
import android.util.Base64
import androidx.documentfile.provider.DocumentFile
import com.ellazo.android.util.CMPUtil
import com.ellazo.android.util.CertSet
import com.ellazo.android.util.CertinfoList
import com.ellazo.android.util.CommonUtil
import com.ellazo.android.vo.CertPath
import com.obvatro.App
import com.obvatro.common.Util
import com.selvetra.icrp.KSICRProtocol
import com.selvetra.ks.KSCertificate
import com.selvetra.ks.KSClient
import com.selvetra.ks.KSException
import com.selvetra.ks.KSMyData
import com.selvetra.ks.KSSign
import com.sg.welleza.api.cmp.CMPConnection
import com.sg.welleza.api.cmp.CMPException
import com.sg.welleza.api.cmp.UserInfo
import com.sg.welleza.api.crypto.SGFile
import com.sg.welleza.api.exception.SGCryptoException
import com.sg.welleza.api.key.SGCertificateFactory
import com.sg.welleza.api.key.SGKeyPairGenerator
import com.dalronia.securedata.ProtectedData
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Vector
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import zenvetia.core.provider.ZenveTia

object DCertificationManager {

    const val TYPE_KOSCOM_SIGN = 1
    const val TYPE_KOSCOM_SIGN_BRIEF = 2
    const val TYPE_CMS_SIGN = 3
    const val TYPE_BRIEF_SIGN = 4
    public var userFingerprintUse = false

    public const val CERT_BACKUP_PATH = ".CERT_BACKUP"

    /**
     * Tree URIs of Documents/.CERT_BACKUP/NPKI and .../PRIV, with ':' and '/' percent-encoded as
     * the document provider expects.
     */
    public const val NPKI_URI = "content://com.android.externalstorage.documents/tree/primary%3ADocuments%2F$CERT_BACKUP_PATH%2FNPKI"
    public const val PRIV_URI = "content://com.android.externalstorage.documents/tree/primary%3ADocuments%2F$CERT_BACKUP_PATH%2FPRIV"

    /**
     * These point at NPKI and PRIV in the storage root instead of the backup folder.
     */
    public const val NPKI_URI_EXTERNAL = "content://com.android.externalstorage.documents/tree/primary:NPKI"
    public const val PRIV_URI_EXTERNAL = "content://com.android.externalstorage.documents/tree/primary:PRIV"

    const val CODE_SUCC_R1 = "SC200"
    const val CODE_SUCC_R2 = "SC201"
    const val CODE_SUCC_S1 = "SC202"
    const val CODE_SUCC_S2 = "SC203"
    const val CODE_SUCC_R2_KM = "SC203"
    const val CODE_SUCC_ISSUE = "CMP200"
    const val CODE_SUCC_UPDATE = "CMP201"
    const val CODE_FAIL_NULL_CERT = "PT115"
    const val CODE_FAIL_NOT_MAKED_INDEX = "PT117"

    const val NOTI_CERT_CONFIRM_NUMBER_SUCCESS = 1
    const val NOTI_CERT_CONFIRM_NUMBER_RETRY = -1
    const val NOTI_CERT_CONFIRM_NUMBER_FAIL = 0
    const val NOTI_CERT_COPY_SUCCESS = 3
    const val NOTI_CERT_COPY_FAIL = 2
    const val NOTI_CERT_COPY_BEFORE_EXPORT: Int = 4
    const val NOTI_CERT_ISSUE_FAIL = 5
    const val NOTI_CERT_ISSUE_SUCCESS = 6
    const val NOTI_CERT_UPDATE_FAIL = 7
    const val NOTI_CERT_UPDATE_SUCCESS = 8
    const val NOTI_CERT_KICA_ISSUE_FAIL = 9
    const val NOTI_CERT_KICA_ISSUE_SUCCESS = 10
    const val NOTI_CERT_KICA_UPDATE_FAIL = 11
    const val NOTI_CERT_KICA_UPDATE_SUCCESS = 12
    const val NOTI_CERT_EXPORT_FAIL = 13
    const val NOTI_CERT_EXPORT_SUCCESS = 14
    const val NOTI_CERT_EXPORT_NO_CONFIRM_NUMBER = 15


    public const val KEY_EVENT_ON_RESULT_LIST_CERT_CONTENT = "onResultListCertContent"
    public const val KEY_EVENT_ON_RESULT_LIST_CERT_CONTENTEZ = "onResultListCertContentEz"
    public const val KEY_EVENT_ON_RESULT_CERT_PROVIDER = "onResultCertProvider"
    public const val KEY_EVENT_TYPE = "type"

    public const val RESULT_FAIL = -1
    public const val RESULT_SUCCESS = 1
    public const val RESULT_NO_KEY_FILE = -2
    public const val E_FINGER_FAIL = -1
    lateinit var icrp: KSICRProtocol
    var viewId = -1
    var userCerts: Vector<KSCertificate> = Vector()
    public var certPassword = ""
    var strCertDN = ""

    var g_listCertProvider : ArrayList<Bundle>? = null
    public var iFingerSelectIndex = 0
    var resultCode = ""
    var resultMessage = ""
    var resultType = -100
    var nCertIndex = 0
    public var userRandomNumber = ""
    public var strPublicKey: ByteArray? = null
    public var copiedCert: KSCertificate? = null
    var copiedCertDn: String = ""
    var ksClient = KSClient()
    val handler = CertificationHandler()

    /**
     * Signs every UCPID entry in the JSON array twice, once over the person-info request and once
     * over the consent text, and collects both with orgCode under "signedDataList". An empty array
     * yields an empty list; a JSON or KS failure returns null.
     */
    private fun MydataCertSign(jsonText: String, data: ProtectedData, cert: KSCertificate?): String? {
        var result: String?

        try {
            val json1 = JSONArray(jsonText)
            val result2 = JSONObject()
            val signedListJsonArray = JSONArray()

            for (i in 0 until json1.length()) {
                val m_jsonListUCPID1 = json1.get(i) as JSONObject
                val ucpidParser = UCPIDParser(m_jsonListUCPID1)
                val realName = ucpidParser.realName
                val gender = ucpidParser.gender
                val nationalInfo = ucpidParser.nationalInfo
                val birthDate = ucpidParser.birthDate
                val CI = ucpidParser.ci
                // The nonce arrives URL-safe Base64 encoded and is signed as raw bytes.
                val nonce = Base64.decode(ucpidParser.ucpidNonce, Base64.URL_SAFE)

                val UAInfo: ByteArray? = ucpidParser.userAgreement?.toByteArray(Charsets.UTF_8)
                val ISPUrl: ByteArray? = ucpidParser.ispUrlInfo?.toByteArray(Charsets.UTF_8)

                val requestInfo = KSMyData.UCPIDRequestInfo(realName, gender, nationalInfo, birthDate, CI, nonce, UAInfo, ISPUrl)
                val ucpid = KSSign.cmsSignWithSigningTime(cert, requestInfo, data, "".toByteArray())

                val signedConsent = KSSign.cmsSignWithSigningTime(cert, ucpidParser.consentInfo?.toByteArray(Charsets.UTF_8), data, "".toByteArray())

                data.clear()

                val json2 = JSONObject()
                // URL_SAFE with NO_WRAP and NO_PADDING gives one line with no '+', '/' or '=',
                // e.g. a 32-byte signature becomes 43 characters instead of 44.
                json2.put("signedConsent", String(Base64.encode(signedConsent, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), Charsets.UTF_8))
                json2.put("signedPersonInfoReq", String(Base64.encode(ucpid, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), Charsets.UTF_8))
                json2.put("orgCode", ucpidParser.orgCode)
                signedListJsonArray.put(json2)
            }

            result2.put("signedDataList", signedListJsonArray)
            // org.json drops a key put with a null value, so "caOrg" is absent from the output
            // when cert is null.
            result2.put("caOrg", if (cert != null) cert.issuerOrg else null)
            result = result2.toString()

            DLog.d("MydataCertSign", result)

        } catch (e: JSONException) {
            e.printStackTrace()
            result = null
        } catch (e: KSException) {
            e.printStackTrace()
            result = null
        }

        return result
    }

    /**
     * Only CODE_SUCC_R1 with a string RANDOMNUMBER reports success, and PT118 with a string
     * MESSAGE asks for a retry; every other reply or a KSException reports failure. resultCode,
     * resultMessage and userRandomNumber are shared fields that later calls read.
     */
    private fun runRequestCertConfirmNumber(relayServerIp: String, port: Int, prikeyNo: String, msgViewId : Int) {

        try {
            val prikey0 = prikeyNo.toByteArray(Charsets.UTF_8)
            icrp = KSICRProtocol(relayServerIp, port, prikey0)
            // icrp is lateinit, so reading it before this assignment throws.
            val hash = icrp.import1()
            val codeObj = hash["CODE"]

            if (codeObj is String) {

                resultCode = codeObj

                resultMessage = ""

                val messageObj = hash["RANDOMNUMBER"]
                if (messageObj is String) {
                    userRandomNumber = messageObj

                    if (resultCode == CODE_SUCC_R1) {
                        sendCertMessage(NOTI_CERT_CONFIRM_NUMBER_SUCCESS, msgViewId)
                        return
                    }
                    val messageObj = hash["MESSAGE"]
                    if (messageObj is String) {
                        resultMessage = messageObj
                        if (resultCode == "PT118") {
                            sendCertMessage(NOTI_CERT_CONFIRM_NUMBER_RETRY, msgViewId)
                            return
                        }
                    }
                } else {
                    sendCertMessage(NOTI_CERT_CONFIRM_NUMBER_FAIL, msgViewId)
                }
            }
            sendCertMessage(NOTI_CERT_CONFIRM_NUMBER_FAIL, msgViewId)
        } catch (e: KSException) {
            sendCertMessage(NOTI_CERT_CONFIRM_NUMBER_FAIL, msgViewId)
        }
    }

    /**
     * Issues a new certificate when reNew is "NEW" and recovers one for any other value, each time
     * with freshly generated 2048-bit signing and key-management pairs.
     */
    private fun runRequestCertCreationKica(serverIp: String, port: Int, refNum: String, authCode: String, password: String, reNew : String, msgViewId: Int) {

        val connection = CMPConnection(serverIp, port)
        val info = UserInfo()
        info.setReferNumber(refNum)
        info.setAuthCode(authCode)
        info.setIdn("")

        ZenveTia.addProvider()
        val SGKeyGen = SGKeyPairGenerator.getInstance(0)
        val SGKey = SGKeyGen.initialize(0, 2048, null).generateKeyPair()
        info.setSignKeyPair(SGKey)

        val SGKeyGen2 = SGKeyPairGenerator.getInstance(0)
        val SGKey2 = SGKeyGen2.initialize(1, 2048, null).generateKeyPair()
        info.setKmKeyPair(SGKey2)
        info.setPassword(password)

        // API levels above 29 keep certificates in app storage through the context, older ones
        // under CertPath.certpath.
        val util: CMPUtil = if (Build.VERSION.SDK_INT > 29) CMPUtil(connection, App.getInstance().applicationContext)
        else CMPUtil(connection, CertPath.certpath)


        try {
            if (reNew == "NEW") {
                util.doInitialize(info)
            } else {
                util.doRecovery(info)
            }
            // Cleared so the success notice does not carry a message from an earlier failure.
            resultMessage = ""
            sendCertMessage(NOTI_CERT_KICA_ISSUE_SUCCESS, msgViewId)

        } catch (e: java.lang.Exception) {
            resultMessage = CommonUtil.getIssueErrorMsg(e.toString())
            sendCertMessage(NOTI_CERT_KICA_ISSUE_FAIL, msgViewId)
        }
    }

    /**
     * Returns the success text or the exception text instead of notifying the handler. certIndex
     * must index into the list loaded below.
     */
    private fun runRequestCertReCreationKica(serverIp: String, port: Int, certIndex: Int, password: String): String {

        val connection = CMPConnection(serverIp, port)
        val list = CertinfoList()
        list.setAllowOidPattern("*")
        if (Build.VERSION.SDK_INT > 29) {
            list.loadInternalKICADir(App.getInstance().applicationContext)
        } else {
            list.loadKICADir()
        }
        // certPath is a prefix that file names are appended to directly, so it must end with a
        // separator.
        val certPath = (list.getCertSetList()[certIndex] as CertSet).certPath

        try {
            // The parsed certificate is discarded and a failure is only logged, so the update
            // still goes ahead.
            SGCertificateFactory.getInstance().generateCertificate(SGFile.readBytes(certPath + "signCert.der"))
        } catch (e: SGCryptoException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        val info = UserInfo()
        info.setIdn("")

        var result = "인증서 갱신에 성공하였습니다."
        ZenveTia.addProvider()
        val SGKeyGen = SGKeyPairGenerator.getInstance(0)
        val SGKey = SGKeyGen.initialize(0, 2048, null).generateKeyPair()
        info.setSignKeyPair(SGKey)

        // A key-management pair is generated only when the stored certificate has kmCert.der;
        // sign-only certificates are renewed with the signing pair alone.
        if (File(certPath + "kmCert.der").exists()) {
            val SGKeyGen2 = SGKeyPairGenerator.getInstance(0)
            val SGKey2 = SGKeyGen2.initialize(1, 2048, null).generateKeyPair()
            info.setKmKeyPair(SGKey2)
        }

        val util: CMPUtil = if (Build.VERSION.SDK_INT > 29) CMPUtil(connection, App.getInstance().applicationContext) else CMPUtil(connection, CertPath.certpath)

        try {
            info.setPassword(password)
            info.setSignCert(SGFile.readBytes(certPath + "signCert.der"))
            info.setSignPriKey(SGFile.readBytes(certPath + "signPri.key"), password)
            if (File(certPath + "kmCert.der").exists()) {
                info.setKmCert(SGFile.readBytes(certPath + "kmCert.der"))
                info.setKmPriKey(SGFile.readBytes(certPath + "kmPri.key"), password)
            }
        } catch (e: Exception) {
            e.toString()
        }
        try {
            util.doUpdate(info)
        } catch (e: CMPException) {
            result = e.toString()
        } catch (e: IOException) {
            result = e.toString()
        } catch (e: java.lang.Exception) {
            result = e.toString()
        }
        return result
    }

    /**
     * arg1 carries the view id, defaulting to viewId as it is when the call is made.
     */
    internal fun sendCertMessage(what: Int, msgViewId: Int = viewId) {
        val message = handler.obtainMessage(what)
        message.arg1 = msgViewId
        handler.sendMessage(message)
    }

    private fun runSetCertSyncBackup(file: DocumentFile, dir: String) {
        try {
            CopyCertFolder2(file.findFile("NPKI"), File(dir))
        } catch (e: Exception) {
            e.printStackTrace()
            isCopyCert2Success = false
        } finally {
            // Posted from finally so the indicator is hidden and a result event is sent whether or
            // not the copy threw.
            App.getHandler().post {
                DPopupManager.hideIndicatorD()
                if (isCopyCert2Success) {
                    // SUCCESS
                    val jsonObject = JSONObject()
                    jsonObject.put("event_name", "onResultCertProvider")
                    // Sync-backup types come in success/failure pairs: 71/72 for NPKI here,
                    // 101/102 for PRIV, 81/82 and 111/112 for the other two copies.
                    jsonObject.put("type", 71)
                    jsonObject.put("data", "전송성공")
                    Util.sendCoreEvent(0, -1, 1003, jsonObject.toString())
                } else {
                    // FAIL
                    val jsonObject = JSONObject()
                    jsonObject.put("event_name", "onResultCertProvider")
                    jsonObject.put("type", 72)
                    jsonObject.put("data", "전송실패")
                    Util.sendCoreEvent(0, -1, 1003, jsonObject.toString())
                }
            }
        }
    }

    var isCopyCert2Success = true
    var isCopyCertSuccess = true


    private fun runSetEzCertSyncBackup(file: DocumentFile, dir: String) {
        try {
            CopyCertFolder2(file.findFile("PRIV"), File(dir))
        } catch (e: Exception) {
            e.printStackTrace()
            isCopyCert2Success = false
        } finally {
            App.getHandler().post {
                DPopupManager.hideIndicatorD()
                if (isCopyCert2Success) {
                    // SUCCESS
                    val jsonObject = JSONObject()
                    jsonObject.put("event_name", "onResultCertProvider")
                    jsonObject.put("type", 101)
                    jsonObject.put("data", "전송성공")
                    Util.sendCoreEvent(0, -1, 1003, jsonObject.toString())
                } else {
                    // FAIL
                    val jsonObject = JSONObject()
                    jsonObject.put("event_name", "onResultCertProvider")
                    jsonObject.put("type", 102)
                    jsonObject.put("data", "전송실패")
                    Util.sendCoreEvent(0, -1, 1003, jsonObject.toString())
                }
            }
        }
    }

    private fun runCertSyncBackup(file: DocumentFile, dir: String) {
        try {
            CopyCertFolder(file.findFile("NPKI"), File(dir))
            loadUserCertificateListD()
            // If copying left no readable certificate, keys are saved straight from the same NPKI
            // folder.
            if (getCertCountD() <= 0) saveCertAndKey(file.findFile("NPKI"))
        } catch (e: Exception) {
            e.printStackTrace()
            isCopyCertSuccess = false
        } finally {
            App.getHandler().post {
                DPopupManager.hideIndicatorD()
                if (isCopyCertSuccess) {
                    // SUCCESS
                    val jsonObject = JSONObject()
                    jsonObject.put("event_name", "onResultCertProvider")
                    jsonObject.put("type", 81)
                    jsonObject.put("data", "전송성공")
                    Util.sendCoreEvent(0, -1, 1003, jsonObject.toString())
                } else {
                    // FAIL
                    val jsonObject = JSONObject()
                    jsonObject.put("event_name", "onResultCertProvider")
                    jsonObject.put("type", 82)
                    jsonObject.put("data", "저장된 공동인증서가 없습니다.")
                    Util.sendCoreEvent(0, -1, 1003, jsonObject.toString())
                }
            }
        }
    }

    private fun runEzCertSyncBackup(file: DocumentFile, dir: String) {
        try {
            CopyCertFolder(file.findFile("PRIV"), File(dir))
        } catch (e: Exception) {
            e.printStackTrace()
            isCopyCertSuccess = false
        } finally {
            App.getHandler().post {
                DPopupManager.hideIndicatorD()
                if (isCopyCertSuccess) {
                    // SUCCESS
                    val jsonObject = JSONObject()
                    jsonObject.put("event_name", "onResultCertProvider")
                    jsonObject.put("type", 111)
                    jsonObject.put("data", "전송성공")
                    Util.sendCoreEvent(0, -1, 1003, jsonObject.toString())
                } else {
                    // FAIL
                    val jsonObject = JSONObject()
                    jsonObject.put("event_name", "onResultCertProvider")
                    jsonObject.put("type", 112)
                    jsonObject.put("data", "전송실패")
                    Util.sendCoreEvent(0, -1, 1003, jsonObject.toString())
                }
            }
        }
    }

    /**
     * Runs once, on first access to the object, after the properties declared above it are set.
     */
    init {
        libInitialize(true)
    }

    // Assigned only after the library has been initialized above.
    public var deleteIssuerName : String = ""
    public var deleteSubjectDn : String = ""
}
