package com.selvetra.ks;

/** A socket of KSNet could not be opened or closed. */
public class KSNetException extends Exception {
    public KSNetException(String message, Throwable cause) {
        super(message, cause);
    }
}
