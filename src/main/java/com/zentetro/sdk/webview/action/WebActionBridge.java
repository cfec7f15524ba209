/*
 * Exposes callAction to page JavaScript, parses its JSON argument and passes a WebActionInfo to
 * the BaseWebAction loaded most recently.
 */
package com.zentetro.sdk.webview.action;

import android.webkit.JavascriptInterface;

import com.zentetro.sdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 자바스크립트의 ZentetroInterface: callAction(code, json) 을 등록된 BaseWebAction 으로 넘긴다.
 */
public class WebActionBridge {
    private BaseWebAction action;

    public void loadAction(BaseWebAction action) {
        this.action = action;
    }

    @JavascriptInterface
    public void callAction(String actionCode, String actionData) {
        // Calls made before loadAction are dropped silently.
        if (action == null) return;
        try {
            JSONObject data = actionData == null || actionData.isEmpty() ? new JSONObject() : new JSONObject(actionData);
            action.callAction(new WebActionInfo(actionCode, data));
        } catch (JSONException e) {
            // Malformed JSON is logged and the action is not called.
            Logger.error(e);
        }
    }
}
