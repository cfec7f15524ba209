package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;

/** Fields every server answer carries: result code (0 = success) and message. */
public class BaseResponse {
    @JsonName("result_code")
    private int resultCode;

    @JsonName("result_msg")
    private String resultMessage;

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }
}
