/*
 * Converts a JSON object string into a map of its top-level keys.
 */
package com.zentetro.sdk.utils.network;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JSONHelper {

    public static Map<String, Object> toHashMap(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Values are kept as org.json returns them: nested objects stay JSONObject or
            // JSONArray, and null stays JSONObject.NULL.
            map.put(key, object.get(key));
        }
        return map;
    }
}
