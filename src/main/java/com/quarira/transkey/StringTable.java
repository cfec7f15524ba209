package com.quarira.transkey;

/** Holds the keypad's hidden texts; they stay as they are (no decoding). */
public final class StringTable {
    private StringTable() {
    }

    public static String decode(Object text) {
        return (String) text;
    }

    public static String text(Object text) {
        return (String) text;
    }
}
