package com.alnolia.fido.uaf.auth.common;

/**
 * A failure inside the authenticator: TLV encoding or decoding, keys, crypto.
 */
public class AuthException extends Exception {
    private static final long serialVersionUID = 1L;

    public AuthException() {
        super();
    }

    public AuthException(String message) {
        super(message);
    }
}
