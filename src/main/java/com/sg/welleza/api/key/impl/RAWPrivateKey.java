package com.sg.welleza.api.key.impl;

import com.sg.welleza.api.key.SGPrivateKey;

import java.security.PrivateKey;

/** A freshly generated private key, not yet encrypted. */
public class RAWPrivateKey extends SGPrivateKey {
    public RAWPrivateKey(PrivateKey key) {
        super(key, null, null);
    }

    @Override
    public String getKeyType() {
        return "RAW";
    }
}
