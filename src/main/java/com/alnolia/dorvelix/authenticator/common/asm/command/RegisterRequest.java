package com.alnolia.dorvelix.authenticator.common.asm.command;

/**
 * The ASM's Register request with its RegisterIn args.
 */
public class RegisterRequest extends ASMRequest {
	private RegisterIn args;

	public static RegisterRequest fromJSON(String json) {
		return gson.fromJson(json, RegisterRequest.class);
	}

	public RegisterIn getArgs() {
		return args;
	}
}
