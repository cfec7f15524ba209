/*
 * Toolkit failure of a cryptographic operation; wrapping a cause reuses its bare message, and a
 * null cause gives a null message.
 */
package com.sg.welleza.api.exception;

/** A failure of the certificate toolkit. */
public class SGCryptoException extends SGException {
    public SGCryptoException(String message) {
        super(message);
    }

    public SGCryptoException(String message, Throwable cause) {
        super(message, cause);
    }

    public SGCryptoException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
