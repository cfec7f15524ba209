package com.ellazo.ucpid.util;

/** Hex text of bytes, and the bit-string helpers of the status code (bit n set, in the fewest bytes). */
public class Hex {

    public static String encode(byte[] data) {
        return data == null ? null : org.bouncycastle.util.encoders.Hex.toHexString(data);
    }

    /** Bytes that hold a status bit at index code. */
    public static int getNeedByte(int code) {
        return code / 8 + 1;
    }

    /** "0...01" with the one at index code. */
    public static String getBitString(int code) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < code; i++) sb.append('0');
        return sb.append('1').toString();
    }

    /** Packs a string of '0'/'1' into bytes, first bit highest. */
    public static byte[] toByteArrayFromBitString(String bits) {
        byte[] out = new byte[(bits.length() + 7) / 8];
        for (int i = 0; i < bits.length(); i++) {
            if (bits.charAt(i) == '1') out[i / 8] |= (byte) (0x80 >> (i % 8));
        }
        return out;
    }
}
