/*
 * Holds a PrintableString as a Java string, written and read as US-ASCII under tag 0x13.
 */
package com.ellazo.security.asn1;

import java.io.IOException;
import java.nio.charset.Charset;

public class DERPrintableString extends ASN1Object implements DERString {
    /**
     * The charset limits bytes to ASCII, but nothing here restricts the text to the printable
     * subset; non-ASCII characters encode as '?'.
     */
    private static final Charset CHARSET = Charset.forName("US-ASCII");
    private final String string;

    public DERPrintableString(String string) {
        this.string = string;
    }

    DERPrintableString(byte[] contents) {
        this.string = new String(contents, CHARSET);
    }

    public static DERPrintableString getInstance(Object obj) {
        if (obj == null || obj instanceof DERPrintableString) return (DERPrintableString) obj;
        // Tagged values are unwrapped and checked again; null returns null.
        if (obj instanceof ASN1TaggedObject) return getInstance(((ASN1TaggedObject) obj).getObject());
        throw new IllegalArgumentException("illegal object in getInstance: " + obj.getClass().getName());
    }

    public String getString() {
        return string;
    }

    @Override
    void encode(DEROutputStream out) throws IOException {
        out.writeEncoded(0x13, string.getBytes(CHARSET));
    }

    @Override
    public String toString() {
        return string;
    }
}
