/*
 * Subtype of SGException; wrapping a cause copies only the cause's message, or null for a null
 * cause, rather than its toString.
 */
package com.sg.welleza.api.exception;

/** A failure of the certificate toolkit. */
public class SGCertificateException extends SGException {
    public SGCertificateException(String message) {
        super(message);
    }

    public SGCertificateException(String message, Throwable cause) {
        super(message, cause);
    }

    public SGCertificateException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
