/*
 * Fetches the Firebase Cloud Messaging registration token asynchronously and hands it to the
 * callback.
 */
package com.obvatro.push

import android.annotation.SuppressLint
import com.google.firebase.messaging.FirebaseMessaging
import com.obvatro.manager.DLog

/**
 * Firebase Cloud messaging 초기화
 */
class FirebasePushServiceInitializer : PushServiceInitializer {
    @SuppressLint("CheckResult")
    override fun initialize(token: (String) -> Unit) {

        FirebaseMessaging.getInstance().token.addOnCompleteListener {
            // On failure only a warning is logged; the callback is never invoked.
            if (!it.isSuccessful) {
                DLog.w(this, "Push FCM failed - " + it.exception)
                return@addOnCompleteListener
            }

            // Get new FCM registration token
            DLog.d(this, "Push FCM init : ${it.result}")

            // A null result is passed as an empty string.
            token (it.result ?: "")
        }
    }
}
