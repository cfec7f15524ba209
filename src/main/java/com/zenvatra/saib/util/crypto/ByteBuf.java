/*
 * Collects bytes in a growing buffer and offers static helpers to zero and copy arrays.
 */
package com.zenvatra.saib.util.crypto;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** A growing byte buffer, and byte-array helpers that wipe and copy. */
public class ByteBuf {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void write(byte[] data) {
        out.write(data, 0, data.length);
    }

    public byte[] getBuf() {
        // Returns a fresh copy on each call, so wiping it leaves the internal buffer untouched.
        return out.toByteArray();
    }

    public static void clearMemory(byte[] data) {
        // A null array is ignored.
        if (data != null) {
            Arrays.fill(data, (byte) 0);
        }
    }

    public static void copyMemory(byte[] src, int srcPos, byte[] dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }
}
