package com.sg.welleza.api.pkcs7;

import com.sg.welleza.api.key.SGCertificate;

/** One signer of a signed message: its certificate and signing time (UTCTime text, or null). */
public class SGSignatureInfo {
    private final SGCertificate signCertificate;
    private final String signingTime;

    public SGSignatureInfo(SGCertificate signCertificate, String signingTime) {
        this.signCertificate = signCertificate;
        this.signingTime = signingTime;
    }

    public SGCertificate getSignCertificate() {
        return signCertificate;
    }

    public String getSigningTime() {
        return signingTime;
    }
}
