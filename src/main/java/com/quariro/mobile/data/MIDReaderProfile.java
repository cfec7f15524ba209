/*
 * Holds one process-wide set of mutable recognition settings, covering screen direction, data
 * files, auto capture, image saving and recognition thresholds. Callers fetch the single instance
 * and read or change its public fields directly, so a change is seen by every later reader.
 */
package com.quariro.mobile.data;

import android.graphics.Rect;
import android.util.DisplayMetrics;

/**
 * 인식 설정값 (화면 방향, 데이터 파일, 자동 촬영, 저장 옵션)
 */
public class MIDReaderProfile {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final MIDReaderProfile INSTANCE = new MIDReaderProfile();

    public static MIDReaderProfile getInstance() {
        return INSTANCE;
    }

    public boolean DEBUGABLE = false;
    public boolean SET_USER_SCREEN_PORTRAIT = true;
    public boolean SET_USE_BEEP_SOUND = true;
    public boolean SET_USE_FLEXIBLE_RESOLUTION = false;
    public boolean USE_DEEP_LEARNING = false;
    public boolean FIND_EDGE_ON_PREVIEW = true;
    public boolean FIND_EDGE_WITH_GUIDE_RECT = false;
    public boolean CAPTURE_GUIDE_ONLY = false;
    public boolean CHECK_PASSPORT_CHECKSUM = true;
    public boolean NEED_ENC_TEXT_DATA = false;
    public boolean ENGINE_TEST_MODE = false;
    public boolean ONLY_CAPTURE_IMAGE_MODE = false;
    public boolean SAVE_IMAGE_MODE = false;
    public boolean SAVE_IMAGE_ALL = false;
    public boolean HAS_LICENSE_NUMBER_KR = true;

    public int IMAGE_ROTATE_DEGREE = 0;
    public int PASS_FRAMES_PER_USE = 2;
    public int PREVIEW_RECOG_FAIL_CNT_LIMIT = 3;
    public int OCR_SUITABLE_SENSITIVITY = 50;
    public int OCR_PAGEUTIL_MAX_CAND_REGION = 3;
    public int ISGRAY_CHECK_PIXEL_SPACING = 4;
    public float ISGRAY_DETERMINE_RATIO = 0.9f;
    public float MAX_ASPECT_RATIO = 1.8f;
    public float MIN_ASPECT_RATIO = 1.4f;
    public int COMPRESSION_QUALITY_FOR_RECOG_RESULT_IMAGE = 90;

    public String CRM_FILE_NAME = "InzIdKr.crm";
    public String LEX_FILE_NAME = "InzIdKr.lex";
    public String USE_FORM_LIST = "formlist.xml";
    /**
     * Folder under the app files folder where CommonUtils.saveOriginRawImage writes
     * origin_raw.jpg.
     */
    public String SAVE_IMAGE_FOLDER = "ocr";

    /**
     * Both stay null until other code assigns them, so readers must handle null.
     */
    public Rect CROP_POINT_RECT;
    public DisplayMetrics DISPLAY_SIZE;
}
