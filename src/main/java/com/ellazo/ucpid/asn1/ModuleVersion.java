package com.ellazo.ucpid.asn1;

import com.ellazo.security.asn1.ASN1InputStream;
import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.ASN1TaggedObject;
import com.ellazo.security.asn1.DEREncodable;
import com.ellazo.security.asn1.DERInteger;
import com.ellazo.security.asn1.DERSequence;
import com.ellazo.security.asn1.DERTaggedObject;
import com.ellazo.security.asn1.util.ASN1Dump;
import com.ellazo.ucpid.exception.ASN1Exception;
import com.ellazo.ucpid.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * 공동인증 API 모듈 버전
 * 
 * ASN Syntex
 * 
 *	ModuleVersion ::= SEQUENCE
 *	{
 *		major							INTEGER,
 *		minor							INTEGER,
 *		[0] build						INTEGER						OPTIONAL,					
 *		[1] revision					INTEGER						OPTIONAL,
 *	}
 *
 * 
 * ASN Field Decription
 * <li>
 * 	major : 메이저 버전
 * <li>
 * 	minor : 마이너 버전
 * <li>
 *  build : 빌드 번호
 *  <ul>
 *  	<li>
 *  		[0] : Tag idx
 *  </ul>
 * <li>  
 * 	revision : 리비전 번호
 * <ul>
 *  	<li>
 *  		[1] : Tag idx
 *  </ul>
 * 
 */

public class ModuleVersion extends DERSequence {
	
	/**
	 * The defaults give version 2.1 with build and revision 1. When decoded data omits an optional
	 * field, that field is set to -1, so construct then omits it.
	 */
	private int major	= 2;
	private int minor	= 1;
	private int build	= 1;
	private int revision = 1;
	
	private String className = this.getClass().getName();
	
	/**
	 * 기본 버전 생성자
	 * 2.1 (build,revision : 1)
	 */
	public ModuleVersion() {
		this.construct();
	}
	
	/**
	 * Construct by major & minor & build & revision
	 * @param _major
	 * @param _minor
	 * @param _build
	 * @param _revision
	 */
	public ModuleVersion(int _major, int _minor, int _build, int _revision) {
		this.major = _major;
		this.minor = _minor;
		this.build = _build;
		this.revision = _revision;
	
		this.construct();
	}
	
	/**
	 * Construct by encoded data
	 * @param encodedData
	 * @throws ASN1Exception
	 */
	public ModuleVersion(byte[] encodedData) throws ASN1Exception {
		this.doDecode(encodedData);
	}
	
	/**
	 * Construct data
	 */
	private void construct() {	
		this.addObject(new DERInteger(this.major));
		this.addObject(new DERInteger(this.minor));
		
		// Only -1 omits an optional field. For example, (3, 0, -1, 5) encodes 3, 0 and [1] 5, and
		// getBuild still returns -1.
		if(this.build	!= -1)		this.addObject(new DERTaggedObject(0, new DERInteger(this.build)));
		if(this.revision != -1)		this.addObject(new DERTaggedObject(1, new DERInteger(this.revision)));
	}
	
	/**
	 * Module version에 대한 내부 DER 데이터를 디코딩한다.
	 * @param encodedData Module version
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
				throw new ASN1Exception(5003, new Object[]{this.className});
			}
			
			// ASN data count
			if(seqData.size() < 2) {
				// This is only a lower bound. Every element after major and minor is handled by
				// the tagged loop below.
				throw new ASN1Exception(5003, new Object[]{this.className, 2});
			}
			
			// 필수 항목 (major, minor)
			this.major = ((DERInteger)seqData.getObjectAt(0)).getValue().intValue();
			this.minor = ((DERInteger)seqData.getObjectAt(1)).getValue().intValue();
			this.build = -1;
			this.revision = -1;
			
			if(seqData.size() > 2) {
				// OPTIONAL Version($3, $4)
				for(int i=0; i<seqData.size()-2; i++) {
					// Indices run from 2 to size-1, so a size of 4 reads elements 2 and 3. An
					// untagged extra element fails this cast. Tags may appear in either order, and
					// a repeated tag overwrites the earlier value.
					ASN1TaggedObject taggerdDERVersion = (ASN1TaggedObject)seqData.getObjectAt(i+2);
					
					int tNo = taggerdDERVersion.getTagNo();
					switch(tNo) {
					case 0 :
						this.build	 = ((DERInteger)taggerdDERVersion.getObject()).getValue().intValue();
						break;
					case 1 :
						this.revision = ((DERInteger)taggerdDERVersion.getObject()).getValue().intValue();
						break;
					default :
						// Only tags 0 and 1 are accepted. The catch below turns this exception
						// into code 5003.
						throw new ASN1Exception(50, new Object[]{this.className, tNo});
					}
				}
			}
			
			// Construct data
			this.construct();
		}
		catch(Exception e) {
			// Every failure above, including the size check and code 50, reaches the caller as
			// 5003 with the original as the cause.
			throw new ASN1Exception(5003, new Object[]{this.className}, e);
		}
		finally {
			if(ais != null)
				try { ais.close(); }
				catch(Exception e) {
					throw new ASN1Exception(5003, new Object[]{this.className}, e);
				}
		}
	}
	
	/**
	 * @return 메이저 버전
	 */
	public int getMajor() {
		return this.major;
	}
	
	/**
	* @return 마이너 버전
	*/
	public int getMinor() {
		return this.minor;
	}
	
	/**
	 * @return 빌드 번호
	 */
	public int getBuild() {
		return this.build;
	}
	
	/**
	 * @return 리비전 번호
	 */
	public int getRevision() {
		return this.revision;
	}
	
	/**
	 * @return ModuleVersion에 대한 Encoded data반환, 실패 시 null
	 */
	public byte[] getEncodedData() {
		// Any encoding exception is swallowed, so null means failure.
		byte[] moduleVerionData = null;
		
		try {
			moduleVerionData = this.getEncoded();
		}
		catch(Exception e) {}
		
		return moduleVerionData;
	}
	
	/**
	 * Module Version 데이터구조를 보여주는 String 반환
	 */
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();

		// Print ASN Dump
		buffer.append(Utils.getDecoration(this.className, ASN1Dump.dumpAsString(this)));
		
		// Print construct data
		buffer.append(String.format(" Structure\n\t"+
				"1.major: %d\n\t"+
				"2.minor: %d\n\t"+
				"3.build: %d\n\t"+
				"4.revision: %d\n", this.major,
				this.minor, this.build, this.revision));
		
		// Return String and initialize buffer
		String result = buffer.toString();
		buffer.setLength(0);
		
		return result;
	}
	
	/**
	 * Nullable Object검증
	 * @param obj 대상 생성자
	 * @return null 여부
	 */
	public boolean isNull(DEREncodable obj) {
		return (obj==null) ? true : false;
	}
}
