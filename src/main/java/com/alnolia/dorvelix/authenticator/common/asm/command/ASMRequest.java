package com.alnolia.dorvelix.authenticator.common.asm.command;

import com.alnolia.fido.uaf.auth.common.AuthException;
import com.google.gson.Gson;

/**
 * An ASM request as the ASM reads it: requestType, asmVersion, authenticatorIndex and extensions.
 * Each request type adds its own args.
 */
public class ASMRequest {
	public static final Gson gson = new Gson();

	private String requestType;
	private Version asmVersion;
	private Short authenticatorIndex;
	private Extension[] exts;

	public static ASMRequest fromJSON(String json) {
		return gson.fromJson(json, ASMRequest.class);
	}

	public String getRequestType() {
		return requestType;
	}

	public Version getAsmVersion() {
		return asmVersion;
	}

	public Short getAuthenticatorIndex() {
		return authenticatorIndex;
	}

	/**
	 * This ASM knows no extension, so one that must not be ignored fails the request.
	 */
	public Extension[] getExts() throws AuthException {
		if (exts != null) {
			for (Extension ext : exts) {
				if (ext != null && ext.isFail_if_unknown())
					throw new AuthException("unknown extension " + ext.getId());
			}
		}
		return exts;
	}
}
