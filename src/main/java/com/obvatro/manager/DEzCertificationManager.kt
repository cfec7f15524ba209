package com.obvatro.manager

import android.content.Context
import android.content.Intent
import android.content.UriPermission
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.util.Base64

import androidx.documentfile.provider.DocumentFile

import com.google.gson.JsonObject
import com.ellazo.kezc.KICACert
import com.ellazo.kezc.util.KicaDefine
import com.ellazo.kezc.util.KicaUtil
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.keypad.TransEzKeypadView

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.Arrays
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import unnamed.EzKeypadViewListener

object DEzCertificationManager {
    const val NOTI_TYPE_NAVIGATION = 2
    const val NOTI_TYPE_MYDATA = 3
    const val NOTI_TYPE_NORMAL = 1

    var bEzcertLoginUse = false

    // 인증서 객체 생성
    var kicaCert = KICACert(App.mainActivity, getCertPathPrefix())
    var viewId = -1

    // 간편인증 비밀번호 최대 자릿 수
    var maxLength = 6

    // 간편인증서 경로
    var certPath = ""

    // 디바이스 ID
    var deviceId = DDeviceManager.getDeviceIDForEzcertD()
    // 간편인증 PW
    var resAuthPass = ""
    // 간편인증 AuthType
    var resAuthType = ""
    // 간편인증서 경로
    var resCertPath = ""
    // 간편인증 결과 PublicKey
    var publicKey = byteArrayOf()
    // 간편인증 Mydata 인증 결과
    var resMyData = ""

    var resExportPass = ""

    // 개발 서버 주소
    private val devServerURL = "https://easycertdev.zenvetia.com/kezc"
    // 운영 서버 주소
    private val realServerURL = "https://kezc.zenvetia.com:8543/kezc"
    // 백업연동 서버 주소
    private val realServerURLRelay = "https://kezcrelay.zenvetia.com/kezcrelay"
    // 백업연동 개발서버 주소
    private val devServerURLRelay = "https://kezcrelaydev.zenvetia.com/web-relay"

    // 간편인증서 결과 타입
    enum class ResultTypeEzcert(val value: Int) {
        RESULT_NONE(-1),
        RESULT_SELECT_CERT_LIST(0),     // 인증서 선택
        RESULT_ISSUE_CERT(1),           // 인증서 발송(Push)
        RESULT_AUTH_CERT(2),            // 간편인증 인증
        RESULT_REGISTER_CERT(3),        // 간편인증 등록/해지
        RESULT_DELETE_CERT(4),          // 간편인증서 삭제
        RESULT_CHECK_TYPE_CERT(5),      // 등록된 AuthType 확인
        RESULT_SIGN_CERT(6),            // 간편인증서 Sign값
        RESULT_IMPORT_CERT(7),          // 간편인증서 가져오기
        RESULT_EXPORT_CERT(8),          // 인증서 내보내기
        RESULT_INFO_CERT(9),            // 간편인증서 정보
        RESULT_AUTH_CERT_NAVIGATION(10),    // 간편인증 인증 (navi)
        RESULT_INFO_CERT_NAVIGATION(11),    // 간편인증서 정보 (navi)
        RESULT_INFO_CERT_EXPORTAUTH(12),    // 인증서 내보내기
    }

    // 백업 인증서 폴더 초기화 (인증서 삭제 할때)
    // 삭제할 인증서의 subject DN
    var deleteSubjectDn = ""

    // 간편인증서 저장을 위한 폴더 이름
    fun getCertPathPrefix(): String {
        return "KICA"
    }

    // 인증서 경로, 로그인 사용 유무, 서버 URL 초기화
    fun initEzcert(_path: String, _useEzcert: Int, _useDev: Boolean) {
        // 인증서 위치 설정
        resCertPath = _path

        // Only the value 1 turns login use on; any other value turns it off.
        setEzcertLoginUse(_useEzcert == 1)

        // The issue and relay URLs are always switched together, so both point at the same
        // environment.
        if (_useDev) {
            // 링크 URL 설정(개발)
            kicaCert.setIssueCertUrl(devServerURL)
            kicaCert.setRelayCertUrl(devServerURLRelay)
        } else {
            // 링크 URL 설정(운영)
            kicaCert.setIssueCertUrl(realServerURL)
            kicaCert.setRelayCertUrl(realServerURLRelay)
        }
    }

    // 삭제된 백업 인증서 폴더 인증서 Clean 처리
    fun deleteBackupedCert() {
        // The backup copy lives at Documents/.CERT_BACKUP/PRIV/KICA/<subject DN>. If any level is
        // missing, the null-safe chain deletes nothing, but deleteSubjectDn is still cleared.
        val folder = DocumentFile.fromTreeUri(
            App.mainActivity.applicationContext,
            Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocuments%2F.CERT_BACKUP%2FPRIV")
        )
        // 삭제할 파일을 찾음
        val entry = folder?.findFile(getCertPathPrefix())?.findFile(deleteSubjectDn)

        // 삭제
        entry?.delete()

        // 백업 삭제 처리후 초기화
        deleteSubjectDn = ""
    }

    /**
     * The D-suffixed methods forward unchanged to their Ezcert counterparts.
     */
    fun registerPatternD(_encData: String, _randomKey: String) {
        registerPatternEzcert(_encData, _randomKey)
    }

    /**
     * Pattern registration reads certPath and resAuthPass, which issuance, authentication and
     * import results set.
     */
    fun registerPatternEzcert(_encData: String, _randomKey: String) {
        val dibMap = HashMap<String, String>()
        dibMap["certPath"] = certPath
        dibMap["deviceId"] = deviceId
        dibMap["authPassword"] = resAuthPass
        dibMap["encData"] = _encData
        dibMap["randomKey"] = _randomKey
        dibMap["keypadSafeMode"] = KicaDefine.KEYPAD_SAFE_MODE_RAON

        // 패턴 등록처리
        kicaCert.registerPatternExternalKeypadData(
            App.mainActivity, dibMap
        ) { resultJSON: String -> registerPatternResult(resultJSON)
        }
    }

    private fun registerPatternResult(strResultJson: String) {
        sendResult(
            ResultTypeEzcert.RESULT_REGISTER_CERT.value, strResultJson)
    }

    // 생체 등록처리 START
    fun registerBiometricD() {
        registerBiometricEzcert()
    }

    /**
     * Biometric registration needs the same certPath and resAuthPass as pattern registration.
     */
    fun registerBiometricEzcert() {
        val dibMap = HashMap<String, String>()
        dibMap["certPath"] = certPath
        dibMap["deviceId"] = deviceId
        dibMap["authPassword"] = resAuthPass

        kicaCert.registerBiometric(
            App.mainActivity.applicationContext,
            dibMap
        ) { resultJSON: String ->
            registerBiometricResult(resultJSON)
        }
    }

    private fun registerBiometricResult(strResultJson: String) {
        sendResult(
            ResultTypeEzcert.RESULT_REGISTER_CERT.value, strResultJson)
    }
    // 생체 등록처리 END

    fun issueKCertWithPinD(
        _refNo: String,
        _authCd: String,
        _certTxId: String,
        _subjectDN: String,
        _encData: String,
        _randomKey: String,
        _caIp: String,
        _caPort: String
    ) {
        issueKCertWithPinEzcert(_refNo, _authCd, _certTxId, _subjectDN, _encData, _randomKey, _caIp, _caPort)
    }

    fun issueKCertWithPinEzcert(
        _refNo: String, _authCd: String, _certTxId: String,
        _subjectDN: String, _encData: String, _randomKey: String,
        _caIp: String, _caPort: String) {

        val dibMap = HashMap<String, String>()

        dibMap["refNo"] = _refNo
        dibMap["authCd"] = _authCd // 인증코드
        dibMap["deviceId"] = deviceId
        dibMap["certTxId"] = _certTxId // 인증서 발송에서 발급받은 전자서명 본문 요청 중계거래 아이디
        dibMap["subjectDN"] = _subjectDN // 인증대상자 정보(subjectDN)
        dibMap["encData"] = _encData // 인증대상자의 홈넷 접속기기에서 생성된 user pin 암호화 데이터
        dibMap["randomKey"] = _randomKey
        dibMap["keypadSafeMode"] = KicaDefine.KEYPAD_SAFE_MODE_RAON // 가상키패드 모드 [에벤트 또는 외부키패드]
        dibMap[KicaDefine.CA_IP] = _caIp
        dibMap[KicaDefine.CA_PORT] = _caPort

        // 발급될 인증서 경로
        certPath = kicaCert.getCertpath(App.mainActivity) + _subjectDN + "/"

        // The path is the certificate base path plus the subject DN plus "/", set before the
        // request. Registration and signing calls that follow therefore address the new
        // certificate's folder.
        resCertPath = certPath

        // 간편인증서 발급을 위한 인증서 초회 비밀번호중계(단방향 특정키로 모듈외부에서 암호화 해서 보내는 방식)
        kicaCert.issueKCertWithPinExternalKeypadData(
            App.mainActivity, dibMap
        ) { resultJSON: String ->
            issueKCertWithPinResult(resultJSON)
        }
    }
    private fun issueKCertWithPinResult(strResultJson: String) {
        try {
            // org.json's getString turns a numeric 1 into "1", so the check accepts either form.
            // authPassword and authType are kept for the pattern or biometric registration that
            // follows.
            val objResult = JSONObject(strResultJson)

            // 1 : 발급 성공
            if (objResult.getString("resultCode") == "1") {

                // 간편인증 인증서 발급 완료시 획득하는 인증정보
                // 패턴등록을 위해 필요항목 설정
                resAuthPass = objResult.getString("authPassword")
                resAuthType = objResult.getString("authType")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // The result is sent even when parsing failed, carrying the raw JSON.
        sendResult(
            ResultTypeEzcert.RESULT_ISSUE_CERT.value, strResultJson)
    }

    fun issueCertWithPinD(
        _refNo: String, _authCd: String,
        _certTxId: String, _subjectDN: String,
        _encData: String, _randomKey: String)
    {
        issueCertWithPinEzcert(_refNo, _authCd, _certTxId, _subjectDN, _encData, _randomKey)
    }

    // PIN으로 신규 간편인증서 발급
    fun issueCertWithPinEzcert(
        _refNo: String, _authCd: String, _certTxId: String,
        _subjectDN: String, _encData: String, _randomKey: String) {

        val dibMap = HashMap<String, String>()

        dibMap["refNo"] = _refNo
        dibMap["authCd"] = _authCd // 인증코드
        dibMap["deviceId"] = deviceId
        dibMap["certTxId"] = _certTxId // 인증서 발송에서 발급받은 전자서명 본문 요청 중계거래 아이디
        dibMap["subjectDN"] = _subjectDN // 인증대상자 정보(subjectDN)
        dibMap["encData"] = _encData // 인증대상자의 홈넷 접속기기에서 생성된 user pin 암호화 데이터
        dibMap["randomKey"] = _randomKey
        dibMap["keypadSafeMode"] = KicaDefine.KEYPAD_SAFE_MODE_RAON // 가상키패드 모드 [에벤트 또는 외부키패드]

        // 발급될 인증서 경로
        certPath = kicaCert.getCertpath(App.mainActivity) + _subjectDN + "/"

        // As with the K variant, both paths point at the new certificate's folder before issuance
        // starts.
        resCertPath = certPath

        // 간편인증서 발급을 위한 인증서 초회 비밀번호중계(단방향 특정키로 모듈외부에서 암호화 해서 보내는 방식)
        kicaCert.issueCertWithPinExternalKeypadData(
            App.mainActivity, dibMap
        ) { resultJSON: String ->
            issueCertWithPinResult(
                resultJSON
            )
        }
    }

    private fun issueCertWithPinResult(strResultJson: String) {
        try {
            val objResult = JSONObject(strResultJson)

            // 1 : 발급 성공
            if (objResult.getString("resultCode") == "1") {
                // 간편인증 인증서 발급 완료시 획득하는 인증정보
                // 패턴등록을 위해 필요항목 설정
                resAuthPass = objResult.getString("authPassword")
                resAuthType = objResult.getString("authType")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        sendResult(ResultTypeEzcert.RESULT_ISSUE_CERT.value, strResultJson)
    }

    // 간편인증서 등록 유무 체크 (등록된 AuthType 확인)
    fun checkRegisterAuthAllTypeD() {
        checkRegisterAuthAllType()
    }

    fun checkRegisterAuthAllType() {
        val strResult = kicaCert.checkRegisterAuthAllType(certPath)

        sendResult(
            ResultTypeEzcert.RESULT_CHECK_TYPE_CERT.value, strResult
        )
    }

    // 등록된 Auth Type 확인
    fun checkRegisteredAuthTypeD(_type: String): String
    {
        return checkRegisteredAuthType(_type)
    }

    fun checkRegisteredAuthTypeD(_certPath:String, _type: String): String {
        // An empty path keeps the current certPath; a non-empty one replaces it for all later
        // calls.
        if (_certPath.isNotEmpty()) {
            setEzcertCertPath(_certPath)
        }
        return checkRegisteredAuthType(_type)
    }

    fun checkRegisteredAuthType(type : String?):String {
        var strResult: String?= ""
        // A null answer becomes "". Note that the library is queried twice.
        strResult = if (kicaCert.checkRegisteredAuthType(certPath, type) == null) "" else kicaCert.checkRegisteredAuthType(certPath, type)

        return strResult
    }

    // 생체 해지 처리 START
    fun deregisterAuthEzcertD(_type: String) {
        deregisterAuthEzcert(_type)
    }

    /**
     * Deregistration also depends on the stored certPath and resAuthPass.
     */
    fun deregisterAuthEzcert(_type: String) {
        val dibMap = HashMap<String, String>()
        dibMap["deviceId"] = deviceId  // deviceID
        dibMap["certPath"] = certPath  // 인증서 경로
        dibMap["authPassword"] = resAuthPass   // Auth Password
        dibMap["authType"] = _type  // 해지할 인증방식

        kicaCert.deregisterAuth(
            App.mainActivity.applicationContext,
            dibMap
        ) { resultJSON: String ->
            deregisterAuthResult(
                resultJSON
            )
        }
    }

    private fun deregisterAuthResult(strResultJson: String) {
        sendResult(ResultTypeEzcert.RESULT_REGISTER_CERT.value, strResultJson)
    }

    // Mydata 전자서명
    fun getMydataEzcertSignD(_type: String, _myData: String, _encData: String, _randomKey: String) {
        doAuthEzcert(_type, NOTI_TYPE_MYDATA, _encData, _randomKey, _myData)
    }

    // MyData - 전자서명 Sign값 처리 연동용
    private fun MydataEzcertSign(strMyData: String): String? {
        // Builds {"signedDataList":[...],"caOrg":"KICA"} with one entry per input item.
        // Unparseable input yields null, and any signing failure returns a plain error
        // message instead of JSON.
        var strOrgCode: String? = null
        var strUserAgreement: String? = null
        var strIspUrlInfo: String? = null
        var strNonce: String? = null

        var objSegItem: JSONObject? = null
        var objUserAgreeInfo: JSONObject? = null

        var arySegResult = JSONArray()

        val aryReturnResult = JSONArray()

        val objTotalSegResult = JSONObject()

        // mydata 수신 결과 JSON 파싱
        try {
            arySegResult = JSONArray(strMyData)
        } catch (e: JSONException) {
            e.printStackTrace()
            return null
        }

        // 등록된 사용자 정보 계수만큼 반복하여 서명 생성
        val nArySize = arySegResult.length()

        var i = 0
        while (i < nArySize) {
            // 파싱 오류 시 서명 중단
            try {
                val objItem = arySegResult.getJSONObject(i)
                objSegItem = objItem

                strOrgCode = objItem.getString("orgCode")

                // 사용자 정보, 개인정보가 포함된 ISP앱 Url, nonce정보
                val objRequestInfo = JSONObject(objItem.getString("ucpidRequestInfo"))

                strUserAgreement = objRequestInfo.getString("userAgreement")
                strIspUrlInfo = objRequestInfo.getString("ispUrlInfo")
                strNonce = objRequestInfo.getString("ucpidNonce")

                // 사용자 정보 동의값 파싱
                val objAgreeInfo = JSONObject(objRequestInfo.getString("userAgreeInfo"))
                objUserAgreeInfo = objAgreeInfo

                // These calls only check that each consent flag is a boolean. A missing flag
                // throws, and the method returns null.
                objAgreeInfo.getBoolean("realName")
                objAgreeInfo.getBoolean("gender")
                objAgreeInfo.getBoolean("nationalInfo")
                objAgreeInfo.getBoolean("birthDate")
                objAgreeInfo.getBoolean("ci")

                // 동의정보 형식 확인
                JSONObject(objItem.getString("consentInfo"))
            } catch (e: JSONException) {
                e.printStackTrace()
                return null
            }

            //사용자 정보의 서명값 획득을 위해 필요한 parameter Map
            val dibMapPersonInfo = HashMap<String, String>()
            // Signing uses the res* values from the authentication that just succeeded, not
            // certPath.
            dibMapPersonInfo["certPath"] = resCertPath
            dibMapPersonInfo["deviceId"] = deviceId
            dibMapPersonInfo["authPassword"] = resAuthPass
            dibMapPersonInfo["authType"] = resAuthType

            // 사용자 정보 전자서명 API
            val signPersonalInfo: ByteArray?
            try {
                // If the nonce is not valid Base64, the decode fails, and the method returns the
                // error message.
                val nonce = Base64.decode(strNonce, Base64.URL_SAFE)

                signPersonalInfo = kicaCert.doMydataSign(
                    dibMapPersonInfo, kicaCert.getUCPIDRequestInfo(
                        objUserAgreeInfo!!.getBoolean("realName"),  // 성명
                        objUserAgreeInfo.getBoolean("gender"),  // 성별
                        objUserAgreeInfo.getBoolean("nationalInfo"),  // 외국인여부
                        objUserAgreeInfo.getBoolean("birthDate"), // 생년월일
                        objUserAgreeInfo.getBoolean("ci"),     // CI
                        nonce,
                        strUserAgreement!!.toByteArray(Charsets.UTF_8),
                        strIspUrlInfo!!.toByteArray(Charsets.UTF_8)
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
                return "signedPersonalInfo 생성 오류"
            }

            // 동의정보 전자서명 API
            val signDataConsentInfo: ByteArray?
            try {
                signDataConsentInfo = kicaCert.doMydataSign(
                    dibMapPersonInfo,
                    objSegItem!!.getString("consentInfo").toByteArray(Charsets.UTF_8)
                )
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                return "signedDataConsentInfo 생성 오류"
            }

            // signPersonalInfo, signDataConsentInfo값 base64 encode
            val strSignPerson = Base64.encodeToString(signPersonalInfo, Base64.NO_PADDING or Base64.URL_SAFE or Base64.NO_WRAP)
            val strSignInfo = Base64.encodeToString(signDataConsentInfo, Base64.NO_PADDING or Base64.URL_SAFE or Base64.NO_WRAP)

            val objReturnResult = JSONObject()

            try {
                objReturnResult.put("orgCode", strOrgCode)
                objReturnResult.put("signedPersonInfoReq", strSignPerson)
                objReturnResult.put("signedConsent", strSignInfo)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            aryReturnResult.put(objReturnResult)

            ++i
        }

        try {
            objTotalSegResult.put("signedDataList", aryReturnResult)
            objTotalSegResult.put("caOrg", "KICA") // 간편인증 기관코드
        } catch (e: JSONException) {
            e.printStackTrace()
            return null
        }

        return objTotalSegResult.toString()
    }
    // mydata 전자서명 END

    fun doAuthEzcertD(_type: String, _nNotiType: Int, _encData: String, _randomKey: String) {
        doAuthEzcert(_type, _nNotiType, _encData, _randomKey, null)
    }

    // 간편인증서 인증
    fun doAuthEzcert(_type: String, _nNotiType: Int, _encData: String, _randomKey: String, _myData: String?) {
        val dibMap = HashMap<String, String>()

        dibMap["certPath"] = certPath  // 인증서 경로(절대 경로)
        dibMap["deviceId"] = deviceId  // deviceID
        dibMap["authType"] = _type  // 인증방식
        dibMap["encData"] = _encData // 인증대상자의 홈넷 접속기기에서 생성된 user pin 암호화 데이터
        dibMap["randomKey"] = _randomKey
        dibMap["keypadSafeMode"] = KicaDefine.KEYPAD_SAFE_MODE_RAON // 가상키패드 모드 [에벤트 또는 외부키패드]

        // 결과 전달 대상 화면 (호출 시점의 값)
        val nViewId = viewId

        // The view id was captured before the asynchronous call, so the result reaches the screen
        // that started authentication even if viewId changes before the callback. Type "2" is
        // biometric and goes through doAuth; every other type uses the encrypted keypad data in
        // the map.
        if (_type == "2") {
            // 인증서 생체 인증일 경우
            kicaCert.doAuth(App.mainActivity, dibMap) { resultJson: String ->
                doAuthEzcertResult(_myData, _nNotiType, nViewId, resultJson)
            }
        } else {
            // 외부 모바일 키패드 데이터로 간편인증
            kicaCert.doAuthExternalKeypadData(App.mainActivity, dibMap) { resultJson: String ->
                doAuthEzcertResult(_myData, _nNotiType, nViewId, resultJson)
            }
        }
    }

    /**
     * On resultCode 1, the returned password, type, path and public key replace the stored values
     * that later signing calls read. MyData signing runs only after such a success and sits in the
     * same try, so a parse failure skips it.
     */
    private fun doAuthEzcertResult(_myData: String?, _notiType: Int, _viewId : Int, _strResultJson: String) {
        try {
            val objResponse = JSONObject(_strResultJson)

            val nResultCode = objResponse.getInt("resultCode")

            if (nResultCode == 1) {
                // 간편인증 결과 정보 저장
                resAuthPass = objResponse.getString("authPassword")
                resAuthType = objResponse.getString("authType")
                resCertPath = objResponse.getString("certPath")
                publicKey = Base64.decode(objResponse.getString("publicKey"), Base64.DEFAULT)

                // MyData 전자서명 결과 저장
                if (_myData != null) {
                    val strResult = MydataEzcertSign(_myData)
                    resMyData = strResult ?: ""
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // MyData notifications send resMyData, not the authentication JSON. Navigation results go
        // to the current viewId; all other results go to the captured one.
        when (_notiType) {
            NOTI_TYPE_MYDATA -> sendResultMyData(resMyData)
            NOTI_TYPE_NAVIGATION -> sendResult(ResultTypeEzcert.RESULT_AUTH_CERT_NAVIGATION.value, _strResultJson)
            else -> sendResult(ResultTypeEzcert.RESULT_AUTH_CERT.value, _strResultJson, _viewId)
        }
    }

    // 간편인증서 가져오기 - 1. 인증서 내보내기를 통해 받은 인증코드를 읽어 중계정보를 얻는다.
    fun getImportAuthCodeD() {
        getImportAuthCode()
    }

    fun getImportAuthCode() {
        kicaCert.getRelayAuthCode { resultJSON: String -> getImportAuthCodeResult(resultJSON) }
    }

    private fun getImportAuthCodeResult(strResultJson: String) {
        sendResult(
            ResultTypeEzcert.RESULT_IMPORT_CERT.value, strResultJson
        )
    }

    // 간편인증서 가져오기 - 2. 중계 서버의 인증서 가져오기
    fun requestEzcertImportD(
        _certDnUrl: String, _authCode: String,
        _encData: String, _randomkey: String)
    {
        requestEzcertImport(_certDnUrl, _authCode, _encData, _randomkey)
    }

    fun requestEzcertImport(
        _certDnUrl: String, _authCode: String,
        _endData: String, _randomKey: String)
    {
        val dibMap = HashMap<String, String>()

        dibMap["url"] = _certDnUrl
        dibMap["authCode"] = _authCode
        dibMap["deviceId"] = deviceId
        dibMap["encData"] = _endData
        dibMap["randomKey"] = _randomKey
        dibMap["keypadSafeMode"] = KicaDefine.KEYPAD_SAFE_MODE_RAON // 가상키패드 모드 [에벤트 또는 외부키패드]

        // 외부 모바일 키패드 데이터 간편인증서 가져오기 - 외부모바일 키패드를 사용한 중계 인증서 가져오기 요청
        kicaCert.importRelayCertExternalKeypadData(App.mainActivity, dibMap) { strResultJson: String ->
            requestEzcertImportResult(strResultJson)
        }
    }

    private fun requestEzcertImportResult(strResultJson: String) {
        try {
            val `object` = JSONObject(strResultJson)

            // 간편인증서 가져오기 완료시 획득하는 인증정보
            val result = `object`.getInt("resultCode")
            if (result == 1) {
                resAuthPass = `object`.getString("authPassword")
                resCertPath = `object`.getString("certPath")

                // The import result's auth type is not read. "0" is stored so later signing has an
                // authType value.
                resAuthType = "0"
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        sendResult(ResultTypeEzcert.RESULT_IMPORT_CERT.value, strResultJson)
    }

    // 간편인증서 내보내기 - 2. 인증서를 중계 서버에 올리고 Auth Code 받기
    fun requestEzcertExportD(_certUpUrl: String, _authCode: String) {
        requestEzcertExport(_certUpUrl, _authCode)
    }

    fun requestEzcertExport(_certUpUrl: String, _authCode: String) {
        val dibMap = HashMap<String, String>()
        dibMap["url"] = _certUpUrl
        // The certificate uploaded is the one at certPath, not the path passed to
        // requestEzcertExportAuth.
        dibMap["certPath"] = certPath
        dibMap["authCode"] = _authCode
        dibMap["deviceId"] = deviceId
        dibMap["authPassword"] = resExportPass

        // 중계 인증서 백업 업로드 :: Export Cert 하고 Upload API 호출, upload API가 리턴한 authCode 값이 중계기관에서 내려줌
        // 받은 authCode를 화면에 보여주면 받는 사람이 입력함
        kicaCert.exportRelayCert(
            App.mainActivity.applicationContext,
            dibMap
        ) { strResultJson: String ->
            requestEzcertExportResult(
                strResultJson
            )
        }
    }

    private fun requestEzcertExportResult(strResultJson: String) {
        sendResult(
            ResultTypeEzcert.RESULT_INFO_CERT_EXPORTAUTH.value, strResultJson
        )
    }

    // 간편인증서 내보내기 - 1. 인증서 내보내기 권한 인증을 수행한다.
    fun exportAuthD(_strCertPath: String, _devID: String, _encData: String, _randomkey: String) {
        requestEzcertExportAuth(_strCertPath, _devID, _encData, _randomkey)
    }

    fun requestEzcertExportAuth(
        _certPath: String, _deviceID: String, _encData: String, _randomKey: String)
    {
        val dibMap = HashMap<String, String>()
        dibMap["certPath"] = _certPath
        dibMap["deviceId"] = _deviceID
        dibMap["encData"] = _encData
        dibMap["randomKey"] = _randomKey
        dibMap["keypadSafeMode"] = KicaDefine.KEYPAD_SAFE_MODE_RAON // 가상키패드 모드 [에벤트 또는 외부키패드]

        kicaCert.exportAuthExternalKeypadData(dibMap) { strResultJson: String ->
            requestEzcertExportAuthResult(
                strResultJson
            )
        }
    }

    private fun requestEzcertExportAuthResult(strResultJson: String) {
        try {
            val `object` = JSONObject(strResultJson)

            // 인증서 내보내기 인증 성공시 획득하는 인증정보
            val result = `object`.getInt("resultCode")
            if (result == 1) {
                // Export authentication keeps its password apart from resAuthPass.
                // requestEzcertExport sends this value, so this step must succeed first.
                resExportPass = `object`.getString("authPassword")
            }
            sendResult(
                ResultTypeEzcert.RESULT_INFO_CERT_EXPORTAUTH.value,
                `object`.toString()
            )
        } catch (e: JSONException) {
            e.printStackTrace()
            // A parse failure still notifies the screen, with an empty payload.
            sendResult(ResultTypeEzcert.RESULT_INFO_CERT_EXPORTAUTH.value, "")
        }
    }

    // 확인용으로 등록된 간편인증서 리스트를 얻는다.
    fun selectEzcertListD() {
        selectEzcertList()
    }

    fun selectEzcertList() {
        kicaCert.selectCertList(App.mainActivity.applicationContext) {
            resultJSON: String -> selectEzcertListResult(resultJSON)
        }
    }

    private fun selectEzcertListResult(strResultJson: String) {
        // The list callback's string becomes the current path in both certPath and resCertPath.
        certPath = strResultJson
        resCertPath = certPath

        sendResult(ResultTypeEzcert.RESULT_SELECT_CERT_LIST.value, strResultJson)
    }

    // 인증서 삭제 (Android 11 이상)
    fun removeObvatroCertD() {
        // An SDK level above Q means Android 11 (API 30) and later; on older versions nothing is
        // removed.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) kicaCert.removeObvatroCert()
    }

    fun removeEzcertD() { removeEzcert() }

    fun removeEzcert() {
        // 삭제할 인증서 subject DN 추출
        var nStartIdx = certPath.indexOf("PRIV/".plus(getCertPathPrefix()).plus("/"), 0)
        // "PRIV/KICA/" is 10 characters long, so this skips past that segment to the first
        // character of the subject DN folder. This assumes certPath contains that segment.
        nStartIdx += 10
        val nEndIdx = certPath.length - 1

        // The end index drops the trailing "/". For example, ".../PRIV/KICA/cn=abc/" gives
        // "cn=abc", the folder name that deleteBackupedCert looks up.
        deleteSubjectDn = certPath.substring(nStartIdx, nEndIdx)

        // 간편인증서 삭제
        kicaCert.removeCert(certPath)

        val `object` = JSONObject()
        try {
            `object`.put("resultCode", "1")
            `object`.put("resultMsg", "간편인증 해지가 완료되었습니다.")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // Success is reported right after removeCert, before the backup cleanup below and whatever
        // its outcome.
        sendResult(ResultTypeEzcert.RESULT_DELETE_CERT.value, `object`.toString())

        // 백업 관련 폴더 접근 권한 재설정 하기
        // 백업 업로드 폴더 접근 권한 확인
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {

            var aryUri: UriPermission
            var nUriLen = 0
            val uriTakeBackup = "content://com.android.externalstorage.documents/tree/primary%3ADocuments%2F.CERT_BACKUP%2FPRIV"
            var bTakePermission = false
            val aryTakePermission = App.mainActivity.contentResolver.persistedUriPermissions

            val aryTakePermissionSize = aryTakePermission.size

            while (nUriLen < aryTakePermissionSize) {
                aryUri = aryTakePermission[nUriLen]

                // A grant counts only when its URI string equals the backup tree URI exactly and
                // it holds both read and write access. A grant on a parent tree is not recognised.
                if (aryUri.uri.toString().compareTo(uriTakeBackup) == 0) {
                    if (aryUri.isReadPermission && aryUri.isWritePermission) {
                        bTakePermission = true
                    }
                }
                ++nUriLen
            }

            // 백업 업로드 폴더 접근이 허용되지 않은 경우 접근 허용 요청 후 삭제 요청
            if (!bTakePermission) {
                // Without that grant, the tree picker opens at the backup folder so the user can
                // grant persistable read and write access. deleteSubjectDn stays set here because
                // only deleteBackupedCert clears it.
                val startMain = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                startMain.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                )

                // 백업 폴더를 초기 위치로 지정
                val folder = DocumentFile.fromTreeUri(
                    App.mainActivity.applicationContext,
                    Uri.parse(uriTakeBackup)
                )
                if (folder?.uri?.toString()?.isNotEmpty() == true) {
                    startMain.putExtra(DocumentsContract.EXTRA_INITIAL_URI, folder.uri)
                }

                App.mainActivity.startActivityForResult(startMain, 20310)

                // 백업 폴더 접근 권한이 있으면 백업 영역 인증서 삭제 처리
            } else {
                deleteBackupedCert()
            }
        }
    }

    // 간편인증 인증서 전자서명 START
    fun getFullSignEzcertD(_data: String): String {
        // The input is Base64 of UTF-8 text. After trimming it is re-encoded as EUC-KR, so the
        // signed bytes are EUC-KR, and characters with no EUC-KR mapping become the charset's
        // replacement byte.
        val decoded = Base64.decode(_data, Base64.DEFAULT)
        var strTemp = String(decoded, Charset.forName("UTF-8"))
        strTemp = strTemp.trim()

        return getEzcertSignString(strTemp.toByteArray(Charset.forName("euc-kr")), true)
    }

    fun getEzcertSignString(_data: String, _isFull: Boolean): String {
        // This overload signs UTF-8 bytes, unlike getFullSignEzcertD and getBriefSignEzcertD.
        return  getEzcertSignString(_data.toByteArray(Charsets.UTF_8), _isFull)
    }

    fun getEzcertSignString(_data: ByteArray, _isFull: Boolean): String {

        val resultByte = if(_isFull) getEzcertSignByteArray(_data, true) else getEzcertSignByteArray(_data,false)
        var sign = ""

        try {
            sign = KicaUtil.getEncodeSignData(resultByte)
            sign = String(sign.toByteArray(Charset.forName("euc-kr")), Charsets.UTF_8)

        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        return sign
    }
    fun getBriefSignEzcertD(_data: String): String {
        val decoded = Base64.decode(_data, Base64.DEFAULT)
        var strTemp = String(decoded, Charset.forName("UTF-8"))
        strTemp = strTemp.trim()

        return getEzcertSignString(strTemp.toByteArray(Charset.forName("euc-kr")), false)
    }

    fun getEzcertSignByteArray(_data: String, _isFull: Boolean): ByteArray? {
        return getEzcertSignByteArray(_data.toByteArray(Charsets.UTF_8), _isFull)
    }

    /**
     * Signs with resCertPath, resAuthPass and resAuthType, so a successful authentication,
     * issuance or import must come first; certPath is not used.
     */
    fun getEzcertSignByteArray(_data: ByteArray?, _isFull: Boolean): ByteArray? {
        val dibMap = HashMap<String, String>()

        dibMap["certPath"] = resCertPath
        dibMap["deviceId"] = deviceId
        dibMap["authPassword"] = resAuthPass
        dibMap["authType"] = resAuthType

        val secureResultData =
            if (_isFull) kicaCert.doFullSign(dibMap, _data) else kicaCert.doBriefSign(dibMap, _data)

        return secureResultData
    }

    fun getEzCertSign(pData: ByteArray?, bFull: Boolean):ByteArray? {
        var returnData: ByteArray?

        if (bFull) {
            // Full signatures are returned as the encoded text in EUC-KR bytes; brief ones come
            // back as the raw signature bytes.
            val signStr = KicaUtil.getEncodeSignData(getEzcertSignByteArray(pData, bFull))

            val encbuff = signStr.toByteArray(charset("euc-kr"))

            // euc-kr charset 의 byte array 로 반환
            returnData = encbuff
        } else {
            val strKCX = ""
            returnData = getEzcertSignByteArray(pData, bFull)
            // KCX 추가대응: 서명값 길이 4 byte + 512자리로 맞춘 서명값
            if(strKCX == "KCX") {
                val signStr = KicaUtil.getEncodeSignData(returnData)

                val signLenStr = String.format("%04d", signStr.length)

                val sizeStr = signLenStr + signStr.padEnd(512)// add whitespace

                val encbuff = sizeStr.toByteArray(charset("euc-kr"))

                returnData = encbuff
            }
        }
        return returnData
    }

    // 모바일 공개키 획득 (인증 성공 후 저장된 값)
    fun getEzCertPublicKeyD(): String {
        // Base64.DEFAULT wraps lines at 76 characters and ends with a newline. Before any
        // successful authentication publicKey is empty, and this returns "".
        return Base64.encodeToString(publicKey, Base64.DEFAULT)
    }

    // 인증서 등록 정보(사용자 정보 포함) 전체
    fun getEzcertInfoListD(): String {
        // Each certificate's info is a JSON object string, and deepToString joins them as "[a,
        // b]". Two certificates give "[{...}, {...}]"; none gives "[]".
        val list = ArrayList<String>()
        val arySet = kicaCert.certInfoList
        for (set in arySet) {
            val strCertPath = set.certPath
            val strResultJson = getEzcertInfoD(strCertPath);
            list.add(strResultJson);
        }

        return Arrays.deepToString(list.toArray())
    }

    fun getEzcertCertificateCountD(): Int {
        return getEzcertCertificateCount()
    }
    // 인증서 등록 계수
    fun getEzcertCertificateCount(): Int {
        return kicaCert.certificateCount
    }

    // 간편인증서 경로 설정
    fun setEzcertCertPathD(_certPath: String) {
        setEzcertCertPath(_certPath)
    }

    fun setEzcertCertPath(_certPath: String) {
        certPath = _certPath
    }

    // 간편인증서 경로 조회
    fun getEzcertCertPath(): String? {
        return certPath
    }

    // 간편인증서 경로 조회
    fun getEzcertCertPathD(): String? {
        return getEzcertCertPath()
    }

    // 간편인증 인증서 정보
    fun getEzcertInfoD(_certPath: String): String {
        // "{}" is returned when the info map is empty or when the lookup or cast throws.
        var strResultJson = JsonObject().toString()

        try {
            val map = KICACert.getCertInfo(_certPath) as HashMap<String, String>
            if (map != null && map.isNotEmpty()) {
                strResultJson = JSONObject(map).toString()
            }
        } catch (e: Exception) {
            DLog.d(this, e.toString())
        }
        return strResultJson
    }

    // 간편인증 로그인 사용 유무
    fun getEzcertLoginUseD(): Boolean {
        return getEzcertLoginUse()
    }

    fun getEzcertLoginUse(): Boolean {
        return bEzcertLoginUse
    }

    // 간편인증 로그인 사용 유무
    fun setEzcertLoginUseD(_bUse: Boolean) {
        setEzcertLoginUse(_bUse)
    }

    // 간편인증 로그인 사용 유무 설정
    fun setEzcertLoginUse(_bUse: Boolean) {
        bEzcertLoginUse = _bUse;
    }

    // 인증서 발급 url 설정 (setIssueCertUrl)
    fun setEzcertIssueCertUrl(_serverURL: String) {
        kicaCert.setIssueCertUrl(_serverURL)
    }

    // 인증서 중계 url 설정 (setRelayCertUrl)
    fun setEzcertRelayCertUrl(_serverURL: String) {
        kicaCert.setRelayCertUrl(_serverURL)
    }

    fun getAuthFailCountD(_type: String): Int {
        return kicaCert.getAuthFailCount(_type)
    }

    /**
     * The value is read when the keypad is created, so set it before showEzKeyPadViewD. It
     * defaults to 6.
     */
    fun keyPadMaxLengthD(_max: Int) {
        maxLength = _max
    }

    // 간편인증서 비밀번호 키패드 화면 표시
    fun showEzKeyPadViewD(_type: String, _isHidekeypad: Boolean) {

        // TransPinKeyView 가 null 이 아닐 경우
        if (App.mainActivity.transPinKeyView != null) {
            // 기존 키패드 뷰 정리
            App.mainActivity.transPinKeyView!!.hideKeypadView()
            // Destroying the old view first keeps at most one keypad alive.
            App.mainActivity.transPinKeyView = null
        }

        // 간편인증에 필요한 키패드 뷰 생성
        // 결과값은 모듈에서 처리함
        val transPinKeyView = TransEzKeypadView(
            App.mainActivity, _type,
            maxLength, _isHidekeypad, object : EzKeypadViewListener {
                override fun onContextReady(mainView: Context) {
                }

                override fun onResult(key: String?, value: String?) {
                }

                override fun onStatus(status: Int) {
                }

                override fun onIntent(actView: Context, intent: Intent?) {
                }
            })

        // 설정한 TransPinKeyView 설정
        App.mainActivity.transPinKeyView = transPinKeyView
    }

    fun showEzKeyPadViewResetD() {
        if (App.mainActivity.transPinKeyView != null) {
            // 키패드 리셋 함수
            App.mainActivity.transPinKeyView?.keyPadViewReset()
        }
    }
    // 키패드 뷰 Hide 관련 START
    fun hideEzKeyPadViewD() {
        if (App.mainActivity.transPinKeyView != null) {
            // 키패드 뷰 정리
            App.mainActivity.transPinKeyView!!.hideKeypadView()

            // 키패드뷰 Null 처리
            App.mainActivity.transPinKeyView = null
        }
    }

    // 간편인증서 결과 값 전달 부분

    fun sendResult(_resultType: Int, _resultData: String, _viewId: Int = -1) {
        // -1 means "use the current viewId", so results sent with the default follow whichever
        // screen is current at send time.
        val viewId = if (_viewId == -1) this.viewId else _viewId
        // The event is posted to the UI thread, so it is sent from the main thread whatever thread
        // the library callback ran on.
        App.mainActivity.runOnUiThread {
            sendResultEvent(_resultType, _resultData, viewId)
        }
    }

    private fun sendResultEvent(_resultType: Int, _resultData: String, _viewId: Int) {
        val jObj = JSONObject()
        jObj.put("event_name", "onEzcertResult");
        // The result type number becomes the key. For example, an authentication result arrives as
        // {"event_name":"onEzcertResult","2":"<json>"}.
        jObj.put(_resultType.toString(), _resultData);

        Util.sendCoreEvent(_viewId, -1, 1003, jObj.toString(), null, true);
    }

    fun sendResultMyData(_resultData: String) {
        App.mainActivity.runOnUiThread {
            sendResultMyDataEvent(_resultData)
        }
    }

    private fun sendResultMyDataEvent(_resultData: String) {
        val jObj = JSONObject()
        jObj.put("event_name", "onResultMydataCertSign");
        jObj.put("data", _resultData);

        // MyData results always go to the current viewId.
        Util.sendCoreEvent(viewId, -1, 1003, jObj.toString(), null, true);
    }

}
