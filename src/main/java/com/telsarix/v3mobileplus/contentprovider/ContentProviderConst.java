/*
 * Holds the shared constants for talking to the external content provider: the base URI used for
 * every insert, three query URIs for reading scan results, the ContentValues keys that mark each
 * command, and the integer codes that a SCAN_DONE broadcast carries to select which result to
 * read. ContentProviderManager builds every request from these keys and switches on the DETECTED_
 * codes.
 */
package com.telsarix.v3mobileplus.contentprovider;

public class ContentProviderConst {
    /**
     * Every insert in ContentProviderManager targets this base URI, so the keys placed in the
     * values are what differ between commands.
     */
    public static final String CONTENT_PROVIDER_URI = "content://com.telsarix.v3mobileplus.provider";
    /**
     * These query URIs are read after a SCAN_DONE broadcast, one for each DETECTED_ code from 1 to
     * 3.
     */
    public static final String CONTENT_QUERY_MALWARE = "content://com.telsarix.v3mobileplus.provider/scan";
    public static final String CONTENT_QUERY_ROOTCHECK = "content://com.telsarix.v3mobileplus.provider/root";
    public static final String CONTENT_QUERY_THREAT = "content://com.telsarix.v3mobileplus.provider/threat";

    public static final String CONTENT_VALUE_COMMAND = "command";
    public static final String CONTENT_VALUE_INTRO_TYPE = "introType";
    public static final String CONTENT_VALUE_LICENSEKEY ="license";
    public static final String CONTENT_VALUE_OPTIONSELEMENT ="optionElement";
    public static final String CONTENT_VALUE_PACKAGENAME ="pkgName";

    /**
     * ROOTCHECK_OPTION and THREATAPP_OPTION share the key "option"; they never meet in one request
     * because each start command builds its own map.
     */
    public static final String CONTENT_VALUE_ROOTCHECK_OPTION ="option";
    public static final String CONTENT_VALUE_ROOTCHECK_PERMISSION_CHECK ="checkRootCheckerPermission";
    public static final String CONTENT_VALUE_ROOTCHECK_PERMISSION_REQ ="requestRootCheckerPermission";
    public static final String CONTENT_VALUE_ROOTCHECK_START ="startRoot";

    public static final String CONTENT_VALUE_SECUREVIEW_DETECTION = "setSecureViewDetection";
    public static final String CONTENT_VALUE_SECUREVIEW_DEVICEID = "deviceId";
    public static final String CONTENT_VALUE_SECUREVIEW_IS_DETECTION_ENABLE = "isSecureViewDetectionEnable";
    public static final String CONTENT_VALUE_SECUREVIEW_SET_DEVICEID = "setSecureViewDeviceId";

    public static final String CONTENT_VALUE_THREATAPP_IS_USABLE = "isThreatAppUsable";
    public static final String CONTENT_VALUE_THREATAPP_OPTION = "option";
    public static final String CONTENT_VALUE_THREATAPP_PERMISSION_CHECK = "checkThreatAppPermission";
    public static final String CONTENT_VALUE_THREATAPP_PERMISSION_REQ = "requestThreatAppPermission";
    public static final String CONTENT_VALUE_THREATAPP_START = "startThreat";

    /**
     * Values of the "scan" extra in SCAN_DONE; codes 1 to 3 trigger a query of the matching URI,
     * while 4 carries a status code and an optional profile JSON in the broadcast itself.
     */
    public static final int DETECTED_MARWARE = 1;
    public static final int DETECTED_ROOT = 2;
    public static final int DETECTED_THREAT = 3;
    public static final int DETECTED_STATUS = 4;

    /**
     * scanType values for startThreatAppScanWithCP; type 2 is sent only after the threat-app
     * permission check returns 0.
     */
    public static final int TYPE_THREATAPPSCAN = 1;
    public static final int TYPE_THREATAPPSCAN_WITH_INFO = 2;

}
