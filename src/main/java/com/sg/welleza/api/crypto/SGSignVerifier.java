/*
 * Verifies a signature over data fed in pieces, using the public key of a certificate and the
 * toolkit's provider. init must come first and may be repeated to switch certificate. update and
 * verify throw SGException if init was never called.
 */
package com.sg.welleza.api.crypto;

import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;

import java.security.GeneralSecurityException;
import java.security.Signature;

/** Checks a plain signature by a certificate's public key. */
public class SGSignVerifier {
    private final String algorithm;
    private Signature signature;

    public SGSignVerifier(String algorithm) {
        this.algorithm = algorithm;
    }

    public void init(SGCertificate cert) throws SGException {
        try {
            signature = Signature.getInstance(algorithm, SGAPI.provider());
            signature.initVerify(cert.getPublicKey());
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new SGCryptoException("failed to init the verifier: " + e.getMessage(), e);
        }
    }

    public void update(byte[] data) throws SGException {
        update(data, 0, data.length);
    }

    public void update(byte[] data, int off, int len) throws SGException {
        if (signature == null) throw new SGException("verifier not initialized");
        try {
            signature.update(data, off, len);
        } catch (GeneralSecurityException e) {
            throw new SGCryptoException(e);
        }
    }

    public boolean verify(byte[] sig) throws SGException {
        if (signature == null) throw new SGException("verifier not initialized");
        try {
            // A false result means the signature does not match, while a malformed signature
            // throws instead; afterwards the JCA object is back in its initialized state for
            // another check.
            return signature.verify(sig);
        } catch (GeneralSecurityException e) {
            throw new SGCryptoException("bad signature: " + e.getMessage(), e);
        }
    }
}
