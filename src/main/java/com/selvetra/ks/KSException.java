package com.selvetra.ks;

/** Error of the certificate library: a numeric code (negative) or a plain message. */
public class KSException extends Exception {
    public final int errorCode;

    public KSException(int errorCode) {
        super(KSUtil.getTranslator().TranslateErrorCode(errorCode));
        this.errorCode = errorCode;
    }

    public KSException(String message) {
        super(message);
        this.errorCode = -1;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
