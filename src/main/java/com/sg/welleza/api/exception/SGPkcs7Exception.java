/*
 * Subtype of SGException that callers can catch apart from the others; wrapping a cause keeps only
 * its message, null for a null cause.
 */
package com.sg.welleza.api.exception;

/** A failure of the certificate toolkit. */
public class SGPkcs7Exception extends SGException {
    public SGPkcs7Exception(String message) {
        super(message);
    }

    public SGPkcs7Exception(String message, Throwable cause) {
        super(message, cause);
    }

    public SGPkcs7Exception(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
