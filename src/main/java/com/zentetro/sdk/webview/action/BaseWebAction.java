/*
 * Forwards a web action to the callback supplied at construction, after logging the action's code
 * and data. Any exception thrown while logging or inside the callback is logged and swallowed.
 */
package com.zentetro.sdk.webview.action;

import com.zentetro.sdk.utils.Logger;

public class BaseWebAction {
    public interface WebActionCallback {
        void event(WebActionInfo webActionInfo);
    }

    protected WebActionCallback callback;

    public BaseWebAction(WebActionCallback callback) {
        this.callback = callback;
    }

    public void callAction(WebActionInfo webActionInfo) {
        try {
            Logger.dev("getActionCode :: " + webActionInfo.getActionCode());
            // If the action data is null, toString throws here, so the callback is skipped and
            // only the error is logged.
            Logger.dev("getActionData :: " + webActionInfo.getActionData().toString());

            callback.event(webActionInfo);
        } catch (Exception err) {
            Logger.error(err);
        }
    }
}
