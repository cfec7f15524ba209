/*
 * Decodes and encodes the authenticator's registration command response: a TLV stream whose outer
 * tag 13826 wraps a status code element (tag 10248) and, only when the status is 0, an
 * authenticator assertion (tag 10255), an optional key handle (tag 10241) and any extensions (tags
 * 15889 or 15890). decode walks a received buffer with a running offset, checking each tag and
 * length before storing the values in a new instance. encode does the reverse: calcTLVSize sizes
 * the buffer after checkFieldsValid, the elements are written in the same fixed order, and a final
 * offset check confirms the size matched.
 */
package com.alnolia.dorvelix.authenticator.common.auth.command;

import com.alnolia.fido.uaf.auth.assertion.RegAssertion;
import com.alnolia.fido.uaf.auth.assertion.RegAssertionDecoder;
import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.fido.uaf.util.FIDODebug;
import com.alnolia.dorvelix.authenticator.common.asm.command.Extension;
import com.alnolia.dorvelix.authenticator.common.auth.utility.ByteHelper;
import com.alnolia.dorvelix.authenticator.common.auth.utility.TLVHelper;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 등록관련하여 인증기로 부터 받은 응답을 나타 냄.
 * Tag_UAFV1_Register_Cmd_Response
 */
public class RegisterCmdResp {

	private final static String TAG = RegisterCmdResp.class.getSimpleName();

	// 수신받은 TLV구조체의 요소들
	private Short statusCode = null;
	private RegAssertion regAssertion = null;
	private byte[] keyHandle = null;
	/**
	 * Raw assertion bytes exactly as copied from the received buffer, kept alongside the decoded
	 * form; encode does not read this field and re-encodes regAssertion instead.
	 */
	private byte[] regAssertionTLV = null;
	/**
	 * Stays null unless decode found at least one extension element or setExtensionCmd supplied an
	 * array.
	 */
	private ExtensionCmd[] extCmds = null;

	/**
	 * 수신받은 TLV 명령 중에 등록명령의 응답에 해당되는 TLV를
	 * 디코딩한다.
	 */
	public static RegisterCmdResp decode(byte[] buff) throws AuthException {
		try {
			RegisterCmdResp registResp = new RegisterCmdResp();

			if (buff == null) {
				if (FIDODebug.Debug) {
					CustomLog.logError("FIDO", "디코딩할 TLV가 null임");
				}
				throw new AuthException();
			}

			// Running read position; each step advances it by the bytes it consumed, so the checks
			// below depend on this exact order.
			int buffOff = 0;

			// 첫번째 태그가 Tag_UAFV1_Register_Cmd_Response 확인
			if (TLVHelper.getTag(buff, buffOff) != 13826) {
				if (FIDODebug.Debug) {
					CustomLog.logError("FIDO", "첫번째 태그가 Tag_UAFV1_Register_Cmd_Response가 아님");
				}
				throw new AuthException(
						"첫번째 태그가 Tag_UAFV1_Register_Cmd_Response가 아님");
			}
			// Skip the outer tag; the outer length must equal the buffer size minus the 4 header
			// bytes, e.g. a 10-byte response holding only a status code carries length 6.
			buffOff += 2;

			// 첫번째 태그의 값 길이가 알려주는 값+4 가 TLV 전체의 길이와 일치함
			// 전체 TLV의 길이 = 4(첫번째 태그와 길이) + 첫번째 요소의 길이

			if (TLVHelper.getLength(buff, buffOff)
					+ (2 + 2) != buff.length) {
				if (FIDODebug.Debug) {
					CustomLog.logError("FIDO", "TLV의 길이 필드 값이 잘못됨");
				}
				throw new AuthException("TLV의 길이 필드 값이 잘못됨");
			}
			buffOff += 2;

			// 두번째 태그가 Tag_StatusCode 인지 확인
			if (TLVHelper.getTag(buff, buffOff) != 10248) {
				if (FIDODebug.Debug) {
					CustomLog.logError("FIDO", "TLV에 상태코드가 없음");
				}
				throw new AuthException("TLV에 상태코드가 없음");
			}
			buffOff += 2;
			// 두번째태그 값의 길이 확인
			int statusCodeLen = TLVHelper.getLength(buff, buffOff);

			if (statusCodeLen != 2) { // 상태코드 정보의 길이가 2 바이트 아니면 에러남
				if (FIDODebug.Debug) {
					CustomLog.logError("FIDO", "TLV에 상태코드 길이가 2가 아님");
				}
				throw new AuthException("TLV에 상태코드 길이가 2가 아님");
			}
			buffOff += 2;
			// 버퍼로 부터 상태코드 정보를 취득
			int stsCode = TLVHelper.getShortValue(buff, buffOff);
			registResp.setStatusCode((short) stsCode);
			buffOff += statusCodeLen;
			// The status is stored before this test, so a nonzero status returns an object holding
			// only the status code, and no further bytes are read in that case.
			if (stsCode == 0) {
				// 상태코드가 0이면 즉, 등록에 성공한것이므로, 요소들이 들어있어야
				// 한다.
				// 따라서, 만일 상태코드가 0이면서 Assertion이 없으면, 파싱 에러 발생시킴.
				// 세번째 태그가 Tag_Authenticator_Assertion인지 확인
				if (TLVHelper.getTag(buff, buffOff) != 10255) {
					if (FIDODebug.Debug) {
						CustomLog.logError("FIDO", "태그가 Tag_Authenticator_Assertion가 아님");
					}
					throw new AuthException("태그가 Tag_Authenticator_Assertion가 아님");
				}
				buffOff += 2;

				// 세번째태그 값의 길이 확인
				int authAssertionLen = TLVHelper.getLength(buff, buffOff);

				// The declared assertion length decides how many bytes are copied and how far the
				// offset then advances.
				buffOff += 2;
				// 버퍼로 부터 인증인식자 Assertion 정보를 복사
				byte[] authAssertionTLV = ByteHelper.copyByteArray(buff,
						buffOff, (short) authAssertionLen);

				// 인증인식자 Assertion 정보 디코딩
				RegAssertionDecoder regAssertionDecoder = new RegAssertionDecoder();
				RegAssertion regAssertion = null;
				try {
					regAssertion = regAssertionDecoder
							.decode(authAssertionTLV);
				} catch (AuthException e) {
					throw e;
				}
				registResp.setRegAssertion(regAssertion);
				// Both forms are kept: the decoded assertion and the exact received bytes.
				registResp.setRegAssertionTLV(authAssertionTLV);
				buffOff += authAssertionTLV.length;
				// Anything after the assertion must begin with a key handle or an extension tag;
				// for example tag 15889 right after the assertion skips the key handle branch and
				// goes straight to the extension loop.
				if (buffOff < buff.length) {
					int tag = TLVHelper.getTag(buff, buffOff);
					if (tag != 10241
							&& tag != 15889
							&& tag != 15890) {
						if (FIDODebug.Debug) {
							CustomLog.logError("FIDO", "태그가 Tag_KeyHandle이 아님");
						}
						throw new AuthException("태그가 Tag_KeyHandle이 아님");
					}
					if (tag == 10241) {
						// keyHandle도 있다는 의미
						// 네번째태그 값의 길이 확인
						short keyhandleLen = TLVHelper.getLength(buff, buffOff
								+ 2);
						registResp.setKeyHandle(TLVHelper.getValue(buff, buffOff
								+ 2 + 2,
								 keyhandleLen));
								buffOff += 2 + 2
								+ keyhandleLen;
					}
					
					if ( buffOff < buff.length )
					{
						List<ExtensionCmd> extCmdList = new ArrayList<ExtensionCmd>();
						tag = TLVHelper.getTag(buff, buffOff);
						// Extensions are consumed one by one, each advancing the offset by its own
						// encoded size; the loop stops at the buffer end or at the first tag that
						// is not an extension, leaving the size check below to reject whatever
						// remains.
						while ( tag == 15889
								|| tag == 15890
						)
						{
							ExtensionCmd extCmd = ExtensionCmd.decode(buff, buffOff);
							extCmdList.add(extCmd);
							buffOff += extCmd.calcTLVSize();
							if ( buffOff >= buff.length )
							{
								break;
							}
							tag = TLVHelper.getTag(buff, buffOff);
						}
						
						if ( extCmdList.size() > 0 )
						{
							registResp.extCmds = new ExtensionCmd[extCmdList.size()];
							extCmdList.toArray(registResp.extCmds);
						}
					}
				}
				// Reached only for status 0: the summed element sizes must account for every byte,
				// so trailing or partial data fails here.
				if (buffOff != buff.length) {
					if (FIDODebug.Debug) {
						CustomLog.logError("FIDO", "디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
					}
					throw new AuthException(
							"디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
				}
			}

			return registResp;
		} catch (IndexOutOfBoundsException e) {
			if (FIDODebug.Debug) {
				CustomLog.logError("FIDO", "디코딩 TLV 영역 밖의 데이타에 접근함");
			}
			throw new AuthException("디코딩 TLV 영역 밖의 데이타에 접근함");
		}
	}

	/**
	 * 현재 저장된 값을 기반으로 TLV를 계산하고 그 크기를 반환한다.
	 */
	private short calcTLVSize() throws AuthException {

		// 값 검증
		if (checkFieldsValid() == false) {
			return 0;
		}

		// Outer header 4 plus status tag and length 4 plus status value 2 gives 10; a failed
		// registration encodes to exactly these 10 bytes.
		short totLen = 4 // 첫번째 태그와 길이
				+ 2 + 4; // 두번째 요소의 태그와 길이, 두번째 요소 값의 길이

		if (statusCode != 0) {
			// 등록에 실패하면 등록인증 인식자는 출력되지 않음.
			return totLen;
		}

		try {
			// Assertion value plus its own 4-byte header; e.g. with a 100-byte assertion and a
			// 16-byte key handle the total is 10 + 104 + 20 = 134.
			totLen += regAssertion.calcTLVSize() + 2
					+ 2;
		} catch (AuthException e) {
			throw e;
		}
		if (keyHandle != null) {
			totLen += keyHandle.length + 2
					+ 2;
		}
		if (extCmds != null) {
			// Each extension is counted as an outer 4-byte header plus ID and data elements with
			// 4-byte headers each; encode writes extCmds[i].encode() as is, and its final offset
			// check compares the two.
			for (int i = 0; i < extCmds.length; i++) {
				totLen += 2 + 2;
				totLen += extCmds[i].getIDCmd().length + 2
						+ 2;
				totLen += extCmds[i].getDataCmd().length + 2
						+ 2;
			}
		}

		return totLen;
	}

	/**
	 * 현재 저장된 필드값들이 유효한지 검증한다.
	 */
	public boolean checkFieldsValid() throws AuthException {

		// statusCode 검증
		if (statusCode == null) {
			if (FIDODebug.Debug) {
				CustomLog.logError("FIDO", "statusCode가 null임");
			}
			throw new AuthException("statusCode가 null임");
		}

		// A nonzero status needs nothing beyond the status code, matching decode, which reads no
		// further elements in that case.
		if (statusCode != 0) {
			// 등록에 실패하면 등록인증 인식자는 출력되지 않음.
			return true;
		}

		// RegAssertion 검증
		if (regAssertion == null) {
			if (FIDODebug.Debug) {
				CustomLog.logError("FIDO", "RegAssertion이 null임");
			}
			throw new AuthException("RegAssertion이 null임");
		}

		return true;
	}

	/** 현재 저장된 필드들의 값을 기반으로 명령응답 TLV스트림을 인코딩한다. */
	public byte[] encode() throws AuthException {
		try {
			// The size is fixed before writing; calcTLVSize also runs checkFieldsValid, so a
			// missing status code or assertion fails here before any buffer is allocated.
			short totLen = calcTLVSize();
			byte[] buff = new byte[totLen];
			int buffOff = 0;

			// 첫번째 태그와 길이
			TLVHelper.setTag((short) 13826, buff,
					buffOff);
			buffOff += 2;
			// The outer length excludes its own 4-byte tag and length header.
			TLVHelper.setLength((short) (totLen - 4), buff, buffOff);
			buffOff += 2;

			// 두번째 요소의 태그와 길이
			TLVHelper.setTag((short) 10248, buff, buffOff);
			buffOff += 2;
			TLVHelper.setLength((short) 2, buff, buffOff);
			buffOff += 2;
			// 두번째 요소의 값
			TLVHelper.setShortValue(statusCode, buff, buffOff);
			buffOff += 2;

			// For a nonzero status the buffer is already full at 10 bytes and is returned without
			// the end check.
			if (statusCode == 0) {
				// 세번째 태그와 길이
				byte[] encRegAssertion = null;
				try {
					// The assertion is encoded here from the object, and the length header below
					// is taken from these bytes.
					encRegAssertion = regAssertion.encode();
				} catch (AuthException e) {
					throw e;
				}
				TLVHelper.setTag((short) 10255, buff,
						buffOff);
				buffOff += 2;
				TLVHelper.setLength((short) encRegAssertion.length, buff,
						buffOff);
				buffOff += 2;
				// 세번째 태그 요소의 값
				TLVHelper.setValue(encRegAssertion, buff, buffOff);
				buffOff += encRegAssertion.length;

				if (keyHandle != null) {
					// 네번째태그
					TLVHelper.setTag((short) 10241, buff, buffOff);
					buffOff += 2;
					TLVHelper.setLength((short) keyHandle.length, buff, buffOff);
					buffOff += 2;
					// 네번째 태그 요소의 값
					TLVHelper.setValue(keyHandle, buff, buffOff);
					buffOff += keyHandle.length;
				}
				
				if( extCmds != null )
				{
					for(int i=0; i<extCmds.length; i++)
					{
						byte[] enc = extCmds[i].encode();
						TLVHelper.setValue(enc, buff, buffOff);
						buffOff += enc.length;
					}
				}

				// Confirms the bytes written match the precomputed total exactly.
				if (buffOff != totLen) {
					if (FIDODebug.Debug) {
						CustomLog.logError("FIDO", "인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
					}
					throw new AuthException(
							"인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
				}
			}

			return buff;
		} catch (IndexOutOfBoundsException e) {
			if (FIDODebug.Debug) {
				CustomLog.logError("FIDO", "인코딩 버퍼 밖의 영역에 값을 설정하려함");
			}
			throw new AuthException("인코딩 버퍼 밖의 영역에 값을 설정하려함");
		}
	}

	/**
	 * Equality rests on status code, assertion and key handle; the raw assertion bytes and the
	 * extensions take no part in it.
	 */
	public boolean equal(RegisterCmdResp ret) {
		if (ret == null) {
			return false;
		}
		if (FIDODebug.equal(statusCode, ret.getStatusCode()) == false) {
			return false;
		}
		if (regAssertion == null) {
			if (ret.getRegAssertion() != null) {
				return false;
			}
		} else if (regAssertion.equal(ret.getRegAssertion()) == false) {
			return false;
		}
		if (FIDODebug.equal(keyHandle, ret.getKeyHandle()) == false) {
			return false;
		}

		return true;
	}

	public byte[] getKeyHandle() {
		return keyHandle;
	}

	public RegAssertion getRegAssertion() {
		return regAssertion;
	}

	public byte[] getRegAssertionTLV() {
		return regAssertionTLV;
	}

	public Short getStatusCode() {
		return statusCode;
	}
	
	/**
	 * Returns null when no extensions are stored, otherwise one Extension per ExtensionCmd in
	 * stored order.
	 */
	public Extension[] getExtension() {
		
		List<Extension> extList = new ArrayList<Extension>();
		
		if( extCmds != null ) {
			for( int i = 0 ; i < extCmds.length ; i++) {
				extList.add(extCmds[i].getExtension());
			}
			
			Extension[] extArray = new Extension[extList.size()];
			extList.toArray(extArray);
			return extArray;
		} else {
			return null;
		}
	}

	public void setKeyHandle(byte[] keyHandle) {
		this.keyHandle = keyHandle;
	}

	public void setRegAssertion(RegAssertion regAssertion) {
		this.regAssertion = regAssertion;
	}

	public void setRegAssertionTLV(byte[] regAssertionTLV) {
		this.regAssertionTLV = regAssertionTLV;
	}

	public void setStatusCode(Short statusCode) {
		this.statusCode = statusCode;
	}
	
	/**
	 * Stores the given array reference directly; decode fills this field itself rather than
	 * through this setter.
	 */
	public void setExtensionCmd(ExtensionCmd[] extCmd) {
		extCmds = extCmd;
	}

	@Override
	public String toString() {
		// Byte arrays and extensions are printed element by element via Arrays.toString, which
		// prints null for absent fields.
		return "RegisterCmdResp [statusCode=" + statusCode + ", regAssertion="
				+ regAssertion + ", keyHandle=" + Arrays.toString(keyHandle)
				+ ", regAssertionTLV=" + Arrays.toString(regAssertionTLV)
				+ ", extCmds=" + Arrays.toString(extCmds) + "]";
	}
}
