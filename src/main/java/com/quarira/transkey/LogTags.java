package com.quarira.transkey;

/** Holds the keypad's hidden texts; they stay as they are (no decoding). */
public final class LogTags {
    private LogTags() {
    }

    public static String decode(Object text) {
        return (String) text;
    }

    public static String decodeString(Object text) {
        return (String) text;
    }
}
