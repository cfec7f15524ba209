/*
 * Thin wrapper over a JCA MessageDigest from a named provider that remembers the name the caller
 * used. update feeds data, and digest returns the hash and resets the underlying digest, so the
 * same instance can hash the next message.
 */
package zenvetia.core.javax.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/** A message digest of a named provider ("SHA-256" ...), the JCA's. */
public class MessageDigest {
    private final java.security.MessageDigest md;
    private final String algorithm;

    private MessageDigest(java.security.MessageDigest md, String algorithm) {
        this.md = md;
        this.algorithm = algorithm;
    }

    public static MessageDigest getInstance(String algorithm, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        // Only "SHA1", in any case, is renamed to the standard "SHA-1". Other names reach the JCA
        // unchanged, while getAlgorithm still returns the caller's spelling.
        String name = "SHA1".equalsIgnoreCase(algorithm) ? "SHA-1" : algorithm;
        return new MessageDigest(java.security.MessageDigest.getInstance(name, provider), algorithm);
    }

    /** The name asked for ("SHA1", "SHA-256" ...). */
    public String getAlgorithm() {
        return algorithm;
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

    public void reset() {
        md.reset();
    }
}
