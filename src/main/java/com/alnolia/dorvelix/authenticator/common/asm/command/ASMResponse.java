package com.alnolia.dorvelix.authenticator.common.asm.command;

import com.google.gson.Gson;

/**
 * An ASM response: the status code and, in the subclasses, the response data.
 */
public class ASMResponse {
	public static final Gson gson = new Gson();

	private short statusCode;
	private Extension[] exts;

	public short getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(short statusCode) {
		this.statusCode = statusCode;
	}

	public Extension[] getExts() {
		return exts;
	}

	public void setExts(Extension[] exts) {
		this.exts = exts;
	}

	public String toJSON() {
		return gson.toJson(this);
	}
}
