/*
 * Keeps an INTEGER as two's-complement bytes under tag 0x02. getValue reads them as signed and
 * getPositiveValue as unsigned, so {0xff} gives -1 and 255 respectively. toString prints the
 * signed value in decimal.
 */
package com.ellazo.security.asn1;

import java.io.IOException;
import java.math.BigInteger;

public class DERInteger extends ASN1Object {
    final byte[] bytes;

    public DERInteger(int value) {
        this(BigInteger.valueOf(value));
    }

    public DERInteger(BigInteger value) {
        // toByteArray gives the minimal form with a sign bit, so 128 becomes {0x00, 0x80}.
        this.bytes = value.toByteArray();
    }

    public DERInteger(byte[] bytes) {
        this.bytes = bytes;
    }

    public static DERInteger getInstance(Object obj) {
        if (obj == null || obj instanceof DERInteger) return (DERInteger) obj;
        if (obj instanceof ASN1TaggedObject) return getInstance(((ASN1TaggedObject) obj).getObject());
        throw new IllegalArgumentException("illegal object in getInstance: " + obj.getClass().getName());
    }

    public static DERInteger getInstance(ASN1TaggedObject obj, boolean explicit) {
        DERObject o = obj.getObject();
        if (explicit || o instanceof DERInteger) return getInstance(o);
        // Implicitly tagged content was read as an octet string, and its bytes are taken directly
        // as the integer's contents.
        return new DERInteger(ASN1OctetString.getInstance(o).getOctets());
    }

    public BigInteger getValue() {
        return new BigInteger(bytes);
    }

    public BigInteger getPositiveValue() {
        return new BigInteger(1, bytes);
    }

    @Override
    void encode(DEROutputStream out) throws IOException {
        out.writeEncoded(0x02, bytes);
    }

    @Override
    public String toString() { return getValue().toString(); }
}
