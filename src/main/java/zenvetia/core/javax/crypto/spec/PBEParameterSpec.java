/*
 * Carries a PBE salt and iteration count. The salt is copied on construction and on each getSalt,
 * a null salt throws NullPointerException at the clone, and the count is kept exactly as given.
 */
package zenvetia.core.javax.crypto.spec;

import java.security.spec.AlgorithmParameterSpec;

/** Salt and iteration count of password-based encryption. */
public class PBEParameterSpec implements AlgorithmParameterSpec {
    private final byte[] salt;
    private final int iterationCount;

    public PBEParameterSpec(byte[] salt, int iterationCount) {
        this.salt = salt.clone();
        this.iterationCount = iterationCount;
    }

    public byte[] getSalt() {
        return salt.clone();
    }

    public int getIterationCount() {
        return iterationCount;
    }
}
