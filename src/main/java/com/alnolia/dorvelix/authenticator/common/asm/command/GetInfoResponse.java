package com.alnolia.dorvelix.authenticator.common.asm.command;

/**
 * The ASM's GetInfo response, with its GetInfoOut on success.
 */
public class GetInfoResponse extends ASMResponse {
	private GetInfoOut responseData;

	public GetInfoOut getResponseData() {
		return responseData;
	}

	public void setResponseData(GetInfoOut responseData) {
		this.responseData = responseData;
	}
}
