package com.quarira.transkey.sha;

/** The PRF that the keypad's PBKDF2 key derivation uses. */
public final class PrfFactory {
    private PrfFactory() {
    }

    public static String create() {
        return "HmacSHA256";
    }
}
