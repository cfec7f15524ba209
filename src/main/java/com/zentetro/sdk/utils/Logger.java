/*
 * Static logging facade over android.util.Log under one tag; a global switch gates debug and info
 * output, while error and web-console output always go out.
 */
package com.zentetro.sdk.utils;

import android.util.Log;
import android.webkit.ConsoleMessage;

/**
 * SDK 로그. dev/info 는 enable 일 때만 남기고, error 는 항상 남긴다.
 */
public class Logger {
    private static final String TAG = "ZENTETRO";
    private static boolean enable = false;

    public static void setEnable(boolean isEnable) {
        enable = isEnable;
    }

    public static boolean isEnable() {
        return enable;
    }

    public static void dev(String msg) {
        // String.valueOf turns a null message into the text null instead of failing.
        if (enable) Log.d(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        if (enable) Log.i(TAG, String.valueOf(msg));
    }

    public static void error(Object msg) {
        if (msg instanceof Throwable) {
            // A Throwable is logged with its stack trace, and its message may be null.
            Log.e(TAG, ((Throwable) msg).getMessage(), (Throwable) msg);
        } else {
            Log.e(TAG, String.valueOf(msg));
        }
    }

    public static void web(ConsoleMessage message) {
        Log.w(TAG, message.sourceId() + ":" + message.lineNumber() + " " + message.message());
    }
}
