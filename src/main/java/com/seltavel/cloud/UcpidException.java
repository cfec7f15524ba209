package com.seltavel.cloud;

/** Carries the rule or server code that failed. */
public class UcpidException extends Exception {
    public final int code;

    public UcpidException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
