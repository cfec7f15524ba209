package com.alnolia.dorvelix.authenticator.common.asm.command;

/**
 * The response data of an ASM GetInfo: the authenticators it offers.
 */
public class GetInfoOut {
	private AuthenticatorInfo[] Authenticators;

	public AuthenticatorInfo[] getAuthenticators() {
		return Authenticators;
	}

	public void setAuthenticators(AuthenticatorInfo[] authenticators) {
		this.Authenticators = authenticators;
	}
}
