package com.alnolia.dorvelix.authenticator.common.auth.db;

/**
 * One row of the authenticator table: keys, counters and the metadata the authenticator reports.
 */
public class Authenticator {
	private byte[] aaid;
	private byte[] attestPrivKey;
	private byte[] wrapKey;
	private int regCounter;
	private byte authenticatorIndex;
	private short authenticatorVersion;
	private short authenticatorType;
	private byte maxKeyHandles;
	private int userVerification;
	private short keyProtection;
	private short matcherProtection;
	private short tCDisplay;
	private short authenticationAlg;
	private short publicKeyAlgandEncoding;
	private byte[] contentType;
	private boolean attestationFull;
	private boolean attestationSurrogate;

	public byte[] getAAID() {
		return aaid;
	}

	public void setAAID(byte[] aaid) {
		this.aaid = aaid;
	}

	public byte[] getAttestPrivKey() {
		return attestPrivKey;
	}

	public void setAttestPrivKey(byte[] attestPrivKey) {
		this.attestPrivKey = attestPrivKey;
	}

	public byte[] getWrapKey() {
		return wrapKey;
	}

	public void setWrapKey(byte[] wrapKey) {
		this.wrapKey = wrapKey;
	}

	public int getRegCounter() {
		return regCounter;
	}

	public void setRegCounter(int regCounter) {
		this.regCounter = regCounter;
	}

	public byte getAuthenticatorIndex() {
		return authenticatorIndex;
	}

	public void setAuthenticatorIndex(byte authenticatorIndex) {
		this.authenticatorIndex = authenticatorIndex;
	}

	public short getAuthenticatorVersion() {
		return authenticatorVersion;
	}

	public void setAuthenticatorVersion(short authenticatorVersion) {
		this.authenticatorVersion = authenticatorVersion;
	}

	public short getAuthenticatorType() {
		return authenticatorType;
	}

	public void setAuthenticatorType(short authenticatorType) {
		this.authenticatorType = authenticatorType;
	}

	public byte getMaxKeyHandles() {
		return maxKeyHandles;
	}

	public void setMaxKeyHandles(byte maxKeyHandles) {
		this.maxKeyHandles = maxKeyHandles;
	}

	public int getUserVerification() {
		return userVerification;
	}

	public void setUserVerification(int userVerification) {
		this.userVerification = userVerification;
	}

	public short getKeyProtection() {
		return keyProtection;
	}

	public void setKeyProtection(short keyProtection) {
		this.keyProtection = keyProtection;
	}

	public short getMatcherProtection() {
		return matcherProtection;
	}

	public void setMatcherProtection(short matcherProtection) {
		this.matcherProtection = matcherProtection;
	}

	public short getTCDisplay() {
		return tCDisplay;
	}

	public void setTCDisplay(short tCDisplay) {
		this.tCDisplay = tCDisplay;
	}

	public short getAuthenticationAlg() {
		return authenticationAlg;
	}

	public void setAuthenticationAlg(short authenticationAlg) {
		this.authenticationAlg = authenticationAlg;
	}

	public short getPublicKeyAlgandEncoding() {
		return publicKeyAlgandEncoding;
	}

	public void setPublicKeyAlgandEncoding(short publicKeyAlgandEncoding) {
		this.publicKeyAlgandEncoding = publicKeyAlgandEncoding;
	}

	public byte[] getContentType() {
		return contentType;
	}

	public void setContentType(byte[] contentType) {
		this.contentType = contentType;
	}

	public boolean isAttestationFull() {
		return attestationFull;
	}

	public void setAttestationFull(boolean attestationFull) {
		this.attestationFull = attestationFull;
	}

	public boolean isAttestationSurrogate() {
		return attestationSurrogate;
	}

	public void setAttestationSurrogate(boolean attestationSurrogate) {
		this.attestationSurrogate = attestationSurrogate;
	}
}
