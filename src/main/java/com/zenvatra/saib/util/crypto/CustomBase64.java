/*
 * Thin static pass-through to android.util.Base64, so callers pass its flags directly; decode
 * throws IllegalArgumentException on bad input.
 */
package com.zenvatra.saib.util.crypto;

import android.util.Base64;

/** Base64 with android.util.Base64's flags (0 default, 2 no line wraps). */
public final class CustomBase64 {
    private CustomBase64() {
    }

    public static String encodeToString(byte[] data, int flags) {
        return Base64.encodeToString(data, flags);
    }

    public static byte[] decode(String data, int flags) {
        return Base64.decode(data, flags);
    }
}
