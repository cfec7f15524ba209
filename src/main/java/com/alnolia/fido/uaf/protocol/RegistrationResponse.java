/*
 * Holds a registration response (a header set to the Reg operation, the fcParams string and the
 * authenticator registration assertions) and serializes it as a one-element JSON array. validate
 * requires a header, a non-empty fcParams and at least one assertion, then validates each
 * assertion in list order.
 */
package com.alnolia.fido.uaf.protocol;

import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.fido.uaf.auth.crypto.CryptoHelper;
import com.alnolia.fido.uaf.exception.InvalidException;
import com.alnolia.fido.uaf.exception.UAFException;
import com.alnolia.fido.uaf.util.ObjectCheck;
import com.alnolia.fido.uaf.util.Util;

import java.util.ArrayList;

public class RegistrationResponse implements UAFObject {

	private OperationHeader header;
	private String fcParams;

	private ArrayList<AuthenticatorRegistrationAssertion> assertions;

	public RegistrationResponse() {
		header = new OperationHeader();
		header.setOp(Operation.Reg);
		assertions = new ArrayList<AuthenticatorRegistrationAssertion>();
	}

	@Override
	public String toJSON() {
		// Same array wrapping as the request; fromJSON takes element 0 and copies its fields.
		RegistrationResponse[] regResponses = new RegistrationResponse[1];
		regResponses[0] = this;
		return Util.gson.toJson(regResponses);
	}

	@Override
	public void fromJSON(String jsonStr) throws InvalidException {
		RegistrationResponse[] regResponses = Util.gson.fromJson(jsonStr, RegistrationResponse[].class);
		RegistrationResponse regResponse = regResponses[0];
		header = regResponse.getHeader();
		fcParams = regResponse.getFCParams();
		assertions = regResponse.getAssertionList();
	}

	public AuthenticatorRegistrationAssertion[] getAssertions() {
		// Returns a new array, so changing that array does not touch the list.
		return assertions.toArray(new AuthenticatorRegistrationAssertion[assertions.size()]);
	}

	public ArrayList<AuthenticatorRegistrationAssertion> getAssertionList() {
		return assertions;
	}

	/**
	 * Appends each element to the existing list instead of replacing it.
	 */
	public void setAssertion(AuthenticatorRegistrationAssertion[] authenticatorResponses) {
		for (int i = 0; i < authenticatorResponses.length; i++)
			assertions.add(authenticatorResponses[i]);
	}

	public void addAssertion(AuthenticatorRegistrationAssertion authenticatorResponse) {
		assertions.add(authenticatorResponse);
	}

	public OperationHeader getHeader() {
		return header;
	}

	public void setHeader(OperationHeader header) {
		this.header = header;
	}

	public String getFCParams() {
		return fcParams;
	}

	/**
	 * Computes SHA-256 over fcParams encoded with the platform default charset; fcParams must be
	 * set, and the result is null if hashing throws AuthException.
	 */
	public byte[] getFCPHash() {
		byte[] md;
		try {
			md = CryptoHelper.hashWithSHA256(fcParams.getBytes());
			return md;
		} catch (AuthException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void setFCParams(String fcParams) {
		this.fcParams = fcParams;
	}

	@Override
	public void validate() throws InvalidException, UAFException {
		ObjectCheck check = new ObjectCheck(this.getClass().getName());
		check.setObject(header);
		check.nullCheck();
		header.validate();
		check.setObject(fcParams);
		check.nullCheck();
		check.emptyCheck();

		// Error -10 signals an empty assertion list.
		if (assertions.size() == 0) {
			throw new InvalidException(-10, this.getClass().getName());
		}

		for (int i = 0; i < assertions.size(); i++) {
			assertions.get(i).validate();
		}
	}

	public void setAppID(String appID) {
		header.setAppID(appID);

	}
}
