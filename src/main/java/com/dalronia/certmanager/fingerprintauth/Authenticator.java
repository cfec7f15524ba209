package com.dalronia.certmanager.fingerprintauth;

import android.hardware.fingerprint.FingerprintManager;

/** Asks for the user's fingerprint and reports to the callback. */
interface Authenticator {
    void authenticate(FingerprintManager.AuthenticationCallback callback);
}
