package com.quarira.transkey.sha;

/** The PRF that the keypad's PBKDF2 key derivation uses. */
public final class ShaProvider {
    private ShaProvider() {
    }

    public static String getInstance() {
        return "HmacSHA256";
    }
}
