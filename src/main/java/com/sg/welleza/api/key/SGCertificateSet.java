/*
 * Holds a signing certificate and its private key in two fields set independently; both start null
 * until set.
 */
package com.sg.welleza.api.key;

/** A signing certificate with its private key. */
public class SGCertificateSet {
    private SGCertificate signCertificate;
    private SGPrivateKey signPrivateKey;

    public SGCertificate getSignCertificate() { return signCertificate; }

    public void setSignCertificate(SGCertificate c) { this.signCertificate = c; }

    public SGPrivateKey getSignPrivateKey() { return signPrivateKey; }

    public void setSignPrivateKey(SGPrivateKey k) { this.signPrivateKey = k; }
}
