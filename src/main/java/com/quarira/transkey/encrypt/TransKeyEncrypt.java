/*
 * Encrypts typed keypad characters one per 16-byte block and returns them as hex in one of three
 * encodings. Each block holds a keypad type byte, a table index byte and 14 random bytes, and is
 * encrypted with a TransKeyCipher keyed by secureKey. hashedHex prefixes a keyed hash to the
 * cipher hex. paddedHex adds encrypted random filler blocks before its own hash. Results and
 * lastError are instance fields that clear resets, so concurrent calls on one instance overwrite
 * each other.
 */
package com.quarira.transkey.encrypt;

import com.quarira.transkey.CipherBase;
import com.quarira.transkey.TransKeyCipher;
import com.quarira.transkey.crypto.RsaEncryptor;
import com.quarira.transkey.crypto.RsaHelper;
import com.quarira.transkey.sha.Decoder;
import com.quarira.transkey.sha.DebugHasher;
import com.quarira.transkey.util.ScreenUtil;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

public class TransKeyEncrypt {

	private static int[] lowerKeypadTable = { };

	private static int[] upperKeypadTable = { };

	private static int[] symbolKeypadTable = { };

	public static final int ERR_MTKENCRYPT_NORMAL = 0;
	public static final int ERR_MTKENCRYPT_INVALIDPLAIN = -1;
	public static final int ERR_MTKENCRYPT_INVALIDENCODINGTYPE = -2;
	public static final int ERR_MTKENCRYPT_CREATESECURERANDOM = -3;
	public static final int ERR_MTKENCRYPT_ENCRYPT = -4;

	public static final int ENCODING_CIPHER = 1;
	public static final int ENCODING_CIPHER_EX = 2;
	public static final int ENCODING_CIPHER_EX_WITHPADDING = 3;
	public static final int QWERTY_LOWER_KEYPAD_TYPE = 5;
	public static final int QWERTY_UPPER_KEYPAD_TYPE = 6;
	public static final int SYMBOL_KEYPAD_TYPE = 9;

	private int lastError;

	private String hexCipher;

	private String hashedHex;

	private String paddedHex;

	private final String prefix = "";

	/**
	 * Concatenated cipher blocks so far; blockCount is the number of 16-byte blocks it holds.
	 */
	private byte[] cipherBuffer = null;
	private int blockCount = 0;

	private byte[] randomBytes = new byte[14];
	private byte[] blockBuffer = new byte[16];

	/**
	 * Classifies by two regex patterns; a character matching neither counts as a symbol.
	 */
	private int keypadTypeOf(char ch) {
		String chAtStr = String.valueOf(ch);
		if (chAtStr.matches(Decoder.decode(""))) {
			return QWERTY_LOWER_KEYPAD_TYPE;
		} else if (chAtStr.matches(ScreenUtil.decodeString(""))) {
			return QWERTY_UPPER_KEYPAD_TYPE;
		} else {
			return SYMBOL_KEYPAD_TYPE;
		}
	}

	/**
	 * Returns null with lastError -1 for null or empty input, -3 or -4 on random or cipher
	 * failure, and -2 for an unknown type, which is checked only after all the work is done.
	 */
	public String encrypt(char[] as, byte[] secureKey, int type) {
		clear();
		if (as == null || as.length < 1) {
			lastError = -1;
			return null;
		}

		CipherBase co = new TransKeyCipher();

		co.setSecureKey(secureKey);

		for (char data : as) {

			switch (keypadTypeOf(data)) {
			case QWERTY_LOWER_KEYPAD_TYPE:
				// Byte 0 is the keypad type plus one (6, 7 or 10), and byte 1 is the table index
				// plus one. Because indexOf returns 0 on a miss, an unknown character and the
				// first entry both give 1.
				blockBuffer[0] = (byte) (QWERTY_LOWER_KEYPAD_TYPE + 1);
				blockBuffer[1] = (byte) (indexOf(lowerKeypadTable,
						CipherBase.ENC_WORD(data)) + 1);
				break;
			case QWERTY_UPPER_KEYPAD_TYPE:
				blockBuffer[0] = (byte) (QWERTY_UPPER_KEYPAD_TYPE + 1);
				blockBuffer[1] = (byte) (indexOf(upperKeypadTable,
						CipherBase.ENC_WORD(data)) + 1);
				break;
			case SYMBOL_KEYPAD_TYPE:
				blockBuffer[0] = (byte) (SYMBOL_KEYPAD_TYPE + 1);
				blockBuffer[1] = (byte) (indexOf(symbolKeypadTable,
						CipherBase.ENC_WORD(data)) + 1);
				break;
			}

			// Fills bytes 2 to 15 with fresh random data; if the named algorithm is missing, a
			// default SecureRandom is used, and any other failure aborts with -3.
			try {
				SecureRandom rnd_ctx = SecureRandom.getInstance(Decoder
						.decode(""));

				rnd_ctx.nextBytes(randomBytes);
				System.arraycopy(randomBytes, 0, blockBuffer, 2,
						randomBytes.length);
			} catch (NoSuchAlgorithmException e) {
				Random rnd_ctx = new SecureRandom();
				byte[] tmp = new byte[14];
				rnd_ctx.nextBytes(tmp);
				System.arraycopy(tmp, 0, blockBuffer, 2, 14);
				e.printStackTrace();
			} catch (Exception e2) { // error
				lastError = -3;
				e2.printStackTrace();
				return null;
			}

			randomBytes = new byte[14];

			// A space (code 32) replaces the classified bytes with fixed 0x06 and 0x25, after the
			// random fill.
			if (data == 32) {
				blockBuffer[0] = (byte) 0x06;
				blockBuffer[1] = (byte) 0x25;
			}

			byte[] result;
			try {
				result = co.encryptData(blockBuffer, blockBuffer.length);
				// The grown array is sized for blockCount+1 blocks of 16 bytes, so this relies on
				// encryptData returning 16 bytes for a 16-byte input.
				if (blockCount > 0) {
					byte[] tmpData = new byte[(blockCount + 1)
							* blockBuffer.length];
					System.arraycopy(cipherBuffer, 0, tmpData, 0,
							cipherBuffer.length);
					System.arraycopy(result, 0, tmpData, cipherBuffer.length,
							result.length);
					cipherBuffer = tmpData;
				} else
					cipherBuffer = result;
				blockCount++;
			} catch (Exception e) {
				lastError = -4;
				e.printStackTrace();
				return null;
			}
		}

		// The zeroed buffer gives each filler block below type and index bytes of 0, followed by
		// random bytes.
		blockBuffer = new byte[16];

		hexCipher = CipherBase.asHexString(cipherBuffer);
		paddedHex = hexCipher;

		String hash = CipherBase.asHexString(DebugHasher.hash(hexCipher
				.toLowerCase(), secureKey, 16));
		// hashedHex is a keyed hash of the lowercased cipher hex, followed by that hex.
		hashedHex = hash + hexCipher;

		// Adds filler until there are 32 blocks in total; 5 characters get 27 filler blocks, and
		// 32 or more characters get none.
		for (int i = 0; i < 32 - as.length; i++) {
			try {
				SecureRandom rnd_ctx = SecureRandom.getInstance(ScreenUtil
						.decodeString(""));
				rnd_ctx.nextBytes(randomBytes);
				System.arraycopy(randomBytes, 0, blockBuffer, 2,
						randomBytes.length);
			} catch (NoSuchAlgorithmException e) {
				Random rnd_ctx = new SecureRandom();
				byte[] tmp = new byte[14];
				rnd_ctx.nextBytes(tmp);
				System.arraycopy(tmp, 0, blockBuffer, 2, 14);
				e.printStackTrace();
			} catch (Exception e2) {
				lastError = -3;
				e2.printStackTrace();
				return null;
			}

			randomBytes = new byte[14];
			byte[] result = co.encryptData(blockBuffer, blockBuffer.length);
			paddedHex = paddedHex + toHexString(result);
		}

		blockBuffer = new byte[16];

		// This hash covers the cipher and filler hex together, so it differs from the one in
		// hashedHex.
		hash = CipherBase.asHexString(DebugHasher.hash(
				paddedHex.toLowerCase(), secureKey, 16));
		paddedHex = hash + paddedHex;

		if (type == ENCODING_CIPHER)
			return hexCipher;
		if (type == ENCODING_CIPHER_EX)
			return hashedHex;
		if (type == ENCODING_CIPHER_EX_WITHPADDING)
			return paddedHex;
		lastError = -2;
		return null;
	}

	public int getLastError() {
		return lastError;
	}

	public String getVersion() {
		return "";
	}

	public void clear() {
		lastError = 0;

		cipherBuffer = null;
		blockCount = 0;

		hexCipher = null;
		hashedHex = null;
		paddedHex = null;
	}

	public TransKeyEncrypt() {
		clear();
	}

	public static String encryptSecureKeyByRSA(String modulus, String exponent,
			byte[] Aes128_Key, byte[] kt) {
		return RsaHelper.encrypt(modulus, exponent, Aes128_Key,
				kt);
	}

	public static String encryptSecureKeyByRSA(String modulus, String exponent,
			byte[] Aes128_Key) {
		return RsaHelper.encryptAndWrap(modulus, exponent,
				Aes128_Key);
	}

	public static String encryptSecureKeyByECC(String modulus, String exponent,
			byte[] Aes128_Key) {
		return RsaEncryptor.encryptRsa(modulus, exponent,
				Aes128_Key);
	}

	/**
	 * Returns the first matching position, or 0 when absent; with the empty tables, every lookup
	 * gives 0.
	 */
	private int indexOf(int[] hystack, int needle) {
		for (int i = 0; i < hystack.length; i++) {
			if (hystack[i] == needle)
				return i;
		}
		return 0;
	}

	private static String toHexString(byte[] ba) {
		if (ba != null && ba.length != 0) {
			StringBuffer sb = new StringBuffer(ba.length * 2);
			for (int i = 0; i < ba.length; i++) {
				// OR with 0x100 forces three hex digits so the last two are zero-padded: 0x0A
				// gives 10a, then 0a.
				String str = Decoder.decode("") + Integer.toHexString(0x100 | (ba[i] & 0xff));
				sb.append(str.substring(str.length() - 2));
			}
			return sb.toString();
		}
		return null;
	}
}
