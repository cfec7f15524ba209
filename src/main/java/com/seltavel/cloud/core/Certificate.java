/*
 * Parses the DER bytes once into an X509Certificate through the platform CertificateFactory, then
 * reads subject, issuer, serial, validity dates and the first policy from it.
 */
package com.seltavel.cloud.core;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.CertificatePolicies;

/** The fields of a DER certificate that the cloud service lists. */
public class Certificate {
    private final X509Certificate x509;

    public Certificate(byte[] der) throws Exception {
        x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    public String getSubjectDn() {
        return x509.getSubjectX500Principal().getName();
    }

    public String getIssuerDn() {
        return x509.getIssuerX500Principal().getName();
    }

    /**
     * BigInteger.toString(16) gives lowercase hex with no leading zeros, so serial 255 becomes
     * "ff".
     */
    public String getSerialNumberHex() {
        return x509.getSerialNumber().toString(16);
    }

    /** yyyy-MM-dd HH:mm:ss in the device's time zone. */
    public String getNotBefore() {
        return format(x509.getNotBefore());
    }

    public String getNotAfter() {
        return format(x509.getNotAfter());
    }

    /** First certificate policy OID, or "". */
    public String getOID() {
        byte[] ext = x509.getExtensionValue("2.5.29.32");
        if (ext == null) return "";
        return CertificatePolicies.getInstance(ASN1OctetString.getInstance(ext).getOctets())
                .getPolicyInformation()[0].getPolicyIdentifier().getId();
    }

    /**
     * A new formatter is made on each call because SimpleDateFormat is not thread-safe;
     * Locale.ROOT keeps the digits ASCII.
     */
    private static String format(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(d);
    }
}
