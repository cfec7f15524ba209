package com.ellazo.security.crypto;

/** A raw key for the MACs and ciphers of this package (BouncyCastle's). */
public class KeyParameter extends org.bouncycastle.crypto.params.KeyParameter {
    public KeyParameter(byte[] key) {
        super(key);
    }
}
