/*
 * Keeps an RSA authentication key pair inside the Android KeyStore under an alias chosen by the
 * caller, and moves raw key data in and out of RSA PKCS#1 v1.5 encryption. setHWAuthKeyPair
 * creates the pair and returns only its public key. getHWAuthKeyPair and deleteHWAuthKeyPair later
 * find or remove the private key by the same alias. Data that encryptRawKey encrypts under that
 * public key is recovered by decryptEncryptedKeyData, using the private key fetched by alias.
 * generateRSAKeyPair makes a separate software pair through the SpongyCastle provider, which the
 * static block registers under the name "SC".
 */
package com.alnolia.dorvelix.authenticator.common.auth.crypto;

import android.content.Context;
import android.security.KeyChain;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyProperties;

import com.alnolia.fido.uaf.auth.common.AuthException;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class AndroidKeyStore {

    static {
        // Registration runs once at class load, so the "SC" provider exists before any method here
        // asks for it. Adding a provider that is already installed has no effect.
        Security.addProvider(new BouncyCastleProvider());
    }

    public static byte[] decryptEncryptedKeyData(PrivateKey privateKey, byte[] encryptedKeyData) throws AuthException {
        try {
            Cipher cipher = null;
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // RSA with ECB works on a single block. The input must be one ciphertext the size of
            // the modulus, for example 256 bytes for a 2048-bit key. A wrong key, bad padding or
            // wrong length is logged and rethrown as AuthException.
            cipher.init(Cipher.DECRYPT_MODE, privateKey);

            byte[] decryptedData = cipher.doFinal(encryptedKeyData);
            return decryptedData;
        } catch (Exception e) {
            e.printStackTrace();
            throw new AuthException("전달된 Key Data를 복호화하는데 실패함");
        }

    }

    public static void deleteHWAuthKeyPair(String keyPairName) throws AuthException {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android KeyStore must be loaded before use. It takes no stream or password, so
            // null is passed.
            keyStore.load(null);
            keyStore.deleteEntry(keyPairName);
        } catch (Exception e) {
            e.printStackTrace();
            throw new AuthException("Android KeyStore에서 AuthKeyPair를 삭제하는데 실패함");
        }
    }

    public static byte[] encryptRawKey(RSAPublicKey publicKey, byte[] rawKeyData) throws AuthException {
        try {
            Cipher cipher = null;
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            // PKCS#1 v1.5 accepts at most the modulus length minus 11 bytes. A 2048-bit key
            // therefore turns up to 245 bytes of raw key data into 256 bytes. Longer input fails
            // here and becomes AuthException.
            byte[] encryptedData = cipher.doFinal(rawKeyData);
            return encryptedData;
        } catch (Exception e) {
            e.printStackTrace();
            throw new AuthException("전달된 Key Data를 암호화하는데 실패함");
        }
    }

    public static KeyPair generateRSAKeyPair() {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SC");
            kpg.initialize(2048, SecureRandom.getInstance("SHA1PRNG"));
            KeyPair kp = kpg.generateKeyPair();
            return kp;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This line is reached only after an exception. Unlike the other methods, this one returns
        // null instead of throwing AuthException, so callers must check the result.
        return null;
    }

    public static PrivateKey getHWAuthKeyPair(String keyPairName) throws AuthException {

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Android KeyStore entries have no password. For an alias with no entry, getKey
            // returns null, so this method returns null rather than throwing.
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(keyPairName, null);
            return privateKey;
        } catch (Exception e) {
            e.printStackTrace();
            throw new AuthException("Android KeyStore에서 AuthPrivateKey를 조회하는데 실패함");
        }

    }

    public static boolean isHWSupported() {
        // Returns true only when the platform supports RSA keys and also binds them to the
        // device's secure hardware. If either check fails, it returns false.
        if (KeyChain.isKeyAlgorithmSupported(KeyProperties.KEY_ALGORITHM_RSA))
            if (KeyChain.isBoundKeyAlgorithm(KeyProperties.KEY_ALGORITHM_RSA))
                return true;
        return false;
    }

    public static RSAPublicKey setHWAuthKeyPair(Context context, String keyPairName) throws AuthException {
        KeyPair keyPair = null;
        try {
            // Only the three checked generation exceptions are caught and logged. Each leaves
            // keyPair null, and the null check below turns that into AuthException. Unchecked
            // exceptions pass through unchanged.
            keyPair = generateRSAKeyPairInKeyStore(context, keyPairName);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        if (keyPair == null) throw new AuthException("AuthKeyPair 생성에 실패하였음");

        return (RSAPublicKey) keyPair.getPublic();
    }

    private static KeyPair generateRSAKeyPairInKeyStore(Context context, String keyPairName) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        // The self-signed certificate that the KeyStore attaches to the pair is valid from now
        // until 100 years from now.
        cal2.add(Calendar.YEAR, 100);

        // The alias binds the generated private key to keyPairName, which is how getHWAuthKeyPair
        // and deleteHWAuthKeyPair find it again.
        kpg.initialize(new KeyPairGeneratorSpec.Builder(context)
                .setAlias(keyPairName)
                .setSubject(new X500Principal("C=KR,O=EXAMPLE,CN=FIDO_OTP_Auth"))
                .setSerialNumber(BigInteger.valueOf(1337))
                .setStartDate(cal1.getTime())
                .setEndDate(cal2.getTime())
                .build());

        return kpg.generateKeyPair();
    }

}
