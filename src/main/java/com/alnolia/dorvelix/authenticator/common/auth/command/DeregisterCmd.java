/*
 * Parses and builds the byte layout of a deregistration command: a 4-byte header (2-byte tag,
 * 2-byte length) wrapping an authenticator index of one byte, an optional app id, a key id and an
 * access token, each as its own tag-length-value element. decode walks the buffer with a running
 * offset and turns any tag, length or leftover-byte mismatch into AuthException. encode sizes its
 * buffer through calcTLVSize, which first runs checkFieldsValid, and then writes the same elements
 * in the same order. The setters fill the fields that encode reads.
 */
package com.alnolia.dorvelix.authenticator.common.auth.command;

import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.fido.uaf.util.FIDODebug;
import com.alnolia.dorvelix.authenticator.common.auth.utility.TLVHelper;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;

import java.util.Arrays;

public class DeregisterCmd
{
	private static final String TAG = "DeregisterCmd";
	
	/**
	 * Elements are read strictly in the order index, optional app id, key id, token. Any read past
	 * the array end raises IndexOutOfBoundsException, which the catch at the bottom turns into
	 * AuthException.
	 */
	public static DeregisterCmd decode(byte[] encodedTlv) throws AuthException
	{
		try{
			DeregisterCmd cmd = new DeregisterCmd();
			int offset = 0;
			
			if (encodedTlv == null){
				if ( FIDODebug.Debug )
					CustomLog.logError("FIDO", "디코딩할 TLV가 null임");				
				throw new AuthException();
				
			}
			
			// Tag_UAFV1_Deregister_Cmd
			short tag = TLVHelper.getTag(encodedTlv, offset);
			// The whole buffer must be exactly one command element.
			if ( tag != (short)13316 ){
				if ( FIDODebug.Debug )
					CustomLog.logError("FIDO", "첫번째 태그가 Tag_UAFV1_Deregister_Cmd가 아님");				
				throw new AuthException("첫번째 태그가 Tag_UAFV1_Deregister_Cmd가 아님");
			}
			
			short length = TLVHelper.getLength(encodedTlv, offset+2);
			// The outer length counts only the bytes after the 4-byte header, so a 30-byte buffer
			// must carry a length of 26.
			if ( length+4 != encodedTlv.length ){
				if ( FIDODebug.Debug )
					CustomLog.logError("FIDO", "TLV의 길이 필드 값이 잘 못됨");				
				throw new AuthException("TLV의 길이 필드 값이 잘 못됨");
			}
			offset += 4;
			
			// Authenticator Index
			tag = TLVHelper.getTag(encodedTlv, offset);
			if ( tag != (short)10253 ){
				if ( FIDODebug.Debug )
					CustomLog.logError("FIDO", "태그가 Tag_Authenticator_Index가 아님");				
				throw new AuthException("태그가 Tag_Authenticator_Index가 아님");
			}
			
			length = TLVHelper.getTag(encodedTlv, offset+2);
			// The index element is fixed at 4 header bytes plus 1 value byte, which is why offset
			// then advances by 4 and by 1.
			if ( length != 1 ){
				if ( FIDODebug.Debug )
					CustomLog.logError("FIDO", "Authenticator Index 길이가 1이 아님");				
				throw new AuthException("Authenticator Index 길이가 1이 아님");
			}
			offset += 4;
			
			cmd.setAuthenticatorIndex(encodedTlv[offset]);
			offset += 1;
		
			// Appid (optional)
			tag = TLVHelper.getTag(encodedTlv, offset);
			// The app id is taken only when this tag matches. Otherwise the tag just read is
			// reused for the key id check without moving offset.
			if ( tag == (short)10244 ){
				length = TLVHelper.getTag(encodedTlv, offset+2);
				offset += 4;
				cmd.setAppId(TLVHelper.getValue(encodedTlv, offset, length));
				offset += length;
				// 다음 tag
				tag = TLVHelper.getTag(encodedTlv, offset);
			}
			
			// KeyId
			if ( tag== (short)11785)
			{
				length = TLVHelper.getTag(encodedTlv, offset+2);
				offset += 4;
				cmd.setKeyId(TLVHelper.getValue(encodedTlv, offset, length));
				offset += length;
			}else{
				if ( FIDODebug.Debug )
					CustomLog.logError("FIDO", "태그가 Tag_KeyId가 아님");				
				throw new AuthException("태그가 Tag_KeyId가 아님");
			}
			
			// KH Access Token
			tag = TLVHelper.getTag(encodedTlv, offset);
			// The token tag is required, and a mismatch here throws AuthException with no message
			// and no log.
			if ( tag != (short)10245 )
			{
				throw new AuthException();
			}
			
			length = TLVHelper.getTag(encodedTlv, offset+2);
			offset += 4;
			cmd.setKHAccessToken(TLVHelper.getValue(encodedTlv, offset, length));
			offset += length;
			
			// Every byte must be consumed, so trailing data after the token is rejected even when
			// each element parsed.
			if ( offset != encodedTlv.length ){
				if ( FIDODebug.Debug )
					CustomLog.logError("FIDO", "디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");				
				throw new AuthException("디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
				
			}
						
			return cmd;
		}catch(IndexOutOfBoundsException e){
			if ( FIDODebug.Debug )
				CustomLog.logError("FIDO", "디코딩 TLV 영역 밖의 데이타에 접근함");				
			throw new AuthException("디코딩 TLV 영역 밖의 데이타에 접근함");
		}
	}
	
	/**
	 * Sums the outer header and each element's 4-byte header plus value. For example, an app id of
	 * 10, a key id of 32 and a token of 16 give 4 + 5 + 14 + 36 + 20 = 79. The int sum is narrowed
	 * to short.
	 */
	public short calcTLVSize() throws AuthException{
		checkFieldsValid();
		int nSize = 0;
		
		nSize = 4; // Tag_UAFV1_Deregister_Cmd
		
		nSize += 5;// Tag_Authenticator_Index
		
		if (this.appId != null){
			nSize += (4 + appId.length);
		}
		
		nSize += (4 + keyId.length);
		
		nSize += ( 4 + kHAccessToken.length);
		
		
		return (short)nSize;
	}
	
	/**
	 * Only the app id may be null. The method either returns true or throws, never returns false.
	 */
	public boolean checkFieldsValid() throws AuthException{
		if ( this.authenticatorIndex == null){
			if ( FIDODebug.Debug )
				CustomLog.logError("FIDO", "authenticatorInfo가 null임");				
			throw new AuthException("authenticatorInfo가 null임");			
		}
		
		if (this.keyId == null){
			if ( FIDODebug.Debug )
				CustomLog.logError("FIDO", "keyId가 null임");				
			throw new AuthException("keyId가 null임");			
		}
		
		if(this.kHAccessToken == null){
			if ( FIDODebug.Debug )
				CustomLog.logError("FIDO", "kHAccessToken이 null임");				
			throw new AuthException("kHAccessToken이 null임");			
		}
		
		return true;
	}
	
	public byte[] encode() throws AuthException{
		try{
			// calcTLVSize runs checkFieldsValid first, so a missing required field fails here
			// before any buffer is allocated.
			short tlvLength = calcTLVSize();
			byte[] encodedTlv = new byte[tlvLength];
			int offset = 0;
			
			TLVHelper.setTag((short)13316, encodedTlv, offset);
			// The outer length excludes its own 4-byte header, mirroring the check in decode.
			TLVHelper.setLength((short)(tlvLength-4), encodedTlv, offset+2);
			
			offset += 4;
			TLVHelper.setTag((short)10253, encodedTlv, offset);
			TLVHelper.setLength((short)1, encodedTlv, offset+2);
			offset += 4;
			encodedTlv[offset] = this.authenticatorIndex;
			offset += 1;
			
			if (this.appId != null){
				TLVHelper.setTag((short)10244, encodedTlv, offset);
				TLVHelper.setLength((short)appId.length, encodedTlv, offset+2);
				offset += 4;
				TLVHelper.setValue(this.appId, encodedTlv, offset);
				offset += this.appId.length;
			}
		
			TLVHelper.setTag((short)11785, encodedTlv, offset);
			TLVHelper.setLength((short)keyId.length, encodedTlv, offset+2);
			offset += 4;
			TLVHelper.setValue(this.keyId, encodedTlv, offset);
			offset += this.keyId.length;
			
			TLVHelper.setTag((short)10245, encodedTlv, offset);
			TLVHelper.setLength((short)kHAccessToken.length, encodedTlv, offset+2);
			offset += 4;
			TLVHelper.setValue(this.kHAccessToken, encodedTlv, offset);
			offset += this.kHAccessToken.length;
			
			// Confirms that the write sequence matches the size from calcTLVSize, so changing one
			// of them without the other fails here.
			if ( offset != tlvLength ){
				if ( FIDODebug.Debug )
					CustomLog.logError("FIDO", "인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");				
				throw new AuthException("인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
				
			}
			
			return encodedTlv;
		}catch(IndexOutOfBoundsException e){
			if ( FIDODebug.Debug )
				CustomLog.logError("FIDO", "인코딩 버퍼 밖의 영역에 값을 설정하려함");				
			throw new AuthException("인코딩 버퍼 밖의 영역에 값을 설정하려함");
		}
	}
	
	/**
	 * A null app id means the app id element is left out on encode and in the size.
	 */
	private byte[] appId;
	/**
	 * Boxed so that an unset index shows as null in checkFieldsValid.
	 */
	private Byte authenticatorIndex;
	private byte[] keyId;
	private byte[] kHAccessToken;
	
	public DeregisterCmd(){
		
	}
	
	public byte[] getAppId() {
		return appId;
	}
	public Byte getAuthenticatorIndex() {
		return authenticatorIndex;
	}

	public byte[] getKeyId() {
		return keyId;
	}
	public byte[] getKHAccessToken() {
		return kHAccessToken;
	}
	public void setAppId(byte[] appId) {
		this.appId = appId;
	}
	public void setAuthenticatorIndex(Byte authenticatorIndex) {
		this.authenticatorIndex = authenticatorIndex;
	}
	public void setKeyId(byte[] keyId) {
		this.keyId = keyId;
	}
	public void setKHAccessToken(byte[] kHAccessToken) {
		this.kHAccessToken = kHAccessToken;
	}
	
	@Override
	public String toString() {
		return "DeregisterCmd [authenticatorIndex=" + authenticatorIndex
				+ ", appId=" + Arrays.toString(appId) + ", keyId="
				+ Arrays.toString(keyId) + ", kHAccessToken="
				+ Arrays.toString(kHAccessToken) + "]";
	}
	
}
