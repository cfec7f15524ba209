package com.alnolia.dorvelix.authenticator.common.auth.db;

/**
 * One registered key: its AAID, key ID, KHAccessToken and sign counter.
 */
public class KeyInfo {
	private byte[] aaid;
	private byte[] keyId;
	private byte[] kHAccessToken;
	private int signCounter;

	public byte[] getAAID() {
		return aaid;
	}

	public void setAAID(byte[] aaid) {
		this.aaid = aaid;
	}

	public byte[] getKeyId() {
		return keyId;
	}

	public void setKeyId(byte[] keyId) {
		this.keyId = keyId;
	}

	public byte[] getkHAccessToken() {
		return kHAccessToken;
	}

	public void setkHAccessToken(byte[] kHAccessToken) {
		this.kHAccessToken = kHAccessToken;
	}

	public int getSignCounter() {
		return signCounter;
	}

	public void setSignCounter(int signCounter) {
		this.signCounter = signCounter;
	}
}
