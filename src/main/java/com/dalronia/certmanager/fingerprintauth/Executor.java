package com.dalronia.certmanager.fingerprintauth;

/** A step run once the fingerprint has been accepted. */
interface Executor {
    FingerprintCertManager.ExecutionResult execute();
}
