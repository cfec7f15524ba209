// Stand-in for the outside secure-keypad SDK (com.ellazo.smartweb.keypad_secure): only the members its callers use.
package com.ellazo.smartweb.keypad_secure.main;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the process's symmetric key that the keypads encrypt their input with (AES-128/CBC, the IV
 * before the cipher text), and decrypts what they return.
 */
public class KeyDataManager {

    private static KeyDataManager instance;
    private final byte[] symmetricKey = new byte[16];

    private KeyDataManager() {
        new SecureRandom().nextBytes(symmetricKey);
    }

    public static synchronized KeyDataManager getInstance(Context context) {
        if (instance == null) instance = new KeyDataManager();
        return instance;
    }

    public byte[] getSymmetricKey() {
        return symmetricKey.clone();
    }

    public byte[] getDecryptedData(byte[] data) throws KeyDataException {
        if (data == null) return null;
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(symmetricKey, "AES"),
                    new IvParameterSpec(Arrays.copyOf(data, 16)));
            return c.doFinal(data, 16, data.length - 16);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new KeyDataException("decrypt failed", e);
        }
    }

    /** What a keypad screen returns for the typed bytes under the given key. */
    public static byte[] encryptForPad(byte[] key, byte[] plain) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] enc = c.doFinal(plain);
        byte[] out = Arrays.copyOf(iv, 16 + enc.length);
        System.arraycopy(enc, 0, out, 16, enc.length);
        return out;
    }
}
