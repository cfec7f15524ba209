/*
 * Marks a certificate as a national PKI certificate, built from an X509Certificate or from bytes
 * parsed by SGCertificateFactory.parse.
 */
package com.sg.welleza.api.key.impl;

import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;

import java.security.cert.X509Certificate;

/** A certificate of the national PKI (signCert.der / kmCert.der). */
public class NPKICertificate extends SGCertificate {

    public NPKICertificate(X509Certificate cert) {
        super(cert);
    }

    public NPKICertificate(byte[] encoded) throws SGCryptoException {
        // Null or unparsable bytes throw SGCryptoException from parse.
        super(SGCertificateFactory.parse(encoded));
    }
}
