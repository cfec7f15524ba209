package com.quariro.mobile.camera.module;

public class CameraConstants {
    public static boolean DEBUGABLE = false;
    /** 가장 큰 사진 해상도를 쓴다 */
    public static boolean USE_HIGH_QUALITY_CAMERA = false;
    /** 프리뷰 뷰를 카메라 프리뷰 비율에 맞춘다 */
    public static boolean MAINTAIN_PREVIEW_ASPECT_RATIO = true;

    public enum MLCameraMode {
        NOT_FIXED_MODE, PORTRAIT_FIXED_MODE, LANDSCAPE_FIXED_MODE
    }
}
