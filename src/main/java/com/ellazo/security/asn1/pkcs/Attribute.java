/*
 * Holds an attribute as a type identifier plus a set of values. The sequence constructor converts
 * elements 0 and 1 and delegates to the field constructor, and encoding writes the two back in
 * that order.
 */
package com.ellazo.security.asn1.pkcs;

import com.ellazo.security.asn1.ASN1Encodable;
import com.ellazo.security.asn1.ASN1EncodableVector;
import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.ASN1Set;
import com.ellazo.security.asn1.DERObject;
import com.ellazo.security.asn1.DERObjectIdentifier;
import com.ellazo.security.asn1.DERSequence;

/** Attribute ::= SEQUENCE { attrType OBJECT IDENTIFIER, attrValues SET OF ANY } */
public class Attribute extends ASN1Encodable {
    private final DERObjectIdentifier attrType;
    private final ASN1Set attrValues;

    public Attribute(DERObjectIdentifier attrType, ASN1Set attrValues) {
        this.attrType = attrType;
        this.attrValues = attrValues;
    }

    public Attribute(ASN1Sequence seq) {
        this(DERObjectIdentifier.getInstance(seq.getObjectAt(0)), ASN1Set.getInstance(seq.getObjectAt(1)));
    }

    public static Attribute getInstance(Object o) {
        // Null or an existing Attribute is returned as is. Other input goes through
        // ASN1Sequence.getInstance and then the sequence constructor.
        if (o == null || o instanceof Attribute) return (Attribute) o;
        return new Attribute(ASN1Sequence.getInstance(o));
    }

    public DERObjectIdentifier getAttrType() {
        return attrType;
    }

    public ASN1Set getAttrValues() {
        return attrValues;
    }

    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(attrType);
        v.add(attrValues);
        return new DERSequence(v);
    }
}
