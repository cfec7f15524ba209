/*
 * Thin pass-through to the system FingerprintManager, giving FingerprintAuthenticator an object it
 * can receive through setFingerprintManager.
 */
package com.dalronia.certmanager.fingerprintauth;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.Handler;

class FingerprintManagerAdaptor {

    private FingerprintManager fingerprintManager;

    public FingerprintManagerAdaptor(Context context) {
        // getSystemService can return null; the later calls then throw NullPointerException, which
        // FingerprintAuthenticator reports as ERROR_GET_FINGERPRINT_MANAGER.
        fingerprintManager = (FingerprintManager)context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    public boolean isHardwareDetected() {
        return fingerprintManager.isHardwareDetected();
    }

    public boolean hasEnrolledFingerprints() {
        return fingerprintManager.hasEnrolledFingerprints();
    }

    public void authenticate(FingerprintManager.CryptoObject cryptoObject, CancellationSignal cancel, int flags, FingerprintManager.AuthenticationCallback callback, Handler handler) {
        fingerprintManager.authenticate(cryptoObject, cancel, flags, callback, handler);
    }
}
