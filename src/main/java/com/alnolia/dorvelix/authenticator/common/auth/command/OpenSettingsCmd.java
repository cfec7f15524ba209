/*
 * Converts an open-settings command, which carries only a 1-byte authenticator index, to and from
 * a 9-byte tag-length-value array: a 4-byte outer header followed by one index entry of 4 header
 * bytes and 1 value byte. decode checks each tag and length in order and requires the entries to
 * end exactly at the buffer end; encode validates through calcTLVSize before writing.
 */
package com.alnolia.dorvelix.authenticator.common.auth.command;

import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.fido.uaf.util.FIDODebug;
import com.alnolia.dorvelix.authenticator.common.auth.utility.TLVHelper;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;

public class OpenSettingsCmd {
	private static final String TAG = OpenSettingsCmd.class.getSimpleName();

	// Tag_UAFV1_Open_Settings_Cmd
	// 예상길이 = 4 + 5(V) =9
	private Byte authenticatorIndex; // length 1

	public static OpenSettingsCmd decode(byte[] tlv) throws AuthException {
		try {
			OpenSettingsCmd ret = new OpenSettingsCmd();
			if (tlv == null) {
				if (FIDODebug.Debug) CustomLog.logError("FIDO", "디코딩할 TLV가 null임");
				throw new AuthException();
			}

			int lastPtr = 0;
			int tag = TLVHelper.getTag(tlv, lastPtr);
			if (tag != 13318) {
				if (FIDODebug.Debug) CustomLog.logError("FIDO", "첫번째 태그가 Tag_UAFV1_Open_Settings_Cmd가 아님");
				throw new AuthException("첫번째 태그가 Tag_UAFV1_Open_Settings_Cmd가 아님");
			}
			lastPtr = lastPtr + 2;

			// First Length
			if ((TLVHelper.getLength(tlv, lastPtr) + 4) != tlv.length) {
				if (FIDODebug.Debug) CustomLog.logError("FIDO", "TLV의 길이 필드 값이 잘 못됨");
				throw new AuthException("TLV의 길이 필드 값이 잘 못됨");
			}
			lastPtr = lastPtr + 2;

			tag = TLVHelper.getTag(tlv, lastPtr);
			if (tag != 10253) {
				if (FIDODebug.Debug) CustomLog.logError("FIDO", "태그가 Tag_Authenticator_Index가 아님");
				throw new AuthException("태그가 Tag_Authenticator_Index가 아님");
			}
			lastPtr = lastPtr + 2;

			// This reads the index entry's length field, which must be 1.
			int len = TLVHelper.getTag(tlv, lastPtr);
			if (len != 1) {
				if (FIDODebug.Debug) CustomLog.logError("FIDO", "Authenticator Index 길이가 1이 아님");
				throw new AuthException("Authenticator Index 길이가 1이 아님");
			}
			lastPtr = lastPtr + 2;

			byte authenticatorIndex = tlv[lastPtr];
			ret.setAuthenticatorIndex(authenticatorIndex);
			lastPtr = lastPtr + len;

			// Trailing bytes after the index entry are rejected.
			if (lastPtr != tlv.length) {
				if (FIDODebug.Debug) CustomLog.logError("FIDO", "디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
				throw new AuthException("디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
			}

			return ret;

		} catch (IndexOutOfBoundsException iobe) {
			if (FIDODebug.Debug) CustomLog.logError("FIDO", "디코딩 TLV 영역 밖의 데이타에 접근함");
			throw new AuthException("디코딩 TLV 영역 밖의 데이타에 접근함");
		}
	}

	/**
	 * tlen is added once for the index entry's header and once for the outer header, giving 1 + 4
	 * + 4 = 9.
	 */
	public short calcTLVSize() throws AuthException {
		checkFieldsValid();
		short vlen = 0;
		short tlen = 4;

		vlen = (short) (vlen + 1 + tlen);
		return (short) (vlen + tlen);
	}

	/**
	 * Only the index's presence is required before encoding; its value is not range-checked.
	 */
	public boolean checkFieldsValid() throws AuthException {
		if (this.authenticatorIndex == null) {
			if (FIDODebug.Debug) CustomLog.logError("FIDO", "authenticatorInfo가 null임");
			throw new AuthException("authenticatorInfo가 null임");
		}
		return true;
	}
	
	public byte[] encode() throws AuthException {
		try {
			short tlvSize = calcTLVSize();
			byte[] tlv = new byte[tlvSize];
			int lastPtr = 0;

			TLVHelper.setTag((short) 13318, tlv, lastPtr);
			lastPtr = lastPtr + 2;
			TLVHelper.setLength((short) (tlvSize - 4), tlv, lastPtr);
			lastPtr = lastPtr + 2;

			TLVHelper.setTag((short) 10253, tlv, lastPtr);
			lastPtr = lastPtr + 2;
			TLVHelper.setLength((short) 1, tlv, lastPtr);
			lastPtr = lastPtr + 2;

			tlv[lastPtr] = this.authenticatorIndex;
			lastPtr = lastPtr + 1;

			// With the fixed layout lastPtr reaches 9 here, matching the buffer size.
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

	public Byte getAuthenticatorIndex() {
		return authenticatorIndex;
	}

	public void setAuthenticatorIndex(Byte authenticatorIndex) {
		this.authenticatorIndex = authenticatorIndex;
	}

	@Override
	public String toString() {
		return "OpenSettingsCmd [authenticatorIndex=" + authenticatorIndex + "]";
	}	
}
