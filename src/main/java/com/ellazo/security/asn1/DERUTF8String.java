/*
 * Holds a UTF8String as a Java string, written and read as UTF-8 under tag 0x0c.
 */
package com.ellazo.security.asn1;

import java.io.IOException;
import java.nio.charset.Charset;

public class DERUTF8String extends ASN1Object implements DERString {
    /**
     * Any Java string encodes, but invalid byte sequences in read contents decode to U+FFFD, so
     * such input does not re-encode to the same bytes.
     */
    private static final Charset CHARSET = Charset.forName("UTF-8");
    private final String string;

    public DERUTF8String(String string) {
        this.string = string;
    }

    DERUTF8String(byte[] contents) {
        this.string = new String(contents, CHARSET);
    }

    public static DERUTF8String getInstance(Object obj) {
        if (obj == null || obj instanceof DERUTF8String) return (DERUTF8String) obj;
        // Tagged values are unwrapped and checked again; null returns null.
        if (obj instanceof ASN1TaggedObject) return getInstance(((ASN1TaggedObject) obj).getObject());
        throw new IllegalArgumentException("illegal object in getInstance: " + obj.getClass().getName());
    }

    public String getString() {
        return string;
    }

    @Override
    void encode(DEROutputStream out) throws IOException {
        out.writeEncoded(0x0c, string.getBytes(CHARSET));
    }

    @Override
    public String toString() {
        return string;
    }
}
