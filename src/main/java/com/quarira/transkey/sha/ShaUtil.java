package com.quarira.transkey.sha;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** HMAC-SHA256 of the keypad's cipher text under the secure key; hidden texts stay as they are. */
public final class ShaUtil {
    private ShaUtil() {
    }

    public static String decodeText(Object text) {
        return (String) text;
    }

    /** HMAC-SHA256 of text, keyed by the first keyLength bytes of key. */
    public static byte[] computeMac(String text, byte[] key, int keyLength) {
        try {
            byte[] macKey = Arrays.copyOf(key, Math.min(keyLength, key.length));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(macKey, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
