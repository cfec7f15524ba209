/*
 * Parses a DER certificate once through the JCA X.509 factory and answers questions about it from
 * that parsed object; a certificate that does not parse gives -1003 at construction.
 */
package com.selvetra.ks;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** Parsed view of a DER certificate. */
public class KSX509Util {
    private final X509Certificate x509;

    public KSX509Util(byte[] der) throws KSException {
        try {
            x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            throw new KSException(-1003);
        }
    }

    public X509Certificate getX509() {
        return x509;
    }

    /** Government (GPKI) certificates are issued under O=Government of Korea. */
    public boolean isGPKI() {
        // Matches the text anywhere in the issuer's RFC 2253 name, not only as a whole O
        // component.
        return x509.getIssuerX500Principal().getName().contains("O=Government of Korea");
    }

    public String getSubjectDn() {
        return x509.getSubjectX500Principal().getName();
    }

    public String getIssuerDn() {
        return x509.getIssuerX500Principal().getName();
    }

    public byte[] getSubjectPublicKey_ByteArray() {
        return x509.getPublicKey().getEncoded();
    }

    /** First certificate policy OID, or "" when the certificate has none. */
    public String getPolicyOid() {
        byte[] ext = x509.getExtensionValue("2.5.29.32");
        if (ext == null) return "";
        try {
            org.bouncycastle.asn1.x509.CertificatePolicies policies = org.bouncycastle.asn1.x509.CertificatePolicies.getInstance(
                    org.bouncycastle.asn1.ASN1OctetString.getInstance(ext).getOctets());
            return policies.getPolicyInformation()[0].getPolicyIdentifier().getId();
        } catch (Exception e) {
            return "";
        }
    }

    static String rdn(String dn, String type) {
        for (String part : dn.split(",")) {
            String p = part.trim();
            // Type matching ignores case and spaces after commas are trimmed, so rdn("OU=sales,
            // CN=abc", "cn") returns "abc"; no match returns "".
            if (p.toUpperCase().startsWith(type.toUpperCase() + "=")) return p.substring(type.length() + 1);
        }
        return "";
    }
}
