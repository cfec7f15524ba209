/*
 * Concrete SET whose constructors append elements in the order given. The order on the wire is
 * fixed later, when ASN1Set sorts the encodings, so the input order does not affect the output.
 */
package com.ellazo.security.asn1;

import java.util.Vector;

public class DERSet extends ASN1Set {

    public DERSet() {
    }

    public DERSet(DEREncodable obj) {
        addObject(obj);
    }

    public DERSet(ASN1EncodableVector v) {
        this(v, true);
    }

    public DERSet(DEREncodable[] a) {
        for (DEREncodable e : a) addObject(e);
    }

    DERSet(ASN1EncodableVector v, boolean sort) {
        for (int i = 0; i < v.size(); i++) addObject(v.get(i));
    }

    DERSet(Vector<DEREncodable> v, boolean sort) {
        for (DEREncodable e : v) addObject(e);
    }
}
