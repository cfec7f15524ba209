/*
 * Checked failure of a CMP exchange; CMPCommand.execute rethrows it as is or wraps any other
 * exception in one.
 */
package com.sg.welleza.api.cmp;

/** A failed certificate management exchange. */
public class CMPException extends Exception {
    public CMPException(String message) {
        super(message);
    }

    public CMPException(String message, Throwable cause) {
        super(message, cause);
    }

    public CMPException(Throwable cause) {
        super(cause);
    }
}
