/*
 * Receives the outcome of saving one resource: a result string, or a bare failure.
 */
package com.zentetro.sdk.webview.cache;

public interface ResourceCallback {
    void onSuccess(String result);
    void onFailure();
}
