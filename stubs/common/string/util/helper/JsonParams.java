package common.string.util.helper;

import com.quarira.transkey.CipherBase;
import com.quarira.transkey.sha.ShaUtil;

/**
 * Stand-in for the keypad SDK's outlined string helper (no public artifact): the small string
 * steps that TransKeyDialog calls through it.
 */
public final class JsonParams {
    private JsonParams() {
    }

    public static String insertAndAppend(StringBuilder sb, int offset, String prefix, int value) {
        return sb.insert(offset, prefix).append(value).toString();
    }

    public static String trimEnd(String text, int count, int start) {
        return text.substring(start, text.length() - count);
    }

    /** Hex HMAC-SHA256 of text under the first keyLength bytes of key. */
    public static String computeMac(String text, byte[] key, int keyLength) {
        return CipherBase.asHexString(ShaUtil.computeMac(text, key, keyLength));
    }

    public static StringBuilder insertAt(int offset, String text) {
        return new StringBuilder().insert(offset, text);
    }

    public static String appendChar(StringBuilder sb, String text, char c) {
        return sb.append(text).append(c).toString();
    }
}
