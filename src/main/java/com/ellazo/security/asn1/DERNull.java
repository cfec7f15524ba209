/*
 * Represents NULL: tag 0x05 with empty contents, so it always encodes as 05 00; INSTANCE is a
 * shared value.
 */
package com.ellazo.security.asn1;

import java.io.IOException;

public class DERNull extends ASN1Object {
    public static final DERNull INSTANCE = new DERNull();

    @Override
    void encode(DEROutputStream out) throws IOException {
        out.writeEncoded(0x05, new byte[0]);
    }

    @Override
    public String toString() { return "NULL"; }
}
