/*
 * Common fields of server responses; retCd starts as an empty string rather than null, unless it
 * is later filled with null.
 */
package com.zentetro.sdk.data.response;

/** 서버 응답 공통: {"success": true, "retCd": "...", "message": "..."} */
public class BaseModel {
    private boolean success;
    private String retCd = "";
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getRetCd() {
        return retCd;
    }

    public String getMessage() {
        return message;
    }
}
