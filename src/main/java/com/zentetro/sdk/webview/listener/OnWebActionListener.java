/*
 * Callback that receives a WebActionInfo for a web page action.
 */
package com.zentetro.sdk.webview.listener;

import com.zentetro.sdk.webview.action.WebActionInfo;

public interface OnWebActionListener {
    void onAction(WebActionInfo actionInfo);
}
