/*
 * Declares, as nested types without state or logic, the callback interfaces that link the camera
 * code with the screen. The response listener is told about camera lifecycle changes and receives
 * capture results, several of them as Handler Messages. The callback interface lets the camera
 * side set button state and read the auto-capture thresholds, the wait time and the overlay. Each
 * remaining interface carries a single notification or result.
 */
package com.quariro.mobile.camera.module;

import android.graphics.Point;
import android.os.Message;

import com.quariro.mobile.view.overlay.CameraOverlayView;

/**
 * 카메라 모듈과 화면 사이의 콜백 인터페이스 모음
 */
public class CameraInterfaceModule {

    /** CameraManager 가 CameraHandler 에 알리는 카메라 상태와 촬영 결과 */
    public interface CameraResponseListener {
        /**
         * CameraPreview calls this from onSizeChanged with the surface's new width and height in
         * pixels.
         */
        void notifyPreviewChanged(int width, int height);

        void onCameraError(String msg);

        void onCameraOpened();

        void onReleaseCamera();

        void onStartCameraFailed();

        void onStartCameraPreview();

        void onStopCameraPreview();

        void responseOneShotPreviewPicture(Message msg);

        void responseTakePicture(Message msg);

        void responseTakePreviewPictureRecog(Message msg);

        void responseTakePictureComplete();
    }

    /** 화면이 CameraHandler 에 주는 버튼 상태, 자동 촬영 기준, 오버레이 */
    public interface CameraCallbackInterface {
        void setButtonEnabled(boolean enable);

        float getAutoCaptureThresholdInner();

        float getAutoCaptureThresholdOuter();

        int getAutoCaptureWaitTime();

        CameraOverlayView getOverlayView();
    }

    public interface PreviewStartNotificationListener {
        void onCameraOpened();

        void onCameraReleased();

        void onStartCameraPreview();
    }

    public interface StartCameraFailedCallbackListener {
        void callback();
    }

    public interface TakePictureFailedCallbackListener {
        void callback();
    }

    public interface PictureCallbackListener {
        void callback();
    }

    public interface PreviewPictureCallbackListener {
        void callback(byte[] bitmap, Point[] previewRect);
    }
}
