/*
 * Encodes or decodes a content-type sequence whose content is an explicitly tagged [0] octet
 * string. The encoding constructor always uses the fixed data OID, ignoring its oid argument, and
 * adds both elements to the sequence itself. The decoding constructor reads oid and data from a
 * two-element sequence without adding elements.
 */
package com.ellazo.ucpid.asn1.contentinfo;

import com.ellazo.security.asn1.ASN1InputStream;
import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.DERObjectIdentifier;
import com.ellazo.security.asn1.DEROctetString;
import com.ellazo.security.asn1.DERSequence;
import com.ellazo.security.asn1.DERTaggedObject;
import com.ellazo.ucpid.exception.ASN1Exception;

import java.io.ByteArrayInputStream;

public class Data extends DERSequence {

	/**
	 * Decoding overwrites this with the OID read from the input, which need not be the data OID.
	 */
	protected String oid = "1.2.840.113549.1.7.1";
	private String className = this.getClass().getName();
	protected byte[] data = null;

	public Data(String oid, byte[] data) {

		/*
		 * encoding에 사용되는 객체이므로 oid는 항상 data로 고정시킨다.
		 */
		this.oid = "1.2.840.113549.1.7.1";
		this.data = data;
		this.construct();
	}

	public Data(byte[] content) throws ASN1Exception {

		this.data = null;
		this.doDecode(content);
	}

	/**
	 * Unlike ContentInfo, the tagged object is always read as an octet string whatever the OID, so
	 * other content fails the cast. That failure and the code-20 size checks inside the try all
	 * surface as code 22.
	 */
	private void doDecode(byte[] signedData) throws ASN1Exception {

		ByteArrayInputStream inputStream = null;
		ASN1InputStream asn1InputStream = null;

		try {
			
			inputStream = new ByteArrayInputStream(signedData);
			asn1InputStream = new ASN1InputStream(inputStream);
			ASN1Sequence asn1 = (ASN1Sequence) asn1InputStream.readObject();
			if (asn1 == null) {
				Object[] params = new Object[] { this.className };
				throw new ASN1Exception(20, params);
			}

			if (asn1.size() != 2) {
				Object[] params = new Object[] { this.className, Integer.valueOf(2) };
				throw new ASN1Exception(20, params);
			}
			
			this.oid = ((DERObjectIdentifier) asn1.getObjectAt(0)).getId();
			DERTaggedObject tagged = (DERTaggedObject) asn1.getObjectAt(1);
			DEROctetString octetString = (DEROctetString) tagged.getObject();
			this.data = octetString.getOctets();
		}
		catch (Exception ex) {
			throw new ASN1Exception(22, new Object[] { this.className }, ex);
		}
		finally{
			
			if (asn1InputStream != null) {
				try {
					asn1InputStream.close();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	private void construct() {

		this.addObject(new DERObjectIdentifier(this.oid));

		// Objects built by the encoding constructor always pass this test, so the tagged content
		// is always added there.
		if (this.oid.equals("1.2.840.113549.1.7.1") == true) {
			this.addObject(new DERTaggedObject(0, new DEROctetString(this.data)));
		}
	}

	public String getContentType() {
		return this.oid;
	}

	public String getOid() {
		return this.oid;
	}

	public byte[] getData() {
		return this.data;
	}
}
