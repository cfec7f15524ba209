package com.sg.welleza.api.crypto;

import java.util.Base64;

/** Base64 text of bytes; lineBreak wraps at 64 characters as PEM does. */
public class SGBase64 {

    public static String encode(byte[] data) {
        return encode(data, false);
    }

    public static String encode(byte[] data, boolean lineBreak) {
        if (!lineBreak) return Base64.getEncoder().encodeToString(data);
        return Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(data);
    }

    public static byte[] decode(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
