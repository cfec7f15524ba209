package com.alnolia.dorvelix.authenticator.common.asm.command;

/**
 * The ASM's Authenticate response, with its AuthenticateOut on success.
 */
public class AuthenticateResponse extends ASMResponse {
	private AuthenticateOut responseData;

	public AuthenticateOut getResponseData() {
		return responseData;
	}

	public void setResponseData(AuthenticateOut responseData) {
		this.responseData = responseData;
	}
}
