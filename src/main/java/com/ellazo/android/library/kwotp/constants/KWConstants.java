/*
 * Lists result codes with Korean user messages, mostly grouped by leading digit: 1xxx common, 2xxx
 * PIN, 3xxx pattern, 4xxx biometric, 5xxx inquiry and deregistration, 6xxx OTP deletion. Biometric
 * copies getCode and getMessage of a chosen constant into a KWResult. The class also holds fixed
 * flag strings.
 */
package com.ellazo.android.library.kwotp.constants;

public enum KWConstants {
    // COMMON
    KW_CODE_SUCCESS("1", "성공"),
    /**
     * Success and fail use the one-character codes "1" and "0", unlike the four-digit codes below.
     */
    KW_CODE_FAIL("0", "실패"),
    KW_CODE_INVALID_USER("1001", "등록된 사용자가 아닙니다."),
    KW_CODE_INVALID_PARAMETER("1002", "필수값이 존재하지 않습니다."),
    KW_CODE_MAKE_UAFMESSAGE_FAIL("1003", "데이터 생성에 실패했습니다."),
    KW_CODE_NOT_REGISTERED_AUTHTYPE("1004", "등록되지 않은 인증수단입니다."),
    KW_CODE_KEYPAD_DECRYPT_FAIL("1005", "키패드 데이터 복호화 중 오류가 발생했습니다."),
    // PIN
    KW_CODE_REG_PIN_FAIL("2001", "핀 등록에 실패하였습니다."),
    KW_CODE_CHANGE_PIN_ACCESS_RESTRICT("2002", "PIN 변경에 실패하였습니다."),
    KW_CODE_DEREGISTER_PIN_ERROR("2003", "PIN은 삭제 할 수 없습니다."),
    KW_CODE_AUTH_PIN_UNKNOWN("2098", "PIN 인증 중 알 수 없는 오류가 발생하였습니다."),
    KW_CODE_CHANGE_PIN_UNKNOWN("2099", "PIN 변경 중 알 수 없는 오류가 발생하였습니다."),

    // PTN
    KW_CODE_REG_PTN_ACCESS_RESTRICT("3001", "패턴 등록에 실패하였습니다."),
    KW_CODE_REG_PTN_UNKNOWN("3097", "패턴 등록 중 알 수 없는 오류가 발생하였습니다."),
    KW_CODE_AUTH_PTN_UNKNOWN("3098", "패턴인증 중 알 수 없는 오류가 발생하였습니다."),

    // BIO
    KW_CODE_REG_BIO_ACCESS_RESTRICT("4001", "생체인증 등록에 실패하였습니다."),
    /**
     * The 42xx codes from here to 4230 are the ones Biometric emits from its precheck and its
     * prompt callbacks.
     */
    KW_CODE_LAERROR_NOT_REG_BIO("4214", "생체인증이 등록되어 있지 않습니다. 등록 후 이용해주세요."),
    KW_CODE_NOT_SUPPORT_FINGER("4216", "생체인증을 지원하지 않는 단말입니다."),
    KW_CODE_LAERROR_APPCANCEL("4217", "앱에서 생체인증을 취소 했습니다."),
    KW_CODE_LAERROR_UNKNOWNERROR("4220", "생체인증 중 알 수 없는 오류 입니다."),
    KW_CODE_LAERROR_BIO_NOT_AVAILABLE("4222", "기기에서 생체 인식을 사용할 수 없으므로 인증을 시작할수 없습니다."),
    KW_CODE_LAERROR_LOCKOUT("4226", "생체 인증에 계속 실패하여 잠금상태가 되었습니다."),/*지문인식 시도 횟수 초과*/
    KW_CODE_LAERROR_TIMEOUT("4230", "생체 인증시간이 초과되었습니다."),// 실행시간 초과

    KW_CODE_REG_BIO_UNKNOWN("4097", "생체인증 등록 중 알 수 없는 오류가 발생하였습니다."),
    KW_CODE_AUTH_BIO_UNKNOWN("4098", "생체인증 중 알 수 없는 오류가 발생하였습니다."),

    // Inquiry
    KW_CODE_INQUIRY_UNKNOWN("5098", "인증수단 조회 중 알 수 없는 오류가 발생하였습니다."),
    KW_CODE_DEREGISTER_UNKNOWN("5099", "인증수단 해지 중 알 수 없는 오류가 발생하였습니다."),

    // 인증수단 해지
    KW_CODE_DEREGISTER_FAIL("6001", "OTP 삭제에 실패하였습니다.");

    /**
     * Codes are strings, so callers compare them with equals, not numerically.
     */
    private final String code;
    private final String message;


    /**
     * Single-letter flags: "t" when an auth type is registered, "f" when it is not.
     */
    public static final String regAuthType = "t";
    public static final String noneRegAuthType = "f";

    /**
     * These three six-character strings differ only in which position holds the 1.
     */
    public static final String uvTfBioFail = "010000";
    public static final String uvTfPatternFail = "000100";
    public static final String uvTfPinFail = "000001";

    /**
     * Enum constructor; every constant supplies both a code and a message.
     */
    KWConstants(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
