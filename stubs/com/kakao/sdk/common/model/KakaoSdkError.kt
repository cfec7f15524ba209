// Stand-in for the Kakao SDK's error types (SDK not served here), with the members ApiCallback uses.
package com.kakao.sdk.common.model

open class KakaoSdkError(message: String? = null) : RuntimeException(message)

class ApiError(val statusCode: Int, val reason: ApiErrorCause, val response: ApiErrorResponse) :
    KakaoSdkError(response.msg)

class ApiErrorResponse(val code: Int, val msg: String? = null)

enum class ApiErrorCause { Unknown }
