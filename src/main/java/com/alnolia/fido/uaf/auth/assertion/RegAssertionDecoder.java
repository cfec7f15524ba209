/*
 * Parses the bytes RegAssertion.encode() produces: first the outer element, then the KRD field by
 * field, then whichever attestation block is present for the signature and any certificates.
 */
package com.alnolia.fido.uaf.auth.assertion;

import com.alnolia.fido.uaf.auth.common.AuthException;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/**
 * Reads a TAG_UAFV1_REG_ASSERTION back into a RegAssertion.
 */
public class RegAssertionDecoder {

	public RegAssertion decode(byte[] data) throws AuthException {
		byte[] body = Tlv.one(Tlv.read(data), Tlv.REG_ASSERTION);
		Map<Short, List<byte[]>> parts = Tlv.read(body);
		RegAssertion a = new RegAssertion();
		a.krd = Tlv.one(parts, Tlv.KRD);
		Map<Short, List<byte[]>> krd = Tlv.read(a.krd);
		a.aaid = Tlv.one(krd, Tlv.AAID);
		ByteBuffer info = Tlv.le(Tlv.one(krd, Tlv.ASSERTION_INFO));
		a.authenticatorVersion = info.getShort();
		a.authenticationMode = info.get();
		a.signatureAlgAndEncoding = info.getShort();
		// The seven info bytes are read in the constructor's order. The counters below give the
		// sign counter first, then the registration counter.
		a.publicKeyAlgAndEncoding = info.getShort();
		a.finalChallengeHash = Tlv.one(krd, Tlv.FINAL_CHALLENGE_HASH);
		a.keyId = Tlv.one(krd, Tlv.KEYID);
		ByteBuffer counters = Tlv.le(Tlv.one(krd, Tlv.COUNTERS));
		a.signCounter = counters.getInt();
		a.regCounter = counters.getInt();
		a.publicKey = Tlv.one(krd, Tlv.PUB_KEY);
		Map<Short, List<byte[]>> attestation;
		// Full attestation wins when both blocks appear. Otherwise the surrogate block is
		// required, and if it is missing too, Tlv.one throws an AuthException naming its tag.
		if (parts.containsKey(Tlv.ATTESTATION_BASIC_FULL)) {
			attestation = Tlv.read(Tlv.one(parts, Tlv.ATTESTATION_BASIC_FULL));
			List<byte[]> certs = attestation.get(Tlv.ATTESTATION_CERT);
			// A full block with no certificate elements gives an empty array, not null, so it
			// still reads as full.
			a.certificates = certs == null ? new byte[0][] : certs.toArray(new byte[0][]);
		} else {
			attestation = Tlv.read(Tlv.one(parts, Tlv.ATTESTATION_BASIC_SURROGATE));
		}
		a.signature = Tlv.one(attestation, Tlv.SIGNATURE);
		return a;
	}
}
