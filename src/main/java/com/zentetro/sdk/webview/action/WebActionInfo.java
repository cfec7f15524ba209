/*
 * Immutable pair of an action code and its JSON data.
 */
package com.zentetro.sdk.webview.action;

import org.json.JSONObject;

/** 웹 페이지가 보낸(또는 웹뷰가 만든) 액션 코드와 데이터 */
public class WebActionInfo {
    private final String actionCode;
    private final JSONObject actionData;

    public WebActionInfo(String actionCode) {
        // Leaves the data null, unlike the bridge, which always passes an object; readers of
        // getActionData must handle null.
        this(actionCode, null);
    }

    public WebActionInfo(String actionCode, JSONObject actionData) {
        this.actionCode = actionCode;
        this.actionData = actionData;
    }

    public String getActionCode() {
        return actionCode;
    }

    public JSONObject getActionData() {
        return actionData;
    }
}
