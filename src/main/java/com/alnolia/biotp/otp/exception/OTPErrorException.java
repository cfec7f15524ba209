package com.alnolia.biotp.otp.exception;

/**
 * The OTP the client computed differs from the server's.
 */
public class OTPErrorException extends Exception {
    private static final long serialVersionUID = 1L;

    public OTPErrorException(String message) {
        super(message);
    }
}
