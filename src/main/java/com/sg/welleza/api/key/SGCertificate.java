/*
 * Wraps a JCA X509Certificate and turns its fields into display values. Names go through the
 * ellazo X509Name, dates through a fixed text pattern, the serial number as decimal, and
 * extensions through SGCertificateExtension. The wrapped certificate is the only state, and it is
 * protected so subclasses such as NPKICertificate share it.
 */
package com.sg.welleza.api.key;

import com.ellazo.security.asn1.x509.X509Name;
import com.sg.welleza.api.exception.SGCryptoException;

import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A certificate with the fields the apps show: names, validity, serial number and policy.
 */
public class SGCertificate {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    protected final X509Certificate cert;

    public SGCertificate(X509Certificate cert) {
        this.cert = cert;
    }

    public X509Certificate getX509Certificate() {
        return cert;
    }

    /**
     * The checked CertificateEncodingException becomes an unchecked IllegalStateException, so
     * callers declare nothing.
     */
    public byte[] getEncoded() {
        try {
            return cert.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public PublicKey getPublicKey() {
        return cert.getPublicKey();
    }

    /** "RSA", "EC" ... */
    public String getKeyAlgorithm() {
        return cert.getPublicKey().getAlgorithm();
    }

    public String getSigAlgName() {
        return cert.getSigAlgName();
    }

    /** The serial number in decimal. */
    public String getSerialNumber() {
        return cert.getSerialNumber().toString();
    }

    public String getSubjectDN() {
        // The DER principal is re-parsed by X509Name, so the text follows that library's rendering
        // rather than X500Principal.getName().
        return X509Name.getInstance(cert.getSubjectX500Principal().getEncoded()).toString();
    }

    public String getIssuerDN() {
        return X509Name.getInstance(cert.getIssuerX500Principal().getEncoded()).toString();
    }

    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    public Date getNotAfter() {
        return cert.getNotAfter();
    }

    public String getStartDate() {
        // A new formatter is made per call, using the JVM's default time zone, so the same instant
        // can show differently on hosts in different zones.
        return new SimpleDateFormat(DATE_FORMAT).format(cert.getNotBefore());
    }

    public String getEndDate() {
        return new SimpleDateFormat(DATE_FORMAT).format(cert.getNotAfter());
    }

    public SGCertificateExtension getExtension() {
        // A new extension reader is made on each call; it holds only the certificate.
        return new SGCertificateExtension(cert);
    }

    @Override
    public String toString() {
        // The subject DN is the display text, for example in lists.
        return getSubjectDN();
    }
}
