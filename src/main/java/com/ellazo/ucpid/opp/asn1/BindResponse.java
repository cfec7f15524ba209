package com.ellazo.ucpid.opp.asn1;

import com.ellazo.security.asn1.ASN1InputStream;
import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.ASN1TaggedObject;
import com.ellazo.security.asn1.DERBitString;
import com.ellazo.security.asn1.DERInteger;
import com.ellazo.security.asn1.DERObjectIdentifier;
import com.ellazo.security.asn1.DERSequence;
import com.ellazo.security.asn1.DERTaggedObject;
import com.ellazo.security.asn1.DERUTF8String;
import com.ellazo.security.util.OID;
import com.ellazo.ucpid.exception.ASN1Exception;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * DER SEQUENCE of status INTEGER, operator UTF8String and encrypted symmetric key BIT STRING,
 * followed by the symmetric algorithm in [0] then the asymmetric one in [1], each a SEQUENCE of
 * its OID and present only when non-null.
 */
public final class BindResponse extends DERSequence {
	private String className	= this.getClass().getName() ;
	
	private int status			= 0 ;
	private String operator		= null ;
	private byte [] encSymmKey	= null ;
	private String symmAlg		= null ;
	private String asymmAlg 	= null ;
	
	public BindResponse(int status, String operator, byte [] encSymmKey, String symmAlg, String asymmAlg) throws ASN1Exception {
		super() ;
		this.status			= status ;
		this.operator		= operator ;
		this.encSymmKey		= encSymmKey ;
		this.symmAlg		= symmAlg ;
		this.asymmAlg		= asymmAlg ;
		
		construct() ;
	}
	
	public BindResponse(byte [] bytes) throws ASN1Exception {
		super() ;
		doDecode(bytes) ;
	}
	
	/**
	 * Appends the elements, so it runs once per instance. The symmetric algorithm always goes
	 * before the asymmetric one, and a null one is left out rather than encoded.
	 */
	public void construct() {
		addObject(new DERInteger(this.status)) ;
		addObject(new DERUTF8String(this.operator)) ;
		addObject(new DERBitString(this.encSymmKey)) ;
		
		if(symmAlg != null)	addObject(new DERTaggedObject(0, new DERSequence(new DERObjectIdentifier(OID.getAlgOid(symmAlg))))) ;
		if(asymmAlg != null) addObject(new DERTaggedObject(1, new DERSequence(new DERObjectIdentifier(OID.getAlgOid(asymmAlg))))) ;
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
			if(seq.size() < 2)
				throw new ASN1Exception(20, new Object [] {this.className, 2}) ;
			
			// 상태코드
			this.status = (((DERInteger)seq.getObjectAt(0).getDERObject()).getValue()).intValue() ;
			
			// 운영자명
			this.operator = (((DERUTF8String)seq.getObjectAt(1).getDERObject()).getString()) ;
			
			// 암호화된 대칭키
			this.encSymmKey = ((DERBitString)seq.getObjectAt(2).getDERObject()).getBytes() ;
			
			// [0], [1] 태그 객체
			for(int i=3; i < seq.size(); i++) {
				// an empty element ends decoding without rebuilding the sequence
				if(seq.getObjectAt(i) == null) return ;
				
				// 암호화 알고리즘 다시 얻기
				ASN1TaggedObject tag = (DERTaggedObject)seq.getObjectAt(i) ;
				
				// 대칭키 암호화 알고리즘
				if(tag.getTagNo() == 0)
					this.symmAlg = OID.getAlgName(((DERObjectIdentifier)((DERSequence)tag.getObject().getDERObject()).getObjectAt(0)).getId()) ;
				// 비대칭키 암호화 알고리즘
				else if(tag.getTagNo() == 1)
					this.asymmAlg = OID.getAlgName(((DERObjectIdentifier)((DERSequence)tag.getObject().getDERObject()).getObjectAt(0)).getId()) ;
				else
					throw new ASN1Exception(1006, new Object [] {this.className, tag.getTagNo()}) ;
			}
			// Rebuilds the elements from the decoded fields; algorithms read from tags [0] and [1]
			// are written back in the same tags, symmetric first.
			construct() ;
		} catch(Exception e) {
			// Every failure in the try, including the code-20 checks, the code-1006 unknown tag
			// and failed casts, is rethrown as code 22 with the cause.
			throw new ASN1Exception(22, new Object [] {this.className}, e) ;
		} finally {
			// Stream close
			if(input != null) {
				try { input.close() ; }
				catch(Exception e) { e.printStackTrace() ; }
			}
		}
	}
	
	public int getStatus() {
		return status ;
	}
	
	public String getOperator() {
		return operator ;
	}
	
	public byte [] getEncSymmKey() {
		return this.encSymmKey ;
	}
	
	public String getSymmAlgorithm() {
		return this.symmAlg ;
	}
	
	public String getAsymmAlgorithm() {
		return this.asymmAlg ;
	}
}
