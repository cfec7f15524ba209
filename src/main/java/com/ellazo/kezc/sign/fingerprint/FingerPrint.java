/*
 * Runs a translucent activity that checks the device can do fingerprint authentication, creates an
 * AES key in the Android keystore that requires user authentication, and shows
 * FingerprintAuthenticationDialogFragment with a cipher bound to that key. The dialog reports back
 * through onAuthenticationSucceeded, onError or, via the cancel button, close; each of these sets
 * a result and finishes. On success the caller gets a Base64 string built from PassUtil's bytes
 * under KEY_CURR_PASS with RESULT_OK. A setup failure instead finishes with result code 5 and
 * "reason" and "extraError" extras, so callers see code 5 besides RESULT_OK and RESULT_CANCELED.
 */
package com.ellazo.kezc.sign.fingerprint;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.ellazo.kezc.sign.common.util.PassUtil;
import com.ellazo.kezc.util.KICAResult;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class FingerPrint extends Activity {

    private static final String TAG = "FingerPrint";
    public static final String KEY_CURR_PASS = "KEY_CURR_PASS";
    public static final String KEY_MODE = "KEY_MODE";

    /**
     * Both are set in onCreate before createKey or initCipherForKey runs, and those methods assume
     * they are non-null.
     */
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so the translucent, title-less style applies when
        // the window is created, leaving only the dialog visible.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);

        super.onCreate(savedInstanceState);

        // Each check below takes the same failure path: result code 5, a "reason" text and an
        // "extraError" code, then finish and return so no later step runs. A missing keystore or
        // key generator gives MESSAGE_NOT_SUPPORT_BIO, while a missing cipher transformation gives
        // MESSAGE_CANCEL_SYSTEM_BIO.
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
        	Intent intent = new Intent();
        	intent.putExtra("reason", "지문인식 불가능");
        	intent.putExtra("extraError", KICAResult.MESSAGE_NOT_SUPPORT_BIO);
        	setResult(5, intent);
            finish();
            return;
        }

        Cipher defaultCipher;

        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
        	Intent intent = new Intent();
        	intent.putExtra("reason", "지문인식 불가능");
        	intent.putExtra("extraError", KICAResult.MESSAGE_NOT_SUPPORT_BIO);
        	setResult(5, intent);
            finish();
            return;
        }

        try {
            // AES/CBC/PKCS7Padding must match the block mode and padding authorized on the key in
            // createKey, or cipher.init in initCipherForKey rejects the key.
            defaultCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
        	Intent intent = new Intent();
        	intent.putExtra("reason", "지문인식 불가능");
        	intent.putExtra("extraError", KICAResult.MESSAGE_CANCEL_SYSTEM_BIO);
        	setResult(5, intent);
            finish();
            return;
        }

        KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
        FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);

        // getSystemService returns null when the service is absent, so a null manager is reported
        // the same way as missing hardware.
        if(fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
        	Intent intent = new Intent();
        	intent.putExtra("reason", "지문인식 불가능");
        	intent.putExtra("extraError", KICAResult.MESSAGE_NOT_SUPPORT_BIO);
        	setResult(5, intent);
            finish();
            return;
        }

        // A secure lock screen is needed because the key created below requires user
        // authentication, and such a key cannot be generated without one.
        if (!keyguardManager.isKeyguardSecure()) {
            // 지문 Lock 미설정
        	Intent intent = new Intent();
        	intent.putExtra("reason", "지문 락 상태");
        	intent.putExtra("extraError", KICAResult.MESSAGE_LOCK_SYSTEM_BIO);
        	setResult(5, intent);
            finish();
            return;
        }

        if (!fingerprintManager.hasEnrolledFingerprints()) {
            // 지문 미등록
        	Intent intent = new Intent();
        	intent.putExtra("reason", "지문 미등록");
        	intent.putExtra("extraError", KICAResult.MESSAGE_NOT_DEVICEREG_BIO);
        	setResult(5, intent);
            finish();
            return;
        }

        // The same fixed alias is used on every launch, so a key is generated under it each time
        // the activity is created.
        String keyName = "default_key";

        try {
            // Passing true asks, on API 24 and above, for the key to be invalidated when new
            // fingerprints are enrolled. Any exception here ends with MESSAGE_CANCEL_SYSTEM_BIO.
            createKey(keyName, true);
        } catch (Exception e) {
        	Intent intent = new Intent();
        	intent.putExtra("reason", "지문 인식 불가능");
        	intent.putExtra("extraError", KICAResult.MESSAGE_CANCEL_SYSTEM_BIO);
        	setResult(5, intent);
            finish();
            return;
        }

        try {
            // showFingerprintDialog also initializes the cipher with the new key, so an
            // InvalidKeyException there is reported like a key generation failure.
            showFingerprintDialog(defaultCipher, keyName);
        } catch (Exception e) {
        	Intent intent = new Intent();
        	intent.putExtra("reason", "지문 인식 불가능");
        	intent.putExtra("extraError", KICAResult.MESSAGE_CANCEL_SYSTEM_BIO);
        	setResult(5, intent);
            finish();
            return;
        }
    }

    /**
     * Loads the keystore, fetches the secret key by alias with no password and initializes the
     * cipher for encryption. Because the key requires user authentication, the cipher can be used
     * only after the fingerprint check that FingerprintManager.CryptoObject ties to it.
     */
    private void initCipherForKey(Cipher cipher, String keyName) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        // An AndroidKeyStore instance must be loaded before it can be queried; it takes no stream
        // or password.
        keyStore.load(null);

        // 암호화를 위해 필요한 키
        SecretKey key = (SecretKey) keyStore.getKey(keyName, null);

        cipher.init(Cipher.ENCRYPT_MODE, key);
    }

    /**
     * Builds a spec for an AES key that is usable for encryption and decryption with CBC and PKCS7
     * padding and needs user authentication, then generates it under keyName. It throws if the
     * keystore cannot be loaded or the spec is rejected.
     */
    public void createKey(String keyName, boolean invalidatedByBiometricEnrollment) throws IOException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, CertificateException {

        keyStore.load(null);

        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                KeyProperties.PURPOSE_ENCRYPT |
                KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setUserAuthenticationRequired(true)
                .setEncryptionPaddings(
                        KeyProperties.ENCRYPTION_PADDING_PKCS7);

        // setInvalidatedByBiometricEnrollment exists only from API 24, so below that the parameter
        // has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
        }

        keyGenerator.init(builder.build());
        keyGenerator.generateKey();
    }

    /**
     * After state is saved, queued input events on the content view are cancelled, so for example
     * a pending tap is not delivered once saving has happened.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        View view = findViewById(android.R.id.content);
        if (view != null)
            view.cancelPendingInputEvents();
    }

    /**
     * The cipher is initialized first so that a key problem throws here, before any dialog is
     * shown. The fragment then receives the cipher in a CryptoObject and its stage before show,
     * since onResume reads both.
     */
    private void showFingerprintDialog(Cipher cipher, String keyName) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {

        initCipherForKey(cipher, keyName);

        FingerprintAuthenticationDialogFragment fragment
                = new FingerprintAuthenticationDialogFragment();

        fragment.setCryptoObject(new FingerprintManager.CryptoObject(cipher));

        fragment.setStage(
                FingerprintAuthenticationDialogFragment.Stage.FINGERPRINT);

        fragment.show(getFragmentManager(), "myFragment");
    }

    /**
     * Called from the cancel button; it finishes with RESULT_CANCELED and no Intent data.
     */
    public void close() {
        Log.e("Fingerprint", "close!!!!");
    	setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Called by the dialog once a fingerprint matched. Base64.DEFAULT wraps long output with line
     * breaks and ends it with a newline, so the extra is Base64 text that may contain newlines.
     */
    public void onAuthenticationSucceeded() {

        String encodeData = Base64.encodeToString(PassUtil.getCertificatePasswordForFingerPrint(this), Base64.DEFAULT);
        
    	Intent intent = new Intent();
    	intent.putExtra(KEY_CURR_PASS, encodeData);
    	setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Called after a fingerprint error or too many failed matches; unlike close, it returns
     * RESULT_CANCELED with a "reason" extra.
     */
    public void onError() {
    	Intent intent = new Intent();
    	intent.putExtra("reason", "지문 인식 실패하였습니다.");
    	setResult(RESULT_CANCELED, intent);
        finish();
    }
}
