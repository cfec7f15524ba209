package zenvetia.core.crypto.pkcs7;

import zenvetia.core.crypto.asn1.Integer;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.X509CertImpl;

/** IssuerAndSerialNumber ::= SEQUENCE { issuer Name, serialNumber INTEGER } of a certificate. */
public class IssuerAndSerialNumber extends Sequence {
    public IssuerAndSerialNumber(X509CertImpl cert) {
        addComponent(cert.getIssuer());
        addComponent(new Integer(cert.getSerialNumber()));
    }
}
