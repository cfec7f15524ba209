/*
 * Gates access to a stored PIN behind a strong-biometric check backed by an Android Keystore AES
 * key. A marker string is encrypted under one keystore alias and must then decrypt, through the
 * cipher a BiometricPrompt has unlocked, under a second alias that requires user authentication.
 * Only after that is the PIN stored (registration) or read back and rechecked by the certificate
 * manager (every other operation), with results reported through the Callback given to
 * setCallback. The executor, prompts, activity, credential launcher, error code,
 * pending-authentication flag and auto-auth interval are static, so each new instance rebinds the
 * shared prompt to itself and overwrites what earlier instances saw. An optional auto-auth mode
 * caches the last successful prompt result and replays it without prompting until its interval
 * runs out.
 */
package com.dalronia.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.security.keystore.UserNotAuthenticatedException;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistryOwner;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.selvetra.ks.KSException;
import com.dalronia.securedata.ProtectedData;
import com.seltavel.cloud.IncorrectPasscodeException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.concurrent.Executor;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class Bio {

    private static final String KeyStoreName = "AndroidKeyStore";
    /**
     * Base alias; EncryptKey or DecryptKey is appended, plus the id when modified biometrics are
     * not allowed, and getCipher, removeSecretKey and onAuthenticationSucceeded must build these
     * names identically.
     */
    private static final String KeyStoreAlias = "Bio Cloud NPKI 1";
    private static final String EncryptKey = "Encrypt_key";
    private static final String DecryptKey = "Decrypt_key";

    private static Executor executor;
    private static BiometricPrompt biometricPromptForAuth, biometricPrompt;
    private static FragmentActivity activity;
    /**
     * Marker encrypted by getCipher and compared after decryption in onAuthenticationSucceeded; a
     * match proves the biometric-unlocked decrypt key holds the same key as the encrypt entry.
     */
    private static String plainText = "FantasticText12!";
    private static final byte[] CipherIV = new byte[16];
    /**
     * Shared launcher for the device-credential screen; while it is null, getUserAuthenticate
     * shows the biometric prompt instead and onAuthenticationSucceeded reports a lapsed
     * authentication as an error rather than re-prompting.
     */
    private static ActivityResultLauncher<Intent> userAuthLauncher;
    /**
     * Last successful prompt result, kept only while auto-auth is on; the request methods replay
     * it when needFingerprintAuth says no prompt is needed.
     */
    private BiometricPrompt.AuthenticationResult result_;
    private BiometricPrompt.PromptInfo promptInfo;
    private Callback callback;
    private KSCertificateManagerExt manager;
    private static final int CLASSCODE = 9000;
    private OPERATION operation;
    /**
     * Wall-clock millis of the last successful marker decryption; the auto-auth window is measured
     * from here.
     */
    private long mLastAuthTime;
    /**
     * Set when the decrypt key refused the cipher for lack of recent user authentication and
     * getUserAuthenticate was called; while true the request methods skip starting their own
     * prompt. Cleared on RESULT_OK from the credential screen and after every key-init attempt in
     * onAuthenticationSucceeded.
     */
    private static boolean authenticateRequire;
    private String id;
    private ProtectedData encryptedPin;
    private boolean mAutoAuth;
    private boolean mFingerprintAuthenticated;
    /**
     * Auto-auth window in seconds, 0 meaning no replay; static, so all instances share it.
     */
    private static int mAutoAuthInterval;
    /**
     * Seconds the decrypt key stays usable after user authentication; read only when getCipher
     * creates the keys, so a later setTimeout affects newly created keys only.
     */
    private static int timeout = 60 * 60 * 24; // 24시간

    public static void setTimeout(int timeout) {
        Bio.timeout = timeout;
    }

    /**
     * When true the aliases ignore the id and the keys are not invalidated by new biometric
     * enrollment; when false each id gets its own keys, which new enrollment invalidates on API 24
     * and up. init overrides this from app meta-data.
     */
    private boolean allowModifiedBiometric = true;
    private static final String AllowModifiedBiometric = "Cloud NPKI Allow Modified Biometric";

    /**
     * Latest error as a negative ERRORCODE value, 0 for none; static and reset at the start of
     * each request, so it reflects only the most recent call on any instance.
     */
    private static int mBioErrorCode = 0;


    public int getBioErrorCode() {
        return mBioErrorCode;
    }

    public enum ERRORCODE {
        ERROR_KEYSTORE_LOADING,
        ERROR_KEYSTORE_LOADING_CERTIFICATE,
        ERROR_KEYSTORE_LOADING_IO,
        ERROR_KEYSTORE_LOADING_NO_SUCH_PROVIDER,
        ERROR_KEYSTORE_LOADING_INVALID_ALGORITHM,
        ERROR_KEYSTORE_LOADING_NO_SUCH_PADDING,
        ERROR_KEYSTORE_LOADING_INVALID_KEY,
        ERROR_KEYSTORE_ILLEGAL_BLOCK_SIZE,
        ERROR_KEYSTORE_BAD_PADDING,
        ERROR_NO_HARDWARE,
        ERROR_NO_ENROLLED_FINGERPRINT,
        ERROR_PERMISSION_DENIED;

        public int getErrorCode() {
            // Gives each constant a distinct negative code below CLASSCODE: ordinal 0 yields
            // -(0+9000+1) = -9001, ERROR_KEYSTORE_LOADING_INVALID_KEY at ordinal 6 yields -9007,
            // ERROR_PERMISSION_DENIED at ordinal 11 yields -9012. Reordering or inserting
            // constants changes the codes callers see.
            return (this.ordinal() + CLASSCODE +  1) * -1;
        }
    }

    /**
     * Receives the outcome of the operation last started; every success call here passes
     * resultCode 0, with null data for REGIST and the stored PIN for every other operation.
     */
    public interface Callback {
        void onAuthenticationSucceeded(OPERATION operation, int resultCode, ProtectedData data);
        void onAuthenticationError(int errorCode, CharSequence errString);
        void onAuthenticationFailed();
    }

    /**
     * REGIST stores the PIN after authentication; every other constant takes the same path that
     * rechecks the stored PIN with the manager before returning it.
     */
    public enum OPERATION {
        REGIST,
        CMSSIGN,
        BRIEFSIGN,
        KOSCOMCMSSIGN,
        KOSCOMBRIEFSIGN,
        CMSSIGNHASH,
        BRIEFSIGNHASH,
        KOSCOMCMSSIGNHASH,
        CMSSIGNHASHWITHSIGNINGTIME,
        CMSSIGNWITHSIGNINGTIME,
        MYDATASIGN,
        GETRANDOM,
        SELFUSERVERIFY;
    }


    /**
     * Builds the shared prompt and reads meta-data through init; this constructor registers no
     * credential launcher, so a launcher left by an earlier instance stays in use.
     */
    public Bio(FragmentActivity activity,
               KSCertificateManagerExt manager) {
        this.result_ = null;
        this.promptInfo = null;
        this.callback = null;
        this.operation = null;
        this.id = null;
        this.encryptedPin = null;
        this.mAutoAuth = false;
        this.mFingerprintAuthenticated = false;
        this.allowModifiedBiometric = true;

        // Static, so the activity of the most recently constructed instance is used by all
        // instances for dialogs and the keyguard service.
        Bio.activity = activity;
        this.manager = manager;
        mBioErrorCode = 0;
        init(this, activity);
    }

    public Bio(FragmentActivity activity,
               KSCertificateManagerExt manager,
               LifecycleOwner lifecycleOwner,
               ActivityResultRegistryOwner activityResult) {
        this.result_ = null;
        this.promptInfo = null;
        this.callback = null;
        this.operation = null;
        this.id = null;
        this.encryptedPin = null;
        this.mAutoAuth = false;
        this.mFingerprintAuthenticated = false;
        this.allowModifiedBiometric = true;

        Bio.activity = activity;
        this.manager = manager;
        mBioErrorCode = 0;
        init(this, activity);
        // An ActivityResultRegistry accepts a lifecycle-bound registration only before the owner
        // reaches STARTED, so an old launcher is replaced only while that holds; once started, the
        // existing one is reused.
        if (userAuthLauncher != null && !lifecycleOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            userAuthLauncher.unregister();
            userAuthLauncher = null;
        }
        if (userAuthLauncher == null) {
            userAuthLauncher = activityResult.getActivityResultRegistry().register(
                    "authenticate_user",
                    lifecycleOwner,
                    new ActivityResultContracts.StartActivityForResult(),
                    result ->  {
                        // RESULT_OK clears the pending flag so later requests start their own
                        // prompt again; any other result leaves it set and only shows a dialog.
                        if(result.getResultCode() == Activity.RESULT_OK) {
                            authenticateRequire = false;
                            new AlertDialog.Builder(Bio.activity).setTitle("사용자 인증 성공")
                                    .setMessage("생체인증 관련 서비스를 사용 가능합니다.")
                                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                    }).show();
                        }else{
                            new AlertDialog.Builder(Bio.activity).setTitle("사용자 인증 실패")
                                    .setMessage("사용자 인증에 실패했습니다.")
                                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                    }).show();
                        }
                    });
        }
    }

    /**
     * Rebinds the static prompt so its callbacks reach bio, records an enrollment or hardware
     * problem in mBioErrorCode, builds the strong-biometric prompt info, and loads
     * allowModifiedBiometric from meta-data.
     */
    private void init(Bio bio, FragmentActivity activity) {
        mBioErrorCode = 0;
        executor = ContextCompat.getMainExecutor(activity.getApplicationContext());
        biometricPrompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                bio.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult _result) {
                super.onAuthenticationSucceeded(_result);
                // The result is cached only in auto-auth mode so it can be replayed later without
                // a prompt; otherwise any cached one is dropped.
                result_ = mAutoAuth ? _result : null;
                bio.onAuthenticationSucceeded(_result);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                bio.onAuthenticationFailed();
            }
        });

        biometricPromptForAuth = biometricPrompt;

        BiometricManager biometricManager = BiometricManager.from(activity);
        // Only missing enrollment and missing or unavailable hardware are recorded; every other
        // status leaves the code at 0.
        switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                mBioErrorCode = ERRORCODE.ERROR_NO_ENROLLED_FINGERPRINT.getErrorCode();
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                mBioErrorCode = ERRORCODE.ERROR_NO_HARDWARE.getErrorCode();
                break;
        }

        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("클라우드 인증서 생체 인증")
                .setSubtitle("생체 인증")
                .setNegativeButtonText("취소")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build();
        try {
            ApplicationInfo app = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            // A missing meta-data bundle or key keeps the default of true; a failed package lookup
            // leaves the value the constructor set.
            if (bundle == null || !bundle.containsKey(AllowModifiedBiometric)) {
                allowModifiedBiometric = true;
            } else {
                allowModifiedBiometric = bundle.getBoolean(AllowModifiedBiometric);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Every request path reaches BioSharedPreferences.getInstance, so this must run before any
        // of them.
        BioSharedPreferences.init(activity);
    }

    /**
     * Returns an AES/CBC/PKCS7 cipher set up to decrypt the marker for a BiometricPrompt to
     * unlock, or null with mBioErrorCode set. It creates both keystore entries if either is
     * missing, encrypts plainText under the encrypt alias, stores the ciphertext, then initialises
     * decryption under the auth-bound decrypt alias with the IV the encryption produced. If that
     * init needs user authentication, it starts authentication itself and returns what
     * getUserAuthenticate returns.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private static Cipher getCipher(boolean allowModifiedBiometric, String id) {
        Cipher crypto = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStoreName);
            keyStore.load(null);

            String encryptAlias = KeyStoreAlias+EncryptKey;
            String decryptAlias = KeyStoreAlias+DecryptKey;

            if (!allowModifiedBiometric) {
                encryptAlias += id;
                decryptAlias += id;
            }

            // Both entries are rewritten when either is missing, so they always hold the same key
            // material and a half-present pair is replaced.
            if (!keyStore.containsAlias(encryptAlias) || !keyStore.containsAlias(decryptAlias)) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);

                // KeyStoreKeySize is 128, so this is an AES-128 key generated outside the keystore
                // and then imported under two different protections.
                keyGenerator.init(KeyStoreKeySize);

                SecretKey key = keyGenerator.generateKey();

                // Protection for the decrypt entry only; invalidation on new biometric enrollment
                // is requested on API 24 and up when modified biometrics are not allowed.
                final KeyProtection.Builder keyStoreParameter = new KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    keyStoreParameter.setInvalidatedByBiometricEnrollment(!allowModifiedBiometric);
                }

                KeyStore.SecretKeyEntry keyStoreEntry = new KeyStore.SecretKeyEntry(key);

                // The encrypt entry carries no user-authentication requirement, so the marker can
                // be encrypted without a prompt.
                keyStore.setEntry(encryptAlias, keyStoreEntry, new KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build());

                // API 30 and up binds the decrypt key to strong biometrics for timeout seconds;
                // older versions use a plain validity window, which a confirmed device credential
                // also satisfies.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    keyStore.setEntry(decryptAlias, keyStoreEntry, keyStoreParameter.setUserAuthenticationRequired(true)
                            .setUserAuthenticationParameters(timeout, KeyProperties.AUTH_BIOMETRIC_STRONG).build());
                }else {
                    keyStore.setEntry(decryptAlias, keyStoreEntry, keyStoreParameter.setUserAuthenticationRequired(true)
                            .setUserAuthenticationValidityDurationSeconds(timeout).build());
                }
            }

            crypto = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);

            // Encrypt mode with no IV lets the provider choose a random one, read back with getIV
            // for the decrypt init below.
            crypto.init(Cipher.ENCRYPT_MODE, ((KeyStore.SecretKeyEntry) keyStore.getEntry(encryptAlias, null)).getSecretKey());

            // Decrypt mode is set only when the ciphertext was stored, since that ciphertext and
            // this IV must be decrypted together later; this init is where a lapsed authentication
            // raises UserNotAuthenticatedException.
            if (BioSharedPreferences.getInstance().setBioCrypto(crypto.doFinal(plainText.getBytes()))) {
                crypto.init(Cipher.DECRYPT_MODE, ((KeyStore.SecretKeyEntry) keyStore.getEntry(decryptAlias, null)).getSecretKey(), new IvParameterSpec(crypto.getIV()));
            }
            return crypto;

        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
            e.printStackTrace();
            mBioErrorCode = ERRORCODE.ERROR_KEYSTORE_LOADING.getErrorCode();
        } catch (CertificateException e) {
            e.printStackTrace();
            mBioErrorCode = ERRORCODE.ERROR_KEYSTORE_LOADING_CERTIFICATE.getErrorCode();
        } catch (IOException e) {
            e.printStackTrace();
            mBioErrorCode = ERRORCODE.ERROR_KEYSTORE_LOADING_IO.getErrorCode();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            mBioErrorCode = ERRORCODE.ERROR_KEYSTORE_LOADING_INVALID_ALGORITHM.getErrorCode();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            mBioErrorCode = ERRORCODE.ERROR_KEYSTORE_LOADING_NO_SUCH_PADDING.getErrorCode();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            // An invalidated key is deleted so the next call recreates both entries; callers see
            // -9007 and also drop the stored registration for the id.
            if (e instanceof KeyPermanentlyInvalidatedException) {
                mBioErrorCode = ERRORCODE.ERROR_KEYSTORE_LOADING_INVALID_KEY.getErrorCode();
                removeSecretKey(allowModifiedBiometric, id);
            } else if (e instanceof UserNotAuthenticatedException) {
                authenticateRequire = true;
                return getUserAuthenticate(crypto);
            }else{
                mBioErrorCode = ERRORCODE.ERROR_KEYSTORE_LOADING_INVALID_KEY.getErrorCode();
                removeSecretKey(allowModifiedBiometric, id);
            }
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Starts user authentication for a cipher whose decrypt key needs it and returns that cipher,
     * or null when no prompt exists yet. With a credential launcher below API 30 it opens the
     * device-credential screen, handled by the launcher callback; otherwise it shows the biometric
     * prompt with the cipher, whose success flows into onAuthenticationSucceeded.
     */
    private static Cipher getUserAuthenticate(Cipher crypto) {
        if(biometricPromptForAuth==null)
            return null;
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("클라우드 인증서 생체 인증")
                .setSubtitle("생체 인증")
                .setNegativeButtonText("취소")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build();
        if(userAuthLauncher!=null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                biometricPromptForAuth.authenticate(promptInfo, new BiometricPrompt.CryptoObject(crypto));
            else {
                KeyguardManager keyguardManager = (KeyguardManager) activity.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);

                Intent intent = keyguardManager.createConfirmDeviceCredentialIntent("잠금 해제", "디바이스 인증을 선행 해야지만 생체인증 기능을 사용할 수 있습니다.");

                userAuthLauncher.launch(intent);
            }
        }else{
            biometricPromptForAuth.authenticate(promptInfo, new BiometricPrompt.CryptoObject(crypto));
        }
        return crypto;
    }

    /**
     * Deletes both entries under the same alias scheme getCipher uses; a missing alias is skipped
     * and keystore failures are only logged.
     */
    private static void removeSecretKey(boolean allowModifiedBiometric, String id) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStoreName);
            keyStore.load(null);

            String encryptAlias = KeyStoreAlias+EncryptKey;
            String decryptAlias = KeyStoreAlias+DecryptKey;

            if (!allowModifiedBiometric) {
                encryptAlias += id;
                decryptAlias += id;
            }

            if (keyStore.containsAlias(encryptAlias)) {
                keyStore.deleteEntry(encryptAlias);
            }
            if (keyStore.containsAlias(decryptAlias)) {
                keyStore.deleteEntry(decryptAlias);
            }
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Dropping the cached result on any error or failed attempt makes the next auto-auth request
     * prompt, since needFingerprintAuth requires a cached result.
     */
    private void onAuthenticationError(int errorCode, CharSequence errString) {
        result_ = null;
        if (this.callback != null) {
            this.callback.onAuthenticationError(errorCode, errString);
        }
    }

    private void onAuthenticationFailed() {
        result_ = null;
        if (this.callback != null) {
            this.callback.onAuthenticationFailed();
        }
    }

    /**
     * Verifies a prompt result, or the cached one in auto-auth mode, by decrypting the stored
     * marker with its cipher, then runs the pending operation. It is called from the prompt
     * callback and directly by the request methods when no prompt is needed, where the argument is
     * result_ itself.
     */
    private void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult _result) {
        String decryptKey;
        // Direct calls pass result_, so both are null only when nothing is cached.
        if (_result == null && result_ == null) {
            mBioErrorCode = ERRORCODE.ERROR_PERMISSION_DENIED.getErrorCode();
            onAuthenticationError(mBioErrorCode, "올바르지 않은 접근 방식입니다.");
            return;
        }
        if (allowModifiedBiometric) {
            decryptKey = KeyStoreAlias+DecryptKey;
        } else {
            decryptKey = KeyStoreAlias+DecryptKey + id;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStoreName);
            keyStore.load(null);
            // Re-initialises the unlocked cipher for decryption with the IV it already holds; for
            // a replayed result, an expired decrypt-key window shows up here as
            // UserNotAuthenticatedException.
            _result.getCryptoObject().getCipher().init(Cipher.DECRYPT_MODE, ((KeyStore.SecretKeyEntry) keyStore.getEntry(decryptKey, null)).getSecretKey(), new IvParameterSpec(_result.getCryptoObject().getCipher().getIV()));
        } catch (KeyStoreException | UnrecoverableEntryException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            mBioErrorCode = ERRORCODE.ERROR_KEYSTORE_LOADING.getErrorCode();
            onAuthenticationError(mBioErrorCode, e.getMessage());
            return;
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            mBioErrorCode = ERRORCODE.ERROR_KEYSTORE_LOADING_INVALID_ALGORITHM.getErrorCode();
            onAuthenticationError(mBioErrorCode, e.getMessage());
            return;
        } catch (CertificateException e) {
            e.printStackTrace();
            mBioErrorCode = ERRORCODE.ERROR_KEYSTORE_LOADING_CERTIFICATE.getErrorCode();
            onAuthenticationError(mBioErrorCode, e.getMessage());
            return;
        } catch (IOException e) {
            e.printStackTrace();
            mBioErrorCode = ERRORCODE.ERROR_KEYSTORE_LOADING_IO.getErrorCode();
            onAuthenticationError(mBioErrorCode, e.getMessage());
            return;
        } catch (InvalidKeyException e) {
            // With a credential launcher, a lapsed authentication starts a new prompt and the
            // error is reported only if no prompt exists; without a launcher it is reported as an
            // invalid key.
            if (e instanceof UserNotAuthenticatedException) {
                if(userAuthLauncher!=null) {
                    if(getUserAuthenticate(_result.getCryptoObject().getCipher())==null) {
                        mBioErrorCode = ERRORCODE.ERROR_KEYSTORE_LOADING_INVALID_KEY.getErrorCode();
                        onAuthenticationError(mBioErrorCode, e.getMessage());
                    }
                }else{
                    mBioErrorCode = ERRORCODE.ERROR_KEYSTORE_LOADING_INVALID_KEY.getErrorCode();
                    onAuthenticationError(mBioErrorCode, e.getMessage());
                }
            }else{
                mBioErrorCode = ERRORCODE.ERROR_KEYSTORE_LOADING_INVALID_KEY.getErrorCode();
                onAuthenticationError(mBioErrorCode, e.getMessage());
                removeSecretKey(allowModifiedBiometric, id);
            }
            return;
        }
        finally {
            // Runs on every exit from the key init above, including the early returns, so the
            // pending flag is cleared whatever the outcome.
            authenticateRequire = false;
        }
        String decCryp = null;

        try {
            // Decrypts the ciphertext getCipher stored; a padding failure reports -9009 and a bad
            // length -9008, each dropping the cached result.
            decCryp = new String(_result.getCryptoObject().getCipher().doFinal(BioSharedPreferences.getInstance().getBioCrypto()));
        } catch (IllegalBlockSizeException e) {
            result_ = null;
            e.printStackTrace();
            mBioErrorCode = ERRORCODE.ERROR_KEYSTORE_ILLEGAL_BLOCK_SIZE.getErrorCode();
            onAuthenticationError(mBioErrorCode, e.getMessage());
        } catch (BadPaddingException e) {
            result_ = null;
            e.printStackTrace();
            mBioErrorCode = ERRORCODE.ERROR_KEYSTORE_BAD_PADDING.getErrorCode();
            onAuthenticationError(mBioErrorCode, e.getMessage());
        }
        // Only a decryption equal to plainText counts as authenticated and restarts the auto-auth
        // window.
        if (decCryp != null && plainText.equals(decCryp)) {
            mFingerprintAuthenticated = true;
            mLastAuthTime = System.currentTimeMillis();
            // operation is whatever the most recent request method on this instance set.
            switch (operation) {
                case REGIST:
                    try {
                        // Stores the PIN under id, flags the manager's matching certificates as
                        // biometric, then clears the PIN buffer; the clear is skipped when setBio
                        // throws.
                        byte[] passwd = encryptedPin.getData();
                        BioSharedPreferences.getInstance().setBio(id, passwd);
                        for (KSCertificateExt cert : manager.certs) {
                            if (cert.getId() != null && cert.getId().equals(id)) {
                                cert.setIsBio(true);
                            }
                        }
                        encryptedPin.clear();
                        if (this.callback != null) {
                            this.callback.onAuthenticationSucceeded(this.operation, 0, null);
                        }

                    } catch (KSException e) {
                        onAuthenticationError(e.errorCode, e.getMessage());
                    } catch (IllegalStateException e) {
                        // setBio could not encrypt the PIN, so nothing was stored
                        onAuthenticationError(ERRORCODE.ERROR_KEYSTORE_LOADING.getErrorCode(), e.getMessage());
                    }
                    break;
                case CMSSIGN:
                case BRIEFSIGN:
                case KOSCOMCMSSIGN:
                case KOSCOMBRIEFSIGN:
                case CMSSIGNHASH:
                case BRIEFSIGNHASH:
                case KOSCOMCMSSIGNHASH:
                case CMSSIGNHASHWITHSIGNINGTIME:
                case CMSSIGNWITHSIGNINGTIME:
                case MYDATASIGN:
                case GETRANDOM:
                case SELFUSERVERIFY:
                    // Rechecks the stored PIN with the manager before handing it out; a rejected
                    // PIN means it changed since registration, so the registration is removed and
                    // -5001 reported, while other failures report -5002.
                    manager.checkPwd(id,
                            BioSharedPreferences.getInstance().getBio(id),
                            () -> {
                                if (this.callback != null) {
                                    this.callback.onAuthenticationSucceeded(this.operation, 0, BioSharedPreferences.getInstance().getBio(id));
                                }
                            },
                            e -> {
                                if(e instanceof IncorrectPasscodeException){
                                    removeBioCloud(id);
                                    onAuthenticationError(-5001, "등록된 PIN 번호가 변경되었습니다. 생체인증을 삭제합니다.");
                                }else{
                                    onAuthenticationError(-5002, e.getMessage());
                                }
                            });
                    break;

            }
        }
    }

    /**
     * True when a PIN is stored for id from a completed registration.
     */
    public boolean isBio(String id) {
        return BioSharedPreferences.getInstance().hasBio(id);
    }

    /**
     * Starts registration: the manager checks the PIN first, and only on success is the biometric
     * prompt shown; the PIN itself is stored later in onAuthenticationSucceeded. A wrong PIN
     * reports -5001 and any other check failure -5002.
     */
    public void addBioCloud(String id, ProtectedData encryptedPin) {
        mBioErrorCode = 0;

        this.operation = OPERATION.REGIST;

        this.id = id;
        this.encryptedPin = encryptedPin;

        manager.checkPwd(this.id,
                this.encryptedPin,
                () -> {
            // Inside an open auto-auth window the cached result is replayed, so registration
            // completes without a new prompt.
            if (this.needFingerprintAuth()) {
                Cipher crypto = getCipher(this.allowModifiedBiometric, id);
                String errstr = "생체 정보 초기화에 실패했습니다.";
                // A null cipher with the invalid-key code means the keys were just deleted, so the
                // stored registration for id is removed as well.
                if (crypto == null) {
                    if (mBioErrorCode == ERRORCODE.ERROR_KEYSTORE_LOADING_INVALID_KEY.getErrorCode()) {
                        this.removeBioCloud(id);
                        errstr = "기기 내 생체 정보가 변경되어 등록된 생체 인증이 해제됩니다. 재등록 후 이용해주세요.";
                    }
                    this.onAuthenticationError(mBioErrorCode, errstr);
                    return;
                }
                if (mBioErrorCode != 0) {
                    if (mBioErrorCode == ERRORCODE.ERROR_NO_ENROLLED_FINGERPRINT.getErrorCode()) {
                        errstr = "등록된 생체 인증 정보가 없습니다.";
                    }
                    if (mBioErrorCode == ERRORCODE.ERROR_NO_HARDWARE.getErrorCode()) {
                        errstr = "현재 생체 인증을 사용할 수 없습니다.";
                    }
                    this.onAuthenticationError(mBioErrorCode, errstr);
                    return;
                }
                // When getCipher already started authentication, the prompt is not shown a second
                // time.
                if(!authenticateRequire) {
                    biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(crypto));
                }
            } else {
                this.onAuthenticationSucceeded(this.result_);
            }
        }, e -> {
                if(e instanceof IncorrectPasscodeException){
                    onAuthenticationError(-5001, "입력한 PIN 번호가 틀렸습니다.");
                }else{
                    onAuthenticationError(-5002, e.getMessage());
                }
        });
    }

    /**
     * Requests the stored PIN for id for the given operation, prompting unless an auto-auth window
     * is still open, in which case the cached result is replayed.
     */
    public void getBioCloud(String id, OPERATION operation) {
        mBioErrorCode = 0;
        this.operation = operation;

        this.id = id;

        if (this.needFingerprintAuth()) {
            Cipher crypto = getCipher(allowModifiedBiometric, id);
            String errstr = "생체 정보 초기화에 실패했습니다.";
            if (crypto == null) {
                if (mBioErrorCode == ERRORCODE.ERROR_KEYSTORE_LOADING_INVALID_KEY.getErrorCode()) {
                    removeBioCloud(id);
                    errstr = "기기 내 생체 정보가 변경되어 등록된 생체 인증이 해제됩니다. 재등록 후 이용해주세요.";
                }
                onAuthenticationError(mBioErrorCode, errstr);
                return;
            }
            // Re-queries biometric availability because the reset at the top cleared what init
            // recorded; only enrollment and hardware problems stop the request.
            BiometricManager biometricManager = BiometricManager.from(activity);
            switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    mBioErrorCode = ERRORCODE.ERROR_NO_ENROLLED_FINGERPRINT.getErrorCode();
                    break;
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                    mBioErrorCode = ERRORCODE.ERROR_NO_HARDWARE.getErrorCode();
                    break;
            }
            if (mBioErrorCode != 0) {
                if (mBioErrorCode == ERRORCODE.ERROR_NO_ENROLLED_FINGERPRINT.getErrorCode()) {
                    errstr = "등록된 생체 인증 정보가 없습니다.";
                }
                if (mBioErrorCode == ERRORCODE.ERROR_NO_HARDWARE.getErrorCode()) {
                    errstr = "현재 생체 인증을 사용할 수 없습니다.";
                }
                onAuthenticationError(mBioErrorCode, errstr);
                return;
            }

            if(!authenticateRequire) {
                biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(crypto));
            }
        } else {
            this.onAuthenticationSucceeded(this.result_);
        }
    }

    /**
     * Like getBioCloud but always builds a cipher and prompts, ignoring any auto-auth window, and
     * without re-querying biometric availability.
     */
    public void getBioCloudNonAuto(String id, OPERATION operation) {
        mBioErrorCode = 0;
        this.operation = operation;
        this.id = id;
        Cipher crypto = getCipher(allowModifiedBiometric, id);
        String errstr = "생체 정보 초기화에 실패했습니다.";
        if (crypto == null) {
            if (mBioErrorCode == ERRORCODE.ERROR_KEYSTORE_LOADING_INVALID_KEY.getErrorCode()) {
                removeBioCloud(id);
                errstr = "기기 내 생체 정보가 변경되어 등록된 생체 인증이 해제됩니다. 재등록 후 이용해주세요.";
            }
            onAuthenticationError(mBioErrorCode, errstr);
            return;
        }
        if (mBioErrorCode != 0) {
            if (mBioErrorCode == ERRORCODE.ERROR_NO_ENROLLED_FINGERPRINT.getErrorCode()) {
                errstr = "등록된 생체 인증 정보가 없습니다.";
            }
            if (mBioErrorCode == ERRORCODE.ERROR_NO_HARDWARE.getErrorCode()) {
                errstr = "현재 생체 인증을 사용할 수 없습니다.";
            }
            onAuthenticationError(mBioErrorCode, errstr);
            return;
        }
        if(!authenticateRequire) {
            biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(crypto));
        }
    }

    /**
     * Forgets the stored PIN for id, turns auto-auth off and unflags matching certificates;
     * keystore entries are deleted only when the current code is the invalid-key one, so an
     * ordinary removal keeps them.
     */
    public void removeBioCloud(String id) {
        BioSharedPreferences.getInstance().removeBio(id);
        if (mBioErrorCode == ERRORCODE.ERROR_KEYSTORE_LOADING_INVALID_KEY.getErrorCode()) {
            removeSecretKey(allowModifiedBiometric, id);
        }
        this.setAutoAuth(false);
        for (KSCertificateExt cert : this.manager.certs) {
            if ((cert.getId() != null) && cert.getId().equals(id)) {
                cert.setIsBio(false);
            }
        }
    }

    /**
     * Cancels whatever the shared prompt is showing, even if another instance started it.
     */
    public void cancel() {
        biometricPrompt.cancelAuthentication();
    }

    /**
     * Turning auto-auth on from off always requires one fresh prompt before any replay; calling it
     * again while on resets the state only once the window has run out. Turning it off drops the
     * cached result and zeroes the interval.
     */
    public void setAutoAuth(boolean useAuth) {
        if (useAuth) {
            if (mAutoAuth) {
                if (mFingerprintAuthenticated && getRemainTimeOfAutoAuthInterval() <= 0L) {
                    mFingerprintAuthenticated = false;
                    mAutoAuthInterval = 0;
                }
                return;
            }
            mAutoAuth = true;
            mFingerprintAuthenticated = false;
        } else {
            mAutoAuth = false;
            result_ = null;
            mFingerprintAuthenticated = false;
            mAutoAuthInterval = 0;
        }
    }

    /**
     * Negative values are ignored, 0 disables replay, values above 86400 are capped (90000 becomes
     * 86400), and a window longer than the current one forces a fresh prompt while a shorter one
     * keeps the current authentication.
     */
    public void setAutoAuthInterval(int seconds) {
        if (seconds < 0) {
            return;
        }
        if (seconds == 0) {
            mAutoAuthInterval = 0;
            mFingerprintAuthenticated = false;
            return;
        }
        if (seconds > 60*60*24) {
            seconds = 60*60*24;
        }
        if (seconds > mAutoAuthInterval) {
            mFingerprintAuthenticated = false;
        }
        mAutoAuthInterval = seconds;
    }

    /**
     * Milliseconds left in the auto-auth window, or -1 when a prompt is needed or the clock has
     * not moved past the last auth; with a 300-second window and the last auth 120000 ms ago it
     * returns 300000 - 120000 = 180000.
     */
    public long getRemainTimeOfAutoAuthInterval() {
        long currentTime = System.currentTimeMillis();
        long lastAuthTime = mLastAuthTime;
        long diff = currentTime - lastAuthTime;
        if (needFingerprintAuth() || (diff <= 0L)) {
            return -1L;
        }
        // The 86400-second cap keeps mAutoAuthInterval * 1000 at most 86400000, inside int range.
        long remainTime = (mAutoAuthInterval * 1000) - diff;
        return remainTime;
    }

    /**
     * Returns false, allowing replay, only when the user authenticated, the interval is non-zero,
     * a result is cached, auto-auth is on and fewer than interval seconds have passed; for a
     * 60-second window and an auth 30 s ago, 30000 < 60000, so no prompt is needed.
     */
    private boolean needFingerprintAuth() {
        if (!mFingerprintAuthenticated) {
            return true;
        }
        if (mAutoAuthInterval == 0) {
            return true;
        } else {
            if (result_ == null) {
                return true;
            }
            if (!mAutoAuth) {
                return true;
            } else {
                return (System.currentTimeMillis() - mLastAuthTime) >= (mAutoAuthInterval * 1000);
            }

        }
    }

    /**
     * Length in bits of the generated AES key.
     */
    private static final int KeyStoreKeySize = 128;
}
