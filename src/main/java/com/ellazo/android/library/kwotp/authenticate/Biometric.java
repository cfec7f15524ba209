/*
 * Wraps the AndroidX BiometricPrompt behind one shared instance that reports every outcome as a
 * KWResult code and message from KWConstants. setBioMetric first asks BiometricManager whether
 * strong biometrics can be used. For any status other than success, it fills the result and
 * delivers it at once, without showing a prompt. Otherwise it shows a prompt, and
 * biometricCallback maps the final success or error onto the same result before handing it to the
 * stored callback. The result object belongs to the instance and is reused across calls, so a
 * caller that keeps it will see it overwritten by the next run.
 */
package com.ellazo.android.library.kwotp.authenticate;

import android.app.Activity;
import android.content.Context;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.ellazo.android.library.kwotp.constants.KWConstants;
import com.ellazo.android.library.kwotp.data.KWResult;

/**
 * Biometric API Wrap Class
 * 디바이스 생체 인증 시, 사용자 입력 처리
 */
public class Biometric {
    /**
     * Replaced on every setBioMetric call and cleared once a result is delivered, so results go to
     * the callback from the latest call and the singleton keeps no finished caller.
     */
    private BiometricResultCallback mBioMetricInterface;
    /**
     * Created lazily by getInstance, so every caller shares one callback slot and one result
     * object.
     */
    private static Biometric biometric = null;
    /**
     * Each outcome overwrites both fields of this object, and callers always receive this same
     * instance.
     */
    private final KWResult kwResult = new KWResult();
    /**
     * mActivity must be a FragmentActivity, because the prompt constructor below casts it; context
     * supplies the manager, the cancel label and the main executor.
     */
    public void setBioMetric(Activity mActivity, Context context, BiometricResultCallback biometricResultCallback) {
        mBioMetricInterface = biometricResultCallback;
        BiometricManager biometricManager = BiometricManager.from(context);

        // Checks the same BIOMETRIC_STRONG authenticator the prompt allows, so a success here
        // means the prompt can run.
        switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
            // Only this case falls through to building the prompt; every other case delivers a
            // result and returns.
            case BiometricManager.BIOMETRIC_SUCCESS:
                break;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                kwResult.setResultCode(KWConstants.KW_CODE_LAERROR_NOT_REG_BIO.getCode());
                kwResult.setResultMsg(KWConstants.KW_CODE_LAERROR_NOT_REG_BIO.getMessage());
                deliverResult();
                return;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                kwResult.setResultCode(KWConstants.KW_CODE_NOT_SUPPORT_FINGER.getCode());
                kwResult.setResultMsg(KWConstants.KW_CODE_NOT_SUPPORT_FINGER.getMessage());
                deliverResult();
                return;
            // Temporarily unavailable hardware is reported as biometrics not available.
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                kwResult.setResultCode(KWConstants.KW_CODE_LAERROR_BIO_NOT_AVAILABLE.getCode());
                kwResult.setResultMsg(KWConstants.KW_CODE_LAERROR_BIO_NOT_AVAILABLE.getMessage());
                deliverResult();
                return;
            // Any other status from canAuthenticate ends up here, with no prompt shown.
            default:
                kwResult.setResultCode(KWConstants.KW_CODE_LAERROR_UNKNOWNERROR.getCode());
                kwResult.setResultMsg(KWConstants.KW_CODE_LAERROR_UNKNOWNERROR.getMessage());
                deliverResult();
                return;
        }

        // The library requires negative button text when device credential is not allowed;
        // confirmation required asks the user to confirm after a passive biometric match.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("생체 인증")
                .setNegativeButtonText(context.getString(android.R.string.cancel))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .setConfirmationRequired(true)
                .build();

        // The main executor makes the callbacks run on the UI thread.
        final BiometricPrompt myBiometricPrompt = new BiometricPrompt((FragmentActivity) mActivity, ContextCompat.getMainExecutor(context), biometricCallback);
        myBiometricPrompt.authenticate(promptInfo);
    }

    /**
     * Returns the shared instance, creating it when none exists yet.
     */
    public static Biometric getInstance() {
        if (biometric == null) {
            synchronized (Biometric.class) {
                biometric = new Biometric();
            }
        }
        return biometric;
    }

    /**
     * The callback is cleared before it is invoked, so a callback that starts a new setBioMetric
     * keeps its fresh callback instead of having it wiped afterwards.
     */
    private void deliverResult() {
        BiometricResultCallback callback = mBioMetricInterface;
        mBioMetricInterface = null;
        if (callback != null) {
            callback.onResult(kwResult);
        }
    }

    /**
     * Set up during construction and passed to every prompt, so all prompts write into the same
     * kwResult.
     */
    private final BiometricPrompt.AuthenticationCallback biometricCallback = new BiometricPrompt.AuthenticationCallback() {
        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            super.onAuthenticationError(errorCode, errString);
            // Codes not listed below, such as ERROR_CANCELED, are reported as an unknown error.
            switch (errorCode) {
                // User cancel and the negative button both report 4217.
                case BiometricPrompt.ERROR_USER_CANCELED: // 10
                    kwResult.setResultCode(KWConstants.KW_CODE_LAERROR_APPCANCEL.getCode());
                    kwResult.setResultMsg(KWConstants.KW_CODE_LAERROR_APPCANCEL.getMessage());
                    break;
                // Temporary lockout and permanent lockout (below) both report 4226.
                case BiometricPrompt.ERROR_LOCKOUT: // 7
                    kwResult.setResultCode(KWConstants.KW_CODE_LAERROR_LOCKOUT.getCode());
                    kwResult.setResultMsg(KWConstants.KW_CODE_LAERROR_LOCKOUT.getMessage());
                    break;
                case BiometricPrompt.ERROR_TIMEOUT: // 3
                    kwResult.setResultCode(KWConstants.KW_CODE_LAERROR_TIMEOUT.getCode());
                    kwResult.setResultMsg(KWConstants.KW_CODE_LAERROR_TIMEOUT.getMessage());
                    break;
                case BiometricPrompt.ERROR_NEGATIVE_BUTTON: // 13
                    kwResult.setResultCode(KWConstants.KW_CODE_LAERROR_APPCANCEL.getCode());
                    kwResult.setResultMsg(KWConstants.KW_CODE_LAERROR_APPCANCEL.getMessage());
                    break;
                case BiometricPrompt.ERROR_HW_UNAVAILABLE:    // 1
                case BiometricPrompt.ERROR_UNABLE_TO_PROCESS: // 2
                    kwResult.setResultCode(KWConstants.KW_CODE_LAERROR_BIO_NOT_AVAILABLE.getCode());
                    kwResult.setResultMsg(KWConstants.KW_CODE_LAERROR_BIO_NOT_AVAILABLE.getMessage());
                    break;
                case BiometricPrompt.ERROR_LOCKOUT_PERMANENT: // 9
                    kwResult.setResultCode(KWConstants.KW_CODE_LAERROR_LOCKOUT.getCode());
                    kwResult.setResultMsg(KWConstants.KW_CODE_LAERROR_LOCKOUT.getMessage());
                    break;

                default:
                    kwResult.setResultCode(KWConstants.KW_CODE_LAERROR_UNKNOWNERROR.getCode());
                    kwResult.setResultMsg(KWConstants.KW_CODE_LAERROR_UNKNOWNERROR.getMessage());
                    break;
            }

            // Runs for every error code, including the default case.
            deliverResult();
        }

        @Override
        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            kwResult.setResultCode(KWConstants.KW_CODE_SUCCESS.getCode());
            kwResult.setResultMsg(KWConstants.KW_CODE_SUCCESS.getMessage());
            deliverResult();
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
        }
    };

    /**
     * 생체 인증 결과 Callback
     */
    public interface BiometricResultCallback {
        /**
         * Called synchronously on the caller's thread when the precheck fails, or on the main
         * thread after a prompt.
         */
        void onResult(KWResult result);
    }
}
