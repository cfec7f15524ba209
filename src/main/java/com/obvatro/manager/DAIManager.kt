/*
 * Runs speech recognition through the platform recognizer Activity and reports the recognized text
 * to the core as an onSpeechToText event. speechToTextD checks the RECORD_AUDIO permission and
 * either requests it with request code 300 or calls requestSpeechToText. That method registers
 * this object as an activity-result listener and then starts the recognizer with requestCode 200.
 * handleActivityResult unregisters the object and sends the first result, or an empty string,
 * through Util.sendCoreEvent addressed with viewId. When no recognizer Activity exists, a dialog
 * offers to open the store page of the search app.
 */
package com.obvatro.manager

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.speech.RecognizerIntent
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.obvatro.App
import com.obvatro.MainActivity
import com.obvatro.common.Util
import org.json.JSONObject
import java.util.Locale

/**
 * A singleton, so the same listener instance is both added and removed on the main activity.
 */
object DAIManager : MainActivity.ActivityResultListener {

    override var requestCode = 200
    /**
     * Starts at -1; callers set it before recognition so the event is addressed to their view.
     */
    var viewId = -1


    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Removed before the result is read, so each started recognition is answered once; the
        // requestCode argument is not compared here.
        App.mainActivity.removeOnActivityResultListener(this)
        if (resultCode == Activity.RESULT_OK && data != null) {
            val speechResults = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            val result = speechResults!![0] // 인식된 문자열

            // Both branches send the same JSON shape, {"event_name":"onSpeechToText","data":...},
            // where data is empty when recognition was cancelled or returned no Intent.
            val json = JSONObject()
            json.put("event_name", "onSpeechToText")
            json.put("data", result)
            val resultData = json.toString()
            Util.sendCoreEvent(viewId, -1, 1003, resultData)
        } else {
            val json = JSONObject()
            json.put("event_name", "onSpeechToText")
            json.put("data", "")
            val resultData = json.toString()
            Util.sendCoreEvent(viewId, -1, 1003, resultData)
        }
    }

    fun initDAIManager() {
    }

    fun speechToTextD() {
        if (ContextCompat.checkSelfPermission(
                App.mainActivity.applicationContext,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Only asks for the permission; recognition is not started by this call.
            ActivityCompat.requestPermissions(App.mainActivity, arrayOf(Manifest.permission.RECORD_AUDIO), 300)
        } else {
            requestSpeechToText()
        }
    }

    fun cancelSpeechToTextD() {
    }


    fun requestSpeechToText() {
        val speechIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        speechIntent.putExtra(
            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
        )
        // Requests Korean recognition by sending the tag "ko".
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.KOREAN.toLanguageTag())
        speechIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "음성 인식 중...")


        try {
            App.mainActivity.run {
                // The listener is added before the Activity starts, so it is already in place when
                // the result arrives.
                addOnActivityResultListener(this@DAIManager)
                startActivityForResult(speechIntent, this@DAIManager.requestCode)
            }
        } catch (e: ActivityNotFoundException) {

            val builder: AlertDialog.Builder = AlertDialog.Builder(App.mainActivity)
            builder.setTitle("안내");
            builder.setMessage("음성 메뉴 검색 기능을 사용하기 위해서는 Google 기본 앱을 설치 또는 사용 및 업데이트가 필요합니다.")
                .setPositiveButton("확인", null)
                .setNegativeButton("설치하기", DialogInterface.OnClickListener { dialog, which ->
                    try {
                        // Tries the market: scheme first and falls back to the https store page
                        // when no app can open that scheme.
                        App.mainActivity.run {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW, Uri.parse(StringBuilder().append("market://details?id=").append("com.google.android.googlequicksearchbox").toString())
                                )
                            )
                        }
                    } catch (anfe: ActivityNotFoundException) {
                        App.mainActivity.run {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW, Uri.parse(StringBuilder().append("https://play.google.com/store/apps/details?id=").append("com.google.android.googlequicksearchbox").toString())
                                )
                            )
                        }
                    }
                })

            val al: AlertDialog = builder.create();
            al.show()
        }
    }

}
