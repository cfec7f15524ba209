/*
 * Gson fills these fields from the Authenticate request's args; the class has no setters or
 * constructor of its own.
 */
package com.alnolia.dorvelix.authenticator.common.asm.command;

/**
 * The args of an ASM Authenticate request.
 */
public class AuthenticateIn {
	private String appID;
	private String[] keyIDs;
	private String finalChallenge;
	private Transaction[] transaction;

	public String getAppID() {
		return appID;
	}

	public String[] getKeyIDs() {
		return keyIDs;
	}

	public String getFinalChallenge() {
		return finalChallenge;
	}

	public Transaction[] getTransaction() {
		return transaction;
	}
}
