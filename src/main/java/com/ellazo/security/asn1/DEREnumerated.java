/*
 * Stores an ENUMERATED as two's-complement bytes under tag 0x0a. The int constructor takes
 * BigInteger's minimal form, so 1 becomes {0x01}, and getValue reads the bytes back as a signed
 * value.
 */
package com.ellazo.security.asn1;

import java.io.IOException;
import java.math.BigInteger;

public class DEREnumerated extends ASN1Object {
    private final byte[] bytes;

    public DEREnumerated(int value) {
        this.bytes = BigInteger.valueOf(value).toByteArray();
    }

    public DEREnumerated(byte[] bytes) {
        this.bytes = bytes;
    }

    public BigInteger getValue() {
        return new BigInteger(bytes);
    }

    @Override
    void encode(DEROutputStream out) throws IOException {
        out.writeEncoded(0x0a, bytes);
    }
}
