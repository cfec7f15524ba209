/*
 * Holds one authenticator's metadata as parsed from JSON. fromJSON hands the text to the shared
 * Gson instance, which fills the private fields by name, and the getters only read them back.
 */
package com.alnolia.fido.uaf.metadata;

import com.alnolia.fido.uaf.util.Util;

/**
 * An authenticator's metadata statement (JSON), as the authenticator installs itself from it and
 * the server checks assertions against it.
 */
public class MetadataStatement {
	private String aaid;
	private short authenticatorVersion;
	private short authenticationAlgorithm;
	private short publicKeyAlgAndEncoding;
	private short[] attestationTypes;
	private short keyProtection;
	private short tcDisplay;
	private String tcDisplayContentType;
	private DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics;

	/**
	 * Keys missing from the JSON leave the short fields at 0 and the strings and arrays null, so 0
	 * can mean either absent or a real value.
	 */
	public static MetadataStatement fromJSON(String json) {
		return Util.gson.fromJson(json, MetadataStatement.class);
	}

	public String getAaid() {
		return aaid;
	}

	public short getAuthenticatorVersion() {
		return authenticatorVersion;
	}

	public short getAuthenticationAlgorithm() {
		return authenticationAlgorithm;
	}

	public short getPublicKeyAlgAndEncoding() {
		return publicKeyAlgAndEncoding;
	}

	/**
	 * Returns the parsed array itself, so a caller's changes show in this statement.
	 */
	public short[] getAttestationTypes() {
		return attestationTypes;
	}

	public short getKeyProtection() {
		return keyProtection;
	}

	public short getTcDisplay() {
		return tcDisplay;
	}

	public String getTcDisplayContentType() {
		return tcDisplayContentType;
	}

	public DisplayPNGCharacteristicsDescriptor[] getTcDisplayPNGCharacteristics() {
		return tcDisplayPNGCharacteristics;
	}
}
