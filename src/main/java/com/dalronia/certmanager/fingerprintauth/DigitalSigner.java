/*
 * Base for the signature executors. It holds the certificate, message and password, and its
 * execute() wraps sign()'s bytes in an ExecutionResult, so any signer can be run by KoscomCallback
 * or AutoAuthentication.
 */
package com.dalronia.certmanager.fingerprintauth;

import com.selvetra.ks.KSCertificate;
import com.dalronia.securedata.SecureData;

abstract class DigitalSigner implements Executor {

    KSCertificate certificate;
    protected byte[] data;
    SecureData password;

    public DigitalSigner() {
    }

    public DigitalSigner(KSCertificate cert, byte[] msg, SecureData pwd) {
        certificate = cert;
        data = msg;
        password = pwd;
    }

    public void set(KSCertificate cert, byte[] msg, SecureData pwd) {
        certificate = cert;
        data = msg;
        password = pwd;
    }

    abstract public byte[] sign();

    /**
     * Returns a fresh signer with no fields set; set() must be called before execute(), because
     * sign() reads them.
     */
    public static DigitalSigner getSigner(FingerprintCertManager.SignatureAlgorithm algorithm) {
        switch (algorithm) {
            case KOSCOM: return new KoscomSigner();
            case KOSCOM_BRIEF: return new KoscomBriefSigner();
            case CMS: return new CMSSigner();
            case CMS_BRIEF: return new CMSBriefSigner();
            default: throw new IllegalArgumentException();
        }
    }

    @Override
    public FingerprintCertManager.ExecutionResult execute() {
        return new FingerprintCertManager.ExecutionResult(sign());
    }
}
