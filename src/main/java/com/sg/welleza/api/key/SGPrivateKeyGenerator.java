package com.sg.welleza.api.key;

import com.sg.welleza.api.exception.SGCryptoException;

import java.security.PrivateKey;

/** Encrypts a private key by a password into its file form, keeping (or setting) its random. */
public class SGPrivateKeyGenerator {
    private final PrivateKey key;
    private final byte[] random;

    public SGPrivateKeyGenerator(PrivateKey key) {
        this.key = key;
        this.random = null;
    }

    public SGPrivateKeyGenerator(SGPrivateKey key) {
        this.key = key.getPrivateKey();
        this.random = key.getRandom();
    }

    public SGPrivateKey generate(String password) {
        return generate(password, random);
    }

    /** The CMP helpers call this where only IOException is declared, so a cipher failure is unchecked. */
    public SGPrivateKey generate(String password, byte[] random) {
        try {
            return new SGPrivateKey(key, random, NPKIKeyCipher.encrypt(key, password, random));
        } catch (SGCryptoException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
