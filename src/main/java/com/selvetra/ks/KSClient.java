package com.selvetra.ks;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Session encryption with a server: keyInit gives this side's EC P-256 public key, keyFinal takes
 * the server's and derives an AES key (SHA-256 of the ECDH secret); encrypt/decrypt use AES-GCM
 * with the 12-byte nonce in front.
 */
public class KSClient {
    private KeyPair pair;
    private byte[] sessionKey;

    public byte[] keyInit() throws KSException {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp256r1"));
            pair = g.generateKeyPair();
            sessionKey = null;
            return pair.getPublic().getEncoded();
        } catch (Exception e) {
            throw new KSException(-1001);
        }
    }

    /** 0 when the session key is set. */
    public int keyFinal(byte[] serverPublicKey) throws KSException {
        if (pair == null) throw new KSException(-1001);
        try {
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(pair.getPrivate());
            ka.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(serverPublicKey)), true);
            sessionKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(ka.generateSecret()), 16);
            return 0;
        } catch (Exception e) {
            throw new KSException(-1001);
        }
    }

    public byte[] encrypt(byte[] data) throws KSException {
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        byte[] enc = gcm(Cipher.ENCRYPT_MODE, nonce, data);
        byte[] out = Arrays.copyOf(nonce, 12 + enc.length);
        System.arraycopy(enc, 0, out, 12, enc.length);
        return out;
    }

    public byte[] decrypt(byte[] data) throws KSException {
        if (data == null || data.length < 12) throw new KSException(-1001);
        return gcm(Cipher.DECRYPT_MODE, Arrays.copyOf(data, 12), Arrays.copyOfRange(data, 12, data.length));
    }

    private byte[] gcm(int mode, byte[] nonce, byte[] data) throws KSException {
        if (sessionKey == null) throw new KSException(-1001);
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(mode, new SecretKeySpec(sessionKey, "AES"), new GCMParameterSpec(128, nonce));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new KSException(-1001);
        }
    }
}
