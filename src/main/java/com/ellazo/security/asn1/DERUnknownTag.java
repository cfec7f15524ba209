package com.ellazo.security.asn1;

import java.io.IOException;

/** A value of a tag this package has no class for, kept as read. */
public class DERUnknownTag extends ASN1Object {
    private final int tag;
    private final byte[] data;

    public DERUnknownTag(int tag, byte[] data) {
        this.tag = tag;
        this.data = data;
    }

    public int getTag() { return tag; }

    public byte[] getData() { return data; }

    @Override
    void encode(DEROutputStream out) throws IOException {
        out.writeEncoded(tag, data);
    }
}
