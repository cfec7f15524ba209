/*
 * Makes 2048-bit RSA keys, signs and checks with RSASSA-PSS over SHA-256, and converts public keys
 * and signatures between Java objects, the raw form and the DER forms. Key generation and key
 * parsing use the platform's default RSA provider, while signing and verification use a
 * BouncyCastle instance passed directly. Each method turns any failure into an AuthException with
 * the message.
 */
package com.alnolia.dorvelix.authenticator.common.auth.crypto;

import com.alnolia.fido.uaf.auth.common.AuthException;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

/**
 * RSASSA-PSS with SHA-256 on 2048-bit keys (UAF algorithm codes 3 raw, 4 DER). A raw public key
 * is the 256-byte modulus followed by the exponent; a DER one is PKCS#1 RSAPublicKey; a DER
 * signature is the raw signature in an ASN.1 OCTET STRING.
 */
class RSASSA_PSS_SHA256 {
	private static final Provider BC = new BouncyCastleProvider();
	/**
	 * 2048 bits / 8 = 256 bytes, the fixed width of the modulus in the raw key form.
	 */
	private static final int MODULUS_BYTES = 256;

	static KeyPair generateKey() throws AuthException {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new AuthException(e.getMessage());
		}
	}

	static PrivateKey getPrivateKey(byte[] pkcs8) throws AuthException {
		try {
			return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
		} catch (Exception e) {
			throw new AuthException(e.getMessage());
		}
	}

	private static RSAPublicKey fromX509(byte[] x509) throws AuthException {
		try {
			return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(x509));
		} catch (Exception e) {
			throw new AuthException(e.getMessage());
		}
	}

	private static PublicKey fromParts(BigInteger n, BigInteger e) throws AuthException {
		try {
			return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e));
		} catch (Exception ex) {
			throw new AuthException(ex.getMessage());
		}
	}

	static byte[] getRawPublicKey(byte[] x509) throws AuthException {
		RSAPublicKey key = fromX509(x509);
		byte[] e = key.getPublicExponent().toByteArray();
		// Example: exponent 65537 gives toByteArray bytes 01 00 01, so the raw key is 256 modulus
		// bytes plus 3, 259 bytes in all; a modulus with a leading sign byte is cut to its 256
		// magnitude bytes by unsigned.
		byte[] raw = Arrays.copyOf(EcCurve.unsigned(key.getModulus(), MODULUS_BYTES), MODULUS_BYTES + e.length);
		System.arraycopy(e, 0, raw, MODULUS_BYTES, e.length);
		return raw;
	}

	static PublicKey getPublicKeyfromRaw(byte[] raw) throws AuthException {
		// At least one exponent byte must follow the modulus; everything after the first 256 bytes
		// is read as the unsigned exponent.
		if (raw == null || raw.length <= MODULUS_BYTES) {
			throw new AuthException("공개키 포맷이 FIDO에서 정의되지 않은 것임");
		}
		return fromParts(new BigInteger(1, Arrays.copyOf(raw, MODULUS_BYTES)),
				new BigInteger(1, Arrays.copyOfRange(raw, MODULUS_BYTES, raw.length)));
	}

	static byte[] getDerPublicKey(byte[] x509) throws AuthException {
		RSAPublicKey key = fromX509(x509);
		try {
			// The PKCS#1 form is only a SEQUENCE of modulus and exponent, without the algorithm
			// identifier the X.509 input carries.
			return new org.bouncycastle.asn1.pkcs.RSAPublicKey(key.getModulus(), key.getPublicExponent()).getEncoded("DER");
		} catch (Exception e) {
			throw new AuthException(e.getMessage());
		}
	}

	static PublicKey getPublicKeyfromDer(byte[] der) throws AuthException {
		try {
			// BouncyCastle's ASN.1 RSAPublicKey, not the java.security interface of the same name.
			org.bouncycastle.asn1.pkcs.RSAPublicKey key = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(der);
			return fromParts(key.getModulus(), key.getPublicExponent());
		} catch (AuthException e) {
			throw e;
		} catch (Exception e) {
			throw new AuthException(e.getMessage());
		}
	}

	private static Signature pss() throws Exception {
		Signature signature = Signature.getInstance("SHA256withRSAandMGF1", BC);
		// SHA-256 for both the hash and MGF1, a 32-byte salt and trailer field 1; sign and verify
		// both build their Signature here, so a change affects both sides.
		signature.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
		return signature;
	}

	/** A raw signature. */
	static byte[] sign(byte[] data, PrivateKey privateKey) throws AuthException {
		try {
			Signature signature = pss();
			signature.initSign(privateKey);
			signature.update(data);
			return signature.sign();
		} catch (Exception e) {
			throw new AuthException(e.getMessage());
		}
	}

	/** Checks a raw signature. */
	static boolean verify(byte[] data, byte[] rawSignature, PublicKey publicKey) throws AuthException {
		try {
			Signature signature = pss();
			signature.initVerify(publicKey);
			signature.update(data);
			// The random salt makes two signatures over the same data differ, yet both verify.
			return signature.verify(rawSignature);
		} catch (Exception e) {
			throw new AuthException(e.getMessage());
		}
	}

	static byte[] getDEREncodedSignature(byte[] raw) throws AuthException {
		try {
			// The DER form only wraps the raw signature in an OCTET STRING; getRawSignature takes
			// the same bytes back out.
			return new DEROctetString(raw).getEncoded("DER");
		} catch (Exception e) {
			throw new AuthException(e.getMessage());
		}
	}

	static byte[] getRawSignature(byte[] der) throws AuthException {
		try {
			return ASN1OctetString.getInstance(der).getOctets();
		} catch (Exception e) {
			throw new AuthException(e.getMessage());
		}
	}
}
