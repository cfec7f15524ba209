/*
 * Represents a context-specific tag [n] around one encodable and produces its DER form. Explicit
 * tagging writes a constructed 0xa0|n header around the inner TLV. Implicit tagging strips the
 * inner header and writes the contents under 0x80|n, keeping the constructed bit. The
 * type-specific getInstance methods read the wrapped value through getObject.
 */
package com.ellazo.security.asn1;

import java.io.IOException;

/**
 * A context-specific tagged value [n]. Explicit tags wrap the inner TLV; implicit ones replace its tag.
 */
public abstract class ASN1TaggedObject extends ASN1Object {
    final int tagNo;
    final boolean explicit;
    final DEREncodable obj;

    /**
     * Explicit tagging is the default.
     */
    public ASN1TaggedObject(int tagNo, DEREncodable obj) {
        this(true, tagNo, obj);
    }

    public ASN1TaggedObject(boolean explicit, int tagNo, DEREncodable obj) {
        this.explicit = explicit;
        this.tagNo = tagNo;
        this.obj = obj;
    }

    public static ASN1TaggedObject getInstance(Object obj) {
        if (obj == null || obj instanceof ASN1TaggedObject) return (ASN1TaggedObject) obj;
        throw new IllegalArgumentException("unknown object in getInstance: " + obj.getClass().getName());
    }

    public static ASN1TaggedObject getInstance(ASN1TaggedObject obj, boolean explicit) {
        if (explicit) return (ASN1TaggedObject) obj.getObject();
        throw new IllegalArgumentException("implicitly tagged tagged object");
    }

    public int getTagNo() {
        return tagNo;
    }

    public boolean isExplicit() {
        return explicit;
    }

    public DERObject getObject() {
        return obj == null ? null : obj.getDERObject();
    }

    @Override
    void encode(DEROutputStream out) throws IOException {
        byte[] inner = obj.getDERObject().encoding();
        if (explicit) {
            // tagNo is ORed into the low bits of a single identifier byte, so only tag numbers 0
            // to 30 fit this form.
            out.writeEncoded(0xa0 | tagNo, inner);
            return;
        }
        // implicit: keep the constructed bit of the inner value, drop its tag and length
        int hdr = 1;
        // The second byte is the length. Below 0x80 it is the length itself; otherwise its low
        // bits count the length bytes that follow, so 0x82 gives a header of 1 + 1 + 2 = 4 bytes.
        int lenByte = inner[1] & 0xff;
        hdr += lenByte < 0x80 ? 1 : 1 + (lenByte & 0x7f);
        byte[] contents = new byte[inner.length - hdr];
        System.arraycopy(inner, hdr, contents, 0, contents.length);
        out.writeEncoded((inner[0] & 0x20) | 0x80 | tagNo, contents);
    }

    @Override
    public String toString() {
        return "[" + tagNo + "]" + obj;
    }
}
