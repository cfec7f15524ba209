package com.ellazo.security.asn1;

import java.util.Vector;

/**
 * The elements of a SEQUENCE or SET being built.
 */
public class ASN1EncodableVector {
    final Vector<DEREncodable> v = new Vector<>();

    public void add(DEREncodable obj) {
        v.addElement(obj);
    }

    public DEREncodable get(int i) {
        return v.elementAt(i);
    }

    public int size() {
        return v.size();
    }
}
