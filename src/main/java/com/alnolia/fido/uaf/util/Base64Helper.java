package com.alnolia.fido.uaf.util;

import android.util.Base64;

/**
 * Plain base64 (with padding, no line breaks).
 */
public class Base64Helper {

    public static String encodeToString(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }
}
