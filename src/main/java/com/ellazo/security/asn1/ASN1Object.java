package com.ellazo.security.asn1;

import java.io.IOException;

/**
 * An ASN.1 value that can be read back from its DER encoding.
 */
public abstract class ASN1Object extends DERObject {

    public static ASN1Object fromByteArray(byte[] data) throws IOException {
        DERObject o = new ASN1InputStream(data).readObject();
        if (o == null) {
            throw new IOException("no ASN.1 object in the data");
        }
        return (ASN1Object) o;
    }
}
