package com.dalronia.certmanager.fingerprintauth;

/** A fingerprint-store step failed; the code is one of FingerprintCertManager.ERRORCODE or the library's. */
class KoscomFingerprintAuthException extends RuntimeException {
    private final int errorCode;

    KoscomFingerprintAuthException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    int getErrorCode() {
        return errorCode;
    }
}
