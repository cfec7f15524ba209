/*
 * Produces random ARIA secret keys: an init call sets the randomness source and, optionally, the
 * key size in bits, and each generate call fills a byte array of that size from the source and
 * wraps it in an ARIASecretKey.
 */
package zenvetia.core.provider.cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import zenvetia.core.javax.crypto.KeyGeneratorSpi;
import zenvetia.core.javax.crypto.SecretKey;

public class ARIAKeyGenerator extends KeyGeneratorSpi {

  private SecureRandom random;
  private int keyLength = 128;

  public void engineInit(SecureRandom random){
    this.random = random;
  }

  public void engineInit(AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidAlgorithmParameterException {
    throw new InvalidAlgorithmParameterException("Params not supported");
  }

  public void engineInit(int keyLength, SecureRandom random){
    this.keyLength = keyLength;
    this.random = random;
  }

  public SecretKey engineGenerateKey(){
    // Bits become bytes by integer division, so 128 gives 16 bytes; before any init call random is
    // null and nextBytes throws NullPointerException.
    byte[] key = new byte[keyLength / 8];

    random.nextBytes(key);

    return new ARIASecretKey(key);
  }

}
