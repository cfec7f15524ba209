/*
 * Generates SEED keys by filling keyLength/8 bytes from the SecureRandom given at init and
 * wrapping them in a SEEDSecretKey.
 */
package zenvetia.core.provider.cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import zenvetia.core.javax.crypto.KeyGeneratorSpi;
import zenvetia.core.javax.crypto.SecretKey;

public final class SEEDKeyGenerator extends KeyGeneratorSpi {

	/**
	 * Stays null until an engineInit overload sets it, so engineGenerateKey needs a prior init.
	 */
	private SecureRandom random;
	
	// Default params
	private int keyLength = 128;  // 128 bits	

	@Override
	public void engineInit(SecureRandom random) {
		this.random = random;
	}

	@Override
	public void engineInit(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
		// Parameter specs are always refused.
		throw new InvalidAlgorithmParameterException("Params not supported");
	}

	@Override
	public void engineInit(int keyLength, SecureRandom random) {
		// keyLength is in bits: 192 gives a 24-byte key, and integer division drops any remainder
		// below 8 bits.
		this.keyLength = keyLength;
		this.random = random;
	}

	@Override
	public SecretKey engineGenerateKey() {
		byte[] key = new byte[this.keyLength / 8];
		this.random.nextBytes(key);
		return new SEEDSecretKey(key);
	}

}
