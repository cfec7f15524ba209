/*
 * Holds shared constants: the build mode that KicaUtil reads to pick its AES key and IV, string
 * names for values, numeric and string codes for the three auth types, and keypad safe-mode codes.
 * Apart from LIB_MODE, TAG-like fields here are public static but not final, so any code can
 * reassign them at run time and every reader sees the change.
 */
package com.ellazo.kezc.util;

public class KicaDefine {


    /**
     * Fixed at compile time; KicaUtil.getAesKey and getAesIv take one branch only for REAL and
     * share the other for DEV, STAGE and TEST, so changing this switches the key used to encrypt
     * and decrypt.
     */
    public static final MODE LIB_MODE = MODE.TEST;

    public enum MODE { DEV, STAGE, REAL, TEST; }

    /**
     * KEY_DN and KEY_SUBJECTDN hold the same text "subjectDN", so they match each other in any
     * comparison by value, while KEY_AUTHCODE ("authCd") and KEY_IMPORTCODE ("authCode") do not.
     */
    static public String KEY_REFNUMBER = "refNo";
    static public String KEY_AUTHCODE = "authCd";
    static public String KEY_DN = "subjectDN";
    static public String KEY_TELCOTXID = "telcoTxId";
    static public String KEY_CERTTXID = "certTxId";
    static public String KEY_UNIQUEKEY = "uniqueValue";
    static public String KEY_OSTYPE = "deviceOsTycd";
    static public String KEY_DEVICEID = "deviceId";
    static public String KEY_PHONENUMBER = "phoneNo";
    static public String KEY_TELCOTYPE = "telcoTyCd";
    static public String KEY_SERVERURL = "serverURL";
    static public String KEY_ACCESSKEY = "Authorization";
    static public String KEY_SUBJECTDN = "subjectDN";
    static public String KEY_CERTSERIAL = "certSerialNo";
    static public String KEY_REQTXID = "reqTxId";
    static public String KEY_SIGNTYPE = "signTargetTycd";
    static public String KEY_SIGNTARGET = "signTarget";
    static public String KEY_SIGN = "digitalSignature";
    static public String KEY_AUTHTYPE = "authType";
    static public String KEY_CERTPATH = "certPath";
    static public String KEY_AUTHPASS = "authPassword";
    static public String KEY_CERTIFICATE = "certInfomation";
    static public String KEY_URL = "url";
    static public String KEY_IMPORTCODE = "authCode";
    static public String KEY_CERT_ENC_DATA = "encData";
    static public String KEY_RANDOMKEY = "randomKey";
    static public String KEY_SAFEMODE = "keypadSafeMode";
    static public String CA_IP = "caIp";
    static public String CA_PORT = "caPort";

    static public String KEY_WB_SignCert = "signcert";
    static public String KEY_WB_EncKey = "enckey";

    static public String KEY_SP_Patch = "isIMEIPatch";

    // auth type no
    public static int TYPE_PIN = 0;
    /**
     * The numbers 0, 1 and 2 here mirror the strings "0", "1" and "2" in AUTH_TYPE_* below; adding
     * a type means extending both sets in step.
     */
    public static int TYPE_PATTERN = 1;
    public static int TYPE_BIO = 2;

    // auth string
    public static String AUTH_TYPE_PIN = "0";
    public static String AUTH_TYPE_PATTERN = "1";
    public static String AUTH_TYPE_BIO = "2";

    public static String accessRestrict = "AccessRestrictions";

    /**
     * Safe-mode codes are strings, so they match only by exact text.
     */
    public static String KEYPAD_SAFE_MODE_NONE = "0";
    public static String KEYPAD_SAFE_MODE_RAON = "10";

}
