/*
 * Builds and parses the byte form of a response that carries only a status code, as a nested
 * tag-length-value structure. An outer tag 13830 wraps one inner tag 10248, which holds a two-byte
 * status. encode sizes its buffer through calcTLVSize, which first makes checkFieldsValid confirm
 * the status is set, then writes both headers and the value. decode walks the same layout in the
 * same order and rejects any deviation with AuthException.
 */
package com.alnolia.dorvelix.authenticator.common.auth.command;

import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.fido.uaf.util.FIDODebug;
import com.alnolia.dorvelix.authenticator.common.auth.utility.TLVHelper;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;

public class OpenSettingsCmdResp {
    private static final String TAG = OpenSettingsCmdResp.class.getSimpleName();
    /**
     * Boxed so that an unset status stays null; checkFieldsValid rejects that case before any
     * encoding starts.
     */
    private Short statusCode;

    /**
     * The total is fixed: outer tag and length take 4 bytes, inner tag and length take 4, and the
     * status takes 2. That makes 10 bytes, of which the outer length field records 6.
     */
    private short calcTLVSize() throws AuthException {
        checkFieldsValid();

        // 응답 태그 + 길이
        short tlvSize = 4;

        // 상태코드 태그 + 길이 + 값
        tlvSize += 4;
        tlvSize += Short.BYTES;

        return tlvSize;
    }

    /**
     * Never returns false: it either returns true or throws, so callers depend on the exception
     * rather than the result.
     */
    public boolean checkFieldsValid() throws AuthException {
        if (null == statusCode) {
            if(FIDODebug.Debug) CustomLog.logError("FIDO", "statusCode가 null임");
            throw new AuthException("statusCode가 null임");
        }

        return true;
    }

    /**
     * The array must hold exactly one response structure; any read past its end is reported as
     * AuthException instead of IndexOutOfBoundsException.
     */
    public static OpenSettingsCmdResp decode(byte[] tlv) throws AuthException {
        try {
            int currentIdx = 0;
            int tempSize = 0;

            OpenSettingsCmdResp openSettingsCmdResp = new OpenSettingsCmdResp();

            if (null == tlv) {
                if(FIDODebug.Debug) CustomLog.logError("FIDO", "디코딩할 TLV가 null임");
                throw new AuthException();
            }

            if (TLVHelper.getTag(tlv, currentIdx) != 13830) {
                if(FIDODebug.Debug) CustomLog.logError("FIDO", "첫번째 태그가 Tag_UAFV1_Open_Settings_Cmd_Response가 아님");
                throw new AuthException("첫번째 태그가 Tag_UAFV1_Open_Settings_Cmd_Response가 아님");
            }

            currentIdx += Short.BYTES;

            // The outer length plus its own 4-byte header must equal the whole array, so a 10-byte
            // input must carry 6 here; shorter or padded arrays are refused.
            if (TLVHelper.getLength(tlv, currentIdx) + 4 != tlv.length) {
                if(FIDODebug.Debug) CustomLog.logError("FIDO", "TLV의 길이 필드 값이 잘 못됨");
                throw new AuthException("TLV의 길이 필드 값이 잘 못됨");
            }

            currentIdx += Short.BYTES;

            if (TLVHelper.getTag(tlv, currentIdx) != 10248) {
                if(FIDODebug.Debug) CustomLog.logError("FIDO", "TLV에 상태코드가 없음");
                throw new AuthException("TLV에 상태코드가 없음");
            }

            currentIdx += Short.BYTES;
            tempSize = TLVHelper.getLength(tlv, currentIdx);
            currentIdx += Short.BYTES;

            // The length is read and the index is moved past it before this check, so the status
            // read below starts right after the inner header.
            if (tempSize != 2) {
                if(FIDODebug.Debug) CustomLog.logError("FIDO", "TLV에 상태코드 길이가 2가 아님");
                throw new AuthException("TLV에 상태코드 길이가 2가 아님");
            }

            openSettingsCmdResp.setStatusCode(TLVHelper.getShortValue(tlv, currentIdx));

            return openSettingsCmdResp;
        } catch(IndexOutOfBoundsException e) {
            if(FIDODebug.Debug) CustomLog.logError("FIDO", "디코딩 TLV 영역 밖의 데이타에 접근함");
            throw new AuthException("디코딩 TLV 영역 밖의 데이타에 접근함");
        }
    }

    public byte[] encode() throws AuthException {
        try {
            short currentIdx = 0;

            // Throws before any buffer is allocated when the status is null.
            short tlvSize = this.calcTLVSize();

            byte[] tlv = new byte[tlvSize];

            //Tag_UAFV1_Open_Settings_Cmd_Response 부분
            TLVHelper.setTag((short) 13830, tlv, currentIdx);
            currentIdx += Short.BYTES;
            TLVHelper.setLength((short)(tlvSize - 4), tlv, currentIdx);
            currentIdx += Short.BYTES;

            //StatusCode
            TLVHelper.setTag((short) 10248, tlv, currentIdx);
            currentIdx += Short.BYTES;
            TLVHelper.setLength((short) 2, tlv, currentIdx);
            currentIdx += Short.BYTES;

            // Unboxes the Short status into the final two bytes.
            TLVHelper.setShortValue(this.statusCode, tlv, currentIdx);
            currentIdx += Short.BYTES;

            // Confirms that the written offsets add up to the size computed earlier; with this
            // fixed layout both are 10.
            if (tlvSize != currentIdx) {
                if(FIDODebug.Debug) CustomLog.logError("FIDO", "인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
                throw new AuthException("인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
            }

            return tlv;
        } catch(IndexOutOfBoundsException e) {
            if(FIDODebug.Debug) CustomLog.logError("FIDO", "인코딩 버퍼 밖의 영역에 값을 설정하려함");
            throw new AuthException("인코딩 버퍼 밖의 영역에 값을 설정하려함");
        }
    }

    /**
     * @return the statusCode
     */
    public Short getStatusCode() {
        return statusCode;
    }
    /**
     * @param statusCode the statusCode to set
     */
    public void setStatusCode(Short statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return "OpenSettingsCmdResp [statusCode=" + statusCode + "]";
    }


}
