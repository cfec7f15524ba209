/*
 * Stand-in for the crypto inside the native library libmirae-biotp.so (see
 * stubs/native/mirae-biotp/mirae-biotp.c, whose natives of com.alnolia.biotp.otp.{OTP, KeyDownload,
 * WrapKey} call these methods), done with the JDK:
 * - key data for the OTP key pair is RSA without padding, the key material in the block's last
 *   bytes (KeyDownload reads the 32 bytes at 224 of a 2048-bit block: AES-128 key, then IV);
 * - the OTP seed (OTPKeyData: key A, key B, challenge) is kept in the OTP DB under the wrap key,
 *   which the DB holds RSA-wrapped by the OTP key pair; the OTP is HOTP (RFC 4226, HMAC-SHA1, six
 *   digits) over key A|B with the challenge as moving factor: the seed's own at registration, the
 *   server's encData at authentication;
 * - the OTP for the server is AES-128-CBC under SHA-256(key A|B), IV in front.
 * Private keys kept in the DB are sealed with MiraeCrypto's device key.
 */
package mirae;

import android.content.Context;

import com.alnolia.biotp.otp.KeyDownload;
import com.alnolia.biotp.otp.OTPDBHelper;
import com.alnolia.biotp.otp.WrapKey;
import com.alnolia.biotp.otp.data.OTPKeyData;

import org.bouncycastle.x509.X509V1CertificateGenerator;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public final class BiotpCrypto {
	private static final SecureRandom RANDOM = new SecureRandom();

	private BiotpCrypto() {
	}

	public static byte[] decPrivateKey(Context ctx, byte[] senc) throws Exception {
		return MiraeCrypto.decrypt(ctx, senc);
	}

	public static byte[] encPrivateKey(Context ctx, KeyPair keyPair) throws Exception {
		return MiraeCrypto.encrypt(ctx, keyPair.getPrivate().getEncoded());
	}

	public static byte[] encryptWithKey(byte[] data, byte[] key) throws Exception {
		return MiraeCrypto.encryptWithKey(data, key);
	}

	public static byte[] decryptWithKey(byte[] data, byte[] key) throws Exception {
		return MiraeCrypto.decryptWithKey(data, key);
	}

	/** Registration stores the seed the server sent; both then give the OTP, -1 when there is none. */
	public static int generateOTP(Context ctx, KeyDownload keyDownload, OTPDBHelper db, String keyId, String type)
			throws Exception {
		byte[] wk = unwrap(WrapKey.decWrapKey(ctx, keyId, db.getWrapKey(keyId)));
		if (wk == null) {
			return -1;
		}
		byte[] seed;
		byte[] challenge;
		if ("Auth".equals(type)) {
			byte[] stored = db.getOtpKey(keyId);
			seed = stored == null ? null : decryptWithKey(stored, wk);
			challenge = keyDownload.decEncData(keyId);
		} else {
			seed = keyDownload.decEncData(keyId);
			if (seed == null || seed.length <= 20) {
				return -1;
			}
			db.insertOtpKey(keyId, encryptWithKey(seed, wk), keyDownload.decEncToken(keyId));
			OTPKeyData data = new OTPKeyData(seed);
			data.setData();
			challenge = data.getOtpChallenge();
		}
		return seed == null || challenge == null ? -1 : otp(seed, challenge);
	}

	public static byte[] encryptOTP(Context ctx, byte[] otp, OTPDBHelper db, String keyId) throws Exception {
		byte[] wk = unwrap(WrapKey.decWrapKey(ctx, keyId, db.getWrapKey(keyId)));
		byte[] stored = db.getOtpKey(keyId);
		if (wk == null || stored == null) {
			return null;
		}
		byte[] iv = new byte[16];
		RANDOM.nextBytes(iv);
		byte[] body = otpCipher(decryptWithKey(stored, wk), iv, Cipher.ENCRYPT_MODE).doFinal(otp);
		ByteBuffer out = ByteBuffer.allocate(16 + body.length);
		return out.put(iv).put(body).array();
	}

	/** The six digits of an OTP that encryptOTP gave for this seed. */
	public static byte[] decryptOTP(byte[] seed, byte[] enc) throws Exception {
		return otpCipher(seed, Arrays.copyOf(enc, 16), Cipher.DECRYPT_MODE).doFinal(enc, 16, enc.length - 16);
	}

	private static Cipher otpCipher(byte[] seed, byte[] iv, int mode) throws Exception {
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(Arrays.copyOf(seed, 20)), 16);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return c;
	}

	/** HOTP of key A|B (the seed's first 20 bytes) with the challenge as counter. */
	public static int otp(byte[] seed, byte[] challenge) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(Arrays.copyOf(seed, 20), "HmacSHA1"));
		byte[] h = mac.doFinal(challenge);
		int o = h[h.length - 1] & 0xf;
		int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
		return bin % 1000000;
	}

	private static byte[] unwrap(byte[] block) {
		return block == null ? null : Arrays.copyOfRange(block, block.length - 32, block.length);
	}

	public static byte[] rsaDecrypt(PrivateKey key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("RSA/ECB/NoPadding");
		c.init(Cipher.DECRYPT_MODE, key);
		return c.doFinal(data);
	}

	/** RSA without padding over a block whose last bytes are the key, the rest random (top byte 0). */
	public static byte[] encryptRawKey(RSAPublicKey pub, byte[] key) throws Exception {
		byte[] block = new byte[(pub.getModulus().bitLength() + 7) / 8];
		RANDOM.nextBytes(block);
		block[0] = 0;
		System.arraycopy(key, 0, block, block.length - key.length, key.length);
		Cipher c = Cipher.getInstance("RSA/ECB/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, pub);
		return c.doFinal(block);
	}

	public static byte[] aes(byte[] key, byte[] iv, byte[] data, int mode) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return c.doFinal(data);
	}

	public static byte[] generateWrapKey() {
		byte[] wk = new byte[32];
		RANDOM.nextBytes(wk);
		return wk;
	}

	public static String alias(String key) {
		return "BIOTP_" + key;
	}

	/** An RSA-2048 pair; in keystore mode its private key goes into AndroidKeyStore under alias(keyId). */
	public static KeyPair generateRSAKeyPair(Context ctx, String keyId, boolean useKeystore) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		if (useKeystore) {
			KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
			ks.load(null);
			ks.setKeyEntry(alias(keyId), kp.getPrivate(), null, new Certificate[]{selfSigned(kp)});
		}
		return kp;
	}

	public static PrivateKey keystoreKey(String keyName) throws Exception {
		KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
		ks.load(null);
		return (PrivateKey) ks.getKey(alias(keyName), null);
	}

	/** A self-signed certificate of a fresh pair, for a private key that moves into the keystore. */
	public static Certificate certificate() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return selfSigned(g.generateKeyPair());
	}

	@SuppressWarnings("deprecation")
	private static Certificate selfSigned(KeyPair kp) throws Exception {
		X500Principal name = new X500Principal("CN=BIOTP OTP Key");
		X509V1CertificateGenerator gen = new X509V1CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
		gen.setIssuerDN(name);
		gen.setSubjectDN(name);
		gen.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 3650L * 86400000L));
		gen.setPublicKey(kp.getPublic());
		gen.setSignatureAlgorithm("SHA256withRSA");
		return gen.generate(kp.getPrivate());
	}
}
