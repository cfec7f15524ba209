/*
 * Provides helpers for AES/CBC/PKCS5Padding string encryption and decryption with a key and IV
 * chosen by KicaDefine.LIB_MODE. It also derives "secu values" by joining strings, hashing them
 * with SHA-256, hashing that digest with SHA1 and Base64-encoding the 20-byte result. Smaller
 * helpers reformat dates, test the Android SDK level and Base64-encode signed data. The static
 * methods share only briefSalt and the mode-chosen key and IV.
 */
package com.ellazo.kezc.util;

import android.os.Build;

import com.ellazo.security.provider.ProviderUtil;
import com.sg.welleza.api.crypto.SGBase64;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.exception.SGCryptoException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KicaUtil {

    /**
     * An instance field, so getVersion needs a KicaUtil object; being public and non-final,
     * callers can overwrite it per instance.
     */
    public String VERSION = "2.4.7";

    /**
     * Appended last in getBriefSecuValue; changing it changes every brief value, so values
     * computed earlier would no longer match.
     */
    static private String briefSalt = "fABrqWvLEl62ri2vW/eRsw==";

    public String getVersion() { return VERSION; }

    public static byte[] getAesKey() {
        byte[] aeskey = null;
        // Each literal is 16 ASCII characters, giving a 16-byte AES-128 key.
        if(KicaDefine.LIB_MODE == KicaDefine.MODE.REAL) { //운영기
            aeskey = "ZDt8AbH7ILPmMAGt".getBytes();
        } else { //개발기 or 테스트
            aeskey = "YzR3RSD5EKK2UeT7".getBytes();
        }
        return aeskey;
    }

    public static byte[] getAesIv() {
        byte[] iv = null;
        // Must follow the same branch as getAesKey; CBC also needs exactly 16 IV bytes, which both
        // literals give.
        if(KicaDefine.LIB_MODE == KicaDefine.MODE.REAL) { //운영
            iv = "ZDt8AbH7ILPmMAGt".getBytes();
        } else { //개발
            iv = "YzR3RSD5EKK2UeT7".getBytes();
        }
        return iv;
    }
    /**
     * AES 암호화
     * @param plainText
     * @return
     */
    public static String doEncryption(final String plainText) throws Exception {
        Cipher c;
        try {
            // A missing algorithm or padding is rethrown as a plain Exception; the original
            // exception is only printed, not attached as its cause.
            c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new Exception("No such Exception");
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            throw new Exception("No such PaddingException");
        }
        // Key and IV are reread from the mode on every call, so doDecryption recovers only text
        // encrypted under the same LIB_MODE.
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(getAesKey(), "AES"), new IvParameterSpec(getAesIv()));
        String encrypt = null;

        // Only a null input skips encryption and returns null; an empty string still encrypts to
        // one 16-byte padding block, which Base64 turns into 24 characters.
        if (plainText != null && plainText.length() >= 0) {
            encrypt = SGBase64.encode(c.doFinal(plainText.getBytes()));
        }
        return encrypt;
    }

    /**
     * AES 복호화
     * @param encryptText
     * @return
     */
    public static String doDecryption(String encryptText) throws Exception {
        Cipher c ;
        try {
            c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new Exception("No such Exception");
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            throw new Exception("No such PaddingException");
        }
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(getAesKey(), "AES"), new IvParameterSpec(getAesIv()));
        String decrypt = null;

        if (encryptText != null && encryptText.length() >= 0) {
            // Invalid Base64, a different key or broken padding make this throw to the caller;
            // both directions use the platform default charset.
            byte[] decrypted = c.doFinal(SGBase64.decode(encryptText));
            decrypt = new String(decrypted);
        }
        return decrypt;
    }


    /**
     * Date 변환
     * @param inputDate
     * @return
     */
    public static String getDate(String inputDate) {
        Date date = null;
        SimpleDateFormat inputSdf = new SimpleDateFormat("yyyyMMddHHmmss");
        SimpleDateFormat outputSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            // A ParseException is only printed, leaving date null when it reaches format below;
            // parsing is lenient by default, so out-of-range fields such as month 13 roll into the
            // next year.
            date = inputSdf.parse(inputDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return outputSdf.format(date);
    }

    /**
     * API 28 초과(Android Q 이상) 여부
     * @return
     */
    public static boolean isAndroidQ(){
        // Build.VERSION_CODES.P is API 28, so this is true from API 29 upward.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
            return true;
        }else{
            return false;
        }
    }


    /**
     * pinSecuValue calculation
     * @param tokePw
     * @param authPw
     * @return
     * @throws SGCryptoException
     */
    public static String getPINSecuValue(String tokePw, String authPw) throws SGCryptoException {
        // Order matters: the token password comes first. A null argument becomes the text "null"
        // in the concatenation rather than throwing.
        String secuVal = tokePw + authPw;
        // SHA-256 yields 32 bytes, SHA1 of those yields 20, and Base64 of 20 bytes is 28
        // characters ending in one "=".
        SGMessageDigest mdSHA256 = new SGMessageDigest("SHA-256");
        mdSHA256.update(secuVal.getBytes());
        byte[] SHA256 = mdSHA256.digest();

        SGMessageDigest mdSHA1 = new SGMessageDigest("SHA1");
        mdSHA1.update(SHA256);
        byte[] SHA1 = mdSHA1.digest();

        return SGBase64.encode(SHA1);
    }


    /**
     * patternSecuValue calculation
     * @param tokePw
     * @param ptPW
     * @return
     * @throws SGCryptoException
     */
    public static String getPTSecuValue(String tokePw, String ptPW) throws SGCryptoException {
        // Same computation as getPINSecuValue, so identical inputs give identical results; only
        // which method the caller picks separates PIN from pattern.
        String secuVal = tokePw + ptPW;
        SGMessageDigest mdSHA256 = new SGMessageDigest("SHA-256");
        mdSHA256.update(secuVal.getBytes());
        byte[] SHA256 = mdSHA256.digest();

        SGMessageDigest mdSHA1 = new SGMessageDigest("SHA1");
        mdSHA1.update(SHA256);
        byte[] SHA1 = mdSHA1.digest();        return SGBase64.encode(SHA1);
    }

    /**
     * bioSecuValue Calculation
     * @param tokePw
     * @return
     * @throws SGCryptoException
     * @throws IOException
     */
    public static String getBioSecuValue(String tokePw) throws SGCryptoException, IOException {

        // Unlike the PIN form, the Base64 salt goes before the token password; an IOException from
        // getSecuritySalt propagates to the caller.
        String secuVal = SGBase64.encode(ProviderUtil.getSecuritySalt()) + tokePw;
        SGMessageDigest mdSHA256 = new SGMessageDigest("SHA-256");
        mdSHA256.update(secuVal.getBytes());
        byte[] SHA256 = mdSHA256.digest();

        SGMessageDigest mdSHA1 = new SGMessageDigest("SHA1");
        mdSHA1.update(SHA256);
        byte[] SHA1 = mdSHA1.digest();

        return SGBase64.encode(SHA1);
    }

    /**
     *  디바이스 브라우저 기반 신원확인 secusalt
     * @param browserInfo
     * @param sessionInfo
     * @return
     * @throws SGCryptoException
     */
    public static String getBriefSecuValue(String browserInfo, String sessionInfo) throws SGCryptoException {
        // KicaLog.d is empty, so these never print at any level, though the strings are still
        // built.
        KicaLog.d("======== browserInfo["+ browserInfo+"] ==========");
        KicaLog.d("======== sessionInfo["+ sessionInfo+"] ==========");

        // Order is browserInfo, then sessionInfo, then the fixed salt.
        String saltStr = browserInfo + sessionInfo + briefSalt;
        KicaLog.d("======== saltStr["+ saltStr+"] ==========");

        SGMessageDigest mdSHA256 = new SGMessageDigest("SHA-256");
        mdSHA256.update(saltStr.getBytes());
        byte[] SHA256 = mdSHA256.digest();

        SGMessageDigest mdSHA1 = new SGMessageDigest("SHA1");
        mdSHA1.update(SHA256);
        byte[] SHA1 = mdSHA1.digest();

       String resultStr =  SGBase64.encode(SHA1) ;

        KicaLog.d("======== resultStr ["+ resultStr+"] ==========");
       return resultStr;
    }

    /**
     * expSecuValue Calculation
     * @param tokePw
     * @return
     * @throws SGCryptoException
     * @throws IOException
     */
    public static String getExpSecuValue(String tokePw) throws SGCryptoException, IOException {
        // Delegates, so exp and bio values are always equal for the same token password.
        return getBioSecuValue(tokePw);
    }

    /**
     * 리레이용 보안매체 생성방식 계산값 생성
     * @param tokePw
     * @return
     * @throws SGCryptoException
     */
    public static String getRelaySecuValue(String tokePw, String msn) throws SGCryptoException {

        // The token password is joined with msn in that order before hashing.
        String secuVal = tokePw + msn;
        SGMessageDigest mdSHA256 = new SGMessageDigest("SHA-256");
        mdSHA256.update(secuVal.getBytes());
        byte[] SHA256 = mdSHA256.digest();

        SGMessageDigest mdSHA1 = new SGMessageDigest("SHA1");
        mdSHA1.update(SHA256);
        byte[] SHA1 = mdSHA1.digest();

        return SGBase64.encode(SHA1);
    }

    public static String getEncodeSignData(byte[] data) {
        String signedEncodeData = null;
        // A null array gives null instead of an exception.
        if (data != null) {
            signedEncodeData = SGBase64.encode(data);
        }

        return signedEncodeData;
    }
}
