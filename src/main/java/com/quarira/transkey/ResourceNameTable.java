package com.quarira.transkey;

/** Holds the keypad's hidden texts; they stay as they are (no decoding). */
public final class ResourceNameTable {
    private ResourceNameTable() {
    }

    public static String decode(Object text) {
        return (String) text;
    }
}
