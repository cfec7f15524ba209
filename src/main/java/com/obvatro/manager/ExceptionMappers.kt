/*
 * Turns exceptions from the cloud certificate library, the KS library and socket timeouts into
 * Korean messages for the user. One ExceptionMapper<String> is built when the object is first
 * used. Each on call adds a handler for one exception class, and otherwise supplies the fallback.
 * Most handlers switch on a numeric code carried by the exception. For a code they don't list,
 * they embed the code and message in a generic service-failure text.
 */
package com.obvatro.manager

import com.selvetra.ks.KSException
import com.seltavel.cloud.AccIncorrectPasscodeException
import com.seltavel.cloud.CancelException
import com.seltavel.cloud.CloudAPIException
import com.seltavel.cloud.IncorrectPasscodeException
import com.seltavel.cloud.InvalidCertificateException
import com.seltavel.cloud.InvalidInputException
import com.seltavel.cloud.InvalidLicenseException
import com.seltavel.cloud.InvalidPinException
import com.seltavel.cloud.NonmemberException
import com.seltavel.cloud.NotCachedCertificateException
import com.seltavel.cloud.UcpidException
import com.seltavel.cloud.UseAcceptanceCertException
import java.net.SocketTimeoutException

object ExceptionMappers {
    /**
     * Each handler only returns a string, so the result depends only on the exception's type,
     * codes, fail counts and message.
     */
    val exceptionMapper = ExceptionMapper<String>()
        .on(IncorrectPasscodeException::class.java) { ex ->
            val pinFailCount = ex.pinFailCounts.firstOrNull()
            // Only the first pin fail count is read, and an empty list yields an empty string
            // rather than a message.
            pinFailCount?.let {
                // isLock is tested before the count comparison, so a locked certificate reports
                // the lock even when failed equals maxErrorCount; with failed 3 and maxErrorCount
                // 5 and no lock, the last branch shows "[3/5]".
                when {
                    it.isLock -> "인증서가 잠겼습니다."
                    // With failed 5, maxErrorCount 5 and no lock, the user is told the cached
                    // certificate can no longer be used and to sign with the cloud certificate
                    // instead.
                    it.failed == it.maxErrorCount -> "캐시 인증서 PIN 오류로 인해 해당 인증서 사용이 불가합니다. 클라우드 인증서를 이용해 서명해주세요."
                    else -> "인증서 PIN이 일치하지 않습니다. [${it.failed}/${it.maxErrorCount}]"
                }
            } ?: ""
        }
        .on(AccIncorrectPasscodeException::class.java) { ex ->
            val pinFailCount = ex.pinFailCounts.firstOrNull()
            // Same count logic as the passcode handler above; only the locked text differs,
            // telling the user to end the delegation and ask the delegator again.
            pinFailCount?.let {
                when {
                    it.isLock -> "수임 인증서가 잠겼습니다. 수임을 끊고 위임자에게 다시 수임을 요청하십시오."
                    it.failed == it.maxErrorCount -> "캐시 인증서 PIN 오류로 인해 해당 인증서 사용이 불가합니다. 클라우드 인증서를 이용해 서명해주세요."
                    else -> "인증서 PIN이 일치하지 않습니다. [${it.failed}/${it.maxErrorCount}]"
                }
            } ?: ""
        }
        .on(InvalidInputException::class.java) { ex -> ex.message ?: "입력값이 올바르지 않습니다." }
        .on(InvalidCertificateException::class.java) { ex ->
            when (ex.code) {
                // Here 5258 and 5257 mean an inactive delegated certificate and an expired
                // certificate, while the CloudAPIException handler maps the same numbers to other
                // texts.
                5258 -> "수임 인증서가 활성화 되지 않았습니다."
                5257 -> "인증서가 만료되었습니다."
                else -> "서비스 장애가 발생하였습니다.[${ex.code}:${ex.message}]"
            }
        }.on(NonmemberException::class.java) { "공동인증 서비스 회원이 아닙니다." }
        .on(CloudAPIException::class.java) { ex ->
            when (ex.code) {
                // Codes 6000 through 6009 inclusive all report detected abnormal transactions;
                // other unlisted codes show code and message in brackets, e.g. code 9999 with
                // message "x" gives "[9999:x]".
                5209 -> "해당 국가는 ARS 서비스를 지원하지 않습니다."
                5222 -> "인증 코드가 올바르지 않습니다."
                5223 -> "인증이 취소 되었습니다."
                5226 -> "인증 없이 통화가 종료되었습니다."
                5227 -> "인증 대기시간이 종료되었습니다."
                // Both codes share one try-again-later message.
                5213, 5210 -> "매크로 방지를 위해 잠시후 다시 시도해 주세요."
                5153 -> "최신 인증서가 이미 등록되어 있습니다."
                5180 -> "핀 5회 오류로 인해 인증서가 잠겼습니다."
                5400 -> "Cloud에 등록할 수 없는 인증서입니다."
                5402 -> "Cloud 사용 제한 시간입니다."
                5403 -> "보안설정 시작 시간과 종료 시간이 같습니다."
                5404 -> "만 14세 이하는 서비스 이용이 불가합니다."
                5405 -> "Cloud에 사용 제한 지역입니다."
                5406 -> "Cloud에서 내려받을 수 없는 인증서입니다."
                5102 -> "입력하신 사용자는 존재하지 않습니다."
                5250 -> "허용되지 않는 통신 파라미터입니다.(acceptance_result)"
                5251 -> "상대가 이미 인증서를 위임받았습니다."
                5252 -> "본인에게 위임할 수 없습니다."
                5253 -> "사용자 검색에 실패하였습니다."
                5254 -> "허용되지 않은 위임 날짜입니다."
                5407 -> "인증서가 존재하지 않습니다."
                5255 -> "이미 수임된 인증서입니다."
                5256 -> "위임 요청이 이루어지지 않았습니다."
                5257 -> "수임 기간이 만료되었습니다."
                5181 -> "위임자 핀 5회 오류로 인증서가 잠겼습니다."
                5190 -> "위임 서명 검증에 실패하였습니다."
                5191 -> "위임 서명 원문이 없습니다."
                5192 -> "위임 서명과 수임자 정보가 다릅니다."
                5258 -> "수임 인증서는 잠금해제할 수 없습니다. 수임 끊기 후 다시 위임 받아서 사용하세요."
                5182 -> "수임 인증서가 잠겨있습니다."
                in 6000..6009 -> "Cloud에서 이상거래가 탐지되었습니다."
                else -> "서비스 장애가 발생하였습니다.[${ex.code}:${ex.message}]"
            }
        }
        .on(InvalidLicenseException::class.java) { "Cloud NPKI 라이센스 정보가 유효하지 않습니다." }
        .on(InvalidPinException::class.java) {
            // Only three PIN format codes get specific texts; any other code gets a generic
            // restricted-format message.
            when (it.code) {
                10001 -> "PIN 길이 제한 (6자리)"
                10002 -> "같은 숫자 3개이상 존재"
                10003 -> "연속된 숫자가 3개 이상 존재"
                else -> "제한된 PIN 입력 형식"
            }
        }
        .on(NotCachedCertificateException::class.java) { "인증서를 캐시에서 찾을 수 없습니다." }
        .on(KSException::class.java) { ex ->
            when (ex.errorCode) {
                -4005 -> "cache된 인증서가 없습니다."
                -4002 -> "cloud에 저장된 인증서가 아닙니다."
                -4007 -> "인증서 만료일이 1년 2개월보다 긴 경우 다운로드 할 수 없습니다."
                else -> ex.message ?: ""
            }
        }
        .on(CancelException::class.java) { "클라우드 연결을 취소하였습니다." }
        .on(SocketTimeoutException::class.java) { "서버에서 응답이 없습니다." }
        .on(UcpidException::class.java) { ex ->
            when (ex.code) {
                // The KS handler above falls back to the exception message, or an empty string
                // when it is null, and the final fallback shows the message with the exception's
                // simple class name.
                7100 -> "인증서 등록시 ucpid 서명문이 없습니다."
                7101 -> "ucpid 서명문 검증에 실패하였습니다."
                7102 -> "ucpid결과의 이름이 클라우드 사용자와 다릅니다."
                7103 -> "ucpid결과의 생년월일이 클라우드 사용자와 다릅니다."
                7104 -> "ucpid 결과가 정상적이지 않습니다."
                7105 -> "ucpid 결과가 빈값입니다."
                7106 -> "ucpid 결과 이름이 존재하지 않습니다."
                7107 -> "ucpid 결과 생년월일이 존재하지 않습니다."
                7108 -> "ucpid결과의 이름항목을 base64(UTF-8) 인코딩에 실패하였습니다."
                else -> "서비스 장애가 발생하였습니다.[${ex.code}:${ex.message}]"
            }
        }
        .on(UseAcceptanceCertException::class.java) { "수임인증서는 사용할 수 없습니다." }
        .otherwise { ex -> "알 수 없는 오류가 발생하였습니다. (${ex.message} - ${ex::class.java.simpleName})" }
}
