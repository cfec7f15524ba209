// Stand-in for the work of the native device-to-device cipher (libmirae-obvatro-a2a) that BIOTPCipher calls:
// AES-256/CBC/PKCS5 with the key SHA-256(device key || message id) and the first 16 bytes of the given
// verify digest as IV. Decryption of anything not made that way gives null, as the caller expects.
package a2a;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class A2aCipher {
    private A2aCipher() {
    }

    public static byte[] encrypt(byte[] message, byte[] key, byte[] iv, String id) {
        return run(Cipher.ENCRYPT_MODE, message, key, iv, id);
    }

    public static byte[] decrypt(byte[] message, byte[] key, byte[] iv, String id) {
        return run(Cipher.DECRYPT_MODE, message, key, iv, id);
    }

    private static byte[] run(int mode, byte[] message, byte[] key, byte[] iv, String id) {
        if (message == null || key == null || iv == null || iv.length < 16 || id == null) return null;
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(key);
            sha.update(id.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(sha.digest(), "AES"), new IvParameterSpec(Arrays.copyOf(iv, 16)));
            return cipher.doFinal(message);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
