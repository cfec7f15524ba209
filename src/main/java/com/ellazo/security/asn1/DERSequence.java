/*
 * Concrete SEQUENCE whose constructors append the given elements in order, so encoding keeps
 * exactly that order; the no-argument form gives an empty sequence, encoded as 30 00.
 */
package com.ellazo.security.asn1;

import java.util.Vector;

public class DERSequence extends ASN1Sequence {

    public DERSequence() {
    }

    public DERSequence(DEREncodable obj) {
        addObject(obj);
    }

    public DERSequence(ASN1EncodableVector v) {
        for (int i = 0; i < v.size(); i++) addObject(v.get(i));
    }

    public DERSequence(DEREncodable[] a) {
        for (DEREncodable e : a) addObject(e);
    }

    DERSequence(Vector<DEREncodable> v) {
        for (DEREncodable e : v) addObject(e);
    }
}
