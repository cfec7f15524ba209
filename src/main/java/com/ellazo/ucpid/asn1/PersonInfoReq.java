package com.ellazo.ucpid.asn1;

import com.ellazo.security.asn1.DERBitString;
import com.ellazo.security.asn1.DERSequence;
import com.ellazo.security.asn1.DERUTF8String;

/**
 * The personal data a CP asks for, with the user's agreement text.
 *
 *	PersonInfoReq ::= SEQUENCE
 *	{
 *		userAgreeInfo					BIT STRING,		-- realName, gender, nationalInfo, birthDate, ci
 *		userAgreement					UTF8String		OPTIONAL
 *	}
 */
public class PersonInfoReq extends DERSequence {
	private final String userAgreement;
	private final byte[] userAgreeInfo;

	/**
	 * @param withAgreement whether the agreement text goes into the structure
	 */
	public PersonInfoReq(String userAgreement, byte[] userAgreeInfo, boolean withAgreement) {
		this.userAgreement = userAgreement;
		this.userAgreeInfo = userAgreeInfo;
		addObject(new DERBitString(userAgreeInfo));
		if (withAgreement && userAgreement != null) addObject(new DERUTF8String(userAgreement));
	}

	public String getUserAgreement() {
		return userAgreement;
	}

	public byte[] getUserAgreeInfo() {
		return userAgreeInfo;
	}
}
