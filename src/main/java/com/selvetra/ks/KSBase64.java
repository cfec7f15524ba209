package com.selvetra.ks;

import java.util.Base64;

/** Base64 (no line breaks) of bytes, as bytes. */
public class KSBase64 {
    public static byte[] encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    public static byte[] decode(byte[] data) {
        return Base64.getMimeDecoder().decode(data);
    }
}
