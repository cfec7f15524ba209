package com.zenvatra.saib.api;

/** A scraping request that is wrong or could not start. */
public class AIBException extends Exception {
    public AIBException(String message) {
        super(message);
    }
}
