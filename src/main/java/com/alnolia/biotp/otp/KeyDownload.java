/*
 * Recovers OTP secrets sent by the server and manages the RSA key pair that unlocks them, which
 * lives either encrypted in the local database or in the Android keystore. The server payload sits
 * in one static field set through setOtpKeyDownFormat, so every instance shares it and it must be
 * set before any dec method runs. Each dec method goes through decryptWithOtpKey, which picks the
 * private key, has native code unwrap the encrypted key blob, and AES-decrypts the requested field
 * with key material cut from that blob. The static helpers add, look up and delete keystore
 * entries under an alias that native code derives from the key name.
 */
package com.alnolia.biotp.otp;

import android.content.Context;
import android.util.Base64;

import com.alnolia.biotp.otp.data.EncryptOTPData;
import com.alnolia.biotp.otp.exception.OTPKeyNullException;
import com.alnolia.biotp.util.OTPUtil;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

/** OTP Key Data*/
public class KeyDownload {
	
	static {
        // Library Name
        System.loadLibrary("mirae-biotp");
    }

	private static final String TAG = KeyDownload.class.getSimpleName();

	private Context app;

	/**
	 * Static, so a later setOtpKeyDownFormat from any instance replaces what all instances see; it
	 * must be set before the dec methods are called, since they dereference it.
	 */
	private static EncryptOTPData m_otpKeyDownFormat = null;

	/** 암호화된 키 데이터 복호화 */
	private static native byte[] nativeDecryptEncryptedKeyData (PrivateKey rpkey, byte[] pei_hvk);

	/** AES CBC */
	private static native byte[] nativeAES (byte[] key, byte[] iv, byte[] data, int mode);

	/** Key Pair 생성 */
	private static native KeyPair nativeGenerateRSAKeyPair (Context ctx, String KeyId, boolean isUseKeystore);
	
	private static native Certificate nativeGetCertificate ();
	private static native PrivateKey nativeGetKeyPairFromHWkeyStore(String alias);
	private static native String nativeGetAlias (String key);

	/** 공개키 암호화된 데이터 복호기(PrivateKey) */
	public byte[] decEncData(String keyName) throws OTPKeyNullException {
		return decryptWithOtpKey(keyName, m_otpKeyDownFormat.getEncData());
	}
	
	/** 프라이빗 키로 암호화 된 TID를 복호화한다. */
	public String decEncTidInfo(String keyName) throws OTPKeyNullException {
		String val = null;
		byte[] decData = decryptWithOtpKey(keyName, m_otpKeyDownFormat.getEncTid());

		if (decData != null) {
			// Uses the platform default charset; the plaintext bytes are then zeroed so only the
			// String copy remains.
			val = new String(decData);

			OTPUtil.resetByteArray(decData);
		}
		return val;
	}

	/** 프라이빗 키로 암호화 된 TOKEN을 복호화한다. */
	public String decEncToken(String keyName) throws OTPKeyNullException {
		String val = null;
		byte[] decData = decryptWithOtpKey(keyName, m_otpKeyDownFormat.getEncToken());

		if (decData != null) {
			val = new String(decData);

			OTPUtil.resetByteArray(decData);
		}
		return val;
	}

	/** 프라이빗 키로 암호화 된 CounterOtp를 복호화한다. */
	public String decEncOTP(String keyName) throws OTPKeyNullException {
		String val = null;
		byte[] decData = decryptWithOtpKey(keyName, m_otpKeyDownFormat.getEncOtp());

		if (decData != null) {
			val = new String(decData);

			OTPUtil.resetByteArray(decData);
		}
		return val;
	}

	/** 암호화된 OTP 키를 프라이빗 키로 복호화한 뒤, 그 키로 데이터를 AES 복호화한다. */
	public final byte[] decryptWithOtpKey(String keyName, String key) throws OTPKeyNullException {
		// A missing or empty field yields null without touching any key, so callers get null both
		// here and when native unwrapping fails.
		if (key == null || key.isEmpty()) {
			return null;
		}

		byte[] otpKeyEnc = Base64.decode(m_otpKeyDownFormat.getEncKey(), Base64.URL_SAFE); //PEI_HVK
		byte[] dec_OTP_key = null;

		PrivateKey privateKey = null;

		// A private key still stored encrypted in the database takes priority; only when that
		// column is empty is the keystore asked.
		if (isEncPrivKeyInDatabase(app, keyName)) {
			try {
				privateKey = getPrivateKeyInDatabase(app, keyName);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else  {
			privateKey = getPrivateKeyInKeystore(keyName);
		}

		if (privateKey == null) {
			throw new OTPKeyNullException("OTP PrivKey is null");
		}

		try {
			dec_OTP_key = nativeDecryptEncryptedKeyData (privateKey, otpKeyEnc);
		} catch (Exception e) {
			e.printStackTrace();
		}

		byte[] otpKey = new byte[32];
		byte[] val = null;

		if (dec_OTP_key != null) {
			// Only bytes 224 to 255 of the unwrapped blob are used, so it must be at least 256
			// bytes long; of those 32, the first 16 become the AES key and the last 16 the IV.
			System.arraycopy(dec_OTP_key, 224, otpKey, 0, 32);

			/* AES 복호화 */
			byte[] aesKey = new byte[16];
			byte[] iv = new byte[16];

			System.arraycopy(otpKey, 0, aesKey, 0, 16);
			System.arraycopy(otpKey, 16, iv, 0, 16);

			val = AES(aesKey, iv, Base64.decode(key, Base64.URL_SAFE), Cipher.DECRYPT_MODE); // PEI_VSTEN
		}
		return val;
	}

	public KeyDownload(Context app) {
		this.app = app;
	}

	/** OTP-I 생성에 필요한 데이터 */
	public void setOtpKeyDownFormat(EncryptOTPData otpDownFormat) {
		m_otpKeyDownFormat = otpDownFormat;
	}

	/**
	 * Any error from native code, including an Error, is caught and printed, and null is returned
	 * instead.
	 */
	public static byte[] AES(byte[] key, byte[] iv, byte[] data, int mode) {
		byte[] val = null;
		try {
			val = nativeAES(key, iv, data, mode);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return val;
	}

	public static void saveKeyToKeystore (Context ctx, String mKeyID) {
		try {
			/** self-sign 인증서 획득 */
			X509Certificate pei_cer = null;
			
			try {
				pei_cer = (X509Certificate) nativeGetCertificate ();
	            
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
			
			if (pei_cer == null) {
				throw new Exception ("OTPKeyPair 용 self-sign 인증서 생성에 실패함");
			}

			// Pairs the database-held private key with the natively produced self-signed
			// certificate under the alias derived from the key id.
			String alias = nativeGetAlias (mKeyID);
			PrivateKey privateKey = getPrivateKeyInDatabase (ctx, mKeyID);

			try {
				// OTP KEY에 대한 Alias 설정
				KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
				keyStore.load(null);

				// Alias 검사 중복 여부 확인
				if (keyStore.containsAlias(alias)) {
					// An alias already present raises an exception that the surrounding catch
					// turns into a generic Exception, which the outer catch then rethrows
					// unchecked.
					throw new DuplicationAliasException(alias + " was already registed.");
				} else {
					keyStore.setKeyEntry(alias, privateKey, null, new Certificate[]{pei_cer});
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception ("Android KeyStore에 OTPKeyPair 저장하는데 실패함");
			}
		} catch (Throwable t) {
			// 선언되지 않은 checked 예외를 그대로 전달
			throw KeyDownload.<RuntimeException>sneakyThrow(t);
		}
	}

	/**
	 * Generic erasure makes the cast a no-op at runtime, so any Throwable, checked or not, leaves
	 * without a throws clause; the RuntimeException return type lets callers write throw in front
	 * of the call.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/** OTPKeyPair 생성 */
	public KeyPair getKeyPair(String keyId)
			throws DuplicationAliasException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		KeyPair kp;

		boolean isUseKeystore = false;

		// isKeystoreVersion returns true, so the duplicate alias check runs before native key
		// generation.
		if (OTP.isKeystoreVersion()) {
			isUseKeystore = true;
			
			String alias = nativeGetAlias (keyId);
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);

			// Alias 검사 중복 여부 확인
			if (keyStore.containsAlias(alias)) {
				throw new DuplicationAliasException(alias + " was already registed.");
			}
		} 

		kp = nativeGenerateRSAKeyPair (app, keyId, isUseKeystore);

		return kp;
	}
	
	public static void deleteKeystoreEntry(String keyNmae) {
		String alias = null;
		try{
			alias = nativeGetAlias (keyNmae);
		
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
	
			// Alias 존재 시 삭제
			if (keyStore.containsAlias(alias)) {
				// A missing alias is skipped and keystore failures are only printed, so deletion
				// does not throw on either.
				keyStore.deleteEntry(alias);
			}
		}catch (Exception e ){
			e.printStackTrace();
		}
	}

	public static PrivateKey getPrivateKeyInDatabase(Context context, String keyName) {
		PrivateKey privateKey;

		byte[] privKey = OTPDBHelper.getInstance(context).getOtpPrivKey(keyName);
		privateKey = OTP.decPrivateKey(context, privKey);

		return privateKey;
	}

	public static PrivateKey getPrivateKeyInKeystore (String keyName) {
		try {
			PrivateKey privateKey = nativeGetKeyPairFromHWkeyStore(keyName);
			return privateKey;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean isEncPrivKeyInDatabase(Context context, String keyName) {
		byte[] privKey = OTPDBHelper.getInstance(context).getOtpPrivKey(keyName);
		// The blob is read only to test its presence and is zeroed right after.
		boolean ret = (privKey != null);

		OTPUtil.resetByteArray(privKey);

		return ret;
	}

	/**
	 * Moves a key from database storage to the keystore: only when the database still holds it and
	 * the alias is free is it saved, and then the database column is set to null. Saving comes
	 * first so that if it throws, the catch skips the clearing and the database copy survives.
	 */
	public void onChangeKeypairStore(String keyName) {
		if (OTP.isKeystoreVersion()) {
			if (isEncPrivKeyInDatabase(app, keyName)) {
				String alias = nativeGetAlias(keyName);
				KeyStore keyStore;
				try {
					keyStore = KeyStore.getInstance("AndroidKeyStore");
					keyStore.load(null);

					if (!keyStore.containsAlias(alias)) {
						saveKeyToKeystore(app, keyName);

						OTPDBHelper.getInstance(app).insertOtpRSAKey(keyName, null);
					}

				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		} 
	}
}
