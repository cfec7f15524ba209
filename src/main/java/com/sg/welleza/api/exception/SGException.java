/*
 * Base toolkit exception; wrapping a cause alone takes the cause's toString as message, unlike the
 * subclasses' bare message.
 */
package com.sg.welleza.api.exception;

/** A failure of the certificate toolkit. */
public class SGException extends Exception {
    public SGException(String message) {
        super(message);
    }

    public SGException(String message, Throwable cause) {
        super(message, cause);
    }

    public SGException(Throwable cause) {
        super(cause);
    }
}
