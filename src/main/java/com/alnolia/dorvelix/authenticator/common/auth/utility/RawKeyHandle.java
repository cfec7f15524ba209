/*
 * Builds and parses an encrypted key handle. generateKeyHandle packs the stored fields into a
 * length-prefixed byte layout and encrypts it with a wrap key. restoreRawKeyHandle decrypts with
 * the same wrap key and unpacks the fields, in the same order, into a new object. The layout is a
 * type byte (1, or 2 when a bio key is present), then a 1-byte access token length and the token,
 * then a 2-byte little-endian private key length and the key. For type 2 a 2-byte bio key length
 * and the bio key follow, then 1-byte lengths before the user name and the key ID.
 */
package com.alnolia.dorvelix.authenticator.common.auth.utility;

import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.fido.uaf.util.FIDODebug;
import com.alnolia.dorvelix.authenticator.common.auth.crypto.CryptoHelper;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;

import java.util.Arrays;

public class RawKeyHandle {
    private static final String TAG = "RawKeyHandle";
    byte[] kHAccessToken;
    byte[] uPriKeyEnc; //TLV가 아니라 길이값이 필요함.
    byte[] userName;
    byte[] keyId;
    byte[] bioKey;

    /**
     * Throws AuthException, after logging, when decryption or the private key length read fails.
     * Any bytes after the key ID are ignored.
     */
    public static RawKeyHandle restoreRawKeyHandle(byte[] rawHandle, byte[] wrapkey) throws AuthException {
        byte[] rawBytes = null;
        try {
            rawBytes = CryptoHelper.decryptwithWrapKey(rawHandle, wrapkey);
        } catch (AuthException e2) {
            e2.printStackTrace();
            if (FIDODebug.Debug)
                CustomLog.logError("FIDO", "RawKeyHandle을 복원하는데 실패함");
            throw e2;
        }

        CustomLog.logSystem("FIDO", " restoreRawKeyHandle - rawBytes.length : " + rawBytes.length);
        int pos = 0;
        byte[] bioKey = null;
        // Only type 2 adds the bio key section; 1 or any other value is parsed as the layout
        // without it.
        byte regType = rawBytes[pos++]; // 1. 등록 타입
        // One-byte lengths are signed Java bytes, so a token, user name or key ID of 128 bytes or
        // more reads back as a negative length. Those fields need to stay at 127 bytes or fewer to
        // round-trip.
        byte kHAccessTokenLength = rawBytes[pos++]; // 2. 액세스토큰 길이 L1
        byte[] kHAccessTokenValue = ByteHelper.copyByteArray(rawBytes, pos, kHAccessTokenLength);
        pos += kHAccessTokenLength;

        short uPriKeyLength;
        try {
            // Read little-endian, matching TLVHelper.convertBytes(short) used when generating.
            uPriKeyLength = TLVHelper.getShortValue(rawBytes, pos); // 3. 사용자 개인키 길이 L2
        } catch (AuthException e1) {
            e1.printStackTrace();
            if (FIDODebug.Debug)
                CustomLog.logError("FIDO", "개인키 크기를 조회하는데 실패함");
            throw e1;
        }
        // Advances past the 2 length bytes that getShortValue read but did not consume.
        pos += 2;
        byte[] uPrivKeyValue = ByteHelper.copyByteArray(rawBytes, pos, uPriKeyLength);
        pos += uPriKeyLength;

        if(regType == 2){   //등록 타입 2: 바이오 키 포함
            short bioKeyLength = TLVHelper.getShortValue(rawBytes, pos); // 바이오 키 길이 L2
            pos += 2;
            bioKey = ByteHelper.copyByteArray(rawBytes, pos, bioKeyLength);
            pos += bioKeyLength;
        }

        byte userNameLength = rawBytes[pos++]; //4. 사용자 이름 길이 L3
        byte[] userNameValue = ByteHelper.copyByteArray(rawBytes, pos, userNameLength);
        pos += userNameLength;
        // The key ID is the last field, so pos is not advanced after it.
        byte keyIdLength = rawBytes[pos++]; //5. 키 ID
        byte[] keyIdValue = ByteHelper.copyByteArray(rawBytes, pos, keyIdLength);
        RawKeyHandle rawKeyHandle = new RawKeyHandle();
        rawKeyHandle.setKHAccessToken(kHAccessTokenValue);
        rawKeyHandle.setEncPrivKey(uPrivKeyValue);
        if(bioKey != null){
            rawKeyHandle.setBioKey(bioKey);
        }
        rawKeyHandle.setUserName(userNameValue);
        rawKeyHandle.setKeyId(keyIdValue);
        return rawKeyHandle;
    }

    /**
     * Requires kHAccessToken, uPriKeyEnc, userName and keyId to be set, since their lengths are
     * read directly. Example without a bio key: a 32-byte token, 100-byte key, 5-byte name and
     * 16-byte key ID give 1+1+32+2+100+1+5+1+16 = 159 bytes before encryption.
     */
    public byte[] generateKeyHandle(byte[] wrapkey) throws AuthException {
        // 1. 등록 타입
        byte[] flag = {(byte)0x01};
        // 2. 액세스토큰 길이
        byte accessTokenLength = (byte) this.kHAccessToken.length;
        // 3. 사용자 개인키 길이
        short uPrivKeyLength = (short) this.uPriKeyEnc.length;
        short bioKeyLength = 0;

        // A bio key switches the type byte to 2 so that restoreRawKeyHandle knows to read the
        // extra section.
        if(this.bioKey != null){
            bioKeyLength = (short) this.bioKey.length;
            flag = new byte[]{(byte)0x02};
        }

        // 4. 사용자 이름 길이
        byte userNameLength = (byte) this.userName.length;
        // 5. 키 ID 길이
        byte keyIdLength = (byte) this.keyId.length;

        byte[] flagArr = flag;
        byte[] kHAccessTokenLengthArr = {accessTokenLength};
        byte[] uPrivKeyLengthArr = TLVHelper.convertBytes(uPrivKeyLength);
        byte[] bioKeyLengthArr = null;
        if(this.bioKey != null){
            bioKeyLengthArr = TLVHelper.convertBytes(bioKeyLength);
        }
        byte[] userNameLengthArr = {userNameLength};
        byte[] keyIdLengthArr = {keyIdLength};

        byte[] rawKeyHandle = null;
        // The concatenation order must match the read order in restoreRawKeyHandle; the bio key
        // pair sits between the private key and the user name.
        if(bioKeyLengthArr == null){
            rawKeyHandle = ByteHelper.mergeMultipleByteArray(flagArr, kHAccessTokenLengthArr, kHAccessToken, uPrivKeyLengthArr, uPriKeyEnc, userNameLengthArr, userName, keyIdLengthArr, keyId);
        }else{
            rawKeyHandle = ByteHelper.mergeMultipleByteArray(flagArr, kHAccessTokenLengthArr, kHAccessToken, uPrivKeyLengthArr, uPriKeyEnc, bioKeyLengthArr, bioKey, userNameLengthArr, userName, keyIdLengthArr, keyId);
        }

        byte[] EncryptedHandle = null;
        try {
            // Encryption failures are logged and rethrown unchanged.
            EncryptedHandle = CryptoHelper.encryptwithWrapKey(rawKeyHandle, wrapkey);
        } catch (AuthException e) {
            e.printStackTrace();
            if (FIDODebug.Debug)
                CustomLog.logError("FIDO", "RawKeyhandle을 암호화하는데 실패함");
            throw e;
        }

        return EncryptedHandle;
    }


    public byte[] getKeyId() {
        return keyId;
    }


    public byte[] getKHAccessToken() {
        return kHAccessToken;
    }


    public byte[] getUserName() {
        return userName;
    }


    public void setKeyId(byte[] keyId) {
        this.keyId = keyId;
    }

    public void setKHAccessToken(byte[] accessTocken) {
        this.kHAccessToken = accessTocken;
    }

    public void setUserName(byte[] UserName) {
        this.userName = UserName;
    }

    public void setEncPrivKey(byte[] uPrivKey) {
        this.uPriKeyEnc = uPrivKey;
    }

    public byte[] getEncPrivKey() {
        return uPriKeyEnc;
    }

    public void setBioKey(byte[] bioKey) {
        this.bioKey = bioKey;
    }

    public byte[] getBioKey() {
        return bioKey;
    }

    /**
     * Lists the token, private key, user name and key ID; the bio key is left out.
     */
    @Override
    public String toString() {
        return "RawKeyHandle [kHAccessToken=" + Arrays.toString(kHAccessToken) + ", uPrivKey="
                + Arrays.toString(uPriKeyEnc) + ", userName=" + Arrays.toString(userName) + ", keyId="
                + Arrays.toString(keyId) + "]";
    }
}
