/*
 * Provides static logging methods whose bodies are empty, so calling them has no effect. It also
 * offers buildLogMsg, which formats a message with the file and method names taken from a frame of
 * the current thread's stack.
 */
package com.quarira.transkey.util;

import com.quarira.transkey.LogTags;
import com.quarira.transkey.sha.Decoder;

/**
 * Utility class for logging; the log methods do nothing.
 */
public class Dlog {
    static final String LOG_TAG = "DebugLog";

    public static void v(String message) {
    }

    public static void v() {
    }

    public static void d(String message) {
    }

    public static void d() {
    }

    public static void i(String message) {
    }

    public static void i() {
    }

    public static void w(String message) {
    }

    public static void w() {
    }

    public static void e(String message) {
    }

    public static void e() {
    }


    //로그가 찍히는 형식
    public static String buildLogMsg(String message) {
        // Frame 0 is getStackTrace and frame 1 is buildLogMsg, so index 4 is three frames above
        // it; a stack shallower than five frames throws ArrayIndexOutOfBoundsException.
        StackTraceElement ste = Thread.currentThread().getStackTrace()[4];

        StringBuilder sb = new StringBuilder();
        // Decoded separators join the file name (with a decoded substring removed), the method
        // name and the message.
        sb.append(Decoder.decode(""))
                .append(ste.getFileName().replace(LogTags.decode(""), ""))
                .append(Decoder.decode(""))
                .append(ste.getMethodName())
                .append(LogTags.decode(""))
                .append(message);
        return sb.toString();
    }

}
