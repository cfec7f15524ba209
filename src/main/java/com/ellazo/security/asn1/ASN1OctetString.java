/*
 * Holds OCTET STRING contents as raw bytes and writes them under tag 0x04. A value built from
 * another encodable instead holds that value's full DER encoding, so the inner TLV travels inside
 * the string. Equality and hashing look only at the bytes.
 */
package com.ellazo.security.asn1;

import java.io.IOException;
import java.util.Arrays;

public abstract class ASN1OctetString extends ASN1Object {
    /**
     * Held as given and not copied; getOctets hands out this same array.
     */
    final byte[] string;

    public ASN1OctetString(byte[] string) {
        this.string = string;
    }

    public ASN1OctetString(DEREncodable obj) {
        try {
            this.string = obj.getDERObject().encoding();
        } catch (IOException e) {
            // A failed encoding becomes an IllegalArgumentException that carries the IOException
            // as its cause.
            throw new IllegalArgumentException("error processing object: " + e.getMessage(), e);
        }
    }

    public static ASN1OctetString getInstance(Object obj) {
        // Null passes through as null; a tagged value is unwrapped to its inner object and checked
        // again.
        if (obj == null || obj instanceof ASN1OctetString) return (ASN1OctetString) obj;
        if (obj instanceof ASN1TaggedObject) return getInstance(((ASN1TaggedObject) obj).getObject());
        throw new IllegalArgumentException("illegal object in getInstance: " + obj.getClass().getName());
    }

    public static ASN1OctetString getInstance(ASN1TaggedObject obj, boolean explicit) {
        return getInstance(obj.getObject());
    }

    public byte[] getOctets() {
        return string;
    }

    @Override
    void encode(DEROutputStream out) throws IOException {
        out.writeEncoded(0x04, string);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(string);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ASN1OctetString && Arrays.equals(string, ((ASN1OctetString) o).string);
    }

    @Override
    public String toString() {
        return "#" + org.bouncycastle.util.encoders.Hex.toHexString(string);
    }
}
