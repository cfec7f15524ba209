/*
 * Drives a camera preview loop that finds document edges in frames and captures or hands off a
 * frame once the edges qualify. CameraManager posts frames and captured pictures to eventHandler,
 * which sends them to cameraResponseListener; that listener skips frames, runs FindEdgePointsTask
 * and either requests the next one-shot frame or triggers capture. The native reader object is
 * built in onResume, and frames are only analysed once that succeeds, except on the recogType 17
 * path. Static timing fields are shared by all instances and carry the auto-capture wait window
 * between frames. Captured JPEG bytes may be turned on ROTATION_270, then stored off the main
 * thread before the picture listener fires.
 */
package com.quariro.mobile.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.Display;
import android.view.Surface;
import android.view.View;

import com.quariro.izmobilereader.IZMobileleader;
import com.quariro.mobile.camera.module.CameraConstants;
import com.quariro.mobile.camera.module.CameraInterfaceModule;
import com.quariro.mobile.camera.module.CameraManager;
import com.quariro.mobile.camera.module.CameraUtilities;
import com.quariro.mobile.data.LibInfo;
import com.quariro.mobile.data.MIDReaderProfile;
import com.quariro.mobile.data.RecognizeResult;
import com.quariro.mobile.recogdemolib.CameraPreviewInterface;
import com.quariro.mobile.util.BeepSoundPool;
import com.quariro.mobile.util.CommonUtils;
import com.quariro.mobile.view.overlay.CameraOverlayView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public class CameraHandler extends Handler {
    /**
     * These codes are passed to CameraManager with each request and come back as msg.what, which
     * is how eventHandler picks the response method.
     */
    public static final int MSG_ONESHOT_PREVIEW_PICTURE = 106;
    public static final int MSG_PREVIEW_PICTURE_RECOG = 107;
    public static final int MSG_TAKE_PICTURE = 103;

    /**
     * Start of the current run of edge detections; capture fires once the time from this to
     * edgeDetectLastTime reaches the wait time. Both values are zero until the first success after
     * a preview stop.
     */
    private static long edgeDetectStartTime;
    private static long edgeDetectLastTime;
    private static final int MAX_RETRY_COUNT = 100;

    private static Object sLock = new Object();

    public int mFocusCount = 0;
    public int mMovedFocusCount = 0;

    /**
     * Starts at 0, which equals Surface.ROTATION_0, so a first call to setCameraPreviewOrientation
     * in natural rotation returns early without changing anything.
     */
    private int lastDisplayRotation;
    private Activity activity;
    /**
     * Frames still to skip before one is analysed; each processed frame resets it to
     * PASS_FRAMES_PER_USE. With a value of 2, two frames are dropped and the third is used.
     */
    private int remainingPassFrames = MIDReaderProfile.getInstance().PASS_FRAMES_PER_USE;
    private FindEdgePointsTask findEdgeTask;
    private CameraInterfaceModule.PictureCallbackListener pictureCallbackListener;
    private CameraInterfaceModule.PreviewPictureCallbackListener previewPictureCallbackListener;
    private CameraInterfaceModule.StartCameraFailedCallbackListener startCameraFailedListener;
    private CameraPreviewInterface.PreviewCallbackListener previewCallbackListener;
    private CameraInterfaceModule.PreviewStartNotificationListener previewStartListener;
    private CameraInterfaceModule.TakePictureFailedCallbackListener takePictureFailedListener;

    private CameraManager mCameraManager;
    private CameraInterfaceModule.CameraCallbackInterface mCallbackInterface;

    private boolean autoCaptureEnabled; // true: 자동촬영, false: 수동촬영
    private boolean previewCaptureEnabled;
    private boolean recognitionPending;
    /**
     * Set by onResume from initFindEdgePoints; while false, one-shot frames are not analysed
     * outside the recogType 17 path.
     */
    private boolean leaderReady;

    /**
     * Receives CameraManager lifecycle events directly and frame or picture responses through
     * eventHandler, so the response methods run on eventHandler's thread.
     */
    public CameraInterfaceModule.CameraResponseListener cameraResponseListener = new CameraInterfaceModule.CameraResponseListener() {
        @Override
        public void notifyPreviewChanged(int width, int height) {
            mCallbackInterface.setButtonEnabled(true);
        }

        @Override
        public void onCameraError(String msg) {
            CommonUtils.log("e", "onCameraError " + msg);
        }

        @Override
        public void onCameraOpened() {
            CommonUtils.log("v", "[CameraHandler] Camera Opened");
            if ( previewStartListener != null ) {
                previewStartListener.onCameraOpened();
            }
        }

        @Override
        public void onReleaseCamera() {
            if ( previewStartListener != null ) {
                previewStartListener.onCameraReleased();
            }
        }

        @Override
        public void onStartCameraFailed() {
            CommonUtils.log("e", "StartCameraFailed");
            if ( startCameraFailedListener != null ) {
                startCameraFailedListener.callback();
            }
        }

        @Override
        public void onStartCameraPreview() {
            if ( previewStartListener != null ) {
                previewStartListener.onStartCameraPreview();
            }
        }

        @Override
        public void onStopCameraPreview() {
            // Zeroing both times makes the next successful detection open a fresh wait window
            // rather than measuring from a run before the stop.
            edgeDetectLastTime = edgeDetectStartTime = 0;
        }

        // Decides what to do with one preview frame: skip it, give it to the preview listener,
        // then forward it directly, run the preview-recognition check, or run the auto-capture
        // check.
        @Override
        public void responseOneShotPreviewPicture(Message msg) {
            Point resolution = getPreviewResolution();
            if ( resolution == null ) {
                return;
            }

            // A skipped frame still requests another one, so the one-shot loop keeps running;
            // responseTakePreviewPictureRecog only returns here.
            if ( remainingPassFrames > 0 ) {
                --remainingPassFrames;
                takeOneShotPreviewPicture();
                return;
            }

            remainingPassFrames = MIDReaderProfile.getInstance().PASS_FRAMES_PER_USE;

            // The raw frame goes to the preview listener before any analysis, whichever branch
            // follows.
            if ( null != previewCallbackListener ) {
                resolution = getPreviewResolution();
                previewCallbackListener.onPreviewImage((byte[]) msg.obj, resolution.x, resolution.y);
            }

            if ( recogType == 17 ) {
                findEdgePointsOfImageAutoCapture((byte[]) msg.obj, null);
            } else if ( !leaderReady ) {
                return;
            } else if( previewCaptureEnabled ) {
                previewPictureRecog((byte[]) msg.obj);
            } else {
                findEdgePointsOfImageAutoCapture((byte[]) msg.obj);
            }
        }

        // Called with the bytes from rotateTakenPicture; a null buffer, which rotation returns
        // when decoding fails, goes to the failure listener, which is called without a null check
        // and so must be set.
        @Override
        public void responseTakePicture(Message msg) {
            mCallbackInterface.setButtonEnabled(false);
            final byte[] imgBuffer = (byte[]) msg.obj;
            if( imgBuffer == null || imgBuffer.length == 0 ) {
                takePictureFailedListener.callback();
                return;
            }

            final ByteArrayInputStream stream = new ByteArrayInputStream(imgBuffer);
            // The stored original is written on the thread pool rather than the main thread, and
            // the picture listener is told only in onPostExecute, after storage has finished.
            new AsyncTask<ByteArrayInputStream, Void, Void>() {
                @Override
                public Void doInBackground(ByteArrayInputStream... params) {
                    // Unless the result holder reports that another shot may be added, its earlier
                    // contents are cleared before this original is stored.
                    if( !RecognizeResult.getInstance().enableNextShot() ) {
                        RecognizeResult.getInstance().clean();
                    }

                    RecognizeResult.getInstance().storeOrigin(activity.getApplicationContext(), params[0]);

                    try {
                        params[0].close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Void result) {
                    // capture callback
                    if ( pictureCallbackListener != null ) {
                        pictureCallbackListener.callback();
                    }
                    super.onPostExecute(result);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stream);
        }

        // eventHandler calls this before rotating the picture, so preview is already stopped when
        // the bytes are processed.
        @Override
        public void responseTakePictureComplete() {
            stopCameraPreview();
        }

        // Frame handler for mlTakePreviewPictureRecog requests; unlike the one-shot handler it
        // neither requests another frame when skipping nor runs edge detection, and forwards the
        // frame with null edge points.
        @Override
        public void responseTakePreviewPictureRecog(Message msg) {
            Point resolution = getPreviewResolution();
            if ( resolution == null ) {
                return;
            }
            CommonUtils.log("i", "mleader preview picture recog");
            if ( remainingPassFrames > 0 ) {
                --remainingPassFrames;
                return;
            } else {
                remainingPassFrames = MIDReaderProfile.getInstance().PASS_FRAMES_PER_USE;
            }

            findEdgePointsOfImageAutoCapture((byte[]) msg.obj, null);
        }

    };

    private int recogType = -1;
    private IZMobileleader mLeader ;

    /**
     * The CameraManager is given cameraResponseListener, so camera callbacks can arrive once it
     * exists; listeners set later through the setters are read only at call time.
     */
    public CameraHandler( Activity activity, CameraInterfaceModule.CameraCallbackInterface cameraCallbackInterface, int openCamID) {
        this.activity = activity;
        this.mCallbackInterface = cameraCallbackInterface;
        this.mCameraManager = new CameraManager(activity, cameraResponseListener, openCamID);
        LibInfo.printInfo();
    }

    public void changePreviewOrientation(int orientation) {
        mCameraManager.changePreviewOrientation(orientation);
    }

    public Point getPictureSize() {
        return mCameraManager.getPictureSize();
    }

    public View getPreview() {
        return mCameraManager.getPreview();
    }

    public Point getPreviewResolution() {
        return mCameraManager.getPreviewResolution();
    }

    public Point getPreviewSize() {
        return mCameraManager.getPreviewSize();
    }

    /**
     * The beep plays if not yet played, or resumes if paused; a request result of -1 goes straight
     * to the failure path instead of waiting for a MSG_TAKE_PICTURE response.
     */
    public void mlTakePicture() {
        if ( MIDReaderProfile.getInstance().SET_USE_BEEP_SOUND && !BeepSoundPool.getInstance().isPlayed() ) {
            BeepSoundPool.getInstance().playBeepSound();
        } else if ( MIDReaderProfile.getInstance().SET_USE_BEEP_SOUND && BeepSoundPool.getInstance().isPaused() ) {
            BeepSoundPool.getInstance().resumeBeepSound();
        }

        int takePictureResult = mCameraManager.requestTakePicture(eventHandler, MSG_TAKE_PICTURE);
        if( takePictureResult == -1 ) {
            onTakePictureFailed();
        }
    }

    public void mlTakePreviewPictureRecog() {
        mCameraManager.requestPreviewFrame(eventHandler, MSG_PREVIEW_PICTURE_RECOG);
    }

    /**
     * Builds a new reader on each resume; initFindEdgePoints reads recogType, so setRecogType must
     * come before this for the domain and configuration to match.
     */
    public void onResume() {
        leaderReady = initFindEdgePoints();
    }

    public void releaseCamera() {
        mCameraManager.releaseCamera();
    }

    public void setAutoCaptureEnable(boolean autoCaptureEnabled) {
        this.autoCaptureEnabled = autoCaptureEnabled;
    }


    public void setCameraOrientation(CameraConstants.MLCameraMode mode) {
        mCameraManager.setCameraOrientation(mode);
    }

    /**
     * Turns display rotation into degrees and subtracts it from the camera's preview orientation.
     * Example: preview orientation 90 and ROTATION_270 give (90 - 270 + 360) % 360 = 180.
     */
    public void setCameraPreviewOrientation() {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        if (lastDisplayRotation == rotation) {
            return;
        }
        lastDisplayRotation = rotation;

        int degree = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degree = 0;
                break;
            case Surface.ROTATION_90:
                degree = 90;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 270;
                break;
        }
        // Adding 360 keeps the value non-negative before the modulus, since degree can exceed the
        // preview orientation.
        int resultDegree = (mCameraManager.getPreviewOrientation() - degree + 360) % 360;
        changePreviewOrientation(resultDegree);

        mCallbackInterface.setButtonEnabled(true);
    }

    /**
     * @param debug true: 디버그모드 false: 릴리즈모드
     */
    public void setDebugable(boolean debug) {
        CameraConstants.DEBUGABLE = debug;
    }

    public void setFlashMode(String flashMode) {
        mCameraManager.setFlashMode(flashMode);
    }

    public void setPictureCallbackListener(CameraInterfaceModule.PictureCallbackListener callback) {
        this.pictureCallbackListener = callback;
    }

    /**
     * Zero or negative values are ignored and the manager's existing setting is kept.
     */
    public void setPictureDesireResolution(int desireResolution) {
        if ( desireResolution > 0 ) {
            mCameraManager.setPictureDesireResolution(desireResolution);
        }
    }

    public void setPreviewCallbackListener(CameraPreviewInterface.PreviewCallbackListener callback) {
        this.previewCallbackListener = callback;
    }

    public void setPreviewCaptureEnable(boolean previewCaptureEnabled) {
        this.previewCaptureEnabled = previewCaptureEnabled;
    }

    public void setPreviewPictureCallbackListener(CameraInterfaceModule.PreviewPictureCallbackListener callback) {
        this.previewPictureCallbackListener = callback;
    }

    public void setPreviewSizeMaxWidth(int maxWidth) {
        mCameraManager.setPreviewSizeMaxWidth(maxWidth);
    }

    public void setPreviewStartNotificationListener(CameraInterfaceModule.PreviewStartNotificationListener listener) {
        this.previewStartListener = listener;
    }

    public void setRecogType(int type) {
        recogType = type;
    }

    public void setStartCameraFailedCallbackListener(CameraInterfaceModule.StartCameraFailedCallbackListener startCameraFailedListener) {
        this.startCameraFailedListener = startCameraFailedListener;
    }

    public void setTakePictureFailedCallbackListener(CameraInterfaceModule.TakePictureFailedCallbackListener callback) {
        this.takePictureFailedListener = callback;
    }

    public void startCameraPreview() {
        mCameraManager.startCameraPreview();
    }

    public void stopCameraPreview() {
        mCameraManager.stopCameraPreview();
    }

    public void takeOneShotPreviewPicture() {
        mCameraManager.requestOneShotPreviewFrame(eventHandler, MSG_ONESHOT_PREVIEW_PICTURE);
    }

    /**
     * In auto-capture mode the one-shot loop is restarted, since the success path ended it without
     * requesting a frame; the button is re-enabled in either mode.
     */
    private void onTakePictureFailed() {
        takePictureFailedListener.callback();
        if ( autoCaptureEnabled ) {
            takeOneShotPreviewPicture();
        }
        mCallbackInterface.setButtonEnabled(true);
    }

    /**
     * Auto-capture check for one frame. Capture fires after edges have been found continuously for
     * at least getAutoCaptureWaitTime, measured from the last failure or first success. Example
     * with a 1000 ms wait: failure at 1000 sets start to 1000; success at 1500 gives 500, no
     * capture; success at 2100 gives 1100, capture.
     */
    private void findEdgePointsOfImageAutoCapture(byte[] data) {
        CameraOverlayView overlayView = mCallbackInterface.getOverlayView();
        Point preview = getPreviewResolution();
        Point view = new Point(overlayView.getWidth(), overlayView.getHeight());
        Rect guide = overlayView.getGuideRect();
        Pair<Float, Float> threshold = new Pair<>(mCallbackInterface.getAutoCaptureThresholdInner(), mCallbackInterface.getAutoCaptureThresholdOuter());

        // Cancelling the previous task before starting a new one keeps at most one edge search
        // running from this handler.
        releaseFindEdgeTask();
        findEdgeTask = new FindEdgePointsTask(mLeader, preview, view, guide, threshold, data) {
            @Override
            public void onFindEdgeFinish(FindEdgeResult result) {
                if ( autoCaptureEnabled ) {
                    boolean success = result.isSuccess();
                    long touchTime = System.currentTimeMillis();
                    if ( success ) {
                        edgeDetectLastTime = touchTime;
                        overlayView.foundEdgeCallBack(true, result.getEdgePointsOnOverlayView());

                        // Auto Capture Callback Listener
                        if ( edgeDetectLastTime != 0 && edgeDetectStartTime != 0 ) {
                            if ( (edgeDetectLastTime - edgeDetectStartTime) >= mCallbackInterface.getAutoCaptureWaitTime() ) {
                                if ( !MIDReaderProfile.getInstance().USE_DEEP_LEARNING ) {
                                    mlTakePicture();
                                    // Returning skips takeOneShotPreviewPicture, so the frame loop
                                    // ends once capture is requested; onTakePictureFailed restarts
                                    // it if capture fails.
                                    return;
                                }
                                // The suitability score is a further gate when deep learning is
                                // on; a score below OCR_SUITABLE_SENSITIVITY blocks capture for
                                // this frame only.
                                int score = mLeader.analyzeOcrSuitability(1, data, data.length, preview.x, preview.y);
                                CommonUtils.log("i", "mleader suit score = " + score);
                                if ( score >= MIDReaderProfile.getInstance().OCR_SUITABLE_SENSITIVITY ) {
                                    mlTakePicture();
                                    return;
                                }
                                // The timers are left as they are, so the next successful frame is
                                // past the wait time already and goes straight to another score
                                // check.
                                mCallbackInterface.getOverlayView().foundEdgeCallBack(false, null);
                            }
                        } else {
                            // First success after a reset opens the window; capture cannot fire on
                            // this frame, as the elapsed time is zero.
                            edgeDetectStartTime = System.currentTimeMillis();
                            edgeDetectLastTime = System.currentTimeMillis();
                        }
                    } else {
                        // Any failure moves the window start to now, so detection has to hold for
                        // the whole wait time again.
                        edgeDetectStartTime = touchTime;
                        edgeDetectLastTime = System.currentTimeMillis();
                        overlayView.foundEdgeCallBack(false, result.getEdgePointsOnOverlayView());
                    }
                } else {
                    overlayView.foundEdgeCallBack(false, result.getEdgePointsOnOverlayView());
                }
                // Requesting the next frame keeps the loop going on every path that does not
                // capture.
                takeOneShotPreviewPicture();
            }
        };
        findEdgeTask.execute();
    }

    /**
     * Hands the frame and edge points, which are null on the direct paths, to the preview picture
     * listener; the listener is called without a null check.
     */
    private void findEdgePointsOfImageAutoCapture(final byte[] data, Point[] previewPoints) {
        previewPictureCallbackListener.callback(data, previewPoints);
    }

    /**
     * Returns false at the first non-zero error code from init or setDomain, leaving leaderReady
     * false; configurations are applied only after both succeed.
     */
    private boolean initFindEdgePoints() {
        int nErrCode;
        mLeader = new IZMobileleader();

        nErrCode = mLeader.init(activity.getBaseContext());

        if ( nErrCode != 0 ) {
            CommonUtils.log("d", "initFindEdge() :: ZMobileReader init failed : "+nErrCode);
            return false;
        }

        Vector<String> dicPaths = new Vector<String>();
        Vector<String> dicNames = new Vector<String>();

        // One dictionary is given: the CRM file saved through CommonUtils, paired with an empty
        // name.
        dicPaths.add( CommonUtils.saveDataFile(activity, MIDReaderProfile.getInstance().CRM_FILE_NAME, false) );
        dicNames.add("");
        int domain = 10;
        if ( recogType == 16 ) {
            domain = 60;
        }

        nErrCode = mLeader.setDomain(domain, dicPaths, dicNames);
        if ( nErrCode != 0 ) {
            CommonUtils.log("d", "initFindEdge() :: IZMobileReader set domain failed : "+nErrCode);
            return false;
        }

        // The configurations applied depend on recogType and on the profile's guide-rect and
        // guide-only flags.
        if ( recogType == 8 ) {
            mLeader.setConfigurations(10, 5002, "paper");

            if ( MIDReaderProfile.getInstance().FIND_EDGE_WITH_GUIDE_RECT ) {
                mLeader.setConfigurations(10, 5004, "true");
            }
        } else {
            if ( MIDReaderProfile.getInstance().CAPTURE_GUIDE_ONLY ) {
                mLeader.setConfigurations(10, 5002, "true");
            } else {
                mLeader.setConfigurations(10, 5003, String.valueOf(MIDReaderProfile.getInstance().OCR_PAGEUTIL_MAX_CAND_REGION));
                mLeader.setConfigurations(11, 5004, "true");
            }
        }

        return true;
    }


    /**
     * 카메라 모듈의 응답 메시지를 처리하는 Handler
     */
    private Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Order matters: preview stops first, then the picture may be rotated, and the
                // result replaces msg.obj before delivery.
                case MSG_TAKE_PICTURE :
                    cameraResponseListener.responseTakePictureComplete();
                    byte[] data = rotateTakenPicture(msg);
                    msg.obj = data;
                    deliverTakenPicture(msg);
                    break;
                case MSG_ONESHOT_PREVIEW_PICTURE:
                    cameraResponseListener.responseOneShotPreviewPicture(msg);
                    break;
                case MSG_PREVIEW_PICTURE_RECOG:
                    cameraResponseListener.responseTakePreviewPictureRecog(msg);
                    break;
            }
            // Dropping queued messages of the same code after handling one keeps stale frames or
            // pictures of that type from being processed later.
            removeMessages(msg.what);
        }
    };

    private void deliverTakenPicture(Message msg) {
        cameraResponseListener.responseTakePicture(msg);
    }

    /**
     * Only ROTATION_270 changes the bytes: the JPEG is decoded, turned 180 degrees and re-encoded
     * at quality 100; other rotations return the buffer unchanged.
     */
    private byte[] rotateTakenPicture(Message msg) {
        int frameID = msg.arg1;

        byte[] buffer = (byte[]) msg.obj;

        Display display = activity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        if( rotation == Surface.ROTATION_270 ) {
            Bitmap bitmap = CameraUtilities.makeBitmap(buffer, 4915200);
            if( bitmap == null ) {
                CommonUtils.log("e", "occur OOM bitmap is null");
                // The null is passed on in msg.obj and leads responseTakePicture to the failure
                // listener.
                return null;
            }
            Bitmap flippedBitmap = CameraUtilities.rotate(bitmap, 180);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            flippedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            flippedBitmap.recycle();
            buffer = baos.toByteArray();

            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return buffer;
    }

    /**
     * Same edge search as auto-capture but without timing: a successful frame whose score passes,
     * or any success when deep learning is off, goes to the preview picture listener with its edge
     * points and ends the loop.
     */
    private void previewPictureRecog(byte[] data) {
        CameraOverlayView overlayView = mCallbackInterface.getOverlayView();
        Point preview = getPreviewResolution();
        Point view = new Point(overlayView.getWidth(), overlayView.getHeight());
        Rect guide = overlayView.getGuideRect();
        Pair<Float, Float> threshold = new Pair<>(mCallbackInterface.getAutoCaptureThresholdInner(), mCallbackInterface.getAutoCaptureThresholdOuter());

        releaseFindEdgeTask();
        findEdgeTask = new FindEdgePointsTask(mLeader, preview, view, guide, threshold, data) {
            @Override
            public void onFindEdgeFinish(FindEdgeResult result) {
                if( result.isSuccess() ) {
                    overlayView.foundEdgeCallBack(true, result.getEdgePointsOnOverlayView());
                    if ( !MIDReaderProfile.getInstance().USE_DEEP_LEARNING ) {
                        findEdgePointsOfImageAutoCapture(data, result.getEdgePoints());
                        return;
                    }
                    int score = mLeader.analyzeOcrSuitability(1, data, data.length, preview.x, preview.y);
                    CommonUtils.log("i", "mleader suit score = " + score);
                    if ( score >= MIDReaderProfile.getInstance().OCR_SUITABLE_SENSITIVITY ) {
                        findEdgePointsOfImageAutoCapture(data, result.getEdgePoints());
                        return;
                    }
                    // A low score clears the overlay, and the next frame is requested below.
                    mCallbackInterface.getOverlayView().foundEdgeCallBack(false, null);
                } else {
                    overlayView.foundEdgeCallBack(false, result.getEdgePointsOnOverlayView());
                }
                takeOneShotPreviewPicture();
            }
        };
        findEdgeTask.execute();
    }

    /**
     * cancel(true) is called only on a task that exists and is not already cancelled.
     */
    private void releaseFindEdgeTask() {
        if ( findEdgeTask != null && !findEdgeTask.isCancelled() ) {
            findEdgeTask.cancel(true);
        }
    }
}
