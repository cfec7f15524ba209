/*
 * Concrete OCTET STRING; all storage and encoding come from ASN1OctetString.
 */
package com.ellazo.security.asn1;

public class DEROctetString extends ASN1OctetString {

    public DEROctetString(byte[] string) {
        super(string);
    }

    public DEROctetString(DEREncodable obj) {
        super(obj);
    }
}
