/*
 * Holds an OBJECT IDENTIFIER in dotted form and converts between that form and the DER base-128
 * contents under tag 0x06. Equality and hashing use the dotted string, so two values match only
 * when their text matches exactly.
 */
package com.ellazo.security.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

public class DERObjectIdentifier extends ASN1Object {
    private final String identifier;

    public DERObjectIdentifier(String identifier) {
        this.identifier = identifier;
    }

    DERObjectIdentifier(byte[] contents) {
        StringBuilder sb = new StringBuilder();
        BigInteger value = BigInteger.ZERO;
        boolean first = true;
        for (byte b : contents) {
            // Each byte adds seven bits, and a clear top bit ends the current arc.
            value = value.shiftLeft(7).or(BigInteger.valueOf(b & 0x7f));
            if ((b & 0x80) == 0) {
                if (first) {
                    // The first encoded number packs two arcs as 40*x + y. Values from 80 up give
                    // x = 2, so 85 reads as 2.5, while 42 reads as 1.2.
                    int head = value.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : value.intValue() / 40;
                    sb.append(head).append('.').append(value.subtract(BigInteger.valueOf(head * 40L)));
                    first = false;
                } else {
                    sb.append('.').append(value);
                }
                value = BigInteger.ZERO;
            }
        }
        this.identifier = sb.toString();
    }

    public static DERObjectIdentifier getInstance(Object obj) {
        if (obj == null || obj instanceof DERObjectIdentifier) return (DERObjectIdentifier) obj;
        if (obj instanceof ASN1TaggedObject) return getInstance(((ASN1TaggedObject) obj).getObject());
        if (obj instanceof DEREncodable && ((DEREncodable) obj).getDERObject() instanceof DERObjectIdentifier) {
            return (DERObjectIdentifier) ((DEREncodable) obj).getDERObject();
        }
        throw new IllegalArgumentException("illegal object in getInstance: " + obj.getClass().getName());
    }

    public String getId() {
        return identifier;
    }

    private static void writeArc(ByteArrayOutputStream out, BigInteger v) {
        // Uses seven bits per byte and at least one byte, so zero writes a single 0x00, and 840,
        // which has 10 bits, needs two groups.
        int groups = Math.max(1, (v.bitLength() + 6) / 7);
        for (int i = groups - 1; i >= 0; i--) {
            int b = v.shiftRight(i * 7).intValue() & 0x7f;
            // Every group but the last carries the 0x80 continuation bit, so 840 writes 0x86 0x48.
            out.write(i > 0 ? b | 0x80 : b);
        }
    }

    @Override
    void encode(DEROutputStream out) throws IOException {
        String[] arcs = identifier.split("\\.");
        if (arcs.length < 2) throw new IOException("bad object identifier: " + identifier);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // Merges the first two arcs, so 1.2 becomes 1*40+2 = 42; an arc that is not a number
        // throws NumberFormatException from BigInteger.
        writeArc(bout, new BigInteger(arcs[0]).multiply(BigInteger.valueOf(40)).add(new BigInteger(arcs[1])));
        for (int i = 2; i < arcs.length; i++) writeArc(bout, new BigInteger(arcs[i]));
        out.writeEncoded(0x06, bout.toByteArray());
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DERObjectIdentifier && identifier.equals(((DERObjectIdentifier) o).identifier);
    }

    @Override
    public String toString() {
        return identifier;
    }
}
