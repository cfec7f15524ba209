package com.alnolia.dorvelix.authenticator.common.auth.command;

import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.dorvelix.authenticator.common.auth.utility.TLVHelper;

/**
 * The GetInfo command: Tag_UAFV1_GetInfo_Cmd with an empty value.
 */
public class GetInfoCmd {
	public static final short TAG = (short) 13313;

	public static byte[] encode() throws AuthException {
		return ByteTLV.of(TAG, new byte[0]);
	}

	/**
	 * True when tlv is exactly the GetInfo command.
	 */
	public static boolean decode(byte[] tlv) throws AuthException {
		return tlv != null && tlv.length == 4 && TLVHelper.getTag(tlv, 0) == TAG && TLVHelper.getLength(tlv, 2) == 0;
	}
}
