package com.seltavel.cloud;

/** The user has not joined the cloud service. */
public class NonmemberException extends Exception {
    public NonmemberException() {
        super();
    }
}
