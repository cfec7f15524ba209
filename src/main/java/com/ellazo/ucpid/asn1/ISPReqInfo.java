package com.ellazo.ucpid.asn1;

import com.ellazo.security.asn1.ASN1InputStream;
import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.DEREncodable;
import com.ellazo.security.asn1.DERInteger;
import com.ellazo.security.asn1.DEROctetString;
import com.ellazo.security.asn1.DERPrintableString;
import com.ellazo.security.asn1.DERSequence;
import com.ellazo.security.asn1.util.ASN1Dump;
import com.ellazo.ucpid.exception.ASN1Exception;
import com.ellazo.ucpid.util.Hex;
import com.ellazo.ucpid.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * ISP Request Info
 * 
 *	ASN Syntex
 *	ISPReqInfo ::= SEQUENCE
 *  {
 *  		version							INTEGER,
 *  		nonce							OCTETSTRING,
 *  		cpReqNumber						PRINTABLESTRING,
 *  		ispKmCert						DER encoded certificate,
 *  		signedPersonInfoReq				SignedData,  
 *	}
 *
 * ASN Field Decription
 * <li>
 * 	version	: ASN Version
 * <li>
 * 	nonce : 중복 공인인증서 발급 방지를 위한 난수
 * <li>
 * 	cpRequestNumber : Content provider 요청번호
 * <li>
 * 	ispKmCert : 공동인증서비스를 이용하는 인증서제공자의 암호용 인증서 정보
 * <li>
 * 	signedPersonInfoReq	: 개인정보 제공항목을 포함한 개인정보 제공 요구 정보
 * 
 */

public class ISPReqInfo extends DERSequence {
	
	// ISP Request Info ASN data
	private int version = 0;
	/**
	 * Field order matches the element order of the encoded sequence. Both construct and doDecode
	 * depend on it.
	 */
	private byte[] nonce = null;
	private String cpRequestNumber = null;
	private DEREncodable ispKmCert = null;
	private DEREncodable signedPersonInfoReq = null;		// SignedData
	
	/**
	 * Passed into every ASN1Exception and used as the toString header. Because it uses getClass, a
	 * subclass reports its own name.
	 */
	private String className	= this.getClass().getName();
	
	/**
	 * @param _version - ASN Version
	 * @param _nonce - 중복 공인인증서 발급 방지를 위한 난수
	 * @param _cpRequestNumber - Content provider 요청번호
	 * @param _ispKmCert - 인증서 정보
	 * @param _signedPersonInfoReq - 개인정보 제공 요구 정보
	 */
	public ISPReqInfo(int _version, byte[] _nonce, String _cpRequestNumber, DEREncodable _ispKmCert, DEREncodable _signedPersonInfoReq) {
		// Values are stored without any checks. Construct then appends them in schema order, so
		// the encoding is fixed at this point.
		this.version = _version;
		this.nonce = _nonce;
		this.cpRequestNumber = _cpRequestNumber;
		this.ispKmCert = _ispKmCert;
		this.signedPersonInfoReq = _signedPersonInfoReq;
		
		this.construct();
	}
	
	/**
	 * Contruct by encoded data
	 * @param encodedData - ISPReqInfo 데이터가 DER encode된 것
	 * @throws ASN1Exception
	 */
	public ISPReqInfo(byte[] encodedData) throws ASN1Exception {
		this.doDecode(encodedData);
	}
	
	/**
	 * Contruct Data
	 */
	private void construct() {
		this.addObject(new DERInteger(this.version));
		this.addObject(new DEROctetString(this.nonce));
		this.addObject(new DERPrintableString(this.cpRequestNumber));
		// The certificate and SignedData are appended exactly as given, not wrapped, so they must
		// already be complete ASN.1 objects.
		this.addObject(this.ispKmCert);
		this.addObject(this.signedPersonInfoReq);
	}

	/**
	 *  ISPReqInfo 데이터 디코딩
	 *  디코딩시 데이터 유효성 체크 하지 않음
	 * 
	 * @param encodedData - ISPReqInfo 데이터가 DER encode된 것
	 * @throws ASN1Exception
	 */
	public void doDecode(byte[] encodedData) throws ASN1Exception {
		InputStream		is = null;
		ASN1InputStream	ais = null;
		
		try {
			is = new ByteArrayInputStream(encodedData);
			ais = new ASN1InputStream(is);
			
			// Sequence data
			ASN1Sequence seqData = (ASN1Sequence)ais.readObject();
			if (seqData == null) {
				throw new ASN1Exception(1001, new Object[]{this.className});
			}
			
			// ASN data count
			if(seqData.size() != 5) {
				throw new ASN1Exception(1004, new Object[]{this.className, 5});
			}
			
			// 1. version
			this.version = ((DERInteger)seqData.getObjectAt(0)).getValue().intValue();
			// 2. nonce
			this.nonce = ((DEROctetString)seqData.getObjectAt(1)).getOctets();
			// 3. requestNumber
			this.cpRequestNumber = ((DERPrintableString)seqData.getObjectAt(2)).getString();
			// 4. certificate 
			this.ispKmCert = seqData.getObjectAt(3).getDERObject();
			// 5. signedPersoninfoReq : DEREncodable
			this.signedPersonInfoReq = seqData.getObjectAt(4);
			
			// Rebuilds this object's own elements from the decoded values, so this instance
			// encodes the content it was read from.
			this.construct();
		}
		catch(Exception e) {
			// This also catches the 1001 and 1004 exceptions thrown above, so callers always
			// receive code 1002 with the original as the cause. A wrong element type arrives here
			// as a ClassCastException.
			throw new ASN1Exception(1002, new Object[]{this.className}, e);
		}
		finally {
			// A failure while closing is also reported as code 1002.
			if(ais != null)
				try { ais.close(); }
				catch(Exception e) {
					throw new ASN1Exception(1002, new Object[]{this.className}, e);
				}
		}
	}
	
	/**
	 * @return version
	 */
	public int getVersion() {
		return this.version;
	}

	/**
	 * @return nonce 값
	 */
	public byte[] getNonce() {
		return this.nonce;
	}
	
	/**
	 * @return cpRequestNumber
	 */
	public String getCpRequestNumber() {
		return this.cpRequestNumber;
	}
	
	/**
	 * @return 인증서 정보
	 */
	public DEREncodable getCertificateInfo() {
		return this.ispKmCert;
	}
	
	/**
	 * @return SignedData
	 */
	public DEREncodable getSignedPersonInfoReq() {
		return this.signedPersonInfoReq;
	}
	
	/**
	 * ASN Data 구조를 보여주는 String 반환
	 */
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();

		// Print ASN Dump
		buffer.append(Utils.getDecoration(this.className, ASN1Dump.dumpAsString(this)));
		
		// Print ASN Dump constructed datas
		buffer.append(String.format(" Structure\n\t"+
				"1.version: %d\n\t"+
				"2.nonce: %s\n\t"+
				"5.cpRequestNumber: %s\n\t"+
				"6.ispKmCert: %s\n\t"+
				"7.contentInfo: %s\n",
				this.version,
				Hex.encode(this.nonce),
				this.cpRequestNumber,
				this.ispKmCert.toString(),
				this.signedPersonInfoReq.toString()
		));
		
		// Return String and initialize buffer
		String result = buffer.toString();		
		buffer.setLength(0);
		
		return result;
	}
}
