/*
 * Creates an AES key in the Android KeyStore that can only be used after the user authenticates,
 * and checks whether a cipher can still be initialized with it. createKey must run first, using
 * the same name that initCipher later looks up. Both methods report the outcome as a boolean.
 */
package com.alnolia.dorvelix.authenticator.common.auth.crypto;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class FingerPrintKey {
    public static boolean createKey(String keyName){
        int apiVersion = Build.VERSION.SDK_INT;
        boolean is_success = false;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyStore.load(null);
            // The key allows encryption and decryption only with CBC mode and PKCS7 padding.
            // Without user authentication, the key cannot be used.
            KeyGenParameterSpec.Builder keyBuilder = new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setUserAuthenticationRequired(true)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // The invalidation option is available only from Android N (API 24). On those
            // versions, enrolling a new fingerprint makes this key permanently unusable.
            if (apiVersion >= Build.VERSION_CODES.N) {
                keyBuilder.setInvalidatedByBiometricEnrollment(true);
            }
            keyGenerator.init(keyBuilder.build());
            keyGenerator.generateKey();
            is_success = true;

        } catch (Exception e) {

        }
        // Any exception during creation leaves the result false, and no cause is reported to the
        // caller.
        return is_success;
    }

    public static boolean initCipher(String keyName) {
        boolean is_success = false;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore") ;
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            keyStore.load(null);
            // If the key is missing, getKey returns null and init fails. If the key was
            // invalidated, init also throws. These errors, and any error from loading the store,
            // fall to the last catch and return false. Failures to obtain the KeyStore or Cipher
            // instance are rethrown as RuntimeException.
            cipher.init(Cipher.ENCRYPT_MODE,(SecretKey) keyStore.getKey(keyName, null));
            is_success = true;
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }
        catch (Exception e){
            return is_success;
        }
        return is_success;
    }
}
