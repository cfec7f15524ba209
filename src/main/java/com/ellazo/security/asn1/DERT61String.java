/*
 * Holds a T61String as a Java string, written and read through ISO-8859-1 under tag 0x14.
 */
package com.ellazo.security.asn1;

import java.io.IOException;
import java.nio.charset.Charset;

public class DERT61String extends ASN1Object implements DERString {
    /**
     * Each byte maps to one character in ISO-8859-1, so any content bytes decode and re-encode
     * unchanged; characters above U+00FF encode as '?'.
     */
    private static final Charset CHARSET = Charset.forName("ISO-8859-1");
    private final String string;

    public DERT61String(String string) {
        this.string = string;
    }

    DERT61String(byte[] contents) {
        this.string = new String(contents, CHARSET);
    }

    public static DERT61String getInstance(Object obj) {
        if (obj == null || obj instanceof DERT61String) return (DERT61String) obj;
        // Tagged values are unwrapped and checked again; null returns null.
        if (obj instanceof ASN1TaggedObject) return getInstance(((ASN1TaggedObject) obj).getObject());
        throw new IllegalArgumentException("illegal object in getInstance: " + obj.getClass().getName());
    }

    public String getString() {
        return string;
    }

    @Override
    void encode(DEROutputStream out) throws IOException {
        out.writeEncoded(0x14, string.getBytes(CHARSET));
    }

    @Override
    public String toString() {
        return string;
    }
}
