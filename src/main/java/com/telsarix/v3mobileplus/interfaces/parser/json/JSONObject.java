/*
 * Wraps org.json's JSONObject and turns each checked JSONException into an
 * IllegalArgumentException that keeps the original exception as its cause.
 */
package com.telsarix.v3mobileplus.interfaces.parser.json;

/**
 * org.json's JSONObject with unchecked errors, as the content provider code reads it without try blocks.
 */
public class JSONObject {
    private final org.json.JSONObject json;

    /**
     * Text that is malformed or not a JSON object fails here, at construction, not on the first
     * read.
     */
    public JSONObject(String source) {
        try {
            json = new org.json.JSONObject(source);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A missing key throws instead of returning null, so callers must know the key is present.
     */
    public Object get(String name) {
        try {
            return json.get(name);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getString(String name) {
        try {
            return json.getString(name);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
