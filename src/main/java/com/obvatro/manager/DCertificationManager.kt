/*
 * Manages the app's user certificates from one singleton object. It loads and filters the
 * certificate list, checks passwords, and signs data with the selected certificate. It runs issue,
 * renewal, import and export requests against remote servers on background threads. It copies
 * certificate folders between the app's data directory and user-picked document trees, and
 * exchanges certificate files with other apps through content-provider calls. Shared mutable
 * fields carry state from one call to the next, so call order matters: setCertInfo must run before
 * the password-based signing paths, and listCertContentD must fill g_listCertProvider before
 * saveCertContentD. Background work reports back in one of two ways: it posts a numbered Message
 * that CertificationHandler turns into a JSON core event on the main thread, or it sends a JSON
 * event with an event_name and a numeric type straight through Util.sendCoreEvent.
 */
package com.obvatro.manager

import com.obvatro.App
import com.selvetra.ks.KSMyData
import com.sg.welleza.api.cmp.CMPConnection
import com.sg.welleza.api.cmp.UserInfo
import com.sg.welleza.api.cmp.CMPException
import zenvetia.core.provider.ZenveTia
import com.sg.welleza.api.key.SGKeyPairGenerator
import com.sg.welleza.api.crypto.SGFile
import com.ellazo.android.util.CMPUtil
import com.ellazo.android.util.CommonUtil
import com.ellazo.android.util.CertinfoList
import com.ellazo.android.util.CertSet
import com.ellazo.android.vo.CertPath
import com.selvetra.ks.KSCertificate
import com.selvetra.ks.KSCmp
import com.dalronia.securedata.SecureData
import com.dalronia.securedata.ProtectedData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.documentfile.provider.DocumentFile
import com.obvatro.common.DOCUMENTS_URI
import com.obvatro.common.Util
import com.obvatro.common.utils.DGlobalDataUtil
import com.selvetra.ks.KSCertificateLoader
import com.selvetra.ks.KSCertificateManager
import com.selvetra.ks.KSClient
import com.selvetra.ks.KSException
import com.selvetra.ks.KSKoscom
import com.dalronia.certmanager.FingerprintCertManager
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.FileChannel
import java.util.Vector
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.util.Base64
import com.selvetra.icrp.KSICRProtocol
import java.io.BufferedInputStream
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import android.annotation.SuppressLint
import com.selvetra.ks.KSBase64
import com.selvetra.ks.KSSign
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Locale
import android.os.Handler
import android.os.Message
import android.content.ContentResolver
import android.text.TextUtils
import com.sg.welleza.api.exception.SGCryptoException
import com.sg.welleza.api.key.SGCertificateFactory
import java.util.ArrayList
import kotlin.jvm.internal.Ref
import android.os.Looper

/**
 * Singleton holding all certificate state for the process. Property initializers and the init
 * block run in declaration order on first access. That means handler already exists, and
 * libInitialize(true) runs before any member is used by outside code.
 */
object DCertificationManager {
    /**
     * Code from the last server request (issue, update, import or export). CertificationHandler
     * reads it for the issue and update fail events, so each request sets it before calling
     * sendCertMessage. It holds "-10" until the first request sets it.
     */
    var resultCode = "-10"
    /**
     * Text that CertificationHandler sends as event data. Each request clears it first and fills
     * it only on non-success paths, so most success events carry an empty string.
     */
    var resultMessage = ""

    /**
     * Second export step, run on an IO coroutine started by exportCertificateD with the icrp it
     * created. The returned CODE is mapped to a handler message. SC202 or SC203 gives 14 (export
     * success). PT117 gives 15 (no confirm number). Any other code gives 13 (export fail). For
     * example, CODE "PT117" sets requestCode 15 and copies the server's MESSAGE into resultMessage
     * for the event.
     */
    private suspend fun exportCertificateTask(requestViewId: Int, userCertByte: ByteArray, userKeyByte: ByteArray, configNum: String) {
        // async on Dispatchers.IO followed by await suspends this coroutine until export1 returns,
        // so the network call never runs on the caller's dispatcher.
        val resultHashtable = CoroutineScope(Dispatchers.IO).async {
            return@async icrp.export1(userCertByte, userKeyByte, configNum)
        }.await()
        // CODE must be a String in the returned table; the cast enforces that before any
        // comparison.
        resultCode = resultHashtable["CODE"] as String
        resultMessage = ""
        // 13 is the NOTI_CERT_EXPORT_FAIL value, kept as the default when the code matches neither
        // success nor PT117.
        var requestCode = 13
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

    /**
     * Renews the given certificate through KSCmp.update, passing the certificate's file path, the
     * password wrapped in SecureData and the fixed arguments 300 and 256. It runs on the IO
     * coroutine launched by requestCertReCreationD. CODE "CMP201" (the CODE_SUCC_UPDATE value)
     * posts 8, update success. Any other code copies MESSAGE into resultMessage and posts 7,
     * update fail.
     */
    private fun requestCertReCreationDTask(password: String, userCert: KSCertificate, serverIp: String, serverPort: Int, requestViewId: Int) {
        val cmp = KSCmp()
        val data = SecureData(password.toByteArray())
        // The certificate is passed by its path, so its files must still exist on disk when this
        // runs, not only when the index was chosen.
        val resultHashtable = cmp.update(userCert.path, data, serverIp, serverPort, 300, 256, App.instance.applicationContext)
        resultCode = resultHashtable["CODE"] as String
        resultMessage = ""
        // 7 is the NOTI_CERT_UPDATE_FAIL value, used unless the code is the update success code.
        var requestCode = 7
        if (resultCode == "CMP201") {
            requestCode = 8
        } else {
            resultMessage = resultHashtable["MESSAGE"] as String
        }
        // 인증서 처리 결과 메시지 전달
        sendCertMessage(requestCode, requestViewId)
    }

    /**
     * Sign-type numbers 1 to 4. getCertSignByteArrayD accepts the same range in istype and shifts
     * it down by one before calling KSSign.sign.
     */
    const val TYPE_KOSCOM_SIGN = 1
    const val TYPE_KOSCOM_SIGN_BRIEF = 2
    const val TYPE_CMS_SIGN = 3
    const val TYPE_BRIEF_SIGN = 4
    /**
     * When true, the password check and signing methods use DBioCertificationManager.fcm and the
     * certificate at iFingerSelectIndex instead of the password and the file-based certificate
     * list.
     */
    public var userFingerprintUse = false

    /**
     * Name of the backup folder created under the picked Documents tree. The URIs below embed it
     * percent-encoded, where %3A is ':' and %2F is '/'.
     */
    public const val CERT_BACKUP_PATH = ".CERT_BACKUP"

    /**
     * Tree URIs for the NPKI and PRIV backup folders under Documents/.CERT_BACKUP on primary
     * storage.
     */
    public const val NPKI_URI = "content://com.android.externalstorage.documents/tree/primary%3ADocuments%2F$CERT_BACKUP_PATH%2FNPKI"
    public const val PRIV_URI = "content://com.android.externalstorage.documents/tree/primary%3ADocuments%2F$CERT_BACKUP_PATH%2FPRIV"

    /**
     * Tree URIs for NPKI and PRIV folders at the top level of primary storage. Unlike the pair
     * above, they are written with a raw ':' rather than %3A.
     */
    public const val NPKI_URI_EXTERNAL = "content://com.android.externalstorage.documents/tree/primary:NPKI"
    public const val PRIV_URI_EXTERNAL = "content://com.android.externalstorage.documents/tree/primary:PRIV"

    /**
     * Result codes the server returns in CODE. CODE_SUCC_S2 and CODE_SUCC_R2_KM share "SC203", so
     * a check against either matches both. Several methods compare the same literal strings
     * instead of these names.
     */
    const val CODE_SUCC_R1 = "SC200"
    const val CODE_SUCC_R2 = "SC201"
    const val CODE_SUCC_S1 = "SC202"
    const val CODE_SUCC_S2 = "SC203"
    const val CODE_SUCC_R2_KM = "SC203"
    const val CODE_SUCC_ISSUE = "CMP200"
    const val CODE_SUCC_UPDATE = "CMP201"
    const val CODE_FAIL_NULL_CERT = "PT115"
    const val CODE_FAIL_NOT_MAKED_INDEX = "PT117"

    /**
     * Message numbers for sendCertMessage. CertificationHandler switches on the same numbers and
     * maps each one it handles to an event name; for example, 14 becomes NOTI_CERT_EXPORT_SUCCESS.
     */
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


    /**
     * Event names that appear in the JSON core events; the methods below write the same strings as
     * literals.
     */
    public const val KEY_EVENT_ON_RESULT_LIST_CERT_CONTENT = "onResultListCertContent"
    public const val KEY_EVENT_ON_RESULT_LIST_CERT_CONTENTEZ = "onResultListCertContentEz"
    public const val KEY_EVENT_ON_RESULT_CERT_PROVIDER = "onResultCertProvider"
    public const val KEY_EVENT_TYPE = "type"

    /**
     * Return values of the check methods. checkCertDND returns -1, -2 and 1, matching RESULT_FAIL,
     * RESULT_NO_KEY_FILE and RESULT_SUCCESS.
     */
    public const val RESULT_FAIL = -1
    public const val RESULT_SUCCESS = 1
    public const val RESULT_NO_KEY_FILE = -2
    public const val E_FINGER_FAIL = -1
    /**
     * Protocol session shared by the import and export steps. runRequestCertConfirmNumber and
     * exportCertificateD each assign a new instance. importCertificateD calls import2 on whatever
     * instance is current, so it must follow the confirm-number step; reading the lateinit
     * property before any assignment throws UninitializedPropertyAccessException.
     */
    lateinit var icrp: KSICRProtocol
    /**
     * Request methods copy this into a local value before starting a thread, so a late reply still
     * goes to the view that made the request.
     */
    private var viewId = -1 //공동인증서 업데이트나 신규발급등 인증서 관리에서 어떤 뷰에서 요청을 했는지 받아오기 위한 변수

    fun setViewId(id: Int) { viewId = id }
    fun getViewId(): Int { return viewId }
    /**
     * Current certificate list read by every index-based getter. loadUserCertificateListD replaces
     * it from a background thread, so an index obtained from one load is valid only until the next
     * load.
     */
    var userCerts: Vector<KSCertificate> = Vector()
    /**
     * Holds the password in the encrypted form returned by DEncryptionManager.encodingStrEncrypt,
     * not the plain text. getCertPasswdD and getCertPasswordD decode it for signing, while
     * getCertPassword returns it as stored.
     */
    @JvmField
    var certPassword = ""
    /**
     * Subject DN of the selected certificate. When it is non-empty, loadUserCertificateListD keeps
     * only the certificate with this DN, and the signing paths look the certificate up by it.
     */
    var strCertDN = ""

    /**
     * Certificates gathered from provider apps by listCertContentD, holding at most one Bundle per
     * CERT_FILE_NAME. saveCertContentD reads it and throws NullPointerException at its !! if
     * listCertContentD never ran.
     */
    var g_listCertProvider : ArrayList<Bundle>? = null
    /**
     * Index into the fingerprint manager's certificate list. The fingerprint paths use it only
     * when it equals the index DBioCertificationManager reports for the DN being checked.
     */
    public var iFingerSelectIndex = 0
    var resultType = -100
    /**
     * Index stored by setCertInfo and setCertInfoD and returned by getSelectedCertIndexD.
     */
    var nCertIndex = 0
    /**
     * Random number from the import1 reply. Both confirm-number events send it as their data.
     */
    public var userRandomNumber = ""
    /**
     * Public key saved by the last getCertSign call; getCertPublicKeyD returns it Base64-encoded.
     */
    public var strPublicKey: ByteArray? = null
    /**
     * Certificate parsed from the bytes saved by the last import. Its DN is kept in copiedCertDn
     * for the NOTI_CERT_COPY_SUCCESS event.
     */
    public var copiedCert: KSCertificate? = null
    var copiedCertDn: String = ""
    /**
     * One client instance shared by initSessionKeyD, finalSessionKeyD, encryptCertPacketD and
     * decryptCertPacketD, so session state set by one call is what the next call uses.
     */
    var ksClient = KSClient()
    /**
     * Bound to the main looper, so sendCertMessage can be called from worker threads and
     * coroutines while the events still go out on the main thread.
     */
    val handler = CertificationHandler()

    /**
     * Builds the signed-consent JSON for an array of requests. For each element it parses a
     * UCPIDParser, CMS-signs a UCPIDRequestInfo built from the five flags, nonce, agreement text
     * and URL, then CMS-signs the consent JSON text. Both signatures are stored as unpadded
     * single-line base64url next to the orgCode. The result has the form
     * {"signedDataList":[...],"caOrg":issuerOrg}. A JSONException or KSException at any element
     * returns null rather than a partial list.
     */
    private fun MydataCertSign(jsonText: String, data: ProtectedData, cert: KSCertificate?): String? {
        var result: String?

        try {
            val ucpidArray = JSONArray(jsonText)
            val resultJson = JSONObject()
            val signedListJsonArray = JSONArray()

            for (i in 0 until ucpidArray.length()) {
                val ucpidJson = ucpidArray.get(i) as JSONObject
                val ucpidParser = UCPIDParser(ucpidJson)
                val realName = ucpidParser.realName
                val gender = ucpidParser.gender
                val nationalInfo = ucpidParser.nationalInfo
                val birthDate = ucpidParser.birthDate
                val CI = ucpidParser.ci
                // The nonce arrives base64url-encoded and is decoded to raw bytes before it goes
                // into the request info.
                val nonce = Base64.decode(ucpidParser.ucpidNonce, Base64.URL_SAFE)

                val UAInfo: ByteArray? = ucpidParser.userAgreement?.toByteArray(Charsets.UTF_8)
                val ISPUrl: ByteArray? = ucpidParser.ispUrlInfo?.toByteArray(Charsets.UTF_8)

                val requestInfo = KSMyData.UCPIDRequestInfo(realName, gender, nationalInfo, birthDate, CI, nonce, UAInfo, ISPUrl)
                val ucpid = KSSign.cmsSignWithSigningTime(cert, requestInfo, data, "".toByteArray())

                val signedConsent = KSSign.cmsSignWithSigningTime(cert, ucpidParser.consentInfo?.toByteArray(Charsets.UTF_8), data, "".toByteArray())

                // Every element signs with the same ProtectedData, so it is cleared only after the
                // last element's two signatures. With an empty input array the loop body never
                // runs and data is left as given.
                if (i == ucpidArray.length() - 1) data.clear()

                val signedEntry = JSONObject()
                // URL_SAFE, NO_WRAP and NO_PADDING together give one line of '-' and '_'
                // characters with no '=' padding.
                signedEntry.put("signedConsent", String(Base64.encode(signedConsent, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), Charsets.UTF_8))
                signedEntry.put("signedPersonInfoReq", String(Base64.encode(ucpid, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), Charsets.UTF_8))
                signedEntry.put("orgCode", ucpidParser.orgCode)
                signedListJsonArray.put(signedEntry)
            }

            resultJson.put("signedDataList", signedListJsonArray)
            // caOrg is written as JSON null when no certificate was passed.
            resultJson.put("caOrg", if (cert != null) cert.issuerOrg else null)
            result = resultJson.toString()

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
     * First import step. It creates a new KSICRProtocol in icrp from the relay address and the
     * code's UTF-8 bytes, then calls import1. It posts NOTI_CERT_CONFIRM_NUMBER_SUCCESS only when
     * CODE is SC200 and RANDOMNUMBER is a String. For example, CODE "PT118" with String
     * RANDOMNUMBER and MESSAGE stores both and posts -1, the retry value. Every other outcome,
     * including a KSException, posts the fail value 0.
     */
    private fun runRequestCertConfirmNumber(relayServerIp: String, port: Int, prikeyNo: String, msgViewId : Int) {

        try {
            val prikey0 = prikeyNo.toByteArray(Charsets.UTF_8)
            // This instance stays in icrp after the method returns; importCertificateD later calls
            // import2 on it to finish the import.
            icrp = KSICRProtocol(relayServerIp, port, prikey0)
            val hash = icrp.import1()
            val codeObj = hash["CODE"]

            if (codeObj is String) {

                resultCode = codeObj

                resultMessage = ""

                val messageObj = hash["RANDOMNUMBER"]
                if (messageObj is String) {
                    // Stored before the code is checked, so the fail and retry events also carry
                    // the random number when the server sent one.
                    userRandomNumber = messageObj

                    if (resultCode == CODE_SUCC_R1) {
                        sendCertMessage(NOTI_CERT_CONFIRM_NUMBER_SUCCESS, msgViewId)
                        return
                    }
                    // This inner messageObj shadows the outer one. It is read only when the code
                    // was not SC200.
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
                    return
                }
            }
            // Reached when CODE is not a String, or when the code is neither SC200 nor PT118 with
            // a String MESSAGE.
            sendCertMessage(NOTI_CERT_CONFIRM_NUMBER_FAIL, msgViewId)
        } catch (e: KSException) {
            sendCertMessage(NOTI_CERT_CONFIRM_NUMBER_FAIL, msgViewId)
        }
    }

    /**
     * Issues or recovers a certificate over a CMP connection. It builds a UserInfo with the
     * reference number, auth code, an empty Idn, the password and two freshly generated 2048-bit
     * key pairs: the sign pair is initialized with 0 and the km pair with 1. It calls doInitialize
     * when reNew equals "NEW" and doRecovery otherwise. Success posts
     * NOTI_CERT_KICA_ISSUE_SUCCESS. An exception from either call becomes display text through
     * CommonUtil.getIssueErrorMsg and posts NOTI_CERT_KICA_ISSUE_FAIL.
     */
    private fun runRequestCertCreationKica(serverIp: String, port: Int, refNum: String, authCode: String, password: String, reNew : String, msgViewId: Int) {

        val connection = CMPConnection(serverIp, port)
        val info = UserInfo()
        info.setReferNumber(refNum)
        info.setAuthCode(authCode)
        info.setIdn("")

        ZenveTia.addProvider()
        val SGKeyGen = SGKeyPairGenerator.getInstance(0)
        // Key generation runs on the thread started by requestCertCreationKicaD, so it does not
        // block the main thread.
        val SGKey = SGKeyGen.initialize(0, 2048, null).generateKeyPair()
        info.setSignKeyPair(SGKey)

        val SGKeyGen2 = SGKeyPairGenerator.getInstance(0)
        val SGKey2 = SGKeyGen2.initialize(1, 2048, null).generateKeyPair()
        info.setKmKeyPair(SGKey2)
        info.setPassword(password)

        // Above Q the CMP utility is built with the application context. At Q and below it uses
        // the CertPath.certpath directory.
        val util: CMPUtil = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) CMPUtil(connection, App.instance.applicationContext)
        else CMPUtil(connection, CertPath.certpath)


        try {
            // Exact, case-sensitive match: "new" or any other value takes the recovery path.
            if (reNew == "NEW") {
                util.doInitialize(info)
            } else {
                util.doRecovery(info)
            }
            resultMessage = ""
            sendCertMessage(NOTI_CERT_KICA_ISSUE_SUCCESS, msgViewId)

        } catch (e: java.lang.Exception) {
            // The exception's toString text is mapped to a user-facing message before the fail
            // event is sent.
            resultMessage = CommonUtil.getIssueErrorMsg(e.toString())
            sendCertMessage(NOTI_CERT_KICA_ISSUE_FAIL, msgViewId)
        }
    }

    /**
     * Renews the certificate at certIndex of a freshly loaded certificate directory list and
     * returns a text result: the success text when doUpdate completes, otherwise the exception's
     * toString. The list comes from the internal app directory above Q and the legacy directory
     * otherwise. The UserInfo gets a new sign key pair. It also gets a km key pair and the old km
     * files when kmCert.der exists. The current signCert.der and signPri.key are loaded with the
     * password.
     */
    private fun runRequestCertReCreationKica(serverIp: String, port: Int, certIndex: Int, password: String): String {

        val connection = CMPConnection(serverIp, port)
        val list = CertinfoList()
        list.setAllowOidPattern("*")
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            list.loadInternalKICADir(App.instance.applicationContext)
        } else {
            list.loadKICADir()
        }
        // certIndex counts entries in this freshly loaded list, not in userCerts, so the two
        // indexes can differ.
        val certPath = (list.getCertSetList()[certIndex] as CertSet).certPath

        try {
            // Parses the current signCert.der. A parse or read error is only printed and does not
            // stop the renewal below.
            SGCertificateFactory.getInstance().generateCertificate(SGFile.readBytes(certPath + "signCert.der"))
        } catch (e: SGCryptoException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        val info = UserInfo()
        info.setIdn("")

        // Stays the success text unless one of the steps below replaces it with an exception's
        // text.
        var result = "인증서 갱신에 성공하였습니다."
        ZenveTia.addProvider()
        val SGKeyGen = SGKeyPairGenerator.getInstance(0)
        val SGKey = SGKeyGen.initialize(0, 2048, null).generateKeyPair()
        info.setSignKeyPair(SGKey)

        // A km key pair is generated only for certificates that already have kmCert.der.
        // Certificates without that file are renewed with a sign pair alone.
        if (File(certPath + "kmCert.der").exists()) {
            val SGKeyGen2 = SGKeyPairGenerator.getInstance(0)
            val SGKey2 = SGKeyGen2.initialize(1, 2048, null).generateKeyPair()
            info.setKmKeyPair(SGKey2)
        }

        val util: CMPUtil = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) CMPUtil(connection, App.instance.applicationContext) else CMPUtil(connection, CertPath.certpath)

        // A failure while reading the files or opening the keys with the password returns the
        // exception text at once, before the server is contacted.
        try {
            info.setPassword(password)
            info.setSignCert(SGFile.readBytes(certPath + "signCert.der"))
            info.setSignPriKey(SGFile.readBytes(certPath + "signPri.key"), password)
            if (File(certPath + "kmCert.der").exists()) {
                info.setKmCert(SGFile.readBytes(certPath + "kmCert.der"))
                info.setKmPriKey(SGFile.readBytes(certPath + "kmPri.key"), password)
            }
        } catch (e: Exception) {
            result = e.toString()
            return result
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
     * Posts message what to the main-thread handler with the requesting view id in arg1. The
     * default argument reads viewId at call time, so code on worker threads passes the id it
     * captured earlier. CertificationHandler treats arg1 0 as a request to use the current viewId
     * instead.
     */
    internal fun sendCertMessage(what: Int, msgViewId: Int = viewId) {
        val message = handler.obtainMessage(what)
        message.arg1 = msgViewId
        handler.sendMessage(message)
    }

    /**
     * Copies the local folder dir into the NPKI child of the document tree file through
     * CopyCertFolder2. Then, on the main thread, it hides the indicator and sends type 71 on
     * success or 72 on failure. The flag it reads is isCopyCert2Success, which CopyCertFolder2
     * also clears on per-file errors. This method never sets the flag back to true, so the caller
     * must reset it before starting.
     */
    private fun runSetCertSyncBackup(file: DocumentFile, dir: String) {
        try {
            // findFile returns null when NPKI is missing. CopyCertFolder2 then returns at once,
            // and the result reads as success unless the flag was already false.
            CopyCertFolder2(file.findFile("NPKI"), File(dir))
        } catch (e: Exception) {
            e.printStackTrace()
            isCopyCert2Success = false
        } finally {
            // finally runs after both a normal copy and a caught exception. The indicator is UI
            // state, so hiding it is posted to the main handler.
            App.mainHandler.post {
                DPopupManager.hideIndicatorD()
                if (isCopyCert2Success) {
                    // SUCCESS
                    val jsonObject = JSONObject()
                    jsonObject.put("event_name", "onResultCertProvider")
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

    /**
     * Result flag for copies from app storage into a document tree (CopyCertFolder2 and the backup
     * paths). Errors only set it false, and setCertSyncBackupD and setEzCertSyncBackupD reset it
     * to true before starting.
     */
    var isCopyCert2Success = true
    /**
     * Result flag for copies from a document tree into app storage (CopyCertFolder and
     * saveCertAndKey). Every restore and external-import path shares it, so two such copies
     * running at once read and write the same flag.
     */
    var isCopyCertSuccess = true


    /**
     * Same flow as runSetCertSyncBackup for the PRIV folder. It reports type 101 on success and
     * 102 on failure.
     */
    private fun runSetEzCertSyncBackup(file: DocumentFile, dir: String) {
        try {
            CopyCertFolder2(file.findFile("PRIV"), File(dir))
        } catch (e: Exception) {
            e.printStackTrace()
            isCopyCert2Success = false
        } finally {
            App.mainHandler.post {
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

    /**
     * Restores NPKI from the document tree into dir with CopyCertFolder, then reloads the
     * certificate list. If no certificate shows up, it scans the same tree with saveCertAndKey and
     * imports matching signCert.der and signPri.key pairs through the library. It reports 81 on
     * success or 82, with a no-certificate text, on failure.
     */
    private fun runCertSyncBackup(file: DocumentFile, dir: String) {
        try {
            CopyCertFolder(file.findFile("NPKI"), File(dir))
            // The reload starts a thread. getCertCountD on the next line starts another load and
            // joins that one, so the count reflects the files copied just above.
            loadUserCertificateListD()
            // Fallback for folders whose files were rejected or did not form a loadable
            // certificate. Pairs are imported through KSCertificateManager instead of being copied
            // as files.
            if (getCertCountD() <= 0) saveCertAndKey(file.findFile("NPKI"))
        } catch (e: Exception) {
            e.printStackTrace()
            isCopyCertSuccess = false
        } finally {
            App.mainHandler.post {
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

    /**
     * PRIV counterpart of runCertSyncBackup, without the list reload or the fallback import. It
     * reports 111 on success and 112 on failure.
     */
    private fun runEzCertSyncBackup(file: DocumentFile, dir: String) {
        try {
            CopyCertFolder(file.findFile("PRIV"), File(dir))
        } catch (e: Exception) {
            e.printStackTrace()
            isCopyCertSuccess = false
        } finally {
            App.mainHandler.post {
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
     * Runs once, when the object is first touched. Passing true makes libInitialize call the
     * library setup on every Android version, not only at Q and below.
     */
    init {
        libInitialize(true)
    }

    /**
     * deleteCertificationD sets this field and deleteSubjectDn to the deleted certificate's issuer
     * name and subject DN. deleteBackupedCert then uses them to find NPKI/<issuer>/USER/<DN> in
     * the backup tree, possibly after a folder-permission round trip, and resets both afterwards.
     */
    @JvmField
    var deleteIssuerName : String? = null
    @JvmField
    var deleteSubjectDn : String? = null

    /**
     * 다른 앱으로 부터 인증서 관리가 가능한지 체크한다.
     *
     * @return 인증서 관리 가능한 provider 목록
     */
    fun PossibleProvider(): ArrayList<String> {
        // Probes a fixed table of six provider apps and returns the provider URIs that answer the
        // "Possible" call with POSSIBLE bytes equal to "OK". An app is probed only when the
        // package manager has a launch intent for it. The returned list keeps the table order, and
        // the send, delete and receive methods loop over it in that order.
        val ppl1 =
            ppl(
                "S", "com.linkzen.app",
                "content://com.linkzen.app.provider"
            )
        val ppl2 =
            ppl(
                "SG", "com.daou.herosw",
                "content://com.daou.herosw.provider"
            )
        val ppl3 =
            ppl(
                "SF", "com.daou.herosf",
                "content://com.daou.herosf.provider"
            )
        val ppl4 =
            ppl(
                "KWA", "com.obvatro.app.kiwoomaccount",
                "content://com.obvatro.app.kiwoomaccount.provider"
            )
        val ppl5 =
            ppl(
                "ISA", "kr.co.daou.isa",
                "content://kr.co.daou.isa.provider"
            )
        val ppl6 =
            ppl(
                "HT", "kr.co.linkzen.kiwoomherot",
                "content://kr.co.linkzen.kiwoomherot.provider"
            )

        // Order here is the order of the returned list and therefore the order in which providers
        // receive calls and events.
        val list: MutableList<ppl> = ArrayList()
        list.add(ppl1)
        list.add(ppl2)
        list.add(ppl3)
        list.add(ppl4)
        list.add(ppl5)
        list.add(ppl6)
        val useCertProviderlist =
            ArrayList<String>()

        for (idx in list.indices) {
            val uri = Uri.parse(list[idx].provider)
            if (App.mainActivity.packageManager.getLaunchIntentForPackage(list[idx].packageName) != null) {
                // 호출 전에 표시해 두고, 표시가 남아 있으면 이번에는 해당 프로바이더를 건너뛴다
                val bResult = DGlobalDataUtil.getPreferenceBoolean(
                    App.mainActivity,
                    "CP_CRASH_" + list[idx].packageName
                )
                // Finding the flag still true means the previous call on this provider never
                // reached the clear at the end. The provider is skipped for this run, and the flag
                // is cleared so the next run tries it again.
                if (bResult != null && bResult == true) {
                    DGlobalDataUtil.setPreferenceBoolean(
                        App.mainActivity,
                        "CP_CRASH_" + list[idx].packageName, false
                    )
                } else {
                    // The mark is written with commit(), which saves synchronously, so it is
                    // already stored when the provider call below runs.
                    val prefs = App.mainActivity.getSharedPreferences(
                        "GlobalData", 0
                    )
                    var Edit = prefs.edit()
                    Edit.putBoolean(
                        "CP_CRASH_" + list[idx].packageName,
                        true
                    )
                    Edit.commit()
                    try {
                        val result =
                            App.mainActivity.contentResolver.call(
                                uri,
                                "Possible",
                                null,
                                null
                            )
                        if (String(
                                result!!.getByteArray("POSSIBLE")!!, Charsets.UTF_8
                            ) == "OK"
                        ) {
                            useCertProviderlist.add(list[idx].provider)
                            DLog.d(
                                this,
                                "PossibleProvider: " + list[idx].platform + "프로바이더 사용가능"
                            )
                        } else {
                            DLog.d(
                                this,
                                "PossibleProvider: " + list[idx].platform + "프로바이더가 설치되어 있지 않습니다."
                            )
                        }
                    } catch (e: Exception) {
                        DLog.d(
                            this,
                            "PossibleProvider: " + list[idx].platform + "프로바이더가 설치되어 있지 않습니다."
                        )
                    }
                    // Cleared after a normal answer and after a caught exception alike. Only a
                    // process exit between the set and this clear leaves the mark true.
                    DGlobalDataUtil.setPreferenceBoolean(App.mainActivity, "CP_CRASH_" + list[idx].packageName, false)
                }
            } else {
                DLog.d(
                    this,
                    "PossibleProvider: " + list[idx].platform + "가 설치되어 있지 않습니다."
                )
            }
        }
        return useCertProviderlist
    }

    /**
     * Recursively copies the local folder orgFolder into the document tree fromPath; data flows
     * from the File to the DocumentFile. Subfolders are created when absent and reused otherwise.
     * Each file replaces any same-named document and is written byte by byte through the content
     * resolver. A null or absent destination, or an empty source, returns without touching
     * isCopyCert2Success. A per-file stream error sets it false, and the loop continues with the
     * next file.
     */
    fun CopyCertFolder2(fromPath: DocumentFile?, orgFolder: File) {
        if (fromPath == null) return
        if (!fromPath.exists()) return
        val list = orgFolder.listFiles()
        if (list == null || list.isEmpty()) return
        for (file in list) {
            if (file.isDirectory) { //폴더인경우
                if (fromPath.findFile(file.name) == null) {
                    // The result of createDirectory is not kept. The findFile on the next line
                    // looks the folder up again, and a null there makes the recursive call return
                    // at once.
                    fromPath.createDirectory(file.name)
                }
                val oldValue = fromPath.findFile(file.name)
                CopyCertFolder2(oldValue, file)
            } else {
                if (fromPath.findFile(file.name) != null) {
                    val oldValue = fromPath.findFile(file.name)
                    oldValue!!.delete()
                }
                val createFile = fromPath.createFile("*/*", file.name)
                var inStream: InputStream? = null
                var fileOutputStream: OutputStream? = null
                try {
                    val cr = App.mainActivity.contentResolver
                    fileOutputStream = cr.openOutputStream(createFile!!.uri)
                    inStream = FileInputStream(file)
                    var read: Int
                    // Reads one byte per call until read returns -1 at end of stream.
                    while ((inStream.read().also { read = it }) != -1) {
                        fileOutputStream?.write(read)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    isCopyCert2Success = false
                } finally {
                    try {
                        inStream?.close()
                        fileOutputStream?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * 공동인증서 인덱스에 대한 암호를 변경한다
     *
     * @param index        인덱스
     */
    fun changeCertPasswordD(
        index: Int, _oldPassword: String,
        _newPassword: String
    ): Boolean {
        // index refers to userCerts, so the list must not have been reloaded since the index was
        // chosen. Vector.elementAt throws for an out-of-range index. The method returns true only
        // when KSCertificateManager.changePwd returns 0.
        val cert = userCerts!!.elementAt(index)
        val oldPassword = SecureData(_oldPassword.toByteArray())
        val newPassword = SecureData(_newPassword.toByteArray())
        if (KSCertificateManager.changePwd(
                cert,
                oldPassword,
                newPassword
            ) == 0
        ) {
            return true
        }
        return false
    }

    /**
     * SubjectDN값 으로 공인인증서 암호 검사를 한다.
     */
    fun checkCertDND(_subjectDN: String?): Int {
        // Password-free check for fingerprint-registered certificates. It returns 1 when the
        // fingerprint manager can sign a one-space payload with the certificate at
        // iFingerSelectIndex. It returns -2 when that certificate is absent or has no key file. It
        // returns -1 otherwise, including when fingerprint use is off, the DN is null, fcm is
        // null, or the DN maps to a different index.
        var rtn: Int
        var fcm: FingerprintCertManager?
        var cert: KSCertificate?
        if (userFingerprintUse == true && _subjectDN != null) {
            if (iFingerSelectIndex == DBioCertificationManager.getFingerCertIndexBySubDN(
                    _subjectDN
                ) && DBioCertificationManager.fcm != null
            ) {
                fcm = DBioCertificationManager.fcm
                cert = fcm?.certifcateList?.get(iFingerSelectIndex)
                if (cert == null || cert.isKeyFileExist == false) {
                    rtn = -2
                } else {
                    fcm = DBioCertificationManager.fcm
                    // One-byte test payload; a non-null signature over it counts as success.
                    val checkbyte = " ".toByteArray()
                    val rtnByte = fcm!!.koscomBriefSign_Auto(
                        cert,
                        checkbyte
                    )
                    if (rtnByte == null || rtnByte.size < 0) {
                        rtn = -1
                    } else {
                        rtn = 1
                    }
                }
            } else {
                rtn = -1
            }
        } else {
            rtn = -1
        }
        return rtn
    }

    /**
     * 저장된 공인인증서 목록에서 인증서 이름과 암호를 검사한다.
     *
     * @param _certName 공인인증서 이름
     * @param _password 공인인증서 암호
     * @return >=0 인 경우 성공 (index)
     */
    fun checkCertInfoD(_certName: String?, _password: String?): Int {
        // A null name or password returns -1 before any file access.
        if (_certName == null || _password == null) return -1
        val index: Int
        // Loads a fresh expiry-filtered list instead of using userCerts, so the returned index
        // counts entries of this list. A library error and OutOfMemoryError both give -1.
        val list = try {
            KSCertificateLoader.FilterByExpiredTime(
                KSCertificateLoader.getUserCertificateList(
                    App.instance.applicationContext
                )
            ) as Vector<KSCertificate>
        } catch (e: KSException) {
            return -1
        } catch (e: OutOfMemoryError) {
            return -1
        }
        var fcm: FingerprintCertManager?
        var cert: KSCertificate?
        var t: Int
        t = -1
        try {
            // The DN match ignores case and trims characters up to space at both ends. For
            // example, " CN=A,O=B " matches "cn=a,o=b". The first match wins.
            val s = _certName.lowercase()
            for (i in list.indices) {
                var dn = list.elementAt(i).subjectDn
                dn = dn.lowercase()
                if (dn.trim { it <= ' ' } == s.trim { it <= ' ' }) {
                    t = i
                    break
                }
            }
        } catch (e: Exception) {
            t = -1
        }
        index = t
        if (index >= 0) { // found
            if (index >= list.size) return -1
            // With fingerprint use on, the password is not checked; a fingerprint test signature
            // stands in for it. The index lookup uses _certName as given, not the lowercased form.
            if (userFingerprintUse == true) {
                if (iFingerSelectIndex == DBioCertificationManager.getFingerCertIndexBySubDN(
                        _certName
                    )
                ) {
                    if (DBioCertificationManager.fcm == null) return -1
                    fcm =
                        DBioCertificationManager.fcm
                    cert = fcm!!.certifcateList[iFingerSelectIndex]
                    fcm =
                        DBioCertificationManager.fcm
                    val checkbyte =
                        " ".toByteArray()
                    val rtnByte = fcm!!.koscomBriefSign_Auto(
                        cert,
                        checkbyte
                    )
                    if (rtnByte == null || rtnByte.size < 0) {
                        return -1
                    }
                } else {
                    return -1
                }
            } else {
                // Password check: koscomBriefSign over a 2-byte zero hash with the certificate
                // file and the password. A result of 0 or below returns -1.
                cert = list.elementAt(index)
                val hashCode = ByteArray(2)
                val resultcode = ByteArray(4096)
                if (KSKoscom.koscomBriefSign(
                        resultcode,
                        hashCode,
                        cert!!.path,
                        _password
                    ) <= 0
                ) return -1
            }
            // On success the name and the encrypted password become the current selection, which
            // later signing calls use. strCertDN gets _certName as passed, not the DN text from
            // the list.
            setCertInfo(index, _certName, _password)
        }
        return index
    }

    fun checkCertPasswdD(index: Int, _password: String): Int {
        // Returns -2 when the key file is missing. Otherwise it returns koscomBriefSign's result,
        // where a positive value is the signature length, as getCertSign also uses it.
        val cert = userCerts!!.elementAt(index) ?: return -1
        if (cert.isKeyFileExist == false) return -2
        val sign = ByteArray(4096)
        val hashCode = ByteArray(2)
        return KSKoscom.koscomBriefSign(sign, hashCode, cert.path, _password)
    }

    /**
     * 인증서 패킷 복호화 (실패 시 입력값 그대로 반환)
     */
    fun decryptCertPacketD(unmanaged: ByteArray?): ByteArray? {
        var unmanaged = unmanaged
        try {
            // Any exception leaves the input as the return value, so an unchanged array can mean
            // either failure or a packet that decrypts to itself.
            unmanaged = ksClient!!.decrypt(unmanaged)
        } catch (e: Exception) {
        }
        return unmanaged
    }

    /**
     * 백업된 공동인증서 삭제
     */
    fun deleteBackupedCert() {
        // Deletes Documents/.CERT_BACKUP/NPKI/<deleteIssuerName>/USER/<deleteSubjectDn> from the
        // backup tree. It goes down one findFile at a time, so a missing level simply ends the
        // search. It needs access to that tree URI; deleteCertificationD calls it directly only
        // after finding a persisted read and write grant.
        var backupRootDir: DocumentFile?
        backupRootDir = DocumentFile.fromTreeUri(
            App.mainActivity.applicationContext,
            Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocuments%2F.CERT_BACKUP%2FNPKI")
        )
        if (backupRootDir != null) {
            var certRootDir = backupRootDir.findFile(deleteIssuerName.orEmpty())
            if (certRootDir != null) {
                var userDir = certRootDir.findFile("USER")
                if (userDir != null) {
                    var del = userDir.findFile(deleteSubjectDn.orEmpty())
                    if (del != null) del.delete()
                }
            }
        }
        // Both names are cleared whether or not a folder was found and deleted.
        deleteIssuerName = ""
        deleteSubjectDn = ""
    }

    fun exportCertificateD(index: Int, _configNum: String, _serverIp: String, port: Int, _companyCode: String, ) {
        // Captured before the coroutine starts, so the export result goes back to the view that
        // asked.
        val viewId = DCertificationManager.viewId

        // -1 means nothing is selected. It posts NOTI_CERT_EXPORT_FAIL to the current view without
        // starting a session.
        if (index == -1) { sendCertMessage(13); return }
        // index counts entries in this freshly loaded expiry-filtered list.
        var cert = try {
            KSCertificateLoader.FilterByExpiredTime(KSCertificateLoader.getUserCertificateList(App.instance.applicationContext)) as Vector<KSCertificate?>
        } catch (e: KSException) {
            e.printStackTrace(); null
        } catch (e: OutOfMemoryError) {
            sendCertMessage(13); return
        }

        val userCert = cert?.elementAt(index) as KSCertificate
        val userCertData = userCert.certByteArray
        // The private key bytes read here are passed to export1 together with the certificate
        // bytes.
        val userPrivate = KSCertificateManager.getPri(userCert)

        var buffer: java.lang.StringBuilder? = null

        val byteArray_buffer = _companyCode.toByteArray()
        // The company code bytes go where runRequestCertConfirmNumber passes its code. The new
        // instance replaces any session that an import step left in icrp.
        icrp = KSICRProtocol(_serverIp, port, byteArray_buffer)
        // Launched on an IO scope that nothing keeps or cancels, so this method returns before the
        // export finishes. The result arrives later as message 13, 14 or 15.
        CoroutineScope(Dispatchers.IO).launch {
            exportCertificateTask(viewId, userCertData, userPrivate, _configNum)
        }

        return
    }

    fun encryptCertPacketD(data: ByteArray?): ByteArray? {
        var byte : ByteArray? = null
        try {
            // A null input or an encryption exception leaves the result null.
            byte  = data?.let { ksClient.encrypt(it) }
        } catch (e: Exception) {
        }
        // Overwrites the caller's plaintext array with spaces after encryption, so the array
        // passed in no longer holds the data when this returns.
        data?.fill(' '.code.toByte())
        return byte
    }


    fun finalSessionKeyD(byteArray: ByteArray): Int {
        // Returns keyFinal's result, or -1 when it throws any exception.
        return try {
            ksClient.keyFinal(byteArray)
        } catch (e: Exception) {
            -1
        }

    }


    fun getCertDND(): String {
        return strCertDN
    }

    fun getCertIndexD(_certDn: String): Int {
        // Finds the certificate by exact DN in userCerts and then returns the position of that
        // same object. Returns -1 when no DN matches.
        val cert = getUserCertByDn(_certDn) ?: return -1

        for (nValue in userCerts.indices) {
            if (userCerts[nValue] == cert) {
                return nValue
            }
        }

        return -1
    }

    fun getCertIssuerNameD(index: Int): String {
        // This getter and the three below check only the upper bound: an index at or past the end
        // of userCerts gives an empty string instead of throwing.
        return if (index < userCerts.size) {
            userCerts[index].issuerName
        } else ""
    }

    fun getCertIssuerD(index: Int): String {
        return if (index < userCerts.size) {
            userCerts[index].issuerDn
        } else ""

    }

    fun getCertExpiredTimeD(index: Int): String {
        return if (index < userCerts.size) {
            userCerts[index].expiredTime
        } else ""

    }

    fun getCertPolicyD(index: Int): String {
        return if (index < userCerts.size) {
            userCerts[index].policy
        } else ""
    }


    @Volatile
    private var userCertLoadThread: Thread? = null

    /**
     * Starts a reload and joins it, so the count is for the list just built. This blocks the
     * calling thread for the whole load.
     */
    fun getCertCountD(): Int {
        loadUserCertificateListD()
        userCertLoadThread?.join()
        return userCerts.size
    }

    /**
     * index counts entries of a freshly loaded filtered list, not userCerts. OutOfMemoryError
     * returns an empty path.
     */
    fun getCertPathD(index: Int): String {
        var result = ""
        val certs = try {
            KSCertificateLoader.FilterByExpiredTime(KSCertificateLoader.getUserCertificateList(App.instance.applicationContext)) as Vector<KSCertificate?>
        } catch (e: KSException) {
            e.printStackTrace();null
        }catch(e: OutOfMemoryError) {
            return ""
        }
        val cert = certs!!.elementAt(index)
        return cert?.path ?: result
    }

    /**
     * Decodes the stored encrypted password; a value that cannot be decoded gives an empty string.
     * getCertPasswordD below does the same.
     */
    fun getCertPasswdD(): String {
        return DEncryptionManager.decodingStrDecrypt(certPassword) ?: ""
    }

    fun getCertPasswordD(): String {
        return DEncryptionManager.decodingStrDecrypt(certPassword) ?: ""
    }

    /**
     * With no stored key it encodes an empty array. Flag 0 is Base64.DEFAULT, which wraps long
     * output onto new lines.
     */
    fun getCertPublicKeyD(): String? {
        return Base64.encodeToString(
            strPublicKey ?: ByteArray(0),
            0
        )
    }

    fun getBiometryTypeD(): Int {
        return -1
    }

    /**
     * Returns certPassword in its stored, encrypted form, unlike getCertPasswdD and
     * getCertPasswordD.
     */
    fun getCertPassword(): String {
        return certPassword
    }

    @Throws(JSONException::class)
    fun deleteCertContentD(_certName: String?) {
        // Asks each available provider app to delete a certificate by name. It finds the
        // certificate's folder under eight fixed NPKI/<issuer>/USER directories in app data, reads
        // the issuer name from its signCert.der, and calls deleteCertProvider with CERT_FILE_NAME
        // and CERT_FILE_SORT. Does nothing at Q and below. With no provider it reports type 0x35
        // (53) and returns.
        DLog.d(this, "deleteCertContentD: $_certName")
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) return
        val uriList = PossibleProvider()
        if (uriList.size <= 0) {
            DLog.d(this, "전송 가능한 프로바이더가 없습니다.")
            val resultData = JSONObject()
            resultData.put("event_name", "onResultCertProvider")
            resultData.put("type", 0x35)
            resultData.put("data", "전송 가능한 프로바이더가 없습니다.")
            val resultMsg = resultData.toString()
            Util.sendCoreEvent(0,-1, 1003,resultMsg)
            return
        }
        // The empty-name check comes after the provider probe, so an empty name still causes the
        // probe calls but sends no delete.
        if (_certName == null || _certName == "") return
        val CERT_PATH= App.mainActivity.getApplicationInfo().dataDir
        val CERT_PATH_LIST = arrayOf(
            "/NPKI/CrossCert/USER", "/NPKI/INIPASS/USER", "/NPKI/KICA/USER", "/NPKI/KISA/USER",
            "/NPKI/NCASign/USER", "/NPKI/DalroNia/USER", "/NPKI/TradeSign/USER", "/NPKI/yessign/USER")
        var _certSort = ""
        for (i in CERT_PATH_LIST.indices) {
            val targetDir = File(CERT_PATH + CERT_PATH_LIST[i])
            val list = targetDir.listFiles()
            if (list != null) {
                for (certDir in list) {
                    // Folder names are compared exactly. Each break leaves only the current issuer
                    // folder, so the other issuer folders are still scanned.
                    if (certDir.name == _certName)
                    {
                        val derFile = File(CERT_PATH + CERT_PATH_LIST[i] + File.separator + _certName + File.separator + "signCert.der")

                        // The whole file is read into an array sized by length(). A missing file
                        // has length 0, and the empty array goes to the failure branch below.
                        val nLen = derFile.length().toInt()
                        val DerData = ByteArray(nLen)

                        try {
                            val fi = FileInputStream(derFile)
                            val fis = BufferedInputStream(fi)
                            fis.read(DerData, 0, nLen)
                            fis.close()
                        } catch (e1: FileNotFoundException) {
                            e1.printStackTrace()
                        } catch (e1: IOException) {
                            e1.printStackTrace()
                        }

                        var userCert : KSCertificate
                        var resultData: JSONObject
                        if (String(DerData) != "") {
                            try {
                                userCert = KSCertificate(DerData, _certName)
                                _certSort = userCert.issuerName
                                // A parsed issuer name ends the scan of this folder and is sent as
                                // CERT_FILE_SORT.
                                break
                            } catch (e: KSException) {
                                e.printStackTrace()
                                DLog.d(this, "공동인증서 정보 확인 실패")
                                resultData = JSONObject()
                            }
                        } else {
                            DLog.d(this, "공동인증서 정보 확인 실패")
                            resultData = JSONObject()
                        }
                        // The failure event (0x36) is sent, but the delete request below still
                        // goes out with whatever _certSort holds, possibly nothing.
                        resultData.put("event_name", "onResultCertProvider")
                        resultData.put("type", 0x36)
                        resultData.put("data", "공동인증서 정보 확인 실패")
                        val resultMsg = resultData.toString()
                        Util.sendCoreEvent(0,-1, 1003,resultMsg)
                        break
                    }
                }
            }
        }
        val bundle = Bundle()
        bundle.putByteArray("CERT_FILE_NAME", _certName.toByteArray())
        bundle.putByteArray("CERT_FILE_SORT", _certSort.toByteArray())
        // Each provider gets its own success (0x33) or failure (0x34) event. The returned bundle
        // is not examined, so success means only that the call did not throw.
        for (i in uriList.indices) {
            val AUTHORITY = uriList[i]
            val uri = Uri.parse(AUTHORITY)
            try {
                val field = uri.toString() + "" //프로바이더 주소
                App.mainActivity.getContentResolver().call(uri, "deleteCertProvider", _certName, bundle)
                DLog.d(this, "$field - 전송성공")
                val resultData = JSONObject()
                resultData.put("event_name", "onResultCertProvider")
                resultData.put("type", 0x33)
                resultData.put("data", "전송성공")
                val resultMsg = resultData.toString()
                Util.sendCoreEvent(0,-1, 1003,resultMsg)
            } catch (e: Exception) {
                e.printStackTrace()
                val field = uri.toString() + "" //프로바이더 주소
                DLog.d(this, "$field - 전송실패")
                val resultData = JSONObject()
                resultData.put("event_name", "onResultCertProvider")
                resultData.put("type", 0x34)
                resultData.put("data", "전송실패")
                val resultMsg = resultData.toString()
                Util.sendCoreEvent(0,-1, 1003,resultMsg)
            }
        }
    }

    @Throws(JSONException::class)
    fun deleteCertPRIVContentD(_certName: String?) {
        // PRIV counterpart of deleteCertContentD. It does no local lookup, sends
        // deleteCertPRIVProvider, and reports 0x3F with no provider, 0x3D when a call returns and
        // 0x3E when it throws.
        DLog.d(this, "deleteCertPRIVContentD: $_certName")
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            return
        }
        val uriList: ArrayList<String> = PossibleProvider()
        val result: JSONObject
        if (uriList.size <= 0) {
            DLog.d(this, "전송 가능한 프로바이더가 없습니다.")
            result = JSONObject()
            result.put("event_name", "onResultCertProvider")
            result.put("type", 0x3F)
            result.put("data", "전송 가능한 프로바이더가 없습니다.")
            val resultMsg = result.toString()
            Util.sendCoreEvent(0,-1, 1003,resultMsg)
            return
        }
        if (_certName == null || _certName == "") {
            return
        }
        val bundle = Bundle()
        bundle.putByteArray("CERT_FILE_NAME", _certName.toByteArray())
        // CERT_FILE_SORT is the fixed text "KICA" for every PRIV delete.
        bundle.putByteArray("CERT_FILE_SORT", "KICA".toByteArray())
        var resultData: JSONObject
        for (i in uriList.indices) {
            val AUTHORITY : String = uriList[i]
            val uri = Uri.parse(AUTHORITY)
            try {
                val field = uri.toString() + "" //프로바이더 주소
                App.mainActivity.getContentResolver().call(uri, "deleteCertPRIVProvider", _certName, bundle)
                DLog.d(this, "$field - 전송성공")
                resultData = JSONObject()
                resultData.put("event_name", "onResultCertProvider")
                resultData.put("type", 0x3D)
                resultData.put("data", "전송성공")
                val resultMsg = resultData.toString()
                Util.sendCoreEvent(0,-1, 1003,resultMsg)
            } catch (e: Exception) {
                e.printStackTrace()
                val field = uri.toString() + "" //프로바이더 주소
                DLog.d(this, "$field - 전송실패")
                resultData = JSONObject()
                resultData.put("event_name", "onResultCertProvider")
                resultData.put("type", 0x3E)
                resultData.put("data", "전송실패")
                val resultMsg = resultData.toString()
                Util.sendCoreEvent(0,-1, 1003,resultMsg)
            }
        }
    }
    fun deleteCertificationD(index: Int): Boolean {
        // Deletes userCerts[index] through the library and, above Q, also its backup copy. With a
        // persisted read and write grant on the NPKI backup URI it calls deleteBackupedCert right
        // away. Otherwise it opens the folder picker and leaves the issuer and DN in the delete
        // fields for a later call. The return value is true when deleteCert returned 0, whatever
        // happens to the backup.
        val certificate = userCerts.elementAt(index)
        deleteIssuerName  = certificate.issuerName
        deleteSubjectDn = certificate.subjectDn
        val deleteResult = KSCertificateManager.deleteCert(certificate)
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            // The grant must be for the exact URI string and include both read and write access.
            val isUriPermissionGranted = App.mainActivity.getContentResolver().getPersistedUriPermissions().filter {
                it.uri.toString()
                        .equals("content://com.android.externalstorage.documents/tree/primary%3ADocuments%2F.CERT_BACKUP%2FNPKI")
                        && it.isReadPermission() && it.isWritePermission
            }
            if (isUriPermissionGranted.isEmpty()) {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                val pickedDir = DocumentFile.fromTreeUri(App.mainActivity.getApplicationContext(), Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocuments%2F.CERT_BACKUP%2FNPKI"))
                // EXTRA_INITIAL_URI only sets where the picker opens; the user can still choose
                // another folder.
                if (pickedDir != null && pickedDir.uri.toString().length > 0) {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickedDir.uri)
                }
                // 20300 is the request code for this picker; the result goes to the activity's
                // onActivityResult.
                App.mainActivity.startActivityForResult(intent, 20300)
            }
            else {
                deleteBackupedCert()
            }
        }
        return deleteResult == 0
    }

    //DCertificationManager.loadUserCertificateListD
    fun loadUserCertificateListD() {
        // Rebuilds userCerts on a new thread. With no selected DN it takes the whole
        // expiry-filtered list in one assignment. Otherwise it first assigns an empty Vector and
        // then adds entries whose trimmed DN equals strCertDN, so a reader on another thread can
        // see the list partly filled.
        val __checkingTask = Runnable {
            if (TextUtils.isEmpty(strCertDN)) {
                userCerts = KSCertificateLoader.FilterByExpiredTime(
                    KSCertificateLoader.getUserCertificateList(
                        App.mainActivity
                    )
                ) as Vector<KSCertificate>
            } else {
                val certs = KSCertificateLoader.FilterByExpiredTime(
                    KSCertificateLoader.getUserCertificateList(
                        App.mainActivity
                    )
                ) as Vector<KSCertificate?>
                userCerts = Vector<KSCertificate>()
                for (i in certs.indices) {
                    val cert: KSCertificate? = certs.elementAt(i)
                    if (cert != null) {
                        if (!TextUtils.isEmpty(cert.getSubjectDn()) && !TextUtils.isEmpty(strCertDN)) {
                            // This comparison is case-sensitive, unlike the lookups in
                            // checkCertInfoD and getCertSign. For example, "CN=a" does not match
                            // "cn=a".
                            if (strCertDN!!.trim { it <= ' ' } == cert.getSubjectDn()
                                    .trim { it <= ' ' }
                            ) {
                                userCerts.add(cert)
                            }
                        }
                    }
                }
            }
        }

        // Every call starts a new thread. When two loads overlap, each assigns userCerts, and the
        // one that finishes last wins.
        userCertLoadThread = Thread(__checkingTask).also { it.start() }
    }

    //DCertificationManager.getCertSignD
    fun getCertSignD(nIndex: Int, pwd: String?, _sourceString: String): String? {
        // Signs _sourceString encoded as EUC-KR and returns the signature as DEFAULT
        // (line-wrapped) Base64. A fresh filtered list is loaded for the password path. A
        // KSException leaves that list null, and OutOfMemoryError returns null.
        var certs: Vector<KSCertificate?>? = null
        try {
            certs = KSCertificateLoader.FilterByExpiredTime(
                KSCertificateLoader.getUserCertificateList(
                    App.instance.getApplicationContext()
                )
            ) as Vector<KSCertificate?>
        } catch (ex: KSException) {
            ex.printStackTrace()
        } catch (err: OutOfMemoryError) {
            return null
        }

        // 4096-byte output buffer. The password path trims it to the returned length, and the
        // fingerprint path replaces it with the array it gets back.
        var signedData = ByteArray(4096)
        try {
            // Fingerprint path: it proceeds only when iFingerSelectIndex matches the index for
            // strCertDN, and it signs through fcm with no password.
            if (userFingerprintUse) {
                val certDn = strCertDN
                if (certDn != null) {
                    if (iFingerSelectIndex != DBioCertificationManager.getFingerCertIndexBySubDN(
                            certDn
                        )
                    ) return null

                    val cert: KSCertificate? =
                        DBioCertificationManager.fcm?.getCertifcateList()
                            ?.get(iFingerSelectIndex.toInt())

                    if (cert != null) {
                        val signed =
                            DBioCertificationManager.fcm?.koscomSign_Auto(
                                cert,
                                _sourceString.toByteArray(Charset.forName("euc-kr"))
                            )

                        signedData = signed!!
                    } else return null //인증서 조건에 맞지 않습니다
                } else return null
            } else {
                // Password path: nIndex counts entries of the list loaded above, and pwd is used
                // as given, not the stored password. A negative length returns the failure text
                // instead of Base64.
                val cert = certs!!.elementAt(nIndex.toInt())
                if (cert != null) {
                    val signLen = KSKoscom.koscomSign(
                        signedData,
                        _sourceString.toByteArray(Charset.forName("euc-kr")),
                        cert.getPath(),
                        pwd
                    )
                    if (signLen < 0) {
                        return "서명실패"
                    }
                    // Keeps only the signature. For example, a return of 1200 keeps the first 1200
                    // bytes of the 4096-byte buffer.
                    signedData = signedData.copyOf(signLen)
                } else return null //인증서 조건에 맞지 않습니다

            }
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        return String(Base64.encode(signedData, Base64.DEFAULT))

    }


    //DCertificationManager.getCertSubjectDND
    fun getCertSubjectDND(nIndex: Int): String? {
        // Returns an empty string for an index at or beyond the size of userCerts.
        var strRet = ""
        if (nIndex < userCerts.size) {
            strRet = userCerts.get(nIndex.toInt()).getSubjectDn()
        }
        return strRet
    }

    //DCertificationManager.getCertSignStringD
    fun getCertSignStringD(_certDn: String, strData: ByteArray?, istype: Int): String {
        // Signs the bytes through getCertSignByteArrayD and returns KSBase64 text as a String. A
        // failed sign encodes an empty array.
        val result = KSBase64.encode(getCertSignByteArrayD(_certDn, strData, istype))
        return String(result, Charsets.UTF_8)
    }

    //DCertificationManager.getCertSignStringD
    fun getCertSignStringD(_certDn: String, _plainData: String, istype: Int): String {
        // String overload: getCertSignByteArrayD converts the plain text to EUC-KR bytes before
        // signing.
        val result = KSBase64.encode(getCertSignByteArrayD(_certDn, _plainData, istype))
        return String(result, Charsets.UTF_8)
    }

    /**
     * KSSign을 사용하여 인증서 서명을 진행한다.
     * 서명에 실패하면 빈 배열을 돌려준다.
     *
     * @param _certDn
     * 인증서 DN
     * @param _plainData
     * 서명할 평문 데이터
     * @param istype
     * 서명 유형(1~4)
     */
    fun getCertSignByteArrayD(_certDn: String, _plainData: String, istype: Int): ByteArray {
        // The certificate comes from userCerts by exact DN and is null when the DN is not in the
        // current list; that null is passed to KSSign.sign as is. The password is the decoded
        // certPassword, so setCertInfo or setCertPasswordD must have stored it first.
        val cert: KSCertificate? = getUserCertByDn(_certDn)
        // 입력 유형(1~4)을 서명 라이브러리의 유형 값(0~3)으로 바꾼다
        var type: Int = 0
        // A value outside 1..4, for example 7, keeps type 0 and signs the same way as istype 1.
        if (istype == 1) type = 0
        else if (istype == 2) type = 1
        else if (istype == 3) type = 2
        else if (istype == 4) type = 3

        // A KSException returns an empty array, which the String wrappers encode without
        // complaint.
        try {
            return KSSign.sign(
                type, cert, _plainData.toByteArray(Charset.forName("euc-kr")), SecureData(
                    getCertPasswordD().toByteArray(
                        Charsets.UTF_8
                    )
                )
            )
        } catch (e: KSException) {
            return ByteArray(0)
        }
    }

    //DCertificationManager.getCertSignByteArrayD
    fun getCertSignByteArrayD(_certDn: String, strData: ByteArray?, istype: Int): ByteArray {
        // Byte-array overload: strData goes to KSSign.sign unconverted, with no EUC-KR step. The
        // istype mapping is the same as in the String overload.
        val cert: KSCertificate? = getUserCertByDn(_certDn)
        // 입력 유형(1~4)을 서명 라이브러리의 유형 값(0~3)으로 바꾼다
        var type: Int = 0
        if (istype == 1) type = 0
        else if (istype == 2) type = 1
        else if (istype == 3) type = 2
        else if (istype == 4) type = 3

        try {
            return KSSign.sign(
                type, cert, strData, SecureData(
                    getCertPasswordD().toByteArray(
                        Charsets.UTF_8
                    )
                )
            )
        } catch (e: KSException) {
            return ByteArray(0)
        }
    }

    //DCertificationManager.getCertSign
    //전역변수 기사용 영역
    // 전자서명받기
    fun getCertSign(bytesPlainText: ByteArray, pkcs7: Boolean): ByteArray? {
        // Fingerprint path: signs through fcm only when iFingerSelectIndex matches the index for
        // strCertDN. It uses koscomSign_Auto when pkcs7 is true and koscomBriefSign_Auto
        // otherwise. A mismatch returns null without signing.
        if (userFingerprintUse) {
            val certDn = strCertDN
            if (certDn != null) {
                if (iFingerSelectIndex == (DBioCertificationManager.getFingerCertIndexBySubDN(
                        certDn
                    ))
                ) {
                    val cert: KSCertificate? =
                        DBioCertificationManager.fcm?.getCertifcateList()
                            ?.get(iFingerSelectIndex.toInt())

                    val bSign: ByteArray?
                    if (pkcs7) bSign =
                        DBioCertificationManager.fcm?.koscomSign_Auto(cert, bytesPlainText)
                    else bSign =
                        DBioCertificationManager.fcm?.koscomBriefSign_Auto(cert, bytesPlainText)

                    // Set before the null check, so a failed signature still updates strPublicKey
                    // from the certificate.
                    strPublicKey = cert?.publicKey

                    return if ((bSign == null)) null else bSign
                }
            }
            return null
        } else {
            // Password path: loads a fresh filtered list and signs with the certificate whose
            // lowercased, trimmed DN equals strCertDN. For example, "CN=A,O=B " matches
            // "cn=a,o=b". No match returns null. The password is the decoded certPassword.
            val size = 4096
            var signedData = ByteArray(size)

            val certs: Vector<KSCertificate?> = try {
                KSCertificateLoader.FilterByExpiredTime(
                    KSCertificateLoader.getUserCertificateList(
                        App.mainActivity
                    )
                ) as Vector<KSCertificate?>
            } catch (ex: KSException) {
                return null
            } catch (err: OutOfMemoryError) {
                return null
            }

            var nIndex = -1
            if (strCertDN != null) {
                try {
                    var i = 0
                    val len = certs.size
                    while (i < len) {
                        // A null entry throws at the !!. The catch turns that into index -1, and
                        // the method returns null.
                        val cur: KSCertificate = certs.elementAt(i.toInt())!!
                        if (cur.getSubjectDn().lowercase(Locale.ROOT).trim { it <= ' ' } == strCertDN!!.lowercase(
                                Locale.ROOT
                            ).trim { it <= ' ' }
                        ) {
                            nIndex = i.toInt()
                            break
                        }
                        ++i
                    }
                } catch (e: Exception) {
                    nIndex = -1
                }
                if (nIndex < 0) {
                    return null
                }
            } else {
                if (certs.size > 0) {
                    nIndex = 0
                } else {
                    return null
                }
            }

            val cert: KSCertificate? = certs.elementAt(nIndex.toInt())
            var signLen = 0

            if (cert != null) {
                // Both calls write into the 4096-byte buffer and return the signature length. 0 or
                // below is treated as failure.
                signLen = if (pkcs7) KSKoscom.koscomSign(
                    signedData,
                    bytesPlainText,
                    cert.getPath(),
                    DCertificationManager.getCertPasswdD()
                ) else KSKoscom.koscomBriefSign(
                    signedData,
                    bytesPlainText,
                    cert.getPath(),
                    DCertificationManager.getCertPasswdD()
                )
            }


            if (signLen <= 0) {
                return null
            } else {
                try {
                    // The public key is read from the certificate file only after a successful
                    // sign; a library error stores null instead.
                    strPublicKey = cert?.let { KSKoscom.getPubKey(it.getPath()) }
                } catch (err: KSException) {
                    strPublicKey = null
                }
            }

            // Copies the first signLen bytes, so a 256-byte signature gives a 256-byte array.
            val bsign = ByteArray(signLen)
            System.arraycopy(signedData, 0, bsign, 0, signLen)

            return bsign
        }
    }
    //DCertificationManager.getCertSignD
    fun getCertSignD(sign: String?, pkcs7: Boolean): String? {
        // The input is Base64 (DEFAULT) data to be signed, not a signature. It is decoded, signed
        // by getCertSign, and re-encoded with DEFAULT flags, which insert line breaks.
        val certSign = getCertSign(Base64.decode(sign, Base64.DEFAULT), pkcs7)
        return if ((certSign == null)) null else Base64.encodeToString(
            certSign, Base64.DEFAULT
        )
    }

    //DCertificationManager.onActivityResult
    fun onActivityResult (requestCode: Int, resultCode: Int, data: Intent) {
    }

    @SuppressLint("NewApi")
    @Throws(JSONException::class)
    fun getCertSyncBackupD () {
        // Restores certificates from the saved Documents tree into dataDir/NPKI; it does nothing
        // at Q and below. Above Q, a saved SETTING_KEY_STRING_DOCUMENTS_URI ending in "Documents"
        // (any case) is used directly: a deleted tree clears the setting and reports 84, a
        // .CERT_BACKUP/NPKI with content is copied on a worker thread, and a missing one reports
        // 83. Without such a URI, the folder picker opens with request code 20120.
        DLog.d(this, "getCertSyncBackupD");

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            val appState = App.globalState;
            val saveUri = DGlobalDataUtil.getPreferenceString(appState.mainActivity, "SETTING_KEY_STRING_DOCUMENTS_URI");
            var bLoad = false;
            if (saveUri != null && saveUri.length != 0) {
                // Takes the last 9 characters, the length of "Documents". substring needs the
                // stored URI to have at least that many characters.
                val last: String = saveUri.substring(saveUri.length - 9);
                if (!"Documents".equals(last, ignoreCase = true)) {
                    bLoad = false;
                } else {
                    bLoad = true;
                }


                if (bLoad) {
                    val path: String = appState.mainActivity.applicationInfo.dataDir + "/NPKI"
                    val dir = File(path);

                    if (!dir.exists()) {
                        dir.mkdir();
                    }

                    val srcF = DocumentFile.fromTreeUri(appState.mainActivity, Uri.parse(saveUri));
                    // A saved tree that no longer exists clears the setting, so the next call
                    // opens the picker instead of failing again.
                    if (srcF != null && !srcF!!.exists()) {
                        val jobj = JSONObject();
                        jobj.put("event_name", "onResultCertProvider");
                        jobj.put("type", 84);
                        jobj.put("data", "폴더삭제됨");
                        Util.sendCoreEvent(0, -1, 1003, jobj.toString())

                        DGlobalDataUtil.setPreferenceString(appState.mainActivity, "SETTING_KEY_STRING_DOCUMENTS_URI", "");
                        return;
                    }


                    // Reset before the copy, because CopyCertFolder only ever sets the flag false.
                    isCopyCertSuccess = true;

                    // Expects <chosen folder>/.CERT_BACKUP/NPKI. The children of
                    // .CERT_BACKUP/NPKI are copied under dataDir/NPKI.
                    if (srcF!!.findFile(".CERT_BACKUP") != null) {

                        val src = srcF!!.findFile(".CERT_BACKUP");
                        if (src!!.findFile("NPKI") != null) {

                            val srcItem = src.findFile("NPKI");
                            // A non-zero length of the NPKI document is taken to mean it has
                            // content; otherwise type 83 is sent.
                            if (srcItem!!.length() > 0) {
                                DPopupManager.showIndicatorD("");
                                // The copy runs off the main thread. Only
                                // UnsupportedEncodingException is caught here; finally still hides
                                // the indicator when anything else is thrown. The list is reloaded
                                // only when no file was rejected. Unlike the external import, this
                                // path sends no result event.
                                Thread(__checkingTask@{
                                    try {
                                        CopyCertFolder(srcItem, File(path));
                                    } catch (e: UnsupportedEncodingException) {
                                        e.printStackTrace();
                                        isCopyCertSuccess = false;
                                    } finally {
                                        if (isCopyCertSuccess) {
                                            loadUserCertificateListD();
                                        }

                                        App.mainHandler.post {
                                            DPopupManager.hideIndicatorD();
                                        };
                                    }
                                }).start();
                            } else {

                                val jobj = JSONObject();
                                jobj.put("event_name", "onResultCertProvider");
                                jobj.put("type", 83);
                                jobj.put("data", "저장된 공동인증서가 없습니다.");
                                Util.sendCoreEvent(0, -1, 1003, jobj.toString())
                            }

                        } else {

                            val jobj = JSONObject();
                            jobj.put("event_name", "onResultCertProvider");
                            jobj.put("type", 83);
                            jobj.put("data", "저장된 공동인증서가 없습니다.");
                            Util.sendCoreEvent(0, -1, 1003, jobj.toString())
                        }
                    } else {

                        val jobj = JSONObject();
                        jobj.put("event_name", "onResultCertProvider");
                        jobj.put("type", 83);
                        jobj.put("data", "저장된 공동인증서가 없습니다.");
                        Util.sendCoreEvent(0, -1, 1003, jobj.toString())
                    }
                } else {

                    // The persistable grant lets the chosen tree stay accessible after a restart
                    // once the permission is taken; read and write are both requested.
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                    intent.addFlags(
                        (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    )
                    val srcF = DocumentFile.fromTreeUri(
                        appState.mainActivity.getApplicationContext(),
                        Uri.parse(DOCUMENTS_URI)
                    );
                    if (srcF != null) {
                        val IURIData1: String = srcF.getUri().toString() + ""
                        if (IURIData1.length > 0) {
                            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, srcF.getUri());
                        }
                    }
                    appState.mainActivity.startActivityForResult(intent, 20120);
                }

            } else {

                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                intent.addFlags(
                    (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                )
                val srcF = DocumentFile.fromTreeUri(
                    appState.mainActivity.getApplicationContext(),
                    Uri.parse(DOCUMENTS_URI)
                )
                if (srcF != null) {
                    val IURIData1: String = srcF.getUri().toString() + ""
                    if (IURIData1.length > 0) {
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, srcF.getUri());
                    }
                }
                appState.mainActivity.startActivityForResult(intent, 20120);
            }
        }
    }

    //DCertificationManager.CopyCertFolder
    fun CopyCertFolder(srcFolder: DocumentFile?, destFolder: File?) {
        // Recursively copies a document tree into destFolder, creating local folders as needed.
        // Both arguments must be non-null, or the !! throws. Every file must pass protectCertCopy.
        // signCert.der, .ldif and .ksid files must additionally mention "ldap" or a third fixed
        // numeric string. A rejected file sets isCopyCertSuccess false and is logged, and the
        // remaining files are still copied.
        if (!destFolder!!.exists()) {
            destFolder.mkdirs()
        }

        if (srcFolder!!.exists() && srcFolder.isDirectory()) {
            if (srcFolder.listFiles().size > 0) {
                val files: Array<DocumentFile> = srcFolder.listFiles()

                for (i in files.indices) {
                    val d: DocumentFile = files[i]
                    val addFile = File(destFolder, d.getName())
                    if (d.isDirectory()) {
                        CopyCertFolder(d, addFile)
                        continue
                    }

                    // Content gate: a file whose text lacks the markers protectCertCopy looks for
                    // is never written locally.
                    if (protectCertCopy(d)) {
                        // Names are lowercased and matched with contains, so "MySignCert.DER.bak"
                        // also takes this stricter branch.
                        if (d.getName().orEmpty().lowercase(Locale.getDefault()).contains("signcert.der")
                            || d.getName().orEmpty().lowercase(Locale.getDefault()).contains(".ldif")
                            || d.getName().orEmpty().lowercase(Locale.getDefault()).contains(".ksid")
                        ) {
                            val fi: InputStream = App.mainActivity.contentResolver.openInputStream(d.getUri())!!
                            // The whole file is read as EUC-KR text only to search for keywords.
                            // copyFile opens the document again to copy the raw bytes.
                            val s: String = String(fi.use { it.readBytes() }, Charset.forName("euc-kr"))
                            if (s.lowercase(Locale.getDefault()).contains("ldap")
                                    .equals(true) || s.lowercase(Locale.getDefault()).contains("1.2.410.200046")
                                    .equals(true)
                            ) {
                                copyFile(d, addFile)
                            } else {
                                isCopyCertSuccess = false
                                DLog.d(this, "[" + d.getName() + "] protect copy")
                            }
                        } else {
                            copyFile(d, addFile)
                        }
                    } else {
                        isCopyCertSuccess = false
                        DLog.d(this, "[" + d.getName() + "] protect copy")
                    }
                }
            }
        }
    }
    //DCertificationManager.protectCertCopy
    private fun protectCertCopy(f: DocumentFile?): Boolean {
        // Returns true when the file's text, decoded as EUC-KR and lowercased, contains "ldif" and
        // also one of two fixed numeric strings; every other file is rejected. The whole document
        // is read into memory, and a null input stream throws at the !!.
        val fi: InputStream = App.mainActivity.contentResolver.openInputStream(f!!.getUri())!!
        val s: String = String(fi.use { it.readBytes() }, Charset.forName("euc-kr"))
        val keyword1 = "ldif"
        if (s.lowercase(Locale.getDefault()).contains(keyword1)) {
            if (s.lowercase(Locale.getDefault()).contains("1.2.410.200005")
                    .equals(true) || s.lowercase(Locale.getDefault())
                    .contains("1.2.410.200004").equals(true)
            ) {
                return true
            }
        }
        return false
    }

    /** Copies the folder tree at [_filePath] into [_dir]; false when the folder is missing or a copy fails. */
    private fun copyFileFromFileToDocumentFileD(_filePath: String, _dir: DocumentFile): Boolean {
        // A path that does not list as a folder returns false straight away.
        val files = File(_filePath).listFiles() ?: return false
        return try {
            for (file in files) {
                if (file.isDirectory) {
                    // Reuses an existing subfolder with the same name and creates it otherwise. A
                    // failed createDirectory returns false without copying the rest.
                    val sub = _dir.findFile(file.name) ?: _dir.createDirectory(file.name) ?: return false
                    if (!copyFileFromFileToDocumentFileD(file.absolutePath, sub)) return false
                } else {
                    // Each file goes through Util.copyDocumnet with true as the last argument. Its
                    // result is not checked, so only an exception turns into false.
                    Util.copyDocumnet(_dir, file, true)
                }
            }
            true
        } catch (e: Exception) {
            DLog.e(this, e.toString())
            false
        }
    }

    //DCertificationManager.copyFile
    @Throws(Exception::class)
    private fun copyFile(f: DocumentFile?, inputFile: File) {
        // Streams the document into the local file in 4096-byte chunks, truncating any existing
        // file. inputFile is the destination.
        val fi: InputStream = App.mainActivity.contentResolver.openInputStream(f!!.getUri())!!
        val buff = ByteArray(4096)
        var len = 0

        val fos: FileOutputStream = FileOutputStream(inputFile)
        while ((fi.read(buff).also { len = it }) != -1) {
            fos.write(buff, 0, len)
        }
        fos.close()
        fi.close()
    }

    //DCertificationManager.getCertSyncExternalD
    @Throws(JSONException::class)
    fun getCertSyncExternalD () {
        // Imports certificates from a user-picked NPKI folder on external storage into
        // dataDir/NPKI; it does nothing at Q and below. Above Q, a saved
        // SETTING_KEY_STRING_NPKI_URI ending exactly in "NPKI" is copied on a worker thread and
        // the list is reloaded. If no certificate results, pairs are imported with saveCertAndKey.
        // It reports 91, 92, 93, or 94 when the tree was deleted. Otherwise the picker opens at
        // primary:NPKI with read and persistable grants and request code 20100.
        DLog.d(this, "getCertSyncExternalD");

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            val appState = App.globalState;
            val saveUri: String? = DGlobalDataUtil.getPreferenceString(appState.mainActivity, "SETTING_KEY_STRING_NPKI_URI");
            var bLoad = false;
            if (saveUri != null && saveUri.length != 0) {
                // Case-sensitive suffix check, unlike the "Documents" check in the backup paths: a
                // URI ending in "npki" opens the picker again.
                val last: String = saveUri.substring(saveUri.length - 4);
                if ("NPKI" != last) {
                    bLoad = false;
                } else {
                    bLoad = true;
                }


                if (bLoad) {
                    val path: String = appState.mainActivity.getApplicationInfo().dataDir + "/NPKI";
                    val dir = File(path);

                    if (!dir.exists()) {
                        dir.mkdir();
                    }



                    val srcF = DocumentFile.fromTreeUri(appState.mainActivity, Uri.parse(saveUri));
                    // A deleted tree clears the saved URI, so the next call asks for a folder
                    // again.
                    if (srcF != null && !srcF.exists()) {
                        val jobj = JSONObject();
                        jobj.put("event_name", "onResultCertProvider");
                        jobj.put("type", 94);
                        jobj.put("data", "폴더삭제됨");
                        Util.sendCoreEvent(0, -1, 1003, jobj.toString())

                        DGlobalDataUtil.setPreferenceString(appState.mainActivity, "SETTING_KEY_STRING_NPKI_URI", "");
                        return;
                    }


                    isCopyCertSuccess = true;
                    // Both catch branches clear the flag, and the posted result therefore covers
                    // any exception from the copy, reload or import.
                    if (srcF != null && srcF.exists() && srcF.length() > 0) {
                        DPopupManager.showIndicatorD("");
                        Thread(__checkingTask@{
                            try {
                                CopyCertFolder(srcF, File(path));
                                loadUserCertificateListD();
                                // Fallback for when no loadable certificate survived the copy:
                                // signCert.der and signPri.key pairs in the picked tree are
                                // imported through the library instead.
                                if (getCertCountD() <= 0) {
                                    saveCertAndKey(srcF)
                                }
                            } catch (e: UnsupportedEncodingException) {
                                e.printStackTrace();
                                isCopyCertSuccess = false;
                            } catch (e: Exception) {
                                e.printStackTrace();
                                isCopyCertSuccess = false;
                            } finally {
                                App.mainHandler.post {
                                    DPopupManager.hideIndicatorD();
                                    if (isCopyCertSuccess) {

                                        val jobj = JSONObject();
                                        jobj.put("event_name", "onResultCertProvider");
                                        jobj.put("type", 91);
                                        jobj.put("data", "전송성공");
                                        Util.sendCoreEvent(0, -1, 1003, jobj.toString())
                                    } else {

                                        val jobj = JSONObject();
                                        jobj.put("event_name", "onResultCertProvider");
                                        jobj.put("type", 92);
                                        jobj.put("data", "전송실패");
                                        Util.sendCoreEvent(0, -1, 1003, jobj.toString())
                                    }
                                };
                            }
                        }).start();
                    } else {

                        val jobj = JSONObject();
                        jobj.put("event_name", "onResultCertProvider");
                        jobj.put("type", 93);
                        jobj.put("data", "저장된 공동인증서가 없습니다.");
                        Util.sendCoreEvent(0, -1, 1003, jobj.toString())
                    }


                } else {

                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                    intent.addFlags(
                        (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION))
                    val srcF = DocumentFile.fromTreeUri(
                        appState.mainActivity.getApplicationContext(),
                        Uri.parse("content://com.android.externalstorage.documents/tree/primary:NPKI")
                    )
                    if (srcF != null) {
                        val IURIData: String = srcF.getUri().toString() + ""
                        if (IURIData.length > 0) {
                            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, srcF.getUri());
                        }
                    }
                    appState.mainActivity.startActivityForResult(intent, 20100);
                }

            } else {

                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                intent.addFlags((Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION))
                val srcF = DocumentFile.fromTreeUri(
                    appState.mainActivity.getApplicationContext(),
                    Uri.parse("content://com.android.externalstorage.documents/tree/primary:NPKI")
                )
                if (srcF != null) {
                    val IURIData: String = srcF.getUri().toString() + ""
                    if (IURIData.length > 0) {
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, srcF.getUri());
                    }
                }
                appState.mainActivity.startActivityForResult(intent, 20100);
            }
        }
    }
    // 외부폴더 백업폴더의 인증서 복사 함수
    fun syncBackupFolder(folder : DocumentFile, targetPath : String) {
        // Restores PRIV backups: copies the PRIV child of folder into targetPath with
        // syncBackupFile. It reports 132 when PRIV is missing, 127 for result 0, 126 for -2, and
        // 131 for any other value except -1. A -1 result falls through to a type 130 event whose
        // data holds "Error" plus the text from DGlobalDataUtil.ERROR_MSG.determineFileName(). The
        // finally block hides the indicator on every path.
        var util = Util;
        var result = DGlobalDataUtil.ERROR_MSG;
        var json = JSONObject();
        try {
            // PRIV 폴더만 copy to 하는 형태로 복사됨.
            var privFolder = folder.findFile("PRIV")
            // The folder passed in is .CERT_BACKUP. Without a PRIV child, type 132 is sent and
            // nothing is copied.
            if (privFolder == null) {
                json.put("event_name" , "onResultCertProvider");
                json.put("type" , 132); // 복원실패에 대한 type code?
                json.put("data", "백업폴더에 PRIV가 없음");
                util.sendCoreEvent(0, -1, 1003, json.toString(), null, false);
                return;
            }

            // 백업 PRIV폴더와 내부 PRIV폴더를 비교해서 같은것(파일이름+사이즈+수정일)은 넘긴다.
            // 내부폴더에 백업폴더에 있는 인증서가 없으면 복사한다.
            var resultFolderCopy = syncBackupFile(privFolder,File(targetPath));
            // 0 means every file was copied or already matched locally.
            if (resultFolderCopy == 0) {
                json.put("event_name" , "onResultCertProvider");
                json.put("type" , 127); // 인증서 가져오기 성공
                json.put("data", "성공");
                util.sendCoreEvent(0, -1, 1003, json.toString(), null, false);
                return;
            }
            else if (resultFolderCopy == -2) {
                json.put("event_name" , "onResultCertProvider");
                json.put("type" , 126); // 용량부족
                json.put("data", "용량부족");
                util.sendCoreEvent(0, -1, 1003, json.toString(), null, false);
                return;
            }
            else if (resultFolderCopy == -1) {
                val targetFile = File(targetPath);
                val childFileArry = targetFile.listFiles();
            }
            else {
                json.put("event_name" , "onResultCertProvider");
                json.put("type" , 131); // 백업실패
                json.put("data", "백업실패");
                util.sendCoreEvent(0, -1, 1003, json.toString(), null, false);
                return;
            }
            // Shared error path reached after a -1 result.
            val androidMID = result.determineFileName()
            json.put("event_name" , "onResultCertProvider");
            json.put("type" , 130);
            json.put("data", "Error\r\n" + androidMID);
            util.sendCoreEvent(0, -1, 1003, json.toString(), null, false);
            return;
        } finally {
            App.mainHandler.post {
                DPopupManager.hideIndicatorD();
            }
        }
    }

    fun syncBackupFile(sourceFolder : DocumentFile, targetFolder : File) : Int {
        // Copies a document, either a file or a tree, into a local folder. It returns 0 on
        // success, or -1 when an input stream is null, a stream fails to close, or the source is
        // neither folder nor file. Inside a folder, a file is skipped when the target has a file
        // with the same name, length and last-modified time; otherwise it is copied over.
        // Subfolders are created and recursed into, and the first non-zero child result is
        // returned at once.
        val contentResolver = App.instance.contentResolver!!
        if (sourceFolder.isDirectory) { // 폴더의 경우
            for (childSourceFolder in sourceFolder.listFiles()) {
                if (childSourceFolder.isDirectory) { // 서브폴더의 경우
                    val childTargetFolder = File(targetFolder, childSourceFolder.name + File.separator)
                    if (!childTargetFolder.exists()) {
                        childTargetFolder.mkdir()
                    }
                    var result = syncBackupFile(childSourceFolder, childTargetFolder);
                    // Stops at the first failing subfolder; earlier files stay copied.
                    if (result != 0) {
                        return result;
                    }
                } else { // 파일의 경우
                    // 백업폴더 파일과 내부폴더 파일 비교
                    var bInternalFileExists = false
                    // All three must match to skip the copy. For example, a same-named file of
                    // equal length but a different modification time is copied again.
                    for (jsonFile in targetFolder.listFiles()) {
                        if (jsonFile.name.equals(childSourceFolder.getName())) {
                            if (jsonFile.length() == childSourceFolder.length()) {
                                if (jsonFile.lastModified() == childSourceFolder.lastModified()) {
                                    bInternalFileExists = true;
                                    break;
                                }
                            }
                        }
                    }
                    // Only a null stream or a close failure becomes -1 here; other I/O exceptions
                    // propagate to the caller.
                    if (bInternalFileExists == false) {
                        val targetFile = File(targetFolder, childSourceFolder.getName())
                        var inputStream: InputStream? = null
                        var outputStream: OutputStream? = null
                        try {
                            inputStream = contentResolver.openInputStream(childSourceFolder.getUri())
                            if (inputStream != null) {
                                outputStream = FileOutputStream(targetFile)
                                val byteBuffer = ByteArray(1024)
                                var byteRead = inputStream.read(byteBuffer)
                                while (byteRead >= 0) {
                                    outputStream.write(byteBuffer, 0, byteRead)
                                    byteRead = inputStream.read(byteBuffer)
                                }
                            }
                            else {
                                return -1;
                            }
                        } finally {
                            if (inputStream != null) {
                                try {
                                    inputStream.close()
                                } catch (e: Exception) {
                                    return -1; // 오류
                                }
                            }
                            if (outputStream != null) {
                                try {
                                    outputStream.close()
                                    outputStream.flush()
                                } catch (e: Exception) {
                                    return -1; // 오류
                                }
                            }
                        }
                    }
                }
            }
        }else if (sourceFolder.isFile) // 파일의 경우 - 파일처리할때는 한개의 파일만 복사한다!!
        {
            // A single source file is copied without the name, size and time comparison.
            val targetFile: File = File(targetFolder, sourceFolder.getName());
            var inputStream: InputStream? = null;
            var outputStream: OutputStream? = null;
            try {
                inputStream = contentResolver.openInputStream(sourceFolder.getUri());
                if (inputStream != null) {
                    outputStream = FileOutputStream(targetFile);
                    val byteBuffer = ByteArray(1024);
                    var byteRead = inputStream.read(byteBuffer);
                    while (byteRead >= 0) {
                        outputStream.write(byteBuffer, 0, byteRead);
                        byteRead = inputStream.read(byteBuffer);
                    }
                }
                else {
                    return -1; // 오류
                }
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (e: Exception) {
                        return -1; // 오류
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                        outputStream.flush();
                    } catch (e: Exception) {
                        return -1; // 오류
                    }
                }
            }
        }
        else {
            return -1; // 오류
        }
        return 0; // 정상
    }

    fun libInitialize(isFirst : Boolean) {
        // Calls the library's libInitialize with the application context when isFirst is true, or
        // on Q and below for any call. A repeat call above Q does nothing.
        val isAboveQ = (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q);
        if ((isFirst == true) || (isAboveQ == false)) {
            val result = KSCertificateManager.libInitialize(App.instance.applicationContext)
            // A return of -3700 is logged as success and any other value as failure. The value is
            // not returned, so callers cannot act on it.
            if (result == -3700) {
                DLog.d(this, "koscom - App 설치경로 네이티브 경로지정 성공 " + if (isFirst == true) "(최초실행)" else "(앱 실행중)")
            } else {
                DLog.e(this, "koscom - 네이티브 경로지정 실패 " + if (isFirst == true) "(최초실행)" else "(앱 실행중)")
            }
        }
    }

    // 백업폴더->PRIV폴더로 복사(로직+UI_TASK)
    fun getEzCertSyncBackupD() {
        // Restores PRIV backups from Documents/.CERT_BACKUP/PRIV into dataDir/PRIV through
        // syncBackupFolder on a worker thread. Above Q, a deleted tree reports 114 and keeps the
        // saved URI, unlike the NPKI restore. A missing or empty PRIV reports 113. A missing URI,
        // or one not ending in "Documents", opens the picker with request code 20220.
        DLog.d(this, "getEzCertSyncBackupD")

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            val gState = App.globalState
            val sSelectedPath = DGlobalDataUtil.getPreferenceString(gState.mainActivity, "SETTING_KEY_STRING_DOCUMENTS_URI")
            if (!sSelectedPath.isNullOrEmpty()) {
                val strDocumetn = sSelectedPath.substring(sSelectedPath.length - 9)
                // Case-insensitive, like the other Documents checks; the suffix is the last 9
                // characters.
                if ("Documents".equals(strDocumetn, true)) {
                    val strAppPath = gState.mainActivity.applicationInfo.dataDir
                    val strPrivPath = "$strAppPath/PRIV"
                    val privFolder = File(strPrivPath)
                    if (privFolder.exists() == false) {
                        privFolder.mkdir()
                    }
                    val targetDoc = DocumentFile.fromTreeUri(gState.mainActivity, Uri.parse(sSelectedPath))
                    // Only an existing tree object that reports it no longer exists reaches this
                    // branch; the saved setting is left unchanged.
                    if (targetDoc != null && targetDoc.exists() == false) {
                        val json = JSONObject()
                        json.put("event_name", "onResultCertProvider")
                        json.put("type", 114)
                        json.put("data", "폴더삭제됨")
                        Util.sendCoreEvent(0, -1, 1003, json.toString())
                        return
                    }
                    isCopyCertSuccess = true
                    // The .CERT_BACKUP folder, not PRIV, is passed on, because syncBackupFolder
                    // looks PRIV up itself.
                    if (targetDoc!!.findFile(".CERT_BACKUP") != null) {
                        val backupFolder2 = targetDoc.findFile(".CERT_BACKUP")
                        if (backupFolder2!!.findFile("PRIV") != null) {
                            val privFolder2 = backupFolder2.findFile("PRIV")
                            if (privFolder2!!.length() > 0) {
                                DPopupManager.showIndicatorD("")
                                // The indicator shown above is hidden by syncBackupFolder's
                                // finally block.
                                Thread { syncBackupFolder(backupFolder2, strPrivPath) }.start()
                                return
                            }
                        }
                    }
                    val json = JSONObject()
                    json.put("event_name", "onResultCertProvider")
                    json.put("type", 113)
                    json.put("data", "저장된 간편인증서가 없습니다.")
                    Util.sendCoreEvent(0, -1, 1003, json.toString())
                    return
                }
            }
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            val DownloadUri = Uri.parse(DOCUMENTS_URI)
            val filedirectory = DocumentFile.fromTreeUri(
                    gState.mainActivity.applicationContext, DownloadUri)
            if (filedirectory != null && filedirectory.uri.toString().isNotEmpty()) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, filedirectory.uri)
            }
            gState.mainActivity.startActivityForResult(intent, 20220)
        }
    }
    // 외부폴더->PRIV폴더로 복사(UI_TASK)
    fun getEzCertSyncExternalD() {
        // Copies a picked external PRIV folder into dataDir/PRIV with CopyCertFolder.
        // SETTING_KEY_STRING_PRIV_URI must end exactly in "PRIV". It reports 124 when the tree is
        // gone, 123 when it is empty, and 121 or 122 after the copy. Otherwise it opens the picker
        // at primary:PRIV with request code 20200.
        DLog.d(this, "getEzCertSyncExternalD")

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            val gState = App.globalState
            val sSelectedPath = DGlobalDataUtil.getPreferenceString(gState.mainActivity, "SETTING_KEY_STRING_PRIV_URI")
            if (!sSelectedPath.isNullOrEmpty()) {
                val strDocumetn = sSelectedPath.substring(sSelectedPath.length - 4)
                // Exact, case-sensitive suffix match on the last four characters.
                if ("PRIV" == strDocumetn) {
                    val strAppPath = gState.mainActivity.applicationInfo.dataDir
                    val strPrivPath = "$strAppPath/PRIV"
                    val privFolder = File(strPrivPath)
                    if (privFolder.exists() == false) {
                        privFolder.mkdir()
                    }
                    val privFolder2 = DocumentFile.fromTreeUri(gState.mainActivity, Uri.parse(sSelectedPath))
                    if (privFolder2 != null && privFolder2.exists() == false) {
                        val json = JSONObject()
                        json.put("event_name", "onResultCertProvider")
                        json.put("type", 124)
                        json.put("data", "폴더삭제됨")
                        Util.sendCoreEvent(0, -1, 1003, json.toString())
                        return
                    }
                    isCopyCertSuccess = true
                    if (privFolder2 != null && privFolder2.exists() && privFolder2.length() > 0) {
                        DPopupManager.showIndicatorD("")
                        Thread {
                            try {
                                // CopyCertFolder's content checks apply here too, so any file that
                                // fails protectCertCopy turns the result into 122.
                                CopyCertFolder(privFolder2, File(strPrivPath))
                            } catch (e: Exception) {
                                e.printStackTrace()
                                isCopyCertSuccess = false
                            } finally {
                                App.mainHandler.post {
                                    DPopupManager.hideIndicatorD()
                                    if (isCopyCertSuccess) {
                                        val json2 = JSONObject()
                                        json2.put("event_name", "onResultCertProvider")
                                        json2.put("type", 121)
                                        json2.put("data", "전송성공")
                                        Util.sendCoreEvent(0, -1, 1003, json2.toString())
                                    } else {
                                        val json2 = JSONObject()
                                        json2.put("event_name", "onResultCertProvider")
                                        json2.put("type", 122)
                                        json2.put("data", "전송실패")
                                        Util.sendCoreEvent(0, -1, 1003, json2.toString())
                                    }
                                }
                            }
                        }.start()
                        return
                    }
                    val json = JSONObject()
                    json.put("event_name", "onResultCertProvider")
                    json.put("type", 123)
                    json.put("data", "저장된 공동인증서가 없습니다.")
                    Util.sendCoreEvent(0, -1, 1003, json.toString())
                    return
                }
            }
            // Initial location for the picker when no valid PRIV tree is saved; read and
            // persistable grants only.
            val documentUri = arrayOf("content://com.android.externalstorage.documents/tree/primary:PRIV")
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            val DownloadUri = Uri.parse(documentUri[0])
            val filedirectory = DocumentFile.fromTreeUri(gState.mainActivity.applicationContext, DownloadUri)
            if (filedirectory != null && filedirectory.uri.toString().isNotEmpty()) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, filedirectory.uri)
            }
            gState.mainActivity.startActivityForResult(intent, 20200)
        }
    }
    // 공동인증서 가져오기
    fun importCertificateD() {
        // Second import step on a new thread, calling import2 on the icrp created by
        // runRequestCertConfirmNumber. SC201 saves the certificate and key, and SC203 also saves
        // the km certificate and key. Both then keep the imported DN in copiedCertDn and post 3,
        // or post 2 on an IOException while saving. PT115 posts 4 with the server message, and any
        // other code posts 2.
        val viewId = viewId
        Thread(Runnable {
            // 공동인증서 가져오기 진행
            val ht = icrp.import2()
            // The cast requires CODE to be a String; the branch below chooses on its exact value.
            resultCode = ht["CODE"] as String
            resultMessage = ""
            // resultCode별로 분기
            when (resultCode) {
                "SC201" -> {
                    val cert2 = ht["CERT"] as ByteArray
                    val pri2 = ht["KEY"] as ByteArray

                    // 인증서 저장
                    try {
                        icrp.saveCertAndKey(cert2, pri2, App.instance.applicationContext)
                        // 가져온 인증서의 DN 보관
                        try {
                            // Parsed after saving, so the success event can name the certificate.
                            // A parse failure only empties the DN and does not undo the save.
                            copiedCert = KSCertificate(cert2, "")
                            copiedCertDn = copiedCert!!.subjectDn
                        } catch (e: KSException) {
                            copiedCertDn = ""
                        }
                        sendCertMessage(3, viewId)
                    } catch (e: IOException) {
                        sendCertMessage(2, viewId)
                    }
                }
                "SC203" -> {
                    val cert3 = ht["CERT"] as ByteArray
                    val pri3 = ht["KEY"] as ByteArray
                    val kmcert = ht["KMCERT"] as ByteArray
                    val kmpri = ht["KMKEY"] as ByteArray

                    // 인증서 저장
                    try {
                        icrp.saveCertAndKey(cert3, pri3, kmcert, kmpri, App.instance.applicationContext)
                        // 가져온 인증서의 DN 보관
                        try {
                            copiedCert = KSCertificate(cert3, "")
                            copiedCertDn = copiedCert!!.subjectDn
                        } catch (e: KSException) {
                            copiedCertDn = ""
                        }
                        sendCertMessage(3, viewId)
                    } catch (e: IOException) {
                        sendCertMessage(2, viewId)
                    }
                }
                "PT115" -> {
                    // 4 tells the user to run the export on the other device first; the event text
                    // is fixed in CertificationHandler.
                    resultMessage = ht["MESSAGE"] as String
                    sendCertMessage(4, viewId)
                }
                else -> {
                    resultMessage = ht["MESSAGE"] as String
                    sendCertMessage(2, viewId)
                }
            }
        }).start()
    }
    // 세션키 초기화
    fun initSessionKeyD(): ByteArray? {
        // Returns the public key bytes from ksClient.keyInit, or null when the library throws.
        return try {
            val pubKey = ksClient.keyInit()
            pubKey
        } catch (e: KSException) {
            null
        }
    }
    // 인증서 만료 여부 체크
    fun isCertExpiredTimeD(type: Int): Int {
        // type is an index into userCerts. An out-of-range value gives -2; otherwise the result is
        // the certificate's isExpiredTime value.
        return if (type < userCerts.size) userCerts[type].isExpiredTime() else -2
    }
    // 마이데이터 전자서명
    fun getMydataCertSignD(certIndex: Int, strSignData: String?, strOID: String?) {
        // Signs a Mydata request array with userCerts[certIndex] and sends onResultMydataCertSign
        // to viewId with the JSON result or "Error". strSignData is used as the password and
        // strOID as the JSON request text. Nothing is sent when either is null or the index is
        // negative.
        var result = "Error"
        if (strSignData != null && strOID != null && certIndex > -1) {
            // Only negative indexes are filtered above; Vector.elementAt throws for an index past
            // the end.
            val cert = userCerts.elementAt(certIndex)
            if (cert != null && cert.isKeyFileExist) {
                // A certificate without a key file skips signing, and the event still goes out
                // with "Error".
                val _pwd = SecureData(strSignData.toByteArray())
                val sSignedCertData = MydataCertSign(strOID, _pwd, cert)
                result = sSignedCertData ?: "Error"
            }
            val json = JSONObject()
            json.put("event_name", "onResultMydataCertSign")
            json.put("data", result)
            Util.sendCoreEvent(viewId, -1, 1003, json.toString(), null, true)
        }
    }
    // 인증서 랜덤값 조회
    fun getRandomValueFromCertD(strOid: String?, nCertIndex: Int, sPassword: String?): String {
        // Returns KSCertificateManager.getRandom for the certificate at nCertIndex of a fresh
        // filtered list, opened with sPassword and encoded as DEFAULT Base64. OutOfMemoryError
        // returns an empty string.
        var certs: Vector<KSCertificate?>? = null
        try {
            certs = KSCertificateLoader.FilterByExpiredTime(
                    KSCertificateLoader.getUserCertificateList(App.instance.applicationContext)) as Vector<KSCertificate?>
        } catch (e1: KSException) {
            certs = null
            e1.printStackTrace()
        } catch (e1: OutOfMemoryError) {
            return ""
        }
        // nCertIndex counts entries of the list loaded here, not userCerts.
        val cert: KSCertificate? = certs!!.elementAt(nCertIndex)
        return if (cert != null) {
            val key: ByteArray? = KSCertificateManager.getRandom(cert, sPassword)
            Base64.encode(key, Base64.DEFAULT).toString(charset("UTF-8"))
        } else {
            ""
        }
    }

    fun getSelectedCertIndexD(): Int {
        return nCertIndex
    }

    // DN으로 사용자 인증서 찾기
    fun getUserCertByDn(_certDn: String): KSCertificate? {
        // Exact, case-sensitive DN match against userCerts. The first match wins, and null is
        // returned when none matches.
        for (cert in userCerts) {
            if (cert.subjectDn.equals(_certDn)) {
                return cert
            }
        }
        return null
    }

    /**
     * 인증서 데이터 가져오기
     * @param bAuto true: 수신한 인증서를 저장, false: 수신한 인증서 목록 전달
     */
    @Throws(JSONException::class)
    fun listCertContentD(bAuto : Boolean) {
        // Collects certificates from every available provider app through getCertProvider and
        // merges them into g_listCertProvider, one Bundle per file name. When two providers offer
        // the same name, the entry with the larger serial number is kept. With bAuto true it then
        // writes each merged certificate into app data, replacing an existing one only when the
        // new serial is larger. With bAuto false it sends two '|'-joined lists of '^'-joined
        // fields. Does nothing at Q and below.
        DLog.d(this, "listCertContentD, bAuto : $bAuto")
        DLog.d(this, "ListCertContent ($bAuto)")

        var providerPkg: String  //C/P 주소
        var uri : Uri
        var resolver: ContentResolver

        // API 30 미만 패스
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            val listPkg = PossibleProvider() //수신 가능한 프로바이더 목록
            if (listPkg.size <= 0) {
                DLog.d(this, "수신 가능한 프로바이더가 없습니다.")
                var jsonObj = JSONObject()
                jsonObj.put("event_name", "onResultCertProvider")
                jsonObj.put("type", 33)
                jsonObj.put("data", "수신 가능한 프로바이더가 없습니다.")

                Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())

                return
            }

            // Recreated on every call, so entries from an earlier call are dropped.
            // saveCertContentD then works only on this call's results.
            g_listCertProvider = ArrayList<Bundle>()

            //수신 가능한 C/P 개수만큼 루프
            for (pkg in listPkg) {
                providerPkg = pkg //C/P 주소
                uri = Uri.parse(providerPkg)

                try {
                    resolver = App.mainActivity.contentResolver
                    val bundle =
                        resolver.call(uri, "getCertProvider", null, null)
                    val strCertPlatform: String //인증 획득 플랫폼 ID
                    val listBundle: ArrayList<Bundle> // 인증서 파일명, 상태, 파일 바이트코드 배열 번들

                    if (bundle != null) {
                        // CERT_PLATFORM and CERT_LIST are required. A missing key throws at the
                        // !!, which the outer catch reports as a receive failure (32) for this
                        // provider only.
                        strCertPlatform = String(bundle.getByteArray("CERT_PLATFORM")!!)

                        listBundle = bundle.getParcelableArrayList<Bundle>("CERT_LIST")!!
                    } else {
                        var jsonObj = JSONObject()
                        jsonObj.put("event_name", "onResultCertProvider")
                        jsonObj.put("type", 32)
                        jsonObj.put("data", "수신실패")

                        Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())

                        // A null answer from a provider sends 32 and moves on to the next
                        // provider.
                        continue
                    }

                    //전체 인증서 개수
                    val certSize = listBundle.size
                    if (certSize > 0) {
                        //수신한 인증서(갱신 대상 인증서) 개수만큼 루프
                        for (cert in 0 until certSize) {
                            val certBundle = listBundle[cert]
                            val certName = String(certBundle.getByteArray("CERT_FILE_NAME")!!) //인증서 파일명
                            val certSort = String(certBundle.getByteArray("CERT_FILE_SORT")!!) //인증서 구분(공동or간편)
                            var byteDer : ByteArray? = null
                            var byteKey : ByteArray? = null
                            var byteKmc : ByteArray? = null
                            var byteKmp : ByteArray? = null
                            var byteCap : ByteArray? = null
                            var byteCer : ByteArray? = null
                            var bytePri : ByteArray? = null
                            var bytePrip : ByteArray? = null
                            var bytePrib : ByteArray? = null
                            // Any sort other than exactly "PRIV" is treated as an NPKI
                            // certificate, and its sort later becomes the issuer folder name.
                            if(certSort.equals("PRIV").not()) {
                                byteDer = certBundle.getByteArray("CERT_DER_BYTES") //der
                                byteKey = certBundle.getByteArray("CERT_KEY_BYTES") //key
                                byteKmc = certBundle.getByteArray("CERT_KMC_BYTES") //kmc
                                byteKmp = certBundle.getByteArray("CERT_KMP_BYTES") //kmp
                                byteCap = certBundle.getByteArray("CERT_CAP_BYTES") //cap
                                var equalFlag = false
                                var equalIdx = -1

                                // The duplicate search is by file name across everything gathered
                                // so far, including entries of the other sort.
                                for(i in 0 until g_listCertProvider!!.size) {
                                    val findBundle = g_listCertProvider!![i]
                                    val findName = String(findBundle.getByteArray("CERT_FILE_NAME")!!)

                                    if(findName.equals(certName)) {
                                        equalFlag = true
                                        equalIdx = i
                                        break
                                    }
                                }

                                if(equalFlag.not()) { //없으면 추가
                                    var insertBundle = Bundle()

                                    insertBundle.putByteArray("CERT_PLATFORM", strCertPlatform.toByteArray())
                                    insertBundle.putByteArray("CERT_FILE_NAME",certName.toByteArray()) //인증서 파일명
                                    insertBundle.putByteArray("CERT_FILE_SORT",certSort.toByteArray()) //인증서 파일 구분(공동or간편)
                                    insertBundle.putByteArray("CERT_DER_BYTES",byteDer) //Der
                                    insertBundle.putByteArray("CERT_KEY_BYTES",byteKey) //Key
                                    insertBundle.putByteArray("CERT_KMC_BYTES",byteKmc) //KMC
                                    insertBundle.putByteArray("CERT_KMP_BYTES",byteKmp) //KMP
                                    insertBundle.putByteArray("CERT_CAP_BYTES",byteCap) //CAP

                                    g_listCertProvider!!.add(insertBundle)
                                } else {
                                    if (-1 < equalIdx && equalIdx < g_listCertProvider!!.size) {
                                        val findBundle = g_listCertProvider!![equalIdx]
                                        val findName = String(findBundle.getByteArray("CERT_FILE_NAME")!!)
                                        val findDer = findBundle.getByteArray("CERT_DER_BYTES")

                                        var bCheckFlag = true

                                        // If either DER is missing or empty, the serials cannot be
                                        // compared. The existing entry stays and type 34 is sent.
                                        if (findDer == null || String(findDer).equals("") || byteDer == null || String(
                                                byteDer
                                            ).equals("")
                                        ) {
                                            bCheckFlag = false
                                        }

                                        if (bCheckFlag) {
                                            try {
                                                // Serials are compared after toInt(). For example,
                                                // an existing 9 and an offered 17 replace the entry
                                                // with the new provider's bundle, while an equal or
                                                // smaller serial keeps the existing one. A parse
                                                // failure reports 34 and keeps the existing entry.
                                                val findSerial = KSCertificate(findDer,findName).serialNumberInt
                                                val comparedSerial = KSCertificate(byteDer,certName).serialNumberInt

                                                if (findSerial.toInt() < comparedSerial.toInt()) {
                                                    var modifyBundle = Bundle()
                                                    modifyBundle.putByteArray("CERT_PLATFORM", strCertPlatform.toByteArray())
                                                    modifyBundle.putByteArray("CERT_FILE_NAME",certName.toByteArray()) //인증서 파일명
                                                    modifyBundle.putByteArray("CERT_FILE_SORT",certSort.toByteArray()) //인증서 파일 구분(공동or간편)
                                                    modifyBundle.putByteArray("CERT_DER_BYTES",byteDer) //Der
                                                    modifyBundle.putByteArray("CERT_KEY_BYTES",byteKey) //Key
                                                    modifyBundle.putByteArray("CERT_KMC_BYTES",byteKmc) //KMC
                                                    modifyBundle.putByteArray("CERT_KMP_BYTES",byteKmp) //KMP
                                                    modifyBundle.putByteArray("CERT_CAP_BYTES",byteCap) //CAP

                                                    g_listCertProvider!!.set(equalIdx, modifyBundle)
                                                }
                                            } catch (e: Exception) {
                                                DLog.d(this,"공동인증서 정보 확인 실패")

                                                var jsonObj = JSONObject()
                                                jsonObj.put("event_name", "onResultCertProvider")
                                                jsonObj.put("type", 34)
                                                jsonObj.put("data", "공동인증서 정보 확인 실패")

                                                Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())
                                            }
                                        } else {
                                            DLog.d(this,"공동인증서 정보 확인 실패")

                                            var jsonObj = JSONObject()
                                            jsonObj.put("event_name", "onResultCertProvider")
                                            jsonObj.put("type", 34)
                                            jsonObj.put("data", "공동인증서 정보 확인 실패")

                                            Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())
                                        }
                                    }
                                }
                            } else {
                                // PRIV entries carry different keys: CERT_CER_BYTES,
                                // CERT_PRI_BYTES and the optional P and B key arrays.
                                byteCer = certBundle.getByteArray("CERT_CER_BYTES")  //der
                                bytePri = certBundle.getByteArray("CERT_PRI_BYTES")  //key
                                bytePrip = certBundle.getByteArray("CERT_PRIP_BYTES") //P키
                                bytePrib = certBundle.getByteArray("CERT_PRIB_BYTES") //B키
                                var privFlag = false
                                var privIdx = -1

                                for(i in 0 until g_listCertProvider!!.size) {
                                    if(String(g_listCertProvider!![i].getByteArray("CERT_FILE_NAME")!!).equals(certName)) {
                                        privFlag = true
                                        privIdx = i
                                        break
                                    }
                                }

                                if(privFlag) {
                                    if(0 <= privIdx && privIdx < g_listCertProvider!!.size) {
                                        val findBundle = g_listCertProvider!!.get(privIdx)
                                        val findCer = findBundle.getByteArray("CERT_CER_BYTES") // Der

                                        // 바이트 및 문자열 체크
                                        if(findCer != null && !findCer.isEmpty() && !String(findCer).equals("")
                                            && byteCer != null && !byteCer.isEmpty() && !String(byteCer).equals("")) {

                                            try {
                                                // PRIV serials come from the SG certificate factory
                                                // and are parsed with Integer.parseInt. A serial
                                                // that is not a decimal within Int range, such as
                                                // "1A", throws and is reported as 34.
                                                val findSerial = SGCertificateFactory.getInstance().generateCertificate(findCer).serialNumber // 첫번째 인증서의 시리얼 번호
                                                val comparedSerial = SGCertificateFactory.getInstance().generateCertificate(byteCer).serialNumber // 두번째 인증서의 시리얼 번호
                                                val findSerialInt = Integer.parseInt(findSerial) // 첫번째 인증서의 시리얼 번호를 Int 로 변환 한 값
                                                val comparedSerialInt = Integer.parseInt(comparedSerial) // 두번째 인증서의 시리얼 번호를 Int 로 변환 한 값

                                                if (findSerialInt < comparedSerialInt) {
                                                    var modifyBundle = Bundle()
                                                    modifyBundle.putByteArray("CERT_PLATFORM", strCertPlatform.toByteArray())
                                                    modifyBundle.putByteArray("CERT_FILE_NAME",certName.toByteArray()) //인증서 파일명
                                                    modifyBundle.putByteArray("CERT_FILE_SORT",certSort.toByteArray()) //인증서 파일 구분(공동or간편)
                                                    modifyBundle.putByteArray("CERT_CER_BYTES",byteCer) //Der
                                                    modifyBundle.putByteArray("CERT_PRI_BYTES",bytePri) //Key
                                                    modifyBundle.putByteArray("CERT_PRIP_BYTES",bytePrip) //Prip 값 추가
                                                    modifyBundle.putByteArray("CERT_PRIB_BYTES",bytePrib) //Prib 값 추가

                                                    g_listCertProvider!!.set(privIdx, modifyBundle)
                                                }
                                            } catch (e: Exception) {
                                                DLog.d(this,"간편인증서 정보 확인 실패")

                                                var jsonObj = JSONObject()
                                                jsonObj.put("event_name", "onResultCertProvider")
                                                jsonObj.put("type", 34)
                                                jsonObj.put("data", "간편인증서 정보 확인 실패")

                                                Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())
                                            }
                                        }
                                        //예외 상황 체크
                                        else {
                                            DLog.d(this,"간편인증서 정보 확인 실패")

                                            var jsonObj = JSONObject()
                                            jsonObj.put("event_name", "onResultCertProvider")
                                            jsonObj.put("type", 34)
                                            jsonObj.put("data", "간편인증서 정보 확인 실패")

                                            Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())
                                        }
                                    }
                                } else { //없으면 추가
                                    // The first offer of a PRIV name is added as is, without
                                    // parsing.
                                    var insertBundle = Bundle()
                                    insertBundle.putByteArray("CERT_PLATFORM", strCertPlatform.toByteArray())
                                    insertBundle.putByteArray("CERT_FILE_NAME",certName.toByteArray()) //인증서 파일명
                                    insertBundle.putByteArray("CERT_FILE_SORT",certSort.toByteArray()) //인증서 파일 구분(공동or간편)
                                    insertBundle.putByteArray("CERT_CER_BYTES",byteCer) //Der
                                    insertBundle.putByteArray("CERT_PRI_BYTES",bytePri) //Key
                                    insertBundle.putByteArray("CERT_PRIP_BYTES",bytePrip) //Prip 값 추가
                                    insertBundle.putByteArray("CERT_PRIB_BYTES",bytePrib) //Prib 값 추가

                                    g_listCertProvider!!.add(insertBundle)
                                }
                            }
                        }
                    }

                    // Sent for each provider once its list has been merged, even if some entries
                    // reported 34.
                    DLog.d(this, "$providerPkg - 수신성공")

                    var jsonObj = JSONObject()
                    jsonObj.put("event_name", "onResultCertProvider")
                    jsonObj.put("type", 35)
                    jsonObj.put("data", "수신성공")

                    Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())
                } catch (e: Exception) {
                    e.printStackTrace()

                    DLog.d(this, "$providerPkg - 수신실패")

                    var jsonObj = JSONObject()
                    jsonObj.put("event_name", "onResultCertProvider")
                    jsonObj.put("type", 32)
                    jsonObj.put("data", "수신실패")

                    Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())
                }

            }

            // bAuto 에 따른 분기(true: 수신한 인증서 저장)
            if(bAuto) {
                // 수신한 인증서가 있을 때
                if(g_listCertProvider!!.size > 0) {
                    // Install phase over every merged entry. Both flags start true, meaning
                    // replace the old folder and write the new files, and only a successful serial
                    // comparison can turn them off.
                    for(i in 0 until g_listCertProvider!!.size) {
                        val certBundle = g_listCertProvider!![i]
                        val certPlatForm = String(certBundle.getByteArray("CERT_PLATFORM")!!) // 플랫폼
                        val certFileName = String(certBundle.getByteArray("CERT_FILE_NAME")!!) // 인증서 파일명
                        val certFileSort = String(certBundle.getByteArray("CERT_FILE_SORT")!!) // 인증서 구분

                        var certylogDir:String // 인증서 디렉토리
                        var bCondition2 = true // 기존 인증서 삭제 여부
                        var bCondition3 = true // 인증서 설치 여부

                        //공동인증서 (PRIV 아닌것은 공동인증서)
                        if(certFileSort.equals("PRIV").not()) {
                            val certDer = certBundle.getByteArray("CERT_DER_BYTES") // Der
                            val certKey = certBundle.getByteArray("CERT_KEY_BYTES") // Key
                            val certKmc = certBundle.getByteArray("CERT_KMC_BYTES") // KMC
                            val certKmp = certBundle.getByteArray("CERT_KMP_BYTES") // KMP
                            val certCap = certBundle.getByteArray("CERT_CAP_BYTES") // CAP

                            // 구분과 파일명은 각각 하나의 디렉토리 이름이어야 함
                            val npkiDir = App.mainActivity.applicationInfo.dataDir + File.separator + "NPKI"
                            // Path guard: sort and name must each resolve to an entry directly
                            // inside their parent after canonicalization. For example, "KICA"
                            // passes but "../x" or "a/b" is refused with 34 before any folder is
                            // created.
                            if (!isDirectChild(npkiDir, certFileSort)
                                || !isDirectChild(npkiDir + File.separator + certFileSort + File.separator + "USER", certFileName)) {
                                DLog.d(this,"공동인증서 정보 확인 실패")

                                var jsonObj = JSONObject()
                                jsonObj.put("event_name", "onResultCertProvider")
                                jsonObj.put("type", 34)
                                jsonObj.put("data", "공동인증서 정보 확인 실패")

                                Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())

                                continue
                            }

                            // 인증서 디렉토리 확인 & 'NPKI/<구분>/USER' 경로 만들기
                            val strDir = arrayOf("NPKI", "NPKI/" + certFileSort, "NPKI/" + certFileSort
                                    + "/USER")

                            // Creates NPKI, NPKI/<sort> and NPKI/<sort>/USER in order, since mkdir
                            // makes only one level.
                            for (str in strDir) {
                                val dir = App.mainActivity.applicationInfo.dataDir + File.separator + str
                                val file = File(dir)

                                if(!file.exists()) {
                                    file.mkdir()
                                }
                            }

                            // 인증서명 디렉토리
                            certylogDir = App.mainActivity.applicationInfo.dataDir + File.separator + "NPKI/" + certFileSort + "/USER/" + certFileName
                            var file = File(certylogDir)

                            // 디렉토리 존재 유무
                            if(file.exists()) {
                                // An existing folder with a signCert.der triggers the serial
                                // comparison. A folder without that file is replaced with no
                                // check.
                                var certylogPath = "$certylogDir/signCert.der"
                                file = File(certylogPath)

                                // 인증서 파일 유무
                                if(file.exists()) {
                                    // Length
                                    val length = file.length()
                                    var lengthInt = length.toInt()
                                    // Value
                                    val oldCert = ByteArray(lengthInt)

                                    try {
                                        val stream = FileInputStream(file)
                                        val inf = BufferedInputStream(stream)
                                        inf.read(oldCert, 0, oldCert.size)

                                        inf.close()
                                    } catch (e: FileNotFoundException) {
                                        e.printStackTrace()
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }

                                    // 바이트 및 문자열 체크
                                    if(!String(oldCert).equals("")
                                        && certDer != null && !certDer.isEmpty() && !String(certDer).equals("")
                                    ) {
                                        try {
                                            // 오래된 인증서
                                            val oldSerial  = KSCertificate(oldCert, certFileName).serialNumberInt
                                            // 새로운 인증서
                                            val newSerial  = KSCertificate(certDer, certFileName).serialNumberInt
                                            // For example, old 100 and new 101 replaces the
                                            // folder, while old 101 and new 101 clears both flags
                                            // and leaves the existing folder untouched.
                                            val oldSerialInt = Integer.parseInt(oldSerial)
                                            val newSerialInt = Integer.parseInt(newSerial)

                                            // 새 인증서의 시리얼 번호가 클 때만 교체
                                            if(oldSerialInt < newSerialInt) {
                                                bCondition2 = true
                                                bCondition3 = true
                                            } else {
                                                bCondition2 = false
                                                bCondition3 = false
                                            }
                                        } catch (e: Exception) {
                                            // A comparison failure reports 34 but leaves both
                                            // flags true, so the existing folder is still
                                            // replaced.
                                            e.printStackTrace()

                                            DLog.d(this,"공동인증서 정보 확인 실패")

                                            var jsonObj = JSONObject()
                                            jsonObj.put("event_name", "onResultCertProvider")
                                            jsonObj.put("type", 34)
                                            jsonObj.put("data", "공동인증서 정보 확인 실패")

                                            Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())
                                        }
                                    }
                                    // 예외 상황 체크
                                    else {
                                        DLog.d(this,"공동인증서 정보 확인 실패")

                                        var jsonObj = JSONObject()
                                        jsonObj.put("event_name", "onResultCertProvider")
                                        jsonObj.put("type", 34)
                                        jsonObj.put("data", "공동인증서 정보 확인 실패")

                                        Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())
                                    }
                                }
                            }

                            // 기존 인증서 삭제
                            if(bCondition2) {
                                // Deletes the files directly inside the folder and then the folder
                                // itself. Delete results are not checked, and mkdir afterwards
                                // leaves any folder that survived in place.
                                var userDir = File(certylogDir)

                                // 디렉토리 존재 유무
                                if(userDir.exists()) {
                                    // 인증서 목록
                                    val files = userDir.listFiles()!!

                                    // 목록 확인 및 삭제
                                    for(file in files) {
                                        file.delete()
                                    }

                                    // 디렉토리 삭제
                                    userDir.delete()
                                }

                                // 디렉토리 다시 생성
                                userDir.mkdir()
                            }

                            //인증서 설치 분기
                            if(bCondition3){
                                // Each file is written only when absent, which after the replace
                                // step is the normal case.
                                var certylogPath = "$certylogDir/signCert.der"
                                var file = File(certylogPath)
                                var stream : FileOutputStream

                                // 인증서가 없을 경우 설치
                                if(file.exists().not()) {
                                    try{
                                        file.createNewFile()
                                        stream = FileOutputStream(file)
                                        stream.write(certDer)
                                        stream.close()
                                    } catch (ex: IOException) {
                                        ex.printStackTrace()
                                    }
                                }

                                certylogPath = "$certylogDir/signPri.key"
                                file = File(certylogPath)

                                // 키가 없을 경우 설치
                                if(file.exists().not()) {
                                    try{
                                        file.createNewFile()
                                        stream = FileOutputStream(file)
                                        stream.write(certKey)
                                        stream.close()
                                    } catch (ex: IOException) {
                                        ex.printStackTrace()
                                    }
                                }

                                // The KMC, KMP and CAP keys must be present in the bundle, because
                                // the !! dereferences them. An empty array only skips that file.
                                if(String(certKmc!!).equals("").not()) {
                                    certylogPath = "$certylogDir/kmCert.der"
                                    file = File(certylogPath)

                                    // KMC 없을 경우 설치
                                    if(file.exists().not()) {
                                        try{
                                            file.createNewFile()
                                            stream = FileOutputStream(file)
                                            stream.write(certKmc)
                                            stream.close()
                                        } catch (ex: IOException) {
                                            ex.printStackTrace()
                                        }
                                    }
                                }


                                if(String(certKmp!!).equals("").not()) {
                                    certylogPath = "$certylogDir/kmPri.key"
                                    file = File(certylogPath)

                                    // KMP 없으면 설치
                                    if(file.exists().not()) {
                                        try{
                                            file.createNewFile()
                                            stream = FileOutputStream(file)
                                            stream.write(certKmp)
                                            stream.close()
                                        } catch (ex: IOException) {
                                            ex.printStackTrace()
                                        }
                                    }
                                }

                                // CaPubs 없을 경우 설치
                                if(String(certCap!!).equals("").not()) {
                                    certylogPath = "$certylogDir/CaPubs"
                                    file = File(certylogPath)

                                    // CAP 파일이 없을 경우 설치
                                    if(file.exists().not()) {
                                        try {
                                            file.createNewFile()
                                            stream = FileOutputStream(file)
                                            stream.write(certCap)
                                            stream.close()
                                        } catch (ex: IOException) {
                                            ex.printStackTrace()
                                        }
                                    }
                                }
                            }
                        }
                        // 간편인증서
                        else {
                            // 간편인증서 바이트발췌
                            val certCer = certBundle.getByteArray("CERT_CER_BYTES") // Der
                            // PRIV entries go to dataDir/PRIV/KICA/<name> as signCert and
                            // signPriN, plus signPriP and signPriB when those arrays are
                            // non-empty.
                            val certPri = certBundle.getByteArray("CERT_PRI_BYTES") // Key
                            val certPrip = certBundle.getByteArray("CERT_PRIP_BYTES") // P 키
                            val certPrib = certBundle.getByteArray("CERT_PRIB_BYTES") // B 키

                            // 간편인증서 디렉토리 확인
                            val strDir = App.mainActivity.applicationInfo.dataDir + "/PRIV"

                            // Creates PRIV and then PRIV/KICA one level at a time.
                            var file = File(strDir)
                            // PRIV 디렉토리 확인하여 존재하지 않을 경우 만들기
                            if(!file.exists()) {
                                file.mkdir()
                            }

                            val strKICA = App.mainActivity.applicationInfo.dataDir + "/PRIV/KICA"

                            file = File(strKICA)
                            // KICA 디렉토리 확인하여 존재하지 않을 경우 만들기
                            if(!file.exists()) {
                                file.mkdir()
                            }

                            // 파일명은 KICA 아래 하나의 디렉토리 이름이어야 함
                            if (!isDirectChild(strKICA, certFileName)) {
                                // Same name guard as the NPKI branch: a name that is not a single
                                // folder under KICA is refused.
                                DLog.d(this,"간편인증서 정보 확인 실패")

                                var jsonObj = JSONObject()
                                jsonObj.put("event_name", "onResultCertProvider")
                                jsonObj.put("type", 34)
                                jsonObj.put("data", "간편인증서 정보 확인 실패")

                                Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())

                                continue
                            }

                            certylogDir = strKICA + File.separator + certFileName
                            file = File(certylogDir)

                            // 디렉토리 존재 유무
                            if(file.exists()) {
                                // Only an existing signCert triggers the serial comparison;
                                // without it the folder is replaced.
                                var priveCertPath = "$certylogDir/signCert"
                                file = File(priveCertPath)

                                // 인증서 파일 존재 유무
                                if(file.exists()) {
                                    // 길이
                                    val priveCertlength = file.length()
                                    val priveCertlengthInt = priveCertlength.toInt()
                                    // value
                                    val priveCertOld = ByteArray(priveCertlengthInt)

                                    try {
                                        val stream = FileInputStream(file)
                                        val inf = BufferedInputStream(stream)
                                        inf.read(priveCertOld, 0, priveCertOld.size)

                                        inf.close()
                                    } catch (e: FileNotFoundException) {
                                        e.printStackTrace()
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }

                                    // 바이트 및 문자열 체크
                                    if(priveCertOld.isNotEmpty() && !String(priveCertOld).equals("")
                                            && certCer != null && certCer.isNotEmpty() && !String(certCer).equals("")
                                    ) {
                                        try {
                                            val priveSerialOld = SGCertificateFactory.getInstance().generateCertificate(priveCertOld).serialNumber // 오래된 인증서의 시리얼 번호
                                            val priveSerialNew = SGCertificateFactory.getInstance().generateCertificate(certCer).serialNumber // 새로운 인증서의 시리얼 번호
                                            val priveSerialOldInt = Integer.parseInt(priveSerialOld)
                                            val priveSerialNewInt = Integer.parseInt(priveSerialNew)

                                            // For example, old 5 and new 5 keeps the existing
                                            // folder; only a strictly larger new serial replaces
                                            // it.
                                            if(priveSerialOldInt >= priveSerialNewInt) { // 새로운 인증서의 시리얼 번호가 크지 않으면 인증서 업데이트 안함
                                                bCondition2 = false
                                                bCondition3 = false
                                            } else {
                                                bCondition3 = true //새로운 인증서의 시리얼 번호가 크면 처리
                                            }
                                        } catch (e: Exception) {
                                            e.printStackTrace()

                                            DLog.d(this,"간편인증서 정보 확인 실패")

                                            var jsonObj = JSONObject()
                                            jsonObj.put("event_name", "onResultCertProvider")
                                            jsonObj.put("type", 34)
                                            jsonObj.put("data", "간편인증서 정보 확인 실패")

                                            Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())
                                        }
                                    }
                                    // 예외 상황 체크
                                    else {
                                        DLog.d(this,"간편인증서 정보 확인 실패")

                                        var jsonObj = JSONObject()
                                        jsonObj.put("event_name", "onResultCertProvider")
                                        jsonObj.put("type", 34)
                                        jsonObj.put("data", "간편인증서 정보 확인 실패")

                                        Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())
                                    }
                                }
                            }

                            // 기존 인증서 삭제
                            if(bCondition2) {
                                // Same shallow replace as the NPKI branch: direct children first,
                                // then the folder, then mkdir.
                                var userDir = File(certylogDir)

                                // 디렉토리 존재 유무
                                if(userDir.exists()) {
                                    // 인증서 목록
                                    val files = userDir.listFiles()!!

                                    // 목록 확인 후 삭제
                                    for(file in files) {
                                        file.delete()
                                    }

                                    // 디렉토리 삭제
                                    userDir.delete()
                                }

                                // 디렉토리 다시 생성
                                userDir.mkdir()
                            }

                            // 설치분기
                            if(bCondition3) {
                                // 설치 인증서 명
                                certylogDir = strKICA + File.separator + certFileName
                                var priveCertPath = "$certylogDir/signCert"
                                var file = File(priveCertPath)
                                var streamPrive: FileOutputStream
                                var streamFile: FileOutputStream

                                // 인증서가 없을 경우 설치
                                if(file.exists().not()) {
                                    try {
                                        file.createNewFile()
                                        streamPrive = FileOutputStream(file)
                                        streamPrive.write(certCer)
                                        streamPrive.close()
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }
                                }

                                priveCertPath = "$certylogDir/signPriN"
                                file = File(priveCertPath)

                                // 파일이 존재하지 않으면 설치
                                if(file.exists().not()) {
                                    try {
                                        file.createNewFile()
                                        streamFile = FileOutputStream(file)
                                        streamFile.write(certPri)
                                        streamFile.close()
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }
                                }

                                // The P and B key arrays must be present in the bundle; an empty
                                // array skips the file.
                                if(String(certPrip!!).equals("").not()) {
                                    priveCertPath = "$certylogDir/signPriP"
                                    file = File(priveCertPath)

                                    // 파일이 존재하지 않으면 설치
                                    if(file.exists().not()) {
                                        try {
                                            file.createNewFile()
                                            streamFile = FileOutputStream(file)
                                            streamFile.write(certPrip)
                                            streamFile.close()
                                        } catch (e: IOException) {
                                            e.printStackTrace()
                                        }
                                    }
                                }

                                if(String(certPrib!!).equals("").not()) {
                                    priveCertPath = "$certylogDir/signPriB"
                                    file = File(priveCertPath)

                                    // 파일이 존재하지 않으면 설치
                                    if(file.exists().not()) {
                                        try {
                                            file.createNewFile()
                                            streamFile = FileOutputStream(file)
                                            streamFile.write(certPrib)
                                            streamFile.close()
                                        } catch(e : IOException) {
                                            e.printStackTrace()
                                        }
                                    }
                                }
                            }
                        }

                    }

                    // The completion event (31) is sent after the loop, whatever happened to
                    // individual entries.
                    DLog.d(this, "인증서 저장 완료")

                    var jsonObj = JSONObject()
                    jsonObj.put("event_name", "onResultCertProvider")
                    jsonObj.put("type", 31)
                    jsonObj.put("data", "인증서 저장 완료")

                    Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())
                } else {
                    DLog.d(this, "저장 가능한 인증서가 없습니다.")

                    var jsonObj = JSONObject()
                    jsonObj.put("event_name", "onResultCertProvider")
                    jsonObj.put("type", 33)
                    jsonObj.put("data", "저장 가능한 인증서가 없습니다.")

                    Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())
                }
            }
            // false 인 경우(수신한 인증서 데이터 수집 및 전달)
            else {
                // 공동인증서, 간편인증서 디폴트 설정
                var publicCertListStr = "NULL"
                // "NULL" is sent as literal text when nothing was received.
                var easyCertListStr = "NULL"

                // 수신한 인증서가 있을 때
                if(g_listCertProvider!!.size > 0) {
                    // 리스트에 삽입할 인증서 각 정보들
                    var certificateData: ArrayList<String> = ArrayList()
                    var easyCertificateData: ArrayList<String> = ArrayList()

                    // 수신된 인증서 개수만큼 루프
                    for(i in 0 until g_listCertProvider!!.size) {
                        val certBundle = g_listCertProvider!![i]
                        val certFileSort = String(certBundle.getByteArray("CERT_FILE_SORT")!!) // 인증서 구분

                        // 공동인증서 (PRIV 아닌것)
                        if(certFileSort.equals("PRIV").not()) {
                            // NPKI row fields in order: file name, policy, issuer name, expiry
                            // time and the isExpiredTime value, joined with '^'.
                            val certFileName = String(certBundle.getByteArray("CERT_FILE_NAME")!!) // 인증서 파일명
                            val certDer = certBundle.getByteArray("CERT_DER_BYTES")!! // Der

                            if(String(certDer).equals("").not()) {
                                try {
                                    val ksCert = KSCertificate(certDer, certFileName) // 공동 인증 인스턴스
                                    // 공동 인증 Format ArrayList
                                    var strTemp = ArrayList<String>()
                                    strTemp.add(0, certFileName)
                                    strTemp.add(1, ksCert.policy)
                                    strTemp.add(2, ksCert.issuerName)
                                    strTemp.add(3, ksCert.expiredTime)
                                    strTemp.add(4, ksCert.isExpiredTime.toString())

                                    // CertificateData
                                    certificateData.add(TextUtils.join("^", strTemp))

                                } catch (e: KSException) {
                                    e.printStackTrace()

                                    DLog.d(this,"공동인증서 정보 확인 실패")

                                    var jsonObj = JSONObject()
                                    jsonObj.put("event_name", "onResultCertProvider")
                                    jsonObj.put("type", 34)
                                    jsonObj.put("data", "공동인증서 정보 확인 실패")

                                    Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())
                                }
                            }
                            // 예외 상황 체크
                            else {
                                DLog.d(this,"공동인증서 정보 확인 실패")

                                var jsonObj = JSONObject()
                                jsonObj.put("event_name", "onResultCertProvider")
                                jsonObj.put("type", 34)
                                jsonObj.put("data", "공동인증서 정보 확인 실패")

                                Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())
                            }
                        }
                        // 간편인증서 (PRIV 인것)
                        else {
                            val certFileName = String(certBundle.getByteArray("CERT_FILE_NAME")!!) // 인증서 파일명
                            val certCer = certBundle.getByteArray("CERT_CER_BYTES")!! // Der

                            if(String(certCer).equals("").not()) {
                                try {
                                    // PRIV rows parse the certificate with the SG factory instead
                                    // of KSCertificate.
                                    val sgCert = SGCertificateFactory.getInstance().generateCertificate(certCer) // 간편 인증 인스턴스
                                    // 간편인증 Format ArrayList
                                    var strTemp = ArrayList<String>()
                                    strTemp.add(0, certFileName)
                                    strTemp.add(1, "간편인증")
                                    strTemp.add(2, sgCert.issuerDN)
                                    val endDate = sgCert.endDate!!
                                    // Formats the first eight characters of the end date with
                                    // dots, turning a value shaped YYYYMMDD... into YYYY.MM.DD;
                                    // the fourth field is fixed to "1".
                                    strTemp.add(3, endDate.substring(0, 4) + "." + endDate.substring(4, 6) + "." + endDate.substring(6, 8))
                                    strTemp.add(4, "1")

                                    // CertificateData
                                    easyCertificateData.add(TextUtils.join("^", strTemp))

                                } catch (e: SGCryptoException) {
                                    e.printStackTrace()

                                    DLog.d(this,"간편인증서 정보 확인 실패")

                                    var jsonObj = JSONObject()
                                    jsonObj.put("event_name", "onResultCertProvider")
                                    jsonObj.put("type", 34)
                                    jsonObj.put("data", "간편인증서 정보 확인 실패")

                                    Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())
                                }
                            } else {
                                DLog.d(this,"간편인증서 정보 확인 실패")

                                var jsonObj = JSONObject()
                                jsonObj.put("event_name", "onResultCertProvider")
                                jsonObj.put("type", 34)
                                jsonObj.put("data", "간편인증서 정보 확인 실패")

                                Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())
                            }
                        }
                    }

                    // 결과값 JoinString
                    publicCertListStr = TextUtils.join("|", certificateData)
                    easyCertListStr = TextUtils.join("|", easyCertificateData)
                }

                DLog.d(this, "수신한 공동인증서 리스트: $publicCertListStr")
                DLog.d(this, "수신한 간편인증서 리스트: $easyCertListStr")

                // 최종 결과 전달
                var jsonObj = JSONObject()
                // The two lists go out as separate events, NPKI first and PRIV second.
                jsonObj.put("event_name", "onResultListCertContent")
                jsonObj.put("data", publicCertListStr)

                Util.sendCoreEvent(0, -1, 1003, jsonObj.toString())

                var jsonObj2 = JSONObject()
                jsonObj2.put("event_name", "onResultListCertContentEz")
                jsonObj2.put("data", easyCertListStr)

                Util.sendCoreEvent(0, -1, 1003, jsonObj2.toString())
            }
        }

    }

    /**
     * True when name resolves to an entry directly inside baseDir after canonicalization, which
     * resolves "." and "..". For example, base "/d/NPKI" with "KICA" is true, and with "../x" or
     * "a/b" it is false. An IOException gives false.
     */
    private fun isDirectChild(baseDir: String, name: String): Boolean {
        return try {
            val base = File(baseDir).canonicalFile
            File(base, name).canonicalFile.parentFile == base
        } catch (e: IOException) {
            false
        }
    }

    fun requestCertConfirmNumberD(_relayServerIP: String, _port: Int, _code: String) {
        // Captures the view id and runs the first import step on a new thread. The result comes
        // back through the handler as message 1, -1 or 0.
        val requestViewId = viewId
        var thread = Thread(Runnable { runRequestCertConfirmNumber(_relayServerIP, _port, _code, requestViewId) })
        thread.start()
    }

    //D-인증서 발급
    fun requestCertCreationD(_refNum: String, _authCode: String, _password: String, _relayServerIP: String?, _port: Int, _expireDate: Int) {

        // Issues a new certificate through KSCmp.issue on a new thread. The password is wrapped in
        // SecureData, and the fixed arguments 300 and 256 are the same ones the update path uses.
        val requestViewId = viewId
        val thread = Thread {
            val mKSCmp = KSCmp()
            val returnData: Map<*, *>

            returnData = mKSCmp.issue(
                _refNum,
                _authCode,
                SecureData(_password.toByteArray()),
                _relayServerIP,
                _port,
                300,
                256,
                App.instance.applicationContext
            )

            resultCode = returnData?.get("CODE") as String
            resultMessage = ""
            // "CMP200" (the CODE_SUCC_ISSUE value) posts 6. Any other code copies MESSAGE into
            // resultMessage and posts 5.
            val what = if (resultCode == "CMP200") 6
                        else {
                            resultMessage = returnData.get("MESSAGE") as String
                            5
                        }

            sendCertMessage(what, requestViewId)
        }
        thread.start()
    }

    /**
     * KICA 인증서 복사
     *
     * @param _refNum
     * @param _authCode
     * @param _password
     * @param _serverIp
     * @param _port
     * @param _reNew
     **/
    fun requestCertCreationKicaD(_refNum: String, _authCode: String, _password: String, _serverIp: String, _port: Int, _reNew: String) {
        // Captures the view id and runs runRequestCertCreationKica on a new thread. "NEW" in
        // _reNew issues a certificate; any other value recovers one.
        val requestViewId = viewId

        val thread = Thread {

            runRequestCertCreationKica(_serverIp, _port, _refNum, _authCode, _password, _reNew, requestViewId)
        }

        thread.start()
    }

    //인증서 재발급
    fun requestCertReCreationD(_password: String, _index: Int, _serverIp: String, _port: Int, _state: Int) {

        // Looks up the certificate by _index in a fresh filtered list, then renews it on an IO
        // coroutine through requestCertReCreationDTask. An index of -1 or a load error posts 7,
        // update fail, straight away.
        val requestViewId = viewId
        var userCert: KSCertificate? = null

        if (_index == -1) {
            sendCertMessage(7)
            return
        }

        try {

            // _index counts entries of this freshly loaded list, not userCerts.
            userCert = userCert ?: (KSCertificateLoader.FilterByExpiredTime(
                KSCertificateLoader.getUserCertificateList(App.instance.applicationContext)
            ) as Vector<KSCertificate?>).elementAt(_index)


        } catch (e: KSException) {
            e.printStackTrace()
            sendCertMessage(7, requestViewId)
            return
        } catch (e: OutOfMemoryError) {
            sendCertMessage(7)
            return
        }

        // Launched on an IO scope that nothing keeps, so this method returns before the server
        // answers.
        CoroutineScope(Dispatchers.IO).launch { requestCertReCreationDTask(_password, userCert as KSCertificate, _serverIp, _port, requestViewId) }
    }

    //인증서 복사 스레드를 실행하고 끝날 때까지 기다려 결과 토큰을 돌려줌
    @Throws(InterruptedException::class)
    public fun requestCertReCreationKicaD(_token: String?, _certNumber: Int, _pwd: String?, _expireDate: Int): String? {
        // Blocks the caller until the worker ends, and the worker itself waits for the token
        // callback, so the caller waits for the server's answer. Call this off the main thread.
        var re: String? = ""
        // Mutable holder the worker thread writes into. join below provides the happens-before
        // edge that makes the written value visible here.
        val mobileToken: Ref.ObjectRef<String> = Ref.ObjectRef()

        val thread = Thread(Runnable { runCertReCreationKicaD(_pwd, _expireDate, _certNumber, _token, mobileToken) })

        thread.start()

        thread.join()

        re = mobileToken.element

        return re
    }

    /**
     * Asks the KICA token server for the mobile token that renews certificate [_certNumber] for
     * [_expireDate] days under the caller's [_token], and waits for the answer (or the error
     * text) that goes to [_mobileToken]. [_pwd] is not sent: it opens the certificate when the
     * token is used.
     */
    private fun runCertReCreationKicaD(_pwd: String?, _expireDate: Int, _certNumber: Int, _token: String?, _mobileToken: Ref.ObjectRef<String>) {
        // Request body: {"token":..., "certNumber":..., "expireDate":...}. A null token leaves out
        // the key, because JSONObject.put removes a key whose value is null.
        val request = JSONObject()
        request.put("token", _token)
        request.put("certNumber", _certNumber)
        request.put("expireDate", _expireDate)
        // A latch with count one: countDown in the callback releases await below. If the callback
        // never runs, this thread waits indefinitely.
        val answered = java.util.concurrent.CountDownLatch(1)
        DEzCertificationManager.kicaCert.certToken(request.toString()) { result ->
            _mobileToken.element = result
            answered.countDown()
        }
        answered.await()
    }

    /**
     * 폴더를 재귀적으로 탐색하여 같은 폴더의 signCert.der, signPri.key 를 인증서로 저장
     *
     * @param documentFile
     **/
    fun saveCertAndKey(documentFile: DocumentFile?) {
        // Walks a document tree depth-first. Within each folder it pairs a signCert.der with a
        // signPri.key from the same parent and saves the pair through
        // KSCertificateManager.saveCertAndKey. A read or save failure clears isCopyCertSuccess.
        // The pair state is reset after every save attempt.
        if (documentFile == null || !documentFile.exists()) {
            return
        }

        val files = documentFile.listFiles()

        if (files.isEmpty()) {
            return
        }

        var fileDescriptor: ParcelFileDescriptor? = null
        var derBytes: ByteArray? = null
        var keyBytes: ByteArray? = null

        var stream: FileInputStream? = null
        var source: BufferedInputStream? = null
        var filesLenght = 0

        var passUucid = ""
        var derUcid = ""

        // Subfolders are handled by a recursive call with their own local pair state, so a pair
        // never spans folders.
        for (i in files.indices){

            val file = files[i]

            if (file.isDirectory) {
                saveCertAndKey(file)
            } else {
                try {
                    // Every file is opened, including ones that are neither certificate nor key;
                    // the last branch closes those streams.
                    fileDescriptor = App.mainActivity.contentResolver.openFileDescriptor(file.uri, "r")
                    stream = FileInputStream(fileDescriptor?.fileDescriptor)

                } catch (e: Exception) {
                    e.printStackTrace()
                    isCopyCertSuccess = false
                }

                if ("signCert.der" == file.name) {
                    filesLenght = file.length().toInt()
                    derBytes = ByteArray(filesLenght)
                    // Both paths record the parent's toString, so a certificate and a key are
                    // paired only when they were listed from the same folder.
                    derUcid = file.parentFile.toString()

                    try {
                        source = BufferedInputStream(stream)
                        source.read(derBytes, 0, filesLenght)
                        source.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        isCopyCertSuccess = false
                        derUcid = ""
                        derBytes = null
                        keyBytes = null
                    } finally {
                        try {
                            stream!!.close()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                } else if ("signPri.key" == file.name) {
                    filesLenght = file.length().toInt()
                    keyBytes = ByteArray(filesLenght)
                    passUucid = file.parentFile.toString()

                    try {
                        source = BufferedInputStream(stream)
                        source.read(keyBytes, 0, filesLenght)
                        source.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        isCopyCertSuccess = false
                        passUucid = ""
                        derBytes = null
                        keyBytes = null
                    } finally {
                        try {
                            stream!!.close()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } else {
                    try {
                        stream?.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            // Checked after every entry, so a pair is saved as soon as its second file is read, in
            // either order.
            if (derBytes != null && derBytes.isNotEmpty() && String(derBytes) != "" &&
                keyBytes != null && keyBytes.isNotEmpty() && String(keyBytes) != "" &&
                passUucid == derUcid) {

                try {
                    KSCertificateManager.saveCertAndKey(derBytes, keyBytes, App.mainActivity.applicationContext)
                } catch (e: Exception) {
                    isCopyCertSuccess = false
                    e.printStackTrace()
                } finally {
                    // Reset in finally, so a failed save does not leave stale bytes to be paired
                    // with files in later entries.
                    derUcid = ""
                    passUucid = ""
                    derBytes = null
                    keyBytes = null
                }
            }
        }
    }

    /**
     * 문자열로 전달된 인증서 이름과 일치하는 인증서 내용을 앱 데이터 폴더(NPKI, PRIV/KICA)로 저장함
     *
     * @param _file
     * **/
    @Throws(JSONException::class)
    fun saveCertContentD(_file: String?) {

        // Saves the '|'-separated certificate names in _file out of g_listCertProvider, so
        // listCertContentD must have filled it first. A matching NPKI entry replaces
        // dataDir/NPKI/<sort>/USER/<name>, and a PRIV entry replaces dataDir/PRIV/KICA/<name>.
        // Neither path checks serials, and each save sends type 45.
        DLog.d(this, "saveCertContentD: ${_file}")

        // Does nothing at Q and below, or for a null or empty argument.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q || _file == null || _file == "") {
            // Android 10(API 29) 이하에서는 처리하지 않음
            return
        }

        // TextUtils.split takes a regular expression, so the pipe is escaped. For example, "a|b"
        // gives ["a", "b"].
        val paramTargetList = TextUtils.split(_file, "\\|")

        /**
         * 인증서 저장 메인 로직 시작
         * _file 로부터 인증서 이름만 추출
         **/
        for (i in paramTargetList.indices) {
            /** 해당 인증서가 앱에서 관리하는 인증서가 맞는지 g_listCertProvider 모두 체크 시작 **/
            for (pcmCert in g_listCertProvider!!.indices) {

                // Every stored entry is compared with every requested name, so a name held by
                // several entries would be saved once per entry.
                val clientCert = g_listCertProvider!!.get(pcmCert)
                val provicerCertName = String(clientCert.getByteArray("CERT_FILE_NAME")!!)

                var targetCertName = paramTargetList.get(i)

                /** 해당 인증서가 앱에서 관리하는 인증서가 맞음 (certName 일치) 처리 시작 **/
                if (provicerCertName == targetCertName) {
                    val upperName = String(clientCert.getByteArray("CERT_FILE_SORT")!!)

                    var CERT_DER: ByteArray?

                    //공동인증서 (CERT_FILE_SORT = PRIV 아닌 경우) 저장처리
                    if (upperName != "PRIV") {
                        // The DER, key, KMC, KMP and CAP arrays are read as stored, and the three
                        // optional ones are dereferenced with !! below.
                        CERT_DER = clientCert.getByteArray("CERT_DER_BYTES")
                        var CERT_PRI: ByteArray? = clientCert.getByteArray("CERT_KEY_BYTES")
                        val CERT_KMCDER: ByteArray? = clientCert.getByteArray("CERT_KMC_BYTES")
                        var CERT_PUB: ByteArray? = clientCert.getByteArray("CERT_KMP_BYTES")
                        val CERT_CA: ByteArray? = clientCert.getByteArray("CERT_CAP_BYTES")

                        val npkiFolder = App.mainActivity.applicationInfo.dataDir + File.separator + "NPKI"
                        val sortFolder = npkiFolder + File.separator + upperName
                        // isChildPath requires each target to lie strictly below its base after
                        // canonicalization. A sort or name that escapes its folder skips the entry
                        // without an event.
                        if (!isChildPath(npkiFolder, sortFolder) ||
                            !isChildPath(sortFolder + File.separator + "USER", sortFolder + File.separator + "USER" + File.separator + targetCertName)) {
                            continue
                        }

                        // 공동인증서 디렉토리가 없다면 새로 생성한다.
                        val certFolderList = arrayOf("NPKI", "NPKI/${upperName}", "NPKI/${upperName}/USER")
                        for (i1 in 0 until certFolderList.size) {
                            val toInsertCertFolder = App.mainActivity.applicationInfo.dataDir + File.separator + certFolderList.get(i1)
                            val file = File(toInsertCertFolder)
                            if (!file.exists()){
                                file.mkdir()
                            }
                        }

                        // 인증서 디렉토리는 인증서 이름으로 지정된다
                        val toInsertCertFolder = App.mainActivity.applicationInfo.dataDir + File.separator + "NPKI/${upperName}/USER/${targetCertName}"

                        var file = File(toInsertCertFolder)
                        if (file.exists()) {
                            // Only direct children are deleted before the folder itself; mkdir
                            // then reuses any folder that could not be removed.
                            val childFiles = file.listFiles()!!
                            for (childFile in childFiles) {
                                childFile.delete()
                            }
                            file.delete()    //기존에 저장되었던 디렉토리를 삭제하고
                        }

                        file.mkdir()    //새로운 디렉토리를 만든다
                        val certFnPath = toInsertCertFolder + "/" + "signCert.der"
                        file = File(certFnPath)
                        if (!file.exists()) {
                            try {
                                file.createNewFile()    //der 파일을 만들고
                                val bos = FileOutputStream(file)
                                bos.write(CERT_DER)
                                bos.close()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }

                        }

                        var keyFnPath = toInsertCertFolder + "/" + "signPri.key"
                        file = File(keyFnPath)
                        if (!file.exists()) {
                            try {
                                file.createNewFile()    //키 파일을 만든다
                                val bos = FileOutputStream(file)
                                bos.write(CERT_PRI)
                                bos.close()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }

                        }

                        // The KMC, KMP and CAP arrays must be present in the bundle, while an
                        // empty array only skips its file.
                        if (String(CERT_KMCDER!!) != "") {
                            val keyFnPath = toInsertCertFolder + "/" + "kmCert.der"
                            file = File(keyFnPath)
                            if (!file.exists()) {
                                try {
                                    file.createNewFile()    //키 파일을 만든다
                                    val bos = FileOutputStream(file)
                                    bos.write(CERT_KMCDER)
                                    bos.close()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }

                            }
                        }

                        if (String(CERT_PUB!!) != "") {
                            val keyFnPath = toInsertCertFolder + "/" + "kmPri.key"
                            file = File(keyFnPath)
                            if (!file.exists()) {
                                try {
                                    file.createNewFile()    //키 파일을 만든다
                                    val bos = FileOutputStream(file)
                                    bos.write(CERT_PUB)
                                    bos.close()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }

                            }
                        }

                        if (String(CERT_CA!!) != "") {
                            val keyFnPath = toInsertCertFolder + "/" + "CaPubs"
                            file = File(keyFnPath)
                            if (!file.exists()) {
                                try {
                                    file.createNewFile()    //키 파일을 만든다
                                    val bos = FileOutputStream(file)
                                    bos.write(CERT_CA)
                                    bos.close()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            }
                        }

                        DLog.d(this, "1개의 공동인증서 저장 완료")
                        val resultJson = JSONObject()
                        resultJson.put("event_name", "onResultCertProvider")
                        resultJson.put("type", 45)
                        resultJson.put("data", "1개의 공동인증서 저장 완료")

                        val data = resultJson.toString()

                        Util.sendCoreEvent(0, -1, 1003, data)
                    }else{
                        //간편인증서 저장
                        var signCert = clientCert.getByteArray("CERT_CER_BYTES")
                        // The PRIV branch reads the four arrays stored under CERT_CER_BYTES,
                        // CERT_PRI_BYTES, CERT_PRIP_BYTES and CERT_PRIB_BYTES.
                        var signPriN = clientCert.getByteArray("CERT_PRI_BYTES")
                        var signPriP = clientCert.getByteArray("CERT_PRIP_BYTES")
                        var signPriB = clientCert.getByteArray("CERT_PRIB_BYTES")

                        val privFolder = App.mainActivity.applicationInfo.dataDir + "/" + "PRIV"
                        var file = File(privFolder)
                        if (!file.exists()){
                            file.mkdir()
                        }

                        val kicaFolder = App.mainActivity.applicationInfo.dataDir + "/" + "PRIV/KICA"
                        file = File(kicaFolder)
                        if (!file.exists()){
                            file.mkdir()
                        }

                        val toInsertFolder = kicaFolder + File.separator + targetCertName
                        // On the PRIV side only the name is checked, since the parent folder is
                        // fixed.
                        if (!isChildPath(kicaFolder, toInsertFolder)) {
                            continue
                        }
                        file = File(toInsertFolder)
                        if (file.exists()){
                            var childFiles = file.listFiles()!!
                            for (eachFile in childFiles){
                                eachFile.delete()
                            }
                            file.delete()    //기존에 저장되었던 디렉토리를 삭제하고
                        }

                        /**
                         * FOLDER 준비 시작
                         **/
                        file.mkdir()    //새로운 디렉토리를 만든다

                        /**
                         * signCert -> signPriN -> signPriP -> signPriB 순으로 최대 4개 파일 생성
                         **/
                        val certFnPath = toInsertFolder + "/" + "signCert"
                        file = File(certFnPath)
                        if (!file.exists()){
                            try {
                                file.createNewFile()    //der 파일을 만들고
                                val bos = FileOutputStream(file)
                                bos.write(signCert)
                                bos.close()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }

                        var keyFnPath = toInsertFolder + "/" + "signPriN"
                        file = File(keyFnPath)
                        if (!file.exists()){
                            try {
                                file.createNewFile()    //키 파일을 만든다
                                val bos = FileOutputStream(file)
                                bos.write(signPriN)
                                bos.close()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }

                        // The P and B key arrays must be present, and an empty one skips its file.
                        if (String(signPriP!!) != ""){
                            keyFnPath = toInsertFolder + "/" + "signPriP"
                            file = File(keyFnPath)
                            if (!file.exists()){
                                try {
                                    file.createNewFile()    //키 파일을 만든다
                                    val bos = FileOutputStream(file)
                                    bos.write(signPriP)
                                    bos.close()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            }
                        }

                        if (String(signPriB!!) != ""){
                            keyFnPath = toInsertFolder + "/" + "signPriB"
                            file = File(keyFnPath)
                            if (!file.exists()){
                                try {
                                    file.createNewFile()    //키 파일을 만든다
                                    val bos = FileOutputStream(file)
                                    bos.write(signPriB)
                                    bos.close()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            }
                        }

                        // Each saved certificate sends its own type 45 event.
                        DLog.d(this, "1개의 간편인증서 저장 완료")
                        val resultJson = JSONObject()
                        resultJson.put("event_name", "onResultCertProvider")
                        resultJson.put("type", 45)
                        resultJson.put("data", "1개의 간편인증서 저장 완료")

                        val data = resultJson.toString()

                        Util.sendCoreEvent(0, -1, 1003, data)
                    }
                }
                /** 해당 인증서가 앱에서 관리하는 인증서가 맞음 (certName 일치) 처리 종료 **/
            }
            /** 해당 인증서가 앱에서 관리하는 인증서가 맞는지 g_listCertProvider 모두 체크 종료 **/
        }
        /**
         * 인증서 저장 메인 로직 종료
         **/
    }

    /**
     * Prefix test on canonical paths with a trailing separator. For example, base "/d/NPKI"
     * accepts "/d/NPKI/KICA" and "/d/NPKI/KICA/x" but not "/d/NPKI2" or "/d/NPKI" itself. Unlike
     * isDirectChild, it accepts any depth.
     */
    private fun isChildPath(basePath: String, targetPath: String): Boolean {
        return try {
            val base = File(basePath).canonicalPath
            val target = File(targetPath).canonicalPath
            target.startsWith(base + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    @Throws(JSONException::class)
    fun sendCertContentD(certName: String?) {
        // Sends one NPKI certificate from app data to every available provider through
        // setCertProvider. It needs at least one provider and one loaded certificate, and reports
        // 13 when either is missing. It takes the issuer name from signCert.der and proceeds only
        // when that name is one of the eight folder names. Then it reads the five files and
        // reports 11 or 12 for each provider.
        DLog.d(this, "sendCertContentD: $certName")
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            val packageList = PossibleProvider()
            if (packageList.size > 0) {
                // getCertCountD reloads and waits. With a selected DN set, the count covers only
                // that certificate.
                if (getCertCountD() > 0) {
                    if (certName == null || certName == "") { // 선택한 인증서가 잘못 됨
                        return
                    }

                    val dataDir = App.instance.applicationInfo.dataDir
                    val stringArr = arrayOf(
                        "/NPKI/CrossCert/USER",
                        "/NPKI/INIPASS/USER",
                        "/NPKI/KICA/USER",
                        "/NPKI/KISA/USER",
                        "/NPKI/NCASign/USER",
                        "/NPKI/DalroNia/USER",
                        "/NPKI/TradeSign/USER",
                        "/NPKI/yessign/USER",
                    )
                    var certType = ""
                    // 0..7 covers the eight entries of stringArr. A folder that cannot be listed
                    // is skipped.
                    for (i in 0..7) { // 인증서 종류별 인증서 검색
                        val fileList = File(dataDir + stringArr[i]).listFiles() ?: continue
                        for (file in fileList) {
                            if (file.name == certName) { // 해당 인증서 발급기관 확인
                                val delimiter = File.separator
                                val certPath = dataDir + stringArr[i] + delimiter + certName + delimiter + "signCert.der"
                                val file = File(certPath)
                                val derBytes = ByteArray(file.length().toInt())
                                try {
                                    val `in` = BufferedInputStream(FileInputStream(file))
                                    `in`.read(derBytes, 0, derBytes.size)
                                    `in`.close()
                                } catch (e: FileNotFoundException) {
                                    e.printStackTrace()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                                val derStr = String(derBytes)

                                if (derStr != "") {
                                    try {
                                        val ksCert = KSCertificate(derBytes, certName)
                                        // The issuer name read from the file decides the folder
                                        // used below, whichever issuer folder the file was found
                                        // in.
                                        certType = ksCert.issuerName
                                    } catch (e: KSException) {
                                        e.printStackTrace()
                                        DLog.d(this, "공동인증서 정보 확인 실패")
                                        val jObj = JSONObject()
                                        jObj.put("event_name", "onResultCertProvider")
                                        jObj.put("type", 14)
                                        jObj.put("data", "공동인증서 정보 확인 실패")
                                        Util.sendCoreEvent(0, -1, 1003, jObj.toString())
                                    }
                                } else {
                                    DLog.d(this, "공동인증서 정보 확인 실패")
                                    val jObj = JSONObject()
                                    jObj.put("event_name", "onResultCertProvider")
                                    jObj.put("type", 14)
                                    jObj.put("data", "공동인증서 정보 확인 실패")
                                    Util.sendCoreEvent(0, -1, 1003, jObj.toString())
                                }
                                break
                            }
                        }
                    }
                    if (certType != "") {
                        val certTypeList =
                            listOf("CrossCert", "INIPASS", "KICA", "KISA", "NCASign", "DalroNia", "TradeSign", "yessign")
                        // An issuer name outside the eight folder names ends the method without an
                        // event.
                        if (certTypeList.indexOf(certType) != -1) {
                            val certPath = dataDir + "/NPKI/" + certType + "/USER/" + certName // 선택된 인증서 경로
                            val certFileName = File(certPath).name

                            val derPath = "$certPath/signCert.der"
                            val keyPath = "$certPath/signPri.key"
                            val kmDerPath = "$certPath/kmCert.der"
                            val kmKeyPath = "$certPath/kmPri.key"
                            val kmcPath = "$certPath/CaPubs"
                            var certKey = ByteArray(0)
                            var certDer = ByteArray(0)
                            var certKmKey = ByteArray(0)
                            var certKmDer = ByteArray(0)
                            var certKmc = ByteArray(0)

                            var file = File(derPath)
                            certDer = ByteArray(file.length().toInt())
                            try {
                                val `in` = BufferedInputStream(FileInputStream(file))
                                `in`.read(certDer, 0, certDer.size)
                                `in`.close()
                            } catch (e: FileNotFoundException) {
                                e.printStackTrace()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                            file = File(keyPath)
                            certKey = ByteArray(file.length().toInt())
                            try {
                                val `in` = BufferedInputStream(FileInputStream(file))
                                `in`.read(certKey, 0, certKey.size)
                                `in`.close()
                            } catch (e: FileNotFoundException) {
                                e.printStackTrace()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                            file = File(kmDerPath)
                            if (file.exists()) {
                                certKmDer = ByteArray(file.length().toInt())
                                try {
                                    val `in` = BufferedInputStream(FileInputStream(file))
                                    `in`.read(certKmDer, 0, certKmDer.size)
                                    `in`.close()
                                } catch (e: FileNotFoundException) {
                                    e.printStackTrace()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            } else {
                                // Missing optional files become empty arrays, so the bundle always
                                // carries every key. listCertContentD and saveCertContentD in a
                                // receiving copy of this code dereference these keys with !!.
                                certKmDer = "".toByteArray()
                            }
                            file = File(kmKeyPath)
                            if (file.exists()) {
                                certKmKey = ByteArray(file.length().toInt())
                                try {
                                    val `in` = BufferedInputStream(FileInputStream(file))
                                    `in`.read(certKmKey, 0, certKmKey.size)
                                    `in`.close()
                                } catch (e: FileNotFoundException) {
                                    e.printStackTrace()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            } else {
                                certKmKey = "".toByteArray()
                            }
                            file = File(kmcPath)
                            if (file.exists()) {
                                certKmc = ByteArray(file.length().toInt())
                                try {
                                    val `in` = BufferedInputStream(FileInputStream(file))
                                    `in`.read(certKmc, 0, certKmc.size)
                                    `in`.close()
                                } catch (e: FileNotFoundException) {
                                    e.printStackTrace()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            } else {
                                certKmc = "".toByteArray()
                            }
                            val bundle = Bundle()
                            bundle.putByteArray("CERT_FILE_NAME", certFileName.toByteArray())
                            bundle.putByteArray("CERT_FILE_SORT", certType.toByteArray())
                            bundle.putByteArray("CERT_DER_BYTES", certDer)
                            bundle.putByteArray("CERT_KEY_BYTES", certKey)
                            bundle.putByteArray("CERT_KMC_BYTES", certKmDer)
                            bundle.putByteArray("CERT_KMP_BYTES", certKmKey)
                            bundle.putByteArray("CERT_CAP_BYTES", certKmc)

                            // Each provider gets its own success or failure event. A provider is
                            // marked failed only when its call throws.
                            for (packageName in packageList) {
                                val packageUri = Uri.parse(packageName)
                                try {
                                    App.instance.contentResolver.call(packageUri, "setCertProvider", certFileName, bundle)
                                    DLog.d(this, "$packageName - 전송성공")
                                    val jObj = JSONObject()
                                    jObj.put("event_name", "onResultCertProvider")
                                    jObj.put("type", 11)
                                    jObj.put("data", "전송성공")
                                    Util.sendCoreEvent(0, -1, 1003, jObj.toString())
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    DLog.d(this, "$packageName - 전송실패")
                                    val jObj = JSONObject()
                                    jObj.put("event_name", "onResultCertProvider")
                                    jObj.put("type", 12)
                                    jObj.put("data", "전송실패")
                                    Util.sendCoreEvent(0, -1, 1003, jObj.toString())
                                }
                            }
                        } else { // 공동인증서 종류가 이상함
                            return
                        }
                    } else { // 공동인증서 종류가 없음
                        return
                    }
                } else { // 저장된 인증서가 없음
                    DLog.d(this, "저장된 공동인증서가 없습니다.")
                    val jObj = JSONObject()
                    jObj.put("event_name", "onResultCertProvider")
                    jObj.put("type", 13)
                    jObj.put("data", "저장된 공동인증서가 없습니다.")
                    Util.sendCoreEvent(0, -1, 1003, jObj.toString())
                }
            } else { // 전송 가능한 프로바이더가 없음
                DLog.d(this, "전송 가능한 프로바이더가 없습니다.")
                val jObj = JSONObject()
                jObj.put("event_name", "onResultCertProvider")
                jObj.put("type", 13)
                jObj.put("data", "전송 가능한 프로바이더가 없습니다.")
                Util.sendCoreEvent(0, -1, 1003, jObj.toString())
            }
        }
    }

    @Throws(Exception::class)
    fun sendCertPRIVContentD(certName: String?) {
        // PRIV counterpart of sendCertContentD. It needs a provider and a non-zero count from
        // DEzCertificationManager, reads signCert and signPriN plus the optional signPriP and
        // signPriB from dataDir/PRIV/KICA/<name>, and calls setCertPRIVProvider. It reports 21 or
        // 22 per provider, and 23 when nothing can be sent.
        DLog.d(this, "sendCertPRIVContentD: $certName")
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            val packageList = PossibleProvider()
            if (packageList.size > 0) {
                if (DEzCertificationManager.getEzcertCertificateCountD() > 0) {
                    if (certName == null || certName == "") { // 선택한 인증서가 잘못 됨
                        return
                    }
                    val dataDir = App.instance.applicationInfo.dataDir
                    // certName is joined into the path without a folder check, so it must be a
                    // plain folder name.
                    val certPath = "$dataDir/PRIV/KICA/$certName" // 선택된 인증서 경로
                    val certFileName = File(certPath).name

                    val derPath = "$certPath/signCert"
                    val keyPath = "$certPath/signPriN"
                    val keyPPath = "$certPath/signPriP"
                    val keyBPath = "$certPath/signPriB"
                    var certKey = ByteArray(0)
                    var certDer = ByteArray(0)
                    var certKeyP = ByteArray(0)
                    var certKeyB = ByteArray(0)
                    var file = File(derPath)
                    certDer = ByteArray(file.length().toInt())
                    try {
                        val `in` = BufferedInputStream(FileInputStream(file))
                        `in`.read(certDer, 0, certDer.size)
                        `in`.close()
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    file = File(keyPath)
                    certKey = ByteArray(file.length().toInt())
                    try {
                        val `in` = BufferedInputStream(FileInputStream(file))
                        `in`.read(certKey, 0, certKey.size)
                        `in`.close()
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    file = File(keyPPath)
                    if (file.exists()) {
                        certKeyP = ByteArray(file.length().toInt())
                        try {
                            val `in` = BufferedInputStream(FileInputStream(file))
                            `in`.read(certKeyP, 0, certKeyP.size)
                            `in`.close()
                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    } else {
                        certKeyP = "".toByteArray()
                    }
                    file = File(keyBPath)
                    if (file.exists()) {
                        certKeyB = ByteArray(file.length().toInt())
                        try {
                            val `in` = BufferedInputStream(FileInputStream(file))
                            `in`.read(certKeyB, 0, certKeyB.size)
                            `in`.close()
                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    } else {
                        certKeyB = "".toByteArray()
                    }

                    // This bundle has no CERT_FILE_SORT key, unlike the NPKI send.
                    val bundle = Bundle()
                    bundle.putByteArray("CERT_FILE_NAME", certFileName.toByteArray())
                    bundle.putByteArray("CERT_CER_BYTES", certDer)
                    bundle.putByteArray("CERT_PRI_BYTES", certKey)
                    bundle.putByteArray("CERT_PRIP_BYTES", certKeyP)
                    bundle.putByteArray("CERT_PRIB_BYTES", certKeyB)

                    for (packageName in packageList) {
                        val packageUri = Uri.parse(packageName)
                        try {
                            App.instance.contentResolver.call(packageUri, "setCertPRIVProvider", certFileName, bundle)
                            DLog.d(this, "$packageName - 전송성공")
                            val jObj = JSONObject()
                            jObj.put("event_name", "onResultCertProvider")
                            jObj.put("type", 21)
                            jObj.put("data", "전송성공")
                            Util.sendCoreEvent(0, -1, 1003, jObj.toString())
                        } catch (e: Exception) {
                            DLog.d(this, "$packageName - 전송실패")
                            val jObj = JSONObject()
                            jObj.put("event_name", "onResultCertProvider")
                            jObj.put("type", 22)
                            jObj.put("data", "전송실패")
                            Util.sendCoreEvent(0, -1, 1003, jObj.toString())
                        }
                    }
                } else { // 저장된 인증서가 없음
                    DLog.d(this, "저장된 간편인증서가 없습니다.")
                    val jObj = JSONObject()
                    jObj.put("event_name", "onResultCertProvider")
                    jObj.put("type", 23)
                    jObj.put("data", "저장된 간편인증서가 없습니다.")
                    Util.sendCoreEvent(0, -1, 1003, jObj.toString())
                }
            } else { // 전송 가능한 프로바이더가 없음
                DLog.d(this, "전송 가능한 프로바이더가 없습니다.")
                val jObj = JSONObject()
                jObj.put("event_name", "onResultCertProvider")
                jObj.put("type", 23)
                jObj.put("data", "전송 가능한 프로바이더가 없습니다.")
                Util.sendCoreEvent(0, -1, 1003, jObj.toString())
            }
        }
    }

    fun setCertInfo(nCertIndex: Int, strCertDN: String?, certPassword: String?) {
        // Clears both fields first, so a null argument leaves them empty rather than stale. The
        // password is stored encrypted, and the !! requires encodingStrEncrypt to return a value.
        // setCertInfoD below does exactly the same.
        this.strCertDN = ""
        this.certPassword = ""
        if (strCertDN != null) {
            this.strCertDN = strCertDN
        }
        if (certPassword != null) {
            val x = DEncryptionManager.encodingStrEncrypt(certPassword)!!
            this.certPassword = x
        }
        this.nCertIndex = nCertIndex
    }

    fun setCertInfoD(nCertIndex: Int, strCertDN: String?, certPassword: String?) {
        this.strCertDN = ""
        this.certPassword = ""
        if (strCertDN != null) {
            this.strCertDN = strCertDN
        }
        if (certPassword != null) {
            val x = DEncryptionManager.encodingStrEncrypt(certPassword)!!
            this.certPassword = x
        }
        this.nCertIndex = nCertIndex
    }

    fun setCertPasswordD(_password: String) { // 인증서 비밀번호를 암호화하여 저장
        // A failed encryption stores an empty password instead of throwing, unlike setCertInfo.
        val cp = DEncryptionManager.encodingStrEncrypt(_password)
        if (cp != null) {
            certPassword = cp
        } else {
            certPassword = ""
        }
    }

    fun setCertSyncBackupD() {
        // Backs up dataDir/NPKI into <saved Documents tree>/.CERT_BACKUP/NPKI. Above Q with a
        // saved Documents URI, it creates .CERT_BACKUP and NPKI when missing, and starts
        // copyCertBackupD on a new thread only when the backup NPKI document reports a non-zero
        // length. Otherwise it reports 73, or 74 when the tree is gone. Without such a URI it
        // opens the picker with request code 20110.
        DLog.d(this, "setCertSyncBackup")
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            val value = DGlobalDataUtil.getPreferenceString(App.mainActivity, "SETTING_KEY_STRING_DOCUMENTS_URI")
            if (value != null && value.isNotEmpty() && "Documents".equals(value.substring(value.length - 9), ignoreCase = true)) {
                val npkiFilePath = "${App.mainActivity.applicationInfo.dataDir}/NPKI"
                val npkiFile = File(npkiFilePath)
                if (!npkiFile.exists()) npkiFile.mkdir()
                val uri = Uri.parse(value)
                val fileFromUri = DocumentFile.fromTreeUri(App.mainActivity, uri)
                fileFromUri!!.let {
                    if (!it.exists()) {
                        val jsonObj = JSONObject()
                        jsonObj.put("event_name", "onResultCertProvider")
                        jsonObj.put("type", 74)
                        jsonObj.put("data", "폴더삭제됨")
                        val str = jsonObj.toString()
                        Util.sendCoreEvent(0, -1, 1003, str)
                        DGlobalDataUtil.setPreferenceString(App.mainActivity, "SETTING_KEY_STRING_DOCUMENTS_URI", "")
                        return
                    }
                    val files = it.listFiles()
                    // .CERT_BACKUP is created only when findFile misses it; an empty tree also
                    // misses it.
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
                        isCopyCert2Success = true
                        if (certBackup.findFile("NPKI") != null) {
                            val npki = certBackup.findFile("NPKI")
                            if (npki!!.length() > 0) {
                                isExist = true
                                DPopupManager.showIndicatorD("")
                                // copyCertBackupD hides the indicator shown on the line above and
                                // sends the result event.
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
                return
            }
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE) // "android.intent.action.OPEN_DOCUMENT_TREE"
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            val dirFile = DocumentFile.fromTreeUri(App.mainActivity.applicationContext, Uri.parse(DOCUMENTS_URI))
            // The literal extra name is the value of DocumentsContract.EXTRA_INITIAL_URI, which
            // the other pickers use by constant.
            dirFile?.let { if (it.uri.toString().isNotEmpty()) intent.putExtra("android.provider.extra.INITIAL_URI", dirFile.uri) }
            App.mainActivity.startActivityForResult(intent, 20110)
        }
    }

    fun setEzCertSyncBackupD() {
        // PRIV counterpart of setCertSyncBackupD. It backs up dataDir/PRIV into .CERT_BACKUP/PRIV
        // through copyEzCertBackupD, reports 103 or 104, and opens the picker with request code
        // 20210.
        DLog.d(this, "setEzCertSyncBackupD")
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            val value = DGlobalDataUtil.getPreferenceString(App.mainActivity, "SETTING_KEY_STRING_DOCUMENTS_URI")
            if (value != null && value.isNotEmpty() && "Documents".equals(value.substring(value.length - 9), ignoreCase = true)) {
                val privFilePath = "${App.mainActivity.applicationInfo.dataDir}/PRIV"
                val privFile = File(privFilePath)
                if (!privFile.exists()) privFile.mkdir()
                val uri = Uri.parse(value)
                val fileFromUri = DocumentFile.fromTreeUri(App.mainActivity, uri)
                fileFromUri!!.let {
                    if (!it.exists()) {
                        val jsonObj = JSONObject()
                        jsonObj.put("event_name", "onResultCertProvider")
                        jsonObj.put("type", 104)
                        jsonObj.put("data", "폴더삭제됨")
                        val str = jsonObj.toString()
                        Util.sendCoreEvent(0, -1, 1003, str)
                        DGlobalDataUtil.setPreferenceString(App.mainActivity, "SETTING_KEY_STRING_DOCUMENTS_URI", "")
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
                        isCopyCert2Success = true
                        if (certBackup.findFile("PRIV") != null) {
                            val npki = certBackup.findFile("PRIV")
                            // Same content gate as the NPKI backup: the copy starts only when the
                            // backup PRIV document reports a non-zero length.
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
            val dirFile = DocumentFile.fromTreeUri(App.mainActivity.applicationContext, Uri.parse(DOCUMENTS_URI))
            dirFile?.let { if (it.uri.toString().isNotEmpty()) intent.putExtra("android.provider.extra.INITIAL_URI", dirFile.uri) }
            App.mainActivity.startActivityForResult(intent, 20210)
        }
    }
    private fun copyCertBackupD(certBackup: DocumentFile, npkiFilePath: String) {
        // Replaces the backup NPKI folder with the contents of npkiFilePath. An empty backup
        // folder is copied into directly. A non-empty one has every child deleted first, and the
        // copy runs only when all deletes succeeded and the folder then lists empty. On the UI
        // thread it hides the indicator and sends type 72 with a saved text when content is left,
        // shows a failure toast when nothing is left, and sends 73 when the copy was skipped or
        // failed.
        var moveResult = false
        var npki: DocumentFile? = null
        if (certBackup.findFile("NPKI") == null) {
            npki = certBackup.createDirectory("NPKI")
        }
        // The lookup covers the usual case where setCertSyncBackupD already created NPKI.
        if (npki == null) npki = certBackup.findFile("NPKI")
        npki?.let { iNpki ->
            val npkiFiles = iNpki.listFiles()
            if (npkiFiles.isEmpty()) {
                moveResult = copyFileFromFileToDocumentFileD(npkiFilePath, iNpki)
            } else {
                //모두 삭제 후 복사
                var allDelete = true
                for (npkiFile in npkiFiles) {
                    if (!npkiFile.delete()) {
                        allDelete = false
                    }
                }
                // Re-listing catches children that remain even though delete reported success.
                if (iNpki.listFiles().isNotEmpty()) {
                    allDelete = false
                }
                if (allDelete) moveResult = copyFileFromFileToDocumentFileD(npkiFilePath, iNpki)
            }
        }

        App.mainActivity.runOnUiThread {
            DPopupManager.hideIndicatorD()
        }

        var isExist = false
        if (moveResult) {
            // npki is non-null whenever moveResult is true, because the copy runs only inside
            // npki?.let.
            val npkiFiles = npki!!.listFiles()
            if (npkiFiles.isNotEmpty()) {
                if (certBackup.findFile("NPKI") != null) {
                    val npki = certBackup.findFile("NPKI")
                    if (npki!!.length() > 0) {
                        isExist = true
                        App.mainActivity.runOnUiThread {
                            val jsonObj = JSONObject()
                            jsonObj.put("event_name", DSystemConst.CORE_EVENT_STR_CERT_PROVIDER)
                            // Type 72 here carries a saved text, while runSetCertSyncBackup sends
                            // 72 with a failure text.
                            jsonObj.put("type", 72)
                            jsonObj.put("data", "공동인증서가 저장되었습니다.")
                            val str = jsonObj.toString()
                            Util.sendCoreEvent(0, -1, DSystemConst.CORE_EVENT_CERT_PROVIDER, str, null, false)
                        }
                    }
                }

                if (!isExist) {
                    App.mainActivity.runOnUiThread {
                        DPopupManager.showToastPopupD("공동인증서 저장에 실패했습니다.", 0)
                    }
                }
            } else {
                App.mainActivity.runOnUiThread {
                    DPopupManager.showToastPopupD("공동인증서 저장에 실패했습니다.", 0)
                }
            }
        } else {
            App.mainActivity.runOnUiThread {
                val jsonObj = JSONObject()
                jsonObj.put("event_name", DSystemConst.CORE_EVENT_STR_CERT_PROVIDER)
                jsonObj.put("type", 73)
                jsonObj.put("data", "저장된 공동인증서가 없습니다.")
                val str = jsonObj.toString()
                Util.sendCoreEvent(0, -1, DSystemConst.CORE_EVENT_CERT_PROVIDER, str, null, false)
            }
        }
    }
    private fun copyEzCertBackupD(certBackup: DocumentFile, privFilePath: String) {
        // Same flow as copyCertBackupD for PRIV. It sends 102 with a saved text after a copy that
        // leaves content, and 103 when the copy was skipped or failed. runSetEzCertSyncBackup uses
        // 102 for its failure event.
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
                if (iPriv.listFiles().isNotEmpty()) {
                    allDelete = false
                }
                // The copy runs only after every old backup file is gone, so the backup never
                // mixes old and new files.
                if (allDelete) moveResult = copyFileFromFileToDocumentFileD(privFilePath, iPriv)
            }
        }

        App.mainActivity.runOnUiThread {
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
                        App.mainActivity.runOnUiThread {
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
                    App.mainActivity.runOnUiThread {
                        DPopupManager.showToastPopupD("간편인증서 저장에 실패했습니다.", 0)
                    }
                }
            } else {
                App.mainActivity.runOnUiThread {
                    DPopupManager.showToastPopupD("간편인증서 저장에 실패했습니다.", 0)
                }
            }
        } else {
            App.mainActivity.runOnUiThread {
                val jsonObj = JSONObject()
                jsonObj.put("event_name", DSystemConst.CORE_EVENT_STR_CERT_PROVIDER)
                jsonObj.put("type", 103)
                jsonObj.put("data", "저장된 간편인증서가 없습니다.")
                val str = jsonObj.toString()
                Util.sendCoreEvent(0, -1, DSystemConst.CORE_EVENT_CERT_PROVIDER, str, null, false)
            }
        }
    }

    /**
     * One row of the provider table in PossibleProvider: a short platform tag used in logs, the
     * package checked for a launch intent, and the content URI that is called.
     */
    class ppl(var platform: String, var packageName: String, var provider: String)

    /**
     * Turns the numbered messages from sendCertMessage into JSON core events with code 1003 on the
     * main looper. Each event goes to the view id in arg1, or to the current viewId when arg1 is
     * 0. Numbers without a case, such as 12 or -1, produce no event.
     */
    class CertificationHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val requestViewId = msg.arg1
            // 0 means no view was given, so a view whose id really is 0 also resolves to the
            // current viewId.
            val viewId = if (requestViewId == 0) DCertificationManager.getViewId() else requestViewId
            when (msg.what) {
                0 -> {
                    val strEvent = "NOTI_CERT_CONFIRM_NUMBER_FAIL"
                    val jsonObj = JSONObject()
                    jsonObj.put("event_name", strEvent)
                    // Both confirm-number events carry userRandomNumber, which
                    // runRequestCertConfirmNumber set before posting.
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
                    // copiedCertDn was stored by importCertificateD just before it posted 3; it is
                    // empty when parsing failed.
                    jsonObj.put("certDn", copiedCertDn)
                    val result = jsonObj.toString()
                    Util.sendCoreEvent(viewId, -1, 1003, result)
                    return //getCopiedCertDn() 공동인증서 가져오기 결과로 받아온 공동인증서의 DN값
                }

                // 4 comes from the PT115 import result and reuses the copy-fail event name with a
                // fixed instruction text.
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
                    jsonObj.put("data", resultMessage)
                    // The issue and update fail events for 5 and 7 also carry resultCode, while 9
                    // and 11 carry only the message.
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
                    // 10 uses the same event name as 6, so a receiver cannot tell the two issue
                    // paths apart by name.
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
     * Reads one request object into fields. orgCode and consentInfo (serialized back to a string)
     * come from the top level. The agreement text, URL, nonce and the five boolean flags come from
     * ucpidRequestInfo and its userAgreeInfo. Each getter used throws JSONException for a missing
     * or mistyped key, which MydataCertSign turns into a null result.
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

        /**
         * Parsing happens in the constructor, so a failed parse throws before any half-filled
         * parser reaches the caller.
         */
        init {
            parse(obj)
        }

        private fun parse(json: JSONObject) {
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
            // consentInfo keeps the whole consent object as JSON text; MydataCertSign signs its
            // UTF-8 bytes.
            consentInfo = json.getJSONObject("consentInfo").toString()
        }
    }
}
