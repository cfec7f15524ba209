/*
 * Turns encoded certificate bytes into an X509Certificate through the JCA X.509 factory and wraps
 * it as NPKICertificate. The type given to getInstance is only stored and reported; parsing is the
 * same for every type.
 */
package com.sg.welleza.api.key;

import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.impl.NPKICertificate;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** Reads DER (or PEM) certificates; "NPKI" and "GPKI" read the same X.509 form. */
public class SGCertificateFactory {
    /**
     * Read only by getType; it does not change how bytes are parsed.
     */
    private final String type;

    private SGCertificateFactory(String type) {
        this.type = type;
    }

    public static SGCertificateFactory getInstance() {
        return new SGCertificateFactory("NPKI");
    }

    public static SGCertificateFactory getInstance(String type) {
        return new SGCertificateFactory(type);
    }

    public String getType() {
        return type;
    }

    public SGCertificate generateCertificate(byte[] encoded) throws SGCryptoException {
        // Always wraps as NPKICertificate, whatever type this factory holds.
        return new NPKICertificate(parse(encoded));
    }

    /**
     * Static so NPKICertificate's byte-array constructor shares the same parsing and errors.
     */
    public static X509Certificate parse(byte[] encoded) throws SGCryptoException {
        if (encoded == null) throw new SGCryptoException("no certificate data");
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(encoded));
        } catch (CertificateException | RuntimeException e) {
            // Runtime exceptions from the factory are wrapped too, so callers catch only
            // SGCryptoException.
            throw new SGCryptoException("failed to read the certificate: " + e.getMessage(), e);
        }
    }
}
