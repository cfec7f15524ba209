/*
 * Gson fills only the inherited ASMRequest fields; OpenSettings carries no args.
 */
package com.alnolia.dorvelix.authenticator.common.asm.command;

/**
 * The ASM's OpenSettings request.
 */
public class OpenSettingsRequest extends ASMRequest {
	public static OpenSettingsRequest fromJSON(String json) {
		return gson.fromJson(json, OpenSettingsRequest.class);
	}
}
