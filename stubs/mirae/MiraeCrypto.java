/*
 * Stand-in for the crypto inside the native library libmirae.so (see stubs/native/mirae/mirae.c,
 * whose natives of com.alnolia.dorvelix.authenticator.common.auth.utility.WrapKey call these
 * methods). The work is done with the JDK: AES-256-GCM for wrapping (IV in front of the
 * ciphertext), a device key derived from ANDROID_ID and the package name, and HMAC-SHA256 for the
 * PIN-derived values.
 */
package mirae;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class MiraeCrypto {
	private static final int IV = 12;

	private MiraeCrypto() {
	}

	/** The key only this app on this device derives. */
	static byte[] deviceKey(Context context) throws Exception {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String seed = "mirae-device-key|" + (id == null ? "" : id) + "|" + context.getPackageName();
		return MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] encryptWithKey(byte[] data, byte[] key) throws Exception {
		byte[] iv = new byte[IV];
		new SecureRandom().nextBytes(iv);
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		byte[] body = c.doFinal(data);
		byte[] out = Arrays.copyOf(iv, IV + body.length);
		System.arraycopy(body, 0, out, IV, body.length);
		return out;
	}

	public static byte[] decryptWithKey(byte[] data, byte[] key) throws Exception {
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, IV));
		return c.doFinal(data, IV, data.length - IV);
	}

	public static byte[] encrypt(Context context, byte[] data) throws Exception {
		return encryptWithKey(data, deviceKey(context));
	}

	public static byte[] decrypt(Context context, byte[] data) throws Exception {
		return decryptWithKey(data, deviceKey(context));
	}

	private static byte[] hmac(Context context, String label, char[] chars) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(deviceKey(context), "HmacSHA256"));
		mac.update(label.getBytes(StandardCharsets.UTF_8));
		return mac.doFinal(new String(chars).getBytes(StandardCharsets.UTF_8));
	}

	/** The same PIN gives the same value on this device, and nothing else gives it. */
	public static byte[] pinEncrypt(Context context, char[] pin) throws Exception {
		return hmac(context, "pin|", pin);
	}

	/** A tag over the fail count and its key, so a changed count in the DB is noticed. */
	public static byte[] pinCountData(Context context, char[] data) throws Exception {
		return hmac(context, "pincount|", data);
	}
}
