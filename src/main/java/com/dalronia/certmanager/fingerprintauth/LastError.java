package com.dalronia.certmanager.fingerprintauth;

/** The last error of the fingerprint store, read back by FingerprintCertManager. */
class LastError {
    private static final LastError instance = new LastError();
    private int code;
    private String message = "";

    static LastError getInstance() {
        return instance;
    }

    synchronized void set(int code, String message) {
        this.code = code;
        this.message = message;
    }

    synchronized int getCode() {
        return code;
    }

    synchronized String getMessage() {
        return message;
    }
}
