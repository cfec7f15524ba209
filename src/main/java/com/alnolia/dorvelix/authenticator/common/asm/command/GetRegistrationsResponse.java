package com.alnolia.dorvelix.authenticator.common.asm.command;

/**
 * The ASM's GetRegistrations response, with its GetRegistrationsOut on success.
 */
public class GetRegistrationsResponse extends ASMResponse {
	private GetRegistrationsOut responseData;

	public GetRegistrationsOut getResponseData() {
		return responseData;
	}

	public void setResponseData(GetRegistrationsOut responseData) {
		this.responseData = responseData;
	}
}
