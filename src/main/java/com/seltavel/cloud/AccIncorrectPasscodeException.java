/*
 * Checked exception that carries PIN failure counts. The constructor drops entries whose failed
 * count is zero and turns a null array into an empty one, so failedCounts is never null but may be
 * empty.
 */
package com.seltavel.cloud;

import com.seltavel.cloud.models.PinFailCount;

import java.util.Arrays;
import java.util.Optional;

public class AccIncorrectPasscodeException extends Exception {
    public final PinFailCount[] failedCounts;

    /**
     * Throws ArrayIndexOutOfBoundsException when no entry survived the filter, for example null
     * input or counts of 0 and 0.
     */
    public PinFailCount getPinFailCount() {
        return this.failedCounts[0];
    }

    @Deprecated
    public PinFailCount[] getPinFailCounts() {
        return this.failedCounts;
    }

    public AccIncorrectPasscodeException(PinFailCount[] ar) {
        // keep only entries that have at least one failure
        this.failedCounts = Optional.ofNullable(ar).map(Arrays::stream).map((stream) -> {
            return stream.filter((count) -> {
                return count.getFailed() != 0;
            });
        }).map((stream) -> {
            return stream.toArray(PinFailCount[]::new);
        }).orElseGet(() -> {
            return new PinFailCount[0];
        });
    }
}
