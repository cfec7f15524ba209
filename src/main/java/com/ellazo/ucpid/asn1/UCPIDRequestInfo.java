/*
 * Builds and parses a five-element DER sequence holding a version, a nonce, a personal-information
 * request, module information and a UTF-8 URL string. The constructors fill the fields and call
 * construct, which appends them in that order. doDecode reads a sequence of exactly five elements
 * back by index and then calls construct. The request and module elements are kept as generic DER
 * objects taken from the decoded sequence, without being parsed into their own types.
 */
package com.ellazo.ucpid.asn1;

import com.ellazo.security.asn1.ASN1InputStream;
import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.DEREncodable;
import com.ellazo.security.asn1.DERInteger;
import com.ellazo.security.asn1.DEROctetString;
import com.ellazo.security.asn1.DERSequence;
import com.ellazo.security.asn1.DERUTF8String;
import com.ellazo.security.asn1.util.ASN1Dump;
import com.ellazo.ucpid.exception.ASN1Exception;
import com.ellazo.ucpid.util.Utils;

import java.io.ByteArrayInputStream;

/**
 * 기본 요청시 사용하는 구조,
 * 
 * 버전, nonce, 개인정보 요청, 모듈 정보, ISP URL
 * @see UCPIDRequest
 */
public class UCPIDRequestInfo extends DERSequence 
{
	/**
	 * Stays 2 for the two ISP constructors, which never assign version; only the full constructor
	 * and doDecode change it.
	 */
	private int             version         = 2;
	private byte[] 			nonce           = null;
	private DEREncodable 	persionInfoReq  = null;
	private DEREncodable 	moduleInfo      = null;
	private String          ispUrlInfo		= null;  //ISP가 보내준 ASCII 코드 URL
	
	private String 			className   	= getClass().getName();
	
	public UCPIDRequestInfo(int version, byte []nonce, DEREncodable personInfoReq, DEREncodable moduleInfo, String ispUrlInfo)
	{	
		this.version		= version;
		this.nonce          = nonce;
		this.persionInfoReq	= personInfoReq; 
		this.moduleInfo	    = moduleInfo;
		this.ispUrlInfo		= ispUrlInfo;
		
		construct();
	}
	
	/**
	 * ISP 기본생성자, nonce는 자동으로 생성
	 * @param pInfoReq isp가 요청하는 개인정보 리스트
	 * @param ispUrlRequest isp가 보내준 ascii코드 url
	 */
	public UCPIDRequestInfo(DEREncodable pInfoReq, String ispUrlRequest)
	{
		// A fresh random 20-byte value is drawn on each call, so two objects built this way from
		// the same arguments still carry different nonces.
		nonce	= Utils.getRandomBytes(20);
		
		this.persionInfoReq= pInfoReq;
		// Module information here carries only a ModuleVersion, while the constructor that takes a
		// nonce also passes two fixed strings.
		moduleInfo	= new ModuleInfo(new ModuleVersion());
		ispUrlInfo  = ispUrlRequest;
		
		construct();
	}	
	
	/**
	 * ISP 기본생성자
	 * @param pInfoReq isp가 요청하는 개인정보 리스트
	 * @param ispUrlRequest isp가 보내준 ascii코드 url
	 * @param nonce isp가 임의로 생성한 nonce값 
	 */
	public UCPIDRequestInfo(DEREncodable pInfoReq, String ispUrlRequest, byte []nonce)
	{
		this.nonce	= nonce;
		
		this.persionInfoReq	= pInfoReq;
		moduleInfo	= new ModuleInfo("KICA_MYDATA_COMMON", "KICA", new ModuleVersion());
		ispUrlInfo  = ispUrlRequest;
		
		construct();
	}
	
	public UCPIDRequestInfo(byte []decoded)throws ASN1Exception
	{
		doDecode(decoded);
	}
	
	public void doDecode(byte []encoding) throws ASN1Exception
	{
		ASN1InputStream in;
		ASN1Sequence seq;
		ByteArrayInputStream bis;
		
		in = null;
		
		try
		{
			bis = new ByteArrayInputStream(encoding);
			in = new ASN1InputStream(bis);
			
			if ( (seq = (ASN1Sequence)in.readObject()) == null )
				throw new ASN1Exception(1001, new Object[]{ className });
			
			// Exactly five elements are required, so four or six both fail. Because the check sits
			// inside the try, the caller sees it wrapped as code 1002.
			int elements = 5;  
			
			if ( seq.size() != elements )
				throw new ASN1Exception(1004, new Object[] { className, elements });			
			
			version			= ((DERInteger)seq.getObjectAt(0)).getValue().intValue();
			nonce			= ((DEROctetString)seq.getObjectAt(1)).getOctets();
			// Both elements are stored as read, with no check of their inner structure, so a wrong
			// shape here is not detected during decoding.
			persionInfoReq	= seq.getObjectAt(2);
			moduleInfo		= seq.getObjectAt(3);
			// A URL element encoded as any string type other than UTF8String fails this cast.
			ispUrlInfo		= ((DERUTF8String)seq.getObjectAt(4)).getString();
			
			construct();
			
		} catch ( Exception e )
		{
			throw new ASN1Exception(1002, new Object[] { className }, e);
		} finally
		{
			try
			{
				if ( in != null )
					in.close();
			} catch ( Exception e )
			{
				throw new ASN1Exception(1002, new Object[] { className }, e);
			}
		}
		
	}
	
	private void construct()
	{
		addObject(new DERInteger(version));
		addObject(new DEROctetString(nonce));
		addObject(persionInfoReq);
		addObject(moduleInfo);
		addObject(new DERUTF8String(ispUrlInfo));
	}	

	public int getVersion() 
	{
		return version;
	}
	
	public byte[] getNonce() 
	{
		return nonce;
	}
	
	public DEREncodable getPersionInfoReq() 
	{
		return persionInfoReq;
	}  
	
	public DEREncodable getModuleInfo() 
	{
		return moduleInfo;
	}    
	
	public String getIspUrlInfo()
	{
		return ispUrlInfo;
	}   
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(Utils.getDecoration(className, ASN1Dump.dumpAsString(this)));
		sb.append
		(
			String.format
			(
				" Structure\n\t1.version: %d\n\t2.nonce: %s\n\t3.persionInfo: %s\n\t4.moduleInfo: %s\n\t5.ispUrlInfo: %s\n", version, nonce, persionInfoReq, moduleInfo, ispUrlInfo
			)
		);

		String tmp = sb.toString();
		sb.setLength(0);
		
		return tmp;
	}
}
