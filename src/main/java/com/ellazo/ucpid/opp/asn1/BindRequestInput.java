/*
 * Wraps one certificate in a one-element DER SEQUENCE. Built from an SGCertificate, construct
 * parses the certificate's encoding back into an ASN1Sequence and adds it as the only element.
 * Decoded from bytes, doDecode checks for exactly one element and rebuilds the SGCertificate from
 * that element's encoding through SGCertificateFactory. It then calls construct, so both paths end
 * with cert set and the same element added.
 */
package com.ellazo.ucpid.opp.asn1;

import com.ellazo.security.asn1.ASN1InputStream;
import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.DERSequence;
import com.ellazo.ucpid.exception.ASN1Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class BindRequestInput extends DERSequence {
	private String className				= this.getClass().getName() ;
	
	private SGCertificate cert				= null ;
	
	public BindRequestInput(SGCertificate cert) throws Exception {
		super() ;
		this.cert			= cert ;
		
		construct() ;
	}
	
	public BindRequestInput(byte [] bytes) throws ASN1Exception {
		super() ;
		doDecode(bytes) ;
	}
	
	public void construct() throws Exception {
		// cert must be non-null. Its encoding is parsed into a sequence so the certificate is
		// embedded as structured ASN.1 rather than as opaque bytes.
		addObject(getASN1Certificate(cert.getEncoded())) ;
	}
	
	public SGCertificate getCertificate() {
		return cert ;
	}
	
	/**
	 * 
	 * @param bytes
	 * @throws ASN1Exception
	 */
	public void doDecode(byte [] bytes) throws ASN1Exception {
		// Input Stream
		InputStream input = null ;
		
		try {
			// Input Stream에 바이트열 연결
			ASN1InputStream asn1input = new ASN1InputStream(new ByteArrayInputStream(bytes)) ;
			input = asn1input ;
			
			// 시퀀스 객체 생성
			ASN1Sequence seq = (ASN1Sequence)asn1input.readObject() ;
			if(seq == null)
				throw new ASN1Exception(20, new Object [] {this.className}) ;
			// A sequence with zero or two elements is rejected; the code 20 exception is then
			// rewrapped as code 22 below.
			if(seq.size() != 1)
				throw new ASN1Exception(20, new Object [] {this.className, 1}) ;
			
			// 공인인증서
			byte [] certEncoded = ((DERSequence)seq.getObjectAt(0)).getEncoded() ;
			cert = SGCertificateFactory.getInstance().generateCertificate(certEncoded) ;
			
			// The stored element comes from re-encoding the generated certificate, not from the
			// element that was read.
			construct() ;
		} catch(Exception e) {
			throw new ASN1Exception(22, new Object [] {this.className}, e) ;
		} finally {
			// Stream close
			if(input != null) {
				// Close failures are only printed, so they never replace the decoded result or the
				// thrown exception.
				try { input.close() ; }
				catch(Exception e) { e.printStackTrace() ; }
			}
		}
	}
	
	/**
	 * 
	 * @param cert
	 * @return
	 * @throws ASN1Exception
	 */
	private ASN1Sequence getASN1Certificate(SGCertificate cert) throws ASN1Exception {
		return getASN1Certificate(cert.getEncoded()) ;
	}
	
	/**
	 * 
	 * @param bytes
	 * @return
	 * @throws ASN1Exception
	 */
	private ASN1Sequence getASN1Certificate(byte [] bytes) throws ASN1Exception {
		ASN1InputStream asn1input = null ;
			
		try {
			asn1input = new ASN1InputStream(new ByteArrayInputStream(bytes)) ;
			// Only the first object is read. A non-SEQUENCE encoding fails the cast and becomes
			// "decode error".
			ASN1Sequence seq = (ASN1Sequence)asn1input.readObject() ;
			
			return seq ;
		} catch(Exception e) {
			throw new ASN1Exception("decode error") ;
		} finally {
			// Stream close
			if(asn1input != null) {
				try { asn1input.close() ; }
				catch(Exception e) { e.printStackTrace() ; }
			}
		}
	}
}
