/*
 * Pairs an issuer name with a certificate serial number. getInstance parses a two-element sequence
 * in that order, and toASN1Object writes the two fields back in the same order.
 */
package com.ellazo.security.asn1.cms;

import com.ellazo.security.asn1.ASN1Encodable;
import com.ellazo.security.asn1.ASN1EncodableVector;
import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.DERInteger;
import com.ellazo.security.asn1.DERObject;
import com.ellazo.security.asn1.DERSequence;
import com.ellazo.security.asn1.x509.X509Name;

/** IssuerAndSerialNumber ::= SEQUENCE { issuer Name, serialNumber CertificateSerialNumber } */
public class IssuerAndSerialNumber extends ASN1Encodable {
    private final X509Name name;
    private final DERInteger serialNumber;

    public IssuerAndSerialNumber(X509Name name, DERInteger serialNumber) {
        this.name = name;
        this.serialNumber = serialNumber;
    }

    public IssuerAndSerialNumber(ASN1Sequence seq) {
        // Element 0 must be the name and element 1 the serial number; each goes through its own
        // getInstance.
        this(X509Name.getInstance(seq.getObjectAt(0)), DERInteger.getInstance(seq.getObjectAt(1)));
    }

    public static IssuerAndSerialNumber getInstance(Object obj) {
        // Null and existing instances are returned as they are; any other object is treated as a
        // sequence.
        if (obj == null || obj instanceof IssuerAndSerialNumber) return (IssuerAndSerialNumber) obj;
        return new IssuerAndSerialNumber(ASN1Sequence.getInstance(obj));
    }

    public X509Name getName() {
        return name;
    }

    public DERInteger getSerialNumber() {
        return serialNumber;
    }

    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(name);
        v.add(serialNumber);
        return new DERSequence(v);
    }
}
