/*
 * Listens for SMS Retriever broadcasts and pulls a six-digit code out of the delivered message
 * text. Building the receiver starts a retriever session through the Play services client and logs
 * whether it started. On success the code goes to the optional callback and onto the clipboard.
 * Other outcomes pass short string markers to the callback instead, and exceptions in both places
 * are only logged.
 */
package com.obvatro.sms

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.obvatro.App
import com.obvatro.manager.DLog
import java.util.regex.Pattern

class SmsBroadcastReceiver constructor(private val codeCallback: ((String) -> Unit)? = null) : BroadcastReceiver() {

    init {
        try {
            // The client is built from App.instance rather than from a passed context, so the
            // application instance must exist before construction.
            val client = SmsRetriever.getClient(App.instance)
            val task = client.startSmsRetriever()
            task.addOnSuccessListener {
                DLog.d(this, "sms listener success")
            }
            task.addOnFailureListener {
                DLog.e(this, "sms listener fail ${it.toString()}")
            }
        } catch (e: Exception) {
            DLog.e(this, "SmsRetriever Exception ${e.localizedMessage}")
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        try {
            if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
                val extras = intent.extras ?: return
                // A missing status makes this cast throw, and the outer catch absorbs it, so the
                // callback is not invoked at all.
                val status = extras[SmsRetriever.EXTRA_STATUS] as Status
                // A missing message becomes an empty string, which fails the digit search and
                // yields "-2".
                val message = extras[SmsRetriever.EXTRA_SMS_MESSAGE] as String? ?: ""
                when (status.statusCode) {
                    CommonStatusCodes.SUCCESS -> {
                        // The pattern is not anchored and takes the first run of six digits
                        // anywhere, so "code 1234567" yields "123456".
                        val matcher = Pattern.compile("\\d{6}").matcher(message)
                        if (matcher.find()) {
                            verificationCode = matcher.group(0)
                            codeCallback?.invoke(verificationCode)
                            // copy to clipboard
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            // group() is the same match as group(0), so the clipboard receives the
                            // code that was passed to the callback.
                            clipboard.setPrimaryClip(ClipData.newPlainText("sms", matcher.group()))
                        }
                        else {
                            codeCallback?.invoke("-2")
                        }
                    }
                    // Each non-success branch sends a fixed marker: "-1" here, "-2" for no code
                    // and "-3" for any other status.
                    CommonStatusCodes.TIMEOUT -> {
                        codeCallback?.invoke("-1")
                    }
                    else -> {
                        codeCallback?.invoke("-3")
                    }
                }
            }
        } catch (e: Exception) {
            DLog.e(this, "SmsBroadcastReceiver Exception:${e.localizedMessage}")
        }
    }

    private lateinit var verificationCode : String

}
