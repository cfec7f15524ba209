/*
 * Holds the description of one authenticator the ASM offers, as plain fields with getters and
 * setters. ASMDBHelper.insertAuthenticator writes the whole object as Gson JSON into the info
 * column and copies the AAID and index into their own columns for lookup. getAllAuthenticators and
 * getASMAuthenticator read that JSON back with Gson, which matches JSON keys to these field names,
 * so renaming a field makes rows already stored come back without that value. The String fields
 * that stand for arrays carry JSON text, which callers parse themselves.
 */
package com.alnolia.dorvelix.authenticator.common.asm.db;

/**
 * One authenticator the ASM offers, as its DB row holds it. The array-valued fields are JSON text.
 */
public class ASMAuthenticator {
	/**
	 * Also stored in the aaid column, the primary key of authenticatortbl, so inserting another
	 * authenticator with the same AAID replaces the earlier row.
	 */
	private String aaid;
	/**
	 * Copied into the authenticatorindex column; getASMAuthenticator finds a row by it and
	 * getAllAuthenticators orders rows by it.
	 */
	private short authenticatorIndex;
	/**
	 * JSON text, not a parsed list; inside the info JSON it becomes a string value, so its quotes
	 * are escaped a second time.
	 */
	private String asmVersions;
	private boolean userEnrolled;
	private boolean hasSettings;
	private String assertionscheme;
	private short authenticationAlg;
	/**
	 * JSON text of the attestation types, kept as a string like asmVersions.
	 */
	private String attestationTypes;
	private int userVerification;
	private short keyProtection;
	private short matcherProtection;
	private int attachmentHint;
	private boolean secondFactorOnly;
	private boolean roamingAuthenticator;
	/**
	 * JSON text of the extension IDs, kept as a string like asmVersions.
	 */
	private String supportedExtensionIds;
	private short tCDisplay;
	private String tCContentType;
	/**
	 * JSON text, kept as a string like asmVersions.
	 */
	private String tCPNGs;
	private String title;
	private String description;
	private String icon;

	/**
	 * Named getAAID rather than getAaid; Gson ignores accessors and uses the field name aaid as
	 * the JSON key.
	 */
	public String getAAID() {
		return aaid;
	}

	public void setAAID(String aaid) {
		this.aaid = aaid;
	}

	public short getAuthenticatorIndex() {
		return authenticatorIndex;
	}

	public void setAuthenticatorIndex(short authenticatorIndex) {
		this.authenticatorIndex = authenticatorIndex;
	}

	public String getAsmVersions() {
		return asmVersions;
	}

	public void setAsmVersions(String asmVersions) {
		this.asmVersions = asmVersions;
	}

	public boolean isUserEnrolled() {
		return userEnrolled;
	}

	public void setUserEnrolled(boolean userEnrolled) {
		this.userEnrolled = userEnrolled;
	}

	public boolean isHasSettings() {
		return hasSettings;
	}

	public void setHasSettings(boolean hasSettings) {
		this.hasSettings = hasSettings;
	}

	public String getAssertionscheme() {
		return assertionscheme;
	}

	public void setAssertionscheme(String assertionscheme) {
		this.assertionscheme = assertionscheme;
	}

	public short getAuthenticationAlg() {
		return authenticationAlg;
	}

	public void setAuthenticationAlg(short authenticationAlg) {
		this.authenticationAlg = authenticationAlg;
	}

	public String getAttestationTypes() {
		return attestationTypes;
	}

	public void setAttestationTypes(String attestationTypes) {
		this.attestationTypes = attestationTypes;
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

	public int getAttachmentHint() {
		return attachmentHint;
	}

	public void setAttachmentHint(int attachmentHint) {
		this.attachmentHint = attachmentHint;
	}

	public boolean isSecondFactorOnly() {
		return secondFactorOnly;
	}

	public void setSecondFactorOnly(boolean secondFactorOnly) {
		this.secondFactorOnly = secondFactorOnly;
	}

	public boolean isRoamingAuthenticator() {
		return roamingAuthenticator;
	}

	public void setRoamingAuthenticator(boolean roamingAuthenticator) {
		this.roamingAuthenticator = roamingAuthenticator;
	}

	public String getSupportedExtensionIds() {
		return supportedExtensionIds;
	}

	public void setSupportedExtensionIds(String supportedExtensionIds) {
		this.supportedExtensionIds = supportedExtensionIds;
	}

	public short getTCDisplay() {
		return tCDisplay;
	}

	public void setTCDisplay(short tCDisplay) {
		this.tCDisplay = tCDisplay;
	}

	public String getTCContentType() {
		return tCContentType;
	}

	public void setTCContentType(String tCContentType) {
		this.tCContentType = tCContentType;
	}

	public String getTCPNGs() {
		return tCPNGs;
	}

	public void setTCPNGs(String tCPNGs) {
		this.tCPNGs = tCPNGs;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
}
