/*
 * Holds mutable keypad sizing values, defaulting to 4 rows, 64 keys and a maximum length of 50,
 * whose setters store any int without checks, plus a static decoder for strings.
 */
package com.dalleria.mtranskey.config2;

public final class KeypadSettings {
    private int rowCount = 4;
    private int keyCount = 64;
    private int maxLength = 50;

    public final int getMaxLength() { return maxLength; }

    public final void setMaxLength(int maxLength) { this.maxLength = maxLength; }

    public final void setRowCount(int value) { rowCount = value; }

    public final int getRowCount() { return rowCount; }

    public final int getKeyCount() { return keyCount; }

    public final void setKeyCount(int value) { keyCount = value; }

    /** Decodes a string by XOR-ing alternating characters with two fixed keys. */
    public static String xorDecode(Object encoded) {
        String str = (String) encoded;
        char[] chars = new char[str.length()];
        // Same scheme as CipherStub.xorDecode: the last character and every second one before it
        // are XORed with 0x5b, and the others with 0x71.
        for (int i = str.length() - 1; i >= 0; i -= 2) {
            chars[i] = (char) (str.charAt(i) ^ 0x5b);
            if (i - 1 < 0) break;
            chars[i - 1] = (char) (str.charAt(i - 1) ^ 0x71);
        }
        return new String(chars);
    }
}
