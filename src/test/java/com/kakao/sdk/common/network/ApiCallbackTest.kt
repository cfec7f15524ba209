/*
 * Checks how ApiCallback turns a Retrofit response into one onComplete(data, error) call. An error
 * status with a JSON body is expected to arrive as an ApiError, and a successful body is expected
 * to arrive as data with no error. The Call object here is only passed along, so each test calls
 * onResponse directly and no request is made.
 */
package com.kakao.sdk.common.network

import com.kakao.sdk.common.model.ApiError
import com.kakao.sdk.common.model.ApiErrorCause
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class ApiCallbackTest {
    /**
     * Starts non-null so that assertNull in the error test proves onComplete actually wrote null,
     * rather than the field never being set.
     */
    private var data: String? = "unset"
    private var error: Throwable? = null

    private val call = object : retrofit2.Call<String> {
        override fun clone() = this
        override fun execute(): Response<String> = throw UnsupportedOperationException()
        override fun enqueue(callback: retrofit2.Callback<String>) {}
        override fun isExecuted() = true
        override fun cancel() {}
        override fun isCanceled() = false
        override fun request() = okhttp3.Request.Builder().url("http://127.0.0.1/").build()
        override fun timeout() = okio.Timeout.NONE
    }

    private val callback = object : ApiCallback<String>() {
        override fun onComplete(data: String?, error: Throwable?) {
            this@ApiCallbackTest.data = data
            this@ApiCallbackTest.error = error
        }
    }

    @Test
    fun anErrorResponseBecomesAnApiError() {
        // The body's code of -401 differs from the HTTP status 401, so the asserts can tell
        // statusCode (taken from the response) apart from response.code (read from the body).
        val body = "{\"code\":-401,\"msg\":\"invalid token\"}".toResponseBody("application/json".toMediaType())
        callback.onResponse(call, Response.error(401, body))

        assertNull(data)
        val apiError = error as ApiError
        assertEquals(401, apiError.statusCode)
        assertEquals(ApiErrorCause.Unknown, apiError.reason)
        assertEquals(-401, apiError.response.code)
    }

    @Test
    fun aBodyIsHandedOn() {
        callback.onResponse(call, Response.success("ok"))
        assertEquals("ok", data)
        assertTrue(error == null)
    }
}
