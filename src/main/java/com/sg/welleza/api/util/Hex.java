/*
 * Thin wrappers over Bouncy Castle's Hex encoder; toHexString only calls encode, so both give the
 * same text for the same bytes.
 */
package com.sg.welleza.api.util;

/** Lower-case hex text of bytes, and back. */
public class Hex {

    public static String encode(byte[] data) {
        return org.bouncycastle.util.encoders.Hex.toHexString(data);
    }

    public static String toHexString(byte[] data) {
        return encode(data);
    }

    public static byte[] decode(String hex) {
        return org.bouncycastle.util.encoders.Hex.decode(hex);
    }
}
