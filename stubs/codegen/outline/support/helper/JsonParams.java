package codegen.outline.support.helper;

import com.quarira.transkey.CipherBase;
import com.quarira.transkey.sha.ShaUtil;

/**
 * Stand-in for the keypad SDK's outlined string helper (no public artifact): the small string
 * steps that TransKeyPopOver calls through it.
 */
public final class JsonParams {
    private JsonParams() {
    }

    /** Hex HMAC-SHA256 of text under the first keyLength bytes of key. */
    public static String makeHeader(String text, byte[] key, int keyLength) {
        return CipherBase.asHexString(ShaUtil.computeMac(text, key, keyLength));
    }

    /** text less its last count chars, from start. */
    public static String removeLast(String text, int count, int start) {
        return text.substring(start, text.length() - count);
    }
}
