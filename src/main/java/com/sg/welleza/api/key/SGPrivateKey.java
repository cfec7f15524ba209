package com.sg.welleza.api.key;

import java.security.PrivateKey;

/**
 * A private key with its identity random (R value) and, once encrypted by a password, its
 * encrypted PKCS#8 form (the signPri.key file).
 */
public class SGPrivateKey {
    protected PrivateKey key;
    protected byte[] random;
    protected byte[] encoded;

    public SGPrivateKey(PrivateKey key, byte[] random, byte[] encoded) {
        this.key = key;
        this.random = random;
        this.encoded = encoded;
    }

    protected SGPrivateKey() {
    }

    public PrivateKey getPrivateKey() {
        return key;
    }

    /** "RAW" for a key not yet encrypted, "NPKI" for one read from or made into a key file. */
    public String getKeyType() {
        return "NPKI";
    }

    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    public byte[] getRandom() {
        return random;
    }

    /** The encrypted form where there is one, else the plain PKCS#8 encoding. */
    public byte[] getEncoded() {
        return encoded != null ? encoded : key.getEncoded();
    }
}
