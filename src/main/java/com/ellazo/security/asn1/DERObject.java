package com.ellazo.security.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A DER primitive or constructed value: a tag and its contents.
 */
public abstract class DERObject extends ASN1Encodable {

    /** Writes the whole TLV. */
    abstract void encode(DEROutputStream out) throws IOException;

    public DERObject toASN1Object() {
        return this;
    }

    byte[] encoding() throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        encode(new DEROutputStream(bout));
        return bout.toByteArray();
    }
}
