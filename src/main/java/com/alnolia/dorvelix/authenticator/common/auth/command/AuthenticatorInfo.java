/*
 * Converts an authenticator-info record between a byte array of nested tag-length-value entries
 * and an object of fields, using 2-byte tags and 2-byte lengths. decode walks the buffer with one
 * running index in a fixed order: outer info entry, index, AAID, 15-byte metadata block, optional
 * content type, zero or more PNG descriptors, assertion scheme, then one or more attestation
 * types. Any wrong tag, wrong fixed length, read past the end or leftover byte ends in
 * AuthException. encode writes the same order after calcTLVSize, which runs checkFieldsValid, so
 * every mandatory field must be set first. PNGInfo parses and serializes each PNG descriptor.
 */
package com.alnolia.dorvelix.authenticator.common.auth.command;

import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.fido.uaf.util.FIDODebug;
import com.alnolia.dorvelix.authenticator.common.auth.utility.ByteHelper;
import com.alnolia.dorvelix.authenticator.common.auth.utility.TLVHelper;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AuthenticatorInfo {
	private final static String TAG = "AuthenticatorInfo";
	/**
	 * Must be exactly 9 bytes for checkFieldsValid to pass, and decode rejects any other length.
	 */
	private byte[] AAID;
	private Short authenticatorType;
	private byte[] assertionScheme;
	/**
	 * One entry per attestation-type TLV; decode always stores at least one, and encode writes a
	 * 6-byte TLV for each.
	 */
	private Short[] attestationType;
	private Short authenticationAlg;
	private byte[] displayContentType;
	private Short tCDisplay;
	private Integer userVerification;
	private Byte authenticatorIndex;
	private Byte maxKeyHandles;
	private Short keyProtection;
	private Short matcherProtection;
	/**
	 * Null when no descriptor was present; encode and calcTLVSize then skip the PNG section
	 * entirely.
	 */
	private PNGInfo[] pNGs;

	//TLV 디코딩해서 AuthenticatorInfo 객체 생성 (tag, length 필드는 각각 2바이트)
	public static AuthenticatorInfo decode(byte[] authnrInfoTLV) throws AuthException{
		// A single index advances through the buffer; each step below depends on the previous one
		// leaving it at the start of the next tag.
		AuthenticatorInfo authnrInfo = new AuthenticatorInfo();
		int index = 0;
		short tag;
		short len;

		try {
			// Checked up front because the later catch only turns out-of-range reads into
			// AuthException and would not cover a null buffer.
			if(authnrInfoTLV == null) {
				if(FIDODebug.Debug) {
					CustomLog.logError("FIDO", "AuthenticatorInfo TLV가 null임");
				}
				throw new AuthException("AuthenticatorInfo TLV가 null임");
			}


			//Authenticator Info TLV 추출
			//tag 검증
			tag = TLVHelper.getTag(authnrInfoTLV, index);
			if(tag!=14353) {
				if(FIDODebug.Debug) {
					CustomLog.logError("FIDO", "첫번째 태그가 Tag_Authenticator_Info 가 아님");
				}
				throw new AuthException("첫번째 태그가 Tag_Authenticator_Info 가 아님");
			}
			index += 2;
			//length 검증
			len = TLVHelper.getLength(authnrInfoTLV, index);
			index += 2;
			// The outer length must cover exactly the rest of the buffer; for a 59-byte buffer,
			// index 4 plus len 55 passes, while len 54 or 56 is rejected.
			if(index+len!=authnrInfoTLV.length) {
				if(FIDODebug.Debug) {
					CustomLog.logError("FIDO", "TLV 길이가 잘 못됨");
				}
				throw new AuthException("TLV 길이가 잘 못됨");
			}


			//Authenticator Index
			//tag 검증
			tag = TLVHelper.getTag(authnrInfoTLV, index);
			if(tag!=10253) {
				if(FIDODebug.Debug) {
					CustomLog.logError("FIDO", "태그가 Tag_Authenticator_Index가 아님");
				}
				throw new AuthException("태그가 Tag_Authenticator_Index가 아님");
			}
			index += 2;
			//length 검증
			len = TLVHelper.getLength(authnrInfoTLV, index);
			// The index value is one byte, read directly from the array rather than through
			// TLVHelper.
			if(len!=1) {
				if(FIDODebug.Debug) {
					CustomLog.logError("FIDO", "Tag_Authenticator_Index 길이가 1이 아님");
				}
				throw new AuthException("Tag_Authenticator_Index 길이가 1이 아님");
			}
			index += 2;
			//value
			authnrInfo.setAuthenticatorIndex(authnrInfoTLV[index]);
			index += len; //1
			
			//AAID
			//tag 검증
			tag = TLVHelper.getTag(authnrInfoTLV, index);
			if(tag!=11787) {
				if(FIDODebug.Debug) {
					CustomLog.logError("FIDO", "태그가 Tag_AAID가 아님");
				}
				throw new AuthException("태그가 Tag_AAID가 아님");
			}
			index += 2;
			//length 검증
			len = TLVHelper.getLength(authnrInfoTLV, index);
			if(len!=9) {
				if(FIDODebug.Debug) {
					CustomLog.logError("FIDO", "Tag_AAID 길이가 9가 아님");
				}
				throw new AuthException("Tag_AAID 길이가 9가 아님");
			}
			index += 2;
			//value
			authnrInfo.setAAID(TLVHelper.getValue(authnrInfoTLV, index, len));
			index += len; //9
			
			
			//Authenticator Metadata (2, 1, 4, 2, 2, 2, 2) : 15
			//tag 검증
			tag = TLVHelper.getTag(authnrInfoTLV, index);
			// The metadata value is a fixed 15-byte block of seven packed fields with no inner
			// tags: 2+1+4+2+2+2+2 = 15.
			if(tag!=10249) {
				if(FIDODebug.Debug) {
					CustomLog.logError("FIDO", "태그가 Tag_Authenticator_Metadata가 아님");
				}
				throw new AuthException("태그가 Tag_Authenticator_Metadata가 아님");
			}
			index += 2;
			//length 검증
			len = TLVHelper.getLength(authnrInfoTLV, index);
			if(len!=15) {
				if(FIDODebug.Debug) {
					CustomLog.logError("FIDO", "Tag_Authenticator_Metadata 길이가 15가 아님");
				}
				throw new AuthException("Tag_Authenticator_Metadata 길이가 15가 아님");
			}
			index += 2;
			
			//authenticatorType
			authnrInfo.setAuthenticatorType(TLVHelper.getShortValue(authnrInfoTLV, index));
			index += 2; //2
			//maxKeyHandles
			authnrInfo.setMaxKeyHandles(authnrInfoTLV[index]);
			index += 1; //1
			//userVerification
			authnrInfo.setUserVerification(TLVHelper.getIntValue(authnrInfoTLV, index));
			index += 4; //4
			//keyProtection
			authnrInfo.setKeyProtection(TLVHelper.getShortValue(authnrInfoTLV, index));
			index += 2; //2
			//matcherProtection
			authnrInfo.setMatcherProtection(TLVHelper.getShortValue(authnrInfoTLV, index));
			index += 2; //2
			//tCDisplay
			authnrInfo.setTCDisplay(TLVHelper.getShortValue(authnrInfoTLV, index));
			index += 2; //2
			//authenticationAlg
			authnrInfo.setAuthenticationAlg(TLVHelper.getShortValue(authnrInfoTLV, index));
			index += 2; //2

			
			//Content-Type (optional)
			tag = TLVHelper.getTag(authnrInfoTLV, index);
			if(tag==10252) {
				//length 검증
				len = TLVHelper.getTag(authnrInfoTLV, index+2);
				index += 4;
				//value
				authnrInfo.setDisplayContentType(TLVHelper.getValue(authnrInfoTLV, index, len));
				index += len;

				// Re-read so the optional PNG check below looks at the entry after the content
				// type.
				tag = TLVHelper.getTag(authnrInfoTLV, index);
			}
			
	
			//Display_PNG_CharacteristicsDescriptor (optional)
			if(tag==10251) {
				byte[] newArr;
				int DPNGTLVSize;
				List<PNGInfo> pngInfoList = new ArrayList<PNGInfo>();
			
				// Each pass copies one whole descriptor, its 4-byte header included, into its own
				// array for PNGInfo.decode; a value length of 10 means 14 bytes copied and index
				// moves by 14.
				do {
					//TLV 크기 추출
					len = TLVHelper.getTag(authnrInfoTLV, index+2);
					DPNGTLVSize = 4 + len;
					//새로운 바이트 어레이에 TLV 복사
					newArr = ByteHelper.copyByteArray(authnrInfoTLV, index, DPNGTLVSize);
					//DPNG 객체화 해서 리스트에 넣어줌
					pngInfoList.add(PNGInfo.decode(newArr));
					index += DPNGTLVSize;
					// The loop ends at the first tag that is not a PNG descriptor, which must then
					// be the assertion scheme.
					tag = TLVHelper.getTag(authnrInfoTLV, index);
				}while(tag==10251);
	
	
				//리스트에 들어있는 모든 DPNG 객체를 새로운 디스크립터 어레이에 넣어줌
				PNGInfo[] des = new PNGInfo[pngInfoList.size()];
				des = pngInfoList.toArray(des);
	
				authnrInfo.setPNGs(des);
			}
			
			
			//Assertion Scheme
			if(tag!=10250) {
				if(FIDODebug.Debug) {
					CustomLog.logError("FIDO", "태그가 Tag_Assertion_Scheme이 아님");
				}
				throw new AuthException("태그가 Tag_Assertion_Scheme이 아님");
			}
			
			//length
			len = TLVHelper.getTag(authnrInfoTLV, index+2);
			index += 4;
			//value
			authnrInfo.setAssertionScheme(TLVHelper.getValue(authnrInfoTLV, index, len));
			index += len;

			//tag 검증
			tag = TLVHelper.getTag(authnrInfoTLV, index);
			if(tag!=10247) {
				if(FIDODebug.Debug) {
					CustomLog.logError("FIDO", "태그가 Tag_Attestation_Type이 아님");
				}
				throw new AuthException("태그가 Tag_Attestation_Type이 아님");
			}

			//Attestation Type Info
			short attestType;
			List<Short> attestLists = new ArrayList<Short>();
			
			// Each attestation value is read as a 2-byte short right after its header, while index
			// moves by the stated length; two entries of length 2 move it by 12.
			do {
				//attestType 추출해서 리스트에 넣어줌
				short lenAttestType = TLVHelper.getTag(authnrInfoTLV, index+2);
				attestType = TLVHelper.getShortValue(authnrInfoTLV, index+4);
				attestLists.add(attestType);
				index += 4+lenAttestType;
			} while(index!=authnrInfoTLV.length && TLVHelper.getTag(authnrInfoTLV, index)==10247);
			
			Short[] attestArr = new Short[attestLists.size()];
			attestArr = attestLists.toArray(attestArr);
			
			authnrInfo.setAttestationType(attestArr);
			
			//인덱스가 TLV 크기와 같아야됨
			if(index!=authnrInfoTLV.length) {
				if(FIDODebug.Debug) {
					CustomLog.logError("FIDO", "AuthenticatorInfo TLV 크기와 실제 디코딩된 크기가 서로 틀림");
				}
				throw new AuthException("AuthenticatorInfo TLV 크기와 실제 디코딩된 크기가 서로 틀림");
			}
		}catch(IndexOutOfBoundsException e) {
			if(FIDODebug.Debug) {
				CustomLog.logError("FIDO", "AuthenticatorInfo TLV을 넘어서는 위치를 디코딩하려 함");
			}
			throw new AuthException("AuthenticatorInfo TLV을 넘어서는 위치를 디코딩하려 함");
		}


		return authnrInfo;
	}

	//AuthenticatorInfo TLV 사이즈 계산
	public short calcTLVSize() throws AuthException {
		// Runs first so that AAID, assertionScheme and attestationType are non-null before their
		// lengths are used below.
		checkFieldsValid();

		short tlvSize = (short) (2 + 2); //tag+len
		tlvSize += (2 + 2 + 1); //authIndex TLV
		tlvSize += (2 + 2 + AAID.length); //aaid TLV
		// Metadata is the fixed 15-byte value plus its 4-byte header; with no content type, no
		// PNGs, an 8-byte assertion scheme and one attestation type the total is 4+5+13+19+12+6 =
		// 59.
		tlvSize += (15 + 2 + 2); //authnrMetadata TLV

		if(displayContentType!=null)
			tlvSize += (2 + 2 + displayContentType.length); //contentType TLV

		if(pNGs!=null) {
			for(int i=0; i<pNGs.length; i++) {
				// Sized from calcVSize plus a 4-byte header, while encode uses the length of the
				// bytes PNGInfo.encode returns; the final size check in encode rejects any
				// mismatch.
				tlvSize += (2 + 2 + pNGs[i].calcVSize()); //DPNGDes TLV
			}
		}

		tlvSize += (2 + 2 + assertionScheme.length) ; //assetion scheme TLV 

		for(int i=0; i<attestationType.length; i++) {
			
			tlvSize += (2 + 2 + 2); //attestation TLV
		}

		return tlvSize;
	}
	
	/**
	 * Returns true or throws on the first missing mandatory field; displayContentType and pNGs are
	 * optional and not checked.
	 */
	public boolean checkFieldsValid() throws AuthException{
		if(authenticatorIndex==null) {
			if(FIDODebug.Debug) {
				CustomLog.logError("FIDO", "authenticatorIndex이 null임");
			}
			throw new AuthException("authenticatorIndex가 없음");
		}
		if(AAID==null || AAID.length!=9) {
			if(FIDODebug.Debug) {
				CustomLog.logError("FIDO", "AAID가 null이거나 길이가 9가 아님");
			}
			throw new AuthException("AAID가 null이거나 길이가 9가 아님");
		}
		if(authenticatorType==null) {
			if(FIDODebug.Debug) {
				CustomLog.logError("FIDO", "authenticatorType이 null임");
			}
			throw new AuthException("authenticatorType이 null임");
		}
		if(maxKeyHandles==null) {
			if(FIDODebug.Debug) {
				CustomLog.logError("FIDO", "maxKeyHandles이 null임");
			}
			throw new AuthException("maxKeyHandles이 null임");
		}
		if(userVerification==null) {
			if(FIDODebug.Debug) {
				CustomLog.logError("FIDO", "userVerification이 null임");
			}
			throw new AuthException("userVerification이 null임");
		}
		if(keyProtection==null) {
			if(FIDODebug.Debug) {
				CustomLog.logError("FIDO", "keyProtection이 null임");
			}
			throw new AuthException("keyProtection이 null임");
		}
		if(matcherProtection==null) {
			if(FIDODebug.Debug) {
				CustomLog.logError("FIDO", "matcherProtection이 null임");
			}
			throw new AuthException("matcherProtection이 null임");
		}
		if(tCDisplay==null) {
			if(FIDODebug.Debug) {
				CustomLog.logError("FIDO", "tCDisplay가 null임");
			}
			throw new AuthException("tCDisplay가 null임");
		}
		if(authenticationAlg==null) {
			if(FIDODebug.Debug) {
				CustomLog.logError("FIDO", "authenticationAlg이 null임");
			}
			throw new AuthException("authenticationAlg이 null임");
		}
		if(assertionScheme==null) {
			if(FIDODebug.Debug) {
				CustomLog.logError("FIDO", "assertionScheme이 null임");
			}
			throw new AuthException("assertionScheme이 null임");
		}
		if(attestationType==null) {
			if(FIDODebug.Debug) {
				CustomLog.logError("FIDO", "attestationType이 null임");
			}
			throw new AuthException("attestationType이 null임");
		}
		
		return true;
	}
	
	//AuthenticatorInfo 객체를 인코딩해서 바이트 어레이로 넘겨줌
	public byte[] encode() throws AuthException {
		//TLV 사이즈 계산
		short TLVSize = calcTLVSize();
		short index = 0;
		// The buffer is allocated at the computed size, so every write below must land inside it
		// in the same order calcTLVSize counted.
		byte[] TLV = new byte[TLVSize];


		//인덱스, 카테고리, 타입 복사
		//태그값 TLV에 복사
		TLVHelper.setTag((short) 14353, TLV, index);
		//크기값 복사
		TLVHelper.setLength((short)(TLVSize-2-2), TLV, index+2);
		index += 2 + 2;

		
		//Authenticator Index
		//태그값 복사
		TLVHelper.setTag((short) 10253, TLV, index);
		//크기값 복사
		TLVHelper.setLength((short) 1, TLV, index+2);
		index += 2 + 2;
		//값 복사
		TLV[index] = authenticatorIndex;
		index += 1; //1
		
		//AAID
		//태그값 복사
		TLVHelper.setTag((short) 11787, TLV, index);
		//크기값 복사
		TLVHelper.setLength((short)AAID.length, TLV, index+2);
		index += 2+2;
		//값 복사
		TLVHelper.setValue(AAID, TLV, index);
		index += AAID.length; //9
		

		//Authenticator Metadata
		//태그값 복사
		TLVHelper.setTag((short) 10249, TLV, index);
		//크기값 복사
		TLVHelper.setLength((short) 15, TLV, index+2);
		index += 2+2;
		//값 복사
		//authenticatorType
		TLVHelper.setShortValue(authenticatorType, TLV, index);
		index += 2; //2
		//maxKeyHandles
		TLV[index] = maxKeyHandles;

		index += 1; //1
		//userVerification
		TLVHelper.setIntValue(userVerification, TLV, index);
		index += 4; //4
		//keyProtection
		TLVHelper.setShortValue(keyProtection, TLV, index);
		index += 2; //2
		//matcherProtection
		TLVHelper.setShortValue(matcherProtection, TLV, index);
		index += 2; //2
		//tCDisplay
		TLVHelper.setShortValue(tCDisplay, TLV, index);
		index += 2; //2
		//authenticationAlg
		TLVHelper.setShortValue(authenticationAlg, TLV, index);
		index += 2; //2

		//Content-Type (only once)
		if(displayContentType!=null) {
			//카테고리 복사
			TLVHelper.setTag((short) 10252, TLV, index);
			//크기값 복사
			TLVHelper.setLength((short)displayContentType.length, TLV, index+2);
			index += 2+2;
			//값 복사
			TLVHelper.setValue(displayContentType, TLV, index);
			index += displayContentType.length;
		}
		
		
		//Display PNG Char Descriptor
		if(pNGs!=null) {
			PNGInfo tmp;
			byte[] DPNGDes;

			for(int i=0; i<pNGs.length; i++) {
				tmp = pNGs[i];
				// PNGInfo.encode is expected to return a complete TLV with its own header, so it
				// is copied as-is with no tag or length added here.
				DPNGDes = tmp.encode();
				TLVHelper.setValue(DPNGDes, TLV, index);
				index += DPNGDes.length;
			}
		}
		
		//Assertion Scheme
		//카테고리 복사
		TLVHelper.setTag((short) 10250, TLV, index);
		//크기값 복사
		TLVHelper.setLength((short)assertionScheme.length, TLV, index+2);
		index += 2+2;
		//값 복사
		TLVHelper.setValue(assertionScheme, TLV, index);
		index += assertionScheme.length;
		
		
		//Attestation Type (could be plural)
		for(int i=0; i<attestationType.length; i++) {
			//카테고리 복사
			TLVHelper.setTag((short) 10247, TLV, index);
			//크기값 복사
			TLVHelper.setLength((short) 2, TLV, index+2);
			index += 2+2;
			//값 복사
			TLVHelper.setShortValue(attestationType[i], TLV, index);
			index += 2;
		}

		// Guards against the written bytes disagreeing with the size from calcTLVSize, for example
		// when a PNG encoding differs from its calcVSize.
		if(index!=TLVSize) {
			throw new AuthException("AuthenticatorInfo 인코딩 TLV의 크기와 인코딩 요소들의 크기 합이 서로 다름");
		}
		
		return TLV;
	}
	

	
	/**
	 * Returns the stored array itself, so changes by the caller show in later encode calls.
	 */
	public byte[] getAAID() {
		return AAID;
	}
	public byte[] getAssertionScheme() {
		return assertionScheme;
	}
	public Short[] getAttestationType() {
		return attestationType;
	}
	public Short getAuthenticationAlg() {
		return authenticationAlg;
	}
	public Byte getAuthenticatorIndex(){
		return authenticatorIndex;
	}
	public Short getAuthenticatorType() {
		return authenticatorType;
	}
	public byte[] getDisplayContentType() {
		return displayContentType;
	}
	public Short getKeyProtection() {
		return keyProtection;
	}
	public Short getMatcherProtection() {
		return matcherProtection;
	}
	public Byte getMaxKeyHandles() {
		return maxKeyHandles;
	}
	public PNGInfo[] getPNGInfos() {
		return pNGs;
	}
	public Short getTCDisplay() {
		return tCDisplay;
	}
	public Integer getUserVerification() {
		return userVerification;
	}

	/**
	 * Stores the reference as given; the 9-byte rule is enforced only later by checkFieldsValid.
	 */
	public void setAAID(byte[] aAID) {
		AAID = aAID;
	}
	public void setAssertionScheme(byte[] assertionScheme) {
		this.assertionScheme = assertionScheme;
	}
	public void setAttestationType(Short[] attestationType) {
		this.attestationType = attestationType;
	}
	public void setAuthenticationAlg(Short authenticationAlg) {
		this.authenticationAlg = authenticationAlg;
	}
	public void setAuthenticatorIndex(Byte authenticatorIndex) {
		this.authenticatorIndex = authenticatorIndex;
	}
	public void setAuthenticatorType(Short authenticatorType) {
		this.authenticatorType = authenticatorType;
	}
	public void setDisplayContentType(byte[] displayContentType) {
		this.displayContentType = displayContentType;
	}
	public void setKeyProtection(Short keyProtection) {
		this.keyProtection = keyProtection;
	}
	public void setMatcherProtection(Short matcherProtection) {
		this.matcherProtection = matcherProtection;
	}
	public void setMaxKeyHandles(Byte maxKeyHandles) {
		this.maxKeyHandles = maxKeyHandles;
	}
	public void setPNGs(PNGInfo[] pNGs) {
		this.pNGs = pNGs;
	}
	public void setTCDisplay(Short tCDisplay) {
		this.tCDisplay = tCDisplay;
	}
	public void setUserVerification(Integer userVerification) {
		this.userVerification = userVerification;
	}
	/**
	 * Arrays are printed by content through Arrays.toString, and PNG descriptors through their own
	 * toString.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AuthenticatorInfo [authenticatorIndex=");
		builder.append(authenticatorIndex);
		builder.append(", AAID=");
		builder.append(Arrays.toString(AAID));
		builder.append(", authenticatorType=");
		builder.append(authenticatorType);
		builder.append(", maxKeyHandles=");
		builder.append(maxKeyHandles);
		builder.append(", userVerification=");
		builder.append(userVerification);
		builder.append(", keyProtection=");
		builder.append(keyProtection);
		builder.append(", matcherProtection=");
		builder.append(matcherProtection);
		builder.append(", transactionConfirmationDisplay=");
		builder.append(tCDisplay);
		builder.append(", authenticationAlg=");
		builder.append(authenticationAlg);
		builder.append(", displayContentType=");
		builder.append(Arrays.toString(displayContentType));
		builder.append(", displayPngCharacteristics=");
		builder.append(Arrays.toString(pNGs));
		builder.append(", assertionScheme=");
		builder.append(Arrays.toString(assertionScheme));
		builder.append(", attestationType=");
		builder.append(Arrays.toString(attestationType));
		builder.append("]");
		return builder.toString();
	}
	
	
	
}
