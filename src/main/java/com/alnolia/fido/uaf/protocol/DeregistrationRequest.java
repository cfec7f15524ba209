/*
 * Builds the deregistration message and reads a received one. The constructor fixes the operation
 * to Dereg. fromJSON parses an array and copies the header and authenticators of element 0 into
 * this object. validate then requires a header that passes its own checks and at least one
 * authenticator entry.
 */
package com.alnolia.fido.uaf.protocol;

import com.alnolia.fido.uaf.exception.InvalidException;
import com.alnolia.fido.uaf.exception.UAFException;
import com.alnolia.fido.uaf.util.ObjectCheck;
import com.alnolia.fido.uaf.util.Util;
import com.google.gson.JsonParseException;

/**
 * Sent as a one-element JSON array: the header (operation Dereg) and the keys to deregister.
 */
public class DeregistrationRequest implements UAFObject {
	private OperationHeader header;
	private DeregisterAuthenticator[] authenticators;

	public DeregistrationRequest() {
		header = new OperationHeader();
		header.setOp(Operation.Dereg);
	}

	@Override
	public String toJSON() {
		return Util.gson.toJson(new DeregistrationRequest[]{this});
	}

	@Override
	public void fromJSON(String jsonStr) throws InvalidException {
		DeregistrationRequest[] reqs;
		try {
			reqs = Util.gson.fromJson(jsonStr, DeregistrationRequest[].class);
		} catch (JsonParseException e) {
			// Malformed JSON is reported as -13, separately from the -10 used for a structurally
			// empty message.
			throw new InvalidException(-13, this.getClass().getName());
		}
		// The texts null and [] parse without error, giving a null array or an empty one, so both
		// are caught here along with a null first element.
		if (reqs == null || reqs.length == 0 || reqs[0] == null)
			throw new InvalidException(-10, this.getClass().getName());
		DeregistrationRequest req = reqs[0];
		header = req.getHeader();
		authenticators = req.getAuthenticators();
	}

	@Override
	public void validate() throws InvalidException, UAFException {
		ObjectCheck check = new ObjectCheck(this.getClass().getName());
		check.setObject(header);
		check.nullCheck();
		header.validate();
		// A null array and an empty one are both refused; the entries themselves are not examined
		// here.
		if (authenticators == null || authenticators.length == 0)
			throw new InvalidException(-10, this.getClass().getName());
	}

	public OperationHeader getHeader() {
		return header;
	}

	public void setHeader(OperationHeader header) {
		this.header = header;
	}

	public DeregisterAuthenticator[] getAuthenticators() {
		return authenticators;
	}

	public void setAuthenticators(DeregisterAuthenticator[] authenticators) {
		this.authenticators = authenticators;
	}
}
