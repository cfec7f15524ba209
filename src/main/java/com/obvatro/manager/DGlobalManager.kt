package com.obvatro.manager

import android.app.DownloadManager
import android.appwidget.AppWidgetManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.StrictMode
import android.os.SystemClock
import android.provider.ContactsContract
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import android.view.WindowManager

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile

import com.obvatro.App
import com.obvatro.common.DOCUMENTS_URI
import com.obvatro.common.Util
import com.obvatro.common.utils.DGlobalDataUtil
import com.obvatro.common.utils.EncryptionUtil
import com.obvatro.common.utils.TimeoutDns
import com.obvatro.component.DChart
import com.obvatro.widget.HeroAppWidget
import com.zenvatra.saib.api.AIBEvents
import com.zenvatra.saib.api.AIBException
import com.zenvatra.saib.api.AIBScrapping
import com.zenvatra.saib.api.SmartAIBSDK
import com.zenvatra.saib.api.SmartAIBSDKSettings

import java.io.File
import java.io.IOException
import java.net.Proxy
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

import unnamed.Downloader
import unnamed.ScreenModeStore

/**
 * 전역 동작 관리
 */

object DGlobalManager {
    /**
     * Elapsed-realtime stamp of the last call that isDoubleUseFunction let through. One stamp is
     * shared by every caller, so an accepted call from one feature makes a call from another
     * feature inside the window count as a repeat.
     */
    private var lastUseTime: Long = 0L

    /** trace 되는 viewId */
    var viewId = -1

    /** intent call back 및 비동기 호출을 위한 ids */
    val mapViewIds: ConcurrentHashMap<String, Any> = ConcurrentHashMap()

    /** 진행중인 다운로드/공유 작업 */
    val jobs = HashMap<String, Job>()

    /**
     * Certificate location that startScrapD gets from DCertificationManager. The builders send it
     * as CERTDIRECTORY only while internalFilePathIsExist_NPKI is true.
     */
    var selectedCertPath: String? = null

    /**
     * startScrapD sets this to true when the chosen certificate lies under filePath_NPKI on API
     * levels above Q. Every builder that sends CERTNAME checks it to decide whether to add
     * CERTDIRECTORY.
     */
    var internalFilePathIsExist_NPKI = false

    /**
     * Resolved once, when the object is first initialized, from the main activity's data directory
     * plus /NPKI. App.mainActivity must already be set at that moment.
     */
    var filePath_NPKI =
        "${App.mainActivity.applicationInfo.dataDir}/NPKI"

    /** 최대 파일 크기 (5MB) */
    val MAX_FILE_SIZE_BYTES = 5 * 1024 * 1024

    /**
     * Holds the last value passed to setStatusbarD. It is not read back from the window, so
     * getStatusbar does not see flags changed by other code.
     */
    var statusBarVisible = true

    /**
     * Can be read from outside, but only rollbackD assigns it.
     */
    var rollbackEnable = false
        private set

    /**
     * Outcome of the most recent settings copy. It is set to true before the worker thread starts
     * and cleared by that thread's catch blocks. The main thread reads it after the copy ends to
     * choose between the success and failure event codes.
     */
    var isCopyUserSettingSuccess = false

    /**
     * Looked up through App.instance on every access; it is not cached here.
     */
    private val globalDataSource: ScreenModeStore
        get() = App.instance.appDataSourceSet.screenModeStore

    /**
     * Starts one collector on the IO dispatcher that runs as long as the app scope lives. If
     * App.instance.coroutineScope is null when the object is first touched, initialization throws.
     */
    init {
        App.instance.coroutineScope!!.launch(Dispatchers.IO) {
            val flow = globalDataSource.state
            // collectLatest cancels an unfinished updateIndicatorType when a newer state arrives.
            flow.collectLatest { updateIndicatorType(it) }
        }
    }

    /**
     * Returns the store's current easy-mode flag; nothing is cached in this object.
     */
    fun getEasyModeStateD(): Boolean {
        return globalDataSource.isEasyMode
    }

    /**
     * After storing the flag, this makes DResourceManager recompute the splash image path and
     * reruns DFontManager.init. Both steps run on every call, even when the value has not changed.
     */
    fun setEasyModeStateD(isEasyMode: Boolean) {
        globalDataSource.isEasyMode = isEasyMode

        // 간편버튼 상태가 변경되었다면 스플래시 타이틀 이미지 갱신 초기화
        DResourceManager.setSplashImagePath(true)
        DFontManager.init(App.instance.applicationContext)
    }

    /**
     * 파일 다운로드 저장소
     */

    val fileDownloadDataSource: Downloader
        get() = App.instance.appDataSourceSet.downloader

    /**
     * Starts as true and keeps that value until updateFilterSettingD runs.
     */
    private var useFilterAnimation = true

    /**
     * 데이터 필터 성능설정 변경 감지
     */
    fun updateFilterSettingD() {
        // Reads FilterLevel in the FilterSetting group, with HIGH passed as the default.
        val filterLevel = App.DCore.getDataString(
            "FilterSetting",
            "FilterLevel",
            "HIGH"
        )
        // HIGH and MIDDLE turn animation on; any other level turns it off. The comparison is
        // case-sensitive, so high in lower case also disables it.
        useFilterAnimation = filterLevel == "HIGH" || filterLevel == "MIDDLE"
    }

    fun useFilterAnimation(): Boolean {
        return useFilterAnimation
    }

    /**
     * Returns the fallback when the key is absent or holds JSON null. Otherwise it returns the
     * value as a string, so {"MODULE": 63} yields "63". The result is null only when the fallback
     * is null; with a non-null fallback, the trailing ?: in callers only narrows the type.
     */
    fun optString(json: JSONObject, key: String, fallback: String?): String? {
        return if (!json.isNull(key)) json.optString(key, null) else fallback
    }

    /**
     * Always reports unlocked. lockUiUpdateD and unlockUiUpdateD below have empty bodies, so no
     * order of calls changes this result.
     */
    fun isLockUiUpdateD(): Boolean {
        return false
    }

    fun lockUiUpdateD() {
    }

    fun unlockUiUpdateD() {
    }

    // 롤백 사용 여부 설정
    fun rollbackD(enable: Boolean) {
        rollbackEnable = enable
    }

    /**
     * 연속된 이벤트호출을 막기위한 함수.
     * @param delayTime 사용제한시간 (ex.1000 = 1초)
     */
    fun isDoubleUseFunction(delayTime: Long = 0): Boolean {
        // Returns true, and leaves lastUseTime alone, while the time since the last accepted call
        // is at most delayTime. Example with delayTime 2000: last accepted at 10000 ms and now
        // 11500 ms gives 1500 ≤ 2000, so true. At 12500 ms the gap is 2500, so the call returns
        // false and the stamp moves to 12500. With the default 0, only a call in the same
        // millisecond counts as a repeat.
        if ((SystemClock.elapsedRealtime() - lastUseTime) <= delayTime)
            return true
        // Only accepted calls move the stamp, so a burst of rejected calls cannot extend the
        // blocked window.
        lastUseTime = SystemClock.elapsedRealtime()
        return false
    }

    fun preloadChartD() {
        DChart.preloadChart()
    }

    /**
     * Returns the AES key and the shared IV as Base64 inside a JSON object. startScrapD hands this
     * same key to the builders for the encrypted resident numbers and the CIPHER_FIELDS rules, so
     * the receiver can decrypt those fields. Base64.DEFAULT adds line breaks, so each value ends
     * with a newline.
     */
    fun getScrapOutputKeysD(): String {
        val json = JSONObject()
        json.put("KEY", Base64.encodeToString(EncryptionUtil.AES_KEY, Base64.DEFAULT))
        json.put("IV", Base64.encodeToString(DEncryptionManager.ivBytes, Base64.DEFAULT))
        return json.toString()
    }

    /**
     * 출력 필드 AES 암호화 설정
     */
    private fun getOuputFieldEncAESObject(jsonPath: String, aesKey: ByteArray): JSONObject {
        // Builds one output-encryption rule for the SDK: a result path together with the cipher
        // name, the Base64 key and the shared DEncryptionManager IV to apply to that path.
        val obj = JSONObject()
        obj.put("JSONPATH", jsonPath)
        obj.put("CIPHER", "AES_128/CBC/PKCS5Padding")
        obj.put("KEY", Base64.encodeToString(aesKey, Base64.DEFAULT))
        obj.put("IV", Base64.encodeToString(DEncryptionManager.ivBytes, Base64.DEFAULT))
        return obj
    }

    fun addresData(
        _strJsonData: String,
        aibCertKey: String,
        event: AIBEvents
    ): AIBScrapping {
        // Builds a request that carries only ORG, CERTKEY, FCODE and MODULE. It sets no
        // certificate, password or pid, and the events object goes in through the constructor.
        val json = JSONObject(_strJsonData)
        val org = optString(json, "ORG", "1005") ?: "1005" // 스크래핑 기관
        // The FCODE value is read from the key MLMWGM, not from FCODE, and that same text is its
        // fallback.
        val fcode = optString(json, "MLMWGM", "MLMWGM") ?: "MLMWGM" // 내지원정보 조회
        val module = optString(json, "MODULE", "1") ?: "1" // 모듈별 업무구분

        val entity = AIBScrapping(App.instance.applicationContext, event)
        entity.put("ORG", org)
        entity.put("CERTKEY", aibCertKey)
        entity.put("FCODE", fcode)
        entity.put("MODULE", module)

        return entity
    }

    fun govData(
        _strCertName: String,
        _strCertPW: String,
        _strJsonData: String,
        aibCertKey: String,
        aesKey: ByteArray,
        aibEvents: AIBEvents?,
        useNewKeypad: Boolean
    ): AIBScrapping {
        // Each default declared below is overwritten from the request JSON further down. A default
        // survives only when its key is absent or JSON null.
        var org = "1005" // 스크래핑 기관
        var module = "63" // 모듈별 고유번호 (한정치산자 조회)
        var fcode = "MLMWGM" // 내지원정보 조회
        // REQNAME(신청자 이름) 필수입력
        var reqName = ""
        // JUMINNUM(신청자 주민번호) 필수입력
        var juminnum = ""

        // NEWADDR1(주소1지역) 필수입력
        var newadd1: String? = ""

        // NEWADDR2(주소2상세주소) 필수입력
        var newadd2: String? = ""

        // REQSMSYN(SMS수신여부) Y/N
        var reqSmsYn = "N"

        // REQADCH(과거동주민번호) 1=등재 2=미등재
        var reqAdch = "2"

        // REQCABI(과거주소) 1=등재 2=미등재
        var reqCabi = "2"

        // REQCABDATE(전입일자) 1=등록 2=미등록
        var reqCabDate = "2"

        // REQBJUMIN(과거본관주민번호) 1=등재 2=미등재
        var reqBJumin = "1"

        // REQREL(가족관계정보) 1=요청 2=미요청
        var reqRel = "1"

        // REQMATE(배우자정보) 1=요청 2=미요청
        var reqMate = "1"

        // REQMOVE(이사구분) 1=요청 2=미요청
        var reqMove = "2"

        // REQMOVEINFO(이사구분) 1=요청 2=미요청
        var reqMoveInfo = "2"

        // REQBNAME (REQMOVEINFO 값 사용) 1=요청 2=미요청
        var reqBName = "2"

        // REQMTHD(신청방법) 1=요청 2=미요청
        var reqMthd = "2"

        // REQISSU(신청매수) 1=요청 2=미요청
        var reqIssu = "1"

        // CAPTCHAOPTION(스마트캡챠 적용여부) 1=미적용 2=적용
        var captchaOption = "1"

        // CAPTCHAURL(스마트캡챠 URL)
        var captchaUrl = "https://smartimage.kwic.co.kr/capcha/minwon/smart_parse.jsp"

        val json = JSONObject(_strJsonData)
        org = optString(json, "ORG", "1005") ?: "1005"
        module = optString(json, "MODULE", "63") ?: "63"
        fcode = optString(json, "FCODE", "MLMWGM") ?: "MLMWGM"

        // REQNAME로 이름 추출하기
        reqName = optString(json, "REQNAME", "") ?: ""

        // JUMINNUM으로 주민번호 추출하기
        juminnum = optString(json, "JUMINNUM", "") ?: ""

        newadd1 = optString(json, "NEWADDR1", "")

        newadd2 = optString(json, "NEWADDR2", "")

        // NEWADDR1 == "세종특별자치시" 이고 NEWADDR2가 비어있는 경우 NEWADDR1의 값을 세팅
        if (newadd2 != null && newadd1 == "세종특별자치시" && newadd2.isEmpty()) {
            newadd2 = newadd1
        }

        reqSmsYn = optString(json, "REQSMSYN", "N") ?: "N"

        reqAdch = optString(json, "REQADCH", "2") ?: "2"

        reqCabi = optString(json, "REQCABI", "2") ?: "2"

        reqCabDate = optString(json, "REQCABDATE", "2") ?: "2"

        reqBJumin = optString(json, "REQBJUMIN", "1") ?: "1"

        reqRel = optString(json, "REQREL", "1") ?: "1"

        reqMate = optString(json, "REQMATE", "1") ?: "1"

        reqMove = optString(json, "REQMOVE", "2") ?: "2"

        reqMoveInfo = optString(json, "REQMOVEINFO", "2") ?: "2"

        reqBName = optString(json, "REQMOVEINFO", "2") ?: "2"

        reqMthd = optString(json, "REQMTHD", "2") ?: "2"

        reqIssu = optString(json, "REQISSU", "1") ?: "1"

        captchaOption = optString(json, "CAPTCHAOPTION", "1") ?: "1"

        captchaUrl = optString(
            json,
            "CAPTCHAURL",
            "https://smartimage.kwic.co.kr/capcha/minwon/smart_parse.jsp"
        ) ?: "https://smartimage.kwic.co.kr/capcha/minwon/smart_parse.jsp"

        // params is built from scratch out of the keys listed here, so request keys that are not
        // listed do not reach the SDK through this builder.
        val params = JSONObject()
        params.put("ORG", org)

        params.put("FCODE", fcode)
        params.put("MODULE", module)
        params.put("CERTKEY", aibCertKey)

        params.put("REQNAME", reqName)
        params.put("REQSMSYN", reqSmsYn)
        params.put("REQADCH", reqAdch)
        params.put("REQCABI", reqCabi)

        params.put("REQCABDATE", reqCabDate)
        params.put("REQMOVE", reqMove)
        params.put("REQMOVEINFO", reqMoveInfo)
        params.put("REQBNAME", reqBName)

        params.put("REQBJUMIN", reqBJumin)
        params.put("REQREL", reqRel)
        params.put("REQMATE", reqMate)

        params.put("REQMTHD", reqMthd)
        params.put("REQISSU", reqIssu)

        params.put("CAPTCHAOPTION", captchaOption)
        params.put("CAPTCHAURL", captchaUrl)

        // The address values here are never null, because their fallback is an empty string.
        // org.json would otherwise drop a key that is put with null.
        params.put("NEWADDR1", newadd1)
        params.put("NEWADDR2", newadd2)

        // isNull is true both for a missing key and for an explicit null. So the default rules are
        // added unless the request carries a non-null CIPHER_FIELDS, and the request's own
        // CIPHER_FIELDS value is not copied into params in either case.
        if (json.isNull("CIPHER_FIELDS")) {
            val obj = JSONArray()
            obj.put(getOuputFieldEncAESObject("SEDAEJUNAME", aesKey))
            obj.put(getOuputFieldEncAESObject("HYEONJUSO", aesKey))
            obj.put(getOuputFieldEncAESObject("SCNAME", aesKey))
            obj.put(getOuputFieldEncAESObject("SCBIRTH", aesKey))
            obj.put(getOuputFieldEncAESObject("SEDAELIST..NAME", aesKey))
            obj.put(getOuputFieldEncAESObject("SEDAELIST..JUMIN", aesKey))
            val output = JSONObject()
            output.put("OUTPUT", obj)
            params.put("CIPHER_FIELDS", output)
        }

        val entity =
            AIBScrapping(App.instance.applicationContext, params, aibEvents)
        // Each builder sets its own pid: 100 homeTexData, 101 eFamilyData, 102 govData, 103
        // gov64Data, 104 homeTax101Data, 105 npscData, 106 nhisData, 107 nhis33Data, 108
        // eFamilyData2, 109 homeTax120Data. addresData sets none.
        entity.setPid(102)
        entity.put("CERTNAME", _strCertName)
        // CERTDIRECTORY depends on whatever startScrapD last left in the two shared fields.
        // Calling this builder on its own can therefore reuse the path from an earlier scrape.
        if (internalFilePathIsExist_NPKI)
            entity.put("CERTDIRECTORY", selectedCertPath)
        // The password goes through putEncSwitch, so an empty password adds no CERTPWD at all. The
        // putEnc call that follows always adds REQJUMIN, encrypted with AES-128 under aesKey and
        // the shared IV, even when it is empty.
        putEncSwitch(entity, "CERTPWD", _strCertPW, useNewKeypad)
        entity.putEnc(
            "REQJUMIN",
            juminnum,
            SmartAIBSDK.KW_AES128BASE64_CBC_PKCS5PADDING,
            aesKey,
            DEncryptionManager.ivBytes
        )

        return entity
    }

    fun gov64Data(
        _strCertName: String,
        _strCertPW: String,
        _strJsonData: String,
        aibCertKey: String,
        aesKey: ByteArray,
        event: AIBEvents,
        useNewKeypad: Boolean
    ): AIBScrapping? {
        // Unlike govData, this builder puts every field on the entity one at a time and adds no
        // CIPHER_FIELDS rules. It also reads the resident number from REQJUMIN rather than from
        // JUMINNUM.
        var org = "1005" // 스크래핑 기관
        var module = "63" // 모듈별 업무구분
        var fcode = "MLHTGM" // 내지원정보 조회

        var reqName = ""
        var reqJumin = ""
        var reqTelNo = ""
        var reqHpNo = ""
        var reqSmsYn = "N"
        var reqPriv = "1"
        var reqAdch = "2"
        var reqAdchName = "2"
        var reqBJumin = "1"
        var reqMove = "2"
        var reqMoveInfo = "2"
        var reqArmy = "2"
        var forReportNum = "2"
        var reqMthd = "2"
        var reqIssu = "1"
        var captchaOption = "1"
        var captchaUrl = "https://smartimage.kwic.co.kr/capcha/minwon/smart_parse.jsp"

        var newadd1: String? = ""
        var newadd2: String? = ""

        val json: JSONObject = JSONObject(_strJsonData)

        org = optString(json, "ORG", "1005") ?: "1005"

        module = optString(json, "MODULE", "63") ?: "63"

        fcode = optString(json, "FCODE", "MLHTGM") ?: "MLHTGM"

        reqName = optString(json, "REQNAME", "") ?: ""

        reqJumin = optString(json, "REQJUMIN", "") ?: ""

        reqTelNo = optString(json, "REQTELNO", "") ?: ""

        reqHpNo = optString(json, "REQHPNO", "") ?: ""

        reqSmsYn = optString(json, "REQSMSYN", "N") ?: "N"

        reqPriv = optString(json, "REQPRIV", "1") ?: "1"

        reqAdch = optString(json, "REQADCH", "2") ?: "2"

        reqAdchName = optString(json, "REQADCHNAME", "2") ?: "2"

        reqBJumin = optString(json, "REQBJUMIN", "1") ?: "1"

        reqMove = optString(json, "REQMOVE", "2") ?: "2"

        reqMoveInfo = optString(json, "REQMOVEINFO", "2") ?: "2"

        reqArmy = optString(json, "REQARMY", "2") ?: "2"

        reqMthd = optString(json, "REQMTHD", "2") ?: "2"

        forReportNum = optString(json, "FORREPORTNUM", "2") ?: "2"

        reqIssu = optString(json, "REQISSU", "1") ?: "1"

        captchaOption = optString(json, "CAPTCHAOPTION", "1") ?: "1"

        captchaUrl = optString(
            json,
            "CAPTCHAURL",
            "https://smartimage.kwic.co.kr/capcha/minwon/smart_parse.jsp"
        ) ?: "https://smartimage.kwic.co.kr/capcha/minwon/smart_parse.jsp"

        newadd1 = optString(json, "NEWADDR1", "")

        newadd2 = optString(json, "NEWADDR2", "")

        // Same rule as in govData: when NEWADDR1 is that city name and NEWADDR2 is empty, NEWADDR2
        // takes NEWADDR1's value.
        if (newadd2 != null && newadd1 == "세종특별자치시" && newadd2.isEmpty()) {
            newadd2 = newadd1
        }

        val entity = AIBScrapping(App.instance.applicationContext, event)
        entity.setPid(103)
        entity.put("ORG", org) // 스크래핑 기관
        entity.put("CERTKEY", aibCertKey)
        entity.put("FCODE", fcode) // 내지원정보 조회
        entity.put("MODULE", module)
        entity.put("CERTNAME", _strCertName)
        if (internalFilePathIsExist_NPKI)
            entity.put("CERTDIRECTORY", selectedCertPath)
        putEncSwitch(entity, "CERTPWD", _strCertPW, useNewKeypad)
        entity.put("REQNAME", reqName)
        entity.putEnc(
            "REQJUMIN",
            reqJumin,
            SmartAIBSDK.KW_AES128BASE64_CBC_PKCS5PADDING,
            aesKey,
            DEncryptionManager.ivBytes
        )
        entity.put("REQTELNO", reqTelNo)
        entity.put("REQHPNO", reqHpNo)
        entity.put("REQSMSYN", reqSmsYn)
        entity.put("REQPRIV", reqPriv)
        entity.put("REQADCH", reqAdch)
        entity.put("REQADCHNAME", reqAdchName)
        entity.put("REQBJUMIN", reqBJumin)

        entity.put("REQBJUMIN", reqBJumin)
        entity.put("REQMOVE", reqMove)
        entity.put("REQMOVEINFO", reqMoveInfo)

        entity.put("REQARMY", reqArmy)
        entity.put("FORREPORTNUM", forReportNum)
        entity.put("REQMTHD", reqMthd)
        entity.put("REQISSU", reqIssu)
        entity.put("CAPTCHAOPTION", captchaOption)
        entity.put("CAPTCHAURL", captchaUrl)
        entity.put("NEWADDR1", newadd1)
        entity.put("NEWADDR2", newadd2)
        return entity
    }

    fun nhisData(
        _strCertName: String,
        _strCertPW: String,
        _strJsonData: String,
        aibCertKey: String,
        aesKey: ByteArray,
        event: AIBEvents,
        useNewKeypad: Boolean
    ): AIBScrapping {
        // The defaults below are replaced from the request. JUMIN, however, is read with a null
        // fallback, so an absent JUMIN reaches putEnc as null rather than as an empty string.
        var org = "62"// 스크래핑 기관 (국민건강보험공단)
        var module = "23" // 모듈별 고유번호 (건강보험료납입확인서)
        var fcode = "MLNIGM" // 내지원정보 조회 (고정값)
        var juminnum: String? = ""
        var startDate = "20200101"
        var endDate = "20201231"
        var faxNum = ""
        var taxParseYN = "N"
        val json = JSONObject(_strJsonData)
        org = optString(json, "ORG", "62") ?: "62"
        module = optString(json, "MODULE", "23") ?: "23"
        fcode = optString(json, "FCODE", "MLNIGM") ?: "MLNIGM"
        // JUMIN으로 주민번호 추출하기
        juminnum = optString(json, "JUMIN", null)

        // STARTDATE and ENDDATE default to yyyyMMdd strings that span one calendar year. Values
        // from the request are used as given.
        startDate = optString(json, "STARTDATE", "20200101") ?: "20200101"
        endDate = optString(json, "ENDDATE", "20201231") ?: "20201231"
        faxNum = optString(json, "FAXNUM", "") ?: ""
        taxParseYN = optString(json, "TAXPARSEYN", "N") ?: "N"

        val entity = AIBScrapping(App.instance.applicationContext, event)
        entity.setPid(106)
        entity.put("ORG", org) // 스크래핑 기관 (국민건강보험공단)
        entity.put("CERTKEY", aibCertKey)
        entity.put("MODULE", module)
        entity.put("FCODE", fcode) // 내지원정보 조회 (고정값)
        entity.put("CERTNAME", _strCertName)
        if (internalFilePathIsExist_NPKI)
            entity.put("CERTDIRECTORY", selectedCertPath)
        putEncSwitch(entity, "CERTPWD", _strCertPW, useNewKeypad)
        entity.putEnc(
            "JUMIN",
            juminnum,
            SmartAIBSDK.KW_AES128BASE64_CBC_PKCS5PADDING,
            aesKey,
            DEncryptionManager.ivBytes
        )
        entity.put("STARTDATE", startDate)
        entity.put("ENDDATE", endDate)
        entity.put("FAXNUM", faxNum)
        entity.put("TAXPARSEYN", taxParseYN)


        return entity
    }

    fun nhis33Data(
        _strCertName: String,
        _strCertPW: String,
        _strJsonData: String,
        aibCertKey: String,
        aesKey: ByteArray,
        event: AIBEvents,
        useNewKeypad: Boolean
    ): AIBScrapping {
        // Uses the same ORG, MODULE and FCODE defaults as nhisData, but sends only the certificate
        // fields and the encrypted JUMIN. startScrapD calls it for ORG 62 with any MODULE other
        // than 23.
        var org = "62"// 스크래핑 기관 (국민건강보험공단)
        var module = "23" // 모듈별 고유번호 (건강보험료납입확인서)
        var fcode = "MLNIGM" // 내지원정보 조회 (고정값)
        var juminnum: String? = ""
        val json = JSONObject(_strJsonData)
        org = optString(json, "ORG", "62") ?: "62"
        module = optString(json, "MODULE", "23") ?: "23"
        fcode = optString(json, "FCODE", "MLNIGM") ?: "MLNIGM"
        // JUMIN으로 주민번호 추출하기
        juminnum = optString(json, "JUMIN", null)

        val entity = AIBScrapping(App.instance.applicationContext, event)
        entity.setPid(107)
        entity.put("ORG", org) // 스크래핑 기관 (국민건강보험공단)
        entity.put("CERTKEY", aibCertKey)
        entity.put("MODULE", module)
        entity.put("FCODE", fcode) // 내지원정보 조회 (고정값)
        entity.put("CERTNAME", _strCertName)
        if (internalFilePathIsExist_NPKI)
            entity.put("CERTDIRECTORY", selectedCertPath)
        putEncSwitch(entity, "CERTPWD", _strCertPW, useNewKeypad)
        entity.putEnc(
            "JUMIN",
            juminnum,
            SmartAIBSDK.KW_AES128BASE64_CBC_PKCS5PADDING,
            aesKey,
            DEncryptionManager.ivBytes
        )

        return entity
    }


    fun npscData(
        _strCertName: String,
        _strCertPW: String,
        _strJsonData: String,
        aibCertKey: String,
        aesKey: ByteArray,
        event: AIBEvents,
        useNewKeypad: Boolean
    ): AIBScrapping? {
        // Reads the resident number from REGNUMBER and sends it AES-128 encrypted under aesKey.
        // FAXNUM and FAXTYPE are sent as plain text and are empty when absent.
        var org = "67"// 스크래핑 기관 (국민연금공단)
        var module = "1" // 모듈별 고유번호
        var fcode = "MLNPGM" // 내지원정보 조회 (고정값)
        var resnum = ""
        var faxNum = ""
        var faxType = ""
        val json = JSONObject(_strJsonData)
        org = optString(json, "ORG", "67") ?: "67"
        module = optString(json, "MODULE", "1") ?: "1"
        fcode = optString(json, "FCODE", "MLNPGM") ?: "MLNPGM"
        // REGNUMBER로 주민번호 추출하기
        resnum = optString(json, "REGNUMBER", "") ?: ""
        faxNum = optString(json, "FAXNUM", "") ?: ""
        faxType = optString(json, "FAXTYPE", "") ?: ""

        val entity = AIBScrapping(App.instance.applicationContext, event)
        entity.setPid(105)
        entity.put("ORG", org) // 스크래핑 기관 (국민연금공단)
        entity.put("CERTKEY", aibCertKey)
        entity.put("MODULE", module)
        entity.put("FCODE", fcode) // 내지원정보 조회 (고정값)
        entity.put("CERTNAME", _strCertName)
        if (internalFilePathIsExist_NPKI)
            entity.put("CERTDIRECTORY", selectedCertPath)
        putEncSwitch(entity, "CERTPWD", _strCertPW, useNewKeypad)
        entity.putEnc(
            "REGNUMBER",
            resnum,
            SmartAIBSDK.KW_AES128BASE64_CBC_PKCS5PADDING,
            aesKey,
            DEncryptionManager.ivBytes
        )
        entity.put("FAXNUM", faxNum)
        entity.put("FAXTYPE", faxType)
        return entity
    }

    fun eFamilyData(
        _strCertName: String,
        _strCertPW: String,
        aibCertKey: String,
        aesKey: ByteArray,
        _strJsonData: String,
        useNewKeypad: Boolean
    ): AIBScrapping {
        // ORG and FCODE are fixed literals in this builder rather than read from the request. Only
        // the keys listed below go into params.
        val json: JSONObject = JSONObject(_strJsonData)
        // 모듈별 고유번호 (Default값 1) - 토탈가족관계증명서
        var module = optString(json, "MODULE", "1") ?: "1"
        var reqName = optString(json, "REQNAME", "") ?: ""
        // 조회하려는 조회대상의 이름
        var defaultNmGubun = optString(json, "DEFAULTNMGUBUN", "") ?: ""
        // 고유권한번호
        var defaultName = optString(json, "DEFAULTNAME", "") ?: ""
        // 조회고객의 이름이 가족관계증명서의 이름과 다를경우 이름변경을 하여 신청가능 (Default 1)
        var pricrltGubun = optString(json, "PRICRLTGUBUN", "1") ?: "1"
        var decert = optString(json, "DECERT", "N") ?: "N"
        var famCert = optString(json, "FAMCERT", "N") ?: "N"
        var marCert = optString(json, "MARCERT", "Y") ?: "Y"
        var marCertIssu = optString(json, "MARCERTISSU", "Y") ?: "Y"
        var marCertgubun = optString(json, "MARCERTGUBUN", "2") ?: "2"
        var reqgubun = optString(json, "REQGUBUN", "1") ?: "1"
        var juminOpen = optString(json, "JUMINOPEN", "2") ?: "2"
        var reqreason = optString(json, "REQREASON", "7") ?: "7"
        // The value sent as REQJUMIN comes from the JUMINNUM key.
        var reqJumin = optString(json, "JUMINNUM", "") ?: ""

        val params = JSONObject()
        params.put("ORG", "81") // 스크래핑 기관 (정부24)
        params.put("CERTKEY", aibCertKey) // 크로스인증서 암호화 키
        params.put("MODULE", module)
        params.put("FCODE", "MLFRGM") // 내지원정보 조회 (고정값)
        params.put("REQNAME", reqName)
        params.put("DEFAULTNMGUBUN", defaultNmGubun)
        params.put("DEFAULTNAME", defaultName)
        params.put("PRICRLTGUBUN", pricrltGubun)
        params.put("DECERT", decert)
        params.put("FAMCERT", famCert)
        params.put("MARCERT", marCert)
        params.put("MARCERTISSU", marCertIssu)
        params.put("MARCERTGUBUN", marCertgubun)
        params.put("REQGUBUN", reqgubun)
        params.put("JUMINOPEN", juminOpen)
        params.put("REQREASON", reqreason)

        // Same default-rule logic as govData, here with rules for the MARRYCERT result paths.
        if (json.isNull("CIPHER_FIELDS")) {
            val obj = JSONArray()
            obj.put(getOuputFieldEncAESObject("MARRYCERT.MCADDR", aesKey))
            obj.put(getOuputFieldEncAESObject("MARRYCERT.MCNAME", aesKey))
            obj.put(getOuputFieldEncAESObject("MARRYCERT.MCBIRTHDAY", aesKey))
            obj.put(getOuputFieldEncAESObject("MARRYCERT.MCJUMIN", aesKey))
            obj.put(getOuputFieldEncAESObject("MARRYCERT.MCSPOUSE..MCNNAME", aesKey))
            obj.put(getOuputFieldEncAESObject("MARRYCERT.MCSPOUSE..MCNBIRTHDAY", aesKey))
            obj.put(getOuputFieldEncAESObject("MARRYCERT.MCSPOUSE..MCNJUMIN", aesKey))
            obj.put(getOuputFieldEncAESObject("MARRYCERT.MCDETAIL..MCRCNAME", aesKey))
            val output = JSONObject()
            output.put("OUTPUT", obj)
            params.put("CIPHER_FIELDS", output)
        }

        // Built without an AIBEvents argument. startScrapD uses this builder only in its MULTI
        // branch, where the events object is handed to runMulti instead.
        val entity =
            AIBScrapping(App.instance.applicationContext, params)
        entity.setPid(101)
        entity.put("CERTNAME", _strCertName)
        if (internalFilePathIsExist_NPKI)
            entity.put("CERTDIRECTORY", selectedCertPath)
        putEncSwitch(entity, "CERTPWD", _strCertPW, useNewKeypad)
        entity.putEnc(
            "REQJUMIN",
            reqJumin,
            SmartAIBSDK.KW_AES128BASE64_CBC_PKCS5PADDING,
            aesKey,
            DEncryptionManager.ivBytes
        )

        return entity
    }

    fun eFamilyData2(
        _strCertName: String,
        _strCertPW: String,
        _strJsonData: String,
        aibCertKey: String,
        event: AIBEvents,
        useNewKeypad: Boolean
    ): AIBScrapping {
        // Passes the whole request JSON to the constructor. On top of it, only the login fields
        // and the resident-number fields are added, each through putEncSwitch.
        var json = JSONObject(_strJsonData)
        var loginMethod = optString(json, "LOGINMETHOD", "0") ?: "0"
        var reqJumin = optString(json, "REQJUMIN", "") ?: ""
        var jumin = optString(json, "JUMIN", "") ?: ""

        val entity =
            AIBScrapping(App.instance.applicationContext, json, event)
        entity.setPid(108)
        entity.put("CERTKEY", aibCertKey)
        // LOGINMETHOD 0 sends the certificate name, the optional directory and the password.
        // LOGINMETHOD 4 sends JUMIN. Any other value adds no login credential here.
        if (loginMethod == "0") {
            entity.put("CERTNAME", _strCertName)
            if (internalFilePathIsExist_NPKI)
                entity.put("CERTDIRECTORY", selectedCertPath)
            putEncSwitch(entity, "CERTPWD", _strCertPW, useNewKeypad)
        } else if (loginMethod == "4") {
            putEncSwitch(entity, "JUMIN", jumin, useNewKeypad)
        }
        // REQJUMIN is added for every login method, but putEncSwitch skips it when it is empty.
        putEncSwitch(entity, "REQJUMIN", reqJumin, useNewKeypad)
        return entity
    }

    fun homeTexData(
        _strCertName: String,
        _strCertPW: String,
        _strJsonData: String,
        aibCertKey: String,
        aesKey: ByteArray,
        event: AIBEvents,
        useNewKeypad: Boolean
    ): AIBScrapping? {
        //소득금액증명원
        // 스크래핑 기관(고정값)
        var org = "1004"
        // 모듈별 고유번호
        var module = "1"
        // 내지원정보 조회 (고정값)
        var fcode = "MLHTGM"
        // LOGINMETHOD 홈택스 로그인 방식 설정 (0=공인인증서로그인, 2=지문및통합원아이디로그인, 4=아이디/비밀번호로그인) (필수)
        var loginmethod = "2"
        // CUS_KIND (0:사업자 1:개인) (필수))
        var cuskind = "0"
        // JUMINNUM : 조회대상자 주민등록번호 입력
        var juminnum = ""
        // HPNUMBER : 조회대상자 휴대폰번호 입력
        var hpno = ""
        // ISSUETYPE 민원구분 1 = 소득금액증명 
        var issuetype = "1"
        // PURPOSTCD : 제출처 코드 
        var purposcd = "7"
        // SENDNM 증명서용도구분 
        var sendNM = "1"
        // ADDRYN 전체주소신청여부 1=미신청(Default), 2=신청 (필수))
        var addryn = "2"
        // GUBUN 조회구분 1=최근3년, 2=최근5년 (필수))
        var gubun = "1"
        // ACPTGUBUN 발급분구분 1=특정분 2=전체분 (필수))
        var acptgubun = "2"
        // ISSUECOUNT 발급매수 (필수))
        var issuecount = "1"
        // STARTYEAR 시작년도 예) 2018       (사업자용) (필수)
        var startyear = "2019"
        // ENDYEAR 종료년도 예) 2019         (사업자용)         (필수)
        var endyear = "2019"
        //HOME 모듈 (사업자용) 사업자명 (필수)
        var userName = ""
        // Every default above is replaced from the request. JUMINYN has no variable; it is read
        // inline at its put below, with default 1.
        val json = JSONObject(_strJsonData)
        org = optString(json, "ORG", "1004") ?: "1004"
        module = optString(json, "MODULE", "1") ?: "1"
        fcode = optString(json, "FCODE", "MLHTGM") ?: "MLHTGM"
        loginmethod = optString(json, "LOGINMETHOD", "2") ?: "2"
        cuskind = optString(json, "CUS_KIND", "0") ?: "0"
        juminnum = optString(json, "JUMINNUM", "") ?: ""
        hpno = optString(json, "HPNUMBER", "") ?: ""
        issuetype = optString(json, "ISSUETYPE", "1") ?: "1"
        purposcd = optString(json, "PURPOSTCD", "7") ?: "7"
        sendNM = optString(json, "SENDNM", "1") ?: "1"
        addryn = optString(json, "ADDRYN", "2") ?: "2"
        gubun = optString(json, "GUBUN", "1") ?: "1"
        acptgubun = optString(json, "ACPTGUBUN", "2") ?: "2"
        issuecount = optString(json, "ISSUECOUNT", "1") ?: "1"
        startyear = optString(json, "STARTYEAR", "2019") ?: "2019"
        endyear = optString(json, "ENDYEAR", "2019") ?: "2019"
        userName = optString(json, "USERNAME", "") ?: ""

        val entity =
            AIBScrapping(App.instance.applicationContext, event)
        // startScrapD builds this entity first as its fallback, so it also runs for any ORG and
        // MODULE pair that the dispatch table does not match.
        entity.setPid(100)
        entity.put("CERTKEY", aibCertKey) // 크로스인증서 암호화 키
        entity.put("CERTNAME", _strCertName)
        if (internalFilePathIsExist_NPKI)
            entity.put("CERTDIRECTORY", selectedCertPath)
        putEncSwitch(entity, "CERTPWD", _strCertPW, useNewKeypad)

        entity.put("USERNAME", userName)
        // JUMINNUM is always added, encrypted with AES-128 under aesKey and the shared IV, even
        // when it is empty.
        entity.putEnc(
            "JUMINNUM",
            juminnum,
            SmartAIBSDK.KW_AES128BASE64_CBC_PKCS5PADDING,
            aesKey,
            DEncryptionManager.ivBytes
        )

        entity.put("STARTYEAR", startyear)
        entity.put("ENDYEAR", endyear)
        entity.put("HPNUMBER", hpno)

        entity.put("ORG", org)
        entity.put("MODULE", module)
        entity.put("FCODE", fcode)
        entity.put("LOGINMETHOD", loginmethod)
        entity.put("CUS_KIND", cuskind)
        entity.put("ISSUETYPE", issuetype)
        entity.put("PURPOSTCD", purposcd)
        entity.put("SENDNM", sendNM)
        entity.put("JUMINYN", optString(json, "JUMINYN", "1") ?: "1")
        entity.put("ADDRYN", addryn)
        entity.put("GUBUN", gubun)
        entity.put("ISSUECOUNT", issuecount)
        entity.put("ACPTGUBUN", acptgubun)

        return entity
    }

    //국세청 101
    fun homeTax101Data(
        _strCertName: String,
        _strCertPW: String,
        _strJsonData: String,
        aibCertKey: String,
        event: AIBEvents,
        useNewKeypad: Boolean
    ): AIBScrapping? {
        // 스크래핑 기관(국세청 : 1004 고정)
        var org = "1004"
        // 모듈별 고유번호 ( 1=총괄납부사업자용 ) 
        var module = "1"
        // 내지원정보 조회 (고정값)
        var fcode = "MLHTGM"
        // LOGINMETHOD 홈택스 로그인 방식 설정 (0=공인인증서로그인, 2=지문및통합원아이디로그인, 4=아이디/비밀번호로그인) (필수)
        var loginmethod = "2"
        // LOGINID
        var loginID = ""
        // LOGINPWD
        var loginPwd = ""
        // USERGUBUN : 사용자구분 (J : 주민등록번호, b : 사업자등록번호, c : 고유번호)   
        var usergubun = ""
        // TELNUMBER : 조회대상자 전화번호 입력 	   
        var telnumber = ""
        // HPNUMBER : 조회대상자 휴대폰번호 입력
        var hpno = ""
        // EMAIL : 전송받을 메일주소 입력            
        var email = ""
        // ISSUETYPE 민원구분 
        var issuetype = "1"
        // PURPOSTCD : 제출처 코드
        var purposcd = "9"
        // SENDNM 증명서용도구분 
        var sendNM = "6"
        // JUMINYN : 주민번호기재여부 구분(2: 주번기재, 1: 주번미기재(Default))   
        var juminyn = "1"
        // ACPTGUBUN 발급분구분 1=특정분 2=전체분 (필수))
        var acptgubun = "2"
        // ISSUECOUNT 발급매수 (필수))
        var issuecount = "1"
        // OUPUTFORMAT 출력포멧 XML=XML(Default), JSON=JSON, JSONP=JSONP
        var outputformat = "JSONP"

        // This builder takes no aesKey. Apart from CERTPWD, which goes through putEncSwitch, every
        // field is put unencrypted, LOGINPWD included.
        val json = JSONObject(_strJsonData)
        org = optString(json, "ORG", "1004") ?: "1004"
        module = optString(json, "MODULE", "1") ?: "1"
        fcode = optString(json, "FCODE", "MLHTGM") ?: "MLHTGM"
        loginmethod = optString(json, "LOGINMETHOD", "2") ?: "2"
        loginID = optString(json, "LOGINID", "") ?: ""
        loginPwd = optString(json, "LOGINPWD", "") ?: ""
        usergubun = optString(json, "USERGUBUN", "") ?: ""
        telnumber = optString(json, "TELNUMBER", "") ?: ""
        hpno = optString(json, "HPNUMBER", "") ?: ""
        email = optString(json, "EMAIL", "") ?: ""
        issuetype = optString(json, "ISSUETYPE", "1") ?: "1"
        purposcd = optString(json, "PURPOSTCD", "9") ?: "9"
        sendNM = optString(json, "SENDNM", "6") ?: "6"
        juminyn = optString(json, "JUMINYN", "1") ?: "1"
        acptgubun = optString(json, "ACPTGUBUN", "2") ?: "2"
        issuecount = optString(json, "ISSUECOUNT", "1") ?: "1"
        outputformat = optString(json, "OUPUTFORMAT", "JSONP") ?: "JSONP"

        val entity =
            AIBScrapping(App.instance.applicationContext, event)

        entity.setPid(104)
        entity.put("ORG", org)
        entity.put("CERTKEY", aibCertKey)
        entity.put("MODULE", module)
        entity.put("FCODE", fcode)
        entity.put("LOGINMETHOD", loginmethod)
        entity.put("CERTNAME", _strCertName)
        if (internalFilePathIsExist_NPKI)
            entity.put("CERTDIRECTORY", selectedCertPath)
        putEncSwitch(entity, "CERTPWD", _strCertPW, useNewKeypad)
        entity.put("LOGINID", loginID)
        entity.put("LOGINPWD", loginPwd)
        entity.put("REGNUMBER", telnumber)
        entity.put("USERGUBUN", usergubun)
        entity.put("TELNUMBER", telnumber)
        entity.put("HPNUMBER", hpno)
        entity.put("EMAIL", email)
        entity.put("ISSUETYPE", issuetype)
        entity.put("PURPOSTCD", purposcd)
        entity.put("SENDNM", sendNM)
        entity.put("JUMINYN", juminyn)
        entity.put("ACPTGUBUN", acptgubun)
        entity.put("ISSUECOUNT", issuecount)
        entity.put("OUPUTFORMAT", outputformat)

        return entity
    }

    //국세청 119 120
    fun homeTax120Data(
        _strCertName: String,
        _strCertPW: String,
        _strJsonData: String,
        aibCertKey: String,
        event: AIBEvents,
        useNewKeypad: Boolean
    ): AIBScrapping? {
        // Like eFamilyData2, this passes the full request to the constructor. juminnum holds the
        // REGNUMBER value and juminnum2 holds the JUMINNUM value, and each is written back under
        // its own key through putEncSwitch.
        var json = JSONObject(_strJsonData)
        var loginMethod = optString(json, "LOGINMETHOD", "0") ?: "0"
        var juminnum = optString(json, "REGNUMBER", "") ?: ""
        var juminnum2 = optString(json, "JUMINNUM", "") ?: ""

        val entity =
            AIBScrapping(App.instance.applicationContext, json, event)
        entity.setPid(109)
        entity.put("CERTKEY", aibCertKey)
        // Only LOGINMETHOD 0 adds certificate credentials here.
        if (loginMethod == "0") {
            entity.put("CERTNAME", _strCertName)
            if (internalFilePathIsExist_NPKI)
                entity.put("CERTDIRECTORY", selectedCertPath)
            putEncSwitch(entity, "CERTPWD", _strCertPW, useNewKeypad)
        } else if (loginMethod == "4") {
        }
        putEncSwitch(entity, "JUMINNUM", juminnum2, useNewKeypad)
        putEncSwitch(entity, "REGNUMBER", juminnum, useNewKeypad)
        return entity
    }

    /**
     * Both preference helpers use App.mainActivity as the context, whereas the widget methods
     * below use the application context.
     */
    fun getPreferenceStringD(key: String?): String? {
        return DGlobalDataUtil.getPreferenceString(App.mainActivity, key)
    }

    fun setPreferenceStringD(key: String?, value: String?) {
        DGlobalDataUtil.setPreferenceString(App.mainActivity, key, value)
    }

    /**
     * 사용자 설정 파일을 Documents 폴더에서 앱 내부로 복사
     */
    fun backupUserSettingD() {
        // Runs only above API 29; on Q and lower the call does nothing. A stored tree URI is used
        // only when its last nine characters read Documents in any letter case. Otherwise the
        // folder picker is opened.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            val documentsUri = DGlobalDataUtil.getPreferenceString(
                App.mainActivity,
                "SETTING_KEY_STRING_DOCUMENTS_URI"
            )
            if (!documentsUri.isNullOrEmpty()) {
                val suffix = documentsUri.substring(documentsUri.length - 9)
                if ("Documents".equals(suffix, ignoreCase = true)) {
                    // The local settings directory must already exist. Without it, the method
                    // reports type 114 and stops, whereas loadUserSettingD creates the directory.
                    val datDir = DDeviceManager.dataDir + "/dat"
                    if (!File(datDir).exists()) {
                        val response = JSONObject()
                        response.put("event_name", "onResultHandleUserSettingFile")
                        response.put("type", 114)
                        response.put("data", "저장된 설정파일이 없습니다.")
                        Util.sendCoreEvent(0, -1, 1003, response.toString())
                        return
                    }
                    val documentFile =
                        DocumentFile.fromTreeUri(App.mainActivity, Uri.parse(documentsUri))
                    if (documentFile != null) {
                        val files = documentFile.listFiles()
                        // An empty listing, or a folder without a .USER_SETTING entry, falls
                        // through to the type 110 report below.
                        if (files.isNotEmpty() && documentFile.findFile(".USER_SETTING") != null) {
                            // Set to true before the copy, so that only the worker's catch blocks
                            // can turn it false.
                            isCopyUserSettingSuccess = true
                            val settingFile = documentFile.findFile(".USER_SETTING")
                            // A .USER_SETTING entry of length 0 skips the copy and ends with type
                            // 113.
                            if (settingFile != null && settingFile.length() > 0L) {
                                DPopupManager.showIndicatorD("")
                                // The copy runs on a plain thread. The result is posted to the
                                // main handler from finally, so the indicator is hidden and either
                                // 111 or 112 is sent whether the copy throws or not.
                                Thread {
                                    try {
                                        // Passes the .USER_SETTING entry, dat/globalData.json and
                                        // true as the third argument; loadUserSettingD passes
                                        // false in that position.
                                        Util.copyDocumnet(settingFile, File("$datDir/globalData.json"), true)
                                    } catch (e: IOException) {
                                        DLog.exception(this, e)
                                        isCopyUserSettingSuccess = false
                                    } catch (e: Exception) {
                                        DLog.exception(this, e)
                                        isCopyUserSettingSuccess = false
                                    } finally {
                                        App.mainHandler.post {
                                            DPopupManager.hideIndicatorD()
                                            val response = JSONObject()
                                            response.put("event_name", "onResultHandleUserSettingFile")
                                            if (isCopyUserSettingSuccess) {
                                                response.put("type", 111)
                                                response.put("data", "전송성공")
                                            } else {
                                                response.put("type", 112)
                                                response.put("data", "전송실패")
                                            }
                                            Util.sendCoreEvent(0, -1, 1003, response.toString())
                                        }
                                    }
                                }.start()
                                return
                            }
                            val response = JSONObject()
                            response.put("event_name", "onResultHandleUserSettingFile")
                            response.put("type", 113)
                            response.put("data", "저장된 설정파일이 없습니다.")
                            Util.sendCoreEvent(0, -1, 1003, response.toString())
                            return
                        }
                    }
                    // Reached when the tree cannot be opened, lists nothing, or has no
                    // .USER_SETTING entry.
                    val response = JSONObject()
                    response.put("event_name", "onResultHandleUserSettingFile")
                    response.put("type", 110)
                    response.put("data", "폴더삭제됨.")
                    Util.sendCoreEvent(0, -1, 1003, response.toString())
                    return
                }
            }
            // 읽기/쓰기/영구 권한으로 Documents 폴더 선택 요청
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            // Asks for read, write and persistable grants so the chosen tree can stay usable after
            // this call. Request code 109 identifies the backup picker when the activity gets its
            // result.
            intent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            )
            val documents = DocumentFile.fromTreeUri(
                App.mainActivity.applicationContext,
                Uri.parse(DOCUMENTS_URI)
            )
            // The initial-location hint is added only when DOCUMENTS_URI yields a tree document
            // with a non-empty uri. The picker opens without the hint as well.
            if (documents != null && documents.uri.toString().isNotEmpty()) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, documents.uri)
            }
            App.mainActivity.startActivityForResult(intent, 109)
        }
    }

    /**
     * Documents 폴더의 사용자 설정 파일을 불러옴
     */
    fun loadUserSettingD() {
        // Same API gate and Documents suffix rule as backupUserSettingD, but here the dat
        // directory is created when it is missing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            val documentsUri = DGlobalDataUtil.getPreferenceString(
                App.mainActivity,
                "SETTING_KEY_STRING_DOCUMENTS_URI"
            )
            if (!documentsUri.isNullOrEmpty()) {
                val suffix = documentsUri.substring(documentsUri.length - 9)
                if ("Documents".equals(suffix, ignoreCase = true)) {
                    val datDir = DDeviceManager.dataDir + "/dat"
                    val dir = File(datDir)
                    if (!dir.exists()) {
                        dir.mkdir()
                    }
                    // Set to true before the lookup; only the worker's catch blocks clear it.
                    isCopyUserSettingSuccess = true
                    var documentFile =
                        DocumentFile.fromTreeUri(App.mainActivity, Uri.parse(documentsUri))
                    // The .USER_SETTING entry is located first and then searched for
                    // globalData.json inside it. That file is copied to dat/globalData.json with
                    // false as the third argument.
                    if (documentFile?.findFile(".USER_SETTING") != null) {
                        documentFile = documentFile.findFile(".USER_SETTING")
                        if (documentFile != null && documentFile.exists() && documentFile.length() > 0L) {
                            DPopupManager.showIndicatorD("")
                            val settingDir: DocumentFile = documentFile
                            // Like the backup, this runs on a plain thread and posts either 211 or
                            // 212 to the main handler from finally, after hiding the indicator.
                            Thread {
                                try {
                                    Util.copyDocumnet(
                                        settingDir.findFile("globalData.json"),
                                        File("$datDir/globalData.json"),
                                        false
                                    )
                                } catch (e: IOException) {
                                    DLog.exception(this, e)
                                    isCopyUserSettingSuccess = false
                                } catch (e: Exception) {
                                    DLog.exception(this, e)
                                    isCopyUserSettingSuccess = false
                                } finally {
                                    App.mainHandler.post {
                                        DPopupManager.hideIndicatorD()
                                        val response = JSONObject()
                                        response.put("event_name", "onResultHandleUserSettingFile")
                                        if (isCopyUserSettingSuccess) {
                                            response.put("type", 211)
                                            response.put("data", "전송성공")
                                        } else {
                                            response.put("type", 212)
                                            response.put("data", "전송실패")
                                        }
                                        Util.sendCoreEvent(0, -1, 1003, response.toString())
                                    }
                                }
                            }.start()
                            return
                        }
                    }
                    // When .USER_SETTING is missing or has length 0, the method returns here
                    // without sending any event and without showing the indicator.
                    return
                }
            }
            // 읽기/영구 권한으로 Documents 폴더 선택 요청
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            // Asks only for read and persistable grants. Request code 110 separates this result
            // from the backup picker's 109.
            intent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            )
            val documents = DocumentFile.fromTreeUri(
                App.mainActivity.applicationContext,
                Uri.parse(DOCUMENTS_URI)
            )
            if (documents != null && documents.uri.toString().isNotEmpty()) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, documents.uri)
            }
            App.mainActivity.startActivityForResult(intent, 110)
        }
    }

    /**
     * true adds FLAG_SECURE, which blocks screenshots and shows the window blank in recents and on
     * non-secure displays; false clears the flag. Window errors are logged and not passed on to
     * the caller.
     */
    fun setScreenShotFlagD(_useScreenShot: Boolean) {
        try {
            if (_useScreenShot) {
                App.mainActivity.window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                )
            } else {
                App.mainActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        } catch (e: WindowManager.BadTokenException) {
            DLog.exception(this, e)
        } catch (e: Exception) {
            DLog.exception(this, e)
        }
    }

    fun setSecureFlagD(secure: Boolean) {
        App.mainActivity.setSecureFlag(secure)
    }

    fun setSmsRetrieverD() {
        App.mainActivity.registerSmsListener()
    }

    /**
     * Overload without a notification, so the download is tracked through App.pendingIds and
     * polled.
     */
    fun requestFileDownloadD(_strURL: String, _strFileName: String) {
        this.requestFileDownloadD(_strURL, _strFileName, false)
    }

    /**
     * @brief 다운로드할 파일의 이름
     */
    private var oldFileName = ""
    fun requestFileDownloadD(_strURL: String, _strFileName: String, openNoti: Boolean) {
        // A request is dropped only when it comes within 2000 ms of the last accepted call and
        // names the same file; a different file name inside that window still goes ahead. The time
        // check runs first, so when it passes it also moves the shared stamp.
        if (isDoubleUseFunction(2000) && this.oldFileName == _strFileName) {
            return
        }
        this.oldFileName = _strFileName

        val baseURL: String = if (_strURL.contains("http")) {
            _strURL
        } else {
            "http://${_strURL}"
        }
        val title = _strFileName
        val description = ""
        val request = DownloadManager.Request(Uri.parse(baseURL))
            .setTitle(title) // 다운로드 목록시 표시할 다운로드파일명을 넣는다.
            .setDescription(description) // 다운로드 목록 상세보기에 표시할 서브타이틀을 넣는다.

        // The public Downloads folder is tried first. If the platform rejects it with
        // IllegalStateException, the file goes to the app's own external files directory under
        // DownloadFile instead.
        try {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, _strFileName)
        } catch (e: IllegalStateException) {
            request.setDestinationInExternalFilesDir(
                App.instance.applicationContext,
                "DownloadFile",
                _strFileName
            )
        }

        val manager =
            App.instance.applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Without openNoti, the request keeps DownloadManager's default notification visibility.
        if (openNoti) {
            //다운로드 중 및 완료 후 알림 표시
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        }

        val downloadId = manager.enqueue(request)

        // Downloads with a notification are only recorded in App.recentIds. Silent ones join
        // App.pendingIds, and the new last index is polled at once. When that index is 0 the list
        // was empty before, so this message also starts the timed polling rounds.
        if (openNoti) {
            App.recentIds.add(downloadId)
            DPopupManager.showIndicatorD("")
        } else {
            App.pendingIds.add(downloadId)
            DPopupManager.showIndicatorD("")
            downloadHandler.sendEmptyMessage(App.pendingIds.size - 1)
        }

    }

    /**
     * @brief 진행중인 파일다운로드
     */
    class DownloadHandler : Handler(Looper.getMainLooper()) {
        /**
         * msg.what is an index into App.pendingIds, not a download id. An index past the end, left
         * over after removals, is skipped without a query.
         */
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            //pending 중이던 다운로드 정보를 조회
            if (App.pendingIds.size > msg.what) {
                val id: Long = App.pendingIds.get(msg.what)
                getDownloadStatus(id)
            }
            //이 함수 호출 당시 쌓여있던 pending의 갯수를 대상으로 10초후 처리 예약
            // Index 0 is polled last in a round, so only its message books the next round.
            if (msg.what != 0) return
            // Queues one message per pending entry in reverse index order, one second apart,
            // starting after ten seconds. With three entries: index 2 at 10 s, index 1 at 11 s,
            // index 0 at 12 s. An empty list queues nothing, which stops polling until a silent
            // download is requested again.
            for (i in 0..App.pendingIds.size - 1) {
                downloadHandler.sendEmptyMessageDelayed(
                    App.pendingIds.size - i - 1,
                    (10 * 1000 + i * 1000).toLong()
                )
            }
        }
    }

    /**
     * Created during object initialization and bound to the main looper, so status checks and
     * their toasts run on the UI thread.
     */
    private val downloadHandler: DownloadHandler = DownloadHandler()

    /**
     * Checks one download by id. If the query fails, the failure is logged and the id stays in
     * pendingIds for the next round.
     */
    private fun getDownloadStatus(downloadId: Long) {
        val manager =
            App.mainActivity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val cursor: Cursor
        try {
            cursor = manager.query(DownloadManager.Query().setFilterById(downloadId))
        } catch (e: RuntimeException) {
            DLog.exception(this, e)
            return
        }

        try {
            cursor.use {
                if (cursor.moveToFirst()) {
                    val status =
                        cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    val reason =
                        cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                    // FAILED and SUCCESSFUL take the id out of pendingIds. The PAUSED and PENDING
                    // branches, when the reason is a retry wait, also remove the download from
                    // DownloadManager itself and show a failure toast.
                    when (status) {
                        DownloadManager.STATUS_FAILED -> {
                            App.pendingIds.remove(downloadId)
                            DPopupManager.showToastPopupD("Download failed.", 0)
                        }

                        DownloadManager.STATUS_PAUSED -> {
                            // Besides the finished statuses, only these two retry branches take
                            // an id out of pendingIds. Other statuses leave it for the next poll.
                            if (reason == DownloadManager.PAUSED_WAITING_TO_RETRY) {
                                //현재 다운로드가 pending 상태였다면 삭제해줍니다.
                                val index = App.pendingIds.indexOf(downloadId)
                                if (index != -1) App.pendingIds.removeAt(index)
                                //실패했으니 깔끔하게 삭제해줍니다.
                                manager.remove(downloadId)
                                DPopupManager.showToastPopupD("Download failed.", 0)
                            }
                        }

                        DownloadManager.STATUS_PENDING -> {
                            if (reason == DownloadManager.PAUSED_WAITING_TO_RETRY) {
                                //현재 다운로드가 pending 상태였다면 삭제해줍니다.
                                val index = App.pendingIds.indexOf(downloadId)
                                if (index != -1) App.pendingIds.removeAt(index)
                                //실패했으니 깔끔하게 삭제해줍니다.
                                manager.remove(downloadId)
                                DPopupManager.showToastPopupD("Download failed.", 0)
                            }
                        }

                        // A running download stays in pendingIds and is checked again in the next
                        // round.
                        DownloadManager.STATUS_RUNNING -> {

                        }

                        // Success only removes the id; this method shows no toast and does not
                        // hide the indicator.
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            App.pendingIds.remove(downloadId)
                        }
                    }
                }
            }
        } catch (e: RuntimeException) {
            DLog.exception(this, e)
        }
    }

    /**
     * Allows one active job per file name. A second call while the job under download plus the
     * name is active is logged and ignored; a finished or cancelled job is replaced. viewId is
     * copied now, so the result goes to the view that was current at request time.
     */
    fun downloadFileD(
        _strURL: String,
        _strFileName: String,
        useProgress: Boolean
    ) {
        val viewId = viewId
        val id = "download$_strFileName"
        jobs[id]?.let {
            if (it.isActive) {
                DLog.w(this, "already downloading.. $_strURL, $_strFileName")
                return
            }
        }

        val job = App.instance.coroutineScope!!.launch {
            downloadFileD(id, _strURL, _strFileName, useProgress, viewId)
        }

        jobs[id] = job
    }

    /**
     * Same single-job rule as downloadFileD, under share plus the name. That key is separate from
     * the download key, so sharing and downloading the same file can run at the same time.
     */
    fun shareFileD(
        _strURL: String,
        _strFileName: String,
    ) {

        val viewId = viewId
        val id = "share$_strFileName"
        jobs[id]?.let {
            if (it.isActive) {
                DLog.w(this, "already downloading.. $_strURL, $_strFileName")
                return
            }
        }

        val job = App.instance.coroutineScope!!.launch {
            shareFileD(id, _strURL, _strFileName, viewId)
        }

        jobs[id] = job
    }

    /**
     * Only stores the flag under KEY_WIDGET_CHART; unlike setWidgetDataD, it sends no widget
     * update.
     */
    fun disableChartWidgetD(disable: Boolean) {
        val context = App.instance.applicationContext
        DGlobalDataUtil.setPreferenceBoolean(context, "KEY_WIDGET_CHART", disable)
    }

    /**
     * optString yields an empty string for a missing key. A blank value leaves the stored
     * preference as it was, except for the three list keys handled further down.
     */
    fun setWidgetDataD(_strJsonData: String) {
        var json = JSONObject(_strJsonData)
        val strLogin = json.optString("KEY_LOGIN")
        val strThemeColor = json.optString("KEY_THEME_COLOR")
        val strGroupType = json.optString("KEY_GROUP_TYPE")
        val strGroupInfoType1 = json.optString("KEY_GROUP_INFO_TYPE1")
        val strGroupInfoType2 = json.optString("KEY_GROUP_INFO_TYPE2")
        val strFavoriteList = json.optString("KEY_FAVORITE_LIST")
        val strChartList = json.optString("KEY_CHART_LIST")
        val strChartIo = json.optString("KEY_CHART_IO")
        val strAlphaLevel = json.optString("KEY_ALPHA_LEVEL")
        val strRefreshPeriod = json.optString("KEY_REFRESH_PERIOD")
        val strDomain = json.optString("KEY_DOMAIN")
        val strTrName = json.optString("KEY_TRNAME")
        val strExchangeCode = json.optString("KEY_EXCHANGE_CODE")
        // A non-blank KEY_LOGIN is parsed with toBoolean, so only true, in any letter case, counts
        // as logged in. The current user id is then saved encrypted next to it.
        if (!strLogin.isBlank()) {
            DGlobalDataUtil.setPreferenceBoolean(
                App.instance.applicationContext,
                "KEY_LOGIN",
                strLogin.toBoolean()
            )
            DGlobalDataUtil.setEncryptedPreferenceString(
                App.instance.applicationContext,
                "KEY_LOGIN_ID", App.DCore.getUserId()
            )
        }
        if (!strThemeColor.isBlank()) {
            DGlobalDataUtil.setPreferenceString(
                App.instance.applicationContext,
                "KEY_THEME_COLOR", strThemeColor
            )
        }
        if (!strGroupType.isBlank()) {
            DGlobalDataUtil.setPreferenceString(
                App.instance.applicationContext,
                "KEY_GROUP_TYPE", strGroupType
            )
        }
        if (!strGroupInfoType1.isBlank()) {
            DGlobalDataUtil.setPreferenceString(
                App.instance.applicationContext,
                "KEY_GROUP_INFO_TYPE1", strGroupInfoType1
            )
        }
        if (!strGroupInfoType2.isBlank()) {
            DGlobalDataUtil.setPreferenceString(
                App.instance.applicationContext,
                "KEY_GROUP_INFO_TYPE2", strGroupInfoType2
            )
        }
        // The favorite and chart lists are written only when KEY_LOGIN is blank. In that case even
        // blank values are stored, which replaces the earlier lists with empty strings.
        if (strLogin.isBlank()) {
            DGlobalDataUtil.setPreferenceString(
                App.instance.applicationContext,
                "KEY_FAVORITE_LIST", strFavoriteList
            )
            DGlobalDataUtil.setPreferenceString(
                App.instance.applicationContext,
                "KEY_CHART_LIST", strChartList
            )
            DGlobalDataUtil.setPreferenceString(
                App.instance.applicationContext,
                "KEY_CHART_IO", strChartIo
            )
        }
        if (!strAlphaLevel.isBlank()) {
            DGlobalDataUtil.setPreferenceString(
                App.instance.applicationContext,
                "KEY_ALPHA_LEVEL", strAlphaLevel
            )
        }
        if (!strRefreshPeriod.isBlank()) {
            DGlobalDataUtil.setPreferenceString(
                App.instance.applicationContext,
                "KEY_REFRESH_PERIOD", strRefreshPeriod
            )
        }
        if (!strDomain.isBlank()) {
            DGlobalDataUtil.setPreferenceString(
                App.instance.applicationContext,
                "KEY_DOMAIN", strDomain
            )
        }
        if (!strTrName.isBlank()) {
            DGlobalDataUtil.setPreferenceString(
                App.instance.applicationContext,
                "KEY_TRNAME", strTrName
            )
        }
        if (!strExchangeCode.isBlank()) {
            DGlobalDataUtil.setPreferenceString(
                App.instance.applicationContext,
                "KEY_EXCHANGE_CODE", strExchangeCode
            )
        }
        // An explicit broadcast with ACTION_APPWIDGET_UPDATE goes straight to the HeroAppWidget
        // provider after all the writes.
        val intent = Intent(App.mainActivity, HeroAppWidget::class.java)
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        App.mainActivity.sendBroadcast(intent)
    }

    /**
     * Returns the widget preferences as JSON. KEY_DOMAIN and KEY_TRNAME are stored by
     * setWidgetDataD but are not included here. If a string preference reads back as null,
     * org.json's put drops that key, so the entry is missing rather than null.
     */
    fun getWidgetDataD(): String {
        var json = JSONObject()
        // KEY_LOGIN is returned as the text true or false, not as a JSON boolean.
        json.put(
            "KEY_LOGIN",
            DGlobalDataUtil.getPreferenceBoolean(
                App.instance.applicationContext,
                "KEY_LOGIN"
            ).toString()
        )
        json.put(
            "KEY_THEME_COLOR",
            DGlobalDataUtil.getPreferenceString(
                App.instance.applicationContext,
                "KEY_THEME_COLOR"
            )
        )
        json.put(
            "KEY_GROUP_TYPE",
            DGlobalDataUtil.getPreferenceString(
                App.instance.applicationContext,
                "KEY_GROUP_TYPE"
            )
        )
        json.put(
            "KEY_GROUP_INFO_TYPE1",
            DGlobalDataUtil.getPreferenceString(
                App.instance.applicationContext,
                "KEY_GROUP_INFO_TYPE1"
            )
        )
        json.put(
            "KEY_GROUP_INFO_TYPE2",
            DGlobalDataUtil.getPreferenceString(
                App.instance.applicationContext,
                "KEY_GROUP_INFO_TYPE2"
            )
        )
        json.put(
            "KEY_FAVORITE_LIST",
            DGlobalDataUtil.getPreferenceString(
                App.instance.applicationContext,
                "KEY_FAVORITE_LIST"
            )
        )
        json.put(
            "KEY_CHART_LIST",
            DGlobalDataUtil.getPreferenceString(
                App.instance.applicationContext,
                "KEY_CHART_LIST"
            )
        )
        json.put(
            "KEY_CHART_IO",
            DGlobalDataUtil.getPreferenceString(
                App.instance.applicationContext,
                "KEY_CHART_IO"
            )
        )
        json.put(
            "KEY_ALPHA_LEVEL",
            DGlobalDataUtil.getPreferenceString(
                App.instance.applicationContext,
                "KEY_ALPHA_LEVEL"
            )
        )
        json.put(
            "KEY_REFRESH_PERIOD",
            DGlobalDataUtil.getPreferenceString(
                App.instance.applicationContext,
                "KEY_REFRESH_PERIOD"
            )
        )
        json.put(
            "KEY_EXCHANGE_CODE",
            DGlobalDataUtil.getPreferenceString(
                App.instance.applicationContext,
                "KEY_EXCHANGE_CODE"
            )
        )
        return json.toString()
    }

    /**
     * Blocks the calling thread. StrictMode is relaxed to allow network access for this request,
     * and the previous policy is restored in finally, on early returns too. A non-2xx status or
     * any exception yields an empty string.
     */
    fun readFromUrlD(url: String): String {
        var oldPolicy: StrictMode.ThreadPolicy? = null
        try {
            oldPolicy = StrictMode.getThreadPolicy()
            val newPolicy = StrictMode.ThreadPolicy.Builder(oldPolicy)
                .permitNetwork()
                .build()
            StrictMode.setThreadPolicy(newPolicy)

            // The whole call is capped at 3000 ms, which covers the 1500 ms connect limit and the
            // 2000 ms read limit. No proxy is used, and a failed connection may be retried, but
            // only within that cap.
            val client = OkHttpClient.Builder()
                .dns(TimeoutDns(900, true))
                .proxy(Proxy.NO_PROXY)
                .connectTimeout(1500, TimeUnit.MILLISECONDS)
                .readTimeout(2000, TimeUnit.MILLISECONDS)
                .callTimeout(3000, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .build()

            val builder: Request = Request.Builder()
                .url(url)
                .get()
                .build()
            val response = client.newCall(builder).execute()

            response.use {
                if(!it.isSuccessful)
                {
                    return ""
                }

                val builder2 = StringBuilder()
                it.body?.let { body ->
                    body.charStream().use { stream ->
                        stream.buffered().use { buffer ->
                            var line: String? = ""
                            // readLine drops line terminators and the lines are joined with
                            // nothing between them, so a multi-line body comes back as a single
                            // line.
                            while (buffer.readLine().also { line = it } != null) {
                                builder2.append(line)
                            }
                        }
                    }
                }
                // Escape sequences are decoded only after the whole body has been joined.
                return unescapeUnicode(builder2.toString())
            }
        } catch (xx: SocketTimeoutException) {
            DLog.exception(this, xx)
        } catch (e: Exception) {
            DLog.exception(this, e)
        } finally {
            oldPolicy?.let {
                StrictMode.setThreadPolicy(oldPolicy)
            }
        }
        return ""
    }

    /**
     * 문자열 안의 \\uXXXX 형식을 문자로 변환
     */
    fun unescapeUnicode(escaped: String): String {
        // Precondition: every backslash-u must be followed by four hex digits, or substring or
        // toInt(16) throws. The scan looks only for those two characters, so text that escapes the
        // backslash itself is decoded as well.
        if (escaped.indexOf("\\u") == -1) {
            return escaped
        }
        var remaining = escaped
        var position = escaped.indexOf("\\u")
        var processed = ""
        while (position != -1) {
            if (position != 0) {
                processed += remaining.substring(0, position)
            }
            val token = remaining.substring(position + 2, position + 6)
            remaining = remaining.substring(position + 6)
            processed += token.toInt(16).toChar()
            position = remaining.indexOf("\\u")
        }
        return processed + remaining
    }

    /**
     * 비동기로 URL 내용을 읽어 결과 전달
     */
    fun readFromUrlAsyncD(_strURL: String){
        // viewId is copied before launching, so UrlReadWork receives the view that was current at
        // request time even if viewId changes meanwhile. The work runs on the IO dispatcher.
        DLog.d(this, "request readFromUrlAsync : url : ${_strURL}")
        val viewId = viewId
        App.instance.coroutineScope!!.launch(Dispatchers.IO) {
            UrlReadWork(_strURL, viewId).run()
        }
    }

    /**
     * Returns null when the resolver gives no cursor or no row. A missing DISPLAY_NAME column
     * gives Unknown, and a missing SIZE column gives 0. use closes the cursor in every case.
     */
    fun contentFileInfo(context: Context, uri: Uri): Pair<String/* name */, Long/* size */>? {
        val contentResolver = context.contentResolver
        val cursor = contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null,
            null,
            null
        )

        return cursor?.use { c ->
            if (c.moveToFirst()) {
                val nameColumn = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val name = if (nameColumn != -1) c.getString(nameColumn) else "Unknown"
                val sizeColumn = c.getColumnIndex(OpenableColumns.SIZE)
                val fileSize = if (sizeColumn != -1) c.getLong(sizeColumn) else 0L
                Pair(name, fileSize)
            } else {
                null
            }
        }
    }

    /**
     * 이미지선택 (단일/다중)
     */
    fun openPhotoPickD(encryptionType: String, multi: Boolean) {
        // While an entry is stored under this method's name, new requests are ignored. The entry
        // pairs the current viewId with encryptionType for the result step, and this method does
        // not remove it.
        if (mapViewIds["openPhotoPickD"] != null) {
            DLog.i(this, "openPhotoPickD is already in progress. Ignoring the new request.")
            return
        }

        // 사진 선택기(PickVisualMedia)는 androidx.activity 1.7 이상에만 있어 이미지 문서 선택으로 연다.
        val request = "image/*"

        mapViewIds["openPhotoPickD"] = Pair(viewId, encryptionType)
        val activity = App.mainActivity
        if (multi) {
            activity.openMultiSelectionPhotoPickLauncher.launch(request)
        } else {
            activity.openPhotoPickLauncher.launch(request)
        }
    }

    /**
     * Moves the picked-image handling onto the IO dispatcher and returns the result of
     * PhotoPickResultWork.run.
     */
    suspend fun onOpenPhotoPickActivityResult(
        context: Context,
        uris: List<Uri>,
    ) = withContext(Dispatchers.IO) {
        PhotoPickResultWork(uris, context, this@DGlobalManager).run()
    }

    /**
     * pdf picker
     */
    fun openPdfFilePickerD(encryptionType: String) {
        // Same single-request guard as openPhotoPickD, keyed by this method's name; only PDF
        // documents are offered.
        if (mapViewIds["openPdfFilePickerD"] != null) {
            DLog.i(this, "openPdfFilePickerD is already in progress. Ignoring the new request.")
            return
        }

        mapViewIds["openPdfFilePickerD"] = Pair(viewId, encryptionType)
        App.mainActivity.openPdfFilePickerLauncher.launch("application/pdf")
    }

    suspend fun onOpenPdfFilePickerActivityResult(
        context: Context,
        uri: Uri?
    ) = withContext(Dispatchers.IO) {
        handlePdfPickerResult(uri, context, this@DGlobalManager)
    }

    /**
     * camera
     */
    fun cameraTakePictureD(encryptionType: String) {
        // Same single-request guard, keyed by cameraTakePictureD.
        if (mapViewIds["cameraTakePictureD"] != null) {
            DLog.i(this, "takePictureD is already in progress. Ignoring the new request.")
            return
        }

        // Any failure while preparing the file or launching the camera is caught here and reported
        // as a fail event.
        runCatching {
            // The timestamp gives each capture a readable prefix. createTempFile adds a random
            // part, so two captures in the same second still get separate files.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val name = "ctp_$timestamp"

            val tmpDir = File(App.DCore.getContentsPath(), "temp")
            if (!tmpDir.exists()) {
                tmpDir.mkdirs()
            }

            // The authority string must match a FileProvider configured for the app; otherwise
            // getUriForFile throws and the failure branch runs.
            val uri = FileProvider.getUriForFile(
                App.mainActivity,
                "com.obvatro.heromts",
                File.createTempFile(name, ".jpg", tmpDir)
            )

            // Stored before the launch. It holds the view id, the output uri and encryptionType
            // for the later result step.
            mapViewIds["cameraTakePictureD"] = Triple(viewId, uri, encryptionType)
            App.mainActivity.cameraTakePictureLauncher.launch(uri)
        }.onFailure {
            DLog.e(this@DGlobalManager, "takePicture : ${it.stackTraceToString()}")

            // This coroutine reads the viewId field when it runs, not at the call. The guard entry
            // is removed right after the coroutine is launched.
            App.instance.coroutineScope!!.launch {
                val response = JSONObject()
                response.put("event_name", "onResultCameraTakePicture")
                response.put("result", "fail")
                response.put("data", "")

                DLog.e(
                    this@DGlobalManager,
                    "viewId($viewId), cameraTakePicture : $response"
                )

                Util.sendCoreEvent(
                    viewId,
                    -1,
                    1003,
                    response.toString()
                )
            }

            mapViewIds.remove("cameraTakePictureD")
        }
    }

    suspend fun onCameraTakePictureActivityResult(
        context: Context,
        success: Boolean,
    ) = withContext(Dispatchers.IO) {
        com.obvatro.manager.onCameraTakePictureActivityResult(success, context)
    }

    /**
     * 이미지를 JPEG로 변환해 AES 암호화 후 전달 (5MB 초과 시 실패)
     */
    fun sendAESImage(defaultNativeBitmap: Bitmap?, imageName: String, forceFailed: Boolean = false) {
        // forceFailed overrides everything else. A null bitmap without it is reported as cancel.
        var isResultFail = forceFailed
        var imageData: ByteArray? = null
        if (defaultNativeBitmap != null) {
            imageData = Util.getJpegByte(defaultNativeBitmap)
            // Size is measured on the JPEG bytes before encryption. Example: 6,291,456 bytes is
            // 6.0 MB, over the limit, so the result is fail. Exactly 5,242,880 bytes is 5.0 MB,
            // which is not over the limit, so it is encrypted and sent.
            val sizeInMb = (imageData?.size ?: 1) / 1024.0f / 1024.0f

            if (sizeInMb > 5.0f) isResultFail = true
            else imageData = EncryptionUtil.encriptAES(imageData)
        }

        val response = JSONObject()
        response.put("event_name", "onResultImagePicker")

        when {
            isResultFail -> response.put("result", "fail")
            imageData != null -> {
                response.put("result", "success")
                response.put("imageName", imageName)
                // The encrypted bytes are turned into a String with Kotlin's default UTF-8 before
                // they go into the event.
                response.put("image", String(imageData))
            }
            else -> response.put("result", "cancel")
        }

        // viewId is read when the event is sent, so the event goes to the view traced at that
        // moment.
        Util.sendCoreEvent(
            viewId,
            -1,
            1003,
            response.toString()
        )
    }

    /**
     * Opens the system image picker with request code 1400.
     */
    fun showPhotoPickD() {
        val intent =
            Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI)
        intent.setType("image/*")
        App.mainActivity.startActivityForResult(intent, 1400)
    }

    /**
     * Picks a phone entry with request code 1300. If no app handles the intent, the exception is
     * logged and nothing else happens.
     */
    fun showContactsPickD() {
        try {
            val intent = Intent(Intent.ACTION_PICK)
            intent.data = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
            App.mainActivity.startActivityForResult(intent, 1300);
        } catch (e: ActivityNotFoundException) {
            DLog.exception(this, e)
        } catch (e: Exception) {
            DLog.exception(this, e)
        }
    }

    /**
     * 상태바 컨트롤러
     * 설정값이 true 상태바 보이기
     * false 여도 바텀바는 보이게 고정
     */
    fun setStatusbarD(enable: Boolean) {
        // Only FLAG_FULLSCREEN is toggled; the navigation bar is not changed here.
        statusBarVisible = enable
        App.mainActivity.window.apply {
            if (enable)
                clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            else
                addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    fun getStatusbar(): Boolean {
        return statusBarVisible
    }

    /**
     * 상태바 백그라운드 컬러 설정
     */
    fun setStatusbarBgColorD(_color: String) {
        Util.setStatusBarColor(_color)
    }

    /**
     * 상태 & 네비게이션(바텀) 바 백그라운드 컬러 설정
     */
    fun setStatusbarBgColorD(_color: String, _bottomColor: String) {
        Util.setStatusBarColor(_color)
        Util.setNavigationBarColor(_bottomColor)
    }

    /**
     * Launches the splash work on the app scope and returns before it finishes.
     */
    fun showSplashHtmlD() {
        App.instance.coroutineScope!!.launch {
            com.obvatro.manager.showSplashHtmlD()
        }
    }

    /**
     * 스크래핑 실행
     */
    fun startScrapD(
        _strCertName: String,
        _strCertPW: String,
        _strOrgType: String,
        nSecurityType: Int,
        _strJsonData: String,
        _strIndicatorTitle: String
    ) {
        // Passes false for useNewKeypad, so secrets take the keypad-cipher branch of putEncSwitch.
        startScrapD(_strCertName, _strCertPW, _strOrgType, nSecurityType, _strJsonData, _strIndicatorTitle, false)
    }

    fun startScrapD(
        _strCertName: String,
        _strCertPW: String,
        _strOrgType: String,
        nSecurityType: Int,
        _strJsonData: String,
        _strIndicatorTitle: String,
        useNewKeypad: Boolean
    ) {

        DLog.d(this, "startScrapD() > useNewKeypad:${useNewKeypad}")

        // viewId is copied so that every result of this scrape goes to the view that started it.
        val viewId = viewId
        try {
            val jo = JSONObject(_strJsonData)

            // ORG and MODULE must be present. getString throws JSONException for a missing key,
            // and the catch below handles only AIBException.
            val afterAuthorityCode: String = jo.getString("ORG")
            val afterPidType: String = jo.getString("MODULE")

            // ADDRESS and SIMPLE_AUTH skip the certificate lookup, so selectedCertPath and
            // internalFilePathIsExist_NPKI keep whatever values they had before.
            if (_strOrgType != "ADDRESS" && _strOrgType != "SIMPLE_AUTH") {
                selectedCertPath = DCertificationManager.getCertPathD(nSecurityType)

                // Above API 29, the flag is set true when the internal NPKI directory exists and
                // the chosen path contains it.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && File(filePath_NPKI).exists()) {
                    if (selectedCertPath?.contains(filePath_NPKI)!!) {
                        internalFilePathIsExist_NPKI = true
                    }
                }
            }
            val cUserId = "YOUR_SDK_USER_ID".toByteArray()
            val cPasswd = "YOUR_SDK_PASSWORD".toByteArray()

            val aesKey: ByteArray = EncryptionUtil.AES_KEY
            val settings = SmartAIBSDKSettings(cUserId, cPasswd)
            // The SDK timeout is 120000 ms, that is two minutes, and the SDK is initialized on
            // every call before any request runs.
            settings.set("TIMEOUT_MS", 120000)

            SmartAIBSDK.initialize(settings, App.instance.applicationContext)

            // The result is forwarded on the UI thread as onScrapResult. clearIndicatorD is called
            // on the callback's own thread, outside runOnUiThread.
            val scrapEvents: AIBEvents =
                AIBEvents { _, result ->
                    App.mainActivity.runOnUiThread {
                        val response = JSONObject()
                        response.put("event_name", "onScrapResult")
                        response.put("data", result.getResult())

                        Util.sendCoreEvent(
                            viewId,
                            -1,
                            1003,
                            response.toString()
                        )
                    }
                    DPopupManager.clearIndicatorD()
                }

            // This events object is passed only to runMulti below; it receives the view id wrapped
            // in an IntRef.
            val events = StartScrapEvents(kotlin.jvm.internal.Ref.IntRef().apply { element = viewId })

            // ASP API 키 발급받으시면 아래에 입력하시면 됩니다.
            val aspApiKey = "YOUR_ASP_API_KEY"

            // Set only for ORG 81, where it keeps the loading indicator from being shown at the
            // end.
            var imsiUseNewKeypad = false

            // ADDRESS bypasses the ORG and MODULE table, runs addresData directly, and still shows
            // the indicator below.
            if (_strOrgType == "ADDRESS") {
                SmartAIBSDK.run(addresData(_strJsonData, aspApiKey, scrapEvents))
            } else {
                // MULTI runs govData and eFamilyData together under a 120-second limit. govData
                // gets null events and eFamilyData takes none; runMulti receives the events
                // object. The method returns right after showing the indicator.
                if (_strOrgType == "MULTI") {
                    val entities: MutableList<AIBScrapping> = ArrayList()

                    val govEntity: AIBScrapping =
                        govData(_strCertName, _strCertPW, _strJsonData, aspApiKey, aesKey, null, useNewKeypad)
                    // 토탈가족관계증명서
                    val eFamilyEntity: AIBScrapping =
                        eFamilyData(_strCertName, _strCertPW, aspApiKey, aesKey, _strJsonData, useNewKeypad)

                    entities.add(govEntity)
                    entities.add(eFamilyEntity)

                    // 다중스크래핑 - 제한시간 120초
                    SmartAIBSDK.runMulti(entities, events, 120000)

                    // 로딩창
                    DPopupManager.showIndicatorD(_strIndicatorTitle)
                    return
                }

                // homeTexData is built first as the fallback, and any ORG and MODULE pair not
                // matched below keeps it. Example: ORG 1004 with MODULE 5, or any unknown ORG,
                // runs the home tax request with pid 100.
                var entity: AIBScrapping? = homeTexData(
                    _strCertName,
                    _strCertPW,
                    _strJsonData,
                    aspApiKey,
                    aesKey,
                    scrapEvents,
                    useNewKeypad
                )

                // Dispatch examples: ORG 1005 with MODULE 64 picks gov64Data. ORG 62 with MODULE
                // 24 picks nhis33Data, because only 23 goes to nhisData. ORG 67 ignores MODULE and
                // always picks npscData.
                if (afterAuthorityCode.length > 0) {
                    when (afterAuthorityCode) {
                        "1005" ->                             // 행정안전부
                            when (afterPidType) {
                                "1" ->
                                    entity = addresData(_strJsonData, aspApiKey, scrapEvents)
                                "63" ->                                     // 한정치산
                                    entity = govData(
                                        _strCertName,
                                        _strCertPW,
                                        _strJsonData,
                                        aspApiKey,
                                        aesKey,
                                        scrapEvents,
                                        useNewKeypad
                                    )
                                "64" -> entity = gov64Data(
                                    _strCertName,
                                    _strCertPW,
                                    _strJsonData,
                                    aspApiKey,
                                    aesKey,
                                    scrapEvents,
                                    useNewKeypad
                                )
                            }
                        "1004" ->                             // 국세청
                            when (afterPidType) {
                                // 홈택스
                                "1" -> entity = homeTexData(
                                    _strCertName,
                                    _strCertPW,
                                    _strJsonData,
                                    aspApiKey,
                                    aesKey,
                                    scrapEvents,
                                    useNewKeypad
                                )
                                // 홈택스-소득금액증명원_사업자
                                "101" -> entity = homeTax101Data(
                                    _strCertName,  _strCertPW, _strJsonData, aspApiKey, scrapEvents, useNewKeypad
                                )

                                "119", "120" -> {
                                    entity = homeTax120Data(
                                        _strCertName,  _strCertPW, _strJsonData, aspApiKey, scrapEvents, useNewKeypad
                                    )
                                }
                            }
                        "62" -> {
                            if (afterPidType == "23") {// Pid 구분 (23: 건강보험료납입확인서 발급, 24 : 자격득실확인서 발급)
                                entity = nhisData(_strCertName,  _strCertPW,
                                    _strJsonData, aspApiKey, aesKey, scrapEvents, useNewKeypad
                                )
                            } else {
                                entity = nhis33Data(_strCertName,  _strCertPW,
                                    _strJsonData, aspApiKey, aesKey, scrapEvents, useNewKeypad
                                )

                            }
                        }
                        "67" -> {
                            entity = npscData(_strCertName, _strCertPW,
                                _strJsonData, aspApiKey, aesKey, scrapEvents, useNewKeypad
                            )
                        }
                        "81" -> {
                            // ORG 81 keeps the loading indicator from being shown after the run.
                            imsiUseNewKeypad = true
                            entity = eFamilyData2(
                                _strCertName,  _strCertPW,
                                _strJsonData, aspApiKey, scrapEvents, useNewKeypad
                            )
                        }
                    }
                }

                // Runs the single entity chosen above. An AIBException thrown here goes to the
                // catch below, before any indicator is shown.
                SmartAIBSDK.run(entity)
            }

            // 로딩창, showIndicatorD
            if (!imsiUseNewKeypad) {
                DPopupManager.showIndicatorD(_strIndicatorTitle)
            }
        } catch (e: AIBException) {
            // Connection problems show a toast and are logged; no onScrapResult event is sent from
            // this path.
            DPopupManager.showToastPopupD("접속 상태가 원활하지 않습니다.\n잠시 후 다시 시도해주세요.", 0)
            DLog.exception(this, e)
        }
    }

    /**
     * 새 키패드 사용 여부에 따라 암호화 방식을 선택하여 putEnc 처리
     */
    private fun putEncSwitch(
        entity: AIBScrapping,
        key: String,
        value: String?,
        useNewKeypad: Boolean
    ) {
        // A null or empty value adds nothing, so the key is absent rather than empty. useNewKeypad
        // selects AES-256 CBC under AES_ACCOUNT_KEY with the shared IV. Otherwise the value is
        // passed as keypad cipher data under KW_SECURE_KEY, with no IV.
        if (value?.isNotEmpty() == true) {
            if (useNewKeypad) {
                entity.putEnc(
                    key,
                    value,
                    SmartAIBSDK.KW_AES256BASE64_CBC_PKCS5PADDING,
                    EncryptionUtil.AES_ACCOUNT_KEY,
                    DEncryptionManager.ivBytes
                )
            } else {
                entity.putEnc(
                    key,
                    value,
                    SmartAIBSDK.KW_MTRANSKEY_CIPHER_DATA,
                    EncryptionUtil.KW_SECURE_KEY
                )
            }
        }
    }

    fun setRemoveLauncherViewD() {
        // Removes the launcher view first, then sets App.notifyEnabled to true.
        App.mainActivity.setRemoveLauncherView()
        App.notifyEnabled = true
    }

}
