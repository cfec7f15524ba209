/*
 * Builds the server's authentication request and checks a received one. The constructor fixes the
 * header operation to Auth, and the setters fill the rest before toJSON. fromJSON parses an array
 * and copies the fields of its first element into this object. validate checks the header, the
 * challenge and the policy in that order.
 */
package com.alnolia.fido.uaf.protocol;

import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.fido.uaf.auth.crypto.CryptoHelper;
import com.alnolia.fido.uaf.exception.InvalidException;
import com.alnolia.fido.uaf.exception.UAFException;
import com.alnolia.fido.uaf.util.Base64URLHelper;
import com.alnolia.fido.uaf.util.ObjectCheck;
import com.alnolia.fido.uaf.util.Util;

/**
 * Sent as a one-element JSON array: the header (operation Auth), the challenge, the optional
 * transactions to confirm and the policy.
 */
public class AuthenticationRequest implements UAFObject {
	/**
	 * Bounds that validate passes to bufferMaxCheck and bufferMinCheck for the stored challenge
	 * text.
	 */
	private final int challengeMaxSize = 64;
	private final int challengeMinSize = 8;
	private OperationHeader header;
	private String challenge;
	private Transaction[] transaction;
	private Policy policy;

	public AuthenticationRequest() {
		header = new OperationHeader();
		header.setOp(Operation.Auth);
	}

	@Override
	public String toJSON() {
		return Util.gson.toJson(new AuthenticationRequest[]{this});
	}

	@Override
	public void fromJSON(String jsonStr) throws InvalidException {
		// Only element 0 is read; any further elements are ignored.
		AuthenticationRequest req = Util.gson.fromJson(jsonStr, AuthenticationRequest[].class)[0];
		header = req.getHeader();
		challenge = req.getChallenge();
		transaction = req.getTransaction();
		policy = req.getPolicy();
	}

	@Override
	public void validate() throws InvalidException, UAFException {
		// Each object is null-checked before its own validate runs, so a missing header or policy
		// fails in ObjectCheck rather than on a null call.
		ObjectCheck check = new ObjectCheck(this.getClass().getName());
		check.setObject(header);
		check.nullCheck();
		header.validate();
		check.setObject(challenge);
		check.nullCheck();
		check.emptyCheck();
		check.bufferMaxCheck(challengeMaxSize);
		check.bufferMinCheck(challengeMinSize);
		check.setObject(policy);
		check.nullCheck();
		policy.validate();
	}

	public OperationHeader getHeader() {
		return header;
	}

	public void setHeader(OperationHeader header) {
		this.header = header;
	}

	public String getChallenge() {
		return challenge;
	}

	/** A null argument requests a fresh 32-byte random challenge; both store base64url text. */
	public void setChallenge(byte[] challenge) {
		if (challenge == null) {
			challenge = new byte[32];
			try {
				CryptoHelper.generateRandom(challenge);
			} catch (AuthException e) {
				e.printStackTrace();
			}
		}
		// The challenge is kept as encoded text, so getChallenge returns the base64url form, not
		// the bytes.
		this.challenge = Base64URLHelper.encodeToString(challenge);
	}

	public Transaction[] getTransaction() {
		return transaction;
	}

	public void setTransaction(Transaction[] transaction) {
		this.transaction = transaction;
	}

	public Policy getPolicy() {
		return policy;
	}

	public void setPolicy(Policy policy) {
		this.policy = policy;
	}
}
