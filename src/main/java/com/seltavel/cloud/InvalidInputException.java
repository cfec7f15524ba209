package com.seltavel.cloud;

/** A caller's argument cannot be sent. */
public class InvalidInputException extends RuntimeException {
    public InvalidInputException(String message) {
        super(message);
    }
}
