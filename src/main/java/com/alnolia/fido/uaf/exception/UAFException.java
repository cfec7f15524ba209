/*
 * Checked exception carrying an integer code and an optional reason. Its message is looked up in
 * StatusCode for codes above 10 and in ErrorCode otherwise, and the reason is appended directly
 * with no separator.
 */
package com.alnolia.fido.uaf.exception;

import com.alnolia.fido.uaf.application.StatusCode;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * UAF Exception Class
 */
@SuppressWarnings("JavaDoc")
public class UAFException extends Exception {
    private static final long serialVersionUID = 1L;
    private final Logger Log = Logger.getLogger("UAFException");

    private int exceptionCode;
    private String errorReason;

    public UAFException(int exceptionCode) {
        this.exceptionCode = exceptionCode;
    }

    public UAFException(int exceptionCode, String errorReason) {
        this.exceptionCode = exceptionCode;
        this.errorReason = errorReason;
        // Only this constructor logs, at SEVERE. It runs after both fields are set, so the logged
        // message includes the reason.
        Log.log(Level.SEVERE, getMessage());
    }

    @Override
    public String getMessage() {
        String returnMsg;
        // For example, code 7 gives "Untrusted Facet ID" and -7 gives "Verification Failed".
        if (exceptionCode > 10) {
            returnMsg = StatusCode.getStatusMessage(exceptionCode);
        } else {
            returnMsg = ErrorCode.getErrorMessage(exceptionCode);
        }

        if (errorReason != null) {
            return returnMsg + errorReason;
        } else {
            return returnMsg;
        }
    }

    public int getStatusCode() {
        return exceptionCode;
    }

    public String getErrorReason() {
        return errorReason;
    }

    public void setErrorReason(String errorReason) {
        this.errorReason = errorReason;
    }
}
