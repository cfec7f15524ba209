/*
 * Bridges the platform's fingerprint callback to FingerprintCertManager.Callback. On success it
 * runs the stored executor and reports its result, while errors, help and failures pass through
 * unchanged.
 */
package com.dalronia.certmanager.fingerprintauth;

import android.hardware.fingerprint.FingerprintManager;

class KoscomCallback extends FingerprintManager.AuthenticationCallback {

    private FingerprintCertManager.Callback callback;
    private Executor executor;

    public KoscomCallback(Executor executor, FingerprintCertManager.Callback callback) {
        this.executor = executor;
        this.callback = callback;
    }

    @Override
    public void onAuthenticationSucceeded(final FingerprintManager.AuthenticationResult result) {
        FingerprintCertManager.ExecutionResult r;
        try {
            r = executor.execute();
        } catch (KoscomFingerprintAuthException e) {
            int ecode = e.getErrorCode();
            LastError.getInstance().set(ecode, "지문검증 후에 발생하는 에러입니다 : " + ecode);
            r = null;
        }
        // The caller's success callback runs even when the executor failed, with a null result;
        // the error code and message are then in LastError.
        callback.onAuthenticationSucceeded(r);
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        callback.onAuthenticationError(errMsgId, errString);
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        callback.onAuthenticationHelp(helpMsgId, helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        callback.onAuthenticationFailed();
    }
}
