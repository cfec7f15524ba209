/*
 * Keeps SEQUENCE elements in insertion order and encodes them as tag 0x30 around the concatenated
 * DER of each element. getInstance accepts sequences, tagged wrappers, encodables whose DER form
 * is a sequence, and raw DER bytes, which are parsed through fromByteArray and checked again.
 * Subclasses fill the list through addObject, and readers use size, getObjectAt and getObjects.
 */
package com.ellazo.security.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * SEQUENCE: an ordered list of values.
 */
public abstract class ASN1Sequence extends ASN1Object {
    /**
     * The order here is the order that contents writes.
     */
    private final Vector<DEREncodable> seq = new Vector<>();

    public static ASN1Sequence getInstance(Object obj) {
        if (obj == null || obj instanceof ASN1Sequence) {
            return (ASN1Sequence) obj;
        }
        if (obj instanceof ASN1TaggedObject) {
            return getInstance(((ASN1TaggedObject) obj).getObject());
        }
        // Covers wrappers whose DER form is a sequence; any other encodable falls through to the
        // exception.
        if (obj instanceof DEREncodable) {
            DERObject o = ((DEREncodable) obj).getDERObject();
            if (o instanceof ASN1Sequence) return (ASN1Sequence) o;
        }
        if (obj instanceof byte[]) {
            try {
                // The parsed object goes back through getInstance, so a tagged value is unwrapped
                // and any other non-sequence type ends in the IllegalArgumentException below.
                return getInstance(fromByteArray((byte[]) obj));
            } catch (IOException e) {
                throw new IllegalArgumentException("failed to read sequence: " + e.getMessage(), e);
            }
        }
        throw new IllegalArgumentException("unknown object in getInstance: " + obj.getClass().getName());
    }

    /** Reads a tagged SEQUENCE; an implicit tag with one element was read as explicit, so it is wrapped again. */
    public static ASN1Sequence getInstance(ASN1TaggedObject obj, boolean explicit) {
        DERObject inner = obj.getObject();
        if (explicit) {
            if (!obj.isExplicit()) throw new IllegalArgumentException("object implicit - explicit expected.");
            // The caller expects explicit tagging, so the inner object must itself be the
            // sequence.
            return (ASN1Sequence) inner;
        }
        if (obj.isExplicit()) {
            // Example: [0] IMPLICIT SEQUENCE { INTEGER } read as explicit holds just the INTEGER,
            // which becomes a one-element sequence here.
            return new DERSequence(inner);
        }
        if (inner instanceof ASN1Sequence) return (ASN1Sequence) inner;
        throw new IllegalArgumentException("unknown object in getInstance: " + inner.getClass().getName());
    }

    public Enumeration getObjects() {
        return seq.elements();
    }

    public DEREncodable getObjectAt(int index) {
        return seq.elementAt(index);
    }

    public int size() {
        return seq.size();
    }

    protected void addObject(DEREncodable obj) {
        seq.addElement(obj);
    }

    byte[] contents() throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DEROutputStream out = new DEROutputStream(bout);
        // A null element is written as NULL by writeObject.
        for (DEREncodable e : seq) out.writeObject(e);
        return bout.toByteArray();
    }

    @Override
    void encode(DEROutputStream out) throws IOException {
        out.writeEncoded(0x30, contents());
    }

    @Override
    public String toString() {
        return seq.toString();
    }
}
