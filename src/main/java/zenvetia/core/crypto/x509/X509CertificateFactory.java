/*
 * Reads the whole stream and lets the platform X.509 CertificateFactory parse DER or PEM. It then
 * re-encodes the result to DER and decodes that DER into an X509CertImpl.
 */
package zenvetia.core.crypto.x509;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/** Reads one certificate (DER or PEM) into an X509CertImpl. */
public class X509CertificateFactory {

    public Object engineGenerateCertificate(InputStream in) throws CertificateException {
        try {
            byte[] data = in.readAllBytes();
            byte[] der = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(data)).getEncoded();
            return new X509CertImpl(der);
        } catch (IOException | zenvetia.core.crypto.asn1.Asn1Exception e) {
            // Read and decode failures become a CertificateException with the cause kept. Parse
            // errors from the platform factory are already CertificateExceptions and pass through
            // unchanged.
            throw new CertificateException("cannot read the certificate: " + e.getMessage(), e);
        }
    }
}
