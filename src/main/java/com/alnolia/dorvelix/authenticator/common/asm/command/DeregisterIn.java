package com.alnolia.dorvelix.authenticator.common.asm.command;

/**
 * The args of an ASM Deregister request.
 */
public class DeregisterIn {
	private String appID;
	private String keyID;

	public String getAppID() {
		return appID;
	}

	public String getKeyID() {
		return keyID;
	}
}
