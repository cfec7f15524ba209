package com.alnolia.dorvelix.authenticator.common.auth.crypto;

import com.alnolia.fido.uaf.auth.common.AuthException;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * ECDSA over secp256k1 with SHA-256 (UAF algorithm codes 5 raw, 6 DER).
 */
class SECP256K1 {
	private static final EcCurve CURVE = new EcCurve("secp256k1");

	static KeyPair generateKey() throws AuthException {
		return CURVE.generateKey();
	}

	static PrivateKey getPrivateKey(byte[] data) throws AuthException {
		return CURVE.getPrivateKey(data);
	}

	static byte[] getRawPublicKey(byte[] x509) throws AuthException {
		return CURVE.getRawPublicKey(x509);
	}

	static PublicKey getPublicKeyfromRaw(byte[] raw) throws AuthException {
		return CURVE.getPublicKeyfromRaw(raw);
	}

	static byte[] sign(byte[] data, PrivateKey privateKey) throws AuthException {
		return CURVE.sign(data, privateKey);
	}

	static boolean verify(byte[] data, byte[] signature, PublicKey publicKey) throws AuthException {
		return CURVE.verify(data, signature, publicKey);
	}

	static byte[] getRawSignature(byte[] der) throws AuthException {
		return EcCurve.getRawSignature(der);
	}

	static byte[] getDEREncodedSignature(byte[] raw) throws AuthException {
		return EcCurve.getDEREncodedSignature(raw);
	}
}
