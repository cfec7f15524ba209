package com.alnolia.fido.uaf.application;

/**
 * A token the server hands back with its response (type and value).
 */
public class Token {
    private String type;
    private String value;

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
