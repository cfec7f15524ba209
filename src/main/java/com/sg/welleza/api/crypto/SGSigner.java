/*
 * Produces a plain signature with a private key through the toolkit's provider: init, then update
 * with the data in order, then sign. update and sign throw SGCryptoException if init was never
 * called. After sign, the JCA object is ready for new data under the same key.
 */
package com.sg.welleza.api.crypto;

import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

import java.security.GeneralSecurityException;
import java.security.Signature;

/** A plain signature ("SHA256withRSA" ...) by a private key. */
public class SGSigner {
    private final String algorithm;
    private Signature signature;

    public SGSigner(String algorithm) {
        this.algorithm = algorithm;
    }

    public void init(SGPrivateKey key) throws SGCryptoException {
        try {
            signature = Signature.getInstance(algorithm, SGAPI.provider());
            signature.initSign(key.getPrivateKey());
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new SGCryptoException("failed to init the signer: " + e.getMessage(), e);
        }
    }

    /** The certificate is the key's own; the signature is made by the key alone. */
    public void init(SGPrivateKey key, SGCertificate cert) throws SGCryptoException {
        init(key);
    }

    public void update(byte[] data) throws SGCryptoException {
        if (signature == null) throw new SGCryptoException("signer not initialized");
        try {
            // Data from several update calls is signed as one concatenated message.
            signature.update(data);
        } catch (GeneralSecurityException e) {
            throw new SGCryptoException(e);
        }
    }

    public byte[] sign() throws SGCryptoException {
        if (signature == null) throw new SGCryptoException("signer not initialized");
        try {
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new SGCryptoException("failed to sign: " + e.getMessage(), e);
        }
    }
}
