package com.alnolia.dorvelix.authenticator.common.auth.db;

/**
 * The authenticator settings row: passcode, user verification flag and the user verification token with its lifetime.
 */
public class AuthConfig {
	private byte[] passCode;
	private int userVerify;
	private byte[] tokenValue;
	private long tokenCreationTime;
	private int tokenLifeTime;

	public byte[] getPassCode() {
		return passCode;
	}

	public void setPassCode(byte[] passCode) {
		this.passCode = passCode;
	}

	public int getUserVerify() {
		return userVerify;
	}

	public void setUserVerify(int userVerify) {
		this.userVerify = userVerify;
	}

	public byte[] getTokenValue() {
		return tokenValue;
	}

	public void setTokenValue(byte[] tokenValue) {
		this.tokenValue = tokenValue;
	}

	public long getTokenCreationTime() {
		return tokenCreationTime;
	}

	public void setTokenCreationTime(long tokenCreationTime) {
		this.tokenCreationTime = tokenCreationTime;
	}

	public int getTokenLifeTime() {
		return tokenLifeTime;
	}

	public void setTokenLifeTime(int tokenLifeTime) {
		this.tokenLifeTime = tokenLifeTime;
	}
}
