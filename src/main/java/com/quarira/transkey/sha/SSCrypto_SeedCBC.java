package com.quarira.transkey.sha;

/** Byte helpers beside the keypad's SEED cipher. */
public final class SSCrypto_SeedCBC {
    private SSCrypto_SeedCBC() {
    }

    /** out[i] = a[i] ^ b[i] for the first length bytes. */
    public static void SEEDXor(byte[] out, byte[] a, byte[] b, int length) {
        for (int i = 0; i < length; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
    }
}
