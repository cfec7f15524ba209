/*
 * Encodes and decodes the Deregister command response through ByteTLV: an outer element that holds
 * exactly one inner element, the two-byte status code.
 */
package com.alnolia.dorvelix.authenticator.common.auth.command;

import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.dorvelix.authenticator.common.auth.utility.TLVHelper;

/**
 * The Deregister command response: Tag_UAFV1_Deregister_Cmd_Response holding the status code.
 */
public class DeregisterCmdResp {
	public static final short TAG = (short) 13828;
	/**
	 * Null until decode sets it.
	 */
	private Short statusCode;

	public static DeregisterCmdResp decode(byte[] tlv) throws AuthException {
		ByteTLV r = new ByteTLV(tlv, TAG);
		byte[] status = r.take((short) 10248);
		// A status that is not two bytes long, or any bytes left after it, fail the decode.
		if (status.length != 2 || !r.atEnd())
			throw new AuthException("Deregister 응답의 상태코드가 잘못됨");
		DeregisterCmdResp resp = new DeregisterCmdResp();
		resp.statusCode = TLVHelper.getShortValue(status, 0);
		return resp;
	}

	public static byte[] encode(short statusCode) {
		return new ByteTLV().put((short) 10248, TLVHelper.convertBytes(statusCode)).wrap(TAG);
	}

	public Short getStatusCode() {
		return statusCode;
	}
}
