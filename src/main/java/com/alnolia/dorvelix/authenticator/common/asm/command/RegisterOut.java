package com.alnolia.dorvelix.authenticator.common.asm.command;

/**
 * The response data of an ASM Register: the base64url assertion and its scheme.
 */
public class RegisterOut {
	private String assertion;
	private String assertionScheme = "UAFV1TLV";

	public String getAssertion() {
		return assertion;
	}

	public void setAssertion(String assertion) {
		this.assertion = assertion;
	}

	public String getAssertionScheme() {
		return assertionScheme;
	}

	public void setAssertionScheme(String assertionScheme) {
		this.assertionScheme = assertionScheme;
	}
}
