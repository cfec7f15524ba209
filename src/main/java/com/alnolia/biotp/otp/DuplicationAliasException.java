package com.alnolia.biotp.otp;

/**
 * An OTP key alias that is already registered.
 */
public class DuplicationAliasException extends Exception {
    private static final long serialVersionUID = 1L;

    public DuplicationAliasException(String message) {
        super(message);
    }
}
