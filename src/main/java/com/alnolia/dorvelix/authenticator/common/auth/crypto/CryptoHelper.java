/*
 * Gives authenticator code one entry point for its cryptography, keyed by a short algorithm code
 * from 1 to 6. Codes 1 and 2 select SECP256R1 ECDSA, 3 and 4 RSASSA-PSS, and 5 and 6 SECP256K1;
 * odd codes mean RAW signatures and even codes mean DER. Key generation and private key import
 * depend only on the key family, so each pair of codes shares one branch, while sign and verify
 * send every code to its own CryptoCommon method. A second code, from 256 to 259, picks the public
 * key encoding. Random bytes, native WrapKey encryption, SHA-256, HMAC and X.509 parsing round it
 * out.
 */
package com.alnolia.dorvelix.authenticator.common.auth.crypto;

import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.fido.uaf.util.Base64URLHelper;
import com.alnolia.dorvelix.authenticator.common.auth.utility.WrapKey;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * 인증장치에서 사용할 암호연산 추상화
 */
public class CryptoHelper {
	
	static {
		// Registration is repeated here so the SpongyCastle provider is present even if
		// AndroidKeyStore was never loaded. A second add of the same provider is ignored.
		Security.addProvider(new BouncyCastleProvider());
	}

	// ===============================================================
	// Public Functions
	// ===============================================================

	public static byte[] decryptwithWrapKey(byte[] rawData, byte[] wrapKey) throws AuthException {
		try {
			// Any exception from the native call, checked or unchecked, is logged and then
			// replaced by the AuthException thrown after the catch.
			byte[] ret = WrapKey.nativeDecryptwithWrapKey(rawData, wrapKey);

			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
		throw new AuthException("WrapKey로 데이타를 복호화하는데 실패함");
	}
	public static byte[] encryptwithWrapKey(byte[] rawData, byte[] wrapKey) throws AuthException{
		try{
			byte[] ret = WrapKey.nativeEncryptwithWrapKey(rawData, wrapKey);
			return ret;
		}catch (Exception e){
			e.printStackTrace();
		}
		throw new AuthException("WrapKey로 데이타를 암호화하는데 실패함");
	}

	// ---------------------------------------------------------------
	// AsymmetricKey, Signature
	// ---------------------------------------------------------------
	
	public static KeyPair generateKeyPair(short algorithm) throws AuthException {
		// RAW versus DER does not matter for a key pair, so each pair of codes falls through to
		// one generator. For example, both 3 and 4 produce an RSA key.
		switch (algorithm) {
			case 1: // SECP256R1 ECDSA SHA256 RAW
			case 2: // SECP256R1 ECDSA SHA256 DER
				return SECP256R1.generateKey();

			case 3: // RSASSA-PSS SHA256 RAW
			case 4: // RSASSA-PSS SHA256 DER
				return RSASSA_PSS_SHA256.generateKey();

			case 5: // SECP256K1 ECDSA SHA256 RAW
			case 6: // SECP256K1 ECDSA SHA256 DER
				return SECP256K1.generateKey();
		}

		// Any other code, for example 0 or 7, ends here with an AuthException that carries no
		// message.
		throw new AuthException();
	}

	/**
	 * @param dest 비트열 충전할 곳
	 */
	public static void generateRandom(byte[] dest) throws AuthException {
		SecureRandom random;
		try {
			// A new generator is created on every call. nextBytes fills the whole dest array in
			// place; an empty array stays empty.
			random = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new AuthException("Random 넘버 생성에 실패함");
		}
		random.nextBytes(dest);
	}
	
	public static byte[] generateUserVerificationToken() throws AuthException {
		SecureRandom random;

		try {
			random = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new AuthException("사용자 검증 토큰 생성에 실패함");
		}

		// The token is always 32 random bytes.
		byte[] dest = new byte[32];
		random.nextBytes(dest);
		return dest;
	}
	
	public static byte[] generateWrapKey() throws AuthException {
		byte[] m_aesKey = new byte[32];
		// 32 random bytes make a 256-bit AES key. SecretKeySpec.getEncoded returns those same 32
		// bytes, so the result is the random key material itself.
		generateRandom(m_aesKey);

		byte[] data = null;

		SecretKeySpec keySpec = new SecretKeySpec(m_aesKey, "AES/GCM/NoPadding");
		data = keySpec.getEncoded();

		return data;
	}

	
	/**
	 * @param data 바이트 정보
	 * @param algorithm 대수기법 정수 값
	 * @return 가져오기
	 */
	public static PrivateKey getPrivateKeyfromBytes(byte[] data, short algorithm) throws AuthException {
		// Uses the same family grouping as generateKeyPair. The bytes must be in whatever format
		// the chosen helper's getPrivateKey parses.
		switch (algorithm) {
			case 1:
			case 2:
				return SECP256R1.getPrivateKey(data);

			case 3:
			case 4:
				return RSASSA_PSS_SHA256.getPrivateKey(data);

			case 5:
			case 6:
				return SECP256K1.getPrivateKey(data);
		}

		throw new AuthException("서명 알고리즘이 FIDO에서 정의되지 않은 것임");
	}

	/**
	 * @param pubKey 공개키 정보
	 * @param exponent 공개키 포멧의 정보
	 * @param algorithm 대수기법 정수 값
	 * @return 공개키 정보 바이트 가져오기
	 */
	public static byte[] getPublicKeyBytesfromPublicKey(PublicKey pubKey, short exponent, short algorithm) throws AuthException {
		// The format code must match the family: 256 and 257 are EC raw and DER, and 258 and 259
		// are RSA raw and DER. A mismatch, for example algorithm 1 with format 258, throws
		// AuthException. For EC DER, the key's own encoding is returned untouched, while RSA DER
		// still passes through getDerPublicKey.
		switch (algorithm) {
			case 1:
			case 2:
				// 256: ECC raw, 257: ECC DER
				if (exponent == 256)
					return SECP256R1.getRawPublicKey(pubKey.getEncoded());
				else if (exponent == 257)
					return pubKey.getEncoded();
				throw new AuthException("공개키 포맷이 FIDO에서 정의되지 않은 것임");

			case 3:
			case 4:
				// 258: RSA raw, 259: RSA DER
				if (exponent == 258)
					return RSASSA_PSS_SHA256.getRawPublicKey(pubKey.getEncoded());
				else if (exponent == 259)
					return RSASSA_PSS_SHA256.getDerPublicKey(pubKey.getEncoded());
				throw new AuthException("공개키 포맷이 FIDO에서 정의되지 않은 것임");

			case 5:
			case 6:
				if (exponent == 256)
					return SECP256K1.getRawPublicKey(pubKey.getEncoded());
				else if (exponent == 257)
					return pubKey.getEncoded();
				throw new AuthException("공개키 포맷이 FIDO에서 정의되지 않은 것임");
		}

		throw new AuthException("서명 알고리즘이 FIDO에서 정의되지 않은 것임");
	}

	/**
	 * @param exponent 공개키 포멧의 정보
	 * @param algorithm 대수기법 정수 값
	 * @return 공개키 가져오기
	 */
	public static PublicKey getPublicKeyfromBytes(byte[] pubKeyBytes, short exponent, short algorithm) throws AuthException {
		switch (algorithm) {
			case 1:
			case 2:
				// DER input (format 257) is first reduced to raw with getRawPublicKey, so both EC
				// formats are rebuilt by getPublicKeyfromRaw. RSA uses a separate DER parser
				// instead.
				if (exponent == 256)
					return SECP256R1.getPublicKeyfromRaw(pubKeyBytes);
				else if (exponent == 257)
					return SECP256R1.getPublicKeyfromRaw(SECP256R1.getRawPublicKey(pubKeyBytes));
				throw new AuthException("공개키 포맷이 FIDO에서 정의되지 않은 것임");

			case 3:
			case 4:
				if (exponent == 258)
					return RSASSA_PSS_SHA256.getPublicKeyfromRaw(pubKeyBytes);
				else if (exponent == 259)
					return RSASSA_PSS_SHA256.getPublicKeyfromDer(pubKeyBytes);
				throw new AuthException("공개키 포맷이 FIDO에서 정의되지 않은 것임");

			case 5:
			case 6:
				if (exponent == 256)
					return SECP256K1.getPublicKeyfromRaw(pubKeyBytes);
				else if (exponent == 257)
					return SECP256K1.getPublicKeyfromRaw(SECP256K1.getRawPublicKey(pubKeyBytes));
				throw new AuthException("공개키 포맷이 FIDO에서 정의되지 않은 것임");
		}

		throw new AuthException("서명 알고리즘이 FIDO에서 정의되지 않은 것임");
	}
	
	public static X509Certificate getX509Certificate(byte[] certdata) throws AuthException {
		try {
			// Parse failures are logged and reported as AuthException. On success the parsed
			// certificate is returned as an X509Certificate.
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(certdata));
			return cert;
		} catch (CertificateException e) {
			e.printStackTrace();
		}

		throw new AuthException("인증서 바이트 배열로부터 X.509 인증서 생성에 실패함");
	}

	// ---------------------------------------------------------------
	// Hash, Hmac
	// ---------------------------------------------------------------

	/**
	 * SHA256 Digest Function.
	 *
	 * @param value a byte array to be hashed.
	 * @return SHA-256 hashed value of input parameter value.
	 */
	public static byte[] hashWithSHA256(byte[] value) throws AuthException {
		MessageDigest md = null;
		try {
			// The whole array is digested in one update, which gives a 32-byte result.
			md = MessageDigest.getInstance("SHA-256");
			md.update(value);

			byte[] hashedValue = md.digest();
			return hashedValue;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		throw new AuthException("SHA256 알고리즘이 존재하지 않아 해시 생성에 실패함");
	}
	
	/**
	 * SHA256 Hmac Function
	 */
	public static String hmacWithSHA256(String input, String secretKey) throws AuthException {
		String hmac = null;
		try {
			// The MAC key is the UTF-8 bytes of secretKey. The 32-byte MAC is returned as a
			// Base64URL string through Base64URLHelper, so callers get text, not raw bytes. Any
			// failure, including a null argument, becomes AuthException.
			SecretKeySpec signingKey = new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA256");
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(signingKey);
			hmac = Base64URLHelper.encodeToString(mac.doFinal(input.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
			throw new AuthException("SHA256으로 HMAC을 구하는데 실패함");
		}
		return hmac;
	}

	public static byte[] sign(PrivateKey privateKey, byte[] data, short algorithm) throws AuthException {
		// Unlike the key methods, every code here maps to its own method, because the output
		// format differs. For example, code 1 gives a raw SECP256R1 signature and code 2 gives the
		// DER form.
		switch (algorithm) {
			case 1:
				return CryptoCommon.sign_SECP256R1_ECDSA_SHA256_RAW_Signature(data, privateKey);
			case 2:
				return CryptoCommon.sign_SECP256R1_ECDSA_SHA256_DER_Signature(data, privateKey);
			case 3:
				return CryptoCommon.sign_RSASSA_PSS_SHA256_RAW_Signature(data, privateKey);
			case 4:
				return CryptoCommon.sign_RSASSA_PSS_SHA256_DER_Signature(data, privateKey);

			case 5:
				return CryptoCommon.sign_SECP256K1_ECDSA_SHA256_RAW_Signature(data, privateKey);
			case 6:
				return CryptoCommon.sign_SECP256K1_ECDSA_SHA256_DER_Signature(data, privateKey);
		}

		throw new AuthException("서명 알고리즘이 FIDO에서 정의되지 않은 것임");
	}

	/**
	 * 전자서명을 검증하는 기능이다.
	 *
	 * @param data          검증할 data
	 * @param signatureData 전자서명 data
	 * @param publicKey     검증에 사용할 공개키.
	 * @param algorithm     전자서명을 생성하는데 사용한 알고리즘 유형
	 * @return 전자서명 검증 결과를 반환한다.
	 */
	public static boolean verify(byte[] data, byte[] signatureData, PublicKey publicKey, short algorithm) throws AuthException {
		// signatureData must already be in the format that the code names: raw for 1, 3 and 5, and
		// DER for 2, 4 and 6. CryptoCommon converts it to whatever each helper verifies.
		switch (algorithm) {
			case 1:
				return CryptoCommon.verify_SECP256R1_ECDSA_SHA256_RAW_Signature(data, signatureData, publicKey);
			case 2:
				return CryptoCommon.verify_SECP256R1_ECDSA_SHA256_DER_Signature(data, signatureData, publicKey);

			case 3:
				return CryptoCommon.verify_RSASSA_PSS_SHA256_RAW_Signature(data, signatureData, publicKey);
			case 4:
				return CryptoCommon.verify_RSASSA_PSS_SHA256_DER_Signature(data, signatureData, publicKey);

			case 5:
				return CryptoCommon.verify_SECP256K1_ECDSA_SHA256_RAW_Signature(data, signatureData, publicKey);
			case 6:
				return CryptoCommon.verify_SECP256K1_ECDSA_SHA256_DER_Signature(data, signatureData, publicKey);
		}

		throw new AuthException("서명 알고리즘이 FIDO에서 정의되지 않은 것임");
	}
	
}
