/*
 * Pairs a JCA KeyPair with a RAWPrivateKey view of its private half, made once in the constructor.
 */
package com.sg.welleza.api.key;

import com.sg.welleza.api.key.impl.RAWPrivateKey;

import java.security.KeyPair;
import java.security.PublicKey;

/** A generated key pair. */
public class SGKeyPair {
    private final KeyPair pair;
    private final RAWPrivateKey priv;

    public SGKeyPair(KeyPair pair) {
        this.pair = pair;
        // Wrapped once, so getPrivate returns the same object each time, with no random and no
        // encrypted form.
        this.priv = new RAWPrivateKey(pair.getPrivate());
    }

    public PublicKey getPublic() {
        return pair.getPublic();
    }

    public SGPrivateKey getPrivate() {
        return priv;
    }

    public KeyPair getKeyPair() {
        return pair;
    }
}
