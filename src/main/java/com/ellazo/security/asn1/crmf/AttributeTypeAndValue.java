/*
 * Pairs an object identifier with a value of any type. getInstance reads element 0 as the
 * identifier and keeps element 1 untouched, and toASN1Object writes the two back as a sequence.
 */
package com.ellazo.security.asn1.crmf;

import com.ellazo.security.asn1.ASN1Encodable;
import com.ellazo.security.asn1.ASN1EncodableVector;
import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.DEREncodable;
import com.ellazo.security.asn1.DERObject;
import com.ellazo.security.asn1.DERObjectIdentifier;
import com.ellazo.security.asn1.DERSequence;

/** AttributeTypeAndValue ::= SEQUENCE { type OBJECT IDENTIFIER, value ANY DEFINED BY type } */
public class AttributeTypeAndValue extends ASN1Encodable {
    private final DERObjectIdentifier type;
    private final DEREncodable value;

    public AttributeTypeAndValue(DERObjectIdentifier type, DEREncodable value) {
        this.type = type;
        this.value = value;
    }

    public static AttributeTypeAndValue getInstance(Object o) {
        if (o == null || o instanceof AttributeTypeAndValue) return (AttributeTypeAndValue) o;
        ASN1Sequence seq = ASN1Sequence.getInstance(o);
        // The value is not parsed further, so interpreting it by type is left to the caller.
        // Elements after index 1 are ignored.
        return new AttributeTypeAndValue(DERObjectIdentifier.getInstance(seq.getObjectAt(0)), seq.getObjectAt(1));
    }

    public DERObjectIdentifier getType() {
        return type;
    }

    public DEREncodable getValue() {
        return value;
    }

    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(type);
        v.add(value);
        return new DERSequence(v);
    }
}
