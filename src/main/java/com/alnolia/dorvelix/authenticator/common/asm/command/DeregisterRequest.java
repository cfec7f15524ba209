package com.alnolia.dorvelix.authenticator.common.asm.command;

/**
 * The ASM's Deregister request with its DeregisterIn args.
 */
public class DeregisterRequest extends ASMRequest {
	private DeregisterIn args;

	public static DeregisterRequest fromJSON(String json) {
		return gson.fromJson(json, DeregisterRequest.class);
	}

	public DeregisterIn getArgs() {
		return args;
	}
}
