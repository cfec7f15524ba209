package com.quarira.transkey.sha;

/** Holds the keypad's hidden texts; they stay as they are (no decoding). */
public final class StringDecoder {
    private StringDecoder() {
    }

    public static String decode(Object text) {
        return (String) text;
    }
}
