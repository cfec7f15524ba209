package com.zenvatra.saib.api;

/** A wrong argument to an SDK call that declares no exception. */
public class AIBError extends RuntimeException {
    public AIBError(String message) {
        super(message);
    }
}
