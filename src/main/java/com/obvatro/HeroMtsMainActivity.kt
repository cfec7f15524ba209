package com.obvatro

import android.content.Intent
import com.obvatro.ocr.CameraPreviewActivity

/**
 * 앱의 메인 Activity (런처, 푸시, 재시작이 이 이름으로 시작한다).
 * OCR 화면을 열고 닫는다.
 */
class HeroMtsMainActivity : MainActivity() {
    override fun startOcr() {
        @Suppress("DEPRECATION")
        startActivityForResult(Intent(this, CameraPreviewActivity::class.java), OCR_REQUEST)
    }

    override fun stopOcr() {
        finishActivity(OCR_REQUEST)
    }

    companion object {
        // 카메라 권한 요청과 같은 코드로 OCR 화면을 연다.
        const val OCR_REQUEST = 200
    }
}
