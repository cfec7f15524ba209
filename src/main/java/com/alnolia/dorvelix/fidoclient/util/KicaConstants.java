/*
 * Holds shared constants for authentication results, activity request codes, authenticator type
 * names and preference keys. It also holds mutable static settings (authType, isSilent,
 * expiredFingerDialogTime) that the whole process reads and writes.
 */
package com.alnolia.dorvelix.fidoclient.util;

public class KicaConstants {

    /**
     * The result codes run 0 to 8 as offsets from AUTH_SUCCESS, so changing it shifts every code.
     */
    public final static int AUTH_SUCCESS = 0;;
    public final static int AUTH_USER_CANCEL = AUTH_SUCCESS + 1;
    public final static int AUTH_FAILED = AUTH_SUCCESS + 2;
    public final static int AUTH_EXPIRED_TIMEOUT = AUTH_SUCCESS + 3;
    public final static int AUTH_UNKNOWN_ERROR = AUTH_SUCCESS + 4;
    public final static int AUTH_FINGER_NOT_SUPPORTED = AUTH_SUCCESS + 5;
    public final static int AUTH_FINGER_NOT_ENROLLED = AUTH_SUCCESS + 6;
    public final static int AUTH_SKIP = AUTH_SUCCESS + 7;
    public final static int AUTH_FINGER_FAILED = AUTH_SUCCESS + 8;

    /**
     * Each verification screen has its own request code, so the caller's onActivityResult can tell
     * which one returned.
     */
    public final static int REQUEST_CODE_CHANGE_PIN = 1300;
    public final static int REQUEST_CODE_USER_VERIFICATION = 1500;
    public final static int REQUEST_CODE_USER_PIN_VERIFICATION = 1501;
    public final static int REQUEST_CODE_USER_PATTERN_VERIFICATION = 1502;

    /**
     * Stored auth types are compared with case-sensitive equals against these strings, so stored
     * values must match exactly.
     */
    public final static String SELECT_TYPE_BIO = "Bio";
    public final static String SELECT_TYPE_PIN = "Pin";
    public final static String SELECT_TYPE_PATTERN = "Pattern";
    public static String authType = SELECT_TYPE_PIN;


    public static boolean isSilent = false;

    public static final int PIN_CHANGE_FAIL = 0;
    public static final int PIN_CHANGE_SUCCESS = 1;
    public static final int PIN_CHANGE_NONE = 2;

    public static final String INTENT_AUTHENTICATOR_TYPE = "type";

    public final static String DEFAULT_TYPE = "reg";
    public final static String DEFAULT_USER = "user";
    public final static String DEFAULT_KEYID = "keyid";


    /**
     * The values are FINGER 1, VOICE 2, PIN 3, FINGER_PIN 4 and FINGER_PATTERN 5; the last three
     * are offsets from TYPE_VOICE.
     */
    public final static int TYPE_FINGER = 1;
    public final static int TYPE_VOICE = TYPE_FINGER + 1;
    public final static int TYPE_PIN = TYPE_VOICE + 1;
    public final static int TYPE_FINGER_PIN = TYPE_VOICE + 2;
    public final static int TYPE_FINGER_PATTERN = TYPE_VOICE + 3;


    /**
     * Sent as the "opType" extra to FingerProcessActivity by both finger verification paths in
     * MiraeFingerPrint.
     */
    public final static int OPTYPE_DEREG = 2;

    /**
     * Starts at 60 and is read and written through MiraeFingerPrint's getter and setter.
     */
    public static int expiredFingerDialogTime = 60;

    public static final String[] MODEL_LG = {
            "LG-F600S",
            "LG-F600K",
            "LG-F600L"
    };

    public static final String[] MODEL_VEGA = {
            "IM-A900S",
            "IM-A900K",
            "IM-A900L",
            "IM-A890S",
            "IM-A890K",
            "IM-A890L",
            "IM-A880S"
    };

    public final static String PREFERENCE_KEY_AUTHENTICATOR = "authenticator";
    public final static String FINGER_AUTHENTICATOR_NAME = "finger";
    public final static String VOICE_AUTHENTICATOR_NAME = "voice";
    public final static String PIN_AUTHENTICATOR_NAME = "pin";
    public final static String PATTERN_AUTHENTICATOR_NAME = "pattern";
}
