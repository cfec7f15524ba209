/*
 * Holds the client's authentication response. The constructor fixes the operation to Auth and
 * starts an empty assertion list. addAssertion appends to that list, and getAssertions copies it
 * into a new array. validate requires a header that validates, non-empty fcParams and at least one
 * assertion, then validates each assertion in turn.
 */
package com.alnolia.fido.uaf.protocol;

import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.fido.uaf.auth.crypto.CryptoHelper;
import com.alnolia.fido.uaf.exception.InvalidException;
import com.alnolia.fido.uaf.exception.UAFException;
import com.alnolia.fido.uaf.util.ObjectCheck;
import com.alnolia.fido.uaf.util.Util;

import java.util.ArrayList;

/**
 * Carried as a one-element JSON array: the header (operation Auth), the final challenge params
 * and the authentication assertions.
 */
public class AuthenticationResponse implements UAFObject {
	private OperationHeader header;
	private String fcParams;
	private ArrayList<AuthenticatorSignAssertion> assertions;

	public AuthenticationResponse() {
		header = new OperationHeader();
		header.setOp(Operation.Auth);
		assertions = new ArrayList<AuthenticatorSignAssertion>();
	}

	@Override
	public String toJSON() {
		return Util.gson.toJson(new AuthenticationResponse[]{this});
	}

	@Override
	public void fromJSON(String jsonStr) throws InvalidException {
		AuthenticationResponse resp = Util.gson.fromJson(jsonStr, AuthenticationResponse[].class)[0];
		header = resp.getHeader();
		fcParams = resp.getFCParams();
		// A response without an assertions key gets an empty list. validate then reports it as
		// invalid instead of hitting a null list.
		assertions = resp.assertions == null ? new ArrayList<AuthenticatorSignAssertion>() : resp.assertions;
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
		// An empty array parses fine, so the count is checked here.
		if (assertions.size() == 0)
			throw new InvalidException(-10, this.getClass().getName());
		// The first assertion that fails validation stops the loop with its exception.
		for (AuthenticatorSignAssertion assertion : assertions)
			assertion.validate();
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

	public void setFCParams(String fcParams) {
		this.fcParams = fcParams;
	}

	/** SHA-256 over fcParams, as the assertions' final challenge hash; null if hashing fails. */
	public byte[] getFCPHash() {
		try {
			// A null fcParams throws NullPointerException here, which the AuthException catch does
			// not handle.
			return CryptoHelper.hashWithSHA256(fcParams.getBytes());
		} catch (AuthException e) {
			e.printStackTrace();
			return null;
		}
	}

	public AuthenticatorSignAssertion[] getAssertions() {
		// Returns a copy, so changing the array does not change the response; addAssertion is the
		// only way to add.
		return assertions.toArray(new AuthenticatorSignAssertion[0]);
	}

	public void addAssertion(AuthenticatorSignAssertion assertion) {
		assertions.add(assertion);
	}
}
