/*
 * Builds or parses the two-element request SEQUENCE of cpCode and the signed request info, and
 * reports itself as a "REQUEST" Protocol message. Both constructors first set the two fields and
 * then call construct, which adds them to this DERSequence. The encoding returned by
 * getEncodedData therefore always comes from those fields. The decoding constructor adds nothing
 * to the sequence when parsing fails.
 */
package com.ellazo.ucpid.asn1;

import com.ellazo.security.asn1.ASN1InputStream;
import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.DEREncodable;
import com.ellazo.security.asn1.DERPrintableString;
import com.ellazo.security.asn1.DERSequence;
import com.ellazo.ucpid.exception.ASN1Exception;

/**
 * A CP's identity request.
 *
 *	UCPIDRequest ::= SEQUENCE
 *	{
 *		cpCode							PrintableString,
 *		signedUCPIDRequestInfo			ContentInfo		-- SignedData over UCPIDRequestInfo
 *	}
 */
public class UCPIDRequest extends DERSequence implements Protocol {
	private String cpCode = null;
	private DEREncodable signedRequestInfo = null;
	/**
	 * Resolved from the runtime class, so a subclass names itself in error messages.
	 */
	private final String className = getClass().getName();

	public UCPIDRequest(String cpCode, DEREncodable signedRequestInfo) {
		this.cpCode = cpCode;
		this.signedRequestInfo = signedRequestInfo;
		construct();
	}

	public UCPIDRequest(byte[] encoding) throws ASN1Exception {
		try (ASN1InputStream in = new ASN1InputStream(encoding)) {
			ASN1Sequence seq = (ASN1Sequence) in.readObject();
			if (seq == null) throw new ASN1Exception(1001, new Object[]{className});
			// Any element count other than two fails with code 1004. A first element that isn't a
			// PrintableString throws a ClassCastException, which is reported as 1002 with the
			// cause attached.
			if (seq.size() != 2) throw new ASN1Exception(1004, new Object[]{className, 2});
			cpCode = ((DERPrintableString) seq.getObjectAt(0)).getString();
			signedRequestInfo = seq.getObjectAt(1);
		} catch (ASN1Exception e) {
			// Codes already chosen above pass through unchanged instead of being wrapped as 1002.
			throw e;
		} catch (Exception e) {
			throw new ASN1Exception(1002, new Object[]{className}, e);
		}
		// Runs only after a successful parse, so the rebuilt sequence holds the decoded values.
		construct();
	}

	private void construct() {
		addObject(new DERPrintableString(cpCode));
		addObject(signedRequestInfo);
	}

	public DEREncodable getSignedRequestInfo() {
		return signedRequestInfo;
	}

	public String getType() {
		return "REQUEST";
	}

	public byte[] getEncodedData() {
		return getDEREncoded();
	}

	public String getCpCode() {
		return cpCode;
	}
}
