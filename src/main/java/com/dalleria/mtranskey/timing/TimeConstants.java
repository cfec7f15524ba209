package com.dalleria.mtranskey.timing;

public final class TimeConstants {
    public static final long TIMEOUT_MS = 700L;

    /** Decodes a string by XOR-ing alternating characters with two fixed keys. */
    public static String xorDecode(Object encoded) {
        String str = (String) encoded;
        char[] chars = new char[str.length()];
        for (int i = str.length() - 1; i >= 0; i -= 2) {
            chars[i] = (char) (str.charAt(i) ^ 0x5f);
            if (i - 1 < 0) break;
            chars[i - 1] = (char) (str.charAt(i - 1) ^ 0x08);
        }
        return new String(chars);
    }
}
