/*
 * Carries a BIT STRING as data bytes plus a count of unused bits in the last byte. The encoding
 * puts that count first in the contents under tag 0x03, and fromContents splits it back off.
 */
package com.ellazo.security.asn1;

import java.io.IOException;

public class DERBitString extends ASN1Object implements DERString {
    protected byte[] data;
    protected int padBits;

    public DERBitString(byte[] data, int padBits) {
        this.data = data;
        this.padBits = padBits;
    }

    public DERBitString(byte[] data) {
        this(data, 0);
    }

    /**
     * Here the data is the full DER encoding of the given value, and padBits keeps its default of
     * 0.
     */
    public DERBitString(DEREncodable obj) {
        try {
            this.data = obj.getDERObject().encoding();
        } catch (IOException e) {
            throw new IllegalArgumentException("error processing object: " + e.getMessage(), e);
        }
    }

    static DERBitString fromContents(byte[] contents) throws IOException {
        // The count byte is required, so empty contents are rejected; a single byte gives empty
        // data.
        if (contents.length < 1) throw new IOException("empty BIT STRING");
        byte[] data = new byte[contents.length - 1];
        System.arraycopy(contents, 1, data, 0, data.length);
        return new DERBitString(data, contents[0]);
    }

    public static DERBitString getInstance(Object obj) {
        if (obj == null || obj instanceof DERBitString) return (DERBitString) obj;
        if (obj instanceof ASN1TaggedObject) return getInstance(((ASN1TaggedObject) obj).getObject());
        throw new IllegalArgumentException("illegal object in getInstance: " + obj.getClass().getName());
    }

    public byte[] getBytes() {
        return data;
    }

    public int getPadBits() {
        return padBits;
    }

    /** The first bits as an int, first bit in the lowest place (as KeyUsage reads them). */
    public int intValue() {
        // Only the first four bytes count. Byte i lands at bits 8i, so data {0x86, 0x01} yields
        // 0x0186 = 390.
        int value = 0;
        for (int i = 0; i != data.length && i != 4; i++) {
            value |= (data[i] & 0xff) << (8 * i);
        }
        return value;
    }

    public String getString() {
        // Shows the hex of the data bytes only; the pad count is not included.
        return "#" + org.bouncycastle.util.encoders.Hex.toHexString(data);
    }

    @Override
    void encode(DEROutputStream out) throws IOException {
        byte[] contents = new byte[data.length + 1];
        contents[0] = (byte) padBits;
        System.arraycopy(data, 0, contents, 1, data.length);
        out.writeEncoded(0x03, contents);
    }

    @Override
    public String toString() {
        return getString();
    }
}
