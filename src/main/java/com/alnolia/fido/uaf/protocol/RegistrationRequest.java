/*
 * Holds a registration request (a header set to the Reg operation, a challenge, a username and a
 * policy) and converts it to and from JSON wrapped in a one-element array. validate checks the
 * header first, then the challenge, the username and the policy, and stops at the first failure.
 */
package com.alnolia.fido.uaf.protocol;

import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.fido.uaf.auth.crypto.CryptoHelper;
import com.alnolia.fido.uaf.exception.InvalidException;
import com.alnolia.fido.uaf.exception.UAFException;
import com.alnolia.fido.uaf.util.Base64URLHelper;
import com.alnolia.fido.uaf.util.ObjectCheck;
import com.alnolia.fido.uaf.util.Util;

public class RegistrationRequest implements UAFObject {

	private String challenge;
	private String username;
	private Policy policy;

	/**
	 * Length limits passed to ObjectCheck in validate: at most 128 for the username, and from 8 to
	 * 64 for the challenge.
	 */
	private final int userNameSize = 128;
	private final int challengeMaxSize = 64;
	private final int challengeMinSize = 8;

	private OperationHeader header;

	public RegistrationRequest() {
		header = new OperationHeader();
		header.setOp(Operation.Reg);

	}

	@Override
	public String toJSON() {

		// The wire form is an array, so the single request is wrapped.
		RegistrationRequest[] regRequests = new RegistrationRequest[1];
		regRequests[0] = this;

		return Util.gson.toJson(regRequests);

	}

	@Override
	public void fromJSON(String jsonStr) throws InvalidException {
		// Reads element 0 only, so an empty array fails with an index exception.
		RegistrationRequest[] regRequests = Util.gson.fromJson(jsonStr, RegistrationRequest[].class);
		RegistrationRequest regRequest = regRequests[0];
		header = regRequest.getHeader();
		username = regRequest.getUsername();
		challenge = regRequest.getChallenge();
		policy = regRequest.getPolicy();
	}

	@Override
	public void validate() throws InvalidException, UAFException {
		ObjectCheck objCheck = new ObjectCheck(this.getClass().getName());
		objCheck.setObject(header);
		objCheck.nullCheck();
		objCheck.missingCheck();
		header.validate();

		objCheck.setObject(challenge);
		objCheck.nullCheck();
		objCheck.emptyCheck();
		objCheck.bufferMaxCheck(challengeMaxSize);
		objCheck.bufferMinCheck(challengeMinSize);

		objCheck.setObject(username);
		objCheck.nullCheck();
		objCheck.emptyCheck();
		objCheck.bufferMaxCheck(userNameSize);

		objCheck.setObject(policy);
		objCheck.nullCheck();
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

	/**
	 * Stores the challenge base64url-encoded; null means 32 random bytes are generated, which
	 * encode to 43 or 44 characters depending on padding, within the maximum that validate passes.
	 */
	public void setChallenge(byte[] challenge) {
		if (challenge == null) {
			byte[] randombytes = new byte[32];
			try {
				CryptoHelper.generateRandom(randombytes);
			} catch (AuthException e) {
				e.printStackTrace();
			}
			this.challenge = Base64URLHelper.encodeToString(randombytes);
		} else {
			this.challenge = Base64URLHelper.encodeToString(challenge);
		}
	}

	public Policy getPolicy() {
		return policy;
	}

	public void setPolicy(Policy policy) {
		this.policy = policy;
	}

	public String getUsername() {
		return username;
	}

	public void setUserName(String userName) {
		this.username = userName;
	}

	/**
	 * Needs header to be non-null, which the constructor ensures unless setHeader or fromJSON
	 * later replaced it with null.
	 */
	public void setAppID(String appID) {
		header.setAppID(appID);
	}

}
