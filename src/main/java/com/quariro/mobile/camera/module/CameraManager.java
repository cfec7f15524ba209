/*
 * Wraps the legacy android.hardware.Camera API to open one camera inside a preview surface, choose
 * preview and picture sizes and capture modes, and hand frames and pictures to Handler-based
 * callbacks. Control starts when getPreview builds the preview view and registers a surface
 * callback. Once the surface exists, the camera is opened and startCameraPreview runs
 * configureParameters, which picks sizes from the display metrics, applies focus, flash, white
 * balance, scene and color modes, computes a rotation and starts the preview. Chosen sizes live in
 * fields and mode settings in a CameraProfile, while display size and image rotation are written
 * to the shared MIDReaderProfile singleton. Many failures go to the CameraResponseListener instead
 * of being thrown, and start, stop and release are synchronized on this instance.
 */
package com.quariro.mobile.camera.module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import com.quariro.mobile.data.MIDReaderProfile;
import com.quariro.mobile.util.CommonUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Mobile Leader Framework Camera Manager (Camera 1 version)
 *  - responsible: setup way to control Camera device(s), start capture process
 *
 */
@SuppressLint("NewApi")
public class CameraManager {
    private static final String TAG = "CameraManager";

    /**
     * Motion Data
     */
    public int mDeviceOrientation = 0;

    /**
     * Holds the desired modes, formats, fps bounds and resolution targets read during
     * configuration. Configuration also writes clamped fps bounds back here, and selectPictureSize
     * stores the supported picture size list here.
     */
    public CameraProfile mCameraProfile;

    /**
     * Supplies the window manager and display metrics, and serves as the context of the preview
     * view.
     */
    private Activity activity;
    /**
     * Receives opened, started, stopped, released and error events. Only releaseCamera checks it
     * for null, so other paths expect it to be set.
     */
    private CameraInterfaceModule.CameraResponseListener responseListener;

    private int pictureSizeMaxWidth = 2048;
    /**
     * Upper bound passed to the preview size chooser. setPreviewSizeMaxWidth changes it, and the
     * next configuration pass reads it.
     */
    private int previewSizeMaxWidth = 2048;

    /**
     * Null until surfaceCreated opens the device and null again after releaseCamera. Several
     * methods guard on it, and isInitCamera reports it.
     */
    private Camera camera;
    /**
     * Chosen sizes, with x as width and y as height as the camera lists them. They are unset until
     * a configuration pass or decideCameraResolution runs, and the getters that copy them depend
     * on that.
     */
    private Point pictureSize;
    private Point previewSize;

    /**
     * Stays -1 only until the constructor resolves it from the facing value.
     */
    private int cameraId = -1;
    /**
     * Holds the value passed as currentCameraId. It is treated as a facing constant for the id
     * lookup and for the front-camera checks in setCameraOrientation.
     */
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Reset in the constructor and otherwise only reported in the open-failure log.
     */
    private int openAttempts;


    /**
     * Stored under this instance's lock by surfaceCreated and handed to setPreviewDisplay when the
     * preview starts.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Created by getPreview and read for aspect ratio updates, the draw flag and size queries.
     */
    private View previewView;
    private SurfaceCallback surfaceCallback;

    /**
     * Constructor
     */
    public CameraManager(Activity activity, CameraInterfaceModule.CameraResponseListener responseListener, int currentCameraId) {

        this.activity = activity;
        this.responseListener = responseListener;
        cameraFacing = currentCameraId;
        openAttempts = 0;

        mCameraProfile = new CameraProfile();

        // Resolved once here. Camera.open in surfaceCreated and every CameraInfo lookup use this
        // id.
        cameraId = CameraUtilities.findCameraId(cameraFacing);
    }

    /**
     * choose the most appropriate picture size
     *
     */
    private Point selectPictureSize(Camera.Parameters parameters, int desireResolution, int minResolution, int maxResolution, int bestPreviewWidth, int bestPreviewHeight) {
        // Converts the camera's Size list to Points, with x as width and y as height, so the
        // utility choosers can work on plain pairs.
        List<Point> supportedPictureSizeList = CameraUtilities.convertCameraSizeToPoint(parameters.getSupportedPictureSizes());

        /**
         * note:
         *  - store picture resolution list in profile
         */
        mCameraProfile.pictureResolutionList = supportedPictureSizeList;

        // When the high quality constant is set, the largest supported size wins and the
        // resolution bounds and preview size play no part.
        if (CameraConstants.USE_HIGH_QUALITY_CAMERA)
            return CameraUtilities.getMaximumPictureSize(supportedPictureSizeList);

        return CameraUtilities.determineBestPictureSize(supportedPictureSizeList, desireResolution, minResolution, maxResolution, bestPreviewWidth, bestPreviewHeight);
    }

    /**
     * Chooses among the supported preview sizes, using previewSizeMaxWidth as the width bound and
     * the passed sizes and rotation flag as the target.
     */
    private Point selectPreviewSize(Camera.Parameters parameters, int bestPictureWidth, int bestPictureHeight, boolean isCameraRotated) {
        List<Point> supportedPreviewSizeList = CameraUtilities.convertCameraSizeToPoint(parameters.getSupportedPreviewSizes());
        return CameraUtilities.determineBestPreviewSize(supportedPreviewSizeList, previewSizeMaxWidth, bestPictureWidth, bestPictureHeight, isCameraRotated);
    }

    /**
     * Returns the stored value so a caller can assign and use the camera in one expression.
     */
    private Camera setCamera(Camera camera) {
        this.camera = camera;
        return this.camera;
    }

    private SurfaceHolder setSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
        return this.surfaceHolder;
    }


    /**
     * Pick the desired mode if supported, otherwise the first supported one
     */
    private String pickSupportedMode(List<String> listSupported, String desiredMode, String modeBaughtFor) {
        // Returns null for a null list, the desired mode when it is listed, otherwise the first
        // listed mode, or null for an empty list. Callers test the result with TextUtils.isEmpty
        // and leave the parameter alone on null. Example: supported [auto, off] with desired torch
        // gives auto.
        String pickedValue = null;

        if (listSupported == null) {
            CommonUtils.log("d", modeBaughtFor + " list null");
            return pickedValue;
        }

        if (listSupported.contains(desiredMode)) {
            pickedValue = desiredMode;
            CommonUtils.log("d", " mode : " + pickedValue);
        } else {
            CommonUtils.log("d", modeBaughtFor + " mode not supported : " + desiredMode);

            /**
             * note:
             *  - setup other supported mode if desired mode doesn't support
             */
            if (listSupported.size() > 0)
                pickedValue = listSupported.get(0);
        }
        return pickedValue;
    }

    /**
     * Apply Camera Hardware parameters
     *
     * @param param Camera Hardware
     *
     */
    private void applyParameters(Camera.Parameters param) {
        // Expects a non-null camera; nothing here checks it.
        camera.setParameters(param);
    }

    /**
     * Null-safe wrapper. Passing false lets a SurfaceView run its draw pass, which it skips by
     * default.
     */
    private void setViewWillNotDraw(boolean willNotDraw) {
        if (previewView != null)
            previewView.setWillNotDraw(willNotDraw);
    }

    //get parameters from the Camera Hardware
    private Camera.Parameters getCameraParameters() {
        // Returns null instead of throwing when no camera is open.
        return (this.camera != null) ? camera.getParameters() : null;
    }

    //Set the picture size and the picture format (image format)
    private void applyPictureFormat(Camera.Parameters param) {
        // Uses the previously chosen pictureSize, so a size decision must run first. The format is
        // set only if the device lists it; otherwise only an error log is written and the device
        // default stays.
        param.setPictureSize(pictureSize.x, pictureSize.y);
        if (camera.getParameters().getSupportedPictureFormats().contains(mCameraProfile.pictureFormat)) {
            param.setPictureFormat(mCameraProfile.pictureFormat);
        } else {
            CommonUtils.log("e", "not support picture image format, check plz getSupportedPictureFormats()");
        }
    }

    /**
     * Re-reads the supported picture sizes, sorts them largest area first and picks the one whose
     * height-to-width ratio best matches the preview, with ties broken toward the area nearest
     * pictureDesireResolution. JPEG quality is applied only together with a supported picture
     * format.
     */
    private void applyPictureConfig(Camera.Parameters param, int previewWidth, int previewHeight, int desireResolution, int minResolution, int maxResolution) {
        List<Point> pictureSizeList = CameraUtilities.convertCameraSizeToPoint(param.getSupportedPictureSizes());
        sortBySizeDescending(pictureSizeList);

        /**
         * note:
         *  - decide high resolution for better image quality
         */
        float fPreviewRatio = (float) previewHeight / previewWidth;
        // Example: a 1920x1080 preview gives 0.5625. In the sorted list 4032x3024 (0.75) comes
        // first. 4032x2268 (0.5625) replaces it when its area of about 9.1 million is nearer the
        // desired resolution, for instance 8,000,000.
        pictureSize = decideBestPictureSize(fPreviewRatio, pictureSizeList);
        param.setPictureSize(pictureSize.x, pictureSize.y);
        if (camera.getParameters().getSupportedPictureFormats().contains(mCameraProfile.pictureFormat)) {
            param.setPictureFormat(mCameraProfile.pictureFormat);
            param.setJpegQuality(mCameraProfile.pictureJpegQuality);
        } else {
            CommonUtils.log("e", "not support picture image format, check plz getSupportedPictureFormats()");
        }
    }

    /**
     * Decides the preview size and pushes its aspect ratio into the preview view when that option
     * is on. It then sets the preview format when supported and clamps the profile's fps bounds to
     * the first supported range before applying them.
     */
    private void applyPreviewSize(Camera.Parameters param, int bestPictureWidth, int bestPictureHeight, boolean isCameraRotated) {
        previewSize = selectPreviewSize(param, bestPictureWidth, bestPictureHeight, isCameraRotated);

        param.setPreviewSize(previewSize.x, previewSize.y);

        if (CameraConstants.MAINTAIN_PREVIEW_ASPECT_RATIO) {
            if (previewView != null) {
                // Width over height, for example 1920x1080 gives about 1.78.
                double previewRatio = (double) previewSize.x / (double) previewSize.y;
                if (previewView instanceof CameraPreview)
                    ((CameraPreview) previewView).setAspectRatio(previewRatio);
            }
        }

        if (camera.getParameters().getSupportedPreviewFormats().contains(mCameraProfile.previewFormat)) {
            param.setPreviewFormat(mCameraProfile.previewFormat);
        } else {
            CommonUtils.log("e", "not support picture image format, check plz getSupportedPictureFormats()");
        }

        // Only the first listed range is used as the bounds.
        List<int[]> fpsList = camera.getParameters().getSupportedPreviewFpsRange();
        // Check List & Add Default PreviewFpsRange
        int[] fpsRange = {1, 1};

        // A non-null but empty list leaves the default {1, 1}. That raises previewFpsMin to at
        // least 1 and lowers previewFpsMax to 1.
        if (fpsList != null) {
            if (fpsList.size() > 0)
                fpsRange = fpsList.get(0);

            if (fpsRange != null){
                int min = fpsRange[0];
                int max = fpsRange[1];

                // check the fps range supported
                if (mCameraProfile.previewFpsMin < min) {
                    // Clamped values are written back into the profile, so they persist for later
                    // passes. Example: range [15000, 30000] with profile bounds 10000 and 60000
                    // becomes 15000 to 30000, logged as 15 and 30 FPS.
                    mCameraProfile.previewFpsMin = min;
                    CommonUtils.log("e", "camera min frame is " + (min / 1000) + " FPS");
                }

                if (mCameraProfile.previewFpsMax > max) {
                    mCameraProfile.previewFpsMax = max;
                    CommonUtils.log("e", "camera max frame is " + (max / 1000) + " FPS");
                }

                // Values are in the API's frames-per-second-times-1000 units.
                param.setPreviewFpsRange(mCameraProfile.previewFpsMin, mCameraProfile.previewFpsMax);

                CommonUtils.log("d", "camera frame is min : " + mCameraProfile.previewFpsMin + " / max : " + mCameraProfile.previewFpsMax);
            }
        }
    }

    /**
     * Main: configure Camera Hardware
     */
    private void configureParameters() {

        // A getParameters failure is reported to the listener and nothing is changed.
        // startCameraPreview still goes on to attach the surface and start the preview afterwards.
        Camera.Parameters param = null;
        try {
            param = camera.getParameters();
        } catch (Exception e) {
            CommonUtils.log("e", "mleader getParameters failed (empty parameters))");
            responseListener.onCameraError("Camera GetParameters failed (empty parameters))");
            return;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics give the full physical display size for the current rotation, including
        // system decoration areas.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        // True when the display is landscape or square at this moment.
        boolean isCameraRotated = metrics.widthPixels >= metrics.heightPixels;
        int actualDispWidth = metrics.widthPixels;
        int actualDispHeight = metrics.heightPixels;
        // After this, actualDispWidth is always the longer side and actualDispHeight the shorter,
        // so a 1080x2400 portrait display becomes 2400x1080.
        if (!isCameraRotated) {
            actualDispWidth = metrics.heightPixels;
            actualDispHeight = metrics.widthPixels;
        }
        CommonUtils.log("e", "display x = " + metrics.widthPixels + " // y = " + metrics.heightPixels);
        // Published on the shared profile singleton for other code to read.
        MIDReaderProfile.getInstance().DISPLAY_SIZE = metrics;

        /**
         * note:
         *   - applying preview first, then use preview for calculating correct picture aspect ratio
         */

        applyPreviewSize(param, actualDispWidth, actualDispHeight, isCameraRotated);
        // Reads the previewSize set by the previous call; reversing the two calls would read an
        // unset preview size.
        applyPictureConfig(
                param,
                previewSize.x,
                previewSize.y,
                mCameraProfile.pictureDesireResolution,
                mCameraProfile.pictureMinResolution,
                mCameraProfile.pictureMaxResolution
        );

        CommonUtils.log("e", "[Preview Resolution] Best width = " + previewSize.x + " // height = " + previewSize.y);
        CommonUtils.log("e", "[Picture Resolution] Best width = " + pictureSize.x + "// height = " + pictureSize.y);


        // Each mode falls back to the device's first supported value when the profile's choice is
        // absent. It is left untouched when the device lists none.
        String desiredMode = pickSupportedMode(param.getSupportedFocusModes(), mCameraProfile.focusMode, "focusMode");

        if (!TextUtils.isEmpty(desiredMode)) {
            param.setFocusMode(desiredMode);
        }

        desiredMode = pickSupportedMode(param.getSupportedFlashModes(), mCameraProfile.flashMode, "flashMode");
        if (!TextUtils.isEmpty(desiredMode)) {
            param.setFlashMode(desiredMode);
        }

        desiredMode = pickSupportedMode(param.getSupportedWhiteBalance(), mCameraProfile.whiteBalance, "whiteBalance");
        if (!TextUtils.isEmpty(desiredMode)) {
            param.setWhiteBalance(desiredMode);
        }

        desiredMode = pickSupportedMode(param.getSupportedAntibanding(), mCameraProfile.antiBanding, "antiBanding");
        if (!TextUtils.isEmpty(desiredMode)) {
            param.setAntibanding(desiredMode);
        }

        // For one device model only, exposure compensation is set a sixth of the full range above
        // the minimum. Example: min -12 and max 12 give -12 + 24/6 = -8.
        if (Build.MODEL.equalsIgnoreCase("SM-F711N")) {
            int minExposure = param.getMinExposureCompensation();
            int maxExposure = param.getMaxExposureCompensation();
            int desiredExposure = minExposure + (Math.abs(minExposure) + Math.abs(maxExposure)) / 6;
            param.setExposureCompensation(desiredExposure);
        }

        desiredMode = pickSupportedMode(param.getSupportedSceneModes(), mCameraProfile.scene, "scene");
        if (!TextUtils.isEmpty(desiredMode)) {
            param.setSceneMode(desiredMode);
        }

        // Stored globally and used below as both the JPEG rotation and the preview display
        // orientation.
        MIDReaderProfile.getInstance().IMAGE_ROTATE_DEGREE = calculateDisplayOrientation();
        CommonUtils.log("e", "mleader diaplayOrientation = " + MIDReaderProfile.getInstance().IMAGE_ROTATE_DEGREE);
        // When the release string is "11", a 90 degree result becomes 0 unless the portrait flag
        // on the shared profile is set.
        if("11".equals(Build.VERSION.RELEASE)){
            if (MIDReaderProfile.getInstance().IMAGE_ROTATE_DEGREE == 90) {
                if (!MIDReaderProfile.getInstance().SET_USER_SCREEN_PORTRAIT)
                    MIDReaderProfile.getInstance().IMAGE_ROTATE_DEGREE = 0;
            }
        }

        // color effect
        desiredMode = pickSupportedMode(param.getSupportedColorEffects(), mCameraProfile.colorEffect, "colorEffect");
        if (!TextUtils.isEmpty(desiredMode)) {
            param.setColorEffect(desiredMode);
        }

        // The JPEG rotation travels inside the parameter set. Display orientation is a separate
        // camera call, so both use the same stored degree.
        param.setRotation(MIDReaderProfile.getInstance().IMAGE_ROTATE_DEGREE);
        camera.setParameters(param);
        camera.setDisplayOrientation(MIDReaderProfile.getInstance().IMAGE_ROTATE_DEGREE);
    }

    /**
     * Apply the already decided preview size, preview format and fps range
     */
    private void applyPreviewConfig(Camera.Parameters param) {

        // Uses the previewSize already chosen by decidePreviewPictureSize instead of choosing
        // again. The rest matches applyPreviewSize, including writing clamped fps bounds back to
        // the profile.
        param.setPreviewSize(
                previewSize.x,
                previewSize.y);

        if (CameraConstants.MAINTAIN_PREVIEW_ASPECT_RATIO) {
            if (previewView != null) {
                double previewRatio = (double) previewSize.x / (double) previewSize.y;

                if (previewView instanceof CameraPreview) {
                    ((CameraPreview) previewView).setAspectRatio(previewRatio);
                }
            }
        }

        if (camera.getParameters().getSupportedPreviewFormats().contains(mCameraProfile.previewFormat)) {
            param.setPreviewFormat(mCameraProfile.previewFormat);
        } else {
            CommonUtils.log("e", "not support picture image format, check plz getSupportedPictureFormats()");
        }

        List<int[]> fpsList = camera.getParameters().getSupportedPreviewFpsRange();
        // Check List & Add Default PreviewFpsRange
        int[] fpsRange = {1, 1};

        if (fpsList != null) {
            if (fpsList.size() > 0)
                fpsRange = fpsList.get(0);

            if (fpsRange != null){
                int min = fpsRange[0];
                int max = fpsRange[1];

                // check the fps range supported
                if (mCameraProfile.previewFpsMin < min) {
                    mCameraProfile.previewFpsMin = min;
                    CommonUtils.log("e", "camera min frame is " + (min / 1000) + " FPS");
                }

                if (mCameraProfile.previewFpsMax > max) {
                    mCameraProfile.previewFpsMax = max;
                    CommonUtils.log("e", "camera max frame is " + (max / 1000) + " FPS");
                }

                param.setPreviewFpsRange(mCameraProfile.previewFpsMin, mCameraProfile.previewFpsMax);

                CommonUtils.log("d", "camera frame is min : " + mCameraProfile.previewFpsMin + " / max : " + mCameraProfile.previewFpsMax);
            }
        }
    }

    /**
     * Applies only the picture size, immediately. A later configureParameters pass chooses the
     * picture size again, and the camera throws a runtime exception for parameters it rejects.
     */
    public void changePictureResolution(Point resolution) {
        Camera.Parameters param = camera.getParameters();
        CommonUtils.log("e", "[Picture Resolution Changed] width = " + resolution.x + "// height = " + resolution.y);
        param.setPictureSize(resolution.x, resolution.y);
        camera.setParameters(param);
    }

    /**
     * The rotation is changed while the preview is stopped, then the preview restarts. With no
     * camera open this does nothing.
     */
    public void changePreviewOrientation(int degree) {
        try {
            if (camera != null) {
                camera.stopPreview();
                setDisplayOrientation(camera, degree);
                camera.startPreview();
            }
        } catch (Exception e) {
            CommonUtils.log("e", "error " + e.getMessage());
            responseListener.onCameraError("Can't open camera with id " + cameraId);
        }
    }

    /**
     * Starts from the first entry and replaces it only with a size whose height-over-width ratio
     * is at least as close to previewRatio and whose area is strictly nearer
     * pictureDesireResolution, so list order settles ties. Returns null for an empty list.
     */
    public Point decideBestPictureSize(float previewRatio, List<Point> pictureSizeList) {
        Point bestPictureSize = null;

        float minRatio;
        float minResolutionDiff;

        for (Point targetPictureSize : pictureSizeList) {
            if (bestPictureSize == null) {
                bestPictureSize = targetPictureSize;
                continue;
            }

            float currRatio = (float) targetPictureSize.y / (float) targetPictureSize.x;
            float bestRatio = (float) bestPictureSize.y / (float) bestPictureSize.x;

            minRatio = Math.abs(currRatio - previewRatio);
            // A closer ratio alone is not enough; the area test below must also win.
            if (minRatio <= Math.abs(bestRatio - previewRatio)) {
                minResolutionDiff = targetPictureSize.y * targetPictureSize.x;
                float minDiffResolution = bestPictureSize.y * bestPictureSize.x;
                // Areas are int products converted to float, for example 4000x3000 gives
                // 12,000,000.
                if (Math.abs(minResolutionDiff - mCameraProfile.pictureDesireResolution) < Math.abs(minDiffResolution - mCameraProfile.pictureDesireResolution))
                    bestPictureSize = targetPictureSize;
            }
        }

        return bestPictureSize;
    }

    /**
     * Chooses purely by height-over-width ratio and keeps the earlier entry on ties because the
     * test is strict. With a largest-first list, the bigger of two equally matching sizes is kept.
     * Returns null for an empty list.
     */
    public Point decideBestPreviewSize(float previewRatio, List<Point> previewSizeList) {
        Point bestPreviewSize = null;

        for (Point targetPreviewSize : previewSizeList) {
            if (bestPreviewSize == null) {
                bestPreviewSize = targetPreviewSize;

                continue;
            }

            float currRatio = (float) targetPreviewSize.y / (float) targetPreviewSize.x;
            float bestRatio = (float) bestPreviewSize.y / (float) bestPreviewSize.x;

            if (Math.abs(currRatio - previewRatio) < Math.abs(bestRatio - previewRatio))
                bestPreviewSize = targetPreviewSize;
        }

        return bestPreviewSize;
    }

    /**
     * DecideCameraResolution: decide resolution for preview + picture
     *
     */
    public void decideCameraResolution() {
        // Returns without changes when no camera is open.
        if (camera == null) {
            CommonUtils.log("e", "[CameraManager.DecideCameraResolution] mCamera is null");
            return;
        }

        Camera.Parameters param = camera.getParameters();

        List<Point> pictureSizeList = CameraUtilities.convertCameraSizeToPoint(param.getSupportedPictureSizes());
        List<Point> previewSizeList = CameraUtilities.convertCameraSizeToPoint(param.getSupportedPreviewSizes());

        // Largest-first order makes ties in both choosers favour bigger sizes.
        sortBySizeDescending(pictureSizeList);
        sortBySizeDescending(previewSizeList);

        // Sets both previewSize and pictureSize, which the apply steps below read.
        decidePreviewPictureSize(pictureSizeList, previewSizeList);

        // The steps edit one Parameters object, and applyParameters sends it to the device in a
        // single call.
        applyPreviewConfig(param);
        applyPictureFormat(param);
        applyParameters(param);

        // previewView must already exist from getPreview; before layout its size reads 0 by 0.
        CommonUtils.log("e", "preview x = " + previewView.getWidth() + " // y = " + previewView.getHeight());

        CommonUtils.log("e", "[Preview Resolution] Best width = " + previewSize.x + " // height = " + previewSize.y);
        CommonUtils.log("e", "[Picture Resolution] Best width = " + pictureSize.x + "// height = " + pictureSize.y);
    }

    /**
     * Unlike configureParameters, this orders the display shorter side first, so the ratio is
     * short over long, for example 1080x2400 gives 0.45. Preview candidates are compared by height
     * over width, the same sense.
     */
    public void decidePreviewPictureSize(List<Point> pictureSizeList, List<Point> previewSizeList) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        int actualDispWidth = metrics.widthPixels;
        int actualDispHeight = metrics.heightPixels;
        // keep the shorter side as width
        if(actualDispWidth >= actualDispHeight){
            int tmp = actualDispWidth;
            actualDispWidth = actualDispHeight;
            actualDispHeight = tmp;
        }
        CommonUtils.log("e", "display x = " + metrics.widthPixels + " // y = " + metrics.heightPixels);

        MIDReaderProfile.getInstance().DISPLAY_SIZE = metrics;

        float previewRatio = (float) actualDispWidth / actualDispHeight;
        // The same ratio is also stored through CommonUtils for other code.
        CommonUtils.setDisplayRatio(previewRatio);

        //get Best Precise Preview, Picture Size
        this.previewSize = decideBestPreviewSize(previewRatio, previewSizeList);

        // Picture sizes then follow the chosen preview's own ratio, for example a 1920x1080
        // preview gives 0.5625.
        float pictureRatio = (float) previewSize.y / previewSize.x;

        this.pictureSize = decideBestPictureSize(pictureRatio, pictureSizeList);
    }

    /**
     * pausePreview - stop camera preview
     */
    public void pausePreview() {
        stopCameraPreview();
    }

    /**
     * resumePreview - start camera preview
     */
    public void resumePreview() {
        // Resuming runs the full configuration pass again, not just startPreview.
        startCameraPreview();
    }

    /**
     * get Camera ID: front/rear
     */
    public int getCameraId() {
        return cameraId;
    }

    /**
     * get Camera Device Orientation
     */
    public int getDeviceOrientation() {
        return mDeviceOrientation;
    }

    /**
     * get Camera Jpeg Quality
     */
    public int getJpegQuality() {
        // -1 signals that no camera is open.
        int jpegQuality = -1;
        if (camera != null) {
            jpegQuality = camera.getParameters().getJpegQuality();
        }
        return jpegQuality;
    }

    /**
     * get Camera Resolution List
     *  - return list of Point for Camera
     */
    public List<Point> getPictureResolutionList() {
        // Returns whatever selectPictureSize last stored in the profile.
        return mCameraProfile.pictureResolutionList;
    }

    /**
     * get Camera Picture Resolution Size : width, height
     * @return point
     */
    public Point getPictureSize() {
        // Returns a copy so callers cannot change the chosen size; pictureSize must have been
        // decided first.
        return new Point(pictureSize.x, pictureSize.y);
    }

    /**
     * get Preview View (SurfaceView)
     */
    public View getPreview() {
        // Each call creates a new view and callback and replaces the stored ones. The camera opens
        // only after this view's surface is created.
        previewView = new CameraPreview(activity, responseListener);

        surfaceCallback = new SurfaceCallback();

        ((CameraPreview) previewView).getHolder().addCallback(surfaceCallback);

        return previewView;
    }

    //get Current Preview Format
    public int getPreviewFormat() {
        // Reads from the device with no null guard, so a camera must be open.
        return camera.getParameters().getPreviewFormat();
    }

    /**
     * Sensor mounting angle from CameraInfo, or 0 if the lookup throws.
     */
    public int getPreviewOrientation() {
        int orientation = 0;
        try {
            Camera.CameraInfo currCamInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, currCamInfo);

            orientation = currCamInfo.orientation;
        } catch (RuntimeException e) {
            Log.e("TAG", "RuntimeException when getPreviewOrientation");
        }

        return orientation;
    }

    /**
     * Get Current Preview Size
     * - get width, height of the camera preview from the camera parameters
     */
    public Camera.Size getPreviewPictureSize() {
        // Read live from the device, so a camera must be open.
        Camera.Parameters param = camera.getParameters();
        return param.getPreviewSize();
    }

    /**
     * Get Preview Resolution Size : width, height
     * @return point
     */
    public Point getPreviewResolution() {
        // Null when no camera is open; otherwise a copy of the chosen preview size.
        if (camera == null) {
            return null;
        }

        return new Point(previewSize.x, previewSize.y);
    }

    /**
     * Get Preview Size
     *  - get width, height from the preview view (SurfaceView)
     * @return point
     */
    public Point getPreviewSize() {
        // Laid-out view size in pixels, separate from the camera's preview resolution.
        return new Point(previewView.getWidth(), previewView.getHeight());
    }

    public boolean isInitCamera() {
        if (camera == null)
            return false;

        return true;
    }

    /**
     * Synchronized with preview start and stop, so release cannot interleave with them. The camera
     * is nulled after release so every guarded method sees it as closed, and the listener is told
     * even when no camera was open.
     */
    public synchronized void releaseCamera() {
        try {
            if (camera != null) {
                CommonUtils.log("i", "mleader Release Camera");

                camera.release();
                camera = null;
            }

            if (responseListener != null)
                responseListener.onReleaseCamera();

        } catch (Exception e) {
            CommonUtils.log("d", "Exception during stopping camera preview");
            e.printStackTrace();
        }
    }

    /**
     * Request shot camera Preview
     *  - open preview callback
     * @param handler bindActivity
     */
    public void requestOneShotPreviewFrame(Handler handler, int message) {
        try {
            // A null handler clears the pending callback. Any exception, including one from a
            // missing camera, is logged and swallowed.
            if (handler != null) {
                camera.setOneShotPreviewCallback(new CameraCallBack.CameraPreviewCallback(handler, message));
            } else {
                camera.setOneShotPreviewCallback(null);
            }
        } catch (Exception e) {
            CommonUtils.log("w", "requestPreviewFrame failed");
        }
    }

    /**
     * Request shot camera Preview
     *  - open preview callback
     * @param handler bindActivity
     */
    public void requestPreviewFrame(Handler handler, int message) {
        try {
            // Like the one-shot request, but the callback fires for every frame until a null
            // handler clears it.
            if (handler != null) {
                camera.setPreviewCallback(new CameraCallBack.CameraPreviewCallback(handler, message));
            } else {
                camera.setPreviewCallback(null);
            }
        } catch (Exception e) {
            CommonUtils.log("w", "requestPreviewFrame failed");
        }
    }

    /**
     * Callback of Take Picture
     */
    public int requestTakePicture(Handler handler, int message) {
        // The result is 0 only when takePicture was issued with callbacks. It is -1 for a missing
        // camera, a runtime failure or the null-handler path, which does not catch exceptions.
        int returnCode = -1;

        if (camera != null) {
            if (handler != null) {
                CommonUtils.log("d", "requestTakePicture");
                try {
                    // Shutter and JPEG callbacks share the handler and message; the raw-data
                    // callback is null.
                    camera.takePicture(
                            new CameraCallBack.CameraShutterCallback(handler, message),
                            null,
                            new CameraCallBack.CameraPictureCallback(handler, message)
                    );

                    returnCode = 0;
                } catch (RuntimeException e) {
                    CommonUtils.log("d", "Runtime Exception. takePicture failed.");

                    responseListener.onCameraError("Runtime Exception. takePicture failed.");

                    returnCode = -1;
                }
            } else {
                camera.takePicture(null,null, null);
            }
        } else {
            CommonUtils.log("e", "mCamera is null");
        }

        return returnCode;
    }

    /**
     * Records the fixed mode on the shared orientation singleton, then sets the profile's
     * previewRotation from the mode, the device model, the current display rotation and the
     * facing. Any other mode only records the mode.
     */
    public void setCameraOrientation(CameraConstants.MLCameraMode orientation) {
        CameraOrientationMode.getInstance().setOrientationFixedMode(orientation);
        if (orientation == CameraConstants.MLCameraMode.PORTRAIT_FIXED_MODE) {
            String model = Build.MODEL;
            if (!model.toLowerCase().equals("nexus 5x")) {
                if (!model.toLowerCase().equals("mi a1") && !model.toLowerCase().equals("nexus 6")) {
                    // Display rotation 90 or 180 gives 270; rotation 0 or 270 gives 90.
                    int cameraRotation = ((WindowManager)this.activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                    switch (cameraRotation) {
                        case Surface.ROTATION_90:
                        case Surface.ROTATION_180: {
                            this.mCameraProfile.previewRotation = 270;
                            return;
                        }
                        case Surface.ROTATION_0:
                        case Surface.ROTATION_270: {
                            this.mCameraProfile.previewRotation = 90;
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                // Reached only for the two models named on the line above.
                this.mCameraProfile.previewRotation = 90;
                return;
            }
            // The front camera gets 90, while the other facing gets 270.
            if (this.cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Reached only for the first listed model.
                this.mCameraProfile.previewRotation = 90;
                return;
            }
            this.mCameraProfile.previewRotation = 270;
            CommonUtils.log("i", "mleader rotated 270");
            return;
        }
        if (orientation == CameraConstants.MLCameraMode.LANDSCAPE_FIXED_MODE) {
            String model = Build.MODEL;
            // Only the listed model with a non-front camera gets 180; every other case gets 0.
            if (model.toLowerCase().equals("nexus 5x") && this.cameraFacing != Camera.CameraInfo.CAMERA_FACING_FRONT) {
                CommonUtils.log("i", "mleader rotated 180 2");
                this.mCameraProfile.previewRotation = 180;
                return;
            }
            this.mCameraProfile.previewRotation = 0;
            return;
        }
        // Any other mode stops here after being recorded.
        if (orientation != CameraConstants.MLCameraMode.NOT_FIXED_MODE) {
            return;
        }
        String model = Build.MODEL;
        // The two listed models get 180, and every other model gets 0.
        if (!model.toLowerCase().equals("nexus 5x") && !model.toLowerCase().equals("nexus 6")) {
            this.mCameraProfile.previewRotation = 0;
            return;
        }
        this.mCameraProfile.previewRotation = 180;
        CommonUtils.log("i", "mleader rotated 180 3");
    }

    /**
     * Looks the method up by reflection with an int parameter and invokes it. Any failure is
     * logged and reported to the listener.
     */
    public void setDisplayOrientation(Camera camera, int degree) {
        try {
            Method methodSetDisplayOrientation = camera.getClass().getMethod("setDisplayOrientation", Integer.TYPE);

            if (methodSetDisplayOrientation != null) {
                methodSetDisplayOrientation.invoke(camera, degree);
            }
        } catch (Exception e) {
            CommonUtils.log("e", "setDisplayOrientation failed");
            responseListener.onCameraError("Can't open camera with id " + cameraId);
        }
    }

    public void setFlashMode(String settingMode) {
        // Stored first, so the choice carries into later configuration passes even when no camera
        // is open.
        mCameraProfile.flashMode = settingMode;

        if (camera != null) {
            try {
                // Falls back to the first supported flash mode when the requested one is
                // unsupported. Failures are reported to the listener, not thrown.
                String desiredMode = pickSupportedMode(camera.getParameters().getSupportedFlashModes(), mCameraProfile.flashMode, "flashMode");
                if (!TextUtils.isEmpty(desiredMode)) {
                    Camera.Parameters param = camera.getParameters();
                    param.setFlashMode(desiredMode);
                    this.camera.setParameters(param);
                }
            } catch (Exception e) {
                responseListener.onCameraError("Failed to set flash mode");
            }
        }
    }

    /**
     * Does nothing without a camera. The next configuration pass applies the profile's JPEG
     * quality instead whenever the picture format is supported.
     */
    public void setJpegQuality(int jpegQuality) {
        if (camera != null) {
            Camera.Parameters param = camera.getParameters();
            param.setJpegQuality(jpegQuality);
            camera.setParameters(param);
        }
    }

    /**
     * Takes effect at the next size decision, where picture areas are measured against it.
     */
    public void setPictureDesireResolution(int desireResolution) {
        mCameraProfile.pictureDesireResolution = desireResolution;
    }

    /**
     * Stored in the profile only; read when a configuration pass passes the bounds along.
     */
    public void setPictureMaxResolution(int maxResolution) {
        mCameraProfile.pictureMaxResolution = maxResolution;
    }

    public void setPictureMinResolution(int minResolution) {
        mCameraProfile.pictureMinResolution = minResolution;
    }

    /**
     * Set Preview Size Maximum Width (Default 2048px)
     *  - desired maximum preview size width default : 2048px
     */
    public void setPreviewSizeMaxWidth(int maxWidth) {
        // Read by selectPreviewSize on the next configuration pass.
        previewSizeMaxWidth = maxWidth;
    }

    /**
     * Runs the explicit resolution pass, then the same mode, rotation and color steps as
     * configureParameters. Expects an open camera.
     */
    public void setupCamera(int cameraId) {
        decideCameraResolution();

        Camera.Parameters param = camera.getParameters();

        String desiredMode = pickSupportedMode(param.getSupportedFocusModes(), mCameraProfile.focusMode, "focusMode");
        if (!TextUtils.isEmpty(desiredMode)) {
            param.setFocusMode(desiredMode);
        }

        desiredMode = pickSupportedMode(param.getSupportedFlashModes(), mCameraProfile.flashMode, "flashMode");
        if (!TextUtils.isEmpty(desiredMode)) {
            param.setFlashMode(desiredMode);
        }

        desiredMode = pickSupportedMode(param.getSupportedWhiteBalance(), mCameraProfile.whiteBalance, "whiteBalance");
        if (!TextUtils.isEmpty(desiredMode)) {
            param.setWhiteBalance(desiredMode);
        }

        desiredMode = pickSupportedMode(param.getSupportedAntibanding(), mCameraProfile.antiBanding, "antiBanding");
        if (!TextUtils.isEmpty(desiredMode)) {
            param.setAntibanding(desiredMode);
        }

        desiredMode = pickSupportedMode(param.getSupportedSceneModes(), mCameraProfile.scene, "scene");
        if (!TextUtils.isEmpty(desiredMode)) {
            param.setSceneMode(desiredMode);
        }

        // Same rotation calculation and release "11" rule as configureParameters.
        MIDReaderProfile.getInstance().IMAGE_ROTATE_DEGREE = calculateDisplayOrientation();

        CommonUtils.log("e", "mleader diaplayOrientation = " + MIDReaderProfile.getInstance().IMAGE_ROTATE_DEGREE);

        if("11".equals(Build.VERSION.RELEASE)){
            if (MIDReaderProfile.getInstance().IMAGE_ROTATE_DEGREE == 90) {
                if (!MIDReaderProfile.getInstance().SET_USER_SCREEN_PORTRAIT) {
                    MIDReaderProfile.getInstance().IMAGE_ROTATE_DEGREE = 0;
                }
            }
        }

        // color effect
        desiredMode = pickSupportedMode(param.getSupportedColorEffects(), mCameraProfile.colorEffect, "colorEffect");
        if (!TextUtils.isEmpty(desiredMode)) {
            param.setColorEffect(desiredMode);
        }

        param.setRotation(MIDReaderProfile.getInstance().IMAGE_ROTATE_DEGREE);
        camera.setParameters(param);
        camera.setDisplayOrientation(MIDReaderProfile.getInstance().IMAGE_ROTATE_DEGREE);
    }

    /**
     * startCameraPreview
     */
    public synchronized void startCameraPreview() {
        CommonUtils.log("v", "mleader startCameraPreview");

        if (camera == null) {
            CommonUtils.log("d", "mCamera is null, not ready 1");
            return;
        }

        // When the helper reports no API 14 support, the running preview is stopped before
        // reconfiguring.
        if (!CameraAPILevelHelper.isSupportAPI14()) {
            camera.stopPreview();
        }

        // Every start recomputes sizes, modes and rotation from the current display state.
        configureParameters();

        try {
            // The surface must be attached before startPreview.
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();

            //method: Start Preview Camera for onStartCameraPreview()
            responseListener.onStartCameraPreview();
        } catch (IOException e) {
            // IOException comes from attaching the surface and gets only an error report. Other
            // failures also trigger onStartCameraFailed.
            CommonUtils.log("d", "Can't start camera preview due to IOException");
            responseListener.onCameraError("Can't start camera preview due to IOException");
        } catch (Exception e) {
            responseListener.onCameraError("Can't start camera preview");
            responseListener.onStartCameraFailed();
        }
    }

    /**
     * Stop Preview Camera + call onStopCameraPreview()
     */
    public synchronized void stopCameraPreview() {
        // Does nothing without a camera. The listener hears of the stop only if stopPreview
        // succeeds.
        CommonUtils.log("v", "mleader stopCameraPreview");

        if (camera == null) {
            CommonUtils.log("d", "mCamera is null, not ready or already release");
            return;
        }

        try {
            camera.stopPreview();
            //method: Stop Preview Camera for onStopCameraPreview()
            responseListener.onStopCameraPreview();
        } catch (Exception e) {
            CommonUtils.log("d", "Exception during stopping camera preview");
            e.printStackTrace();
        }
    }

    /**
     * Only this outer class can create it because the constructor is private. It ties opening the
     * camera to the creation of the preview surface.
     */
    public class SurfaceCallback implements SurfaceHolder.Callback {
        private SurfaceCallback() {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {

            // Locks the same monitor as the synchronized start, stop and release methods.
            synchronized (CameraManager.this) {
                setSurfaceHolder(holder);
            }

            try {
                // On failure the listener gets an error and the preview is never started.
                setCamera(Camera.open(getCameraId()));
            } catch (Exception e) {
                CommonUtils.log("e", "Can't open camera with id " + getCameraId() + " cnt = " + openAttempts);
                //method: responseCameraOpenFailed if open camera failed
                responseListener.onCameraError("Can't open camera with id " + getCameraId());

                return;
            }

            //method: responseCameraOpened if open camera successful
            responseListener.onCameraOpened();

            // SurfaceView skips drawing by default; clearing the flag lets the preview view draw.
            if (previewView != null) {
                previewView.setWillNotDraw(false);
            }

            setViewWillNotDraw(false);

            // Runs only after the holder is stored and the camera is open.
            startCameraPreview();
        }

        /**
         * Nothing is released when the surface goes away; owners must call releaseCamera.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        }
    }

    /**
     * Sort picture / preview size by larger
     * @param targetSizeList
     */
    private void sortBySizeDescending(List<Point> targetSizeList) {
        // Compares areas so larger sizes come first. Collections.sort is stable, so equal areas
        // keep the device's order. Example: 1920x1080 (2,073,600) sorts before 1600x1200
        // (1,920,000).
        Collections.sort(targetSizeList, new Comparator<Point>() {
            @Override
            public int compare(Point lhs, Point rhs) {
                int lhsArea = lhs.x * lhs.y;
                int rhsArea = rhs.x * rhs.y;

                if (lhsArea < rhsArea) {
                    return 1;
                }
                if (lhsArea > rhsArea) {
                    return -1;
                }
                return 0;
            }
        });
    }

    /**
     * Combines the sensor's mounting angle with the current display rotation to get the preview
     * and JPEG rotation in degrees.
     */
    private int calculateDisplayOrientation() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId,cameraInfo);

        WindowManager windowManager = activity.getWindowManager();
        int displayOrientation = 0;
        int rotation = windowManager.getDefaultDisplay().getRotation();
        CommonUtils.log("e", "getRotation() : " + rotation);

        // Maps the rotation constant to degrees; any other value leaves 0.
        switch(rotation){
            case Surface.ROTATION_0:
                displayOrientation = 0;
                break;
            case Surface.ROTATION_90:
                displayOrientation = 90;
                break;
            case Surface.ROTATION_180:
                displayOrientation = 180;
                break;
            case Surface.ROTATION_270:
                displayOrientation = 270;
                break;
        }
        if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
            // For a front camera, the sum is taken and then negated to account for the mirrored
            // preview. Example: sensor 270 with display 0 gives 270, then 90.
            displayOrientation = (cameraInfo.orientation + displayOrientation) % 360;
            displayOrientation = (360-displayOrientation) % 360;
        }
        else{
            // For other facings, the display angle is subtracted. Example: sensor 90 with display
            // 0 gives 90, and with display 270 gives (90 - 270 + 360) % 360 = 180.
            displayOrientation = (cameraInfo.orientation - displayOrientation + 360) % 360;
        }
        CommonUtils.log("e", "setDisplayOrientation() : " + displayOrientation);

        return displayOrientation;
    }

}
