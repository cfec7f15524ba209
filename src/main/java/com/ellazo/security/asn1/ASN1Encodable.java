package com.ellazo.security.asn1;

import java.io.IOException;
import java.util.Arrays;

/**
 * Base of the ASN.1 structures: the DER encoding comes from {@link #toASN1Object()}.
 */
public abstract class ASN1Encodable implements DEREncodable {

    public abstract DERObject toASN1Object();

    public DERObject getDERObject() {
        return toASN1Object();
    }

    public byte[] getEncoded() throws IOException {
        return toASN1Object().encoding();
    }

    /** DER encoding, or null where it can't be made. */
    public byte[] getDEREncoded() {
        try {
            return getEncoded();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getDEREncoded());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DEREncodable)) return false;
        DERObject other = ((DEREncodable) o).getDERObject();
        return other != null && Arrays.equals(getDEREncoded(), other.getDEREncoded());
    }
}
