/*
 * Holds the header fields that the message classes share; each of them calls validate on it. The
 * checks run in the order version, operation, appID, serverData and stop at the first failure.
 * exts is stored but not checked.
 */
package com.alnolia.fido.uaf.protocol;

import com.alnolia.fido.uaf.exception.ErrorCode;
import com.alnolia.fido.uaf.exception.InvalidException;
import com.alnolia.fido.uaf.util.ObjectCheck;

/**
 * The header of every UAF message: protocol version, operation, application id, server data and
 * extensions.
 */
public class OperationHeader {
	/**
	 * Upper bounds handed to bufferMaxCheck; what unit it counts is up to ObjectCheck.
	 */
	private static final int APP_ID_MAX = 512;
	private static final int SERVER_DATA_MAX = 1536;

	private Version upv = new Version();
	private Operation op;
	private String appID;
	private String serverData;
	private Extension[] exts;

	public Version getUpv() {
		return upv;
	}

	public Operation getOp() {
		return op;
	}

	public void setOp(Operation op) {
		this.op = op;
	}

	public String getAppID() {
		return appID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public String getServerData() {
		return serverData;
	}

	public void setServerData(String serverData) {
		this.serverData = serverData;
	}

	public Extension[] getExtensions() {
		return exts;
	}

	public void setExtensions(Extension[] exts) {
		this.exts = exts;
	}

	/** Version 1.0, a known operation, and the lengths UAF allows. */
	public void validate() throws InvalidException {
		ObjectCheck check = new ObjectCheck(getClass().getName());
		check.setObject(upv);
		check.nullCheck();
		// Anything but exactly 1.0 fails: 1.1 and 2.0 both raise NO_SUCH_VERSION.
		if (upv.getMajor() != 1 || upv.getMinor() != 0) {
			throw new InvalidException(ErrorCode.NO_SUCH_VERSION, getClass().getName());
		}
		check.setObject(op);
		check.nullCheck();
		// appID and serverData are optional, and a null skips their checks. A present serverData
		// must not be empty, but an empty appID passes.
		if (appID != null) {
			check.setObject(appID);
			check.bufferMaxCheck(APP_ID_MAX);
		}
		if (serverData != null) {
			check.setObject(serverData);
			check.emptyCheck();
			check.bufferMaxCheck(SERVER_DATA_MAX);
		}
	}
}
