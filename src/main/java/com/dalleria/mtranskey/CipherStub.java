/*
 * Supplies placeholder methods that return a new zero-length array or do nothing, plus a static
 * decoder that XORs each character with one of two keys chosen by its distance from the end of the
 * string.
 */
package com.dalleria.mtranskey;

/** Placeholder methods that return empty arrays or do nothing. */
public final class CipherStub {
    public final byte[] emptyBlockA() { return new byte[0]; }
    public final byte[] emptyBlockB() { return new byte[0]; }
    public final byte[] emptyBlockC() { return new byte[0]; }
    public final byte[] emptyBlockD() { return new byte[0]; }
    public final byte[] emptyBlockE() { return new byte[0]; }
    public final byte[] emptyBlockF() { return new byte[0]; }
    public final byte[] emptyBlockG() { return new byte[0]; }
    public final byte[] emptyBlockH() { return new byte[0]; }
    public final void noOp() {}

    /** Decodes a string by XOR-ing alternating characters with two fixed keys. */
    public static String xorDecode(Object encoded) {
        // A non-String argument throws ClassCastException here, and null fails at the length()
        // call.
        String str = (String) encoded;
        char[] chars = new char[str.length()];
        // Counting down from the last index in steps of two, the last character and every second
        // one before it get 0x72, and the rest get 0x16, so length 3 uses 0x72, 0x16, 0x72; XOR
        // undoes itself, so decoding the output again restores the input.
        for (int i = str.length() - 1; i >= 0; i -= 2) {
            chars[i] = (char) (str.charAt(i) ^ 0x72);
            if (i - 1 < 0) break;
            chars[i - 1] = (char) (str.charAt(i - 1) ^ 0x16);
        }
        return new String(chars);
    }
}
