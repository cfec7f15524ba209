/*
 * Picks the toolkit's own SEED or ARIA key factory by name, ignoring case, and hands every
 * generateSecret call to it.
 */
package zenvetia.core.javax.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import zenvetia.core.provider.cipher.ARIASecretKeyFactory;
import zenvetia.core.provider.cipher.SEEDSecretKeyFactory;

/** Secret keys from key specs by the toolkit's SEED and ARIA factories. */
public class SecretKeyFactory {
    private final SecretKeyFactorySpi spi;

    private SecretKeyFactory(SecretKeyFactorySpi spi) {
        this.spi = spi;
    }

    public static SecretKeyFactory getInstance(String algorithm, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        // The provider argument is never read, so no NoSuchProviderException is actually thrown.
        // Any name other than SEED or ARIA fails with NoSuchAlgorithmException.
        if ("SEED".equalsIgnoreCase(algorithm)) return new SecretKeyFactory(new SEEDSecretKeyFactory());
        if ("ARIA".equalsIgnoreCase(algorithm)) return new SecretKeyFactory(new ARIASecretKeyFactory());
        throw new NoSuchAlgorithmException(algorithm + " secret key factory not available");
    }

    /**
     * Delegates with no checks of its own, so the accepted spec types and any failure come from
     * the chosen factory.
     */
    public SecretKey generateSecret(KeySpec spec) throws InvalidKeySpecException {
        return spi.engineGenerateSecret(spec);
    }
}
