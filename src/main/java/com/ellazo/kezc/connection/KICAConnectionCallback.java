package com.ellazo.kezc.connection;

/**
 * Result of one server call: the response body, or a KICAResult code with a message.
 */
public interface KICAConnectionCallback {
    void onResponse(String response);

    void onError(int code, String message);
}
