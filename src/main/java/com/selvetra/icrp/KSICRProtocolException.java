package com.selvetra.icrp;

/** A relay message could not be built or read; the message is the protocol code. */
public class KSICRProtocolException extends Exception {
    public KSICRProtocolException() {
        super();
    }

    public KSICRProtocolException(String code) {
        super(code);
    }
}
