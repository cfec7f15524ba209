package com.alnolia.fido.uaf.exception;

/**
 * A UAF message that fails its own validation: the code is one of ErrorCode's processing codes,
 * the reason names the object that failed.
 */
public class InvalidException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int errorCode;

    public InvalidException(int errorCode, String reason) {
        super(ErrorCode.getErrorMessage(errorCode) + " : " + reason);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
