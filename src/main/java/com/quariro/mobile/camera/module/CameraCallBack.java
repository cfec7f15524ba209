/*
 * Groups three Camera callback classes. The preview and picture callbacks post the received bytes
 * to the given Handler, with the message code as what and the bytes as obj, so the handler's
 * thread processes them. The shutter callback takes the same arguments but keeps none of them and
 * does nothing on shutter.
 */
package com.quariro.mobile.camera.module;

import android.hardware.Camera;
import android.os.Handler;

/**
 * 카메라 콜백: 받은 데이터를 handler 에 message 코드로 보낸다.
 */
public class CameraCallBack {

    public static class CameraPreviewCallback implements Camera.PreviewCallback {
        private final Handler handler;
        private final int message;

        public CameraPreviewCallback(Handler handler, int message) {
            this.handler = handler;
            this.message = message;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            handler.obtainMessage(message, data).sendToTarget();
        }
    }

    public static class CameraShutterCallback implements Camera.ShutterCallback {
        /**
         * Both arguments are ignored; no message is sent when the shutter fires.
         */
        public CameraShutterCallback(Handler handler, int message) {
        }

        @Override
        public void onShutter() {
        }
    }

    public static class CameraPictureCallback implements Camera.PictureCallback {
        private final Handler handler;
        private final int message;

        public CameraPictureCallback(Handler handler, int message) {
            this.handler = handler;
            this.message = message;
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            handler.obtainMessage(message, data).sendToTarget();
        }
    }
}
