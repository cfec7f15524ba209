/*
 * Holds a BMPString as a Java string, encoding it as UTF-16BE under tag 0x1e and decoding read
 * contents the same way.
 */
package com.ellazo.security.asn1;

import java.io.IOException;
import java.nio.charset.Charset;

public class DERBMPString extends ASN1Object implements DERString {
    /**
     * Big-endian with no byte-order mark, so each character below U+10000 takes exactly two bytes
     * and 'A' becomes 00 41.
     */
    private static final Charset CHARSET = Charset.forName("UTF-16BE");
    private final String string;

    public DERBMPString(String string) {
        this.string = string;
    }

    DERBMPString(byte[] contents) {
        this.string = new String(contents, CHARSET);
    }

    public static DERBMPString getInstance(Object obj) {
        if (obj == null || obj instanceof DERBMPString) return (DERBMPString) obj;
        // A tagged value is unwrapped to its inner object; null returns null.
        if (obj instanceof ASN1TaggedObject) return getInstance(((ASN1TaggedObject) obj).getObject());
        throw new IllegalArgumentException("illegal object in getInstance: " + obj.getClass().getName());
    }

    public String getString() {
        return string;
    }

    @Override
    void encode(DEROutputStream out) throws IOException {
        out.writeEncoded(0x1e, string.getBytes(CHARSET));
    }

    @Override
    public String toString() {
        return string;
    }
}
