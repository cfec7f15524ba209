package com.seltavel.cloud;

/** Carries the rule or server code that failed. */
public class InvalidCertificateException extends Exception {
    public final int code;

    public InvalidCertificateException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
