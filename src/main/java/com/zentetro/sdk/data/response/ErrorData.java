/*
 * Immutable pair of error code and message, both fixed at construction; nothing here checks msg
 * for null.
 */
package com.zentetro.sdk.data.response;

/** 오류 코드(요청 코드)와 메시지 */
public class ErrorData {
    private final int code;
    private final String msg;

    public ErrorData(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
