/*
 * Holds a VisibleString as a Java string, written and read as US-ASCII under tag 0x1a.
 */
package com.ellazo.security.asn1;

import java.io.IOException;
import java.nio.charset.Charset;

public class DERVisibleString extends ASN1Object implements DERString {
    /**
     * The charset enforces only the ASCII range: characters outside it encode as '?', and bytes
     * above 0x7f decode to U+FFFD.
     */
    private static final Charset CHARSET = Charset.forName("US-ASCII");
    private final String string;

    public DERVisibleString(String string) {
        this.string = string;
    }

    DERVisibleString(byte[] contents) {
        this.string = new String(contents, CHARSET);
    }

    public static DERVisibleString getInstance(Object obj) {
        if (obj == null || obj instanceof DERVisibleString) return (DERVisibleString) obj;
        // Tagged values are unwrapped and checked again; null returns null.
        if (obj instanceof ASN1TaggedObject) return getInstance(((ASN1TaggedObject) obj).getObject());
        throw new IllegalArgumentException("illegal object in getInstance: " + obj.getClass().getName());
    }

    public String getString() {
        return string;
    }

    @Override
    void encode(DEROutputStream out) throws IOException {
        out.writeEncoded(0x1a, string.getBytes(CHARSET));
    }

    @Override
    public String toString() {
        return string;
    }
}
