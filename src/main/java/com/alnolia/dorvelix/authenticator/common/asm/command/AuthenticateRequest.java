package com.alnolia.dorvelix.authenticator.common.asm.command;

/**
 * The ASM's Authenticate request with its AuthenticateIn args.
 */
public class AuthenticateRequest extends ASMRequest {
	private AuthenticateIn args;

	public static AuthenticateRequest fromJSON(String json) {
		return gson.fromJson(json, AuthenticateRequest.class);
	}

	public AuthenticateIn getArgs() {
		return args;
	}
}
