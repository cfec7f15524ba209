/*
 * decode and decodeString return their argument cast to String, and a non-String argument throws
 * ClassCastException. hash, digest and computeHash are three names for one call: each passes its
 * arguments straight to ShaUtil.computeMac. All three therefore return the same HMAC-SHA256 bytes
 * for the same input.
 */
package com.quarira.transkey.sha;

/** The cipher text's MAC (see {@link ShaUtil#computeMac}); hidden texts stay as they are. */
public final class DebugHasher {
    private DebugHasher() {
    }

    public static String decode(Object text) {
        return (String) text;
    }

    public static String decodeString(Object text) {
        return (String) text;
    }

    public static byte[] hash(String text, byte[] key, int keyLength) {
        return ShaUtil.computeMac(text, key, keyLength);
    }

    public static byte[] digest(String text, byte[] key, int keyLength) {
        return ShaUtil.computeMac(text, key, keyLength);
    }

    public static byte[] computeHash(String text, byte[] key, int keyLength) {
        return ShaUtil.computeMac(text, key, keyLength);
    }
}
