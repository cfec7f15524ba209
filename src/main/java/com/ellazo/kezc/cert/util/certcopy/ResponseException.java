package com.ellazo.kezc.cert.util.certcopy;

/**
 * A relay call that could not be made or that answered with an HTTP error.
 */
public class ResponseException extends Exception {
    public ResponseException(String message) {
        super(message);
    }
}
