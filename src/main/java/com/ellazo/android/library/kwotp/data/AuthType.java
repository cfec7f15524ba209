/*
 * Holds three string-valued authentication types and converts them to and from JSON. fromJSON
 * parses with its own Gson instance, while toJSON serializes through the shared GJson.gson
 * instance.
 */
package com.ellazo.android.library.kwotp.data;

import com.alnolia.fido.uaf.application.GJson;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class AuthType {

	/**
	 * Gson matches JSON keys to these field names in fromJSON, so renaming a field changes the key
	 * it reads; a key absent from the input leaves its field null.
	 */
	private String typeBIO;
	private String typePIN;
	private String typePTN;

	/**
	 * Gson returns null for a null or empty string, so callers can get null back without an
	 * exception.
	 */
	public static AuthType fromJSON(String jsonSrc) throws Exception {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try {
			return gson.fromJson(jsonSrc, AuthType.class);
		} catch (JsonSyntaxException e) {
			// The caller gets a plain Exception in place of Gson's JsonSyntaxException.
			throw new Exception("JSON 문자열에 오류가 있음");
		}
    }

	public String getTypeBIO() {
		return typeBIO;
	}

	public String getTypePIN() {
		return typePIN;
	}

	public String getTypePTN() {
		return typePTN;
	}

	public void setTypeBIO(String typeBIO) {
		this.typeBIO = typeBIO;
	}

	public void setTypePIN(String typePIN) {
		this.typePIN = typePIN;
	}

	public void setTypePTN(String typePTN) {
		this.typePTN = typePTN;
	}

	public String toJSON() {
		return GJson.gson.toJson(this);
	}

	@Override
	public String toString() {
		return "GetUAFRequest [typePIN=" + typePIN + ", typePTN=" + typePTN + ", typeBIO=" + typeBIO + "]";
	}

}
