/*
 * Concrete tagged object, explicit by default, with all encoding done in ASN1TaggedObject.
 */
package com.ellazo.security.asn1;

public class DERTaggedObject extends ASN1TaggedObject {

    public DERTaggedObject(int tagNo, DEREncodable obj) {
        super(tagNo, obj);
    }

    public DERTaggedObject(boolean explicit, int tagNo, DEREncodable obj) {
        super(explicit, tagNo, obj);
    }
}
