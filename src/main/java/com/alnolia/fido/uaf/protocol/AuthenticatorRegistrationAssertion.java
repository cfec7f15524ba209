package com.alnolia.fido.uaf.protocol;

import com.alnolia.fido.uaf.auth.assertion.RegAssertion;
import com.alnolia.fido.uaf.auth.assertion.RegAssertionDecoder;
import com.alnolia.fido.uaf.exception.InvalidException;
import com.alnolia.fido.uaf.util.Base64URLHelper;
import com.alnolia.fido.uaf.util.ObjectCheck;

/**
 * One registration assertion of a RegistrationResponse: the scheme and the base64url
 * TAG_UAFV1_REG_ASSERTION. parseTLV decodes it and exposes the AAID, key ID and public key.
 */
public class AuthenticatorRegistrationAssertion {
	private String assertionScheme;
	private String assertion;
	private Extension[] exts;
	private transient RegAssertion regAssertion;

	public String getAssertionScheme() {
		return assertionScheme;
	}

	public void setAssertionScheme(String assertionScheme) {
		this.assertionScheme = assertionScheme;
	}

	public String getAssertion() {
		return assertion;
	}

	public void setAssertion(String assertion) {
		this.assertion = assertion;
	}

	public Extension[] getExts() {
		return exts;
	}

	/** False when the assertion is not a well-formed UAF registration assertion. */
	public boolean parseTLV() {
		try {
			regAssertion = new RegAssertionDecoder().decode(Base64URLHelper.decode(assertion));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public RegAssertion getRegAssertion() {
		return regAssertion;
	}

	/** After parseTLV. */
	public String getAAID() {
		return new String(regAssertion.getAAID());
	}

	/** After parseTLV: the key ID as base64url. */
	public String getKeyID() {
		return Base64URLHelper.encodeToString(regAssertion.getKeyId());
	}

	public void validate() throws InvalidException {
		ObjectCheck check = new ObjectCheck(this.getClass().getName());
		check.setObject(assertionScheme);
		check.nullCheck();
		check.emptyCheck();
		check.setObject(assertion);
		check.nullCheck();
		check.emptyCheck();
		if (!"UAFV1TLV".equals(assertionScheme))
			throw new InvalidException(-10, this.getClass().getName());
	}
}
