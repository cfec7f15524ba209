package com.sg.welleza.api.key.impl;

import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.NPKIKeyCipher;
import com.sg.welleza.api.key.SGPrivateKey;

/** A password-encrypted private key file of the national PKI (signPri.key, kmPri.key), opened. */
public class NPKIPrivateKey extends SGPrivateKey {
    private final int type;

    /** @param type 0 signing key, 1 key-management key */
    public NPKIPrivateKey(byte[] encrypted, int type, String password) throws SGCryptoException {
        SGPrivateKey k = NPKIKeyCipher.decrypt(encrypted, password);
        this.key = k.getPrivateKey();
        this.random = k.getRandom();
        this.encoded = encrypted;
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
