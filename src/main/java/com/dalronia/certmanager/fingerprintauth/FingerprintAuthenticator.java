/*
 * Starts the system fingerprint scan through a FingerprintManagerAdaptor. Setting the adaptor,
 * including through the Context constructor, checks at once that the hardware exists and a
 * fingerprint is enrolled, and throws KoscomFingerprintAuthException otherwise. authenticate() and
 * cancel() share one CancellationSignal, which is replaced after a cancel.
 */
package com.dalronia.certmanager.fingerprintauth;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

class FingerprintAuthenticator implements Authenticator {

    private FingerprintManagerAdaptor fingerprintManager;
    private CancellationSignal cancellationSignal = new CancellationSignal();

    public FingerprintAuthenticator() {
    }

    public FingerprintAuthenticator(Context context) {
        setFingerprintManager(new FingerprintManagerAdaptor(context));
    }

    public void setFingerprintManager(FingerprintManagerAdaptor manager) {
        fingerprintManager = manager;
        isUsable();
    }

    private void isUsable() {
        try {
            // Hardware is checked first, so a device without a sensor reports ERROR_NO_HARDWARE
            // rather than a missing fingerprint.
            if (!fingerprintManager.isHardwareDetected()) {
                int ecode = FingerprintCertManager.ERRORCODE.ERROR_NO_HARDWARE.getErrorCode();
                throw new KoscomFingerprintAuthException("기기에 등록된 지문인식장치가 없습니다 : " + FingerprintCertManager.ERRORCODE.ERROR_NO_HARDWARE.name(), ecode);
            }
            if (!fingerprintManager.hasEnrolledFingerprints()) {
                int ecode = FingerprintCertManager.ERRORCODE.ERROR_NO_ENROLLED_FINGERPRINT.getErrorCode();
                throw new KoscomFingerprintAuthException("기기에 등록된 지문이 없습니다 : " + FingerprintCertManager.ERRORCODE.ERROR_NO_ENROLLED_FINGERPRINT.name(), ecode);
            }
        } catch (NullPointerException e) {
            int ecode = FingerprintCertManager.ERRORCODE.ERROR_GET_FINGERPRINT_MANAGER.getErrorCode();
            throw new KoscomFingerprintAuthException("시스템서비스에서 FingerprintManager를 받을 수 없습니다 : " + FingerprintCertManager.ERRORCODE.ERROR_GET_FINGERPRINT_MANAGER.name(), ecode);
        } catch (SecurityException e) {
            e.printStackTrace();
            int ecode = FingerprintCertManager.ERRORCODE.ERROR_NO_USE_FINGERPRINT_PERMISSION.getErrorCode();
            throw new KoscomFingerprintAuthException("지문 인증 사용 권한이 없습니다.", ecode);
        }
    }

    public void cancel() {
        // Uses the current signal that authenticate() also passes.
        cancellationSignal.cancel();
    }

    @Override
    public void authenticate(FingerprintManager.AuthenticationCallback callback) {
        // A canceled CancellationSignal cannot be reset, so a fresh one is needed; otherwise the
        // new request would be canceled from the start.
        if (cancellationSignal.isCanceled()) {
            cancellationSignal = new CancellationSignal();
        }
        // Passes no CryptoObject, flags 0 and a null Handler; results go to the given callback.
        fingerprintManager.authenticate(null, cancellationSignal, 0, callback, null);
    }
}
