/*
 * Produces RSA key pairs through the JCA KeyPairGenerator and wraps each as SGKeyPair. initialize
 * stores the use code and sets the key size and random source.
 */
package com.sg.welleza.api.key;

import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/** RSA key pairs (algorithm 0) for signing (use 0) or key management (use 1). */
public class SGKeyPairGenerator {
    private final KeyPairGenerator gen;
    private int use;

    private SGKeyPairGenerator(KeyPairGenerator gen) {
        this.gen = gen;
    }

    public static SGKeyPairGenerator getInstance(int algorithm) {
        try {
            // RSA is a KeyPairGenerator that every Java platform must provide, so the checked
            // exception is wrapped as unchecked.
            return new SGKeyPairGenerator(KeyPairGenerator.getInstance("RSA"));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns this for chaining. bits is the modulus size, and a null random lets JCA choose its
     * own source. use is only stored for getUse.
     */
    public SGKeyPairGenerator initialize(int use, int bits, SecureRandom random) {
        this.use = use;
        if (random != null) {
            gen.initialize(bits, random);
        } else {
            gen.initialize(bits);
        }
        return this;
    }

    public int getUse() {
        return use;
    }

    public SGKeyPair generateKeyPair() {
        // Each call yields a new pair from the generator's current settings.
        return new SGKeyPair(gen.generateKeyPair());
    }
}
