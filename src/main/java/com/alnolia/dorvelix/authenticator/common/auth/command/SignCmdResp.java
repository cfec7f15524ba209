/*
 * Parses and builds the TLV response to a sign command: an outer response tag wrapping a 2-byte
 * status code, then, only when the status is zero, either one or more user-name/key-handle entries
 * or a single authentication assertion, followed by optional extension commands. decode walks the
 * buffer with a running offset and rejects a wrong tag, a wrong length or leftover bytes. encode
 * first sizes the buffer through calcTLVSize, which runs checkFieldsValid, and then writes the
 * fields in the same order. encode writes nothing after a nonzero status, and decode reads nothing
 * after it.
 */
package com.alnolia.dorvelix.authenticator.common.auth.command;

import com.alnolia.fido.uaf.auth.assertion.AuthAssertion;
import com.alnolia.fido.uaf.auth.assertion.AuthAssertionDecoder;
import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.fido.uaf.util.FIDODebug;
import com.alnolia.dorvelix.authenticator.common.asm.command.Extension;
import com.alnolia.dorvelix.authenticator.common.auth.utility.ByteHelper;
import com.alnolia.dorvelix.authenticator.common.auth.utility.TLVHelper;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SignCmdResp {
	private static final String TAG = "SignCmdResp";
	private Short statusCode;			
	private UserNameKeyHandle[] userNameKeyHandles;			
	private AuthAssertion authAssertion;		
	private byte[] authAssertionTLV;
	private ExtensionCmd[] extCmds;
	
	// Every TLV header is a 2-byte tag followed by a 2-byte length.
	public static SignCmdResp decode(byte[] data) throws  AuthException {
		try {
			SignCmdResp signCmdResp = new SignCmdResp();
			int nextTagPos = 0;
			
			if(data == null) {
				if(FIDODebug.Debug) {
					CustomLog.logError("FIDO", "디코딩할 TLV가 null임");
				}
				throw new AuthException();
			}
			
			// Tag_UAFV1_Sign_Cmd_Response
			short tagVal = TLVHelper.getTag(data , nextTagPos);
			if(tagVal != 13827) {
				if(FIDODebug.Debug) {
					CustomLog.logError("FIDO", "첫번째 태그가 Tag_UAFV1_Sign_Cmd_Response가 아님");
				}
				throw new AuthException("첫번째 태그가 Tag_UAFV1_Sign_Cmd_Response가 아님");
			}
			nextTagPos += 2;
			
			int tagLen = TLVHelper.getLength(data, nextTagPos);
			// The outer length counts everything after its own 4-byte header, so a 30-byte buffer
			// must declare 26; any bytes beyond or short of that fail here.
			if(tagLen + 4 != data.length) {
				if(FIDODebug.Debug) {
					CustomLog.logError("FIDO", "TLV의 길이 필드 값이 잘 못됨");
				}
				throw new AuthException("TLV의 길이 필드 값이 잘 못됨");
			}
			nextTagPos += 2;
			
			// status code tag
			tagVal = TLVHelper.getTag(data , nextTagPos);
			if(tagVal != 10248) {
				if(FIDODebug.Debug) {
					CustomLog.logError("FIDO", "TLV에 상태코드가 없음");
				}
				throw new AuthException("TLV에 상태코드가 없음");
			}
			nextTagPos += 2;
			
			tagLen = TLVHelper.getLength(data, nextTagPos);
			if(tagLen != 2) {
				if(FIDODebug.Debug) {
					CustomLog.logError("FIDO", "TLV에 상태코드 길이가 2가 아님");
				}
				throw new AuthException("TLV에 상태코드 길이가 2가 아님");
			}
			nextTagPos += 2;
			
			short val = TLVHelper.getShortValue(data, nextTagPos);
			signCmdResp.setStatusCode(val);
			nextTagPos += 2;
			
			// Only a zero status is followed by payload; for any other status the object is
			// returned with only the status set.
			if(val == 0) {
				tagVal = TLVHelper.getTag(data , nextTagPos);
				
				// Tag_UserName_and_KeyHandle
				if(tagVal == 14338) {
					List<UserNameKeyHandle> tmpList = new ArrayList<UserNameKeyHandle>();
					do {
						// Each entry is sliced out whole, header included: its length is read 2
						// bytes past the tag and 4 is added, so an entry declaring 20 bytes yields
						// a 24-byte slice, which UserNameKeyHandle.decode checks again.
						tagLen = TLVHelper.getLength(data, nextTagPos + 2);
						tagLen += 4;
						byte[] tmp = ByteHelper.copyByteArray(data, nextTagPos, tagLen);
						
						UserNameKeyHandle unkh = UserNameKeyHandle.decode(tmp);
						tmpList.add(unkh);
						
						nextTagPos += tagLen;
						
						// Stopping at the exact end avoids reading a tag past the buffer;
						// otherwise the loop continues while the next tag is another entry,
						// leaving any other tag for the extension step.
						if(nextTagPos == data.length) {
							break;
						}
						else {
							tagVal = TLVHelper.getTag(data , nextTagPos);
						}
					}while(tagVal == 14338);
					
					signCmdResp.setUserNameKeyHandles(tmpList.toArray(new UserNameKeyHandle[0]));
				}
				// authentication assertion
				else if(tagVal == 10255) {
					// Unlike the entries, the assertion reaches the decoder without its 4-byte
					// header, and those same value bytes are kept as authAssertionTLV.
					tagLen = TLVHelper.getLength(data, nextTagPos + 2);
					nextTagPos += 4;
					
					byte[] tmp = ByteHelper.copyByteArray(data, nextTagPos, tagLen);
					AuthAssertionDecoder authAssertionDecoder = new AuthAssertionDecoder();
					
					AuthAssertion aa = null;
					// A decoder failure is printed and not rethrown, so authAssertion can be null
					// while authAssertionTLV still holds the bytes.
					try {
						aa = authAssertionDecoder.decode(tmp);
					} catch (AuthException e) {
						e.printStackTrace();
					}
					signCmdResp.setAuthAssertion(aa);
					signCmdResp.setAuthAssertionTLV(tmp);
					
					// Advances over the value only, since the header was skipped above.
					nextTagPos += tmp.length;
				}
				else {
					if(FIDODebug.Debug) {
						CustomLog.logError("FIDO", "정의되지 않은 태그가 있음");						
					}
					throw new AuthException("정의되지 않은 태그가 있음");						
				}
				
				if(nextTagPos < data.length) {
					List<ExtensionCmd> extList = new ArrayList<ExtensionCmd>();
					
					tagVal = TLVHelper.getTag(data , nextTagPos);
					
					// extension command tags
					while(tagVal == 15889 || tagVal == 15890) {
						// ExtensionCmd.decode reads straight from the shared buffer at the current
						// offset, and its calcTLVSize gives how far to advance.
						ExtensionCmd extCmd = ExtensionCmd.decode(data, nextTagPos);
						extList.add(extCmd);
						
						nextTagPos += extCmd.calcTLVSize();
						
						if(nextTagPos >= data.length) {
							break;
						}
						
						tagVal = TLVHelper.getTag(data , nextTagPos);
					}
					
					ExtensionCmd[] tmpExtension;
					// extCmds stays null when the first trailing tag is not an extension tag; the
					// length check below then rejects the buffer because nothing was consumed.
					if(extList.size() > 0) {
						tmpExtension = new ExtensionCmd[extList.size()];
						extList.toArray(tmpExtension);
						signCmdResp.setExtensionCmd(tmpExtension);
					}
				}
				
				//decode된 버퍼 크기 체크
				if(nextTagPos != data.length) {
					if(FIDODebug.Debug) {
						CustomLog.logError("FIDO", "디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");						
					}
					throw new AuthException("디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");		
				}
			}
			
			return signCmdResp;
			
		} catch(IndexOutOfBoundsException e) {
			if(FIDODebug.Debug) {
				CustomLog.logError("FIDO", "디코딩 TLV 영역 밖의 데이타에 접근함");						
			}
			throw new AuthException("디코딩 TLV 영역 밖의 데이타에 접근함");	
		}
	}		
	
	/**
	 * Gives the encoded size used to allocate the buffer in encode: 10 bytes for the outer header
	 * plus the status TLV, then the payload for a zero status. For example, one entry with a
	 * 5-byte name and a 16-byte key handle gives 10 + 33 = 43.
	 */
	private short calcTLVSize() throws AuthException {
		checkFieldsValid();
		short totalSize = 0;
		
		//Tag_UAFV1_Sign_Cmd_Response, Tag_UAFV1_Status_Code 
		totalSize =  (short) (4 + 4 + 2);
		
		// A nonzero status returns 10 before extensions are counted, which matches encode writing
		// nothing after the status.
		if(statusCode != 0) {
			return totalSize;
		}
		else {
			if(userNameKeyHandles != null) {
				for(int i = 0; i < userNameKeyHandles.length; i++) {
					totalSize += userNameKeyHandles[i].calcTLVSize();
				}
			}
			else {
				try {
					// Adds 4 for the tag and length that encode puts in front of the assertion's
					// encoded bytes.
					totalSize += authAssertion.calcTLVSize() + 4;						
				} catch (AuthException e) {
					e.printStackTrace();
					throw e;
				}
			}
		}
		
		// Each extension counts a 4-byte header plus an ID and a data TLV, each 4 bytes plus its
		// length; encode later checks this total against what ExtensionCmd.encode actually writes.
		if(extCmds != null) {
			for(int i = 0; i < extCmds.length; i++) {	
				totalSize += (short)4;
				
				totalSize += 4 + extCmds[i].getIDCmd().length;
				totalSize += 4 + extCmds[i].getDataCmd().length;			
			}
		}
		
		return totalSize;
	}
	
	/**
	 * Requires a status, and for a zero status exactly one of userNameKeyHandles and authAssertion
	 * must be set; it either returns true or throws.
	 */
	public boolean checkFieldsValid() throws AuthException {
		if(statusCode == null) {
			if(FIDODebug.Debug) {
				CustomLog.logError("FIDO", "statusCode가 null임");
			}
			throw new AuthException("statusCode가 null임");
		}
		
		if(statusCode != 0) {
			return true;
		}
		else {
			if(userNameKeyHandles != null && authAssertion != null) {
				if(FIDODebug.Debug) {
					CustomLog.logError("FIDO", "userNameKeyHandles과 authAssertion이 둘 다 설정되어 있음");
				}
				throw new AuthException("userNameKeyHandles과 authAssertion이 둘 다 설정되어 있음");
			}
			else if(userNameKeyHandles == null && authAssertion == null) {
				if(FIDODebug.Debug) {
					CustomLog.logError("FIDO", "userNameKeyHandles과 authAssertion이 둘 다 설정되어 있지 않음");
				}
				throw new AuthException("userNameKeyHandles과 authAssertion이 둘 다 설정되어 있지 않음");
			}
		}		
		
		return true;
	}

	public byte[] encode() throws AuthException {
		try {
			// Sizing comes first and also validates the fields; the outer length written below is
			// that size minus its own 4-byte header.
			short totalSize = calcTLVSize();
			byte[] encodeTLV = new byte[totalSize];
			short nextValuePos = 0;
			short nextTagLengthPos = 0;
			short nextTagPos = 0;
			
			TLVHelper.setTag((short) 13827, encodeTLV, nextTagPos);
			nextTagLengthPos = (short)(nextTagPos + 2);
			
			TLVHelper.setLength((short)(totalSize - 4), encodeTLV, nextTagLengthPos);
			nextValuePos = (short)(nextTagLengthPos + 2);
			
			TLVHelper.setTag((short) 10248, encodeTLV, nextValuePos);
			nextTagLengthPos = (short)(nextValuePos + 2);
			
			TLVHelper.setLength((short) 2, encodeTLV, nextTagLengthPos);
			nextValuePos = (short)(nextTagLengthPos + 2);
			
			TLVHelper.setShortValue(statusCode, encodeTLV, nextValuePos);
			nextTagPos = (short)(nextValuePos + 2);
			
			if(statusCode == 0) {
				// Entries already carry their own headers and are copied as-is, while the
				// assertion gets a header added here.
				if(userNameKeyHandles != null) {
					for(int i = 0; i < userNameKeyHandles.length; i++) {
						byte[] tmp = userNameKeyHandles[i].encode();
						TLVHelper.setValue(tmp, encodeTLV, nextTagPos);
						
						nextTagPos += tmp.length;
					}
				}
				else {
					byte[] tmp = null;
					try {
						tmp = authAssertion.encode();	
					} catch (AuthException e) {
						e.printStackTrace();
						throw e;
					}
					TLVHelper.setTag((short) 10255, encodeTLV, nextTagPos);
					nextTagPos = (short)(nextTagPos + 2);
					
					TLVHelper.setLength((short)tmp.length, encodeTLV, nextTagPos);
					nextTagPos = (short)(nextTagPos + 2);
					
					TLVHelper.setValue(tmp, encodeTLV, nextTagPos);
					nextTagPos = (short)(nextTagPos + tmp.length);
				}
				
				if(extCmds != null) {
					for(int i = 0; i < extCmds.length; i++) {
						byte[] tmp = extCmds[i].encode();
						TLVHelper.setValue(tmp, encodeTLV, nextTagPos);
						
						nextTagPos += tmp.length;
					}					
				}
				
				// Reached only for a zero status; confirms that calcTLVSize and the bytes actually
				// written agree.
				if(nextTagPos !=  encodeTLV.length) {
					if(FIDODebug.Debug) {
						CustomLog.logError("FIDO", "인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");					
					}
					throw new AuthException("인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");		
				}				
			}
			
			return encodeTLV;
			
		} catch(IndexOutOfBoundsException e) {
			if(FIDODebug.Debug) {
				CustomLog.logError("FIDO", "인코딩 버퍼 밖의 영역에 값을 설정하려함");					
			}
			throw new AuthException("인코딩 버퍼 밖의 영역에 값을 설정하려함");	
		}
	}
	
	
	/**
	 * Compares the status and then whichever of the entries or the assertion this object holds;
	 * extensions and authAssertionTLV are not compared.
	 */
	public boolean equal(SignCmdResp signCmdResp) {
		if(signCmdResp == null) {
			return false;
		}
		if(!FIDODebug.equal(statusCode, Short.valueOf(signCmdResp.getStatusCode()))) {
			return false;
		}
		if(userNameKeyHandles != null) {
			if(!FIDODebug.equal(userNameKeyHandles, signCmdResp.getUserNameKeyHandles())) {
				return false;
			}
		}
		else {
			if(authAssertion == null ? signCmdResp.getAuthAssertion() != null : !authAssertion.equal(signCmdResp.getAuthAssertion())) {
				return false;
			}
		}	
		
		return true;
	}

	
	public AuthAssertion getAuthAssertion() {
		return authAssertion;
	}

	public byte[] getAuthAssertionTLV() {
		return authAssertionTLV;
	}
	
	public short getStatusCode() {
		return statusCode;
	}	
	
	/**
	 * Sums the value bytes: 2 for the status, 4 once if entries exist plus each name and key
	 * handle length with 2 each, and the assertion's encoded length plus 4. One entry with a
	 * 5-byte name and a 16-byte key handle gives 2 + 4 + 7 + 18 = 31. Returns 0 if the assertion
	 * fails to encode.
	 */
	public short getTagValue_Length() {
		int totalSize = 0;
		
		//statusCode는 사이즈가 항상 2이다..
		totalSize += 2;
		
		if(userNameKeyHandles != null) {
			totalSize += 2 * 2;
			for(int i = 0; i < userNameKeyHandles.length; i++) {
				totalSize += userNameKeyHandles[i].getUserName().length + 2;
				totalSize += userNameKeyHandles[i].getKeyHandle().length + 2;
			}			
		}
		
		if(authAssertion != null) {
			byte[] b = null;
			try {
				b = authAssertion.encode();
			} catch (AuthException e) {
				return 0;
			}
			totalSize += 4;		
			totalSize += b.length;
		}
		return (short)totalSize;
	}
	
	public UserNameKeyHandle[] getUserNameKeyHandles() {
		return userNameKeyHandles;
	}	
	
	/**
	 * Returns null when no extension commands are set; otherwise returns one Extension per
	 * command, in the same order.
	 */
	public Extension[] getExtension() {
		List<Extension> list = new ArrayList<Extension>();
		
		if(extCmds != null) {
			for(int i = 0; i < extCmds.length; i++) {
				Extension ext = extCmds[i].getExtension();
				list.add(ext);
			}
			Extension[] extArray = new Extension[list.size()];
			list.toArray(extArray);			
			
			return extArray;
		}
		
		return null;
	}	
	
	public void setAuthAssertion(AuthAssertion authAssertion) {
		this.authAssertion = authAssertion;
	}
	
	public void setAuthAssertionTLV(byte[] b) {
		this.authAssertionTLV = b;
	}
	
	
	public void setStatusCode(short statusCode) {
		this.statusCode = statusCode;
	}
	
	public void setUserNameKeyHandles(UserNameKeyHandle[] userNameKeyHandles) {
		this.userNameKeyHandles = userNameKeyHandles;
	}	
	
	public void setExtensionCmd(ExtensionCmd[] extCmds) {
		this.extCmds = extCmds;
	}	
	
	@Override
	public String toString() {
		return "SignCmdResp [statusCode=" + statusCode + ", userNameKeyHandles=" + Arrays.toString(userNameKeyHandles)
				+ ", authAssertion=" + authAssertion + ", authAssertionTLV=" + Arrays.toString(authAssertionTLV) 
				+ ", extCmds=" + Arrays.toString(extCmds) + "]";
	}	
}
