package com.ellazo.android.library.kwotp.authenticate;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import app.crypto.SeedKeypadCrypto;

import com.alnolia.biotp.otp.OTP;
import com.alnolia.biotp.util.HexConvert;
import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.dorvelix.authenticator.common.auth.crypto.AndroidKeyStore;
import com.alnolia.dorvelix.authenticator.common.auth.utility.ByteHelper;
import com.alnolia.dorvelix.authenticator.common.auth.utility.KeyManager;
import com.alnolia.dorvelix.authenticator.common.auth.utility.WrapKey;
import com.alnolia.dorvelix.authenticator.pattern.local.prefs.SecurityPrefs;
import com.alnolia.dorvelix.authenticator.pin.local.PINDBHelper;
import com.ellazo.android.library.kwotp.constants.KWConstants;
import com.ellazo.android.library.kwotp.data.AuthType;
import com.ellazo.android.library.kwotp.data.KWResult;
import com.ellazo.android.library.kwotp.util.KWUtils;

import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * Class : 클라이언트에 보안매체에 접근하여 로컬인증(인증수단 등록, 사용자인증)을 수행하는 클래스.
 */
public class Authenticate {

	private static boolean isAuthPin = false;
	private static String authPinUserId = null;
	private static final String ALIAS_PIN_KEYSTORE = "PIN";
	private static final String ALIAS_PATTERN_KEYSTORE = "PATTERN";

	/**
	 * Method: 비교 인증
	 * @description 사용자 인증을 위한 간편 비교 인증(PIN, PTN, BIO)에 대한 메소드
	 * @param activity 생체 인증 화면 구성시 필요한 activity
	 * @param context 애플리케이션 실행 상태
	 * @param inputUserId 전자서명 사용자 아이디
	 * @param inputAuthType 인증 수단
	 * @param authInfo Sealing된 인증 정보
	 * @param callback 인증 결과(KWResult)를 전달받는 콜백
	 */
	public static void compareAuth(Activity activity, Context context, String inputUserId, String inputAuthType, HashMap<String, String> authInfo, Biometric.BiometricResultCallback callback) {
		if ("Pin".equals(inputAuthType)) {
			callback.onResult(comparePin(context, inputUserId, authInfo));
			isAuthPin = false;
		} else if ("Pattern".equals(inputAuthType)) {
			KWResult result = new KWResult();
			do {
				if (KWUtils.isStrEmpty(inputUserId) || authInfo == null) {
					result.setResultCode(KWConstants.KW_CODE_INVALID_PARAMETER.getCode());
					result.setResultMsg(KWConstants.KW_CODE_INVALID_PARAMETER.getMessage());
					break;
				}
				try {
					PINDBHelper dbHelper = PINDBHelper.getInstance(context);
					if (!dbHelper.checkUser(inputUserId)) {
						result.setResultCode(KWConstants.KW_CODE_INVALID_USER.getCode());
						result.setResultMsg(KWConstants.KW_CODE_INVALID_USER.getMessage());
						break;
					}
					String authBuff = SeedKeypadCrypto.decryptKeypadData(authInfo);
					if (KWUtils.isStrEmpty(authBuff)) {
						result.setResultCode(KWConstants.KW_CODE_KEYPAD_DECRYPT_FAIL.getCode());
						result.setResultMsg(KWConstants.KW_CODE_KEYPAD_DECRYPT_FAIL.getMessage());
						break;
					}
					String authType = dbHelper.getAuthType(inputUserId);
					if ("Pattern".equals(authType)) {
						byte[] authKey = authBuff.getBytes();

						byte[] pinKeyBuff = null;
						try {
							PrivateKey pinKeyPair = AndroidKeyStore.getHWAuthKeyPair(ALIAS_PATTERN_KEYSTORE + inputUserId);
							byte[] pinKeyEnc = ByteHelper.hexToByteArray(SecurityPrefs.getUserPattern(context, inputUserId));
							pinKeyBuff = AndroidKeyStore.decryptEncryptedKeyData(pinKeyPair, pinKeyEnc);
						} catch (AuthException e) {

						}

						boolean matched = true;
						for (int i = 0; i < authKey.length; i++) {
							if (authKey[i] != pinKeyBuff[i] || authKey.length != pinKeyBuff.length) {
								result.setResultCode(KWConstants.KW_CODE_FAIL.getCode());
								result.setResultMsg(KWConstants.KW_CODE_FAIL.getMessage());
								matched = false;
								break;
							}
						}
						if (matched) {
							result.setResultCode(KWConstants.KW_CODE_SUCCESS.getCode());
							result.setResultMsg(KWConstants.KW_CODE_SUCCESS.getMessage());
						}
					} else {
						result.setResultCode(KWConstants.KW_CODE_NOT_REGISTERED_AUTHTYPE.getCode());
						result.setResultMsg(KWConstants.KW_CODE_NOT_REGISTERED_AUTHTYPE.getMessage());
					}
				} catch (Exception e) {
					result.setResultCode(KWConstants.KW_CODE_AUTH_PTN_UNKNOWN.getCode());
					result.setResultMsg(e.getMessage());
				}
			} while (false);
			callback.onResult(result);
		} else {
			compareBio(activity, context, inputUserId, callback);
		}
	}

	/**
	 * Method: 핀 비교 인증
	 * @description 로컬 등록 PIN과 입력자 입력 PIN 값을 비교하여 인증을 수행하는 메소드
	 * @param context 애플리케이션 실행 상태
	 * @param inputUserId 전자서명 사용자 아이디
	 * @param authInfo Sealing 된 인증 정보
	 * @return KWResult
	 *              1) 인증 결과의 Result Code와 메시지
	 *              2) 성공 시 result.getResultCode() = KWConstants.KW_CODE_SUCCESS
	 *              3) return value 상세 구성은 KWResult 참고
	 */
	public static KWResult comparePin(Context context, String inputUserId, HashMap<String, String> authInfo) {
		KWResult result = new KWResult();

		do {
			if (KWUtils.isStrEmpty(inputUserId) || authInfo == null) {
				result.setResultCode(KWConstants.KW_CODE_INVALID_PARAMETER.getCode());
				result.setResultMsg(KWConstants.KW_CODE_INVALID_PARAMETER.getMessage());
				break;
			}
			try {
				PINDBHelper dbHelper = PINDBHelper.getInstance(context);
				if (!dbHelper.checkUser(inputUserId)) {
					result.setResultCode(KWConstants.KW_CODE_INVALID_USER.getCode());
					result.setResultMsg(KWConstants.KW_CODE_INVALID_USER.getMessage());
					break;
				}
				String authBuff = SeedKeypadCrypto.decryptKeypadData(authInfo);
				if (KWUtils.isStrEmpty(authBuff)) {
					result.setResultCode(KWConstants.KW_CODE_KEYPAD_DECRYPT_FAIL.getCode());
					result.setResultMsg(KWConstants.KW_CODE_KEYPAD_DECRYPT_FAIL.getMessage());
					break;
				}

				byte[] authKey = authBuff.getBytes();

				String pinKeyEnc = dbHelper.getValue(inputUserId, "keyid");
				byte[] pinKeyBuff = null;
				try {
					PrivateKey pinKeyPair = AndroidKeyStore.getHWAuthKeyPair(ALIAS_PIN_KEYSTORE + inputUserId);
					pinKeyBuff = AndroidKeyStore.decryptEncryptedKeyData(pinKeyPair, ByteHelper.hexToByteArray(pinKeyEnc));
				} catch (AuthException e) {
					result.setResultCode(KWConstants.KW_CODE_AUTH_PIN_UNKNOWN.getCode());
					result.setResultMsg(e.getMessage());
					break;
				}

				boolean matched = true;
				for (int i = 0; i < authKey.length; i++) {
					if (authKey[i] != pinKeyBuff[i] || authKey.length != pinKeyBuff.length) {
						result.setResultCode(KWConstants.KW_CODE_FAIL.getCode());
						result.setResultMsg(KWConstants.KW_CODE_FAIL.getMessage());
						matched = false;
						break;
					}
				}
				if (matched) {
					isAuthPin = true;
					authPinUserId = inputUserId;
					result.setResultCode(KWConstants.KW_CODE_SUCCESS.getCode());
					result.setResultMsg(KWConstants.KW_CODE_SUCCESS.getMessage());
				}
			} catch (Exception e) {
				result.setResultCode(KWConstants.KW_CODE_AUTH_PIN_UNKNOWN.getCode());
				result.setResultMsg(e.getMessage());
			}
		} while (false);
		return result;
	}

	/**
	 * @description PIN 값을 안드로이드 키스토어 키로 암호화한 후, SW 보안 DB에 데이터 저장하는 메소드
	 * @param context 애플리케이션 실행 상태
	 * @param inputUserId 전자서명 사용자 아이디
	 * @param authInfo Sealing 된 인증 정보
	 * @return boolean
	 */
	public static boolean insertPin(Context context, String inputUserId, HashMap<String, String> authInfo) {
		boolean result = true;
		try {
			PINDBHelper dbHelper = PINDBHelper.getInstance(context);

			// DB에 저장하기 위한 encKeyId 값 ( KeyId , PinCountSn , PinCountData )
			String authBuff = SeedKeypadCrypto.decryptKeypadData(authInfo);
			if (KWUtils.isStrEmpty(authBuff)) {
				return false;
			}
			byte[] pinEnc = encryptPin(context, inputUserId, authBuff);

			if (dbHelper.checkUser(inputUserId)) {
				dbHelper.deleteUser(inputUserId);
			}

			String KeyId = ByteHelper.byteArrayToHexString(pinEnc);
			String PinCountSn = String.valueOf(0);
			String PinCountData = null;
			String prevKeyId;
			String plainPIN;
			KeyManager.getInstance().setDeviceInfo(KeyManager.getDeviceIdentifier(context));

			prevKeyId = dbHelper.getValue(inputUserId);
			plainPIN = "0" + (null != pinEnc ? ByteHelper.byteArrayToHexString(pinEnc) : prevKeyId);
			byte[] pinCountBuff = null;
			boolean hasPinCount = false;
			try {
				pinCountBuff = WrapKey.getPinCountData(context, plainPIN.toCharArray());
				hasPinCount = true;
			} catch (Exception e) {

			}
			if (hasPinCount) {
				PinCountData = ByteHelper.byteArrayToHexString(pinCountBuff);
			}
			dbHelper.insertDB(inputUserId, "keyid", KeyId, PinCountSn, PinCountData, "Pin");
		} catch (Exception e) {
			result = false;
		}

		return result;
	}

	/**
	 * @description 패턴 저장 및 인증 수단 정보 업데이트를 수행하는 메소드
	 * @param context 애플리케이션 실행 상태
	 * @param inputUserId 전자서명 사용자 아이디
	 * @param authInfo Sealing 된 인증 정보
	 * @return KWResult
	 *              1) 패턴 등록 결과의 Result Code와 메시지
	 *              2) 성공 시 result.getResultCode() = KWConstants.KW_CODE_SUCCESS
	 *              3) return value 상세 구성은 KWResult 참고
	 */
	public static KWResult registerPattern(Context context, String inputUserId, HashMap<String, String> authInfo) {
		KWResult result = new KWResult();

		do {
			if (KWUtils.isStrEmpty(inputUserId)) {
				result.setResultCode(KWConstants.KW_CODE_INVALID_PARAMETER.getCode());
				result.setResultMsg(KWConstants.KW_CODE_INVALID_PARAMETER.getMessage());
				break;
			}
			try {
				PINDBHelper dbHelper = PINDBHelper.getInstance(context);
				if (!dbHelper.checkUser(inputUserId)) {
					result.setResultCode(KWConstants.KW_CODE_INVALID_USER.getCode());
					result.setResultMsg(KWConstants.KW_CODE_INVALID_USER.getMessage());
					break;
				}
				if (!isAuthPin || !inputUserId.equals(authPinUserId)) {
					result.setResultCode(KWConstants.KW_CODE_REG_PTN_ACCESS_RESTRICT.getCode());
					result.setResultMsg(KWConstants.KW_CODE_REG_PTN_ACCESS_RESTRICT.getMessage());
					break;
				}
				String authBuff = SeedKeypadCrypto.decryptKeypadData(authInfo);
				if (KWUtils.isStrEmpty(authBuff)) {
					result.setResultCode(KWConstants.KW_CODE_KEYPAD_DECRYPT_FAIL.getCode());
					result.setResultMsg(KWConstants.KW_CODE_KEYPAD_DECRYPT_FAIL.getMessage());
					break;
				}
				byte[] encKey = null;
				try {
					RSAPublicKey userEncKey = AndroidKeyStore.setHWAuthKeyPair(context, ALIAS_PATTERN_KEYSTORE + inputUserId);
					encKey = AndroidKeyStore.encryptRawKey(userEncKey, authBuff.getBytes());
				} catch (Exception e) {

				}
				SecurityPrefs.setUserPattern(context, ByteHelper.byteArrayToHexString(encKey), inputUserId);
				dbHelper.updateAuthType(inputUserId, "Pattern");
				isAuthPin = false;
				result.setResultCode(KWConstants.KW_CODE_SUCCESS.getCode());
				result.setResultMsg(KWConstants.KW_CODE_SUCCESS.getMessage());
			} catch (Exception e) {
				result.setResultCode(KWConstants.KW_CODE_REG_PTN_UNKNOWN.getCode());
				result.setResultMsg(e.getMessage());
			}
		} while (false);
		return result;
	}

	/**
	 * @description 비교 인증 성공 시에만 생체 인증을 등록하며, 등록 성공 시 생체 인증 수단을 인증 수단으로 업데이트하는 메소드
	 * @param activity 생체 인증 화면 구성시 필요한 activity
	 * @param callback 등록 결과(KWResult)를 전달받는 콜백
	 */
	public static void registerBiometric(Activity activity, Context context, String inputUserId, Biometric.BiometricResultCallback callback) {
		do {
			KWResult result = new KWResult();
			if (KWUtils.isStrEmpty(inputUserId)) {
				result.setResultCode(KWConstants.KW_CODE_INVALID_PARAMETER.getCode());
				result.setResultMsg(KWConstants.KW_CODE_INVALID_PARAMETER.getMessage());
				callback.onResult(result);
				break;
			}
			try {
				PINDBHelper dbHelper = PINDBHelper.getInstance(context);
				if (!dbHelper.checkUser(inputUserId)) {
					result.setResultCode(KWConstants.KW_CODE_INVALID_USER.getCode());
					result.setResultMsg(KWConstants.KW_CODE_INVALID_USER.getMessage());
					callback.onResult(result);
					break;
				}
				if (!isAuthPin || !inputUserId.equals(authPinUserId)) {
					result.setResultCode(KWConstants.KW_CODE_REG_BIO_ACCESS_RESTRICT.getCode());
					result.setResultMsg(KWConstants.KW_CODE_REG_BIO_ACCESS_RESTRICT.getMessage());
					callback.onResult(result);
					break;
				}

				Biometric.getInstance().setBioMetric(activity, context, new Biometric.BiometricResultCallback() {
					@Override
					public void onResult(KWResult cbResult) {
						if (KWConstants.KW_CODE_SUCCESS.getCode().equals(cbResult.getResultCode())){
							if ("Pattern".equals(dbHelper.getAuthType(inputUserId))) SecurityPrefs.setUserPattern(context, null, inputUserId);
							dbHelper.updateAuthType(inputUserId, "Bio");
							isAuthPin = false;
						}
						callback.onResult(cbResult);
					}
				});
			} catch (Exception e) {
				result.setResultCode(KWConstants.KW_CODE_REG_BIO_UNKNOWN.getCode());
				result.setResultMsg(e.getMessage());
				callback.onResult(result);
			}
		} while (false);
	}

	/**
	 * @description PIN 값을 안드로이드 키스토어 키로 암호화하는 메소드
	 * @param context 애플리케이션 실행 상태
	 * @param inputUserId 전자서명 사용자 아이디
	 * @param authBuff SeedKeypad 입력 데이터
	 * @return 암호화된 PIN, 실패 시 null
	 */
	public static byte[] encryptPin(Context context, String inputUserId, String authBuff) {
		try {
			RSAPublicKey userEncKey = AndroidKeyStore.setHWAuthKeyPair(context, ALIAS_PIN_KEYSTORE + inputUserId);
			return AndroidKeyStore.encryptRawKey(userEncKey, authBuff.getBytes());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @param key SHA-256 해시의 앞 16바이트를 AES 키로 사용할 문자열
	 * @param iv 복호화 할 대상 암호문 (Hex)
	 * @param cipherText 16~31 바이트를 IV로 사용할 데이터 (Hex)
	 * @description 암호화된 데이터를 AES로 복호화하는 메소드
	 * @return 복호화된 평문, 실패 시 null
	 */
	public static byte[] getDecTranInfo(Context context, String key, String iv, String cipherText) {
		try {
			if (!KWUtils.isStrEmpty(key) && !KWUtils.isStrEmpty(iv) && !KWUtils.isStrEmpty(cipherText)) {
				byte[] ciphertextBuf = HexConvert.asByte(iv); // Cipher Text
				byte[] d = OTP.getSHA256(key.getBytes()); // Key
				byte[] i = HexConvert.asByte(cipherText); // IV

				byte[] decKey = new byte[16];
				byte[] decIV = new byte[16];
				System.arraycopy(d, 0, decKey, 0, 16);
				System.arraycopy(i, 16, decIV, 0, 16);
				byte[] decOtpPlainText = decryptAes(decKey, decIV, ciphertextBuf);

				// Android 8.0 이상에서 복호화에 실패하면 키와 IV를 다시 만들어 한 번 더 시도
				if (decOtpPlainText == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					d = OTP.getSHA256(key.getBytes()); // Key
					i = HexConvert.asByte(cipherText); // IV
					decKey = new byte[16];
					decIV = new byte[16];
					System.arraycopy(d, 0, decKey, 0, 16);
					System.arraycopy(i, 16, decIV, 0, 16);
					decOtpPlainText = decryptAes(decKey, decIV, ciphertextBuf);
				}

				return decOtpPlainText;
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	/**
	 * @param Cipherkey 사용할 암호화 키
	 * @param iv 사용할 IV(Initialize Vector)
	 * @param encKey 복호화 할 대상 암호문
	 * @description AES/CBC/PKCS7Padding으로 암호문을 복호화하는 메소드
	 * @return 복호화된 평문, 실패 시 null
	 */
	public static byte[] decryptAes(byte[] Cipherkey, byte[] iv, byte[] encKey) {
		byte[] dec = null;
		try {
			SecretKeySpec keySpec = new SecretKeySpec(Cipherkey, "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
			dec = cipher.doFinal(encKey);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dec;
	}

	/**
	 * @param  userId 전자서명 사용자 아이디
	 * @param  authInfo Sealing 된 인증 정보
	 * @description 사용자 비교 인증 후 사용자 PIN을 변경하는 메소드
	 * @return KWResult
	 */
	public static KWResult changePin(Context context, String userId, HashMap<String, String> authInfo) {
		KWResult result = new KWResult();

		do {
			if (KWUtils.isStrEmpty(userId)) {
				result.setResultCode(KWConstants.KW_CODE_INVALID_PARAMETER.getCode());
				result.setResultMsg(KWConstants.KW_CODE_INVALID_PARAMETER.getMessage());
				break;
			}
			try {
				PINDBHelper dbHelper = PINDBHelper.getInstance(context);
				if (!dbHelper.checkUser(userId)) {
					result.setResultCode(KWConstants.KW_CODE_INVALID_USER.getCode());
					result.setResultMsg(KWConstants.KW_CODE_INVALID_USER.getMessage());
					break;
				}

				String authBuff = SeedKeypadCrypto.decryptKeypadData(authInfo);
				if (!isAuthPin || !userId.equals(authPinUserId)) {
					result.setResultCode(KWConstants.KW_CODE_CHANGE_PIN_ACCESS_RESTRICT.getCode());
					result.setResultMsg(KWConstants.KW_CODE_CHANGE_PIN_ACCESS_RESTRICT.getMessage());
					break;
				}
				if (KWUtils.isStrEmpty(authBuff)) {
					result.setResultCode(KWConstants.KW_CODE_KEYPAD_DECRYPT_FAIL.getCode());
					result.setResultMsg(KWConstants.KW_CODE_KEYPAD_DECRYPT_FAIL.getMessage());
					break;
				}
				byte[] pinEnc = encryptPin(context, userId, authBuff);

				String KeyId = ByteHelper.byteArrayToHexString(pinEnc);
				dbHelper.updateDB(userId, KeyId);

				isAuthPin = false;
				result.setResultCode(KWConstants.KW_CODE_SUCCESS.getCode());
				result.setResultMsg(KWConstants.KW_CODE_SUCCESS.getMessage());
			} catch (Exception e) {
				result.setResultCode(KWConstants.KW_CODE_CHANGE_PIN_UNKNOWN.getCode());
				result.setResultMsg(e.getMessage());
			}
		} while (false);
		return result;
	}

	/**
	 * @description 사용자의 로컬 인증 데이터(보안DB 레코드, 패턴 정보)를 삭제하는 메소드
	 * @param inputUserId 사용자 아이디
	 */
	public static void deleteUserLocalData(Context context, String inputUserId) {
		PINDBHelper dbHelper = PINDBHelper.getInstance(context);
		dbHelper.deleteUser(inputUserId);
		SecurityPrefs.setUserPattern(context, null, inputUserId);
	}

	/**
	 * @description 로컬 보안DB의 인증 레코드 존재 여부 조회를 위한 메소드
	 * @param context 애플리케이션 실행 상태
	 * @param inputUserId 전자서명 사용자 아이디
	 * @return boolean
	 */
	public static boolean isRegOTP(Context context, String inputUserId) {
		boolean result;
		PINDBHelper appDB = PINDBHelper.getInstance(context);
		if (appDB.checkUser(inputUserId)) {
			return true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * @description 로컬에 등록된 사용자 계정과 인증 수단 환경 설정값들을 알려주는 메소드
	 * @param context 애플리케이션 실행 상태
	 * @param inputUserId 전자서명 사용자 아이디
	 * @return 1) 사용자 계정과 인증 수단 환경 설정값들의 정보
	 *         2) 성공 시 getResultCode = KWConstants.KW_CODE_SUCCESS
	 *         3) KWResult 참고
	 */
	public static KWResult getRegisteredAuthType(Context context, String inputUserId) {
		KWResult result = new KWResult();
		do {
			if (KWUtils.isStrEmpty(inputUserId)) {
				result.setResultCode(KWConstants.KW_CODE_INVALID_PARAMETER.getCode());
				result.setResultMsg(KWConstants.KW_CODE_INVALID_PARAMETER.getMessage());
				break;
			}
			try {
				PINDBHelper dbHelper = PINDBHelper.getInstance(context);
				if (!dbHelper.checkUser(inputUserId)) {
					result.setResultCode(KWConstants.KW_CODE_INVALID_USER.getCode());
					result.setResultMsg(KWConstants.KW_CODE_INVALID_USER.getMessage());
					break;
				}
				AuthType authType = new AuthType();
				String inputAuthType;
				String typeFlag = "t";
				inputAuthType = dbHelper.getAuthType(inputUserId);

				authType.setTypePIN(typeFlag);
				if ("Pattern".equals(inputAuthType)) {
					authType.setTypePTN(typeFlag);
					authType.setTypeBIO(typeFlag = "f");
				} else if ("Bio".equals(inputAuthType)) {
					authType.setTypeBIO(typeFlag);
					authType.setTypePTN(typeFlag = "f");
				}
				result.setResultCode(KWConstants.KW_CODE_SUCCESS.getCode());
				result.setResultMsg(authType.toJSON());
			} catch (Exception e) {
				result.setResultCode(KWConstants.KW_CODE_INQUIRY_UNKNOWN.getCode());
				result.setResultMsg(e.getMessage());
			}
		} while (false);
		return result;
	}

	/**
	 * @description PIN을 제외한 인증 수단 데이터를 등록해제(인증수단 삭제)하는 메소드
	 * @param context 애플리케이션 실행 상태
	 * @param inputUserId 전자서명 사용자 아이디
	 * @param inputAuthType 인증 수단
	 * @return 1) 사용자 인증 수단 등록해제 성공 시, 로컬 보안DB의 인증 수단 정보 업데이트.
	 *         2) 성공 시 getResultCode = KWConstants.KW_CODE_SUCCESS
	 *         3) return value 상세 구성은 KWConstants 참고
	 */
	public static KWResult deregisterAuth(Context context, String inputUserId, String inputAuthType) {
		KWResult result = new KWResult();
		do {
			if (KWUtils.isStrEmpty(inputUserId) || KWUtils.isStrEmpty(inputAuthType)) {
				result.setResultCode(KWConstants.KW_CODE_INVALID_PARAMETER.getCode());
				result.setResultMsg(KWConstants.KW_CODE_INVALID_PARAMETER.getMessage());
				break;
			}
			try {
				PINDBHelper dbHelper = PINDBHelper.getInstance(context);
				if (!dbHelper.checkUser(inputUserId)) {
					result.setResultCode(KWConstants.KW_CODE_INVALID_USER.getCode());
					result.setResultMsg(KWConstants.KW_CODE_INVALID_USER.getMessage());
					break;
				}
				String authType = dbHelper.getAuthType(inputUserId);
				if (authType.equals(inputAuthType)) {
					if ("Pin".equals(inputAuthType)) {
						result.setResultCode(KWConstants.KW_CODE_DEREGISTER_PIN_ERROR.getCode());
						result.setResultMsg(KWConstants.KW_CODE_DEREGISTER_PIN_ERROR.getMessage());
					} else {
						if ("Pattern".equals(inputAuthType)) SecurityPrefs.setUserPattern(context, null, inputUserId);
						dbHelper.updateAuthType(inputUserId, "Pin");
						result.setResultCode(KWConstants.KW_CODE_SUCCESS.getCode());
						result.setResultMsg(KWConstants.KW_CODE_SUCCESS.getMessage());
					}
				} else {
					result.setResultCode(KWConstants.KW_CODE_NOT_REGISTERED_AUTHTYPE.getCode());
					result.setResultMsg(KWConstants.KW_CODE_NOT_REGISTERED_AUTHTYPE.getMessage());
				}
			} catch (Exception e) {
				result.setResultCode(KWConstants.KW_CODE_DEREGISTER_UNKNOWN.getCode());
				result.setResultMsg(e.getMessage());
			}
		} while (false);
		return result;
	}

	/**
	 * @description 로컬 보안DB에 저장된 모든 인증 데이터를 삭제하는 메소드
	 * @param context 애플리케이션 실행 상태
	 */
	public static void removeAll(Context context) {
		PINDBHelper dbHelper = PINDBHelper.getInstance(context);
		dbHelper.deleteAll();
	}

	/**
	 * @description 생체 인증 수단이 등록된 사용자의 생체 비교 인증을 수행하는 메소드
	 * @param activity 생체 인증 화면 구성시 필요한 activity
	 * @param callback 인증 결과(KWResult)를 전달받는 콜백
	 */
	public static void compareBio(Activity activity, Context context, String inputUserId, Biometric.BiometricResultCallback callback) {
		do {
			KWResult result = new KWResult();
			if (KWUtils.isStrEmpty(inputUserId)) {
				result.setResultCode(KWConstants.KW_CODE_INVALID_PARAMETER.getCode());
				result.setResultMsg(KWConstants.KW_CODE_INVALID_PARAMETER.getMessage());
				callback.onResult(result);
				break;
			}
			try {
				PINDBHelper dbHelper = PINDBHelper.getInstance(context);
				if (!dbHelper.checkUser(inputUserId)) {
					result.setResultCode(KWConstants.KW_CODE_INVALID_USER.getCode());
					result.setResultMsg(KWConstants.KW_CODE_INVALID_USER.getMessage());
					callback.onResult(result);
					break;
				}
				if ("Bio".equals(dbHelper.getAuthType(inputUserId))) {
					Biometric.getInstance().setBioMetric(activity, context, new Biometric.BiometricResultCallback() {

						@Override
						public void onResult(KWResult cbResult) {
							if (KWConstants.KW_CODE_SUCCESS.getCode().equals(cbResult.getResultCode())){
								if ("Pattern".equals(dbHelper.getAuthType(inputUserId))) SecurityPrefs.setUserPattern(context, null, inputUserId);
								dbHelper.updateAuthType(inputUserId, "Bio");
							}
							callback.onResult(cbResult);
						}
					});
				} else {
					result.setResultCode(KWConstants.KW_CODE_NOT_REGISTERED_AUTHTYPE.getCode());
					result.setResultMsg(KWConstants.KW_CODE_NOT_REGISTERED_AUTHTYPE.getMessage());
					callback.onResult(result);
				}
			} catch (Exception e) {
				result.setResultCode(KWConstants.KW_CODE_AUTH_BIO_UNKNOWN.getCode());
				result.setResultMsg(e.getMessage());
				callback.onResult(result);
			}
		} while (false);
	}
}
