package com.alnolia.fido.uaf.util;

import android.util.Base64;

/**
 * base64url without padding, as UAF messages carry binary values.
 */
public class Base64URLHelper {
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    public static String encodeToString(byte[] data) {
        return Base64.encodeToString(data, FLAGS);
    }

    public static byte[] decode(String data) {
        return Base64.decode(data, FLAGS);
    }
}
