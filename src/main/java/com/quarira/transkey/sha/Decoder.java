package com.quarira.transkey.sha;

/** Holds the keypad's hidden texts; they stay as they are (no decoding). */
public final class Decoder {
    private Decoder() {
    }

    public static String decode(Object text) {
        return (String) text;
    }

    public static String decodeString(Object text) {
        return (String) text;
    }
}
