/*
 * Converts a signing command between its object form and a tag-length-value byte encoding, where
 * each element is a two-byte tag, a two-byte length and the value bytes. decode walks the buffer
 * once with a running offset. It requires the outer Sign command tag, then the authenticator
 * index, final challenge and key-handle access token in that order, and accepts the app ID,
 * transaction content, user verify token, key handles and extensions where they may appear. encode
 * first sizes the output with calcTLVSize, which calls checkFieldsValid, then writes the elements
 * in the same order and checks the written length against that size. Reads or writes outside the
 * buffer are turned into AuthException, as are tag, length and size mismatches.
 */
package com.alnolia.dorvelix.authenticator.common.auth.command;

import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.fido.uaf.util.FIDODebug;
import com.alnolia.dorvelix.authenticator.common.asm.command.Extension;
import com.alnolia.dorvelix.authenticator.common.auth.utility.ByteHelper;
import com.alnolia.dorvelix.authenticator.common.auth.utility.TLVHelper;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Mutable holder filled either by decode or by the setters; encode and calcTLVSize read the fields
 * directly, so an absent optional value is represented by null.
 */
public class SignCmd {
    private final static String TAG = "SignCmd";

    /**
     * Boxed so that null can mean unset; checkFieldsValid rejects a null index, as it does a null
     * final challenge or access token.
     */
    private Byte authenticatorIndex = null;
    private byte[] appId = null;
    private byte[] finalChallenge = null;
    private byte[] transactionContent = null;
    private byte[] kHAccessToken = null;
    private byte[] userVerifyToken = null;
    /**
     * One entry per key handle element, in buffer order; decode leaves this null when no key
     * handle follows the access token or user verify token.
     */
    private byte[][] keyHandles = null;
    /**
     * Stays null unless decode finds extension elements after the key handles or setExtension
     * keeps at least one.
     */
    private ExtensionCmd[] extCmds = null;

    /**
     * Returns a populated command or throws AuthException, never null. The offset only moves
     * forward, and an optional element is taken only when the tag at the current offset matches;
     * otherwise the same tag is tested against the next required element.
     */
    public static SignCmd decode(byte[] bData) throws AuthException {
        try {
            SignCmd cmd = new SignCmd();

            int nOffset = 0;

            // A null buffer is rejected before any index access, because the catch below only
            // handles index errors and not NullPointerException.
            if(bData == null)
            {
                if(FIDODebug.Debug) CustomLog.logError("FIDO", "디코딩할 TLV가 null임");
                throw new AuthException();
            }


            // Tag_UAFV1_Sign_Cmd
            if (TLVHelper.getTag(bData, 0) != 13315)
            {
                if(FIDODebug.Debug) CustomLog.logError("FIDO", "첫번째 태그가 Tag_UAFV1_Sign_Cmd가 아님");
                throw new AuthException("첫번째 태그가 Tag_UAFV1_Sign_Cmd가 아님");
            }

            nOffset += 2;

            // Masking with 0xFFFF reads the two-byte length as unsigned, so a field holding the
            // bit pattern of -1 gives 65535 rather than a negative size.
            int nLength = TLVHelper.getLength(bData, nOffset) & 0xFFFF;

            nOffset += 2;

            // The outer length must cover exactly the rest of the buffer. For example, an 81-byte
            // buffer needs a length field of 77, because the outer tag and length take 4 bytes.
            if (nLength + 4 != bData.length) {
                if(FIDODebug.Debug) CustomLog.logError("FIDO", "TLV의 길이 필드 값이 잘 못됨");
                throw new AuthException("TLV의 길이 필드 값이 잘 못됨");
            }

            /************* Authenticaor_Index 디코딩 부분 - 시작 *************/
            // Tag_Authenticator_Index 태그 확인 부분
            if (TLVHelper.getTag(bData, nOffset) != 10253)
            {
                if(FIDODebug.Debug) CustomLog.logError("FIDO", "태그가 Tag_Authenticator_Index가 아님");
                throw new AuthException("태그가 Tag_Authenticator_Index가 아님");
            }

            nOffset += 2;

            // authenticaor_Index의 길이 = 1

            int nAuthenticatorIndexLength = TLVHelper.getTag(bData, nOffset);

            if(nAuthenticatorIndexLength != 1)
            {
                if(FIDODebug.Debug) CustomLog.logError("FIDO", "Authenticator Index 길이가 1이 아님");
                throw new AuthException("Authenticator Index 길이가 1이 아님");
            }

            nOffset += 2;

            // The index is the single byte right after its 4-byte header, and the offset moves
            // past it here.
            Byte authenticaor_Index = bData[nOffset++];
            cmd.setAuthenticatorIndex(authenticaor_Index);
            /************* Authenticaor_Index 디코딩 부분 - 끝 *************/

            short nToken = TLVHelper.getTag(bData, nOffset);

            // Tag_App_ID
            if (nToken == 10244) {
                // The app ID is optional. Its length sits 2 bytes past the tag, the offset skips
                // the 4-byte header and the value, and the next tag is reloaded for the final
                // challenge check.
                short nLen = TLVHelper.getTag(bData, nOffset + 2);

                nOffset += 4;

                cmd.setAppId(TLVHelper.getValue(bData, nOffset, nLen));

                nOffset += nLen;

                nToken = TLVHelper.getTag(bData, nOffset);
            }

            // Tag_Final_Challenge
            if (nToken != 11786) {
                if(FIDODebug.Debug) CustomLog.logError("FIDO", "태그가 Tag_Final_Challenge가 아님");
                throw new AuthException("태그가 Tag_Final_Challenge가 아님");
            }

            // The same unsigned read as the outer length, taken from the two bytes after the final
            // challenge tag.
            nLength = TLVHelper.getTag(bData, nOffset + 2) & 0xFFFF;

            nOffset += 4;

            cmd.setFinalChallenge(TLVHelper.getValue(bData, nOffset, nLength));

            nOffset += nLength;

            // Peeks at the next tag, because an optional transaction content element may sit
            // between the final challenge and the access token.
            nToken = TLVHelper.getTag(bData, nOffset);

            // Tag_TransactionContent
            if (nToken == 10256) {
                nLength = TLVHelper.getTag(bData, nOffset + 2) & 0xFFFF;

                nOffset += 4;

                cmd.setTransactionContent(TLVHelper.getValue(bData, nOffset, nLength));

                nOffset += nLength;

                nToken = TLVHelper.getTag(bData, nOffset);
            }

            // KHAccessToken 찾기 (Tag_KeyHandle_Access_Token)
            if (nToken != 10245) {
                if(FIDODebug.Debug) CustomLog.logError("FIDO", "태그가 Tag_KeyHandle_Access_Token가 아님");
                throw new AuthException("태그가 Tag_KeyHandle_Access_Token가 아님");
            }

            // The access token is required, though a zero length gives it an empty value.
            nLength = TLVHelper.getTag(bData, nOffset + 2) & 0xFFFF;

            nOffset += 4;

            cmd.setKHAccessToken(TLVHelper.getValue(bData, nOffset, nLength));

            nOffset += nLength;

            // UserVerifyToken과 Key Handle 값이 없으면
            if (nOffset == bData.length) {
                cmd.setUserVerifyToken(null);
                cmd.setKeyHandles(null);
            } else {
                nToken = TLVHelper.getTag(bData, nOffset);
                // Tag_UserVerifyToken
                if (nToken == 10243) {
                    nLength = TLVHelper.getTag(bData, nOffset + 2);

                    nOffset += 4;

                    cmd.setUserVerifyToken(TLVHelper.getValue(bData, nOffset, nLength));

                    nOffset += nLength;

                    // A buffer ending right after the user verify token is valid and returns early
                    // with no key handles and no extensions.
                    if (nOffset == bData.length) {
                        cmd.setKeyHandles(null);
                        return cmd;
                    }

                    nToken = TLVHelper.getTag(bData, nOffset);
                }

                // Tag_KeyHandle
                if (nToken != 10241) {
                    if(FIDODebug.Debug) CustomLog.logError("FIDO", "태그가 Tag_KeyHandle가 아님");
                    throw new AuthException("태그가 Tag_KeyHandle가 아님");
                }

                // Tag_KEY_HANDLE이면
                ArrayList<byte[]> byKeyHandles = new ArrayList<byte[]>();
                // At least one key handle is read, since its tag was checked above. The loop
                // continues while bytes remain and the next tag is again a key handle, and each
                // value is copied out of the buffer.
                do {
                    nLength = TLVHelper.getLength(bData, nOffset + 2) & 0xFFFF;
                    byKeyHandles.add(ByteHelper.copyByteArray(bData, nOffset + 4, nLength));

                    nOffset += 4 + nLength;
                } while (nOffset != bData.length
                        && TLVHelper.getTag(bData, nOffset) == 10241);

                // Never empty at this point, because the loop body always runs once.
                cmd.setKeyHandles(byKeyHandles.toArray(new byte[][] {}));
                // Tag_Extension가 이어지는 경우가 있으면
                if (nOffset < bData.length) {
                    ArrayList<ExtensionCmd> arylstExts = new ArrayList<ExtensionCmd>();
                    do {
                        nToken = TLVHelper.getTag(bData, nOffset);
                        // Tag_Extesion, Tag_Extesion_NotRecognized
                        if (nToken == 15889
                                || nToken == 15890) {
                            // ExtensionCmd.decode parses the element at the current offset, and
                            // its calcTLVSize says how far to advance to the next one.
                            ExtensionCmd ext = ExtensionCmd.decode(bData, nOffset);
                            arylstExts.add(ext);
                            nOffset += ext.calcTLVSize();
                            if (nOffset < bData.length) {
                                TLVHelper.getTag(bData, nOffset);
                            }
                        } else {
                            if(FIDODebug.Debug) CustomLog.logError("FIDO", "태그가 Tag_Extesion이 아님");
                            throw new AuthException("태그가 Tag_Extesion이 아님");
                        }
                    } while (nOffset < bData.length);

                    if (arylstExts.size() > 0) {
                        cmd.extCmds = arylstExts
                                .toArray(new ExtensionCmd[arylstExts.size()]);
                    }
                }

                // Final guard that the decoded elements consumed exactly the bytes the buffer
                // holds.
                if (nOffset != bData.length) {
                    if(FIDODebug.Debug) CustomLog.logError("FIDO", "디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
                    throw new AuthException("디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
                }
            }

            return cmd;
        } catch (IndexOutOfBoundsException e) {
            if(FIDODebug.Debug) CustomLog.logError("FIDO", "디코딩 TLV 영역 밖의 데이타에 접근함");
            throw new AuthException("디코딩 TLV 영역 밖의 데이타에 접근함");
        }
    }

    /**
     * Sums the header and value sizes of every element present, starting with 4 for the outer tag
     * and length and 5 for the index element (a 4-byte header plus one byte). With no app ID, a
     * 32-byte final challenge, a 32-byte access token and no other fields, the size is 4 + 5 + 36
     * + 36 = 81. It calls checkFieldsValid first, so the unguarded reads of required lengths below
     * never see null.
     */
    public int calcTLVSize() throws AuthException {
        this.checkFieldsValid();
        int nSize = 4;

        // Authenticator_Index
        nSize += 5;

        // appId
        if (appId != null) {
            nSize += 4 + appId.length;
        }

        // Final Challenge
        nSize += 4 + finalChallenge.length;

        // Transaction Content
        if (null != transactionContent) {
            nSize += 4 + transactionContent.length;
        }

        // kHAccessToken
        nSize += 4 + kHAccessToken.length;

        // userVerifyToken
        if (userVerifyToken != null) {
            nSize += 4 + userVerifyToken.length;
        }

        if (keyHandles != null) {
            for (int i = 0; i < keyHandles.length; i++) {
                nSize += 4 + keyHandles[i].length;
            }
        }

        if (extCmds != null) {
            // Tag_Extesion 태그와 길이 필드 4바이트 포함
            for (int i = 0; i < extCmds.length; i++) {
                // Each extension counts as an outer 4-byte header wrapping an ID element and a
                // data element, each with its own 4-byte header; a 4-byte ID and 10-byte data add
                // 4 + 8 + 14 = 26. encode depends on ExtensionCmd.encode producing exactly this
                // many bytes.
                nSize += 4;
                nSize += 4 + extCmds[i].getIDCmd().length;
                nSize += 4 + extCmds[i].getDataCmd().length;
            }
        }
        // Logged on every call, not only when FIDODebug.Debug is set.
        CustomLog.logSystem("FIDO", "Sign Command Size : " + nSize);
        return nSize;
    }

    /**
     * Command 필드 점검
     */
    public boolean checkFieldsValid() throws AuthException {
        // Only the index, final challenge and access token are required. Every failed check throws
        // AuthException, so the method returns true whenever it returns at all.
        if (null == authenticatorIndex) {
            if(FIDODebug.Debug) CustomLog.logError("FIDO", "authenticatorInfo가 null임");
            throw new AuthException("authenticatorInfo가 null임");
        }

        if (null == finalChallenge) {
            if(FIDODebug.Debug) CustomLog.logError("FIDO", "finalChallenge가 null임");
            throw new AuthException("finalChallenge가 null임");
        }

        if (null == kHAccessToken) {
            if(FIDODebug.Debug) CustomLog.logError("FIDO", "kHAccessToken가 null임");
            throw new AuthException("kHAccessToken가 null임");
        }

        return true;
    }

    /**
     * Writes the elements in the order decode reads them and skips each optional element whose
     * field is null.
     */
    public byte[] encode() throws AuthException {
        try {
            // 0. TLV Size 계산
            int nSize = this.calcTLVSize();

            // The buffer is sized once from calcTLVSize, so any write beyond it throws and is
            // converted to AuthException by the catch.
            byte[] bData = new byte[nSize];
            int nOffset = 0;

            // Tag_UAFV1_Sign_Cmd
            TLVHelper.setTag((short) 13315, bData, nOffset);

            nOffset += 2;

            // The outer length excludes the outer tag and length themselves, giving 77 for an
            // 81-byte buffer.
            TLVHelper.setLength((short) (nSize - 4), bData, nOffset);

            nOffset += 2;

            /************* Authenticaor_Index 인코딩 부분 - 시작 *************/
            // Tag_Authenticator_Index 태그 설정 부분
            TLVHelper.setTag((short) 10253, bData, nOffset);

            nOffset += 2;

            // authenticaor_Index의 길이 = 1
            TLVHelper.setLength((short) 1, bData, nOffset);
            nOffset += 2;

            // authenticaor_Index Byte값 설정
            bData[nOffset++] = authenticatorIndex;

            /************* Authenticaor_Index 인코딩 부분 - 끝 *************/


            // 1. Tag_App_ID
            if (this.appId != null) {
                TLVHelper.setTag((short) 10244, bData, nOffset);

                nOffset += 2;

                // Each value length must fit in two bytes, since the short cast keeps only the low
                // 16 bits.
                TLVHelper.setLength((short) this.appId.length, bData, nOffset);
                nOffset += 2;

                TLVHelper.setValue(this.appId, bData, nOffset);
                nOffset += this.appId.length;
            }

            // 3. Tag_Final_Challenge
            TLVHelper.setTag((short) 11786, bData, nOffset);

            nOffset += 2;

            TLVHelper.setLength((short) this.finalChallenge.length, bData, nOffset);
            nOffset += 2;

            TLVHelper.setValue(this.finalChallenge, bData, nOffset);
            nOffset += this.finalChallenge.length;

            // 4. Transaction Content
            if (this.transactionContent != null) {
                TLVHelper.setTag((short) 10256, bData, nOffset);

                nOffset += 2;

                TLVHelper.setLength((short) this.transactionContent.length, bData, nOffset);
                nOffset += 2;

                TLVHelper.setValue(this.transactionContent, bData, nOffset);
                nOffset += this.transactionContent.length;
            }

            // 6. Tag_KeyHandle_Access_Token
            TLVHelper.setTag((short) 10245, bData, nOffset);

            nOffset += 2;
            TLVHelper.setLength((short) this.kHAccessToken.length, bData, nOffset);
            nOffset += 2;

            TLVHelper.setValue(this.kHAccessToken, bData, nOffset);
            nOffset += this.kHAccessToken.length;

            // 7. TAG_USER_VERIFY_TOKEN
            if (this.userVerifyToken != null) {
                TLVHelper.setTag((short) 10243, bData, nOffset);
                nOffset += 2;

                TLVHelper.setLength((short) this.userVerifyToken.length, bData, nOffset);
                nOffset += 2;

                TLVHelper.setValue(this.userVerifyToken, bData, nOffset);

                nOffset += this.userVerifyToken.length;
            }

            // 8. TAG_KEY_HANDLE
            if (this.keyHandles != null) {
                for (int nIndx = 0; nIndx < this.keyHandles.length; nIndx++) {
                    TLVHelper.setTag((short) 10241, bData, nOffset);
                    nOffset += 2;

                    TLVHelper.setLength((short) this.keyHandles[nIndx].length, bData, nOffset);
                    nOffset += 2;

                    TLVHelper.setValue(this.keyHandles[nIndx], bData, nOffset);
                    nOffset += this.keyHandles[nIndx].length;
                }
            }

            // TAG_EXTENSTIONS
            if (extCmds != null) {
                for (int i = 0; i < extCmds.length; i++) {
                    // Extension elements are copied in as already-encoded blocks that include
                    // their own tag and length.
                    byte[] byTemp = extCmds[i].encode();
                    TLVHelper.setValue(byTemp, bData, nOffset);

                    nOffset += byTemp.length;
                }
            }

            // Catches any disagreement between calcTLVSize and what was actually written, such as
            // an extension encoding of a different size.
            if (nOffset != nSize) {
                if(FIDODebug.Debug) CustomLog.logError("FIDO", "인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
                throw new AuthException("인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
            }

            return bData;
        } catch (IndexOutOfBoundsException e) {
            if(FIDODebug.Debug) CustomLog.logError("FIDO", "인코딩 버퍼 밖의 영역에 값을 설정하려함");
            throw new AuthException("인코딩 버퍼 밖의 영역에 값을 설정하려함");
        }
    }

    /**
     * Compares the app ID, index and the other byte fields in turn through FIDODebug.equal and
     * returns false at the first difference. Extension commands are not part of the comparison.
     */
    public boolean equal(SignCmd oCmd) {
        if (null == oCmd)
            return false;

        if (!FIDODebug.equal(appId, oCmd.getAppId())) {
            return false;
        }

        if (!FIDODebug.equal(this.authenticatorIndex, oCmd.getAuthenticatorIndex())) {
            return false;
        }

        if (!FIDODebug.equal(finalChallenge, oCmd.getFinalChallenge())) {
            return false;
        }

        if (!FIDODebug.equal(kHAccessToken, oCmd.getKHAccessToken())) {
            return false;
        }

        if (!FIDODebug.equal(transactionContent, oCmd.getTransactionContent())) {
            return false;
        }

        if (!FIDODebug.equal(userVerifyToken, oCmd.getUserVerifyToken())) {
            return false;
        }

        if (!FIDODebug.equal(keyHandles, oCmd.getKeyHandles())) {
            return false;
        }

        return true;
    }

    public byte[] getAppId() {
        return appId;
    }

    public Byte getAuthenticatorIndex() {
        return authenticatorIndex;
    }

    public byte[] getFinalChallenge() {
        return finalChallenge;
    }

    public byte[][] getKeyHandles() {
        return keyHandles;
    }

    public byte[] getKHAccessToken() {
        return kHAccessToken;
    }

    public byte[] getTransactionContent() {
        return transactionContent;
    }

    public byte[] getUserVerifyToken() {
        return userVerifyToken;
    }

    /**
     * Adds 2 plus the length of each key handle, giving 0 when there are none; two 32-byte handles
     * give 68. The short cast means a total above 32767 wraps negative.
     */
    public short getValueLength_KeyHandles() {
        int nLen = 0;
        if (keyHandles != null) {
            for (int i = 0; i < keyHandles.length; i++) {
                nLen += (2 + keyHandles[i].length);
            }
        }
        return (short) nLen;
    }

    public ExtensionCmd[] getExtensionCmd() {
        return extCmds;
    }

    public void setAppId(byte[] appId) {
        this.appId = appId;
    }

    public void setAuthenticatorIndex(Byte authenticaorIndex) {
        this.authenticatorIndex = authenticaorIndex;
    }

    public void setFinalChallenge(byte[] finalChallenge) {
        this.finalChallenge = finalChallenge;
    }

    public void setKeyHandles(byte[][] keyHandles) {
        this.keyHandles = keyHandles;
    }

    public void setKHAccessToken(byte[] kHAccessToken) {
        this.kHAccessToken = kHAccessToken;
    }

    public void setTransactionContent(byte[] transactionContent) {
        this.transactionContent = transactionContent;
    }

    public void setUserVerifyToken(byte[] userVerifyToken) {
        this.userVerifyToken = userVerifyToken;
    }

    /**
     * Wraps each Extension in an ExtensionCmd and keeps it only when ExtensionCmd.setExtension
     * returns true. A null array, or one where none are kept, leaves any earlier extension
     * commands in place rather than clearing them.
     */
    public void setExtension(Extension[] exts) throws AuthException {
        if (exts != null) {
            ArrayList<ExtensionCmd> arylstExtCmds = new ArrayList<ExtensionCmd>();
            for (int i = 0; i < exts.length; i++) {
                ExtensionCmd extCmd = new ExtensionCmd();
                if (extCmd.setExtension(exts[i])) { // Tag값이 제대로 된 extension만 넣는다.
                    arylstExtCmds.add(extCmd);
                }
            }

            if (arylstExtCmds.size() > 0) { // 실제로 넣은 Extension이 있는 경우만 설정한다.
                this.extCmds = arylstExtCmds.toArray(new ExtensionCmd[arylstExtCmds.size()]);
            }
        }
    }

    /**
     * Arrays.toString prints a null field as the text null, so unset optional values still show in
     * the output.
     */
    @Override
    public String toString() {
        return "SignCmd [authenticatorIndex=" + authenticatorIndex + ", appId=" + Arrays.toString(appId) +", finalChallenge="
                + Arrays.toString(finalChallenge) + ", transactionContent="
                + Arrays.toString(transactionContent) + ", kHAccessToken=" + Arrays.toString(kHAccessToken)
                + ", userVerifyToken=" + Arrays.toString(userVerifyToken)
                + ", keyHandles=" + Arrays.toString(keyHandles)
                + ", extCmds=" + Arrays.toString(extCmds) + "]";
    }
}
