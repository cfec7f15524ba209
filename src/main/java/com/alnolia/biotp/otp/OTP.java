/*
 * Drives BIOTP registration and authentication: it extracts the encrypted OTP payload from a
 * server JSON response, hands it to a KeyDownload, and lets native code generate the numeric OTP
 * from database-held key material. The result is packaged with the token from the database and a
 * hex form of the natively encrypted digits, plus the expiry and decrypted TID for authentication,
 * or a check against the server's OTP for registration. Helpers wrap native private key encryption
 * and decryption, format an OTP as six digit characters, and hash with SHA-256.
 */
package com.alnolia.biotp.otp;

import android.content.Context;

import com.alnolia.biotp.otp.data.EncryptOTPData;
import com.alnolia.biotp.otp.data.OTPResult;
import com.alnolia.biotp.otp.exception.OTPErrorException;
import com.alnolia.biotp.otp.exception.OTPKeyNullException;
import com.alnolia.biotp.util.HexConvert;
import com.alnolia.biotp.util.OTPUtil;
import com.alnolia.fido.uaf.application.ServerResponse;
import com.alnolia.fido.uaf.application.UAFMessage;
import com.alnolia.fido.uaf.util.Base64Helper;
import com.google.gson.JsonSyntaxException;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * 1. BIOTP 인증을 처리하는 API 제공 <br />
 * 2. 관련한 Crypto, UTIL 성 API 제공
 * **/

public class OTP {

	static {
		// Library Name
		System.loadLibrary("mirae-biotp");
	}

	/** Native: Private Key 복호화 기능 */
	private static native byte[] nativeDecPrivateKey(Context ctx, byte[] senc);

	/** Native: Private Key 암호화 기능 */
	private static native byte[] nativeEncPrivateKey(Context ctx, KeyPair keyPair);

	/** Native: OTP 생성 기능*/
	private static native int nativeGenerateOTP(Context ctx, KeyDownload keyDownload,
			OTPDBHelper dbHelper, String KeyId, String mOtpType);

	/** Native: OTP 암호화 기능 */
	private static native byte[] nativeEncryptOTP(Context ctx, byte[] otp, OTPDBHelper dbHelper, String KeyId);


	/** Private Key 복호화 */
	public static PrivateKey decPrivateKey (Context ctx, byte[] senc) {
		PrivateKey privateKey = null;
        try {
        	// Native code returns PKCS#8 bytes that are rebuilt as an RSA key; any failure along
        	// the way is printed and yields null.
        	byte[] enc = nativeDecPrivateKey (ctx, senc);
        	KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        	PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(enc);
        	privateKey = keyFactory.generatePrivate(privateKeySpec);
        } catch (Exception e) {
        	e.printStackTrace();
        }

        return privateKey;
    }

	/** OTP 값 -> 6자리 숫자 문자 byte[] */
	public static byte[] displayByteArrayOTP(int otp) {
		byte[] val = null;

        // -1 marks a failed OTP and gives null. Otherwise each position takes one decimal digit,
        // left padded with zeros: 42 becomes '0','0','0','0','4','2' and 123456 becomes '1'
        // through '6'.
        if (otp != -1) {
            val = new byte[] { //
            		(byte)Character.forDigit(otp/100000, 10), //
            		(byte)Character.forDigit((otp/10000)%10, 10), //
            		(byte)Character.forDigit((otp/1000)%10, 10), //
            		(byte)Character.forDigit((otp/100)%10, 10), //
        			(byte)Character.forDigit((otp/10)%10, 10), //
           			(byte)Character.forDigit( otp%10, 10) //
            };
		}

		return val;
	}

	/** OTP 값 -> 6자리 숫자 문자 char[] */
	public static char[] displayCharArrayOTP(int otp) {
		char[] val = null;

        // Same digit layout as displayByteArrayOTP, as chars instead of bytes.
        if (otp != -1) {
            val = new char[] { //
            		Character.forDigit(otp/100000, 10), //
            		Character.forDigit((otp/10000)%10, 10), //
            		Character.forDigit((otp/1000)%10, 10), //
            		Character.forDigit((otp/100)%10, 10), //
        			Character.forDigit((otp/10)%10, 10), //
           			Character.forDigit( otp%10, 10) //
            };
		}

		return val;
	}

	/** Private Key 암호화 */
	public static byte[] encPrivateKey (Context ctx, KeyPair keyPair) {
		byte[] val = null;
        try {
           val =  nativeEncPrivateKey (ctx, keyPair);

        } catch (Exception e) {
        	e.printStackTrace();
        }
        return val;
	}

	/** 서버 응답에서 EncryptOTPData 추출 */
	public static EncryptOTPData getEncryptOTPData (String jsonStr) {
		ServerResponse sr = ServerResponse.fromJSON (jsonStr);
		String uafStr = sr.getNewUAFRequest();

		// No new UAF request in the response means no OTP data, reported as null rather than an
		// error; parse failures below become JsonSyntaxException.
		if (uafStr == null || uafStr.isEmpty()) {
			return null;
		}
		
		UAFMessage uafMsg;
		try {
			uafMsg =  UAFMessage.fromJSON (uafStr);
		} catch (Exception e) {
			throw new JsonSyntaxException ("Fail to NewUAFRequest parse");
		}

		Object obj = uafMsg.getAdditionalData ();
		
		if (obj == null) {
			return null;
		}
		
		try {
			return EncryptOTPData.fromJSON (obj.toString());
		} catch (Exception e) {
			throw new JsonSyntaxException ("Fail to AdditionalData parse");
		}
		
	}

    /** keyName */
    public static String getBiotpKeyName (String aaid, String keyId) {
        // Also used by OTPDBHelper.deleteOtpDB to find rows to remove; aaid "A" and key id "k1"
        // give "A.k1".
        return aaid + "." + keyId;
    }

    /** SHA-256 해시 */
    public static byte[] getSHA256(byte[] data) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md.reset();
        return md.digest(data);
    }

    /** 키 분류(키스토어 사용 여부) */
    public static boolean isKeystoreVersion() {
        // Fixed to true, so every caller here takes the keystore branch.
        return true;
    }

    /** Reg, Auth 처리 */
	public static OTPResult processBIOTP (Context context, String G_MODE, String jsonStr) throws OTPErrorException, OTPKeyNullException {

		EncryptOTPData encryptOTPData = getEncryptOTPData(jsonStr);

		// The key name comes from the shared OTPAlias, which must be set before this call; a null
		// name makes processOTP return null.
		return processOTP (context, G_MODE, encryptOTPData, OTPAlias.getInstance().getKeyName());
	}

	/** commn Reg, Auth 처리 */
	public static OTPResult processOTP (Context context, String mOtpType, EncryptOTPData encryptOTPData, String keyName) throws OTPErrorException, OTPKeyNullException {

		KeyDownload keyDownload = new KeyDownload(context);

		OTPDBHelper dbHelper = OTPDBHelper.getInstance(context);
		String mKeyId = keyName;

		keyDownload.setOtpKeyDownFormat(encryptOTPData);
		OTPResult otpRes = null;

		if (mKeyId != null) {
			// Without the server's OTP data neither the OTP nor its TID can be made.
			if (encryptOTPData == null) {
				throw new OTPErrorException("[processOTP] OTP 데이터 없음");
			}
			// 모든 OTP 작업은 Native 로!!!!
			if (mOtpType.equals("Auth")) {
				// For authentication the private key is first moved from the database into the
				// keystore when needed, before native generation runs.
				keyDownload.onChangeKeypairStore(mKeyId);
			}

			int nativeOTP = nativeGenerateOTP (context, keyDownload, dbHelper, mKeyId, mOtpType);

			// -1 from native code means failure; that case and a null key name fall through to
			// clear OTPAlias and return null, while success returns early without clearing it.
			if (nativeOTP != -1) {
				otpRes = new OTPResult();
				otpRes.setTokenId(dbHelper.getOtpToken(mKeyId));
				otpRes.setOtp(nativeOTP);

				// OTP 숫자 문자 Byte Array
				byte[] arrOTP = displayByteArrayOTP (nativeOTP);
				byte[] encOTP = nativeEncryptOTP (context, arrOTP, dbHelper, mKeyId);

				if (encOTP != null) {
					otpRes.setEncOtp(HexConvert.asHex(encOTP));
				}

				// The plaintext digits are zeroed once encrypted.
				OTPUtil.resetByteArray(arrOTP);

				// Any type other than "Auth" is treated as registration.
				if (mOtpType.equals("Auth")) {
					//AUTH//
					otpRes.setTsExpiredOTP(encryptOTPData.getTsExpiredOTP());
					otpRes.setTid(keyDownload.decEncTidInfo(mKeyId));
				} else {	//REG

					//생성 시점의 OTP와 private key로 다시 디코딩한 OTP와 비교 체크
					String tmpEncOtp = keyDownload.decEncOTP(mKeyId);
					// Registration succeeds only if the server's OTP, decrypted with the private
					// key, equals the Base64 of the locally generated digits, e.g. of "000042" for
					// 42.
					String checkOtpStr = Base64Helper.encodeToString(displayByteArrayOTP(nativeOTP));

					if (tmpEncOtp != null) {
						if (!tmpEncOtp.equals(checkOtpStr)) {
							throw new OTPErrorException("[processOTP] 등록 시 서버/클라이언트 OTP 값 비교 시 같지 않음");
						}
					} else {
						throw new OTPErrorException("[processOTP] 등록 시 encOtp 복호화 실패");
					}
				}
				return otpRes;
			}
		}

		OTPAlias.clear();
		return otpRes;
	}
}
