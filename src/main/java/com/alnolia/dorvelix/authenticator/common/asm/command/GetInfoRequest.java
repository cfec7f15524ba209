/*
 * Gson fills only the inherited ASMRequest fields; GetInfo carries no args.
 */
package com.alnolia.dorvelix.authenticator.common.asm.command;

/**
 * The ASM's GetInfo request.
 */
public class GetInfoRequest extends ASMRequest {
	public static GetInfoRequest fromJSON(String json) {
		return gson.fromJson(json, GetInfoRequest.class);
	}
}
