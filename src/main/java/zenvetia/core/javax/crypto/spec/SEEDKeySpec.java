/*
 * Holds a SEED key. Construction refuses null or any length other than 16 bytes, and the bytes are
 * copied both in and out.
 */
package zenvetia.core.javax.crypto.spec;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/** A SEED key of 16 bytes. */
public class SEEDKeySpec implements KeySpec {
    private final byte[] key;

    public SEEDKeySpec(byte[] key) throws InvalidKeyException {
        if (key == null || key.length != 16) {
            throw new InvalidKeyException("SEED key must be 16 bytes");
        }
        this.key = key.clone();
    }

    public byte[] getKey() {
        return key.clone();
    }
}
