/*
 * Wraps a JCA MessageDigest from the toolkit's provider, mapping loose algorithm names to the
 * standard ones first.
 */
package com.sg.welleza.api.crypto;

import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.exception.SGCryptoException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** A message digest by name ("SHA1", "SHA-256", "SHA256" ...). */
public class SGMessageDigest {
    private final MessageDigest md;

    public SGMessageDigest(String algorithm) throws SGCryptoException {
        try {
            md = MessageDigest.getInstance(jcaName(algorithm), SGAPI.provider());
        } catch (NoSuchAlgorithmException e) {
            // An unknown name surfaces as SGCryptoException, naming the algorithm as the caller
            // gave it.
            throw new SGCryptoException("unknown digest algorithm: " + algorithm, e);
        }
    }

    /**
     * E.g. "sha256" becomes "SHA-256" and "SHA1" becomes "SHA-1"; "SHA-256", "SHA3-256" and plain
     * "SHA" come back as given, in the caller's case.
     */
    static String jcaName(String algorithm) {
        String a = algorithm.toUpperCase();
        if (a.startsWith("SHA") && !a.startsWith("SHA-") && !a.startsWith("SHA3") && a.length() > 3 && !a.equals("SHA1")) {
            return "SHA-" + a.substring(3);
        }
        return a.equals("SHA1") ? "SHA-1" : algorithm;
    }

    public void update(byte[] data) {
        md.update(data);
    }

    public void update(byte[] data, int off, int len) {
        md.update(data, off, len);
    }

    public byte[] digest() {
        return md.digest();
    }

    public byte[] digest(byte[] data) {
        return md.digest(data);
    }

    public void reset() {
        md.reset();
    }

    /** Finishes the digest and starts over (the issue callbacks call it after digest()). */
    public byte[] doFinal() {
        // Same as digest(): the JCA digest resets itself afterwards, so the next update starts a
        // new hash.
        return md.digest();
    }
}
