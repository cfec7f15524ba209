package com.kakao.sdk.common.network

import com.kakao.sdk.common.model.ApiError
import com.kakao.sdk.common.model.ApiErrorCause
import com.kakao.sdk.common.model.ApiErrorResponse
import com.kakao.sdk.common.model.KakaoSdkError
import com.kakao.sdk.common.util.KakaoJson
import com.kakao.sdk.common.util.SdkLog

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * Provide an abstraction of the Retrofit2's Callback
 *
 */
abstract class ApiCallback<T> : Callback<T> {
    companion object {
        /**
         * Methods that translate the error for [ApiCallback] which is failed.
         *
         * @param t the error
         * @return the translated error
         */
        fun translateError(t: Throwable): Throwable {
            // Any failure while reading or parsing the error body, including a missing body
            // hitting the !! check, is returned in place of t.
            return try {
                return if (t is HttpException) {
                    val response = t.response()
                    val errorResponse = KakaoJson.fromJson<ApiErrorResponse>(
                        response?.errorBody()?.string()!!,
                        ApiErrorResponse::class.java
                    )
                    // The numeric code is read as JSON text so it maps onto an ApiErrorCause
                    // value; a code with no match becomes Unknown.
                    val cause = KakaoJson.fromJson<ApiErrorCause>(
                        errorResponse.code.toString(),
                        ApiErrorCause::class.java
                    ) ?: ApiErrorCause.Unknown
                    ApiError(t.code(), cause, errorResponse)
                } else {
                    t
                }
            } catch (thr: Throwable) {
                thr
            }
        }
    }

    /**
     * Invoked when the request is completed.
     *
     * @param data the response data
     * @param error the response error if it exists
     */
    abstract fun onComplete(data: T?, error: Throwable?)

    override fun onFailure(call: Call<T>, t: Throwable) {
        // A KakaoSdkError wrapped by the call layer is unwrapped, so callers receive the SDK error
        // itself.
        if (t.cause is KakaoSdkError) {
            SdkLog.e(t.cause!!)
            onComplete(null, t.cause)
        } else {
            SdkLog.e(t)
            onComplete(null, t)
        }
    }

    override fun onResponse(call: Call<T>, response: Response<T>) {
        // Retrofit gives a null body for non-2xx responses and for empty successful ones, so both
        // reach onFailure with a translated error.
        response.body()?.let {
            SdkLog.i(it)
            onComplete(it, null)
        } ?: onFailure(call, translateError(HttpException(response)))
    }
}
