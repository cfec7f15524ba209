/*
 * Adds no behaviour: each constructor passes its arguments unchanged to the matching CipherBase
 * constructor, which handles keys and IVs.
 */
package com.quarira.transkey;

import java.io.Serializable;
import java.security.InvalidParameterException;

public class TransKeyCipher extends CipherBase {
	public TransKeyCipher () {
		super();
	}
	public TransKeyCipher(Serializable originalKey) throws InvalidParameterException{
		super(originalKey);
	}
	public TransKeyCipher(byte[] key){
		super(key);
	}
	public TransKeyCipher(String key) {
		super(key);
	}
	public TransKeyCipher(String key, byte[] iv) {
		super(key, iv);
	}

}
