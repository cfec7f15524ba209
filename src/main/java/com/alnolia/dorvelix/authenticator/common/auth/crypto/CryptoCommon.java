/*
 * Gives each signature suite a sign entry point and a verify entry point in RAW and in DER form,
 * for CryptoHelper to dispatch to. It converts between the formats that the SECP256R1, SECP256K1
 * and RSASSA_PSS_SHA256 helpers produce and accept. The ECDSA helpers sign and verify DER
 * signatures, so their RAW variants convert after signing or before verifying. The RSA-PSS helper
 * works on raw signatures, so for RSA the DER variants do the converting. Every member is static
 * and no state is kept.
 */
package com.alnolia.dorvelix.authenticator.common.auth.crypto;

import com.alnolia.fido.uaf.auth.common.AuthException;

import java.security.PrivateKey;
import java.security.PublicKey;

/*
 * 전자서명 관련 기능을 묶어서 여기서 사용함도록 구성
 */
class CryptoCommon {

	public CryptoCommon() {}
	
	public static byte[] sign_RSASSA_PSS_SHA256_DER_Signature(byte[] data, PrivateKey privateKey) throws AuthException {
		// The RSA-PSS signature comes out raw and is only then wrapped in DER.
		byte[] signatureData = RSASSA_PSS_SHA256.sign(data, privateKey);
		return RSASSA_PSS_SHA256.getDEREncodedSignature(signatureData);
	}
	
	public static byte[] sign_RSASSA_PSS_SHA256_RAW_Signature(byte[] data, PrivateKey privateKey) throws AuthException {
		return RSASSA_PSS_SHA256.sign(data, privateKey);
	}
	
	public static byte[] sign_SECP256K1_ECDSA_SHA256_DER_Signature(byte[] data, PrivateKey privateKey) throws AuthException {
		// SECP256K1.sign already returns DER, so the result is returned unchanged. The RAW variant
		// below converts it.
		byte[] signatureData = SECP256K1.sign(data, privateKey);
		return signatureData;
	}
	
	public static byte[] sign_SECP256K1_ECDSA_SHA256_RAW_Signature(byte[] data, PrivateKey privateKey) throws AuthException {
		byte[] signatureData = SECP256K1.sign(data, privateKey);
		return SECP256K1.getRawSignature(signatureData);
	}
	
	public static byte[] sign_SECP256R1_ECDSA_SHA256_DER_Signature(byte[] data, PrivateKey privateKey) throws AuthException {
		byte[] signatureData = SECP256R1.sign(data, privateKey);
		return signatureData;
	}
	
	public static byte[] sign_SECP256R1_ECDSA_SHA256_RAW_Signature(byte[] data, PrivateKey privateKey) throws AuthException {
		byte[] signatureData = SECP256R1.sign(data, privateKey);
		return SECP256R1.getRawSignature(signatureData);
	}
	
	public static boolean verify_RSASSA_PSS_SHA256_DER_Signature(byte[] data, byte[] signatureRawData, PublicKey publicKey) throws AuthException {
		// The DER input is unwrapped to raw first, because RSASSA_PSS_SHA256.verify takes the raw
		// form.
		byte[] signatureData = RSASSA_PSS_SHA256.getRawSignature(signatureRawData);
		return RSASSA_PSS_SHA256.verify(data, signatureData, publicKey);
	}
	
	public static boolean verify_RSASSA_PSS_SHA256_RAW_Signature(byte[] data, byte[] signatureData, PublicKey publicKey) throws AuthException {
		return RSASSA_PSS_SHA256.verify(data, signatureData, publicKey);
	}
	
	public static boolean verify_SECP256K1_ECDSA_SHA256_DER_Signature(byte[] data, byte[] signatureData, PublicKey publicKey) throws AuthException {
		return SECP256K1.verify(data, signatureData, publicKey);
	}
	
	public static boolean verify_SECP256K1_ECDSA_SHA256_RAW_Signature(byte[] data, byte[] signatureRawData, PublicKey publicKey) throws AuthException {
		// A raw ECDSA signature is rebuilt as DER first, because SECP256K1.verify takes DER.
		byte[] signatureData = SECP256K1.getDEREncodedSignature(signatureRawData);
		return SECP256K1.verify(data, signatureData, publicKey);
	}
	
	public static boolean verify_SECP256R1_ECDSA_SHA256_DER_Signature(byte[] data, byte[] signatureData, PublicKey publicKey) throws AuthException {
		return SECP256R1.verify(data, signatureData, publicKey);
	}
	
	public static boolean verify_SECP256R1_ECDSA_SHA256_RAW_Signature(byte[] data, byte[] signatureRawData, PublicKey publicKey) throws AuthException {
		byte[] signatureData = SECP256R1.getDEREncodedSignature(signatureRawData);
		return SECP256R1.verify(data, signatureData, publicKey);
	}
	
}
