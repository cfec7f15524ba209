package com.alnolia.dorvelix.lib_fingerauth.util;

import android.util.Log;

/**
 * Debug log of the fingerprint modules.
 */
public class F_Logger {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
