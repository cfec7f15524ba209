package com.seltavel.cloud;

/** The operation is not allowed on an acceptance (delegated) certificate. */
public class UseAcceptanceCertException extends Exception {
    public UseAcceptanceCertException() {
        super();
    }
}
