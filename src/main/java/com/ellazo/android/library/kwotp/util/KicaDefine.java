/*
 * Shared constants for the library: a fixed server mode, string key names, authentication type
 * codes, keypad safe-mode values and a bio result code. Everything except LIB_MODE is a non-final
 * static, so any code can reassign it at runtime.
 */
package com.ellazo.android.library.kwotp.util;

public class KicaDefine {

    public enum  ServerMode {
        DEV,
        STAGE,
        REAL,
        TEST
    }
    /**
     * Final and compile-time fixed to TEST; changing the mode means editing this line.
     */
    public static final ServerMode LIB_MODE = ServerMode.TEST;

    public static String KEY_DEVICEID = "deviceId";
    public static String KEY_AUTHTYPE = "authType";
    public static String KEY_CERT_ENC_DATA = "encData";
    public static String KEY_RANDOMKEY = "randomKey";
    public static String KEY_SAFEMODE = "keypadSafeMode";
    public static String KEY_USER_ID = "keyUserId";

    public static String CA_IP = "caIp";
    public static String CA_PORT = "caPort";
    public static String KEY_WB_SignCert = "signcert";
    public static String KEY_WB_EncKey = "enckey";
    public static String KEY_SP_Patch = "isIMEIPatch";

    /**
     * These int codes carry the same values as the AUTH_TYPE_* strings below: 0 and "0" for PIN, 1
     * and "1" for pattern, 2 and "2" for bio.
     */
    public static int TYPE_PIN          = 0x00;
    public static int TYPE_PATTERN      = 0x01;
    public static int TYPE_BIO         = 0x02;

    public static String  AUTH_TYPE_PIN   = "0";
    public static String  AUTH_TYPE_PATTERN   = "1";
    public static String  AUTH_TYPE_BIO  = "2";

    public static String accessRestrict = "AccessRestrictions" ;

    /**
     * Safe-mode values are strings, so compare them with equals and not by number.
     */
    public static String KEYPAD_SAFE_MODE_NONE = "0";
    public static String KEYPAD_SAFE_MODE_RAON = "10";

    public static int BIO_RESULT_ERROR = 5;
}
