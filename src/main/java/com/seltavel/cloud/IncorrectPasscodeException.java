package com.seltavel.cloud;

import com.seltavel.cloud.models.PinFailCount;

/** The PIN did not open the certificate; the server's failure counts come with it. */
public class IncorrectPasscodeException extends Exception {
    public final PinFailCount[] failedCounts;

    public IncorrectPasscodeException(PinFailCount[] failedCounts) {
        this.failedCounts = failedCounts == null ? new PinFailCount[0] : failedCounts;
    }

    public PinFailCount[] getPinFailCounts() {
        return failedCounts;
    }
}
