/*
 * Reads the first certificate-policy identifier from a certificate's extension bytes, peeling the
 * DER layers with the ellazo ASN.1 classes.
 */
package com.sg.welleza.api.key;

import com.ellazo.security.asn1.ASN1Object;
import com.ellazo.security.asn1.ASN1OctetString;
import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.x509.PolicyInformation;

import java.io.IOException;
import java.security.cert.X509Certificate;

/** The extensions of a certificate that the apps read (certificate policies). */
public class SGCertificateExtension {
    private static final String CERTIFICATE_POLICIES = "2.5.29.32";
    private final X509Certificate cert;

    SGCertificateExtension(X509Certificate cert) {
        this.cert = cert;
    }

    /** The first policy identifier, or null where the certificate has none. */
    public String getPolicyOid() {
        // Returns null when the certificate lacks the extension, instead of throwing.
        byte[] ext = cert.getExtensionValue(CERTIFICATE_POLICIES);
        if (ext == null) return null;
        try {
            // getExtensionValue returns the value still wrapped in an OCTET STRING, so that layer
            // is stripped before the SEQUENCE of PolicyInformation is parsed.
            byte[] value = ASN1OctetString.getInstance(ASN1Object.fromByteArray(ext)).getOctets();
            ASN1Sequence policies = ASN1Sequence.getInstance(ASN1Object.fromByteArray(value));
            return PolicyInformation.getInstance(policies.getObjectAt(0)).getPolicyIdentifier().getId();
        } catch (IOException | RuntimeException e) {
            // Both parse errors and runtime casting errors become one unchecked
            // IllegalArgumentException.
            throw new IllegalArgumentException("bad certificate policies extension", e);
        }
    }
}
