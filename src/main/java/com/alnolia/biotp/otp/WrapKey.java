/*
 * Wraps native routines, loaded at class initialization, that generate a wrap key, encrypt and
 * decrypt data with it, encrypt it under an RSA public key, and recover it with a private key.
 * decWrapKey finds the private key for a tid, either from the encrypted copy held in the database
 * or from the keystore, and passes it to native decryption. decWrapKey and encryptRawKey print
 * failures and return null. The other wrappers rethrow failures as a plain Exception with a fixed
 * message.
 */
package com.alnolia.biotp.otp;

import android.content.Context;

import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;

public class WrapKey {
    static {
        // If the library cannot be loaded, class initialization fails with UnsatisfiedLinkError
        // and no method here can be used.
        System.loadLibrary("mirae-biotp");
    }

    public static byte[] decWrapKey(Context context, String tid, byte[] dwk) {
        byte[] wk = null;
        PrivateKey privateKey = null;
        // The database copy takes priority; the keystore is read only when no encrypted private
        // key is stored for this tid.
        if (KeyDownload.isEncPrivKeyInDatabase(context, tid)) {
            try {
                privateKey = KeyDownload.getPrivateKeyInDatabase(context, tid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            privateKey = KeyDownload.getPrivateKeyInKeystore(tid);
        }
        // A null key, from a failed database read or a keystore miss, skips decryption, so the
        // method returns null.
        if (privateKey != null) {
            try {
                wk = nativeDecryptEncryptedKeyData(privateKey, dwk);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return wk;
    }

    public static byte[] encryptRawKey(RSAPublicKey pubKey, byte[] wk) {
        byte[] result = null;
        try {
            result = nativeEncryptRawKey(pubKey, wk);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static byte[] encryptwithWrapKey(byte[] data, byte[] wk)
            throws Exception {
        byte[] result = null;
        try {
            result = nativeEncryptwithWrapKey(data, wk);
        } catch (Exception e) {
            e.printStackTrace();
            // The caught exception is only printed, and the thrown Exception carries no cause.
            throw new Exception("OTP WrapKey로 데이타를 암호화하는데 실패함");
        }
        return result;
    }

    public static byte[] generateWrapKey() throws Exception {
        byte[] wrapKey = null;
        try {
            wrapKey = nativeGenerateWrapKey();
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("WrapKey 생성에 실패함");
        }
        return wrapKey;
    }

    public static byte[] decryptwithWrapKey(byte[] enc_data, byte[] wrapkey) throws Exception {

        byte[] dec_data = null;
        try {
            dec_data = nativeDecryptwithWrapKey(enc_data, wrapkey);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("OTP WrapKey로 데이타를 복호화하는데 실패함");
        }
        return dec_data;
    }

    private static native byte[] nativeGenerateWrapKey();

    private static native byte[] nativeEncryptwithWrapKey(byte[] fAESEKey, byte[] fSourceDeviceID);

    private static native byte[] nativeEncryptRawKey(RSAPublicKey pubKey, byte[] wrapKey);

    private static native byte[] nativeDecryptwithWrapKey(byte[] enc_data, byte[] wrapkey);

    private static native byte[] nativeDecryptEncryptedKeyData(PrivateKey privateKey, byte[] dwk);

}
