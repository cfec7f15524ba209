/*
 * Converts a get-info command response between a Java object and a tag-length-value byte array,
 * using 2-byte tags and 2-byte lengths through TLVHelper. decode walks the buffer with a running
 * offset: the outer response header, then a 2-byte status code, then, only when that status is
 * zero, a 1-byte API version and zero or more authenticator-info entries, each handed whole to
 * AuthenticatorInfo.decode. encode mirrors this order, sizing the buffer with calcTLVSize, which
 * runs checkFieldsValid first, and ends by checking it wrote exactly that many bytes.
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

public class GetInfoCmdResp {
	private static final String TAG = GetInfoCmdResp.class.getSimpleName();

	// Tag_GetInfo_Cmd_Response
	// 예상길이 = 4 + 6(V) + 5(V)[optional] = 15
	private Short statusCode; // length 2
	// Tag_API_Version
	// T = 10254, L = 1, V = 1
	private Byte apiVersion; // [optional] length 1

	// Tag_Authenticator_Info(s)
	private AuthenticatorInfo[] authenticatorInfo; // [optional]

	public static GetInfoCmdResp decode(byte[] tlv) throws AuthException {
		try {
			GetInfoCmdResp resp = new GetInfoCmdResp();
			if (tlv == null) {
				if (FIDODebug.Debug) CustomLog.logError("FIDO", "디코딩할 TLV가 null임");
				throw new AuthException();
			}

			int lastPtr = 0;
			int tag = TLVHelper.getTag(tlv, lastPtr);
			// First Tag
			if (tag != 13825) {
				if (FIDODebug.Debug) CustomLog.logError("FIDO", "첫번째 태그가 GetInfo_Cmd_Response가 아님");
				throw new AuthException("첫번째 태그가 GetInfo_Cmd_Response가 아님");
			}
			lastPtr = lastPtr + 2;

			// First Length
			if ((TLVHelper.getLength(tlv, lastPtr) + 4) != tlv.length) {
				if (FIDODebug.Debug) CustomLog.logError("FIDO", "TLV의 길이 필드 값이 잘 못됨");
				throw new AuthException("TLV의 길이 필드 값이 잘 못됨");
			}
			lastPtr = lastPtr + 2;

			// Status Code
			tag = TLVHelper.getTag(tlv, lastPtr);
			if (tag != 10248) {
				if (FIDODebug.Debug) CustomLog.logError("FIDO", "TLV에 상태코드가 없음");
				throw new AuthException("TLV에 상태코드가 없음");
			}
			lastPtr = lastPtr + 2;

			int len = TLVHelper.getLength(tlv, lastPtr);
			if (len != 2) {
				if (FIDODebug.Debug) CustomLog.logError("FIDO", "TLV에 상태코드 길이가 2가 아님");
				throw new AuthException("TLV에 상태코드 길이가 2가 아님");
			}
			lastPtr = lastPtr + 2;

			short statusCode = TLVHelper.getShortValue(tlv, lastPtr);
			resp.setStatusCode(statusCode);
			lastPtr = lastPtr + len;

			// A non-zero status ends decoding here; bytes after the status entry are not examined,
			// and apiVersion and authenticatorInfo stay null.
			if (statusCode != 0) {
				return resp;
			}

			// API Version
			tag = TLVHelper.getTag(tlv, lastPtr);
			if (tag != 10254) {
				if (FIDODebug.Debug) CustomLog.logError("FIDO", "Tag_API_Version 태그가 아님");
				throw new AuthException("Tag_API_Version 태그가 아님");
			}
			lastPtr = lastPtr + 2;

			len = TLVHelper.getTag(tlv, lastPtr);
			if (len != 1) {
				if (FIDODebug.Debug) CustomLog.logError("FIDO", "Tag_API_Version 길이가 1이 아님");
				throw new AuthException("Tag_API_Version 길이가 1이 아님");
			}
			lastPtr = lastPtr + 2;

			// The version byte is stored as read; only checkFieldsValid, which decode does not
			// call, requires it to be 1.
			byte apiVersion = tlv[lastPtr];
			resp.setAPIVersion(apiVersion);
			lastPtr = lastPtr + len;

			if (lastPtr == tlv.length) {
				return resp;
			}
			tag = TLVHelper.getTag(tlv, lastPtr);
			if (tag != 14353) {
				if (FIDODebug.Debug) CustomLog.logError("FIDO", "Tag_Authenticator_Info 태그가 아님");
				throw new AuthException("Tag_Authenticator_Info 태그가 아님");
			}
			List<AuthenticatorInfo> list = new ArrayList<AuthenticatorInfo>();
			do {
				// Despite its name, tag receives the entry's length field, 2 bytes past the entry
				// start; the copy spans the 4 header bytes plus that length, so an entry of length
				// 20 copies 24 bytes, is decoded with its own header, and moves lastPtr on by 24.
				tag = TLVHelper.getTag(tlv, lastPtr + 2);
				int TL = 4;
				AuthenticatorInfo info = AuthenticatorInfo.decode(ByteHelper.copyByteArray(tlv, lastPtr,
						TL + tag));
				list.add(info);
				lastPtr = lastPtr + TL + tag;
				if (lastPtr == tlv.length) {
					break;
				}
				// The loop stops at the buffer end or at the first tag that is not an
				// authenticator-info tag; anything left over fails the size check below.
				tag = TLVHelper.getTag(tlv, lastPtr);
			} while (tag == 14353);


			AuthenticatorInfo[] infos = list.toArray(new AuthenticatorInfo[] {});
			resp.setAuthenticatorInfo(infos);
			if (lastPtr != tlv.length) {
				if (FIDODebug.Debug) CustomLog.logError("FIDO", "디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
				throw new AuthException("디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
			}
			return resp;
		} catch (IndexOutOfBoundsException iobe) {
			if (FIDODebug.Debug) CustomLog.logError("FIDO", "디코딩 TLV 영역 밖의 데이타에 접근함");
			throw new AuthException("디코딩 TLV 영역 밖의 데이타에 접근함");
		}
	}

	/**
	 * Each value gets 4 header bytes: status is 2 + 4 and the API version 1 + 4, while each
	 * AuthenticatorInfo.calcTLVSize already counts its own header; status 0 with no entries gives
	 * 6 + 5 + 4 = 15, a non-zero status gives 6 + 4 = 10.
	 */
	private short calcTLVSize() throws AuthException {
		checkFieldsValid();
		short vlen = 0;
		short tlen = 4;
		// start. statusCode
		vlen = (short) (vlen + 2 + 4);
		// end. statusCode
		if (this.statusCode != 0) {
			return (short) (vlen + tlen);
		}
		// start. apiVersion [optional]
		vlen = (short) (vlen + 1 + 4);
		// end. apiVersion [optional]
		// start. authenticatorInfo [optional]
		if (this.authenticatorInfo == null) {
			return (short) (vlen + tlen);
		}
		for (int i = 0; i < authenticatorInfo.length; i++) {
			vlen = (short) (vlen + authenticatorInfo[i].calcTLVSize());
		}
		// end. authenticatorInfo [optional]
		return (short) (vlen + tlen);
	}

	/**
	 * For a zero status, the API version must be exactly 1 and every entry non-null and valid; an
	 * entry's failure is rethrown with its index prefixed.
	 */
	public boolean checkFieldsValid() throws AuthException {
		if (this.statusCode == null) {
			if (FIDODebug.Debug) CustomLog.logError("FIDO", "statusCode가 null임");
			throw new AuthException("statusCode가 null임");
		}

		// the remaining fields are only checked when the status code is OK
		if (this.statusCode != 0) {
			return true;
		}

		if (this.apiVersion == null || this.apiVersion != 1) {
			if (FIDODebug.Debug) CustomLog.logError("FIDO", "API Version이 0x01이 아님");
			throw new AuthException("API Version이 0x01이 아님");
		}

		// start. at 'authenticatorInfo'
		if (this.authenticatorInfo == null) {
			return true;
		}

		for (int i = 0; i < this.authenticatorInfo.length; i++) {
			if (this.authenticatorInfo[i] == null) {
				if (FIDODebug.Debug) CustomLog.logError("FIDO", i + "번째 authenticatorInfo가 null임");
				throw new AuthException(i + "번째 authenticatorInfo가 null임");
			}
			try {
				this.authenticatorInfo[i].checkFieldsValid();
			} catch (AuthException e) {
				if (FIDODebug.Debug) CustomLog.logError("FIDO", i + "번째 authenticatorInfo 필드가 잘못됨");
				throw new AuthException(i + "번째 authenticatorInfo : " + e.getMessage());
			}
		}
		return true;
	}

	public byte[] encode() throws AuthException {
		try {
			short tlvSize = calcTLVSize();
			byte[] tlv = new byte[tlvSize];
			int lastPtr = 0;

			TLVHelper.setTag((short) 13825, tlv, lastPtr);
			lastPtr = lastPtr + 2;
			TLVHelper.setLength((short) (tlvSize - 4), tlv, lastPtr);
			lastPtr = lastPtr + 2;

			TLVHelper.setTag((short) 10248, tlv, lastPtr);
			lastPtr = lastPtr + 2;
			TLVHelper.setLength((short) 2, tlv, lastPtr);
			lastPtr = lastPtr + 2;

			TLVHelper.setShortValue(this.statusCode, tlv, lastPtr);
			lastPtr = lastPtr + 2;

			if (this.statusCode != 0) {
				return tlv;
			}

			TLVHelper.setTag((short) 10254, tlv, lastPtr);
			lastPtr = lastPtr + 2;
			TLVHelper.setLength((short) 1, tlv, lastPtr);
			lastPtr = lastPtr + 2;

			tlv[lastPtr] = this.apiVersion;
			lastPtr = lastPtr + 1;

			// When authenticatorInfo is null or empty the size ends after the API version, so this
			// return also keeps the loop below from touching a null array.
			if (lastPtr == tlvSize) {
				return tlv;
			}

			for (int i = 0; i < this.authenticatorInfo.length; i++) {
				byte[] aiValue = this.authenticatorInfo[i].encode();
				TLVHelper.setValue(aiValue, tlv, lastPtr);
				lastPtr = lastPtr + aiValue.length;
			}

			// Catches a mismatch between an entry's calcTLVSize and the length of its actual
			// encoding.
			if (lastPtr != tlvSize) {
				if (FIDODebug.Debug) CustomLog.logError("FIDO", "인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
				throw new AuthException("인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
			}
			return tlv;
		} catch (IndexOutOfBoundsException iobe) {
			if (FIDODebug.Debug) CustomLog.logError("FIDO", "인코딩 버퍼 밖의 영역에 값을 설정하려함");
			throw new AuthException("인코딩 버퍼 밖의 영역에 값을 설정하려함");
		}
	}

	public Byte getAPIVersion() {
		return apiVersion;
	}

	public AuthenticatorInfo[] getAuthenticatorInfo() {
		return this.authenticatorInfo;
	}

	public Short getStatusCode() {
		return statusCode;
	}

	public void setAPIVersion(Byte APIVersion) {
		this.apiVersion = APIVersion;
	}

	public void setAuthenticatorInfo(
			AuthenticatorInfo[] authenticatorInfo) {
		this.authenticatorInfo = authenticatorInfo;
	}

	public void setStatusCode(Short statusCode) {
		this.statusCode = statusCode;
	}

	@Override
	public String toString() {
		return "GetInfoCmdResp [statusCode=" + statusCode + ", aPIVersion="
				+ apiVersion + ", authenticatorInfo="
				+ Arrays.toString(authenticatorInfo) + "]";
	}

	
}
