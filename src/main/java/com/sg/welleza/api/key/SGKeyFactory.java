/*
 * Opens encrypted private-key files by delegating to NPKIKeyCipher.decrypt. The type string is
 * only stored and reported.
 */
package com.sg.welleza.api.key;

import com.sg.welleza.api.exception.SGCryptoException;

/** Opens password-encrypted private keys ("NPKI" and "GPKI" files share the form). */
public class SGKeyFactory {
    /**
     * Reported by getType only; neither generatePrivate overload reads it.
     */
    private final String type;

    private SGKeyFactory(String type) {
        this.type = type;
    }

    public static SGKeyFactory getInstance() {
        return new SGKeyFactory("NPKI");
    }

    public static SGKeyFactory getInstance(String type) {
        return new SGKeyFactory(type);
    }

    public String getType() {
        return type;
    }

    /**
     * A null password is decrypted as an empty string by NPKIKeyCipher.
     */
    public SGPrivateKey generatePrivate(byte[] encrypted, String password) throws SGCryptoException {
        return NPKIKeyCipher.decrypt(encrypted, password);
    }

    public SGPrivateKey generatePrivate(SGPrivateKeySpec spec) throws SGCryptoException {
        // The spec's key type is not passed on; only its bytes and password are used.
        return NPKIKeyCipher.decrypt(spec.getEncoded(), spec.getPassword());
    }
}
