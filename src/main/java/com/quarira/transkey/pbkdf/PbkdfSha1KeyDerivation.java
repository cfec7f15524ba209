/*
 * Variant of the two-run derivation that uses HMAC-SHA1 for the MAC and gives its own description,
 * inheriting all derivation logic.
 */
package com.quarira.transkey.pbkdf;

import com.quarira.transkey.util.ScreenUtil;

public class PbkdfSha1KeyDerivation extends PbkdfKeyDerivation 
{
	@Override
	public String getDescription() {
		final String key = ScreenUtil.decodeString("");
        return key;
	}

	@Override
	public KeyDerivationBase newInstance() {
		return new PbkdfSha1KeyDerivation();
	}

	@Override
	public String getMacAlgorithm() {
		return "HmacSHA1";
	}
}
