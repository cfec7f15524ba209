/*
 * Loads certificate lists, counts and single-certificate info from a lazily created cloud
 * certificate manager, and reports each result to the core as a JSON event. Callback factories
 * wrap the loaders' results: they filter or serialize the certificates, store them, and forward
 * them through sendSuccessEvent, which reads the shared viewId when it sends. Cloud issue and
 * renewal results become JSON with a result of "0" or "1". Login signing uses the certificate id
 * and secret stored by setCloudLoginD.
 */
package com.obvatro.manager

import com.google.gson.Gson
import com.obvatro.App
import com.dalronia.cloud.KSCertificateManagerExt
import com.obvatro.common.Util
import com.dalronia.cloud.KSCertificateExt
import com.dalronia.securedata.SecureData
import java.util.Hashtable
import java.util.function.Consumer
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

object DCloudCertificationManager {
    /**
     * Each loader getter builds a new lambda that runs the manager call when invoked. If
     * certificationManager is null, the call is skipped and neither callback ever runs, so no
     * event is sent.
     */
    private val cloudCertCountLoader: ((List<KSCertificateExt>) -> Unit, Consumer<Exception>) -> Unit
        get() {
            return { onSuccess, onError ->
                certificationManager?.getUserCertificateListCloud(onSuccess, onError)
            }
        }
    private val cloudCertInfoByDnDLoader: ((List<KSCertificateExt>) -> Unit, Consumer<Exception>) -> Unit
        get() {
            return { onSuccess, onError ->
                certificationManager?.getUserCertificateListCloud(onSuccess, onError)
            }
        }

    private val userCertificateListAllLoader: ((List<KSCertificateExt>) -> Unit, Consumer<Exception>) -> Unit
        get() {
            return { onSuccess, onError ->
                certificationManager?.getUserCertificateListAll(onSuccess, onError)
            }
        }
    private val userCertificateListCloudLoader: ((List<KSCertificateExt>) -> Unit, Consumer<Exception>) -> Unit
        get() {
            return { onSuccess, onError ->
                certificationManager?.getUserCertificateListCloud(onSuccess, onError)
            }
        }
    private val userCertificateListLocalLoader: ((List<KSCertificateExt>) -> Unit, Consumer<Exception>) -> Unit
        get() {
            return { onSuccess, onError ->
                certificationManager?.getUserCertificateListLocal(onSuccess, onError)
            }
        }

    /**
     * 인증서 수를 받아서 처리합니다.
     * @param eventName 이벤트명
     */
    private fun countSuccessHandler(eventName: String):(List<KSCertificateExt>) -> Unit {
        // viewId is read when the list arrives, not when the handler is made. For example, three
        // certificates send "3" to whichever view is set at that moment.
        return { certList ->
            sendSuccessEvent(viewId, eventName, certList.size.toString())
        }
    }


    /**
     * 인증서 디엔으로 인증서 정보 가져와서 처리합니다.
     * @param eventName 이벤트명
     * @param certDn 인증서 디엔
     */
    private fun infoByDnDHandler(
        eventName: String,
        certDn: String
    ): (List<KSCertificateExt>) -> Unit {
        return { certList ->
            val ext = certList.find { it.subject == certDn && !it.isExpired() }
            // If no certificate matches, the empty map serializes to "{}", and it is still sent
            // with result "0".
            val map = ext?.toDtoMap() ?: emptyMap()
            sendSuccessEvent(viewId, eventName, Gson().toJson(map))
        }
    }



    /**
     * 인증서 리스트를 받아와서 처리합니다.
     * @param dataSource 데이터 소스
     * @param sendEvent 이벤트 전송
     * @param eventName 이벤트명
     */
    private fun certificatesLoadedHandler(
        dataSource: DataSource,
        sendEvent: Boolean,
        eventName: String,
        onLoaded: ((List<KSCertificateExt>) -> Unit)?
    ): (List<KSCertificateExt?>) -> Unit {
        return { ksCertificates ->
            val list =
                ksCertificates.filterNotNull().filter { !it.isExpired() } // 만료된 인증서는 로딩 대상에서 제외한다.

            // The cache source writes only certificatesCache. Every other source replaces
            // certificates, so a cache load never overwrites the main list.
            when (dataSource) {
                DataSource.cache -> certificatesCache = list
                else -> {
                    certificates = list
                }
            }

            if (sendEvent) {
                sendSuccessEvent(
                    viewId,
                    eventName,
                    serializeCertificateList(list)
                )
            }
            // onLoaded runs after the list is stored and any event is sent, so it already sees the
            // updated field.
            onLoaded?.invoke(list)
        }
    }

    /**
     * 클라우드 인증서 발급(API로 요청)
     * @param secret 비밀번호
     * @param refNum 참조번호
     * @param authCode 인증번호
     */
    suspend fun CoroutineScope.issueCloudD(
        secret: String,
        refNum: String,
        authCode: String
    ) {
        DLog.d(this@issueCloudD,"Cloud Log - issueCloudD()")
        var successCallback = Consumer<Hashtable<String, Any>> { hashtable ->
            var par = JSONObject()
            // The result table must hold CODE as a String, or this cast throws inside the
            // callback.
            var code = hashtable["CODE"] as String
            par.put("event_name", "onIssueCloud")
            par.put("CODE", code)
            // The code is compared without regard to case, so "cmp200" also counts as success.
            // Only on success is CERT expected to be a KSCertificateExt.
            if (code.equals("CMP200", true) )
            {
                par.put("result", "0")
                par.put("CERT_SUBJECT", (hashtable["CERT"] as KSCertificateExt).subject)
            }
            else
            {
                par.put("result", "1")
                par.put("MESSAGE", hashtable["MESSAGE"])
            }
            DLog.d(this@issueCloudD,"Cloud Log - param : $hashtable")
            Util.sendCoreEvent(viewId, -1, 1003, par.toString())
        }
        val secureData = SecureData(secret.toByteArray())
        // 256 is passed as given. The test-server flag is the inverse of isRealCloudServer, so the
        // default false issues against the test server. With no manager, nothing is issued and no
        // event is sent.
        certificationManager?.issueCloud(
            refNum,
            authCode,
            secureData,
            256,
            !isRealCloudServer,
            successCallback,
        )
    }

    /**
     * 클라우드 인증서 갱신 결과를 코어 이벤트로 전달합니다.
     * @param ret 결과 테이블
     * @param eventName 이벤트명
     */
    suspend fun CoroutineScope.updateCloudCompletion(ret: Hashtable<String, Any>, eventName: String)
    {

        val par = JSONObject()
        val code = ret["CODE"] as String
        par.put("event_name", eventName)
        par.put("CODE", code)
        // Renewal success is CMP201, not the CMP200 used for issuance. Any other code reports
        // result "1" with the table's MESSAGE.
        if (code.equals("CMP201", true))
        {
            par.put("result", "0")
            par.put("CERT_SUBJECT", (ret["CERT"] as KSCertificateExt).subject)
        }
        else
        {
            par.put("result", "1")
            par.put("MESSAGE", ret["MESSAGE"])
        }
        Util.sendCoreEvent(viewId, -1, 1003, par.toString())
    }



    // 코어가 요청한 화면 id (callNativeMethodWithClassName 이 설정한다)
    var viewId = -1

    // 클라우드 인증서 관리 객체: 처음 쓸 때 앱 컨텍스트로 초기화한다.
    val certificationManager: KSCertificateManagerExt? by lazy {
        // Because lazy keeps its first result, a failed init logs once and the manager stays null
        // for the life of the process.
        runCatching { KSCertificateManagerExt().init(App.instance) }
            .onFailure { DLog.e(this, "cloud certificate init : ${it.message}") }
            .getOrNull()
    }

    // 운영 서버 여부 (false 면 테스트 서버로 발급)
    var isRealCloudServer = false

    /**
     * Both lists hold only non-expired certificates, because certificatesLoadedHandler filters
     * them before assigning.
     */
    var certificates: List<KSCertificateExt> = emptyList()
    var certificatesCache: List<KSCertificateExt> = emptyList()

    // 인증서 목록을 어디서 읽었는지
    enum class DataSource { local, cloud, all, cache }

    // 로그인에 클라우드 인증서를 쓰는지, 그때 서명할 인증서 id 와 비밀번호
    private var cloudLogin = false
    private var cloudLoginCertId: String? = null
    private var cloudLoginSecret: String? = null

    fun getCloudLoginD(): Boolean = cloudLogin

    fun setCloudLoginD(use: Boolean, certId: String, secret: String) {
        cloudLogin = use
        // Turning cloud login off also clears the stored id and secret, so later signing returns
        // an empty array.
        cloudLoginCertId = certId.takeIf { use }
        cloudLoginSecret = secret.takeIf { use }
    }

    /**
     * 로그인용 클라우드 인증서로 서명한다 (로그인만이면 간편 서명). 로그인 인증서가 없으면 빈 배열.
     */
    fun koscomCloudSignCache(tbsData: ByteArray, isOnlyLogin: Boolean): ByteArray {
        val id = cloudLoginCertId ?: return ByteArray(0)
        val manager = certificationManager ?: return ByteArray(0)
        // A missing secret becomes empty bytes, but signing still goes ahead with that value.
        val secret = SecureData((cloudLoginSecret ?: "").toByteArray())
        // isOnlyLogin picks the brief signature. Otherwise the data is signed as CMS.
        return if (isOnlyLogin) manager.koscomBriefSignCache(id, tbsData, secret) else manager.koscomCMSSignCache(id, tbsData, secret)
    }

    /**
     * Each certificate becomes its DTO map in a JSON array. An empty list gives "[]".
     */
    private fun serializeCertificateList(list: List<KSCertificateExt>): String = Gson().toJson(list.map { it.toDtoMap() })

    private fun sendSuccessEvent(viewId: Int, eventName: String, data: String) {
        val par = JSONObject()
        par.put("event_name", eventName)
        par.put("result", "0")
        par.put("data", data)
        // Every success event uses the same fixed core arguments, -1 and 1003, as the issue and
        // renewal results.
        Util.sendCoreEvent(viewId, -1, 1003, par.toString())
    }
}
