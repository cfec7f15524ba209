package com.alnolia.dorvelix.authenticator.common.asm.command;

/**
 * One app ID and the key IDs registered under it.
 */
public class AppRegistration {
	private String appID;
	private String[] keyIDs;

	public AppRegistration(String appID, String[] keyIDs) {
		this.appID = appID;
		this.keyIDs = keyIDs;
	}

	public String getAppID() {
		return appID;
	}

	public String[] getKeyIDs() {
		return keyIDs;
	}
}
