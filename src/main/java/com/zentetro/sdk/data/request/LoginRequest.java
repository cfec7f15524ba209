/*
 * Copies each entry of the given map into this TranJson object under the same key; the map must
 * not be null.
 */
package com.zentetro.sdk.data.request;

import com.zentetro.sdk.utils.network.TranJson;

import java.util.Map;

public class LoginRequest extends TranJson {
    public LoginRequest(Map<String, String> loginMap) {
        for (Map.Entry<String, String> entry : loginMap.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }
}
