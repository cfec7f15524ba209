/*
 * Gson fills only the inherited ASMRequest fields; GetRegistrations carries no args.
 */
package com.alnolia.dorvelix.authenticator.common.asm.command;

/**
 * The ASM's GetRegistrations request.
 */
public class GetRegistrationsRequest extends ASMRequest {
	public static GetRegistrationsRequest fromJSON(String json) {
		return gson.fromJson(json, GetRegistrationsRequest.class);
	}
}
