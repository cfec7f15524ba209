/*
 * Holds camera settings as public mutable fields with defaults: JPEG pictures at quality 100, NV21
 * previews, auto white balance, scene and antibanding, continuous-picture focus and flash off. The
 * fps values are scaled by 1000, as Camera.Parameters expects, so 15000 to 30000 means 15 to 30
 * frames per second.
 */
package com.quariro.mobile.camera.module;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;

import java.util.List;

/**
 * 카메라 설정값: 사진/프리뷰 형식과 해상도, 초점·플래시 등 모드
 */
public class CameraProfile {
    public int pictureFormat = ImageFormat.JPEG;
    public int pictureJpegQuality = 100;
    public int previewFormat = ImageFormat.NV21;
    public int previewFpsMin = 15000;
    public int previewFpsMax = 30000;
    public int previewRotation = 0;
    /** 화소 수 기준 (가로 x 세로) */
    public int pictureDesireResolution = 3264 * 2448;
    /**
     * As pixel counts these are 1,228,800 minimum and 12,979,200 maximum, against 7,990,272
     * desired.
     */
    public int pictureMinResolution = 1280 * 960;
    public int pictureMaxResolution = 4160 * 3120;
    /**
     * Null until something assigns it.
     */
    public List<Point> pictureResolutionList;
    public String focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
    public String flashMode = Camera.Parameters.FLASH_MODE_OFF;
    public String whiteBalance = Camera.Parameters.WHITE_BALANCE_AUTO;
    public String antiBanding = Camera.Parameters.ANTIBANDING_AUTO;
    public String scene = Camera.Parameters.SCENE_MODE_AUTO;
    public String colorEffect = Camera.Parameters.EFFECT_NONE;
}
