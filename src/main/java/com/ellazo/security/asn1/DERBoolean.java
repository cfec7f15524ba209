/*
 * Holds a BOOLEAN, encoded under tag 0x01 as one content byte; TRUE and FALSE are shared
 * instances.
 */
package com.ellazo.security.asn1;

import java.io.IOException;

public class DERBoolean extends ASN1Object {
    public static final DERBoolean FALSE = new DERBoolean(false);
    public static final DERBoolean TRUE = new DERBoolean(true);
    private final boolean value;

    public DERBoolean(boolean value) {
        this.value = value;
    }

    DERBoolean(byte[] contents) throws IOException {
        // DER allows exactly one content byte; any other length is an IOException.
        if (contents.length != 1) throw new IOException("BOOLEAN of length " + contents.length);
        // Any nonzero byte reads as true, although encode writes only 0xff or 0x00.
        this.value = contents[0] != 0;
    }

    public static DERBoolean getInstance(Object obj) {
        if (obj == null || obj instanceof DERBoolean) return (DERBoolean) obj;
        // Tagged values are unwrapped and checked again; null returns null.
        if (obj instanceof ASN1TaggedObject) return getInstance(((ASN1TaggedObject) obj).getObject());
        throw new IllegalArgumentException("illegal object in getInstance: " + obj.getClass().getName());
    }

    public boolean isTrue() {
        return value;
    }

    @Override
    void encode(DEROutputStream out) throws IOException {
        out.writeEncoded(0x01, new byte[]{(byte) (value ? 0xff : 0)});
    }

    @Override
    public String toString() { return value ? "TRUE" : "FALSE"; }
}
