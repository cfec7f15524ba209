/*
 * Wraps the signer-identifier choice unchanged. isTagged tells the [0] tagged alternative apart
 * from the untagged one, and the encoding is the wrapped value's own DER object.
 */
package com.ellazo.security.asn1.cms;

import com.ellazo.security.asn1.ASN1Encodable;
import com.ellazo.security.asn1.ASN1TaggedObject;
import com.ellazo.security.asn1.DEREncodable;
import com.ellazo.security.asn1.DERObject;

/** SignerIdentifier ::= CHOICE { issuerAndSerialNumber IssuerAndSerialNumber, subjectKeyIdentifier [0] ... } */
public class SignerIdentifier extends ASN1Encodable {
    private final DEREncodable id;

    public SignerIdentifier(DEREncodable id) {
        this.id = id;
    }

    public static SignerIdentifier getInstance(Object o) {
        if (o == null || o instanceof SignerIdentifier) return (SignerIdentifier) o;
        // Any non-null object that is not already a SignerIdentifier is cast to DEREncodable
        // without checking its shape.
        return new SignerIdentifier((DEREncodable) o);
    }

    public boolean isTagged() {
        return id instanceof ASN1TaggedObject;
    }

    public DEREncodable getId() {
        return id;
    }

    public DERObject toASN1Object() {
        return id.getDERObject();
    }
}
