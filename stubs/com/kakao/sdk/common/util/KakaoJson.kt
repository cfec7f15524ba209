// Stand-in for the Kakao SDK's JSON and log helpers (SDK not served here): Gson and android.util.Log.
package com.kakao.sdk.common.util

import android.util.Log
import com.google.gson.Gson
import java.lang.reflect.Type

object KakaoJson {
    private val gson = Gson()

    fun <T> fromJson(string: String, type: Type): T = gson.fromJson(string, type)
}

object SdkLog {
    private const val TAG = "KakaoSdk"

    fun i(message: Any) {
        Log.i(TAG, message.toString())
    }

    fun e(message: Any) {
        Log.e(TAG, message.toString())
    }
}
