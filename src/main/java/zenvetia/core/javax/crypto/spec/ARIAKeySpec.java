/*
 * Holds an ARIA key and copies the array both when storing it and when returning it, so callers
 * never share the held bytes.
 */
package zenvetia.core.javax.crypto.spec;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/** A ARIA key of 16, 24 or 32 bytes. */
public class ARIAKeySpec implements KeySpec {
    private final byte[] key;

    public ARIAKeySpec(byte[] key) throws InvalidKeyException {
        // A null array, or any other length such as 20 bytes, is refused before anything is
        // stored.
        if (key == null || key.length != 16 && key.length != 24 && key.length != 32) {
            throw new InvalidKeyException("ARIA key must be 16, 24 or 32 bytes");
        }
        this.key = key.clone();
    }

    public byte[] getKey() {
        return key.clone();
    }
}
