/*
 * Process-wide holder of the SDK's private preferences file; init must run before reads reach
 * storage.
 */
package com.zentetro.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 환경설정. ZentetroSDK.init 에서 context 가 주어진다.
 */
public class SharedPref {
    private static final SharedPref INSTANCE = new SharedPref();
    private SharedPreferences prefs;

    public static SharedPref getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        prefs = context.getSharedPreferences("zentetro_sdk", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, Boolean defValue) {
        // Before init the default is returned; defValue is unboxed, so it must not be null.
        return prefs == null ? defValue : prefs.getBoolean(key, defValue);
    }
}
