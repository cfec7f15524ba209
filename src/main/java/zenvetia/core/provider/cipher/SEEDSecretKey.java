/*
 * Wraps raw SEED key bytes, always reporting algorithm SEED and format RAW.
 */
package zenvetia.core.provider.cipher;

import zenvetia.core.javax.crypto.SecretKey;

public class SEEDSecretKey implements SecretKey {

    private byte[] keyBytes;

    /**
     * The caller's array is kept without copying, so doFinal also zeroes it, while getEncoded
     * hands out a copy.
     */
    public SEEDSecretKey(byte[] keyBytes) {
	this.keyBytes = keyBytes;
    }

    @Override
    public String getAlgorithm() {
	return new String("SEED");
    }

    @Override
    public String getFormat() {
	return new String("RAW");
    }

    @Override
    public byte[] getEncoded() {
	return this.keyBytes.clone();
    }

    @Override
    public void doFinal() {
	int size = this.keyBytes.length;
	for (int i = 0; i < size; i++) {
	    this.keyBytes[i] = 0x00;
	}
    }

}
