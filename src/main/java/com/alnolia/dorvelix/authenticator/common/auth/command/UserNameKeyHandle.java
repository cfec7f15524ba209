/*
 * Encodes and decodes one user-name/key-handle entry: an outer tag holding a user-name TLV
 * followed by a key-handle TLV, in that fixed order. decode checks the outer length against the
 * whole buffer and that the two inner TLVs fill it exactly. encode sizes the buffer through
 * calcTLVSize, which first requires both fields to be non-null, and then writes the same layout.
 */
package com.alnolia.dorvelix.authenticator.common.auth.command;

import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.fido.uaf.util.FIDODebug;
import com.alnolia.dorvelix.authenticator.common.auth.utility.TLVHelper;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;

import java.util.Arrays;

public class UserNameKeyHandle  {
	private static final String TAG = "UserNameKeyHandle"; 
	private byte[] userName;
	private byte[] keyHandle;
	
	
	// Every TLV header is a 2-byte tag followed by a 2-byte length.
	public static UserNameKeyHandle decode(byte[] data) throws AuthException {
		try {
			UserNameKeyHandle userNameKeyHandle = new UserNameKeyHandle();	
			
			int nextTagPos = 0;
			
			if(data == null) {
				if(FIDODebug.Debug) {
					CustomLog.logError("FIDO", "디코딩할 TLV가 null임");
				}
				throw new AuthException();
			}
			
			// Tag_UserName_and_KeyHandle
			short tagVal = TLVHelper.getTag(data , nextTagPos);
			if(tagVal != 14338) {
				if(FIDODebug.Debug) {
					CustomLog.logError("FIDO", "태그가 Tag_UserName_and_KeyHandle가 아님");
				}
				throw new AuthException("태그가 Tag_UserName_and_KeyHandle가 아님");
			}
			nextTagPos += 2;
			
			int tagLen = TLVHelper.getLength(data, nextTagPos);
			// The outer length must equal the buffer size minus the 4-byte header.
			if(tagLen + 4 != data.length) {
				if(FIDODebug.Debug) {
					CustomLog.logError("FIDO", "Tag_UserName_and_KeyHandle의 길이 필드 값이 잘 못됨");
				}
				throw new AuthException("Tag_UserName_and_KeyHandle의 길이 필드 값이 잘 못됨");
			}
			nextTagPos += 2;
			
			// Tag_UserName
			tagVal = TLVHelper.getTag(data, nextTagPos);
			if(tagVal != 10246) {
				if(FIDODebug.Debug) {
					CustomLog.logError("FIDO", "태그가 Tag_UserName이 아님");
				}
				throw new AuthException("태그가 Tag_UserName이 아님");
			}
			nextTagPos += 2;
			
			// Any inner length is accepted here, including zero; whether the two inner lengths fit
			// the outer one is checked only after both fields are read.
			tagLen = TLVHelper.getLength(data, nextTagPos);
			nextTagPos += 2;
			
			byte[] tmp = TLVHelper.getValue(data, nextTagPos, tagLen);
			userNameKeyHandle.setUserName(tmp);
			nextTagPos += tagLen;		
			
			// Tag_KeyHandle
			tagVal = TLVHelper.getTag(data, nextTagPos);
			if(tagVal != 10241) {
				if(FIDODebug.Debug) {
					CustomLog.logError("FIDO", "태그가 Tag_KeyHandle이 아님");
				}
				throw new AuthException("태그가 Tag_KeyHandle이 아님");
			}
			nextTagPos += 2;		
			
			tagLen = TLVHelper.getLength(data, nextTagPos);
			nextTagPos += 2;
			
			tmp = TLVHelper.getValue(data, nextTagPos, tagLen);
			userNameKeyHandle.setKeyHandle(tmp);
			nextTagPos += tagLen;		
			
			//decode된 버퍼 크기 체크
			if(nextTagPos != data.length) {
				if(FIDODebug.Debug) {
					CustomLog.logError("FIDO", "디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");						
				}
				throw new AuthException("디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");		
			}
			
			return userNameKeyHandle;
		} catch (IndexOutOfBoundsException e) {
			if(FIDODebug.Debug) {
				CustomLog.logError("FIDO", "디코딩 TLV 영역 밖의 데이타에 접근함");					
			}
			throw new AuthException("디코딩 TLV 영역 밖의 데이타에 접근함");	
		}
	}	
	
	public UserNameKeyHandle() {
		
	}
	
	/**
	 * Stores the arrays as given; nulls are rejected only when calcTLVSize or encode runs.
	 */
	public UserNameKeyHandle(byte[] userName, byte[] keyHandle) {
		super();
		this.userName = userName;
		this.keyHandle = keyHandle;
	}
	
	/**
	 * Three 4-byte headers plus both values: a 5-byte name and a 16-byte key handle give 4 + 9 +
	 * 20 = 33.
	 */
	public short calcTLVSize() throws AuthException {
		checkFieldsValid();
		
		short totalSize = 0;
		
		//Tag_UserName_and_KeyHandle
		totalSize += 4;
		//Tag_UserName
		totalSize += 4 + userName.length;
		//Tag_KeyHandle
		totalSize += 4 + keyHandle.length;	
		
		return totalSize;
	}

	public boolean checkFieldsValid() throws AuthException {
		if(userName == null) {
			if(FIDODebug.Debug) {
				CustomLog.logError("FIDO", "userName이 null임");
			}
			throw new AuthException("userName이 null임");
		}
		if(keyHandle == null) {
			if(FIDODebug.Debug) {
				CustomLog.logError("FIDO", "keyHandle이 null임");
			}
			throw new AuthException("keyHandle이 null임");
		}
		return true;
	}	
	
	public byte[] encode() throws AuthException {
		try {
			short totalSize = calcTLVSize();
			byte[] encodeTLV = new byte[totalSize];
			short nextValuePos = 0;
			short nextTagLengthPos = 0;
			short nextTagPos = 0;		
			
			TLVHelper.setTag((short) 14338, encodeTLV, nextTagPos);
			nextTagLengthPos = (short)(nextTagPos + 2);	
			
			// The outer length excludes its own header, so the 33-byte example writes 29.
			TLVHelper.setLength((short)(totalSize - 4), encodeTLV, nextTagLengthPos);
			nextValuePos = (short)(nextTagLengthPos + 2);	
			
			TLVHelper.setTag((short) 10246, encodeTLV, nextValuePos);
			nextTagLengthPos = (short)(nextValuePos + 2);	
			
			TLVHelper.setLength((short)userName.length, encodeTLV, nextTagLengthPos);
			nextValuePos = (short)(nextTagLengthPos + 2);	
			
			TLVHelper.setValue(userName, encodeTLV, nextValuePos);
			nextTagPos = (short)(nextValuePos + userName.length);	
			
			TLVHelper.setTag((short) 10241, encodeTLV, nextTagPos);
			nextTagLengthPos = (short)(nextTagPos + 2);	
			
			TLVHelper.setLength((short)keyHandle.length, encodeTLV, nextTagLengthPos);
			nextValuePos = (short)(nextTagLengthPos + 2);				
			
			TLVHelper.setValue(keyHandle, encodeTLV, nextValuePos);
			nextTagPos = (short)(nextValuePos + keyHandle.length);		
			
			// Confirms that the write position ended exactly at the size from calcTLVSize.
			if(nextTagPos !=  encodeTLV.length) {
				if(FIDODebug.Debug) {
					CustomLog.logError("FIDO", "인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");					
				}
				throw new AuthException("인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");		
			}
			
			return encodeTLV;
		} catch (IndexOutOfBoundsException e) {
			if(FIDODebug.Debug) {
				CustomLog.logError("FIDO", "인코딩 버퍼 밖의 영역에 값을 설정하려함");					
			}
			throw new AuthException("인코딩 버퍼 밖의 영역에 값을 설정하려함");	
		}
	}

	/**
	 * Compares both byte arrays through FIDODebug.equal; a null argument counts as unequal.
	 */
	public boolean equal(UserNameKeyHandle userNameKeyHandle) {
		if(userNameKeyHandle == null) {
			return false;
		}
		if(!FIDODebug.equal(userName, userNameKeyHandle.getUserName())) {
			return false;
		}
		if(!FIDODebug.equal(keyHandle, userNameKeyHandle.getKeyHandle())) {
			return false;
		}
		return true;
	}	
	
	public byte[] getKeyHandle() {
		return keyHandle;
	}

	public byte[] getUserName() {
		return userName;
	}
	
	public void setKeyHandle(byte[] keyHandle) {
		this.keyHandle = keyHandle;
	}

	public void setUserName(byte[] userName) {
		this.userName = userName;
	}
	
	@Override
	public String toString() {
		return "UserNameKeyHandle [userName=" + Arrays.toString(userName) + ", keyHandle=" + Arrays.toString(keyHandle) + "]";
	}	
}
