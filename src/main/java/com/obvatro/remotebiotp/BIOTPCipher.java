/*
 * Gives device-to-device message encryption and decryption through two native routines, plus a JDK
 * hash helper. BIOTPRemoteService uses the hash as the IV and as a verify value.
 */
package com.obvatro.remotebiotp;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 기기간 데이터 암호화 Class
 *
 */
public class BIOTPCipher {

    static {
        // Runs once, when the class is first used, so the native methods are linked before any
        // call; if the library can't be loaded, class initialization fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("mirae-obvatro-a2a");
    }

    /**
     * Implemented in the native library; callers treat a null return as failure (CODE_0001 for
     * encrypt, CODE_0002 for decrypt).
     */
    private static native byte[] nativeEncryptMessage(byte[] message, byte[] key, byte[] iv, String enc_id);
    private static native byte[] nativeDecryptMessage(byte[] message, byte[] key, byte[] iv, String enc_id);

    /**
     * 암호화
     *
     * @return 암호화된 byte[]
     */
    public static byte[] encryptMessage(byte[] message, byte[] key, byte[] iv, long enc_id) {
        // The numeric id reaches native code as its decimal text, e.g. 12345 becomes "12345"; the
        // caller passes a millisecond timestamp here.
        return nativeEncryptMessage(message, key, iv, String.valueOf(enc_id));
    }

    /**
     * 복호화
     *
     * @return 복호화된 byte[]
     */
    public static byte[] decryptMessage(byte[] message, byte[] key, byte[] iv, long enc_id) {
        return nativeDecryptMessage(message, key, iv, String.valueOf(enc_id));
    }

    /**
     * Creates a new MessageDigest for each call, so concurrent callers share no digest state; for
     * "SHA-256" the result is 32 bytes.
     */
    public static byte[] digest(byte[] message, String algorithm) {
        MessageDigest digest_impl = null;
        try {
            digest_impl = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        digest_impl.reset();
        return digest_impl.digest(message);
    }
}
