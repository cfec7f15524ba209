/*
 * Builds and parses a two-element ContentInfo sequence made of a content-type OID and an
 * explicitly tagged [0] content. The encoding constructor appends the OID, and only for the data
 * OID also the octet-string content, to the sequence itself. The decoding constructor reads the
 * fields into oid, content or contentSeq, and data without adding any elements. Static helpers
 * wrap bytes as ContentInfo, Data, SignedData or EnvelopedData structures, and getType reads a
 * message's kind from fixed bytes after its header.
 */
package com.ellazo.ucpid.asn1.contentinfo;

import com.ellazo.security.asn1.ASN1Encodable;
import com.ellazo.security.asn1.ASN1InputStream;
import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.DEREncodable;
import com.ellazo.security.asn1.DERObjectIdentifier;
import com.ellazo.security.asn1.DEROctetString;
import com.ellazo.security.asn1.DERSequence;
import com.ellazo.security.asn1.DERTaggedObject;
import com.ellazo.ucpid.constants.Conts;
import com.ellazo.ucpid.exception.ASN1Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

public class ContentInfo extends DERSequence {

	/**
	 * The dotted content-type OID; it decides whether content or contentSeq holds the decoded
	 * content.
	 */
	protected String oid = null;
	private DEROctetString content = null;
	private DERSequence contentSeq = null;
	/**
	 * Field initialisers run before the constructor body, so this is already set when doDecode
	 * puts it into error parameters.
	 */
	private String className = this.getClass().getName();
	
	protected byte[] data = null;

	/**
	 * For any OID other than the data OID, data is kept but not encoded, which gives a one-element
	 * sequence.
	 */
	public ContentInfo(String oid, byte[] data) {

		this.oid = oid;
		this.data = data;
		this.construct();
	}

	public ContentInfo(byte[] content) throws ASN1Exception {

		this.data = null;
		this.doDecode(content);
	}

	/**
	 * Expects exactly two elements, an object identifier and a tagged object. The code-20 checks
	 * sit inside the try, so they, like any cast failure, reach the caller as code 22 wrapping the
	 * cause.
	 */
	private void doDecode(byte[] signedData) throws ASN1Exception {

		//DEREncode Data와 바이트어레이를 이용하여 컨텐트를 만들고 format을 추출
    	ASN1InputStream asn1InputStream = null;

    	try
    	{
    		asn1InputStream = new ASN1InputStream(new ByteArrayInputStream(signedData));
	    	ASN1Sequence asn1 = (ASN1Sequence)asn1InputStream.readObject();

	    	if(asn1 == null) {
	    		throw new ASN1Exception(20, new Object[] {this.className});
	    	}

	    	if(asn1.size() != 2) {
	    		throw new ASN1Exception(20, new Object[] {this.className, Integer.valueOf(2)});
	    	}

			ASN1Encodable content = null;

			this.oid = ((DERObjectIdentifier)asn1.getObjectAt(0)).getId();
			content = (DERTaggedObject)asn1.getObjectAt(1);

	    	// Only the data type carries an octet string whose bytes become data; other types keep
	    	// the inner sequence and leave data null.
	    	if(this.oid.equals("1.2.840.113549.1.7.1") == true)	{
				this.content = (DEROctetString)((DERTaggedObject)content).getObject();
				this.data = this.content.getOctets();
			} else {
				this.contentSeq = (DERSequence)((DERTaggedObject)content).getObject();
			}
	   	}
	   	catch(Exception ex)
	    {
	    	throw new ASN1Exception(22, new Object[] {this.className}, ex);
	    }
	    finally
	    {
	    	if(asn1InputStream != null) {
	    		try{asn1InputStream.close();}catch(Exception ex){ex.printStackTrace();}
	    	}
	    }

	}

	private void construct() {

		this.addObject(new DERObjectIdentifier(this.oid));

		if(this.oid.equals("1.2.840.113549.1.7.1") == true) {
			this.addObject(new DERTaggedObject(0, new DEROctetString(this.data)));
		}
	}

	public String getContentType() {
		return this.oid;
	}

	/**
	 * Returns null for instances built by the encoding constructor, since construct fills neither
	 * content nor contentSeq.
	 */
	public DEREncodable getContent() {
		if(this.oid.equals("1.2.840.113549.1.7.1") == true) {
			return this.content;
		} else {
			return this.contentSeq;
		}
	}

	/**
	 * byte array를 읽어 ASN1Sequence 형태의 DEREncodable로 만들어준다.
	 */
	public static DEREncodable getDEREncodable(byte[] info)
	throws ASN1Exception
	{

		// Unlike the constructor, this checks neither size nor elements; a non-sequence object
		// fails the cast and is rethrown as code 22.
		ASN1InputStream inputStream = null;
		ASN1Sequence sequenceOfContentInfo = null;

		try
		{
			inputStream = new ASN1InputStream(new ByteArrayInputStream(info));
			sequenceOfContentInfo = (ASN1Sequence)inputStream.readObject();
		}
		catch(Exception ex)
		{
			throw new ASN1Exception(22, new Object[] {"ContentInfo"}, ex);
		}
		finally
		{
			if(inputStream != null) {
				try{inputStream.close();}catch(Exception ex){ex.printStackTrace();}
			}
		}

		return sequenceOfContentInfo;

	}

	public static DEREncodable getContentInfo(byte[] data)
	throws ASN1Exception
	{

		ContentInfo info = new ContentInfo(data);

		return info;
	}

	public static DEREncodable getData(byte[] data)
	throws ASN1Exception, IOException
	{

		// Data's constructor fixes the OID anyway, whatever is passed here.
		Data encodableData = new Data("1.2.840.113549.1.7.1", data);

		return encodableData;
	}

	public static DEREncodable getSignedData(byte[] data, byte[] signerCertificate, String digestAlgorithm, byte[] signature, String additionalProperties)
	throws ASN1Exception
	{
		SignedData SignedData = new SignedData(signerCertificate, signature, digestAlgorithm, data, additionalProperties);
		return SignedData.getDERObject();
	}

	public static DEREncodable getSignedData(byte[] data, SGCertificate signerCertificate, SGPrivateKey signerKey, String additionalProperties)
	throws ASN1Exception
	{
		SignedData SignedData = new SignedData(data, signerCertificate, signerKey, additionalProperties);
		return SignedData.getDERObject();
	}
	
	public static DEREncodable getEnvelopedData(byte[] data, byte[] certificate, String vid) throws ASN1Exception {
		
		EnvelopedData envelopedData = new EnvelopedData(certificate, data, vid);
		
		return envelopedData.getDERObject();
	}
	
	public static DEREncodable getEnvelopedData(SGCertificate certificate, byte[] data, String vid) throws ASN1Exception {
		
		EnvelopedData envelopedData = new EnvelopedData(certificate, data, vid);
		
		return envelopedData.getDERObject();
	}

	/**
	 * signed OID 옵션을 켠 EnvelopedData를 생성한다.
	 */
	public static DEREncodable getEnvelopedDataWithSignedOID(SGCertificate certificate, byte[] data, String vid) throws ASN1Exception {
		
		EnvelopedData envelopedData = new EnvelopedData(certificate, data, vid, true);
		
		return envelopedData.getDERObject();
	}
	
	// byte[]가 들어오면, UCPIDMessage의 형태를 찾아 string으로 반환한다.
	public static String getType(byte[] src) {
		
		// Requires a SEQUENCE tag byte, then takes the header as two bytes plus the low nibble of
		// the length byte. For a length byte of 0x82 the header is 4 bytes, and the 11 bytes after
		// it are compared with the three constants. No match, or an array too short for the copy,
		// yields null.
		try {
			
			if(src[0] != 0x30) {
				return null;
			}
			
			int headerLength = (src[1] & 0x0F) + 2;
			
			byte[] content_info = new byte[11];			 
			System.arraycopy(src, headerLength, content_info, 0, 11);
			
			if(Arrays.equals(content_info, Conts.SIGNED)) {				
				return "SignedMessage";
			} else if(Arrays.equals(content_info, Conts.ENVELOPED)) {
				return "EnvelopedMessage";
			} else if(Arrays.equals(content_info, Conts.SIGNENV)) {
				return "SignedAndEnvelopedMessage";
			}
		} catch(Exception ex) {
			return null;
		}
		
		return null;
	}

	public String getOid()
	
	{
		return oid;
	}

	/**
	 * Null after decoding any non-data content type.
	 */
	public byte[] getData() {

		return this.data;
	}

}
