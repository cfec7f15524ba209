/*
 * Decodes a certificate's DER and keeps the given bytes as its encoding. The serial number, issuer
 * and subject are then read by their position inside tbsCertificate.
 */
package zenvetia.core.crypto.x509;

import java.math.BigInteger;
import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1;
import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Explicit;
import zenvetia.core.crypto.asn1.Integer;
import zenvetia.core.crypto.asn1.Sequence;

/** A decoded X.509 certificate: its DER and the tbsCertificate fields the signers need. */
public class X509CertImpl extends Sequence {
    private final Sequence tbs;
    private final int base;

    public X509CertImpl(byte[] der) throws Asn1Exception {
        Asn1 decoded = Asn1.decode(der);
        if (!(decoded instanceof Sequence)) throw new Asn1Exception("certificate is not a SEQUENCE");
        this.components = ((Sequence) decoded).getComponents();
        this.encoded = der;
        // The first component of a Certificate is tbsCertificate. The signature algorithm and the
        // signature value follow it and are not read here.
        this.tbs = (Sequence) components.elementAt(0);
        // the version field [0] is optional
        this.base = tbs.getComponents().elementAt(0) instanceof Explicit ? 1 : 0;
    }

    private Vector fields() {
        return tbs.getComponents();
    }

    /**
     * Counting from base (0, or 1 when the [0] version is present), the fields are serialNumber at
     * base, signature at base+1, issuer at base+2, validity at base+3 and subject at base+4. For
     * example, a v3 certificate puts the serial at index 1 and the issuer at index 3.
     */
    public BigInteger getSerialNumber() {
        return ((Integer) fields().elementAt(base)).getBigInteger();
    }

    /** The issuer Name, as decoded. */
    public Asn1 getIssuer() {
        return (Asn1) fields().elementAt(base + 2);
    }

    public Asn1 getSubject() {
        return (Asn1) fields().elementAt(base + 4);
    }
}
