package com.obvatro.manager

import android.app.Activity
import android.content.Intent
import com.obvatro.App
import com.obvatro.common.EVENT_ON_RESULT_QR
import com.obvatro.common.EVENT_ON_RESULT_QR_READER
import com.obvatro.common.Util
import com.obvatro.view.QRCodeScannerActivity
import org.json.JSONObject

/**
 * QR 코드 스캔 화면을 열고 그 결과를 코어에 전달한다.
 */
object DQrManager {
    const val REQUEST_QR_SCAN = 1500

    var viewId = -1

    // QR 코드 스캔 화면 실행 (결과는 MainActivity.onActivityResult 의 1500 으로 돌아온다)
    fun scanQRCodeD(title: String, text: String) {
        val activity = App.mainActivity
        @Suppress("DEPRECATION")
        activity.startActivityForResult(Intent(activity, QRCodeScannerActivity::class.java)
            .putExtra("title", title).putExtra("text", text), REQUEST_QR_SCAN)
    }

    /**
     * 스캔 결과: 읽은 글은 onResultQR 로, 하단 글 클릭은 onResultQRReader 로 보내고 취소는 보내지 않는다.
     */
    fun scanQRCodeActivityResult(resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK || data == null) return
        val obj = JSONObject()
        if (data.getStringExtra(QRCodeScannerActivity.SCANNER_SCAN_TYPE) == QRCodeScannerActivity.SCAN_TYPE_QRCODE) {
            obj.put("event_name", EVENT_ON_RESULT_QR)
            obj.put("data", data.getStringExtra("scanText") ?: "")
        } else {
            obj.put("event_name", EVENT_ON_RESULT_QR_READER)
        }
        Util.sendCoreEvent(viewId, -1, 1003, obj.toString())
    }
}
