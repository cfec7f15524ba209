/*
 * Low-level reader and writer for the TLV bytes both assertion types use. read() splits one
 * nesting level into a map, and callers pass a value back to read() to go one level deeper. one()
 * picks the single required value of a tag.
 */
package com.alnolia.fido.uaf.auth.assertion;

import com.alnolia.fido.uaf.auth.common.AuthException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * UAF authenticator TLV: 2-byte tag, 2-byte length, value, all little-endian. Reads one level of
 * elements (a tag may repeat) and writes elements back.
 */
class Tlv {
	static final short REG_ASSERTION = 0x3E01;
	static final short AUTH_ASSERTION = 0x3E02;
	static final short KRD = 0x3E03;
	static final short SIGNED_DATA = 0x3E04;
	static final short ATTESTATION_CERT = 0x2E05;
	static final short SIGNATURE = 0x2E06;
	static final short KEYID = 0x2E09;
	static final short FINAL_CHALLENGE_HASH = 0x2E0A;
	static final short AAID = 0x2E0B;
	static final short PUB_KEY = 0x2E0C;
	static final short COUNTERS = 0x2E0D;
	static final short ASSERTION_INFO = 0x2E0E;
	static final short AUTHENTICATOR_NONCE = 0x2E0F;
	static final short TRANSACTION_CONTENT_HASH = 0x2E10;
	static final short ATTESTATION_BASIC_FULL = 0x3E07;
	static final short ATTESTATION_BASIC_SURROGATE = 0x3E08;

	/** The elements of data, in order, by tag. */
	static Map<Short, List<byte[]>> read(byte[] data) throws AuthException {
		// The LinkedHashMap keeps tags in first-seen order. A repeated tag, such as several
		// certificates, adds to its list.
		Map<Short, List<byte[]>> out = new LinkedHashMap<Short, List<byte[]>>();
		ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		try {
			while (bb.remaining() > 0) {
				short tag = bb.getShort();
				// The mask reads the length as unsigned, so the bytes 00 80 give 32768 rather than
				// a negative size.
				byte[] value = new byte[bb.getShort() & 0xffff];
				bb.get(value);
				List<byte[]> list = out.get(tag);
				if (list == null) {
					list = new ArrayList<byte[]>();
					out.put(tag, list);
				}
				list.add(value);
			}
		} catch (RuntimeException e) {
			throw new AuthException("디코딩 TLV 영역 밖의 데이타에 접근함");
		}
		return out;
	}

	/** The one value of tag, or an error that names it. */
	static byte[] one(Map<Short, List<byte[]>> elements, short tag) throws AuthException {
		List<byte[]> list = elements.get(tag);
		if (list == null || list.isEmpty()) {
			// The mask prints the tag as up to four hex digits, for example "2e09" for a missing
			// KEYID.
			throw new AuthException("태그가 없음 : " + Integer.toHexString(tag & 0xffff));
		}
		// Later values of a repeated tag are ignored here.
		return list.get(0);
	}

	static void write(ByteArrayOutputStream out, short tag, byte[] value) {
		// Tag and length are written low byte first: tag 0x2E0B with a 300-byte value starts 0B 2E
		// 2C 01. A value must fit in 65535 bytes, since only the low 16 bits of its length are
		// kept.
		out.write(tag & 0xff);
		out.write((tag >> 8) & 0xff);
		out.write(value.length & 0xff);
		out.write((value.length >> 8) & 0xff);
		out.write(value, 0, value.length);
	}

	static byte[] element(short tag, byte[] value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out, tag, value);
		return out.toByteArray();
	}

	static ByteBuffer le(byte[] value) {
		// The buffer shares the given array and starts reading at index 0.
		return ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
	}
}
