/*
 * Abstract engine for one key generator algorithm. It is initialized through one of three
 * engineInit forms (random source alone, parameters, or key size), and engineGenerateKey then
 * returns a toolkit SecretKey.
 */
package zenvetia.core.javax.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/** What a key generator of one algorithm does. */
public abstract class KeyGeneratorSpi {
    public abstract void engineInit(SecureRandom random);

    public abstract void engineInit(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException;

    public abstract void engineInit(int keySize, SecureRandom random);

    public abstract SecretKey engineGenerateKey();
}
