/*
 * Request data kept as a JSONObject and sent as its serialized text.
 */
package com.zentetro.sdk.utils.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON 본문으로 보내는 TRAN DATA.
 */
public class TranJson extends TranData<JSONObject> {

    public TranJson() {
        set(new JSONObject());
    }

    public void put(String key, Object value) {
        try {
            mTranData.put(key, value);
        } catch (JSONException e) {
            // Rethrown unchecked, for example for a NaN or infinite number, so callers need no try
            // block.
            throw new IllegalArgumentException(e);
        }
    }

    public String getJSON() {
        return mTranData.toString();
    }
}
