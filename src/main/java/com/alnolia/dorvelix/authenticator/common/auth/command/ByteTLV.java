package com.alnolia.dorvelix.authenticator.common.auth.command;

import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.dorvelix.authenticator.common.auth.utility.TLVHelper;

import java.io.ByteArrayOutputStream;

/**
 * Builds and reads the little-endian tag-length-value elements of the commands written here.
 */
class ByteTLV {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final byte[] buf;
	private int pos;

	ByteTLV() {
		buf = null;
	}

	/**
	 * A reader over the value of the outer element tag, which must fill buf exactly.
	 */
	ByteTLV(byte[] buf, short tag) throws AuthException {
		if (buf == null || buf.length < 4 || TLVHelper.getTag(buf, 0) != tag || TLVHelper.getLength(buf, 2) + 4 != buf.length)
			throw new AuthException("TLV의 태그나 길이가 잘못됨");
		this.buf = buf;
		this.pos = 4;
	}

	static byte[] of(short tag, byte[] value) {
		ByteTLV t = new ByteTLV();
		t.put(tag, value);
		return t.out.toByteArray();
	}

	ByteTLV put(short tag, byte[] value) {
		if (value == null)
			return this;
		out.write(TLVHelper.convertBytes(tag), 0, 2);
		out.write(TLVHelper.convertBytes((short) value.length), 0, 2);
		out.write(value, 0, value.length);
		return this;
	}

	byte[] wrap(short tag) {
		return of(tag, out.toByteArray());
	}

	boolean has(short tag) throws AuthException {
		return pos + 4 <= buf.length && TLVHelper.getTag(buf, pos) == tag;
	}

	boolean atEnd() {
		return pos == buf.length;
	}

	/**
	 * The value of the next element, which must carry tag.
	 */
	byte[] take(short tag) throws AuthException {
		if (!has(tag))
			throw new AuthException("태그 " + tag + "가 없음");
		int len = TLVHelper.getLength(buf, pos + 2);
		if (len < 0 || pos + 4 + len > buf.length)
			throw new AuthException("TLV의 길이 필드 값이 잘못됨");
		byte[] value = new byte[len];
		System.arraycopy(buf, pos + 4, value, 0, len);
		pos += 4 + len;
		return value;
	}
}
