/*
 * Connects an Android activity, a camera handler and a native recognition engine so that documents
 * can be captured and recognised from the camera. Construction checks the license and picks the
 * orientation. onCreate then checks the recognition type, wires the camera callbacks, copies the
 * data files and configures the engine. onResume starts the preview, onPause stops it, and release
 * hands engine and camera teardown to a message handler. Preview frames go from the camera handler
 * into a background recognition task, and the previewRecogInProgress flag stops new tasks from
 * starting while it is set; the task's completion callback either reports to the listener or asks
 * for another frame. Full captures arrive in pictureCallback, which maps the on-screen guide into
 * picture coordinates for the move listener, while shared settings such as the crop rect, the
 * deep-learning switch and data file names live in the MIDReaderProfile singleton.
 */
package com.quariro.mobile.recogdemolib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.quariro.izmobilereader.IZMobileReaderLicenseJNI;
import com.quariro.izmobilereader.IZMobileleader;
import com.quariro.mobile.camera.CameraHandler;
import com.quariro.mobile.camera.module.CameraConstants;
import com.quariro.mobile.camera.module.CameraInterfaceModule;
import com.quariro.mobile.camera.module.CameraStatus;
import com.quariro.mobile.camera.module.CameraUtilities;
import com.quariro.mobile.data.MIDReaderProfile;
import com.quariro.mobile.data.RecognizeResult;
import com.quariro.mobile.recognize.PassportPreviewRecogTask;
import com.quariro.mobile.recognize.PreviewRecogTask;
import com.quariro.mobile.util.BeepSoundPool;
import com.quariro.mobile.util.CommonUtils;
import com.quariro.mobile.view.overlay.CameraOverlayView;

import java.util.Vector;

/**
 * 카메라 프리뷰 제어 클래스. CameraHandler 에 대한 인터페이스로서 사용됨.
 */
public class CameraPreviewInterface implements View.OnClickListener {
    // 촬영 버튼 연속 클릭 방지 간격
    private static final long CLICK_DELAY_MS = 1000;

    /**
     * Created in onCreate and released in releaseEngine. Each preview recognition task receives
     * this instance when it is built.
     */
    private IZMobileleader engine;
    /**
     * Recognition types allowed by the license, as read in initLicense. It is set to null for the
     * time-lock outcomes and stays null if the native check is missing, and onCreate skips the
     * type check whenever it is null or empty.
     */
    private int[] recogTypes;
    /**
     * Split configuration pushed to the engine for type 17, only when the profile's
     * ENGINE_TEST_MODE is on. It must be set through setEngineParams before onCreate to have any
     * effect.
     */
    private String engineSplits;
    private String engineDevVer; //테스트 배포용 엔진 파라메터

    /**
     * Container found by ID in initLayout(View, ...); it holds the camera preview first and then
     * the overlay. Its size is rewritten from the preview resolution.
     */
    private FrameLayout previewLayout;
    private CameraOverlayView overlayView;
    private Activity activity;
    private MoveToRecognizeActivityListener moveListener;
    /**
     * True between the camera handler's opened and released notifications. The deferred layout
     * step reads it to decide whether the layout can be sized yet or must wait.
     */
    private boolean cameraOpened;

    /**
     * Starts at 1 in initLicense. Because onCreate passes it to the camera handler and chooses
     * files and engine domain from it, setRecogType only matters when called before onCreate.
     */
    private int recogType;
    /**
     * Read only when recogType is 4, to choose the engine language code and lexicon file.
     */
    private int languageType;
    /**
     * Display-space region used only for type 10 captures, where pictureCallback converts it into
     * picture coordinates in place of the overlay guide.
     */
    private Rect mrzRoi;
    private CameraConstants.MLCameraMode cameraMode;
    private boolean autoCaptureEnabled;
    /**
     * Copied to the camera handler in onCreate. It also gates setContinuePreviewRecognition, so
     * clearing it, as releaseEngine does, stops the recognition loop.
     */
    private boolean previewPictureRecogEnabled;
    private boolean takePictureOnStart;

    /**
     * Set when the deferred layout step runs before the camera has opened. onCameraOpened then
     * clears it and runs initLayout().
     */
    private boolean layoutPending;
    /**
     * Both rects are handed to every preview recognition task as it starts, so changing them
     * affects only later tasks.
     */
    private Rect guideRect;
    private Rect guideRectAlt;

    private TakePictureFailedListener takePictureFailedListener;
    private StartCameraFailedListener startCameraFailedListener;
    private PreviewRecognizeListener previewRecognizeListener;
    /**
     * Time of the last accepted capture tap, in SystemClock.elapsedRealtime milliseconds. Ignored
     * taps do not update it.
     */
    private long lastClickTime = 0;

    private View captureButton;

    private CameraHandler cameraHandler;

    /**
     * What value the engine-release handler matches; release() sends it either at once or 500 ms
     * later.
     */
    private final int MSG_RELEASE_ENGINE = 0x100;

    /**
     * Counts consecutive failures reported to a PreviewRecognizeCheckListener. onCreate and
     * release() reset it to zero.
     */
    private int previewRecogFailCount = 0;

    /**
     * Delay in milliseconds before the first shot after the preview starts, counted after the
     * fixed 500 ms wait. A value of 0 skips the second postDelayed and shoots inside the first
     * runnable.
     */
    public int TAKE_PICTURE_DELAY_TIME = 0;

    /**
     * These values are read by cameraCallback each time the camera module asks for them, so the
     * setters below take effect on the next query.
     */
    public int AUTO_CAPTRUE_WAIT_TIME = 1000;
    public float AUTO_CAPTURE_THRESHOLD_INNER = (float) 0.1;
    public float AUTO_CAPTURE_THRESHOLD_OUTER = (float) 0.05;

    /**
     * Set by a capture tap and by a preview task starting. Cleared by pictureCallback,
     * setContinuePreviewRecognition, onResume and the engine release handler.
     */
    public boolean previewRecogInProgress = false;

    /**
     * 기본 카메라(0)로 생성한다.
     */
    public CameraPreviewInterface(Activity activity,
                                  MoveToRecognizeActivityListener listener) {
        // Must come before the CameraHandler is built, because initLicense assigns this.activity
        // and the handler constructor receives that field.
        initLicense(activity, listener);

        try {
            // Probes for camera 0. On failure the activity is told to finish, yet construction
            // goes on and the handler is still created.
            CameraUtilities.findCameraId(0);
        } catch (Exception e) {
            CommonUtils.log("e", "카메라 장치 정보 얻어오기 오류 " + e);
            Toast.makeText(activity, "카메라 장치 오류", Toast.LENGTH_LONG).show();
            activity.finish();
        }
        // Uses camera ID 0 whatever the probe found. The callback object passes thresholds, wait
        // time, overlay and button state through to the camera module.
        cameraHandler = new CameraHandler(this.activity, cameraCallback, 0);
    }

    /**
     * 자릿수 정상화. 현재는 하는 일 없음.
     *
     * @param desireResolution
     * @return
     */
    private int normalizeDesireResolution(int desireResolution) {
        // Returns its argument unchanged, so setPictureDesireResolution passes the caller's value
        // straight through.
        return desireResolution;
    }

    /**
     * 오버레이 뷰 얻어오기
     *
     * @return
     */
    public CameraOverlayView getOverlayView() {
        return overlayView;
    }

    public float getAutoCaptureThresholdInner() {
        return AUTO_CAPTURE_THRESHOLD_INNER;
    }

    public float getAutoCaptureThresholdOuter() {
        return AUTO_CAPTURE_THRESHOLD_OUTER;
    }

    public Point getPictureSize() {
        // Both size getters delegate to the camera handler and can be called only after
        // construction has built it.
        return cameraHandler.getPictureSize();
    }

    public Point getPreviewResolution() {
        return cameraHandler.getPreviewResolution();
    }

    /**
     * 지정한 카메라 ID 로 생성한다.
     */
    public CameraPreviewInterface(Activity activity,
                                  MoveToRecognizeActivityListener listener, int cameraId) {
        // Unlike the default constructor, this one does not probe for the camera before creating
        // the handler.
        initLicense(activity, listener);

        cameraHandler = new CameraHandler(this.activity, cameraCallback, cameraId);
    }

    /**
     * 공통 데이터 파일들 저장 처리들 집계
     */
    private void saveCommonDataFiles() {
        // Copies the four shared XML data files with false as the last argument, while the
        // type-specific files below mostly pass true. Types 5, 6, 10, 16, 17, 18 and 19 need these
        // shared files.
        CommonUtils.saveDataFile(activity, "fieldCategory.xml", false);
        CommonUtils.saveDataFile(activity, "model.xml", false);
        CommonUtils.saveDataFile(activity, "StringContents.xml", false);
        CommonUtils.saveDataFile(activity, "StringContentsCorrection.xml", false);
    }

    /**
     * 라이센스 세팅
     *
     * @param activity
     * @param listener
     */
    private void initLicense(Activity activity,
                             MoveToRecognizeActivityListener listener) {
        // Assigned first because the failure branches below call setResult and finish on this
        // activity.
        this.activity = activity;
        // Default recognition type before any setRecogType call.
        recogType = 1;
        moveListener = listener;
        // The orientation comes from the profile's portrait flag. onCreate later hands it to the
        // camera handler.
        setCameraMode(MIDReaderProfile.getInstance().SET_USER_SCREEN_PORTRAIT ?
                CameraConstants.MLCameraMode.PORTRAIT_FIXED_MODE
                : CameraConstants.MLCameraMode.LANDSCAPE_FIXED_MODE);

        try {
            // The result selects one of the branches below. Values that match none of them, for
            // example 0, only get logged and leave recogTypes as the engine returned it.
            int isLicense = IZMobileReaderLicenseJNI
                    .checkLicense(this.activity.getApplicationContext());
            CommonUtils.log("d", "mleader isLicense = " + isLicense);
            // Read before the result is examined, so the time-lock branches below must null it out
            // afterwards.
            recogTypes = IZMobileReaderLicenseJNI.getRecognitionType();

            // The negative results set that value as the activity result and finish the activity.
            // The object stays usable until the activity actually closes.
            if (isLicense == -2) {
                Log.e("license", "mleader Time Lock Failed");
                recogTypes = null;
                this.activity.setResult(isLicense);
                this.activity.finish();
            } else if (isLicense == -1) {
                Log.e("license", "mleader Package License Failed.");
                this.activity.setResult(isLicense);
                this.activity.finish();
            } else if (isLicense == 1) {
                CommonUtils.log("d", "mleader Package Suceeded");
            } else if (isLicense == 2) {
                CommonUtils.log("d", "mleader Time Lock Suceeded");
                // With recogTypes null, onCreate accepts any recognition type.
                recogTypes = null;
            } else if (isLicense == 3) {
                CommonUtils.log("d", "mleader Package Site Suceeded");
            }
        } catch (UnsatisfiedLinkError e) {
            // When the native library lacks checkLicense, both the license check and the type list
            // are skipped, leaving recogTypes null.
            Log.e("RECOG_LIB", "not found checkLicense()");
        }
    }

    /**
     * 카메라 모드 세팅
     *
     * @param cameraMode
     */
    private void setCameraMode(CameraConstants.MLCameraMode cameraMode) {
        this.cameraMode = cameraMode;
    }

    /**
     * 인식 결과 오류를 표시.
     * @param resultCode 인식 결과 코드
     */
    public static void showResultError(CameraPreviewInterface cpi, int resultCode){
        cpi.logPreviewResult(resultCode);
    }

    /**
     * 플래그 변경
     * @param cpi
     * @param opened
     * @return
     */
    public static boolean setCameraOpened(CameraPreviewInterface cpi, boolean opened) {
   		cpi.cameraOpened = opened;
   		return opened;
   	}

    /**
     * Divides the shorter screen side by the longer, so the result is the same in either
     * orientation. For a 1080 by 2340 display it gives 1080 / 2340, about 0.46.
     */
    private float getScreenAspectRatio() {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // The float locals keep the division below in floating point; integer division would give
        // 0 for any screen that is not square.
        float device_width = width >= height ? height : width;
        float device_height = width >= height ? width : height;

        return device_width / device_height;
    }

    /**
     * Gives the camera module live access to this object's thresholds, wait time, overlay and
     * capture button without exposing the fields themselves.
     */
    private CameraInterfaceModule.CameraCallbackInterface cameraCallback = new CameraInterfaceModule.CameraCallbackInterface() {
        @Override
        public void setButtonEnabled(boolean enable) { setButtonsEnabled(enable); }

        @Override
        public float getAutoCaptureThresholdInner() { return AUTO_CAPTURE_THRESHOLD_INNER; }

        @Override
        public float getAutoCaptureThresholdOuter() { return AUTO_CAPTURE_THRESHOLD_OUTER; }

        @Override
        public int getAutoCaptureWaitTime() { return AUTO_CAPTRUE_WAIT_TIME; }

        @Override
        public CameraOverlayView getOverlayView() { return overlayView; }
    };


    /**
     * 인식 타입별 데이터 파일 저장
     *
     * @param recogType
     */
    private void saveDataFilesForRecogType(int recogType) {
        // Any exception while copying files sets the activity result to -3 and finishes the
        // activity.
        try {
            MIDReaderProfile profile = MIDReaderProfile.getInstance();
            switch (recogType) {
                case 1:
                case 3:
                    // The deep-learning models for types 1 and 3 are copied only while the profile
                    // flag is on, which at this point is the value before onCreate's later
                    // overrides.
                    if (MIDReaderProfile.getInstance().USE_DEEP_LEARNING) {

                        CommonUtils.saveDataFile(activity, "DeepModel_TFLITE_DriveLIC.tflite", true);
                        CommonUtils.saveDataFile(activity, "DeepModel_TFLITE_IssueDate.tflite", true);
                        CommonUtils.saveDataFile(activity, "DeepModel_TFLITE_SSN.tflite", true);
                        CommonUtils.saveDataFile(activity, "reflection.tflite", true);
                        CommonUtils.saveDataFile(activity, "dlcode.traineddata", true);
                        CommonUtils.saveDataFile(activity, "dlname.traineddata", true);
                        CommonUtils.saveDataFile(activity, "iddate.traineddata", true);
                        CommonUtils.saveDataFile(activity, "kor.traineddata", true);
                        CommonUtils.saveDataFile(activity, "eng.traineddata", true);
                    }
                    break;
                case 5:
                case 6:
                    // Changed before onCreate builds its lexicon path list, which reads
                    // LEX_FILE_NAME right after this method returns; this is how types 5 and 6 get
                    // their own lexicon.
                    profile.LEX_FILE_NAME = "InzCrKr.lex";
                    saveCommonDataFiles();

                    CommonUtils.saveDataFile(activity, "F0000000501_correctionData.xml", true);
                    CommonUtils.saveDataFile(activity, "F0100020501_bizReg_Corr.xml", true);
                    CommonUtils.saveDataFile(activity, "F0100023101_bizReg.xml", true);
                    break;
                case 17:
                    saveCommonDataFiles();

                    CommonUtils.saveDataFile(activity, "creditcard.tflite", true);
                    CommonUtils.saveDataFile(activity, "F0090022501_common.xml", true);
                    CommonUtils.saveDataFile(activity, "F0190022301_creditcard.xml", true);
                    CommonUtils.saveDataFile(activity, "F0190022302_creditcard.xml", true);
                    CommonUtils.saveDataFile(activity, "F0190022303_creditcard.xml", true);
                    CommonUtils.saveDataFile(activity, "F0190022304_creditcard.xml", true);
                    CommonUtils.saveDataFile(activity, "F0190022321_creditcard.xml", true);

                    break;
                case 10:
                    saveCommonDataFiles();

                    CommonUtils.saveDataFile(activity, "F0190013301_passport.xml", true);
                    CommonUtils.saveDataFile(activity, "F0190013301_passport_001.xml", true);
                    CommonUtils.saveDataFile(activity, "F0190013302_passport_002.xml", true);
                    CommonUtils.saveDataFile(activity, "F0190013303_passport_Corr.xml", true);
                    break;
                case 18:
                case 19:
                    saveCommonDataFiles();
                    break;

                case 16:

                    CommonUtils.saveDataFile(activity, "fid_total_eng_v1.0.0.7_0.958_55649.traineddata", true);
                    CommonUtils.saveDataFile(activity, "fid_total_kor_v1.0.0.6_5.342_70848.traineddata", true);
                    saveCommonDataFiles();
                    CommonUtils.saveDataFile(activity, "F0100873901.xml", false);
                    CommonUtils.saveDataFile(activity, "F0100883901.xml", false);
                    CommonUtils.saveDataFile(activity, "F0100893901.xml", false);
                    // The file name comes from the profile, so type 16 copies whatever form list
                    // the profile names.
                    CommonUtils.saveDataFile(activity, profile.USE_FORM_LIST, true);
                    CommonUtils.saveDataFile(activity, "reflection.tflite", true);

                    break;

                default:
                    // Types not listed, for example 2, 4, 7 and 8, copy no extra files here;
                    // onCreate still copies the CRM and lexicon files for every type.
                    break;
            }
        } catch (Exception e) {
            CommonUtils.log("e", "mleader error " + e.getMessage());
            activity.setResult(-3);
            activity.finish();
        }

    }

    /**
     * Camera lifecycle notifications. They keep cameraOpened current, finish a layout that was
     * deferred, and start the first shot or recognition once the preview runs.
     */
    private CameraInterfaceModule.PreviewStartNotificationListener previewStartListener = new CameraInterfaceModule.PreviewStartNotificationListener() {
        @Override
        public void onCameraOpened() {
            // When the camera opens after the user already stopped it, the stopped flag is
            // consumed and the preview is halted; otherwise any pending layout is completed.
            CommonUtils.log("d", "mleader onCameraopended");
            setCameraOpened(CameraPreviewInterface.this, true);
            if (CameraStatus.cameraStoppedByUser) {
                CameraStatus.cameraStoppedByUser = false;
                // A 0 ms postDelayed moves the stop to a later pass of this thread's looper, after
                // the opened notification has returned.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CameraPreviewInterface.this.stopCameraPreview();
                    }
                }, 0); // 사용자가 카메라를 멈춘 뒤에 열림 통지를 받은 경우 프리뷰를 멈춘다
            } else {
                if (isLayoutPending(CameraPreviewInterface.this)) {
                    setLayoutPending(CameraPreviewInterface.this, false);
                    // Runs the sizing step that the deferred layout runnable skipped because the
                    // camera was not yet open.
                    initLayout();
                }
            }
        }

        @Override
        public void onCameraReleased() {
            CommonUtils.log("d", "mleader onCamerareleased");
            setCameraOpened(CameraPreviewInterface.this, false);
        }

        @Override
        public void onStartCameraPreview() {
            // Waits 500 ms after the preview starts. If auto capture, take-on-start or preview
            // recognition is on, one shot is fired, after a further TAKE_PICTURE_DELAY_TIME when
            // that value is non-zero.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAutoCaptureEnabled(CameraPreviewInterface.this)
                            || isTakePictureOnStart(CameraPreviewInterface.this)
                            || isPreviewPictureRecogEnabled(CameraPreviewInterface.this)) {
                        if (TAKE_PICTURE_DELAY_TIME != 0) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // A one-shot preview picture is taken unless the type is 10 or
                                    // preview recognition is on without edge finding. For example,
                                    // type 1 with preview recognition on and FIND_EDGE_ON_PREVIEW
                                    // off goes to mlTakePreviewPictureRecog.
                                    if (getRecogType(CameraPreviewInterface.this) != 10
                                            && (!isPreviewPictureRecogEnabled(CameraPreviewInterface.this)
                                            || MIDReaderProfile.getInstance().FIND_EDGE_ON_PREVIEW)) {
                                        getCameraHandler(CameraPreviewInterface.this).takeOneShotPreviewPicture();
                                    } else {
                                        getCameraHandler(CameraPreviewInterface.this).mlTakePreviewPictureRecog();
                                    }
                                }
                            }, TAKE_PICTURE_DELAY_TIME);
                        } else {
                            if (getRecogType(CameraPreviewInterface.this) != 10
                                    && (!isPreviewPictureRecogEnabled(CameraPreviewInterface.this)
                                    || MIDReaderProfile.getInstance().FIND_EDGE_ON_PREVIEW)) {
                                getCameraHandler(CameraPreviewInterface.this).takeOneShotPreviewPicture();
                            } else {
                                getCameraHandler(CameraPreviewInterface.this).mlTakePreviewPictureRecog();
                            }
                        }
                    }
                    // Called on every preview start, whether or not a shot was fired.
                    getMoveListener(CameraPreviewInterface.this).onCameraStarted();
                }
            }, 500);
        }
    };

    /**
     * Both failure callbacks forward to the listener set by the app, and do nothing if none is
     * set.
     */
    private CameraInterfaceModule.StartCameraFailedCallbackListener startCameraFailedCallback = new CameraInterfaceModule.StartCameraFailedCallbackListener() {
        @Override
        public void callback() {
            if (getStartCameraFailedListener(CameraPreviewInterface.this) != null) {
                getStartCameraFailedListener(CameraPreviewInterface.this).callback();
            }
        }
    };

    private CameraInterfaceModule.TakePictureFailedCallbackListener takePictureFailedCallback = new CameraInterfaceModule.TakePictureFailedCallbackListener() {
        @Override
        public void callback() {
            if (getTakePictureFailedListener(CameraPreviewInterface.this) != null) {
                getTakePictureFailedListener(CameraPreviewInterface.this).callback();
            }
        }
    };

    /**
     * Handles a finished full capture and always ends in one of these ways: finishing the
     * activity, or calling moveListener.callback with -1 on success and another code on failure.
     */
    private CameraInterfaceModule.PictureCallbackListener pictureCallback = new CameraInterfaceModule.PictureCallbackListener() {
        @Override
        public void callback() {
            // Cleared first so that a new capture tap is accepted once this callback has run,
            // whatever path it takes below.
            previewRecogInProgress = false;
            if (MIDReaderProfile.getInstance().SAVE_IMAGE_MODE) {
                CommonUtils.saveOriginRawImage(activity.getApplicationContext());
            }
            // In capture-only mode the activity finishes with result 123456, and no guide is
            // computed or reported.
            if (MIDReaderProfile.getInstance().ONLY_CAPTURE_IMAGE_MODE) {
                activity.setResult(123456);
                activity.finish();
                return;
            }

            Rect guide = new Rect();
            try {
                Bitmap originImage = RecognizeResult.getInstance().getOriginImage();

                if(MIDReaderProfile.getInstance().SAVE_IMAGE_ALL) CommonUtils.saveFile(activity.getApplicationContext(), CommonUtils.bitmapToByteArray(originImage), MIDReaderProfile.getInstance().SAVE_IMAGE_FOLDER, "origin_image.jpg");

                // A missing origin image is reported with the empty guide and the failure code
                // used by the catch below.
                if (originImage == null) {
                    moveListener.callback(guide, -1979019264);
                    return;
                }

                int width = originImage.getWidth();
                int height = originImage.getHeight();

                Point pictureResolution = new Point(width, height);

                // For type 10 the MRZ region is scaled from overlay size through preview
                // resolution to the picture size. Here the overlay must not be null, or the catch
                // reports failure.
                if (getRecogType(CameraPreviewInterface.this) == 10) {
                    Point displayResolution = new Point(
                            getOverlayFrom(CameraPreviewInterface.this).getWidth(),
                            getOverlayFrom(CameraPreviewInterface.this).getHeight());
                    Point cameraResolution = new Point(getCameraHandler(CameraPreviewInterface.this).getPreviewResolution());
                    guide = CommonUtils.convertDisplayROIToPictureROI(displayResolution,
                            cameraResolution, pictureResolution, getMrzRoi(CameraPreviewInterface.this));

                    moveListener.callback(guide, -1);

                } else {
                    // With no overlay the guide is the whole picture, and CROP_POINT_RECT is a
                    // centred box in layout pixels. For a 1080 by 1920 portrait layout: w = 1080 *
                    // 6 / 7 = 925, h = (int)(925 * 0.63) = 582, x = (1080 - 925) / 2 = 77, y =
                    // (1920 - 582) / 2 = 669, giving Rect(77, 669, 1002, 1251).
                    if (getOverlayFrom(CameraPreviewInterface.this) == null) {
                        guide = new Rect(0, 0, pictureResolution.x, pictureResolution.y);
                        int w;
                        if (MIDReaderProfile.getInstance().SET_USER_SCREEN_PORTRAIT) {
                            w = getPreviewLayout(CameraPreviewInterface.this).getWidth() * 6 / 7;
                        } else {
                            w = getPreviewLayout(CameraPreviewInterface.this).getWidth() * 2 / 3;
                        }

                        int h = (int) (w * 0.63F);
                        int x = (getPreviewLayout(CameraPreviewInterface.this).getWidth() - w) / 2;
                        int y = (getPreviewLayout(CameraPreviewInterface.this).getHeight() - h) / 2;

                        MIDReaderProfile.getInstance().CROP_POINT_RECT = new Rect(x, y, x + w, y + h);

                    } else {
                        Point displayResolution = new Point(
                                getOverlayFrom(CameraPreviewInterface.this).getWidth(),
                                getOverlayFrom(CameraPreviewInterface.this).getHeight());
                        Point cameraResolution = new Point(getCameraHandler(CameraPreviewInterface.this).getPreviewResolution());

                        guide = CommonUtils.convertDisplayROIToPictureROI(displayResolution,
                                cameraResolution, pictureResolution, getOverlayFrom(CameraPreviewInterface.this).getGuideRect());

                        // CROP_POINT_RECT keeps the guide in display coordinates, while the
                        // converted guide passed to the listener is in picture coordinates.
                        MIDReaderProfile.getInstance().CROP_POINT_RECT = getOverlayFrom(CameraPreviewInterface.this).getGuideRect();
                    }

                    // Type 7 always reports a rect of four -1 values instead of the computed
                    // guide, though CROP_POINT_RECT has still been set above.
                    if (getRecogType(CameraPreviewInterface.this) == 7) {
                        Rect rect = new Rect(-1, -1, -1, -1);
                        moveListener.callback(rect, -1);
                    } else {
                        moveListener.callback(guide, -1);
                    }
                }

            } catch (Exception e) {
                // Reports whatever guide had been built before the exception, possibly the empty
                // Rect.
                moveListener.callback(guide, -1979019264);
                if (MIDReaderProfile.getInstance().DEBUGABLE) {
                    e.printStackTrace();
                } else {
                    CommonUtils.log("e", "error 2");
                }
            }
        }
    };

    /**
     * 프리뷰 이미지에 대한 콜백
     */
    private CameraInterfaceModule.PreviewPictureCallbackListener previewPictureCallback = new CameraInterfaceModule.PreviewPictureCallbackListener() {
        @Override
        public void callback(byte[] bitmap, Point[] previewRect) {
            // Without a preview listener frames are dropped and no recognition task starts.
            if (getPreviewRecognizeListener(CameraPreviewInterface.this) == null) return;

            if(getRecogType(CameraPreviewInterface.this) == 10){ // 여권
                // Frames that arrive while a task is marked in progress are dropped. The flag is
                // set on the UI thread when the task is launched and cleared through
                // setContinuePreviewRecognition, onResume or the release handler.
                if(previewRecogInProgress) return;

                getPreviewRecognizeListener(CameraPreviewInterface.this).onRecognitionStarted();

                // The passport task is built on the callback's thread with the frame bytes and
                // preview size; only setup and execute run on the UI thread.
                final PassportPreviewRecogTask task = new PassportPreviewRecogTask(getActivity(CameraPreviewInterface.this), bitmap,
                        getPreviewResolution().x, getPreviewResolution().y, getEngine(CameraPreviewInterface.this));
                getActivity(CameraPreviewInterface.this).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        previewRecogInProgress = true;
                        task.setCallback(getRecognitionCallback(CameraPreviewInterface.this));
                        task.setGuideRect(CameraPreviewInterface.getGuideRect(CameraPreviewInterface.this),
                                CameraPreviewInterface.getGuideRectAlt(CameraPreviewInterface.this));
                        task.execute();
                    }
                });
            } else {
                CommonUtils.log("i", "mleader processIdCardRecognition  " + previewRecogInProgress);

                // 이전 프리뷰 인식이 끝나지 않았으면 새로 시작하지 않는다.
                if (previewRecogInProgress) {
                    return;
                }

                getPreviewRecognizeListener(CameraPreviewInterface.this)
                        .onRecognitionStarted();
                // The boolean arguments are recogType != 17 and whether the listener is a
                // PreviewRecognizeResultListener; both are fixed when the task is built.
                PreviewRecogTask task = new PreviewRecogTask(
                        getActivity(CameraPreviewInterface.this),
                        bitmap, getPreviewResolution().x,
                        getPreviewResolution().y,
                        getEngine(CameraPreviewInterface.this),
                        getRecogType(CameraPreviewInterface.this)
                                != 17, previewRect,
                        getPreviewRecognizeListener(CameraPreviewInterface.this) instanceof PreviewRecognizeResultListener
                );
                getActivity(CameraPreviewInterface.this)
                        .runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                task.setCallback(getRecognitionCallback(CameraPreviewInterface.this));
                                task.setGuideRect(CameraPreviewInterface.getGuideRect(CameraPreviewInterface.this),
                                        CameraPreviewInterface.getGuideRectAlt(CameraPreviewInterface.this));
                                // Here the flag is set after execute, while the passport path sets
                                // it before; both happen inside the same UI-thread runnable.
                                task.execute();
                                previewRecogInProgress = true;
                            }
                        });
            }
        }
    };

    /**
     * Completion handler shared by both task kinds. It tightens validity for ID types, then either
     * reports to the listener and stops, or calls setContinuePreviewRecognition to start the next
     * frame.
     */
    private PassportPreviewRecogTask.RecognitionCallback recognitionCallback = new PassportPreviewRecogTask.RecognitionCallback() {
        @Override
        public void onComplete(boolean valid, int resultCode, byte[] resultBytes) {

            // For type 17 the overlay gets the edge result before the finishing check below, so it
            // is updated even while the activity is closing.
            if(getRecogType(CameraPreviewInterface.this) == 17)
                overlayView.foundEdgeCallBack(valid, null);

            if (getActivity(CameraPreviewInterface.this) == null
                    || getActivity(CameraPreviewInterface.this).isFinishing()) {
                CommonUtils.log("e", "mleader recog RETURNS!!");
                return;
            }

            RecognizeResult result = RecognizeResult.getInstance();

            // For types 1, 3 and 16 a result counts as valid only if a face image exists. Types 1
            // and 3 also need the ID result's valid flag to equal 1, and any null along the way
            // makes the result invalid.
            if (getRecogType(CameraPreviewInterface.this) == 1
                    || getRecogType(CameraPreviewInterface.this) == 3
                    || getRecogType(CameraPreviewInterface.this) == 16) {
                try {
                    if (result.getPhotoFaceByte().length < 1) {
                        valid = false;
                    }
                    if (getRecogType(CameraPreviewInterface.this) == 1
                            || getRecogType(CameraPreviewInterface.this) == 3) {

                        if (result.getIDCardRecognizeResult().getValid() != 1) {
                            valid = false;
                        }
                    }
                } catch (NullPointerException e) {
                    valid = false;
                }
            }

            // Check listeners decide success. Because of short-circuit evaluation,
            // onCheckValidation is called only when the engine result is already valid.
            if (getPreviewRecognizeListener(CameraPreviewInterface.this) instanceof PreviewRecognizeCheckListener) {
                PreviewRecognizeCheckListener listener = (PreviewRecognizeCheckListener) getPreviewRecognizeListener(CameraPreviewInterface.this);
                // onCheckValidation 이 true 를 반환해야만 인식성공으로 처리한다.
                if (valid && listener.onCheckValidation()) {
                    listener.onRecognitionEnded();
                    return;
                } else {
                    // The increment happens before the limit check. With a limit of 3, the first
                    // two failures restart recognition and the third calls onRecognitionFailed and
                    // stops the loop.
                    incrementPreviewRecogFailCount(CameraPreviewInterface.this);
                    CameraPreviewInterface.showResultError(CameraPreviewInterface.this, resultCode);
                    CommonUtils.log("i", "previewRecogFailCnt : "
                            + getPreviewRecogFailCount(CameraPreviewInterface.this));

                    if (getPreviewRecogFailCount(CameraPreviewInterface.this) >= MIDReaderProfile
                            .getInstance().PREVIEW_RECOG_FAIL_CNT_LIMIT) {
                        listener.onRecognitionFailed(getRecogType(CameraPreviewInterface.this), resultCode);
                        return;
                    }
                }
            } else {
                // A result listener gets onRecognitionEnded on success. Result code 20 is also
                // passed on with the raw bytes and recognition then continues, while other failure
                // codes end the loop with no callback.
                if (getPreviewRecognizeListener(CameraPreviewInterface.this) instanceof PreviewRecognizeResultListener) {
                    if (valid) {
                        getPreviewRecognizeListener(CameraPreviewInterface.this).onRecognitionEnded();
                        return;
                    }
                    // 인식 실패(20) 외의 실패는 결과를 넘기지 않고 종료한다.
                    if (resultCode != 20) {
                        return;
                    }
                    ((PreviewRecognizeResultListener)getPreviewRecognizeListener(CameraPreviewInterface.this)).onRecognitionFailed(resultCode, resultBytes);
                } else if (valid) {
                    getPreviewRecognizeListener(CameraPreviewInterface.this).onRecognitionEnded();
                    return;
                }

                // 오류로 인해 Recog 가 끝난 경우. 다시 연속 인식 모드로 처리한다.
                CommonUtils.log("d", "mleader keep recoging");
            }

            // Reached on every path that did not return above, restarting frame capture if preview
            // recognition is still enabled.
            setContinuePreviewRecognition();

        }
    };

    /**
     * 프리뷰 인식을 다시 시작한다.
     */
    public void setContinuePreviewRecognition() {
        // Does nothing while preview recognition is disabled, so after releaseEngine the loop
        // cannot restart and the in-progress flag is left as it is.
        if (previewPictureRecogEnabled) {
            previewRecogInProgress = false;
            // A one-shot preview picture is taken only for non-passport types with edge finding
            // on; every other case asks for another recognition frame. This matches the start rule
            // in onStartCameraPreview when preview recognition is on.
            if (getRecogType(CameraPreviewInterface.this) != 10
                    && MIDReaderProfile.getInstance().FIND_EDGE_ON_PREVIEW) {
                getCameraHandler(CameraPreviewInterface.this).takeOneShotPreviewPicture();
            } else {
                getCameraHandler(CameraPreviewInterface.this)
                        .mlTakePreviewPictureRecog();
            }
        }
    }

    /**
     * 프리뷰 인식 결과 코드를 로그로 남긴다.
     * @param resultCode
     */
    private void logPreviewResult(int resultCode) {
        // Only logs; nothing is shown to the user despite the public wrapper's name.
        String msg;
        CommonUtils.log("d", "previewRecog resultCode : " + resultCode);
        switch (resultCode) {
            case 17:
                msg = "Error msg : find edge fail";
                break;
            case 18:
                msg = "Error msg : transform perspective fail";
                break;
            case 19:
                msg = "Error msg : autocrop fail";
                break;
            case 20:
                msg = "Error msg : recognize fail";
                break;
            case 21:
                msg = "Error msg : idcard validation check fail";
                break;
            case 22:
                msg = "Error msg : passport checksum fail";
                break;
            case 23:
                msg = "Error msg : passport roi null fail";
                break;
            // Case 24 writes its own line and then falls into default, so its summary message is
            // the generic one.
            case 24:
                CommonUtils.log("d", "Error msg : creditcard number null fail");
            default:
                msg = "Error msg : etc fail";
                break;
        }
        CommonUtils.log("d", msg);
    }

    @Override
    public void onClick(View view) {
        if (view == captureButton) {
            // Taps within 1000 ms of the last accepted one are ignored. For example, taps at 5000
            // and 5600 ms: the second is dropped, and a tap at 6100 ms is accepted.
            if (SystemClock.elapsedRealtime() - lastClickTime < CLICK_DELAY_MS) {
                return;
            }
            // While a capture or preview task is marked in progress the tap is ignored, and
            // lastClickTime is not updated.
            if (!previewRecogInProgress) {

                lastClickTime = SystemClock.elapsedRealtime();
                // The button stays disabled until something re-enables it, such as the camera
                // module's setButtonEnabled callback or onRestart.
                setButtonsEnabled(false);
                // Set before the capture starts; pictureCallback clears it when the capture
                // finishes.
                previewRecogInProgress = true;

                cameraHandler.mlTakePicture();
            }
        }
    }

    /**
     * 엔진 해제 메시지 처리
     */
    private Handler handler = new Handler() {
        // Built with the no-argument Handler constructor, so it runs on the looper of the thread
        // that created this object.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_RELEASE_ENGINE) {
                CommonUtils.log("i", "mleader recog release() previewRecogInProgress ?  " + previewRecogInProgress);
                // If a recognition is still marked in progress, the flag is cleared and release()
                // is called again instead of releasing now. release() re-sends the message, so the
                // next delivery reaches releaseEngine().
                if (previewRecogInProgress) {
                    previewRecogInProgress = false;
                    release();
                } else {
                    releaseEngine();
                }
            }
        }
    };

    /**
     * 라이센스 타입 확인, 카메라 리스너 등록, 데이터 파일 저장 및 엔진 초기화
     */
    public void onCreate() {
        // Must run after construction and before onResume, since it creates the engine and
        // registers the callbacks the preview relies on.
        CommonUtils.log("v", "mleader os version : " + Build.VERSION.SDK_INT);
        CommonUtils.log("v", "mleader model : " + Build.MODEL);

        // Clears any stop request left from an earlier session so the next camera-open
        // notification does not stop the preview.
        CameraStatus.cameraStoppedByUser = false;
        previewRecogFailCount = 0;

        // The type check runs only when the license returned a non-empty list. A type that is not
        // in it finishes the activity with -3, but the rest of onCreate still runs.
        if (recogTypes != null && recogTypes.length > 0) {
            boolean isRecogType = false;

            CommonUtils.log("e", "mleader mRecogType = " + recogType);

            int[] types = recogTypes;
            int count = types.length;

            for (int index = 0; index < count; ++index) {
                int type = types[index];
                if (type == recogType) {
                    CommonUtils.log("d", "mleader type = " + type);
                    isRecogType = true;
                }
            }
            if (isRecogType == false) {
                CommonUtils.log("e", "LICENSE_ERR_UNSUPPORTED_RECOGNITION_TYPE");
                activity.setResult(-3);
                activity.finish();
            }
        }

        // The five callbacks and the current orientation, auto-capture, preview-recognition, debug
        // and type settings are pushed to the camera handler here. Later changes to preview
        // recognition or type are not forwarded.
        cameraHandler.setPictureCallbackListener(pictureCallback);
        cameraHandler.setPreviewPictureCallbackListener(previewPictureCallback);
        cameraHandler.setPreviewStartNotificationListener(previewStartListener);
        cameraHandler.setTakePictureFailedCallbackListener(takePictureFailedCallback);
        cameraHandler.setStartCameraFailedCallbackListener(startCameraFailedCallback);
        cameraHandler.setCameraOrientation(cameraMode);
        cameraHandler.setAutoCaptureEnable(this.autoCaptureEnabled);
        cameraHandler.setPreviewCaptureEnable(this.previewPictureRecogEnabled);
        cameraHandler.setDebugable(MIDReaderProfile.getInstance().DEBUGABLE);
        cameraHandler.setRecogType(this.recogType);

        MIDReaderProfile profile = MIDReaderProfile.getInstance();

        // Runs before the path lists below are built, because types 5 and 6 change LEX_FILE_NAME
        // inside it.
        saveDataFilesForRecogType(this.recogType);

        // A new engine is created on every call; init's result is only logged and is not checked.
        engine = new IZMobileleader();
        int resultInt = engine.init(activity);
        CommonUtils.log("d", "mleader mIZMobileReader initialize result :"
                + resultInt);

        Vector<String> crmPaths = new Vector<String>();
        Vector<String> lexPaths = new Vector<String>();

        // Each path list holds a single entry, the path returned by saveDataFile for the profile's
        // current CRM or lexicon file name.
        crmPaths.add(CommonUtils.saveDataFile(activity, profile.CRM_FILE_NAME, false));
        lexPaths.add(CommonUtils.saveDataFile(activity, profile.LEX_FILE_NAME, false));

        // recogType selects the domain ID passed to setDomain; types 5, 6, 7, 17, 18 and 19 set no
        // domain here, and type 17 sets its own further down.
        if (recogType == 1) {
            resultInt = engine.setDomain(10, crmPaths, lexPaths);
        } else if (recogType == 3 || recogType == 8) {
            resultInt = engine.setDomain(11, crmPaths, lexPaths);
        } else if (recogType == 10) {
            profile.USE_DEEP_LEARNING = false;
            resultInt = engine.setDomain(50, crmPaths, lexPaths);
        } else if (recogType == 16) {
            resultInt = engine.setDomain(60, crmPaths, lexPaths);
        } else if (recogType == 4) {
            profile.USE_DEEP_LEARNING = false;

            // Only languageType 1, 2 and 3 are matched. Other values leave the language code and
            // LEX_FILE_NAME unchanged.
            if(languageType == 1){
                engine.setLanguageCode(10, 31);
                profile.LEX_FILE_NAME = "InzBrLt.lex";
            } else if(languageType == 2){
                engine.setLanguageCode(50, 31);
                profile.LEX_FILE_NAME = "InzBrCn.lex";
            } else if(languageType == 3){
                engine.setLanguageCode(0, 31);
                profile.LEX_FILE_NAME = "InzBrKr.lex";
            }

            // The lists are rebuilt because LEX_FILE_NAME may have just changed for the language.
            // This setDomain result is not stored in resultInt.
            crmPaths = new Vector<String>();
            lexPaths = new Vector<String>();

            crmPaths.add(CommonUtils.saveDataFile(activity, profile.CRM_FILE_NAME, false));
            lexPaths.add(CommonUtils.saveDataFile(activity, profile.LEX_FILE_NAME, false));

            engine.setDomain(20, crmPaths, lexPaths);
        }

        CommonUtils.log("d", "mleader setDomain resultInt = " + resultInt);

        // Configuration, like the domain, is chosen by type. The deep-learning setting is written
        // as "2" when on and "0" when off, and CAPTURE_GUIDE_ONLY is consulted only for types not
        // named in the earlier branches.
        if (recogType == 1 || recogType == 3) {
            engine.setConfigurations(10, 5003,
                    MIDReaderProfile.getInstance().USE_DEEP_LEARNING ? "2" : "0");
        } else if (recogType == 8) {
            profile.USE_DEEP_LEARNING = false;

            engine.setConfigurations(10, 5002, "paper");
            engine.setConfigurations(10, 5003, "0");
        } else if (recogType == 10) {
            profile.USE_DEEP_LEARNING = false;

            engine.setConfigurations(50, 5002, "paper");
        } else if (recogType == 17) {
            profile.USE_DEEP_LEARNING = false;
            // Type 17 reuses the path lists built above with the profile's current CRM and lexicon
            // names.
            int temp = engine.setDomain(70, crmPaths, lexPaths);

            CommonUtils.log("v", "mleader setDomain = " + temp);

            engine.setConfigurations(10, 5003, "0");

            temp = engine.setConfigurations(70, 5006, "1 2 5");
            CommonUtils.log("i", "mleader default SPLIT CARD ! " + temp);

            resultInt = engine.setConfigurations(70, 5007, "8");
            CommonUtils.log("i", "mleader default DEV_VER ! " + resultInt);
            // In test mode the defaults just set are overwritten with the values from
            // setEngineParams.
            if (profile.ENGINE_TEST_MODE) {
                CommonUtils.log("i", "mleader SPLITS! " + engineSplits);
                temp = engine.setConfigurations(70, 5006, engineSplits);
                CommonUtils.log("v", "mleader credit setConfiguration1 = " + temp);

                CommonUtils.log("i", "mleader DEVVER! " + engineDevVer);
                resultInt = engine.setConfigurations(70, 5007, engineDevVer);
                CommonUtils.log("v", "mleader credit setConfiguration2 `1  = " + resultInt);
            }

        } else if (profile.CAPTURE_GUIDE_ONLY) {
            profile.USE_DEEP_LEARNING = false;
            engine.setConfigurations(10, 5002, "true");

        } else {
            engine.setConfigurations(10, 5003,
                    profile.USE_DEEP_LEARNING ? "2" : "0");
            engine.setConfigurations(11, 5004, "true");
        }
        CommonUtils.log("d", "mleader setConfiguration resultInt = " + resultInt);

        // Types 5, 6, 18 and 19 turn deep learning off and allow preview widths up to 4208; all
        // other types are capped at 2048.
        if (recogType == 6
                || recogType == 5
                || recogType == 18
                || recogType == 19
        ) {
            MIDReaderProfile.getInstance().USE_DEEP_LEARNING = false;

            cameraHandler.setPreviewSizeMaxWidth(4208);
        } else {
            cameraHandler.setPreviewSizeMaxWidth(profile.SET_USE_FLEXIBLE_RESOLUTION ? 2048
                    : 2048);
        }
    }

    /**
     * The beep sound pool is released here, and onResume() creates it again while the profile flag
     * is set.
     */
    public void onPause() {
        CommonUtils.log("e", "mleader onPause()");
        // Stops only the preview; the camera and engine stay allocated until release().
        cameraHandler.stopCameraPreview();
        if (MIDReaderProfile.getInstance().SET_USE_BEEP_SOUND) {
            BeepSoundPool.getInstance().releaseSoundPool();
        }
    }

    /**
     *
     * @param cameraStoppedByUser
     */
    public void onPause(boolean cameraStoppedByUser) {
        // The stop flag is set before pausing so that a camera-open notification arriving later
        // stops the preview again.
        CameraStatus.cameraStoppedByUser = cameraStoppedByUser;
        onPause();
    }

    /**
     * 프리뷰를 멈췄다가 다시 시작하고 버튼을 활성화한다.
     */
    public void onRestart() {
        // Stops and restarts the preview, which also clears the in-progress flag, and then
        // re-enables the capture button that a tap disabled.
        onPause();
        onResume();
        setButtonsEnabled(true);
    }

    /**
     * 비프음 준비 후 카메라 프리뷰를 시작한다.
     */
    public void onResume() {
        CommonUtils.log("e", "mleader onResume()");
        // If the sound pool cannot be created, beeps are turned off in the shared profile and stay
        // off for later resumes too.
        if (MIDReaderProfile.getInstance().SET_USE_BEEP_SOUND) {
            boolean soundResult = BeepSoundPool.getInstance().createSoundPool(
                    activity.getApplicationContext());
            if (!soundResult) {
                MIDReaderProfile.getInstance().SET_USE_BEEP_SOUND = false;
            }
        }
        // The next-shot option is enabled only for recognition type 2.
        RecognizeResult.getInstance().setEnableNextShot(2 == recogType);
        CommonUtils.log("i", "mleader onResume StartPreview");
        cameraHandler.startCameraPreview();
        cameraHandler.setCameraPreviewOrientation();
        cameraHandler.onResume();
        // Cleared last so that taps and preview frames are accepted again after a resume.
        previewRecogInProgress = false;
    }

    /**
     *
     * @param cameraResumed
     */
    public void onResume(boolean cameraResumed) {
        // Resuming with false marks the camera as stopped by the user, so the next open
        // notification halts the preview.
        CameraStatus.cameraStoppedByUser = !cameraResumed;
        onResume();
    }

    /**
     * 프리뷰 해상도에 맞춰 레이아웃 크기를 조정하고 오버레이 뷰를 추가한다.
     */
    public void initLayout() {
        // Returns without changes when the handler has no preview resolution yet.
        Point resolution = cameraHandler.getPreviewResolution();

        if (resolution == null) return;

        int cw = resolution.x;
        int ch = resolution.y;
        CommonUtils.log("d", "camera preview resolution Width : (" + cw + "), " + " Height : (" + ch + ")");
        CommonUtils.log("d", "camera picture resolution Width : (" + cameraHandler.getPictureSize().x + "), " + "Height :(" + cameraHandler.getPictureSize().y);


        DisplayMetrics dm = new DisplayMetrics();
        // Real metrics include system bar areas, so the layout is sized against the full display.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);

        int dw = dm.widthPixels;
        int dh = dm.heightPixels;

        CommonUtils.log("d", "camera preview layout Width : (" + dw + "), " + "Height : (" + dh + ")");

        ViewGroup.LayoutParams lp = previewLayout.getLayoutParams();

        // Fills the layout params from the preview and display sizes; the result is applied on the
        // next line.
        CommonUtils.getCameraScreenSize(cw, ch, dw, dh, lp);

        previewLayout.setLayoutParams(lp);

        try {
            if (overlayView != null) {
                // The overlay is detached first when it is already a child, so that adding it
                // again puts it last and draws it above the preview.
                if (previewLayout.findViewById(overlayView.getId()) == overlayView) {
                    previewLayout.removeView(overlayView);
                }
                previewLayout.addView(overlayView);
            }
        } catch (Exception e) {
            // Android's addView throws when the view already has a different parent. Such failures
            // are reported to the move listener with a null rect.
            moveListener.callback(null, -1979019264);
            if (MIDReaderProfile.getInstance().DEBUGABLE) {
                e.printStackTrace();
            } else {
                CommonUtils.log("e", "error 2.5");
            }
        }
    }

    /**
     * 레이아웃 생성
     *
     * @param btn
     * @param cameraOverlay
     * @param previewLayoutId
     */
    public void initLayout(View btn, CameraOverlayView cameraOverlay,
                           int previewLayoutId) {
        // Must run before anything that uses the button or layout; setButtonsEnabled is a no-op
        // until the button is set here.
        captureButton = btn;
        captureButton.setOnClickListener(this);
        overlayView = cameraOverlay;

        previewLayout = (FrameLayout) activity.findViewById(previewLayoutId);
        // Clears the container before adding the camera preview, so calling this again starts from
        // an empty layout.
        previewLayout.removeAllViews();
        previewLayout.addView(cameraHandler.getPreview());

        layoutPending = false;
        // Posting defers sizing until after the view is attached. If the camera is still closed,
        // the flag makes onCameraOpened finish the job instead.
        previewLayout.post(new Runnable() {
            @Override
            public void run() {
                if (!cameraOpened) {
                    layoutPending = true;
                    return;
                }
                initLayout();
            }
        });
    }

    /**
     * 프리뷰 인식 또는 촬영이 진행 중인지 여부
     */
    public boolean isPreviewRecogInProgress() {
        return previewRecogInProgress;
    }

    /**
     * 엔진 해제 메시지를 보낸다. 28 미만에서는 500ms 지연 후 보낸다.
     */
    public void release() {
        CommonUtils.log("i", "mleader recognize release()");
        // Below API 28 the release message goes out 500 ms later; from 28 on it is sent at once.
        // Either way the fail count is cleared right away. The in-progress flag is left for the
        // handler, which waits one more round while it is set.
        if (Build.VERSION.SDK_INT < 28) {
            if (handler != null) {
                final Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(MSG_RELEASE_ENGINE);
                    }
                };

                handler.postDelayed(r, 500);
            }
        } else {
            handler.sendEmptyMessage(MSG_RELEASE_ENGINE);
        }

        // Runs at once, while the engine release happens later through the handler.
        clearPreviewRecogFailCnt();
    }

    /**
     * 리소스와 카메라 레퍼런스를 해제한다.
     */
    public void releaseEngine() {
        CommonUtils.log("i", "mleader recognize releaseEngine()");
        // Disabling preview recognition first makes any later completion callback end without
        // restarting the loop.
        setPreviewPictureRecogEnable(false);

        if (null != engine) {
            engine.release();
        }
        if (cameraHandler != null) {
            cameraHandler.releaseCamera();
        }

    }

    /**
     * 프리뷰 인식 실패 횟수 초기화
     */
    public void clearPreviewRecogFailCnt() {
        previewRecogFailCount = 0;
    }

    /**
     * 카메라 프리뷰 재시작
     */
    public void resumeCameraPreview() {
        cameraHandler.startCameraPreview();
    }

    /**
     *
     * @param enable
     */
    public void setAutoCaptureEnable(boolean enable) {
        if(cameraHandler != null){
            cameraHandler.setAutoCaptureEnable(enable);
        }
        // The flag is stored as well as forwarded, because onCreate and onStartCameraPreview read
        // it.
        autoCaptureEnabled = enable;
    }

    /**
     * AutoCapture Threshold 설정
     * @param value
     */
    public void setAutoCaptureThreshold(float value) {
        // Changes only the inner threshold; the outer one has its own setter.
        AUTO_CAPTURE_THRESHOLD_INNER = value;
    }

    public void setAutoCaptureThresholdOuter(float value) {
        AUTO_CAPTURE_THRESHOLD_OUTER = value;
    }

    /**
     * 자동 촬영 대기 시간 설정
     *
     * @param delayTime
     */
    public void setAutoCaptureWaitTime(int delayTime) {
        AUTO_CAPTRUE_WAIT_TIME = delayTime;
    }

    /**
     * Button Enabled 설정
     * @param enable
     */
    public void setButtonsEnabled(boolean enable) {
        // Both branches do nothing while no capture button has been set.
        if (enable) {
            if (captureButton == null) return;
            captureButton.setEnabled(true);
        } else {
            if (captureButton == null) return;
            captureButton.setEnabled(false);
        }
    }

    /**
     * 사용하지 않음. 아무 동작도 하지 않는다.
     *
     * @param enable
     */
    @Deprecated
    public void setFocusAndTakePictureEnable(boolean enable) {

    }

    /**
     * Flash Mode 설정
     * @param flashMode
     */
    public void setFlashMode(String flashMode) {
        if(cameraHandler != null){
            cameraHandler.setFlashMode(flashMode);
        }
    }

    /**
     * 가이드 라인
     *
     * @param rect
     * @param passportRect
     */
    public void setGuideRect(Rect rect, Rect passportRect) {
        // The second rect is handed to tasks as their alternative guide; both are read when each
        // task starts.
        guideRect = rect;
        guideRectAlt = passportRect;
    }

    /**
     * 인식 언어 타입 설정
     * @param langType
     */
    public void setLanguageType(int langType) {
        languageType = langType;
    }

    /**
     * MRZ 영역 설정
     * @param mrvRoi
     */
    public void setMrzRoi(Rect mrvRoi) {
        mrzRoi = mrvRoi;
    }

    /**
     * Picture Desired Resolution
     * @param desireResol
     */
    public void setPictureDesireResolution(int desireResol) {
        desireResol = normalizeDesireResolution(desireResol);
        // The value is passed on unchanged to the camera handler.
        cameraHandler.setPictureDesireResolution(desireResol);
    }

    public void setPreviewCallbackListener(PreviewCallbackListener listener) {
        cameraHandler.setPreviewCallbackListener(listener);
    }

    public void setEngineParams(String splits, String devVer) {
        engineSplits = splits;
        engineDevVer = devVer;
    }

    /**
     * 프리뷰 인식 사용 여부 설정
     *
     * @param value
     */
    public void setPreviewPictureRecogEnable(boolean value) {
        // Stored only; onCreate copies it to the camera handler, so changing it after onCreate
        // affects only this class's own decisions.
        previewPictureRecogEnabled = value;
    }

    /**
     * PreviewRecognizeListener 설정
     * @param listener
     */
    public void setPreviewRecognizeListener(
            PreviewRecognizeListener listener) {
        previewRecognizeListener = listener;
    }

    public void setRecogType(int type) {
        recogType = type;
    }

    /**
     * StartCameraFailedListener 설정
     * @param mlStartMleaderFailedListener
     */
    public void setStartCameraFailedListener(
            StartCameraFailedListener mlStartMleaderFailedListener) {
        startCameraFailedListener = mlStartMleaderFailedListener;
    }

    /**
     * 사진 촬영 딜레이 시간 설정
     * @param time
     */
    public void setTakePictureDelayTime(int time) {
        // Read each time the preview starts, so a new value applies from the next preview start.
        TAKE_PICTURE_DELAY_TIME = time;
    }

    /**
     * TakePictureFailedListener
     * @param mlTakePictureFailedListener
     */
    public void setTakePictureFailedListener(
            TakePictureFailedListener mlTakePictureFailedListener) {
        takePictureFailedListener = mlTakePictureFailedListener;
    }

    /**
     * 카메라 프리뷰를 멈춘다. 다시 시작하려면 resumeCameraPreview() 를 호출한다.
     */
    public void stopCameraPreview() {
        cameraHandler.stopCameraPreview();
    }

    /**
     * 사진 촬영
     */
    public void takePicture() {
        // Unlike onClick, this skips the debounce, the in-progress flag and button disabling.
        cameraHandler.mlTakePicture();
    }

    /**
     * StartCameraFailedListener interface
     * Start Camera 실패 시 실행되는 인터페이스 listener.
     */
    public static interface StartCameraFailedListener {
        public abstract void callback();
    }


    /**
     * PreviewPassportRecognizeListener interface
     */
    public static interface PreviewPassportRecognizeListener {
        public abstract void callback();
    }

    /**
     * PreviewCallbackListener Interface
     */
    public static interface PreviewCallbackListener {
        public abstract void onPreviewImage(final byte[] data, final int w, final int h);
    }

    /**
     * MoveToRecognizeActivityListener interface
     * Activity 로 넘어갈 때 처리되는 Listener
     */
    public static interface MoveToRecognizeActivityListener {
        /**
         * @param guideRect
         * @param resultInt
         */
        public abstract void callback(Rect guideRect, int resultInt);

        /**
         * Called after each preview start, once the initial 500 ms wait and any first shot have
         * been scheduled.
         */
        public abstract void onCameraStarted();
    }

    /**
     * PreviewRecognizeListener interface
     */
    public static interface PreviewRecognizeListener {
        public abstract void onRecognitionStarted();


        public abstract void onRecognitionEnded();
    }

    /**
     * PreviewRecognizeCheckListener interface
     */
    public static interface PreviewRecognizeCheckListener extends
            PreviewRecognizeListener {
        /**
         * Called only when the engine reported a valid result; returning false counts toward the
         * failure limit.
         */
        public abstract boolean onCheckValidation();

        /**
         * Called once the failure count reaches the profile's limit; recognition is not restarted
         * afterwards.
         */
        public abstract void onRecognitionFailed(int recogType, int errorCode);
    }

    public static interface PreviewRecognizeResultListener extends PreviewRecognizeListener{
        /**
         * Called only for result code 20, with the raw result bytes; recognition then continues.
         */
        public abstract void onRecognitionFailed(int errorCode, byte[] result);
    }

    /**
     * TakePictureFailedListener interface
     *  TakePicture 실패 시 실행되는 인터페이스 listener.
     */
    public static interface TakePictureFailedListener {
        public abstract void callback();
    }

    /**
     * These static accessors let the anonymous listeners and other callers read or change the
     * instance state through an explicit reference.
     */
    public static StartCameraFailedListener getStartCameraFailedListener(CameraPreviewInterface cpi){
        return cpi.startCameraFailedListener;
    }

    public static TakePictureFailedListener getTakePictureFailedListener(CameraPreviewInterface cpi){
        return cpi.takePictureFailedListener;
    }

    public static MoveToRecognizeActivityListener getMoveListener(CameraPreviewInterface cpi){
        return cpi.moveListener;
    }

    public static int getRecogType(CameraPreviewInterface cpi){
        return cpi.recogType;
    }

    public static CameraHandler getCameraHandler(CameraPreviewInterface cpi){
        return cpi.cameraHandler;
    }

    public static Handler getHandler(CameraPreviewInterface cpi){
        return cpi.handler;
    }

    public static boolean isPreviewPictureRecogEnabled(CameraPreviewInterface cpi){
        return cpi.previewPictureRecogEnabled;
    }

    public static boolean isTakePictureOnStart(CameraPreviewInterface cpi){
        return cpi.takePictureOnStart;
    }

    public static int incrementPreviewRecogFailCount(CameraPreviewInterface cpi){
        // Post-increment returns the count before the increment; callers read the updated value
        // through getPreviewRecogFailCount instead.
        return cpi.previewRecogFailCount++;
    }

    public static int getPreviewRecogFailCount(CameraPreviewInterface cpi){
        return cpi.previewRecogFailCount;
    }

    public static boolean isLayoutPending(CameraPreviewInterface cpi){
        return cpi.layoutPending;
    }

    public static boolean setLayoutPending(CameraPreviewInterface cpi, boolean pending){
        cpi.layoutPending = pending;
        return pending;
    }

    public static boolean isAutoCaptureEnabled(CameraPreviewInterface cpi){
        return cpi.autoCaptureEnabled;
    }

    public static boolean isCameraOpened(CameraPreviewInterface cpi){
        return cpi.cameraOpened;
    }

    public static PassportPreviewRecogTask.RecognitionCallback getRecognitionCallback(CameraPreviewInterface cpi){
        return cpi.recognitionCallback;
    }

    public static Rect getGuideRect(CameraPreviewInterface cpi){
        return cpi.guideRect;
    }

    public static Rect getGuideRectAlt(CameraPreviewInterface cpi){
        return cpi.guideRectAlt;
    }

    public static IZMobileleader getEngine(CameraPreviewInterface cpi){
        return cpi.engine;
    }

    public static PreviewRecognizeListener getPreviewRecognizeListener(CameraPreviewInterface cpi){
        return cpi.previewRecognizeListener;
    }

    public static FrameLayout getPreviewLayout(CameraPreviewInterface cpi){
        return cpi.previewLayout;
    }

    public static Rect getMrzRoi(CameraPreviewInterface cpi){
        return cpi.mrzRoi;
    }

    public static Activity getActivity(CameraPreviewInterface cpi){
        return cpi.activity;
    }

    public static CameraOverlayView getOverlayFrom(CameraPreviewInterface cpi) {
        return cpi.overlayView;
    }
}
