package com.ellazo.ucpid.asn1;

import com.ellazo.security.asn1.ASN1InputStream;
import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.DEREncodable;
import com.ellazo.security.asn1.DERSequence;
import com.ellazo.security.asn1.DERUTF8String;
import com.ellazo.security.asn1.util.ASN1Dump;
import com.ellazo.ucpid.exception.ASN1Exception;
import com.ellazo.ucpid.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * 공동인증 API 모듈 정보
 * 
 * ASN Syntex
 * 
 * 	ModuleInfo ::= SEQUENCE
 *  {
 *  		moduleName						UTF8STRING, 
 *  		moduleVendorName				UTF8STRING,
 *  		moduleVersion					SEQUENCE {
 *  			major						INTEGER,
 *  			minor						INTEGER,
 *  			[0] build					INTEGER						OPTIONAL,					
 *  			[1] revision				INTEGER						OPTIONAL,
 *  		},  		
 *	}
 * 
 * ASN Field Decription
 * <li>
 * 	moduleName : 모듈명 (예.KICA_UCPID_COMMON)
 * <li>
 * 	moduleVendorName : 제조사명
 * <li>
 *  moduleVersion : 모듈 버전 정보
 *  <ul>
 *  	<li>
 *  		major : 메이저 버전
 *  	<li>	
 *  		minor : 마이너 버전
 *  	<li>	
 *  		build : 빌드 순번
 *  	<li>	
 *  		revision : 리비전 순번
 *  </ul>
 * 
 */

public class ModuleInfo extends DERSequence {
	
	/**
	 * These defaults apply only to the version-only constructor. The three-argument constructor
	 * and doDecode overwrite them.
	 */
	private String moduleName			= "KICA_UCPID_COMMON"; 
	private String moduleVendorName		= "KICA";
	/**
	 * Held as a generic element. Decoding stores the third element as read rather than building a
	 * ModuleVersion from it.
	 */
	private DEREncodable moduleVersion	= null;
	
	/**
	 * Passed into every ASN1Exception and used as the toString header.
	 */
	private String className = this.getClass().getName();
	
	/**
	 * Construct by module version
	 * @param _moduleVersion
	 */
	public ModuleInfo(DEREncodable _moduleVersion) {
		// Name and vendor keep the field defaults, so the encoding always starts with those two
		// strings.
		this.moduleVersion = _moduleVersion;
		
		this.construct();
	}
	
	/**
	 * Construct by each module information
	 * @param _moduleName
	 * @param _moduleVendorName
	 * @param _moduleVersion
	 */
	public ModuleInfo(String _moduleName, String _moduleVendorName, DEREncodable _moduleVersion) {
		this.moduleName = _moduleName;
		this.moduleVendorName = _moduleVendorName;
		this.moduleVersion = _moduleVersion;
		
		this.construct();
	}
	
	/**
	 * Construct by encoded data
	 * @param encodedData
	 * @throws ASN1Exception
	 */
	public ModuleInfo(byte[] encodedData) throws ASN1Exception {
		this.doDecode(encodedData);
	}
	
	/**
	 * Module information에 대한 내부 DER 데이터를 디코딩한다.
	 * @param encodedData Module information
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
			if(seqData.size() != 3) {
				throw new ASN1Exception(1004, new Object[]{this.className, 3});
			}
			
			// 1. moduleName
			this.moduleName			= ((DERUTF8String)seqData.getObjectAt(0)).getString();
			// 2. moduleVendorName
			this.moduleVendorName	= ((DERUTF8String)seqData.getObjectAt(1)).getString();
			// 3. moduleVersion
			this.moduleVersion	= seqData.getObjectAt(2);
			
			// Construct data
			this.construct();
		}
		catch(Exception e) {
			// Catches the null and element-count exceptions above as well, so every decode failure
			// reaches the caller as code 1002. Name or vendor encoded as any string type other
			// than UTF8String fails the cast and lands here.
			throw new ASN1Exception(1002, new Object[]{this.className}, e);
		}
		finally {
			if(ais != null)
				try { ais.close(); }
				catch(Exception e) {
					throw new ASN1Exception(1002, new Object[]{this.className}, e);
				}
		}
	}
	
	/**
	 * Construct data
	 */
	private void construct() {	
		// Element order must match the index reads in doDecode: name at 0, vendor at 1, version at
		// 2.
		this.addObject(new DERUTF8String(this.moduleName));
		this.addObject(new DERUTF8String(this.moduleVendorName));
		this.addObject(this.moduleVersion);
	}
	
	/**
	 * @return module name
	 */
	public String getModuleName() {
		return this.moduleName;
	}
	
	/**
	 * @return moduleVendorName : 모듈 제조사 명칭
	 */
	public String getModuleVendorName() {
		return this.moduleVendorName;
	}
	
	/**
	 * @return moduleVersion : 모듈 버전 정보
	 */
	public DEREncodable getModuleVersion() {
		return this.moduleVersion;
	}
	
	/**
	 * @return Module information을 포함하고 있는 ModuleInfo에 대한 Encoded data를 반환한다. 실패 시 null
	 */
	public byte[] getEncodedData() {
		// Any encoding exception is swallowed, so a null return is the only sign of failure, and
		// callers must check for it.
		byte[] moduleInfoData = null;
		
		try {
			moduleInfoData = this.getEncoded();
		}
		catch(Exception e) {}
		
		return moduleInfoData;
	}
	
	/**
	 * ModuleInformation 데이터구조를 보여주는 String 반환
	 */
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();

		// Print ASN Dump
		buffer.append(Utils.getDecoration(this.className, ASN1Dump.dumpAsString(this)));
		
		// Print construct data
		buffer.append(String.format(" Structure\n\t"+
				"1.moduleName: %s\n\t"+
				"2.moduleVendorName: %s\n\t"+
				"3.moduleVersion: %s\n", this.moduleName,
				this.moduleVendorName, this.moduleVersion));
		
		// Return String and initialize buffer
		String result = buffer.toString();
		buffer.setLength(0);
		
		return result;
	}	
}
