/*
 * Generates EC key pairs on the curve named at construction and converts keys and signatures
 * between Java objects and UAF byte forms. Every operation uses the shared BouncyCastle provider
 * instance and turns any failure into an AuthException carrying only the message. The fixed
 * 32-byte coordinates and signature halves suit 256-bit curves.
 */
package com.alnolia.dorvelix.authenticator.common.auth.crypto;

import com.alnolia.fido.uaf.auth.common.AuthException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

/**
 * ECDSA with SHA-256 on one named curve, in the encodings UAF uses: raw public keys are
 * 0x04 || X || Y, raw signatures r || s (32 bytes each), DER signatures an ASN.1 SEQUENCE of r, s.
 * BouncyCastle provides the curves (secp256k1 is not in every platform provider).
 */
class EcCurve {
	/**
	 * Passed straight to each getInstance call, so it works without being registered through
	 * Security.addProvider.
	 */
	private static final Provider BC = new BouncyCastleProvider();
	private final String curve;

	EcCurve(String curve) {
		this.curve = curve;
	}

	KeyPair generateKey() throws AuthException {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
			generator.initialize(new ECGenParameterSpec(curve));
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new AuthException(e.getMessage());
		}
	}

	PrivateKey getPrivateKey(byte[] pkcs8) throws AuthException {
		try {
			return KeyFactory.getInstance("EC", BC).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
		} catch (Exception e) {
			throw new AuthException(e.getMessage());
		}
	}

	/** From an X.509 SubjectPublicKeyInfo to 0x04 || X || Y. */
	byte[] getRawPublicKey(byte[] x509) throws AuthException {
		try {
			ECPublicKey key = (ECPublicKey) KeyFactory.getInstance("EC", BC)
					.generatePublic(new java.security.spec.X509EncodedKeySpec(x509));
			byte[] raw = new byte[65];
			raw[0] = 0x04;
			// Each coordinate is fitted to 32 bytes by unsigned, giving 1 + 32 + 32 = 65 bytes.
			System.arraycopy(unsigned(key.getW().getAffineX(), 32), 0, raw, 1, 32);
			System.arraycopy(unsigned(key.getW().getAffineY(), 32), 0, raw, 33, 32);
			return raw;
		} catch (Exception e) {
			throw new AuthException(e.getMessage());
		}
	}

	PublicKey getPublicKeyfromRaw(byte[] raw) throws AuthException {
		if (raw == null || raw.length != 65 || raw[0] != 0x04) {
			throw new AuthException("공개키 포맷이 FIDO에서 정의되지 않은 것임");
		}
		try {
			// The curve parameters come from a newly generated key on this curve, so every call
			// also costs a key generation.
			ECParameterSpec params = ((ECPublicKey) generateKey().getPublic()).getParams();
			ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(raw, 1, 33)),
					new BigInteger(1, Arrays.copyOfRange(raw, 33, 65)));
			return KeyFactory.getInstance("EC", BC).generatePublic(new ECPublicKeySpec(w, params));
		} catch (AuthException e) {
			throw e;
		} catch (Exception e) {
			throw new AuthException(e.getMessage());
		}
	}

	/** A DER signature, as Signature("SHA256withECDSA") makes it. */
	byte[] sign(byte[] data, PrivateKey privateKey) throws AuthException {
		try {
			Signature signature = Signature.getInstance("SHA256withECDSA", BC);
			signature.initSign(privateKey);
			signature.update(data);
			return signature.sign();
		} catch (Exception e) {
			throw new AuthException(e.getMessage());
		}
	}

	/** Checks a DER signature. */
	boolean verify(byte[] data, byte[] derSignature, PublicKey publicKey) throws AuthException {
		try {
			Signature signature = Signature.getInstance("SHA256withECDSA", BC);
			signature.initVerify(publicKey);
			signature.update(data);
			return signature.verify(derSignature);
		} catch (Exception e) {
			throw new AuthException(e.getMessage());
		}
	}

	static byte[] getRawSignature(byte[] der) throws AuthException {
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(der);
			byte[] raw = new byte[64];
			// r and s are each fitted to 32 bytes: a 33-byte DER integer with a leading zero sign
			// byte loses that byte, and a 31-byte value gains a leading zero.
			System.arraycopy(unsigned(ASN1Integer.getInstance(seq.getObjectAt(0)).getValue(), 32), 0, raw, 0, 32);
			System.arraycopy(unsigned(ASN1Integer.getInstance(seq.getObjectAt(1)).getValue(), 32), 0, raw, 32, 32);
			return raw;
		} catch (Exception e) {
			throw new AuthException(e.getMessage());
		}
	}

	static byte[] getDEREncodedSignature(byte[] raw) throws AuthException {
		if (raw == null || raw.length != 64) {
			throw new AuthException("서명 포맷이 잘못됨");
		}
		try {
			ASN1EncodableVector v = new ASN1EncodableVector();
			// Reading each half with signum 1 keeps a set top bit from making r or s negative;
			// ASN1Integer adds back the sign byte DER needs.
			v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, 0, 32))));
			v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, 32, 64))));
			return new DERSequence(v).getEncoded("DER");
		} catch (Exception e) {
			throw new AuthException(e.getMessage());
		}
	}

	/** A positive number as exactly len big-endian bytes. */
	static byte[] unsigned(BigInteger n, int len) {
		// toByteArray is two's complement and may begin with an extra 0x00. With len 32, a 33-byte
		// array gives its last 32 bytes, and a 30-byte array fills offsets 2 to 31 after two zero
		// bytes; of a number longer than len bytes, only the low len bytes are kept.
		byte[] b = n.toByteArray();
		byte[] out = new byte[len];
		int copy = Math.min(b.length, len);
		System.arraycopy(b, b.length - copy, out, len - copy, copy);
		return out;
	}
}
