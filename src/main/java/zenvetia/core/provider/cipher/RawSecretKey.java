/*
 * Holds an algorithm name and RAW key bytes, copying the array on construction and on every
 * getEncoded() call so callers never share the stored array.
 */
package zenvetia.core.provider.cipher;

import zenvetia.core.javax.crypto.SecretKey;

public class RawSecretKey implements SecretKey {

    private final String algorithm;
    private final byte[] keyBytes;

    public RawSecretKey(String algorithm, byte[] key) {
	this.algorithm = algorithm;
	this.keyBytes = key.clone();
    }

    @Override
    public String getAlgorithm() {
	return this.algorithm;
    }

    @Override
    public String getFormat() {
	return "RAW";
    }

    @Override
    public byte[] getEncoded() {
	return this.keyBytes.clone();
    }

    /**
     * Zeroes the stored bytes in place, so later getEncoded() calls return all zeros.
     */
    @Override
    public void doFinal() {
	int size = this.keyBytes.length;
	for (int i = 0; i < size; i++) {
	    this.keyBytes[i] = 0x00;
	}
    }

}
