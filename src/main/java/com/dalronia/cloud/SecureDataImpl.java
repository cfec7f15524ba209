package com.dalronia.cloud;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.function.UnaryOperator;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeps downloaded keys and secrets encrypted in memory with a key of this process:
 * apply (used by the cloud Client) protects bytes, getData gives them back in the clear.
 */
public class SecureDataImpl implements UnaryOperator<byte[]> {
    private final SecretKey key;

    public SecureDataImpl() {
        try {
            KeyGenerator g = KeyGenerator.getInstance("AES");
            g.init(128);
            key = g.generateKey();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] apply(byte[] plain) {
        if (plain == null) return null;
        try {
            byte[] nonce = new byte[12];
            new SecureRandom().nextBytes(nonce);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
            byte[] enc = c.doFinal(plain);
            byte[] out = Arrays.copyOf(nonce, 12 + enc.length);
            System.arraycopy(enc, 0, out, 12, enc.length);
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The clear bytes, or null when protectedBytes was not sealed by this instance. */
    public byte[] getData(byte[] protectedBytes) {
        if (protectedBytes == null || protectedBytes.length < 12) return null;
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Arrays.copyOf(protectedBytes, 12)));
            return c.doFinal(protectedBytes, 12, protectedBytes.length - 12);
        } catch (Exception e) {
            return null;
        }
    }
}
