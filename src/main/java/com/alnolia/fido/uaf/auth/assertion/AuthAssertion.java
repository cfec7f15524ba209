/*
 * Builds the signed part of a UAF authentication assertion and encodes it. The public constructor
 * lays out the signed data as TLV elements. The caller signs those bytes and stores the result
 * with setSignature(), and only then can encode() wrap both in the outer element. The
 * package-private constructor is for AuthAssertionDecoder, which fills the fields itself.
 */
package com.alnolia.fido.uaf.auth.assertion;

import com.alnolia.fido.uaf.auth.common.AuthException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * A UAF authentication assertion (TAG_UAFV1_AUTH_ASSERTION): the signed data and its signature.
 */
public class AuthAssertion {
	byte[] signedData;
	byte[] signature;
	byte[] aaid;
	short authenticatorVersion;
	byte authenticationMode;
	short signatureAlgAndEncoding;
	byte[] authenticatorNonce;
	byte[] finalChallengeHash;
	byte[] transactionContentHash;
	byte[] keyId;
	int signCounter;

	/**
	 * Builds the signed data from its parts (the authenticator's side); authentication mode 2 when
	 * a transaction was confirmed. Sign over getSignedData() and set the signature.
	 */
	public AuthAssertion(byte[] aaid, short authenticatorVersion, short signatureAlgAndEncoding,
			byte[] authenticatorNonce, byte[] finalChallengeHash, byte[] transactionContentHash,
			byte[] keyId, int signCounter) {
		this.aaid = aaid;
		this.authenticatorVersion = authenticatorVersion;
		// The mode is 2 when a non-empty transaction hash is given, and 1 when it is null or
		// empty.
		this.authenticationMode = (byte) (transactionContentHash != null && transactionContentHash.length > 0 ? 2 : 1);
		this.signatureAlgAndEncoding = signatureAlgAndEncoding;
		this.authenticatorNonce = authenticatorNonce;
		this.finalChallengeHash = finalChallengeHash;
		// Null becomes an empty array, so the transaction hash element is always written, with
		// length 0 when there is no transaction.
		this.transactionContentHash = transactionContentHash == null ? new byte[0] : transactionContentHash;
		this.keyId = keyId;
		this.signCounter = signCounter;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The order of the elements here fixes the signed bytes. aaid, authenticatorNonce,
		// finalChallengeHash and keyId must not be null, since Tlv.write reads their length.
		Tlv.write(out, Tlv.AAID, aaid);
		// Five little-endian bytes: version (2), mode (1) and signature algorithm (2).
		// AuthAssertionDecoder reads them back in that order.
		Tlv.write(out, Tlv.ASSERTION_INFO, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN)
				.putShort(authenticatorVersion).put(authenticationMode).putShort(signatureAlgAndEncoding).array());
		Tlv.write(out, Tlv.AUTHENTICATOR_NONCE, authenticatorNonce);
		Tlv.write(out, Tlv.FINAL_CHALLENGE_HASH, finalChallengeHash);
		Tlv.write(out, Tlv.TRANSACTION_CONTENT_HASH, this.transactionContentHash);
		Tlv.write(out, Tlv.KEYID, keyId);
		Tlv.write(out, Tlv.COUNTERS, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(signCounter).array());
		this.signedData = out.toByteArray();
	}

	AuthAssertion() {
	}

	public byte[] getSignedData() {
		return signedData;
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public byte[] getAAID() {
		return aaid;
	}

	public byte[] getKeyId() {
		return keyId;
	}

	public short getSignatureAlgAndEncoding() {
		return signatureAlgAndEncoding;
	}

	public byte[] getFinalChallengeHash() {
		return finalChallengeHash;
	}

	public byte[] getTransactionContentHash() {
		return transactionContentHash;
	}

	public byte[] encode() throws AuthException {
		if (signedData == null || signature == null) {
			throw new AuthException("인코딩할 요소가 없음");
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		Tlv.write(body, Tlv.SIGNED_DATA, signedData);
		Tlv.write(body, Tlv.SIGNATURE, signature);
		// Example: 100 bytes of signed data and a 64-byte signature give a 172-byte body
		// (4+100+4+64) and a 176-byte result once the outer 4-byte header is added.
		return Tlv.element(Tlv.AUTH_ASSERTION, body.toByteArray());
	}

	/** The length of encode()'s result. */
	public short calcTLVSize() throws AuthException {
		// The cast keeps only 16 bits, so a length above 32767 comes out negative.
		return (short) encode().length;
	}

	public boolean equal(AuthAssertion other) {
		if (other == null) {
			return false;
		}
		try {
			// Compares the whole encodings byte for byte. If either side has no signature,
			// encode() throws and the result is false, even when both assertions are incomplete.
			return Arrays.equals(encode(), other.encode());
		} catch (AuthException e) {
			return false;
		}
	}
}
