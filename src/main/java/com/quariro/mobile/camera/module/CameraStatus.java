package com.quariro.mobile.camera.module;

public class CameraStatus {
    /** 사용자가 카메라를 멈췄는지: 다음 열림 통지에서 프리뷰를 멈추게 한다 */
    public static boolean cameraStoppedByUser = false;
}
