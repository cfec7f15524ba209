/*
 * Fixed SDK error codes, each with a user-facing Korean message and an English detail that
 * getDebug prefixes with the constant name.
 */
package com.zenvatra.saib.util.log;

/** The SDK's own error codes: code, message for the user, detail and debug text. */
public enum AIBEcodeConst {
    /**
     * ecode repeats the constant name, so either one identifies the error.
     */
    ERR_MAMSG_INI00000("ERR_MAMSG_INI00000", "엔진 초기화에 실패했습니다.", "engine initialization failed"),
    ERR_MAMSG_INI10320("ERR_MAMSG_INI10320", "엔진 정보를 만들지 못했습니다.", "engine information could not be built"),
    ERR_MAMSG_SCR99999("ERR_MAMSG_SCR99999", "메모리가 부족합니다.", "out of memory");

    private final String ecode;
    private final String errMsg;
    private final String eMsg;

    AIBEcodeConst(String ecode, String errMsg, String eMsg) {
        this.ecode = ecode;
        this.errMsg = errMsg;
        this.eMsg = eMsg;
    }

    public String getEcode() {
        return ecode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getEMsg() {
        return eMsg;
    }

    public String getDebug() {
        // For example, ERR_MAMSG_SCR99999 gives ERR_MAMSG_SCR99999: out of memory.
        return name() + ": " + eMsg;
    }
}
