/*
 * Holds a copy of raw key bytes together with an algorithm name, so one object serves as both a
 * key spec and a RAW-format secret key.
 */
package zenvetia.core.javax.crypto.spec;

import java.security.spec.KeySpec;

import zenvetia.core.javax.crypto.SecretKey;

/** Raw key bytes named by their algorithm. */
public class SecretKeySpec implements KeySpec, SecretKey {
    private final byte[] key;
    private final String algorithm;

    public SecretKeySpec(byte[] key, String algorithm) {
        // Both inputs are required, but an empty key array is accepted.
        if (key == null || algorithm == null) throw new IllegalArgumentException("missing key or algorithm");
        this.key = key.clone();
        this.algorithm = algorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        return key.clone();
    }

    /**
     * Overwrites the held copy with zeros, so any later getEncoded returns zeros of the same
     * length.
     */
    public void doFinal() {
        java.util.Arrays.fill(key, (byte) 0);
    }
}
