/*
 * Parses the bytes AuthAssertion.encode() produces. It requires the outer tag and each required
 * element, and fills a blank AuthAssertion field by field.
 */
package com.alnolia.fido.uaf.auth.assertion;

import com.alnolia.fido.uaf.auth.common.AuthException;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/**
 * Reads a TAG_UAFV1_AUTH_ASSERTION back into an AuthAssertion.
 */
public class AuthAssertionDecoder {

	public AuthAssertion decode(byte[] data) throws AuthException {
		Map<Short, List<byte[]>> parts = Tlv.read(Tlv.one(Tlv.read(data), Tlv.AUTH_ASSERTION));
		AuthAssertion a = new AuthAssertion();
		a.signedData = Tlv.one(parts, Tlv.SIGNED_DATA);
		a.signature = Tlv.one(parts, Tlv.SIGNATURE);
		Map<Short, List<byte[]>> signed = Tlv.read(a.signedData);
		a.aaid = Tlv.one(signed, Tlv.AAID);
		// Reads the five info bytes in the order the constructor wrote them. A shorter value
		// throws BufferUnderflowException, not AuthException.
		ByteBuffer info = Tlv.le(Tlv.one(signed, Tlv.ASSERTION_INFO));
		a.authenticatorVersion = info.getShort();
		a.authenticationMode = info.get();
		a.signatureAlgAndEncoding = info.getShort();
		a.authenticatorNonce = Tlv.one(signed, Tlv.AUTHENTICATOR_NONCE);
		a.finalChallengeHash = Tlv.one(signed, Tlv.FINAL_CHALLENGE_HASH);
		List<byte[]> tc = signed.get(Tlv.TRANSACTION_CONTENT_HASH);
		// The transaction hash is optional: a missing one becomes an empty array, matching what
		// the constructor does with null.
		a.transactionContentHash = tc == null ? new byte[0] : tc.get(0);
		a.keyId = Tlv.one(signed, Tlv.KEYID);
		a.signCounter = Tlv.le(Tlv.one(signed, Tlv.COUNTERS)).getInt();
		return a;
	}
}
