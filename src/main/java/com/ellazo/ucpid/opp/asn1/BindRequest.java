/*
 * Builds and parses a three-element DER SEQUENCE holding a BindRequestInput, an
 * AlgorithmIdentifier for the signature algorithm, and the signature as a BIT STRING. One
 * constructor takes the parts and encodes them at once. The other decodes bytes through doDecode,
 * which restores the three fields and then calls construct, so both paths end with the same
 * elements. Algorithm names map to OIDs through OID.getAlgOid and back through OID.getAlgName.
 */
package com.ellazo.ucpid.opp.asn1;

import com.ellazo.security.asn1.ASN1InputStream;
import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.DERBitString;
import com.ellazo.security.asn1.DERSequence;
import com.ellazo.security.asn1.x509.AlgorithmIdentifier;
import com.ellazo.security.util.OID;
import com.ellazo.ucpid.exception.ASN1Exception;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class BindRequest extends DERSequence {
	private String className				= this.getClass().getName() ;
	
	private BindRequestInput bindRequestInput	= null ;
	private String algorithm					= null ;
	private byte [] signature					= null ;
	
	public BindRequest(BindRequestInput bindRequestInput, String algorithm, byte [] signature) {
		super() ;
		this.bindRequestInput	= bindRequestInput ;
		this.algorithm			= algorithm ;
		this.signature			= signature ;
		
		construct() ;
	}
	
	public BindRequest(byte [] bytes) throws ASN1Exception {
		super() ;
		doDecode(bytes) ;
	}
	
	private void construct() {
		addObject(bindRequestInput) ;
		// The name becomes an OID, and the AlgorithmIdentifier is built from that OID alone.
		addObject(new AlgorithmIdentifier(OID.getAlgOid(algorithm))) ;
		addObject(new DERBitString(signature)) ;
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
			// Exactly three elements are accepted, so a sequence of two or four elements fails
			// here.
			if(seq.size() != 3)
				throw new ASN1Exception(20, new Object [] {this.className, 3}) ;
			
			// BindRequestInput
			byte [] bindRequestInputBytes = seq.getObjectAt(0).getDERObject().getEncoded() ;
			// Element 0 is re-encoded and parsed by BindRequestInput's own decoder, so its
			// one-element check also applies.
			bindRequestInput = new BindRequestInput(bindRequestInputBytes) ;
			
			// 서명 알고리즘
			this.algorithm = OID.getAlgName(AlgorithmIdentifier.getInstance(seq.getObjectAt(1)).getObjectId().getId()) ;
			
			// 서명값
			this.signature = ((DERBitString)seq.getObjectAt(2)).getBytes() ;
			
			// Runs only after all three fields are read; if any read fails, this sequence keeps no
			// elements.
			construct() ;
		} catch(Exception e) {
			// The code 20 exceptions thrown above are also caught here, so callers see code 22
			// with the original as cause.
			throw new ASN1Exception(22, new Object [] {this.className}, e) ;
		} finally {
			// Stream close
			if(input != null) {
				try { input.close() ; }
				catch(Exception e) { e.printStackTrace() ; }
			}
		}
	}
}
