/*
 * A single shared instance, created when the class loads, holds the orientation lock mode; it
 * starts at NOT_FIXED_MODE until setOrientationFixedMode replaces it.
 */
package com.quariro.mobile.camera.module;

/** 화면 방향 고정 모드 */
public class CameraOrientationMode {
    private static final CameraOrientationMode INSTANCE = new CameraOrientationMode();
    private CameraConstants.MLCameraMode fixedMode = CameraConstants.MLCameraMode.NOT_FIXED_MODE;

    public static CameraOrientationMode getInstance() {
        return INSTANCE;
    }

    public void setOrientationFixedMode(CameraConstants.MLCameraMode mode) {
        fixedMode = mode;
    }
}
