package com.alnolia.fido.uaf.protocol;

/**
 * One key to deregister: its authenticator's AAID and its base64url key ID.
 */
public class DeregisterAuthenticator {
	private String aaid;
	private String keyID;

	public DeregisterAuthenticator() {
	}

	public DeregisterAuthenticator(String aaid, String keyID) {
		this.aaid = aaid;
		this.keyID = keyID;
	}

	public String getAAID() {
		return aaid;
	}

	public String getKeyID() {
		return keyID;
	}
}
