/*
 * Wraps a password as a RAW-format JCA key, copying the array on the way in and out so the
 * caller's array and the held one stay separate.
 */
package zenvetia.core.provider.pbe;

import java.security.Key;

/** A password as the key of password-based encryption. */
public class PBEKey implements Key {
    private final byte[] password;

    public PBEKey(byte[] password) {
        this.password = password.clone();
    }

    public String getAlgorithm() {
        return "PBE";
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        return password.clone();
    }
}
