/*
 * Carries one registration to ASMDBHelper.insertRegisterInfo, which copies each field into the
 * registertbl column of the same meaning; the lookups there return single columns, not these
 * objects.
 */
package com.alnolia.dorvelix.authenticator.common.asm.db;

/**
 * One registration the ASM keeps: which app, caller and persona a key handle and key ID belong to. Binary values are base64url text.
 */
public class ASMRegisterInfo {
	private String aaid;
	private String appId;
	/**
	 * Stored as given and matched exactly by the lookups; a null here is never matched by the
	 * queries that filter on caller ID.
	 */
	private String callerId;
	private String personaId;
	private String keyId;
	private String keyHandle;
	/**
	 * Goes to the timestamp column, which orders all registration lookups.
	 */
	private long currentTimeStamp;

	public String getAAID() {
		return aaid;
	}

	public void setAAID(String aaid) {
		this.aaid = aaid;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getCallerId() {
		return callerId;
	}

	public void setCallerId(String callerId) {
		this.callerId = callerId;
	}

	public String getPersonaId() {
		return personaId;
	}

	public void setPersonaId(String personaId) {
		this.personaId = personaId;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getKeyHandle() {
		return keyHandle;
	}

	public void setKeyHandle(String keyHandle) {
		this.keyHandle = keyHandle;
	}

	public long getCurrentTimeStamp() {
		return currentTimeStamp;
	}

	public void setCurrentTimeStamp(long currentTimeStamp) {
		this.currentTimeStamp = currentTimeStamp;
	}
}
