package com.obvatro.manager

import com.google.gson.Gson
import com.obvatro.common.Util
import com.dalronia.cloud.KSCertificateExt
import com.dalronia.securedata.SecureData
import java.util.Hashtable
import java.util.function.Consumer
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

object DCloudCertificationManager {
    /**
     * Each access builds a new lambda that reads certificationManager at call time. If it is null,
     * the call does nothing and neither callback fires.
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
        return { certList ->
            sendSuccessEvent(viewId, eventName, certificates.size.toString())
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
            val ext = certificates.find { it.subject == certDn && !it.isExpired() }
            // With no unexpired certificate matching the DN, an empty map is sent, serialized as
            // "{}".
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

            // A cache load fills only certificatesCache. Any other source replaces certificates.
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
                    serializeCertificateList(certificates)
                )
            }
            // onLoaded gets the filtered list only after any success event has been sent.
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
            // The cast throws if CODE is absent or not a String, so no event is sent.
            var code = hashtable["CODE"] as String
            par.put("event_name", "onIssueCloud")
            par.put("CODE", code)
            // Success is CMP200 in any letter case. Result "0" carries the new subject, and any
            // other code gives "1" with MESSAGE.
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
            // Issuance and renewal share this core event, so receivers tell them apart by
            // event_name.
            Util.sendCoreEvent(viewId, -1, 1003, par.toString())
        }
        // toByteArray encodes the secret as UTF-8.
        val secureData = SecureData(secret.toByteArray())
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
        // Renewal success is CMP201, not the CMP200 used for issuance.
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


}
