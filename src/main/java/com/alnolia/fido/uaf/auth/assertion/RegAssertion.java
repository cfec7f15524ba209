/*
 * Builds and encodes a UAF registration assertion. The public constructor lays out the key
 * registration data (KRD) as TLV elements. The caller signs it, sets the signature and, for full
 * attestation, the certificate chain. Then encode() wraps the KRD and the attestation in the outer
 * element. Whether certificates is null decides the attestation tag in encode() and the answer of
 * isAttestationBasicFull(). The package-private constructor is left for RegAssertionDecoder.
 */
package com.alnolia.fido.uaf.auth.assertion;

import com.alnolia.fido.uaf.auth.common.AuthException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A UAF registration assertion (TAG_UAFV1_REG_ASSERTION): the key registration data (KRD) and its
 * attestation, full (signature and certificate chain) or surrogate (signature only).
 */
public class RegAssertion {
	byte[] krd;
	byte[] signature;
	byte[][] certificates;
	byte[] aaid;
	short authenticatorVersion;
	byte authenticationMode;
	short signatureAlgAndEncoding;
	short publicKeyAlgAndEncoding;
	byte[] finalChallengeHash;
	byte[] keyId;
	int signCounter;
	int regCounter;
	byte[] publicKey;

	public byte[] getKRD() {
		return krd;
	}

	public byte[] getSignature() {
		return signature;
	}

	/** The attestation certificates (DER), leaf first; null for surrogate attestation. */
	public byte[][] getCertificates() {
		return certificates;
	}

	public boolean isAttestationBasicFull() {
		// A non-null but empty array also counts as full. RegAssertionDecoder yields exactly that
		// for a full attestation with no certificate elements.
		return certificates != null;
	}

	public byte[] getAAID() {
		return aaid;
	}

	public byte[] getKeyId() {
		return keyId;
	}

	public byte[] getPublicKey() {
		return publicKey;
	}

	public short getPublicKeyAlgAndEncoding() {
		return publicKeyAlgAndEncoding;
	}

	public short getSignatureAlgAndEncoding() {
		return signatureAlgAndEncoding;
	}

	public byte[] getFinalChallengeHash() {
		return finalChallengeHash;
	}

	/**
	 * Builds the KRD from its parts (the authenticator's side); sign over getKRD() and set the
	 * signature and certificates afterwards.
	 */
	public RegAssertion(byte[] aaid, short authenticatorVersion, short signatureAlgAndEncoding,
			short publicKeyAlgAndEncoding, byte[] finalChallengeHash, byte[] keyId, int signCounter,
			int regCounter, byte[] publicKey) {
		this.aaid = aaid;
		this.authenticatorVersion = authenticatorVersion;
		// Registration always uses mode 1.
		this.authenticationMode = 1;
		this.signatureAlgAndEncoding = signatureAlgAndEncoding;
		this.publicKeyAlgAndEncoding = publicKeyAlgAndEncoding;
		this.finalChallengeHash = finalChallengeHash;
		this.keyId = keyId;
		this.signCounter = signCounter;
		this.regCounter = regCounter;
		this.publicKey = publicKey;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Every byte-array argument must be non-null, because Tlv.write reads each one's length.
		Tlv.write(out, Tlv.AAID, aaid);
		// Seven little-endian bytes: version (2), mode (1), signature algorithm (2) and public key
		// algorithm (2). RegAssertionDecoder reads them in that order.
		Tlv.write(out, Tlv.ASSERTION_INFO, ByteBuffer.allocate(7).order(java.nio.ByteOrder.LITTLE_ENDIAN)
				.putShort(authenticatorVersion).put(authenticationMode).putShort(signatureAlgAndEncoding)
				.putShort(publicKeyAlgAndEncoding).array());
		Tlv.write(out, Tlv.FINAL_CHALLENGE_HASH, finalChallengeHash);
		Tlv.write(out, Tlv.KEYID, keyId);
		// Eight bytes: the sign counter first, then the registration counter, each 4 bytes
		// little-endian.
		Tlv.write(out, Tlv.COUNTERS, ByteBuffer.allocate(8).order(java.nio.ByteOrder.LITTLE_ENDIAN)
				.putInt(signCounter).putInt(regCounter).array());
		Tlv.write(out, Tlv.PUB_KEY, publicKey);
		this.krd = out.toByteArray();
	}

	RegAssertion() {
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public void setCertificates(byte[][] certificates) {
		this.certificates = certificates;
	}

	public byte[] encode() throws AuthException {
		if (krd == null || signature == null) {
			throw new AuthException("인코딩할 요소가 없음");
		}
		ByteArrayOutputStream attestation = new ByteArrayOutputStream();
		Tlv.write(attestation, Tlv.SIGNATURE, signature);
		// Certificates follow the signature, one ATTESTATION_CERT element each, in array order. A
		// null array writes none.
		if (certificates != null) {
			for (byte[] cert : certificates) {
				Tlv.write(attestation, Tlv.ATTESTATION_CERT, cert);
			}
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		Tlv.write(body, Tlv.KRD, krd);
		// An empty non-null array still selects the full tag, with only the signature inside.
		Tlv.write(body, certificates != null ? Tlv.ATTESTATION_BASIC_FULL : Tlv.ATTESTATION_BASIC_SURROGATE,
				attestation.toByteArray());
		return Tlv.element(Tlv.REG_ASSERTION, body.toByteArray());
	}

	/** The length of encode()'s result. */
	public short calcTLVSize() throws AuthException {
		// As in AuthAssertion, the 16-bit cast turns any length above 32767 negative.
		return (short) encode().length;
	}

	public boolean equal(RegAssertion other) {
		if (other == null) {
			return false;
		}
		try {
			// Compares the encodings byte for byte. The result is false when either side lacks a
			// KRD or a signature.
			return Arrays.equals(encode(), other.encode());
		} catch (AuthException e) {
			return false;
		}
	}
}
