package com.quarira.transkey;

/** Holds the keypad's hidden texts; they stay as they are (no decoding). */
public final class ProviderStrings {
    private ProviderStrings() {
    }

    public static String decode(Object text) {
        return (String) text;
    }

    public static String lookup(Object text) {
        return (String) text;
    }
}
