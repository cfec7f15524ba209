/*
 * Converts between SEED key specs and SEEDSecretKey objects: engineGenerateSecret builds a key
 * from a SEEDKeySpec or a SecretKeySpec named SEED, engineGetKeySpec turns a SEED key in RAW
 * format back into a SEEDKeySpec, and engineTranslateKey rewraps any SEED key in RAW format as a
 * SEEDSecretKey.
 */
package zenvetia.core.provider.cipher;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import zenvetia.core.javax.crypto.SecretKey;
import zenvetia.core.javax.crypto.SecretKeyFactorySpi;
import zenvetia.core.javax.crypto.spec.SEEDKeySpec;
import zenvetia.core.javax.crypto.spec.SecretKeySpec;

public final class SEEDSecretKeyFactory extends SecretKeyFactorySpi {

	@Override
	public final SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {

		if ((keySpec instanceof SEEDKeySpec)) {
			return new SEEDSecretKey(((SEEDKeySpec) keySpec).getKey());
		} else if ((keySpec instanceof SecretKeySpec)) {
			SecretKeySpec key = (SecretKeySpec) keySpec;
			// The comparison is exact and case-sensitive, so a spec named "seed" is rejected.
			if (!key.getAlgorithm().equals("SEED")) {
				throw new InvalidKeySpecException("Not a SEED key spec");

			}
			return new SEEDSecretKey(key.getEncoded());
		}

		throw new InvalidKeySpecException("Not a SEED key spec");

	}

	@Override
	public final KeySpec engineGetKeySpec(SecretKey secretKey, Class keySpec) throws InvalidKeySpecException {

		if (!secretKey.getAlgorithm().equals("SEED")) {
			throw new InvalidKeySpecException("Not a SEED key");

		}

		if (!secretKey.getFormat().equals("RAW")) {
			throw new InvalidKeySpecException("Key in unrecognized format");

		}

		// The requested class is matched only by its full name, so subclasses of SEEDKeySpec are
		// refused.
		if (keySpec.getName().equals("zenvetia.core.javax.crypto.spec.SEEDKeySpec")) {

			try {
				return new SEEDKeySpec(secretKey.getEncoded());
			} catch (InvalidKeyException e) {
				// Only the message of the InvalidKeyException is kept in the rethrown exception.
				throw new InvalidKeySpecException("Bad key " + e.getMessage());
			}
		}
		throw new InvalidKeySpecException("Not a SEED key spec");

	}

	@Override
	public final SecretKey engineTranslateKey(SecretKey optionSecretkey) throws InvalidKeyException {
		// Algorithm is checked before format, so a key that fails both reports the algorithm
		// error.
		if (!optionSecretkey.getAlgorithm().equals("SEED")) {

			throw new InvalidKeyException("Not a SEED key");

		}

		if (!optionSecretkey.getFormat().equals("RAW")) {

			throw new InvalidKeyException("Key in unrecognized format");
		}

		return new SEEDSecretKey(optionSecretkey.getEncoded());
	}

}
