/*
 * Shows the outcome of a test request. onCreate reads a JSON string from the launching intent and
 * sends it to MTDecodeTester.testUrl on a worker thread. It then posts back to the main thread to
 * append labelled rows for the response and the request. addText builds each row as a TextView in
 * resultLayout, which onCreate binds before sendJSON runs. When the intent lacks the extra,
 * nothing is sent or shown.
 */
package com.dalleria.mtranskey.forsample

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.widget.LinearLayout
import android.widget.TextView
import com.dalleria.mtranskey.R
import com.dalleria.mtranskey.crypto.PayloadEncryptor
import com.dalleria.mtranskey.util.MTHttpUtil
import com.dalleria.mtranskey.util.MaskXorDecoder
import com.dalleria.mtranskey.util.Response
import org.json.JSONObject

class MTDecodeTestActivity : Activity() {
    private lateinit var resultLayout: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.mt_decode_test_activity)

        resultLayout = findViewById(R.id.resultLayout)
        findViewById<View>(R.id.btnOK).setOnClickListener {
            finish()
        }

        sendJSON()
    }

    private fun addText(text: String?, textColor: Int, bgColor: Int, marginBottomPixel: Int) {
        val param = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        val textView = TextView(this)
        textView.setPadding(10, 5, 10, 5)
        textView.setTextColor(textColor)
        textView.setBackgroundColor(bgColor)
        textView.text = text
        // The margin is raw pixels, not dp; callers pass 30 after each content row and 0 after
        // each label row.
        param.bottomMargin = marginBottomPixel
        textView.layoutParams = param
        resultLayout.addView(textView)
    }

    private fun sendJSON() {
        val reqJSON = intent.getStringExtra(MaskXorDecoder.decode(""))
        if (reqJSON != null) {
            PayloadEncryptor.xorDecode("")
            val activity = this
            val runnable = Runnable {
                // Any exception from the request becomes a Response with code -1 and a decoded
                // message, so the rows are still drawn.
                val response: Response = try {
                    MTHttpUtil.sendRequest(MTDecodeTester.testUrl, body = reqJSON)
                } catch (e: Exception) {
                    Response(-1, null, PayloadEncryptor.xorDecode(""))
                }

                // Views may only be changed on the main thread, so rendering is posted to a
                // Handler on the main looper.
                val handler = Handler(activity.mainLooper)
                handler.post {
                    addText(PayloadEncryptor.xorDecode(""), resources.getColor(R.color.mt_demo_white), Color.GRAY, 0)
                    var responseBody: String?
                    try {
                        // Pretty-prints with a two-space indent; when the body does not parse as a
                        // JSON object, the raw body is shown instead.
                        responseBody = JSONObject(response.body ?: "").toString(2)
                    } catch (e: Exception) {
                        responseBody = response.body
                    }
                    addText(responseBody, resources.getColor(R.color.mt_demo_black), resources.getColor(R.color.mt_demo_white), 30)
                    addText(MaskXorDecoder.decode(""), resources.getColor(R.color.mt_demo_white), Color.GRAY, 0)
                    addText(JSONObject(reqJSON).toString(2), resources.getColor(R.color.mt_demo_black), resources.getColor(R.color.mt_demo_white), 30)
                }
            }
            val thread = Thread(runnable)
            thread.start()
        }
    }
}
