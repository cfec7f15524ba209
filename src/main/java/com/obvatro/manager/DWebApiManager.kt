/*
 * Turns a JSON request description and a JSON input object into an HTTP GET or POST, and reports
 * the outcome as a core event. sendNetworkAPI parses both strings with Gson and passes them to
 * requestApi. requestApi fills a default content type, picks the ApiService method from the
 * dataset's method and authorization, and runs the call on an IO coroutine. It then switches to
 * Main to send event 3002 with result "success" plus the body, or "fail" plus a message. Each call
 * builds a new Retrofit client with body logging and optional timeouts.
 */
package com.obvatro.manager

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.obvatro.common.Util
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import org.json.JSONTokener
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url
import java.io.IOException
import java.util.concurrent.TimeUnit

object DWebApiManager {
    interface ApiService {
        @GET
        suspend fun getRequest(
            @Url url: String,
            @Header("Authorization") authorization: String,
            @Header("Content-Type") contentType: String
        ): Response<Any>

        @POST
        suspend fun postRequest(
            @Url url: String,
            @Header("Content-Type") contentType: String,
            @Body body: Any
        ): Response<Any>

        @POST
        suspend fun postRequestWithAuth(
            @Url url: String,
            @Header("Authorization") authorization: String,
            @Header("Content-Type") contentType: String,
            @Body body: Any
        ): Response<Any>
    }

    /**
     * Malformed JSON in either string throws here on the caller's thread, before any coroutine
     * starts, so it never becomes a fail event.
     */
    fun sendNetworkAPI(nViewId: Int, dataSet: String, input: String) {
        val inputMap = jsonToMap(input)
        requestApi(nViewId, stringToDataSet(dataSet), inputMap)
    }


    /**
     * Gson decodes untyped numbers as Double, so an input of {"qty":5} is posted as {"qty":5.0}.
     */
    private fun jsonToMap(jsonString: String): Map<String, Any> {
        val gson = Gson()
        return gson.fromJson(jsonString, object : TypeToken<Map<String, Any>>() {}.type)
    }

    var viewId = -1
    private fun requestApi(nViewId: Int, dataset: APIStockPrice, input: Map<String, Any>) {

        // This mutates the parsed dataset, and only an empty string gets the default; a
        // whitespace-only value is sent as is.
        if (dataset.property.contentType.isEmpty())
            dataset.property.contentType = "application/json"   // 기본 ContentType 설정


        // A new scope is made per call and tied to no lifecycle, and launch returns at once, so
        // sendNetworkAPI finishes before the request does.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Matching is case-insensitive, so "post" works; any other method throws inside
                // the try and is reported through the generic catch as a fail event.
                val response = when (dataset.property.method.uppercase()) {
                    "POST" -> {
                        // Whitespace-only authorization counts as absent and selects the POST
                        // without the header.
                        if (dataset.property.authorization.isNotBlank()) {
                            // Authorization 헤더가 있을 경우
                            getService(dataset.property.timeOut).postRequestWithAuth(
                                dataset.property.url,
                                dataset.property.authorization,
                                dataset.property.contentType,
                                input
                            )
                        } else {
                            // Authorization 헤더가 없을 경우
                            getService(dataset.property.timeOut).postRequest(
                                dataset.property.url,
                                dataset.property.contentType,
                                input
                            )
                        }
                    }

                    "GET" -> {
                        // GET 요청에 대해 authorization을 사용하도록 함
                        getService(dataset.property.timeOut).getRequest(
                            dataset.property.url,
                            dataset.property.authorization,
                            dataset.property.contentType
                        )
                    }

                    else -> throw IllegalArgumentException("Unsupported HTTP method: ${dataset.property.method}")
                }

                withContext(Dispatchers.Main) {
                    if (response.isSuccessful) {
                        DLog.d(this, "Web Api Result : Success! Response: ${response.body()}")

                        val jsonObject = JSONObject()
                        jsonObject.put("result", "success")
                        // The body is serialized back to a JSON string and re-read with
                        // JSONTokener, so "data" holds a nested JSONObject or JSONArray rather
                        // than a quoted string; a null body removes the "data" key.
                        jsonObject.put("data", response.body()?.let { JSONTokener(Gson().toJson(it)).nextValue() })

                        // Success and failure share this event id, so the receiver tells them
                        // apart by the "result" field.
                        Util.sendCoreEvent(nViewId, -1, 3002, jsonObject.toString())

                    } else {
                        DLog.d(
                            this,
                            "Web Api Result : Server responded with error: ${response.code()} ${response.message()}"
                        )
                        sendFailEvent(nViewId, response.message().toString())
                    }
                }
            } catch (e: IOException) {
                // Connection failures and timeouts land here; a null exception message is sent as
                // the text "null".
                withContext(Dispatchers.Main) {
                    sendFailEvent(nViewId, e.message.toString())
                }
            } catch (e: Exception) {
                // Catches everything else, including the unsupported-method exception and errors
                // while converting the body.
                withContext(Dispatchers.Main) {
                    sendFailEvent(nViewId, e.message.toString())
                }
            }
        }
    }

    internal fun sendFailEvent(nViewId: Int, data: String) {
        val jsonObject = JSONObject()
        jsonObject.put("result", "fail")
        jsonObject.put("data", data)
        Util.sendCoreEvent(nViewId, -1, 3002, jsonObject.toString())
    }

    /**
     * No caching: every request builds a fresh Retrofit instance and OkHttp client.
     */
    internal fun getService(timeout: String): ApiService {
        return createRetrofit(timeout).create(ApiService::class.java)
    }

    private fun createRetrofit(timeout: String): Retrofit {
        val logging = HttpLoggingInterceptor()
        logging.setLevel(HttpLoggingInterceptor.Level.BODY)
        // BODY level still logs request and response bodies; only the Authorization header value
        // is hidden.
        logging.redactHeader("Authorization")

        val okHttpClientBuilder = OkHttpClient.Builder()
            .addInterceptor(logging)

        // The timeout is read as whole seconds: "30" sets 30 s for connect, read and write, while
        // "", "abc", "0" or a negative value keep OkHttp's defaults.
        val timeoutValue = timeout.toLongOrNull() ?: 0L
        if (timeoutValue > 0) {
            okHttpClientBuilder.connectTimeout(timeoutValue, TimeUnit.SECONDS)
                .readTimeout(timeoutValue, TimeUnit.SECONDS)
                .writeTimeout(timeoutValue, TimeUnit.SECONDS)
        }


        val okHttpClient = okHttpClientBuilder.build()

        // Retrofit requires a base URL, but an absolute URL passed through @Url replaces it.
        val baseUrl = "https://www3.brokerage.example/"

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()
    }

    private fun stringToDataSet(jsonString: String): APIStockPrice {
        val gson = Gson()
        return gson.fromJson(jsonString, APIStockPrice::class.java)
    }


    /**
     * With no defaults, Gson builds this without a constructor, so a missing "property" key leaves
     * it null and requestApi fails on its first access.
     */
    data class APIStockPrice(
        @SerializedName("property") val property: Property,
        @SerializedName("input") val input: List<Input>
    )

    /**
     * Every parameter has a default, so Kotlin emits a no-arg constructor that Gson uses, and keys
     * missing from the JSON stay "".
     */
    data class Property(
        @SerializedName("URL") val url: String = "",
        @SerializedName("Method") val method: String = "",
        @SerializedName("ContentType") var contentType: String = "",
        @SerializedName("Authorization") val authorization: String = "",
        @SerializedName("TimeOut") val timeOut: String = "",
        @SerializedName("UnEscapeUnicode") val unEscapeUnicode: String = ""
    )

    data class Input(
        @SerializedName("fieldName") val fieldName: String = "",
        @SerializedName("dataType") val dataType: String = ""
    )
}
