package com.alnolia.dorvelix.authenticator.common.asm.command;

/**
 * The ASM's Register response, with its RegisterOut on success.
 */
public class RegisterResponse extends ASMResponse {
	private RegisterOut responseData;

	public RegisterOut getResponseData() {
		return responseData;
	}

	public void setResponseData(RegisterOut responseData) {
		this.responseData = responseData;
	}
}
