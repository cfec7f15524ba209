/*
 * Drives fingerprint-protected certificate registration, checking, signing and deletion through a
 * single shared FingerprintCertManager instance, and reports the outcome to the web layer as JSON
 * events via Util.sendCoreEvent. Each entry point calls initFCM to build a fresh manager, then
 * resolves the target certificate into DCertificationManager.iFingerSelectIndex or takes it from
 * DCertificationManager.userCerts. It then emits an "onFingerprintOpen" event and starts an
 * operation whose outcome arrives later through the Callback methods. sendResult reads
 * strReturnValue, which the starting call set, to decide between the add and check outcomes, and
 * the main-looper handler turns returnCode or resultString into the final event. Error state lives
 * in lastErrorCode and lastErrorString, which initFCM and sendResult reset.
 */
package com.obvatro.manager

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.annotation.RequiresApi
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.view.DFingerprintCertManagerDialogFragment
import com.selvetra.ks.KSBase64
import com.selvetra.ks.KSCertificate
import com.dalronia.certmanager.FingerprintCertManager
import com.dalronia.securedata.SecureData
import java.util.Vector
import org.json.JSONObject

/**
 * 생체인증서 매니저
 */
object DBioCertificationManager : FingerprintCertManager.Callback {
    enum class ERROR {
        ERROR_API_LEVEL_UNDER_23,                       // -2000
        ERROR_NO_KEY_FILE,                              // -2001 키 파일 없음
        ERROR_NO_EXIST_CERT_DN;                         // -2002 선택한 인증서가 없음
        /**
         * Maps each constant by its position to a negative code: ERROR_API_LEVEL_UNDER_23 (ordinal
         * 0) gives (0 + 2000) * -1 = -2000, ERROR_NO_KEY_FILE gives -2001 and
         * ERROR_NO_EXIST_CERT_DN gives -2002. Reordering or inserting entries changes these codes.
         */
        fun getErrorCode() = (ordinal + 2000) * -1
    }
    /**
     * Target passed to every Util.sendCoreEvent call in this object. It stays -1 until a caller
     * assigns it.
     */
    var viewId = -1
    /**
     * Read by the handler when NOTI_BIOCERT_RESULT is processed, not when it is posted. It must
     * therefore be set before the message is sent.
     */
    var returnCode = 1
    /**
     * Carries the decoded mydata signature to the handler. clearErrorData empties it.
     */
    var resultString = ""


    /**
     * Posts onto the main looper, so result events go out on the main thread even when sendResult
     * runs from a library callback on another thread.
     */
    class BioCertificationHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when(msg.what) {
                NOTI_BIOCERT_RESULT -> {
                    // Only RESULT_FAIL (-1) maps to "FAIL". Any other value, including the initial
                    // 1, is reported as "SUCCESS".
                    val strResultStringForScript = if (returnCode == RESULT_FAIL) "FAIL" else "SUCCESS"
                    val scriptMessage =
                        JSONObject().put("event_name", "onFingerprintResult").put("data", strResultStringForScript)

                    Util.sendCoreEvent(viewId, -1, 1003, scriptMessage.toString())
                }
                NOTI_BIOCERT_MYDATA_RESULT -> {
                    val scriptMessage = JSONObject().put("event_name", "onFingerprintMyDataResult")
                        .put("data", resultString)

                    Util.sendCoreEvent(viewId, -1, 1003, scriptMessage.toString())
                }
            }
        }
    }


    /**
     * Message "what" values dispatched by BioCertificationHandler.
     */
    const val NOTI_BIOCERT_RESULT = 9900
    const val NOTI_BIOCERT_MYDATA_RESULT = 9901
    const val RESULT_FAIL = -1
    const val RESULT_SUCCESS = 1
    /**
     * Chooses how authentication is surfaced. When true, this object is the library callback and
     * forwards events to script. When false, the dialog fragment is the callback and is shown
     * instead.
     */
    val usePopupEvent = true
    /**
     * The two values of strReturnValue that sendResult branches on when a signing callback
     * completes.
     */
    const val STR_FINGER_ADD = "FINGER_ADD"
    const val STR_FINGER_CHECK = "FINGER_CHECK"
    /**
     * Resolved once, on first access of this object, from App.instance.
     */
    var appContext: Context = App.instance.applicationContext
    var certificationManager: DCertificationManager
    /**
     * Replaced on every initFCM call, so any state held by a previous instance (callback, list
     * cache) is dropped.
     */
    var fcm: FingerprintCertManager? = null
    /**
     * Records which flow started the pending operation. It must be assigned before the library
     * call, because sendResult compares it when the asynchronous callback arrives.
     */
    var strReturnValue = ""
    val handler = BioCertificationHandler()

    /**
     * Counts failed and errored authentication attempts since the last initFCM in event mode. Its
     * value is sent with each failure event.
     */
    var errorCount = 0

    /**
     * Requires App.mainActivity to exist when this object is first touched; otherwise
     * initialization of the object fails.
     */
    init {
        certificationManager = App.mainActivity.certificationManager
    }

    /**
     * A single fragment instance shared by every operation, created along with the object.
     */
    @SuppressLint("StaticFieldLeak")
    val fingerprintDialogFragment = DFingerprintCertManagerDialogFragment()

    /**
     * 에러 코드
     */
    var lastErrorCode = -1

    /**
     * 에러 문자열
     */
    var lastErrorString = ""

    /**
     * 생체인식 인증서 서명 결과
     */
    var fingerprintResultValue = ByteArray(0)

    /**
     * 생체인식 인증서 서명 결과 코드
     */
    var fingerprintResultCode = 0

    /**
     * fcm을 초기화할때 에러관련 초기화 진행
     */
    fun clearErrorData() {
        // Resets to 0, not to the field's initial -1. After a successful initFCM,
        // checkAvailableFingerprintServiceD therefore reports 0.
        lastErrorCode = 0
        lastErrorString = ""
        resultString = ""
    }


    /**
     * Resolves a fingerprint certificate for the DN and stores its index in
     * DCertificationManager.iFingerSelectIndex without starting authentication. It returns true
     * only when a registered certificate matches.
     */
    fun rtnFingerprintD(_certDn: String): Boolean {
        if (initFCM() < 0) {
            return false
        }
        // These two codes from the library init short-circuit every lookup.
        // getFingerprintCertCount also returns 0 for them.
        if ((lastErrorCode == -5004) or
            (lastErrorCode == -5005)
        ) {
            return false
        }
        if (getFingerprintCertCount() > 0) {
            // The index becomes -1 only when both the stored login DN and the argument are empty.
            // Otherwise the argument is looked up, and an empty argument falls back to strCertDN
            // inside getFingerCertIndexBySubDN. Example: strCertDN "A", _certDn "" gives the index
            // of "A".
            val strReturnCertDN = if ((DCertificationManager.strCertDN!!.isEmpty()) and (_certDn.isNullOrEmpty())
            ) {
                -1
            } else {
                getFingerCertIndexBySubDND(_certDn)
            }
            DCertificationManager.iFingerSelectIndex = strReturnCertDN

            if (fcm != null) {
                if (DCertificationManager.iFingerSelectIndex < 0) {
                    return false
                }
                return true
            } else {
                return false
            }
        }
        return false
    }


    /**
     * fcm 함수 콜백과 listener 설정
     */
    fun initFCM(): Int {
        // Clears the previous error first, so a failing init below leaves the library's error and
        // a passing one leaves 0.
        clearErrorData()
        fcm = FingerprintCertManager(appContext)
        // Local copy of the new instance so the rest of the method works with a non-null value.
        val fcm = fcm ?: return -1

        // On failure, the library's error code and string are copied out, and no callback is
        // attached to the new instance.
        if (fcm.init() < 0) {
            lastErrorCode = fcm.lastErrorCode
            lastErrorString = fcm.lastErrorString
            return -1
        }

        fcm.autoSign = true // 자동서명 기능 사용
        // 86400 seconds is 24 hours.
        fcm.autoSignInterval = 86400 // 자동서명의 감지시간 (초 단위)

        if(!usePopupEvent) {
            fcm.setFingerprintCertManagerCallback(fingerprintDialogFragment)
            fingerprintDialogFragment.manager = this
        }
        else {
            // The failure counter restarts only on the event path. The dialog path leaves it
            // untouched.
            errorCount = 0
            fcm.setFingerprintCertManagerCallback(this)
        }
        return 1
    }

    /**
     * 등록된 생체인식 갯수
     */
    @TargetApi(23)
    fun getFingerprintCertCount(): Int {
        // Returns 0 for the two init error codes without consulting the list, so callers treat
        // them as "nothing registered".
        if ((lastErrorCode == -5004) or
            (lastErrorCode == -5005)
        ) {
            return 0
        }
        // A null manager or a null list both count as 0.
        return fcm?.certificateList?.size ?: 0
    }

    /**
     * 등록된 생체인식 갯수
     */
    fun getFingerprintCertCountD(): Int {
        return getFingerprintCertCount()
    }

    /**
     * 선택된 생체인식 인증서로 인증창을 띄우고 간편서명 진행
     */
    @TargetApi(23)
    fun checkUserFingerprint(_certDn: String): Boolean {
        // Starts an asynchronous brief signature over a one-space placeholder with the selected
        // certificate. The final result comes through onAuthenticationSucceeded and sendResult,
        // and then a NOTI_BIOCERT_RESULT event.
        if (initFCM() < 0) {
            return false
        }
        if ((lastErrorCode == -5004) or (lastErrorCode == -5005)) {
            return false
        }
        // The stored index is updated only when at least one certificate is registered. getOrNull
        // below guards whatever index remains.
        if (getFingerprintCertCount() > 0) {
            val strReturnCertDN = if ((DCertificationManager.strCertDN!!.isEmpty()) and (_certDn.isNullOrEmpty())
                ) {
                -1
            } else {
                getFingerCertIndexBySubDND(_certDn)
            }

            DCertificationManager.iFingerSelectIndex = strReturnCertDN
        }

        val fcm = fcm ?: return false

        if (DCertificationManager.iFingerSelectIndex < 0) {
            return false
        }

        // An out-of-range index yields null here and the method returns false instead of throwing.
        val kscert = fcm.certifcateList.getOrNull(DCertificationManager.iFingerSelectIndex) ?: return false

        // Set before signing so that sendResult treats a result code of 256 or -3003 as success.
        strReturnValue = STR_FINGER_CHECK

        // 임의의 서명 원문 생성
        val plainData = " "

        // 생체인식 인증창 팝업
        if(!usePopupEvent) {
            fingerprintDialogFragment.show(
                App.mainActivity.supportFragmentManager,
                FingerprintCertManager.OPERATION.KOSCOM_BRIEF_SIGN.name
            )
        }
        else {
            // The open event is sent before signing starts, so the web layer can show its own
            // prompt.
            openAuthenticationDialog(FingerprintCertManager.OPERATION.KOSCOM_BRIEF_SIGN.name)
        }

        // 생체인식 서명 진행

        fcm?.koscomBriefSign(kscert, plainData.toByteArray())
        // True means only that authentication was started. Success or failure is delivered later
        // as an onFingerprintResult event.
        return true
    }

    /**
     * 선택된 생체인식 인증서로 인증창을 띄우고 간편서명 진행
     */
    @RequiresApi(23)
    fun checkUserFingerprintD(_certDN: String): Boolean {
        return checkUserFingerprint(_certDN)
    }

    /**
     * 로그인 인증서 DN으로 생체인식 확인
     */
    fun checkUserFingerprintInLoginD(): Boolean {
        // Uses the DN held by the certificate manager for the logged-in certificate. A null or
        // empty DN fails without initializing the library.
        val certDND = certificationManager.getCertDND()
        if (certDND.isNullOrEmpty()) {
            return false
        }
        return checkUserFingerprint(certDND)
    }

    /**
     * 진행 중인 생체인식 인증 취소
     */
    fun cancelFingerprintAuthenticationD() {
        // Does nothing when no manager has been created yet.
        fcm?.cancelFingerprintAuthentication()
    }

    /**
     * 등록된 생체인식을 삭제
     */
    @RequiresApi(23)
    fun removeAllFingerCerts() {
        // Iterates indices 0 through size-1 of the list read here, deleting each entry's
        // certificate and key from the library store.
        val kcertList = fcm?.certifcateList
        if (kcertList != null) {
            for (i in 0..kcertList.size - 1) {
                fcm?.deleteCertAndKey(
                    fcm?.certifcateList?.get(
                        i
                    )
                )
            }
        }
    }

    /**
     * 사용 가능한 생체인식 서비스
     */
    fun checkAvailableFingerprintServiceD(): Int {
        // Initializes only on first use. Later calls return whatever lastErrorCode the most recent
        // operation left.
        if (fcm == null) {
            initFCM()
        }
        return lastErrorCode
    }

    /**
     * fcm 재초기화
     */
    fun certManagerProcessLogoutD() {
        // Re-creating the manager discards its state and clears the stored error.
        initFCM()
    }

    /**
     * 생체인식을 등록
     */
    fun addUserFingerprintD(_strPwd: String): Int {
        // Registration is started by signing a placeholder. The certificate and key are saved
        // later in sendResult when the callback reports -3003.
        return addUserFingerprint(_strPwd)
    }

    /**
     * 생체인식을 등록
     */
    @TargetApi(23)
    fun addUserFingerprint(_strPwd: String?): Int {
        // A null password returns -1 without posting any result event. The other failures below
        // also post NOTI_BIOCERT_RESULT with FAIL.
        if (_strPwd == null) {
            return -1
        }

        if (initFCM() < 0) {
            returnCode = RESULT_FAIL
            handler.sendMessage(handler.obtainMessage(NOTI_BIOCERT_RESULT))
            return -1
        }

        // The list is checked before it is reloaded on the next line.
        if (DCertificationManager.userCerts == null || DCertificationManager.userCerts.size == 0) {
            returnCode = RESULT_FAIL
            handler.sendMessage(handler.obtainMessage(NOTI_BIOCERT_RESULT))
            return -1
        }

        // Reloads the list and takes the certificate at nCertIndex. The password is stored now
        // because sendResult reads it back through getCertPasswdD when the callback arrives.
        certificationManager.loadUserCertificateListD()
        val cert = DCertificationManager.userCerts.elementAt(DCertificationManager.nCertIndex) as KSCertificate
        App.mainActivity.certificationManager.setCertPasswordD(_strPwd)
        if (fcm != null) {
            // 기존의 생체인식 삭제
            removeAllFingerCerts()

            // Any previously registered fingerprint certificates are removed first. After a
            // successful save, only the newly registered one remains.
            strReturnValue = STR_FINGER_ADD
            // 생체인식 인증창 팝업
            if(!usePopupEvent) {
                fingerprintDialogFragment.show(
                    App.mainActivity.supportFragmentManager,
                    FingerprintCertManager.OPERATION.REGIST_CERT.name
                )
            }
            else {
                openAuthenticationDialog(FingerprintCertManager.OPERATION.REGIST_CERT.name)
            }

            fcm?.koscomBriefSign(cert, " ".toByteArray() )
            // 1 means the registration prompt was started. The final outcome arrives as an
            // onFingerprintResult event.
            return 1
        }
        return -1
    }


    /**
     * Emits "onFingerprintOpen" with the operation name, for example "REGIST_CERT", as openType.
     */
    fun openAuthenticationDialog(openType: String) {
        val scriptMessage = JSONObject()
        scriptMessage.put("event_name", "onFingerprintOpen")
        scriptMessage.put("openType", openType)
        Util.sendCoreEvent(viewId, -1, 1003, scriptMessage.toString())
    }


    /**
     * 등록된 생체인식 전체 삭제
     */
    @RequiresApi(23)
    fun deleteUserFingerprint(): Int {
        // Returns 1 whenever a manager exists, even when the list is empty.
        if (fcm != null) {
            removeAllFingerCerts()
            return 1
        } else {
            return -1
        }
    }

    /**
     * 등록된 생체인식 전체 삭제
     */
    @RequiresApi(23)
    fun deleteUserFingerprintD(): Boolean {
        return deleteUserFingerprint() == 1
    }

    /**
     * 등록된 생체인식 삭제(인증서 DN 이용하여 삭제)
     */
    @RequiresApi(23)
    fun deleteUserFingerprintDN(_strDN: String?): Int {
        // A null or empty DN leaves the index at -1, so the method returns -1 without falling back
        // to the stored login DN.
        var CertIndex = -1

        if (_strDN != null) {
            if (_strDN.isNotEmpty()) {
                CertIndex = getFingerCertIndexBySubDN(_strDN)
            }
        }

        if (fcm != null && CertIndex >= 0) {
            val cert = fcm?.certifcateList?.get(CertIndex)

            if (cert != null) {
                fcm?.deleteCertAndKey(cert)
            } else {
                return -1
            }
            // Returns 1 once deleteCertAndKey has been called. Its own outcome is not examined.
            return 1
        } else {
            return -1
        }
    }

    /**
     * 등록된 생체인식 삭제(인증서 DN 이용하여 삭제)
     */
    @RequiresApi(23)
    fun deleteUserFingerprintDND(_certDn: String): Boolean {
        return deleteUserFingerprintDN(_certDn) == 1
    }

    /**
     * 인덱스에 해당하는 생체인식 인증서의 DN값 반환
     */
    @RequiresApi(23)
    fun getFingerCertDND(_nIndex: Int): String? {
        var subjectDN: String? = null
        if (fcm != null) {
            val kscertList = fcm!!.certifcateList
            // Indexes outside 0 until size return null, as does a missing manager.
            if (_nIndex >= 0 && _nIndex < kscertList.size) {
                val kscert = kscertList.get(_nIndex)
                subjectDN = kscert.subjectDn
            }
        }
        return subjectDN
    }

    /**
     * DN과 일치하는 생체인식 인증서의 인덱스 반환
     */
    fun getFingerCertIndexBySubDN(_strDN: String): Int {
        // Scans the whole list and keeps the last matching index, because each match overwrites
        // the previous one. Example: DNs [A, B, A] looked up with "A" return 2. It returns -1 when
        // nothing matches or no manager exists.
        var iReturnindex = -1
        if (fcm != null) {
            var kscertList: Vector<KSCertificate>? = null
            var i = 0
            // An empty DN means "use the stored login DN" (DCertificationManager.strCertDN) as the
            // value to compare.
            if (_strDN.isEmpty()) {
                kscertList = fcm?.certifcateList
                if (kscertList != null) {
                    var j = kscertList!!.size - 1
                    if (j >= 0) {
                        do {
                            if (DCertificationManager.strCertDN == kscertList!!.get(i).subjectDn) {
                                iReturnindex = i
                            }
                            i++
                            --j
                        } while (j >= 0)
                    }
                }
            } else {
                kscertList = fcm?.certifcateList
                if (kscertList != null) {
                    var j = kscertList!!.size - 1
                    if (j >= 0) {
                        do {
                            if (_strDN == kscertList!!.get(i).subjectDn) {
                                iReturnindex = i
                            }
                            i++
                            --j
                        } while (j >= 0)
                    }
                }
            }
        }
        return iReturnindex
    }

    /**
     * DN과 일치하는 생체인식 인증서의 인덱스 반환
     */
    fun getFingerCertIndexBySubDND(_strDN: String): Int {
        return getFingerCertIndexBySubDN(_strDN)
    }

    /**
     * 현재 발생한 에러 메시지 조회
     */
    @RequiresApi(23)
    fun getFingerprintErrMsgD() {
        getFingerprintErrMsg()
    }

    /**
     * 현재 발생한 에러 코드와 에러 문자열 반환
     */
    @RequiresApi(23)
    fun getFingerprintErrMsg(): String {
        // Formats the library's current error as "[code][string]", for example "[-1][text]". It
        // returns an empty string when no manager exists.
        var msg = ""
        if (fcm != null) {
            msg = "[" + fcm?.lastErrorCode + "][" + fcm?.lastErrorString + "]"
        }
        return msg
    }

    /**
     * Delegates both directions to DCertificationManager.userFingerprintUse and holds no state of
     * its own.
     */
    var fingerprintUseD: Boolean
        /**
         * 설정된 생체인식 사용 유무 설정값 반환
         */
        get() {
            return DCertificationManager.userFingerprintUse
        }
        set(_use) {
            DCertificationManager.userFingerprintUse = _use
        }


    /**
     * 선택된 생체인식 인증서로 마이데이터 서명 진행
     */
    @TargetApi(23)
    fun getMyDataUserFingerprintD(_certDn: String, _myData: String): Boolean {
        // Same certificate resolution as checkUserFingerprint. The text is signed with
        // MydataSign_NonAuto, and the result comes back as an onFingerprintMyDataResult event
        // carrying the decoded bytes.
        if (initFCM() < 0) {
            return false
        }

        if ((lastErrorCode == -5004) or (lastErrorCode == -5005)) {
            return false
        }

        if (getFingerprintCertCount() > 0) {
            val strReturnCertDN = if ((DCertificationManager.strCertDN!!.isEmpty()) and (_certDn.isNullOrEmpty())
                ) {
                -1
            } else {
                getFingerCertIndexBySubDND(_certDn)
            }
            DCertificationManager.iFingerSelectIndex = strReturnCertDN
        }

        if (fcm != null) {
            if (DCertificationManager.iFingerSelectIndex < 0) {
                return false
            }
            val kscert = fcm?.certifcateList?.getOrNull(DCertificationManager.iFingerSelectIndex)

            if (kscert != null) {
                // sendResult handles a MYDATA_SIGN result with a non-null value before it looks at
                // this marker.
                strReturnValue = STR_FINGER_CHECK
                val nonce = ""

                // 생체인식 인증창 팝업
                if(!usePopupEvent) {
                    fingerprintDialogFragment.show(
                        App.mainActivity.supportFragmentManager,
                        FingerprintCertManager.OPERATION.MYDATA_SIGN.name
                    )
                }
                else {
                    openAuthenticationDialog(FingerprintCertManager.OPERATION.MYDATA_SIGN.name)
                }

                // 생체인식 서명 진행
                fcm?.MydataSign_NonAuto(kscert, _myData.toByteArray(), nonce.toByteArray())
                // True only means the prompt and signing were started.
                return true
            } else {
                return false
            }
        } else {
            return false
        }

    }

    /**
     * 생체인식을 등록
     */
    @TargetApi(23)
    fun addFingerprintCert(_certDn: String, _doAuthentication: Boolean): Int {
        // The certificate is looked up before initFCM. A missing DN sets -2002 and posts a FAIL
        // result without touching the library.
        val kscert = DCertificationManager.getUserCertByDn(_certDn)
                    ?: run {
                        lastErrorCode = ERROR.ERROR_NO_EXIST_CERT_DN.getErrorCode()
                        lastErrorString = "선택된 인증서를 확인해주세요."

                        returnCode = RESULT_FAIL
                        handler.sendMessage(handler.obtainMessage(NOTI_BIOCERT_RESULT))
                        return -1
                    }

        if (initFCM() < 0) {
            returnCode = RESULT_FAIL
            handler.sendMessage(handler.obtainMessage(NOTI_BIOCERT_RESULT))
            return -1
        }

        // A certificate without its key file fails with -2001 before any prompt is shown.
        if (!kscert.isKeyFileExist) {
            lastErrorCode = ERROR.ERROR_NO_KEY_FILE.getErrorCode()
            lastErrorString = "키 파일이 존재하지 않습니다."

            returnCode = RESULT_FAIL
            handler.sendMessage(handler.obtainMessage(NOTI_BIOCERT_RESULT))
            return -1
        }

        // The prompt or open event appears only when authentication is requested. The flag is also
        // passed to addFingerprint.
        if (_doAuthentication) {
            if(!usePopupEvent) {
                fingerprintDialogFragment.show(
                    App.mainActivity.supportFragmentManager,
                    FingerprintCertManager.OPERATION.REGIST_CERT.name
                )
            }
            else {
                openAuthenticationDialog(FingerprintCertManager.OPERATION.REGIST_CERT.name)
            }

        }

        // Registers synchronously using the password stored in DCertificationManager. A negative
        // result copies the library's error into this object, and the value is returned unchanged.
        val result = fcm?.addFingerprint(kscert, SecureData(DCertificationManager.getCertPasswordD().toByteArray()), _doAuthentication)
        if (result!! < 0) {
            lastErrorCode = fcm!!.lastErrorCode
            lastErrorString = fcm!!.lastErrorString
        }
        return result
    }

    override fun onAuthenticationError(errMsgId: Int, errString: CharSequence) {
        // Every other error increments errorCount. When errMsgId is 7, the event's
        // "BIOMETRIC_ERROR_LOCKOUT" field is "true".
        if (errMsgId == 5) { // 인증이 취소된 경우는 이벤트를 보내지 않음
            return
        }
        errorCount++

        val scriptMessage = JSONObject().put("event_name", "onFingerprintError")
            .put("errMsgId", "$errMsgId")
            .put("errString", errString)
            .put("errorCount", "$errorCount")
            .put("BIOMETRIC_ERROR_LOCKOUT", if (errMsgId == 7) "true" else "false")

        // All numeric fields in these events are sent as strings.
        Util.sendCoreEvent(viewId, -1, 1003, scriptMessage.toString())
    }

    override fun onAuthenticationFailed() {
        // Shares errorCount with onAuthenticationError, so the count spans both failure kinds.
        errorCount++

        var scriptMessage = JSONObject().put("event_name", "onFingerprintFailed")
            .put("errorCount", "$errorCount")

        Util.sendCoreEvent(viewId, -1, 1003, scriptMessage.toString())
    }

    override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence) {
        val scriptMessage = JSONObject()
        scriptMessage.put("event_name", "onFingerprintHelp")
        scriptMessage.put("helpMsgId", "$helpMsgId")
        // Help messages are forwarded as they are and do not change errorCount.
        scriptMessage.put("helpString", helpString.toString())
        Util.sendCoreEvent(viewId, -1, 1003, scriptMessage.toString())
    }

    override fun onAuthenticationSucceeded(operation: FingerprintCertManager.OPERATION, result_code: Int, result_value: ByteArray?) {
        try {
            // An IllegalStateException raised while handling the result is printed and swallowed,
            // so the library callback returns normally.
            sendResult(operation, result_code, result_value)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    @TargetApi(23)
    fun sendResult(operation: FingerprintCertManager.OPERATION?, result_code: Int, result_value: ByteArray?) {
        // Resets errors and resultString, then adopts whatever error the library reports for this
        // completion.
        clearErrorData()
        lastErrorCode = fcm!!.lastErrorCode
        lastErrorString = fcm!!.lastErrorString

        fingerprintResultCode = result_code
        val kscert: KSCertificate
        var result: Int? = null
        // A non-null value is kept in fingerprintResultValue for all operations. Only MYDATA_SIGN
        // decodes it and returns early, with no NOTI_BIOCERT_RESULT.
        if (result_value != null) {
            fingerprintResultValue = result_value
            DLog.e(
                this,
                "operation: $strReturnValue result_code: $result_code " + "result_value: $result_value Code: $lastErrorCode String: $lastErrorString"
            )

            if (operation == FingerprintCertManager.OPERATION.MYDATA_SIGN) {
                resultString = String(result_value)
                handler.sendMessage(handler.obtainMessage(NOTI_BIOCERT_MYDATA_RESULT))
                return
            }
        } else {
            DLog.e(
                this,
                "operation: $strReturnValue result_code: $result_code " + "result_value: null Code: $lastErrorCode String: $lastErrorString"
            )
        }


        // Registration counts only when result_code is -3003. Any other code posts FAIL without
        // saving anything.
        if (strReturnValue == STR_FINGER_ADD) {
            if (result_code == -3003) {
                certificationManager.loadUserCertificateListD()
                // Takes the certificate at nCertIndex again and saves it with the password stored
                // by addUserFingerprint.
                kscert = DCertificationManager.userCerts.elementAt(DCertificationManager.nCertIndex) as KSCertificate
                val data = SecureData()
                val zeroStr = certificationManager.getCertPasswdD()
                data.data = zeroStr.toByteArray()
                result = fcm?.saveCertAndKey(kscert, data)
                if (result != null) {
                    if (result < 0) {
                        returnCode = RESULT_FAIL
                    } else {
                        returnCode = RESULT_SUCCESS
                        // On a successful save, the registered certificate's DN becomes the stored
                        // login DN that later empty-DN lookups use.
                        DCertificationManager.strCertDN = kscert.subjectDn
                    }
                }
                // Wipes the plain password bytes from the SecureData after saving, whatever the
                // save returned.
                data.clearPlain()
            } else {
                returnCode = RESULT_FAIL
            }
            handler.sendMessage(handler.obtainMessage(NOTI_BIOCERT_RESULT))
        } else if (strReturnValue == STR_FINGER_CHECK) {
            // For a check, both 256 and -3003 count as success. Any other code reports FAIL.
            if ((result_code == 256) || (result_code == -3003)) {
                returnCode = RESULT_SUCCESS
            } else {
                returnCode = RESULT_FAIL
            }
            handler.sendMessage(handler.obtainMessage(NOTI_BIOCERT_RESULT))
        }
    }

    /**
     * 생체인식을 이용하여 서명을 수행하고 서명된 데이터의 바이트 어레이를 반환
     */
    @TargetApi(23)
    fun getFingerprintCertSignByteArray(_certDn: String, _plainData: ByteArray?, _signType: Int): ByteArray {
        // Signs synchronously through the _Auto variants and returns their bytes. It expects fcm
        // to have been created by an earlier initFCM.
        val kscert = DCertificationManager.getUserCertByDn(_certDn)
        var signResultByteArray = ByteArray(0)
        // _signType is compared with OPERATION ordinals. A value matching none of the four
        // branches returns the empty array without any prompt.
        if (_signType == FingerprintCertManager.OPERATION.KOSCOM_SIGN.ordinal) {
            if(!usePopupEvent) {
                fingerprintDialogFragment.show(
                    App.mainActivity.supportFragmentManager,
                    FingerprintCertManager.OPERATION.KOSCOM_SIGN.name
                )
            }
            else {
                openAuthenticationDialog(FingerprintCertManager.OPERATION.KOSCOM_SIGN.name)
            }

            // The open event is emitted before this call, which blocks until the library returns a
            // signature.
            signResultByteArray = fcm?.koscomSign_Auto(kscert, _plainData)!!
        } else if (_signType == FingerprintCertManager.OPERATION.KOSCOM_BRIEF_SIGN.ordinal) {
            if(!usePopupEvent)
            {
                fingerprintDialogFragment.show(
                    App.mainActivity.supportFragmentManager,
                    FingerprintCertManager.OPERATION.KOSCOM_BRIEF_SIGN.name
                )
            }
            else {
                openAuthenticationDialog(FingerprintCertManager.OPERATION.KOSCOM_BRIEF_SIGN.name)
            }

            signResultByteArray = fcm?.koscomBriefSign_Auto(kscert, _plainData)!!
        } else if (_signType == FingerprintCertManager.OPERATION.CMS_SIGN.ordinal) {
            if(!usePopupEvent)
            {
                fingerprintDialogFragment.show(
                    App.mainActivity.supportFragmentManager,
                    FingerprintCertManager.OPERATION.CMS_SIGN.name
                )
            }
            else {
                openAuthenticationDialog(FingerprintCertManager.OPERATION.CMS_SIGN.name)
            }
            signResultByteArray = fcm?.CMSSign_Auto(kscert, _plainData)!!
        } else if (_signType == FingerprintCertManager.OPERATION.CMS_BRIEF_SIGN.ordinal) {
            if(!usePopupEvent)
            {
                fingerprintDialogFragment.show(
                    App.mainActivity.supportFragmentManager,
                    FingerprintCertManager.OPERATION.CMS_BRIEF_SIGN.name
                )
            }
            else {
                openAuthenticationDialog(FingerprintCertManager.OPERATION.CMS_BRIEF_SIGN.name)
            }

            signResultByteArray = fcm?.CMSBriefSign_Auto(kscert, _plainData)!!
        }
        // The String overload below follows the same branches, converting the text with the
        // platform default charset first.
        return signResultByteArray
    }

    /**
     * 생체인식을 이용하여 서명을 수행하고 서명된 데이터의 바이트 어레이를 반환
     */
    @TargetApi(23)
    fun getFingerprintCertSignByteArray(_certDn: String, _plainData: String, _signType: Int): ByteArray {
        val kscert = DCertificationManager.getUserCertByDn(_certDn)
        var signResultByteArray = ByteArray(0)
        if (_signType == FingerprintCertManager.OPERATION.KOSCOM_SIGN.ordinal) {
            if(!usePopupEvent)
            {
                fingerprintDialogFragment.show(
                    App.mainActivity.supportFragmentManager,
                    FingerprintCertManager.OPERATION.KOSCOM_SIGN.name
                )
            }
            else {
                openAuthenticationDialog(FingerprintCertManager.OPERATION.KOSCOM_SIGN.name)
            }

            signResultByteArray = fcm?.koscomSign_Auto(kscert, _plainData.toByteArray())!!
        } else if (_signType == FingerprintCertManager.OPERATION.KOSCOM_BRIEF_SIGN.ordinal) {
            if(!usePopupEvent)
            {
                fingerprintDialogFragment.show(
                    App.mainActivity.supportFragmentManager,
                    FingerprintCertManager.OPERATION.KOSCOM_BRIEF_SIGN.name
                )
            }
            else {
                openAuthenticationDialog(FingerprintCertManager.OPERATION.KOSCOM_BRIEF_SIGN.name)
            }

            signResultByteArray = fcm?.koscomBriefSign_Auto(kscert, _plainData.toByteArray())!!
        } else if (_signType == FingerprintCertManager.OPERATION.CMS_SIGN.ordinal) {
            if(!usePopupEvent)
            {
                fingerprintDialogFragment.show(
                    App.mainActivity.supportFragmentManager,
                    FingerprintCertManager.OPERATION.CMS_SIGN.name
                )
            }
            else {
                openAuthenticationDialog(FingerprintCertManager.OPERATION.CMS_SIGN.name)
            }
            signResultByteArray = fcm?.CMSSign_Auto(kscert, _plainData.toByteArray())!!
        } else if (_signType == FingerprintCertManager.OPERATION.CMS_BRIEF_SIGN.ordinal) {
            if(!usePopupEvent)
            {
                fingerprintDialogFragment.show(
                    App.mainActivity.supportFragmentManager,
                    FingerprintCertManager.OPERATION.CMS_BRIEF_SIGN.name
                )
            }
            else {
                openAuthenticationDialog(FingerprintCertManager.OPERATION.CMS_BRIEF_SIGN.name)
            }

            signResultByteArray = fcm?.CMSBriefSign_Auto(kscert, _plainData.toByteArray())!!
        }
        return signResultByteArray
    }

    /**
     * 생체인식을 이용하여 서명을 수행하고 서명된 데이터의 문자열 반환
     */
    fun getFingerprintCertSignString(_certDn: String, _plainData: String, _signType: Int): String {
        // Base64-encodes whatever bytes the sign call returned and wraps them as a String.
        val signResultByteArray = getFingerprintCertSignByteArray(_certDn, _plainData, _signType)
        return String(KSBase64.encode(signResultByteArray))
    }

    /**
     * 생체인식을 이용하여 서명을 수행하고 서명된 데이터의 문자열 반환
     */
    fun getFingerprintCertSignString(_certDn: String, _plainData: ByteArray?, _signType: Int): String {
        // Same as the String overload, but passes the plain bytes through unchanged, nulls
        // included.
        val signResultByteArray = getFingerprintCertSignByteArray(_certDn, _plainData, _signType)
        return String(KSBase64.encode(signResultByteArray))
    }
}
