package com.obvatro.ocr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;

import com.obvatro.R;
import com.quariro.mobile.recogdemolib.CameraPreviewInterface;
import com.quariro.mobile.view.overlay.CameraOverlayView;

/**
 * 신분증 OCR 촬영 화면. 카메라 프리뷰와 가이드 오버레이를 띄우고, 인식 영역이 정해지면 그 영역과
 * 결과 코드를 돌려주고 닫힌다. 인식기 라이선스가 없으면 CameraPreviewInterface 가 그 코드로 닫는다.
 */
public class CameraPreviewActivity extends Activity implements CameraPreviewInterface.MoveToRecognizeActivityListener {
    public static final String EXTRA_RECOG_TYPE = "recogType";
    public static final String EXTRA_GUIDE_RECT = "guideRect";
    public static final String EXTRA_RESULT_CODE = "resultCode";

    private CameraPreviewInterface cameraPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_preview);
        cameraPreview = new CameraPreviewInterface(this, this);
        if (isFinishing()) {
            return;
        }
        cameraPreview.setRecogType(getIntent().getIntExtra(EXTRA_RECOG_TYPE, 1));
        cameraPreview.initLayout(findViewById(R.id.ocr_capture), new CameraOverlayView(this), R.id.ocr_preview);
        cameraPreview.onCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isFinishing()) cameraPreview.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!isFinishing()) cameraPreview.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraPreview.release();
    }

    @Override
    public void callback(Rect guideRect, int resultInt) {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_GUIDE_RECT, guideRect).putExtra(EXTRA_RESULT_CODE, resultInt));
        finish();
    }

    @Override
    public void onCameraStarted() {
    }
}
