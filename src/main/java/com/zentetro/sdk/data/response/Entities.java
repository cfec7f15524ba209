/*
 * Holds an entity name and its value from an NLU result, with getters only.
 */
package com.zentetro.sdk.data.response;

public class Entities {
    private String entity;
    private String value;

    public String getEntity() {
        return entity;
    }

    public String getValue() {
        return value;
    }
}
