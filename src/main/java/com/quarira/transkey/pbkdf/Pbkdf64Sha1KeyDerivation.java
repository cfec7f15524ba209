/*
 * Variant of the single 64-byte derivation that uses HMAC-SHA1 for the MAC and gives its own
 * description, inheriting everything else.
 */
package com.quarira.transkey.pbkdf;

import com.quarira.transkey.CipherBase;

public class Pbkdf64Sha1KeyDerivation extends Pbkdf64KeyDerivation 
{
	@Override
	public String getDescription() {
		final String key = CipherBase.decodeString( "");
        return key;
	}

	@Override
	public KeyDerivationBase newInstance() {
		return new Pbkdf64Sha1KeyDerivation();
	}

	@Override
	public String getMacAlgorithm() {
		return "HmacSHA1";
	}

}
