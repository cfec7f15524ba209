package com.alnolia.biotp.otp.exception;

/**
 * The OTP key is missing (not downloaded, or removed).
 */
public class OTPKeyNullException extends Exception {
    private static final long serialVersionUID = 1L;

    public OTPKeyNullException(String message) {
        super(message);
    }
}
