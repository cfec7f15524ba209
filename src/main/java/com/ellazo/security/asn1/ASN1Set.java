/*
 * Models SET and SET OF. Elements are stored in insertion order, and only at encoding time does
 * contents sort their individual DER encodings as unsigned byte strings before writing them under
 * tag 0x31. getInstance resolves sets directly, through encodables whose DER form is a set, or
 * through tagged wrappers, which it always treats as implicit.
 */
package com.ellazo.security.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * SET (and SET OF): DER writes its elements in ascending order of their encodings.
 */
public abstract class ASN1Set extends ASN1Object {
    /**
     * Insertion order; getObjectAt and getObjects return elements in this order, not in the
     * encoded order.
     */
    private final Vector<DEREncodable> set = new Vector<>();

    public static ASN1Set getInstance(Object obj) {
        if (obj == null || obj instanceof ASN1Set) {
            return (ASN1Set) obj;
        }
        if (obj instanceof ASN1TaggedObject) {
            return getInstance((ASN1TaggedObject) obj, false);
        }
        if (obj instanceof DEREncodable && ((DEREncodable) obj).getDERObject() instanceof ASN1Set) {
            return (ASN1Set) ((DEREncodable) obj).getDERObject();
        }
        throw new IllegalArgumentException("unknown object in getInstance: " + obj.getClass().getName());
    }

    /** A [n] IMPLICIT SET OF reads as a tagged sequence of its elements (or one explicit element). */
    public static ASN1Set getInstance(ASN1TaggedObject obj, boolean explicit) {
        DERObject inner = obj.getObject();
        if (explicit) {
            return (ASN1Set) inner;
        }
        if (obj.isExplicit()) {
            return new DERSet(inner);
        }
        if (inner instanceof ASN1Set) return (ASN1Set) inner;
        ASN1EncodableVector v = new ASN1EncodableVector();
        // The inner value was read as a sequence of the elements, and they are copied into a new
        // set. An inner object that is not a sequence fails the cast.
        for (Enumeration e = ((ASN1Sequence) inner).getObjects(); e.hasMoreElements(); ) {
            v.add((DEREncodable) e.nextElement());
        }
        return new DERSet(v, false);
    }

    public Enumeration getObjects() {
        return set.elements();
    }

    public DEREncodable getObjectAt(int index) {
        return set.elementAt(index);
    }

    public int size() {
        return set.size();
    }

    protected void addObject(DEREncodable obj) {
        set.addElement(obj);
    }

    byte[] contents() throws IOException {
        List<byte[]> parts = new ArrayList<>();
        for (DEREncodable e : set) parts.add(e.getDERObject().encoding());
        // Sorting the full TLV encodings, tag bytes included, gives DER's canonical order whatever
        // order addObject was called in.
        parts.sort(ASN1Set::compare);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        for (byte[] p : parts) bout.write(p);
        return bout.toByteArray();
    }

    private static int compare(byte[] a, byte[] b) {
        // Bytes compare unsigned, so 0x7f sorts before 0x80; a signed comparison would reverse
        // them.
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            int d = (a[i] & 0xff) - (b[i] & 0xff);
            if (d != 0) return d;
        }
        // When the bytes are equal up to the shorter length, the shorter sorts first, so {0x02,
        // 0x01} precedes {0x02, 0x01, 0x05}.
        return a.length - b.length;
    }

    @Override
    void encode(DEROutputStream out) throws IOException {
        out.writeEncoded(0x31, contents());
    }

    @Override
    public String toString() {
        return set.toString();
    }
}
